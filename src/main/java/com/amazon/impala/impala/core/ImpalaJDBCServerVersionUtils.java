/*
 * Maps a user-supplied Impala version string to an ImpalaJDBCServerVersion and answers the base
 * driver's capability questions for a version or for connection settings. parseServerVersion
 * reduces "major.minor.patch" to the nearest known constant and falls back to the highest version
 * when the text cannot be parsed. Most other methods return a fixed answer or compare the version
 * against a threshold constant with greaterThanOrEqualTo. Several switch on the enum constant, and
 * there a newly added version falls to the default branch. resolveDefaultAuthMech picks an
 * authentication mechanism from the transport mode, the requested mechanism and the user name in
 * the settings.
 */
package com.amazon.impala.impala.core;

import com.amazon.impala.hivecommon.AbstractServerVersionUtils;
import com.amazon.impala.hivecommon.AuthMech;
import com.amazon.impala.hivecommon.HiveJDBCCasePreservingAlias;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.TransportMode;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.common.OAuthFlow;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

public class ImpalaJDBCServerVersionUtils extends AbstractServerVersionUtils {

    /**
     * AUTO is the only constant that counts as unset. The cast throws ClassCastException for a
     * version of another type, and a null argument throws NullPointerException at the switch.
     */
    @Override
    public boolean isServerVersionSet(IServerVersion serverVer) {
        ImpalaJDBCServerVersion serverVerSet = (ImpalaJDBCServerVersion) serverVer;
        switch (serverVerSet) {
            case AUTO: return false;
            default: return true;
        }
    }

    @Override
    public String getDriverNamePrefix() {
        // Same string that the ImpalaJDBCDriver constructor passes first to its base class.
        return "ImpalaJDBCDriver";
    }

    @Override
    public OAuthFlow getDefaultOAuthFlow() {
        // There is no default OAuth flow, so callers receive null.
        return null;
    }

    @Override
    public IServerVersion getHighestServerVersion() {
        // values() follows declaration order, so this is the last constant, currently Im_3_3_0.
        // Appending a newer version changes this result and also the fallback in
        // parseServerVersion.
        ImpalaJDBCServerVersion e[] = ImpalaJDBCServerVersion.values();
        return e[e.length - 1];
    }

    @Override
    public int getIsTemporaryColIndex(IServerVersion serverVer) {
        // Fixed for every version; the argument is ignored, as in getTableNameColIndex.
        return 1;
    }

    @Override
    public int getTableNameColIndex(IServerVersion serverVer) {
        return 0;
    }

