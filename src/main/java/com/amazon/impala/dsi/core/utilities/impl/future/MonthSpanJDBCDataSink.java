/*
 * Stores month-span interval values into a target through the abstract doSet, fixing the target's
 * SQL type and leading field precision at construction. set normalizes a DSIMonthSpan and
 * setString parses text into one. Each passes a freshly cleared listener to the conversion, then
 * calls handleConversionResult to act on the status left behind, and only then stores the result
 * with doSet. setNull stores a null for a fixed set of type codes.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.IntervalConverter;
import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.utilities.DSIMonthSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Types;

public abstract class MonthSpanJDBCDataSink extends ConvertingJDBCDataSink {

    /**
     * Both fields are set once from the target TypeMetadata and feed every normalization and
     * parse.
     */
    private final int m_sqlType;
    private final int m_leadingFieldPrecision;

    public MonthSpanJDBCDataSink(IWarningListener listener, TypeMetadata targetType) {
        super(listener);
        m_sqlType = targetType.getType();
        // Only the three listed type codes are accepted; any other target type makes the
        // constructor throw IllegalArgumentException.
        switch (m_sqlType) {
        case 101:
        case 102:
        case 107:
            m_leadingFieldPrecision = targetType.getIntervalPrecision();
            // Precision must lie between 1 and 9; the assert checks this only when assertions are
            // enabled.
            assert m_leadingFieldPrecision > 0 && m_leadingFieldPrecision <= 9;
            break;
        default:
            throw new IllegalArgumentException("Unexpected SQL type " + m_sqlType);
        }
    }

    @Override
    protected IntervalConverter getIntervalConverter() {
        return IntervalConverter.INSTANCE;
    }

    protected final int getSqlType() {
        return m_sqlType;
    }

    protected final int getLeadingFieldPrecision() {
        return m_leadingFieldPrecision;
    }

    /**
     * Acts only on the FRACTIONAL_TRUNCATION and OVERFLOW statuses, and others pass silently. It
     * reads the status left by the latest call that received getAndClearListener, so it must come
     * after that call.
     */
    protected final void handleConversionResult(final Object value, final String sourceType)
            throws ConversionFailed {
        switch (getListener().getStatus()) {
        case FRACTIONAL_TRUNCATION:
            onFractionalTruncation(value, 0, sourceType);
            break;

        case OVERFLOW:
            onOverflow(value, sourceType);
            break;
        }
    }

    protected abstract void doSet(DSIMonthSpan value) throws ErrorException, ConversionFailed;

    @Override
    public void set(Object value)
            throws IncorrectTypeException, ErrorException, ConversionFailed {
        if (value == null) {
            doSet(null);
        } else if (!(value instanceof DSIMonthSpan)) {
            throw new IncorrectTypeException();
        } else {
            // The span is normalized for the target type and precision, with both the warning
            // listener and the freshly cleared listener passed in.
            DSIMonthSpan span = getIntervalConverter().normalize((DSIMonthSpan)value, m_sqlType, m_leadingFieldPrecision,
                                                     getWarningListener(), getAndClearListener());
            // The original value is reported here, not the normalized span. This runs before
            // doSet, so anything it throws stops the store.
            handleConversionResult(value, "set");
            doSet(span);
        }
    }

    @Override
    public void setNull(final int type)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        // Only these codes accept a null; others raise IncorrectTypeException. Types.CHAR, which
        // setString uses, is among them.
        switch (type) {
        case -10:
        case -9:
        case -8:
        case -1:
        case 0:
        case 1:
        case 12:
        case 101:
        case 102:
        case 107:
        case 2000:
            doSet(null);
            break;

        default:
            throw new IncorrectTypeException();
        }
    }

    @Override
    public void setString(String value)
            throws IncorrectTypeException, ConversionFailed, SQLException,
                ErrorException {
        if (value == null) {
            setNull(Types.CHAR);
        } else {
            // Parsing uses the same type, converter and precision as set, so text and object
            // inputs go through the same rules.
            DSIMonthSpan result = NonTrivialJDBCConversions.stringToMonthSpan(value, m_sqlType,
                                                    getIntervalConverter(),
                                                    m_leadingFieldPrecision, getWarningListener(),
                                                    getAndClearListener());
            handleConversionResult(value, "setString");
            doSet(result);
        }
    }
}
