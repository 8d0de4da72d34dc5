package com.amazon.impala.jdbc.jdbc42.utilities;

import java.sql.SQLType;

/**
 * SQL types of the driver that java.sql.JDBCType does not name: the GUID type and the SQL
 * interval types, with their driver type codes.
 */
public enum CustomSqlTypes implements SQLType
{
    /** GUID. */
    GUID(-11),

    /** INTERVAL YEAR. */
    INTERVAL_YEAR(101),

    /** INTERVAL MONTH. */
    INTERVAL_MONTH(102),

    /** INTERVAL DAY. */
    INTERVAL_DAY(103),

    /** INTERVAL HOUR. */
    INTERVAL_HOUR(104),

    /** INTERVAL MINUTE. */
    INTERVAL_MINUTE(105),

    /** INTERVAL SECOND. */
    INTERVAL_SECOND(106),

    /** INTERVAL YEAR TO MONTH. */
    INTERVAL_YEAR_TO_MONTH(107),

    /** INTERVAL DAY TO HOUR. */
    INTERVAL_DAY_TO_HOUR(108),

    /** INTERVAL DAY TO MINUTE. */
    INTERVAL_DAY_TO_MINUTE(109),

    /** INTERVAL DAY TO SECOND. */
    INTERVAL_DAY_TO_SECOND(110),

    /** INTERVAL HOUR TO MINUTE. */
    INTERVAL_HOUR_TO_MINUTE(111),

    /** INTERVAL HOUR TO SECOND. */
    INTERVAL_HOUR_TO_SECOND(112),

    /** INTERVAL MINUTE TO SECOND. */
    INTERVAL_MINUTE_TO_SECOND(113);

    private final Integer m_type;

    private CustomSqlTypes(int type)
    {
        m_type = Integer.valueOf(type);
    }

    /**
     * @return the name of the type.
     */
    @Override
    public String getName()
    {
        return name();
    }

    /**
     * @return the vendor that defines these types: the driver's package.
     */
    @Override
    public String getVendor()
    {
        return "com.amazon.impala";
    }

    /**
     * @return the driver type code.
     */
    @Override
    public Integer getVendorTypeNumber()
    {
        return m_type;
    }
}
