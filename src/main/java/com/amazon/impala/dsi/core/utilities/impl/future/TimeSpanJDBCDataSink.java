package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.IntervalConverter;
import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.utilities.DSITimeSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * This class implements an {@link ISqlDataSink} for time spans. Time spans are stored as DSITimeSpan
 *
 */
public abstract class TimeSpanJDBCDataSink extends ConvertingJDBCDataSink
{
    /**
     * SQL type of this object.
     */
    private final int m_sqlType;

    /**
     * The leading field precision of the interval/duration. It can take values between 1 and 9.
     */
    private final int m_leadingFieldPrecision;

    /**
     * The number of fractional seconds of the interval/duration. It can take values between 0 and 9.
     */
    private final int m_fractionalSecondsPrecision;
    
    /**
     * Constructor for time span sink, takes the metadata object from which the fractional second precision is
     * extracted.  The metadata should be for an interval/duration of some type.
     * 
     * @param metadata Metadata
     */
    public TimeSpanJDBCDataSink(IWarningListener warningListener, TypeMetadata metadata)
    {
        super(warningListener);
        m_sqlType = metadata.getType();
        switch (m_sqlType)
        {
        // Interval types
        case 103:
        case 104:
        case 105:
        case 106:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
            m_leadingFieldPrecision = metadata.getIntervalPrecision();
            m_fractionalSecondsPrecision = metadata.getPrecision();
            assert(m_leadingFieldPrecision>0 && m_leadingFieldPrecision<=9);
            assert(m_fractionalSecondsPrecision>=0 && m_fractionalSecondsPrecision<=9);
            break;
        default:
            throw new IllegalArgumentException("Unexpected SQL type " + m_sqlType);
        }
    }

    @Override
    protected IntervalConverter getIntervalConverter()
    {
        return IntervalConverter.INSTANCE;
    }

    protected final int getSqlType()
    {
        return m_sqlType;
    }

    protected final int getLeadingFieldPrecision()
    {
        return m_leadingFieldPrecision;
    }

    protected final int getFractionalSecondsPrecision()
    {
        return m_fractionalSecondsPrecision;
    }

    protected final void handleConversionResult(Object value, String methodName) throws ConversionFailed
    {
        switch (getListener().getStatus())
        {
        case FRACTIONAL_TRUNCATION:
            onFractionalTruncation(value, 0, methodName);
            break;
        case OVERFLOW:
            onOverflow(value, methodName);
            break;
        default:
            break;
        }
    }

    //----------------------------------------------------------------
    // ISqlDataSink Implementation.
    //----------------------------------------------------------------
    /**
     * @param value New value, may be null.
     * @throws ErrorException
     */
    protected abstract void doSet(DSITimeSpan value) throws ErrorException, ConversionFailed;

    @Override
    public void set(Object value) throws IncorrectTypeException, ErrorException, ConversionFailed
    {
        if (value == null)
        {
            doSet(null);
        }
        else if (!(value instanceof DSITimeSpan))
        {
            throw new IncorrectTypeException();
        }
        else
        {
            DSITimeSpan inValue = (DSITimeSpan) value;

            // Normalize incoming time span to the correct number of leading fields and fractional precision.
            DSITimeSpan outValue = getIntervalConverter().normalize(inValue, m_sqlType, m_leadingFieldPrecision, m_fractionalSecondsPrecision,
                getWarningListener(), getAndClearListener());

            // Handle truncation or overflow.
            handleConversionResult(value, "set");

            doSet(outValue);
        }
    }

    //----------------------------------------------------------------
    // ISetter Implementation
    //----------------------------------------------------------------
    @Override
    public void setNull(int type) throws IncorrectTypeException, ConversionFailed, SQLException,
            ErrorException
    {
        switch (type)
        {
        case -10:       // Wide long varchar
        case -9:        // Wide varchar
        case -8:        // Wide char
        case -1:        // Long varchar
        case 0:         // Null
        case 1:         // Char
        case 12:        // Varchar

        // Time span types
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:

        case 2000:      // Java object
            doSet(null);
            break;
        default:
            // Un-supported/Invalid type.
            throw new IncorrectTypeException();
        }
    }

    @Override
    public void setString(String value) throws IncorrectTypeException, ConversionFailed, SQLException,
            ErrorException
    {
        if (null == value)
        {
            // Java null to SQL NULL
            setNull(1);
        }
        else
        {
            // Normalize and convert string.
            DSITimeSpan outValue = NonTrivialJDBCConversions.stringToTimeSpan(value, m_sqlType, getIntervalConverter(), m_leadingFieldPrecision,
                m_fractionalSecondsPrecision, getWarningListener(), getAndClearListener());

            // Handle truncation issue.
            handleConversionResult(value, "set");

            doSet(outValue);
        }
    }
}
