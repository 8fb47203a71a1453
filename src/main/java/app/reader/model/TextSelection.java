/*
 * Mutable selection state: cursor, text, offsets, line count, and expanded or collapsed flags.
 */
package app.reader.model;

public class TextSelection {
        public int cursor;
        public CharSequence text;
        public int startOffset;
        public int endOffset;
        public int lineCount;
        public boolean expanded = false;
        public boolean collapsed = false;
    }
