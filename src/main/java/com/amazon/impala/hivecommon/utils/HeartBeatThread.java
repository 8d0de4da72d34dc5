/*
 * Keeps server operations alive by calling the client's sendHeartBeat for every registered handle
 * once per interval, on a daemon thread the constructor starts. Callers add and remove handles
 * under this object's monitor, and the worker holds the same monitor while it walks the list, so
 * list changes wait until a round ends. A handle whose heartbeat returns false is dropped from the
 * list. stop sets the flag, interrupts the thread and waits for it to finish.
 */
package com.amazon.impala.hivecommon.utils;

import com.amazon.impala.hivecommon.api.HS2Client;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically sends heart beats for the registered operation handles on a separate
 * daemon thread, so that user queries are not blocked by it.
 */
public class HeartBeatThread implements Runnable {
  private HS2Client m_client;
  /**
   * Milliseconds passed to Thread.sleep between rounds.
   */
  private int m_heartBeatInterval;
  /**
   * Shared by caller threads and the worker; every access holds this object's monitor.
   */
  private ArrayList<TOperationHandle> m_handleList = new ArrayList<>();

  /**
   * Atomic so that the flag set by stop on another thread is seen by the worker's loop check.
   */
  private AtomicBoolean m_stopped;
  private Thread m_thread;
  private ILogger m_logger;

  public HeartBeatThread(HS2Client client, int heartBeatInterval, ILogger logger) {
    m_logger = logger;
    LogUtilities.logFunctionEntrance(m_logger);

    this.m_client = client;
    this.m_heartBeatInterval = heartBeatInterval;
    m_stopped = new AtomicBoolean(false);
    m_thread = new Thread(this);

    // to guarantee that the JVM exits normally
    m_thread.setDaemon(true);
    // All fields are assigned before start, because run may begin before the constructor returns.
    m_thread.start();
  }

  public synchronized void addOperationHandle(TOperationHandle handle) {
    LogUtilities.logFunctionEntrance(m_logger);
    LogUtilities.logInfo("Adding " + handle.getOperationId()
            + " to the heart beat operation handle list.", m_logger);

    m_handleList.add(handle);
  }

  public synchronized int countOperationHandle() {
    LogUtilities.logFunctionEntrance(m_logger);
    LogUtilities.logInfo(
            "Number of operation handles in the heart beat are " + m_handleList.size(), m_logger);

    return m_handleList.size();
  }

  public synchronized void removeOperationHandle(TOperationHandle handle) {
    LogUtilities.logFunctionEntrance(m_logger);
    LogUtilities.logInfo("Removing " + handle.getOperationId()
                    + " from the heart beat operation handle list.", m_logger);
    // Removal matches by equals; a handle that is not registered is only logged, not an error.
    if (!m_handleList.remove(handle)) {
      LogUtilities.logWarning(
              handle.getOperationId() + " is not in the heartbeat opeartion handle list", m_logger);
    }
  }

  @Override
  public void run() {
    LogUtilities.logFunctionEntrance(m_logger);
    boolean success = true;

    while (!isStopped()) {
      try {
        // The sleep comes before each round, so the first heartbeat is sent one full interval
        // after start.
        Thread.sleep(m_heartBeatInterval);

        synchronized (this) {
          for (int i = 0; i < m_handleList.size(); i++) {
            TOperationHandle currHandle = m_handleList.get(i);

            LogUtilities.logDebug("Sending hear beat for " + currHandle.getOperationId(), m_logger);
            success = m_client.sendHeartBeat(currHandle);

            // if failure, remove it from the list
            if (!success) {
              // Since we are looping through the list and modifying it,
              // we need to adjust index for the next iteration
              m_handleList.remove(i);
              // With handles A, B, C and B failing at i = 1, removal shifts C to index 1; i drops
              // to 0 and the loop raises it back to 1, so C is still sent.
              i--;
            }
          }
        }
      } catch (InterruptedException e) {
          // Restore the interrupted status
          Thread.currentThread().interrupt();
          LogUtilities.logDebug("Heartbeat thread was interrupted. ", m_logger);
          // An interrupt, as sent by stop, ends the loop even if the stop flag was not yet seen.
          break;
      }
    }
  }

  public void stop() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    m_stopped.set(true);
    m_thread.interrupt();
    try {
      // If the caller is interrupted while waiting, its interrupt status is restored and the
      // interruption is rethrown as an ErrorException with the disconnect message key.
      m_thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      HiveJDBCExceptionUtils.logException(e, m_logger);
      ErrorException error =
          HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), e.getMessage());
      error.initCause(e);
      throw error;
    }
  }

  public boolean isStopped() {
    return m_stopped.get();
  }
}
