/*
 * Serves a double column in every JDBC getter form, with the abstract getDouble as the single
 * value supplied by subclasses. A null is recognised only when getDouble returns 0 and wasNull()
 * then reports true. The integer getters convert through DoubleConverter, which records its
 * outcome on the listener from getAndClearListener, and then call handleConversionResult, which
 * reads that status; the converter call has to come first.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A JDBC Double data source base class, performing the relevant type conversions based on the JDBC
 * specification.
 *
 */
public abstract class DoubleJDBCDataSource extends NumericJDBCDataSource {
  /**
   * Constructor.
   *
   * @param listener
   *          the listener to received conversion messages.
   */
  public DoubleJDBCDataSource(final IWarningListener listener) {
    super(listener);
  }

  /**
   * Checks and handles the result of a conversion, from an IWarningListener.
   *
   * @param value
   *          the double being used in the conversion.
   * @param methodName
   *          the name of the calling method, for use in error messages.
   * @throws ConversionFailed
   *           if an overflow occurred.
   */
  protected final void handleConversionResult(final double value, final String methodName)
      throws ConversionFailed {
    // The status read here is the one left by the converter call that just ran.
    switch (getListener().getStatus()) {
      case FRACTIONAL_TRUNCATION:
        // Scale 0 is passed because every caller targets an integer type with no fractional
        // digits.
        onFractionalTruncation(value, 0, methodName);
        break;

      case OVERFLOW:
        onOverflow(value, methodName);
        break;

      default:
        // Do nothing.
        break;

    }
  }

  @Override
  public Double get() throws ErrorException {
    try {
      final double retVal = getDouble();

      // Only a zero result consults wasNull, so a real 0.0 stays 0.0 unless the column was null.
      if (0 == retVal && wasNull()) {
        return null;
      } else {
        return retVal;
      }
    } catch (final ErrorException e) {
      // ErrorException passes through unchanged; SQLException, which get does not declare, becomes
      // a RuntimeException.
      throw e;
    } catch (final Exception e) {
      // Every other exception is rethrown as a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final double value = getDouble();

    if (0 == value && wasNull()) {
      return null;
    } else {
      // Double.toString yields forms such as "0.1" or "1.0E10".
      return Double.toString(value);
    }
  }

  @Override
  public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    // A null column reads as 0 and so gives false; NaN differs from 0 and gives true.
    return 0 != getDouble();
  }

  @Override
  public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final double value = getDouble();

    // There is no null check: a null column arrives as 0 and converts to byte 0.
    final byte retVal = NonTrivialJDBCConversions.DoubleConverter.toByte(value,
        getAndClearListener());
    handleConversionResult(value, "getByte");

    return retVal;
  }

  @Override
  public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final double value = getDouble();

    final short retVal = NonTrivialJDBCConversions.DoubleConverter.toShort(value,
        getAndClearListener());
    handleConversionResult(value, "getShort");

    return retVal;
  }

  @Override
  public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final double value = getDouble();

    final int retVal = NonTrivialJDBCConversions.DoubleConverter.toInt(value, getAndClearListener());
    handleConversionResult(value, "getInt");

    return retVal;
  }

  @Override
  public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final double value = getDouble();

    final long retVal = NonTrivialJDBCConversions.DoubleConverter.toLong(value, getAndClearListener());
    handleConversionResult(value, "getLong");

    return retVal;
  }

  @Override
  public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    // Narrowing rounds to the nearest float, and values beyond float range become infinity.
    return (float) getDouble();
  }

  @Override
  public abstract double getDouble() throws ErrorException, SQLException;

  @Override
  public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException,
      ConversionFailed, SQLException {
    final double value = getDouble();

    if (0 == value && wasNull()) {
      return null;
    } else {
      // valueOf goes through Double.toString, so 0.1 yields 0.1 rather than its exact binary
      // expansion; NaN or infinity makes it throw NumberFormatException.
      return BigDecimal.valueOf(value);
    }
  }
}
