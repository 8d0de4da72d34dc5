package com.amazon.impala.hivecommon.querytranslation.hql;

import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Iterator;

/*
 * The visitor initializes m_generatedTableAlias to be used to map table 
 * names and aliases. The visitor scans through tables and generates
 * a table alias for tables that do not have aliases. Tables that already
 * have aliases are not added to the map.
 */
public class TableAliasGenerator extends AEDefaultVisitor<String> {

    private HashMap<AENamedRelationalExpr, String> m_generatedTableAlias;

    public TableAliasGenerator(IAENode root) throws ErrorException {
        try {
            m_generatedTableAlias = new HashMap<AENamedRelationalExpr, String>();
            defaultVisit(root);
        } catch (ErrorException e) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), "translation error");
        }
    }

    public HashMap<AENamedRelationalExpr, String> getGeneratedTableAlias() {
        return m_generatedTableAlias;
    }

    @Override
    public String visit(AETable table) throws ErrorException {
        if (!table.hasCorrelationName()) {
            String correlationName = table.getSchemaName() + "_" + table.getTableName();
            m_generatedTableAlias.put(table, correlationName);
        }
        defaultVisit(table);
        return null;
    }

    @Override
    public String defaultVisit(IAENode node) throws ErrorException {
        StringBuilder result = new StringBuilder();
        for (Iterator<? extends IAENode> it = node.getChildItr(); it.hasNext();) {
            result.append(it.next().acceptVisitor(this));
        }
        return result.toString();
    }
}
