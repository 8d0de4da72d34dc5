/*
 * Adapts JDBC-style setter calls for array values onto one abstract doSet(IArray) that subclasses
 * implement to store the value. Each accepted entry point (set, setNull and setArray) ends in one
 * doSet call, with either the IArray unwrapped from an IJDBCArray or null. Any other input type or
 * SQL type code is rejected with IncorrectTypeException before doSet runs.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCArray;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Types;

public abstract class ArrayJDBCDataSink
    extends ConvertingJDBCDataSink
{
    /**
     * Construct a new ArrayJDBCDataSink.
     *
     * @param warningListener
     *            warning listener to use
     */
    public ArrayJDBCDataSink( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Set the value in the associated IJDBCDataSink to the underlying
     * ISqlDataSink.
     *
     * @param arrayValue
     *            The array value. May be null.
     *
     * @throws ErrorException
     *             If there is an error
     */
    protected abstract void doSet( IArray arrayValue )
        throws ErrorException;

    @Override
    public void set( Object value )
        throws IncorrectTypeException, ErrorException
    {
        // A null Object is stored as SQL NULL rather than rejected.
        if( null == value )
        {
            doSet( null );
        }
        else if( value instanceof IJDBCArray )
        {
            // Only the DSI array inside the JDBC wrapper is forwarded, so subclasses never see the
            // IJDBCArray itself.
            doSet( ( (IJDBCArray)value ).getDSIArray() );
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
        // Only the null, Java-object and array codes are accepted; for example
        // setNull(Types.INTEGER) throws without touching the sink.
        switch( sqlType )
        {
            case Types.NULL:
            case Types.JAVA_OBJECT:
            case Types.ARRAY:
                doSet( null );
                break;
            default:
                throw new IncorrectTypeException();
        }
    }

    @Override
    public void setArray( IJDBCArray array )
        throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException
    {
        if( null == array )
        {
            // Routed through setNull with Types.ARRAY, an accepted code, so a null array ends as
            // doSet(null).
            setNull( Types.ARRAY );
        }
        else
        {
            doSet( array.getDSIArray() );
        }
    }
}
