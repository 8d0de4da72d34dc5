/*
 * Base for readers of array values: subclasses supply get(), and the other getters derive from it.
 * getArray returns the IArray as is, while getString returns its string representation, and both
 * give null when get() yields null. It also reports which registered output parameter types an
 * array can be converted to.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.future.UnsupportedException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Types;

public abstract class ArrayJDBCDataSource
    extends ConvertingJDBCDataSource
{
    /**
     * Construct a new ArrayJDBCDataSource.
     *
     * @param warningListener
     *            warning listener to use
     */
    public ArrayJDBCDataSource( IWarningListener warningListener )
    {
        super( warningListener );
    }

    /**
     * Implement a direct method of getting the value represented by this
     * IDSIDataSource.
     *
     * @return The value represented by this IDSIDataSource.
     *
     * @throws ErrorException
     *             If there is an error.
     */
    public abstract IArray get()
        throws ErrorException;

    @Override
    public String getString()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
        IArray array = get();

        // The null check comes before dereferencing, so an SQL NULL array reads as a null String
        // instead of failing.
        if( null == array )
        {
            return null;
        }

        return array.getStringRepresentation();
    }

    @Override
    public IArray getArray()
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
    {
        return get();
    }

    @Override
    protected boolean supportsConversionToRegisteredType(
        IJDBCExecution.OutputParameterRegistration registrationInfo )
    {
        // Arrays convert to the Java-object and array codes directly. Any other code is accepted
        // only if isCharType accepts it, matching the string form that getString produces.
        final int sourceType = getSqlTypeFromRegistration( registrationInfo );

        switch( sourceType )
        {
            case Types.JAVA_OBJECT:
            case Types.ARRAY:
                return true;
            default:
                break;
        }

        return isCharType( sourceType );
    }
}
