package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.jdbc.jdbc41.S41ResultSetMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.util.List;

/**
 * JDBC 4.2 implementation of the ResultSetMetaData interface.
 */
public class S42ResultSetMetaData extends S41ResultSetMetaData {

    /**
     * A Constructor which creates an instance of S42ResultSetMetaData.
     * 
     * @param columns The List of columns.
     * @param logger specify the Logger object.
     * @param warningListener Forwards warnings to the Connection/Statement/ResultSet as appropriate
     */
    public S42ResultSetMetaData(final List<? extends IColumn> columns,
                               final ILogger logger, final IWarningListener warningListener) {
        super(columns, logger, warningListener);
    }
}
