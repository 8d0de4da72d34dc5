package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.sqlengine.parser.DefaultLimitChecker;
import com.amazon.impala.sqlengine.parser.IExtendedPTLimitChecker;

/**
 * Extend the dsi's default value for scalar functions that we support in our engine.
 */
public class HiveJDBCLimitChecker extends DefaultLimitChecker {

	@Override
	public boolean checkScalarFnParamListStyle (IExtendedPTLimitChecker.SpecialCaseScalarFnParamList function, IExtendedPTLimitChecker.ScalarFnParamListStyle paramListStyle) {

		if (IExtendedPTLimitChecker.SpecialCaseScalarFnParamList.EXTRACT == function) {
			return (IExtendedPTLimitChecker.ScalarFnParamListStyle.Generic == paramListStyle);
		}

		// for other functions keep using the default value
		return (super.checkScalarFnParamListStyle(function,paramListStyle));
	}

}
