/*
 * Iterates over a string's characters with a nullable cursor, where null means before the first
 * character, and adds look-ahead and search helpers for the two parsers. next advances then reads,
 * while nextIndex advances without reading so a parser can skip a marker's second character.
 */
package com.gmail.necnionch.myapp.markdownconverter;

import java.util.Iterator;

public class StringHelper implements Iterator<Character> {
    private String string;
    private Integer index;

    public StringHelper(String string) {
        this.string = string;
        this.index = null;
    }

    @Override
    public boolean hasNext() {
        if (this.index != null) {
            // With the cursor on the last character nothing remains.
            return this.index + 1 < this.string.length();
        } else {
            return 0 < this.string.length();
        }
    }

    @Override
    public Character next() {
        this.nextIndex();
        return this.string.charAt(this.index);
    }

    public void nextIndex() {
        if (this.index == null)
            this.index = 0;
        else
            this.index++;
    }

    /**
     * Before the first next() the index counts as 0, so this returns the second character, not the
     * first; null past the end.
     */
    public Character nextPreview() {
        int index = (this.index != null) ? this.index : 0;
        if (index + 1 < this.string.length())
            return this.string.charAt(index + 1);
        return null;
    }

    public String getContent() { return this.string; }

    public int getCursor() { return (this.index != null) ? this.index : 0; }

    // whether s occurs again after the marker starting at the current position
    public boolean containsAfter(String s) { return this.string.indexOf(s, this.index + s.length()) != -1; }

}
