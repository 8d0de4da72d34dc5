/*
 * Splits a java.sql.Timestamp into calendar fields once, then computes whole-unit differences
 * between two such values. Every DiffIn method returns the argument minus this, so the result is
 * positive when the argument is later. Seconds, minutes and hours come from a GetDays day count
 * plus time-of-day deltas, truncated by integer division. Days, weeks, months and years take a raw
 * calendar difference and trim it by one toward zero when the later value's finer fields have not
 * yet reached the earlier one's.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.utilities.TimestampTz;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utility for performing SQL arithmetic on normalized timestamps.
 */
public class ETSqlTimestamp
{
    /**
     * Fields are read in the TimestampTz's own zone when it has one, otherwise in the default
     * zone, so values are compared by their local wall-clock fields.
     */
    public ETSqlTimestamp( Timestamp claimedTimestamp )
    {
        Calendar timeCalendar;
        if (claimedTimestamp instanceof TimestampTz) {
            timeCalendar = ((TimestampTz) claimedTimestamp).getTimezoneCalendar();
        } else {
            timeCalendar = new GregorianCalendar();
        }
        timeCalendar.setTime(claimedTimestamp);

        m_year = timeCalendar.get(Calendar.YEAR);

        // Calendar months are zero-based.
        m_month = timeCalendar.get(Calendar.MONTH) + 1;

        m_day = timeCalendar.get(Calendar.DAY_OF_MONTH);
        m_hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
        m_minute = timeCalendar.get(Calendar.MINUTE);
        m_second = timeCalendar.get(Calendar.SECOND);

        // Nanoseconds 0..999,999,999, taken from the Timestamp because the calendar only keeps
        // milliseconds.
        m_fraction = claimedTimestamp.getNanos();
    }

    /**
     * Ignores the fraction. Example: this 2020-01-01 23:00:00 and other 2020-01-02 01:00:00 give 1
     * * 86400 + (1 - 23) * 3600 = 7200; negative hour, minute and second deltas are absorbed by
     * the sum.
     */
    public long DiffInSeconds( ETSqlTimestamp sTSOther )
    {
        long returnValue = 0;

        returnValue += (sTSOther.GetDayDifference( this )) * SECONDS_PER_DAY;
        returnValue += (sTSOther.m_hour - this.m_hour) * SECONDS_PER_HOUR;
        returnValue += (sTSOther.m_minute - this.m_minute) * SECONDS_PER_MINUTE;
        returnValue += (sTSOther.m_second - this.m_second);

        return returnValue;
    }

    public long DiffInFractionalSeconds( ETSqlTimestamp sTSOther )
    {
        // E.g. 2 seconds with fractions 900,000,000 on this and 100,000,000 on other gives
        // 1,200,000,000.
        return DiffInSeconds( sTSOther ) * FRACTIONS_PER_SECOND + (sTSOther.m_fraction - this.m_fraction);
    }
    
    public long DiffInMinutes( ETSqlTimestamp sTSOther )
    {
        // Truncates toward zero: 119 seconds gives 1 and -119 gives -1; hours behave the same way.
        return DiffInSeconds( sTSOther ) / SECONDS_PER_MINUTE;
    }
    
    public long DiffInHours( ETSqlTimestamp sTSOther )
    {
        return DiffInSeconds( sTSOther ) / SECONDS_PER_HOUR;
    }

    public long DiffInDays( ETSqlTimestamp sTSOther )
    {
		return dayDiffHelper( sTSOther );
    }
        
    public long DiffInWeeks( ETSqlTimestamp sTSOther )
    {
		// Truncates toward zero, so 13 full days give 1.
		return dayDiffHelper( sTSOther ) / DAYS_PER_WEEK;
	}

    /**
     * Counts completed months. Example: this 2020-01-31 and other 2020-02-15 give a raw count of
     * 1, but day 15 is before day 31, so the result is 0; a raw count of zero is never trimmed.
     */
    public long DiffInMonths( ETSqlTimestamp sTSOther )
    {
        long year_diff = 0;

        year_diff = sTSOther.m_year - m_year;

        // There is no year zero, so when the years straddle it the raw difference is one too large
        // in magnitude: years -1 and 1 are one year apart. DiffInYears applies the same
        // correction.
        if ( ( 0 > sTSOther.m_year && 0 < m_year ) ||
             ( 0 < sTSOther.m_year && 0 > m_year ) )
        {
            if ( 0 > year_diff )
            {
                ++year_diff;
            }
            else if ( 0 < year_diff )
            {
                --year_diff;
            }
        }

        year_diff *= MONTHS_PER_YEAR;

        year_diff += (sTSOther.m_month - m_month );
        
        // LESS means the other value's day-to-fraction tuple is earlier than this one's; only a
        // result that runs against the sign of the raw count trims it.
        COMPARE_RESULT result = CompareAsTupleDayToFractionalSecond( sTSOther );
        if ( year_diff > 0 && COMPARE_RESULT.LESS == result )
        {
            --year_diff;
        }
        else if ( year_diff < 0 && COMPARE_RESULT.GREATER == result)
        {
            ++year_diff;
        }

        return year_diff;
    }
        