    /**
     * Examples traced through the branches: "1.2.7" gives Im_1_2_4, "1.4.2" gives Im_1_4_0, "1.9"
     * gives Im_1_4_3, "2.13" gives Im_2_12_0, "3.1" gives Im_3_0_0, "3.4" gives Im_3_3_0 and "4.0"
     * gives the highest version. Text such as "2.x" makes the Integer conversion throw, so it also
     * ends in the highest version, with a warning.
     */
    @Override
    public IServerVersion parseServerVersion(String serverVersionString, ILogger logger) {
        try {
            // The match is exact and case-sensitive, so "auto" goes on to parsing, fails the
            // Integer conversion and yields the highest version. A null string fails equals here
            // and then throws at split, which the catch also turns into the highest version.
            if (ImpalaJDBCServerVersion.AUTO.name().equals(serverVersionString)) {
                return ImpalaJDBCServerVersion.AUTO;
            }

            /*
             * The server version is chosen from the major, minor and patch numbers of the server version
             * string provided by the user.
             */
            String versionSegments[] = serverVersionString.split("\\."); // $NON-NLS-1$

            // split drops trailing empty segments, so a string made only of dots, such as ".",
            // gives no segments and falls through to the Im_1_0_1 return at the end.
            if (versionSegments.length >= 1) {
                // Missing segments stay 0, so "2" maps to Im_2_0_0 and "1" to Im_1_0_1.
                int major = 0;
                int minor = 0;
                int patch = 0;

                major = new Integer(versionSegments[0]);

                if (versionSegments.length >= 2) {
                    minor = new Integer(versionSegments[1]);
                    // The patch segment may carry a suffix, e.g. "1.2.1rc3"
                    if (versionSegments.length >= 3) {
                        patch = CoreUtils.extractPatchNumber(versionSegments[2]);
                    }
                }

                if (1 == major) {
                    if (0 == minor) {
                        return ImpalaJDBCServerVersion.Im_1_0_1;
                    } else if (1 == minor) {
                        return ImpalaJDBCServerVersion.Im_1_1_1;
                    } else if (2 == minor) {
                        // A negative patch matches none of these branches and falls through to the
                        // final Im_1_0_1 return; the same holds for minor 3 and for 2.0.
                        if (0 == patch) {
                            return ImpalaJDBCServerVersion.Im_1_2_0;
                        } else if (1 == patch) {
                            return ImpalaJDBCServerVersion.Im_1_2_1;
                        } else if (2 == patch) {
                            return ImpalaJDBCServerVersion.Im_1_2_2;
                        } else if (3 == patch) {
                            return ImpalaJDBCServerVersion.Im_1_2_3;
                        } else if (4 <= patch) {
                            return ImpalaJDBCServerVersion.Im_1_2_4;
                        }
                    } else if (3 == minor) {
                        if (0 == patch) {
                            return ImpalaJDBCServerVersion.Im_1_3_0;
                        } else if (1 <= patch) {
                            return ImpalaJDBCServerVersion.Im_1_3_1;
                        }
                    } else if (4 == minor) {
                        // The two tests cover every patch, so 1.4.0 to 1.4.2 give Im_1_4_0 and
                        // 1.4.3 or later give Im_1_4_3.
                        if (3 > patch) {
                            return ImpalaJDBCServerVersion.Im_1_4_0;
                        } else if (3 <= patch) {
                            return ImpalaJDBCServerVersion.Im_1_4_3;
                        }
                    } else {
                        // Any other minor version maps to 1.4.3
                        return ImpalaJDBCServerVersion.Im_1_4_3;
                    }
                } else if (2 == major) {
                    // Only 2.0 looks at the patch: 2.0.0 gives Im_2_0_0 and any higher patch gives
                    // Im_2_0_1.
                    if (0 == minor) {
                        if (0 == patch) {
                            return ImpalaJDBCServerVersion.Im_2_0_0;
                        } else if (1 <= patch) {
                            return ImpalaJDBCServerVersion.Im_2_0_1;
                        }
                    } else {
                        // Minors 1 to 11 map exactly and ignore the patch, so 2.6.3 gives
                        // Im_2_6_0.
                        if (1 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_1_0;
                        }
                        if (2 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_2_0;
                        }
                        if (3 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_3_0;
                        }
                        if (4 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_4_0;
                        }
                        if (5 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_5_0;
                        }
                        if (6 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_6_0;
                        }
                        if (7 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_7_0;
                        }
                        if (8 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_8_0;
                        }
                        if (9 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_9_0;
                        }
                        if (10 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_10_0;
                        }
                        if (11 == minor) {
                            return ImpalaJDBCServerVersion.Im_2_11_0;
                        }
                        // Any other minor, including 12 and above and negative values, gives
                        // Im_2_12_0.
                        return ImpalaJDBCServerVersion.Im_2_12_0;
                    }
                } else if (3 == major) {
                    // The split at minor 3 covers every value, so 3.0 to 3.2 give Im_3_0_0 and 3.3
                    // or later give Im_3_3_0.
                    if (3 > minor) {
                        return ImpalaJDBCServerVersion.Im_3_0_0;
                    } else if (3 <= minor) {
                        return ImpalaJDBCServerVersion.Im_3_3_0;
                    }
                } else if (3 < major) {
                    // Majors above 3 follow getHighestServerVersion, so they track whichever
                    // constant is declared last.
                    return getHighestServerVersion();
                }
            }
        } catch (Exception e) {

            // Any exception from the parsing above, such as NumberFormatException for a
            // non-numeric or out-of-range segment or NullPointerException for a null string, ends
            // here with the highest version.
            ImpalaJDBCServerVersion highVer = (ImpalaJDBCServerVersion) getHighestServerVersion();

            // The warning is skipped when no logger is given; the returned version is the same
            // either way.
            if (null != logger) {
                LogUtilities.logWarning(
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.CONN_SERVER_VERSION_SET_HIGHEST_ERR.name(),
                                new String[] { highVer.name(), e.getMessage() }),
                        logger);
            }
            return highVer;
        }

