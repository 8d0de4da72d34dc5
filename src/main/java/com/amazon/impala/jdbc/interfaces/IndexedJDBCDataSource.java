/*
 * Lists the getters, addressed by column index, that java.sql.ResultSet and CallableStatement have
 * in common, plus a warning-listener accessor. IJDBCCallableStatement mixes this interface in, so
 * output parameters are read through the same calls. Primitive getters cannot return null, so a
 * caller checks wasNull right after each read to tell SQL NULL apart from a real zero or false.
 */
package com.amazon.impala.jdbc.interfaces;

import com.amazon.impala.support.IWarningListener;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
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

/** 
 * This is the interface for JDBC Datasource. 
 */
public interface IndexedJDBCDataSource {
	/** Reports whether the last value read was SQL NULL. */
	public boolean wasNull() throws SQLException;

	/* Methods in JDBC DataSource.  */
	public String getString(int columnIndex) throws SQLException;

	public boolean getBoolean(int columnIndex) throws SQLException;

	public byte getByte(int columnIndex) throws SQLException;

	public short getShort(int columnIndex) throws SQLException;

	public int getInt(int columnIndex) throws SQLException;

	public long getLong(int columnIndex) throws SQLException;

	public float getFloat(int columnIndex) throws SQLException;

	public double getDouble(int columnIndex) throws SQLException;

	/**
	 * Scale is the number of digits kept after the decimal point; the single-argument overload
	 * further down leaves the scale to the stored value.
	 */
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException;

	public byte[] getBytes(int columnIndex) throws SQLException;

	public Date getDate(int columnIndex) throws SQLException;

	public Time getTime(int columnIndex) throws SQLException;

	public Timestamp getTimestamp(int columnIndex) throws SQLException;

	public InputStream getAsciiStream(int columnIndex) throws SQLException;

	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException;

	public InputStream getBinaryStream(int columnIndex) throws SQLException;

	public Object getObject(int columnIndex) throws SQLException;

    public Reader getCharacterStream(int columnIndex) throws SQLException;

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException;

	/**
	 * The map supplies the Java class to use for each custom SQL type, keyed by type name.
	 */
	public Object getObject(int i, Map<String, Class<?>> map)
			throws SQLException;

	public Ref getRef(int i) throws SQLException;

	public Blob getBlob(int i) throws SQLException;

	public Clob getClob(int i) throws SQLException;

	public Array getArray(int i) throws SQLException;

	/**
	 * The calendar supplies the time zone used to build the value when the stored one carries
	 * none.
	 */
	public Date getDate(int columnIndex, Calendar calendar)
			throws SQLException;

	public Time getTime(int columnIndex, Calendar calendar)
			throws SQLException;

	public Timestamp getTimestamp(int columnIndex, Calendar calendar)
			throws SQLException;

	public URL getURL(int columnIndex) throws SQLException;

	public RowId getRowId(int columnIndex) throws SQLException;

	public NClob getNClob(int columnIndex) throws SQLException;

	public SQLXML getSQLXML(int columnIndex) throws SQLException;

	public String getNString(int columnIndex) throws SQLException;

	/**
	 * This is the only getter here that is addressed by name rather than by position.
	 */
	public String getNString(String string) throws SQLException;

	public Reader getNCharacterStream(int columnIndex) throws SQLException;

	/**
	 * S41CallableStatement implements this by dispatching on the requested class, returning null
	 * for SQL NULL even when a primitive class is requested.
	 */
	public <T> T getObject(int i, Class<T> type) throws SQLException;
	
	/**
	 * Listener that collects warnings raised while values are read.
	 */
	public IWarningListener getWarningListener();
}
