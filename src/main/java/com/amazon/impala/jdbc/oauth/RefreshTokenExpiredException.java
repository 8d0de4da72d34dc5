/*
 * Builds an ErrorException from a message, error code and message parameters, always with the
 * general-error diagnostic state, so callers can catch this case by its type.
 */
package com.amazon.impala.jdbc.oauth;

import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

/* This class is to communicate refresh token expiry */
public class RefreshTokenExpiredException extends ErrorException {

    private static final long serialVersionUID = -6065064480648531494L;

    public RefreshTokenExpiredException(String i_errorMessage, int i_errorCode, String[] i_messageParams) {
        super(DiagState.DIAG_GENERAL_ERROR, i_errorCode, i_errorMessage, i_messageParams,
                -1, -1);
    }

}
