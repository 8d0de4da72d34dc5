/*
 * Contract for turning a parse tree into a query string using the driver settings and execution
 * contexts, failing with ErrorException.
 */
package com.amazon.impala.hivecommon.querytranslation;

import com.amazon.impala.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.support.exceptions.ErrorException;

public interface IQueryGenerator {
    public String generate(IPTNode tree, HiveJDBCSettings settings, ExecutionContexts ex) throws ErrorException;
}
