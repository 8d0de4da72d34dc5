package com.amazon.impala.sqlengine.executor.etree.bool.functor.comp;

import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETBoolean;
import com.amazon.impala.support.exceptions.ErrorException;

/** Common interface for comparison operator functors. */
public interface IBooleanCompFunctor {
    /** Evaluate the comparison and return the result. */
    ETBoolean evaluate(ISqlDataWrapper left, ISqlDataWrapper right) throws ErrorException;
}
