/*
 * Declares a reader for book type 25 that is not Mobi, inheriting all other behaviour from
 * ChapterFooterProvider.
 */
package app.chm.reader;

public class SecondaryChapterCatalog extends ChapterFooterProvider
{
    public SecondaryChapterCatalog(String bookPath)
    {
        super(bookPath);
    }

    @Override
    public int getBookType()
    {
        return 25;
    }

    @Override
    public boolean isMobi()
    {
        return false;
    }
}
