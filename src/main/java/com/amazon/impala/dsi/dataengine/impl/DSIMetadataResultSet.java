/*
 * Turns a metadata source into a result set shaped like the JDBC DatabaseMetaData result of one
 * catalog call. The constructor copies the filters, hands the copy to an extended source, and then
 * calls defineColumns. defineColumns fills two parallel lists, one of column metadata and one of
 * source tags, and returns the sort columns as indexes into those lists. The first call to
 * getRowCount, hasMoreRows or doMoveToNextRow runs readRows, which reads every source row into
 * memory, then filters and sorts the rows. getData reads from that cache at the current position.
 * doCloseCursor drops the cache, so the next use reads the source again.
 */
package com.amazon.impala.dsi.dataengine.impl;

import com.amazon.impala.dsi.core.interfaces.IStatement;
import com.amazon.impala.dsi.dataengine.filters.IFilter;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.impala.dsi.dataengine.interfaces.IMetadataSourceExt;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DSITypeUtilities;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.Nullable;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The result of a catalog (metadata) call: the columns of the JDBC DatabaseMetaData result of
 * the call, filled from a metadata source. Each column is read from the source under its
 * MetadataSourceColumnTag (columns without a tag are always NULL). The rows are read at the
 * first use, the filters are applied (those the source does not take itself), and unless the
 * order is NONE the rows are sorted as JDBC specifies for the call.
 */
public class DSIMetadataResultSet extends DSISimpleResultSet
{
    /**
     * Short aliases for the java.sql.Types codes, which are used by most column definitions.
     */
    private static final int VARCHAR = Types.VARCHAR;

    private static final int SMALLINT = Types.SMALLINT;

    private static final int INTEGER = Types.INTEGER;

    private final IMetadataSource m_source;

    /**
     * The copy owned by this result set; it is what passdownFilters receives and what
     * passesFilters walks afterwards.
     */
    private final List<IFilter> m_filters;

    private final OrderType m_orderType;

    /**
     * Null when no parent statement is given.
     */
    private final ILogger m_logger;

    /**
     * Parallel to m_tags: index i in both lists describes the same output column, in the order
     * column() added them.
     */
    private final ArrayList<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    /**
     * A null entry marks a column that is never read from the source, so its cell keeps the typed
     * NULL set in readRows.
     */
    private final List<MetadataSourceColumnTag> m_tags = new ArrayList<MetadataSourceColumnTag>();

    /**
     * Indexes into m_columns in order of precedence: the first index decides and each later one
     * only breaks ties.
     */
    private final int[] m_sortColumns;

    /**
     * Null until readRows runs, and again after doCloseCursor; while it is null, every position
     * check reads the source afresh.
     */
    private List<DataWrapper[]> m_rows = null;

    /**
     * -1 before the first row; doMoveToNextRow sets it to the row count once the end is passed.
     */
    private int m_currentRow = -1;

