package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.IntervalConverter;
import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.dataengine.utilities.DSITimeSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * JDBCDataSource for time spans sources. Handles everything except converting the raw time span
 * value to a DSITimeSpan. Subclasses must decide how to do that.
 *
 * <p>Whenever getString() is to be performed by this class, it is done directly from the
 * DSITimeSpan object rather than delegating to abstract methods like getInt/Long/etc.
 *
 * <p>The leading field and fractional seconds precisions are taken from the TypeMetadata.
 */
public abstract class TimeSpanJDBCDataSource extends ConvertingJDBCDataSource {
  /**
   * SQL type code from the metadata; getString() passes it on so the text form matches this
   * interval type.
   */
  private final int m_sqlType;
  private final int m_leadingFieldPrecision;
  private final int m_fractionalSecondsPrecision;

  public TimeSpanJDBCDataSource(IWarningListener converter, TypeMetadata metadata) {
    super(converter);
    m_sqlType = metadata.getType();
    // Only the interval codes listed are accepted; any other type fails at construction, before a
    // subclass can read a value.
    switch (m_sqlType) {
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
        // The leading field precision must be 1 to 9 and the fractional seconds precision 0 to 9.
        // These are only checked when assertions are enabled.
        m_leadingFieldPrecision = metadata.getIntervalPrecision();
        assert m_leadingFieldPrecision > 0;
        assert m_leadingFieldPrecision <= 9;
        // metadata.getPrecision() refers to fractional seconds precision.
        m_fractionalSecondsPrecision = metadata.getPrecision();
        assert m_fractionalSecondsPrecision >= 0;
        assert m_fractionalSecondsPrecision <= 9;
        break;
      default:
        throw new IllegalArgumentException("Unexpected SQL type " + m_sqlType);
    }
  }

  protected final int getSqlType() {
    return m_sqlType;
  }

  protected final int getLeadingFieldPrecision() {
    return m_leadingFieldPrecision;
  }

  protected final int getFractionalSecondsPrecision() {
    return m_fractionalSecondsPrecision;
  }

  /**
   * Hook for subclasses to supply a different converter. getString() asks for it on every call.
   */
  protected IntervalConverter getIntervalConverter() {
    return IntervalConverter.INSTANCE;
  }

  @Override
  public abstract DSITimeSpan get() throws ErrorException;

  /**
   * A null time span gives a null string. Otherwise the text is built from the DSITimeSpan itself,
   * using this column's SQL type and both precisions.
   */
  @Override
  public String getString()
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
    final DSITimeSpan timeSpan = get();
    if (null == timeSpan) {
      return null;
    }
    return NonTrivialJDBCConversions.timeSpanToString(
        timeSpan,
        m_sqlType,
        getIntervalConverter(),
        m_leadingFieldPrecision,
        m_fractionalSecondsPrecision);
  }

  /**
   * Output parameters may be registered as the interval codes listed, as 2000, or as any character
   * type.
   */
  @Override
  protected boolean supportsConversionToRegisteredType(
      IJDBCExecution.OutputParameterRegistration registration) {
    int sqlType = getSqlTypeFromRegistration(registration);
    switch (sqlType) {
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
      case 2000:
        return true;
      default:
        return isCharType(sqlType);
    }
  }
}
