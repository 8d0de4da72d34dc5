package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.dataengine.filters.HiveJDBCFilter;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.DiagState;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to hold utility functions used for metadata related
 * functionality within the driver
 *
 */
public class MetadataUtils {
  
  ///////////////////////////////////////////////////////////////////////////
  //
  // The following indexes are used for metadata restriction parsing
  //
  ///////////////////////////////////////////////////////////////////////////
  
  /*
   *  We group these values here as they are related and should be kept in sync
   */
  public static int CATALOG_PATTERN_IDX = 0;
  public static int SCHEMA_PATTERN_IDX = 1;
  public static int TABLE_PATTERN_IDX = 2;
  public static int COLUMN_PATTERN_IDX = 3;
  public static int FUNCTION_PATTERN_IDX = 2;
  
  /*
   * Wildcard characters that can potentially be treated literally
   */
  public static final char[] CATALOG_FUNC_WILDCARD_CHARS = {'_', '%'};
  
  /*
   * Character used to escape the literal interpretation of wildcard chars
   */
  public static final char CATALOG_FUNC_ESCAPE_CHAR = '\\';

  
  // Hive has lots of complex methods for fetching metadata. To make it easier,
  // these methods will leverage those methods and flatten the data
  
  /**
   *  This functions will flatten the data when leveraging multiple APIs to retrieve metadatas 
   */
  public static List<HiveCommonColumnMetadata> GetColumns(Map<MetadataSourceColumnTag, String> cols, 
      ArrayList<String> columnNamesInRequest, ArrayList<IFilter> filters, 
      IHiveClient<?> hiveClient,
      HiveJDBCSettings settings, 
      HiveJDBCStatement stmt, 
      ILogger log) throws ErrorException
  {
    
    ArrayList<HiveCommonColumnMetadata> results = null;
    if (settings.m_pushdownCatalogFunctionFilters) {
      try
      {
        results = hiveClient.getColumns(cols, columnNamesInRequest, stmt);      
      }
      catch (Exception ex)
      {
        // If Communication link is failed, don't retry
        // and rethrow exception. Handle retry in caller.
        if (checkForCommunicationLinkFailure (ex)){
          throw (ErrorException)ex;
        }
        
        // Otherwise fall back by doing a column fetch that 
        // doesn't respect the restrictions
        if (settings.m_enableIsQualifierTypeReturnedTesting){
          // In testing mode the failure is surfaced instead of falling back
          ErrorException testingEx = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.TYPE_QUALIFIER_SIZE_ERROR.name(), "Qualified Type Names Error");
          testingEx.initCause(ex);
          throw testingEx;
        }
        else
        {
          CoreUtils.postWarning(ex, hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING,
              101, ex.getLocalizedMessage(), log, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
          
          HiveJDBCExceptionUtils.logException(ex, hiveClient.getLogger());
        }
      }
    }
    
    if (null != results){
      return results;
    }
    
    results = new ArrayList<HiveCommonColumnMetadata>();
    
    // Read the restrictions
    String catalog = MetadataUtils.GetRestriction(cols, MetadataSourceColumnTag.CATALOG_NAME);
    String schema = MetadataUtils.GetRestriction(cols, MetadataSourceColumnTag.SCHEMA_NAME);
    String table = MetadataUtils.GetRestriction(cols, MetadataSourceColumnTag.TABLE_NAME);
    
    // Unescape any known wildcards that will be interpreted literally
    catalog = MetadataUtils.UnescapeWildCards(catalog);
    schema = MetadataUtils.UnescapeWildCards(schema);
    table = MetadataUtils.UnescapeWildCards(table);
    
    // Restrictions that still contain an escape character return no columns
    if ((null != catalog && catalog.contains("\\")) ||
        (null != schema && schema.contains("\\")) ||
        (null != table && table.contains("\\"))){
      return results;
    }
    
    if (settings.m_pushdownCatalogFunctionFilters){      
      // First get the tables
      ArrayList<HiveCommonTablesMetadataSourceRow> tables = hiveClient.getTables(cols, columnNamesInRequest, stmt);
      
      if (null != tables){
        for (HiveCommonTablesMetadataSourceRow t : tables){
          results.addAll(hiveClient.getColumns(
            t.getCatalogName(), t.getSchemaName(), t.getTableName(), stmt));
        }
        return results;
      }
    }
    
    //Apply restrictions manually
    
    HiveJDBCFilter catalogFilter=null; HiveJDBCFilter schemaFilter = null;
    HiveJDBCFilter tableFilter=null;
    
    for (IFilter filt : filters){
      switch (filt.getColumnTag()){
      case CATALOG_NAME:
        catalogFilter = (HiveJDBCFilter)filt;
        break;
      case SCHEMA_NAME:
        schemaFilter = (HiveJDBCFilter)filt;
        break;
      case TABLE_NAME:
        tableFilter = (HiveJDBCFilter)filt;
        break;
      default:
      }
      
    }
    
    // If catalog/function filters are pushed down to the server, apply a higher optimization
    if (settings.m_pushdownCatalogFunctionFilters){
      // Optimization to ensure performance when catalog/schema/tables aren't wildcards by 
      // calling the api directly on that set
      if (null != schema){
          if (table == null){
            // grab tables
            ArrayList<HiveCommonTablesMetadataSourceRow> tables = hiveClient.getTables(catalog, schema);
            for (HiveCommonTablesMetadataSourceRow tbl : tables){
              if (null != tableFilter && !tableFilter.filter(tbl.getTableName())){
                continue;
              }
              results.addAll(hiveClient.getColumns(catalog, schema, tbl.getTableName(), stmt));
            }            
          }else{
            results = hiveClient.getColumns(catalog, schema, table, stmt);          
          }   
          return results;
      }     
    }
 
    
    
    ArrayList<HiveCommonSchemasMetadataSourceRow> schemas = new ArrayList<HiveCommonSchemasMetadataSourceRow>();
    if (null != schema){
      schemas.add(new HiveCommonSchemasMetadataSourceRow(catalog, schema));
    }else{
      schemas.addAll(hiveClient.getSchemas(cols, columnNamesInRequest, stmt));
    }
    
    ArrayList<HiveCommonSchemasMetadataSourceRow> finalSchemas = new ArrayList<HiveCommonSchemasMetadataSourceRow>();
    for (HiveCommonSchemasMetadataSourceRow schm : schemas){
      if (null != catalogFilter && !catalogFilter.filter(schm.getCatalogName())){
        continue;
      }
      
      if (null != schemaFilter && !schemaFilter.filter(schm.getSchemaName())){
        continue;
      }  
      
      finalSchemas.add(schm);
    }
    
    
    
    for (HiveCommonSchemasMetadataSourceRow schm : finalSchemas){
      // If the filter has been pushed to the server and we aren't dealing with wildcards, do it here
      if (settings.m_pushdownCatalogFunctionFilters && null != table){
        results.addAll(hiveClient.getColumns(schm.getCatalogName(), schm.getSchemaName(), table, stmt));
      }else{
        
        ArrayList<HiveCommonTablesMetadataSourceRow> tables = hiveClient.getTables(schm.getCatalogName(), schm.getSchemaName());
        for (HiveCommonTablesMetadataSourceRow tbl : tables){
          
          if (null != tableFilter && !tableFilter.filter(tbl.getTableName())){
            continue;
          }
         
          results.addAll(hiveClient.getColumns(schm.getCatalogName(), schm.getSchemaName(), tbl.getTableName(), stmt));
        }
      }
    }
    return results;
  }
  
