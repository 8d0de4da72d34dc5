package com.amazon.impala.jdbc.utils;

/**
 * Thrown when the server does not offer the primary key / foreign key API calls.
 */
public class HivePkFkAPINotSupportedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     */
    public HivePkFkAPINotSupportedException()
    {
        super("The server does not support the primary key and foreign key API.");
    }
}
