package com.amazon.impala.hivecommon.querytranslation.hql;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESort;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AERename;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Walks an expression tree and, for every join that is the direct child of another join, builds a
 * derived-table wrapper: a " ( SELECT ... FROM " prefix aliasing each operand column and a ")
 * `SYNTHJOIN_xxxxxxxx` " suffix. The child join's text placed between the two then reads as a
 * named derived table that the parent join's predicate can reference.
 */
public class ChildJoinPredicateAnalyzer extends AEDefaultVisitor<String> 
{
  private enum JoinState
  {
    NULL,
    TRIGGER, 
    IGNORE
  }

  private JoinState m_innerJoinState = JoinState.NULL;
  private HashMap<AENamedRelationalExpr, String> m_generatedTableAlias;
  private List<JoinNode> m_syntheticJoinProjections;
  /**
   * Child join to its generated name, unquoted because buildPrefixString adds its own backticks.
   * Entries exist before the parent join is handled because joins are visited bottom-up.
   */
  private HashMap<AEJoin, String> synthTable_JoinMap = new HashMap<AEJoin, String>();
  private IServerVersionUtils m_serverVersionUtils;
  private IServerVersion m_serverVersion;
  private boolean m_getColumnRef;
  /**
   * Filled only while m_getColumnRef is set, i.e. while visiting a subquery's projection list.
   */
  private List<AEColumnReference> m_columnReferences = new ArrayList<AEColumnReference>();
  private boolean m_processingOrderBy = false;
  private HiveJDBCSettings m_settings;

