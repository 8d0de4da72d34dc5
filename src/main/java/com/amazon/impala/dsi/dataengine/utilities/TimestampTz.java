package com.amazon.impala.dsi.dataengine.utilities;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A timestamp that carries the calendar (time zone) its fields are read in.
 */
public class TimestampTz extends Timestamp
{
    private static final long serialVersionUID = 1L;

    private final Calendar m_calendar;

    /**
     * Creates a timestamp at the instant of the given one, read in the given calendar's zone.
     *
     * @param timestamp The instant (with its nanoseconds).
     * @param calendar The calendar whose time zone the fields are read in.
     */
    public TimestampTz(Timestamp timestamp, Calendar calendar)
    {
        super(timestamp.getTime());
        setNanos(timestamp.getNanos());
        m_calendar = (Calendar) calendar.clone();
    }

    /**
     * @return A calendar in this timestamp's time zone, set to this timestamp.
     */
    public Calendar getTimezoneCalendar()
    {
        Calendar calendar = (Calendar) m_calendar.clone();
        calendar.setTimeInMillis(getTime());
        return calendar;
    }
}
