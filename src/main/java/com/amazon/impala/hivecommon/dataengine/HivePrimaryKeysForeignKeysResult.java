/*
 * A result set for primary-key or foreign-key catalog queries. When the client is HS2, reports
 * support, and the setting allows it, the constructor runs GetPrimaryKeys or GetForeignKeys. The
 * inherited context is then replaced by the one that call returns, and fixed catalog metadata
 * supplies the columns. In every other case the result is empty. getData returns the connection's
 * catalog for the catalog-name columns, and moveToNextRow waits for execution to finish before
 * using the parent's row walk.
 */
package com.amazon.impala.hivecommon.dataengine;

import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HS2Client;
import com.amazon.impala.hivecommon.api.HiveExecutionContext;
import com.amazon.impala.hivecommon.api.IHiveClient;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonConnection;
import com.amazon.impala.hivecommon.core.HiveJDBCStatement;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.jdbc.utils.HivePkFkAPINotSupportedException;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.utilities.MetaDataFactory;

import java.util.ArrayList;

/**
 * Primary and Foreign Keys HiveResultSet
 */
public class HivePrimaryKeysForeignKeysResult extends HiveJDBCResultSet {

    public MetadataSourceID m_metadataSourceId;
    public HiveJDBCSettings m_settings;
    public boolean m_isPkFkSupported = false;
    public ArrayList<String> m_filterValues;

    /**
     * Catalog-name column of the primary-key table, used in both result kinds; the next index
     * applies only to foreign-key results.
     */
    public final static int PK_TABLE_CATALOG_NAME_COLUMN = 0;
    public final static int FK_TABLE_CATALOG_NAME_COLUMN = 4;

    public HivePrimaryKeysForeignKeysResult(
            HiveExecutionContext context,
            IHiveClient client,
            HiveJDBCStatement statement,
            HiveJDBCCommonConnection connection,
            ILogger logger, boolean hasMoreRows,
            boolean queryTransFailed,
            MetadataSourceID metadataSourceId,
            HiveJDBCSettings settings,
            ArrayList<String> filterValues)
            throws ErrorException {
        super(context, client, statement, connection, logger, hasMoreRows, queryTransFailed);
        this.m_metadataSourceId = metadataSourceId;
        this.m_settings = settings;
        this.m_filterValues = filterValues;

        if (client instanceof HS2Client)
        {
            // Only HS2 clients are asked; any other client leaves support false, which gives an
            // empty result.
            m_isPkFkSupported = ((HS2Client) client).IsSupportPrimaryKeysForeignKeys();
        }

        if (m_isPkFkSupported && settings.m_enablePKFK) {
            try {
                if (MetadataSourceID.PRIMARY_KEYS == this.m_metadataSourceId) {
                    // Replaces the context made by the parent constructor; columns are set only
                    // after the server call succeeds.
                    m_context = ((HS2Client) client).GetPrimaryKeys(m_filterValues, statement);
                    setupCatalogColumns((ArrayList) MetaDataFactory.createPrimaryKeysMetaData());
                } else {
                    m_context = ((HS2Client) client).GetForeignKeys(m_filterValues, statement);
                    setupCatalogColumns((ArrayList) MetaDataFactory.createForeignKeysMetaData());
                }
            } catch (HivePkFkAPINotSupportedException e) {
                // The warning is posted and PK/FK is turned off in the shared settings object, so
                // later results using those settings skip the call; this result stays empty.
                client.getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                        101,
                        HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                        new String[] { e.getMessage() }));
                settings.m_enablePKFK = false;
                m_hasMoreRows = false;
            }
        } else {
            m_hasMoreRows = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getData(int column, long offset, long length, DataWrapper target) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Trace: column 4 of a primary-key result is not a catalog column, so it is read from the
        // buffer.
        if(PK_TABLE_CATALOG_NAME_COLUMN == column || (FK_TABLE_CATALOG_NAME_COLUMN == column && m_metadataSourceId == MetadataSourceID.FOREIGN_KEYS))
        {
            // Output the connection's catalog for the catalog name columns.
            return DSITypeUtilities.outputVarCharStringData(m_settings.m_catalog, target, offset, length);
        }
        return super.getData(column, offset, length, target);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // Execution may still be running when rows are first requested, so HS2 is polled to
        // completion first.
        if (!m_context.m_isExecutionComplete && m_settings.m_enablePKFK &&
                m_client instanceof  HS2Client) {
            ((HS2Client) m_client).pollForOperationCompletion(m_context);
        }
        return super.moveToNextRow();
    }

}
