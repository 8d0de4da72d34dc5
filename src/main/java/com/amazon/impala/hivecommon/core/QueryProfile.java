/*
 * Holds parallel lists of operation ids and their type names, putting empty lists in place of null
 * arguments. It filters the type list by a QueryTypes value.
 */
package com.amazon.impala.hivecommon.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class QueryProfile {

    public enum QueryTypes {
        ALL, EXECUTE_STATEMENT, CATALOGS, TABLES, SCHEMAS, FUNCTIONS, COLUMNS
    }

    /**
     * Types other than ALL and EXECUTE_STATEMENT are matched with this prefix, so TABLES matches
     * "GET_TABLES".
     */
    private String TYPE_PREFIX = "GET_";

    // parallel lists; operation types match with operation ids
    private List<String> queryTypes = new ArrayList<>();
    private List<String> queryIds = new ArrayList<>();

    public QueryProfile(List<String> queryIds, List<String> queryTypes) {
        if (null != queryIds) {
            // The lists are kept by reference, so later changes made by the caller show through.
            this.queryIds = queryIds;
        }
        if (null != queryTypes) {
            this.queryTypes = queryTypes;
        }
    }

    public List<String> getQueryTypes(QueryTypes type) {
        // ALL returns the stored list itself, and the other cases build a new list. For example,
        // types [EXECUTE_STATEMENT, GET_TABLES, GET_TABLES] queried with TABLES yield two entries.
        if (type.equals(QueryTypes.ALL)) {
            return queryTypes;
        } else if (type.equals(QueryTypes.EXECUTE_STATEMENT)) {
            return queryTypes.stream().filter(s -> s.equals(type.name())).collect(Collectors.toList());
        } else {
            return queryTypes.stream().filter(s -> s.equals(TYPE_PREFIX + type.name())).collect(Collectors.toList());
        }
    }

    public List<String> getQueryIds() {
        return queryIds;
    }
}
