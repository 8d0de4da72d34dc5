package com.amazon.impala.support.exceptions;

/**
 * The kind of <code>SQLException</code> an error is reported as (see
 * <code>ExceptionConverter</code>).
 */
public enum ExceptionType
{
    /** Chosen from the SQL state: <code>SQLException</code> or the subclass of its class. */
    DEFAULT,

    /** <code>SQLDataException</code>. */
    DATA,

    /** <code>SQLFeatureNotSupportedException</code>. */
    FEATURE_NOT_IMPLEMENTED,

    /** <code>SQLNonTransientException</code>. */
    NON_TRANSIENT,

    /** <code>SQLTimeoutException</code>. */
    TIME_OUT,

    /** <code>SQLClientInfoException</code>. */
    CLIENT_INFO
}
