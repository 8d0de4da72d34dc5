package com.amazon.impala.sqlengine.aeprocessor.aetree;

/**
 * An AE node with one operand.
 *
 * @param <T> The type of the operand.
 */
public interface IAEUnaryNode<T extends IAENode> extends IAENode
{
    /**
     * @return The operand.
     */
    T getOperand();
}
