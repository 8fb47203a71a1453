/*
 * Builds the on-disk paths for albums under the plugin work directory's "album/" folder: metadata
 * files sit in "info/", chapter files in "files/<id>/", and covers in "cover/". Each method starts
 * from getAppDataDir, so changing that one method moves the whole layout. Most methods only
 * concatenate strings. The list methods and getBookChaptersTempPath also read a directory and
 * filter it by file suffix, and getAlbumRootPath may create the cover folder.
 */
package app.voice.download;

import com.torbedor.iReader.plugin.PluginRely;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumStorePaths implements PathProvider {

    @Override
    public String getBookChaptersPath(String albumId) {
        // The "_playtasker.i" suffix differs from the "_playtasker.info" used by getOldAlbumPath,
        // so the current and old files for one album have different names.
        return getAppDataDir() + "info/" + albumId + "_playtasker.i";
    }

    @Override
    public String getVoiceRootDir() {
        return getAppDataDir() + "files/";
    }

    @Override
    @Deprecated
    public List<String> listAlbumPaths() {
        List<String> paths = new ArrayList<>();
        String dirPath = getAppDataDir() + "info/";
        File dir = new File(dirPath);
        // When the info folder is missing or is not a directory, the method returns an empty list
        // instead of failing.
        if (!dir.isDirectory()) {
            return paths;
        }
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.getName().endsWith("_book.info")) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    @Override
    public List<String> listDownloadPaths() {
        List<String> paths = new ArrayList<>();
        String dirPath = getAppDataDir() + "info/";
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return paths;
        }
        File[] files = dir.listFiles();
        for (File file : files) {
            // Matches the "_bk.a" suffix that getBookInfoPath writes, so the result lists the
            // album info files on disk.
            if (file.getName().endsWith("_bk.a")) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    @Override
    public String getBookInfoPath(String albumId) {
        return getAppDataDir() + "info/" + albumId + "_bk.a";
    }

    @Override
    public String getAudioUrlPath(String bookType, int chapterId) {
        // For example, bookType "3" and chapter 7 give <workdir>album/files/3/7.online.
        return getAppDataDir() + "files/" + bookType + "/" + chapterId + ".online";
    }

    @Override
    public String getChapterFilePath(String albumId, int chapterId) {
        // getMediaFilePath names the ".abk.tmp" sibling of this file in the same folder.
        return getAppDataDir() + "files/" + albumId + "/" + chapterId + ".abk";
    }

    @Override
    public String getTokenFilePath(String albumId, int chapterId) {
        return getAppDataDir() + "files/" + albumId + "/" + chapterId + ".token";
    }

    @Override
    public String getMediaFilePath(String albumId, int chapterId) {
        return getAppDataDir() + "files/" + albumId + "/" + chapterId + ".abk.tmp";
    }

    @Override
    public String getChaptersPath(String albumId) {
        return getAppDataDir() + "info/" + albumId + "_cp.a";
    }

    @Override
    public String getAlbumRootPath(int bookId) {
        File coverDir = new File(getAppDataDir() + "cover");
        // Asking for a cover path creates the cover folder if needed. mkdir makes only this one
        // level, so the album root must already exist.
        if (!coverDir.exists()) {
            coverDir.mkdir();
        }
        return getAppDataDir() + "cover/" + bookId + ".jpg";
    }

    @Override
    public List<Integer> getBookChaptersTempPath(String bookType) {
        List<Integer> list = new ArrayList<>();
        String dirPath = getAppDataDir() + "files/" + bookType;
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return list;
        }
        File[] files = dir.listFiles();
        for (File file : files) {
            // ".abk.tmp" names end in ".tmp", so they fail this test; only plain ".abk" files are
            // counted.
            if (file.getName().endsWith(".abk")) {
                // The id is the text before the last dot, so "42.abk" gives 42. If that text is
                // not a decimal int, parseInt throws NumberFormatException.
                list.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
            }
        }
        return list;
    }

    @Override
    @Deprecated
    public String getBookDirById(int bookType) {
        return getAppDataDir() + "info/" + bookType + "_chapters.info";
    }

    @Override
    @Deprecated
    public String getDownloadRootPath() {
        return getAppDataDir() + "downlist.info";
    }

    @Override
    public String getOldAlbumPath(int albumId) {
        return getAppDataDir() + "info/" + albumId + "_playtasker.info";
    }

    @Override
    public String getAppDataDir() {
        // Every other path starts here. The work directory value is joined as is, without a
        // separator being added.
        return PluginRely.getWorkDir() + "album/";
    }

    @Override
    @Deprecated
    public String getBookInfoPathById(int bookId) {
        return getAppDataDir() + "info/" + bookId + "_book.info";
    }
}
