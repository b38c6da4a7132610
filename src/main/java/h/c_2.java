package h;

import java.util.ArrayList;
import java.util.Collection;

/** Adds an element to a copy of a collection. */
public final class c_2 {
    private c_2() {
    }

    public static <T> ArrayList<T> o(Collection<? extends T> collection, T element) {
        ArrayList<T> result = new ArrayList<>(collection.size() + 1);
        result.addAll(collection);
        result.add(element);
        return result;
    }
}
