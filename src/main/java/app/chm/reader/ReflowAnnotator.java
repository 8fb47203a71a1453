/*
 * Reader variant built from a URL that reports book type 2 and returns true from isMobi.
 */
package app.chm.reader;

public class ReflowAnnotator extends ChapterFooterProvider {
    public ReflowAnnotator(String url) {
        super(url);
    }

    @Override
    public int getBookType() {
        return 2;
    }

    @Override
    public boolean isMobi() {
        return true;
    }
}
