/*
 * Runs on its own thread to store each selected cloud album that is not yet on the bookshelf
 * through AlbumRepository, all inside one database transaction. Progress goes to the listener as
 * codes: 0 when the run begins, 1 when a cancel stopped it, and 2 when the whole list was
 * processed. cancel only sets a flag, which the loop checks before each album, so an album already
 * being saved finishes first.
 */
package zalverel.cloud;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;

import zalverel.chapter.AlbumRepository;

import java.util.HashMap;
import java.util.List;

public class AlbumSaveTask extends Thread {
    public List<CloudAlbum> albums;
    public CloudFragment.BookshelfAddListener listener;
    public boolean cancelled = false;

    public AlbumSaveTask(CloudFragment.BookshelfAddListener callback,List<CloudAlbum> datas) {
        listener = callback;
        albums = datas;
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();

        if(listener != null){
            listener.onAddResult(0);
        }

        try {
            DBAdapter.getInstance().beginTransaction();
            int size = 0;

            if(albums != null){
                size = albums.size();
            }

            for(int i=0;i<size;i++){
                // On cancel the method returns from inside the try, so finally still ends the
                // transaction, but setTransactionSuccessful is never reached and code 2 is not
                // sent.
                if (cancelled) {
                    if (listener != null) {
                        listener.onAddResult(1);
                    }
                    return;
                }

                CloudAlbum album = albums.get(i);
                if(album.mSelect == true && album.mIsInBookShelf == false){
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("albumId",String.valueOf(album.id));
                    map.put("albumName",album.name);
                    map.put("player",album.author);
                    AlbumRepository.saveAlbum(album.type,map);
                }
            }

            DBAdapter.getInstance().setTransactionSuccessful();
        } finally {
            DBAdapter.getInstance().endTransaction();
        }

        if(listener != null){
            listener.onAddResult(2);
        }

    }
}
