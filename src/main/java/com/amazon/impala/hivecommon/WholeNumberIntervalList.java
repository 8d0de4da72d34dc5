package com.amazon.impala.hivecommon;

import com.amazon.impala.support.conv.CharConverter;
import com.amazon.impala.support.conv.ConversionResult;

import java.util.ArrayList;

/**
 * This class provides the logic for an interval number list. It makes it easier
 * to check for a whole number in a list of whole number intervals. A whole
 * number can be any of 0, 1, 2, 3
 */
public class WholeNumberIntervalList {
  protected ArrayList<WholeNumberInterval> m_wholeNumberIntervalList = new ArrayList<WholeNumberInterval>();

  public static class WholeNumberInterval {
    public WholeNumberInterval(int min, int max) {
      m_min = min;
      m_max = max;
    }
    int m_min;
    int m_max;
  }

  public void AddInterval(int min, int max) {
    m_wholeNumberIntervalList.add(new WholeNumberInterval(min, max));
  }

  /**
   * Converts an interval string in the form 3-4,10-,7 to a
   * WholeNumberIntervalList. Interval list elements can be a single whole
   * number or 2 whole numbers separated by a minus sign.
   * Non-whole numbers are not allowed.
   *
   * @returns whether the conversion was successful or not.
   */
  public boolean InitializeIntervalList(String intervalListString) {
    boolean valid = true;

    m_wholeNumberIntervalList.clear();

    String[] intervalsArray = intervalListString.split(",");
    for (String interval : intervalsArray) {
      interval = interval.trim();
      String[] minMaxArray = interval.split("-");
      if (1 > minMaxArray.length || 2 < minMaxArray.length) {
        valid = false;
      } else {
        int min = -1;
        int max = -1;
        for (String minMax : minMaxArray) {
          boolean isNegative = false;
          ConversionResult crslt = new ConversionResult();
          long number = CharConverter.toInteger(minMax, crslt, isNegative);
          switch (crslt.getState()) {
          case SUCCESS:
            break;
          default:
            valid = false;
            break;
          }
          if (!valid) {
            break;
          }
          if (isNegative) {
            valid = false;
            break;
          }
          if (-1 == min) {
            min = (int) number;
          } else if (-1 == max) {
            max = (int) number;
          }
        }

        if (valid) {
          if (-1 == max) {
            if (interval.endsWith("-")) {
              max = Integer.MAX_VALUE;
            } else {
              max = min;
            }
          }
          m_wholeNumberIntervalList.add(new WholeNumberInterval(min, max));
        }
      }

      if (!valid) {
        break;
      }
    }
    if (!valid) {
      m_wholeNumberIntervalList.clear();
    }
    return valid;
  }

  public boolean IsNumberInIntervals(int number) {
    boolean ret = false;
    for (WholeNumberInterval wholeNumberInterval : m_wholeNumberIntervalList) {
      if (number >= wholeNumberInterval.m_min
          && number <= wholeNumberInterval.m_max) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
