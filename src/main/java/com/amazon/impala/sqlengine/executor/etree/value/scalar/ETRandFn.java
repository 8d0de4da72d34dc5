package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;
import java.util.Random;

/**
 * ETRandFn: Expression Tree scalar function node for the RAND function.
 * RAND(seed) returns a pseudorandom value in the range 0 inclusive to 1 exclusive.
 * 
 *
 */
public final class ETRandFn extends ETScalarFn {

  /**
   * Constructs an instance
   * 
   * @param resultMetadata   Data type of the result
   * @param children         Arguments
   * @param childMetadataList    Metadata for the arguments
   *
   * @throws ErrorException
   */
  public ETRandFn(IColumn resultMetadata, List<ETValueExpr> children,
      List<IColumn> childMetadataList) throws ErrorException {
    super(resultMetadata, children, childMetadataList);
    assert 1 == children.size() && 1 == childMetadataList.size();

    // Assert right result type
    assert resultMetadata.getTypeMetadata().getType() == Types.DOUBLE;
  }

  /**
   * Returns a string containing the class name.
   *
   * @return String representation of this expression's class.
   */
  @Override
  public String getLogString() {
    return "ETRandFn";
  }

  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    // Evaluate the argument, if argument is NULL, the result is NULL
    ISqlDataWrapper seedData = this.getArgumentData(0);
    if (seedData.isNull()) {
      request.getData().setNull();
    } else {
      Random random = new Random(seedData.getInteger());
      request.getData().setDouble(random.nextDouble());
    }
    return false;
  }
}
