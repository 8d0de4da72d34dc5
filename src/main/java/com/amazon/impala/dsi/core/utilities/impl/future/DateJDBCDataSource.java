package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * A JDBC Date data source base class, performing the relevant type conversions based on the JDBC
 * specification.
 *
 */
public abstract class DateJDBCDataSource extends ConvertingJDBCDataSource {
  /**
   * Default constructor.
   *
   * @param listener
   *          the listener to which conversion warnings should be reported.
   */
  public DateJDBCDataSource(final IWarningListener listener) {
    super(listener);
  }

  /**
   * Template method version of {@link #get()}, with allowances for lazy initialization.
   *
   * @param cal
   *          passed through from get().
   * @return true if a non-null value was retrieved, false otherwise.
   * @throws ErrorException
   *           if an error occurs.
   */
  protected abstract boolean get(Calendar cal) throws ErrorException;

  /**
   * Gathers the date value.
   *
   * @param cal
   *          the calendar to use in building up the date
   * @return the date, which may be {@code null}.
   * @throws ErrorException
   *           if something goes wrong.
   */
  protected java.sql.Date doGetDate(final Calendar cal) throws ErrorException {
    // Callers always pass a calendar. The public getters substitute the local conversion calendar
    // when given null.
    assert null != cal;

    // get(cal) fills cal with the value, so the returned date is the instant cal holds after the
    // call. wasNull is updated on both branches before returning.
    if (get(cal)) {
      setWasNull(false);

      final long offsetInMillis = cal.getTimeInMillis();

      return new java.sql.Date(offsetInMillis);
    } else {
      setWasNull(true);
      return null;
    }
  }

  @Override
  public Date get() throws ErrorException {
    return doGetDate(getLocalCalendarForConversions());
  }

  @Override
  public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed,
      SQLException {
    final Date d = get();

    return null == d ? null
        : NonTrivialJDBCConversions.dateToString(d, getLocalCalendarForConversions());
  }

  @Override
  public Date getDate(final Calendar cal) throws ErrorException, IncorrectTypeException,
      ConversionFailed, SQLException {
    // A null calendar falls back to the local conversion calendar.
    return doGetDate(null == cal ? getLocalCalendarForConversions() : cal);
  }

  @Override
  public Timestamp getTimestamp(final Calendar cal) throws ErrorException, IncorrectTypeException,
      ConversionFailed, SQLException {
    // The same calendar is used to read the date and to build the timestamp, so both interpret the
    // value in one zone.
    final Calendar forGetDate = null == cal ? getLocalCalendarForConversions() : cal;
    final java.sql.Date d = getDate(forGetDate);

    return null == d ? null : NonTrivialJDBCConversions.dateToTimestamp(d, forGetDate);
  }

  @Override
  protected boolean supportsConversionToRegisteredType(
      final IJDBCExecution.OutputParameterRegistration registration) {
    final int type = getSqlTypeFromRegistration(registration);

    // Only DATE, TIMESTAMP, JAVA_OBJECT and character types are accepted as registered output
    // types. INTEGER, for example, returns false.
    switch (type) {
      case Types.DATE:
      case Types.TIMESTAMP:
      case Types.JAVA_OBJECT:
        return true;
    }

    return isCharType(type);
  }
}
