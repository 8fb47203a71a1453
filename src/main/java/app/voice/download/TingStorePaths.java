/*
 * Gives the same path layout as AlbumStorePaths, but rooted at the work directory's "ting/"
 * folder, and audio URL files end in ".online2". Each path is getAppDataDir plus a fixed
 * subfolder, an id and a suffix, so the "info/", "files/<id>/" and "cover/" folders all sit under
 * that root. The list methods, getAlbumRootPath and getBookChaptersTempPath also touch the disk:
 * they scan or create folders.
 */
package app.voice.download;

import com.torbedor.iReader.plugin.PluginRely;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TingStorePaths implements PathProvider {

    @Override
    public String getBookChaptersPath(String albumId) {
        // Ends in "_playtasker.i", which keeps it apart from getOldAlbumPath's "_playtasker.info"
        // file for the same album.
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
        // An absent info folder yields an empty list, with no exception.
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
            // Keeps only the files named by getBookInfoPath, which end in "_bk.a".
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
        // This is the one suffix that differs from AlbumStorePaths. For example, bookType "3" and
        // chapter 7 give <workdir>ting/files/3/7.online2.
        return getAppDataDir() + "files/" + bookType + "/" + chapterId + ".online2";
    }

    @Override
    public String getChapterFilePath(String albumId, int chapterId) {
        // This path and the ".token" and ".abk.tmp" paths below share one folder per album, keyed
        // by chapter id.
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
        // The cover folder is created on demand whenever a cover path is requested. mkdir creates
        // this single level only.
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
            // Files ending in ".abk.tmp" don't end in ".abk", so only completed chapter files are
            // returned.
            if (file.getName().endsWith(".abk")) {
                // The chapter id is parsed from the name up to the last dot, so "9.abk" gives 9. A
                // non-numeric name there makes parseInt throw NumberFormatException.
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
        // The base for every path in this class. The work directory string is concatenated
        // directly, with no separator inserted.
        return PluginRely.getWorkDir() + "ting/";
    }

    @Override
    @Deprecated
    public String getBookInfoPathById(int bookId) {
        return getAppDataDir() + "info/" + bookId + "_book.info";
    }
}
