/*
 * Builds mutable lists, either from varargs items or by boxing each int of an array in order.
 */
package com.dalsalix.messenger.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils {

    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        // Copying Arrays.asList gives a list that can grow; asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static List<Integer> asList(int[] values) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int v : values) {
            list.add(v);
        }
        return list;
    }
}
