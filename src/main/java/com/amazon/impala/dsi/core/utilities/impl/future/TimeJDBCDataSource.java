package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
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
 * This class implements an {@link ISqlDataSource} for time as a series of hours, minutes, seconds, and
 * fractional seconds
 *
 */
public abstract class TimeJDBCDataSource extends ConvertingJDBCDataSource
{
    // This is the precision of the fractional seconds part of this item.
    private final int m_fracSecPrec;
    /**
     * Constructor for the time JDBC source.  Takes the metadata block from which the fractional precision
     * is derived to drive conversions.
     * @param metadata Meta data
     */
    public TimeJDBCDataSource(IWarningListener warningListener, TypeMetadata metadata)
    {
        super(warningListener);
        m_fracSecPrec = metadata.getPrecision();
    }

    protected final int getFractionalSecondsPrecision()
    {
        return m_fracSecPrec;
    }

    //----------------------------------------------------------------
    // ISqlDataSource implementation
    //----------------------------------------------------------------
    /**
     * If the value is NULL then return FALSE, otherwise set the given calendar to the time value
     * and return TRUE.
     * @param cal the calendar to receive the time value
     * @throws ErrorException
     */
    protected abstract boolean get(Calendar cal) throws ErrorException;
    
    protected Time doGetTime(Calendar cal) throws ErrorException
    {
        assert(null!=cal);
        // If the time value is not null then build a time instance from the calendar; otherwise,
        // set the wasNull flag.
        if(get(cal))
        {
            setWasNull(false);
            return new Time(cal.getTimeInMillis());
        }
        else
        {
            setWasNull(true);
            return null;
        }
    }
    
    /**
    * Returns the value as a java.sql.Time using the local calendar for conversions, or null for SQL NULL.
    * @throws ErrorException
    * @see ISqlDataSource 
    */
    @Override
    public Time get() throws ErrorException
    {
        return doGetTime(getLocalCalendarForConversions());
    }

    //----------------------------------------------------------------
    // IGetter Implementation
    //----------------------------------------------------------------

    /**
     * @see IGetter
     */
    @Override
    public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        Time t = get();
        if (null == t)
            return null;
        // Note, here, that get will have set the wasNull flag.
        return NonTrivialJDBCConversions.timeToString(t, getLocalCalendarForConversions(), m_fracSecPrec);
    }

    /**
     * Returns the time value read in the time zone of the passed calendar, or the local calendar if none is given.
     * @see IGetter
     */
    @Override
    public Time getTime(Calendar cal) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        if (null == cal)
            cal = getLocalCalendarForConversions();
        return doGetTime(cal);
    }


    /**
     * @see IGetter
     */
    @Override
    public Timestamp getTimestamp(Calendar cal) throws ErrorException, IncorrectTypeException,
            ConversionFailed, SQLException
    {
        if (null == cal)
            cal = getLocalCalendarForConversions();
        if (get(cal))
        {
            setWasNull(false);
            return new Timestamp(cal.getTimeInMillis());
        }
        else
        {
            setWasNull(true);
            return null;
        }
    }

    //----------------------------------------------------------------
    // ConvertingJDBCDataSource implementation.
    //----------------------------------------------------------------
    @Override
    protected boolean supportsConversionToRegisteredType(IJDBCExecution.OutputParameterRegistration reg)
    {
        int sqlType = getSqlTypeFromRegistration(reg);
        switch (sqlType)
        {
        case 92:        // Time
        case 93:        // Timestamp
        case 2000:      // Java object
            return true;
        }
        if (isCharType(sqlType))
            return true;
        return false;
    }
}
