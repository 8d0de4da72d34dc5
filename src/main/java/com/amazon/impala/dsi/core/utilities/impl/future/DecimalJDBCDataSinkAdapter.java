package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * A NumberJDBCDataSink which wraps another ISqlDataSink. All set calls will be forwarded to the
 * wrapped ISqlDataSink.
 *
 */
public class DecimalJDBCDataSinkAdapter extends DecimalJDBCDataSink {

  private final ISqlDataSink m_wrapped;

  /**
   * @param wrapped
   *          the ISqlDataSink to wrap.
   * @param typeMetadata
   *          the relevant metadata
   * @param listener
   *          an IWarningListener which will be notified when a conversion warning occurs within this
   *          class.
   */
  public DecimalJDBCDataSinkAdapter(final ISqlDataSink wrapped, final TypeMetadata typeMetadata,
      final IWarningListener listener) {
    super(listener, typeMetadata);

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
  protected void doSet(final BigDecimal value) throws ErrorException, ConversionFailed {
    try {
      // ConversionFailed from the wrapped sink propagates unchanged. Only IncorrectTypeException,
      // which doSet cannot declare, is rethrown unchecked.
      getWrapped().set(value);
    } catch (final IncorrectTypeException e) {
      throw new RuntimeException("Should never happen!", e);
    }
  }

}
