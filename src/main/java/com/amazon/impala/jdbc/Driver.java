/*
 * Provides the JDBC entry point for Impala connections. When the class loads, it registers an
 * instance of itself with the base driver along with the ImpalaJDBC42Driver class name. It then
 * answers the base class's calls with the "impala" subprotocol, subname parsing into connection
 * properties, and the factory for JDBC objects.
 */
package com.amazon.impala.jdbc;

import com.amazon.impala.hivecommon.core.CoreUtils;
import com.amazon.impala.impala.common.ImpalaJDBC42Driver;
import com.amazon.impala.impala.common.ImpalaJDBCObjectFactory;
import com.amazon.impala.jdbc.common.AbstractDriver;
import com.amazon.impala.jdbc.common.JDBCObjectFactory;
import com.amazon.impala.jdbc.jdbc42.JDBC42AbstractDriver;
import com.amazon.support.InvariantName;

import java.util.Properties;

/**
 * The <code>Driver</code> provides an entry point for the client
 * application and acts as a factory for JDBC connections.
 * 
 */
@SuppressWarnings( { "deprecation" } )
@InvariantName
public class Driver extends JDBC42AbstractDriver {

	// Setup the drivers.
	static {
		try {
			AbstractDriver.initialize( new Driver(), ImpalaJDBC42Driver.class.getName() );
		} catch ( Exception e ) {
			// A failed registration is only printed to standard error, so loading this class does
			// not throw.
			System.err.println( e.getLocalizedMessage() );
		}
	}

	@Override
	protected boolean parseSubName(String subName, Properties properties) {
        boolean result = CoreUtils.parseSubName(subName, properties);
        // These entries are written after parsing and replace any same-named values from the
        // subname.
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