        // Reached when no branch returned: a major below 1, no segments at all, or a negative
        // patch under 1.2, 1.3 or 2.0.
        return ImpalaJDBCServerVersion.Im_1_0_1;
    }

    @Override
    public boolean reportsTypeChar(HiveJDBCSettings settings) {
        // CHAR and VARCHAR are reported, supported and given lengths from Im_2_0_0 on; these
        // methods and supportsCharLength share that threshold.
        return greaterThanOrEqualTo(settings.m_serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public boolean reportsTypeVarchar(HiveJDBCSettings settings) {
        return greaterThanOrEqualTo(settings.m_serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings) {
        // Only the HTTP transport looks further: an explicitly requested SASL_KERBEROS is kept,
        // otherwise a set user name picks UIDPWD and a null one picks NOAUTH. For example, HTTP
        // with a user name and no Kerberos request gives UIDPWD. Any other transport gives NOAUTH,
        // even when a user name or Kerberos was set.
        if (TransportMode.HTTP == settings.m_transportMode) {
            if (AuthMech.SASL_KERBEROS == settings.m_authMech) {
                return AuthMech.SASL_KERBEROS;
            } else if (null != settings.m_username) {
                return AuthMech.UIDPWD;
            } else {
                return AuthMech.NOAUTH;
            }
        } else {
            return AuthMech.NOAUTH;
        }
    }

    /**
     * Complex types in results are reported unsupported for every version, independently of
     * supportsNestedDataTypes.
     */
    @Override
    public boolean supportsComplexTypesInResults() {
        return false;
    }

    @Override
    public boolean supportsDescribeTable(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsV3Protocol(IServerVersion serverVersion) {
        // Protocol V3 is reported unsupported for every version, while V6 and V8 depend on the
        // version below.
        return false;
    }

    @Override
    public boolean supportsV6Protocol(IServerVersion serverVersion) {
        // Protocol V6 requires Impala 2.0.0 or later
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public boolean supportsV8Protocol(IServerVersion serverVersion) {
        // Protocol V8 requires Impala 2.8.0 or later
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_2_8_0);
    }

    @Override
    public boolean supportsAsynchronousOperations(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsCharLength(IServerVersion serverVersion) {
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public boolean supportsGetColumnsAPINullability(IServerVersion serverVersion) {
        return false;
    }

    @Override
    public boolean supportsVarcharLength(IServerVersion serverVersion) {
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public boolean supportsDecimalPrecisionAndScale(IServerVersion serverVersion) {
        // Shares the Im_1_4_0 threshold with supportsTypeDecimal.
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_1_4_0);
    }

    @Override
    public boolean supportsTypeBinary(IServerVersion serverVersion) {
        return false;
    }

    @Override
    public boolean supportsTypeChar(HiveJDBCSettings settings) {
        return greaterThanOrEqualTo(settings.m_serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public boolean supportsTypeDate(IServerVersion serverVersion) {
        // DATE needs Im_3_3_0, so an Im_3_0_0 connection reports no DATE support.
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_3_3_0);
    }

    @Override
    public boolean supportsTypeDecimal(IServerVersion serverVersion) {
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_1_4_0);
    }

    @Override
    public boolean supportSTypeReal(IServerVersion serverVersion) {
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_1_2_4);
    }

    @Override
    public boolean supportsTypeTimestamp(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsTypeVarchar(HiveJDBCSettings settings) {
        return greaterThanOrEqualTo(settings.m_serverVersion, ImpalaJDBCServerVersion.Im_2_0_0);
    }

    @Override
    public boolean supportsNestedDataTypes(IServerVersion serverVersion) {
        return greaterThanOrEqualTo(serverVersion, ImpalaJDBCServerVersion.Im_2_3_0);
    }

    @Override
    public boolean supportsUnionDataTypes(IServerVersion serverVersion) {
        return false;
    }

    @Override
    public boolean supportsDMLstatement(IServerVersion serverVersion) {
        return false;
    }

    @Override
    public boolean hqlSupportsDefaultOrderBy(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean hqlSupportsDefaultOuterJoin(IServerVersion serverVersion) {
        return false;
    }

    @Override
    public String supportsBackTickedAliases(IServerVersion serverVersion, String colAlias) {
        // Wraps the alias in backticks for every version and leaves its contents unchanged; for
        // example, total becomes `total`.
        return "`" + colAlias + "`";
    }

    @Override
    public boolean supportI16BufferForSmallInt(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportPushdownCatalogFilter(IServerVersion serverVersion) {
        // Only 1.0.1 through 1.2.4 return false. The later cases fall into default, which also
        // gives true for AUTO and for any constant added later.
        ImpalaJDBCServerVersion serverVerSet = (ImpalaJDBCServerVersion) serverVersion;
        switch (serverVerSet) {
            case Im_1_0_1:
            case Im_1_1_1:
            case Im_1_2_0:
            case Im_1_2_1:
            case Im_1_2_2:
            case Im_1_2_3:
            case Im_1_2_4: return false;
            case Im_1_3_0:
            case Im_1_3_1:
            case Im_1_4_0:
            case Im_1_4_3:
            case Im_2_0_0:
            case Im_2_0_1:
            case Im_2_1_0:
            case Im_2_2_0:
            case Im_2_3_0:
            case Im_2_4_0:
            case Im_2_5_0:
            case Im_2_6_0:
            case Im_2_7_0:
            case Im_2_8_0:
            case Im_2_9_0:
            case Im_2_10_0:
            case Im_2_11_0:
            case Im_2_12_0:
            case Im_3_0_0:
            case Im_3_3_0:
            default: return true;
        }
    }

    @Override
    public boolean supportsAliasingInScalarFun(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsGetColumnsAPI(IServerVersion serverVersion) {
        return false;
    }

    @Override
    public boolean supportsQueryCommentHints(IServerVersion serverVersion) {
        // False for every 1.x version; AUTO and 2.0.0 onward fall to default and get true.
        ImpalaJDBCServerVersion serverVerSet = (ImpalaJDBCServerVersion) serverVersion;
        switch (serverVerSet) {
            case Im_1_0_1:
            case Im_1_1_1:
            case Im_1_2_0:
            case Im_1_2_1:
            case Im_1_2_2:
            case Im_1_2_3:
            case Im_1_2_4:
            case Im_1_3_0:
            case Im_1_3_1:
            case Im_1_4_0:
            case Im_1_4_3: return false;
            default: return true;
        }
    }

    @Override
    public boolean isDisableLimitZeroForSimpleQuery() {
        return true;
    }

    @Override
    public boolean hasIssueWithNullTypeMetadata(IServerVersion serverVersion) {
        // True for 1.0.1 through 1.3.0; AUTO and 1.3.1 onward report no issue.
        ImpalaJDBCServerVersion serverVerSet = (ImpalaJDBCServerVersion) serverVersion;
        switch (serverVerSet) {
            case Im_1_0_1:
            case Im_1_1_1:
            case Im_1_2_0:
            case Im_1_2_1:
            case Im_1_2_2:
            case Im_1_2_3:
            case Im_1_2_4:
            case Im_1_3_0: return true;
            default: return false;
        }
    }

    @Override
    public boolean hasIssueWithNullTypeData(IServerVersion serverVersion) {
        // Only the two 2.0 versions are flagged, not AUTO.
        ImpalaJDBCServerVersion serverVerSet = (ImpalaJDBCServerVersion) serverVersion;
        switch (serverVerSet) {
            case Im_2_0_0:
            case Im_2_0_1: return true;
            default: return false;
        }
    }

    @Override
    public boolean supportsGetSchemasAPI(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsGetTablesAPI(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean needsColumnTypeCastForInsert(IServerVersion serverVersion) {
        // Tied to supportsCharLength, so a change to that threshold also changes when inserts cast
        // column types, currently from Im_2_0_0.
        return supportsCharLength(serverVersion);
    }

    @Override
    public boolean needsInsertOptimization(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean preservesAliasCase(HiveJDBCSettings settings) {
        // True only for PRESERVE_CASE; any other setting, including null, gives false.
        if (HiveJDBCCasePreservingAlias.PRESERVE_CASE == settings.m_columnNameAliaseCase) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean supportsTimeOnlyTimestamp(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsDateOnlyTimestamp(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsNewLineCharacter(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsLeftFunction(IServerVersion serverVer) {
        // LEFT, MONTHNAME, QUARTER, RIGHT and WEEK all share the Im_2_12_0 threshold.
        return greaterThanOrEqualTo(serverVer, ImpalaJDBCServerVersion.Im_2_12_0);
    }

    @Override
    public boolean supportsMonthNameFunction(IServerVersion serverVer) {
        return greaterThanOrEqualTo(serverVer, ImpalaJDBCServerVersion.Im_2_12_0);
    }

    @Override
    public boolean supportsQuarterFunction(IServerVersion serverVer) {
        return greaterThanOrEqualTo(serverVer, ImpalaJDBCServerVersion.Im_2_12_0);
    }

    @Override
    public boolean supportsRightFunction(IServerVersion serverVer) {
        return greaterThanOrEqualTo(serverVer, ImpalaJDBCServerVersion.Im_2_12_0);
    }

    @Override
    public boolean supportsWeekFunction(IServerVersion serverVer) {
        return greaterThanOrEqualTo(serverVer, ImpalaJDBCServerVersion.Im_2_12_0);
    }

    @Override
    public boolean supportsAuthMech(AuthMech uath) {
        // Every mechanism except OAUTH_CLIENT_CREDENTIALS is accepted; a null mechanism throws
        // NullPointerException at the switch.
        switch (uath) {
            case OAUTH_CLIENT_CREDENTIALS: return false;
            default: return true;
        }
    }

    @Override
    public boolean sendUidViaOpenSessionReq(AuthMech authMech) {
        // Only NOAUTH sends the user id through the open-session request; every other mechanism
        // gets false.
        if (AuthMech.NOAUTH == authMech) {
            return true;
        }
        return false;
    }

    @Override
    public boolean supportsHttp(AuthMech authMech) {
        // The seven listed mechanisms get true and any other constant gets false.
        // OAUTH_CLIENT_CREDENTIALS is accepted here even though supportsAuthMech rejects it.
        switch (authMech) {
            case OAUTH_CLIENT_CREDENTIALS:
            case NOAUTH:
            case UIDPWD:
            case SASL_KERBEROS:
                return true;
            case SAML_2_0:
            case JWT:
            case OAUTH_2:
                return true;
            default: return false;
        }
    }

    @Override
    public boolean supportsDMLResults() {
        return true;
    }

    @Override
    public boolean supportsGetPrimaryForeignKeyAPI(HiveJDBCSettings settings) {
        // Impala does not support PK, FK
        return false;
    }

}
