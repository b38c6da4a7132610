/*
 * Copies a byte range, refusing an end index beyond the array.
 */
package collections;

import java.util.Arrays;

/** Array helpers. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static byte[] copyOfRange(byte[] array, int from, int to) {
        // Checked first because Arrays.copyOfRange would pad the copy with zeros past the end
        // rather than fail.
        if (to > array.length) {
            throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + array.length + ").");
        }
        return Arrays.copyOfRange(array, from, to);
    }
}
