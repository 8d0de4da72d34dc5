package com.amazon.impala.hivecommon.exceptions;

import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TTransportException;

/**
 * Thrift exceptions used to inform the reconnection system that authentication has become invalid.
 */
public class TETokenExpirationException extends TTransportException {
    public TETokenExpirationException(String errMsg) {
        super(errMsg);
    }
}
