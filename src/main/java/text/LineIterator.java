/*
 * Yields lines by scanning from the current position to the next '\n' or '\r' and taking the text
 * before it. A "\r\n" pair counts as one break. Every text, even an empty one, yields at least one
 * line, and a trailing break yields a final empty line, so "a\n" gives "a" then "".
 */
package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates the lines of a text split at \r\n, \n or \r, like Kotlin's lineSequence. */
public final class LineIterator implements Iterator<String> {
    private final CharSequence text;
    /**
     * Start of the next line to return.
     */
    private int position;
    /**
     * Set once the line reaching the end of the text has been returned.
     */
    private boolean done;

    public LineIterator(CharSequence text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public String next() {
        if (done) {
            throw new NoSuchElementException();
        }
        int end = position;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
            end++;
        }
        String line = text.subSequence(position, end).toString();
        if (end == text.length()) {
            done = true;
        } else if (text.charAt(end) == '\r' && end + 1 < text.length() && text.charAt(end + 1) == '\n') {
            position = end + 2;
        } else {
            position = end + 1;
        }
        return line;
    }
}
