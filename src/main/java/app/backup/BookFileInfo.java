/*
 * Holds the metadata of one book entry and works out where its file is stored locally. The file is
 * always placed in the book directory under the book name, with the extension taken from fileName.
 */
package app.backup;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public class BookFileInfo {
	public String bookName;
	public String bookId;
	public String fileName;
	public int size;
	public int flags;
	public int position;
	public int mode;
	public String bookUrl;
	public String getLocalPath(){
		//default format is ebk3
		String ext = FILE.getExt(fileName);
		// Example: with an empty extension and bookName "a/b", the result is the book dir followed
		// by "a_b.ebk3".
		if(TextUtils.isEmpty(ext)){
			ext = "ebk3";
		}
		//always ignore the original path, save all books in book dir
		return PATH.getBookDir() + toFileName(bookName) + "." + toFileName(ext);
	}

	/**
	 * Replaces both slash kinds so that a name cannot create subdirectories; null passes through
	 * unchanged.
	 */
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Only the name, id and file name are checked for emptiness, plus a positive size; the other
	 * fields are not checked.
	 */
	public boolean isValid(){
		return !(TextUtils.isEmpty(bookName) || TextUtils.isEmpty(bookId) || TextUtils.isEmpty(fileName) || size <= 0) ;
	}
}
