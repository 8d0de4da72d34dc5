package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A NumberJDBCDataSink which wraps another ISqlDataSink. All set calls will be forwarded to the
 * wrapped ISqlDataSink.
 *
 */
public class DoubleJDBCDataSinkAdapter extends DoubleJDBCDataSink {

  private final ISqlDataSink m_wrapped;

  /**
   * @param wrapped
   *          the ISqlDataSink to wrap.
   * @param listener
   *          an IWarningListener which will be notified when a conversion warning occurs within this
   *          class.
   */
  public DoubleJDBCDataSinkAdapter(final ISqlDataSink wrapped, final IWarningListener listener) {
    super(listener);

    if (null == wrapped) {
      // A null wrapped sink is rejected with a NullPointerException, so getWrapped never returns
      // null.
      throw null;
    }

    m_wrapped = wrapped;
  }

  /**
   * @return the wrapped data sink.
   */
  protected final ISqlDataSink getWrapped() {
    return m_wrapped;
  }

  @Override
  protected void doSet(final Double value) throws ErrorException {
    try {
      // doSet declares only ErrorException, so both checked exceptions from the wrapped sink are
      // rethrown unchecked.
      getWrapped().set(value);
    } catch (final IncorrectTypeException e) {
      throw new RuntimeException("Should never happen!", e);
    } catch (final ConversionFailed e) {
      throw new RuntimeException("Should never happen!", e);
    }
  }
}
