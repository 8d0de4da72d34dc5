/*
 * Extends java.sql.Connection with calls to obtain, renew and cancel a delegation token, which is
 * passed around as a string, with failures reported as SQLException.
 */
package com.amazon.impala.hivecommon.core;

import java.sql.Connection;
import java.sql.SQLException;

public interface IHadoopConnection extends Connection {

    public void cancelDelegationToken(String tokenStr) throws SQLException;

    public String getDelegationToken(String owner, String renewer) throws SQLException;

    public void renewDelegationToken(String tokenStr) throws SQLException;

}