  public static String GetRestriction(Map<MetadataSourceColumnTag, String> cols, MetadataSourceColumnTag tag){
    String val = "";
    if (null != cols)
      val = cols.get(tag);
    if (null != val)
      val = val.trim();
    return val;
  }
  
  public static int getBufferSize(HiveCommonColumnMetadata columnMetadata, IHiveClient<?> hiveClient)
  {
    TypeMetadata typeMetadata = columnMetadata.getTypeMetadata();

    //complex types are sent as Strings
    if (typeMetadata.getTypeName().contains("ARRAY<") ||
        typeMetadata.getTypeName().contains("STRUCT<") ||
        typeMetadata.getTypeName().contains("MAP<") ||
        typeMetadata.getTypeName().contains("UNIONTYPE<"))
    {
      return hiveClient.getStringColumnSize();
    }
    else if (typeMetadata.getTypeName().contains("CHAR") && typeMetadata.getType() == Types.CHAR)
    {
      //parse out the size from CHAR(size)
      if(typeMetadata.getTypeName().contains("("))
      {
        String typeName = typeMetadata.getTypeName();
        return
            Integer.parseInt(
                typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(')')).trim());        
      }
      else
      {
        //if the type name does not provide us with size info, fallback to provided value in metadata
        
        return (int)columnMetadata.getColumnLength();
      }
    }
    else if (typeMetadata.getTypeName().contains("VARCHAR") && typeMetadata.getType() == Types.VARCHAR)
    {
      //parse out size from VARCHAR(size)
      if(typeMetadata.getTypeName().contains("("))
      {
        String typeName = typeMetadata.getTypeName();
        return
            Integer.parseInt(typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(')')).trim());
      }
      else
      {
        //if the type name does not provide us with size info, fallback to provided value in metadata
        return (int)columnMetadata.getColumnLength();
      }
    }
    else if (typeMetadata.getTypeName().contains("DECIMAL("))
    {
      //parse out size from DECIMAL(precision,scale)
      String typeName = typeMetadata.getTypeName();
      return
          Integer.parseInt(typeName.substring(typeName.indexOf('(') + 1, typeName.indexOf(',')).trim());
    }
    else if(typeMetadata.getTypeName().contains("STRING"))
    {
      return hiveClient.getStringColumnSize();
    }
    else if(typeMetadata.getTypeName().contains("BINARY"))
    {
      return hiveClient.getBinaryColumnSize();
    }
    else
    {
      return TypeUtilities.getSizeInBytes(typeMetadata.getType());
    }
  }
  
  public static short getNumPrecRadix(TypeMetadata typeMetadata)
  {    
    if (TypeUtilities.isNumberType(typeMetadata.getType()))
    {
      return 10;  
    }
    
    return 0;
  }

  public static boolean checkForCommunicationLinkFailure(Exception ex){
    // Reports whether the exception signals a communication link failure
    if (ex instanceof ErrorException) {
      ErrorException erEx = (ErrorException) ex;
      if (erEx.getDiagState() == DiagState.DIAG_COMM_LINK_FAILURE){
        return true;
      }
    }
    return false;
  }

  /*
   * Removes the escape character in front of the _ and % wildcards
   */
  public static String UnescapeWildCards(String input){
    if (null != input){
      input = input.replaceAll("\\\\_", "_");
      input = input.replaceAll("\\\\%", "%");
    }
    return input;
  }
  
  public static String EscapeWildCard(String input, char[] wildcard, char escape) {
    if (null == input || 0 == input.length() || null == wildcard || 0 == wildcard.length) {
      return input;
    }
    
    int length = input.length();
    String output = "";
    boolean lastIsEscapedChar = false;
    for (int i = 0; length > i; i++) {
      char currentChar = input.charAt(i);
      if (false == lastIsEscapedChar) {
        if (currentChar != escape) {
          for (char wildcardChar : wildcard) {
            if (currentChar == wildcardChar) {
              output +=  escape;
              break;
            }
          }
        } else {
          lastIsEscapedChar = true;
        }
      } else {
        lastIsEscapedChar = false;
      }
      output += currentChar;
    }
    
    return output;
  }
}
