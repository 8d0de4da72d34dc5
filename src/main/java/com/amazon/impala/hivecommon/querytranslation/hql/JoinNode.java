/*
 * Records a child join that ChildJoinPredicateAnalyzer wraps as a derived table under its parent
 * join: the SELECT-list prefix text, the suffix that closes it with the synthetic alias, and the
 * per-column records. The analyzer looks entries up by parent identity to rename inner columns.
 */
package com.amazon.impala.hivecommon.querytranslation.hql;

import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AEJoin;

import java.util.ArrayList;
import java.util.List;

public class JoinNode
{
  private final String wrapperPrefix;
  private final AEJoin parent;
  private final AEJoin child;
  private final String wrapperSuffix;
  private final List<JoinColumnNode> predicateColumns;

  public JoinNode(AEJoin parent, AEJoin child, String wrapperPrefix, String wrapperSuffix, List<JoinColumnNode> predicateColumns)
  {
    this.parent = parent;
    this.child = child;
    this.wrapperPrefix = wrapperPrefix;
    this.wrapperSuffix = wrapperSuffix;

    // The list is copied here and again in getPredicateColumns, so the stored list can't be
    // changed through the constructor argument or the getter result.
    this.predicateColumns = new ArrayList<JoinColumnNode>(predicateColumns);
  }

  public String getWrapperPrefix()
  {
    return wrapperPrefix;
  }

  public String getWrapperSuffix()
  {
    return wrapperSuffix;
  }

  public List<JoinColumnNode> getPredicateColumns()
  {
    return new ArrayList<JoinColumnNode>(predicateColumns);
  }

  public AEJoin getParent()
  {
    return parent;
  }

  public AEJoin getChild()
  {
    return child;
  }
  
}
