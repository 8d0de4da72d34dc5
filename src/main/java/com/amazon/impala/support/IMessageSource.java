package com.amazon.impala.support;

import java.util.Locale;

/**
 * A source of localized messages. Each component of the driver registers a resource bundle of
 * messages under its component id; messages are looked up by component id and key.
 * <p>
 * A message in a bundle is a {@link java.text.MessageFormat} pattern ({0}-style arguments). It
 * may start with a native error code in parentheses, e.g. <code>(12010) Table not found: {0}</code>.
 */
public interface IMessageSource
{
    /**
     * Registers the resource bundle holding the messages of a component.
     *
     * @param resourceName The base name of the bundle, e.g. <code>com.amazon.impala.exceptions.messages</code>.
     * @param componentId The id of the component.
     * @param componentName The name of the component, shown in each message of it.
     */
    void registerMessages(String resourceName, int componentId, String componentName);

    /**
     * Sets the vendor name shown in each message.
     *
     * @param vendorName The vendor name.
     */
    void setVendorName(String vendorName);

    /**
     * Loads the pattern of a message, without its native error code.
     *
     * @param locale The locale; null for the default locale.
     * @param componentId The id of the component that owns the message.
     * @param key The message key.
     * @return The pattern, or the key itself when no registered bundle holds it.
     */
    String loadMessage(Locale locale, int componentId, String key);

    /**
     * Gets the native error code a message declares.
     *
     * @param locale The locale; null for the default locale.
     * @param componentId The id of the component that owns the message.
     * @param key The message key.
     * @return The code, or -1 if the message declares none (or is missing).
     */
    int getNativeErrorCode(Locale locale, int componentId, String key);

    /**
     * Builds the full text of a message: the vendor and component names, the native error code
     * (when not negative) and the pattern filled with the parameters. A missing key is used as
     * the text itself.
     *
     * @param locale The locale; null for the default locale.
     * @param componentId The id of the component that owns the message.
     * @param key The message key.
     * @param params The parameters of the message; may be null.
     * @param nativeErrorCode The native error code to show, or -1 for none.
     * @return The text.
     */
    String formatMessage(
        Locale locale,
        int componentId,
        String key,
        String[] params,
        int nativeErrorCode);
}
