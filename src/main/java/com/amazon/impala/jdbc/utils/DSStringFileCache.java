package com.amazon.impala.jdbc.utils;

import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string cache kept in a file, one entry per line: key, value and expiry time (seconds since
 * the epoch) separated by a delimiter character. The value and the expiry must not contain the
 * delimiter; the key may.
 */
public class DSStringFileCache extends DSStringCache
{
    private final String m_filePath;
    private final char m_delimiter;

    /**
     * Creates a cache backed by the given file. The file is created on the first write.
     *
     * @param log                        The logger.
     * @param filePath                   Path of the cache file.
     * @param isRedactKeyInLogAndErrMsg  Whether keys are left out of logs and error messages.
     * @param isRedactValInLogAndErrMsg  Whether values are left out of logs and error messages.
     * @param delimiter                  Character between the fields of a line.
     */
    public DSStringFileCache(
        ILogger log,
        String filePath,
        boolean isRedactKeyInLogAndErrMsg,
        boolean isRedactValInLogAndErrMsg,
        char delimiter)
    {
        super(log, isRedactKeyInLogAndErrMsg, isRedactValInLogAndErrMsg);
        m_filePath = filePath;
        m_delimiter = delimiter;
    }

    /**
     * Returns the value stored for the key, or null if there is none or it has expired.
     */
    @Override
    public synchronized String getValue(String key) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, redactKey(key));
        DSStringCacheEntry entry = readEntries().get(key);
        if (null == entry || entry.expiry < nowSeconds())
        {
            return null;
        }
        return entry.value;
    }

    /**
     * Returns the expiry time (seconds since the epoch) stored for the key, or 0 if there is none.
     */
    @Override
    public synchronized long getExpiry(String key) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, redactKey(key));
        DSStringCacheEntry entry = readEntries().get(key);
        return (null == entry) ? 0L : entry.expiry;
    }

    /**
     * Stores the value for the key, to expire after the given number of seconds.
     *
     * @return true once the file is written.
     */
    @Override
    public synchronized boolean setValue(String key, String value, long expiry) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, redactKey(key), redactValue(value), expiry);
        Map<String, DSStringCacheEntry> entries = readEntries();
        long now = nowSeconds();
        long expiresAt = (Long.MAX_VALUE - now < expiry) ? Long.MAX_VALUE : now + expiry;
        entries.put(key, new DSStringCacheEntry(key, value, expiresAt));
        writeEntries(entries);
        return true;
    }

    private Map<String, DSStringCacheEntry> readEntries() throws ErrorException
    {
        Map<String, DSStringCacheEntry> entries = new LinkedHashMap<String, DSStringCacheEntry>();
        File file = new File(m_filePath);
        if (!file.exists())
        {
            return entries;
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while (null != (line = reader.readLine()))
            {
                int expiryStart = line.lastIndexOf(m_delimiter);
                int valueStart = (expiryStart > 0) ? line.lastIndexOf(m_delimiter, expiryStart - 1) : -1;
                if (valueStart < 0)
                {
                    continue;
                }
                try
                {
                    String key = line.substring(0, valueStart);
                    entries.put(key, new DSStringCacheEntry(
                        key,
                        line.substring(valueStart + 1, expiryStart),
                        Long.valueOf(line.substring(expiryStart + 1))));
                }
                catch (NumberFormatException e)
                {
                    LogUtilities.logWarning("Skipping a malformed line of the cache file " + m_filePath, m_logger);
                }
            }
            return entries;
        }
        catch (IOException e)
        {
            throw fileError(e);
        }
        finally
        {
            closeQuietly(reader);
        }
    }

    private void writeEntries(Map<String, DSStringCacheEntry> entries) throws ErrorException
    {
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(m_filePath, false), StandardCharsets.UTF_8));
            for (DSStringCacheEntry entry : entries.values())
            {
                writer.write(entry.key + m_delimiter + entry.value + m_delimiter + entry.expiry);
                writer.newLine();
            }
            writer.close();
            writer = null;
        }
        catch (IOException e)
        {
            throw fileError(e);
        }
        finally
        {
            closeQuietly(writer);
        }
    }

    private ErrorException fileError(IOException e)
    {
        ErrorException ex = DSDriver.s_CommonMessages.createGeneralException(
            CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(),
            new String[] { m_filePath, e.getMessage() });
        ex.initCause(e);
        return ex;
    }

    private static void closeQuietly(java.io.Closeable closeable)
    {
        if (null != closeable)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                // The data is already read or the write already failed; nothing to add.
            }
        }
    }

    private String redactKey(String key)
    {
        return m_isRedactKeyInLogAndErrMsg ? "****" : key;
    }

    private String redactValue(String value)
    {
        return m_isRedactValInLogAndErrMsg ? "****" : value;
    }

    private static long nowSeconds()
    {
        return System.currentTimeMillis() / 1000L;
    }
}
