package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Time;
import java.util.Calendar;

/**
 * This class wraps an {@link ISqlDataSource} and extends the {@link TimeJDBCDataSource} to read the time value
 * from the wrapped source.
 *
 */
public class TimeJDBCDataSourceAdapter extends TimeJDBCDataSource
{
    private final ISqlDataSource m_wrapped;

    // Cached calendar instance.
    private final Calendar m_localCalendar;

    public TimeJDBCDataSourceAdapter(ISqlDataSource wrapped, TypeMetadata metadata, IWarningListener warningListener)
    {
        super(warningListener, metadata);

        if (null == wrapped)
            throw new NullPointerException();

        m_wrapped = wrapped;
        m_localCalendar = Calendar.getInstance();
    }

    protected final ISqlDataSource getWrapped()
    {
        return m_wrapped;
    }

    @Override
    protected boolean get(Calendar cal) throws ErrorException
    {
        assert cal != null;

        // If the time value is null then report it; otherwise copy its time of day into the given calendar.
        Time t = (Time)m_wrapped.get();
        if(t == null)
            return false;

        // Clear the cached calendar and then set the time.
        m_localCalendar.clear();
        m_localCalendar.setTimeInMillis(t.getTime());

        // Place the time of day on 1970-01-01 in the given calendar.
        cal.set(1970, Calendar.JANUARY, 1,
                m_localCalendar.get(Calendar.HOUR_OF_DAY),
                m_localCalendar.get(Calendar.MINUTE),
                m_localCalendar.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, m_localCalendar.get(Calendar.MILLISECOND));
        return true;
    }
}
