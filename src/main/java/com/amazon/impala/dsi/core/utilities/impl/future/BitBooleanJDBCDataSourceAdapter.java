package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Reads a Boolean from a wrapped ISqlDataSource, which must not be null.
 */
public class BitBooleanJDBCDataSourceAdapter
    extends BitBooleanJDBCDataSource
{
    /**
     * The wrapped ISqlDataSource.
     */
    private final ISqlDataSource m_wrapped;

    /**
     * Construct a new BitBooleanJDBCDataSourceAdapter wrapping the given
     * ISqlDataSource.
     *
     * @param wrapped
     *            ISqlDataSource being wrapped
     * @param warningListener
     *            warning listener to use
     */
    public BitBooleanJDBCDataSourceAdapter( ISqlDataSource wrapped, IWarningListener warningListener )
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
    public Boolean get()
        throws ErrorException
    {
        // The cast is not checked first, so a non-Boolean value throws ClassCastException. A null
        // value is passed on to returnObject.
        return returnObject( (Boolean)m_wrapped.get() );
    }
}
