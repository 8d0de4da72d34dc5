package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Date;
import java.util.Calendar;

/**
 * A DateJDBCDataSource which wraps another ISqlDataSource. All get calls will be forwarded to the
 * wrapped ISqlDataSource and then the retrieved values converted into JDBC date form.
 *
 */
public class DateJDBCDataSourceAdapter extends DateJDBCDataSource {

  private final ISqlDataSource m_wrapped;
  /**
   * This default-zone calendar is reused on every call, so one adapter must not be read from
   * several threads at once.
   */
  private final Calendar m_localCalendar = Calendar.getInstance();

  /**
   * @param wrapped
   *          the ISqlDataSource to wrap.
   * @param listener
   *          the listener to whom conversion warnings should be posted.
   */
  public DateJDBCDataSourceAdapter(final ISqlDataSource wrapped, final IWarningListener listener) {
    super(listener);

    if (null == wrapped) {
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
  protected boolean get(final Calendar cal) throws ErrorException {
    assert null != cal;

    // The wrapped source must return a java.sql.Date or null. Any other type fails the cast.
    final Date asDate = (Date) getWrapped().get();

    if (null == asDate) {
      return false;
    } else {
      m_localCalendar.clear();
      m_localCalendar.setTimeInMillis(asDate.getTime());

      // Year, month and day are read in the default zone and written to cal at midnight, so the
      // calendar day is kept when cal uses another zone.
      cal.set(m_localCalendar.get(Calendar.YEAR), m_localCalendar.get(Calendar.MONTH),
          m_localCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
      // set(year, month, day, hour, minute, second) leaves milliseconds untouched. Zeroing them
      // keeps a stale fraction out of the result.
      cal.set(Calendar.MILLISECOND, 0);

      return true;
    }
  }

}
