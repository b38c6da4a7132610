package sequences;

/** Passes on the items of another sequence unchanged. */
public final class FilteredSequence<T> extends SequenceWrapper<T> {
    public FilteredSequence(ItemSequence<T> source) {
        super(source);
    }
}
