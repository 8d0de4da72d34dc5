package com.amazon.impala.sqlengine.dsiext.dataengine;

import com.amazon.impala.dsi.dataengine.utilities.DataWrapper;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETable;
import com.amazon.impala.sqlengine.aeprocessor.aetree.relation.AETop;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.amazon.impala.support.IWarningListener;
import com.amazon.impala.support.conv.CharConverter;
import com.amazon.impala.support.conv.ConversionResult;

import java.math.BigInteger;
import java.sql.Types;

/**
 * An abstract TOP/LIMIT pushdown algorithm.
 */
public abstract class DSIExtAbstractTopHandler implements ITopHandler {

  public DSIExtAbstractTopHandler(IWarningListener listener) {
  }

  /**
   * @param aTop AETop to be processed
   * @return a DSIExtJResultSet object or null
   */
  public DSIExtJResultSet passdown(AETop aTop) {
    assert aTop.getOperand() instanceof AETable;
    assert !aTop.isPercent();

    AEValueExpr selectLimitExpr = aTop.getSelectLimitExpr();

    if (selectLimitExpr instanceof AELiteral) {
      // strToLong() returns -1L on a failed conversion, which prevents pushdown
      final long selectLimitLong = strToLong(((AELiteral) selectLimitExpr).getStringValue());
      if (0L <= selectLimitLong) {
        return passdownTopN(((AETable) aTop.getOperand()).getTable(), selectLimitLong);
      }
    } else if (selectLimitExpr instanceof AEParameter) {
      DataWrapper inputData = ((AEParameter) selectLimitExpr).getInputData();
      if (inputData.isNull()) {
        // NULL consistently fails to pushdown
        return null;
      }

      final long selectLimitLong;
      try {
        switch (inputData.getType()) {
          case Types.BIGINT:
            BigInteger bigIntLimit = inputData.getBigInt();
            if (bigIntLimit.compareTo(new BigInteger(String.valueOf(Long.MAX_VALUE))) <= 0 &&
                bigIntLimit.compareTo(BigInteger.ZERO) >= 0) {
              // If within bounds, simply convert to long
              selectLimitLong = bigIntLimit.longValue();
            } else {
              return null;
            }
            break;
          case Types.TINYINT:
          case Types.SMALLINT:
          case Types.INTEGER:
            selectLimitLong = getIntegralData(inputData);
            break;
          case Types.CHAR:
          case Types.LONGVARCHAR:
          case Types.VARCHAR:
          case -8:  // wide char
          case -9:  // wide varchar
          case -10: // wide long varchar
            selectLimitLong = strToLong(getStringData(inputData));
            break;
          default:
            return null;
        }
      } catch (IncorrectTypeException e) {
        return null;
      }

      if (0L <= selectLimitLong) {
        return passdownTopN(((AETable) aTop.getOperand()).getTable(), selectLimitLong);
      }
    }

    return null;
  }

  /**
   * Subclasses should implement this to perform pushdown into the DB.
   * The AETop/selectLimit has been extracted, but the actual limit is passed to this method.
   *
   * @param inp the operand's result set
   * @param selectLimit top
   * @return a new DSIExtJResultSet
   */
  protected abstract DSIExtJResultSet passdownTopN(DSIExtJResultSet inp, long selectLimit);

  // PRIVATE METHODS

  private long strToLong(String in) {
    ConversionResult result = new ConversionResult();
    long found = CharConverter.toInteger(in, result, false);
    if (ConversionResult.TypeConversionState.SUCCESS == result.getState()) {
      return found;
    }
    // Conversion failed
    return -1L;
  }

  private long getIntegralData(DataWrapper dataWrapper) throws IncorrectTypeException {
    switch (dataWrapper.getType()) {
      case Types.TINYINT:
        return dataWrapper.getTinyInt().shortValue();
      case Types.SMALLINT:
        return dataWrapper.getSmallInt().intValue();
      case Types.INTEGER:
        return dataWrapper.getInteger();
      default:
        throw new IllegalArgumentException(String.format("Logic error: type %d not char-type", dataWrapper.getType()));
    }
  }

  private String getStringData(DataWrapper dataWrapper) throws IncorrectTypeException {
    switch (dataWrapper.getType()) {
      case Types.CHAR:
      case -8:  // wide char
        return dataWrapper.getChar();
      case Types.VARCHAR:
      case -9:  // wide varchar
        return dataWrapper.getVarChar();
      case Types.LONGVARCHAR:
      case -10: // wide long varchar
        return dataWrapper.getLongVarChar();
      default:
        throw new IllegalArgumentException(String.format("Logic error: type %d not char-type", dataWrapper.getType()));
    }
  }
}
