/*
 * Saves and restores one editor chapter draft per book as a JSON file in the editor draft
 * directory. saveDraft writes to a pause-tagged name. loadDraft later renames that file to the
 * plain bookId_chapName form, deleting the plain file it replaces, and then parses it.
 */
package app.editor.draft;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import app.util2.StringUtils;

import java.io.File;
import java.io.FilenameFilter;

public class DraftStore {

    public static final String PAUSE_TAG = "onPause";

    public static String getDraftPath(int bookId, String chapName) {
        return PATH.getEditorDraftDir() + bookId + "_" + chapName;
    }

    public static String getPausePath(int bookId, String chapName) {
        return PATH.getEditorDraftDir() + bookId + "_" + PAUSE_TAG + "_" + chapName;
    }

    public static void deleteDraft(int bookId, String chapName) {
        FILE.deleteFileSafe(getPausePath(bookId, chapName));
        FILE.deleteFileSafe(getDraftPath(bookId, chapName));
    }

    public static ParserResultInfo loadDraft(int bookId, final String chapName) {
        ParserResultInfo result = null;
        FILE.createDir(PATH.getEditorDraftDir());
        // The trailing underscore keeps book 7 from matching files of book 70, whose names start
        // with "70_".
        final String pre = bookId + "_";
        File[] files = new File(PATH.getEditorDraftDir()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(pre)) {
                    return true;
                }
                return false;
            }
        });
        if (files != null && files.length > 0) {
            File pause = null;
            File normal = null;
            // If several files match, the last one listed in each group wins, and listFiles
            // guarantees no order.
            for (File f : files) {
                if (f.getName().startsWith(pre + PAUSE_TAG)) {
                    pause = f;
                } else {
                    normal = f;
                }
            }
            if (pause != null) { // 暂停文件存在
                FILE.deleteFileSafe(normal);
                String path = pause.getAbsolutePath();
                String name = pause.getName();
                // Strips the "bookId_onPause_" prefix: for book 7 and chapter c1, "7_onPause_c1"
                // becomes "7_c1".
                String newName = PATH.getEditorDraftDir() + pre + name.substring((pre + PAUSE_TAG).length() + 1, name.length());
                FILE.rename(path, newName);
                normal = new File(newName);
            }
            // The draft is parsed only when it belongs to the requested chapter; a pause file for
            // another chapter is still promoted, and null is returned.
            if (normal != null && normal.getName().equals(pre + chapName)) {
                result = JSON.parseObject(FILE.read(normal.getAbsolutePath()), ParserResultInfo.class);
            }
        }
        return result;
    }

    public static void saveDraft(int bookId, String chapName, ParserResultInfo info) {
        if (StringUtils.isNullString(chapName) || info == null) {
            return;
        }
        // Saving always targets the pause path, so the next loadDraft prefers this copy over an
        // older plain draft.
        String pausePath = getPausePath(bookId, chapName);
        FILE.deleteFileSafe(pausePath);
        FILE.writeFile(JSON.toJSONString(info).getBytes(), pausePath);
    }

}
