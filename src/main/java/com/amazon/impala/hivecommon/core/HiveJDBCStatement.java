/*
 * Holds per-statement state for a Hive JDBC statement: a cancel flag, an async-execution flag and
 * the kind of execute call, along with the request map and settings given at construction.
 * createDataEngine clears any earlier cancel and then builds a HiveJDBCDataEngine from this
 * statement and the request map. Other code reads the flags back through the getters.
 */
package com.amazon.impala.hivecommon.core;

import com.amazon.impala.dsi.core.impl.DSIStatement;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.dataengine.interfaces.IDataEngine;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCDataEngine;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.LinkedList;

public class HiveJDBCStatement extends DSIStatement
{

    public enum ExecuteMethodType {
        UNKNOWN,
        EXECUTE,
        EXECUTE_QUERY,
        EXECUTE_UPDATE
    }

    private boolean m_isAsyncExecution = false;
    /**
     * Set by cancel, reset by clearCancel and by createDataEngine, and reported by isCanceled.
     */
    private boolean m_isCanceled = false;
    private ConnSettingRequestMap m_requestMap;
    private HiveJDBCSettings m_settings;
    /**
     * Stays UNKNOWN until setExecuteMethodType is called.
     */
    private ExecuteMethodType m_executeMethodType = ExecuteMethodType.UNKNOWN;

    /**
     * Public and left null here; this class never assigns either list.
     */
    public LinkedList<String> m_queryIds = null;
    public LinkedList<String> m_opTypes = null;

    HiveJDBCStatement( HiveJDBCCommonConnection connection,
                       ConnSettingRequestMap requestMap,
                       HiveJDBCSettings settings ) throws ErrorException {
        super(connection);
        m_requestMap = requestMap;
        m_settings = settings;
    }

    public void cancel() {
        LogUtilities.logFunctionEntrance(getLog());
        m_isCanceled = true;
    }

    public void clearCancel() {
        LogUtilities.logFunctionEntrance(getLog());
        m_isCanceled = false;
    }

    /**
     * Only logs entry; nothing held by this class is released.
     */
    public void close() {
        LogUtilities.logFunctionEntrance(getLog());
    }

    public IDataEngine createDataEngine() throws ErrorException {
        // Reset first so that isCanceled does not report a cancel left over from an earlier
        // execution once the new engine exists.
        clearCancel();
        return new HiveJDBCDataEngine(this,m_requestMap);
    }

    public boolean getAsyncExecution() {
        return m_isAsyncExecution;
    }

    public HiveJDBCSettings getSettings() {
        return m_settings;
    }

    public ExecuteMethodType getExecuteType() {
        return m_executeMethodType;
    }

    public boolean isCanceled() {
        return m_isCanceled;
    }

    public void setAsyncExecution( boolean op ) {
        m_isAsyncExecution = op;
    }

    public void setExecuteMethodType(ExecuteMethodType type) {
        m_executeMethodType = type;
    }

}
