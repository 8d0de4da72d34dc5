package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.impl.DSIMetadataOnlyResultSet;
import com.amazon.impala.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.dsi.dataengine.utilities.ParameterType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.BadDefaultParamException;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The query executor of a statement that the SQL engine built. It describes the results and the
 * parameters from the AE tree and keeps the values pushed for parameters; subclasses execute.
 */
public abstract class SqlQueryExecutor implements IQueryExecutor
{
    /** The statements executed. */
    protected AEStatements m_aeStatements;

    /** The logger. */
    protected ILogger m_log;

    private final SqlQueryExecutorContext m_context;

    private ExecutionResults m_results = null;

    private final Map<Integer, DataWrapper> m_pushedData = new HashMap<Integer, DataWrapper>();

    /**
     * Constructor.
     *
     * @param statements    The statements.
     * @param context       The context of the data engine that built them.
     * @param log           The logger.
     */
    protected SqlQueryExecutor(AEStatements statements, SqlDataEngineContext context, ILogger log)
    {
        m_aeStatements = statements;
        m_context = new SqlQueryExecutorContext(context);
        m_log = log;
    }

    /**
     * @return The context of this executor.
     */
    public SqlQueryExecutorContext getContext()
    {
        return m_context;
    }

    /**
     * Describes the results from the AE tree before execution: a result set with the query's
     * columns and no rows, or an unknown row count.
     *
     * @throws ErrorException If the columns can't be described.
     */
    public void prepareResults() throws ErrorException
    {
        ExecutionResults results = new ExecutionResults();
        IAEStatement statement = firstStatement();
        if (statement instanceof AEQuery)
        {
            ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
            for (IColumn column : ((AEQuery) statement).createResultSetColumns())
            {
                columns.add(ColumnMetadata.copyOf(column));
            }
            results.addResultSet(new DSIMetadataOnlyResultSet(columns));
        }
        else if (null != statement)
        {
            results.addRowCountResult(new DSISimpleRowCountResult(-1));
        }
        m_results = results;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException
    {
        if (null == m_results)
        {
            prepareResults();
        }
        return m_results;
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        ArrayList<ParameterMetadata> metadata = new ArrayList<ParameterMetadata>();
        List<AEParameter> parameters = getParameters();
        for (int i = 0; i < parameters.size(); i++)
        {
            IColumn column = parameters.get(i).getInferredOrSetColumn();
            metadata.add(new ParameterMetadata(i + 1, ParameterType.INPUT, column.getTypeMetadata(),
                column.getColumnLength(), null, true, Nullable.NULLABLE));
        }
        return metadata;
    }

    @Override
    public int getNumParams() throws ErrorException
    {
        return getParameters().size();
    }

    /**
     * Sets the types of parameters, e.g. those the application declared, and recomputes the
     * metadata of the statements.
     *
     * @param parameterTypes    The types by the 0-based position of the parameter.
     * @throws ErrorException If the metadata can't be recomputed.
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> parameterTypes) throws ErrorException
    {
        if (null == parameterTypes)
        {
            return;
        }
        List<AEParameter> parameters = getParameters();
        for (int i = 0; i < parameters.size(); i++)
        {
            TypeMetadata type = parameterTypes.get(i);
            if (null != type)
            {
                parameters.get(i).setColumn(new ColumnMetadata(type));
            }
        }
        m_aeStatements.reprocessMetadata();
        m_results = null;
    }

    /**
     * Adds a piece of the value of a parameter that the application streams; character and
     * binary pieces join in the order pushed.
     *
     * @param parameterIndex    The 0-based position of the parameter.
     * @param value             The piece.
     */
    @Override
    public void pushParamData(int parameterIndex, ParameterInputValue value)
        throws BadDefaultParamException, ErrorException
    {
        DataWrapper piece = value.getData();
        DataWrapper pushed = m_pushedData.get(parameterIndex);
        if (null == pushed || pushed.isNull() || piece.isNull())
        {
            pushed = new DataWrapper();
            pushed.copyData(piece);
            m_pushedData.put(parameterIndex, pushed);
        }
        else if (pushed.getObject() instanceof String)
        {
            pushed.setData(pushed.getType(), (String) pushed.getObject() + piece.getObject());
        }
        else if (pushed.getObject() instanceof byte[] && piece.getObject() instanceof byte[])
        {
            byte[] head = (byte[]) pushed.getObject();
            byte[] tail = (byte[]) piece.getObject();
            byte[] joined = new byte[head.length + tail.length];
            System.arraycopy(head, 0, joined, 0, head.length);
            System.arraycopy(tail, 0, joined, head.length, tail.length);
            pushed.setData(pushed.getType(), joined);
        }
        else
        {
            pushed.copyData(piece);
        }
    }

    /**
     * @param parameterIndex    The 0-based position of a parameter.
     * @return The value pushed for the parameter, or null if none was.
     */
    public DataWrapper getPushedParamData(int parameterIndex)
    {
        return m_pushedData.get(parameterIndex);
    }

    /**
     * The pushed values are complete; they stay until {@link #clearPushedParamData()}.
     */
    @Override
    public void finalizePushedParamData() throws ErrorException
    {
    }

    @Override
    public void clearPushedParamData()
    {
        m_pushedData.clear();
    }

    /**
     * This executor runs nothing itself; a subclass that sends work to the data source cancels it
     * there.
     */
    @Override
    public void cancelExecute()
    {
    }

    /**
     * This executor runs nothing itself, so there is no cancel to clear.
     */
    @Override
    public void clearCancel()
    {
    }

    @Override
    public void close()
    {
    }

    private IAEStatement firstStatement()
    {
        return (null == m_aeStatements || 0 == m_aeStatements.getCount())
            ? null : m_aeStatements.getStatementItr().next();
    }

    private List<AEParameter> getParameters()
    {
        IAEStatement statement = firstStatement();
        return (null == statement) ? Collections.<AEParameter>emptyList() : statement.getDynamicParameters();
    }
}
