/*
 * Builds the result rows of getTypeInfo once, in the constructor: one Object[] per type the
 * connection's server version and settings support, then sorted by SQL type code. The rows live in
 * m_rows, kept by the parent row-list source, which also tracks the row that current() returns.
 * getMetadata answers one column of that current row per call, chosen by its tag, so the
 * constructor must fill and sort the rows before any read.
 */
package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.hivecommon.HiveCommonJDBC;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.sql.DatabaseMetaData;
import java.sql.Types;

/**
 * The source of getTypeInfo: the types the server version supports, in the order of their SQL type codes.
 */
public class HiveJDBCTypeInfoMetadataSource extends HiveJDBCRowListMetadataSource<Object[]>
{
    // Name, SQL type, column size, literal prefix, suffix, create parameters, case sensitive, searchable,
    // unsigned, fixed precision and scale, minimum scale, maximum scale, radix.
    private static final int NAME = 0;
    /**
     * These positions must match the order of the array that add builds, since getMetadata reads
     * each field by them.
     */
    private static final int TYPE = 1;
    private static final int SIZE = 2;
    private static final int PREFIX = 3;
    private static final int SUFFIX = 4;
    private static final int PARAMS = 5;
    private static final int CASE = 6;
    private static final int SEARCH = 7;
    private static final int UNSIGNED = 8;
    private static final int FIXED = 9;
    private static final int MIN_SCALE = 10;
    private static final int MAX_SCALE = 11;
    private static final int RADIX = 12;

    /**
     * Constructor.
     *
     * @param logger the logger.
     * @param settings the connection settings (server version and its supported types).
     */
    public HiveJDBCTypeInfoMetadataSource(ILogger logger, HiveJDBCSettings settings)
    {
        super(logger);
        LogUtilities.logFunctionEntrance(logger);
        IServerVersionUtils utils = settings.m_platformVersionUtils;
        IServerVersion version = settings.m_serverVersion;
        // String types get typeSearchable, which in JDBC allows every WHERE predicate, LIKE
        // included; the others get typePredBasic, which allows every predicate but LIKE.
        short searchable = DatabaseMetaData.typeSearchable;
        short basic = DatabaseMetaData.typePredBasic;
        if (utils.supportsTypeBinary(version))
        {
            // The column size of BINARY is taken from the connection settings, not fixed like the
            // other types.
            add("BINARY", Types.BINARY, settings.m_binaryColumnSize, "'", "'", null, false, basic, null, false, null);
        }
        // CHAR and VARCHAR are checked against the settings, not only the server version.
        if (utils.supportsTypeChar(settings))
        {
            add("CHAR", Types.CHAR, 255, "'", "'", "length", true, searchable, null, false, null);
        }
        if (utils.supportsTypeDecimal(version))
        {
            add("DECIMAL", Types.DECIMAL, 38, null, null, "precision,scale", false, basic, false, false, 10);
        }
        add("INT", Types.INTEGER, 10, null, null, null, false, basic, false, true, 10);
        add("SMALLINT", Types.SMALLINT, 5, null, null, null, false, basic, false, true, 10);
        add("FLOAT", Types.REAL, 7, null, null, null, false, basic, false, false, 2);
        add("DOUBLE", Types.DOUBLE, 15, null, null, null, false, basic, false, false, 2);
        // STRING and VARCHAR share the code Types.VARCHAR, so after the sort they sit next to each
        // other.
        add("STRING", Types.VARCHAR, HiveCommonJDBC.VARCHAR_MAX_COLUMN_SIZE, "'", "'", null, true, searchable,
            null, false, null);
        if (utils.supportsTypeVarchar(settings))
        {
            add("VARCHAR", Types.VARCHAR, 65535, "'", "'", "max length", true, searchable, null, false, null);
        }
        add("BOOLEAN", Types.BOOLEAN, 1, null, null, null, false, basic, null, false, null);
        if (utils.supportsTypeDate(version))
        {
            add("DATE", Types.DATE, 10, "'", "'", null, false, basic, null, false, null);
        }
        if (utils.supportsTypeTimestamp(version))
        {
            add("TIMESTAMP", Types.TIMESTAMP, 29, "'", "'", null, false, basic, null, false, null);
        }
        add("BIGINT", Types.BIGINT, 19, null, null, null, false, basic, false, true, 10);
        add("TINYINT", Types.TINYINT, 3, null, null, null, false, basic, false, true, 10);
        // The type codes are boxed as Integer by add, so the cast holds. With every optional type
        // supported, the order is TINYINT (-6), BIGINT (-5), BINARY (-2), CHAR (1), DECIMAL (3),
        // INT (4), SMALLINT (5), FLOAT (7), DOUBLE (8), STRING and VARCHAR (12), BOOLEAN (16),
        // DATE (91), TIMESTAMP (93).
        m_rows.sort((a, b) -> Integer.compare((Integer) a[TYPE], (Integer) b[TYPE]));
    }

