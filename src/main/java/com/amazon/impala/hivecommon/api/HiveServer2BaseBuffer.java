package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.utilities.StringConverter;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.IServerVersion;
import com.amazon.impala.hivecommon.IServerVersionUtils;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The HiveServer2BaseBuffer is a base class for HiveServer2Buffers
 * that bridges the gap between the thrift protocol request and the driver.
 *
 * This class must wrap any protocol specific structures and methods
 * so the driver can support multiple protocol versions using the same implementation.
 *
 */

public abstract class HiveServer2BaseBuffer implements IHiveServerBuffer {

    public TFetchResultsResp m_hiveServer2Buffer = null;

    protected boolean m_isBufferInitialized = false;
    public ILogger m_logger = null;
    protected int m_numRows = 0;
    public HiveJDBCSettings m_settings;

    /**
     * Constructor
     *
     * @param logger instance of ILogger
     * @param settings instance of HiveJDBCSettings
     */
    public HiveServer2BaseBuffer(ILogger logger, HiveJDBCSettings settings) {
        m_logger = logger;
        m_settings = settings;
    }

    /**
     * Retrieves the data present at the given row and column index.
     *
     * @param zeroBasedColumn the zero based column index
     * @param zeroBasedRow the zero based row index
     * @param columnCount the count of columns in the metadata
     * @param buffer the buffer where the data is eventually copied
     * @param maxLength the maximum length of the buffer
     * @param decimalDigits the decimal or scale value
     * @param timestampFormat the format of the timestamp value
     * @param settings Hive JDBC settings
     * @return true if the data present at the given row and column index is null, else false
     * @throws ErrorException
     */
    @Override
    abstract public boolean getData(
            int zeroBasedColumn,
            long zeroBasedRow,
            long columnCount,
            DataWrapper buffer,
            int maxLength,
            short decimalDigits,
            String timestampFormat,
            HiveJDBCSettings settings)
                throws ErrorException;

    /**
     * Gets the hiveServer2Buffer.
     *
     * @return the hiveServer2Buffer
     */
    public TFetchResultsResp getHiveServer2Buffer() {
        return m_hiveServer2Buffer;
    }

    /**
     * Gets the column based on the given index.
     *
     * @param columnIndex the zero based column index
     * @return the list of Integer values in the given column
     * @throws ErrorException
     */
    abstract public List<Integer> getIntColumn(int columnIndex)
            throws ErrorException;

    /**
     * Get the number of columns in the given buffer.
     *
     * @return the number of columns in the given buffer
     */
    abstract public int getNumColumns();

    /**
     * Get the number of rows in the given buffer.
     *
     * @return number of rows in the given buffer
     */
    @Override
    public int getNumRowsInBuffer() {
        return m_numRows;
    }

    /**
     * Get a column based on the given index.
     *
     * @param columnIndex the zero based column index
     * @return the list of String values in the given column
     * @throws ErrorException
     */
    abstract public List<String> getStringColumn(int columnIndex)
            throws ErrorException;

    /**
     * Performs any one-time initialization.
     * @throws ErrorException
     */
    @Override
    final public void initializeBuffer() throws ErrorException {
        if (!m_isBufferInitialized) {
            setNumRows();
            handleInitializeBuffer();
            m_isBufferInitialized = true;
        }
    }

    /**
     * Check if the buffer needs to be fetched again to the server.
     *
     * @param zeroBasedCurrentRow zeroBasedCurrentRow
     * @return whether the buffer needs to be fetched again to the server.
     * @throws ErrorException
     */
    @Override
    public boolean isGetNextBuffer(int zeroBasedCurrentRow)
            throws ErrorException {
        return zeroBasedCurrentRow >= m_numRows;
    }

    /**
     * Parses a row in the given buffer.
     *
     * @param rowIndex the zero based row index
     * @throws ErrorException
     */
    @Override
    public void parseRow(int rowIndex) throws ErrorException {
    }

    /**
     * Sets the hiveServer2Buffer.
     *
     * @param hiveServer2Buffer the hiveServer2Buffer
     */
    public void setHiveServer2Buffer(TFetchResultsResp hiveServer2Buffer) {
        m_hiveServer2Buffer = hiveServer2Buffer;
        m_isBufferInitialized = false;
    }

    // Falls back to time-only and date-only parsing when the server supports them.
    protected Timestamp convertTimestamp (String value) {
        Timestamp timestamp = null;
        try {
            if (m_settings.m_useCustomTimestampConverter) {
                timestamp = StringConverter.parseTimestamp(value, null);
            } else {
                timestamp = Timestamp.valueOf(value);
            }
        } catch (IllegalArgumentException e) {
            IServerVersionUtils platformVersionUtils =
                    m_settings.m_platformVersionUtils;
            IServerVersion serverVersion =
                    m_settings.m_serverVersion;

            if (platformVersionUtils.supportsTimeOnlyTimestamp(serverVersion) &&
                    m_settings.m_supportTimeOnlyTimestamp){
                try {
                    Time time = StringConverter.parseTime(value, null);

                    if (null != time) {
                        // Time parsed: place it on today's date.
                        Date today = Calendar.getInstance().getTime();
                        timestamp = new Timestamp(time.getTime());
                        timestamp.setYear(today.getYear());
                        timestamp.setMonth(today.getMonth());
                        timestamp.setDate(today.getDate());
                    }
                } catch (IllegalArgumentException t) {
                    if (platformVersionUtils.supportsDateOnlyTimestamp(
                            serverVersion)) {
                        java.sql.Date date = StringConverter.parseDate(value, null);

                        if (null != date) {
                            return new Timestamp(date.getTime());
                        }
                    }
                    throw e;
                }
            } else {
                throw e;
            }
        }
        return timestamp;
    }

    /**
     * Handles the Buffer initialization
     *
     * @throws ErrorException
     */
    protected abstract void handleInitializeBuffer()
            throws ErrorException;

    /**
     * Sets the number of rows in the given buffer.
     *
     * @throws ErrorException
     */
    protected abstract void setNumRows() throws ErrorException;

}
