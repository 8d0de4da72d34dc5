/*
 * Adapts a driver IConnection to the JDBC 4.2 connection API and routes Hive-specific work to it
 * when it is a HiveJDBCCommonConnection: delegation-token calls go to that connection, and catalog
 * and schema reads and writes go to its IHiveClient. For other connection types, token calls fail
 * with an unsupported-operation SQLException, catalog and schema reads defer to the superclass,
 * and the setters do nothing. isValid with a positive timeout runs the nested validHandler on a
 * single-thread executor so a stalled session check cannot hold the caller past the timeout. The
 * constructor shares the inherited warning listener with the Hive client so that server warnings
 * surface on this connection.
 */
package com.amazon.impala.hivecommon.jdbc42;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.IHadoopConnection;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.common.BaseConnectionFactory;
import com.amazon.impala.jdbc.jdbc42.DSS42Connection;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Hive42Connection extends DSS42Connection implements IHadoopConnection {

    /**
     * super must run first because m_warningListener comes from the superclass; it is handed to
     * the Hive client only for Hive connections, so other connections get no listener attached
     * here.
     */
    public Hive42Connection(IConnection connection, String connURL) throws SQLException {
        super(connection, connURL);

        // Set the WarningListener
        if (connection instanceof HiveJDBCCommonConnection) {
            ((HiveJDBCCommonConnection) connection).getHiveClient().setWarningListener(
                    m_warningListener);
        }
    }

    @Override
    public void cancelDelegationToken(String token) throws SQLException {
        // Both the unsupported-operation error thrown below and any failure inside the connection
        // land in this catch and leave as a SQLException built with the warning listener and
        // logger.
        try {
            if (m_connection instanceof HiveJDBCCommonConnection) {
                ((HiveJDBCCommonConnection) m_connection).cancelDelegationToken(token);
            } else {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                        new String[] { "cancelDelegationToken", token });
            }
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Returns the token issued by the Hive connection for the given owner and renewer; non-Hive
     * connections fail with UNSUPPORTED_OPERATION_ERR naming getDelegationToken, owner and
     * renewer.
     */
    @Override
    public String getDelegationToken(String owner, String renewer) throws SQLException {
        try {
            if (m_connection instanceof HiveJDBCCommonConnection) {
                return ((HiveJDBCCommonConnection) m_connection).getDelegationToken(owner, renewer);
            } else {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                        new String[] { "getDelegationToken", owner, renewer });
            }
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A negative timeout is a data error whose message arguments are the value and the
        // accepted range 0 to infinity, so isValid(-1) throws rather than returning false.
        if (timeout < 0) {
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_TIMEOUT,
                    m_warningListener,
                    ExceptionType.DATA,
                    String.valueOf(timeout),
                    String.valueOf(0),
                    String.valueOf(Double.POSITIVE_INFINITY));
        }

        // Zero means no time limit: the liveness check runs on the calling thread and is
        // short-circuited, so a closed connection never calls isAlive.
        if (0 == timeout) {
            return (!super.isClosed() && m_connection.isAlive());
        } else {
            // A closed connection skips the threaded check entirely and returns false.
            boolean isValidAnswer = !super.isClosed();

            if (isValidAnswer) {
                // A new executor is made on each call and shut down in finally, so its thread ends
                // once the submitted check finishes instead of lingering.
                final ExecutorService executorService = Executors
                        .newSingleThreadExecutor();
                try
                {
                    // The invokeAll method takes a list of Callables
                    // (worker threads) and returns a list of Futures that
                    // represent the tasks completion.
                    final Collection<Callable<Boolean>> validHandlerThread = new ArrayList<>();
                    // Only Hive connections get a task; otherwise the list is empty, invokeAll
                    // returns no futures, and the else branch below reports false.
                    if (m_connection instanceof HiveJDBCCommonConnection) {
                        validHandlerThread.add(new validHandler(
                                ((HiveJDBCCommonConnection) m_connection).getClient()));
                    }

                    // invokeAll waits at most timeout seconds and cancels the task if it is
                    // unfinished; with a timeout of 5 and a session check taking 8 seconds, the
                    // future comes back cancelled and the answer is false.
                    try {
                        // Start the thread for a synchronous Isvalid
                        // Invoke thread it does its task if it times out then
                        // return fail.
                        final List<Future<Boolean>> futureList = executorService
                                .invokeAll(validHandlerThread, timeout, TimeUnit.SECONDS);

                        // Check the result.
                        if ((null != futureList) && (0 < futureList.size())) {

                            // At most one task is ever submitted, so the first future is the only
                            // one.
                            final Future<Boolean> futureResult = futureList.get(0);

                            if (futureResult.isCancelled()) {
                                // Hit supplied timeout, it was canceled so,
                                // cannot determine if it is valid.
                                isValidAnswer = false;
                            } else if (!futureResult.isDone()) {
                                // Execution did not complete, it is not known
                                // that the connection is valid.
                                isValidAnswer = false;
                            } else {
                                try {
                                    // If the connection was not closed and there was no
                                    // timeout verify that the connection is valid.
                                    isValidAnswer = !super.isClosed() && futureResult.get();
                                } catch (ExecutionException e) {
                                    BaseConnectionFactory.s_Messages.createGeneralException(
                                            e.getMessage(), e.getCause());

                                    // It was discovered that an error occured
                                    // while executing the thread.
                                    isValidAnswer = false;
                                }
                            }
                        } else {
                            // No check was run, so the connection is not known to be valid.
                            isValidAnswer = false;
                        }
                    } catch (InterruptedException e) {
                        // Restore the interrupt flag of the current thread.
                        Thread.currentThread().interrupt();

                        BaseConnectionFactory.s_Messages.createGeneralException(
                                e.getMessage(), e.getCause());

                        // The check did not complete, so the connection is
                        // not known to be valid.
                        isValidAnswer = false;
                    }
                } catch (Exception e) {
                    // The isValid call should return a false value when an
                    // exception is thrown.
                    isValidAnswer = false;
                } finally {
                    // Make sure that we reclaim the single threaded
                    // executor service.
                    executorService.shutdown();
                }
            }
            // False here means the connection was closed, the check timed out or failed, or no
            // check could be run.
            return isValidAnswer;
        }
    }

    /**
     * Same dispatch as cancelDelegationToken: Hive connections renew the token, others fail with
     * UNSUPPORTED_OPERATION_ERR, and every exception leaves as a SQLException.
     */
    @Override
    public void renewDelegationToken(String token) throws SQLException {
        try {
            if (m_connection instanceof HiveJDBCCommonConnection) {
                ((HiveJDBCCommonConnection) m_connection).renewDelegationToken(token);
            } else {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                        new String[] { "renewDelegationToken", token });
            }

        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * For Hive connections the value comes from the client's current catalog on every call; other
     * connections use the inherited behaviour.
     */
    @Override
    public String getCatalog() throws SQLException {
        if (m_connection instanceof HiveJDBCCommonConnection) {
            IHiveClient client = ((HiveJDBCCommonConnection) m_connection).getClient();
            return client.getCurrentCatalog();
        } else {
            return super.getCatalog();
        }
    }

    /**
     * Mirrors getCatalog, reading the client's current schema instead.
     */
    @Override
    public String getSchema() throws SQLException {
        if (m_connection instanceof HiveJDBCCommonConnection) {
            IHiveClient client = ((HiveJDBCCommonConnection) m_connection).getClient();
            return client.getCurrentSchema();
        } else {
            return super.getSchema();
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        if (m_connection instanceof HiveJDBCCommonConnection) {
            IHiveClient client = ((HiveJDBCCommonConnection) m_connection).getClient();
            try {
                // An ErrorException has its message loaded from the driver's message source and
                // locale before being rethrown as a plain SQLException; for non-Hive connections
                // setCatalog returns without any effect.
                client.setCurrentCatalog(catalog);
            } catch (ErrorException e) {
                e.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                        DSIDriverSingleton.getInstance().getLocale());
                throw new SQLException(e.getLocalizedMessage());
            }
        }

    }

    @Override
    public void setSchema(String schema) throws SQLException {
        if (m_connection instanceof HiveJDBCCommonConnection) {
            IHiveClient client = ((HiveJDBCCommonConnection) m_connection).getClient();
            try {
                // Same localization path as setCatalog; only the localized message is carried
                // over, and the original exception is not attached as the cause.
                client.setCurrentSchema(schema);
            } catch (ErrorException e) {
                e.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                        DSIDriverSingleton.getInstance().getLocale());
                throw new SQLException(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Task run on the executor thread; when isSessionValid throws, it prints the stack trace and
     * reports false instead of throwing, so such a failure yields a done future holding false.
     */
    private static class validHandler implements Callable<Boolean> {
        private IHiveClient m_client = null;

        public validHandler(IHiveClient client) {
            this.m_client = client;

        }

        @Override
        public Boolean call() throws Exception {
            // Starts false so that an exception from the client leaves the result invalid.
            boolean isValid = false;

            try {
                isValid = m_client.isSessionValid();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.valueOf(isValid);
        }
    }
}
