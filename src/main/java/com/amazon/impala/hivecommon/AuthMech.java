/*
 * Maps each authentication mechanism to the integer code used to select it, with lookup by code
 * and a display name for messages. The codes have a gap: 8 to 10 have no constant.
 */
package com.amazon.impala.hivecommon;

import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.exceptions.ErrorException;

public enum AuthMech {
    NOAUTH(0),
    SASL_KERBEROS(1),
    SASL_PLAIN_UID(2),
    UIDPWD(3),
    SASL_PLAIN_UIDPWD_SSL(4),
    NOAUTH_SSL(5),
    DELEGATION_TOKEN(6),
    OAUTH_CLIENT_CREDENTIALS(7),
    OAUTH_2(11),
    SAML_2_0(12),
    MAPRSASL(13),
    JWT(14);

    private int mechVal;
    private AuthMech(int mechVal) {
        this.mechVal = mechVal;
    }

    /**
     * Linear scan over all constants; a code with no match, such as 8, returns null instead of
     * throwing.
     */
    public static AuthMech getAuthMech(int authMechVal) {
        for (AuthMech mech : AuthMech.values()) {
            if (mech.getAuthMechValue() == authMechVal) {
                return mech;
            }
        }
        return null;
    }

    public int getAuthMechValue() {
        return mechVal;
    }

    /**
     * Looks the constant up by its own code and returns its enum name, except SAML_2_0, which
     * reads "SAML 2.0"; if no constant matches, it throws the unsupported-mechanism error carrying
     * the code.
     */
    public String getDisplayName() throws ErrorException {
        AuthMech authMech = AuthMech.getAuthMech(mechVal);
        if (authMech != null) {
            switch (authMech) {
                case SAML_2_0: return "SAML 2.0";
                default: return toString();
            }
        }

        String errorMessage = "Invalid Authentication mechanism value specified - " + mechVal;
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.UNSUPPORTED_AUTH_MECH_ERR.name(), errorMessage);
    }

}
