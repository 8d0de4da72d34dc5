package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Closeable;
import java.util.List;

/**
 *
 * After IDataEngine prepares the query, an object with this interface is
 * returned. It can then be used to execute query and fetch metadata.
 *
 */
public interface IQueryExecutor extends Closeable {
	@Override
	public void close();

	/**
	 * Returns metadata about the input parameters.
	 *
	 * @return a list of metadata entries where each entry corresponds to one of
	 *         the parameter markers that are found in the prepared query
	 */
	public List<? extends ParameterMetadata> getMetadataForParameters() throws ErrorException;

	/**
	 * Returns the number of parameters in the prepared statement
	 *
	 * @return the number of parameters in this prepared statement
	 */
	public int getNumParams() throws ErrorException;

	/**
	 * Returns information about result columns associated with the prepared
	 * executor.
	 *
	 * @return a list of {@link IColumn}s that correspond to the result sets of this
	 *         prepared query.
	 */
	public List<? extends IColumn> getPrepareMetadata() throws ErrorException;

	/**
	 * Creates a new execution object.
	 *
	 * @param parameterMetadata
	 *            the metadata of the parameters
	 * @return a prepared query execution object
	 */
	public IExecution startNewExecution(Long parameterValueVector, List<? extends ParameterMetadata> parameterMetadata)
			throws ErrorException;

}
