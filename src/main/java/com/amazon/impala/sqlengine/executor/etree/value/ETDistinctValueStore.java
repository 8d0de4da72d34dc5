package com.amazon.impala.sqlengine.executor.etree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AESortSpec;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETCancelState;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.relation.ETDistinctMove;
import com.amazon.impala.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.amazon.impala.sqlengine.executor.etree.relation.ETTemporaryTableWrapper;
import com.amazon.impala.sqlengine.executor.etree.temptable.SortedTemporaryTable;
import com.amazon.impala.sqlengine.executor.etree.temptable.TemporaryTableBuilder;
import com.amazon.impala.sqlengine.utilities.ExternalAlgorithmUtil;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * ETDistinctValueStore is used to materialize values so that they can be
 * read repeatedly. It also enables to perform operations like sorting and
 * distinct on the stored values.
 */
public class ETDistinctValueStore extends ETRelationalExpr {
    // State flags
    private boolean m_isSorted = false;
    private boolean m_isInitialized = false;

    /**
     * Instance of sorted value store; stores values and enables sorting
     * values.
     */
    private final SortedTemporaryTable m_sortedTemporaryTable;

    /**
     * Instance of distinct move; fetches values from the value store in a
     * distinct manner.
     */
    private final ETDistinctMove m_distinctMove;

    /**
     * Constructor.
     *
     * @param inputMetadata
     *        column metadata for columns stored in this value store.
     * @param cancelState
     *        cancel state. Used for handling query cancellation requests.
     * @param dataEngine
     *        data engine; used by temporary table implementation to access the
     *        data type manager, as well as create temporary files for
     *        spilling to disk.
     * @param properties
     *        external algorithm properties (temp file directory and spill
     *        threshold)
     */
    public ETDistinctValueStore(List<IColumn> inputMetadata,
    		ETCancelState cancelState,
    		SqlDataEngine dataEngine,
    		ExternalAlgorithmUtil.ExternalAlgorithmProperties properties,
    		boolean[] distinctTuple)
    		throws ErrorException {
    	// Build the sorted temporary table
    	super(distinctTuple);
    	List<AESortSpec> sortSpecList = new ArrayList<AESortSpec>();
    	for (int i = 0; i < distinctTuple.length; ++i)
    	{
    		sortSpecList.add(new AESortSpec(i, true));
    	}
    	m_sortedTemporaryTable =
    			new TemporaryTableBuilder(inputMetadata, dataEngine, properties, cancelState, distinctTuple)
    	.sortSpec(sortSpecList)
    	.buildSorted();

    	// Wrap the temporary table in an ETTemporaryTableWrapper so it can then be passed
    	// to the distinct move.
    	final ETTemporaryTableWrapper wrapper =
    			new ETTemporaryTableWrapper(distinctTuple, m_sortedTemporaryTable, inputMetadata);

    	// Build the distinct move using the wrapped sorted temporary table.
    	m_distinctMove =
    			new ETDistinctMove(wrapper,
    					inputMetadata,
    					m_sortedTemporaryTable.getRowComparator(),
    					properties, distinctTuple);
    }

    /**
     * Append a row to the value store. The row will have NULLs for all the
     * values. Values must be subsequently set separately using the
     * {@link #writeFromDataWrapper} method.
     *
     * @throws ErrorException
     *         if appending the row fails.
     */
    public void appendCell() throws ErrorException {
    	if (!m_isInitialized) {
    		m_sortedTemporaryTable.initialize(true);
    		m_isInitialized = true;
    	}
    	m_sortedTemporaryTable.addRow();
    	m_isSorted = false;
    }

    /**
     * Write values to the value store from the data wrapper
     * specified. This assumes the value store has been initialized.
     *
     * @param columnIndex
     *        column index.
     * @param sourceWrapper
     *        data wrapper that is used to supply data to write into
     *        the value store.
     *
     * @throws ErrorException
     *         if writing values fails.
     */
    public void writeFromDataWrapper(int columnIndex, ISqlDataWrapper sourceWrapper)
    		throws ErrorException {
    	assert m_isInitialized;
    	m_sortedTemporaryTable.writeFromDataWrapper(columnIndex, sourceWrapper);
    }

    /**
     * Updates metadata of the temporary file to indicate that rows
     * are no longer being added.
     */
    public void finishAppending() {
    	m_sortedTemporaryTable.finishAppending();
    }

    @Override
    public boolean retrieveData(int column, ETDataRequest dataRequest)
    		throws ErrorException {
    	return m_distinctMove.retrieveData(column, dataRequest);
    }

    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> nodeVisitor)
    		throws ErrorException {
    	return nodeVisitor.visit(this);
    }

    @Override
    public void close(boolean closeChildren) {
    	if (m_isInitialized) {
    		m_isInitialized = false;
    		m_isSorted = false;
    	}
    	m_distinctMove.close(closeChildren);
    }

    @Override
    public boolean isOpen() {
    	return m_distinctMove.isOpen();
    }

    @Override
    public void reset() throws ErrorException {
    	m_distinctMove.reset();
    }

    @Override
    public int getNumChildren() {
    	// Only one child, the distinct move
    	return 1;
    }

    @Override
    protected IETNode getChild(int nChild)
    		throws IndexOutOfBoundsException {
    	// If valid index, only one child, the distinct move
    	switch (nChild) {
    	case 0:
    		return m_distinctMove;

    	default:
    		throw new IndexOutOfBoundsException();
    	}
    }

    @Override
    public IColumn getColumn(int columnIndex) {
    	return m_distinctMove.getColumn(columnIndex);
    }

    @Override
    public int getColumnCount() {
    	return m_distinctMove.getColumnCount();
    }

    @Override
    public long getRowCount() throws ErrorException {
    	return m_distinctMove.getRowCount();
    }

    @Override
    public void open(CursorType cursorType) throws ErrorException {
    	// Initialize the temporary table if it wasn't done yet.
    	if (!m_isInitialized)
    	{
    		m_sortedTemporaryTable.initialize(true);
    		m_isInitialized = true;
    	}

    	// Sort the values if they haven't been sorted yet.
    	if (!m_isSorted && m_sortedTemporaryTable.getRowCount() > 0) {
    		m_sortedTemporaryTable.sort();
    		m_isSorted = true;
    	}

    	m_distinctMove.open(cursorType);
    }

    @Override
    protected boolean doMove() throws ErrorException {
    	return m_distinctMove.move();
    }
}
