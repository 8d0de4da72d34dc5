/*
 * Maps a parameter index to its ISqlDataSink; IExecution inherits this lookup.
 */
package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.support.exceptions.ErrorException;

public interface ISqlDataSinkVector {
	public ISqlDataSink getSqlDataSink(int parameterIndex) throws ErrorException;
}
