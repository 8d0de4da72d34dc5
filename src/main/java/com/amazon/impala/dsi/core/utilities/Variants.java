package com.amazon.impala.dsi.core.utilities;

/**
 * Factory methods for Variant values.
 */
public final class Variants
{
    private Variants()
    {
    }

    /**
     * Makes a string variant.
     *
     * @param value The string.
     * @return The variant.
     */
    public static Variant makeWString(String value)
    {
        return new Variant(Variant.TYPE_WSTRING, value);
    }
}
