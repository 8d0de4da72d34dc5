package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.utilities.TimeTz;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * This class implements an {@link ISqlDataSink} for time as a series of hours, minutes, seconds, and
 * fractional seconds
 *
 */
public abstract class TimeJDBCDataSink extends ConvertingJDBCDataSink
{
    /**
     * The number of digits of fractional seconds to be rendered when the value of the column
     * is represented as a string (alias char/varchar/longvarchar).
     */
    private final int m_fractionalSecondsPrecision;

    /**
     * Constructor for time sink, takes the metadata object from which the fractional second precision
     * can be extracted.
     * @param metadata Metadata
     */
    public TimeJDBCDataSink(IWarningListener warningListener, TypeMetadata metadata)
    {
        super(warningListener);
        m_fractionalSecondsPrecision = metadata.getPrecision();
        assert(m_fractionalSecondsPrecision>=0 && m_fractionalSecondsPrecision<=3);
    }

    protected final int getFractionalSecondsPrecision()
    {
        return m_fractionalSecondsPrecision;
    }

    //----------------------------------------------------------------
    // ISqlDataSink implementation
    //----------------------------------------------------------------
    /**
     * @param value New value, may be null.
     * @param usePlatformDefaultCalendar Calendar for the conversion, null when value is null.<br>
     * @throws ErrorException
     */
    protected abstract void doSet(Time value, Calendar usePlatformDefaultCalendar) throws ErrorException;
    
    @Override
    public void set(Object value) throws IncorrectTypeException, ErrorException
    {
        if (null != value && !(value instanceof Time))
            throw new IncorrectTypeException();

        doSet((Time)value, getLocalCalendarForConversions());
    }

    //----------------------------------------------------------------
    // ISetter Implementation
    //----------------------------------------------------------------
    @Override
    public void setNull(int type) throws IncorrectTypeException,
        ConversionFailed, SQLException, ErrorException
    {
        switch (type)
        {
        case -10:       // Wide long varchar
        case -9:        // Wide varchar
        case -8:        // Wide char
        case -1:        // Long varchar
        case 0:         // Null
        case 1:         // Char
        case 12:        // Varchar
        case 92:        // Time
        case 93:        // Timestamp
        case 2000:      // Java object
            doSet(null, null);
            break;
        default:
            // Un-supported/Invalid type.
            throw new IncorrectTypeException();
        }
    }

    /**
     * throws ConversionFailed - if value is not legal for the given column type or a field value in a string caused overflow
     */
    @Override
    public void setString(String value) throws IncorrectTypeException,
        ConversionFailed, SQLException, ErrorException
    {
        if (null == value)
        {
            // Java null to SQL NULL
            setNull(1);
        }
        else
        {
            setTime(NonTrivialJDBCConversions.stringToTime(value, m_fractionalSecondsPrecision, getLocalCalendarForConversions()), getLocalCalendarForConversions());
        }
    }

    @Override
    public void setTime(Time timeVal, Calendar usePlatformDefaultCalendar)
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        // NULL must be honored as a valid input.
        if (timeVal instanceof TimeTz)
        {
            // Time with timezone will convert to time.
            timeVal = ((TimeTz) timeVal).getAdjustedTime();
        }
        if (null == usePlatformDefaultCalendar)
        {
            usePlatformDefaultCalendar = getLocalCalendarForConversions();
        }
        doSet(timeVal, usePlatformDefaultCalendar);
    }
    
    @Override
    public void setTimestamp(Timestamp timestamp, Calendar usePlatformDefaultCalendar)
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if (null == timestamp)
        {
            // Java null to SQL NULL
            setNull(93);
        }
        else
        {
            if (null == usePlatformDefaultCalendar)
                usePlatformDefaultCalendar = getLocalCalendarForConversions();
            Time timeVal = NonTrivialJDBCConversions.timestampToTime(timestamp, m_fractionalSecondsPrecision, usePlatformDefaultCalendar);
            setTime(timeVal, usePlatformDefaultCalendar);
        }
    }

}
