/*
 * Relational tree node that stands for a table with no columns and no children, so it is always a
 * leaf. Visitors reach it through acceptVisitor, copy() goes through the private copy constructor,
 * and every accessor that takes a column index throws.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Iterator;

public class AEDummyTable extends AERelationalExpr {

  public AEDummyTable() {
  }

  /**
   * Used only by copy(); it hands the source to the base-class copy constructor, and this class
   * adds no fields of its own.
   */
  private AEDummyTable(AEDummyTable source) {
    super(source);
  }

  @Override
  public <T> T
  acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
    return visitor.visit(this);
  }

  @Override
  public AEDummyTable copy() {
    return new AEDummyTable(this);
  }

  @Override
  public Iterator<IAENode> getChildItr() {
    return Collections.<IAENode>emptyList().iterator();
  }

  @Override
  public String getLogString() {
    return "AEDummyTable: ";
  }

  @Override
  public int getNumChildren() {
    return 0;
  }

  @Override
  public boolean isEquivalent(IAENode node) {
    // Any two dummy tables count as equivalent, since none has columns or children to compare.
    return node instanceof AEDummyTable;
  }

  @Override
  public boolean equals(Object obj) {
    if (! (obj instanceof AEDummyTable)) {
      return false;
    }
    // Equality is by identity, so a copy is equivalent to its source but not equal to it.
    return this == obj;
  }

  @Override
  public int getColumnCount() {
    return 0;
  }

  @Override
  public IColumn getColumn(int index) {
    // With zero columns, every index, including 0, is out of range.
    throw new IndexOutOfBoundsException(
        "Illegal index for dummy table: " + index);
  }

  @Override
  public boolean getDataNeeded(int index) {
    throw new IndexOutOfBoundsException(
        "Illegal index for dummy table: " + index);
  }

  @Override
  public int setDataNeeded(AERelationalExpr child, int index)
      throws ErrorException {
    throw new IndexOutOfBoundsException(
        "Illegal index for dummy table: " + index);
  }

  @Override
  public void setDataNeededOnChild() throws ErrorException {
    // A dummy table has no columns and thus no data. So, no logic is needed.
  }

}
