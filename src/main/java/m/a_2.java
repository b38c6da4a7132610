package m;

/** An int progression; b is its last element, as Kotlin's IntProgression computes it. */
public class a_2 {
    public final int b;

    public a_2(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        if (step > 0) {
            this.b = first >= last ? last : last - difference(last, first, step);
        } else {
            this.b = first <= last ? last : last + difference(first, last, -step);
        }
    }

    private static int difference(int a, int b, int step) {
        return Math.floorMod(Math.floorMod(a, step) - Math.floorMod(b, step), step);
    }
}
