/*
 * Presents an ITemporaryTable as a leaf relational expression. Open, reset, row movement, data
 * retrieval, row count and close are forwarded to the table, while column metadata comes from the
 * list given at construction. Memory manager registration and memory assignment are also
 * forwarded, so the table itself receives and reports memory. The wrapper keeps only its own open
 * flag, which open sets and close clears.
 */
package com.amazon.impala.sqlengine.executor.etree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.IMemManagerAgent;
import com.amazon.impala.sqlengine.executor.etree.IMemoryConsumer;
import com.amazon.impala.sqlengine.executor.etree.temptable.ITemporaryTable;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * This shim exists between a relational operator and a temporary table. Cursor
 * operations and memory management are delegated to the temporary table.
 */
public class ETTemporaryTableWrapper extends ETRelationalExpr implements IMemoryConsumer
{
	// Temporary table outputting the data
	private final ITemporaryTable m_temporaryTable;

	// Track opening and closing.
	private boolean m_isOpen;

	// Metadata
	private final List<IColumn> m_metadata;

	public ETTemporaryTableWrapper (
		boolean[] conditions,
		ITemporaryTable temporaryTable,
		List<IColumn> metadata)
	{
		super (conditions);

		m_temporaryTable = temporaryTable;

		m_isOpen = false;
		m_metadata = metadata;
	}

	@Override
	public void close (boolean freeResources)
	{
		m_temporaryTable.close (freeResources);

		m_isOpen = false;
	}

	@Override
	public boolean isOpen ()
	{
		// Reports the local flag rather than asking the table; reset leaves it unchanged, so it
		// stays true from open until close.
		return m_isOpen;
	}

	@Override
	public void reset ()
		throws ErrorException
	{
		m_temporaryTable.reset ();
	}

	// IETNode Implementation

	@Override
	public <T_RETURN> T_RETURN acceptVisitor (
		IETNodeVisitor<T_RETURN> visitor) throws ErrorException
	{
		return visitor.visit (this);
	}

	@Override
	public int getNumChildren ()
	{
		return 0;
	}

	// IETRelationalExpr implementation

	@Override
	public IColumn getColumn (int columnIdx)
	{
		// Column indices are positions in the metadata list, so column 0 is its first entry and
		// the list decides what happens outside its range.
		return m_metadata.get (columnIdx);
	}

	@Override
	public int getColumnCount ()
	{
		return m_metadata.size ();
	}

	@Override
	public long getRowCount () throws ErrorException
	{
		return m_temporaryTable.getRowCount();
	}

	@Override
	public void open (CursorType cursorType) throws ErrorException
	{
		// The requested cursor type is not passed on: the table is opened with no arguments
		// whatever type the caller asks for.
		m_temporaryTable.open ();

		m_isOpen = true;
	}

	@Override
	public boolean retrieveData (int columnIdx, ETDataRequest dataRequest)
		throws ErrorException
	{
		return m_temporaryTable.retrieveData(columnIdx, dataRequest);
	}

	@Override
	protected IETNode getChild (int index)
		throws IndexOutOfBoundsException
	{
		// The wrapper is a leaf, as getNumChildren returns 0, so every index, including 0, is out
		// of range.
		throw new IndexOutOfBoundsException ();
	}
	
	@Override
	protected boolean doMove ()
		throws ErrorException
	{
		// Row advancement is entirely the table's, and its result is returned unchanged to the
		// move logic in ETRelationalExpr.
		return m_temporaryTable.moveToNextRow ();
	}

    // Memory Manager support

    @Override
    public void registerManagerAgent (IMemManagerAgent memManagerAgent)
    {
        m_temporaryTable.registerManagerAgent (memManagerAgent);
    }

    @Override
    public long assign (long amount)
    {
        // Both the amount actually taken and the value returned are decided by the temporary
        // table.
        return m_temporaryTable.assign(amount);
    }

    @Override
    public long getRequiredMemory ()
    {
        return m_temporaryTable.getRequiredMemory ();
    }
}
