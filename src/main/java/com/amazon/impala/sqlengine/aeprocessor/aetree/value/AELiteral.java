/*
 * Holds a non-NULL SQL literal as its kind plus its raw text, with result metadata that
 * createColumn derives once at construction. Numbers are parsed as BigDecimal to pick the
 * narrowest of INTEGER, BIGINT or DECIMAL; text that does not parse makes construction fail with
 * an invalid-literal error. The private copy constructor copies kind, text and metadata without
 * parsing again, so copy() cannot throw. Equivalence compares kind and exact text, so 1.0 and 1.00
 * are different literals.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.AEUtils;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.parser.type.PTLiteralType;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;

/**
 * A literal value (not NULL: that is {@link AENull}).
 */
public class AELiteral extends AEValueExpr
{
    private final PTLiteralType m_type;

    private final String m_value;

    private final ColumnMetadata m_column;

    /**
     * Constructor.
     *
     * @param type  The kind of literal.
     * @param value The text of the literal, as the parse tree holds it.
     * @throws ErrorException If a number doesn't read.
     */
    public AELiteral(PTLiteralType type, String value) throws ErrorException
    {
        m_type = type;
        m_value = value;
        m_column = createColumn(type, value);
    }

    private AELiteral(AELiteral other)
    {
        m_type = other.m_type;
        m_value = other.m_value;
        m_column = ColumnMetadata.copyOf(other.m_column);
    }

    /**
     * @return The kind of literal.
     */
    public PTLiteralType getLiteralType()
    {
        return m_type;
    }

    /**
     * @return The text of the literal.
     */
    public String getStringValue()
    {
        return m_value;
    }

    @Override
    public IColumn getColumn()
    {
        return m_column;
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AELiteral copy()
    {
        return new AELiteral(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return Collections.<IAENode>emptyList().iterator();
    }

    @Override
    public boolean isEquivalent(IAENode node)
    {
        return (node instanceof AELiteral) && m_type == ((AELiteral) node).m_type
            && m_value.equals(((AELiteral) node).m_value);
    }

    @Override
    public String getLogString()
    {
        return "AELiteral: " + m_type + " " + m_value;
    }

    private static ColumnMetadata createColumn(PTLiteralType type, String value) throws ErrorException
    {
        switch (type)
        {
            case CHARSTR:
                // The length is the character count, floored at 1 so that an empty literal still
                // gets a positive length.
                return AEUtils.createColumn(Types.VARCHAR, Math.max(1, value.length()));
            case BINARY:
                // The text counts two characters per byte, so 6 characters give VARBINARY(3); an
                // odd length rounds down, and the floor is 1.
                return AEUtils.createColumn(Types.VARBINARY, Math.max(1, value.length() / 2));
            case BOOLEAN:
                return AEUtils.createColumn(Types.BOOLEAN);
            case DATE:
                return AEUtils.createColumn(Types.DATE);
            case TIME:
                return AEUtils.createColumn(Types.TIME);
            case TIMESTAMP:
                return AEUtils.createColumn(Types.TIMESTAMP);
            case APPROXNUM:
                return AEUtils.createColumn(Types.DOUBLE);
            case UINT:
            case SINT:
            case DECIMAL:
                BigDecimal number;
                try
                {
                    number = new BigDecimal(value);
                }
                catch (NumberFormatException e)
                {
                    throw com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory
                        .invalidLiteralException(value);
                }
                if (PTLiteralType.DECIMAL != type)
                {
                    // For whole-number kinds, a magnitude up to Integer.MAX_VALUE gives INTEGER:
                    // 2147483647 is INTEGER, while 2147483648 moves on to the BIGINT test. Because
                    // the absolute value is compared, -2147483648 also goes on to BIGINT.
                    if (number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0)
                    {
                        return AEUtils.createColumn(Types.INTEGER);
                    }
                    // Magnitudes beyond Long.MAX_VALUE fall through to DECIMAL, as every
                    // DECIMAL-kind literal does.
                    if (number.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0)
                    {
                        return AEUtils.createColumn(Types.BIGINT);
                    }
                }
                // A negative scale, which BigDecimal reports for text such as 1E+3, is clamped to
                // 0. Precision is raised to at least the scale, so 0.05 (precision 1, scale 2)
                // gives DECIMAL(2,2) and 123.45 gives DECIMAL(5,2).
                int scale = Math.max(0, number.scale());
                return AEUtils.createDecimalColumn(Math.max(number.precision(), scale), scale);
            default:
                // Any kind not listed gets the NULL type.
                return AEUtils.createColumn(Types.NULL);
        }
    }
}
