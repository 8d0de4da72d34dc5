package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which represents a string repeated given number of times.
 * 
 *
 */
public class ETRepeatFn extends ETScalarFn {
  public ETRepeatFn(IColumn resultMetadata, ArrayList<ETValueExpr> children, List<IColumn> childrenMetadata)
      throws ErrorException {
    super(resultMetadata, children, childrenMetadata);
    assert(childrenMetadata.get(0).getTypeMetadata().isCharacterType());
    assert(Types.INTEGER == childrenMetadata.get(1).getTypeMetadata().getType());
    assert(resultMetadata.getTypeMetadata().isCharacterType());
  }

  
  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    // Retrieve the Data
    ISqlDataWrapper arg0 = getArgumentData(0);
    ISqlDataWrapper arg1 = getArgumentData(1);
    
    if(this.hasMoreData(0) // Sanity check
       ) {       
      throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("REPEAT", 1);
    }

    // Bail out if we had a NULL.
    if (arg0.isNull() || arg1.isNull()) {
      request.getData().setNull();
      return false;
    }

    final String data = arg0.getChar();
    final long nRep = arg1.getInteger();
    
    //Cases where we can early out:
    //-If data length is empty, or 'n' is not positive.
    //In both cases the result is an empty ("") string.
    // at this point the result size must > 0.
    if((0 == data.length()) ||
       (0 >= nRep)) {
      request.getData().setChar("");
      return false;
    }
    final long nChars = 2;
    //total length of the result string may be greater than Integer.MAX_VALUE,
    //instead of trying to allocate final results in one shot we will break it
    //up by buffer size defined by max length of output driver.
    final long outMaxByteLength = -1L == request.getMaxSize() ? Integer.MAX_VALUE :
      request.getMaxSize() / nChars;
    final long resultFullSize = data.length() * nRep;
    final long resultByteLength = resultFullSize - request.getOffset() / nChars;
    long resultCharOffset = request.getOffset() / nChars;//outer loop start
    long repOff = resultCharOffset / data.length();

    //multiplication overflow
    if(resultFullSize / data.length() != nRep)  {
      throw SQLEngineExceptionFactory.invalidScalarFunctionDataException("REPEAT", 2);
    }
    final int len = (int) Math.min(Math.min(outMaxByteLength, resultByteLength), Integer.MAX_VALUE);
    resultCharOffset %= data.length();
    
    StringBuilder result = new StringBuilder(len);
    //initial pass - build from offset
    result.append(data.substring((int) resultCharOffset));
    ++repOff;
    //limited buffer pass - we write a little extra then truncate
    if(result.length() > len) {
      result.setLength(len);
      request.getData().setChar(result.toString());
      //more data..
      return true;
    } else { 
      //Full-Buffer
      int remain = len - result.length();
      remain %= data.length();
      int stop = len - remain;
      //Fill buffer with whole copies up to 'stop'
      while(result.length() < stop) {
        assert(repOff < nRep);
        result.append(data);
        ++repOff;
      }
      //Fill remaining suffix of buffer
      if(0 < remain) {
        result.append(data, 0, remain);
      }
    }
    request.getData().setChar(result.toString());
    //do we need more data?
    return repOff < nRep;
  }
}
