package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * The type of a column or parameter: the SQL type code, its name, precision, scale and
 * signedness, and the element columns of a nested (ARRAY) type.
 */
public class TypeMetadata
{
    private final short m_type;

    private String m_typeName;

    private short m_precision;

    private short m_scale;

    private final boolean m_isSigned;

    private List<? extends IColumn> m_nestedColumns = null;

    private TypeMetadata(short type, String typeName, short precision, short scale, boolean isSigned)
    {
        m_type = type;
        m_typeName = typeName;
        m_precision = precision;
        m_scale = scale;
        m_isSigned = isSigned;
    }

    /**
     * Creates the metadata of a (signed) SQL type with its default name, precision and scale.
     *
     * @param type A SQL type code.
     * @return The type metadata.
     * @throws ErrorException If the type code is not a known type.
     */
    public static TypeMetadata createTypeMetadata(int type) throws ErrorException
    {
        short precision = 0;
        short scale = 0;
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                precision = 1;
                break;
            case Types.TINYINT:
                precision = 3;
                break;
            case Types.SMALLINT:
                precision = 5;
                break;
            case Types.INTEGER:
                precision = 10;
                break;
            case Types.BIGINT:
                precision = 19;
                break;
            case Types.REAL:
                precision = 7;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                precision = 15;
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                precision = 38;
                break;
            case Types.TIMESTAMP:
                precision = 9;
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.ARRAY:
            case Types.NULL:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
                break;
            default:
                if (!TypeUtilities.isCharacterType(type) && !TypeUtilities.isBinaryType(type)
                    && !TypeUtilities.isIntervalType(type))
                {
                    throw DSIDriver.s_DSIMessages.createGeneralException(
                        DSIMessageKey.INVALID_SQL_TYPE.name(), String.valueOf(type));
                }
                break;
        }
        return new TypeMetadata(
            (short) type, TypeUtilities.sqlTypeToString((short) type), precision, scale, true);
    }

    /**
     * @return The SQL type code.
     */
    public short getType()
    {
        return m_type;
    }

    /**
     * @return The type name (the server's name where one was set).
     */
    public String getTypeName()
    {
        return m_typeName;
    }

    /**
     * @param typeName The type name.
     */
    public void setTypeName(String typeName)
    {
        m_typeName = typeName;
    }

    /**
     * @return The precision: digits of a number, fractional second digits of a time or
     *         timestamp.
     */
    public short getPrecision()
    {
        return m_precision;
    }

    /**
     * @param precision The precision.
     */
    public void setPrecision(short precision)
    {
        m_precision = precision;
    }

    /**
     * @return The scale of an exact numeric type.
     */
    public short getScale()
    {
        return m_scale;
    }

    /**
     * @param scale The scale.
     */
    public void setScale(short scale)
    {
        m_scale = scale;
    }

    /**
     * @return True if the numeric type is signed.
     */
    public boolean isSigned()
    {
        return m_isSigned;
    }

    /**
     * @return The element columns of a nested type (the element of an ARRAY), or null.
     */
    public List<? extends IColumn> getNestedColumnList()
    {
        return m_nestedColumns;
    }

    /**
     * @param nestedColumns The element columns of a nested type.
     */
    public void setNestedColumnList(List<? extends IColumn> nestedColumns)
    {
        m_nestedColumns = nestedColumns;
    }

    /**
     * @return True for the character types.
     */
    public boolean isCharacterType()
    {
        return TypeUtilities.isCharacterType(m_type);
    }

    /**
     * @return True for the binary types.
     */
    public boolean isBinaryType()
    {
        return TypeUtilities.isBinaryType(m_type);
    }

    /**
     * @return True for the character and binary types.
     */
    public boolean isCharacterOrBinaryType()
    {
        return isCharacterType() || isBinaryType();
    }

    /**
     * @return True for TINYINT, SMALLINT, INTEGER and BIGINT.
     */
    public boolean isIntegerType()
    {
        return TypeUtilities.isIntegerType(m_type);
    }

    /**
     * @return True for DECIMAL and NUMERIC.
     */
    public boolean isExactNumericType()
    {
        return TypeUtilities.isExactNumericType(Integer.valueOf(m_type));
    }

    /**
     * @return True for REAL, FLOAT and DOUBLE.
     */
    public boolean isApproximateNumericType()
    {
        return TypeUtilities.isApproximateNumericType(m_type);
    }

    /**
     * @return True for the interval types.
     */
    public boolean isIntervalType()
    {
        return TypeUtilities.isIntervalType(m_type);
    }

    /**
     * @return A copy of this type metadata (sharing the nested column list).
     */
    public TypeMetadata copy()
    {
        TypeMetadata copy = new TypeMetadata(m_type, m_typeName, m_precision, m_scale, m_isSigned);
        copy.m_nestedColumns = m_nestedColumns;
        return copy;
    }

    @Override
    public int hashCode()
    {
        int result = 31 * m_type + m_precision;
        result = 31 * result + m_scale;
        result = 31 * result + (m_isSigned ? 1 : 0);
        return 31 * result + ((null == m_typeName) ? 0 : m_typeName.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof TypeMetadata))
        {
            return false;
        }
        TypeMetadata other = (TypeMetadata) obj;
        return m_type == other.m_type && m_precision == other.m_precision
            && m_scale == other.m_scale && m_isSigned == other.m_isSigned
            && ((null == m_typeName) ? null == other.m_typeName : m_typeName.equals(other.m_typeName));
    }
}
