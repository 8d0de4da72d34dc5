package com.amazon.impala.sqlengine.executor.etree.hash;

import com.amazon.impala.sqlengine.executor.etree.temptable.IRowView;

import java.util.Comparator;

/**
 * A binary row predicate based on a row comparator that declares two row equals when the compare
 * method returns 0.
 */
public final class RowCmpEquals implements IRowBinaryPredicate {

  private final Comparator<IRowView> m_comparator;

  public RowCmpEquals(Comparator<IRowView> comparator) {
    m_comparator = comparator;
  }

  @Override
  public boolean apply(IRowView a, IRowView b) {
    return 0 == m_comparator.compare(a, b);
  }
}
