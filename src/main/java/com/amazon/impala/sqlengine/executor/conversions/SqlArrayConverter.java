package com.amazon.impala.sqlengine.executor.conversions;

import com.amazon.impala.dsi.dataengine.impl.DSISimpleArray;
import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.dsi.exceptions.NumericOverflowException;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.sqlengine.executor.datawrapper.DefaultSqlDataWrapper;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.support.conv.ConversionResult;
import com.amazon.impala.support.conv.ConversionResult.TypeConversionState;
import com.amazon.impala.support.exceptions.ErrorException;

import java.lang.reflect.Array;
import java.sql.Types;

/**
 * Converter used to convert from 1 array to another, with conversion of all elements from the source type to the
 * target type.
 *
 * The first non-success state of an element conversion is reported as the result of the whole conversion.
 */
public class SqlArrayConverter implements ISqlConverter
{
    private final IColumn m_sourceColumnMetadata;
    private final IColumn m_targetColumnMetadata;
    private final short m_targetType;
    private ColumnMetadata m_sourceBaseColumnMetadata = null;
    private ColumnMetadata m_targetBaseColumnMetadata = null;
    private ISqlConverter m_baseTypeConverter = null;

    public SqlArrayConverter(IColumn sourceColumnMetadata,
        IColumn targetColumnMetadata) throws ErrorException
    {
        if(sourceColumnMetadata.getTypeMetadata().getType() == Types.ARRAY &&
                targetColumnMetadata.getTypeMetadata().getType() ==
                Types.ARRAY)
        {
            m_sourceColumnMetadata = sourceColumnMetadata;
            m_targetColumnMetadata = targetColumnMetadata;
        }
        else
        {
            throw SQLEngineExceptionFactory.featureNotImplementedException(
                    "SqlArrayConverter only support conversion between one " +
                    "dimensional arrays.");
        }

        // Find the base element types and the number of dimensions.
        TypeMetadata sourceArrayBaseTypeMetadata =
                m_sourceColumnMetadata.getTypeMetadata().getNestedColumnList().get(0).
                                       getTypeMetadata();
        TypeMetadata targetArrayBaseTypeMetadata =
                m_targetColumnMetadata.getTypeMetadata().getNestedColumnList().get(0).
                getTypeMetadata();

        int srcDim = 1;
        int targetDim = 1;

        while (sourceArrayBaseTypeMetadata.getType() == Types.ARRAY)
        {
            sourceArrayBaseTypeMetadata =
                    sourceArrayBaseTypeMetadata.getNestedColumnList().get(0).getTypeMetadata();
            srcDim++;
        }
        while (targetArrayBaseTypeMetadata.getType() == Types.ARRAY)
        {
            targetArrayBaseTypeMetadata =
                    targetArrayBaseTypeMetadata.getNestedColumnList().get(0).getTypeMetadata();
            targetDim++;
        }
        if (srcDim != targetDim)
        {
            throw SQLEngineExceptionFactory.conversionNotSupported(srcDim + "-D array",
                                                                   targetDim + "-D array");
        }

        m_sourceBaseColumnMetadata = new ColumnMetadata(sourceArrayBaseTypeMetadata);
        try
        {
            // copy column length to actual element.
            m_sourceBaseColumnMetadata.setColumnLength(m_sourceColumnMetadata.getColumnLength());
        }
        catch (NumericOverflowException e)
        {
            // Not expected to happen.
            assert false : "Fail to copy the column length to base source column of an array";
        }
        m_targetBaseColumnMetadata = new ColumnMetadata(targetArrayBaseTypeMetadata);
        try
        {
            // copy column length to actual element.
            m_targetBaseColumnMetadata.setColumnLength(m_targetColumnMetadata.getColumnLength());
        }
        catch (NumericOverflowException e)
        {
            // Not expected to happen.
            assert false : "Fail to copy the column length to base target column of an array";
        }
        m_targetType = m_targetBaseColumnMetadata.getTypeMetadata().getType();
        // Avoid creating a converter when the base types are the same.
        if (m_sourceBaseColumnMetadata.getTypeMetadata().getType() ==
            m_targetBaseColumnMetadata.getTypeMetadata().getType())
        {
            m_baseTypeConverter = null;
        }
        else
        {
            m_baseTypeConverter =
                    new SqlConverterGenerator().createConverter(m_sourceBaseColumnMetadata,
                                                                m_targetBaseColumnMetadata);
        }
    }

