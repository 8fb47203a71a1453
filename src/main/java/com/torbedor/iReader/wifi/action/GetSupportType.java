/*
 * Reports the file types the app can parse by copying BaseFileFilter.SUPPORT_TYPES into a list
 * returned as the response body, or code -1 with an error message when that array is empty.
 */
package com.torbedor.iReader.wifi.action;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;

import app.file.BaseFileFilter;
import app.httpserver.HttpExchange;

import java.util.ArrayList;

/**
 * 后台支持的解析类型
 */

public class GetSupportType extends AbsAction {


    @Override
    public ActionResponse handle(String target, HttpExchange exchange) throws Exception {
        ActionResponse resp = new ActionResponse();
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0 ; i < BaseFileFilter.SUPPORT_TYPES.length ; i++) {
            types.add(BaseFileFilter.SUPPORT_TYPES[i]);
        }
        // True only when SUPPORT_TYPES is empty; the list is rebuilt on every request.
        if (types.size() == 0) {
            resp.code = -1;
            resp.body = null;
            resp.msg = "未找到支持的文件类型";
        } else {
            resp.code = successCode;
            resp.body = types;
            resp.msg = successMessage;
        }

        return resp;
    }
}
