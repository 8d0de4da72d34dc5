/*
 * Supplies the socket-timeout logic shared by client implementations, which only need to provide
 * their protocol through getProtocol. Arrow is reported as disabled unless a subclass overrides
 * isArrowEnabled. setSocketTimeout inspects the protocol's transport. A TETHttpClient gets
 * setReadTimeout, and a TSocket, used directly or wrapped by a SASL transport, gets setTimeout. A
 * SASL transport over anything else raises NULL_SOCKET_ERROR, and any other transport class raises
 * UNSUPPOTED_TTRANSPORT naming that class.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.amazon.impala.jdbc42.internal.apache.thrift.transport.TSocket;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Base class for HiveClient implementations of different API versions.
 */
public abstract class HiveClientBase<HiveApiBuffer extends IHiveServerBuffer>
    implements IHiveClient<HiveApiBuffer> {

  @Override
  public boolean isArrowEnabled() {
    return false;
  }

  @Override
  public void setSocketTimeout(int timeout) throws ErrorException {
    TProtocol protocol = getProtocol();
    if (protocol.getTransport() instanceof TETHttpClient) {
      ((TETHttpClient)protocol.getTransport()).setReadTimeout(timeout);
    } else {
      TSocket transport;
      if (protocol.getTransport() instanceof TSocket) {
        transport = (TSocket)protocol.getTransport();
      } else if (protocol.getTransport() instanceof TSaslClientTransport) {
        TSaslClientTransport sasl
            = (TSaslClientTransport)protocol.getTransport();
        if (sasl.getUnderlyingTransport() instanceof TSocket) {
          transport = (TSocket)sasl.getUnderlyingTransport();
        } else {
          // A SASL transport over a non-socket transport leaves no socket to configure, which the
          // null check below reports as an error.
          transport = null;
        }
      } else {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey
            .UNSUPPOTED_TTRANSPORT.name(), new String[]{protocol.getTransport().getClass().getName()});
      }
      if (null == transport) {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey
            .NULL_SOCKET_ERROR.name());
      } else {
        transport.setTimeout(timeout);
      }
    }
  }

  protected abstract TProtocol getProtocol();
}
