/*
 * Concrete binary source that reads from a wrapped ISqlDataSource, non-null and fixed at
 * construction. get() casts the wrapped value to byte[] and passes it through returnObject.
 * getAsInputStream first asks the wrapped source for its own stream. If that source reports
 * ConversionFailed or IncorrectTypeException, it falls back to the base class stream built from
 * get().
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.InputStream;

public class BinaryJDBCDataSourceAdapter
    extends BinaryJDBCDataSource
{
    /**
     * The wrapped ISqlDataSource.
     */
    private final ISqlDataSource m_wrapped;

    /**
     * Construct a new BinaryJDBCDataSourceAdapter wrapping the given
     * ISqlDataSource.
     *
     * @param wrapped
     *            ISqlDataSource being wrapped
     * @param warningListener
     *            warning listener to use
     */
    public BinaryJDBCDataSourceAdapter( ISqlDataSource wrapped, IWarningListener warningListener )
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
    public byte[] get()
        throws ErrorException
    {
        // The cast throws ClassCastException if the wrapped source holds a non-null value that is
        // not a byte array.
        return returnObject( (byte[])m_wrapped.get() );
    }

    @Override
    public InputStream getAsInputStream()
        throws ErrorException
    {
        try
        {
            return returnObject( m_wrapped.getAsInputStream() );
        }
        catch( ConversionFailed e )
        {
            return super.getAsInputStream();
        }
        catch( IncorrectTypeException e )
        {
            return super.getAsInputStream();
        }
    }
}
