/*
 * Concrete array sink that forwards each value chosen by ArrayJDBCDataSink to a wrapped
 * ISqlDataSink fixed at construction. The wrapped sink must be non-null; otherwise the constructor
 * throws NullPointerException after the superclass constructor has already run.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public class ArrayJDBCDataSinkAdapter
    extends ArrayJDBCDataSink
{
    /**
     * The wrapped ISqlDataSink.
     */
    private final ISqlDataSink m_wrapped;

    /**
     * Construct a new ArrayJDBCDataSinkAdapter wrapping the given
     * ISqlDataSink.
     *
     * @param wrapped
     *            ISqlDataSink being wrapped
     * @param warningListener
     *            warning listener to use
     */
    public ArrayJDBCDataSinkAdapter( ISqlDataSink wrapped, IWarningListener warningListener )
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
    protected void doSet( IArray arrayValue )
        throws ErrorException
    {
        try
        {
            // The array, possibly null, is passed straight to the wrapped sink's set method.
            m_wrapped.set( arrayValue );
        }
        catch( ConversionFailed e )
        {
            // ConversionFailed and IncorrectTypeException from the wrapped sink are rethrown as
            // unchecked RuntimeException with the original as cause, so doSet only declares
            // ErrorException.
            throw new RuntimeException( "Should never happen!", e );
        }
        catch( IncorrectTypeException e )
        {
            throw new RuntimeException( "Should never happen!", e );
        }
    }
}
