package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Reads the array from a wrapped ISqlDataSource, which must not be null.
 */
public class ArrayJDBCDataSourceAdapter
    extends ArrayJDBCDataSource
{
    /**
     * The wrapped ISqlDataSource.
     */
    private final ISqlDataSource m_wrapped;

    /**
     * Construct a new ArrayJDBCDataSourceAdapter wrapping the given
     * ISqlDataSource.
     *
     * @param wrapped
     *            ISqlDataSource being wrapped
     * @param warningListener
     *            warning listener to use
     */
    public ArrayJDBCDataSourceAdapter( ISqlDataSource wrapped, IWarningListener warningListener )
    {
        super( warningListener );

        if( null == wrapped )
        {
            throw new NullPointerException();
        }

        m_wrapped = wrapped;
    }

    protected final ISqlDataSource getWrapped()
    {
        return m_wrapped;
    }

    @Override
    public IArray get()
        throws ErrorException
    {
        // The cast is not checked first, so a wrapped value that is not an IArray throws
        // ClassCastException. A null value passes through as null.
        return (IArray)m_wrapped.get();
    }
}
