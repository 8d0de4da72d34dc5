package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.util.DataRetrievalUtil;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * ETRTrim.  Corresponds to SQL's RTRIM.  Strips out trailing spaces
 * (includes all characters matched by Character.isWhitespace).
 *
 */
public class ETRTrim extends ETScalarFn {

  /**
   * Stores metadata and allocates per-property child nodes and data objects.
   * @param resultMetadata The result metadata of this scalar function
   * @param arguments A list of child nodes, may be char or varchar list of arguments for the scalar function to operate on.
   *                  Note that while the passed in list will not be retained, the children it contains will be.
   * @param argsMetadata argument metadata for scalar function 
   * @throws ErrorException
   */
  public ETRTrim(IColumn resultMetadata, List<ETValueExpr> arguments,
	      List<IColumn> argsMetadata) throws ErrorException {
	  super(resultMetadata, arguments, argsMetadata);
	  
	  assert(1 == this.getNumChildren());
	  assert(argsMetadata.get(0).getTypeMetadata().isCharacterType());
	  assert(resultMetadata.getTypeMetadata().isCharacterType());
  }
  
  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    // Retrieve the Data
    ISqlDataWrapper arg0 = getArgumentData(0); 
    if( this.hasMoreData(0) // Sanity check
    	) {
    	throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("RTRIM", 1);
    }

    // Bail out if we had a NULL.
    if (arg0.isNull()) {
      request.getData().setNull();
      return false;
    }
    
    final String data = arg0.getChar();

    //trailing empty
    int sz = data.length();
    for (int i = data.length()-1;i >= 0;--i) {
      if (!Character.isWhitespace(data.charAt(i))) {
        break;
      }
      --sz;
    }

    //remove empty space
    String trimmed = data.substring(0,sz);
    request.getData().setChar(trimmed);
    return DataRetrievalUtil.retrieveCharData(
    		request.getData(), request.getOffset(), request.getMaxSize());
  }
}
