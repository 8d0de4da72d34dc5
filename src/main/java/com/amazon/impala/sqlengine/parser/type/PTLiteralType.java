package com.amazon.impala.sqlengine.parser.type;

/**
 * The kinds of {@link com.amazon.impala.sqlengine.parser.parsetree.PTLiteralNode}.
 */
public enum PTLiteralType
{
    /** {@code NULL}. */
    NULL,
    /** {@code TRUE} or {@code FALSE}. */
    BOOLEAN,
    /** An integer written without a sign. */
    UINT,
    /** An integer written with a sign; the value keeps a leading '-' only. */
    SINT,
    /** An exact number with a decimal point. */
    DECIMAL,
    /** A number with an exponent. */
    APPROXNUM,
    /** A character string; the value is its content, without quotes. */
    CHARSTR,
    /** A binary string; the value is its hexadecimal digits. */
    BINARY,
    /** {@code {d '...'}} or {@code DATE '...'}; the value is the text in quotes. */
    DATE,
    /** {@code {t '...'}} or {@code TIME '...'}; the value is the text in quotes. */
    TIME,
    /** {@code {ts '...'}} or {@code TIMESTAMP '...'}; the value is the text in quotes. */
    TIMESTAMP
}
