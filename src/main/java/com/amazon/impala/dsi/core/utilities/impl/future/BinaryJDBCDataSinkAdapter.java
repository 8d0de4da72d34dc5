/*
 * Concrete binary sink that sends values chosen by BinaryJDBCDataSink to a wrapped ISqlDataSink
 * held from construction. Byte arrays go to the wrapped set method and streams go to
 * setInputStream, so the two inputs reach different calls on the same sink. A null wrapped sink is
 * rejected with NullPointerException.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.InputStream;

public class BinaryJDBCDataSinkAdapter
    extends BinaryJDBCDataSink
{
    /**
     * The wrapped ISqlDataSink.
     */
    private final ISqlDataSink m_wrapped;

    /**
     * Construct a new BinaryJDBCDataSinkAdapter wrapping the given
     * ISqlDataSink.
     *
     * @param wrapped
     *            ISqlDataSink being wrapped
     * @param warningListener
     *            warning listener to use
     */
    public BinaryJDBCDataSinkAdapter( ISqlDataSink wrapped, IWarningListener warningListener )
    {
        super( warningListener );

        if( null == wrapped )
        {
            throw new NullPointerException();
        }

        m_wrapped = wrapped;
    }

    protected final ISqlDataSink getWrapped()
    {
        return m_wrapped;
    }

    @Override
    protected void doSet( byte[] value )
        throws ErrorException
    {
        try
        {
            // Null values from set and setNull also arrive here, since both pass null as a byte
            // array.
            m_wrapped.set( value );
        }
        catch( ConversionFailed e )
        {
            // Checked conversion errors from the wrapped sink are rethrown unchecked with the
            // cause attached, leaving ErrorException as the only declared exception.
            throw new RuntimeException( "Should never happen!", e );
        }
        catch( IncorrectTypeException e )
        {
            throw new RuntimeException( "Should never happen!", e );
        }
    }

    @Override
    protected void doSet( InputStream value )
        throws ErrorException
    {
        try
        {
            // The stream is handed over unread; this method neither reads nor closes it.
            m_wrapped.setInputStream( value );
        }
        catch( ConversionFailed e )
        {
            throw new RuntimeException( "Should never happen!", e );
        }
        catch( IncorrectTypeException e )
        {
            throw new RuntimeException( "Should never happen!", e );
        }
    }
}
