/*
 * Passes unsigned BIGINT values from the base sink to a wrapped ISqlDataSink in one of two forms:
 * non-negative Long values, or BigInteger values that the base class has already reduced modulo
 * 2^64. Both doSet overloads pass the object through unchanged. Their asserts record the ranges
 * the base class produces, and checked failures are rethrown as RuntimeException.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigInteger;

/** An unsigned BIGINT sink that forwards values to a wrapped ISqlDataSink. */
public class UnsignedBigIntJDBCDataSinkAdapter extends UnsignedBigIntJDBCDataSink {
  /**
   * This bound is used only by the BigInteger assertion.
   */
  private static final BigInteger TWO_TO_64 = BigInteger.valueOf(2).pow(64);
  private final ISqlDataSink m_wrapped;

  public UnsignedBigIntJDBCDataSinkAdapter(ISqlDataSink wrapped, IWarningListener converter) {
    super(converter);
    if (null == wrapped) {
      throw new NullPointerException();
    }
    m_wrapped = wrapped;
  }

  protected final ISqlDataSink getWrapped() {
    return m_wrapped;
  }

  @Override
  protected void doSet(Long value) throws ErrorException {
    // setFromLong sends only values of 0 or more as Long, and set(null) sends a null Long, so a
    // negative here means a caller skipped the base class.
    assert null == value || value >= 0;
    try {
      m_wrapped.set(value);
    } catch (IncorrectTypeException e) {
      throw new RuntimeException("Should never happen!", e);
    } catch (ConversionFailed e) {
      throw new RuntimeException("Should never happen!", e);
    }
  }

  @Override
  protected void doSet(BigInteger value) throws ErrorException {
    // Reduction modulo 2^64 yields 0 to 2^64-1, so this inclusive bound holds on the setBigInteger
    // path.
    assert null == value || value.compareTo(TWO_TO_64) <= 0;
    try {
      m_wrapped.set(value);
    } catch (IncorrectTypeException e) {
      // A type or conversion failure from the wrapped sink surfaces unchecked, as in the Long
      // overload.
      throw new RuntimeException("Should never happen!", e);
    } catch (ConversionFailed e) {
      throw new RuntimeException("Should never happen!", e);
    }
  }
}