  public ChildJoinPredicateAnalyzer(IAENode node, HashMap<AENamedRelationalExpr, String> generatedTableAlias, IServerVersionUtils serverVersionUtils,
                             IServerVersion serverVersion, HiveJDBCSettings settings) throws ErrorException
  {
    // All analysis happens during construction. Any ErrorException is replaced by a general
    // translation error, so the original message is not passed on.
    try
    {
      m_generatedTableAlias = generatedTableAlias;
      m_serverVersionUtils = serverVersionUtils;
      m_serverVersion = serverVersion;
      m_settings = settings;

      // Analyse input tree for any child joins which are needed
      // to support parent level join predicates
      defaultVisit(node);
    }
    catch (ErrorException e)
    {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(), 
              "translation error");
    }
  }

  // Child join nodes can support multiple parent join requirements so list is created
  // and passed to be used in HiveQLAENode Visitor
  public List<JoinNode> getSyntheticJoinProjections()
  {
    // Null when no nested join was found or when m_renameJoinColumn is off.
    return m_syntheticJoinProjections;
  }

  // parent join analyzer will compare child join with it's own predicates
  // and each unique column referenced by a parent join predicate
  // which does not reference a table of the parent join will be added to a list for future use
  private void analyzeParentJoinConditions(Iterator<AEValueExpr> childItr, AEJoin parentJoin, List<AEColumnReference> joinColumnRefs)
  {
    while (childItr.hasNext())
    {
      AEValueExpr exp = childItr.next();
      if (exp instanceof AEColumnReference)
      {
        AEColumnReference colRef = (AEColumnReference) exp;

        boolean innerTable = true;

        if (parentJoin.getLeftOperand() instanceof AETable)
        {
          if (isTableMatch(colRef, (AETable) parentJoin.getLeftOperand()))
          {
            innerTable = false;
          }
        }

        if (parentJoin.getRightOperand() instanceof AETable)
        {
          if (isTableMatch(colRef, (AETable) parentJoin.getRightOperand()))
          {
            innerTable = false;
          }
        }

        // unique references only
        if (innerTable && !joinColumnRefs.contains(colRef))
        {
          joinColumnRefs.add(colRef);
        }
      }
    }
  }

  // helper method to check whether a column reference belongs to a table
  private boolean isTableMatch(AEColumnReference colRef, AETable joinTable)
  {
    // Matches on correlation name only, not table name.
    if (null != colRef && null != joinTable && joinTable.getCorrelationName().equals(colRef.getNamedRelationalExpr().getCorrelationName()))
    {
      return true;

    }
    return false;
  }

  // helper method to support a table of a join being referenced by a name later used in the column reference
  // a generated alias is used first, then the correlation name, otherwise the table name
  private String getTableNameForLaterSynthesis(AETable joinTable)
  {
    // A generated alias takes priority over the correlation name, so the name used here matches
    // the alias emitted elsewhere for the same table.
    if (m_generatedTableAlias.containsKey(joinTable))
    {
      // an alias was generated for the table
      return m_generatedTableAlias.get(joinTable);
    }
    else if (joinTable.hasCorrelationName())
    {
      // table did appear wrapped with an alias somewhere in the input tree
      return joinTable.getCorrelationName();
    }
    // standard table not occurring with any alias
    return joinTable.getTableName();
  }

  // override AEColumnReference to extract columns in order for use in comparing with any parent join predicates
  @Override
  public String visit(AEColumnReference node) throws ErrorException
  {
    if (m_getColumnRef)
    {
      m_columnReferences.add(node);
    }

    return defaultVisit(node);
  }

  // override AEJoin to extract a join which is a direct child of another join
  // and is possible source of a reference needed in the outer join
  @Override
  public String visit(AEJoin node) throws ErrorException
  {
    StringBuilder syntheticJoinProj =null ;
    StringBuilder predJoinWrapper =null ;
    
    // default visiting down tree so that we acquire the lowest level join first
    defaultVisit(node);

    // Only a join nested directly under another join is wrapped. Top-level joins just recurse.
    if (node.getParent() instanceof AEJoin)
    {
      List<AEColumnReference> joinColumnRefs = new ArrayList<AEColumnReference>();
      AEJoin parentJoin = (AEJoin) node.getParent();
      if (null != parentJoin.getJoinCondition() && parentJoin.getJoinCondition() instanceof AEComparison)
      {
        // only comparison join predicates are analyzed
        AEComparison comparison = (AEComparison) parentJoin.getJoinCondition();
        if ((null != comparison.getLeftOperand()) && (null != comparison.getLeftOperand().getChildItr()))
        {
          analyzeParentJoinConditions(comparison.getLeftOperand().getChildItr(), parentJoin, joinColumnRefs);
        }
        if ((null != comparison.getRightOperand()) && (null != comparison.getRightOperand().getChildItr()))
        {
          analyzeParentJoinConditions(comparison.getRightOperand().getChildItr(), parentJoin, joinColumnRefs);
        }
      }

      // First 8 characters of a random UUID. For example, "1a2b3c4d-..." gives the quoted
      // reference "`SYNTHJOIN_1a2b3c4d`".
      String uid = UUID.randomUUID().toString().substring(0, 8);
      String tableReference = "`SYNTHJOIN_" + uid + "`";

      synthTable_JoinMap.put(node, "SYNTHJOIN_" + uid);

      syntheticJoinProj = new StringBuilder();
      syntheticJoinProj.append(" ( SELECT ");

      predJoinWrapper =new StringBuilder();
      
      boolean firstColumn = true;
     
      List<JoinColumnNode> predicateColumns= new ArrayList<JoinColumnNode>() ;

      // Right-operand columns are emitted before left-operand columns, which fixes the order of
      // the select list and of predicateColumns.
      if (node.getRightOperand() instanceof AETable)
      {
        AETable t = (AETable) node.getRightOperand();

        for (IColumn i : node.getRightOperand().getResultSetColumns())
        {
          firstColumn = buildPrefixString(i, syntheticJoinProj, predicateColumns, this.getTableNameForLaterSynthesis(t), 
                  tableReference, joinColumnRefs, node, firstColumn, null);
        }
      }

      if (node.getLeftOperand() instanceof AETable)
      {
        AETable t = (AETable) node.getLeftOperand();
        for (IColumn i : node.getLeftOperand().getResultSetColumns())
        {
          firstColumn = buildPrefixString(i, syntheticJoinProj, predicateColumns, this.getTableNameForLaterSynthesis(t), 
                  tableReference, joinColumnRefs, node, firstColumn, null);
        }
      }

      if (node.getRightOperand() instanceof AESubQuery)
      {
        AESubQuery query = (AESubQuery) node.getRightOperand();
        AEValueExprList veList = null;
        // Projection-list prefixes apply only under a sort, where m_processingOrderBy is set.
        if (m_processingOrderBy && query.getOperand() instanceof AEProject)
        {
          AEProject project = (AEProject) query.getOperand();
          veList = project.getProjectionList();
        }

        for (IColumn i : node.getRightOperand().getResultSetColumns())
        {
          firstColumn = buildPrefixString(i, syntheticJoinProj, predicateColumns, query.getTableName(), 
                  tableReference, joinColumnRefs, node, firstColumn, veList);
        }
      }

      if (node.getLeftOperand() instanceof AESubQuery)
      {
        AESubQuery query = (AESubQuery) node.getLeftOperand();
        AEValueExprList veList = null;
        if (m_processingOrderBy && query.getOperand() instanceof AEProject)
        {
          AEProject project = (AEProject) query.getOperand();
          veList = project.getProjectionList();
        }
        for (IColumn i : node.getLeftOperand().getResultSetColumns())
        {
          firstColumn = buildPrefixString(i, syntheticJoinProj, predicateColumns, query.getTableName(), 
                  tableReference, joinColumnRefs, node, firstColumn, veList);
        }
      }
      else if (node.getLeftOperand() instanceof AEJoin)
      {
        // if the left child is a join which was already handled,
        // it is in the mapping table with an alias to reference with

        String alias = synthTable_JoinMap.get(node.getLeftOperand());
        if (null != alias)
        {
          // A left child join is only usable if it was already wrapped. Otherwise its columns are
          // left out of the select list.
          for (IColumn i : node.getLeftOperand().createResultSetColumns())
          {
            firstColumn = buildPrefixString(i, syntheticJoinProj, predicateColumns, alias, 
                    tableReference, joinColumnRefs, node, firstColumn, null);
          }
        }
      }

      // The prefix ends open so the caller can splice the child join's text between it and the
      // suffix.
      syntheticJoinProj.append(" FROM ");

      m_innerJoinState = JoinState.IGNORE;

      predJoinWrapper.append(") ").append(tableReference).append(" ");

      // The wrapper is built either way and synthTable_JoinMap is still updated, but it is only
      // handed to callers when the setting is on.
      if (m_settings.m_renameJoinColumn)
      {
        if (null == m_syntheticJoinProjections)
        {
          m_syntheticJoinProjections = new ArrayList<JoinNode>();
        }
        
        m_syntheticJoinProjections.add(new JoinNode((AEJoin) node.getParent(),node, syntheticJoinProj.toString(), predJoinWrapper.toString(),predicateColumns));
      }
    }

    return null;
  }

  @Override
  public String visit(AESort node) throws ErrorException
  {
    // The flag is not restored to an earlier value, so after a nested sort it reads false for the
    // rest of the outer sort.
    m_processingOrderBy = true;
    defaultVisit(node);
    m_processingOrderBy = false;
    return null;
  }

  @Override
  public String visit(AESubQuery node) throws ErrorException
  {
    defaultVisit(node);

    ArrayList<IColumn> columns = new ArrayList<IColumn>();
    for (int columnOrd = 0; columnOrd < node.getColumnCount(); columnOrd++)
    {
      columns.add(node.getColumn(columnOrd));
    }

    // Only a subquery that projects straight from a join is examined for renaming.
    if (node.getOperand() instanceof AEProject && ((AEProject) node.getOperand()).getOperand() instanceof AEJoin)
    {

      AEJoin tempJoin = (AEJoin) (((AEProject) node.getOperand()).getOperand());

      List<IColumn> tempColumns = tempJoin.getResultSetColumns();

      AEValueExprList veList = ((AEProject) node.getOperand()).getProjectionList();
      m_getColumnRef = true;
      defaultVisit(veList);
      m_getColumnRef = false;

      // Check for any case where an AEJoin is projected up from the inner subquery
      // and is referenced by a wildcard aliased column name in the outer sub query.
      if (null != m_syntheticJoinProjections)
      {
        for (AEColumnReference que : m_columnReferences)
        {
          // Renamed (AERename) projections keep their explicit alias. Only plain references to the
          // join's columns are renamed.
          if (tempColumns.contains(que.getColumn()) && !(que.getParent() instanceof AERename))
          {
            for (JoinNode node2 : m_syntheticJoinProjections)
            {
              // Only the first JoinNode whose parent is the projected join is consulted.
              if (node2.getParent() == tempJoin)
              {

                for (JoinColumnNode col : node2.getPredicateColumns())
                {
                  if (col.getColumn() == que.getColumn())
                  {
                    ((ColumnMetadata)columns.get(que.getColumnNum())).setName(col.getColumnReferenceName().replace('`', '_').replace('.', '_'));
                    break;
                  }
                }

                break;
              }
            }
          }
        }
      }

    }

    return null;
  }

  /**
   * Appends one "`table`.`column` AS alias" item and returns false, so every later call writes a
   * leading comma. The alias is table name plus column name with no separator: "t1" and "id" give
   * "t1id", referenced as "`SYNTHJOIN_x`.`t1id`".
   */
  private boolean buildPrefixString(IColumn i, StringBuilder builder, List<JoinColumnNode> predColumns, String tableName, String tableReference, List<AEColumnReference> joinColumnRefs, AEJoin currentNode,
          boolean firstColumn, AEValueExprList veList)
  {
    if (!firstColumn)
    {
      builder.append(", ");
    }
    firstColumn = false;
    
    
    String fullColumnName = null;
    String interimColumnName = i.getName();
    
    // replace inner join column references with calculated columns names
    if (null != m_syntheticJoinProjections)
    {
      // If a deeper wrapper already renamed this column for this join, its straight name is reused
      // so the outer select refers to the alias the inner select emitted.
      for ( JoinNode node : m_syntheticJoinProjections)
      {
        if (node.getParent() == currentNode)
        {
          for( JoinColumnNode n : node.getPredicateColumns())
          {
            if (n.getColumn() == i)
            {
              interimColumnName = n.getStraightColumnName();
              break;
            }
          }
          break;
        }
      }
    }
    
    if (m_processingOrderBy)
    {
      // Reference comparison: true only when the previous loop left the name untouched, so the two
      // prefixing steps never stack.
      if (null != veList && interimColumnName == i.getName())
      {
        // prefix the column name with the correlation name of the matching projection column in the sub query
        for (AEValueExpr exp : veList)
        {
          if (((exp instanceof AEColumnReference) && (((AEColumnReference) exp).getColumn() == i)))
          {

            AEColumnReference c = ((AEColumnReference) exp);
            String tabName = c.getNamedRelationalExpr().getCorrelationName();
            // Concatenated without a separator: "t2" and "name" give "t2name".
            interimColumnName = tabName + interimColumnName;
            break;
          }
        }
      }
    }
    
    if (null != tableName && tableName.length() > 0)
    {
      fullColumnName = tableName + interimColumnName;
      builder.append("`")
              .append(tableName)
              .append("`")
              .append(".")
              .append("`")
              .append(interimColumnName)
              .append("`");
    }
    else
    {
      builder.append("`")
              .append(interimColumnName)
              .append("`");
    }
    builder.append(" AS ")
            .append(m_serverVersionUtils.supportsBackTickedAliases(m_serverVersion, fullColumnName))
            .append(" ");

    // Every column is recorded. found only marks those the parent join predicate references.
    boolean found = false; 
    for (AEColumnReference colRef : joinColumnRefs)
    {
      if (colRef.getColumn() == i)
      {
        found = true;
      }
    }
    predColumns.add(new JoinColumnNode(found, i, tableReference + ".`" + fullColumnName + "`", fullColumnName));
    return firstColumn;
  }

  /**
   * Visits children in order. The concatenated string is ignored by the constructor, which calls
   * this only to traverse.
   */
  @Override
  public String defaultVisit(IAENode node) throws ErrorException
  {
    StringBuilder nodeBuilder = new StringBuilder();

    Iterator<? extends IAENode> childNodes = node.getChildItr();
    while (childNodes.hasNext())
    {
      IAENode currentNode = childNodes.next();

      nodeBuilder.append(currentNode.acceptVisitor(this));
    }

    return nodeBuilder.toString();
  }

}
