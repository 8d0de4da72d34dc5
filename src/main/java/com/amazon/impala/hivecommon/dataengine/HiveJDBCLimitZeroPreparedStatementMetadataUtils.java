package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.WarningsUtils;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;

import java.util.Locale;

public class HiveJDBCLimitZeroPreparedStatementMetadataUtils {

    private static final String SELECT_CASE = "SELECT";
    private static String WITH_CASE ="WITH";
    
    /**
     * This would build a limit 0 query from the passed query.
     * If the query ends with a LIMIT clause, its number is replaced by 0,
     * else LIMIT 0 is attached to the end of the query.
     * Queries that are not of the form SELECT are returned unchanged.
     * If the query does not end with a number, a warning is posted and LIMIT 0 is attached.
     * @param query
     * @param m_hiveClient
     * @param m_settings
     * @return
     */
    public static String nativeLimitZeroQueryBuilder (String query, IHiveClient m_hiveClient,
            HiveJDBCSettings m_settings) {

        String sqlQuery = query.trim().toUpperCase(Locale.ENGLISH);
        if(sqlQuery.startsWith(WITH_CASE)) {
            sqlQuery = HiveJDBCQueryAnalyserUtils.removeWithExpression(query).trim().toUpperCase(Locale.ENGLISH);
        }
        // Only SELECT queries are rewritten.
        if (!sqlQuery.startsWith(SELECT_CASE)) {
            return query;
        }

        String[] queryParts = query.trim().split("\\s+");

        String newFormedQuery = "";
        try {
            int numQueryParts = queryParts.length;
            // check if query ends with a number
            Integer.parseInt(queryParts[numQueryParts-1].trim());
            int tokensToSkip = 0;
            // count empty or whitespace tokens before the LIMIT keyword
            for(int index =1; index < numQueryParts-1; index++) {
               String part = queryParts[numQueryParts-1-index];
               if(part.contains("LIMIT")) {
                   break;
               }
                else if(part.equals("") || (part.contains("\n")) || part.contains ("\t")) {
                    tokensToSkip++;
                 }
            }
            int secondLast = numQueryParts-2-tokensToSkip;
            if(queryParts[secondLast].trim().toUpperCase(Locale.ENGLISH).contains("LIMIT")) {
                queryParts[numQueryParts-1] = "0";
                for (String newFormedQueryParts : queryParts) {
                    newFormedQuery = newFormedQuery + newFormedQueryParts + " ";
                }
                return newFormedQuery;
            }
            else {
                // Append limit 0 to the query
                newFormedQuery = query + " LIMIT 0";
                return newFormedQuery;
            }
        } catch (NumberFormatException e) {
            //post warnings if query not ending with a number
            WarningsUtils.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                    HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                    new String[] {"query not ending with number, limit 0 is attached"}
                ),
                m_hiveClient.getWarningListener(),
                m_hiveClient.getLogger(),
                m_settings.m_suppressWarningsAsDebugLog);
            return query + " LIMIT 0";
        }
        catch (Exception e) {
            CoreUtils.postWarning(e, m_hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING, 101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                    "query is not valid", m_hiveClient.getLogger(), m_settings.m_suppressWarningsAsDebugLog);
            return query;
        }
    }

    /**
     * This would be used in the translation workflow for limit zero queries
     * @param query
     * @param m_hiveClient
     * @param m_settings
     * @return
     */
    public static String translationLimitZeroQueryBuilder(String query, IHiveClient m_hiveClient,
            HiveJDBCSettings m_settings ) {
        String sqlQuery = query.trim().toUpperCase(Locale.ENGLISH);

        // The WITH clause is kept as is; TOP 0 goes into the SELECT that follows it.
        String withClause = "";
        if (sqlQuery.startsWith(WITH_CASE)) {
            sqlQuery = HiveJDBCQueryAnalyserUtils.removeWithExpression(query);
            withClause = query.substring(0, query.length() - sqlQuery.length());
            sqlQuery = sqlQuery.trim().toUpperCase(Locale.ENGLISH);
        }
        // Only SELECT queries are rewritten.
        if (!sqlQuery.startsWith(SELECT_CASE)) {
            return query;
        }

        String[] queryParts = query.substring(withClause.length()).trim().split("\\s+");

        String newFormedQuery = "";
        try {
            if (queryParts[1].trim().toUpperCase(Locale.ENGLISH).equals("TOP")) {
                // Query starts with SELECT TOP
                try {
                    Integer.parseInt(queryParts[2].trim());
                    queryParts[2]="0";
                    for (String newFormedQueryParts : queryParts) {
                        newFormedQuery = newFormedQuery + newFormedQueryParts + " ";
                    }
                }
                catch (NumberFormatException e) {
                    CoreUtils.postWarning(e, m_hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING, 101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                            "query is not valid", m_hiveClient.getLogger(), m_settings.m_suppressWarningsAsDebugLog);
                    return query;
                }
            }
            else if(queryParts[1].trim().toUpperCase(Locale.ENGLISH).equals("DISTINCT")){
                // Query starts with SELECT DISTINCT
                if(queryParts[2].trim().toUpperCase(Locale.ENGLISH).equals("TOP")) {
                    // query is of form SELECT DISTINCT TOP N
                    try {
                        Integer.parseInt(queryParts[3].trim());
                        queryParts[3]="0";
                        for (String newFormedQueryParts : queryParts) {
                            newFormedQuery = newFormedQuery + newFormedQueryParts + " ";
                        }
                    }
                    catch (NumberFormatException e) {
                        CoreUtils.postWarning(e, m_hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING, 101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                                "query is not valid", m_hiveClient.getLogger(), m_settings.m_suppressWarningsAsDebugLog);
                        return query;
                    }
                }
                else {
                    // Add top 0 to the query of form SELECT DISTINCT
                    newFormedQuery = queryParts[0] + " " + queryParts[1] + " TOP 0 ";
                    for (int i=2; i<queryParts.length; i++) {
                        newFormedQuery = newFormedQuery + queryParts[i] + " ";
                    }
                }
            }
            else {
                // Add top 0 to the query of form - SELECT A,B,...,N
                newFormedQuery =queryParts[0]+ " TOP 0 ";
                for (int i=1; i<queryParts.length; i++) {
                    newFormedQuery = newFormedQuery + queryParts[i] + " ";
                }
            }
            return withClause + newFormedQuery;
        }
        catch (Exception e) {
            // e.g. a query with too few tokens
            CoreUtils.postWarning(e, m_hiveClient.getWarningListener(), WarningCode.GENERAL_WARNING, 101, HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                    "query is not valid", m_hiveClient.getLogger(), m_settings.m_suppressWarningsAsDebugLog);
            return query;
        }
    }
}
