package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.AEColumnInfo;
import com.amazon.impala.sqlengine.aeprocessor.aemanipulator.AETreeManipulator;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECustomScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENegate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENull;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.Pair;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An abstract class that implements the projection pushdown *algorithm*.
 */
public abstract class DSIExtAbstractProjectionHandler implements IProjectionHandler {

    ////////////////////
    // public methods
    ////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public AERelationalExpr passdown(AEProject project) {
        assert project.getOperand() instanceof AETable;

        Pair<int[], Map<Integer, List<PDColumnInfo>>> pdProjPair;
        try {
            pdProjPair = passdownProjectList(project);
        }
        catch (ErrorException e) {
            // If we *didn't* tolerate the error, we would throw e here.
            return null;
        }
        int colMap[] = pdProjPair.key();
        Map<Integer, List<PDColumnInfo>> tabColSrcMap = pdProjPair.value();

        // Subclass specific (and DB specific) get the result set
        DSIExtJResultSet result = takeResult();
        if (null == result) {
            return null;
        }

        AETable newTable = null;
        try {
            newTable = new AETable(result);
        }
        catch (ErrorException e) {
            // If we *didn't* tolerate the error, we would throw e here.
            return null;
        }

        // Build its associated table ref source array. It should contain only
        // source columns
        int tabRefs[] = new int[newTable.getColumnCount()];
        java.util.Arrays.fill(tabRefs, -1);
        for ( int key : tabColSrcMap.keySet() ) {
            List<PDColumnInfo> colSrcs = tabColSrcMap.get(key);
            for ( PDColumnInfo info : colSrcs ) {
                // We need a "source column" and there should only be one -- thus the assert
                assert tabRefs[info.m_num] == -1;
                if ( null == info.m_renameName ) {
                    tabRefs[info.m_num] = key;
                }
            }
        }

        // Now set the table's correlation spec, which will map this new table
        // to the original projection "source" columns
        AETable oldTable = (AETable)project.getOperand();
        newTable.overrideCorrelationSpec(oldTable, tabRefs);

        boolean noPushdown = false;
        for ( int i = 0; i < colMap.length; i++ ) {
            if ( colMap[i] < 0 ) {
                noPushdown = true;
                break;
            }
        }
        if ( noPushdown ) {
            // We have to replace the projection list
            if ( updateProjectList(project, newTable, colMap, tabColSrcMap) ) {
                project.setOperand(newTable);
            }
        }
        else {
            // If all the columns were pushed down, the projection can be eliminated.

            // Ensure that the column types still match
            Iterator<? extends IAENode> itr = project.getProjectionList().getChildItr();
            for ( int i = 0; itr.hasNext(); i++ ) {
                IColumn projColumn = ((AEValueExpr)itr.next()).getColumn();
                IColumn tableColumn = newTable.getColumn(i);
                assert projColumn.getTypeMetadata().equals(tableColumn.getTypeMetadata());
            }
            return newTable;
        }

