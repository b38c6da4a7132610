package collections;

import java.util.Collections;
import java.util.List;

/** Holds the shared empty, immutable list. */
public final class EmptyLists {
    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = Collections.emptyList();

    private EmptyLists() {
    }
}
