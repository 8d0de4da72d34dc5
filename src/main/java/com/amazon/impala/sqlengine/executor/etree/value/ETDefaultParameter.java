/*
 * A leaf node with no children standing for a DEFAULT parameter in DML; it only tracks an open
 * flag and never yields a value itself.
 */
package com.amazon.impala.sqlengine.executor.etree.value;

import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Class to represent a DEFAULT parameter in DML. (An actual value will be
 * determined at run time.)
 */
public class ETDefaultParameter extends ETValueExpr {
  /**
   * Set by open and cleared by close; only isOpen reads it.
   */
  private boolean m_isOpened;
  @Override
  public void close(boolean closeChildren) {
    // The closeChildren flag has no effect because this node has no children.
    m_isOpened = false;
  }

  @Override
  public boolean isOpen() {
    return m_isOpened;
  }

  @Override
  public <T> T acceptVisitor(IETNodeVisitor<T> visitor) throws ErrorException {
    // Dispatches to the visitor's overload for this type.
    return (visitor.visit(this));
  }

  @Override
  public int getNumChildren() {
    return 0;
  }

  @Override
  public void open() throws ErrorException {
    m_isOpened = true;
  }

  @Override
  /**
   * Never provides data.
   */
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    return false;
  }

  @Override
  protected IETNode getChild(int index) throws IndexOutOfBoundsException {
    // No index is valid because getNumChildren returns zero.
    throw new IndexOutOfBoundsException();
  }
}
