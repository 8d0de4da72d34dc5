/*
 * Wraps another DSStringCache and stores values in it encrypted, while keys and expiries pass
 * through unchanged. setValue encrypts the value and hands it to the wrapped cache, getValue reads
 * from the wrapped cache and decrypts, and getExpiry delegates directly. Each get or set rebuilds
 * its cipher on the shared DSEncryptionProperties before use, so that object always holds the most
 * recently built cipher.
 */
package com.amazon.impala.jdbc.utils;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

public class DSStringEncryptedCache extends DSStringCache {
    private DSStringCache m_cache;
    private DSEncryptionProperties m_encryptProp;
    
    public DSStringEncryptedCache(
        ILogger log,
        DSStringCache cache,
        boolean isRedactKeyInLogAndErrMsg, 
        boolean isRedactValInLogAndErrMsg,
        DSEncryptionProperties encryptProperties) {
        super(log, isRedactKeyInLogAndErrMsg, isRedactValInLogAndErrMsg);
        this.m_cache = cache;
        this.m_encryptProp = encryptProperties;
     }

     @Override
     public String getValue(String key) throws ErrorException {
         LogUtilities.logFunctionEntrance(m_logger);
         // A null key returns null without querying the wrapped cache, and a cache miss also
         // returns null.
         if (key == null) {
            return null;
         }
         String cached_value = m_cache.getValue(key);
         // if not present in the cache
         if (cached_value == null) {
            return null;
         }
         // if present then decrypt and return the value
         m_encryptProp.initDecryptionCipher(m_logger);
         String decryptedValue = DSEncryptionUtils.DecryptFromHex(
             cached_value, m_encryptProp, m_logger);
         return decryptedValue;

     }

    @Override
    public long getExpiry(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_cache.getExpiry(key);
     }

     @Override
     public boolean setValue(String key, String value, long expiry) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // The wrapped cache stores the Base64 ciphertext from EncryptFromHex, which getValue later
        // decodes; a null value throws NullPointerException during encryption.
        m_encryptProp.initEncryptionCipher(m_logger);
        String encryptedValue = DSEncryptionUtils.EncryptFromHex(
            value, m_encryptProp, m_logger);
        return m_cache.setValue(key, encryptedValue, expiry);
     }
}
