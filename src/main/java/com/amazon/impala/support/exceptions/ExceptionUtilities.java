package com.amazon.impala.support.exceptions;

/**
 * Helpers for locating the resources of exceptions.
 */
public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
        // No instances.
    }

    /**
     * Gets the package name of a class, e.g. to name the message resource beside it.
     *
     * @param cls The class.
     * @return The package name; empty for the default package.
     */
    public static String getPackageName(Class<?> cls)
    {
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(0, dot);
    }
}
