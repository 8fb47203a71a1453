/*
 * Book variant that reports type 8 and inherits everything else from its parent.
 */
package app.chm.reader;

public class ChmBookSimple extends ChapterFooterProvider {

    public ChmBookSimple(String localFilePath) {
        super(localFilePath);
    }

    @Override
    public int getBookType() {
        return 8;
    }

}
