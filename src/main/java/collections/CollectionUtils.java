/*
 * Builds new ArrayLists from iterables: the first n items, all items plus one more, or the items
 * without repeats. Each method reads the iterable once from the start.
 */
package collections;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Kotlin-style take, plus and distinct on iterables. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> List<T> take(Iterable<? extends T> items, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        List<T> result = new ArrayList<>();
        for (T item : items) {
            // The size is checked before adding, so the loop pulls one item past n before it
            // stops. For n = 0 it reads one item and returns an empty list.
            if (result.size() == n) {
                break;
            }
            result.add(item);
        }
        return result;
    }

    public static <T> List<T> plus(Iterable<? extends T> items, T element) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            result.add(item);
        }
        result.add(element);
        return result;
    }

    public static <T> List<T> distinct(Iterable<? extends T> items) {
        // LinkedHashSet keeps the first occurrence in encounter order, so [b, a, b] becomes [b,
        // a].
        LinkedHashSet<T> seen = new LinkedHashSet<>();
        for (T item : items) {
            seen.add(item);
        }
        return new ArrayList<>(seen);
    }
}
