package com.amazon.impala.dsi.core.utilities.impl.future;

import com.amazon.impala.dsi.dataengine.interfaces.future.ISqlDataSource;
import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.Reader;

/**
 * This class implements {@link StringJDBCDataSource} and wraps an {@link ISqlDataSource}, reading the string
 * value from the wrapped source.
 *
 */
public class StringJDBCDataSourceAdapter extends StringJDBCDataSource
{
    private final ISqlDataSource m_wrapped;

    public StringJDBCDataSourceAdapter(ISqlDataSource wrapped, IWarningListener warningListener)
    {
        super(warningListener);

        if (null == wrapped) 
            throw new NullPointerException();

        m_wrapped = wrapped;
    }

    protected final ISqlDataSource getWrapped()
    {
        return m_wrapped;
    }

    @Override
    public String get() throws ErrorException
    {
        return returnObject((String) m_wrapped.get());
    }

    @Override
    public Reader getAsReader() throws ErrorException
    {
        try
        {
            return returnObject(m_wrapped.getAsReader());
        }
        catch (IncorrectTypeException e)
        {
            // Wrapped doesn't support reader.  Fall back to default implementation.
            return super.getAsReader();
        }
        catch (ConversionFailed e)
        {
            // Conversion failed.  Fall back to default implementation.
            return super.getAsReader();
        }
    }
}
