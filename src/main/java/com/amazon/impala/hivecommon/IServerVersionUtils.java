package com.amazon.impala.hivecommon;

import com.amazon.impala.jdbc.common.OAuthFlow;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.amazon.impala.support.ILogger;

/**
 * This interface allows the ability to configure version specific APIs based on
 * an enum of supported Hive server versions, A.K.A., {@link IServerVersion}
 */
public abstract interface IServerVersionUtils {

  /**
   * Checks whether the server utils object supports the server version specified
   *
   * @param serverVersion a server version
   *
   * @return true if the server version is set for all included products
   */
  boolean isServerVersionSet(IServerVersion serverVersion);

  /**
   * Retrieves the default OAuth Flow for this version of the server
   *
   * @return the OAuth Flow for this product
   */
  OAuthFlow getDefaultOAuthFlow();

  /**
  *
  * @return the highest TProtocolVersion that the connector can securely support
  */
  TProtocolVersion getHighestClientProtocol();

  /**
   * Retrieves the highest Hive server version supported
   *
   * @return the Hive version
   */
  IServerVersion getHighestServerVersion();

  /**
   * Alternative behavior for IS_TEMPORARY in GetColumns metadata result set.
   * If an ordinal is returned back, then it should be retrieved from the result
   * set for each result row to ensure both metadata are in sync.
   *
   * @return if >=0 then column ordinal IS_TEMPORARY can be retrieved from.
   * Otherwise just use SQL_NO_NULLS as column value.
   */
  int getIsTemporaryColIndex(IServerVersion serverVersion);

  /**
   * GetColumns metadata result changed, TABLE_MODEL was removed. This returns
   * the index of which the TABLE_NAME column came in.
   */
  int getTableNameColIndex(IServerVersion serverVersion);

  /**
   * Checks if the protocol version provided is supported on the server
   *
   * @return true if the protocol is supported on the server version
   */
  boolean isSupportedProtocol(TProtocolVersion protocolVersion);

  /**
   * Parses a string representation of the server version and returns a
   * {@link IServerVersion} enum that it most closely corresponds to. No logging
   * unit will be visible with this method call.
   *
   * @param versionString
   *          the version string to parse
   * @return a {@link IServerVersion} enum that it most closely corresponds to
   */
  IServerVersion parseServerVersion(String versionString);

  /**
   * Parses a string representation of the server version and returns a
   * {@link IServerVersion} enum that it most closely corresponds to with
   * logging support.
   *
   * @param serverVersion
   * @param log
   * @return a {@link IServerVersion} enum that it most closely corresponds to
   */
  IServerVersion parseServerVersion(String serverVersion, ILogger log);

  /**
   * Checks whether the server utils object supports the jdbc setting key
   *
   * @param jdbcSettings
   *
   * @return true if the server versions reports types char
   */
  boolean reportsTypeChar(HiveJDBCSettings jdbcSettings);

  /**
   * Checks whether the server utils object supports the jdbc setting key
   *
   * @param jdbcSettings
   *
   * @return true if the server versions reports types varchar
   */
  boolean reportsTypeVarchar(HiveJDBCSettings jdbcSettings);

