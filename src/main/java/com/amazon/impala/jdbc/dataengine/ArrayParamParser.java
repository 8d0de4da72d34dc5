/*
 * Renders a possibly nested IArray as bracketed text, walking the nesting depth-first with an
 * explicit stack instead of recursion. Each stack entry pairs an array with its depth, and
 * comparing that depth with the running depth decides which brackets to close or open. Leaf
 * elements become text through the subclass's getLiteral.
 */
package com.amazon.impala.jdbc.dataengine;

import com.amazon.impala.dsi.dataengine.interfaces.IArray;
import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.support.Pair;
import com.amazon.impala.support.exceptions.ErrorException;

import java.lang.reflect.Array;
import java.util.Stack;

/**
 * An abstract class that allows conversion of an Array Parameter into it string representation.
 */
public abstract class ArrayParamParser {

    private static final int RETRIEVE_ALL_DATA = -1;

    /**
     * An element column with nested columns holds arrays itself, so its entries are pushed as
     * further IArrays rather than printed.
     */
    private boolean isMultidimensional(IColumn column)
    {
        return null != column.getTypeMetadata().getNestedColumnList();
    }

    /**
     * For [[1,2],[3,4]] the result is prefix[prefix[1,2],prefix[3,4]]. The root and each row open
     * with prefix[, and the second row is preceded by "]," when the depth falls back. The final
     * two ] come from openCount.
     */
    public StringBuilder arrayParamtoString(IArray array, String prefix) throws ErrorException
    {
        int newDim = 0;
        int dim = 1;
        int initialLength = 0;
        int openCount = 0;
        boolean typeFound = false;
        short type = 0;

        Stack<Pair<IArray, Integer>> st = new Stack<Pair<IArray, Integer>>();
        st.push(new Pair<IArray, Integer>(array, newDim));

        StringBuilder subStr = new StringBuilder();
        while (!st.empty()) {
            IArray element = st.peek().key();
            newDim = st.peek().value();
            st.pop();
            Object object = element.createArray(initialLength, RETRIEVE_ALL_DATA);
            IColumn column = element.getBaseColumn();

            // Closes the finished arrays and opens the next one, depending on how the depth changed.
            int depthChange;
            // dim runs one past the depth of the last opened array. A gap of 1 opens the next
            // array. A gap of 2 closes a sibling with a comma. A gap of 3 or more closes a level
            // without a comma and loops until the gap reaches 1.
            do {
                depthChange = dim - newDim;
                switch (depthChange) {
                case 0:
                    break;
                case 1:
                    subStr.append(prefix + "[");
                    break;
                case 2:
                    subStr.append("],");
                    dim -= 1;
                    break;
                case 3:
                default:
                    subStr.append("]");
                    dim -= 1;
                }
            } while (depthChange > 1);

            if (!typeFound) {
                // Count the brackets opened before the first leaf array is reached.
                openCount += 1;
            }

            if (isMultidimensional(column)) {
                dim += 1;
                newDim += 1;
                // Children are pushed in reverse order so that we process them in ascending order
                for (int i = Array.getLength(object) - 1; i >= 0; i--) {
                    IArray subElement = (IArray) Array.get(object, i);
                    st.push(new Pair<IArray, Integer>(subElement, newDim));
                }
            } else {
                dim += 1;
                if (!typeFound) {
                    typeFound = true;
                    // Only the first leaf column's type is read, and every later literal is
                    // rendered with it.
                    type = column.getTypeMetadata().getType();
                }

                int size = Array.getLength(object);
                for (int i = 0; i < size; i++) {
                    subStr.append(getLiteral(Array.get(object, i), type));
                    if (i != size - 1) {
                        subStr.append(",");
                    }
                }
            }
        }

        // openCount equals the nesting depth along the first path to a leaf, so this closes the
        // root and each level still open.
        while (openCount > 0) {
            subStr.append("]");
            openCount -= 1;
        }
        return subStr;
    }

    /**
     * Turns one element into text, given the type code read from the leaf column; any
     * ErrorException propagates out of arrayParamtoString.
     */
    public abstract String getLiteral(Object object, short type) throws ErrorException;
}
