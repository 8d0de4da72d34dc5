package com.amazon.impala.jdbc.jdbc41.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.jdbc.common.SConnection;
import com.amazon.impala.jdbc.common.future.SDatabaseMetaData;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC 4.1 specific implementation of DatabaseMetaData.
 */
@SuppressWarnings("unused")
public class S41DatabaseMetaData extends SDatabaseMetaData {


    /**
     * Constructs an instance of a JDBC4.1 compliant {@code DatabaseMetaData}.
     *
     * @param connection
     *        An SConnection.
     * @param logger
     *        the ILogger to log records.
     * @throws SQLException
     *         If an error occurs in the constructor of base class.
     */
    public S41DatabaseMetaData(final SConnection connection, final ILogger logger) throws SQLException {
        super(connection, logger);
    }

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return 1;
	}

    @Override
    protected OrderType getJDBCOrderType() {
        return OrderType.JDBC_41;
    }

    /**
     * Wrap DSI resultSet and resultSetMetadata and column source list.
     *
     * @param dsiResultSet
     *        {@code IResultSet} from DSI.
     * @param sourceId
     *        The enum of the metadata call.
     * @return Returns a {@code S41MetaDataProxy} as {@code ResultSet}
     */
    @Override
    protected ResultSet wrapDSIMetadataResultSet(
        final IResultSet dsiResultSet,
        final MetadataSourceID sourceId) throws SQLException {

        return new S41MetaDataProxy(this, dsiResultSet, sourceId, m_logger);
    }

    /**
     * {@inheritDoc}
     *
     * @see SDatabaseMetaData#wrapDSIResultSet(IResultSet)
     */
    @Override
    protected ResultSet wrapDSIResultSet(IResultSet dsiResultSet) throws SQLException {
        S41ForwardResultSet rs = new S41ForwardResultSet(this, dsiResultSet, m_logger);
        rs.initializeColumnsIfNeeded();
        return rs;
    }

    @Override
    public ResultSet getPseudoColumns(
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String columnNamePattern) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, columnNamePattern);
            // Checks if this DatabaseMetaData's parent connection is open.
            checkParentConnection();

            List<Object> list = new ArrayList<Object>();
            list.add(catalog);
            list.add(schemaPattern);
            list.add(tableNamePattern);
            list.add(columnNamePattern);
            return createMetaDataResult(MetadataSourceID.PSEUDO_COLUMNS_JDBC41, list);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.sql.DatabaseMetaData#generatedKeyAlwaysReturned()
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }


}
