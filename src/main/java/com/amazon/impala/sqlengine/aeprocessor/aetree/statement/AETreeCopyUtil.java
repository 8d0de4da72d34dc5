package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEProxyColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to help update column references after an IAEStatement object is
 * copied.
 */
class AETreeCopyUtil {

    /**
     * Updates object references for columns in the given statement. After a statement
     * is copied, its columns still refer to the relations of the original tree. This
     * method locates all such columns in the given statement and points them at the
     * corresponding relations of the copy.
     *
     * @param statement Statement which needs references updated.
     */
    public static void updateColumns(final IAEStatement statement) {
        // Maps each original relation to its copy in the given statement.
        final Map<AERelationalExpr, AERelationalExpr> copyRelationToThisRelation = new HashMap<>();

        // Collect all columns which need updating.
        final List<AEColumnReference> columnsToUpdate = new ArrayList<>();
        final List<AEProxyColumn> proxyColumnsToUpdate = new ArrayList<>();
        prepareUpdate(statement, copyRelationToThisRelation, columnsToUpdate, proxyColumnsToUpdate);

        // Update column relation references.
        for (final AEColumnReference column : columnsToUpdate) {
            column.setNamedRelationalExpr(
                (AENamedRelationalExpr) copyRelationToThisRelation.get(column.getNamedRelationalExpr()));
        }
        for (final AEProxyColumn column : proxyColumnsToUpdate) {
            column.setRelationalExpr(copyRelationToThisRelation.get(column.getRelationalExpr()));
        }
    }

    /**
     * Traverse the given statement to perform pre-update tracking on column
     * objects -- AEColumnReference and AEProxyColumn.
     *
     * @param statement Statement being traversed.
     * @param copyRelationToThisRelation Map that each relation's origin will be added to,
     *            mapping the original relation to the relation in the given AENode tree.
     * @param columnsToUpdate List to add column references to that need updated relation references.
     * @param proxyColumnsToUpdate List to add proxy columns to that need updated relation references.
     */
    private static void prepareUpdate(final IAEStatement statement,
            final Map<AERelationalExpr, AERelationalExpr> copyRelationToThisRelation,
            final List<AEColumnReference> columnsToUpdate,
            final List<AEProxyColumn> proxyColumnsToUpdate) {
        final AETreeWalker walker = new AETreeWalker(statement);
        while (walker.hasNext()) {
            final IAENode node = walker.next();
            if (node instanceof AERelationalExpr) {
                final AERelationalExpr relation = (AERelationalExpr) node;
                final AERelationalExpr copyRelation = relation.getOrigin();

                // If the original relation is null -- this is a programming error .. something
                // didn't set origin correctly.
                if (null != copyRelation) {
                    copyRelationToThisRelation.put(copyRelation, relation);
                } else {
                    throw new IllegalStateException("AETree copy error.");
                }

            } else if (node instanceof AEColumnReference) {
                columnsToUpdate.add((AEColumnReference) node);
            } else if (node instanceof AEProxyColumn) {
                proxyColumnsToUpdate.add((AEProxyColumn) node);
            }

        }
    }

}
