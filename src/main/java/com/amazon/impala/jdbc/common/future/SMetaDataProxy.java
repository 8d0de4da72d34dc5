package com.amazon.impala.jdbc.common.future;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.future.IResultSet;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.RenameColumn;
import com.amazon.impala.exceptions.ExceptionConverter;
import com.amazon.impala.exceptions.JDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionType;
import com.amazon.impala.utilities.JDBCVersion;
import com.amazon.impala.utilities.MetaDataFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the proxy handler for the JDBC Meta Data result set.
 *
 */
public abstract class SMetaDataProxy extends SForwardResultSet {
    /**
     * Columns to be retrieved.
     */
    private List<? extends IColumn> m_columns;

    /**
     * The requested metadata.
     */
    private final MetadataSourceID m_metadataType;

    //--------------------------------------------------------------------------

    /**
     * Constructs a meta data value proxy.
     *
     * @param parentStatement
     *        The associated database metadata object.
     * @param dsiResultSet
     *        The associated IResultSet. This can be {@code null}.
     *
     * @throws SQLException
     *         Thrown if there is an error is constructing the object.
     */
    protected SMetaDataProxy(
        final SDatabaseMetaData parentStatement,
        final IResultSet dsiResultSet,
        final MetadataSourceID metadataType,
        final ILogger logger,
        final JDBCVersion jdbcVersion)
        throws SQLException {
        super(parentStatement, dsiResultSet, logger);

        LogUtilities.logFunctionEntrance(m_logger, parentStatement, dsiResultSet, metadataType, logger, jdbcVersion);

        m_metadataType = metadataType;
        m_jdbcVersion = jdbcVersion;

        // Override the metadata for the result set columns.
        try {
          m_columns = null != dsiResultSet
              ? WrapColumnsIfNeeded(dsiResultSet.getSelectColumns(), m_metadataType, m_jdbcVersion)
              : generateMetadataList();
        } catch (ErrorException e) {
          throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }

        initializeColumnNameMap();
    }

    /**
     * Fix the column names so they match the standard metadata column names.
     *
     * @param icolumns
     *        The list of columns from the data engine.
     * @param catalog
     *        The catalog.
     * @param jdbcVersion
     *        The JDBC version.
     *
     * @return The wrapped columns with the right names.
     *
     * @throws SQLException Notification of a SQL Exception.
     */
    private List<IColumn> WrapColumnsIfNeeded(
        final List<? extends IColumn> icolumns,
        final MetadataSourceID catalog,
        final JDBCVersion jdbcVersion) throws SQLException {
        final List<ColumnMetadata> metaDataList = generateMetadataList();
        final List<IColumn> columnList = new ArrayList<>(icolumns.size());
        for (int columnIndex = 0; columnIndex < icolumns.size(); columnIndex++) {
            IColumn column = icolumns.get(columnIndex);
            // Rename only if we have metadata for this column number.
            if (columnIndex < metaDataList.size()) {
                // Retrieve the target column name.
                String targetColumnName = metaDataList.get(columnIndex).getName();
                // No need to rename if the name is the same.
                if (!targetColumnName.equalsIgnoreCase(column.getName()))
                    column = new RenameColumn(column, targetColumnName);
            }
            // Add the (potentially renamed) column to the column list.
            columnList.add(column);
        }
        return columnList;
    }

    /**
     * Return the metadata for this metadata value proxy result set.
     *
     * @return The meta-data list for this result set.
     * @throws SQLException Thrown if the meta-data is of unknown type.
     */
    private List<ColumnMetadata> generateMetadataList() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);

        switch (m_metadataType) {
        case ATTRIBUTES:
            return MetaDataFactory.createAttributeMetaData();

        case CATALOG_ONLY:
            return MetaDataFactory.createCatalogOnlyMetaData();

        case COLUMNS:
            return MetaDataFactory.createColumnsMetaData(m_jdbcVersion);

        case COLUMN_PRIVILEGES:
            return MetaDataFactory.createColumnPrivilegesMetaData();

        case FOREIGN_KEYS:
            return MetaDataFactory.createForeignKeysMetaData();

        case FUNCTION_COLUMNS_JDBC4:
            return MetaDataFactory.createFunctionColumnsMetaData();

        case FUNCTIONS_JDBC4:
            return MetaDataFactory.createFunctionsMetaData();

        case STATISTICS:
            return MetaDataFactory.createIndexInfoMetaData();

        case PRIMARY_KEYS:
            return MetaDataFactory.createPrimaryKeysMetaData();

        case PROCEDURE_COLUMNS:
            return MetaDataFactory.createProcedureColumnsMetaData(m_jdbcVersion);

        case PROCEDURES:
            return MetaDataFactory.createProceduresMetaData(m_jdbcVersion);

        case PSEUDO_COLUMNS_JDBC41:
            if (JDBCVersion.JDBC4 == m_jdbcVersion) {
                throw ExceptionConverter.getInstance().toSQLException(
                        JDBCMessageKey.UNKNOWN_METADATA_TYPE, m_warningListener,
                        ExceptionType.DATA, String.valueOf(m_metadataType));
            }
            return MetaDataFactory.createPseudoColumnsMetaData();

        case SCHEMA_ONLY:
        case CATALOG_SCHEMA_ONLY:
            return MetaDataFactory.createSchemasOnlyMetaData();

        case SPECIAL_COLUMNS:
            return MetaDataFactory.createSpecialColumnsMetaData();

        case SUPERTABLES:
            return MetaDataFactory.createSuperTablesMetaData();

        case SUPERTYPES:
            return MetaDataFactory.createSuperTypesMetaData();

        case TABLES:
            return MetaDataFactory.createTablesMetaData();

        case TABLE_PRIVILEGES:
            return MetaDataFactory.createTablePrivilegesMetaData();

        case TABLETYPE_ONLY:
            return MetaDataFactory.createTableTypesMetaData();

        case TYPE_INFO:
            return MetaDataFactory.createTypeInfoMetaData();

        case UDT:
            return MetaDataFactory.createUDTMetaData();

        default:
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.UNKNOWN_METADATA_TYPE, m_warningListener,
                    ExceptionType.DATA, String.valueOf(m_metadataType));
        }
    }

    @Override
    protected void initializeResultSetColumns() throws ErrorException, SQLException
    {
        m_resultSetColumns = m_columns;
    }
}
