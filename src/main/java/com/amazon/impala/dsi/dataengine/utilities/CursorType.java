package com.amazon.impala.dsi.dataengine.utilities;

/**
 * The kinds of cursor a result set can be asked to use.
 */
public enum CursorType
{
    /** The cursor only moves forward, one row at a time. */
    FORWARD_ONLY
}
