package com.amazon.impala.sqlengine.executor;

import com.amazon.impala.support.IWarningListener;

/** *
 * An interface that provides WarningListener registration.  The objects
 * implementing this interface are provides a WarningListener that should be
 * added to parts of the execution tree for warnings and errors to be reported
 * to the client.
 *
 */
public interface IWarningSource
{
    /**
     * Adds a listener for spotting warnings in objects dynamically created by
     * processing the concrete class.  For example, when expressions are
     * executed to construct rows, warnings can be found during query execution
     * (e.g., overflow) and should be returned to the client.  However, the
     * expressions constructed during query compilation do not have warning
     * listeners to return warnings and errors.  Consequently, calling this
     * method will add a listener to the expressions which will pass warnings
     * back to the warning listener passed in.
     *
     * @param warningListener the listener to which warnings will be reported
     */
    public void registerWarningListener(IWarningListener warningListener);
}
