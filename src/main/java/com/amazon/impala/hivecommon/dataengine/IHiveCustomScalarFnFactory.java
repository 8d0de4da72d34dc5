/*
 * Creates a custom scalar function from a function name and an argument count.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Factory for custom scalar functions.
 */
public interface IHiveCustomScalarFnFactory {

    CustomScalarFunction createScalarFunction(String func, int nArgs) throws ErrorException;
}
