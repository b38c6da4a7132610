package collections;

import java.util.Collection;

/** Guesses a capacity for a copy of an iterable. */
public final class CollectionSize {
    private CollectionSize() {
    }

    public static int sizeOf(Iterable<?> items) {
        return items instanceof Collection<?> collection ? collection.size() : 10;
    }
}
