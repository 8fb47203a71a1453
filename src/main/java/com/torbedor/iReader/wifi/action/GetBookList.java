/*
 * Lists the books in the Wi-Fi transfer directory. handle walks the tree under PATH.getBookDir()
 * recursively and keeps non-hidden files whose extension matches a supported type. It returns them
 * as the response body, or code -1 with a not-found message when nothing matched. Matches are
 * collected in the bookList field, which every recursive call appends to.
 */
package com.torbedor.iReader.wifi.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;

import app.file.BaseFileFilter;
import app.httpserver.HttpExchange;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 扫描wifi传书目录下所有图书
 */

public class GetBookList extends AbsAction {


    public static class WifiBook implements Serializable{

        @JSONField(name = "md5")
        public String md5;

        @JSONField(name = "bookName")
        public String bookName;
        @JSONField(name = "bookSize")
        public long bookSize;

    }
    /**
     * Created on the first match and stays null when nothing matches, which handle treats as an
     * empty result.
     */
    public ArrayList<WifiBook> bookList;

    private ArrayList<WifiBook> scanBooks(File bookDir) {
        File[] list = bookDir.listFiles();
        if(list != null){
            for(int i = 0 ; i < list.length ; i++){
                if(list[i].isDirectory()){
                    // The return value is ignored because the nested call appends to the same
                    // bookList field.
                    scanBooks(list[i]);
                } else{
                    //排除隐藏文件
                    if(!list[i].isHidden()) {
                        String fileName = list[i].getName();
                        String ext = FILE.getExt(fileName);
                        for (int j = 0 ; j < BaseFileFilter.SUPPORT_TYPES.length ; j++) {
                            // Comparison ignores case; the break stops one file being added twice
                            // if the type list holds a duplicate.
                            if (ext.equalsIgnoreCase(BaseFileFilter.SUPPORT_TYPES[j])) {
                                WifiBook book = new WifiBook();
                                book.bookName = fileName;
                                book.bookSize = list[i].length();
                                if (bookList == null) {
                                    bookList = new ArrayList<>();
                                }
                                bookList.add(book);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return bookList;
    }

    @Override
    public ActionResponse handle(String target, HttpExchange exchange) {
        ActionResponse resp = new ActionResponse();
        File bookDir = new File(PATH.getBookDir());
        ArrayList<WifiBook> list = scanBooks(bookDir);
        // Null means no file matched; an empty list is treated the same way.
        if (list == null || list.size() == 0) {
            resp.code = -1;
            resp.body = null;
            resp.msg = "未找到书籍";
        } else {
            resp.code = successCode;
            resp.body = list;
            resp.msg = successMessage;
        }

        return resp;
    }
}
