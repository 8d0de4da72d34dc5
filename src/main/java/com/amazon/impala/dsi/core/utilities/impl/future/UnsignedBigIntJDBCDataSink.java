package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * ISqlDataSink for unsigned BIGINT. Handles everything except setting a Long or BigInteger value
 * in the driver. Conversions from Strings are tolerant of leading and trailing whitespace.
 *
 * <p>Non-negative values that fit in a long are set as a Long; all other values are reduced
 * modulo 2^64 and set as a BigInteger.
 */
public abstract class UnsignedBigIntJDBCDataSink extends NumberJDBCDataSink<BigInteger> {
  /**
   * Bounds for the fast path in setBigDecimal(): values in this range go through setLong().
   */
  private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);
  private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);
  /**
   * Values are reduced modulo this to fit 64 unsigned bits.
   */
  private static final BigInteger TWO_TO_64 = BigInteger.valueOf(2).pow(64);

  public UnsignedBigIntJDBCDataSink(IWarningListener converter) {
    super(converter);
  }

  /**
   * Set a long value to the driver.
   *
   * @param value The value to set
   */
  protected abstract void doSet(Long value) throws ErrorException;

  /**
   * Set an unsigned 64 bit value to the driver.
   *
   * @param value The value to set, already reduced modulo 2^64
   */
  @Override
  protected abstract void doSet(BigInteger value) throws ErrorException;

  /** Sets the given value into the driver, handling possible underlying representation. */
  private void setFromLong(long src, String fnName) throws ErrorException, ConversionFailed {
    // Non-negative longs are sent unchanged as Long. Negative ones wrap, e.g. -1 becomes
    // 18446744073709551615 with an overflow warning.
    if (src >= 0) {
      doSet(Long.valueOf(src));
    } else {
      BigInteger temp = BigInteger.valueOf(src);
      setBigInteger(temp, fnName);
    }
  }

  protected void setBigInteger(BigInteger src, String fnName)
      throws ErrorException, ConversionFailed {
    if (src == null) {
      doSet((BigInteger) null);
    } else {
      // BigInteger.mod() always returns 0 to 2^64-1. Example: 2^64+5 becomes 5, and an overflow
      // warning is raised because the value changed.
      BigInteger newSrc = src.mod(TWO_TO_64);
      if (!newSrc.equals(src)) {
        onOverflow(src, fnName);
      }
      doSet(newSrc);
    }
  }

  @Override
  public void set(Object src)
      throws IncorrectTypeException, ErrorException, ConversionFailed {
    // Null goes to the Long overload of doSet(), not the BigInteger one.
    if (null == src) {
      doSet((Long) null);
    } else if (src instanceof Long) {
      setFromLong((Long) src, "set");
    } else if (src instanceof BigInteger) {
      setBigInteger((BigInteger) src, "set");
    } else {
      // Other types are converted through BigDecimal to an unsigned 64-bit value, and warnings are
      // collected from the listener before the set.
      BigDecimal inter =
          NonTrivialJDBCConversions.objectToBigDecimal(src, null, getAndClearListener());
      BigInteger dst = NonTrivialJDBCConversions.DecimalConverter.toUInt64(inter, getAndClearListener());
      handleConversionResult(src, "set");
      doSet(dst);
    }
  }

  @Override
  public void setByte(byte src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    // Narrow integers widen to long, so negative values wrap modulo 2^64 like setLong().
    setLong(src);
  }

  @Override
  public void setShort(short src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    setLong(src);
  }

  @Override
  public void setInt(int src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    setLong(src);
  }

  @Override
  public void setLong(long src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    setFromLong(src, "setLong");
  }

  @Override
  public void setFloat(float src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    BigInteger dst = NonTrivialJDBCConversions.DoubleConverter.toUInt64(src, getAndClearListener());
    handleConversionResult(src, "setFloat");
    doSet(dst);
  }

  @Override
  public void setDouble(double src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    BigInteger dst = NonTrivialJDBCConversions.DoubleConverter.toUInt64(src, getAndClearListener());
    handleConversionResult(src, "setDouble");
    doSet(dst);
  }

  @Override
  public void setBigDecimal(BigDecimal bd)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    if (null == bd) {
      setNull(3);
      return;
    }
    // Whole values within the long range take the setLong() path, so -1 wraps to 2^64-1 with an
    // overflow warning.
    if (bd.compareTo(LONG_MIN) >= 0 && bd.compareTo(LONG_MAX) <= 0
        && bd.remainder(BigDecimal.ONE).signum() == 0) {
      setLong(bd.longValue());
      return;
    }
    BigInteger dst = NonTrivialJDBCConversions.DecimalConverter.toUInt64(bd, getAndClearListener());
    handleConversionResult(bd, "setBigDecimal");
    doSet(dst);
  }

  @Override
  public void setString(String src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    if (null == src) {
      setNull(1);
      return;
    }
    // Whitespace is trimmed first. Plain integers take the fast long path. Text such as "1.5e3",
    // or numbers above Long.MAX_VALUE like "18446744073709551615", falls back to BigDecimal
    // conversion.
    String trimmedSrc = src.trim();
    try {
      long dst = Long.parseLong(trimmedSrc);
      setFromLong(dst, "setString");
      return;
    } catch (NumberFormatException nfe) {
      // possibly it has a fractional or exponent part etc, but we can still attempt auto-conversion
    }
    BigInteger dst =
        NonTrivialJDBCConversions.DecimalConverter.toUInt64(
            NonTrivialJDBCConversions.stringToBigDecimal(trimmedSrc), getAndClearListener());
    handleConversionResult(trimmedSrc, "setString");
    doSet(dst);
  }
}