        return null;
    }

    protected abstract DSIExtJResultSet takeResult();

    ////////////////////
    // expression helper functions
    ////////////////////

    protected boolean passdownAdd(AEAdd expr, String renameName) {
        return false;
    }

    // Implementations may throw if the column reference cannot be passed down
    protected abstract void passdownColumnRef(AEColumnReference expr, String renameName) throws ErrorException;

    protected boolean passdownCustomScalarFn(AECustomScalarFn expr, String renameName) {
        return false;
    }

    protected boolean passdownLiteral(AELiteral expr, String renameName) {
        return false;
    }

    protected boolean passdownMultiply(AEMultiply expr, String renameName) {
        return false;
    }

    protected boolean passdownNegate(AENegate expr, String renameName) {
        return false;
    }

    protected boolean passdownNull(AENull expr, String renameName) {
        return false;
    }

    protected boolean passdownParameter(AEParameter expr, String renameName) {
        return false;
    }

    protected boolean passdownScalarFn(AEScalarFn expr, String renameName) {
        return false;
    }

    protected boolean passdownSearchedCase(AESearchedCase expr, String renameName) {
        return false;
    }

    protected boolean passdownSimpleCase(AESimpleCase expr, String renameName) {
        return false;
    }

    protected boolean passdownSubtract(AESubtract expr, String renameName) {
        return false;
    }

    protected boolean passdownValueSubquery(AEValueSubQuery expr, String renameName) {
        return false;
    }

    ////////////////////
    // private implementation
    ////////////////////

    /**
     * Return val: The column pair is made of:
     * 1) A source map represented by the array. The index represents the AEProject column number.
     *    The value represents the corresponding new source column number
     *    or -1 if no pushdown occurs on the column.
     * 2) Information for all pushed down column references:
     *    - map key: the column number in the original table
     *    - map value: a list of the new columns it was pushed down as,
     *      plus the rename name if it was renamed.
     */
    private Pair<int[], Map<Integer, List<PDColumnInfo>>> passdownProjectList(AEProject project) throws ErrorException {

        int stMap[] = new int[project.getProjectionList().getNumChildren()];

        PDValueExprVisitor visitor = new PDValueExprVisitor((AETable)project.getOperand());

        int i=0;
        Iterator<? extends IAENode> itr = project.getProjectionList().getChildItr();
        while ( itr.hasNext() ) {
            AEValueExpr expr = ignoreRenames((AEValueExpr)itr.next());

            if ( expr.acceptVisitor(visitor) ) {
                if ( expr instanceof AEColumnReference ) {
                    // Get the stored info to determine which source it maps to
                    List<PDColumnInfo> srcs = visitor.m_colRefToProjectMap.get(((AEColumnReference)expr).getColumnNum());
                    stMap[i] = srcs.get(srcs.size()-1).m_num;
                }
                else {
                    stMap[i] = visitor.m_counter++;
                }
            }
            else {
                stMap[i] = -1;
                passdownAllCols(expr, visitor);
            }
            i++;
        }

        return new Pair<int[], Map<Integer, List<PDColumnInfo>>> (stMap, visitor.m_colRefToProjectMap);
    }

    private AEValueExpr ignoreRenames(AEValueExpr expr) {
        while ( expr instanceof AERename ) {
            expr = ((AERename)expr).getOperand();
        }
        return expr;
    }

    // Traverse the subtree and pass down each column reference not seen yet.
    // A bare column reference is skipped.
    private void passdownAllCols(IAENode subTree, PDValueExprVisitor visitor) throws ErrorException {

        if ( subTree instanceof AEColumnReference ) {
            return;
        }

        AEDefaultVisitor<Void> visitFinder = new AEDefaultVisitor<Void>(){

            public Void visit(AEColumnReference expr) throws ErrorException {

                // If we already saw this column, don't visit the column ref again.
                if ( !visitor.m_colRefToProjectMap.containsKey(expr.getColumnNum()) ) {
                    visitor.visit(expr);
                }
                return null;
            }

            protected Void defaultVisit(IAENode node) throws ErrorException {
                Iterator<? extends IAENode> itr = node.getChildItr();
                while ( itr.hasNext() ) {
                    ((IAENode)itr.next()).acceptVisitor(this);
                }
                return null;
            }
        };

        subTree.acceptVisitor(visitFinder);
    }

    // The newColMap is used for additional column operations we must perform
    private boolean updateProjectList(AEProject project, AETable tab,
                                      int[] colMap,
                                      Map<Integer, List<PDColumnInfo>> newColMap) {

        // Make a copy of the list, preserving its column mapping
        final AEValueExprList projectionList = project.getProjectionList().copy();
        final AETable newTable = tab;

        // Replace column references if the colMap indicates pushdown took
        // place on the column; otherwise, replace remaining column references
        // that were pushed down.
        for ( int i = 0; i < projectionList.getNumChildren(); i++ ) {

            // If it pushed down...
            if ( 0 <= colMap[i] ) {
                IColumn iColumn = projectionList.getChild(i).getColumn();
                IColumn tableColumn = newTable.getColumn(colMap[i]);
                assert iColumn.getTypeMetadata().equals(tableColumn.getTypeMetadata());
                projectionList.replaceNode(new AEColumnReference(new AEColumnInfo(newTable, colMap[i], false)), i);
            }
            // Look for other column references (could exist for NOPUSHDOWN) and map them
            else {
                AEDefaultVisitor<Void> visitor = new AEDefaultVisitor<Void>() {
                    public Void visit(AEColumnReference colRef) throws ErrorException {

                        // Change the column ref number if it's in the new col map
                        if ( newColMap.containsKey(colRef.getColumnNum()) && !colRef.isOuterReference()) {
                            AEColumnReference newRef = new AEColumnReference(new AEColumnInfo(newTable, newColMap.get(colRef.getColumnNum()).get(0).m_num, false));
                            IColumn iColumn = colRef.getColumn();
                            IColumn tableColumn = newRef.getColumn();
                            assert iColumn.getTypeMetadata().equals(tableColumn.getTypeMetadata());
                            AETreeManipulator.replaceValueExpr(colRef, newRef);
                        }
                        return null;
                    }
                    protected Void defaultVisit(IAENode node) throws ErrorException {
                        Iterator<? extends IAENode> itr = node.getChildItr();
                        while ( itr.hasNext() ) {
                            ((IAENode)itr.next()).acceptVisitor(this);
                        }
                        return null;
                    }
                };

                try {
                    ((AEValueExpr)projectionList.getChild(i)).acceptVisitor(visitor);
                }
                catch (ErrorException e) {
                    // Stop further visiting if there is an error.
                    return false;
                }
            }
        }

        // Make sure the project still considers itself the parent of the value expressions in the list
        AEValueExprList origList = project.getProjectionList();
        for ( int i = 0; i < origList.getNumChildren(); i++ ) {
            origList.replaceNode(projectionList.getChild(i), i);
        }

        return true;
    }

    private class PDValueExprVisitor extends AEDefaultVisitor<Boolean> {

        private final AETable m_projectTable;
        private final Map<Integer, List<PDColumnInfo>> m_colRefToProjectMap;
        private int m_counter;
        List<Boolean> m_renameTracker;

         public PDValueExprVisitor(AETable table) {
            m_projectTable = table;
            m_colRefToProjectMap = new HashMap<Integer, List<PDColumnInfo>>();
            m_counter = 0;
            m_renameTracker = new ArrayList<Boolean>();
        }

        public Boolean visit(AEAdd expr) {
            String renameName = checkAlias(expr);
            boolean passdown = passdownAdd(expr, renameName);
            if ( passdown ) {
                m_renameTracker.add(null != renameName);
            }
            return passdown;
        }

        public Boolean visit(AEColumnReference expr) throws ErrorException {
            // This column reference is not one we want to push down.
            if ( m_projectTable != expr.getNamedRelationalExpr() ) {
                return false;
            }

            String renameName = checkAlias(expr);
            passdownColumnRef(expr, renameName);
            if ( !m_colRefToProjectMap.containsKey(expr.getColumnNum()) ) {
                m_colRefToProjectMap.put(expr.getColumnNum(), new ArrayList<PDColumnInfo>());
            }
            // Add storage for the column reference with a new new source and
            // column reference
            m_colRefToProjectMap.get(expr.getColumnNum()).add(new PDColumnInfo(renameName, m_counter++));
            return true;
        }

        public Boolean visit(AECustomScalarFn fn) {
            return passdownCustomScalarFn(fn, checkAlias(fn));
        }

        public Boolean visit(AELiteral expr) {
            return passdownLiteral(expr, checkAlias(expr));
        }

        public Boolean visit(AEMultiply expr) {
            return passdownMultiply(expr, checkAlias(expr));
        }

        public Boolean visit(AENegate expr) {
            return passdownNegate(expr, checkAlias(expr));
        }

        public Boolean visit(AENull expr) {
            return passdownNull(expr, checkAlias(expr));
        }

        public Boolean visit(AEParameter expr) {
            return passdownParameter(expr, checkAlias(expr));
        }

        public Boolean visit(AEScalarFn expr) {
            return passdownScalarFn(expr, checkAlias(expr));
        }

        public Boolean visit(AESearchedCase expr) {
            return passdownSearchedCase(expr, checkAlias(expr));
        }

        public Boolean visit(AESimpleCase expr) {
            return passdownSimpleCase(expr, checkAlias(expr));
        }

        public Boolean visit(AESubtract expr) {
            return passdownSubtract(expr, checkAlias(expr));
        }

        public Boolean visit(AEValueSubQuery expr) {
            return passdownValueSubquery(expr, checkAlias(expr));
        }

        protected Boolean defaultVisit(IAENode pnode) throws ErrorException {
            throw SQLEngineExceptionFactory.invalidAETreeForPassdown();
        }

        private String checkAlias(IAENode node) {
            String renameName = null;
            IAENode prev = node;
            IAENode newNode = node.getParent();

            while ( newNode instanceof AERename ) {
                prev = newNode;
                newNode = prev.getParent();
                renameName = ((AERename)prev).getQColumnName().getColName();
            }
            return renameName;
        }
    }

    private class PDColumnInfo {
        final String m_renameName;
        final int m_num;

        public PDColumnInfo(String renameName, int counter) {
            m_renameName = renameName;
            m_num = counter;
        }
    }
}
