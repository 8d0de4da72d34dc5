/*
 * Builds fake HTTP error responses for chosen call indexes. Each HttpErrors entry pairs a parsed
 * interval list with a status code and a message. The caller sets m_apiIndex, then asks
 * shouldEmulateError whether any entry's intervals contain it. If so, it calls
 * populateEmulatedHttpResponse to get a response for the first matching entry. addHttpErrors must
 * run at least once before either check, because the list is only created there.
 */
package com.amazon.impala.hivecommon;

import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponseFactory;
import com.amazon.impala.jdbc42.internal.apache.http.HttpVersion;
import com.amazon.impala.jdbc42.internal.apache.http.entity.BasicHttpEntity;
import com.amazon.impala.jdbc42.internal.apache.http.impl.DefaultHttpResponseFactory;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicHeader;
import com.amazon.impala.jdbc42.internal.apache.http.message.BasicStatusLine;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class HttpErrorEmulationSettings {

  private static final String DEFAULT_HTTP_ERROR_MESSAGE = "Simba Hadoop JDBC Drivers Emulated Error Message";

  public ArrayList<HttpErrors> m_httpErrorsList;
  /**
   * Index checked against every entry's intervals; for example, with intervals "3-4,10-" the
   * indexes 3, 4 and 10 upward match.
   */
  public int m_apiIndex = 0;

  public static class HttpErrors extends WholeNumberIntervalList  {
    public HttpErrors(String intervalList, int httpErrorCode, String httpErrorMessage) {
      m_httpErrorCode = httpErrorCode;
      m_httpErrorMessage = httpErrorMessage;
      // The parse result is not kept; on a malformed string the interval list is left empty, so
      // this entry never matches any index.
      InitializeIntervalList(intervalList);
    }

    public int m_httpErrorCode;
    public String m_httpErrorMessage;
  }

  public void addHttpErrors(String intervalList, int httpErrorCode) {
    if(null == m_httpErrorsList) {
      m_httpErrorsList = new ArrayList<HttpErrors>();
    }
    m_httpErrorsList.add(new HttpErrors(intervalList, httpErrorCode, DEFAULT_HTTP_ERROR_MESSAGE));
  }

  public boolean addHttpErrors(String intervalList, int httpErrorCode, String httpErrorMessage) {
    boolean valid = false;
    if(null == m_httpErrorsList) {
      m_httpErrorsList = new ArrayList<HttpErrors>();
    }
    m_httpErrorsList.add(new HttpErrors(intervalList, httpErrorCode, httpErrorMessage));
    return valid;
  }

  public boolean shouldEmulateError() {
    boolean ret = false;
    for(HttpErrors httpErrors : m_httpErrorsList) {
      if(httpErrors.IsNumberInIntervals(m_apiIndex)) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  public HttpResponse populateEmulatedHttpResponse() {
    HttpResponseFactory responseFactory = new DefaultHttpResponseFactory();
    int httpErrorCode = -1;
    String httpErrorMessage = "";
    // Entries are scanned in insertion order and the first match wins; with no match the status
    // stays -1 and the message empty, so call this only after shouldEmulateError returns true.
    for(HttpErrors httpErrors : m_httpErrorsList) {
      if(httpErrors.IsNumberInIntervals(m_apiIndex)) {
        httpErrorCode = httpErrors.m_httpErrorCode;
        httpErrorMessage = httpErrors.m_httpErrorMessage;
        break;
      }
    }
    HttpResponse response = responseFactory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, httpErrorCode, httpErrorMessage), null);

    /*
     * Give a Retry-After value for the 429 and 503 codes:
     * 1 second and 10 seconds respectively.
     */
    if(429 == httpErrorCode) {
      response.addHeader(new BasicHeader("Retry-After", "1"));
    } else if(503 == httpErrorCode) {
      response.addHeader(new BasicHeader("Retry-After", "10"));
    }

    BasicHttpEntity entity = new BasicHttpEntity();
    // The body repeats the status message, encoded with the platform default charset.
    entity.setContent(new ByteArrayInputStream(httpErrorMessage.getBytes()));
    response.setEntity(entity);
   return response;
  }
}
