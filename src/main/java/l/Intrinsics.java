package l;

/** Kotlin-style name for the checks in {@link internal.Checks}. */
public final class Intrinsics extends internal.Checks {
    private Intrinsics() {
    }
}
