package com.amazon.impala.sqlengine.aeprocessor.aetree;

import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The scalar functions that the SQL engine knows: the JDBC escape functions, CAST, COALESCE and
 * NULLIF. Each says how many arguments it takes and the type of its result.
 */
public enum ScalarFunctionID
{
    // Numeric functions.
    ABS(1, 1, ScalarFunctionID.ARG0), ACOS(1, 1, Types.DOUBLE), ASIN(1, 1, Types.DOUBLE),
    ATAN(1, 1, Types.DOUBLE), ATAN2(2, 2, Types.DOUBLE), CEILING(1, 1, ScalarFunctionID.ARG0),
    COS(1, 1, Types.DOUBLE), COT(1, 1, Types.DOUBLE), DEGREES(1, 1, Types.DOUBLE),
    EXP(1, 1, Types.DOUBLE), FLOOR(1, 1, ScalarFunctionID.ARG0), LOG(1, 1, Types.DOUBLE),
    LOG10(1, 1, Types.DOUBLE), MOD(2, 2, ScalarFunctionID.ARG0), PI(0, 0, Types.DOUBLE),
    POWER(2, 2, Types.DOUBLE), RADIANS(1, 1, Types.DOUBLE), RAND(0, 1, Types.DOUBLE),
    ROUND(1, 2, ScalarFunctionID.ARG0), SIGN(1, 1, Types.INTEGER), SIN(1, 1, Types.DOUBLE),
    SQRT(1, 1, Types.DOUBLE), TAN(1, 1, Types.DOUBLE), TRUNCATE(1, 2, ScalarFunctionID.ARG0),

    // String functions.
    ASCII(1, 1, Types.INTEGER), CHAR(1, 1, Types.VARCHAR), CHAR_LENGTH(1, 1, Types.INTEGER),
    CONCAT(2, 2, Types.VARCHAR), DIFFERENCE(2, 2, Types.INTEGER), INSERT(4, 4, Types.VARCHAR),
    LCASE(1, 1, Types.VARCHAR), LEFT(2, 2, Types.VARCHAR), LENGTH(1, 1, Types.INTEGER),
    LOCATE(2, 3, Types.INTEGER), LTRIM(1, 1, Types.VARCHAR), OCTET_LENGTH(1, 1, Types.INTEGER),
    POSITION(2, 2, Types.INTEGER), REPEAT(2, 2, Types.VARCHAR), REPLACE(3, 3, Types.VARCHAR),
    RIGHT(2, 2, Types.VARCHAR), RTRIM(1, 1, Types.VARCHAR), SOUNDEX(1, 1, Types.VARCHAR),
    SPACE(1, 1, Types.VARCHAR), SUBSTRING(2, 3, Types.VARCHAR), UCASE(1, 1, Types.VARCHAR),

    // Date and time functions.
    CURDATE(0, 0, Types.DATE), CURRENT_DATE(0, 0, Types.DATE), CURTIME(0, 0, Types.TIME),
    CURRENT_TIME(0, 0, Types.TIME), NOW(0, 0, Types.TIMESTAMP),
    CURRENT_TIMESTAMP(0, 0, Types.TIMESTAMP), DAYNAME(1, 1, Types.VARCHAR),
    DAYOFMONTH(1, 1, Types.INTEGER), DAYOFWEEK(1, 1, Types.INTEGER),
    DAYOFYEAR(1, 1, Types.INTEGER), EXTRACT(2, 2, Types.INTEGER), HOUR(1, 1, Types.INTEGER),
    MINUTE(1, 1, Types.INTEGER), MONTH(1, 1, Types.INTEGER), MONTHNAME(1, 1, Types.VARCHAR),
    QUARTER(1, 1, Types.INTEGER), SECOND(1, 1, Types.INTEGER),
    TIMESTAMPADD(3, 3, Types.TIMESTAMP), TIMESTAMPDIFF(3, 3, Types.BIGINT),
    WEEK(1, 1, Types.INTEGER), YEAR(1, 1, Types.INTEGER),

    // System functions.
    DATABASE(0, 0, Types.VARCHAR), IFNULL(2, 2, ScalarFunctionID.ARG0), USER(0, 0, Types.VARCHAR),

    // Conversions and the other SQL functions.
    CONVERT(2, 2, ScalarFunctionID.TARGET), CAST(1, 1, ScalarFunctionID.TARGET),
    COALESCE(1, Integer.MAX_VALUE, ScalarFunctionID.ARG0), NULLIF(2, 2, ScalarFunctionID.ARG0);

    /** Result type marker: the type of the first argument. */
    public static final int ARG0 = Integer.MIN_VALUE;

    /** Result type marker: the target type of a conversion. */
    public static final int TARGET = Integer.MIN_VALUE + 1;

    private static final Map<String, ScalarFunctionID> s_byName = new HashMap<String, ScalarFunctionID>();

    static
    {
        for (ScalarFunctionID id : values())
        {
            s_byName.put(id.name(), id);
        }
        s_byName.put("CEIL", CEILING);
        s_byName.put("CHARACTER_LENGTH", CHAR_LENGTH);
        s_byName.put("LOWER", LCASE);
        s_byName.put("UPPER", UCASE);
        s_byName.put("SUBSTR", SUBSTRING);
        s_byName.put("POW", POWER);
    }

    private final int m_minArgs;

    private final int m_maxArgs;

    private final int m_resultType;

    ScalarFunctionID(int minArgs, int maxArgs, int resultType)
    {
        m_minArgs = minArgs;
        m_maxArgs = maxArgs;
        m_resultType = resultType;
    }

    /**
     * @param name  The function name as written, in any case.
     * @return The function, or null if the engine doesn't know it.
     */
    public static ScalarFunctionID fromName(String name)
    {
        return s_byName.get(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * @param numArgs   A number of arguments.
     * @return True if the function takes that many arguments.
     */
    public boolean acceptsArgCount(int numArgs)
    {
        return m_minArgs <= numArgs && numArgs <= m_maxArgs;
    }

    /**
     * @return The SQL type of the result ({@link java.sql.Types}), or {@link #ARG0} or
     *         {@link #TARGET}.
     */
    public int getResultType()
    {
        return m_resultType;
    }
}
