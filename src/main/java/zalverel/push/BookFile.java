/*
 * Holds the metadata of a pushed book and builds the local path it is saved to: the book
 * directory, then a legal-file-name form of the title, then the extension of the download path.
 */
package zalverel.push;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

public class BookFile {

    // 书籍ID
    public String bookId;

    // 书名
    public String bookName;

    // 章节数量
    public int chapterCount;

    // 书籍类型
    public int bookType;

    // 书籍格式
    public int bookFormat;

    // 页面数量
    public int pageCount;

    // 作者
    public String author;

    // 封面
    public String coverUrl;

    // 下载路径
    public String filePath;

    public String getLocalPath() {

        String ext = FILE.getExt(filePath);
        if (TextUtils.isEmpty(ext)) {
            // With no extension in filePath, a book whose legal name stays "A" is saved as <book
            // dir>/A.ebk3.
            ext = "ebk3";
        }
        return PATH.getBookDir() + Util.getLegalFileName(bookName) + "." + ext;
    }

}
