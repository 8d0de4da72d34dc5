/*
 * Evaluates SQL RIGHT, returning the last N characters of a character argument, with N taken from
 * an INTEGER argument. NULL in either argument gives NULL. N is clamped to the range zero to the
 * string length before the suffix is taken. The suffix is then served through DataRetrievalUtil by
 * the request's offset and maximum size.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.util.DataRetrievalUtil;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which represents the given number of rightmost characters of the string
 * 
 * 
 */
public class ETRightFn extends ETScalarFn {
  public ETRightFn(IColumn resultMetadata, ArrayList<ETValueExpr> children, List<IColumn> childrenMetadata)
      throws ErrorException {
    super(resultMetadata, children, childrenMetadata);
    assert(childrenMetadata.get(0).getTypeMetadata().isCharacterType());
    assert(Types.INTEGER == childrenMetadata.get(1).getTypeMetadata().getType());
    assert(resultMetadata.getTypeMetadata().isCharacterType());
  }

  @Override
  public boolean retrieveData(ETDataRequest buffer) throws ErrorException {
    // Retrieve the Data
    ISqlDataWrapper arg0 = getArgumentData(0);
    ISqlDataWrapper arg1 = getArgumentData(1);
    
    // Only the string argument is checked for pending data.
    if( this.hasMoreData(0) // Sanity check
       ) {
      throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("RIGHT", 1);
    }

    // Bail out if we had a NULL.
    if (arg0.isNull() || arg1.isNull()) {
      buffer.getData().setNull();
      return false;
    }

    final String data = arg0.getChar();
    long index = arg1.getInteger();

    // Clamping keeps substring in bounds: for "hello", 3 gives "llo", 10 becomes 5 and yields
    // "hello", and -2 becomes 0 and yields "".
    if (index > data.length()) {
      index = data.length();
    } else if (0 > index) {
      index = 0;
    }

    // The index is at most the string length, so the cast to int cannot overflow.
    String ret = data.substring((int) (data.length() - index));
    buffer.getData().setChar(ret);
    return DataRetrievalUtil.retrieveCharData(
    		buffer.getData(), buffer.getOffset(), buffer.getMaxSize());
  }
}
