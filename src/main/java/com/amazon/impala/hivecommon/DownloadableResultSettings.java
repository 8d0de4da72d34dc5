/*
 * Mutable set of options for downloading query result files; its fields are public and are
 * assigned directly.
 */
package com.amazon.impala.hivecommon;

public class DownloadableResultSettings {
    /**
     * Sentinel value of -1 meaning no per-file byte limit was set.
     */
    public static int MAX_BYTES_PER_FILE_IS_NOT_SET = -1;

    public boolean m_isEnableQueryResultDownload;
    public boolean m_isConsiderAllResultFileDownloadErrorsRetriable;
    public boolean m_isSslRequiredForQueryResultDownload;
    public int m_maxBytesPerFile;
    public int m_maxConsecutiveResultFileDownloadRetries;
    public int m_downloadRetryWaitTime;
    public int m_maxDownloadThreads;
    public int m_downloadTimeout;
    public int m_resultFileLinkExpiryBuffer;
    public WholeNumberIntervalList m_retriableHttpCodeForDownloadableResult;

    /**
     * Only three flags are set here; the int fields start at 0 and the interval list stays null
     * until assigned.
     */
    public DownloadableResultSettings() {
        m_isEnableQueryResultDownload = false;
        m_isConsiderAllResultFileDownloadErrorsRetriable = true;
        m_isSslRequiredForQueryResultDownload = true;
    }
}
