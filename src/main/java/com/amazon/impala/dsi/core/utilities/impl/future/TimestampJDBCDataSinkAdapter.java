/*
 * Connects the timestamp sink to a generic ISqlDataSink. After the base class has normalized a
 * value, doSet adjusts it with CalendarSetter against the given calendar and hands the result to
 * the wrapped sink. Checked failures from the wrapped sink are rethrown unchecked.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.utilities.CalendarSetter;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampJDBCDataSinkAdapter extends TimestampJDBCDataSink {
  private final ISqlDataSink m_wrapped;

  public TimestampJDBCDataSinkAdapter(
      ISqlDataSink wrapped, TypeMetadata metadata, IWarningListener converter) {
    super(converter, metadata);
    // This runs after super(), so metadata is read even when wrapped is null.
    if (null == wrapped) {
      throw new NullPointerException();
    }
    m_wrapped = wrapped;
  }

  protected final ISqlDataSink getWrapped() {
    return m_wrapped;
  }

  @Override
  protected void doSet(Timestamp value, Calendar currentWallTime) throws ErrorException {
    try {
      // The calendar is null only on the setNull path, which always pairs it with a null value, so
      // that path skips getTimestamp.
      m_wrapped.set(value == null ? null : CalendarSetter.getTimestamp(value, currentWallTime));
    } catch (IncorrectTypeException e) {
      // A type or conversion failure from the wrapped sink surfaces as an unchecked
      // RuntimeException, not as the declared ErrorException.
      throw new RuntimeException("Should never happen!", e);
    } catch (ConversionFailed e) {
      throw new RuntimeException("Should never happen!", e);
    }
  }
}
