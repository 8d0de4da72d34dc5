package com.amazon.impala.utilities;

import java.sql.JDBCType;

/**
 * Names of the <code>java.sql.Types</code> codes.
 */
public final class TypeNames
{
    private TypeNames()
    {
        // No instances.
    }

    /**
     * Gets the name of a SQL type code, e.g. "VARCHAR" for <code>Types.VARCHAR</code>.
     *
     * @param sqlType The type code.
     * @return The name, or the code as text if it is not a standard type.
     */
    public static String getTypeName(int sqlType)
    {
        try
        {
            return JDBCType.valueOf(sqlType).getName();
        }
        catch (IllegalArgumentException e)
        {
            return String.valueOf(sqlType);
        }
    }
}