    public long DiffInQuarters( ETSqlTimestamp sTSOther )
    {
        return DiffInMonths( sTSOther ) / MONTHS_PER_QUARTER;
    }
        
    /**
     * Same scheme as DiffInMonths, but the trim compares month through fraction. Example: this
     * 2019-06-01 and other 2020-05-31 give raw 1, and month 5 before 6 gives LESS, so 0.
     */
    public long DiffInYears( ETSqlTimestamp sTSOther )
    {
		long year_diff = 0;
		
        year_diff += sTSOther.m_year - m_year;

        if ( ( 0 < sTSOther.m_year && 0 > m_year ) ||
             ( 0 > sTSOther.m_year && 0 < m_year ) )
        {
            if ( year_diff > 0 )
            {
                --year_diff;
            }
            else if ( year_diff < 0 )
            {
                ++year_diff;
            }
        }
        
        COMPARE_RESULT result = CompareAsTupleMonthToFractionalSecond( sTSOther );
        if ( year_diff > 0 && COMPARE_RESULT.LESS == result )
        {
            --year_diff;
        }
        else if ( year_diff < 0 && COMPARE_RESULT.GREATER == result)
        {
            ++year_diff;
        }

        return year_diff;
    }
    
    enum COMPARE_RESULT
    {
        EQUAL,
        LESS,
        GREATER
    }
        
    /**
     * Compares the (hour, minute, second, fraction) tuples of the two timestamps.
     */
    private COMPARE_RESULT CompareAsTupleHourToFractionalSecond( ETSqlTimestamp sTSOther )
    {
        // The result describes sTSOther against this, most significant field first: GREATER when
        // its tuple is later, LESS when earlier, EQUAL only when all four fields match.
        if ( this.m_hour < sTSOther.m_hour )
        {
            return COMPARE_RESULT.GREATER;
        }
        else if ( this.m_hour > sTSOther.m_hour )
        {
            return COMPARE_RESULT.LESS;
        }
        else if ( this.m_minute < sTSOther.m_minute )
        {
            return COMPARE_RESULT.GREATER;
        }
        else if ( this.m_minute > sTSOther.m_minute )
        {
            return COMPARE_RESULT.LESS;
        }
        else if ( this.m_second < sTSOther.m_second )
        {
            return COMPARE_RESULT.GREATER;
        }
        else if ( this.m_second > sTSOther.m_second )
        {
            return COMPARE_RESULT.LESS;
        }
        else if ( this.m_fraction < sTSOther.m_fraction )
        {
            return COMPARE_RESULT.GREATER;
        }
        else if ( this.m_fraction > sTSOther.m_fraction )
        {
            return COMPARE_RESULT.LESS;
        }
        return COMPARE_RESULT.EQUAL;
    }

    /**
     * Compares the (day, hour, minute, second, fraction) tuples of the two timestamps.
     */
    private COMPARE_RESULT CompareAsTupleDayToFractionalSecond( ETSqlTimestamp sTSOther )
    {
        if ( this.m_day < sTSOther.m_day )
        {
            return COMPARE_RESULT.GREATER;
        }
        else if ( this.m_day > sTSOther.m_day )
        {
            return COMPARE_RESULT.LESS;
        }
        else
        {
            return CompareAsTupleHourToFractionalSecond( sTSOther );
        }
    }

    /**
     * Compares the (month, day, hour, minute, second, fraction) tuples of the two timestamps.
     */
    private COMPARE_RESULT CompareAsTupleMonthToFractionalSecond( ETSqlTimestamp sTSOther )
    {
        if ( this.m_month < sTSOther.m_month )
        {
            return COMPARE_RESULT.GREATER;
        }
        else if ( this.m_month > sTSOther.m_month )
        {
            return COMPARE_RESULT.LESS;
        }
        else
        {
            return CompareAsTupleDayToFractionalSecond( sTSOther );
        }
    }
    
