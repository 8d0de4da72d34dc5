package com.amazon.impala.dsi.core.impl;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger that appends the messages of its level and the levels above it to a log file. The
 * file is opened when the first message is written.
 */
public class DSILogger implements ILogger
{
    private final String m_key;

    private volatile String m_path;

    private final String m_fileName;

    private volatile LogLevel m_level;

    private PrintWriter m_writer = null;

    /**
     * Creates a logger that writes nothing until a level is set; its file is
     * &lt;key&gt;.log in the working directory.
     *
     * @param key The name of the logger.
     */
    public DSILogger(String key)
    {
        this(key, LogLevel.OFF);
    }

    /**
     * Creates a logger of the given level; its file is &lt;key&gt;.log in the working directory.
     *
     * @param key The name of the logger.
     * @param level The level.
     */
    public DSILogger(String key, LogLevel level)
    {
        this(key, level, null, null);
    }

    /**
     * Creates a logger of the given level that writes to the given file.
     *
     * @param key The name of the logger.
     * @param level The level.
     * @param path The folder of the log file, or null for the working directory.
     * @param name The name of the log file, or null for &lt;key&gt;.log.
     */
    public DSILogger(String key, LogLevel level, String path, String name)
    {
        m_key = key;
        m_level = (null == level) ? LogLevel.OFF : level;
        m_path = path;
        m_fileName = (null == name || name.isEmpty()) ? key + ".log" : name;
    }

    // The log file.
    private File getLogFile()
    {
        return (null == m_path || m_path.isEmpty())
            ? new File(m_fileName) : new File(m_path, m_fileName);
    }

    @Override
    public boolean isEnabled()
    {
        return LogLevel.OFF != m_level;
    }

    @Override
    public LogLevel getLogLevel()
    {
        return m_level;
    }

    @Override
    public void setLogLevel(LogLevel level)
    {
        m_level = (null == level) ? LogLevel.OFF : level;
    }

    /**
     * Moves the log file to another folder; the next message opens the file there.
     *
     * @param path The folder of the log file, or null for the working directory.
     */
    public void setLogPath(String path)
    {
        synchronized (this)
        {
            if (null != m_writer)
            {
                m_writer.close();
                m_writer = null;
            }
            m_path = path;
        }
    }

    @Override
    public void logError(String packageName, String className, String methodName, String message)
    {
        log(LogLevel.ERROR, packageName, className, methodName, message);
    }

    @Override
    public void logWarning(String packageName, String className, String methodName, String message)
    {
        log(LogLevel.WARNING, packageName, className, methodName, message);
    }

    @Override
    public void logInfo(String packageName, String className, String methodName, String message)
    {
        log(LogLevel.INFO, packageName, className, methodName, message);
    }

    @Override
    public void logDebug(String packageName, String className, String methodName, String message)
    {
        log(LogLevel.DEBUG, packageName, className, methodName, message);
    }

    @Override
    public void logTrace(String packageName, String className, String methodName, String message)
    {
        log(LogLevel.TRACE, packageName, className, methodName, message);
    }

    private void log(
        LogLevel level, String packageName, String className, String methodName, String message)
    {
        if (LogLevel.OFF == level || m_level.ordinal() < level.ordinal())
        {
            return;
        }
        String line = new SimpleDateFormat("MMM dd HH:mm:ss.SSS").format(new Date())
            + " " + level.name() + " " + Thread.currentThread().getId() + " "
            + ((null == packageName || packageName.isEmpty()) ? "" : packageName + ".")
            + className + "." + methodName + ": " + message;
        synchronized (this)
        {
            try
            {
                if (null == m_writer)
                {
                    File file = getLogFile();
                    File folder = file.getAbsoluteFile().getParentFile();
                    if (null != folder && !folder.exists())
                    {
                        folder.mkdirs();
                    }
                    m_writer = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
                }
                m_writer.println(line);
            }
            catch (IOException e)
            {
                // A log that cannot be written is not an error of the driver's work.
                m_level = LogLevel.OFF;
            }
        }
    }

    @Override
    public String toString()
    {
        return "DSILogger(" + m_key + ")";
    }
}
