package com.amazon.impala.dsi.utilities;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the date, time and timestamp text of the server into JDBC values, with the fields read
 * in a calendar's time zone.
 */
public final class StringConverter
{
    /** yyyy-[m]m-[d]d, a space or 'T', [h]h:mm[:ss[.fffffffff]]. */
    private static final Pattern TIMESTAMP = Pattern.compile(
        "\\s*(\\d{1,4})-(\\d{1,2})-(\\d{1,2})[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?\\s*");

    /** [h]h:mm[:ss[.fffffffff]]. */
    private static final Pattern TIME = Pattern.compile(
        "\\s*(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?\\s*");

    /** yyyy-[m]m-[d]d. */
    private static final Pattern DATE = Pattern.compile("\\s*(\\d{1,4})-(\\d{1,2})-(\\d{1,2})\\s*");

    private StringConverter()
    {
    }

    /**
     * Parses a timestamp.
     *
     * @param value The text, e.g. "2024-01-31 10:20:30.123456".
     * @param calendar The calendar whose time zone the fields are in, or null for the default.
     * @return The timestamp.
     * @throws IllegalArgumentException If the text is not a valid timestamp.
     */
    public static Timestamp parseTimestamp(String value, Calendar calendar)
    {
        Matcher m = match(TIMESTAMP, value);
        Calendar cal = calendar(calendar, m.group(1), m.group(2), m.group(3));
        setTime(cal, m.group(4), m.group(5), m.group(6));
        Timestamp result = new Timestamp(time(cal));
        result.setNanos(nanos(m.group(7)));
        return result;
    }

    /**
     * Parses a time of day.
     *
     * @param value The text, e.g. "10:20:30".
     * @param calendar The calendar whose time zone the fields are in, or null for the default.
     * @return The time (on 1970-01-01).
     * @throws IllegalArgumentException If the text is not a valid time.
     */
    public static Time parseTime(String value, Calendar calendar)
    {
        Matcher m = match(TIME, value);
        Calendar cal = calendar(calendar, "1970", "1", "1");
        setTime(cal, m.group(1), m.group(2), m.group(3));
        return new Time(time(cal) + nanos(m.group(4)) / 1000000);
    }

    /**
     * Parses a date.
     *
     * @param value The text, e.g. "2024-01-31".
     * @param calendar The calendar whose time zone the fields are in, or null for the default.
     * @return The date (at midnight).
     * @throws IllegalArgumentException If the text is not a valid date.
     */
    public static Date parseDate(String value, Calendar calendar)
    {
        Matcher m = match(DATE, value);
        return new Date(time(calendar(calendar, m.group(1), m.group(2), m.group(3))));
    }

    private static Matcher match(Pattern pattern, String value)
    {
        if (null == value)
        {
            throw new IllegalArgumentException("null");
        }
        Matcher matcher = pattern.matcher(value);
        if (!matcher.matches())
        {
            throw new IllegalArgumentException(value);
        }
        return matcher;
    }

    private static Calendar calendar(Calendar calendar, String year, String month, String day)
    {
        Calendar cal = (null == calendar)
            ? new GregorianCalendar() : (Calendar) calendar.clone();
        cal.clear();
        cal.setLenient(false);
        cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
        return cal;
    }

    private static void setTime(Calendar cal, String hour, String minute, String second)
    {
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        cal.set(Calendar.MINUTE, Integer.parseInt(minute));
        cal.set(Calendar.SECOND, (null == second) ? 0 : Integer.parseInt(second));
    }

    // Reads the calendar's instant; a field out of range is an invalid value.
    private static long time(Calendar cal)
    {
        try
        {
            return cal.getTimeInMillis();
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Invalid date or time field: " + e.getMessage(), e);
        }
    }

    private static int nanos(String fraction)
    {
        if (null == fraction)
        {
            return 0;
        }
        StringBuilder digits = new StringBuilder(fraction);
        while (9 > digits.length())
        {
            digits.append('0');
        }
        return Integer.parseInt(digits.toString());
    }
}
