package com.amazon.impala.sqlengine.executor.datawrapper;

/**
 * A holder of SQL values that the engine's executor passes to and from custom scalar functions.
 * The driver translates queries for the server and executes none itself, so no holder is made.
 */
public interface ISqlDataWrapper
{
}
