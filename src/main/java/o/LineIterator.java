package o;

/** The line iterator of {@link text.LineIterator} under this package. */
public final class LineIterator extends text.LineIterator {
    public LineIterator(CharSequence text) {
        super(text);
    }
}
