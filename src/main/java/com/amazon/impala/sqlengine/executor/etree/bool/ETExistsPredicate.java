/*
 * Tests whether a subquery yields at least one row, delegating open, close, reset and the open
 * check to that single child, which is opened forward-only.
 */
package com.amazon.impala.sqlengine.executor.etree.bool;

import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * An Exists predicate is satisfied if operand contains at least one row.
 *
 */

public class ETExistsPredicate extends ETBooleanExpr 
{

  private ETRelationalExpr m_operand;
  
  public ETExistsPredicate( ETRelationalExpr operand ) {
    this.m_operand = operand;
  }
  
  @Override
  public void close(boolean data)
  {
    m_operand.close(data);
  }

  @Override
  public boolean isOpen()
  {
    return m_operand.isOpen();
  }

  @Override
  public void reset() throws ErrorException {
    m_operand.reset();
  }

  @Override
  public <T> T acceptVisitor(IETNodeVisitor<T> visitor) throws ErrorException
  {
    return visitor.visit(this);
  }

  @Override
  public int getNumChildren()
  {
    return 1;
  }

    @Override
    public ETBoolean evaluate() throws ErrorException
    {
      // Reset before moving so repeated evaluations each test from the first row; a single move
      // decides the answer, so no further rows are read.
      m_operand.reset();
      return ETBoolean.fromBoolean(m_operand.move());
    }

    @Override
    public void open() throws ErrorException
    {
      m_operand.open( CursorType.FORWARD_ONLY );
    }

    protected IETNode getChild(int i) throws IndexOutOfBoundsException
    {
      if (0 == i)
      {
        return m_operand;
      }
      // Index 0 is the only valid child; any other index throws, with the index in the message.
      throw new IndexOutOfBoundsException("index: " + i);
    }
    
}
