package com.amazon.impala.sqlengine.aeprocessor;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.sqlengine.parser.parsetree.IPTNode;
import com.amazon.impala.sqlengine.parser.parsetree.PTIdentifierNode;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * Helpers of the AE tree builder.
 */
public final class AEUtils
{
    private AEUtils()
    {
    }

    /**
     * @param node  A parse tree node: an identifier or an empty node.
     * @return The identifier, or null if the node holds none.
     */
    public static String getIdentifierString(IPTNode node)
    {
        return (node instanceof PTIdentifierNode) ? ((PTIdentifierNode) node).getIdentifier() : null;
    }

    /**
     * @param sqlType   A SQL type ({@link java.sql.Types}).
     * @return The metadata of a nullable column of the type.
     * @throws ErrorException If the type is unknown.
     */
    public static ColumnMetadata createColumn(int sqlType) throws ErrorException
    {
        ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(sqlType));
        column.setNullable(com.amazon.impala.dsi.dataengine.utilities.Nullable.NULLABLE);
        return column;
    }

    /**
     * @param sqlType   A SQL type ({@link java.sql.Types}).
     * @param length    The column length (characters or bytes).
     * @return The metadata of a nullable column of the type and length.
     * @throws ErrorException If the type is unknown or the length too large.
     */
    public static ColumnMetadata createColumn(int sqlType, long length) throws ErrorException
    {
        ColumnMetadata column = createColumn(sqlType);
        column.setColumnLength(length);
        return column;
    }

    /**
     * @param precision The precision.
     * @param scale     The scale.
     * @return The metadata of a nullable DECIMAL column.
     * @throws ErrorException Never for a valid type.
     */
    public static ColumnMetadata createDecimalColumn(int precision, int scale) throws ErrorException
    {
        ColumnMetadata column = createColumn(java.sql.Types.DECIMAL);
        column.getTypeMetadata().setPrecision((short) Math.min(38, Math.max(1, precision)));
        column.getTypeMetadata().setScale((short) Math.max(0, scale));
        return column;
    }
}
