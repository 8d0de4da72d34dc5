package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.impl.DSIDriverSingleton;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.amazon.impala.hivecommon.dataengine.metadata.MetadataUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.exceptions.TETokenExpirationException;
import com.amazon.impala.hivecommon.utils.HeartBeatThread;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifierValue;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifiers;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("Duplicates")
public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer>
    implements IHiveHS2BufferFactory {

    private boolean m_enableDirectResults = false;
    private boolean m_enableArrow = false;
    public HiveJDBCSettings m_settings;
    protected ILogger m_logger;
    private HeartBeatThread m_heartBeatThread;

    private static final Pattern SHARK_HIVE_VERSION =
      Pattern.compile("(.*)-shark-(.*)");

    private static final Map<String, String> HIVE_SPARK_VERSION_MAP;

    /**
     * Construct the fullColumnTypeName.
     * For some specific types, we include precision/scale information
     * For complex types, we only return ARRAY/MAP/STRUCT
     * @param colType TTypeEntry
     * @return String fullColumnTypeName
     */
    private String fullColumnTypeNameBuilder(TTypeEntry colType) {
        TTypeQualifiers typeQualifiers =
          colType.getPrimitiveEntry().getTypeQualifiers();
        TTypeId colTypeId = colType.getPrimitiveEntry().getType();
        // For CHAR Type
        if (m_settings.m_platformVersionUtils.supportsCharLength(
            m_settings.m_serverVersion)
            && colTypeId.name().equalsIgnoreCase("CHAR_TYPE")
            && null != typeQualifiers) {
            int maxLength = typeQualifiers.getQualifiers().
                get("characterMaximumLength").getI32Value();
            return "CHAR(" + maxLength + ")";
        }
        // For VARCHAR Type
        else if (
            m_settings.m_platformVersionUtils.supportsVarcharLength(
                m_settings.m_serverVersion)
            && colTypeId.name().equalsIgnoreCase("VARCHAR_TYPE")
            && null != typeQualifiers) {
            int maxLength = typeQualifiers.getQualifiers().
                get("characterMaximumLength").getI32Value();
            return "VARCHAR(" + maxLength + ")";
        }
        // For DECIMAL Type
        else if (
            m_settings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(
                m_settings.m_serverVersion)
            && colTypeId.name().equalsIgnoreCase("DECIMAL_TYPE")
            && null != typeQualifiers) {
            int precision = typeQualifiers.getQualifiers().get("precision")
                .getI32Value();
            int scale = typeQualifiers.getQualifiers().get("scale")
                .getI32Value();
            return "DECIMAL(" + precision + ", " + scale + ")";
        }
        else if (
            m_settings.m_platformVersionUtils.supportsNestedDataTypes(
                m_settings.m_serverVersion)) {
            // For simple Array, Map, Struct Type
            if (colTypeId.name().equalsIgnoreCase("ARRAY_TYPE")) {
                return "ARRAY";
            } else if (colTypeId.name().equalsIgnoreCase("STRUCT_TYPE")) {
                return "STRUCT";
            } else if (colTypeId.name().equalsIgnoreCase("MAP_TYPE")) {
                return "MAP";
            }
        }
        // Union Data Type
        if (
            m_settings.m_platformVersionUtils.supportsUnionDataTypes(
                m_settings.m_serverVersion)
                && colTypeId.name().equalsIgnoreCase("UNION_TYPE")) {
            return "UNION";
        }
        return "null";
    }

    /**
     * timeoutCheck runs a check whether or not the query has been cancelled
     * for any reason.
     *
     * @param contextArg
     *            The context of the function that the check is being run in.
     */
    private void timeoutCheck(/*in*/ final HiveOperationContext contextArg)
        throws ErrorException {

        if ((0 != contextArg.m_timeoutVal)
            && ((System.currentTimeMillis() -
            contextArg.m_startTime) >= contextArg.m_timeoutVal)) {
            contextArg.m_isManualCanceled.set(true);
            cancelOperation(contextArg);
            // throw time out exception
            throw HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(
                    HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(),
                    new String[] {CoreUtils.redactQuery(contextArg.m_operation,
                            m_settings)}, ExceptionType.TIME_OUT);
        }
    }

    /**
     * Regroups the Impala server version so that only its first two
     * '-'-separated parts are kept, with the numeric part first, and stores it
     * in m_strServerVersion.
     */
    private void regroupImpalaServerVersion() {
        String[] sLastVersionPart =
            m_settings.m_strServerVersion.split("-");
        if (1 < sLastVersionPart.length) {
            try {
                Integer.parseInt(sLastVersionPart[0].substring(0, 1));
                m_settings.m_strServerVersion = sLastVersionPart[0] + "-"
                    + sLastVersionPart[1];
            } catch (NumberFormatException ex) {
                m_settings.m_strServerVersion = sLastVersionPart[1] + "-"
                    + sLastVersionPart[0];
            }
        }
    }

    private ArrayList<String> getQualifiedTypeNames(
        /*in*/ final String catalogArg,
        /*in*/ final String tableArg,
        /*in*/ final HiveJDBCStatement statementArg) throws ErrorException {
        String schemaVal = "";
        ArrayList<String> qualifiedTypeNames = new ArrayList<String>();
        if (m_settings.m_enableIsQualifierTypeReturnedTesting) {
            // Simulate error
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.TYPE_QUALIFIER_SIZE_ERROR.name(),
                "Qualified Type Names Error");
        }

        try {
            if (null == catalogArg || catalogArg.equals("")) {
                schemaVal = quoteIdentifier(getCurrentSchema()) + ".";
            } else {
                schemaVal = quoteIdentifier(catalogArg) + ".";
            }
            HiveExecutionContext tableQualifierContext = executeStatement(
                "DESCRIBE " + schemaVal + quoteIdentifier(tableArg), null, statementArg);
            RowsetBuffer<HiveServer2BaseBuffer> qualifierRowset = makeRowsetBuffer(
                tableQualifierContext);
            do {
                fetchNRows(tableQualifierContext, qualifierRowset,
                    m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(qualifierRowset);
                HiveServer2BaseBuffer currentBuffer =
                    (HiveServer2BaseBuffer)qualifierRowset.m_buffer;
                int iRowCount = currentBuffer.getNumRowsInBuffer();
                List<String> columnTypeList = currentBuffer.
                    getStringColumn(1); // column_type_name is present on index 1
                for (int j = 0; j < iRowCount; j++) {
                    String columnTypeVal = columnTypeList.get(j);
                    if (null == columnTypeVal) {
                        break;
                    }
                    qualifiedTypeNames.add(
                        columnTypeVal.toUpperCase().trim());
                }
            } while (tableQualifierContext.m_serverHasMoreRows);
            closeOperation(tableQualifierContext);
        } catch (Exception ex) {
            // if it is a communication link failure:
            if (MetadataUtils.checkForCommunicationLinkFailure(ex)) {
                throw (ErrorException)ex;
            }
            postGeneralWarning(ex);
            HiveJDBCExceptionUtils.logException(ex, m_logger);
            return new ArrayList<String>();
        }
        return qualifiedTypeNames;
    }

    /**
     * Returns a list of columns for a specific table. This uses the
     * "Describe TableName" query to get the information and returns an array of
     * HiveCommonColumnMetadata based on the information.
     *
     * <p>
     * <bold>Note:</bold> Errors other than communication link failures are
     * logged and posted as warnings here, and an empty list is returned.
     * </p>
     * @param catalogArg
     *            The name of the catalog containing the table for which
     *            columns will be retrieved.
     * @param schemaArg
     *            The name of the schema containing the table for which columns
     *            will be retrieved.
     * @param tableArg
     *            The name of the table for which columns will be retrieved.
     * @param statementArg
     *            The statement to be used to execute commands to the server.
     * @return An array of ColumnMetadata containing the information.
     * @throws ErrorException
     *             If a communication link failure occurs.
     */
    private ArrayList<HiveCommonColumnMetadata> getColumnsWithDescribeQuery(
        /* in */final String catalogArg,
        /* in */final String schemaArg,
        /* in */final String tableArg,
        /* in */final HiveJDBCStatement statementArg
    ) throws ErrorException {

        LogUtilities.logFunctionEntrance(m_logger);
        ArrayList<HiveCommonColumnMetadata> columnInfoList = new ArrayList<>();
        StringBuilder describeQ = new StringBuilder();
        try {
            if (tableArg.contains("\\")) {
                // a backslash in the table name is not supported by DESCRIBE
                return new ArrayList<>();
            }
            boolean useSchema =
                !(null == schemaArg || schemaArg.equals(""));
            String tableTxt = quoteIdentifier(useSchema ? schemaArg : getCurrentSchema())
                + "." + quoteIdentifier(tableArg);
            describeQ.append("DESCRIBE ").append(tableTxt);
            HiveExecutionContext describeTableContext = executeStatement(describeQ.toString(), null,
                statementArg);
            if (describeTableContext == null) {
                // No context for the DESCRIBE query, so an empty list is returned.
                return new ArrayList<>();
            }

            if (m_enableArrow){
                // in case of arrow result, get the result set metadata to set up appropriate settings.
                getResultSetMetadataInternal(describeTableContext);
            }

            RowsetBuffer<HiveServer2BaseBuffer> describeTableRowset = makeRowsetBuffer(
                describeTableContext);
            HiveServer2BaseBuffer currentBuffer;
            do {
                fetchNRows(describeTableContext, describeTableRowset,
                    m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(describeTableRowset);
                currentBuffer = describeTableRowset.m_buffer;
                List<String> colNameList = currentBuffer.getStringColumn(0);
                List<String> typeNameList = currentBuffer.getStringColumn(1);
                List<String> commentList = currentBuffer.getStringColumn(2);

                for (int j = 0; j < colNameList.size(); j++) {
                    String typeName = typeNameList.get(j);
                    if (null == typeName || 0 == typeName.length()) {
                        describeTableRowset.m_bufferHasMoreRows = false;
                        break;
                    }
                    typeName = typeName.toUpperCase();
                    // 2: column metadata obtained from a DESCRIBE query
                    short sqlDataType = DataTypeUtilities.mapHiveTypeNameToSqltype(
                        typeName, 2, m_settings);
                    HiveCommonColumnMetadata currentColumn = DataTypeUtilities
                        .createColumn(catalogArg,
                            schemaArg,
                            tableArg,
                            colNameList.get(j),
                            commentList.get(j),
                            sqlDataType,
                            typeName,
                            2,
                            Nullable.NULLABLE.getIntValue(), m_settings
                        );
                    columnInfoList.add(currentColumn);
                }
            } while (describeTableContext.m_serverHasMoreRows);
            closeOperation(describeTableContext);
        } catch (Exception ex) {
            // if it is a communication link failure:
            if (MetadataUtils.checkForCommunicationLinkFailure(ex)) {
                throw (ErrorException)ex;
            }
            postGeneralWarning(ex);
            HiveJDBCExceptionUtils.logException(ex, m_logger);
            return new ArrayList<HiveCommonColumnMetadata>();
        }
        return columnInfoList;
    }

    /**
     * Wraps an identifier in backticks, doubling any backticks it contains.
     *
     * @param identifier the identifier to quote
     * @return the quoted identifier
     */
    private static String quoteIdentifier(final String identifier) {
        return "`" + String.valueOf(identifier).replace("`", "``") + "`";
    }

    /**
     * Returns the heart beat thread to keep the current connection alive.
     *
     * @return instance of {@link HeartBeatThread}.
     */
    private synchronized HeartBeatThread getHeartBeatThread() {
        if (null == m_heartBeatThread) {
            m_heartBeatThread = new HeartBeatThread(this,
                m_settings.m_heartBeatInterval, m_logger);
        }
        return m_heartBeatThread;
    }

    /**
     * Handles a TTransportException thrown while talking to the server.
     * The connection is then in an invalid state, so this function stops the
     * heartbeat, marks the connection as not alive, and returns an exception
     * explaining what happened.
     * @param ex the exception that the function will process
     * @param apiCall the name of the call during which the exception occurred
     * @return ErrorException.
     */
    protected ErrorException handleTTransportException(TTransportException ex, String apiCall){
        if (null != m_heartBeatThread) {
            try {
                m_heartBeatThread.stop();
            } catch (ErrorException e) {
                HiveJDBCExceptionUtils.logException(e, m_logger);
            }
        }
        LogUtilities.logError(ex, m_logger);
        m_settings.m_isConnAlive = false;

        // add the name of the action where the exception occurred to the exception message
        String apiCallWithExtraSpace = "";
        if(m_settings.m_addApiCallToTTransportExceptionMessage && !apiCall.equals("")){
            apiCallWithExtraSpace = (null != ex.getMessage() && ex.getMessage().endsWith(".")) ? " "+apiCall: ". "+apiCall;
        }


        ErrorException ret;
        if (ex instanceof TETokenExpirationException){
            ret = new ErrorException(
                "08006",
                105,
                CommonJDBCMessageKey.CONN_OAUTH_TOKEN_EXP.name(),
                new String[]{(null != ex.getMessage() ? ex.getMessage() : "Unknown") + apiCallWithExtraSpace});
        }
        else{
            ret = new ErrorException(
                DiagState.DIAG_COMM_LINK_FAILURE,
                101,
                HiveJDBCMessageKey.COMM_LINK_FAILURE.name(),
                new String[]{(null != ex.getMessage() ? ex.getMessage() : "Unknown") + apiCallWithExtraSpace});

            ret.loadMessage(
                DSIDriverSingleton.getInstance().getMessageSource(),
                DSIDriverSingleton.getInstance().getLocale());
        }
        ret.initCause(ex);
        return ret;
    }


    /**
     * Set specific settings for Livy server.
     * @return void
     */
    private void setLivySettings() throws ErrorException{

        LogUtilities.logFunctionEntrance(m_logger);
        m_settings.m_isSparkLivyServer =
            m_settings.m_dbmsName.contains("Livy JDBC");


        if(m_settings.m_isSparkLivyServer){
            if(!m_settings.m_serverVersionSetByUser){
                try {
                    m_settings.m_strServerVersion = getServerVersionViaVersionQuery();
                    setSparkServerVersion();
                } catch (Exception e) {
                    ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.
                        createGeneralException(
                            HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_VIA_QUERY_ERROR.name(),
                            new String[]{"2.4.0",e.getMessage()});
                    ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                    LogUtilities.logWarning(ex.getMessage(), m_logger);
                    //set the default version
                    m_settings.m_strServerVersion = "2.4.0";
                    m_settings.m_serverVersion =
                        m_settings.m_platformVersionUtils.parseServerVersion(m_settings.m_strServerVersion, m_logger);
                }
            }
            else{
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.
                    createGeneralException(
                        HiveJDBCMessageKey.USER_SERVER_VERSION_DISABLE_VERSION_QUERY.name(),
                        m_settings.m_strServerVersion);
                ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(ex.getMessage(), m_logger);
            }
        }
    }

    /**
     * If enableMultiCatalog was requested by the user, check if server actually agrees
     * to this.
     * Throw an error if multi-catalog was not requested but the server enables it
     * in the response to the open session call.
     * Also set the settings tailored for multi-catalog support.
     * @return void
     */
    private void setMultiCatalogSettings() throws ErrorException {

        LogUtilities.logFunctionEntrance(m_logger);
        boolean canUseMultiCatalog =
            m_settings.m_openSessionResp.isSetCanUseMultipleCatalogs() &&
            m_settings.m_openSessionResp.isCanUseMultipleCatalogs();

        // if user asked to disabled multi-catalog, but it is enabled on the server side
        if (
            !m_settings.m_requestEnableMultiCatalog &&
            false != canUseMultiCatalog
        ) {
            // throw exception, not allowed to bypass
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SERVER_IGNORE_DISABLE_MULTICATALOG.name());
        }
        m_settings.m_enableMultiCatalog = canUseMultiCatalog;

        if (false != m_settings.m_enableMultiCatalog) {
            // turn-on multicatalog-related "other-related" settings
            m_settings.m_executeSetQueryOnSetCatalogCall = true;
            m_settings.m_acceptEmptyStringAsCatalog = true;
            m_settings.m_convertSyntheticCatalogToNullForCatalogFunc = true;
            m_settings.m_trackCatalogFromQueries = true;
            m_settings.m_convertSyntheticCatalogToCurrCatalogForQuery = true;
        }
    }


    /**
     * Set settings that are based on the configured protocol version
     * @return void
     */
    private void setProtocolSpecificSettings(){

        LogUtilities.logFunctionEntrance(m_logger);

        m_enableDirectResults = m_settings.m_enableDirectResults &&
            (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.
                getValue() <=
                m_settings.m_openSessionResp.
                    getServerProtocolVersion().
                    getValue()) ;

        m_settings.m_mapEmptyTableTypeToTable =
            ( (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V2.
                getValue() <=
                m_settings.m_openSessionResp.
                    getServerProtocolVersion().
                    getValue()));

        m_enableArrow = m_settings.m_enableArrow && (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <=
            m_settings.m_openSessionResp.getServerProtocolVersion().getValue());

        m_settings.m_isServerSupportsNamespace = TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4.
            getValue() <= m_settings.m_openSessionResp.getServerProtocolVersion().getValue();

        boolean isDirectResultSupported = (TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <=
            m_settings.m_openSessionResp.getServerProtocolVersion().getValue());

        // Enable applySSPWithQueries if the server protocol is older than SPARK_CLI_SERVICE_PROTOCOL_V1,
        // unless the checks are bypassed; a warning is logged either way.
        if(!isDirectResultSupported && !m_settings.m_applySSPWithQueries){
            if(!m_settings.m_bypassChecksForSSPWithQueries){
                m_settings.m_applySSPWithQueries = true;
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.DRIVER_ENABLE_SSP_WITH_QUERY_NO_CONF_OVERLAY.name(),
                    "ApplySSPWithQueries");
                ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(ex.getMessage(), m_logger);
            }
            else{
                ErrorException ex = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.BYPASS_CHECK_FOR_SSP_WITH_QUERY_NO_CONF_OVERLAY.name(),
                    "ApplySSPWithQueries");
                ex.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(ex.getMessage(), m_logger);
            }
        }
    }


    /**
     * This helper method validates if the server to which we are connected is a legit
     * spark server or not. If it is and a Spark connection was requested, the server
     * version is replaced by the Spark version; if the server type does not match the
     * requested one, an exception is thrown.
     * @return void
     * @throws ErrorException,Exception if the server type does not match.
     */
    private void setSparkServerVersion() throws ErrorException,Exception {

        boolean enableSpark = false;
        String sparkVersion = null;

        if (m_settings.m_dbmsName.contains("Spark") ||
            m_settings.m_dbmsName.contains("Livy JDBC")) {

            enableSpark = true;
            sparkVersion = m_settings.m_strServerVersion;
        }
        else if (m_settings.m_strServerVersion.contains("shark")) {
            enableSpark = true;
            Matcher m = SHARK_HIVE_VERSION.matcher(m_settings.m_strServerVersion);
            if (m.find()) {
                sparkVersion = m.group(2);
            }
        } else if (m_settings.m_dbmsName.contains("Impala")){
            // Do nothing, Impala
        }
        else{

            ArrayList<String> columnVal = runCatalogFunction("set -v", 0);
            for(int k=0;k<columnVal.size();k++) {
                if(columnVal.get(k).matches(".*[Ss][Hh][Aa][Rr][Kk][Ss][Ee][Rr][Vv][Ee][Rr].*")) {
                    enableSpark = true;
                    sparkVersion=HIVE_SPARK_VERSION_MAP.get(
                        m_settings.m_strServerVersion.substring(0,4));
                }
            }
        }
        if (enableSpark && "Spark".equals(m_settings.m_connDBType)) {
            m_settings.m_strServerVersion = sparkVersion;
            m_settings.m_serverVersion =
                m_settings.m_platformVersionUtils.parseServerVersion(m_settings.m_strServerVersion, m_logger);
        }

        if (
            (enableSpark && !"Spark".equals(m_settings.m_connDBType))
            || (!enableSpark && "Spark".equals(m_settings.m_connDBType))
        ) {
            // Throw exception if the server type doesn't match with what we connected to.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
                "Incorrect Server Type Connected To.");
        }
    }


    /**
     * Function will apply the filters (and regex patterns if appropriate) to the
     * columns and return the filter data.
     *
     * @param filtersArg
     *              - map of MetadataSourceColumnTag and filter string
     * @param lookupContextArg - LookupContext object
     * @return A string[] with the applied filters. Array entries that are
     *         null do not have a filter pattern applied.
     */
    private String[] parseFilters(
        /*in*/final Map<MetadataSourceColumnTag, String> filtersArg,
        /*in*/final ArrayList<String> lookupContextArg
        ){
        return parseFilters(filtersArg, lookupContextArg, false);
    }


    /**
     * Function will apply the filters (and regex patterns if appropriate) to the
     * columns and return the filter data.
     *
     * @param filtersArg
     *              - map of MetadataSourceColumnTag and filter string
     * @param lookupContextArg - LookupContext object
     * @param escapeWildCards - whether to escape the wildcards of the catalog filter
     *              (the other filters are always escaped)
     * @return A string[] with the applied filters. Array entries that are
     *         null do not have a filter pattern applied.
     */
    private String[] parseFilters(
        /*in*/final Map<MetadataSourceColumnTag, String> filtersArg,
        /*in*/final ArrayList<String> lookupContextArg,
        /*in*/final boolean escapeWildCards
    ){

        LogUtilities.logFunctionEntrance(m_logger);
        String[] retVal = new String[]{null, null, null, null, null};

        String catalogFilter = filtersArg.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaFilter = filtersArg.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableFilter = filtersArg.get(MetadataSourceColumnTag.TABLE_NAME);
        String columnFilter = filtersArg.get(MetadataSourceColumnTag.COLUMN_NAME);
        String procedureFilter = filtersArg.get(MetadataSourceColumnTag.PROCEDURE_NAME);

        if(escapeWildCards){
            // Escape the catalog wildcards only if the flag is passed.
            catalogFilter =
                null == catalogFilter
                    ? null
                    : MetadataUtils.EscapeWildCard(catalogFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                    '\\');
        }
        schemaFilter =
            null == schemaFilter
                ? null
                : MetadataUtils.EscapeWildCard(schemaFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');
        tableFilter =
            null == tableFilter
                ? null
                : MetadataUtils.EscapeWildCard(tableFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');
        columnFilter =
            null == columnFilter
                ? null
                : MetadataUtils.EscapeWildCard(columnFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');
        procedureFilter =
            null == procedureFilter
                ? null
                : MetadataUtils.EscapeWildCard(procedureFilter, MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS,
                '\\');

        // If lookupContext is provided, use its values for the filters that were
        // not given.
        if (null != lookupContextArg) {
            if (null == catalogFilter && lookupContextArg.size() > MetadataUtils.CATALOG_PATTERN_IDX) {
                catalogFilter = lookupContextArg.get(MetadataUtils.CATALOG_PATTERN_IDX);
            }
            if (null == schemaFilter && lookupContextArg.size() > MetadataUtils.SCHEMA_PATTERN_IDX) {
                schemaFilter = lookupContextArg.get(MetadataUtils.SCHEMA_PATTERN_IDX);
            }
            if (null == tableFilter && lookupContextArg.size() > MetadataUtils.TABLE_PATTERN_IDX) {
                tableFilter = lookupContextArg.get(MetadataUtils.TABLE_PATTERN_IDX);
            }
            if (null == columnFilter && lookupContextArg.size() > MetadataUtils.COLUMN_PATTERN_IDX) {
                columnFilter = lookupContextArg.get(MetadataUtils.COLUMN_PATTERN_IDX);
            }
            if (null == procedureFilter && lookupContextArg.size() > MetadataUtils.FUNCTION_PATTERN_IDX) {
                procedureFilter = lookupContextArg.get(MetadataUtils.FUNCTION_PATTERN_IDX);
            }
        }

        retVal[0] = catalogFilter;
        retVal[1] = schemaFilter;
        retVal[2] = tableFilter;
        retVal[3] = columnFilter;
        retVal[4] = procedureFilter;
        return retVal;
    }


    /**
     * Check if this catalog is non-current catalog.
     * @param  contextCatalog   current catalog of the current context
     * @param  originCatalog    catalog as obtained from the origin
     * @return          true if originCatalog is different from the current catalog
     */
    private boolean isNonCurrentCatalog(
        /*in*/ final String contextCatalog,
        /*in*/ final String originCatalog
    ){
        return  null != originCatalog &&
            !originCatalog.isEmpty() &&
            !contextCatalog.equalsIgnoreCase(originCatalog) ;

    }

    /**
     * Check if there is a mismatch in the catalog and our conn catalog
     * @param connCatalogArg    current catalog of the connection
     * @param catalogArg        catalog submitted as a part of method call
     * @return          true if catalogArg is neither the global temp catalog nor
     *                  an accepted empty string and differs from the connection catalog
     */
    private boolean mismatchedCatalogOrTempCatalog(
        /* in */ final String connCatalogArg,
        /* in */ final String catalogArg) {

        return
            !m_settings.m_globalTempCatalog.equalsIgnoreCase(catalogArg) &&
            !(m_settings.m_acceptEmptyStringAsCatalog && catalogArg.isEmpty()) &&
            !connCatalogArg.equalsIgnoreCase(catalogArg);
    }


    /**
     * Checks whether the given catalog differs from the platform-specific
     * catalog name.
     * @param  catalogToCheck   catalog that will be checked against the name
     * @return          true, if the name is different from the platform-specific
     *                          catalog name, otherwise false
     */
    private boolean isNonPlatformCatalog(
        /* in */ final String catalogToCheck
    ){
        return
            null != catalogToCheck &&
            !catalogToCheck.equalsIgnoreCase(m_settings.m_platformCatalog);

    }
}
