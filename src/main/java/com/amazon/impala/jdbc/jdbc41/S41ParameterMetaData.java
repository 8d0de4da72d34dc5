/*
 * Adds no behaviour of its own; it passes the parameter metadata list, logger and warning listener
 * straight to SParameterMetaData, giving the JDBC 4.1 layer its own type.
 */
package com.amazon.impala.jdbc.jdbc41;

import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.jdbc.common.SParameterMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.IWarningListener;

import java.util.ArrayList;

public class S41ParameterMetaData extends SParameterMetaData 
{
	public S41ParameterMetaData(ArrayList<ParameterMetadata> parameterMetaDataList,
							  ILogger logger, 
							  IWarningListener warningListener)
	{
		super(parameterMetaDataList, logger, warningListener);
	}
}
