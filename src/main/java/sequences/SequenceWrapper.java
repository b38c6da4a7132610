package sequences;

import java.util.Iterator;

/** Passes on the items of another sequence unchanged. */
public class SequenceWrapper<T> implements ItemSequence<T> {
    private final ItemSequence<T> source;

    public SequenceWrapper(ItemSequence<T> source) {
        this.source = source;
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }
}