    private void add(String name, int type, int size, String prefix, String suffix, String params,
        boolean caseSensitive, short searchable, Boolean unsigned, boolean fixed, Integer radix)
    {
        // Only DECIMAL (38 digits) and TIMESTAMP (9 fractional digits) have a scale; every other
        // type gets 0. Both scales are stored as short so that getMetadata can cast them back to
        // Short.
        short maxScale = (short) (Types.DECIMAL == type ? 38 : (Types.TIMESTAMP == type ? 9 : 0));
        // The minimum scale is 0 for every type; the array order matches the index constants.
        m_rows.add(new Object[] {name, type, size, prefix, suffix, params, caseSensitive, searchable, unsigned,
            fixed, (short) 0, maxScale, radix});
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag tag, long offset, long maxSize, DataWrapper data)
    {
        Object[] row = current();
        // Read once because DATA_TYPE, SQL_DATA_TYPE and SQL_DATETIME_SUB all derive their values
        // from it.
        int type = (Integer) row[TYPE];
        switch (tag)
        {
            case DATA_TYPE_NAME:
            case LOCAL_TYPE_NAME:
                // String columns return what outputVarCharStringData returns; the other columns
                // set a fixed-size value and fall through to return false.
                return DSITypeUtilities.outputVarCharStringData((String) row[NAME], data, offset, maxSize);
            case DATA_TYPE:
                data.setSmallInt(type);
                break;
            case SQL_DATA_TYPE:
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(type));
                break;
            case SQL_DATETIME_SUB:
                short sub = TypeUtilities.getIntervalCodeFromConciseType(type);
                // A subcode of 0 means the type has none, so the column is NULL instead of 0.
                if (0 == sub)
                {
                    data.setNull(Types.SMALLINT);
                }
                else
                {
                    data.setSmallInt(sub);
                }
                break;
            case COLUMN_SIZE:
                data.setInteger((Integer) row[SIZE]);
                break;
            case LITERAL_PREFIX:
                return DSITypeUtilities.outputVarCharStringData((String) row[PREFIX], data, offset, maxSize);
            case LITERAL_SUFFIX:
                return DSITypeUtilities.outputVarCharStringData((String) row[SUFFIX], data, offset, maxSize);
            case CREATE_PARAM:
                return DSITypeUtilities.outputVarCharStringData((String) row[PARAMS], data, offset, maxSize);
            case NULLABLE:
                data.setSmallInt(DatabaseMetaData.typeNullable);
                break;
            case CASE_SENSITIVE:
                data.setBoolean((Boolean) row[CASE]);
                break;
            case SEARCHABLE:
                data.setSmallInt((Short) row[SEARCH]);
                break;
            case UNSIGNED_ATTRIBUTE:
                // Holds null for the non-numeric types, which add receives as a null Boolean.
                data.setBoolean((Boolean) row[UNSIGNED]);
                break;
            case FIXED_PREC_SCALE:
                data.setBoolean((Boolean) row[FIXED]);
                break;
            case AUTO_UNIQUE:
                data.setBoolean(false);
                break;
            case MIN_SCALE:
                data.setSmallInt((Short) row[MIN_SCALE]);
                break;
            case MAX_SCALE:
                data.setSmallInt((Short) row[MAX_SCALE]);
                break;
            case NUM_PREC_RADIX:
                // Holds 10 for exact numeric types, 2 for FLOAT and DOUBLE, and null for the rest.
                data.setInteger((Integer) row[RADIX]);
                break;
            default:
                // Any tag not listed gets a NULL of VARCHAR type.
                data.setNull(Types.VARCHAR);
                break;
        }
        return false;
    }
}
