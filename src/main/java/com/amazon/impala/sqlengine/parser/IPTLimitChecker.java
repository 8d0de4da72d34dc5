package com.amazon.impala.sqlengine.parser;

/**
 * Tells {@link PTParser} which forms of SQL a data engine accepts. {@link IExtendedPTLimitChecker}
 * holds the checks.
 */
public interface IPTLimitChecker
{
}
