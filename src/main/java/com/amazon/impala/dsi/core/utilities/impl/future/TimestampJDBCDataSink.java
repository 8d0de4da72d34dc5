/*
 * Takes JDBC setter calls for a timestamp target and funnels them into one abstract doSet.
 * Strings, dates and times are converted to Timestamp and routed through setTimestamp.
 * setTimestamp unwraps TimestampTz, defaults a null calendar to the local one, rounds nanoseconds
 * to the metadata precision with a truncation warning, and then calls doSet. Null inputs of each
 * kind go to setNull with a type code, which calls doSet(null, null). set(Object) skips the
 * rounding and passes a Timestamp straight to doSet.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.utilities.TimestampTz;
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
 * ISqlDataSink for timestamp values. Handles everything except using a java.sql.Timestamp to set
 * the value in the driver. Subclasses must decide how to do that.
 */
public abstract class TimestampJDBCDataSink extends ConvertingJDBCDataSink {
  /**
   * Fractional-second digits kept, asserted to be 0 to 9.
   */
  private final int m_fractionalSecondsPrecision;

  /**
   * Constructor.
   *
   * @param converter the warning listener
   * @param metadata type metadata supplying the fractional seconds precision
   */
  public TimestampJDBCDataSink(IWarningListener converter, TypeMetadata metadata) {
    super(converter);
    m_fractionalSecondsPrecision = metadata.getPrecision();
    assert m_fractionalSecondsPrecision >= 0;
    assert m_fractionalSecondsPrecision <= 9;
  }

  protected final int getFractionalSecondsPrecision() {
    return m_fractionalSecondsPrecision;
  }

  /**
   * Set the timestamp in the driver.
   *
   * @param value the timestamp to set.
   * @param localWallTime the calendar to use for the conversion
   */
  protected abstract void doSet(Timestamp value, Calendar localWallTime) throws ErrorException;

  @Override
  public void set(Object src) throws IncorrectTypeException, ErrorException {
    if (null != src && !(src instanceof Timestamp)) {
      throw new IncorrectTypeException();
    }
    // A null src passes the type check, so doSet gets null with the local calendar; unlike
    // setTimestamp, no rounding happens here.
    doSet((Timestamp) src, getLocalCalendarForConversions());
  }

  @Override
  public void setNull(int sqlType) throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    // The codes used by this class's own null paths (1, 91, 92, 93) are all in this list; any code
    // not listed throws IncorrectTypeException.
    switch (sqlType) {
      case -10:
      case -9:
      case -8:
      case -1:
      case 0:
      case 1:
      case 12:
      case 91:
      case 92:
      case 93:
      case 2000:
        doSet(null, null);
        break;
      default:
        throw new IncorrectTypeException();
    }
  }

  @Override
  public void setString(String src)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    if (null == src) {
      setNull(1);
      return;
    }
    // The parsed value still goes through setTimestamp, so TimestampTz unwrapping and the
    // precision check apply to it too.
    setTimestamp(
        NonTrivialJDBCConversions.stringToTimestamp(
            src, m_fractionalSecondsPrecision, getLocalCalendarForConversions()),
        getLocalCalendarForConversions());
  }

  @Override
  public void setDate(Date src, Calendar calendar)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    if (null == src) {
      setNull(91);
      return;
    }
    // The caller's calendar or the local default is used for both the conversion and the later
    // doSet, so they agree.
    if (null == calendar) {
      calendar = getLocalCalendarForConversions();
    }
    Timestamp dest = NonTrivialJDBCConversions.dateToTimestamp(src, calendar);
    setTimestamp(dest, calendar);
  }

  @Override
  public void setTime(Time src, Calendar calendar)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    if (null == src) {
      setNull(92);
      return;
    }
    // Precision 3 is used because Time carries milliseconds. The calendar may still be null here;
    // setTimestamp replaces it with the local one.
    Timestamp dest = NonTrivialJDBCConversions.timeToTimestamp(src, 3, calendar, getAndClearListener());
    setTimestamp(dest, calendar);
  }

  @Override
  public void setTimestamp(Timestamp src, Calendar calendar)
      throws IncorrectTypeException, ConversionFailed, SQLException, ErrorException {
    if (null == src) {
      setNull(93);
      return;
    }
    // The adjusted value replaces src before rounding, so doSet never receives the TimestampTz
    // itself.
    if (src instanceof TimestampTz) {
      src = ((TimestampTz) src).getAdjustedTimestamp();
    }
    if (null == calendar) {
      calendar = getLocalCalendarForConversions();
    }

    // For example, at precision 3, nanos 123456789 becomes 123000000, which differs, so a warning
    // is raised; at precision 9 nothing changes.
    int roundedNanos =
        NonTrivialJDBCConversions.roundNanosecondsToPrecision(
            src.getNanos(), m_fractionalSecondsPrecision);
    if (roundedNanos != src.getNanos()) {
      // The warning is raised before setNanos, so it reports the unrounded value.
      onFractionalTruncation(src, m_fractionalSecondsPrecision, "setTimestamp");
      // src is changed in place, not copied, so a caller's own Timestamp ends up holding the
      // rounded nanos.
      src.setNanos(roundedNanos);
    }
    doSet(src, calendar);
  }
}
