package app.voice.download;

/**
 * Album store of the club audio books (type 27): the same files as the media store, kept under
 * the "album/" root that AlbumStorePaths describes.
 */
public class ClubFileManager extends AlbumStoreImpl {

    public ClubFileManager() {
        pathProvider = new AlbumStorePaths();
    }
}
