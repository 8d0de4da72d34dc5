package com.amazon.impala.sqlengine.aeprocessor.aebuilder;

import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTListNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTNonterminalNode;
import com.amazon.impala.sqlengine.parser.type.PTListType;
import com.amazon.impala.sqlengine.parser.type.PTNonterminalType;
import com.amazon.impala.sqlengine.parser.type.PTPositionalType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Checks the shape of parse tree nodes before a builder reads them.
 */
public final class AEBuilderCheck
{
    /**
     * A condition on a parse tree node.
     */
    public interface Matcher
    {
        /**
         * @param node  The node, maybe null.
         * @return True if the node meets the condition.
         */
        boolean matches(IPTNode node);
    }

    /**
     * Matches a non-terminal node of a type (or of any type), and optionally its children.
     */
    public static final class NonTerminalMatcher implements Matcher
    {
        private final PTNonterminalType m_type;

        private Object[] m_children = null;

        NonTerminalMatcher(PTNonterminalType type)
        {
            m_type = type;
        }

        /**
         * Requires exactly the given children.
         *
         * @param positionsAndMatchers  Pairs of a {@link PTPositionalType} and the
         *                              {@link Matcher} its child must meet.
         * @return This matcher.
         */
        public NonTerminalMatcher withExactChildren(Object... positionsAndMatchers)
        {
            m_children = positionsAndMatchers;
            return this;
        }

        @Override
        public boolean matches(IPTNode node)
        {
            if (!(node instanceof PTNonterminalNode))
            {
                return false;
            }
            PTNonterminalNode nonTerminal = (PTNonterminalNode) node;
            if (null != m_type && m_type != nonTerminal.getNonterminalType())
            {
                return false;
            }
            if (null == m_children)
            {
                return true;
            }
            if (nonTerminal.numChildren() != m_children.length / 2)
            {
                return false;
            }
            for (int i = 0; i + 1 < m_children.length; i += 2)
            {
                IPTNode child = nonTerminal.getChild((PTPositionalType) m_children[i]);
                if (!((Matcher) m_children[i + 1]).matches(child))
                {
                    return false;
                }
            }
            return true;
        }
    }

    private AEBuilderCheck()
    {
    }

    /**
     * @param node      A parse tree node.
     * @param matcher   The condition.
     * @throws ErrorException If the node doesn't meet the condition.
     */
    public static void checkThat(IPTNode node, Matcher matcher) throws ErrorException
    {
        if (!matcher.matches(node))
        {
            throw SQLEngineExceptionFactory.invalidParseTreeException();
        }
    }

    /**
     * @param type  A non-terminal type.
     * @return A matcher of non-terminal nodes of the type.
     */
    public static NonTerminalMatcher nonTerminal(PTNonterminalType type)
    {
        return new NonTerminalMatcher(type);
    }

    /**
     * @return A matcher of non-terminal nodes of any type.
     */
    public static NonTerminalMatcher nonTerminal()
    {
        return new NonTerminalMatcher(null);
    }

    /**
     * @param type  A list type.
     * @return A matcher of list nodes of the type.
     */
    public static Matcher list(final PTListType type)
    {
        return new Matcher()
        {
            @Override
            public boolean matches(IPTNode node)
            {
                return (node instanceof PTListNode) && type == ((PTListNode) node).getListType();
            }
        };
    }

    /**
     * @param nodeClass A parse tree node class.
     * @return A matcher of nodes of the class.
     */
    public static Matcher instanceOf(final Class<? extends IPTNode> nodeClass)
    {
        return new Matcher()
        {
            @Override
            public boolean matches(IPTNode node)
            {
                return nodeClass.isInstance(node);
            }
        };
    }
}
