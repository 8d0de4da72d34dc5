package com.amazon.impala.jdbc.common.utilities;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class NameToIndexMap
{
    public static interface NameGetter<T>
    {
        String getName(T object);
    }

    private final String[] m_names;
    private final int[] m_indices;

    /**
     * Convert a list of objects to a sorted map. Nulls and duplicates are excluded so that binary
     * search can be used via {@link #getIndex(String)}.
     */
    private static <T> SortedMap<String, Integer> listToMap(List<? extends T> objects,
        NameGetter<T> nameGetter)
    {
        TreeMap<String, Integer> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < objects.size(); i++)
        {
            T object = objects.get(i);
            String name = nameGetter.getName(object);
            if (name != null && !map.containsKey(name))
            {
                map.put(name, i + 1); // Indices are 1-based
            }
        }
        return map;
    }

    /**
     * Create a new map by extracting names from the given list objects using the specified
     * instance of {@link NameGetter}.
     *
     * <p>
     * IMPORTANT NOTE: The indices in the map will start counting from 1 and NOT 0.
     */
    public <T> NameToIndexMap(List<? extends T> objects, NameGetter<T> nameGetter)
    {
        this(listToMap(objects, nameGetter));
    }

    private NameToIndexMap(SortedMap<String, Integer> map)
    {
        m_names = new String[map.size()];
        m_indices = new int[map.size()];
        int i = 0;
        for (Map.Entry<String, Integer> entry : map.entrySet())
        {
            m_names[i] = entry.getKey();
            m_indices[i] = entry.getValue();
            i++;
        }
    }

    /**
     * Returns the 1-based index for the given name, or 0 if the name is not found.
     */
    public int getIndex(String name)
    {
        int index = Arrays.binarySearch(m_names, name, String.CASE_INSENSITIVE_ORDER);
        if (index < 0)
        {
            return 0;
        }
        return m_indices[index];
    }
}
