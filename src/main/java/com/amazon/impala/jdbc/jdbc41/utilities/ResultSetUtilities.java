/*
 * Maps each Java class a caller may request from getObject(column, type) to a Getter that reads
 * the column with the matching typed accessor. The static initializer fills the map once: each
 * primitive shares a getter with its wrapper, and a group of JDBC types maps to a getter that
 * always throws. A JDBC 4.2 counterpart class, found by a name derived from this class, may then
 * add or replace entries. getObjectByType looks up the requested class, falls back to the Array
 * getter for SArray subclasses, rejects unknown classes, and casts the getter's result to the
 * requested type.
 */
package com.amazon.impala.jdbc.jdbc41.utilities;

import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.BaseForwardResultSet;
import com.amazon.impala.jdbc.common.SArray;
import com.amazon.impala.jdbc.interfaces.IndexedJDBCDataSource;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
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
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A central spot to put things for getObjectByType if needed in other result set classes.
 */
public class ResultSetUtilities
{
    /**
     * Filled only in the static initializer and read afterwards by getObjectByType; keys are
     * matched exactly, so a subclass of a registered type finds no entry except through the SArray
     * fallback.
     */
    private static final Map<Class<?>, Getter<?>> s_objectGetterMap;
    static
    {
        // An IdentityHashMap compares keys with ==, which for Class objects gives the same matches
        // as equals.
        s_objectGetterMap = new IdentityHashMap<Class<?>, Getter<?>>();

        s_objectGetterMap.put(Boolean.class, new Getter<Boolean>()
        {
            @Override
            public Boolean get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Boolean> type)
                    throws SQLException
            {
                assert type == Boolean.class || type == boolean.class;
                // A primitive accessor cannot express SQL NULL, so wasNull is checked right after
                // the read to return null instead; every numeric getter below follows the same
                // pattern, so a request for a primitive class such as boolean.class can still
                // yield null.
                boolean val = resultset.getBoolean(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        // The primitive class reuses the wrapper's getter instance, which is why the assert
        // accepts both classes.
        s_objectGetterMap.put(boolean.class, s_objectGetterMap.get(Boolean.class));

        s_objectGetterMap.put(Byte.class, new Getter<Byte>()
        {
            @Override
            public Byte get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Byte> type)
                    throws SQLException
            {
                assert type == Byte.class || type == byte.class;
                byte val = resultset.getByte(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        s_objectGetterMap.put(byte.class, s_objectGetterMap.get(Byte.class));

        s_objectGetterMap.put(Short.class, new Getter<Short>()
        {
            @Override
            public Short get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Short> type)
                    throws SQLException
            {
                assert type == Short.class || type == short.class;
                short val = resultset.getShort(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        s_objectGetterMap.put(short.class, s_objectGetterMap.get(Short.class));

        s_objectGetterMap.put(Integer.class, new Getter<Integer>()
        {
            @Override
            public Integer get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Integer> type)
                    throws SQLException
            {
                assert type == Integer.class || type == int.class;
                int val = resultset.getInt(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        s_objectGetterMap.put(int.class, s_objectGetterMap.get(Integer.class));

        s_objectGetterMap.put(Long.class, new Getter<Long>()
        {
            @Override
            public Long get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Long> type)
                    throws SQLException
            {
                assert type == Long.class || type == long.class;
                long val = resultset.getLong(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        s_objectGetterMap.put(long.class, s_objectGetterMap.get(Long.class));

        s_objectGetterMap.put(Float.class, new Getter<Float>()
        {
            @Override
            public Float get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Float> type)
                    throws SQLException
            {
                assert type == Float.class || type == float.class;
                float val = resultset.getFloat(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        s_objectGetterMap.put(float.class, s_objectGetterMap.get(Float.class));

        s_objectGetterMap.put(Double.class, new Getter<Double>()
        {
            @Override
            public Double get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Double> type)
                    throws SQLException
            {
                assert type == Double.class || type == double.class;
                double val = resultset.getDouble(columnIndex);
                return resultset.wasNull() ? null : val;
            }
        });
        s_objectGetterMap.put(double.class, s_objectGetterMap.get(Double.class));

        s_objectGetterMap.put(BigInteger.class, new Getter<BigInteger>()
        {
            @Override
            public BigInteger get(IndexedJDBCDataSource resultset, final int columnIndex, Class<BigInteger> type)
                    throws SQLException
            {
                assert type == BigInteger.class;
                BigDecimal val = resultset.getBigDecimal(columnIndex);
                // No BigInteger accessor is used, so the decimal value is truncated toward zero:
                // 12.75 becomes 12 and -12.75 becomes -12, while a null decimal gives null.
                return val == null ? null : val.toBigInteger();
            }
        });

        s_objectGetterMap.put(BigDecimal.class, new Getter<BigDecimal>()
        {
            @Override
            public BigDecimal get(IndexedJDBCDataSource resultset, final int columnIndex, Class<BigDecimal> type)
                    throws SQLException
            {
                assert type == BigDecimal.class;
                BigDecimal val = resultset.getBigDecimal(columnIndex);
                // Reference-typed accessors can return null directly, so this getter and the ones
                // that follow need no wasNull check.
                return val;
            }
        });

        s_objectGetterMap.put(byte[].class, new Getter<byte[]>()
        {
            @Override
            public byte[] get(IndexedJDBCDataSource resultset, final int columnIndex, Class<byte[]> type)
                    throws SQLException
            {
                assert type == byte[].class;
                byte[] val = resultset.getBytes(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(String.class, new Getter<String>()
        {
            @Override
            public String get(IndexedJDBCDataSource resultset, final int columnIndex, Class<String> type)
                    throws SQLException
            {
                assert type == String.class;
                String val = resultset.getString(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Date.class, new Getter<Date>()
        {
            @Override
            public Date get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Date> type)
                    throws SQLException
            {
                assert type == Date.class;
                Date val = resultset.getDate(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Time.class, new Getter<Time>()
        {
            @Override
            public Time get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Time> type)
                    throws SQLException
            {
                assert type == Time.class;
                Time val = resultset.getTime(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Timestamp.class, new Getter<Timestamp>()
        {
            @Override
            public Timestamp get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Timestamp> type)
                    throws SQLException
            {
                assert type == Timestamp.class;
                Timestamp val = resultset.getTimestamp(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Object.class, new Getter<Object>()
        {
            @Override
            public Object get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Object> type)
                    throws SQLException
            {
                assert type == Object.class;
                // Object.class yields whatever the data source's own getObject produces for the
                // column, with no conversion here.
                Object val = resultset.getObject(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Array.class, new Getter<Array>()
        {
            @Override
            public Array get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Array> type)
                    throws SQLException
            {
                assert type == Array.class;
                Array val = resultset.getArray(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Blob.class, new Getter<Blob>()
        {
            @Override
            public Blob get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Blob> type) throws SQLException
            {
                assert type == Blob.class;
                Blob val = resultset.getBlob(columnIndex);
                return val;
            }
        });

        s_objectGetterMap.put(Clob.class, new Getter<Clob>()
        {
            @Override
            public Clob get(IndexedJDBCDataSource resultset, final int columnIndex, Class<Clob> type) throws SQLException
            {
                assert type == Clob.class;
                Clob val = resultset.getClob(columnIndex);
                return val;
            }
        });

        // Unimplemented types
        final Getter<Object> unsupportedGetter = new Getter<Object>()
        {
            @Override  // Throws
            public Object get(IndexedJDBCDataSource resultset, int columnIndex, Class<Object> type) throws SQLException
            {
                // Registered for the types below, so a request for any of them reports a
                // driver-not-capable, feature-not-implemented error instead of the
                // invalid-parameter-type error that an unmapped class gets.
                throw ExceptionConverter.getInstance().toSQLException(
                        JDBCMessageKey.DRIVER_NOT_CAPABLE, resultset.getWarningListener(),
                        ExceptionType.FEATURE_NOT_IMPLEMENTED);
            }
        };

        s_objectGetterMap.put(Ref.class, unsupportedGetter);
        s_objectGetterMap.put(URL.class, unsupportedGetter);
        s_objectGetterMap.put(NClob.class, unsupportedGetter);
        s_objectGetterMap.put(RowId.class, unsupportedGetter);
        s_objectGetterMap.put(SQLXML.class, unsupportedGetter);

        // Let the JDBC 4.2 utilities add or replace getters, if that class is present
        try
        {
            // Only the class name is derived here; the lookup uses this class's own loader, and a
            // ClassNotFoundException leaves the JDBC 4.1 map as it is.
            Class<?> jdbc42Utils = ResultSetUtilities.class.getClassLoader().loadClass(getjdbc42RSUtilsClassName());
            if (jdbc42Utils != null)
            {
                Method m = jdbc42Utils.getDeclaredMethod("getGetters", Map.class);
                // getGetters is called as a static method with the shared map after every 4.1
                // entry is in place, so whatever it puts overrides the entries above.
                m.invoke(null, s_objectGetterMap);
            }
        }
        catch (ClassNotFoundException unused)
        {
            // Leave JDBC 4.1 values alone
        }
        catch (Exception e)
        {
            // Any other reflection failure, such as a missing getGetters method or an exception
            // thrown inside it, escapes the static initializer, so the class fails to initialize
            // and every later use of it fails too.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience method to extract the logger from a BaseForwardResultSet
     */
    public static <T> T getObjectByType(BaseForwardResultSet<?, ?> resultset, final int columnIndex, Class<T> type)
            throws SQLException
    {
        // Only supplies the result set's own logger; lookup, casting and error conversion all
        // happen in the overload below.
        return getObjectByType(resultset, resultset.getLogger(), columnIndex, type);
    }

    /**
     * Retrieves the value of the given column as an object of the requested type, using the getter registered
     * for that type.
     */
    public static <T> T getObjectByType(IndexedJDBCDataSource resultset, ILogger logger, final int columnIndex,
            Class<T> type) throws SQLException
    {
        try
        {
            LogUtilities.logFunctionEntrance(logger, columnIndex, type);
            // Lookup is by exact class; for example, Integer.class and int.class both find the
            // shared Integer getter.
            Getter getter = s_objectGetterMap.get(type);
            // An SArray subclass has no entry of its own, so the java.sql.Array getter serves it;
            // type.cast later checks the result, so the value must be an instance of that
            // subclass.
            if (getter == null && SArray.class.isAssignableFrom(type))
            {
                getter = s_objectGetterMap.get(java.sql.Array.class);
            }
            if (getter == null)
            {
                // Unknown classes fail with an invalid-parameter-type error; for example, a
                // request for java.util.UUID on column 3 carries "3" and the class name. This
                // SQLException is then handed to the catch below like any other.
                throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_PARAM_TYPE,
                        resultset.getWarningListener(), ExceptionType.NON_TRANSIENT, String.valueOf(columnIndex),
                        type.getName());
            }
            // The map values are raw Getters, so the result is checked at runtime here, except for
            // primitive types, whose getters return the matching wrapper. A
            // ClassCastException is converted by the catch below like any other exception.
            Object val = getter.get(resultset, columnIndex, type);
            // For int.class, the Integer getter returns Integer 5, but int.class.cast would throw
            // because a primitive Class matches no object, so an unchecked cast is used instead;
            // null from a NULL column passes either way.
            return type.isPrimitive() ? (T) val : type.cast(val);
        }
        // Exceptions could come out of anywhere
        catch (final Exception e)
        {
            // convert to SQLException
            throw ExceptionConverter.getInstance().toSQLException(e, resultset.getWarningListener(), logger);
        }
    }

    /**
     * Builds the JDBC 4.2 class name by replacing the last '1' in this class's name:
     * com.amazon.impala.jdbc.jdbc41.utilities.ResultSetUtilities has no '1' after jdbc41, so it
     * becomes com.amazon.impala.jdbc.jdbc42.utilities.ResultSetUtilities. The assert pins that
     * suffix, since a later '1' in the name would change which digit is replaced.
     */
    private static String getjdbc42RSUtilsClassName()
    {
        String me = ResultSetUtilities.class.getName();
        assert me.endsWith(".jdbc41.utilities.ResultSetUtilities");
        int index4 = me.lastIndexOf('1');
        String them = me.substring(0, index4) + "2" + me.substring(index4 + 1, me.length());
        return them;
    }

    /**
     * Each implementation reads one column from the data source; the type argument is the class
     * the caller asked for, which lets one instance serve both a primitive and its wrapper.
     */
    public interface Getter<T>
    {
        T get(IndexedJDBCDataSource resultset, int columnIndex, Class<T> type) throws SQLException;
    }
}
