package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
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
import java.util.Map;

public interface IJDBCDataSource extends ISqlDataSource {
	public boolean wasNull() throws ErrorException, SQLException;

	public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	/**
	 * Part of a deprecated JDBC API.
	 *
	 * @throws SQLException
	 */
	public BigDecimal getBigDecimal(int param) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public byte[] getBytes() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public Date getDate() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public Time getTime() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public Timestamp getTimestamp() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public InputStream getAsciiStream()
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

	/**
	 *
	 * Was part of a deprecated JDBC API.
	 *
	 * @throws SQLException
	 * @throws UnsupportedException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public InputStream getUnicodeStream()
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

	/**
	 * The stream counterpart of {@link #getBytes}.
	 *
	 * @throws SQLException
	 * @throws UnsupportedException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public InputStream getBinaryStream()
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

	public Object getObject() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public java.io.Reader getCharacterStream()
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

	/**
	 * The scale comes from the underlying column.
	 *
	 * @throws SQLException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public java.math.BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	/**
	 * Gets the value as an object, using the given type map.
	 *
	 * @throws SQLException
	 * @throws UnsupportedException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public Object getObject(Map<String, Class<?>> map)
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

	public Ref getRef() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public Blob getBlob() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public Clob getClob() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public IArray getArray() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	/**
	 * Gets the value as a date, using the given calendar.
	 *
	 * @throws SQLException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public java.sql.Date getDate(java.util.Calendar calendar)
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	/**
	 * Gets the value as a time, using the given calendar.
	 *
	 * @throws SQLException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public java.sql.Time getTime(java.util.Calendar calendar)
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	/**
	 * Gets the value as a timestamp, using the given calendar.
	 *
	 * @throws SQLException
	 * @throws ConversionFailed
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public java.sql.Timestamp getTimestamp(java.util.Calendar calendar)
			throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

	public URL getURL() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public RowId getRowId()
			throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public NClob getNClob()
			throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	/**
	 * Get a SQLXML.
	 *
	 * @return the retrieved SQLXML.
	 * @throws IncorrectTypeException
	 *             the type of the column is not SQLXML.
	 * @throws ConversionFailed
	 * @throws SQLException
	 * @throws UnsupportedException
	 * @throws ErrorException
	 */
	public SQLXML getSQLXML()
			throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public String getNString()
			throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	public Reader getNCharacterStream()
			throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

	/**
	 * Get an object of the given type.
	 *
	 * @param type
	 *            the type of the value to be returned.
	 * @throws ConversionFailed
	 * @throws SQLException
	 * @throws UnsupportedException
	 * @throws IncorrectTypeException
	 * @throws ErrorException
	 */
	public <T> T getObject(Class<T> type)
			throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException;

}
