package com.amazon.impala.sqlengine.aeprocessor.aebuilder;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.IPTVisitor;
import com.amazon.impala.sqlengine.parser.parsetree.PTDefaultParameterNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTEmptyNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTFlagNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTIdentifierNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTLiteralNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * The base of the builders that turn parse tree nodes into AE nodes. Every visit that a builder
 * doesn't override rejects the node as a parse tree of an unexpected shape.
 *
 * @param <T> The kind of AE node built.
 */
public abstract class AEBuilderBase<T> implements IPTVisitor<T>
{
    private final AEQueryScope m_queryScope;

    /**
     * Constructor.
     *
     * @param queryScope    The scope that names resolve in.
     */
    protected AEBuilderBase(AEQueryScope queryScope)
    {
        m_queryScope = queryScope;
    }

    /**
     * Builds the AE node of a parse tree node.
     *
     * @param node  The parse tree node.
     * @return The AE node.
     * @throws ErrorException If the node can't be built.
     */
    public T build(IPTNode node) throws ErrorException
    {
        if (null == node)
        {
            throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
        return node.acceptVisitor(this);
    }

    /**
     * @return The scope that names resolve in.
     */
    protected AEQueryScope getQueryScope()
    {
        return m_queryScope;
    }

    @Override
    public T visit(PTDefaultParameterNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTDynamicParameterNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTEmptyNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTFlagNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTIdentifierNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTListNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTLiteralNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }

    @Override
    public T visit(PTNonterminalNode node) throws ErrorException
    {
        throw SQLEngineExceptionFactory.invalidParseTreeException();
    }
}
