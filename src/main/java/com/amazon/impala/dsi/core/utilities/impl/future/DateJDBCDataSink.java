/*
 * Base for sinks that store a date together with the Calendar used to interpret it; subclasses
 * implement doSet(Date, Calendar). set, setString, setDate and setTimestamp each supply a
 * calendar, falling back to getLocalCalendarForConversions when none is given. setNull passes a
 * null calendar along with the null date. Strings are parsed and timestamps converted by
 * NonTrivialJDBCConversions before reaching doSet.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public abstract class DateJDBCDataSink
    extends ConvertingJDBCDataSink
{
    /**
     * Construct a new DateJDBCDataSink.
     *
     * @param warningListener
     *            warning listener to use
     */
    public DateJDBCDataSink( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Set the value in the associated IJDBCDataSink to the underlying
     * ISqlDataSink.
     *
     * @param value
     *            The date value. May be null.
     * @param calendar
     *            The calendar used to interpret the date.
     *
     * @throws ErrorException
     *             If there is an error
     */
    protected abstract void doSet( Date value, Calendar calendar )
        throws ErrorException;

    @Override
    public void set( Object value )
        throws IncorrectTypeException, ErrorException
    {
        // Only null or java.sql.Date passes. A Timestamp or plain java.util.Date is rejected here,
        // so timestamps must go through setTimestamp.
        if( null != value && !( value instanceof Date ) )
        {
            throw new IncorrectTypeException();
        }

        // Null values still get the local calendar, unlike setNull, which passes null for both
        // arguments.
        doSet( (Date)value, getLocalCalendarForConversions() );
    }

    @Override
    public void setNull( int sqlType )
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        // Accepted are the three negative codes listed, the character types, DATE, TIMESTAMP, NULL
        // and Java-object. Any other code, such as Types.INTEGER, throws IncorrectTypeException.
        switch( sqlType )
        {
            case -10:
            case -9:
            case -8:
            case Types.LONGVARCHAR:
            case Types.NULL:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.JAVA_OBJECT:
                doSet( null, null );
                break;
            default:
                throw new IncorrectTypeException();
        }
    }

    @Override
    public void setString( String x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if( null == x )
        {
            setNull( Types.CHAR );
        }
        else
        {
            // The same local calendar is used both to parse the string and to interpret the parsed
            // date.
            setDate( NonTrivialJDBCConversions.stringToDate( x, getLocalCalendarForConversions() ),
                getLocalCalendarForConversions() );
        }
    }

    @Override
    public void setDate( Date x, Calendar calendar )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if( null == calendar )
        {
            calendar = getLocalCalendarForConversions();
        }

        doSet( x, calendar );
    }

    @Override
    public void setTimestamp( Timestamp x, Calendar calendar )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if( null == calendar )
        {
            calendar = getLocalCalendarForConversions();
        }

        // The timestamp is reduced to a Date using the same calendar that is then passed to doSet.
        doSet( NonTrivialJDBCConversions.timestampToDate( x, calendar ), calendar );
    }
}
