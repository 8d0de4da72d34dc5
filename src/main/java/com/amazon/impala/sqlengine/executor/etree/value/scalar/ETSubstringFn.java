package com.amazon.impala.sqlengine.executor.etree.value.scalar;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.amazon.impala.sqlengine.executor.etree.ETDataRequest;
import com.amazon.impala.sqlengine.executor.etree.value.ETValueExpr;
import com.amazon.impala.sqlengine.utilities.SQLEngineMessageKey;
import com.amazon.impala.support.Warning;
import com.amazon.impala.support.WarningCode;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * Scalar function specialization for SUBSTRING, which takes 2 or 3 arguments:
 * - the source string expression
 * - the starting position expression
 * - optional length expression
 *
 * The source string should always be the first argument.
 * Character types are the only supported use case for this function.
 */
public final class ETSubstringFn extends ETScalarFn
{

    public ETSubstringFn(
            IColumn resultColumn,
            List<ETValueExpr> children,
            List<IColumn> argumentColumns) throws ErrorException
    {
        super(resultColumn, children, argumentColumns);
        assert (2 == getNumChildren() || 3 == getNumChildren());
        assert resultColumn.getTypeMetadata().isCharacterType();
        m_columnLength = resultColumn.getColumnLength();
        m_hasLengthArg = (2 < getNumChildren());
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
    {
        // Offsets are in bytes, two bytes per character.
        long currentPos = dataRequest.getOffset() / 2;
        // A value of -1 means no size limit, as checked below.
        long requestedChars = dataRequest.getMaxSize();
        // Characters of the result column still unfilled from this chunk's start.
        long remCount = m_columnLength - currentPos;
        long strlenParam = 0;

        // Get the start char.
        ISqlDataWrapper sourceString = getArgumentData(1);
        // A null start position gives a null result.
        if (sourceString.isNull()) {
            dataRequest.getData().setNull();
            return false;
        }
        long startParam = sourceString.getInteger();
        // Converts the 1-based SQL start to 0-based, treating anything below 1 as 1, then skips
        // the characters already returned. A start of 3 with 10 characters already returned reads
        // from index 12.
        startParam = Math.max(startParam, 1) - 1 + currentPos;

        // Byte limit for reading the source, at two bytes per character.
        long maxStrlen = (startParam + m_columnLength) * 2;

        // Get the substring length.
        if (m_hasLengthArg)
        {
            ISqlDataWrapper substringLen = getArgumentData(2);
            if (substringLen.isNull()) {
                dataRequest.getData().setNull();
                return false;
            }
            strlenParam = substringLen.getInteger();
            // A negative length counts as 0, and the characters already returned are subtracted
            // from it.
            strlenParam = Math.max(strlenParam, 0) - currentPos;

            if (m_columnLength > strlenParam)
            {
                maxStrlen = (startParam + strlenParam) * 2;
            }
        }

        // Minimize the size of the string to process. If a max size is specified
        // in the request, do not read past it.
        if (-1 != requestedChars && maxStrlen - startParam * 2 > requestedChars)
        {
            maxStrlen = startParam * 2 + requestedChars;
        }

        // Reads the source from its start only as far as the limit.
        ISqlDataWrapper sourceStringActual = getArgumentData(0, 0, maxStrlen);
        if (sourceStringActual.isNull())
        {
            dataRequest.getData().setNull();
            return false;
        }
        String stringToSubstring = sourceStringActual.getChar();
        // A start beyond the fetched text yields an empty result instead of an exception from
        // substring.
        int stringSizeToStartParam = (int) Math.min(startParam, stringToSubstring.length());

        String substringResult = stringToSubstring.substring(stringSizeToStartParam);
        dataRequest.getData().setChar(substringResult);

        // True when the source holds more data than was fetched.
        boolean moreData = hasMoreData(0);
        if (moreData)
        {
            // The result reaches the end of the column and is not cut short by a length argument,
            // so the rest is dropped with a truncation warning.
            if (substringResult.length() >= remCount && (!m_hasLengthArg || remCount < strlenParam))
            {
                getWarningListener().postWarning(new Warning(WarningCode.STRING_RIGHT_TRUNCATION_WARNING,
                    7, SQLEngineMessageKey.STRING_RIGHT_TRUNCATION.name(), -1L, -1));
            }
            else
            {
                if (!m_hasLengthArg || substringResult.length() < strlenParam)
                {
                    // True asks the caller for another chunk, which resumes at the new offset.
                    return true;
                }
            }
        }

        return false;
    }

    private final long m_columnLength;
    private final boolean m_hasLengthArg;
}
