package com.ixrovel.android;

import java.util.Collections;
import java.util.List;

/** Makes a list of one element. */
public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