    @Override
    public ConversionResult convert(ISqlDataWrapper src, ISqlDataWrapper dst)
            throws ErrorException
    {
        final ConversionResult finalResult = new ConversionResult();
        finalResult.setState(TypeConversionState.SUCCESS);
        // We only need to convert the base column when the source and target type is not the same.
        if (null == m_baseTypeConverter)
        {
            dst.setArray(src.getArray());
        }
        else
        {
            Object[] arrayObjects = (Object[]) src.getArray().createArray(0, -1);
            short srcArrayBaseType = (short)m_sourceBaseColumnMetadata.getTypeMetadata().getType();
            short targetArrayBaseType = (short)m_targetBaseColumnMetadata.getTypeMetadata().getType();
            arrayObjects = convertArrayHelper(arrayObjects,
                TypeUtilities.getDimensionofArray(src.getArray()),
                srcArrayBaseType, targetArrayBaseType, finalResult);
            dst.setArray(new DSISimpleArray(arrayObjects, m_targetColumnMetadata));
        }
        return finalResult;
    }

    /**
     * Convert array of objects from type sourceType to targetType.
     * The dimension of source and target array is the same.
     * @param arrayObjects The object need to be converted
     * @param dimension
     *            Number of array levels above the base elements.
     * @param sourceType
     *            The type of source objects before conversion.
     * @param targetType
     *            The target type after conversion.
     * @param cResult
     *            Receives the result of the conversion.
     * @throws ErrorException
     */
    protected Object[] convertArrayHelper(Object[] arrayObjects,
                                          int dimension,
                                          short sourceType,
                                          short targetType,
                                          ConversionResult cResult) throws ErrorException
    {
        Object[] result;
        if (dimension > 0)
        {
            Object[] convertedArrayObjects = new Object[arrayObjects.length];
            // If we are not at the base array level, then keep recursing to go down to the least dimension.
            for (int idx = 0; idx < arrayObjects.length; idx++)
            {
                Object[] tempArrObjects =
                        (Object[]) ((IArray) Array.get(arrayObjects, idx)).createArray(0, -1);
                convertedArrayObjects[idx] =
                        convertArrayHelper(tempArrObjects, dimension - 1, sourceType, targetType,
                                           cResult);
            }
            result = convertedArrayObjects;
        }
        else
        {
            ISqlDataWrapper srcWrapper = DefaultSqlDataWrapper.initializeFromSqlType(sourceType);
            ISqlDataWrapper dstWrapper = DefaultSqlDataWrapper.initializeFromSqlType(targetType);
            DataWrapper dw = new DataWrapper();

            Object[] convertedArrayObjects = new Object[arrayObjects.length];
            for(int idx = 0; idx < convertedArrayObjects.length; idx++)
            {
                // Set the data in the src data wrapper.
                try
                {
                    dw.setData(sourceType, arrayObjects[idx]);
                }
                catch (IncorrectTypeException ex)
                {
                    throw SQLEngineExceptionFactory.conversionNotSupported(
                            TypeUtilities.sqlTypeToString(sourceType),
                            TypeUtilities.sqlTypeToString(m_targetType));
                }

                srcWrapper.setValue(dw);

                // Reset the wrapper data for targeted data wrapper.
                DataWrapper nullTarget = new DataWrapper();
                nullTarget.setNull(targetType);
                dstWrapper.setValue(nullTarget);

                // Keep the first non-success state; element warnings must not abort the conversion.
                ConversionResult elementResult = m_baseTypeConverter.convert(srcWrapper, dstWrapper);
                if (cResult.getState() == TypeConversionState.SUCCESS &&
                        elementResult.getState() != TypeConversionState.SUCCESS)
                {
                    cResult.setState(elementResult.getState());
                }

                // Get the converted object, and save to the result array.
                DataWrapper converted = new DataWrapper();
                converted.setNull(targetType);
                dstWrapper.retrieveData(converted);
                convertedArrayObjects[idx] = converted.getObject();
            }
            result = convertedArrayObjects;
        }
        return result;
    }
}
