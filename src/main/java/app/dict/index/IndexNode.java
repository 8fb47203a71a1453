/*
 * Holds the three ints read for one index tree node.
 */
package app.dict.index;

public final class IndexNode {
    public int keyChar;
    public int childOffset;
    public int dataOffset;

    public IndexNode(DictFileReader dictFileReader) {
    }
}
