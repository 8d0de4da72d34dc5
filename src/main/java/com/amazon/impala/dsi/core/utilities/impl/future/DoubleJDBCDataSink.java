/*
 * Takes values of many Java types for a double column and funnels each into the abstract
 * doSet(Double) that subclasses supply. The primitive and BigDecimal setters all convert to double
 * and pass through setDouble, so an override of setDouble reaches them too, while set(Object)
 * calls doSet directly. A null BigDecimal or string becomes setNull with DECIMAL or CHAR, and
 * strings are parsed.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A JDBC Double data sink base class, performing the relevant type conversions based on the JDBC
 * specification.
 *
 */
public abstract class DoubleJDBCDataSink extends NumberJDBCDataSink<Double> {
  /**
   * Default constructor.
   *
   * @param listener
   *          the listener to received conversion error warnings.
   */
  public DoubleJDBCDataSink(final IWarningListener listener) {
    super(listener);
  }

  @Override
  public void set(final Object value) throws IncorrectTypeException, ErrorException {
    try {
      // A null value survives the cast, so doSet receives null.
      if (null == value || value instanceof Double) {
        doSet((Double) value);
      } else if (value instanceof Number) {
        // Other Number types narrow via doubleValue; a Long above 2^53 may be rounded.
        doSet(((Number) value).doubleValue());
      } else {
        throw new IncorrectTypeException();
      }
    } catch (final ConversionFailed e) {
      // set does not declare ConversionFailed, so one thrown by doSet is wrapped in an unchecked
      // exception.
      throw new RuntimeException("Should never happen!", e);
    }
  }

  @Override
  public void setByte(final byte value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    // Byte, short and int widen to double exactly.
    setDouble(value);
  }

  @Override
  public void setShort(final short value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    setDouble(value);
  }

  @Override
  public void setInt(final int value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    setDouble(value);
  }

  @Override
  public void setLong(final long value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    // Longs beyond 2^53 round to the nearest double, e.g. 9007199254740993 becomes
    // 9007199254740992.
    setDouble(value);
  }

  @Override
  public void setFloat(final float value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    setDouble(value);
  }

  @Override
  public void setDouble(final double value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    doSet(value);
  }

  @Override
  public void setBigDecimal(final BigDecimal value) throws IncorrectTypeException,
      ConversionFailed, SQLException, ErrorException {
    if (null == value) {
      setNull(Types.DECIMAL);
    } else {
      // doubleValue rounds to the nearest double, and magnitudes beyond double range become
      // infinity.
      setDouble(value.doubleValue());
    }
  }

  @Override
  public void setString(final String value) throws IncorrectTypeException, ConversionFailed,
      SQLException, ErrorException {
    if (null == value) {
      setNull(Types.CHAR);
    } else {
      try {
        setDouble(Double.parseDouble(value.trim()));
      } catch (final NumberFormatException e) {
        // Unparseable text such as "abc" is reported as a failed conversion, not as a number
        // format error.
        throw new ConversionFailed(e);
      }
    }
  }
}
