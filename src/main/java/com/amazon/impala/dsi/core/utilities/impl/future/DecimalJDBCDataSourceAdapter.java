package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * A DecimalJDBCDataSource which wraps another ISqlDataSource. All get calls will be forwarded to
 * the wrapped ISqlDataSource and then the retrieved values converted into JDBC number form.
 *
 */
public class DecimalJDBCDataSourceAdapter extends DecimalJDBCDataSource {

  private final ISqlDataSource m_wrapped;

  /**
   * Constructor.
   *
   * @param wrapped
   *          the wrapped data source.
   * @param listener
   *          the listener to whom conversion warnings should be posted.
   */
  public DecimalJDBCDataSourceAdapter(final ISqlDataSource wrapped, final IWarningListener listener) {
    super(listener);

    if (null == wrapped) {
      // A null wrapped source is rejected with a NullPointerException, so getWrapped never returns
      // null.
      throw null;
    }

    m_wrapped = wrapped;
  }

  /**
   * @return the wrapped data source.
   */
  protected final ISqlDataSource getWrapped() {
    return m_wrapped;
  }

  @Override
  public BigDecimal get() throws ErrorException {
    // The wrapped source must return a BigDecimal or null. Any other type fails the cast with
    // ClassCastException.
    final BigDecimal bigDecimal = (BigDecimal) getWrapped().get();

    return returnObject(bigDecimal);
  }
}
