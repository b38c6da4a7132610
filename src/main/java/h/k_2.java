package h;

import java.util.List;

/** Holds the shared empty list. */
public final class k_2 {
    @SuppressWarnings("rawtypes")
    public static final List a = collections.EmptyLists.INSTANCE;

    private k_2() {
    }
}
