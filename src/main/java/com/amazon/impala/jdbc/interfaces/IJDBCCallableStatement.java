package com.amazon.impala.jdbc.interfaces;

import java.sql.CallableStatement;

/** JDBC Callablestatement interface */
public interface IJDBCCallableStatement
    extends 
	CallableStatement,
	IJDBCPreparedStatement,
	IndexedJDBCDataSource {

}
