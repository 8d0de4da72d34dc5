/*
 * Holds one projected column of a synthetic join: the column object, whether a parent join
 * predicate references it, its backticked alias-qualified reference, and the plain concatenated
 * name. ChildJoinPredicateAnalyzer creates these and later matches entries by column identity.
 */
package com.amazon.impala.hivecommon.querytranslation.hql;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;

public class JoinColumnNode
{
  private final IColumn column;
  /**
   * Set to true by the analyzer when any collected parent join column reference points to this
   * same column object.
   */
  private final boolean predicate;
  private final String columnReferenceName;
  private final String straightColumnName;
  
  public JoinColumnNode (boolean predicate, IColumn column, String columnReferenceName ,String straightColumnName)
  {
    this.predicate = predicate;
    this.column = column;
    this.columnReferenceName = columnReferenceName;
    this.straightColumnName = straightColumnName;
  }

  public IColumn getColumn()
  {
    return column;
  }
  

  public boolean isPredicate()
  {
    return predicate;
  }

  public String getColumnReferenceName()
  {
    return columnReferenceName;
  }
  
  public String getStraightColumnName()
  {
    return straightColumnName;
  }
  
  
}
