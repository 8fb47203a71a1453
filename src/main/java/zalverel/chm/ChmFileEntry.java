/*
 * A name and path for one item in a file listing, carrying either a depth or a directory flag
 * depending on the constructor used. isParent recognises the shared PARENT entry, or any entry, by
 * the path "..".
 */
package zalverel.chm;

public final class ChmFileEntry {

    public static final ChmFileEntry PARENT = new ChmFileEntry("..", "..", false);
    public boolean directory;
    public int depth;
    public String name;
    public String path;

    /**
     * Leaves name and path null, depth 0 and directory false.
     */
    public ChmFileEntry() {

    }

    public final String getPath() {
        return path;
    }

    public final int getDepth() {
        return depth;
    }

    public final String getName() {
        return name;
    }

    public final boolean isDirectory() {
        return directory;
    }

    @Override
    public final String toString() {
        return name;
    }

    public final boolean isParent()
    {
        return (path != null) && (path.equals(".."));
    }

    /**
     * Sets depth only, so directory stays false.
     */
    public ChmFileEntry(final String name, final String path, final int depth) {
        this.name = name;
        this.path = path;
        this.depth = depth;
    }

    /**
     * Sets the directory flag only, so depth stays 0.
     */
    public ChmFileEntry(final String name, final String path, final boolean isDirectory) {
        this.name = name;
        this.path = path;
        this.directory = isDirectory;
    }
}
