package com.amazon.impala.sqlengine.executor.etree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.CursorType;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.IETNode;
import com.amazon.impala.sqlengine.executor.etree.value.aggregatefn.IAggregator;
import com.amazon.impala.sqlengine.executor.materializer.MaterializerContext;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * ETDistinctAggregateFn represents any aggregate function with the DISTINCT
 * modifier.
 */
public class ETDistinctAggregateFn extends ETAggregateFn {
  /**
   * Keeps track of the set of input values that will be aggregated.
   */
  private final ETDistinctValueStore m_valueStore;

  /**
   * Parameter object used to update the aggregate function.
   */
  private final IAggregator.IUpdateParameters m_distinctUpdateParameters;

  /**
   * The number of columns this aggregate fn takes as input.
   */
  private final int                  m_nCols;

  /**
   * A flag that is used to indicate whether the aggregation has been
   * completed.
   */
  private boolean                    m_isAgggregationDone;

  /**
   * Update parameters object that reads the distinct values from the value
   * store and supplies them to the aggregator.
   */
  private static class ETDistinctValueUpdateParameters implements
      IAggregator.IUpdateParameters {
    private ETDistinctValueStore m_valueStore;

    /**
     * Metadata of the input columns.
     */
    private IColumn[]            m_inputMetadata;

    /**
     * Compartmentalize ETDataRequest instances, one per value, to save
     * reallocating space in pretty much every invocation.
     */
    private ETDataRequest[]      m_dataRequest;

    /**
     * Flags indicating whether more data is available.
     */
    private boolean[]            m_hasMoreData;

    public ETDistinctValueUpdateParameters(ETDistinctValueStore valueStore,
                                           IColumn[] inputMetadata) {
      m_valueStore = valueStore;
      m_inputMetadata = inputMetadata;
      m_dataRequest = new ETDataRequest[inputMetadata.length];
      for (int i = 0; i < inputMetadata.length; ++i) {
        m_dataRequest[i] = new ETDataRequest(inputMetadata[i]);
      }
      m_hasMoreData = new boolean[inputMetadata.length];
    }

    @Override
    public ISqlDataWrapper getData(int i) throws ErrorException {
      ETDataRequest valueRequest = m_dataRequest[i];
      valueRequest.setOffset(0);
      valueRequest.setMaxBytes(-1);
      valueRequest.getData().setNull();

      m_hasMoreData[i] = m_valueStore.retrieveData(i, valueRequest);

      return valueRequest.getData();
    }

    @Override
    public ISqlDataWrapper getData(int i, long offset, long maxBytes)
        throws ErrorException {
      ETDataRequest valueRequest = m_dataRequest[i];
      valueRequest.setOffset(offset);
      valueRequest.setMaxBytes(maxBytes);
      valueRequest.getData().setNull();

      m_hasMoreData[i] = m_valueStore.retrieveData(i, valueRequest);

      return valueRequest.getData();
    }

    @Override
    public IColumn getMetadata(int i) {
      return m_inputMetadata[i];
    }

    @Override
    public boolean hasMoreData(int columnIndex) {
      return m_hasMoreData[columnIndex];
    }
  }

  /**
   * Constructor.
   *
   * @param fnId
   *          The type of function.
   * @param inputExprs
   *          The expressions to aggregate.
   * @param inputMetadata
   *          The expected metadata for the input.
   * @param aggregator
   *          The aggregator object, which implements the algorithm for
   *          aggregating the inputs.
   * @param context
   *          A MaterializerContext.
   */
  public ETDistinctAggregateFn(AEAggrFn.AggrFnId fnId,
                               ETValueExprList inputExprs,
                               List<IColumn> inputMetadata,
                               IAggregator aggregator,
                               MaterializerContext context) throws ErrorException {
    super(fnId, inputExprs, inputMetadata, aggregator);

    boolean[] distinctTuple = new boolean[inputMetadata.size()];
    for (int i = 0; i < distinctTuple.length; ++i) {
      distinctTuple[i] = true;
    }

    m_valueStore = new ETDistinctValueStore(inputMetadata,
                                            context.getCancelState(),
                                            context.getDataEngineContext()
                                                   .getDataEngine(),
                                            context.getExternalAlgorithmProperties(),
                                            distinctTuple);

    m_distinctUpdateParameters = new ETDistinctValueUpdateParameters(m_valueStore,
                                                                     inputMetadata.toArray(new IColumn[0]));

    m_nCols = inputExprs.getNumChildren();
    m_isAgggregationDone = false;
  }

  @Override
  public void update() throws ErrorException {
    m_valueStore.appendCell();
    for (int i = 0; i < m_nCols; i++) {
      m_valueStore.writeFromDataWrapper(i, getValueUpdateParameters().getData(i));
    }
    m_valueStore.finishAppending();
    m_isAgggregationDone = false;
  }

  @Override
  public void reset() throws ErrorException {
    super.reset();
    m_isAgggregationDone = false;
    m_valueStore.close(true);

    m_valueStore.open(CursorType.FORWARD_ONLY);
  }

  @Override
  public boolean retrieveData(ETDataRequest request) throws ErrorException {
    // Aggregate over the entire value store before starting to produce values.
    if (!m_isAgggregationDone) {
      // Aggregate values from value store.
      getAggregator().reset();

      m_valueStore.open(CursorType.FORWARD_ONLY);

      while (m_valueStore.move()) {
        getAggregator().update(m_distinctUpdateParameters);
      }

      m_valueStore.close(true);
      m_isAgggregationDone = true;
    }

    return getAggregator().retrieveData(request);
  }

  @Override
  public int getNumChildren() {
    return super.getNumChildren() + 1;
  }

  @Override
  protected IETNode getChild(int index) throws IndexOutOfBoundsException {
    if (index < super.getNumChildren()) {
      return super.getChild(index);
    }

    // index >= super.getNumChildren()
    switch (index - super.getNumChildren()) {
      case 0:
        return m_valueStore;
      default:
        throw new IndexOutOfBoundsException();
    }
  }
}
