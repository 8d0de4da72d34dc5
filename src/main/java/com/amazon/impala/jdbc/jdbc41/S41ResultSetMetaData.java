package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.jdbc.common.SResultSetMetaData;
import com.amazon.impala.jdbc.common.utilities.WrapperUtilities;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.sql.SQLException;
import java.util.List;

/**
 * ResultSetMetaData for JDBC 4.1.
 */
public class S41ResultSetMetaData extends SResultSetMetaData {

    /**
     * Construct a new ResultSetMetaData.
     *
     * @param columns
     *        metadata information for a result set
     * @param log
     *        the logger to log records
     * @param warningListener
     *        warning listener to report warnings
     */
    public S41ResultSetMetaData(
        final List<? extends IColumn> columns,
        final ILogger log,
        final IWarningListener warningListener) {
        super(columns, log, warningListener);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

}
