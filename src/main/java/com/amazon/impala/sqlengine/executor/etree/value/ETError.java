package com.amazon.impala.sqlengine.executor.etree.value;

import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNodeVisitor;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * ETError represents a value expression (regardless of context)
 * that will generate an error if one ever attempts to access its
 * value or visit it.
 *
 * This is a constant expression because it does not evaluate to
 * a value at runtime.
 */
public class ETError extends ETConstant {

    private ErrorException m_error;

    public ETError(ErrorException e){
        m_error = e;
    }

    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> nodeVisitor)
        throws ErrorException {
        throw m_error;
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest)
      throws ErrorException {
      throw m_error;
    }
}
