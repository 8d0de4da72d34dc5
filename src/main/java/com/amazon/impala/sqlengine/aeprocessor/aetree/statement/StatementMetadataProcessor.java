package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProcedure;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * A visitor that processes or reprocesses column metadata for AE tree nodes.
 *
 * See {@link AEDefaultVisitor} for more information on using the visitor
 * framework.
 */
public final class StatementMetadataProcessor extends AEDefaultVisitor<Void>
{
    private static final StatementMetadataProcessor INSTANCE =
            new StatementMetadataProcessor();

    private StatementMetadataProcessor() { }

    /**
     * Process metadata for a table constructor.
     *
     * This method is necessary because we need to visit child nodes so they
     * reprocess their metadata, but the {@link AETableConstructor} requires a
     * special Java API for reprocessing metadata. This Java API call cannot be
     * called until all of its children have reprocessed their metadata.
     *
     * @param node
     *            The table constructor node.
     * @return Unused.
     * @throws ErrorException
     *             If anything goes wrong.
     */
    @Override
    public Void visit(AETableConstructor node) throws ErrorException
    {
        // reprocess metadata for table constructor's children (expressions
        // for each row's column value) first
        super.visit(node);
        node.reprocessMetadata();
        return null;
    }

    /**
     * Processes or reprocesses metadata for a procedure.
     *
     * @param node
     *            The procedure.
     * @return Unused.
     * @throws ErrorException
     *             If anything goes wrong.
     */
    @Override
    public Void visit(AEProcedure node) throws ErrorException
    {
        defaultVisit(node);
        // Now that the procedure's arguments have metadata, initialize
        // the expected metadata for the procedure.
        node.initializeExpectedArgMetadata();
        node.validate();
        return null;
    }

    /**
     * Processes or reprocesses metadata for all nodes.
     *
     * By the end of this, all nodes in AE tree should have processed their
     * column metadata.
     *
     * @param node
     *            The node.
     * @return Unused.
     * @throws ErrorException
     *             If anything goes wrong.
     */
    @Override
    protected Void defaultVisit(final IAENode node) throws ErrorException
    {
        // First implicitly visit the children
        Iterator<? extends IAENode> child_itr = node.getChildItr();

        while (child_itr.hasNext())
        {
            IAENode child = child_itr.next();
            child.acceptVisitor(this);
        }

        // Then process the metadata for this node (which requires metadata from
        // its children)

        if (node instanceof AEValueExpr)
        {
            AEValueExpr expr = (AEValueExpr)node;
            expr.updateColumn();
        }
        else if (node instanceof AEBooleanExpr)
        {
            AEBooleanExpr expr = (AEBooleanExpr)node;
            expr.updateCoercion();
        }

        return null;
    }

    /**
     * Get the singleton instance of this class
     *
     * @return The singleton instance
     */
    static StatementMetadataProcessor getInstance()
    {
        return INSTANCE;
    }
}