  /**
   * Resolve the default auth mech based on the settings provided and what the
   * versions supports.
   *
   * @param settings
   *          the settings
   *
   * @return the auth mech that should be configured as the default
   */
  AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings);

  /**
   * Indicates whether an unknown type should be mapped to varchar or not.
   *
   * @return whether an unknown type should be mapped to varchar or not.
   */
  boolean shouldMapUnknownTypeToVarchar(HiveJDBCSettings settings);

  /**
   * Track whether a particular product supports complex types in the results
   *
   * @return true is complex types are supported in the results
   */
  boolean supportsComplexTypesInResults();

  /**
   * Check if the client and server support the describe table command
   *
   * @return true if the current IServerVersion supports the describe table
   * command
   */
  boolean supportsDescribeTable(IServerVersion serverVersion);

  /**
   * Checks if the server version provided supports the V3 protocol
   *
   * @return true if the server version supports the V3 protocol
   */
  boolean supportsV3Protocol(IServerVersion serverVersion);

  /**
   * Checks if the server version provided supports the V6 protocol
   *
   * @return true if the server version supports the V6 protocol
   */
  boolean supportsV6Protocol(IServerVersion serverVersion);

  /**
   * Checks if the server version provided supports the V8 protocol
   *
   * @return true if the server version supports the V8 protocol
   */
  boolean supportsV8Protocol(IServerVersion serverVersion);

  /**
   * Checks whether the server supports asynchronous metadata operations for
   * execute operations.
   *
   * @param serverVersion
   *          the server version to check
   * @return true if the server version supports asynchronous operations.
   */
  boolean supportsAsynchronousOperations(IServerVersion serverVersion);

  /**
   * Check if the client and server support char with length
   *
   * @return true if the current IServerVersion supports char with length
   */
  boolean supportsCharLength(IServerVersion serverVersion);

  /**
   * Check if all products supports reporting nullability in the GetColumns API
   *
   * @param serverVersion
   *          the server version to check
   *
   * @return true if the server version reports nullability in GetColumns API
   */
  boolean supportsGetColumnsAPINullability(IServerVersion serverVersion);

  /**
   * Check if the client and server support varchar with length
   *
   * @return true if the current IServerVersion supports varchar with length
   */
  boolean supportsVarcharLength(IServerVersion serverVersion);

  /**
   * Check if the client and server support decimal precision + scale
   *
   * @return true if the current IServerVersion supports decimal with precision
   * and scale
   */
  boolean supportsDecimalPrecisionAndScale(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports the BINARY type for all products
   *
   * @return true if the server version supports the BINARY column type
   */
  boolean supportsTypeBinary(IServerVersion serverVersion);

  /**
   * Checks whether the server utils object supports the jdbc setting key
   *
   * @param jdbcSettings
   *
   * @return true if the server versions allows overriding to support type char
   */
  boolean supportsTypeChar(HiveJDBCSettings jdbcSettings);

  /**
   * Checks whether the server version supports the DATE type for all products
   *
   * @return true if the server version supports the DATE column type
   */
  boolean supportsTypeDate(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports the DECIMAL type for all
   * products
   *
   * @return true if the server version supports the DECIMAL column type
   */
  boolean supportsTypeDecimal(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports the REAL type
   *
   * @return true if the server version supports the REAL column type
   *
   */
  boolean supportSTypeReal(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports the TIMESTAMP type for all
   * products
   *
   * @return true if the server version supports the TIMESTAMP column type
   */
  boolean supportsTypeTimestamp(IServerVersion serverVersion);

  /**
   * Checks whether the server utils object supports the jdbc setting key
   *
   * @param jdbcSettings
   *
   * @return true if the server versions allows overriding to support type
   * varchar
   */
  boolean supportsTypeVarchar(HiveJDBCSettings jdbcSettings);

  boolean supportsNestedDataTypes(IServerVersion serverVersion);

  boolean supportsUnionDataTypes(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports the DML statement
   * (INSERT/UPDATE/DELETE)
   *
   * @return true if the server version supports the DML statement
   */
  boolean supportsDMLstatement(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports OuterJoin in statement,
   * and whether join should be outer join by default
   *
   * @return true if the server version supports default outer join
   */
  boolean hqlSupportsDefaultOuterJoin(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports orderBy default configuration,
   *
   * @return true if the server version supports default orderBy
   */
  boolean hqlSupportsDefaultOrderBy(IServerVersion serverVersion);

  /**
   * Checks whether the server version supports backtick aliases,
   *
   * @return input values with backtick aliases
   */
  String supportsBackTickedAliases(IServerVersion serverVersion, String s);

  /**
   * Check if the client and server support use of I16_val buffer for small int
   * type
   *
   * @return true if the current IServerVersion supports I16_val buffer for
   * smallint
   */
  boolean supportI16BufferForSmallInt(IServerVersion serverVersion);

  /**
   * Check if the client and server supports pushdown for catalog filter
   *
   * @return true if the current IServerVersion supports pushdown for catalog
   * filter
   */
  boolean supportPushdownCatalogFilter(IServerVersion serverVersion);

  /**
   * Method that's used to decide if scalar functions can have alias
   *
   * @return false indiciates limitation to product/version that means aliasing
   * in order by & group by is not supported
   */
  boolean supportsAliasingInScalarFun(IServerVersion serverVersion);

  /**
   * Check whether defining where clause and query limits to zero simultaneously
   * result in null metadata.
   *
   * @return true if the current IServerVersion supports GetColumnsAPI; false
   * otherwise .
   */
  boolean supportsGetColumnsAPI(IServerVersion serverVersion);

  /**
   * Check whether server allow query hints ie. /* comments*
   *
   * @return true if the query hints can be allowed.
   */
  boolean supportsQueryCommentHints(IServerVersion serverVersion);

  /**
   * Check if the server is preventing driver from doing simple query
   * optimization.
   *
   * @return true if server is preventing driver from doing simple query
   * optimization. i.e. Impala server
   */
  boolean isDisableLimitZeroForSimpleQuery();

  /**
   * Check whether server support getSchemas API
   *
   * @return true if the getSchemas API is supported.
   */
  boolean supportsGetSchemasAPI(IServerVersion serverVersion);

  /**
   * Check whether server support getPrimaryForeignKeys API
   *
   * @return true if the getPrimaryForeignKeys API is supported.
   */
  boolean supportsGetPrimaryForeignKeyAPI(HiveJDBCSettings settings);

  /**
   * Check whether server support getTables API
   *
   * @return true if the getTables API is supported.
   */
  boolean supportsGetTablesAPI(IServerVersion serverVersion);

  /**
  *
  * @return true if the server version drops null type in GetColumns metadata
  * result.
  */
  boolean hasIssueWithNullTypeMetadata(IServerVersion serverVersion);

  /**
   * Check whether running a select * query will return HIVE_TYPE_NULL
   *
   * @return true if there is an issue, false otherwise
   */
  boolean hasIssueWithNullTypeData(IServerVersion serverVersion);

  /**
   *
   * @return the prefix to use on the driver's name as it appears in JNDI
   */
  String getDriverNamePrefix();

  /**
   * Returns true if the product requires a specific type cast in column
   * projection for insert execution.
   *
   * @param serverVersion
   * @return true if the product requires a cast in Insert command
   */
  boolean needsColumnTypeCastForInsert(IServerVersion serverVersion);

  /**
   * Returns whether the product requires optimizing INSERT/INSERT_OVERWRITE
   * statement.
   *
   * @param serverVersion
   * @return true if the product requires optimizing INSERT/INSERT_OVERWRITE
   * statement.
   */
  boolean needsInsertOptimization(IServerVersion serverVersion);

  /**
   * Returns true if the product does not lower case or upper case
   *
   * @param settings
   * @return true if the product does not lower case or upper case
   */
  boolean preservesAliasCase(HiveJDBCSettings settings);

  /**
   * Returns true if the product supports timestamp with the time portion only.
   *
   * @param serverVersion
   * @return true if the product supports timestamp with the time portion only.
   */
  boolean supportsTimeOnlyTimestamp(IServerVersion serverVersion);

  /**
   * Returns true if the product supports timestamp with the date portion only.
   *
   * @param serverVersion
   * @return true if the product supports timestamp with the date portion only.
   */
  boolean supportsDateOnlyTimestamp(IServerVersion serverVersion);

  /**
  *
  * @param serverVersion
  * @return true if the product supports timestamp with a newline character
  * in between the date and time portions.
  */
  boolean supportsNewLineCharacter(IServerVersion serverVersion);

  /**
   *
   * @param serverVersion
   * @return true if the product supports the LEFT function
   */
  boolean supportsLeftFunction(IServerVersion serverVersion);

  /**
   *
   * @param serverVersion
   * @return true if the product supports the MONTHNAME function.
   */
  boolean supportsMonthNameFunction(IServerVersion serverVersion);

  /**
   *
   * @param serverVersion
   * @return true if the product supports the QUARTER function.
   *
   */
  boolean supportsQuarterFunction(IServerVersion serverVersion);

  /**
   *
   * @param serverVersion
   * @return true if the product supports the RIGHT function
   */
  boolean supportsRightFunction(IServerVersion serverVersion);

  /**
   *
   * @param serverVersion
   * @return true if the product supports the WEEK function.
   */
  boolean supportsWeekFunction(IServerVersion serverVersion);

  /**
   * Checks if the provided auth mech is supported by the server version
   *
   * @param authMech
   *          the auth mech to check support for
   * @return true if the server version set for this class supports the
   * authMech. False otherwise
   */
  boolean supportsAuthMech(AuthMech authMech);

  /**
   * Check if the auth mech supports username/user id in OpenSession using TCLIService
   * API
   *
   * @return true if the auth mech supports username in OpenSession
   *
   */
  boolean sendUidViaOpenSessionReq(AuthMech authMech);

  /**
   * Checks if the HTTP transport is supported for the auth mech
   *
   * @return true if the HTTP transport is supported for the auth mech
   */
  boolean supportsHttp(AuthMech authMech);

  /**
  * @return true if the protocol version number should NOT be sent to
  * Hive in our TOpenSessionReq
  */
  boolean supportsUnsetClientProtocol();

  /**
   * Checks whether the server version supports fetching table comments
   * using the GetTables API
   *
   * @param serverVersion
   *          the server version to check
   *
   * @return true if the server version allows fetching table comments
   */
  boolean supportsGetTablesAPIComments(IServerVersion serverVersion);

  /**
   * Checks whether the product supports DML results.
   *
   * @return true if DML results are supported
   */
  boolean supportsDMLResults();

  /**
   * Checks if the server supports returning qualified type names.
   *
   * @return true if qualified type names are supported
   */
  boolean supportsQualifiedTypeNames(IServerVersion serverVersion);

  /**
   * Checks if the driver will use async mode for metadata operations.
   *
   * @return true if the driver will use async mode for metadata operations
   */
  boolean supportsAsyncModeForMetadataOperation(HiveJDBCSettings settings);

  /**
   * Checks if the driver support native mode for parameterized query.
   *
   * @return true if the driver will use native mode for parameterized query
   */
  boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings settings);

  /**
   * Check if the client and server support variant
   *
   * @return true if the current IServerVersion supports variant
   */
  boolean supportsTypeVariant(HiveJDBCSettings jdbcSettings);

  /**
   * Check if the client and server support void
   *
   * @return true if the current IServerVersion supports void
   */
  boolean supportsTypeVoid(HiveJDBCSettings jdbcSettings);

  /**
   * Check if the client and server support timestamp_ntz
   *
   * @return true if the current IServerVersion supports timestamp_ntz
   */
  boolean supportsTypeTimeStamp_NTZ(HiveJDBCSettings jdbcSettings);
}
