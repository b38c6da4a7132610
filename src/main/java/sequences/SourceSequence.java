package sequences;

import java.util.Iterator;

import text.LineIterator;

/** Kind 0: the items of a given iterator, iterable once. Kind 1: the lines of a given text. */
public final class SourceSequence implements ItemSequence<Object> {
    private final int kind;
    private Object source;

    public SourceSequence(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        if (kind == 1) {
            return (Iterator<Object>) (Iterator<?>) new LineIterator((CharSequence) source);
        }
        if (source == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        Iterator<Object> items = (Iterator<Object>) source;
        source = null;
        return items;
    }
}
