package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.future.UnsupportedException;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public interface IJDBCDataSink extends ISqlDataSink {

	public void setNull(int jdbcSqlType) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setBoolean(boolean value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setByte(byte value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setShort(short value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setInt(int value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setLong(long value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setFloat(float value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setDouble(double value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setBigDecimal(BigDecimal value)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setString(String value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setBytes(byte[] value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setDate(Date value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setTime(Time value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setTimestamp(Timestamp value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setAsciiStream(InputStream value, int length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setUnicodeStream(InputStream value, int length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setBinaryStream(InputStream value, int length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setObject(Object value, int jdbcSqlType)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setObjectWithScaleOrLength(Object value, int scaleOrLength)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setObject(Object value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setCharacterStream(Reader reader, int length)
			throws SQLException, ErrorException, IncorrectTypeException, ConversionFailed, UnsupportedException;

	public void setRef(Ref value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setBlob(java.sql.Blob value) throws IncorrectTypeException, ConversionFailed, ErrorException,
			SQLException, UnsupportedException;

	public void setClob(Clob value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setArray(IJDBCArray value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setDate(Date value, Calendar calendar) throws IncorrectTypeException, ConversionFailed, ErrorException,
			SQLException;

	public void setTime(Time value, Calendar calendar) throws IncorrectTypeException, ConversionFailed, ErrorException,
			SQLException;

	public void setTimestamp(Timestamp value, Calendar calendar)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException;

	public void setNull(int jdbcSqlType, String typeName) throws IncorrectTypeException, ConversionFailed,
			ErrorException, SQLException, UnsupportedException;

	public void setURL(URL x) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setRowId(RowId x) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException,
			UnsupportedException;

	public void setNString(String value)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setNCharacterStream(Reader value, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setNClob(NClob value)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setClob(Reader reader, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setBlob(InputStream inputStream, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setNClob(Reader reader, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	/**
	 * Sets a SQLXML.
	 *
	 * @param value
	 *            the SQLXML to set.
	 * @throws IncorrectTypeException
	 *             Exception
	 * @throws ConversionFailed
	 *             Exception
	 * @throws ErrorException
	 *             Exception
	 * @throws SQLException
	 *             Exception
	 * @throws UnsupportedException
	 *             Exception
	 */
	public void setSQLXML(SQLXML value)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setObject(Object value, int jdbcSqlType, int scaleOrLength)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setAsciiStream(InputStream inputStream, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setBinaryStream(InputStream inputStream, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setCharacterStream(Reader reader, long length)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setAsciiStream(InputStream inputStream)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setBinaryStream(InputStream inputStream)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setCharacterStream(Reader reader)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setNCharacterStream(Reader value)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setClob(Reader reader)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setBlob(InputStream inputStream)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	public void setNClob(Reader reader)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	/**
	 * Sets the given value of type {@code sqlType} for this data source, where
	 * {@code scaleOrLength} determines either the scale (of the underlying data) or
	 * the length (of the given {@code value}), depending on {@code sqlType}.
	 * <p>
	 * Note that this provides one additional overload of this method than the
	 * {@code setObject} provided by JDBC. The new overload allows specification of
	 * {@code sqlType} via {@link SqlTypeWrapper} instead of only {@code int} as in
	 * the current JDBC {@code setObject} definitions.
	 * <p>
	 *
	 * @throws IncorrectTypeException
	 * @throws ConversionFailed
	 * @throws ErrorException
	 * @throws SQLException
	 * @throws UnsupportedException
	 */
	public void setObject(Object value, SqlTypeWrapper sqlType, int integralScaleOrLength)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

	/**
	 * Sets the given value of type {@code sqlType} for this data source.
	 * <p>
	 * Note that this provides one additional overload of this method than the
	 * {@code setObject} provided by JDBC. The new overload allows specification of
	 * {@code sqlType} via {@link SqlTypeWrapper} instead of only {@code int} as in
	 * the current JDBC {@code setObject} definitions.
	 * <p>
	 *
	 * @throws IncorrectTypeException
	 * @throws ConversionFailed
	 * @throws ErrorException
	 * @throws SQLException
	 * @throws UnsupportedException
	 */
	public void setObject(Object value, SqlTypeWrapper sqlType)
			throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException;

}
