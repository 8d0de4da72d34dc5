/*
 * Turns a parse-tree list of row values into an AEValueExprList, building each child with an
 * AEValueExprBuilder on this builder's query scope, so column names in a row resolve the same way
 * as in any other value expression.
 */
package com.amazon.impala.sqlengine.aeprocessor.aebuilder.value;

import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEBuilderBase;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.AEQueryScope;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * Builds the values of a row value constructor (a list of values).
 */
public class AERowValueListBuilder extends AEBuilderBase<AEValueExprList>
{
    /**
     * Constructor.
     *
     * @param queryScope    The scope that names resolve in.
     */
    public AERowValueListBuilder(AEQueryScope queryScope)
    {
        super(queryScope);
    }

    @Override
    public AEValueExprList visit(PTListNode node) throws ErrorException
    {
        AEValueExprList values = new AEValueExprList();
        // One builder serves every child. The list keeps the children's order, and an empty list
        // node gives an empty list rather than an error.
        AEValueExprBuilder builder = new AEValueExprBuilder(getQueryScope());
        Iterator<IPTNode> itr = node.getChildItr();
        while (itr.hasNext())
        {
            values.addNode(builder.build(itr.next()));
        }
        return values;
    }
}
