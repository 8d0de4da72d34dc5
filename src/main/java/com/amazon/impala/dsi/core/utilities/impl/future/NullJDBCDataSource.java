/*
 * Stands in as a data source whose value is SQL NULL: every getter answers without reading
 * anything. Object and stream getters give null, numeric getters give zero, getBoolean gives
 * false, and wasNull reports true so a caller can tell that those zeros mean NULL. With no fields,
 * one shared instance serves every caller.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.future.IJDBCDataSource;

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
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * An implementation of {@link IJDBCDataSource} which is always {@code null}.
 * 
 * This class does not carry any state, so the shared {@link #INSTANCE} can be
 * used everywhere.
 */
public class NullJDBCDataSource implements IJDBCDataSource {
	public static final NullJDBCDataSource INSTANCE = new NullJDBCDataSource();
	
	@Override
	public Object get() {
		// Both get and getObject return null, so callers that read the value as an object see NULL
		// directly rather than through wasNull.
		return null;
	}

	@Override
	public Reader getAsReader() {
		return null;
	}

	@Override
	public InputStream getAsInputStream() {
		return null;
	}

	@Override
	public boolean wasNull() {
		// Always true, following the JDBC rule that a caller reading a primitive must consult
		// wasNull to tell a real 0 or false from NULL; every getter here agrees with this answer.
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getString() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getBoolean() {
		// Primitives cannot be null, so the boolean and numeric getters below return false or 0,
		// the JDBC default for a NULL column.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte getByte() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public short getShort() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInt() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLong() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getFloat() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getDouble() {
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BigDecimal getBigDecimal(final int scale) {
		// The scale argument is ignored, since there is no value to round.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getBytes() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getDate() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Time getTime() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp getTimestamp() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getAsciiStream() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public InputStream getUnicodeStream() {
		// The deprecation warning is suppressed because the JDBC getUnicodeStream method itself is
		// deprecated; the override still has to exist to satisfy the interface.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getBinaryStream() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reader getCharacterStream() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BigDecimal getBigDecimal() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject(Map<String, Class<?>> typeMap) {
		// The type map is ignored; no mapping applies to a NULL value.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Ref getRef() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Blob getBlob() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Clob getClob() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IArray getArray() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getDate(Calendar cal) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Time getTime(Calendar cal) {
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp getTimestamp(Calendar cal) {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public URL getURL() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowId getRowId() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NClob getNClob() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SQLXML getSQLXML() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getNString() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Reader getNCharacterStream() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T getObject(Class<T> type) {
		// Returns null for any requested class, including boxed primitive types, rather than a
		// zero default.
		return null;
	}
}
