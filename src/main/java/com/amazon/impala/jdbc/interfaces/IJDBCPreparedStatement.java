package com.amazon.impala.jdbc.interfaces;

import java.sql.PreparedStatement;

/** JDBC Prepared Statement template. */
public interface IJDBCPreparedStatement 
    extends 
	PreparedStatement,
	IJDBCStatement {
}
