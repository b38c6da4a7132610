package l;

import internal.Checks;

/** Short aliases for the null and equality checks in {@link internal.Checks}. */
public final class b_2 {
    private b_2() {
    }

    public static void e(String name, Object value) {
        Checks.checkNotNullParameter(name, value);
    }

    public static void d(String expression, Object value) {
        Checks.checkNotNullExpressionValue(expression, value);
    }

    public static boolean a(Object first, Object second) {
        return Checks.areEqual(first, second);
    }
}
