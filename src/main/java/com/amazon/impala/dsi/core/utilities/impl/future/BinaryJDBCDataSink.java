package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Sink for binary values that accepts either a whole byte array or a stream. Each form goes to its
 * own doSet overload.
 */
public abstract class BinaryJDBCDataSink
    extends ConvertingJDBCDataSink
{
    /**
     * Construct a new BinaryJDBCDataSink.
     *
     * @param warningListener
     *            warning listener to use
     */
    public BinaryJDBCDataSink( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Set the value in the associated IJDBCDataSink to the underlying
     * ISqlDataSink.
     *
     * @param value
     *            The binary value. May be null.
     *
     * @throws ErrorException
     *             If there is an error
     */
    protected abstract void doSet( byte[] value )
        throws ErrorException;

    /**
     * Set the value in the associated IJDBCDataSink to the underlying
     * ISqlDataSink.
     *
     * @param value
     *            The binary value. May be null.
     *
     * @throws ErrorException
     *             If there is an error
     */
    protected abstract void doSet( InputStream value )
        throws ErrorException;

    @Override
    public void set( Object value )
        throws IncorrectTypeException, ErrorException
    {
        if( null == value )
        {
            // The cast selects the byte[] overload. Without it, doSet(null) would be ambiguous
            // between the two overloads.
            doSet( (byte[])null );
        }
        else if( value instanceof byte[] )
        {
            doSet( (byte[])value );
        }
        else if( value instanceof InputStream )
        {
            // This class does not read the stream; it is handed to doSet unread.
            doSet( (InputStream)value );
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
        // Nulling is allowed only for NULL and the three binary types. Character, object and all
        // other types throw.
        switch( sqlType )
        {
            case Types.NULL:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                doSet( (byte[])null );
                break;
            default:
                throw new IncorrectTypeException();
        }
    }

    @Override
    public void setBytes( byte[] bytes )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        // There is no null check, so a null array reaches doSet unchanged, which is the same
        // result as setNull.
        doSet( bytes );
    }

    @Override
    public void setBinaryStream( InputStream value )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        doSet( value );
    }
}
