/*
 * Holds AESetClause nodes as a single AE tree node; copying relies on AbstractAENodeList's copy
 * constructor, and visitors are sent to the visit overload for this list type.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.statement;

import com.amazon.impala.sqlengine.aeprocessor.aetree.AbstractAENodeList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

public class AESetClauseList extends AbstractAENodeList<AESetClause> {

    public AESetClauseList() {
    }

    public AESetClauseList(AESetClauseList other) {
        super(other);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }

    @Override
    public AESetClauseList copy() {
        return new AESetClauseList(this);
    }
}
