/*
 * Adapts a generic ISqlDataSource that holds DSITimeSpan objects to the time-span JDBC source. The
 * inherited constructor checks the interval SQL type and precisions from the metadata, and get()
 * supplies the value that the inherited getString formats.
 */
package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.dsi.dataengine.utilities.DSITimeSpan;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

public class TimeSpanJDBCDataSourceAdapter extends TimeSpanJDBCDataSource {
  private final ISqlDataSource m_wrapped;

  public TimeSpanJDBCDataSourceAdapter(
      ISqlDataSource wrapped, TypeMetadata metadata, IWarningListener warnings) {
    super(warnings, metadata);
    // This runs after super(), so metadata with an unsupported SQL type fails first with
    // IllegalArgumentException.
    if (null == wrapped) {
      throw new NullPointerException();
    }
    m_wrapped = wrapped;
  }

  protected final ISqlDataSource getWrapped() {
    return m_wrapped;
  }

  @Override
  public DSITimeSpan get() throws ErrorException {
    // A null from the wrapped source casts without error; any non-DSITimeSpan object throws
    // ClassCastException.
    return returnObject((DSITimeSpan) m_wrapped.get());
  }
}
