package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Timestamp source that copies wall-clock fields from a wrapped ISqlDataSource into the requested
 * calendar.
 */
public class TimestampJDBCDataSourceAdapter extends TimestampJDBCDataSource {
  private final ISqlDataSource m_wrapped;
  // Only use this in get() and not elsewhere.
  private final Calendar m_localCalendar;

  public TimestampJDBCDataSourceAdapter(
      ISqlDataSource wrapped, TypeMetadata metadata, IWarningListener converter) {
    super(converter, metadata);
    // Default-zone calendar used to split the wrapped timestamp into fields. It is shared mutable
    // state, so calls to get() on one instance must not overlap.
    m_localCalendar = Calendar.getInstance();
    if (null == wrapped) {
      throw new NullPointerException();
    }
    m_wrapped = wrapped;
  }

  protected final ISqlDataSource getWrapped() {
    return m_wrapped;
  }

  /**
   * {@inheritDoc}.
   *
   * <p>The year through seconds are calculated based only on the getTime() of the Timestamp value
   * we get from the wrapped ISqlDataSource.
   */
  @Override
  protected int get(Calendar cal) throws ErrorException {
    assert cal != null;
    final Timestamp timestamp = (Timestamp) m_wrapped.get();
    if (null == timestamp) {
      return -1;
    }

    // The fields are read in the default zone and set into cal as they are. The wall-clock time is
    // kept, not the instant, so a cal in another zone yields a different instant.
    m_localCalendar.clear();
    m_localCalendar.setTimeInMillis(timestamp.getTime());
    cal.set(
        m_localCalendar.get(Calendar.YEAR),
        m_localCalendar.get(Calendar.MONTH),
        m_localCalendar.get(Calendar.DATE),
        m_localCalendar.get(Calendar.HOUR_OF_DAY),
        m_localCalendar.get(Calendar.MINUTE),
        m_localCalendar.get(Calendar.SECOND));
    // Fractional seconds are returned separately as nanoseconds.
    cal.set(Calendar.MILLISECOND, 0);

    return timestamp.getNanos();
  }
}
