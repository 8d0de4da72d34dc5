/*
 * Base for sinks that store a boolean: every setter reduces its input to a Boolean, or null, and
 * passes it to the abstract doSet. Numbers become true when non-zero, and strings go through
 * NonTrivialJDBCConversions.stringToBoolean. The typed setters for byte, short, int, long, float
 * and double all route through setBoolean. setNull accepts a fixed list of type codes and rejects
 * the rest with IncorrectTypeException.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public abstract class BitBooleanJDBCDataSink
    extends ConvertingJDBCDataSink
{
    /**
     * Construct a new BitBooleanJDBCDataSink.
     *
     * @param warningListener
     *            warning listener to use
     */
    public BitBooleanJDBCDataSink( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Set the value in the associated IJDBCDataSink to the underlying
     * ISqlDataSink.
     *
     * @param booleanValue
     *            The boolean value. Can be null.
     *
     * @throws ErrorException
     *             If there is an error
     */
    protected abstract void doSet( Boolean booleanValue )
        throws ErrorException;

    @Override
    public void set( Object value )
        throws IncorrectTypeException, ErrorException
    {
        if( null == value )
        {
            // A null value is stored as SQL NULL rather than rejected.
            doSet( (Boolean)value );
        }
        else if( value instanceof Boolean )
        {
            doSet( (Boolean)value );
        }
        else if( value instanceof Number )
        {
            // Compared as a double, so any Number type works. Integer 5 gives 5.0 != 0, which is
            // true. Double -0.0 gives false because -0.0 equals 0. NaN gives true because NaN !=
            // 0.
            doSet( ( (Number)value ).doubleValue() != 0 );
        }
        else if( value instanceof String )
        {
            // Uses the same conversion as setString, so set and setString give the same Boolean
            // for a given string.
            doSet( NonTrivialJDBCConversions.stringToBoolean( (String)value ) );
        }
        else
        {
            throw new IncorrectTypeException();
        }
    }

    @Override
    public void setNull( final int sqlType )
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        // Accepted are the three negative codes listed plus the bit, boolean, numeric, character,
        // null and Java-object types. Any other code, such as Types.DATE, throws before doSet.
        switch( sqlType )
        {
            case -10:
            case -9:
            case -8:
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.LONGVARCHAR:
            case Types.NULL:
            case Types.CHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.VARCHAR:
            case Types.BOOLEAN:
            case Types.JAVA_OBJECT:
                doSet( null );
                break;
            default:
                throw new IncorrectTypeException();
        }
    }

    @Override
    public void setBoolean( boolean x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        doSet( x );
    }

    @Override
    public void setByte( byte x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        // Integral setters test against zero, so setByte((byte)-1) stores true and
        // setByte((byte)0) stores false.
        setBoolean( x != 0 );
    }

    @Override
    public void setShort( short x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        setBoolean( x != 0 );
    }

    @Override
    public void setInt( int x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        setBoolean( x != 0 );
    }

    @Override
    public void setLong( long x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        setBoolean( x != 0 );
    }

    @Override
    public void setFloat( float x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        // For floats and doubles, 0.5 is non-zero and stores true, while -0.0 compares equal to 0
        // and stores false.
        setBoolean( x != 0 );
    }

    @Override
    public void setDouble( double x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        setBoolean( x != 0 );
    }

    @Override
    public void setBigDecimal( BigDecimal x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if( null == x )
        {
            // A null BigDecimal becomes setNull(Types.DECIMAL), an accepted code, so it stores SQL
            // NULL.
            setNull( Types.DECIMAL );
        }
        else
        {
            // signum ignores scale, so new BigDecimal("0.00") stores false and new
            // BigDecimal("-3.5") stores true.
            setBoolean( 0 != x.signum() );
        }
    }

    @Override
    public void setString( String x )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if( null == x )
        {
            // Null strings go through setNull(Types.CHAR), another accepted code, ending in
            // doSet(null).
            setNull( Types.CHAR );
        }
        else
        {
            setBoolean( NonTrivialJDBCConversions.stringToBoolean( x ) );
        }
    }

}
