package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.Date;
import java.util.List;

/**
 * Expression Tree scalar function node for the QUARTER function.
 * QUARTER(date) returns a value 1-4 for the quarter of the year.
 * 
 *
 */
public final class ETQuarterFn extends ETScalarFn {

  /**
   * Constructs an instance
   * 
   * @param resultMetadata      Data type of the result
   * @param children            Arguments
   * @param childMetadataList   Metadata for the arguments
   *
   * @throws ErrorException
   */
  public ETQuarterFn(IColumn resultMetadata, List<ETValueExpr> children,
      List<IColumn> childMetadataList) throws ErrorException {
    super(resultMetadata, children, childMetadataList);
    if (1 != children.size() || 1 != childMetadataList.size()) {
      throw new IllegalArgumentException(
            "Invalid Number of arguments for QUARTER scalar function.");
    }

    // Check that the child type is date
    IColumn childMetadata0 = childMetadataList.get(0);
    if (Types.DATE != childMetadata0.getTypeMetadata().getType()) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Returns a string containing the class name.
   *
   * @return String representation of this expression's class.
   */
  @Override
  public String getLogString() {
    return "ETQuarterFn";
  }

  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    // Evaluate the argument, if argument is NULL, the result is NULL
    ISqlDataWrapper dateData = this.getArgumentData(0);
    if (dateData.isNull()) {
      request.getData().setNull();
    } else {
      Date date = dateData.getDate();
      // Note that month is 0 based for DATE data type.
      int quarter = ((date.getMonth() / 3) + 1);
      assert 1 <= quarter && 4 >= quarter;
      request.getData().setSmallInt(quarter);
    }
    return false;
  }
}
