package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Closeable;

/**
 * An interface for the results of a batch. The expected usage is as follows.
 *
 * <pre>
 * while (true) {
 *     switch (batchResult.next()) {
 *         case NO_MORE_RESULTS:
 *             return;
 *         case ROWCOUNT:
 *             Long rowCount = batchResult.getRowCount();
 *             break;
 *         case ERROR:
 *             ErrorException error = batchResult.getError();
 *             break;
 *         default:
 *             throw new AssertionError();
 *     }
 * }
 * </pre>
 */
public interface IBatchResult extends Closeable {
    @Override
    public void close();

    public static enum ResultType {
        ROWCOUNT, ERROR, NO_MORE_RESULTS
    }

    /**
     * Advances to the next result; must be called before the first result can be
     * accessed.
     *
     * @return the type of the new result
     * @throws ErrorException
     */
    public ResultType next() throws ErrorException;

    /**
     * Gets the rowcount of the current result, if it is a non-error rowcount. Must
     * check {@link #next()} first.
     */
    public Long getRowCount() throws ErrorException;

    /**
     * Gets the error of the current result, if it is an error. Must check
     * {@link #next()} first.
     */
    public ErrorException getError() throws ErrorException;
}
