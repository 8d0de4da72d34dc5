package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class implements {@link ConvertingJDBCDataSource} for data of a String type.
 *
 */
public abstract class StringJDBCDataSource extends ConvertingJDBCDataSource
{
    /**
     * Constructor.
     * @param warningListener
     */
    public StringJDBCDataSource(IWarningListener warningListener)
    {
        super(warningListener);
    }

    /**
     * Implements the logic that we do after the type-transform is complete; reports fractional truncation
     * or overflow recorded by the listener.
     * @throws ConversionFailed
     */
    protected final void handleConversionResult(String stringVal, int precision, String methodName) throws ConversionFailed
    {
        switch (getListener().getStatus())
        {
        case FRACTIONAL_TRUNCATION:
            onFractionalTruncation(stringVal, precision, methodName);
            break;
        case OVERFLOW:
            onOverflow(stringVal, methodName);
            break;
        default:
            break;
        }
    }

    //----------------------------------------------------------------
    // ISqlDataSource Implementation.
    //----------------------------------------------------------------
    @Override
    public abstract String get() throws ErrorException;
    
    @Override
    public Reader getAsReader() throws ErrorException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return null;

        // Convert String to Reader.
        return new StringReader(stringVal);
    }

    //----------------------------------------------------------------
    // IGetter Implementation
    //----------------------------------------------------------------
    /*
     * Note that this get method SHOULD be nonTransforming.
     */
    @Override
    public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return get();
    }

    @Override
    public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();
        
        // SQL NULL is handled by get.
        if (null == stringVal)
            return false;

        return NonTrivialJDBCConversions.stringToBoolean(stringVal);
    }

    @Override
    public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return 0;

        stringVal = stringVal.trim();

        // Note that we quickly try to parse the byte; if this fails then we try to
        // convert the string to a big decimal and finally convert that to a byte.
        try
        {
            return Byte.parseByte(stringVal);
        } catch (NumberFormatException e) {/* continue */}
        
        BigDecimal decimalVal = NonTrivialJDBCConversions.stringToBigDecimal(stringVal);
        byte byteVal = NonTrivialJDBCConversions.DecimalConverter.toByte(decimalVal, getAndClearListener());
        handleConversionResult(stringVal, 0, "getByte");
        return byteVal;
    }

    @Override
    public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();
   
        // SQL NULL is handled by get.
        if (null == stringVal)
            return 0;

        stringVal = stringVal.trim();
        
        try
        {
            // Quickly check for short, beats the BigDecimal approach.
            return Short.parseShort(stringVal);
        } catch (NumberFormatException e) {/* Continue */}
        // Not a plain short.

        BigDecimal decimalVal = NonTrivialJDBCConversions.stringToBigDecimal(stringVal);
        short shortVal = NonTrivialJDBCConversions.DecimalConverter.toShort(decimalVal, getAndClearListener());
        handleConversionResult(stringVal, 0, "getShort");
        return shortVal;
    }

    @Override
    public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return 0;

        stringVal = stringVal.trim();

        // Quickly check for int, beats the BigDecimal approach.
        try
        {
            return Integer.parseInt(stringVal);
        } catch (NumberFormatException e) {/* Continue */}
        // Not a plain int.
        
        BigDecimal decimalVal = NonTrivialJDBCConversions.stringToBigDecimal(stringVal);
        int intVal = NonTrivialJDBCConversions.DecimalConverter.toInt(decimalVal, getAndClearListener());
        handleConversionResult(stringVal, 0, "getInt");
        return intVal;
    }

    @Override
    public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return 0;

        stringVal = stringVal.trim();

        // Quickly check for long, beats the BigDecimal approach.
        try
        {
            return Long.parseLong(stringVal);
        } catch (NumberFormatException e) {/* Continue */}
        // Not a plain long.

        BigDecimal decimalVal = NonTrivialJDBCConversions.stringToBigDecimal(stringVal);
        long longVal = NonTrivialJDBCConversions.DecimalConverter.toLong(decimalVal, getAndClearListener());
        handleConversionResult(stringVal, 0, "getLong");
        return longVal;
    }

    @Override
    public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return (float) getDouble();
    }
    
    @Override
    public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return 0;

        double doubleVal = NonTrivialJDBCConversions.stringToDouble(stringVal);
        // No truncation issue.
        return doubleVal;
    }

    @Override
    public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return null;

        // Convert String to BigDecimal.
        // No truncation issue.
        return NonTrivialJDBCConversions.stringToBigDecimal(stringVal);
    }

    @Override
    public Date getDate(Calendar cal) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return null;

        // Convert String to java.sql.Date.
        if (null == cal)
        {
            cal = getLocalCalendarForConversions();
        }
        else if (!(cal instanceof GregorianCalendar))
        {
            throw new IllegalArgumentException("Cal must be an instance of GregorianCalendar");
        }

        return NonTrivialJDBCConversions.stringToDate(stringVal, (GregorianCalendar) cal);
    }
    
    @Override
    public Time getTime(Calendar cal) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return null;
        
        if (null == cal)
        {
            cal = getLocalCalendarForConversions();
        }
        else if (!(cal instanceof GregorianCalendar))
        {
            throw new IllegalArgumentException("Cal must be an instance of GregorianCalendar");
        }

        return NonTrivialJDBCConversions.stringToTime(stringVal, 3,(GregorianCalendar) cal);
    }

    @Override
    public Timestamp getTimestamp(Calendar cal) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        String stringVal = get();

        // SQL NULL is handled by get.
        if (null == stringVal)
            return null;
        
        if (null == cal)
        {
            cal = getLocalCalendarForConversions();
        }
        else if (!(cal instanceof GregorianCalendar))
        {
            throw new IllegalArgumentException("Cal must be an instance of GregorianCalendar");
        }

        return NonTrivialJDBCConversions.stringToTimestamp(stringVal, 9 ,(GregorianCalendar) cal);
    }

    //----------------------------------------------------------------
    // ConvertingJDBCDataSource implementation.
    //----------------------------------------------------------------
    @Override
    protected boolean supportsConversionToRegisteredType(IJDBCExecution.OutputParameterRegistration reg)
    {
        // Any type is supported.
        return true;
    }
}
