/*
 * Encrypts and decrypts strings with the ciphers held in a DSEncryptionProperties, whose matching
 * init method must have been called first. EncryptFromHex encodes the text as UTF-8, encrypts it
 * and returns Base64; DecryptFromHex decodes the Base64, decrypts it and reads the bytes as UTF-8.
 * Cipher failures are rethrown as ErrorException.
 */
package com.amazon.impala.jdbc.utils;

import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final public class DSEncryptionUtils {
    public static String DecryptFromHex(
        String cipherText,
        DSEncryptionProperties properties, 
        ILogger log) throws ErrorException {
        LogUtilities.logFunctionEntrance(log);
        try {
                // Invalid Base64 throws IllegalArgumentException without wrapping; a failed GCM
                // tag check raises a BadPaddingException subtype, which is wrapped.
                byte[] decodedValues = Base64.getDecoder().decode(cipherText);
                String decryptedValue = new String(properties.m_aesCipher_decrypt.doFinal(decodedValues), StandardCharsets.UTF_8);
                return decryptedValue;
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
            }
    }

    public static String EncryptFromHex(
        String plainText,
        DSEncryptionProperties properties, 
        ILogger log) throws ErrorException {
        LogUtilities.logFunctionEntrance(log);
        try {
            // A null plainText throws NullPointerException here, before any encryption happens.
            String encryptedValue = Base64.getEncoder().encodeToString(properties.m_aesCipher_encrypt.doFinal(plainText.getBytes("UTF-8")));
            return encryptedValue;
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
                throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
            }
    }

}
