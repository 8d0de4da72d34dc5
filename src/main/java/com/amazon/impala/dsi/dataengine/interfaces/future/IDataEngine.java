package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.impala.dsi.dataengine.utilities.OrderType;
import com.amazon.impala.dsi.exceptions.ParsingException;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Closeable;
import java.util.List;

/**
 * This interface provides the API to the Data Engine.
 */
public interface IDataEngine extends Closeable {

	@Override
	public void close();

	/**
	 * Creates a raw personality IResultSet based on the given
	 * {@code metadataParameters}. The raw personality IResultSet will be
	 * translated by the personality layer into a personality specific metadata
	 * ResultSet.
	 */
	public IResultSet makeNewMetadataResult(MetadataParameters metadataParameters) throws ErrorException;

	/**
	 * Asks the Data Engine to prepare a query using the supplied query string and
	 * to produce the metadata for output columns.
	 *
	 * @throws ParsingException
	 */
	public IQueryExecutor prepareQuery(PrepareParameters prepareParameters) throws ParsingException, ErrorException;

	/**
	 * Asks the Data Engine to execute a batch of queries. Returns an IBatchResult
	 * object to be used to obtain the results of the batch.
	 *
	 * @throws ErrorException
	 */
	public IBatchResult executeBatch(List<String> batchQueries) throws ErrorException;

	/**
	 * Defines the parameters for a prepare of a query.
	 */
	public static final class PrepareParameters {
		/**
		 * Query for Data Engine to prepare.
		 */
		private final String m_query;

		/**
		 * If refers to an execute direct.
		 */
		private boolean m_isExecDirect;

		/**
		 * If metadata needs to be generated.
		 */
		private boolean m_metadataNeeded;

		public PrepareParameters(final String query) {
			m_isExecDirect = false;
			m_metadataNeeded = true;
			m_query = query;
		}

		public void setDirectExecute() {
			m_isExecDirect = true;
		}

		public void setMetadataNeeded(boolean metadataNeeded) {
			m_metadataNeeded = metadataNeeded;
		}

		public String getQuery() {
			return m_query;
		}

		public boolean isExecDirect() {
			return m_isExecDirect;
		}

		public boolean isMetadataNeeded() {
			return m_metadataNeeded;
		}

		@Override
		public String toString() {
			return String.format("Query=\"%s\" IsExecDirect=%s IsMetadataNeeded=%s", m_query, m_isExecDirect,
					m_metadataNeeded);
		}
	}

	/**
	 * Defines the parameters for a raw personality RowSet generation for a given
	 * metadata query.
	 */
	public static final class MetadataParameters {
		/**
		 * ID representing the type of metadata query.
		 */
		private final MetadataSourceID m_metadataSourceId;

		/**
		 * Filters to apply to the given metadata query.
		 */
		private final List<String> m_filterValues;

		/**
		 * The escape char used if applicable.
		 */
		private final String m_escapeChar;

		/**
		 * The identifier quote char used by quoted identifiers.
		 */
		private final String m_identifierQuoteChar;

		/**
		 * Whether or not the filter value should be interpreted as an identifier.
		 */
		private final boolean m_filterAsIdentifier;

		/**
		 * The type of ordering to use.
		 */
		private final OrderType m_orderType;

		public MetadataParameters(MetadataSourceID metadataSourceId, List<String> filterValues, String escapeChar,
				String identifierQuoteChar, boolean filterAsIdentifier, OrderType orderType) {
			m_metadataSourceId = metadataSourceId;
			m_filterValues = filterValues;
			m_escapeChar = escapeChar;
			m_identifierQuoteChar = identifierQuoteChar;
			m_filterAsIdentifier = filterAsIdentifier;
			m_orderType = orderType;
		}

		public MetadataSourceID GetID() {
			return m_metadataSourceId;
		}

		public List<String> GetFilterValues() {
			return m_filterValues;
		}

		public String getEscapeChar() {
			return m_escapeChar;
		}

		public boolean getFilterAsIdentifier() {
			return m_filterAsIdentifier;
		}

		public String getIdentifierQuoteChar() {
			return m_identifierQuoteChar;
		}

		public OrderType getOrderType() {
			return m_orderType;
		}

		@Override
		public String toString() {
			return String.format(
					"Source=%s Filters=%s EscapeChar=%s IdentifierQuoteChar=%s FilterAsIdentifier=%s OrderType=%s",
					m_metadataSourceId, m_filterValues, m_escapeChar, m_identifierQuoteChar, m_filterAsIdentifier,
					m_orderType);
		}
	}
}
