package com.amazon.impala.sqlengine.executor.etree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * ETSubQuery is used to invoke subqueries. Columns, data and row movement of
 * the underlying query are passed through as is.
 */
public class ETSubQuery extends ETUnaryRelationalExpr
{
	final private boolean m_isCorrelated;

	// If true, open() opens the operand even when the subquery is correlated.
	final private boolean m_isInFromClause;

	// Track if open() was invoked for a correlated subquery.
	private boolean m_isOpen;

	public ETSubQuery (
		ETRelationalExpr query,
        boolean isCorrelated,
        boolean isInFromClause, 
		boolean[] conditions)
	{
		super (query, conditions);

		m_isCorrelated = isCorrelated;
		m_isInFromClause = isInFromClause;
		m_isOpen = false;

		if (m_isCorrelated)
		{
			// The operand is closed and reopened on reset, so it must allow
			// being reopened.
			query.setCanReopenAfterClosed ();
		}
	}

	@Override
    public <T_RETURN> T_RETURN acceptVisitor (
    	IETNodeVisitor<T_RETURN> visitor) throws ErrorException
    {
        return visitor.visit (this);
    }

    @Override
    public int getColumnCount ()
    {
    	return getOperand ().getColumnCount ();
    }

    @Override
    public long getRowCount () throws ErrorException
    {
        return getOperand ().getRowCount ();
    }

	@Override
	public IColumn getColumn (int columnIdx)
	{
		return getOperand ().getColumn(columnIdx);
	}

	@Override
	public boolean retrieveData (int columnIdx, ETDataRequest dataRequest)
		throws ErrorException
	{
		return getOperand ().retrieveData (columnIdx, dataRequest);
	}

	@Override
	public boolean isOpen ()
	{
		if (m_isCorrelated)
		{
			// This relation can be opened/closed multiple times, but these are
			// managed internally. Tell the caller that this is opened until
			// the final close.
			return m_isOpen;
		}
		else
		{
			return getOperand ().isOpen ();
		}
	}

	@Override
	public void open (CursorType cursorType)
		throws ErrorException
	{
		if ((!m_isCorrelated) || (m_isCorrelated && m_isInFromClause))
		{
			getOperand ().open (cursorType);
		}

		if (m_isCorrelated)
		{
			m_isOpen = true;
		}
	}

	@Override
	public void reset ()
		throws ErrorException
	{
		if (m_isCorrelated)
		{
			// Don't "reset" the operand.
			// We need to make sure internal state goes back to BOF, so close and
			// reopen the operand immediately.
			getOperand ().close (true);
			getOperand ().open (CursorType.FORWARD_ONLY);
		}
		else
		{
			getOperand ().reset ();
		}
	}

	@Override
	public void close (boolean freeResources)
	{
		getOperand ().close (freeResources);

		m_isOpen = false;
	}

	@Override
	protected boolean doMove ()
		throws ErrorException
	{
		return getOperand ().move ();
	}
}
