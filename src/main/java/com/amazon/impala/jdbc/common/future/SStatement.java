/*
 * Runs SQL for a JDBC statement by driving a data engine created from the DSI statement, and turns
 * what the engine returns into JDBC results. A plain execution prepares the SQL for direct
 * execution, starts an execution with one parameter set and stores the resulting `IResults`. A
 * batch wraps the engine's `IBatchResult` in an `IResults` that yields one result per SQL string.
 * Callers read either kind through a lazily built iterator. The executor, execution and results
 * references are shared with cancel and close. They are swapped under `m_cancelLock`, and each run
 * first clears what the previous run left behind.
 */
package com.amazon.impala.jdbc.common.future;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.impl.DSIErrorResult;
import com.amazon.impala.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.amazon.impala.dsi.dataengine.interfaces.IErrorResult;
import com.amazon.impala.dsi.dataengine.interfaces.IRowCountResult;
import com.amazon.impala.dsi.dataengine.interfaces.future.IBatchResult;
import com.amazon.impala.dsi.dataengine.interfaces.future.IDataEngine;
import com.amazon.impala.dsi.dataengine.interfaces.future.IExecution;
import com.amazon.impala.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.amazon.impala.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResults;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.dsi.dataengine.utilities.ExecutionResultType;
import com.amazon.impala.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.BaseStatement;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.FunctionID;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SStatement extends BaseStatement<IResultSet> {
  private final SConnection m_parentConnection;

  protected final IDataEngine m_dataEngine;
  // Variables for execution
  protected IQueryExecutor m_queryExecutor = null;
  /**
   * The execution now running, which `doCancel` cancels. It is set and cleared under
   * `m_cancelLock`, so a cancelling thread sees either null or a started execution.
   */
  protected IExecution m_execution = null;
  /**
   * Results of the last execution, or null when there are none. In that case `getResultsIterator`
   * returns null and `hasNextResult` returns false.
   */
  protected IResults m_results = null;
  /**
   * Built on first use and reset to null whenever `m_results` is cleared or closed, so an old
   * iterator never reads from closed results.
   */
  private Iterator<ExecutionResult> m_resultIterator = null;

  private final List<BaseResultContext> m_resultSets = new ArrayList<>();

  public SStatement(final IStatement dsiiStatement, final SConnection parentConnection, final int resultSetType)
      throws SQLException {
    super(parentConnection, dsiiStatement, resultSetType);
    // If the data engine cannot be created, the DSI statement is closed before rethrowing so it is
    // not left open. An error while closing is dropped so that the caller sees the original
    // failure.
    try {
      m_parentConnection = parentConnection;
      m_dataEngine = (IDataEngine) dsiiStatement.createDataEngine();
    } catch (ErrorException e) {
      try {
        dsiiStatement.close();
      } catch (ErrorException e2) {
        // ignore
      }
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
    }
  }

  @Override
  protected void doCancel() throws ErrorException {
    // With no execution started there is nothing to cancel and the call does nothing.
    if (m_execution != null) {
      m_execution.cancel();
    }
  }

  protected void closeDSIIObjects(boolean closeQueryExecutor) {
    // m_results member needs to be cleared since it holds a list of results
    // from the executor object.
    m_resultIterator = null;
    IQueryExecutor queryExecutorToClose = null;
    IExecution executionToClose = null;
    IResults resultsToClose = null;
    // The references are taken and nulled while holding the lock, but closed after it is released,
    // so a slow close does not block a concurrent cancel. A cancel after this point finds null and
    // does nothing.
    synchronized (m_cancelLock) {
      // When false, the prepared executor stays assigned and open; only the execution and its
      // results are released.
      if (closeQueryExecutor) {
        queryExecutorToClose = m_queryExecutor;
        m_queryExecutor = null;
      }

      executionToClose = m_execution;
      m_execution = null;
      resultsToClose = m_results;
      m_results = null;
    }

    // Objects are closed in reverse order of creation: the results, then the execution, then the
    // executor.
    if (resultsToClose != null) {
      resultsToClose.close();
    }
    if (executionToClose != null) {
      executionToClose.close();
    }
    if (queryExecutorToClose != null) {
      queryExecutorToClose.close();
    }
  }

  @Override
  protected void doClose() {
    closeDSIIObjects(true);
  }

  @Override
  protected final List<? extends BaseResultContext> getResultsets() {
    return m_resultSets;
  }

  @Override
  protected final boolean hasNextResult() {
    // The overridden signature cannot throw `ErrorException`, so it is wrapped in a
    // `RuntimeException`.
    try {
      final Iterator<ExecutionResult> resultsIter = getResultsIterator();
      return resultsIter != null && resultsIter.hasNext();
    } catch (ErrorException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The default consumer reports a single parameter set; subclasses may return another.
   */
  protected IOutputConsumer getOutputConsumer() {
    return new NoParamsOutputConsumer();
  }

  @Override
  protected final Iterator<ExecutionResult> getResultsIterator() throws ErrorException {
    if (m_results == null) {
      return null;
    }
    if (m_resultIterator == null) {
      m_resultIterator = new Iterator<ExecutionResult>() {
        // One consumer serves the whole iterator, so its state carries across every result of the
        // execution.
        private final IOutputConsumer m_outputConsumer = getOutputConsumer();
        private ExecutionResult m_cachedNextResult = null;
        @Override
        public boolean hasNext() {
          try {
            if (m_cachedNextResult != null) {
              return true;
            }

            // `IResults.hasNext` may return null when the answer is unknown. The next result is
            // then fetched and cached so the answer is exact, and the following `next` returns it
            // without fetching again. Example: if the engine yields R, `hasNext` caches R and
            // returns true, and `next` hands back R and clears the cache. If it yields null,
            // `hasNext` returns false.
            Boolean result = m_results.hasNext();
            if (result == null) {
              // Can only answer yes or no.  If it's not knowable, actually pull
              // from the DSII iterator.
              m_cachedNextResult = next();
              result = m_cachedNextResult != null;
            }
            return result;
          } catch (ErrorException e) {
            throw new RuntimeException(e);
          }
        }

        @Override
        public ExecutionResult next() {
          try {
            if (m_cachedNextResult != null) {
              ExecutionResult tmp = m_cachedNextResult;
              m_cachedNextResult = null;
              return tmp;
            } else {
              return m_results.next(m_outputConsumer);
            }
          } catch (ErrorException e) {
            throw new RuntimeException(e);
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
    return m_resultIterator;
  }

  @Override
  protected void executeAnyBatch() throws SQLException, BatchUpdateException {
    // Batches of plain SQL strings only; the assertion rules out prepared statements.
    assert !(this instanceof PreparedStatement);

    LogUtilities.logFunctionEntrance(m_logger);
    new CancelableFunction() {
      @Override
      protected void doExecute() throws ErrorException, SQLException {
        try {
          // The previous run's results and DSI objects are closed first, including its executor.
          clearResultsFromPreviousExecution();
          getParentConnection().beginTransaction();
          m_warningListener.clearAndSetFunction(FunctionID.STATEMENT_EXECUTE);
          if (isCanceled()) {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.OPERATION_CANCELED,
                m_warningListener, ExceptionType.TRANSIENT);
          }
          // The finally block clears the batch list whether or not execution succeeds.
          final List<String> toExecute = getBatchSqlStatements();

          final IBatchResult batchResult = m_dataEngine.executeBatch(toExecute);
          // One result is handed out per SQL string, so `hasNext` is always known. Example: with
          // three strings it answers true three times and false after the third `next`.
          m_results = new IResults() {
            int m_resultsLeftToReturn = toExecute.size();

            @Override
            public Boolean hasNext() {
              return m_resultsLeftToReturn > 0;
            }

            @Override
            public ExecutionResult next(IOutputConsumer oc) throws ErrorException {
              assert m_resultsLeftToReturn > 0;
              m_resultsLeftToReturn--;
              // An `ERROR` entry becomes an error result and a `ROWCOUNT` entry wraps the count;
              // any other type throws.
              final IBatchResult.ResultType type = batchResult.next();
              switch (type) {
              case ERROR:
                return new ExecutionResult(new DSIErrorResult(batchResult.getError()), false);
              case ROWCOUNT:
                return new ExecutionResult(new DSISimpleRowCountResult(batchResult.getRowCount()));
              default:
                throw new RuntimeException("Unexpected enum value " + type);
              }
            }

            @Override
            public void close() {
              batchResult.close();
            }
          };
        } finally {
          clearBatchSqlStatements();
        }
      }

      @Override
      protected boolean shouldCheckIfOpen() {
        return true;
      }
    }.execute();
  }

  @Override
  public SConnection getParentConnection() {
    return m_parentConnection;
  }

  protected final BaseResultContext createResultPair(ExecutionResult result) throws SQLException {
    // Row counts and result sets map to their own contexts, and result sets are built through
    // `createResultSet`. `ERROR_RESULT_SET` becomes an error context flagged true. Any other type
    // is treated as an error flagged false.
    if (ExecutionResultType.ROW_COUNT == result.getType()) {
      final IRowCountResult rowCountResult = (IRowCountResult) result.getResult();
      return new BaseResultContext(rowCountResult);
    } else if (ExecutionResultType.RESULT_SET == result.getType()) {
      final ResultSet jdbcUtilRs = createResultSet(result);
      return new BaseResultContext(jdbcUtilRs);
    } else if (ExecutionResultType.ERROR_RESULT_SET == result.getType()) {
      final IErrorResult errorResult = (IErrorResult) result.getResult();
      return new BaseResultContext(errorResult, true);
    } else {
      final IErrorResult errorResult = (IErrorResult) result.getResult();
      return new BaseResultContext(errorResult, false);
    }
  }

  @Override
  protected void addResultPair(ExecutionResult result) {
    try {
      m_resultSets.add(createResultPair(result));
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void addResultSet(ResultSet rs) {
    m_resultSets.add(new BaseResultContext(rs));
  }

  @Override
  protected void doClearResults() {
    // The iterator is dropped first, and `m_results` is nulled even if `close` throws.
    m_resultIterator = null;
    if (m_results != null) {
      try {
        m_results.close();
      } finally {
        m_results = null;
      }
    }
  }

  @Override
  protected ExecutionResult getNextResult() throws SQLException {
    try {
      assert getResultsIterator().hasNext();
      return getResultsIterator().next();
    } catch (ErrorException ex) {
      throw ExceptionConverter.getInstance().toSQLException(ex, m_warningListener, m_logger);
    }
  }

  protected void doPrepare(String sql, boolean doSetupTransaction, boolean performDirectExecute,
      boolean generateMetadata) throws SQLException {
    try {
      // A transaction is begun only when asked. The SQL passes through `doSqlNativeSqlIfNeeded`
      // before preparing. Metadata is turned off only when `generateMetadata` is false; otherwise
      // the prepare parameters keep their own setting.
      if (doSetupTransaction) {
        getParentConnection().beginTransaction();
      }
      m_warningListener.clearAndSetFunction(FunctionID.STATEMENT_PREPARE);
      final IDataEngine.PrepareParameters thePrep = new IDataEngine.PrepareParameters(doSqlNativeSqlIfNeeded(sql));
      if (performDirectExecute) {
        thePrep.setDirectExecute();
      }
      if (!generateMetadata) {
        thePrep.setMetadataNeeded(false);
      }
      m_queryExecutor = m_dataEngine.prepareQuery(thePrep);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }

  /**
   * Clears the results, then closes the DSI objects with `true`, so the executor from any earlier
   * prepare is closed as well.
   */
  protected void clearResultsFromPreviousExecution() {
    clearResults();
    closeDSIIObjects(true);
  }

  @Override
  protected void executeNoParams(final String sql, final ParameterGeneratedValues retVals,
      final BaseThrowCondition throwCondition) throws SQLException {
    new CancelableFunction() {
      @Override
      protected void doExecute() throws ErrorException, SQLException {
        try {
          clearResultsFromPreviousExecution();
          boolean generateMetadata = true;
          // Metadata is skipped only when there is no throw condition to check.
          if (BaseThrowCondition.None == throwCondition) {
            generateMetadata = false;
          }
          doPrepare(sql, /* doSetupTransaction */true, /* performDirectExecute */true, generateMetadata);

          // Check if it was canceled between state transitions?
          if (isCanceled()) {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.OPERATION_CANCELED, m_warningListener,
                ExceptionType.TRANSIENT);
          }

          // SQL containing parameter markers cannot run without parameters and is rejected.
          if (m_queryExecutor.getNumParams() != 0) {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_STMT_PARAM, m_warningListener,
                ExceptionType.DEFAULT);
          }
          checkCondition(sql, throwCondition);

          // Actually execute.
          m_warningListener.setCurrentFunction(FunctionID.STATEMENT_EXECUTE);
          // Assigned under the lock so that `doCancel` can reach it. A size of 1 plus a single
          // `addBatch` registers exactly one parameter set, which `NoParamsOutputConsumer` reports
          // once.
          synchronized (m_cancelLock) {
            m_execution = m_queryExecutor.startNewExecution(/* size */1, /* outputConsumer */null);
          }
          m_execution.addBatch();
          m_results = m_execution.execute(retVals, new NoParamsOutputConsumer());
          assert m_results != null;
        } catch (Exception ex) {
          closeDSIIObjects(true);
          throw ExceptionConverter.getInstance().toSQLException(ex, m_warningListener, m_logger);
        }
      }
    }.execute();
  }

  @Override
  protected ResultSet createResultSet(final IResultSet dsiiResultSet, final boolean freeStatement, final int fetchSize)
      throws SQLException {
    // The connection's factory builds the result set, which then gets the requested fetch size.
    final ResultSet toReturn = m_parentConnection.getJDBCObjectFactory().newResultSet(this, dsiiResultSet,
        freeStatement, getLogger());
    toReturn.setFetchSize(fetchSize);
    return toReturn;
  }

  /**
   * Marks the statement as inside a cancelable call while `doExecute` runs and converts
   * `ErrorException` to `SQLException`. The assertions expect calls not to overlap.
   */
  protected abstract class CancelableFunction {
    protected abstract void doExecute() throws ErrorException, SQLException;

    public void execute() throws SQLException {
      if (shouldCheckIfOpen()) {
        checkIfOpen();
      }
      synchronized (m_cancelLock) {
        assert !m_isInCancelableFunction;
        assert !m_isCanceled;
        m_isInCancelableFunction = true;
      }

      try {
        doExecute();
      } catch (ErrorException e) {
        throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
      } finally {
        synchronized (m_cancelLock) {
          assert m_isInCancelableFunction;
          // m_execution is closed in SStatement.close()
          m_isInCancelableFunction = false;
          // Both flags are reset even on failure, so a cancel aimed at this run does not carry
          // over to the next one.
          m_isCanceled = false;
        }
      }
    }

    protected boolean isCanceled() {
      synchronized (m_cancelLock) {
        return m_isCanceled;
      }
    }

    protected boolean shouldCheckIfOpen() {
      return false;
    }
  }

  /**
   * `getNextParameterSet` returns 1 until any notify method is called and 0 after that. Example:
   * the first call gives 1, and after a success is reported the next call gives 0.
   */
  private class NoParamsOutputConsumer implements IOutputConsumer {
    private boolean m_hasMovedToFirstSet = false;
    @Override
    public int getNextParameterSet() throws ErrorException {
      if (m_hasMovedToFirstSet) {
        return 0;
      } else {
        return 1;
      }
    }

    @Override
    public void notifyParameterSetFailed() throws ErrorException {
      m_hasMovedToFirstSet = true;
    }

    @Override
    public void notifyParameterSetSucceeded() throws ErrorException {
      m_hasMovedToFirstSet = true;
    }

    @Override
    public void notifyParameterSetNotExecuted() throws ErrorException {
      m_hasMovedToFirstSet = true;
    }
  }
}
