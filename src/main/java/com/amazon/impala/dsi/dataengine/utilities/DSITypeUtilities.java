package com.amazon.impala.dsi.dataengine.utilities;

import com.amazon.impala.dsi.exceptions.IncorrectTypeException;

import java.sql.Types;
import java.util.Arrays;

/**
 * Writes character and binary values, or a part of them, into a DataWrapper. A part starts at
 * an offset and has at most a length (-1 for the rest of the value); the methods return true
 * when the value has more data after the part written.
 */
public final class DSITypeUtilities
{
    private DSITypeUtilities()
    {
    }

    /**
     * Writes a string, or a part of it, as VARCHAR (NULL for a null string).
     *
     * @param value The string.
     * @param output The wrapper to write to.
     * @param offset The first character to write.
     * @param length The most characters to write, or -1 for all from the offset.
     * @return True if characters remain after the part written.
     */
    public static boolean outputVarCharStringData(
        String value, DataWrapper output, long offset, long length)
    {
        if (null == value)
        {
            output.setNull(Types.VARCHAR);
            return false;
        }
        int start = (int) Math.min(Math.max(offset, 0), value.length());
        int end = end(start, length, value.length());
        output.setVarChar((0 == start && end == value.length()) ? value : value.substring(start, end));
        return end < value.length();
    }

    /**
     * Writes bytes, or a part of them, as BINARY (NULL for null bytes).
     *
     * @param value The bytes.
     * @param output The wrapper to write to.
     * @param offset The first byte to write.
     * @param length The most bytes to write, or -1 for all from the offset.
     * @return True if bytes remain after the part written.
     */
    public static boolean outputBinary(byte[] value, DataWrapper output, long offset, long length)
    {
        try
        {
            return outputBytes(value, output, offset, length, (short) Types.BINARY);
        }
        catch (IncorrectTypeException e)
        {
            // BINARY is a binary type.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes bytes, or a part of them, as the given binary type (NULL for null bytes).
     *
     * @param value The bytes.
     * @param output The wrapper to write to.
     * @param offset The first byte to write.
     * @param length The most bytes to write, or -1 for all from the offset.
     * @param type BINARY, VARBINARY or LONGVARBINARY.
     * @return True if bytes remain after the part written.
     * @throws IncorrectTypeException If the type is not a binary type.
     */
    public static boolean outputBytes(
        byte[] value, DataWrapper output, long offset, long length, short type)
        throws IncorrectTypeException
    {
        if (!TypeUtilities.isBinaryType(type))
        {
            throw new IncorrectTypeException();
        }
        if (null == value)
        {
            output.setNull(type);
            return false;
        }
        int start = (int) Math.min(Math.max(offset, 0), value.length);
        int end = end(start, length, value.length);
        output.setData(type, (0 == start && end == value.length)
            ? value : Arrays.copyOfRange(value, start, end));
        return end < value.length;
    }

    private static int end(int start, long length, int size)
    {
        return (0 > length) ? size : (int) Math.min((long) start + length, size);
    }
}
