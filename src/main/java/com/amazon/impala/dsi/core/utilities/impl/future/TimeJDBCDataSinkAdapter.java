package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.utilities.CalendarSetter;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Time;
import java.util.Calendar;

/**
 * This class wraps an {@link ISqlDataSink} and extends the {@link TimeJDBCDataSink} to pass time values to the
 * wrapped sink.  Note that this class ALWAYS sets the wrapped value to the given value.
 *
 */
public class TimeJDBCDataSinkAdapter extends TimeJDBCDataSink 
{
    private final ISqlDataSink m_wrapped;

    public TimeJDBCDataSinkAdapter(ISqlDataSink wrapped, TypeMetadata metadata, IWarningListener warningListener)
    {
        super(warningListener, metadata);

        if (null == wrapped) 
            throw new NullPointerException();

        m_wrapped = wrapped;
    }

    protected final ISqlDataSink getWrapped()
    {
        return m_wrapped;
    }

    @Override
    protected void doSet(Time value, Calendar usePlatformDefaultCalendar) throws ErrorException
    {
        try
        {
            m_wrapped.set(null == value ? null : CalendarSetter.getTime(value, usePlatformDefaultCalendar));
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
