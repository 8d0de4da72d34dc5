/*
 * Evaluates SQL REPLACE on three character arguments. retrieveData fetches all three values,
 * rejects any argument that still has more data pending, and returns NULL when any argument is
 * NULL. Otherwise it swaps every occurrence of the second string within the first for the third,
 * stores the result, and hands it to DataRetrievalUtil, which serves it in chunks bounded by the
 * request's offset and maximum size.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.util.DataRetrievalUtil;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which represents replaced string obtained by replacing
 * 'replacePart' with 'toReplaceWith' in 'data'.
 * 
 */
public class ETReplaceFn extends ETScalarFn {
  public ETReplaceFn(IColumn resultMetadata, ArrayList<ETValueExpr> children, List<IColumn> childrenMetadata)
      throws ErrorException {
    super(resultMetadata, children, childrenMetadata);
    assert(childrenMetadata.get(0).getTypeMetadata().isCharacterType());
    assert(childrenMetadata.get(1).getTypeMetadata().isCharacterType());
    assert(childrenMetadata.get(2).getTypeMetadata().isCharacterType());
    assert(resultMetadata.getTypeMetadata().isCharacterType());
  }


  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException  {
    // Retrieve the Data
    ISqlDataWrapper arg0 = getArgumentData(0);
    ISqlDataWrapper arg1 = getArgumentData(1);
    ISqlDataWrapper arg2 = getArgumentData(2);

    // An argument that still has data pending was not read whole; the error names that argument by
    // its 1-based position.
    if( this.hasMoreData(0) || // Sanity check
        this.hasMoreData(1) ||
        this.hasMoreData(2)) {
      final int argNum = this.hasMoreData(0) ? 1 :
                          ( this.hasMoreData(1) ? 2 : 3);
      throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("REPLACE", argNum);
    }

    // Bail out if we had a NULL.
    if (arg0.isNull() || arg1.isNull() || arg2.isNull()) {
      request.getData().setNull();
      return false;
    }

    final String data = arg0.getChar();
    //special handling for case where 'replacePart' is empty
    final String replacePart = arg1.getChar();
    final String toReplaceWith =  arg2.getChar();
    String replaced;
    // String.replace with an empty target inserts the replacement between every character ("ab"
    // with "x" becomes "xaxbx"), so an empty search string leaves the input unchanged instead.
    if("".equals(replacePart)){
      replaced = data;
    }else{
      replaced = data.replace(replacePart, toReplaceWith);
    }
    request.getData().setChar(replaced);
    // The full string is rebuilt on every call; the offset and maximum size pick the returned
    // slice, and the returned flag tells the caller whether more remains.
    return DataRetrievalUtil.retrieveCharData(
    		request.getData(), request.getOffset(), request.getMaxSize());
  }
}
