package com.amazon.impala.hivecommon.api;

import com.amazon.impala.jdbc42.internal.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A delegation token in its URL-safe string form (Base64 of identifier, password, kind and service), as the
 * server hands it out; gives the DIGEST-MD5 user name and password it stands for.
 */
public class DelegationToken
{
    private final byte[] m_identifier;
    private final byte[] m_password;

    private DelegationToken(byte[] identifier, byte[] password)
    {
        m_identifier = identifier;
        m_password = password;
    }

    /**
     * Decodes a token string.
     *
     * @param tokenStr the token in its URL-safe Base64 form.
     * @return the token.
     * @throws IOException if the string is not a token.
     */
    public static DelegationToken decodeToken(String tokenStr) throws IOException
    {
        byte[] raw = new Base64(0, null, true).decode(tokenStr);
        if (0 == raw.length)
        {
            throw new IOException("Empty delegation token");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        byte[] identifier = readBytes(in);
        byte[] password = readBytes(in);
        return new DelegationToken(identifier, password);
    }

    /**
     * @return the SASL user name: the Base64 form of the identifier.
     */
    public String getIdentifier()
    {
        return new String(Base64.encodeBase64(m_identifier));
    }

    /**
     * @return the SASL password: the Base64 form of the password.
     */
    public char[] getPassword()
    {
        return new String(Base64.encodeBase64(m_password)).toCharArray();
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        long len = readVLong(in);
        if (len < 0 || len > in.available())
        {
            throw new IOException("Invalid delegation token length: " + len);
        }
        byte[] bytes = new byte[(int) len];
        in.readFully(bytes);
        return bytes;
    }

    // Variable-length integer: one byte for -112..127, otherwise a length byte and big-endian bytes.
    private static long readVLong(DataInputStream in) throws IOException
    {
        byte first = in.readByte();
        if (first >= -112)
        {
            return first;
        }
        boolean negative = first < -120;
        int size = negative ? -(first + 120) : -(first + 112);
        long value = 0;
        for (int i = 0; i < size; i++)
        {
            value = (value << 8) | (in.readByte() & 0xFF);
        }
        return negative ? ~value : value;
    }
}
