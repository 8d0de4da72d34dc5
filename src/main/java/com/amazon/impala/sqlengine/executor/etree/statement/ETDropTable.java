/*
 * Wraps a table drop as an execution-tree statement with no children. The constructor stores the
 * data engine context and the catalog, schema and table names. execute() forwards those names to
 * the context's data engine in a single dropTable call. The batch hooks and close() do nothing,
 * and getRowCount() returns a fixed -1 rather than a count. getChildItr() yields an empty,
 * read-only iteration because getNumChildren() is zero.
 */
package com.amazon.impala.sqlengine.executor.etree.statement;

import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.value.ETParameter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.Map;

/**
 * Execution tree that represents a DropTable statement. This will perform its
 * work in a single call to execute().
 */
public class ETDropTable extends RowCountStatement {

    /**
     * Constructor.
     */
    public ETDropTable(SqlDataEngineContext dataEngineContext,
                       String catalogName, String schemaName, String tableName,
                       Map<Integer, ETParameter> parameters)
            throws ErrorException {
        // The base constructor copies the parameter map into its own HashMap, so later changes to
        // the caller's map are not seen. A null map fails there with a NullPointerException.
        super(parameters);
        m_dataEngineContext = dataEngineContext;
        m_catalogName = catalogName;
        m_schemaName = schemaName;
        m_tableName = tableName;
    }

    @Override
    public boolean isResultSet() {
        return false;
    }

    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> arg) throws ErrorException {
        return arg.visit(this);
    }

    @Override
    public void close() {
        // Nothing to do
    }

    @Override
    public String getLogString() {
        return getClass().getSimpleName();
    }

    @Override
    public int getNumChildren() {
        return 0;
    }

    /**
     * @see RowCountStatement#getRowCount()
     */
    @Override
    public long getRowCount() throws ErrorException {
        return -1;
    }

    @Override
    public void startBatch() throws ErrorException {
        // Nothing to do
    }

    @Override
    public void endBatch() throws ErrorException {
        // Nothing to do
    }

    @Override
    public void execute() throws ErrorException {
        // The three name parts go to the engine exactly as the constructor received them, with no
        // check for null or empty values. The option is DROP_TABLE_UNSPECIFIED rather than a
        // specific drop mode. Each call repeats the drop, and engine errors propagate as
        // ErrorException.
        m_dataEngineContext.getDataEngine().dropTable(
            m_catalogName,
            m_schemaName,
            m_tableName,
            SqlDataEngine.DropTableOption.DROP_TABLE_UNSPECIFIED
        );
    }

    /*
     * Use this iterator to ensure that children can't be changed by the visitor.
     */
    @Override
    public Iterator<? extends IETNode> getChildItr() {
        // size() is zero, so iteration ends before get() is called. The AbstractList iterator
        // rejects remove().
        return new AbstractList<IETNode>() {

            @Override
            public IETNode get(int index) {
                return getChild(index);
            }

            @Override
            public int size() {
                return getNumChildren();
            }
        }.iterator();
    }

    private IETNode getChild(int index) {
        // Any index is out of range for a node with no children, so this always throws.
        throw new IndexOutOfBoundsException("index: " + index);
    }

    private final SqlDataEngineContext m_dataEngineContext;
    private final String m_catalogName;
    private final String m_schemaName;
    private final String m_tableName;
}
