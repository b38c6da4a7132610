package h;

import java.util.List;

/** Holds the shared empty list. */
public final class EmptyLists {
    @SuppressWarnings("rawtypes")
    public static final List EMPTY = collections.EmptyLists.INSTANCE;

    private EmptyLists() {
    }
}