    /**
     * Creates the result of a catalog call.
     *
     * @param parentStatement The statement the call runs on.
     * @param metadataSourceID The catalog call.
     * @param metadataSource The source of the rows.
     * @param filters The filters of the rows (may be null).
     * @param orderType The row order.
     * @param isODBC2 True for ODBC 2 type codes; the JDBC columns do not depend on it.
     * @throws ErrorException If the columns cannot be created.
     */
    public DSIMetadataResultSet(
        IStatement parentStatement,
        MetadataSourceID metadataSourceID,
        IMetadataSource metadataSource,
        List<IFilter> filters,
        OrderType orderType,
        boolean isODBC2) throws ErrorException
    {
        // Without a statement there is no log, and the logger stays null.
        m_logger = (null == parentStatement) ? null : parentStatement.getLog();
        LogUtilities.logFunctionEntrance(m_logger, metadataSourceID, orderType);
        m_source = metadataSource;
        m_orderType = orderType;
        // The filters are copied into a new list, so whatever passdownFilters does to its argument
        // touches only this copy and never the caller's list.
        m_filters = new ArrayList<IFilter>();
        if (null != filters)
        {
            m_filters.addAll(filters);
        }
        // Only a source that implements the extended interface is offered the filters; for any
        // other source, passesFilters applies all of them.
        if (m_source instanceof IMetadataSourceExt)
        {
            ((IMetadataSourceExt) m_source).passdownFilters(m_filters);
        }
        // This must run before any row is read, because readRows sizes each row from m_columns. An
        // ID that is not handled gives no columns and an empty sort order.
        m_sortColumns = defineColumns(metadataSourceID);
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper data)
        throws ErrorException
    {
        // column is a zero-based index into m_columns; any value outside 0 to size-1 is rejected
        // by the base class helper.
        if (0 > column || m_columns.size() <= column)
        {
            throw invalidColumn(column);
        }
        // Needs a current row: doMoveToNextRow must have returned true, which also guarantees that
        // readRows has filled m_rows.
        DataWrapper value = m_rows.get(m_currentRow)[column];
        // A NULL, or a request for the whole value (offset 0 with a negative maxSize, the same
        // form readRows uses when it asks the source), is copied unchanged and returns false.
        if (value.isNull() || (0 == offset && 0 > maxSize))
        {
            data.copyData(value);
            return false;
        }
        if (value.getObject() instanceof String)
        {
            // Strings are handed out in pieces of up to maxSize starting at offset; the helper
            // decides the return value.
            return DSITypeUtilities.outputVarCharStringData(
                (String) value.getObject(), data, offset, maxSize);
        }
        if (value.getObject() instanceof byte[])
        {
            // Byte arrays are sliced the same way; the wrapper's type code is narrowed to short
            // for the helper.
            return DSITypeUtilities.outputBytes(
                (byte[]) value.getObject(), data, offset, maxSize, (short) value.getType());
        }
        // Any other value, such as a number or a Boolean, cannot be split, so it is copied whole
        // whatever offset and maxSize are.
        data.copyData(value);
        return false;
    }

    @Override
    public ArrayList<? extends IColumn> getSelectColumns()
    {
        // This is the live list that defineColumns built; it is empty for an ID that defineColumns
        // does not handle.
        return m_columns;
    }

    @Override
    public long getRowCount() throws ErrorException
    {
        // Forces every row to be read, so the count is taken after filtering: rows that a filter
        // rejects are never counted.
        return readRows().size();
    }

    @Override
    public boolean hasRowCount()
    {
        // The count is always available, because readRows holds every row in memory.
        return true;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        // With 3 cached rows, position 1 gives 2 < 3, which is true; position 2 gives 3 < 3, which
        // is false. On first use this call also reads the rows.
        return m_currentRow + 1 < readRows().size();
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        return true;
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException
    {
        if (m_currentRow + 1 >= readRows().size())
        {
            // Parking the position at the row count keeps later hasMoreRows calls false, for
            // example with 2 rows the position becomes 2 and 3 < 2 fails.
            m_currentRow = m_rows.size();
            return false;
        }
        m_currentRow++;
        return true;
    }

    @Override
    protected void doCloseCursor() throws ErrorException
    {
        // Clearing the cache and the position means the next read call runs readRows again against
        // the source.
        m_rows = null;
        m_currentRow = -1;
        m_source.closeCursor();
    }

    /**
     * Closes the cursor and the metadata source.
     */
    @Override
    public void close()
    {
        super.close();
        // The source is closed after the base close has run.
        m_source.close();
    }

    // Reads, filters and sorts the rows of the source on the first call.
    private List<DataWrapper[]> readRows() throws ErrorException
    {
        // The cache makes every call after the first cheap, and keeps the order stable between
        // calls.
        if (null != m_rows)
        {
            return m_rows;
        }
        List<DataWrapper[]> rows = new ArrayList<DataWrapper[]>();
        // Reads the source to its end in one pass, because filtering and sorting need every row.
        while (m_source.moveToNextRow())
        {
            DataWrapper[] row = new DataWrapper[m_columns.size()];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = new DataWrapper();
                // Each cell starts as a NULL of its column's type, so untagged columns come out as
                // typed NULLs without asking the source.
                row[i].setNull(m_columns.get(i).getTypeMetadata().getType());
                if (null != m_tags.get(i))
                {
                    // Asks for the whole value at offset 0 with maxSize -1, the same form that
                    // getData passes through unchanged.
                    m_source.getMetadata(m_tags.get(i), 0, -1, row[i]);
                }
            }
            // Filtering happens inside the loop, while the source is still on this row, because
            // passesFilters may read tags that have no column directly from the source.
            if (passesFilters(row))
            {
                rows.add(row);
            }
        }
        // Sorting is skipped when the order is NONE, and when defineColumns returned no sort
        // columns.
        if (OrderType.NONE != m_orderType && 0 < m_sortColumns.length)
        {
            Collections.sort(rows, new Comparator<DataWrapper[]>()
            {
                @Override
                public int compare(DataWrapper[] left, DataWrapper[] right)
                {
                    // Compares the sort columns in precedence order and lets the first difference
                    // decide. For TABLES, {3, 0, 1, 2} sorts by TABLE_TYPE, then catalog, schema
                    // and name. Collections.sort is stable, so rows that tie on every sort column
                    // keep the source's order.
                    for (int column : m_sortColumns)
                    {
                        int result = compareValues(left[column].getObject(), right[column].getObject());
                        if (0 != result)
                        {
                            return result;
                        }
                    }
                    return 0;
                }
            });
        }
        LogUtilities.logDebug("Metadata rows: " + rows.size(), m_logger);
        // Stored only after sorting, so no caller ever sees partly built rows.
        m_rows = rows;
        return m_rows;
    }

