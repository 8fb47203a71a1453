package com.torbedor.net.httpserver;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small http server on the loopback address that serves the files under a root directory (by
 * default the cache directory, where html books are unpacked) to the app's web views. Only GET
 * and HEAD are answered. It starts with the first getInstance.
 */
public class HttpServer {

    public static final String HOST = "127.0.0.1";
    private static final int BUFFER_SIZE = 16 * 1024;

    private static volatile HttpServer sInstance;

    private ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile File root = new File(PATH.getCacheDir());
    private int port;

    public static HttpServer getInstance() {
        if (sInstance == null) {
            synchronized (HttpServer.class) {
                if (sInstance == null) {
                    HttpServer server = new HttpServer();
                    server.start();
                    sInstance = server;
                }
            }
        }
        return sInstance;
    }

    /**
     * "http://127.0.0.1:port"; requests under it are served from the root directory.
     */
    public String getHttpAddr() {
        return "http://" + HOST + ":" + port;
    }

    public int getPort() {
        return port;
    }

    public void setRootDir(String dir) {
        root = new File(dir);
    }

    private void start() {
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName(HOST));
            port = serverSocket.getLocalPort();
        } catch (IOException e) {
            LOG.e(e);
            return;
        }
        Thread acceptThread = new Thread("HttpServer") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        LOG.e(e);
                    }
                }
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            // the headers are read and not used
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
                writeStatus(out, "405 Method Not Allowed");
                return;
            }
            String path = Uri.decode(Uri.parse(parts[1]).getPath());
            File file = new File(root, path == null ? "" : path);
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!(filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator)) || !file.isFile()) {
                writeStatus(out, "404 Not Found");
                return;
            }
            String header = "HTTP/1.1 200 OK\r\nContent-Type: " + mimeType(file.getName()) + "\r\nContent-Length: "
                    + file.length() + "\r\nConnection: close\r\n\r\n";
            out.write(header.getBytes("UTF-8"));
            if ("GET".equals(parts[0])) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.flush();
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        if ("htm".equals(ext) || "html".equals(ext)) {
            return "text/html";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "application/octet-stream" : type;
    }
}