    /**
     * Calendar-day count trimmed toward zero when the time of day has not caught up: 2020-01-01
     * 23:00 to 2020-01-02 01:00 is one calendar day but 0 full days.
     */
    private long dayDiffHelper( ETSqlTimestamp sTSOther )
    {
		long dayDiff = sTSOther.GetDayDifference( this );
		
        COMPARE_RESULT result = CompareAsTupleHourToFractionalSecond( sTSOther );
        if ( dayDiff > 0 && COMPARE_RESULT.LESS == result )
        {
            --dayDiff;
        }
        else if ( dayDiff < 0 && COMPARE_RESULT.GREATER == result)
        {
            ++dayDiff;
        }
		
		return dayDiff;
	}

    /**
     * Helper that returns the difference in calendar days between this timestamp
     * and the given one.
     */
    private long GetDayDifference( ETSqlTimestamp sTSOther )
    {
        return GetDays() - sTSOther.GetDays();
    }
    
    /**
     * Day number built from 365 days per year counted from 1900, corrected by the leap days
     * between 1900 and the year, plus the days before the month and the day of month. Only
     * differences are used, so the fixed base cancels out. For 2021-01-01 it adds 121 * 365 and
     * the 30 leap days from 1904 to 2020.
     */
    private long GetDays()
    {
        int returnValue = 0;

        int year = m_year;
        if( 0 > m_year )
        {
			++year;
		}

        int distance_to_year = ( year - 1900 );

        int leap_year_increment = 1;

        returnValue = 2;
        returnValue += distance_to_year * 365;

        if( 1900 <= m_year )
        {
            // Walks down one year at a time until the previous year is a leap year, then four
            // years at a time, counting the leap years from 1900 to m_year - 1. A century such as
            // 2100 met on the way adds nothing, because IsLeapYear rejects it.
            for ( int year_ndx = m_year;
                  1900 < year_ndx;
                  year_ndx -= leap_year_increment)
            {
                if ( IsLeapYear( year_ndx - 1 ) )
                {
                    ++returnValue;
                    leap_year_increment = 4;
                }
            }
        }
        else
        {
            // Before 1900 the walk goes up from m_year itself to 1899, removing one day per leap
            // year.
            for ( int year_ndx = m_year;
                  1900 > year_ndx;
                  year_ndx += leap_year_increment )
            {
                if ( IsLeapYear( year_ndx ) )
                {
                    --returnValue;
                    leap_year_increment = 4;
                }
                
                // Steps over the missing year zero, so a walk at -1 goes on to 4.
                if ( ( 0 > year_ndx ) &&
                     ( ( year_ndx + leap_year_increment ) >= 0 ) )
                {
                    ++year_ndx;
                }
            }
        }

        
        // The year's own leap day enters only here, through the month table from March onward.
        if ( IsLeapYear( m_year ) )
        {
            returnValue += LEAP_YEAR_MONTH_INDEX[m_month];
        }
        else
        {
            returnValue += COMMON_YEAR_MONTH_INDEX[m_month];
        }

        returnValue += ( m_day - 1 );

        return returnValue;
    }

    /**
     * Gregorian rule: 1900 is not a leap year and 2000 is. Years at or below zero are shifted up
     * by one first, so -1 is tested as 0 and counts as a leap year.
     */
    private static boolean IsLeapYear( int claimedYear )
    {
        int year = claimedYear;

        if (year <= 0)
        {
            ++year;
        }

        if (0 == (year % 4))
        {
            if (0 == (year % 100))
            {
                if (0 == (year % 400))
                {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private final int m_year;
    private final int m_month;
    private final int m_day;
    private final int m_hour;
    private final int m_minute;
    private final int m_second;
    private final int m_fraction;

    private static final int MONTHS_PER_YEAR = 12;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = 3600;
    private static final int SECONDS_PER_DAY = 86400;
    private static final int DAYS_PER_WEEK = 7;
    private static final int MONTHS_PER_QUARTER = 3;
    private static final int FRACTIONS_PER_SECOND = 1000000000;

    // Days before the start of each month (1-based), for leap and common years.
    private static final short[] LEAP_YEAR_MONTH_INDEX =
        {0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
    private static final short[] COMMON_YEAR_MONTH_INDEX =
        {0, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
}
