/*
 * Maps a book type to the AlbumLoader that serves it.
 */
package app.voice.download;

import app.quavinix.CartoonAssetTask;

public class AlbumLoaderFactory {


    /**
     * bookType 26 and 27 get an OnlineAlbumLoader and 28 gets a CartoonAssetTask. Any other value
     * returns null, so callers must check the result.
     */
    public static AlbumLoader create(int bookType, int bookId) {
        AlbumLoader loader;
        switch (bookType) {
            case 26:
            case 27:
                loader = new OnlineAlbumLoader(bookType, bookId);
                break;
            case 28:
                loader = new CartoonAssetTask(bookType, bookId);
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }
}
