package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * JDBCDataSource for timestamp sources. Handles everything except converting the raw timestamp
 * value to a Timestamp. Subclasses must decide how to do that.
 *
 * <p>Whenever getString() is to be performed by this class, it is done directly from the Timestamp
 * in get(), using the local calendar for conversions.
 */
public abstract class TimestampJDBCDataSource extends ConvertingJDBCDataSource {
  /**
   * Unlike the sink, this precision is not range-checked here.
   */
  private final int m_fracSecPrec;

  /**
   * Constructor.
   *
   * @param converter the warning listener
   * @param metadata type metadata supplying the fractional seconds precision
   */
  public TimestampJDBCDataSource(IWarningListener converter, TypeMetadata metadata) {
    super(converter);
    m_fracSecPrec = metadata.getPrecision();
  }

  protected final int getFractionalSecondsPrecision() {
    return m_fracSecPrec;
  }

  /**
   * Get the timestamp in calendar units.
   *
   * @param cal The calendar to populate with the data from this value.
   * @return -1 for wasNull() and otherwise the nanoseconds within the second indicated in cal.
   *     This count will be in the range of 0 - 999999999.
   *     The values (year through seconds) will be set into the given calendar.
   */
  protected abstract int get(Calendar cal) throws ErrorException;

  /**
   * get(calendar) fills year through seconds into the calendar and returns the nanos, or a
   * negative value for SQL NULL. The calendar's millisecond field must be 0, because setNanos()
   * then supplies the whole fractional second. Example: fields 12:00:00.000 plus 500000000 nanos
   * give 12:00:00.5.
   */
  protected Timestamp doGetTimestamp(Calendar calendar) throws ErrorException {
    assert null != calendar;
    int nanos = get(calendar);
    if (nanos >= 0) {
      assert nanos <= 999999999;
      assert 0 == calendar.get(Calendar.MILLISECOND);
      setWasNull(false);
      Timestamp result = new Timestamp(calendar.getTimeInMillis());
      result.setNanos(nanos);
      return result;
    } else {
      setWasNull(true);
      return null;
    }
  }

  @Override
  public Timestamp get() throws ErrorException {
    // Plain get() interprets the value in the local calendar.
    return doGetTimestamp(getLocalCalendarForConversions());
  }

  @Override
  public String getString()
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
    Timestamp timestamp = get();
    if (null == timestamp) {
      return null;
    }
    // Formatted at the column's fractional seconds precision.
    return NonTrivialJDBCConversions.timestampToString(timestamp, getLocalCalendarForConversions(), m_fracSecPrec);
  }

  @Override
  public Date getDate(Calendar calendar)
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
    // A null calendar means the local calendar. The calendar passed in is filled with this value's
    // fields as a side effect.
    if (null == calendar) {
      calendar = getLocalCalendarForConversions();
    }
    Timestamp timestamp = getTimestamp(calendar);
    if (null == timestamp) {
      return null;
    }
    return NonTrivialJDBCConversions.timestampToDate(timestamp, calendar);
  }

  @Override
  public Time getTime(Calendar calendar)
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
    if (null == calendar) {
      calendar = getLocalCalendarForConversions();
    }
    Timestamp timestamp = getTimestamp(calendar);
    if (null == timestamp) {
      return null;
    }
    Time result = NonTrivialJDBCConversions.timestampToTime(timestamp, m_fracSecPrec, calendar);
    // At precision 3 or less the Time loses nothing, so no check is made. Example at precision 6:
    // if the Time keeps 123 ms of 123456000 nanos, then 123000000 differs and a truncation warning
    // is raised. The caller's calendar is cleared and reused for this check.
    if (m_fracSecPrec > 3) {
      // Time only holds milliseconds; warn if finer fractional seconds were lost.
      calendar.clear();
      calendar.setTimeInMillis(result.getTime());
      if (calendar.get(Calendar.MILLISECOND) * 1000000 != timestamp.getNanos()) {
        onFractionalTruncation(timestamp, 3, "getTime");
      }
    }
    return result;
  }

  @Override
  public Timestamp getTimestamp(Calendar calendar)
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException {
    if (null == calendar) {
      calendar = getLocalCalendarForConversions();
    }
    return doGetTimestamp(calendar);
  }

  @Override
  protected boolean supportsConversionToRegisteredType(
      IJDBCExecution.OutputParameterRegistration registration) {
    // Output parameters may be registered as 91, 92, 93, 2000 or any character type.
    int sqlType = getSqlTypeFromRegistration(registration);
    switch (sqlType) {
      case 91:
      case 92:
      case 93:
      case 2000:
        return true;
      default:
        return isCharType(sqlType);
    }
  }
}
