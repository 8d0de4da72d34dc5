package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Closeable;

/**
 * Prepared query that was submitted to the DE.
 */
public interface IExecution extends Closeable, ISqlDataSourceVector, ISqlDataSinkVector {

	/**
	 * Adds the currently bound parameters to the batch.
	 *
	 * @throws ErrorException
	 * @seealso java.sql.PreparedStatement#addBatch
	 */
	void addBatch() throws ErrorException;

	/**
	 * Clear batch parameters.
	 *
	 * @throws ErrorException
	 * @seealso java.sql.PreparedStatement#clearBatch
	 */
	void clearBatch() throws ErrorException;

	/**
	 * Clears all current parameter bindings.
	 *
	 * @throws ErrorException
	 * @seealso java.sql.PreparedStatement#clearParameters
	 **/
	void clearParameters() throws ErrorException;

	/**
	 * Gets the data sink for the parameter at the given index.
	 *
	 * @throws ErrorException
	 */
	@Override
	public ISqlDataSink getSqlDataSink(int parameterIndex) throws ErrorException;

	/**
	 * Executes with the bound parameters. The returned results can be used to
	 * obtain the count of rows that were updated etc.
	 *
	 * @throws ErrorException
	 * @seealso java.sql.PreparedStatement#executeBatch
	 */
	public IResults execute(ParameterGeneratedValues generatedValues, IOutputConsumer outputConsumer)
			throws ErrorException;

	/**
	 * Cancel the current request.
	 *
	 * @seealso java.sql.Statement#cancel
	 */
	void cancel();

	@Override
	void close();
}
