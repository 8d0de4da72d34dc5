/*
 * Counts whole units between two timestamps for an expression tree. Argument 0 names the unit,
 * matched case-insensitively, and arguments 1 and 2 are the timestamps, each wrapped in an
 * ETSqlTimestamp. The result is argument 2 minus argument 1, positive when the second is later. A
 * null timestamp gives a null result, and an unrecognized unit raises an engine exception.
 */
package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * Scalar function specialization for TIMESTAMPDIFF.
 */
public final class ETTimestampDiffFn extends ETScalarFn
{

    public ETTimestampDiffFn(
            IColumn resultColumn,
            List<ETValueExpr> children,
            List<IColumn> argumentColumns) throws ErrorException
    {
        super(resultColumn, children, argumentColumns);
        assert (3 == getNumChildren());
        assert argumentColumns.get(0).getTypeMetadata().isCharacterType();
        assert Types.TIMESTAMP == argumentColumns.get(1).getTypeMetadata().getType();
        assert Types.TIMESTAMP == argumentColumns.get(2).getTypeMetadata().getType();
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
    {
        long returnValue = 0;

        // Check the inputs are not null, early out otherwise.
        ISqlDataWrapper argument1 = getArgumentData(1);
        ISqlDataWrapper argument2 = getArgumentData(2);
        // Both timestamps are tested before the unit is read, so a null timestamp yields null even
        // when the unit name is invalid.
        if ( argument1.isNull() || argument2.isNull() ) {
            dataRequest.getData().setNull();
            return false;
        }
            
        Timestamp timestamp1 = argument1.getTimestamp();
        Timestamp timestamp2 = argument2.getTimestamp();
        // Each wrapper reads its calendar fields at construction, in the timestamp's own zone when
        // it has one, otherwise in the default zone.
        ETSqlTimestamp tstamp1 = new ETSqlTimestamp( timestamp1 );
        ETSqlTimestamp tstamp2 = new ETSqlTimestamp( timestamp2 );
        String unit = getArgumentData(0).getChar();

        // Perform the actual difference calculation
        if( unit.equalsIgnoreCase( "SQL_TSI_FRAC_SECOND" ) )
        {
            // This operates on nanoseconds: 10^9 * seconds + nanoseconds
            returnValue = tstamp1.DiffInFractionalSeconds( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_SECOND" ) )
        {
            // This operates on seconds which = 86400 * days + 3600 * hours +
            // 60 * minutes + seconds
            returnValue = tstamp1.DiffInSeconds( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_MINUTE" ) )
        {
            // Minutes and hours truncate the whole-second difference toward zero, so 119 seconds
            // is 1 minute.
            returnValue = tstamp1.DiffInMinutes( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_HOUR" ) )
        {
            returnValue = tstamp1.DiffInHours( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_DAY" ) )
        {
            // Days and weeks drop a final partial day: 23:00 to 01:00 the next day counts as 0
            // days.
            returnValue = tstamp1.DiffInDays( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_WEEK" ) )
        {
            returnValue = tstamp1.DiffInWeeks( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_YEAR" ) )
        {
            returnValue = tstamp1.DiffInYears( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_MONTH" ) )
        {
            returnValue = tstamp1.DiffInMonths( tstamp2 );
        }
        else if( unit.equalsIgnoreCase( "SQL_TSI_QUARTER" ) )
        {
            // Quarter difference defined by truncation
            returnValue = tstamp1.DiffInQuarters( tstamp2 );
        }
        else
        {
            // Throw invalid scalar exception.
            throw SQLEngineExceptionFactory.invalidScalarFunctionDataException( "TIMESTAMPDIFF", 1 );
        }

        // Every unit yields a long; nanosecond counts grow fastest, at 86,400,000,000,000 per day.
        dataRequest.getData().setInteger( returnValue );
        return false;
    }

    /**
     * Returns the log string for this expression.
     */
    @Override
    public String getLogString()
    {
        return "ETTimestampDiffFn";
    }
}
