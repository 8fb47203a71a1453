/*
 * A concrete footer provider reporting book type 23, not MOBI; all footer behaviour is inherited.
 */
package app.chm.reader;

public class FallbackChapterFooter extends ChapterFooterProvider {
    public FallbackChapterFooter(String format) {
        super(format);
    }

    @Override
    public int getBookType() {
        return 23;
    }

    @Override
    public boolean isMobi() {
        return false;
    }
}
