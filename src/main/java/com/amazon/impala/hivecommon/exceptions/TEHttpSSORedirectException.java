/*
 * Carries an HTTP 3xx single sign-on redirect as a Thrift transport exception, keeping the
 * response status code, the redirect target from the Location header and a client identifier read
 * from a header whose name the caller supplies.
 */
package com.amazon.impala.hivecommon.exceptions;

import com.amazon.impala.jdbc42.internal.apache.http.Header;
import com.amazon.impala.jdbc42.internal.apache.http.HttpResponse;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

/**
 * Class to represent 3xx redirect in case of SSO.
 */
public class TEHttpSSORedirectException extends TTransportException {
	public static final String SSO_URI_LOCATION = "Location";

	public int errorCode;
	public String m_uri;
	public String m_clientId;


	public TEHttpSSORedirectException(HttpResponse response, String message, String clientIdHeaderName) {
		super(message);
		errorCode = response.getStatusLine().getStatusCode();
		// Either header may be missing from the response, and the matching field then stays null.
		Header header = response.getFirstHeader(clientIdHeaderName);
		if (null != header)
			m_clientId = header.getValue();
		header = response.getFirstHeader(SSO_URI_LOCATION);
		if (null != header)
			m_uri = header.getValue();
	}

}
