package com.amazon.impala.jdbc.common.utilities;

import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.sql.SQLException;

public final class WrapperUtilities
{
    private WrapperUtilities()
    {
        // Private constructor to prevent instantiation of this utility class.
    }

    /**
     * Returns true if the given object is an instance of the given class.
     * 
     * @param handleClass
     *            the class to check against.
     * @param object
     *            the object to check.
     */
    public static boolean isWrapperFor(Class<?> handleClass, Object object)
    {
        return handleClass.isInstance(object);
    }

    /**
     * Casts the given object to the given class.
     * 
     * @param handleClass
     *            the class to cast to.
     * @param object
     *            the object to cast.
     * @exception SQLException
     *                if the object cannot be cast to the given class.
     */
    public static <T>
        T unwrap(Class<T> handleClass, Object object) throws SQLException
    {
        try
        {
            return handleClass.cast(object);
        }
        catch (Exception e)
        {
            // Convert the failed cast to a SQLException object.
            SQLException sqlEx = ExceptionConverter.getInstance()
                .toSQLException("HY000", e.getMessage(), 0, ExceptionType.DEFAULT);
            sqlEx.setStackTrace(e.getStackTrace());
            throw sqlEx;
        }
    }
}
