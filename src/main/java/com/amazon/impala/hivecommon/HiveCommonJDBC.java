package com.amazon.impala.hivecommon;

public class HiveCommonJDBC {

    // Hive specific constants
    public static final String HIVE_SCHEMA = "HiveSchema";
    public static final String HIVE_DEFAULT_SCHEMA = "default";
    public static final int HIVE_ERROR = 101;
    public static final short VARCHAR_MAX_COLUMN_SIZE = 32767;
    public static final short VARCHAR_DEFAULT_COLUMN_SIZE = 255;
    public static final String SASL_ANONYMOUS = "anonymous";
    public static final String HIVE_SERVER2_TYPE_VALUE = "2";

    public static final String CATALOG_SCHEMA_SWITCH_DEFAULT = "1";

    // Error code when table does not exist
    public static final int AESTATEMENT_TABLE_NOT_FOUND_ERROR_CODE = 12010;

    // Error code when column is not found
    public static final int AESTATEMENT_COLUMN_NOT_FOUND_ERROR_CODE = 12000;

    //SQL General error state
    public static final String SQL_GENERAL_ERROR_STATE = "HY000";

    public static final String FQDN_HOST_PLACEHOLDER = "_HOST";

    public static final int DEFAULT_TABLE_NAME_COL_INDEX = 0;
    public static final int DEFAULT_ISTEMPORARY_COL_INDEX = 1;
    public static final int SPARK210_TABLE_NAME_COL_INDEX = 1;
    public static final int SPARK210_ISTEMPORARY_COL_INDEX = 2;

    // Default fetch end wait time.
    public static final long DEFAULT_FETCH_END_WAIT_TIME = 5;

    // The default decimal scale if none is provided from the server.
    public static final short DEFAULT_DECIMAL_SCALE = 10;

    //Following are non ssp driver and url property value
    public static final String NON_SSP_DRIVER = "driver";
    public static final String NON_SSP_URL = "url";

    //AOSS default socket timeout
    public static final int AOSS_DEFAULT_SOCKET_TIMEOUT = 30000;

    // Insert syntax keywords
    public static final String INSERT_SYNTAX = "INSERT";
    public static final String UPSERT_SYNTAX = "UPSERT";

    // Prefix marking a property as a custom HTTP header
    public static final String CUSTOM_HTTP_HEADER_PREFIX = "http.header.";
    public static final int DEFAULT_BINARY_COLUMN_SIZE = 32767;

    // Common no timeout value
    public static final int HIVE_COMMON_NO_TIMEOUT = 0;

    public static final String IMPALA_SERVER_NAME = "Impala";

    public static final String SQL_COMMUNICATION_LINK_FAILURE = "08S01";

    // Error message for invalid session id
    public static final String INVALID_SESSION_ID_ERROR = "Invalid session id";

    // API calls
    public static final String EXECUTE_STATEMENT_API_CALL = "ExecuteStatement";
    public static final String GET_SCHEMAS_API_CALL = "GetSchemas";
    public static final String GET_TABLES_API_CALL = "GetTables";
    public static final String GET_COLUMNS_API_CALL = "GetColumns";
    public static final String GET_FUNCTIONS_API_CALL = "GetFunctions";

}
