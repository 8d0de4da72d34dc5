/*
 * JDBC 4.2 parameter metadata type that adds no behaviour of its own to the JDBC 4.1 class.
 */
package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.jdbc.jdbc41.S41ParameterMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.util.ArrayList;

/**
 * JDBC 4.2-specific implementation of ParameterMetaData for the Impala JDBC Driver.
 */
public class S42ParameterMetaData extends S41ParameterMetaData {
    /**
     * Passes the per-parameter metadata list, logger and warning listener unchanged to the parent.
     */
    public S42ParameterMetaData(
            ArrayList<ParameterMetadata> paramMetaDataList,
            ILogger logger,
            IWarningListener warningListener) {
        super(paramMetaDataList, logger, warningListener);
    }
}