    private boolean passesFilters(DataWrapper[] row) throws ErrorException
    {
        for (IFilter filter : m_filters)
        {
            // indexOf finds the first column whose tag matches; a tag that no column has gives -1.
            int column = m_tags.indexOf(filter.getColumnTag());
            DataWrapper value;
            if (0 <= column)
            {
                value = row[column];
            }
            else
            {
                // The tag has no column, so its value is read straight from the source's current
                // row; that only works during the read loop in readRows.
                value = new DataWrapper();
                m_source.getMetadata(filter.getColumnTag(), 0, -1, value);
            }
            // Every filter must pass, and the first failure ends the check; with no filters, every
            // row passes.
            if (!filter.filter(value))
            {
                return false;
            }
        }
        return true;
    }

    // Nulls first; numbers by value; other values by their natural order.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object left, Object right)
    {
        if (null == left || null == right)
        {
            // NULL sorts before any value, and two NULLs compare as equal.
            return (left == right) ? 0 : ((null == left) ? -1 : 1);
        }
        if (left instanceof Number && right instanceof Number)
        {
            // Numbers of different classes are compared by value through their decimal text, so a
            // Short 5 and a Long 12 give 5 < 12, a negative result.
            return new BigDecimal(left.toString()).compareTo(
                new BigDecimal(right.toString()));
        }
        if (left instanceof Comparable && left.getClass() == right.getClass())
        {
            // Values of the same comparable class use their natural order: Strings compare by
            // case-sensitive code units, and Booleans put false before true.
            return ((Comparable) left).compareTo(right);
        }
        // Values of mixed, non-numeric classes fall back to comparing their text.
        return left.toString().compareTo(right.toString());
    }

