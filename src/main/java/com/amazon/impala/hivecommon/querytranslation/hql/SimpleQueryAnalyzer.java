/*
 * Decides whether a parsed statement list starts with a query whose child is a projection whose
 * child is a table, checking one level at a time and stopping at the first node of another type.
 */
package com.amazon.impala.hivecommon.querytranslation.hql;

import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.IAEStatement;

/*
 * A query is simple if its first statement is a projection directly over a table.
 */
public class SimpleQueryAnalyzer {

    public static boolean isSimpleQuery(AEStatements ast) {
        // Only the first statement, and below it only the first child at each level, is examined,
        // so later statements and siblings never change the result.
        IAEStatement aeStatement = (IAEStatement) (ast.getStatementItr().next());
        boolean isSimpleQuery = false;

        if (aeStatement instanceof AEQuery) {
            AEQuery q = (AEQuery) aeStatement;
            IAENode child = (IAENode) (q.getChildItr().next());
            if (child instanceof AEProject) {
                AEProject p = (AEProject) child;
                IAENode grandchild = (IAENode) (p.getChildItr().next());
                if (grandchild instanceof AETable) {
                    isSimpleQuery = true;
                }
            }
        }

        // Stays false for any other shape, e.g. a query whose first child is not a projection.
        return  isSimpleQuery;
    }
}
