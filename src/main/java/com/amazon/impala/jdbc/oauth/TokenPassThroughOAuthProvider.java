/*
 * Sends a caller-provided OAuth access token as a Bearer Authorization header. It refreshes the
 * token first when a refresh token is present and the token's JWT expiry check fails. The
 * constructor decodes the given token once, passing the mandatory-exchange setting, and
 * obtainAccessToken repeats that step after each refresh. A failed refresh is fatal only when no
 * access token is held; otherwise it is logged and the existing token is still sent.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.jdbc42.internal.apache.thrift.TException;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

public class TokenPassThroughOAuthProvider extends OauthProvider {

	/**
	 * JDBC parameters require for processing.
	 */
	public TokenPassThroughOAuthProvider(HiveJDBCSettings i_settings, ILogger i_customLogger)
			throws ErrorException {
		super(i_settings, i_customLogger);
		LogUtilities.logFunctionEntrance(m_logger);
		// Runs right after the base constructor, so the token is processed before
		// obtainAccessToken can be called.
		decodeAndExchangeAccessToken(m_oAuthSettings.m_enableMandatoryTokenExchange);
	}

	@Override
	public void obtainAccessToken() throws TException {
		LogUtilities.logFunctionEntrance(m_logger);
		if ((m_settings.m_oAuthSettings.m_refreshToken != null) && (!hasValidAccessTokenJwtExpiry())) {
			try {

				// when both bearer token and refresh token in pass through method. Showing only
				// bearer token expiry messages to customer.
				getAccessTokenFromRefresh();
				decodeAndExchangeAccessToken(m_oAuthSettings.m_enableMandatoryTokenExchange);

			} catch (ErrorException ee) {
				// While an access token is still present, the error is only logged and the old
				// token is sent below.
				if (m_settings.m_oAuthSettings.m_accessToken == null) {
					String detailedErrorExceptionMessage = getDetailedErrorExceptionMessage(ee);
					throw new TException(detailedErrorExceptionMessage, ee.getCause());
				} else {
					LogUtilities.logError("Error occured during access token request using refresh token.", m_logger);
					if (ee.getMessageParams() != null && ee.getMessageParams().length > 0) {
						for (String msgParam : ee.getMessageParams()) {
							LogUtilities.logError(
									"Following error occured while getting the new access token. " + msgParam,
									m_logger);
						}
					}
				}
			}
		} else if ((m_oAuthSettings.m_accessToken == null) || (m_oAuthSettings.m_accessToken.trim().isEmpty())) {
			// Reached when no refresh token exists or the current token passed the expiry check;
			// only a null or blank token fails here.
			throw new TTransportException("No access token or refresh token provided");
		}

		addCustomOAuthHeader("Authorization", "Bearer " + m_oAuthSettings.m_accessToken);
	}

}
