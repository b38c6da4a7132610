package sequences;

/** A lazily iterated sequence of items. */
public interface ItemSequence<T> extends Iterable<T> {
}
