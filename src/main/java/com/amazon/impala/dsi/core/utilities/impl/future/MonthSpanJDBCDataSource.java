/*
 * Provides a month-span interval source whose get is left to subclasses. It fixes the source SQL
 * type and leading field precision at construction and uses them to render the span as text in
 * getString. supportsConversionToRegisteredType decides which registered output types a value may
 * be read as.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.IntervalConverter;
import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.dataengine.utilities.DSIMonthSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

public abstract class MonthSpanJDBCDataSource extends ConvertingJDBCDataSource {

    private final int m_sqlType;
    private final int m_leadingFieldPrecision;

    public MonthSpanJDBCDataSource(IWarningListener listener, TypeMetadata sourceType) {
        super(listener);
        m_sqlType = sourceType.getType();
        // Only the three listed type codes are accepted; any other source type makes construction
        // fail with IllegalArgumentException.
        switch (m_sqlType) {
        case 101:
        case 102:
        case 107:
            m_leadingFieldPrecision = sourceType.getIntervalPrecision();
            // Precision is expected to lie between 1 and 9, but this is checked only when
            // assertions are enabled.
            assert m_leadingFieldPrecision > 0 && m_leadingFieldPrecision <= 9;
            break;
        default:
            throw new IllegalArgumentException("Unexpected SQL type " + m_sqlType);
        }
    }

    /**
     * This method is protected and not final, so a subclass can supply another converter, and
     * getString uses whatever it returns.
     */
    protected IntervalConverter getIntervalConverter() {
        return IntervalConverter.INSTANCE;
    }

    protected final int getSqlType() {
        return m_sqlType;
    }

    protected final int getLeadingFieldPrecision() {
        return m_leadingFieldPrecision;
    }

    @Override
    public abstract DSIMonthSpan get() throws ErrorException;

    @Override
    public String getString()
            throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
        final DSIMonthSpan value = get();
        // A null span yields null without calling the formatter.
        if (value == null) {
            return null;
        }
        return NonTrivialJDBCConversions.monthSpanToString(value, m_sqlType, getIntervalConverter(),
                m_leadingFieldPrecision);
    }

    @Override
    protected boolean supportsConversionToRegisteredType(
            IJDBCExecution.OutputParameterRegistration registration) {
        int type = getSqlTypeFromRegistration(registration);
        // The three interval codes and one further listed code are accepted directly; other codes
        // are accepted only if isCharType reports a character type.
        switch (type) {
        case 101:
        case 102:
        case 107:
        case 2000:
            return true;
        default:
            return isCharType(type);
        }
    }
}
