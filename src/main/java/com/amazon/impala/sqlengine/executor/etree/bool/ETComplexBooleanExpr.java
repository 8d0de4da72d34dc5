package com.amazon.impala.sqlengine.executor.etree.bool;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETBinaryNode;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A class that is a superclass for boolean expressions that have a
 * non-scalar operand.  
 * 
 */
public abstract class ETComplexBooleanExpr extends ETBooleanExpr
        implements IETBinaryNode<ETValueExpr, ETRelationalExpr> {
    /**
     * The LHS of the boolean expression.
     */
    private ETValueExpr  m_leftOperand;

    /** The right hand operand of this clause */
    private ETRelationalExpr m_rightOperand;

    private ETDataRequest m_rightData;
    private ETDataRequest m_leftData;
    
    /**
     * Constructs a boolean expression with a relational right operand.
     * @param columnInfo result column info
     * @param leftOperand LHS of the predicate
     * @param rightOperand RHS of the predicate
     */
    protected ETComplexBooleanExpr( 
        IColumn columnInfo, 
        ETValueExpr leftOperand, 
        ETRelationalExpr rightOperand) {
      
      if( columnInfo == null 
          || leftOperand == null
          || rightOperand == null ) {
        throw new NullPointerException("ETComplexBooleanExpr does not take null input.");
      }
      
      // Only a single column in the rhs operand is supported.
      assert ( 1 == rightOperand.getColumnCount() ) : "Not yet supported";
      
      this.m_leftOperand = leftOperand;
      this.m_rightOperand = rightOperand;
      
      // NOTE: 
      // The following DataRequest a allocated with maxBytes of -1 because
      // the interface requires an IColumn instance. IColumn requires a max length.
      // one really doesn't exists here so it is set to -1.
      this.m_rightData 
        = new ETDataRequest( columnInfo );
      this.m_rightData.setMaxBytes( -1 );
      this.m_leftData
        = new ETDataRequest ( columnInfo );
      this.m_leftData.setMaxBytes( -1 );
    }
    

    @Override
    public void close( boolean drainOnClose)
    {
      m_leftOperand.close( drainOnClose );
      m_rightOperand.close( drainOnClose );
    }

    @Override
    public boolean isOpen()
    {
      return ( m_leftOperand.isOpen() && m_rightOperand.isOpen() );
    }

    @Override
    public void open() throws ErrorException {
      m_leftOperand.open();
      m_rightOperand.open( CursorType.FORWARD_ONLY );
    }

    
    public void reset() throws ErrorException {
      m_leftOperand.reset();
      m_rightOperand.reset();
    }

    
    /**
     * Returns two children for this binary operation:
     *  - The left (outer reference) operand
     *  - The right (subselect) operand
     * 
     * @return 2
     */
    @Override
    public int getNumChildren() {
        return 2;
    }

    /**
     * @return the LHS of the boolean expression.
     */
    public ETValueExpr getLeftOperand() {
      return m_leftOperand;
    }
    
    public ETRelationalExpr getRightOperand() {
      return m_rightOperand;
    }
    
    /**
     * Implement generic child access
     * @param i 0 for left operand, 1 for right operand
     */
    protected IETNode getChild(int i)  throws IndexOutOfBoundsException
    {
        if (0 == i)
        {
            return getLeftOperand();
        }
        if (1 == i)
        {
            return getRightOperand();
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Subclass can use this structure to avoid allocating
     * one every time the predicate is evaluated.
     * @return the ETDataRequest to use with any query from
     * the left operand.
     */
    protected ETDataRequest getLeftData () {
      return m_leftData;
    }
    
    /**
     * For use by subclasses so they do not need
     * to allocate an ETDataRequest each time evaluate is called.
     * @return the ETDataRequest to use with any query to right operand.
     */
    protected ETDataRequest getRightData() {
      return m_rightData;
    }
    
    /**
     * Populates the leftData with values received from the left operand.
     * @throws ErrorException
     */
    protected void fillLeftData() throws ErrorException {
      m_leftData.getData().setNull();
      m_leftOperand.retrieveData( m_leftData );
    }
    
    /**
     * Populates the rightData with values received from the first column of the right operand.
     * @throws ErrorException
     */
    protected void fillRightData() throws ErrorException {
      int childIndex = 0;
      m_rightData.getData().setNull();
      m_rightOperand.retrieveData( childIndex, m_rightData);
    }
}
