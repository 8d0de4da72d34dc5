/*
 * Three choices for the letter case of column alias names.
 */
package com.amazon.impala.hivecommon;

public enum HiveJDBCCasePreservingAlias {
    LOWERCASE,
    PRESERVE_CASE,
    SERVER_DETERMINED
}
