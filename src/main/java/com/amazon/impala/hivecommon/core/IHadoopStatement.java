/*
 * Extends java.sql.Statement with asynchronous execution, a query log call that takes an
 * incremental flag and a fetch size, a check for remaining logs, a YARN ATS GUID and a
 * QueryProfile of the operations run.
 */
package com.amazon.impala.hivecommon.core;

import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public interface IHadoopStatement extends Statement {

    public ResultSet executeAsync(String query) throws SQLException;

    public String getYarnATSGuid();

    public List<String> getQueryLog(boolean incremental, int fetchSize) throws ErrorException;

    public boolean hasMoreLogs();

    public QueryProfile getQueryProfile();
}
