package com.amazon.impala.jdbc.jdbc42;

import com.amazon.impala.dsi.core.interfaces.IConnection;
import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.SPreparedStatement;
import com.amazon.impala.jdbc.common.SStatement;
import com.amazon.impala.jdbc.jdbc41.S41CallableStatement;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLType;

/**
 * Callable statement that supports statement execution via stored procedures,
 * as well as OUTPUT and INOUT parameters.
 */
public class S42CallableStatement extends S41CallableStatement {

  private long m_longMaxRows = Long.MAX_VALUE;

  /**
   * Constructs a callable statement for the given connection.
   *
   * @param procedure
   *          The stored procedure for execution.
   * @param statement
   *          The DSI statement instance.
   * @param connection
   *          The connection to create the statement.
   * @param resultSetType
   *          The type of result set to produce.
   * @throws SQLException
   */
  public S42CallableStatement(String procedure,
                              IStatement statement,
                              SConnection connection,
                              int resultSetType) throws SQLException {
    super(procedure, statement, connection, resultSetType);
    m_jdbcVersion = JDBCVersion.JDBC42;
  }

  /**
   * Registers the parameter in position parameterIndex to be of SQL type
   * sqlType, with scale 0. For exact numeric types the stored scale is
   * removed afterwards.
   *
   * @param parameterIndex the parameter position
   * @param sqlType a java.sql.SQLType object
   *
   * @throws SQLException
   */
  @Override
  public void registerOutParameter(int parameterIndex, SQLType sqlType) 
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, parameterIndex, sqlType);

    if (sqlType instanceof SQLType) {
      registerOutParameter(parameterIndex, sqlType, 0);
      if (TypeUtilities.isExactNumericType(sqlType.getVendorTypeNumber())) {
        m_parameterScale.remove(Integer.valueOf(parameterIndex));
      }
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Registers the parameter in position parameterIndex to be of SQL type
   * sqlType with the given scale.
   *
   * @param parameterIndex the parameter position
   * @param sqlType a java.sql.SQLType object
   * @param scale the scale to use for decimal or numeric types.
   * @throws SQLException
   */
  synchronized public void registerOutParameter(
      int parameterIndex,
      SQLType sqlType,
      int scale
  ) throws SQLException {
    LogUtilities.logFunctionEntrance(
        m_logger, parameterIndex, sqlType, scale); 
   
    if (sqlType instanceof SQLType) {
      registerOutParameter(parameterIndex, 
                           sqlType.getVendorTypeNumber(), 
                           scale);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Registers the parameter parameterIndex to be of type sqlType.
   *
   * @param parameterIndex the parameter position
   * @param sqlType a java.sql.SQLType object
   * @param typeName Fully qualified SQL type name.
   */
  synchronized public void registerOutParameter(
      int parameterIndex,
      SQLType sqlType,
      String typeName)
      throws SQLException {
    LogUtilities.logFunctionEntrance(
        m_logger, parameterIndex, sqlType, typeName); 
   
    if (sqlType instanceof SQLType) {
      registerOutParameter(parameterIndex, 
                           sqlType.getVendorTypeNumber(), 
                           typeName);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Registers the parameter parameterName to be of type sqlType, with
   * scale 0. For exact numeric types the stored scale is removed afterwards.
   *
   * @param parameterName
   * @param sqlType a java.sql.SQLType object
   *
   * @throws SQLException
   */
  synchronized public void registerOutParameter(
      String parameterName,
      SQLType sqlType)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, parameterName, sqlType);

    if (sqlType instanceof SQLType) {
      registerOutParameter(parameterName, sqlType, 0);
      if (TypeUtilities.isExactNumericType(sqlType.getVendorTypeNumber())) {
        m_parameterScale.remove(Integer.valueOf(getParameterIndex(parameterName)));
      }
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Registers the parameter parameterName to be of type sqlType with the
   * given scale.
   *
   * @param parameterName
   * @param sqlType a java.sql.SQLType object
   * @param scale the scale to use for decimal or numeric types.
   * @throws SQLException
   */
  synchronized public void registerOutParameter(
      String parameterName,
      SQLType sqlType,
      int scale
  ) throws SQLException {
    LogUtilities.logFunctionEntrance(
        m_logger, parameterName, sqlType, scale);

    if (sqlType instanceof SQLType) {
      registerOutParameter(parameterName, 
                           sqlType.getVendorTypeNumber(), 
                           scale);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Registers the parameter parameterName to be of type sqlType.
   *
   * @param parameterName
   * @param sqlType a java.sql.SQLType object
   * @param typeName Fully qualified SQL type name.
   */
  synchronized public void registerOutParameter(
      String parameterName,
      SQLType sqlType,
      String typeName)
      throws SQLException {
    LogUtilities.logFunctionEntrance(
        m_logger, parameterName, sqlType, typeName);

    if (sqlType instanceof SQLType) {
      registerOutParameter(parameterName, 
                           sqlType.getVendorTypeNumber(), 
                           typeName);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Sets the value of the designated parameter using the given object.
   * For BigDecimal values the scale is taken from the value.
   *
   * @param parameterIndex
   * @param value the object containing the input parameter value
   * @param targetSqlType the SQL type to be sent to the database.
   *
   * @throws SQLException
   */
  synchronized public void setObject(
      int parameterIndex,
      Object value,
      SQLType targetSqlType
  ) throws SQLException {
    if (targetSqlType instanceof SQLType) {
      try {
        LogUtilities.logFunctionEntrance(
            m_logger, parameterIndex, value, targetSqlType);

        short scale = 0;
        
        if (value instanceof BigDecimal) {
          scale = createExactNumMetadata((BigDecimal)value, 2).getScale();
        }

        setObject(
            parameterIndex, 
            value, 
            targetSqlType, 
            scale);
      } catch (Exception e) {
        throw ExceptionConverter.getInstance().toSQLException(
            e, m_warningListener, m_logger);
      }
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Sets the value of the designated parameter using the given object.
   *
   * @param parameterIndex
   * @param value the object containing the input parameter value
   * @param targetSqlType the SQL type to be sent to the database. The scale
   *        argument may further qualify this type.
   * @param scaleOrLength the number of digits after the decimal point for
   *        DECIMAL or NUMERIC types, or the length.
   *
   * @throws SQLException
   */
  synchronized public void setObject(
      int parameterIndex,
      Object value,
      SQLType targetSqlType,
      int scaleOrLength)
      throws SQLException {
    LogUtilities.logFunctionEntrance(
        getLogger(), parameterIndex, value, targetSqlType, scaleOrLength);

    if (targetSqlType instanceof SQLType) {
      setObject(
          parameterIndex,
          value,
          targetSqlType.getVendorTypeNumber(),
          scaleOrLength);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Sets the value of the designated parameter using the given object.
   *
   * @param parameterName
   * @param value the object containing the input parameter value
   * @param targetSqlType the SQL type to be sent to the database.
   *
   * @throws SQLException
   */
  synchronized public void setObject(
      String parameterName,
      Object value,
      SQLType targetSqlType)
      throws SQLException {
    LogUtilities.logFunctionEntrance(
        m_logger, parameterName, value, targetSqlType);

    if (targetSqlType instanceof SQLType) {
      setObject(getParameterIndex(parameterName), value, targetSqlType);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Sets the value of the designated parameter using the given object.
   *
   * @param parameterName
   * @param value The object containing the input parameter value
   * @param targetSqlType The SQL type to be sent to the database. The scale
   *        argument may further qualify this type.
   * @param scaleOrLength The number of digits after the decimal point for
   *        DECIMAL or NUMERIC types, or the length.
   *
   * @throws SQLException
   */
  synchronized public void setObject(
      String parameterName,
      Object value,
      SQLType targetSqlType,
      int scaleOrLength)
      throws SQLException {
    LogUtilities.logFunctionEntrance(
        m_logger, parameterName, value, targetSqlType, scaleOrLength);

    if (targetSqlType instanceof SQLType) {
      setObject(getParameterIndex(parameterName), 
                value, 
                targetSqlType, 
                scaleOrLength);
    } else {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE,
          m_warningListener,
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  /**
   * Executes the batch of parameter sets and returns the update counts
   * as long values.
   *
   * @return long array of update counts
   * @throws SQLException,BatchUpdateException
   */

  synchronized public long[] executeLargeBatch()
      throws SQLException, BatchUpdateException {
    try {
      SPreparedStatement.BatchExecResult batchExecResult =
          executePreparedAnyBatch();

      long[] updateCounts;
      switch (batchExecResult) {
        case BATCH_EXEC_NO_BATCHES:
          // No batches, returns empty count array
          return new long[0];

        case BATCH_EXEC_SUCCEEDED:
          updateCounts = processLargeBatchResults(
              m_queryExecutor.getResults(),
              getBatchParamConversionErrors(),
              SStatement.BatchType.MULTI_PARAM_SET);
          break;

        case BATCH_EXEC_ALL_FAILED_INPUT_CONVERSION:
          updateCounts = processLargeBatchResults(
              null,
              getBatchParamConversionErrors(),
              SStatement.BatchType.MULTI_PARAM_SET);
          break;

        default:
          throw new RuntimeException(
              "Invalid enum value: " + batchExecResult.name());
      }

      return updateCounts;
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(
          e, m_warningListener, m_logger);
    } 
  }

  /**
   * Executes the SQL statement in this PreparedStatement object, which
   * may be an INSERT, UPDATE, or DELETE statement or an SQL statement
   * that returns nothing, such as an SQL DDL statement.
   *
   * @return - either the row count for INSERT, UPDATE or
   *           DELETE statements, or 0 for SQL statements that return nothing
   *
   * @throws SQLException
   */
  synchronized public long executeLargeUpdate() throws SQLException {
    return executeAnyUpdate();
  }

  /**
   * Returns the SQL ARRAY at the designated parameter.
   * This is used with stored procedure to get ARRAY value after executing
   *
   * @return an SQL ARRAY object
   * @throws SQLException
   */
  public Array getArray(int parameterIndex) throws SQLException {
    try {
      LogUtilities.logFunctionEntrance(m_logger, parameterIndex); 
      checkIfOpen();

      DataWrapper arrayData = getOutputParameterValue(parameterIndex);

      if (null == arrayData || arrayData.isNull()) {
        return null;
      }

      IConnection connection = getParentConnection().getConnection();

      return new S42Array(
          arrayData.getArray(), connection, m_logger, m_warningListener);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(
          e, m_warningListener, m_logger);
    }
  }
}
