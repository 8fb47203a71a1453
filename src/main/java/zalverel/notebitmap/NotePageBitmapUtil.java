/*
 * Static helpers for handwritten note pages. They build note and page-image paths under the
 * notebook root from PATH, load, decode and save page bitmaps, and delete a note's folder either
 * at once or on a background thread. The page-turn style is stored in shared preferences under
 * pageTurnTypeKey and read back by getPageTurnType. computeRotation turns that style and a
 * picture's orientation into 0, 90 or -90 degrees, and fitBitmapToMatrix uses the angle to build a
 * scale, rotate and translate matrix that fits the page to the screen. The helpers keep no
 * instance state; the preference entry is the only state they share.
 */
package zalverel.notebitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NotePageBitmapUtil {

    /**
     * Subfolder inside each notebook directory that holds page images; getPageBitmapPath puts it
     * between the notebook directory and the image name.
     */
    public static final String bitmapDirName = "NotePageBitmap";

    // 用于SharePreference存储笔记翻页样式的key
    public static String pageTurnTypeKey = "notebook_page_turn_type";

    // 卷角翻页类型
    public static int turnTypeCurl = 0;
    // 翻转翻页类型
    public static int turnTypeFlip = 1;
    // 覆盖（没翻页动画）
    public static int turnTypeCover = 2;
    // 默认
    public static int turnTypeDefault = 1;

    /**
     * 旋转生成的新图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // A null source gives null, so a failed decode can be passed straight in.
        if (bitmap == null) {
            return null;
        }

        // Zero degrees returns the same instance, not a copy, so recycling the input also recycles
        // the result.
        if (degrees == 0) {
            return bitmap;
        }

        final Matrix matrix = new Matrix();
        // The rotation is about the centre. createBitmap sizes the result to the rotated bounds,
        // so a 100x200 bitmap turned 90 degrees comes back as 200x100, and the filter flag smooths
        // the resampled pixels.
        matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 删除笔记下的文件，是否连带删除所在的笔记文件夹，flag为true，连带删除目录
     */
    public static void deleteNoteFolder(String filePath, boolean flag) {
        // Both branches act on the parent directory of the given path, so passing a note file
        // clears the folder that holds it.
        final File file = new File(filePath);
        if (flag) {
            FILE.deleteDirectorySafe(file.getParentFile());
        } else {
            FILE.deleteFilesInDirectorySafe(file.getParentFile());
        }
    }

    /**
     * 删除笔记文件所在目录下的文件
     */
    public static void deleteNoteFiles(String notePath) {
        // Keeps the folder itself and removes only the files inside it.
        deleteNoteFolder(notePath, false);
    }

    /**
     * 设置笔记的翻页类型
     */
    public static void setPageTurnType(int type) {
        SPHelperTemp.getInstance().setInt(pageTurnTypeKey, type);
    }

    /**
     * 获取笔记的翻页样式
     */
    public static int getPageTurnType() {
        // Falls back to turnTypeDefault, the flip style, until setPageTurnType has stored a value.
        return SPHelperTemp.getInstance().getInt(pageTurnTypeKey, turnTypeDefault);
    }

    /**
     * 获取笔记文件的路径
     *
     * @param bookPath           笔记本在PATH.getEinkNotebook()下的目录名
     * @param notePageFolderName 笔记文件名，没有.hwn后缀时自动补上
     */
    public static String getNoteFilePath(String bookPath, String notePageFolderName) {
        // If either argument is empty, the result is an empty string. Example: bookPath "b1" and
        // name "p3" give the notebook root + "b1/p3.hwn", and "p3.hwn" gives the same path without
        // a second suffix.
        if (!TextUtils.isEmpty(bookPath) && !TextUtils.isEmpty(notePageFolderName)) {
            String path = PATH.getEinkNotebook() + bookPath + File.separator;
            if (notePageFolderName.endsWith(".hwn")) {
                return path + notePageFolderName;
            } else {
                return path + notePageFolderName + ".hwn";
            }
        }
        return "";
    }

    /**
     * 加载笔记页png图片，文件不存在时返回null
     */
    public static Bitmap loadPageBitmap(String dirPath, String fileName) {
        // Uses the same layout as getPageBitmapPath, so dirPath is a notebook directory name, not
        // a full path; a missing image gives null.
        String path = getPageBitmapPath(dirPath, fileName);
        File pngFile = new File(path);
        if (pngFile.exists()) {
            return BitmapFactory.decodeFile(path);
        }
        return null;
    }

    /**
     * 获取笔记截图的文件路径
     */
    public static String getPageBitmapPath(String bookPath, String noteName) {
        if (!TextUtils.isEmpty(bookPath) && !TextUtils.isEmpty(noteName)) {
            // Unlike getNoteFilePath, this adds no extension, so noteName must already carry one.
            // Example: "b1" and "p3.png" give root + "b1/NotePageBitmap/p3.png".
            return PATH.getEinkNotebook() + bookPath + File.separator + bitmapDirName + File.separator + noteName;
        }
        return "";
    }

    /**
     * 保存bitmap到文件中
     *
     * @param fileName 文件全路径
     */
    public static boolean savePng(Bitmap bitmap, String fileName) {
        // PNG is lossless, so the quality of 100 does not change the output.
        return saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, fileName);
    }

    /**
     * 获取bitmap图片
     */
    public static Bitmap decodeBitmap(String bitmapPath) {
        return NoteBitmapDecoder.loadBitmap(bitmapPath);
    }

    /**
     * 保存bitmap到文件中
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String fileName) {
        // A null or recycled bitmap returns false without touching the disk.
        if (bitmap != null && !bitmap.isRecycled()) {
            File pngFile = new File(fileName);
            File parentFile = pngFile.getParentFile();
            // Missing parent directories are created first; if that fails, the method returns
            // false before any stream is opened.
            if (!parentFile.exists()) {
                boolean result = parentFile.mkdirs();
                if (!result) {
                    return false;
                }
            }
            OutputStream ostream = null;
            try {
                ostream = new FileOutputStream(fileName);
                // The compress result is returned, and the finally block still closes the stream
                // before the method exits. If the file cannot be opened, the error is logged and
                // the method falls through to false.
                return bitmap.compress(format, quality, ostream);
            } catch (FileNotFoundException e) {
                LOG.e(e);
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        LOG.e((e));
                    }
                }
            }
        }
        return false;
    }

    /**
     * 异步删除笔记数据
     *
     * @param notePath 笔记本路径
     */
    public static void deleteNoteDirAsync(final String notePath) {
        // Deletes without notifications by passing no handler.
        deleteNoteDirAsyncWithCallback(notePath, null, 0);
    }

    /**
     * 异步删除笔记数据，删除前后分别通过callback发送消息
     *
     * @param notePath 笔记本路径
     */
    public static void deleteNoteDirAsyncWithCallback(final String notePath, final Handler callback, final int msgObjType) {
        // Each call starts its own thread, so deletion runs off the caller's thread and several
        // deletions can overlap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The start message carries notePath as obj and msgObjType as arg1, so the
                // receiver can tell which deletion it refers to; the handler delivers it on its
                // own looper thread.
                if (callback != null) {
                    // 删除开始前
                    Message msg = callback.obtainMessage(110204, notePath);
                    msg.arg1 = msgObjType;
                    callback.sendMessage(msg);
                }
                // Removes the whole parent directory of notePath, as deleteNoteFolder does with
                // flag true.
                FILE.deleteDirectorySafe(new File(notePath).getParentFile());
                // Sent only after the delete call returns, so receiving it means the folder
                // removal has finished.
                if (callback != null) {
                    // 删除完成后
                    Message msg = callback.obtainMessage(110205, notePath);
                    msg.arg1 = msgObjType;
                    callback.sendMessage(msg);
                }
            }
        }).start();
    }

    /***
     * 根据图片朝向和翻页样式，设置图片缩放、旋转和平移的矩阵
     */
    public static void fitBitmapToMatrix(NotePage.PicInfo p, int screenWidth,
                                         int screenHeight, int pageTurnStyle, final Matrix matrix) {
        // Without a bitmap, the matrix is left exactly as it was passed in.
        if (p.bitmap == null) {
            return;
        }
        float scaleX;
        float scaleY;
        // Each branch begins with setScale, which replaces the matrix contents, so no earlier
        // transform carries over.
        int rotateDeg = computeRotation(p.picOri, pageTurnStyle);
        if (rotateDeg == 0) {
            scaleX = (float) screenWidth / (float) p.bitmap.getWidth();
            scaleY = (float) screenHeight / (float) p.bitmap.getHeight();
            // The smaller ratio fits the whole page on screen and keeps its aspect. Example: a
            // 1000x2000 bitmap on a 1200x1600 screen gives 1.2 and 0.8, so the scale is 0.8.
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);
        } else if (rotateDeg == 90) {
            // Width and height swap because the page will be turned a quarter turn. For the same
            // 1000x2000 bitmap, 1200/2000 = 0.6 and 1600/1000 = 1.6, so the scale is 0.6.
            scaleX = (float) screenWidth / (float) p.bitmap.getHeight();
            scaleY = (float) screenHeight / (float) p.bitmap.getWidth();
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            // Rotating 90 degrees about the origin moves the image into negative x; shifting by
            // screenWidth brings it back so its right edge sits on the screen's right edge.
            matrix.postRotate((float) 90);
            matrix.postTranslate((float) screenWidth, 0);
        } else if (rotateDeg == -90) {
            scaleX = (float) screenWidth / (float) p.bitmap.getHeight();
            scaleY = (float) screenHeight / (float) p.bitmap.getWidth();
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);
            // Rotating -90 degrees moves the image into negative y; shifting by screenHeight puts
            // its bottom edge on the screen's bottom edge.
            matrix.postRotate((float) -90);
            matrix.postTranslate(0, (float) screenHeight);
        }
    }

    // 根据图片朝向和翻页样式计算图片需要旋转的角度，不需要旋转时返回0
    public static int computeRotation(int picOri, int pageTurnStyle) {
        // pageTurnStyle uses the turnType values: 0 curl, 1 flip, 2 cover. Under curl, orientation
        // 1 gives 90 and orientation 2 gives -90. Under cover and flip, only orientation 0
        // rotates, to 90 and -90 respectively. Every other pair stays at 0.
        int rotateDeg = 0;
        if (pageTurnStyle == 0) {
            if (picOri == 1) {
                rotateDeg = 90;
            } else if (picOri == 2) {
                rotateDeg = -90;
            }
        } else {
            if (pageTurnStyle == 2) {
                if (picOri == 0) {
                    rotateDeg = 90;
                }
            } else if (pageTurnStyle == 1) {
                if (picOri == 0) {
                    rotateDeg = -90;
                }
            }
        }

        return rotateDeg;
    }
}
