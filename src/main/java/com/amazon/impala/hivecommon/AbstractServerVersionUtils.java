/*
 * Supplies default answers for IServerVersionUtils plus a numeric version comparison that
 * subclasses can reuse. Versions are compared by turning each name() into a major/minor/patch int
 * array and checking the three parts in order. isSupportedProtocol compares against
 * getHighestClientProtocol, so a subclass that raises that ceiling also widens the set of accepted
 * protocols. Each supports* check here returns false except supportsGetTablesAPIComments, which
 * returns true.
 */
package com.amazon.impala.hivecommon;

import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;

public abstract class AbstractServerVersionUtils implements IServerVersionUtils {

    /**
     * Positions of major, minor and patch inside the int array built by parseServerVersionParts.
     */
    static int MAJOR_ARR_IDX = 0;
    static int MINOR_ARR_IDX = 1;
    static int PATCH_ARR_IDX = 2;

    /**
     * Positions of the same parts in the name split on underscores; they start at 1 because token
     * 0 is never read.
     */
    static int MAJOR_VERSION_IDX = 1;
    static int MINOR_VERSION_IDX = 2;
    static int PATCH_VERSION_IDX = 3;

    @Override
    public TProtocolVersion getHighestClientProtocol() {
        return TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6;
    }

    @Override
    public String getDriverNamePrefix() {
        return null;
    }

    /**
     * True when version is at or above toVersion, tested by major, then minor, then patch; {6,1,3}
     * against {6,1,0} fails the first two tests but passes the patch test, while {5,9,9} against
     * {6,0,0} fails all three.
     */
    public boolean greaterThanOrEqualTo(IServerVersion version, IServerVersion toVersion) {
        int[] fromVerParts = this.parseServerVersionParts(version);
        int[] toVerParts = this.parseServerVersionParts(toVersion);

        boolean greaterThanFive = fromVerParts[MAJOR_ARR_IDX] > toVerParts[MAJOR_ARR_IDX];
        boolean greaterThanDotX = fromVerParts[MAJOR_ARR_IDX] == toVerParts[MAJOR_ARR_IDX]
                && fromVerParts[MINOR_ARR_IDX] > toVerParts[MINOR_ARR_IDX];
        boolean greaterThanDotDotX = fromVerParts[MAJOR_ARR_IDX] == toVerParts[MAJOR_ARR_IDX]
                && fromVerParts[MINOR_ARR_IDX] == toVerParts[MINOR_ARR_IDX]
                && fromVerParts[PATCH_ARR_IDX] >= toVerParts[PATCH_ARR_IDX];

        return greaterThanFive || greaterThanDotX || greaterThanDotDotX;
    }

    @Override
    public boolean isSupportedProtocol(TProtocolVersion protocol) {
        // A protocol that sorts at or below the ceiling counts as supported, so older protocols
        // pass and newer ones fail.
        return (protocol.compareTo(this.getHighestClientProtocol()) <= 0);
    }

    /**
     * Reads tokens 1 to 3 of the underscore-split name as major, minor and patch; X_6_1_3 gives
     * {6,1,3}, X_6 gives {6,0,0}, and AUTO stays {0,0,0}. A non-numeric token throws
     * NumberFormatException.
     */
    private int[] parseServerVersionParts(IServerVersion ver) {
        int[] verParts = new int[3];

        String fromVer = ver.name();

        if (!fromVer.equals("AUTO")) {
            String[] versionCoords = fromVer.split("_");
            if (versionCoords.length > MAJOR_VERSION_IDX) {
                verParts[MAJOR_ARR_IDX] = new Integer(versionCoords[MAJOR_VERSION_IDX]);
            }

            if (versionCoords.length > MINOR_VERSION_IDX) {
                verParts[MINOR_ARR_IDX] = new Integer(versionCoords[MINOR_VERSION_IDX]);
            }

            if (versionCoords.length > PATCH_VERSION_IDX) {
                verParts[PATCH_ARR_IDX] = new Integer(versionCoords[PATCH_VERSION_IDX]);
            }
        }

        return verParts;
    }

    @Override
    public IServerVersion parseServerVersion(String version) {
        // Delegates to the two-argument overload, passing null as its second argument.
        return parseServerVersion(version, null);
    }

    @Override
    public boolean shouldMapUnknownTypeToVarchar(HiveJDBCSettings hiveJDBCSettings) {
        return false;
    }

    @Override
    public boolean supportsDMLResults() {
        return false;
    }

    @Override
    public boolean supportsGetTablesAPIComments(IServerVersion version) {
        return true;
    }

    @Override
    public boolean supportsLeftFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsMonthNameFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsQuarterFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsRightFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsWeekFunction(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsUnsetClientProtocol() {
        return false;
    }

    @Override
    public boolean supportsQualifiedTypeNames(IServerVersion version) {
        return false;
    }

    @Override
    public boolean supportsAsyncModeForMetadataOperation(HiveJDBCSettings hiveJDBCSettings) {
        return false;
    }

    @Override
    public boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings hiveJDBCSettings) {
        return false;
    }

    @Override
    public boolean supportsTypeVariant(HiveJDBCSettings hiveJDBCSettings) {
        return false;
    }

    @Override
    public boolean supportsTypeVoid(HiveJDBCSettings hiveJDBCSettings) {
        return false;
    }

    @Override
    public boolean supportsTypeTimeStamp_NTZ(HiveJDBCSettings hiveJDBCSettings) {
        return false;
    }
}
