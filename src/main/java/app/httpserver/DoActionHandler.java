/*
 * Sends requests that carry a doAction query parameter to the class of that name in
 * ACTION_PACKAGE. That class must extend AbsAction and have a no-argument constructor. The
 * action's return value is serialized with fastjson and written as a 200 response with hand-built
 * headers. Any failure, such as an unknown class, a wrong type or an exception inside the action,
 * is only logged, and no response is written.
 */
package app.httpserver;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.action.AbsAction;

import java.io.PrintStream;

/**
 * Aciton处理器，支持格式为 http://路径?doAction=xxAction 以Uri方式在action包下查找Action类处理，处理类需要继承AbsAction
 */
public class DoActionHandler implements RequestHandler {
    public static final String ACTION_PACKAGE = "com.torbedor.iReader.wifi.action";
    public static final String ACTION_PARAM = "doAction";

    @Override
    public boolean canHandle(final String path) {
        return (!TextUtils.isEmpty(path) && path.contains(ACTION_PARAM + "="));
    }

    @Override
    public void handle(final String path, final HttpExchange exchange) throws Exception {
        try {
            Uri uri = Uri.parse(path);
            String action = uri.getQueryParameter(DoActionHandler.ACTION_PARAM);
            // Passing false as the initialize flag defers the class's static initialization until
            // newInstance creates it.
            Class<?> clz = Class.forName(ACTION_PACKAGE + "." + action, false, DoActionHandler.class.getClassLoader());
            AbsAction aciton = clz.asSubclass(AbsAction.class).newInstance();
            Object result = aciton.handle(path, exchange);

            // getBytes() uses the platform default charset, which is UTF-8 on Android, and
            // Content-Length is counted from these same bytes.
            byte[] data = JSON.toJSONString(result).getBytes();
            PrintStream ps = new PrintStream(exchange.getOutputStream());
            ps.print("HTTP/1.1 200 OK\r\n");
            ps.print("Accept-Ranges:none\r\n");
            ps.print("Connection:close\r\n");
            ps.print("Content-Length:" + data.length + "\r\n");
            ps.print("Content-Type:text/json\r\n");
            ps.print("Server:liteserver\r\n");
            ps.print("\r\n");
            ps.write(data);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
