package com.amazon.impala.sqlengine.aeprocessor.aemanipulator;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AbstractAENodeList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Changes AE trees in place.
 */
public final class AETreeManipulator
{
    private AETreeManipulator()
    {
    }

    /**
     * Puts a value expression where another one stands in a list of values (a select list, the
     * arguments of a function, a row).
     *
     * @param oldExpr   The expression replaced.
     * @param newExpr   The expression that takes its place.
     * @throws ErrorException If the old expression doesn't stand in a list.
     */
    @SuppressWarnings("unchecked")
    public static void replaceValueExpr(AEValueExpr oldExpr, AEValueExpr newExpr) throws ErrorException
    {
        IAENode parent = oldExpr.getParent();
        if (parent instanceof AbstractAENodeList)
        {
            AbstractAENodeList<AEValueExpr> list = (AbstractAENodeList<AEValueExpr>) parent;
            for (int i = 0; i < list.getNumChildren(); i++)
            {
                if (list.getChild(i) == oldExpr)
                {
                    list.replaceNode(newExpr, i);
                    return;
                }
            }
        }
        throw SQLEngineExceptionFactory.invalidAETreeForPassdown();
    }
}
