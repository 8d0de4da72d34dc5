package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.utilities.CalendarSetter;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Date;
import java.util.Calendar;

/**
 * A DateJDBCDataSink which wraps another ISqlDataSink. All set calls will be forwarded to the
 * wrapped ISqlDataSink.
 *
 */
public class DateJDBCDataSinkAdapter extends DateJDBCDataSink {

  private final ISqlDataSink m_wrapped;

  /**
   * @param wrapped
   *          the ISqlDataSink to wrap.
   * @param listener
   *          an IWarningListener which will be notified when a conversion warning occurs within this
   *          class.
   *
   */
  public DateJDBCDataSinkAdapter(final ISqlDataSink wrapped, final IWarningListener listener) {
    super(listener);

    // A null wrapped sink is rejected with a NullPointerException, so getWrapped never returns
    // null.
    if (null == wrapped) {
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
  protected void doSet(final Date value, final Calendar cal) throws ErrorException {
    try {
      // Null is forwarded as null without touching the calendar. Other values go through
      // CalendarSetter.getDate with the caller's calendar first.
      getWrapped().set(null == value ? null : CalendarSetter.getDate(value, cal));
    } catch (IncorrectTypeException | ConversionFailed e) {
      // doSet declares only ErrorException, so these checked exceptions are rethrown unchecked.
      throw new RuntimeException("Should never happen!", e);
    }
  }

}
