package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * ETPowerFn: Expression Tree scalar function node for the POWER function.
 * Carries out the power operation on a DOUBLE base and an integer exponent.
 */
public final class ETPowerFn extends ETScalarFn {

  /**
   * Constructs an instance of ETPowerFn.
   *
   * @param resultMetadata   Data type of the result
   * @param arguments        Arguments
   * @param argsMetadata     Metadata for the arguments
   *
   * @throws ErrorException
   */
  public ETPowerFn(
      IColumn resultMetadata, List<ETValueExpr> arguments,
      List<IColumn> argsMetadata) throws ErrorException {
    super(resultMetadata, arguments, argsMetadata);
    assert 2 == arguments.size() && 2 == argsMetadata.size();

    // The type of the return argument must be SQL_DOUBLE
    assert argsMetadata.get(0).getTypeMetadata().getType() == Types.DOUBLE;
    assert argsMetadata.get(1).getTypeMetadata().isIntegerType();
    assert resultMetadata.getTypeMetadata().getType() == Types.DOUBLE;
  }

  /**
   * Returns a string containing the class name.
   *
   * @return String representation of this expression's class.
   */
  @Override
  public String getLogString() {
    return "ETPowerFn";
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
    if (arg1.isNull()) {
      request.getData().setNull();
      return false;
    }
    double base = arg0.getDouble();
    long power = arg1.getInteger();
    // Note both base and power can be 0, and the result is 1
    request.getData().setDouble(Math.pow(base, power));
    return false;
  }
}
