/*
 * Impala driver entry point that plugs Impala-specific parts into HiveJDBCCommonDriver. It builds
 * the ImpalaJDBCEnvironment, which creates connections, and supplies the HiveServer2 client
 * factory, the query translator and the insert query generator that the base driver asks for. The
 * query generator is one static instance shared by every driver instance; the environment, client
 * factory and translator are built fresh on each call. setCustomTypeCoercion fills the inherited
 * s_typeCoercionMapping table with union coercion rules.
 */
package com.amazon.impala.impala.core;

import java.sql.Types;

import com.amazon.impala.dsi.core.interfaces.IEnvironment;
import com.amazon.impala.hivecommon.api.HiveServer2ClientFactory;
import com.amazon.impala.hivecommon.api.IHiveClientFactory;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.dataengine.HiveJDBCCoercionHandler;
import com.amazon.impala.hivecommon.model.TypeCoercionMap;
import com.amazon.impala.hivecommon.querytranslation.IQueryGenerator;
import com.amazon.impala.hivecommon.querytranslation.IQueryTranslator;
import com.amazon.impala.impala.querytranslation.ImpalaInsertQueryGenerator;
import com.amazon.impala.impala.querytranslation.ImpalaQueryTranslator;
import com.amazon.impala.support.exceptions.ErrorException;

public class ImpalaJDBCDriver extends HiveJDBCCommonDriver
{
    /**
     * Created once when the class loads and returned by every getQueryGenerator call, so any state
     * the generator keeps is shared by all drivers and their callers.
     */
    private static IQueryGenerator s_generator = new ImpalaInsertQueryGenerator();

    /**
     * Constructor for ImpalaJDBCDriver
     * 
     * @throws ErrorException
     */
    public ImpalaJDBCDriver() throws ErrorException
    {
        // Passes three fixed identifier strings to HiveJDBCCommonDriver; the first is the same
        // string that ImpalaJDBCServerVersionUtils.getDriverNamePrefix returns.
        super("ImpalaJDBCDriver", "Impala", "ImpalaJDBC_driver"); // $NON-NLS-1$
    }

    @Override
    public IEnvironment createEnvironment() throws ErrorException
    {
        // Each call builds a separate environment bound to this driver, and that environment is
        // what hands out connections.
        return new ImpalaJDBCEnvironment(this);
    }

    @Override
    public IHiveClientFactory getClientFactory()
    {
        // Impala is reached through the HiveServer2 client, with a new factory returned on every
        // call.
        return new HiveServer2ClientFactory();
    }

    @Override
    public IQueryGenerator getQueryGenerator() {
        return s_generator;
    }

    @Override
    public IQueryTranslator getQueryTranslator() {
        // A new translator per call, so translators are never shared between callers, unlike the
        // static generator above.
        return new ImpalaQueryTranslator();
    }

    /**
     * Replaces the whole inherited s_typeCoercionMapping array on each call rather than adding to
     * it. It holds 36 rules: each of four character type codes (VARCHAR, LONGVARCHAR, the literal
     * code -10 and NVARCHAR) paired with each of nine numeric types from TINYINT to DOUBLE. For
     * example, a VARCHAR unioned with an INTEGER is coerced to VARCHAR. Pairs of two numeric
     * types, or of two character types, get no rule here.
     */
    @Override
    public void setCustomTypeCoercion() {
        // A union of a character type with a numeric type coerces to the character type.
        s_typeCoercionMapping = new TypeCoercionMap[]{
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.TINYINT, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.DECIMAL, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.REAL, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.FLOAT, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.VARCHAR, Types.DOUBLE, Types.VARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.TINYINT, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.SMALLINT, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.INTEGER, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.BIGINT, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.NUMERIC, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.DECIMAL, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.REAL, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.FLOAT, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.LONGVARCHAR, Types.DOUBLE, Types.LONGVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.TINYINT, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.SMALLINT, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.INTEGER, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.BIGINT, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.NUMERIC, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.DECIMAL, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.REAL, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.FLOAT, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, Types.DOUBLE, -10, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.TINYINT, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.SMALLINT, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.INTEGER, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.BIGINT, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.NUMERIC, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.DECIMAL, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.REAL, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.FLOAT, Types.NVARCHAR, true),
            new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, Types.NVARCHAR, Types.DOUBLE, Types.NVARCHAR, true),
        };
    }
}
