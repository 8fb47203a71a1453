/*
 * A chapter-list node extending ChapterItem with a path, nesting depth, directory flag and
 * expanded state. The title and toString both return the mName field from ChapterItem. isParent
 * detects the shared PARENT entry, and any other chapter, by the path "..".
 */
package zalverel.chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

public final class ChmChapter extends ChapterItem {

    public final static ChmChapter PARENT = new ChmChapter("..", "..", false);
    public boolean expanded;
    public String path;
    public int depth;
    public boolean directory;

    /**
     * Leaves path null, so isParent is false.
     */
    public ChmChapter() {
        super("");
    }

    /**
     * The argument is ignored.
     */
    public final String getTitle(String s) {
        return mName;
    }

    /**
     * Offset is always 0 and size always -1 for chapters.
     */
    public long getOffset() {
        return 0;
    }

    public void setExpanded(boolean flag) {
        expanded = flag;
    }

    public final boolean isParent() {
        return path != null && path.equals("..");
    }

    public final boolean isDirectory() {
        return directory;
    }

    public final int getDepth() {
        return depth;
    }

    public long getSize() {
        return -1;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public final String toString() {
        return mName;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Sets depth and leaves directory false. The other constructor sets directory and leaves depth
     * 0.
     */
    public ChmChapter(final String text, final String path, final int depth) {
        super(text);
        this.mName = text;
        this.path = path;
        this.depth = depth;
    }

    public ChmChapter(final String text, final String path, final boolean isDirectory) {
        super(text);
        this.mName = text;
        this.path = path;
        this.directory = isDirectory;
    }
}
