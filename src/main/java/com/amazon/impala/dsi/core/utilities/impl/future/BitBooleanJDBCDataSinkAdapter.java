/*
 * Concrete boolean sink that forwards each Boolean, or null, chosen by BitBooleanJDBCDataSink to a
 * wrapped ISqlDataSink fixed at construction. A null wrapped sink throws NullPointerException.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public class BitBooleanJDBCDataSinkAdapter
    extends BitBooleanJDBCDataSink
{
    /**
     * The wrapped ISqlDataSink.
     */
    private final ISqlDataSink m_wrapped;

    /**
     * Construct a new BitBooleanJDBCDataSinkAdapter wrapping the given
     * ISqlDataSink.
     *
     * @param wrapped
     *            ISqlDataSink being wrapped
     * @param warningListener
     *            warning listener to use
     */
    public BitBooleanJDBCDataSinkAdapter( ISqlDataSink wrapped, IWarningListener warningListener )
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
    protected void doSet( Boolean booleanValue )
        throws ErrorException
    {
        try
        {
            // The Boolean object is passed as is, so null reaches the wrapped sink unchanged.
            m_wrapped.set( booleanValue );
        }
        catch( ConversionFailed e )
        {
            // Checked ConversionFailed and IncorrectTypeException from the wrapped sink are
            // rethrown as RuntimeException with the original cause, so only ErrorException stays
            // checked.
            throw new RuntimeException( "Should never happen!", e );
        }
        catch( IncorrectTypeException e )
        {
            throw new RuntimeException( "Should never happen!", e );
        }
    }
}
