package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes lists from arrays. */
public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> of(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
