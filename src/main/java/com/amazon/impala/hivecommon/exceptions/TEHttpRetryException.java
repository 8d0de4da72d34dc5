package com.amazon.impala.hivecommon.exceptions;

import com.amazon.impala.jdbc42.internal.apache.http.Header;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

/** 
 * 
 * This exception type is thrown when an item in the ThriftExtension client layer fails
 * in a way where we might want to retry
 * 
 *
 */
public class TEHttpRetryException extends TTransportException {

  private static final String RETRY_AFTER_HEADER = "Retry-After";
  public int errorCode;
  public int retryAfterTime = -1;
  
  public TEHttpRetryException(HttpResponse response,String msg){    
    super(msg);
    
    errorCode = response.getStatusLine().getStatusCode();
    
    // Grab information from the retry-after header if present
    Header retryHeader = response.getFirstHeader(RETRY_AFTER_HEADER);
    if (null != retryHeader){
      // The value is only interpreted as a number here
      try {
        retryAfterTime = Integer.valueOf(retryHeader.getValue());
      } catch (NumberFormatException e) {
        retryAfterTime = -1;
      }
    }
  }
}
