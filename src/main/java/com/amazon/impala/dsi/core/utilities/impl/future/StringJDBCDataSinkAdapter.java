package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Reader;

/**
 * This class wraps an {@link ISqlDataSink} and extends the {@link StringJDBCDataSink} to pass String values to the
 * wrapped sink.  Note that this class ALWAYS sets the wrapped value to the given string value.
 *
 */
public class StringJDBCDataSinkAdapter extends StringJDBCDataSink
{
    private final ISqlDataSink m_wrapped;

    public StringJDBCDataSinkAdapter(ISqlDataSink wrapped, IWarningListener warningListener)
    {
        super(warningListener);

        if (null == wrapped) 
            throw new NullPointerException();

        m_wrapped = wrapped;
    }

    protected final ISqlDataSink getWrapped()
    {
        return m_wrapped;
    }

    @Override
    protected void doSetString(String val) throws ErrorException
    {
        try
        {
            m_wrapped.set(val);
        }
        catch (IncorrectTypeException e)
        {
            // We're calling the general-purpose 'set', using an object of the exact right kind.  There must be a 
            // programming error...
            throw new RuntimeException("Should never happen!", e);
        }
        catch (ConversionFailed e)
        {
            // No checked conversions here, so there must be a programming error.
            throw new RuntimeException("Should never happen!", e);
        }
    }

    @Override
    protected void doSetReader(Reader val)throws ErrorException
    {
        try
        {
            m_wrapped.set(val);
        }
        catch (IncorrectTypeException e)
        {
            // We're calling the general-purpose 'set', using an object of the exact right kind.  There must be a 
            // programming error...
            throw new RuntimeException("Should never happen!", e);
        }
        catch (ConversionFailed e)
        {
            // No checked conversions here, so there must be a programming error.
            throw new RuntimeException("Should never happen!", e);
        }
    }

}
