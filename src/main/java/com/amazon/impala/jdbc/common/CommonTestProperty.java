package com.amazon.impala.jdbc.common;

/**
 * Holder for test-only connection settings; a connection keeps one, or null when none are set.
 */
public class CommonTestProperty
{
}
