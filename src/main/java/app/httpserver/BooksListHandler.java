/*
 * Answers the getBooksList query with a JSON array of books from the book directory. It lists that
 * directory and keeps visible regular files whose extension matches one of
 * BaseFileFilter.extensions, ignoring case. For each kept file it emits an object with name and
 * size, then encodes the array as UTF-8. It writes the HTTP status line and headers by hand; when
 * no file matches, the reply is a 200 with Content-Length 0 and no body, not an empty array.
 */
package app.httpserver;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.file.BaseFileFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksListHandler implements RequestHandler {


    @Override
    public boolean canHandle(String path) {
        // The match is a substring test, so any path containing this text is taken, whatever else
        // is in it.
        return path.contains("?action=getBooksList");
    }

    @Override
    public void handle(String path, HttpExchange exchange) throws Exception {
        String bookPath = PATH.getBookDir();
        File file = new File(bookPath);
        ArrayList<String> booksList = new ArrayList();
        String[] fileNames = file.list();
        String[] mUsualBookExt = BaseFileFilter.extensions;
        // File.list returns null when the directory is missing or unreadable, and the null check
        // then skips the loop.
        for (int i = 0; fileNames != null && i < fileNames.length; i++) {
            LOG.E("dalongTest", "fileTmps[i]:" + fileNames[i]);
            // The name is appended directly to getBookDir, so that directory string must already
            // end with a separator.
            file = new File(bookPath + fileNames[i]);
            if (file.isFile()) {
                if (!file.isHidden()) {
                    String fileType = FILE.getExt(fileNames[i]);
                    //填充数组
                    LOG.E("dalongTest", "fileType:" + fileNames[i]);
                    boolean isUsualBook = false;
                    for (int j = 0; j < mUsualBookExt.length && !isUsualBook; j++) {
                        if (fileType.equalsIgnoreCase(mUsualBookExt[j])) {
                            isUsualBook = true;
                        }
                    }
                    if (isUsualBook) {
                        booksList.add(fileNames[i]);
                    }
                }
            }
        }

        byte[] data = null;
        if (booksList.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < booksList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                String bookcontent2 = booksList.get(i);
                LOG.E("dalongTest", "bookname:" + bookcontent2);
                // If a put fails, the object is still added to the array with whatever fields were
                // set.
                try {
                    jsonObject.put("name", bookcontent2);
                    jsonObject.put("size", FILE.getSize(bookPath + booksList.get(i)));
                } catch (JSONException e) {
                    LOG.E("log", e.getMessage());
                }
                jsonArray.put(jsonObject);
            }
            LOG.E("dalongTest", "booklist json:" + jsonArray.toString());
            try {
                data = jsonArray.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                LOG.E("log", e.getMessage());
            }
        }

        //返回结果给客户端
        PrintStream ps = new PrintStream(exchange.getOutputStream());
        ps.print("HTTP/1.1 200 OK\r\n");
        ps.print("Accept-Ranges:none\r\n");
        ps.print("Connection:close\r\n");
        // The length is counted in encoded bytes, not characters, so a name with three-byte UTF-8
        // characters adds three per character.
        ps.print("Content-Length:" + (data == null ? 0 : data.length) + "\r\n");
        ps.print("Content-Type:application/json\r\n");
        ps.print("Server:liteserver\r\n");
        ps.print("\r\n");
        if (data != null) {
            try {
                ps.write(data);
            } catch (IOException e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

}
