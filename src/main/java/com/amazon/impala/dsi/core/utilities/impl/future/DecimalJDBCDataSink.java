package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A JDBC Decimal data sink base class, performing the relevant type conversions based on the JDBC
 * specification.
 *
 */
public abstract class DecimalJDBCDataSink extends NumberJDBCDataSink<BigDecimal> {

  /*
   * Constants for the maximum number of decimal digits of each integer type.
   */
  private static final int MAX_BYTE_DIGITS = 3;
  private static final int MAX_SHORT_DIGITS = 5;
  private static final int MAX_INT_DIGITS = 10;
  private static final int MAX_LONG_DIGITS = 19;

  private final short m_precision;
  private final short m_scale;

  /**
   * @param listener
   *          such an IWarningListener to whom to post conversion warnings.
   * @param typeMetadata
   *          the relevant type metadata
   */
  public DecimalJDBCDataSink(final IWarningListener listener, final TypeMetadata typeMetadata) {
    super(listener);

    m_precision = typeMetadata.getPrecision();
    m_scale = typeMetadata.getScale();

    // Precision must be at least 1 and scale must lie between 0 and precision. Precision 5 with
    // scale 2 holds at most 999.99.
    if (m_precision <= 0) {
      throw new IllegalArgumentException("Precision must be positive");
    }

    if (m_scale < 0) {
      throw new IllegalArgumentException("Scale must be non-negative");
    }

    if (m_scale > m_precision) {
      throw new IllegalArgumentException("Scale cannot be greater than precision");
    }
  }

  /**
   * @return the precision of this column.
   */
  protected final int getPrecision() {
    return m_precision;
  }

  /**
   * @return the scale of this column.
   */
  protected final int getScale() {
    return m_scale;
  }

  /**
   * Set from a BigDecimal as set (or a converted setter with the same value equivalence), as part
   * of the converting code path for other setters.
   *
   * @param bd
   *          the decimal to set.
   * @param methodName
   *          the name of the calling method, for use in warning messages.
   * @throws ErrorException
   *           if an error occurs while setting.
   * @throws ConversionFailed
   *           if the decimal cannot be converted to the underlying type.
   */
  protected void setFromBigDecimal(final BigDecimal bd, final String methodName)
      throws ErrorException, ConversionFailed {
    // bd must be non-null, because null values go through doSet or setNull instead. The listener
    // is cleared as the converter's argument, so the status switched on below reflects only this
    // conversion.
    assert null != bd;

    // Get the desired scale of the return value

    final BigDecimal scaled = NonTrivialJDBCConversions.checkPrecisionAndLimitScale(bd,
        getPrecision(), getScale(), getAndClearListener());

    // Handle converter-related exceptions.
    switch (getListener().getStatus()) {
      case FRACTIONAL_TRUNCATION:
        onFractionalTruncation(bd, getScale(), methodName);
        break;

      case OVERFLOW:
        onOverflow(bd, methodName);
        break;

      default:
        // Do nothing.
        break;

    }

    // If the truncation or overflow handler returns instead of throwing, the scaled value is still
    // stored.
    doSet(scaled);
  }

  @Override
  public void set(final Object value) throws IncorrectTypeException, ConversionFailed,
      ErrorException {
    // A null Object is stored through doSet(null), whereas setBigDecimal and setString route null
    // through setNull.
    if (null == value) {
      doSet(null);
    } else if (value instanceof BigDecimal) {
      setFromBigDecimal((BigDecimal) value, "set");
    } else if (value instanceof BigInteger) {
      setFromBigDecimal(new BigDecimal((BigInteger) value), "set");
    } else if (value instanceof Number) {
      // Other numbers are parsed from toString, so Double 0.1 becomes exactly 0.1 rather than its
      // binary expansion 0.1000000000000000055511151231257827...
      setFromBigDecimal(new BigDecimal(((Number) value).toString()), "set");
    } else {
      throw new IncorrectTypeException();
    }
  }

  @Override
  public void setByte(final byte value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    final BigDecimal bd = BigDecimal.valueOf(value);

    // Checks run only when precision minus scale is below the digit count of the widest byte (3,
    // for -128 or 127). Otherwise the value goes to doSet unchecked. With precision 2, byte 100 is
    // checked.
    if ((getPrecision() - getScale()) < MAX_BYTE_DIGITS) {
      setFromBigDecimal(bd, "setByte");
    } else {
      doSet(bd);
    }
  }

  @Override
  public void setShort(final short value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    final BigDecimal bd = BigDecimal.valueOf(value);

    // Same rule as setByte: 5 digits cover any short.
    if ((getPrecision() - getScale()) < MAX_SHORT_DIGITS) {
      setFromBigDecimal(bd, "setShort");
    } else {
      doSet(bd);
    }
  }

  @Override
  public void setInt(final int value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {

    final BigDecimal bd = BigDecimal.valueOf(value);

    // Same rule as setByte: 10 digits cover any int.
    if ((getPrecision() - getScale()) < MAX_INT_DIGITS) {
      setFromBigDecimal(bd, "setInt");
    } else {
      doSet(bd);
    }
  }

  @Override
  public void setLong(final long value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    final BigDecimal bd = BigDecimal.valueOf(value);

    // Same rule as setByte: 19 digits cover any long.
    if ((getPrecision() - getScale()) < MAX_LONG_DIGITS) {
      setFromBigDecimal(bd, "setLong");
    } else {
      doSet(bd);
    }
  }

  @Override
  public void setFloat(final float value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    // The float widens to double first, so 0.1f arrives as 0.10000000149011612 before the scale is
    // limited.
    setFromBigDecimal(BigDecimal.valueOf(value), "setFloat");
  }

  @Override
  public void setDouble(final double value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    setFromBigDecimal(BigDecimal.valueOf(value), "setDouble");
  }

  @Override
  public void setBigDecimal(final BigDecimal value) throws IncorrectTypeException,
      ConversionFailed, SQLException, ErrorException {
    if (null == value) {
      setNull(Types.DECIMAL);
    } else {
      setFromBigDecimal(value, "setBigDecimal");
    }
  }

  @Override
  public void setString(final String value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    if (null == value) {
      setNull(Types.CHAR);
    } else {
      final BigDecimal bd;
      try {
        // Surrounding whitespace is ignored. An empty or non-numeric string becomes
        // ConversionFailed.
        bd = new BigDecimal(value.trim());
      } catch (final NumberFormatException e) {
        throw new ConversionFailed(e);
      }

      setFromBigDecimal(bd, "setString");
    }
  }
}
