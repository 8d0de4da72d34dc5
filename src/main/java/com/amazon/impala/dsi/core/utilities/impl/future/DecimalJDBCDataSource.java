package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A JDBC Decimal data source base class, performing the relevant type conversions based on the JDBC
 * specification.
 *
 */
public abstract class DecimalJDBCDataSource extends NumericJDBCDataSource {
  /**
   * Constructor.
   *
   * @param listener
   *          the listener of conversion warnings.
   */
  public DecimalJDBCDataSource(final IWarningListener listener) {
    super(listener);
  }

  /**
   * Checks and handles the result of a conversion, from an IWarningListener.
   *
   * @param bd
   *          the BigDecimal being used in the conversion.
   * @param scale
   *          the relevant scale.
   * @param methodName
   *          the name of the calling method, for use in error messages.
   * @throws ConversionFailed
   *           if an overflow occurred.
   */
  protected final void handleConversionResult(final BigDecimal bd, final int scale,
      final String methodName) throws ConversionFailed {
    // Reads the status left by the latest conversion, so call this directly after the converter
    // that received getAndClearListener().
    switch (getListener().getStatus()) {
      case FRACTIONAL_TRUNCATION:
        onFractionalTruncation(bd, scale, methodName);
        break;

      case OVERFLOW:
        onOverflow(bd, methodName);
        break;

      default:
        // Do nothing.
        break;

    }
  }

  @Override
  public abstract BigDecimal get() throws ErrorException;

  @Override
  public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final BigDecimal value = get();

    // toPlainString avoids exponent notation, so a value of 1E+3 is returned as "1000".
    return null == value ? null : value.toPlainString();
  }

  @Override
  public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final BigDecimal bd = get();
    // A null value reads as false.
    return null != bd && 0 != bd.signum();
  }

  @Override
  public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final BigDecimal value = get();

    if (null == value) {
      // null is defaulted to 0
      return 0;
    }

    // The listener is cleared as part of the call, so handleConversionResult sees only this
    // conversion's status.
    final byte retVal = NonTrivialJDBCConversions.DecimalConverter.toByte(value,
        getAndClearListener());
    // Scale 0 is passed because an integral target keeps no fraction digits.
    handleConversionResult(value, 0, "getByte");

    return retVal;
  }

  @Override
  public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final BigDecimal value = get();

    if (null == value) {
      // null is defaulted to 0
      return 0;
    }

    final short retVal = NonTrivialJDBCConversions.DecimalConverter.toShort(value,
        getAndClearListener());
    handleConversionResult(value, 0, "getShort");

    return retVal;
  }

  @Override
  public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {

    final BigDecimal value = get();

    if (null == value) {
      // null is defaulted to 0
      return 0;
    }

    final int retVal = NonTrivialJDBCConversions.DecimalConverter.toInt(value, getAndClearListener());
    handleConversionResult(value, 0, "getInt");

    return retVal;
  }

  @Override
  public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final BigDecimal value = get();

    if (null == value) {
      // null is defaulted to 0
      return 0L;
    }

    final long retVal = NonTrivialJDBCConversions.DecimalConverter.toLong(value,
        getAndClearListener());
    handleConversionResult(value, 0, "getLong");

    return retVal;
  }

  @Override
  public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    // Narrows through double, so the value is rounded twice and null reads as 0.
    return (float) getDouble();
  }

  @Override
  public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final BigDecimal value = get();

    // Null reads as 0. Values beyond the double range become infinite and extra digits are
    // rounded, with no warning posted.
    return null == value ? 0 : value.doubleValue();
  }

  @Override
  public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException,
      ConversionFailed, SQLException {
    final BigDecimal bd = get();

    return bd;
  }
}
