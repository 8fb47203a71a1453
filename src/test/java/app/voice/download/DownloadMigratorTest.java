package app.voice.download;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;
import java.util.List;

/**
 * An older version's downloaded club album (type 27) moved into the current store: its programme
 * list is kept as club programmes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadMigratorTest {

    @Before
    public void enter() throws Exception {
        AppHost.enter();
    }

    @After
    public void leave() {
        AppHost.leave();
    }

    @Test
    public void legacyClubProgrammesStayClubProgrammes() throws Exception {
        PathProvider paths = DownloadMigrator.getInstance().getPathManager(27);
        ClubAlbumItem album = new ClubAlbumItem();
        album.mAlbumId = 501;
        album.mAlbumName = "Club album";
        ClubAudioItem audio = new ClubAudioItem();
        audio.mAudioId = 7;
        audio.mAudioName = "Programme 7";
        FILE.createDirWithFile(paths.getDownloadRootPath());
        FILE.writeFile("<list><DownTasker book_id=\"501\" chapter_id=\"7\" file_size=\"100\"/></list>".getBytes("UTF-8"), paths.getDownloadRootPath());
        FILE.createDirWithFile(paths.getBookInfoPathById(501));
        FILE.writeFile(JSON.toJSONString(album).getBytes("UTF-8"), paths.getBookInfoPathById(501));
        // the programme list as the server sent it
        FILE.writeFile(("{\"code\":0,\"msg\":\"\",\"body\":" + JSON.toJSONString(Collections.singletonList(audio)) + "}").getBytes("UTF-8"), paths.getBookDirById(501));

        DownloadMigrator.getInstance().migrateDownloadTasks();

        List<ChapterBean> chapters = JSON.parseArray(FILE.read(paths.getChaptersPath("501")), ChapterBean.class);
        assertEquals(1, chapters.size());
        assertEquals(7, chapters.get(0).mChapterId);
        assertEquals(27, chapters.get(0).mType);
    }
}
