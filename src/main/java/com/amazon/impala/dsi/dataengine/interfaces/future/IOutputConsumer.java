package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.support.exceptions.ErrorException;

/**
 * DataEngine IOutputConsumer - Consumes the outputs of an execution, per
 * parameter set. This shall support the following.
 *
 * <ul>
 * <li>getNextParameterSet - This command shall be used in order to tell the
 * statement what parameter set index will be used in conjunction with the
 * outputs from execute.
 * <li>notifyParameterSetFailed, notifyParameterSetSucceeded and
 * notifyParameterSetNotExecuted - These commands shall be used in order to
 * notify the statement of the status of a parameter set.
 * </ul>
 */
public interface IOutputConsumer {
	public int getNextParameterSet() throws ErrorException;

	public void notifyParameterSetFailed() throws ErrorException;

	public void notifyParameterSetSucceeded() throws ErrorException;

	/**
	 * Used for outputs which are not being consumed right now, so we should just
	 * mark them as being not executed
	 */
	public void notifyParameterSetNotExecuted() throws ErrorException;
}