    private void column(String name, int type, MetadataSourceColumnTag tag) throws ErrorException
    {
        // The column's type metadata is built from the java.sql.Types code passed in.
        ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(type));
        column.setName(name);
        column.setLabel(name);
        // Every column is declared nullable, because untagged columns are always NULL and tagged
        // ones may be.
        column.setNullable(Nullable.NULLABLE);
        if (VARCHAR == type)
        {
            // Only VARCHAR columns get a declared length, 128; other types keep whatever their
            // type metadata gives.
            column.setColumnLength(128);
        }
        // Both lists grow together, so a column's index is its position in the order of column()
        // calls; every sort array returned by defineColumns depends on that order.
        m_columns.add(column);
        m_tags.add(tag);
    }

    // Defines the JDBC columns of the call and returns the columns its rows are sorted by.
    private int[] defineColumns(MetadataSourceID id) throws ErrorException
    {
        // Each returned array holds indexes counted in the order of the column() calls within the
        // case, so adding, removing or reordering a column in a case means updating its array.
        switch (id)
        {
            case CATALOG_ONLY:
                column("TABLE_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
                return new int[] { 0 };
            case SCHEMA_ONLY:
            case CATALOG_SCHEMA_ONLY:
                column("TABLE_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
                // For SCHEMA_ONLY, TABLE_CATALOG has no tag and is always NULL;
                // CATALOG_SCHEMA_ONLY reads the catalog name into it.
                column("TABLE_CATALOG", VARCHAR, (MetadataSourceID.SCHEMA_ONLY == id)
                    ? null : MetadataSourceColumnTag.CATALOG_NAME);
                // Index 1 is TABLE_CATALOG and index 0 is TABLE_SCHEM, so rows sort by catalog
                // first and then by schema.
                return new int[] { 1, 0 };
            case TABLETYPE_ONLY:
                column("TABLE_TYPE", VARCHAR, MetadataSourceColumnTag.TABLE_TYPE);
                return new int[] { 0 };
            case TABLES:
                tableColumns();
                column("TABLE_TYPE", VARCHAR, MetadataSourceColumnTag.TABLE_TYPE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("TYPE_CAT", VARCHAR, null);
                column("TYPE_SCHEM", VARCHAR, null);
                column("TYPE_NAME", VARCHAR, null);
                column("SELF_REFERENCING_COL_NAME", VARCHAR, null);
                column("REF_GENERATION", VARCHAR, null);
                // tableColumns puts the catalog, schema and name at indexes 0 to 2, and TABLE_TYPE
                // lands at 3.
                return new int[] { 3, 0, 1, 2 };
            case COLUMNS:
                tableColumns();
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                typeColumns("COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX");
                column("NULLABLE", SMALLINT, MetadataSourceColumnTag.NULLABLE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("COLUMN_DEF", VARCHAR, MetadataSourceColumnTag.COLUMN_DEF);
                column("SQL_DATA_TYPE", SMALLINT, MetadataSourceColumnTag.SQL_DATA_TYPE);
                column("SQL_DATETIME_SUB", SMALLINT, MetadataSourceColumnTag.SQL_DATETIME_SUB);
                column("CHAR_OCTET_LENGTH", INTEGER, MetadataSourceColumnTag.CHAR_OCTET_LENGTH);
                column("ORDINAL_POSITION", INTEGER, MetadataSourceColumnTag.ORDINAL_POSITION);
                column("IS_NULLABLE", VARCHAR, MetadataSourceColumnTag.IS_NULLABLE);
                column("SCOPE_CATALOG", VARCHAR, null);
                column("SCOPE_SCHEMA", VARCHAR, null);
                column("SCOPE_TABLE", VARCHAR, null);
                column("SOURCE_DATA_TYPE", SMALLINT, null);
                column("IS_AUTOINCREMENT", VARCHAR, MetadataSourceColumnTag.IS_AUTOINCREMENT);
                column("IS_GENERATEDCOLUMN", VARCHAR, MetadataSourceColumnTag.IS_GENERATEDCOLUMN);
                // typeColumns adds six columns after COLUMN_NAME at index 3, which places
                // ORDINAL_POSITION at index 16.
                return new int[] { 0, 1, 2, 16 };
            case COLUMN_PRIVILEGES:
                tableColumns();
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                privilegeColumns();
                // COLUMN_NAME is at index 3, the four privilege columns follow at 4 to 7, and
                // PRIVILEGE is at 6.
                return new int[] { 3, 6 };
            case TABLE_PRIVILEGES:
                tableColumns();
                privilegeColumns();
                // Without a column name, the privilege columns start at 3, so PRIVILEGE is at
                // index 5.
                return new int[] { 0, 1, 2, 5 };
            case PRIMARY_KEYS:
                tableColumns();
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("KEY_SEQ", SMALLINT, MetadataSourceColumnTag.KEY_SEQ);
                column("PK_NAME", VARCHAR, MetadataSourceColumnTag.PK_NAME);
                // Index 3 is COLUMN_NAME, so primary key rows sort by column name alone.
                return new int[] { 3 };
            case FOREIGN_KEYS:
                column("PKTABLE_CAT", VARCHAR, MetadataSourceColumnTag.PK_CATALOG_NAME);
                column("PKTABLE_SCHEM", VARCHAR, MetadataSourceColumnTag.PK_SCHEMA_NAME);
                column("PKTABLE_NAME", VARCHAR, MetadataSourceColumnTag.PK_TABLE_NAME);
                column("PKCOLUMN_NAME", VARCHAR, MetadataSourceColumnTag.PK_COLUMN_NAME);
                column("FKTABLE_CAT", VARCHAR, MetadataSourceColumnTag.FK_CATALOG_NAME);
                column("FKTABLE_SCHEM", VARCHAR, MetadataSourceColumnTag.FK_SCHEMA_NAME);
                column("FKTABLE_NAME", VARCHAR, MetadataSourceColumnTag.FK_TABLE_NAME);
                column("FKCOLUMN_NAME", VARCHAR, MetadataSourceColumnTag.FK_COLUMN_NAME);
                column("KEY_SEQ", SMALLINT, MetadataSourceColumnTag.KEY_SEQ);
                column("UPDATE_RULE", SMALLINT, MetadataSourceColumnTag.UPDATE_RULE);
                column("DELETE_RULE", SMALLINT, MetadataSourceColumnTag.DELETE_RULE);
                column("FK_NAME", VARCHAR, MetadataSourceColumnTag.FK_NAME);
                column("PK_NAME", VARCHAR, MetadataSourceColumnTag.PK_NAME);
                column("DEFERRABILITY", SMALLINT, MetadataSourceColumnTag.DEFERRABILITY);
                // Sorts by the primary key table's catalog, schema and name (indexes 0 to 2), then
                // by KEY_SEQ at index 8.
                return new int[] { 0, 1, 2, 8 };
            case STATISTICS:
                tableColumns();
                column("NON_UNIQUE", Types.BOOLEAN, MetadataSourceColumnTag.NON_UNIQUE);
                column("INDEX_QUALIFIER", VARCHAR, MetadataSourceColumnTag.INDEX_QUALIFIER);
                column("INDEX_NAME", VARCHAR, MetadataSourceColumnTag.INDEX_NAME);
                column("TYPE", SMALLINT, MetadataSourceColumnTag.INDEX_TYPE);
                column("ORDINAL_POSITION", SMALLINT, MetadataSourceColumnTag.ORDINAL_POSITION);
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("ASC_OR_DESC", VARCHAR, MetadataSourceColumnTag.SORT_SEQUENCE);
                column("CARDINALITY", Types.BIGINT, MetadataSourceColumnTag.ROW_CARDINALITY);
                column("PAGES", Types.BIGINT, MetadataSourceColumnTag.PAGES);
                column("FILTER_CONDITION", VARCHAR, MetadataSourceColumnTag.FILTER_CONDITION);
                // Sorts by NON_UNIQUE (index 3, a Boolean, so false comes first), then TYPE (6),
                // INDEX_NAME (5) and ORDINAL_POSITION (7).
                return new int[] { 3, 6, 5, 7 };
            case PROCEDURES:
                column("PROCEDURE_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
                column("PROCEDURE_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
                column("PROCEDURE_NAME", VARCHAR, MetadataSourceColumnTag.PROCEDURE_NAME);
                column("NUM_INPUT_PARAMS", INTEGER, MetadataSourceColumnTag.NUM_INPUT_PARAMS);
                column("NUM_OUTPUT_PARAMS", INTEGER, MetadataSourceColumnTag.NUM_OUTPUT_PARAMS);
                column("NUM_RESULT_SETS", INTEGER, MetadataSourceColumnTag.NUM_RESULT_SETS);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("PROCEDURE_TYPE", SMALLINT, MetadataSourceColumnTag.PROCEDURE_TYPE);
                column("SPECIFIC_NAME", VARCHAR, MetadataSourceColumnTag.SPECIFIC_NAME);
                // SPECIFIC_NAME is the ninth column, at index 8.
                return new int[] { 0, 1, 2, 8 };
            case PROCEDURE_COLUMNS:
                column("PROCEDURE_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
                column("PROCEDURE_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
                column("PROCEDURE_NAME", VARCHAR, MetadataSourceColumnTag.PROCEDURE_NAME);
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("COLUMN_TYPE", SMALLINT, MetadataSourceColumnTag.PROCEDURE_COLUMN_TYPE);
                typeColumns("PRECISION", "LENGTH", "SCALE", "RADIX");
                column("NULLABLE", SMALLINT, MetadataSourceColumnTag.NULLABLE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("COLUMN_DEF", VARCHAR, MetadataSourceColumnTag.COLUMN_DEF);
                column("SQL_DATA_TYPE", SMALLINT, MetadataSourceColumnTag.SQL_DATA_TYPE);
                column("SQL_DATETIME_SUB", SMALLINT, MetadataSourceColumnTag.SQL_DATETIME_SUB);
                column("CHAR_OCTET_LENGTH", INTEGER, MetadataSourceColumnTag.CHAR_OCTET_LENGTH);
                column("ORDINAL_POSITION", INTEGER, MetadataSourceColumnTag.ORDINAL_POSITION);
                column("IS_NULLABLE", VARCHAR, MetadataSourceColumnTag.IS_NULLABLE);
                column("SPECIFIC_NAME", VARCHAR, MetadataSourceColumnTag.SPECIFIC_NAME);
                // typeColumns adds six columns after COLUMN_TYPE at index 4, which places
                // SPECIFIC_NAME at index 19.
                return new int[] { 0, 1, 2, 19 };
            case FUNCTIONS_JDBC4:
                column("FUNCTION_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
                column("FUNCTION_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
                column("FUNCTION_NAME", VARCHAR, MetadataSourceColumnTag.FUNCTION_NAME);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("FUNCTION_TYPE", SMALLINT, MetadataSourceColumnTag.FUNCTION_TYPE);
                column("SPECIFIC_NAME", VARCHAR, MetadataSourceColumnTag.SPECIFIC_NAME);
                // SPECIFIC_NAME is at index 5.
                return new int[] { 0, 1, 2, 5 };
            case FUNCTION_COLUMNS_JDBC4:
                column("FUNCTION_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
                column("FUNCTION_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
                column("FUNCTION_NAME", VARCHAR, MetadataSourceColumnTag.FUNCTION_NAME);
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("COLUMN_TYPE", SMALLINT, MetadataSourceColumnTag.FUNCTION_COLUMN_TYPE);
                typeColumns("PRECISION", "LENGTH", "SCALE", "RADIX");
                column("NULLABLE", SMALLINT, MetadataSourceColumnTag.NULLABLE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("CHAR_OCTET_LENGTH", INTEGER, MetadataSourceColumnTag.CHAR_OCTET_LENGTH);
                column("ORDINAL_POSITION", INTEGER, MetadataSourceColumnTag.ORDINAL_POSITION);
                column("IS_NULLABLE", VARCHAR, MetadataSourceColumnTag.IS_NULLABLE);
                column("SPECIFIC_NAME", VARCHAR, MetadataSourceColumnTag.SPECIFIC_NAME);
                // This case has no COLUMN_DEF, SQL_DATA_TYPE or SQL_DATETIME_SUB, so SPECIFIC_NAME
                // is at index 16.
                return new int[] { 0, 1, 2, 16 };
            case SPECIAL_COLUMNS:
                column("SCOPE", SMALLINT, MetadataSourceColumnTag.SCOPE);
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("DATA_TYPE", SMALLINT, MetadataSourceColumnTag.DATA_TYPE);
                column("TYPE_NAME", VARCHAR, MetadataSourceColumnTag.DATA_TYPE_NAME);
                column("COLUMN_SIZE", INTEGER, MetadataSourceColumnTag.COLUMN_SIZE);
                column("BUFFER_LENGTH", INTEGER, MetadataSourceColumnTag.BUFFER_LENGTH);
                column("DECIMAL_DIGITS", SMALLINT, MetadataSourceColumnTag.DECIMAL_DIGITS);
                column("PSEUDO_COLUMN", SMALLINT, MetadataSourceColumnTag.PSEUDO_COLUMN);
                // Rows sort by SCOPE alone.
                return new int[] { 0 };
            case PSEUDO_COLUMNS_JDBC41:
                tableColumns();
                column("COLUMN_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("DATA_TYPE", SMALLINT, MetadataSourceColumnTag.DATA_TYPE);
                column("COLUMN_SIZE", INTEGER, MetadataSourceColumnTag.COLUMN_SIZE);
                column("DECIMAL_DIGITS", SMALLINT, MetadataSourceColumnTag.DECIMAL_DIGITS);
                column("NUM_PREC_RADIX", SMALLINT, MetadataSourceColumnTag.NUM_PREC_RADIX);
                column("COLUMN_USAGE", VARCHAR, MetadataSourceColumnTag.COLUMN_USAGE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("CHAR_OCTET_LENGTH", INTEGER, MetadataSourceColumnTag.CHAR_OCTET_LENGTH);
                column("IS_NULLABLE", VARCHAR, MetadataSourceColumnTag.IS_NULLABLE);
                // Sorts by table catalog, schema and name, then COLUMN_NAME at index 3.
                return new int[] { 0, 1, 2, 3 };
            case TYPE_INFO:
                column("TYPE_NAME", VARCHAR, MetadataSourceColumnTag.DATA_TYPE_NAME);
                column("DATA_TYPE", SMALLINT, MetadataSourceColumnTag.DATA_TYPE);
                column("PRECISION", INTEGER, MetadataSourceColumnTag.COLUMN_SIZE);
                column("LITERAL_PREFIX", VARCHAR, MetadataSourceColumnTag.LITERAL_PREFIX);
                column("LITERAL_SUFFIX", VARCHAR, MetadataSourceColumnTag.LITERAL_SUFFIX);
                column("CREATE_PARAMS", VARCHAR, MetadataSourceColumnTag.CREATE_PARAM);
                column("NULLABLE", SMALLINT, MetadataSourceColumnTag.NULLABLE);
                column("CASE_SENSITIVE", Types.BOOLEAN, MetadataSourceColumnTag.CASE_SENSITIVE);
                column("SEARCHABLE", SMALLINT, MetadataSourceColumnTag.SEARCHABLE);
                column("UNSIGNED_ATTRIBUTE", Types.BOOLEAN, MetadataSourceColumnTag.UNSIGNED_ATTRIBUTE);
                column("FIXED_PREC_SCALE", Types.BOOLEAN, MetadataSourceColumnTag.FIXED_PREC_SCALE);
                column("AUTO_INCREMENT", Types.BOOLEAN, MetadataSourceColumnTag.AUTO_UNIQUE);
                column("LOCAL_TYPE_NAME", VARCHAR, MetadataSourceColumnTag.LOCAL_TYPE_NAME);
                column("MINIMUM_SCALE", SMALLINT, MetadataSourceColumnTag.MIN_SCALE);
                column("MAXIMUM_SCALE", SMALLINT, MetadataSourceColumnTag.MAX_SCALE);
                column("SQL_DATA_TYPE", SMALLINT, MetadataSourceColumnTag.SQL_DATA_TYPE);
                column("SQL_DATETIME_SUB", SMALLINT, MetadataSourceColumnTag.SQL_DATETIME_SUB);
                column("NUM_PREC_RADIX", SMALLINT, MetadataSourceColumnTag.NUM_PREC_RADIX);
                // Index 1 is DATA_TYPE, so type rows sort by their type code.
                return new int[] { 1 };
            case UDT:
                typeNameColumns();
                column("CLASS_NAME", VARCHAR, null);
                column("DATA_TYPE", INTEGER, MetadataSourceColumnTag.DATA_TYPE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("BASE_TYPE", SMALLINT, null);
                // CLASS_NAME and BASE_TYPE have no tags and are always NULL; DATA_TYPE at index 4
                // sorts first, followed by the type's catalog, schema and name.
                return new int[] { 4, 0, 1, 2 };
            case SUPERTYPES:
                typeNameColumns();
                column("SUPERTYPE_CAT", VARCHAR, null);
                column("SUPERTYPE_SCHEM", VARCHAR, null);
                column("SUPERTYPE_NAME", VARCHAR, null);
                // The three supertype columns have no tags, so every row has NULL supertype
                // columns.
                return new int[] { 0, 1, 2 };
            case SUPERTABLES:
                tableColumns();
                column("SUPERTABLE_NAME", VARCHAR, null);
                // SUPERTABLE_NAME has no tag and is always NULL.
                return new int[] { 0, 1, 2 };
            case ATTRIBUTES:
                typeNameColumns();
                column("ATTR_NAME", VARCHAR, MetadataSourceColumnTag.COLUMN_NAME);
                column("DATA_TYPE", INTEGER, MetadataSourceColumnTag.DATA_TYPE);
                column("ATTR_TYPE_NAME", VARCHAR, null);
                column("ATTR_SIZE", INTEGER, MetadataSourceColumnTag.COLUMN_SIZE);
                column("DECIMAL_DIGITS", INTEGER, MetadataSourceColumnTag.DECIMAL_DIGITS);
                column("NUM_PREC_RADIX", INTEGER, MetadataSourceColumnTag.NUM_PREC_RADIX);
                column("NULLABLE", INTEGER, MetadataSourceColumnTag.NULLABLE);
                column("REMARKS", VARCHAR, MetadataSourceColumnTag.REMARKS);
                column("ATTR_DEF", VARCHAR, MetadataSourceColumnTag.COLUMN_DEF);
                column("SQL_DATA_TYPE", INTEGER, MetadataSourceColumnTag.SQL_DATA_TYPE);
                column("SQL_DATETIME_SUB", INTEGER, MetadataSourceColumnTag.SQL_DATETIME_SUB);
                column("CHAR_OCTET_LENGTH", INTEGER, MetadataSourceColumnTag.CHAR_OCTET_LENGTH);
                column("ORDINAL_POSITION", INTEGER, MetadataSourceColumnTag.ORDINAL_POSITION);
                column("IS_NULLABLE", VARCHAR, MetadataSourceColumnTag.IS_NULLABLE);
                column("SCOPE_CATALOG", VARCHAR, null);
                column("SCOPE_SCHEMA", VARCHAR, null);
                column("SCOPE_TABLE", VARCHAR, null);
                column("SOURCE_DATA_TYPE", SMALLINT, null);
                // ORDINAL_POSITION is at index 15, after the fifteen columns before it.
                return new int[] { 0, 1, 2, 15 };
            default:
                // No columns and no sort order: the rows keep the source order, and getData
                // rejects every index.
                return new int[0];
        }
    }

    // The TYPE_CAT, TYPE_SCHEM and TYPE_NAME columns.
    private void typeNameColumns() throws ErrorException
    {
        // Used first by UDT, SUPERTYPES and ATTRIBUTES, so these columns always sit at indexes 0
        // to 2 there.
        column("TYPE_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
        column("TYPE_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
        column("TYPE_NAME", VARCHAR, MetadataSourceColumnTag.DATA_TYPE_NAME);
    }

    // The TABLE_CAT, TABLE_SCHEM and TABLE_NAME columns.
    private void tableColumns() throws ErrorException
    {
        // Every caller calls this first, so the table catalog, schema and name are always at
        // indexes 0 to 2, which the sort arrays rely on.
        column("TABLE_CAT", VARCHAR, MetadataSourceColumnTag.CATALOG_NAME);
        column("TABLE_SCHEM", VARCHAR, MetadataSourceColumnTag.SCHEMA_NAME);
        column("TABLE_NAME", VARCHAR, MetadataSourceColumnTag.TABLE_NAME);
    }

    // DATA_TYPE, TYPE_NAME and the size columns of a column or parameter.
    private void typeColumns(String size, String bufferLength, String digits, String radix)
        throws ErrorException
    {
        // Adds six columns with fixed tags; only the names of the last four change, so the column
        // calls and the procedure and function column calls share one layout.
        column("DATA_TYPE", SMALLINT, MetadataSourceColumnTag.DATA_TYPE);
        column("TYPE_NAME", VARCHAR, MetadataSourceColumnTag.DATA_TYPE_NAME);
        column(size, INTEGER, MetadataSourceColumnTag.COLUMN_SIZE);
        column(bufferLength, INTEGER, MetadataSourceColumnTag.BUFFER_LENGTH);
        column(digits, SMALLINT, MetadataSourceColumnTag.DECIMAL_DIGITS);
        column(radix, SMALLINT, MetadataSourceColumnTag.NUM_PREC_RADIX);
    }

    private void privilegeColumns() throws ErrorException
    {
        // Adds four columns; the sort arrays for both privilege calls count PRIVILEGE as the third
        // of them.
        column("GRANTOR", VARCHAR, MetadataSourceColumnTag.ACCESS_GRANTOR);
        column("GRANTEE", VARCHAR, MetadataSourceColumnTag.ACCESS_GRANTEE);
        column("PRIVILEGE", VARCHAR, MetadataSourceColumnTag.ACCESS_PRIVILEGE);
        column("IS_GRANTABLE", VARCHAR, MetadataSourceColumnTag.ACCESS_IS_GRANTABLE);
    }
}
