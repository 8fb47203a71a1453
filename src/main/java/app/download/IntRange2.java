/*
 * Mutable pair of int bounds; nothing checks that start is at most end.
 */
package app.download;

public class IntRange2 {

    public int start;
    public int end;

    public IntRange2(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
