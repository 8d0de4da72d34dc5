/*
 * Collects, when constructed, the sorted and distinct catalog names of every table the metadata
 * helper yields, with no filtering. The names are exposed as a forward-only cursor with a single
 * CATALOG_NAME column. m_currRow starts before the first row. moveToNextRow advances it over the
 * unmodifiable name list and getMetadata reads the name at that index, so moveToNextRow must
 * return true before getMetadata is called.
 */
package com.amazon.impala.sqlengine.dsiext.dataengine.metadata;

import com.amazon.impala.dsi.core.impl.DSIDriver;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.utilities.DSIMessageKey;
import com.amazon.impala.dsi.utilities.NullSafeStringComparator;
import com.amazon.impala.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.amazon.impala.sqlengine.dsiext.dataengine.Identifier;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>This metadata source class handles getTables catalog enumeration.</p>
 * 
 * <p>The only metadata column tag that must be supported is <b>CATALOG_NAME</b>.</p>
 */
public class DSIExtCatalogsOnlyMetadataSource implements IMetadataSource
{
    private ILogger m_logger;
    private IMetadataHelper m_metadataHelper;
    /**
     * -1 is before the first row; the value never goes above the list size, which marks the
     * position past the last row.
     */
    private int m_currRow = -1;
    private List<String> m_catalogNames;

    /**
     * Constructor
     * 
     * @param logger logger object
     * @param metadataHelper API for retrieving table definitions
     */
    public DSIExtCatalogsOnlyMetadataSource(ILogger logger,
            IMetadataHelper metadataHelper)
    {
        LogUtilities.logFunctionEntrance(logger);

        m_logger = logger;
        m_metadataHelper = metadataHelper;

        // The scan runs only here, so the names are fixed for the life of this object.
        findCatalogs();
    }


    @Override
    public void close()
    {   
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void closeCursor() throws ErrorException
    {   
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long startIndex, long length,
            DataWrapper dataWrapper) throws ErrorException
    {   
        LogUtilities.logFunctionEntrance(m_logger, columnTag, startIndex, length);

        switch(columnTag)
        {
            case CATALOG_NAME:
            {
                // Throws an index exception if the cursor is still at -1 or has moved past the
                // end.
                String catalog = m_catalogNames.get(m_currRow);
                return DSITypeUtilities.outputVarCharStringData(catalog, dataWrapper, startIndex, length);
            }

            default:
            {
                // According to the IIS , this should never happen.
                // But if it does, something is very wrong.
                throw DSIDriver.s_DSIMessages.createGeneralException(
                    DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), columnTag.name());
            }
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {   
        LogUtilities.logFunctionEntrance(m_logger);
        // With 2 names this is true at rows -1 and 0 and false at row 1; an empty list gives -1 <
        // -1, so false.
        return m_currRow < m_catalogNames.size() - 1;
    }

    @Override
    public boolean moveToNextRow()
    {   
        LogUtilities.logFunctionEntrance(m_logger);
        
        // Stops at the list size, so repeated calls past the end leave the index unchanged and
        // keep returning false.
        if (m_currRow < m_catalogNames.size())
        {
            ++m_currRow;
        }
        
        return m_currRow < m_catalogNames.size();
    }
    
     
    /**
     * Cycles through the tables in the metadata database and
     * collects the sorted, distinct catalog names.
     */
    private void findCatalogs()
    {  
        LogUtilities.logFunctionEntrance(m_logger);

        // The TreeSet sorts the names and drops repeats, using the null-safe comparator so null
        // catalogs can be compared; tables in catalogs b, a and b yield the list a, b.
        Set<String> catalogSet = new TreeSet<String>(NullSafeStringComparator.INSTANCE);

        Identifier idObject = new Identifier();
        while (m_metadataHelper.getNextTable(idObject)) 
        {
            catalogSet.add(idObject.getCatalog());
        }

        m_catalogNames = Collections.unmodifiableList(new ArrayList<String>(catalogSet));
    }
}
