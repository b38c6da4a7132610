/*
 * Wraps one captured value as a Kotlin function object whose meaning depends on the arity used.
 * Called with one argument, the captured value is a WebUi, and the JSON argument is passed as text
 * to its resolve under the name apk.install. Called with two, the captured value is a list of
 * string delimiters, and the call finds the nearest delimiter in a character sequence from a start
 * index.
 */
package com.ixrovel.android;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class InstallAndMatchFunctions implements Function1, Function2 {
    /**
     * Holds a WebUi for the one-argument form and a List of String for the two-argument form;
     * calling the other form on it throws ClassCastException.
     */
    public final Object captured;

    public InstallAndMatchFunctions(Object captured) {
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object object) {
        var webUi = (WebUi) this.captured;
        var json = (JSONObject)object;
        Intrinsics.checkNotNullParameter(json, "it");
        var text = json.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        webUi.resolve("apk.install", text);
        // Returns Unit because the Kotlin caller expects a function with no result.
        return Unit.INSTANCE;
    }

    // Finds the first delimiter at or after the start index; yields (index, delimiter length) or null.
    @Override
    public final Object invoke(Object input, Object start) {
        var delimiters = (List)this.captured;
        var charSequence = (CharSequence) input;
        int startIndex = (Integer)start;
        Intrinsics.checkNotNullParameter(charSequence, "$this$DelimitedRangesSequence");
        Object match = null;
        // A single delimiter takes the plain indexOf path, which matches case-sensitively from
        // startIndex.
        if (delimiters.size() == 1) {
            int count = delimiters.size();
            if (count == 0) throw new NoSuchElementException("List is empty.");
            if (count != 1) throw new IllegalArgumentException("List has more than one element.");
            String delimiter = (String)delimiters.get(0);
            int index = StringsKt.indexOf(charSequence, delimiter, startIndex, false);
            if (index >= 0) {
                Integer boxedIndex = index;
                match = new Pair(boxedIndex, delimiter);
            }
        } else {
            // With several delimiters, or none, a negative start is treated as 0, and every
            // position up to and including the text length is tried.
            int requested = startIndex;
            int position = requested;
            if (requested < 0) {
                position = 0;
            }
            IntRange range = new IntRange(position, charSequence.length());
            int last = range.getLast();
            if (charSequence instanceof String) {
                // At each position the delimiters are tried in list order and the first match
                // wins, not the longest: for [a, ab] on xab the result is (1, 1), and for [ab, a]
                // it is (1, 2). An empty list never matches, so the result is null.
                if (position <= last) do {
                    Object found = null;
                    Iterator iterator = delimiters.iterator();
                    while (iterator.hasNext()) {
                        Object candidate = iterator.next();
                        String delimiter = (String)candidate;
                        if (!StringsKt.regionMatches(delimiter, 0, (String)charSequence, position, delimiter.length(), false)) continue;
                        found = candidate;
                        break;
                    }
                    String delimiter = (String)found;
                    if (delimiter != null) {
                        Integer boxedPosition = position;
                        match = new Pair(boxedPosition, delimiter);
                        break;
                    }
                    if (position == last) break;
                    ++position;
                } while (true);
            } else if (position <= last) {
                do {
                    Object found = null;
                    Iterator iterator = delimiters.iterator();
                    while (iterator.hasNext()) {
                        Object candidate = iterator.next();
                        String delimiter = (String)candidate;
                        if (!StringsKt.regionMatches(delimiter, 0, charSequence, position, delimiter.length(), false)) continue;
                        found = candidate;
                        break;
                    }
                    String delimiter = (String)found;
                    if (delimiter != null) {
                        Integer boxedPosition = position;
                        match = new Pair(boxedPosition, delimiter);
                        break;
                    }
                    if (position == last) break;
                    ++position;
                } while (true);
            }
        }
        if (match != null) {
            Object first = ((Pair)match).getFirst();
            // The delimiter text is dropped, and the caller gets only its start index and length.
            Integer length = ((String)((Pair)match).getSecond()).length();
            return new Pair(first, length);
        }
        return null;
    }
}
