/*
 * Provides a JDBC 4.2 data source for Impala. The static block registers the ImpalaJDBC42Driver
 * class name with the base class. The overrides supply what the base class asks for: the "impala"
 * subprotocol, parsing of the URL subname into properties, and the Impala object factory.
 */
package com.amazon.impala.jdbc;

import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.impala.common.ImpalaJDBC42Driver;
import com.amazon.impala.impala.common.ImpalaJDBCObjectFactory;
import com.amazon.impala.jdbc.common.AbstractDataSource;
import com.amazon.impala.jdbc.common.JDBCObjectFactory;
import com.amazon.impala.jdbc.jdbc42.JDBC42AbstractDataSource;
import com.amazon.support.InvariantName;

import java.util.Properties;

@InvariantName
public class DataSource extends JDBC42AbstractDataSource {

	static {
		AbstractDataSource.initialize(ImpalaJDBC42Driver.class.getName());
	}
	
	@Override
	protected boolean parseSubName(String subName, Properties properties) {
        boolean result = CoreUtils.parseSubName(subName, properties);
        // Both fixed entries are put after parsing, so they overwrite any same-named keys the
        // subname set, while the parse result is still returned as is.
        properties.put("HiveServerType", "2");
        properties.put("DatabaseType", "Impala");
        return result;
	}

	@Override
	protected String getSubProtocol() {
		return "impala";
	}

	@Override
	protected JDBCObjectFactory createJDBCObjectFactory() {
		return new ImpalaJDBCObjectFactory();
	}
}
