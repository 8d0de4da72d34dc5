package com.amazon.impala.sqlengine.executor.etree.hash;

import com.amazon.impala.sqlengine.executor.etree.temptable.IRowView;

/** A binary predicate on rows. */
public interface IRowBinaryPredicate {

  /**
   * Applies the predicate.
   *
   * @param a the first row.
   * @param b the second row that is being filtered against the first row.
   * @return true if <code>b</code> satisfies the predicate against <code>a</code>, false otherwise.
   */
  boolean apply(IRowView a, IRowView b);
}
