/*
 * Builds file paths for cached cartoon data under the plugin work directory's cartoon/ folder, for
 * the PathProvider interface. getChapterFilePath names chapter files <albumId>_<sectionId>.epub in
 * a per-album folder, and getBookChaptersTempPath reads the section ids back from those names.
 * Several interface methods return null in this provider.
 */
package app.quavinix;

import com.torbedor.iReader.plugin.PluginRely;

import app.util2.StringUtils;
import app.voice.download.PathProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 漫画缓存文件路径
 */
public class CartoonPathProvider implements PathProvider {

    @Override
    public String getAppDataDir() {
        return PluginRely.getWorkDir() + "cartoon/";
    }

    /**
     * get chapter file path
     */
    @Override
    public String getChapterFilePath(String albumId, int sectionId) {
        // With albumId "a1" and sectionId 12 this gives the work dir plus "cartoon/a1/a1_12.epub".
        return getAppDataDir() + albumId + "/" + albumId + "_" + sectionId + ".epub";
    }

    /**
     * get book chapter list path
     */
    @Override
    public String getChaptersPath(String albumId) {
        // Every album's chapter list shares one folder under the data dir, saved as <albumId>.cps.
        return getAppDataDir() + ".zycl" + "/" + albumId + ".cps";
    }


    /**
     * 封面图片路径，cover 目录不存在时先创建
     */
    @Override
    public String getAlbumRootPath(int albumId) {
        String rootPath = getAppDataDir();
        File file = new File(rootPath + "cover");
        // mkdir creates only the cover folder itself, not a missing cartoon/ parent.
        if (!file.exists()) {
            file.mkdir();
        }
        return rootPath + "cover" + "/" + albumId + ".jpg";
    }

    /**
     * 已缓存章节文件对应的章节 id 列表
     */
    @Override
    public List<Integer> getBookChaptersTempPath(String albumId) {
        List<Integer> result = new ArrayList<Integer>();
        String bookDir = getAppDataDir() + albumId + "/";
        File bookDirFile = new File(bookDir);
        // A missing folder or a plain file gives an empty list.
        if (!bookDirFile.isDirectory()) {
            return result;
        }
        File[] listFiles = bookDirFile.listFiles();
        for (File f : listFiles) {
            String fullName = f.getName();
            if (!fullName.endsWith(".epub")) {
                continue;
            }
            // "a1_12.epub" loses its extension to give "a1_12", splits into ["a1", "12"], and adds
            // 12.
            String fileName = fullName.substring(0, fullName.lastIndexOf("."));
            if (StringUtils.isNullString(fileName)) {
                continue;
            }
            String[] temp = fileName.split("_");
            // Names with no underscore are skipped.
            if (temp.length <= 1) {
                continue;
            }
            String id = temp[1];
            if (StringUtils.isNullString(id)) {
                continue;
            }
            result.add(Integer.parseInt(id));
        }
        return result;
    }

    /**
     * This and the other null-returning methods give callers no path from this provider.
     */
    @Override
    public List<String> listDownloadPaths() {
        return null;
    }

    @Override
    public String getDownloadRootPath() {
        return null;
    }

    @Override
    public String getBookInfoPathById(int id) {
        return null;
    }

    @Override
    public String getOldAlbumPath(int currentBookId) {
        return null;
    }

    @Override
    public String getVoiceRootDir() {
        // The voice root is the same cartoon data folder.
        return getAppDataDir();
    }

    @Override
    public List<String> listAlbumPaths() {
        return null;
    }

    @Override
    public String getBookChaptersPath(String bookId) {
        return null;
    }

    @Override
    public String getAudioUrlPath(String bookId, int chapterId) {
        return null;
    }

    @Override
    public String getTokenFilePath(String bookId, int chapterId) {
        return null;
    }

    @Override
    public String getMediaFilePath(String bookId, int chapterId) {
        return null;
    }

    @Override
    public String getBookInfoPath(String bookId) {
        return null;
    }

    @Override
    public String getBookDirById(int bookId) {
        return null;
    }
}
