package com.amazon.impala.jdbc.core;

import com.amazon.impala.dsi.core.impl.DSIConnection;
import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.dsi.exceptions.BadAttrValException;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.jdbc.common.SWarningListener;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.FunctionID;

/**
 * Contains common facilities for the top-level, connection object for JDBC drivers.
 */
public abstract class DSCommonConnection extends DSIConnection
{
    /**
     * Create an DSCommonConnection object for the given connection environment.
     * 
     * @param driverEnviron
     *            The environment with which the connection needs to be associated.
     * 
     * @throws ErrorException
     *             if the connection resources cannot be created.
     */
    protected DSCommonConnection(IEnvironment driverEnviron) throws ErrorException
    {
        super(driverEnviron);
    }

    /**
     * Does nothing if transactions are ignored; otherwise reports the feature as not implemented.
     *
     * @throws ErrorException
     *             If transactions are not being ignored.
     */
    @Override
    public void beginTransaction() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        if (!m_ignoreTransactions)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    /**
     * Does nothing if transactions are ignored; otherwise reports the feature as not implemented.
     *
     * @throws ErrorException
     *             If transactions are not being ignored.
     */
    @Override
    public void commit() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        if (!m_ignoreTransactions)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    /**
     * Does nothing if transactions are ignored; otherwise reports the feature as not implemented.
     *
     * @throws ErrorException
     *             If transactions are not being ignored.
     */
    @Override
    public void createSavepoint(String name) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), name);
        if (!m_ignoreTransactions)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    /**
     * Special options that read in whether to ignore transactions.
     */
    public void readAndApplyTransactionSettings(ConnSettingRequestMap map) throws ErrorException
    {
        readIgnoreTransactionsSettings(map);
        try
        {
            // When ignoring transactions, report transaction capability 2 if support is claimed,
            // otherwise 0.
            if (m_ignoreTransactions)
            {
                if (!m_claimTransactionSupportWhenIgnoreTransactionsEnabled)
                {
                    fakeTransactionSupport('\0');
                }
                else
                {
                    fakeTransactionSupport('\u0002');
                }

            }
        }
        catch (Exception e)
        {
            ErrorException dsiEx = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.FAKE_TRANSACTION_SUPPORT_ERROR.name(), e.getMessage());
            dsiEx.initCause(e);
            throw dsiEx;
        }
    }

    /**
     * Does nothing if transactions are ignored; otherwise reports the feature as not implemented.
     *
     * @throws ErrorException
     *             If transactions are not being ignored.
     */
    @Override
    public void releaseSavepoint(String name) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), name);
        if (!m_ignoreTransactions)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    /**
     * Does nothing if transactions are ignored; otherwise reports the feature as not implemented.
     *
     * @throws ErrorException
     *             If transactions are not being ignored.
     */
    @Override
    public void rollback() throws ErrorException
    {
        if (!m_ignoreTransactions)
        {
            LogUtilities.logFunctionEntrance(getConnectionLog());
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    /**
     * Does nothing if transactions are ignored; otherwise reports the feature as not implemented.
     *
     * @throws ErrorException
     *             If transactions are not being ignored.
     */
    @Override
    public void rollback(String name) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), name);
        if (!m_ignoreTransactions)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name(), ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }
    }

    /**
     * If auto-commit is being turned off while transactions are ignored and transaction support
     * is not claimed, sets the auto-commit connection property to off.
     *
     * @param autoCommitMode
     *            The user's desired auto commit flag value.
     *
     * @param claimTransactionSupport
     *            True if the user wants to claim transaction support when
     *            m_ignoreTransactions=true and false otherwise.
     *
     * @param warningListener
     *            The warning listener whose current function is set before the property is set.
     *
     * @return True if the auto-commit property was set, false otherwise.
     *
     * @throws ErrorException
     *             If setting the property fails.
     */
    public boolean setAutoCommit(boolean autoCommitMode, boolean claimTransactionSupport, SWarningListener warningListener) throws ErrorException
    {
        new Variant("");
        try
        {
            if ((!autoCommitMode) && m_ignoreTransactions && !claimTransactionSupport)
            {
                // Variant type 3 with value 0 for the auto-commit property (19).
                Variant autoCommitOff = new Variant(3, Long.valueOf(0L));
                warningListener.clearAndSetFunction(FunctionID.CONNECTION_SET_PROPERTY);
                setProperty(19, autoCommitOff);
                return true;
            }
        }
        catch (Exception e)
        {
            ErrorException dsiEx = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.SET_AUTO_COMMIT_ERROR.name(), e.getMessage());
            dsiEx.initCause(e);
            throw dsiEx;
        }
        return false;
    }

    protected boolean m_ignoreTransactions = false;
    protected boolean m_claimTransactionSupportWhenIgnoreTransactionsEnabled = false;

    /**
     * Marks transactions as ignored and sets the driver's transaction capability property to the
     * given value.
     */
    public void fakeTransactionSupport(char maxTransactions) throws BadAttrValException,
        IncorrectTypeException, NumericOverflowException, ErrorException
    {
        m_ignoreTransactions = true;

        // Variant type 2 for the transaction capability property (136).
        setProperty(136,
            new Variant(2, Character.valueOf(maxTransactions)));
    }

    private void readIgnoreTransactionsSettings(ConnSettingRequestMap map)
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        Variant specificTransactionOption = map.getProperty("IgnoreTransactions");
        if (null != specificTransactionOption)
        {
            try
            {
                int specificTransactionOptionValue = specificTransactionOption.getInt();
                if (specificTransactionOptionValue == 0)
                {
                    m_ignoreTransactions = false;
                }
                else if (specificTransactionOptionValue == 1)
                {
                    m_ignoreTransactions = true;
                }
                else
                {
                    if (null != getWarningListener())
                    {
                        getWarningListener().postWarning(
                            new Warning(
                                WarningCode.GENERAL_WARNING,
                                105,
                                CommonJDBCMessageKey.CONN_BAD_PROPERTY.name(),
                                new String[] { "IgnoreTransactions",
                                    specificTransactionOption.getString(), "0 or 1" }));
                    }
                }
            }
            catch (Exception e)
            {
                LogUtilities.logWarning(e, getConnectionLog());
                if (null != getWarningListener())
                {
                    getWarningListener()
                        .postWarning(
                            new Warning(WarningCode.GENERAL_WARNING,
                                105,
                                CommonJDBCMessageKey.CONN_BAD_PROPERTY.name(),
                                new String[] { "IgnoreTransactions",
                                    specificTransactionOption.getString(), "Integers: 0 or 1" }));
                }
            }
        }

        // Only needed to check this flag when m_ignoreTransactions=true.
        if (m_ignoreTransactions)
        {
            Variant claimTransactionOption = map.getProperty(
                "ClaimTransactionSupportWhenIgnoreTransactionsEnabled");
            if (null != claimTransactionOption)
            {
                try
                {
                    int claimTransactionOptionValue = claimTransactionOption.getInt();
                    if (claimTransactionOptionValue == 0)
                    {
                        m_claimTransactionSupportWhenIgnoreTransactionsEnabled = false;
                    }
                    else if (claimTransactionOptionValue == 1)
                    {
                        m_claimTransactionSupportWhenIgnoreTransactionsEnabled = true;
                    }
                    else
                    {
                        if (null != getWarningListener())
                        {
                            getWarningListener().postWarning(
                                new Warning(
                                WarningCode.GENERAL_WARNING,
                                105,
                                CommonJDBCMessageKey.CONN_BAD_PROPERTY.name(),
                                new String[] {"ClaimTransactionSupportWhenIgnoreTransactionsEnabled", claimTransactionOption.getString(),"0 or 1" }));
                        }
                    }
                }
                catch (Exception e)
                {
                    LogUtilities.logWarning(e, getConnectionLog());
                    if (null != getWarningListener())
                    {
                        getWarningListener().postWarning(new Warning(
                            WarningCode.GENERAL_WARNING, 105,
                                CommonJDBCMessageKey.CONN_BAD_PROPERTY.name(),
                                new String[] { "ClaimTransactionSupportWhenIgnoreTransactionsEnabled",
                                claimTransactionOption.getString(), "Integers: 0 or 1" }));
                    }
                }
            }
        }
    }
}
