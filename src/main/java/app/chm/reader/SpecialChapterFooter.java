package app.chm.reader;

/**
 * The reader of plain text (.txt) books, and of files of unknown type: book type 1, never MOBI.
 * The layout core opens the file and divides it into chapters and pages.
 */
public class SpecialChapterFooter extends ChapterFooterProvider {
    public SpecialChapterFooter(String path) {
        super(path);
    }

    @Override
    public int getBookType() {
        return 1;
    }

    @Override
    public boolean isMobi() {
        return false;
    }
}
