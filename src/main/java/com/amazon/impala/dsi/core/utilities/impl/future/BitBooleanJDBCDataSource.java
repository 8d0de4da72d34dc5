/*
 * Base for readers of boolean values: subclasses supply get() returning a Boolean or null, and
 * every typed getter maps that result. getString gives "1" or "0", while getBoolean and getByte
 * give false or 0 for null. The wider numeric getters reuse getByte. Of the numeric getters, only
 * getBigDecimal keeps null as null.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class BitBooleanJDBCDataSource
    extends NumericJDBCDataSource
{
    /**
     * Construct a new BitBooleanJDBCDataSource.
     *
     * @param warningListener
     *            warning listener to use
     */
    public BitBooleanJDBCDataSource( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Implement a direct method of getting the boolean value represented by
     * this IJDBCDataSource.
     *
     * @return The value represented by this IJDBCDataSource.
     *
     * @throws ErrorException
     *             If there is an error
     */
    public abstract Boolean get()
        throws ErrorException;

    @Override
    public String getString()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        final Boolean value = get();

        if( null == value )
        {
            return null;
        }

        // The text form is a digit rather than a word, so a stored true reads back as "1".
        return value ? "1" : "0";
    }

    @Override
    public boolean getBoolean()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        final Boolean value = get();

        if( null == value )
        {
            // SQL NULL reads as false, the same as a stored false.
            return false;
        }

        return value;
    }

    @Override
    public byte getByte()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        final Boolean value = get();

        if( null == value )
        {
            return (byte)0;
        }

        return (byte)( value ? 1 : 0 );
    }

    @Override
    public short getShort()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        // Widens getByte: true gives 1, and false or NULL gives 0. getInt, getLong, getFloat and
        // getDouble follow the same path, so getDouble returns 1.0 for true.
        return getByte();
    }

    @Override
    public int getInt()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return getByte();
    }

    @Override
    public long getLong()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return getByte();
    }

    @Override
    public float getFloat()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return getByte();
    }

    @Override
    public double getDouble()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return getByte();
    }

    @Override
    public BigDecimal getBigDecimal()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        final Boolean value = get();

        if( null == value )
        {
            return null;
        }

        // Uses the shared BigDecimal constants, so true yields BigDecimal.ONE with scale 0.
        return value ? BigDecimal.ONE : BigDecimal.ZERO;
    }

}
