/*
 * Shifts a timestamp by a signed count of a named unit. Argument 0 is the unit name, matched
 * case-insensitively, argument 1 the BIGINT count and argument 2 the timestamp; a null count or
 * timestamp yields a null result. Fractional seconds use explicit nanosecond carry arithmetic on
 * the millisecond value. The other units go through Calendar.add in the timestamp's zone, with the
 * original nanoseconds put back. An unknown unit, or a shift the arithmetic cannot hold, raises an
 * engine exception.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.TimestampTz;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Scalar function specialization for TIMESTAMPADD.
 */
public final class ETTimestampAddFn extends ETScalarFn
{

    public ETTimestampAddFn(
            IColumn resultColumn,
            List<ETValueExpr> children,
            List<IColumn> argumentColumns) throws ErrorException
    {
        super(resultColumn, children, argumentColumns);
        assert (3 == getNumChildren());
        assert argumentColumns.get(0).getTypeMetadata().isCharacterType();
        assert Types.BIGINT == argumentColumns.get(1).getTypeMetadata().getType();
        assert Types.TIMESTAMP == argumentColumns.get(2).getTypeMetadata().getType();
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
    {
        // Check the inputs are not null, early out otherwise.
        Timestamp timestamp;
        long count;
        String unit;

        ISqlDataWrapper argument2 = getArgumentData(2);
        if ( argument2.isNull() ) {
            dataRequest.getData().setNull();
            return false;
        } else {
            timestamp = argument2.getTimestamp();
        }

        ISqlDataWrapper argument1 = getArgumentData(1);
        if ( argument1.isNull() ) {
            dataRequest.getData().setNull();
            return false;
        } else {
            count = argument1.getBigInt().longValue();
        }

        ISqlDataWrapper argument0 = getArgumentData(0);
        unit = argument0.getChar();

        // Perform the actual timestamp add operation.
        Timestamp outputTimestamp;
        if( unit.equalsIgnoreCase( "SQL_TSI_FRAC_SECOND" ) )
        {
            // The count is in nanoseconds; the sum is split into whole seconds, carried as
            // milliseconds, and a remainder kept in 0..999,999,999.
            long frac_seconds = timestamp.getNanos() + count;
            long millis_to_modify = frac_seconds / FRACTIONS_PER_SECOND * MILLIS_PER_SECOND;

            // Division truncates toward zero, so a negative sum borrows one more second. Example:
            // nanos 200,000,000 plus count -500,000,000 gives -300,000,000; the carry becomes
            // -1000 ms and the remainder -300,000,000 + 1,000,000,000 = 700,000,000.
            if( frac_seconds < 0 )
            {
                // The nanosecond place needs to play catch up.
                if( 0 != (frac_seconds % FRACTIONS_PER_SECOND))
                {
                    millis_to_modify -= MILLIS_PER_SECOND;
                }
                frac_seconds -= millis_to_modify * FRACTIONS_PER_MILLI;
            }
            else if( frac_seconds >= FRACTIONS_PER_SECOND )
            {
                // E.g. 900,000,000 plus 250,000,000 carries 1000 ms and keeps 150,000,000.
                frac_seconds %= FRACTIONS_PER_SECOND;
            }

            
            if( 0 != millis_to_modify )
            {
                long timestamp_in_millis = timestamp.getTime();
                // Signed addition overflows exactly when both operands share a sign and the sum
                // has the opposite one; the mask test below is negative only in that case.
                long result = millis_to_modify + timestamp_in_millis;

                // Overflow detection
                if ( ( ( millis_to_modify & timestamp_in_millis & ~result) |
                       (~millis_to_modify & ~timestamp_in_millis & result) ) < 0 )
                {
                    throw SQLEngineExceptionFactory.datetimeArithOverflowException();
                }
                
                outputTimestamp = new Timestamp( result );
            }
            else
            {
                outputTimestamp = new Timestamp( timestamp.getTime() );
            }

            // setNanos replaces the whole sub-second part, so the milliseconds inside the millis
            // value give way to the computed nanoseconds.
            outputTimestamp.setNanos( (int) frac_seconds );
        }
        else
        {
            Calendar dateCalendar;
            // The timestamp's own zone calendar, when it has one, decides day, month and year
            // boundaries; otherwise the default zone does.
            if (timestamp instanceof TimestampTz) {
                dateCalendar = ((TimestampTz) timestamp).getTimezoneCalendar();
            } else {
                dateCalendar = new GregorianCalendar();
            }
            dateCalendar.setTime( timestamp );
            // Only a starting value: each branch below either sets the field or throws.
            int calendarField = Calendar.MILLISECOND;

            if( unit.equalsIgnoreCase( "SQL_TSI_DAY" ) )
            {
                calendarField = Calendar.DAY_OF_MONTH;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_HOUR" ) )
            {
                calendarField = Calendar.HOUR;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_MINUTE" ) )
            {
                calendarField = Calendar.MINUTE;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_SECOND" ) )
            {
                calendarField = Calendar.SECOND;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_MONTH" ) )
            {
                // Calendar clamps the day to the target month, so January 31 plus one month gives
                // the last day of February; quarters and years clamp the same way.
                calendarField = Calendar.MONTH;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_QUARTER" ) )
            {
                calendarField = Calendar.MONTH;

                // Keeps a positive tripled count within int before multiplying; the int range
                // check below still applies afterwards.
                if (count > Integer.MAX_VALUE / 3) {
                    throw SQLEngineExceptionFactory.datetimeArithOverflowException();
                }
                count *= 3;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_WEEK" ) )
            {
                // Adding to WEEK_OF_MONTH moves the date by whole seven-day weeks.
                calendarField = Calendar.WEEK_OF_MONTH;
            }
            else if( unit.equalsIgnoreCase( "SQL_TSI_YEAR" ) )
            {
                calendarField = Calendar.YEAR;
            }
            else
            {
                // Throw invalid scalar exception.
                throw SQLEngineExceptionFactory.invalidScalarFunctionDataException( "TIMESTAMPADD", 1 );
            }

	    // Calendar.add takes an int, so a count outside that range is rejected instead of being
	    // cut down by the cast.
	    if (count > Integer.MAX_VALUE || count < Integer.MIN_VALUE) {
	        throw SQLEngineExceptionFactory.datetimeArithOverflowException();
	    }

            dateCalendar.add( calendarField, (int)count );
            outputTimestamp = new Timestamp(dateCalendar.getTimeInMillis());
            // Calendar holds only milliseconds, so the original nanoseconds are put back; none of
            // these units changes the sub-second part.
            outputTimestamp.setNanos( timestamp.getNanos());
        }
        
        dataRequest.getData().setTimestamp( outputTimestamp );

        return false;
    }

    /**
     * Returns the log string for this expression.
     */
    @Override
    public String getLogString()
    {
        return "ETTimestampAddFn";
    }
    
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int FRACTIONS_PER_MILLI = 1000000;
    private static final int FRACTIONS_PER_SECOND = 1000000000;
}
