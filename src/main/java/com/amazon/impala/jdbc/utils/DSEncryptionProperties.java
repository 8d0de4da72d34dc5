/*
 * Holds a key string, an optional Base64 IV and an IV flag, and builds AES-GCM ciphers with a
 * 128-bit tag from them. initEncryptionCipher and initDecryptionCipher each create a new Cipher
 * through initCipher and store it in a public field that DSEncryptionUtils reads, so they must run
 * before any encrypt or decrypt call. The key string is first fitted to 16 characters, and its
 * bytes are then Base64-encoded; those encoded bytes form the AES key.
 */
package com.amazon.impala.jdbc.utils;

import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DSEncryptionProperties {
  private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String SECRET_KEY_ALGORITHM = "AES";
  private static final int GCM_TLEN_SIZE = 128;
  private static final int EXPECTED_KEY_LENGTH = 16;
  private static final String CHAR_TO_APPEND_KEY = "*";

  public String m_key;
  public String m_iv;
  public Cipher m_aesCipher_encrypt;
  public Cipher m_aesCipher_decrypt;
  public Boolean m_useDefaultIV;

  public DSEncryptionProperties(String key, String iv, ILogger logger, Boolean useDefaultIV) throws ErrorException {
    m_key  = key;
    m_iv = iv;
    m_useDefaultIV = useDefaultIV;
  }

  private Cipher initCipher(int cipherMode, ILogger log) throws ErrorException{
    LogUtilities.logFunctionEntrance(log);
    try {
      // Sixteen single-byte characters encode to 24 Base64 characters, which gives a 24-byte
      // AES-192 key; characters that take more bytes in the default charset change that length,
      // and an invalid length ends in InvalidKeyException.
      SecretKeySpec aesKey_encrypt = new SecretKeySpec(Base64.getEncoder().encode(trimEncryptionKey(this.m_key).getBytes()), SECRET_KEY_ALGORITHM);
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
      // m_useDefaultIV is unboxed here, so it must not be null; the default IV is a zero-filled
      // array of the cipher's block size, which is 16 bytes for AES.
      if (m_useDefaultIV) {
        cipher.init(cipherMode, aesKey_encrypt, new GCMParameterSpec(GCM_TLEN_SIZE, new byte[cipher.getBlockSize()]));
      } else { 
        // An m_iv that is not valid Base64 throws IllegalArgumentException, which the catch below
        // does not handle.
        cipher.init(cipherMode, aesKey_encrypt, new GCMParameterSpec(GCM_TLEN_SIZE, Base64.getDecoder().decode(this.m_iv)));
      }
      return cipher;
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILED_ENCRYPTION_INITIALIZATION.name(), e.getMessage(), e);
    }
  }

  // This function will make sure that the key provided has proper length for encryption
  // The key is padded with '*' if the key length passed is less than 16
  // The key is truncated till 16 when the key length passed is greater than 16
  private String trimEncryptionKey(String key) {
    // A null key is treated as empty, and the length is counted in chars; for example, "secret"
    // becomes "secret" followed by ten '*'.
    if (null == key) {
      key = "";
    }
    int sizeOfKey = key.length();
    StringBuilder keyBuilder = new StringBuilder(key);
    if (EXPECTED_KEY_LENGTH > sizeOfKey) {
      for (int i = sizeOfKey; i < EXPECTED_KEY_LENGTH; i++) {
        keyBuilder.append(CHAR_TO_APPEND_KEY);
      }
      return keyBuilder.toString();
    }
    else if (EXPECTED_KEY_LENGTH < sizeOfKey) {
      return keyBuilder.substring(0, EXPECTED_KEY_LENGTH);
    }
    return key;
  }

  public void initEncryptionCipher(ILogger log) throws ErrorException {
    this.m_aesCipher_encrypt = initCipher(Cipher.ENCRYPT_MODE, log);
  }

  public void initDecryptionCipher(ILogger log) throws ErrorException {
   this.m_aesCipher_decrypt = initCipher(Cipher.DECRYPT_MODE, log);
  }

}
