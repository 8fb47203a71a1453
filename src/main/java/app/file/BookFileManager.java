/*
 * Keeps a book's files and its database record in step: deleting removes the book file, cover
 * image and cache file along with the record, and renaming moves the book and cache files, then
 * rewrites the stored file name. Both use the database adapter obtained in the constructor.
 */
package app.file;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

public final class BookFileManager {
		public DBAdapter dbAdapter;
		
		public BookFileManager() {
			dbAdapter = DBAdapter.getInstance();
		}
		
		/**
		 * 删除书籍文件，包括本地资源文件，缓存文件，书架上的书籍信息。
		 * @param bookPath
		 * @return
		 */
		public boolean deleteBookFiles(String bookPath) {
			boolean result;
			String bookCachePath;
			String pathCover;
	
			bookCachePath = PATH.getBookCachePathName(bookPath) + ".cache";
			pathCover = PATH.getCoverPathName(bookPath);
	
			// The result reflects only the database deletion; the three file deletions always run
			// and their outcomes are ignored.
			result = dbAdapter.deleteBook(bookPath);
	
			FILE.delete(bookPath); //删除bookPath对应的文件
			
			FILE.delete(pathCover);
			FILE.delete(bookCachePath);
			return (result);
		}
		
		/**
	     * 重命名书籍的文件名
		 * @param oldPath
		 * @param newPath
		 * @return
		 */
		public boolean renameBookFile(String oldPath, String newPath) {
			boolean result;
			String oldCachePath, newCachePath, coverPath;
			BookItem bookItem;
			
			oldCachePath = PATH.getBookCachePathName(oldPath) + ".cache";
			newCachePath = PATH.getBookCachePathName(newPath) + ".cache";
			coverPath = PATH.getCoverPathName(oldPath);
			
			// Read before the rename because the record is looked up by the old path.
			bookItem = dbAdapter.queryBook(oldPath);
			result = FILE.rename(oldPath, newPath);
			
			// The cache file follows only if the book file moved; with a record, the result
			// becomes whether the update changed any row.
			if (result) {
				FILE.rename(oldCachePath, newCachePath);
				if (bookItem != null) {
					bookItem.setFileName(newPath);
					if (dbAdapter.updateBook(bookItem) > 0) {
						result = true;
					} else {
						result = false;
					}
				}
			}
			return (result);

		}
	}
