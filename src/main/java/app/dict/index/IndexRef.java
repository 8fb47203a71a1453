/*
 * Mutable int box that lets a method return a second value; it always starts at 0.
 */
package app.dict.index;

public final class IndexRef {
    public int offset = 0;

    public IndexRef(DictFileReader dictFileReader, int initial) {
        offset = 0;
    }
}
