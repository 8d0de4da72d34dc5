/*
 * Computes SQL MOD for two operands of one numeric type, choosing the arithmetic by the result
 * type stored at construction. retrieveData evaluates the left argument, then the right, and stops
 * with a NULL result as soon as either is NULL. It then dispatches on the type: integer kinds go
 * through the checked primitive mod helpers, BIGINT and DECIMAL/NUMERIC use BigInteger and
 * BigDecimal remainder, and REAL, FLOAT and DOUBLE use floating-point remainder. Each path raises
 * the division-by-zero error for a zero divisor, and the result's sign follows the dividend.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.conv.ExactNumConverter;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.List;

/**
 * ETModFn: Expression Tree scalar function node for the MOD function. Carries
 * out the modulo operation on exact numeric types, DOUBLE and REAL.
 * 
 *
 */
public final class ETModFn extends ETScalarFn {

  /**
   * java.sql.Types code of the result, which the constructor asserts is also the type of both
   * arguments; retrieveData switches on it for every row.
   */
  private final int m_type;

  public ETModFn(
      IColumn resultMetadata, List<ETValueExpr> arguments,
      List<IColumn> argsMetadata) throws ErrorException {
    super(resultMetadata, arguments, argsMetadata);
    assert 2 == arguments.size() && 2 == argsMetadata.size();

    // The type of this node is derived from the operands. It should be one of
    // the numeric types: EXACTNUM, TINYINT, SMALLINT, INT, BIGINT, DOUBLE AND REAL.
    // EXACTNUM is considered as DECIMAL.
    m_type = resultMetadata.getTypeMetadata().getType();
    // Checking both argument types against the result type lets retrieveData read both operands
    // with the same getter.
    assert TypeUtilities.isNumberType(m_type);
    assert argsMetadata.get(0).getTypeMetadata().getType() == m_type;
    assert argsMetadata.get(1).getTypeMetadata().getType() == m_type;
  }

  @Override
  public String getLogString() {
    return "ETModFn";
  }

  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    // Evaluate each argument in order.
    // If any argument is NULL, the result is NULL
    ISqlDataWrapper arg0 = getArgumentData(0);
    if (arg0.isNull()) {
      request.getData().setNull();
      return false;
    }
    ISqlDataWrapper arg1 = getArgumentData(1);
    // The second argument is read only after the first proved non-NULL.
    if (arg1.isNull()) {
      request.getData().setNull();
      return false;
    }
    switch (m_type) {
      case Types.TINYINT:
        // TINYINT is computed with int arithmetic; the remainder's magnitude is below the
        // divisor's, so narrowing to short keeps the value.
        request.getData().setTinyInt((short) mod(arg0.getTinyInt(), arg1.getTinyInt()));
        break;
      case Types.SMALLINT:
        request.getData().setSmallInt(mod(arg0.getSmallInt(), arg1.getSmallInt()));
        break;
      case Types.INTEGER:
        request.getData().setInteger(mod(arg0.getInteger(), arg1.getInteger()));
        break;
      case Types.BIGINT:
        BigInteger bArg0 = arg0.getBigInt();
        BigInteger bArg1 = arg1.getBigInt();
        // BigInteger.remainder would throw ArithmeticException on zero, so the SQL
        // division-by-zero error is raised first.
        if (bArg1.equals(BigInteger.ZERO)) {
          throw SQLEngineExceptionFactory.divByZeroException();
        } else {
          // The remainder takes the dividend's sign: -7 and 3 give -1, while 7 and -3 give 1.
          BigInteger bRet = bArg0.remainder(bArg1);
          request.getData().setBigInt(bRet);
        }
        break;
      case Types.DECIMAL:
      case Types.NUMERIC:
        BigDecimal bdArg0 = arg0.getExactNumber();
        BigDecimal bdArg1 = arg1.getExactNumber();
        // compareTo rather than equals, so a zero of any scale, such as 0.00, counts as zero.
        if (0 == bdArg1.compareTo(BigDecimal.ZERO)) {
          throw SQLEngineExceptionFactory.divByZeroException();
        } else {
          TypeMetadata resultMetadata = this.getResultMetadata().getTypeMetadata();
          ConversionResult output = new ConversionResult();
          // The raw remainder's scale comes from the operands, so it is reshaped to the result
          // column's precision and scale; conversion status goes into output.
          BigDecimal bdRet = ExactNumConverter.setPrecScale(bdArg0.remainder(bdArg1),
                resultMetadata.getPrecision(), resultMetadata.getScale(), output);
          request.getData().setExactNumber(bdRet);
        }
        break;
      case Types.REAL:
        // Computed in double by the helper, then narrowed back to float for the REAL column.
        request.getData().setReal((float) mod(arg0.getReal(), arg1.getReal()));
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
      // FLOAT and any other type fall through to double arithmetic.
      default:
        request.getData().setDouble(mod(arg0.getDouble(), arg1.getDouble()));
        break;
    }
    // A numeric result is delivered in one piece, so there is never more data to fetch.
    return false;
  }

  private static int mod(int arg0, int arg1) throws ErrorException {
    if (0 == arg1) {
      throw SQLEngineExceptionFactory.divByZeroException();
    }
    // Java's % truncates toward zero: -7 % 3 is -1; Integer.MIN_VALUE % -1 yields 0 rather than
    // throwing.
    return arg0 % arg1;
  }

  private static long mod(long arg0, long arg1) throws ErrorException {
    if (0 == arg1) {
      throw SQLEngineExceptionFactory.divByZeroException();
    }
    return arg0 % arg1;
  }

  private static double mod(double arg0, double arg1) throws ErrorException {
    // Both 0.0 and -0.0 equal 0 here; a NaN divisor passes the check and gives NaN. Example: 5.5 %
    // 2 gives 1.5.
    if (0 == arg1) {
      throw SQLEngineExceptionFactory.divByZeroException();
    }
    return arg0 % arg1;
  }
}
