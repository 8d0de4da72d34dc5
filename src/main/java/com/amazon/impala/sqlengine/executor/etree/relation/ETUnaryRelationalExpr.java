/*
 * Base for relational operators with exactly one operand. It stores the operand, forwards close,
 * isOpen, open and reset to it by default, and exposes it as the single child at index 0.
 * Subclasses override these to add behaviour, as ETSubQuery does for correlated subqueries.
 */
package com.amazon.impala.sqlengine.executor.etree.relation;

import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETUnaryNode;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Base class for ET*** class for unary relational operators.
 */
abstract public class ETUnaryRelationalExpr extends ETRelationalExpr
    implements IETUnaryNode<ETRelationalExpr>
{
	/** Relational operand of this operator. */
	private ETRelationalExpr m_operand;

	ETUnaryRelationalExpr (
		ETRelationalExpr operand,
        boolean[] conditions)
	{
		super (conditions);

		m_operand = operand;
	}

    @Override
	public void close (boolean freeResources)
	{
		m_operand.close (freeResources);
	}

    @Override
    public int getNumChildren ()
    {
        return 1;
    }

	@Override
	public ETRelationalExpr getOperand ()
	{
		return m_operand;
	}

    @Override
	public boolean isOpen ()
	{
		return m_operand.isOpen ();
	}

    @Override
	public void open (CursorType cursorType)
		throws ErrorException
	{
		m_operand.open (cursorType);
	}

    @Override
	public void reset ()
		throws ErrorException
	{
		m_operand.reset ();
	}

	// IETNode implementation

    @Override
	protected IETNode getChild (int index)
		throws IndexOutOfBoundsException
	{
		// Only index 0 is valid, matching getNumChildren returning 1; any other index throws.
		if (0 == index)
		{
			return m_operand;
		}

		throw new IndexOutOfBoundsException ();
	}
}
