package com.amazon.impala.sqlengine.aeprocessor.aetree;

import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEExistsPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENot;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEQuantifiedComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEDummyTable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProcedure;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESetOperation;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESort;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETop;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEProcedureCall;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClause;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AESetClauseList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEBooleanValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECastFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AECustomScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENegate;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AENull;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueSubQuery;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A visitor over the AE tree: one method per node class.
 *
 * @param <T> What a visit returns.
 */
public interface IAENodeVisitor<T>
{

    /** Visits an {@link AEQuery}. */
    T visit(AEQuery node) throws ErrorException;

    /** Visits an {@link AEInsert}. */
    T visit(AEInsert node) throws ErrorException;

    /** Visits an {@link AEUpdate}. */
    T visit(AEUpdate node) throws ErrorException;

    /** Visits an {@link AEDelete}. */
    T visit(AEDelete node) throws ErrorException;

    /** Visits an {@link AEProcedureCall}. */
    T visit(AEProcedureCall node) throws ErrorException;

    /** Visits an {@link AESetClause}. */
    T visit(AESetClause node) throws ErrorException;

    /** Visits an {@link AESetClauseList}. */
    T visit(AESetClauseList node) throws ErrorException;

    /** Visits an {@link AETable}. */
    T visit(AETable node) throws ErrorException;

    /** Visits an {@link AESubQuery}. */
    T visit(AESubQuery node) throws ErrorException;

    /** Visits an {@link AEJoin}. */
    T visit(AEJoin node) throws ErrorException;

    /** Visits an {@link AESelect}. */
    T visit(AESelect node) throws ErrorException;

    /** Visits an {@link AEAggregate}. */
    T visit(AEAggregate node) throws ErrorException;

    /** Visits an {@link AEProject}. */
    T visit(AEProject node) throws ErrorException;

    /** Visits an {@link AEDistinct}. */
    T visit(AEDistinct node) throws ErrorException;

    /** Visits an {@link AESort}. */
    T visit(AESort node) throws ErrorException;

    /** Visits an {@link AETop}. */
    T visit(AETop node) throws ErrorException;

    /** Visits an {@link AESetOperation}. */
    T visit(AESetOperation node) throws ErrorException;

    /** Visits an {@link AETableConstructor}. */
    T visit(AETableConstructor node) throws ErrorException;

    /** Visits an {@link AEDummyTable}. */
    T visit(AEDummyTable node) throws ErrorException;

    /** Visits an {@link AEProcedure}. */
    T visit(AEProcedure node) throws ErrorException;

    /** Visits an {@link AEAnd}. */
    T visit(AEAnd node) throws ErrorException;

    /** Visits an {@link AEOr}. */
    T visit(AEOr node) throws ErrorException;

    /** Visits an {@link AENot}. */
    T visit(AENot node) throws ErrorException;

    /** Visits an {@link AEComparison}. */
    T visit(AEComparison node) throws ErrorException;

    /** Visits an {@link AEInPredicate}. */
    T visit(AEInPredicate node) throws ErrorException;

    /** Visits an {@link AELikePredicate}. */
    T visit(AELikePredicate node) throws ErrorException;

    /** Visits an {@link AENullPredicate}. */
    T visit(AENullPredicate node) throws ErrorException;

    /** Visits an {@link AEQuantifiedComparison}. */
    T visit(AEQuantifiedComparison node) throws ErrorException;

    /** Visits an {@link AEExistsPredicate}. */
    T visit(AEExistsPredicate node) throws ErrorException;

    /** Visits an {@link AEColumnReference}. */
    T visit(AEColumnReference node) throws ErrorException;

    /** Visits an {@link AELiteral}. */
    T visit(AELiteral node) throws ErrorException;

    /** Visits an {@link AENull}. */
    T visit(AENull node) throws ErrorException;

    /** Visits an {@link AEParameter}. */
    T visit(AEParameter node) throws ErrorException;

    /** Visits an {@link AERename}. */
    T visit(AERename node) throws ErrorException;

    /** Visits an {@link AEScalarFn}. */
    T visit(AEScalarFn node) throws ErrorException;

    /** Visits an {@link AECastFn}. */
    T visit(AECastFn node) throws ErrorException;

    /** Visits an {@link AECustomScalarFn}. */
    T visit(AECustomScalarFn node) throws ErrorException;

    /** Visits an {@link AEAggrFn}. */
    T visit(AEAggrFn node) throws ErrorException;

    /** Visits an {@link AENegate}. */
    T visit(AENegate node) throws ErrorException;

    /** Visits an {@link AEAdd}. */
    T visit(AEAdd node) throws ErrorException;

    /** Visits an {@link AESubtract}. */
    T visit(AESubtract node) throws ErrorException;

    /** Visits an {@link AEMultiply}. */
    T visit(AEMultiply node) throws ErrorException;

    /** Visits an {@link AEDivide}. */
    T visit(AEDivide node) throws ErrorException;

    /** Visits an {@link AEConcat}. */
    T visit(AEConcat node) throws ErrorException;

    /** Visits an {@link AESearchedCase}. */
    T visit(AESearchedCase node) throws ErrorException;

    /** Visits an {@link AESimpleCase}. */
    T visit(AESimpleCase node) throws ErrorException;

    /** Visits an {@link AEValueSubQuery}. */
    T visit(AEValueSubQuery node) throws ErrorException;

    /** Visits an {@link AEBooleanValueExpr}. */
    T visit(AEBooleanValueExpr node) throws ErrorException;

    /** Visits an {@link AEProxyColumn}. */
    T visit(AEProxyColumn node) throws ErrorException;

    /** Visits an {@link AEValueExprList}. */
    T visit(AEValueExprList node) throws ErrorException;
}
