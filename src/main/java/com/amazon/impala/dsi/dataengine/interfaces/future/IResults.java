package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.utilities.ExecutionResult;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Closeable;

public interface IResults extends Closeable {
	@Override
	public void close();

	/**
	 * Is there another result buffered for processing?
	 *
	 * @return true if there is another result.
	 *
	 * @throws ErrorException
	 */
	public Boolean hasNext() throws ErrorException;

	/**
	 * Gets the next result.
	 *
	 * @param outputConsumer
	 *            the consumer of the outputs.
	 *
	 * @return the next execution result.
	 *
	 * @throws ErrorException
	 */
	public ExecutionResult next(IOutputConsumer outputConsumer) throws ErrorException;
}
