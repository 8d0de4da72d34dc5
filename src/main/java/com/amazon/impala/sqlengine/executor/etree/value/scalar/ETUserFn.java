package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Scalar value function that implements the USER function.
 */
public class ETUserFn extends ETScalarFn {

  /**
   * Constructs the function that returns the username
   * @param resultMetadata the metadata for the result of this function
   * @param childExprs the value expressions for arguments
   * @param childMetadata the vector of column metadata for each argument
   */
  public ETUserFn(IColumn resultMetadata, List<ETValueExpr> childExprs,
                  List<IColumn> childMetadata) throws ErrorException {
    super(resultMetadata, childExprs, childMetadata);
    assert 1 == getNumChildren();
    assert resultMetadata.getTypeMetadata().isCharacterType();
  }

  /**
   * Retrieves a data chunk from the user name expression.
   * @param request the data request for the scalar function
   * @return true if there will be more data after this call, false
   *    otherwise
   * @throws ErrorException if an error occurs during the retrieving
   *    the value
   */
  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException  {

    ISqlDataWrapper arg = getArgumentData(0, request.getOffset(), request.getMaxSize());
    String argstr = arg.getChar();
    boolean is_last = !this.hasMoreData(0);

    request.getData().setChar(argstr);

    return !is_last;
  }
}
