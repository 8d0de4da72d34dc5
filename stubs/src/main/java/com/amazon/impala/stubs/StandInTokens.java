// Part of the stand-in for a HiveServer2-protocol server (Impala), not the real server: its delegation tokens. A token
// is the URL-safe Base64 form of the length-prefixed identifier (owner, renewer, sequence number), password (an HMAC of
// the identifier under the server's secret key), kind and service, as Hadoop writes tokens; the binary transport's SASL
// DIGEST-MD5 mechanism takes the Base64 identifier as the user name and the Base64 password as the password.
package com.amazon.impala.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;

/**
 * Issues, renews and cancels delegation tokens, and gives DIGEST-MD5 the password of a token that is in force.
 */
final class StandInTokens implements CallbackHandler {

    private static final String HMAC = "HmacSHA256";
    private static final byte[] KIND = "HIVE_DELEGATION_TOKEN".getBytes(StandardCharsets.UTF_8);

    private final SecretKeySpec m_key;
    private final AtomicLong m_sequence = new AtomicLong();
    /** Owner of each token in force, by the Base64 form of its identifier. */
    private final Map<String, String> m_owners = new ConcurrentHashMap<String, String>();

    StandInTokens() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        m_key = new SecretKeySpec(key, HMAC);
    }

    /** Issues a token for the owner, renewable by the renewer. */
    String issue(String owner, String renewer) {
        try {
            return encode(owner, renewer);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // Not thrown: the streams write to memory.
        }
    }

    private String encode(String owner, String renewer) throws IOException {
        ByteArrayOutputStream identifier = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(identifier);
        writeBytes(out, owner.getBytes(StandardCharsets.UTF_8));
        writeBytes(out, ((null == renewer) ? "" : renewer).getBytes(StandardCharsets.UTF_8));
        writeVLong(out, m_sequence.incrementAndGet());
        byte[] id = identifier.toByteArray();
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        out = new DataOutputStream(token);
        writeBytes(out, id);
        writeBytes(out, password(id));
        writeBytes(out, KIND);
        writeBytes(out, new byte[0]);
        m_owners.put(Base64.getEncoder().encodeToString(id), owner);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token.toByteArray());
    }

    /** True when the token is in force (renewing it keeps it so). */
    boolean renew(String token) {
        return m_owners.containsKey(identifier(token));
    }

    /** Cancels the token; false when it was not in force. */
    boolean cancel(String token) {
        return null != m_owners.remove(identifier(token));
    }

    /** The owner of the token whose Base64 identifier DIGEST-MD5 authenticated, or null. */
    String owner(String saslUser) {
        return (null == saslUser) ? null : m_owners.get(saslUser);
    }

    /** DIGEST-MD5 server callbacks: the password of a token in force; its identifier may act only as itself. */
    @Override
    public void handle(Callback[] callbacks) {
        String user = null;
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                user = ((NameCallback) callback).getDefaultName();
            } else if (callback instanceof RealmCallback) {
                ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
            } else if (callback instanceof PasswordCallback && null != user && m_owners.containsKey(user)) {
                byte[] password = password(Base64.getDecoder().decode(user));
                ((PasswordCallback) callback).setPassword(Base64.getEncoder().encodeToString(password).toCharArray());
            } else if (callback instanceof AuthorizeCallback) {
                AuthorizeCallback authorize = (AuthorizeCallback) callback;
                authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
            }
        }
    }

    private byte[] password(byte[] identifier) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(m_key);
            return mac.doFinal(identifier);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Base64 form of a token's identifier, or "" when the string is not a token. */
    private static String identifier(String token) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(token)));
            byte[] id = new byte[(int) readVLong(in)];
            in.readFully(id);
            return Base64.getEncoder().encodeToString(id);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        writeVLong(out, bytes.length);
        out.write(bytes);
    }

    // Hadoop's variable-length integer: one byte for -112..127, otherwise a length byte and big-endian bytes.
    private static void writeVLong(DataOutputStream out, long value) throws IOException {
        if (value >= -112 && value <= 127) {
            out.writeByte((int) value);
            return;
        }
        int len = (value < 0) ? -120 : -112;
        long magnitude = (value < 0) ? ~value : value;
        for (long rest = magnitude; 0 != rest; rest >>= 8) {
            len--;
        }
        out.writeByte(len);
        for (int i = (len < -120) ? -(len + 120) : -(len + 112); i > 0; i--) {
            out.writeByte((int) (magnitude >> ((i - 1) * 8)));
        }
    }

    private static long readVLong(DataInputStream in) throws IOException {
        byte first = in.readByte();
        if (first >= -112) {
            return first;
        }
        int size = (first < -120) ? -(first + 120) : -(first + 112);
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (in.readByte() & 0xFF);
        }
        return (first < -120) ? ~value : value;
    }
}
