package com.amazon.impala.sqlengine.executor.etree.relation;

import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Abstract base class for aggregation nodes, delegating open, close and reset to the operand.
 */
public abstract class ETAggregate extends ETRelationalExpr {
  private final ETRelationalExpr m_operand;

  protected ETAggregate(boolean[] dataNeeded, ETRelationalExpr operand) {
    super(dataNeeded);
    m_operand = operand;
  }

  /** Returns true if this expression is open, false otherwise. */
  @Override
  public boolean isOpen() {
    return m_operand.isOpen();
  }

  /**
   * Initializes this expression, preparing it to return rows.
   *
   * @param cursorType the cursor type.
   * @throws ErrorException if a failure occurs when opening this expression.
   */
  @Override
  public void open(CursorType cursorType) throws ErrorException {
    m_operand.open(cursorType);
  }

  /**
   * Closes the expression.
   *
   * @param partialReset passed on to the operand's close.
   */
  @Override
  public void close(boolean partialReset) {
    getOperand().close(partialReset);
  }

  /**
   * Resets the expression to its initial state.
   *
   * @throws ErrorException if a failure occurs when resetting this expression.
   */
  @Override
  public void reset() throws ErrorException {
    getOperand().reset();
  }

  /**
   * Gets the data being aggregated.
   *
   * @return the expression that produces the data to be aggregated.
   */
  protected ETRelationalExpr getOperand() {
    return m_operand;
  }
}
