/*
 * Base for readers of binary values: subclasses supply get() returning a byte array, and the other
 * getters build on it. getBytes returns that array as is, and getAsInputStream wraps it in a
 * ByteArrayInputStream. getAsReader layers a HexStringReader over that stream, and getString
 * converts the array with NonTrivialJDBCConversions.bytesToHex. Each derived getter yields null
 * when get() does.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

public abstract class BinaryJDBCDataSource
    extends ConvertingJDBCDataSource
{
    /**
     * Construct a new BinaryJDBCDataSource.
     *
     * @param warningListener
     *            warning listener to use
     */
    public BinaryJDBCDataSource( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Implement a direct method of getting the binary value represented by this
     * IBinaryJDBCDataSource.
     *
     * @return The value represented by this IJDBCDataSource.
     *
     * @throws ErrorException
     *             If there is an error
     */
    @Override
    public abstract byte[] get()
        throws ErrorException;

    @Override
    public Reader getAsReader()
        throws IncorrectTypeException, ConversionFailed, ErrorException
    {
        InputStream inputStream = getAsInputStream();

        if( null == inputStream )
        {
            return null;
        }

        // Building the reader from getAsInputStream rather than from get() directly means a
        // subclass that overrides the stream getter also changes what this reader consumes.
        return new NonTrivialJDBCConversions.HexStringReader( inputStream, true );
    }

    @Override
    public InputStream getAsInputStream()
        throws ErrorException
    {
        byte[] binary = get();

        if( null == binary )
        {
            return null;
        }

        // Each call builds a new stream over the array from get(), starting at position zero.
        return new ByteArrayInputStream( binary );
    }

    @Override
    public String getString()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        byte[] binary = get();

        if( null == binary )
        {
            return null;
        }

        return NonTrivialJDBCConversions.bytesToHex( binary );
    }

    @Override
    public byte[] getBytes()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        return get();
    }

    @Override
    protected boolean supportsConversionToRegisteredType(
        IJDBCExecution.OutputParameterRegistration registrationInfo )
    {
        // Java-object is accepted directly. Other codes pass when isCharType or isBinaryType
        // accepts them, covering the text form from getString and the raw bytes from getBytes.
        final int sourceType = getSqlTypeFromRegistration( registrationInfo );

        switch( sourceType )
        {
            case Types.JAVA_OBJECT:
                return true;
            default:
                break;
        }

        return isCharType( sourceType ) || isBinaryType( sourceType );
    }
}
