/*
 * Uploads one file as a multipart/form-data POST through an HttpChannel. configure records the
 * file, address and form name, reads the file size and creates the channel with its callback.
 * upload then builds the request body from either the whole file or the next 1024-byte chunk and
 * posts it. On a finish event the callback deletes the file when deleteAfter is set and the last
 * part was sent, then forwards every event to the listener. configure must run before upload or
 * cancel, since the channel is created there.
 */
package app.backup;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * 一个上传任务
 */
public class UploadTask {

    public static final int BUFFER_SIZE = 1024;
    public static final String BOUNDARY = "---------------------------7dc3342271896";
    /**
     * The closing delimiter is pure ASCII, so its char length equals its UTF-8 byte length, which
     * buildBody relies on when sizing the body array.
     */
    public static final String BOUNDARY_END = "\r\n" + "--" + BOUNDARY + "--" + "\r\n";

    public String url;
    public String filePath;
    public String formName;
    public boolean deleteAfter;

    public int fileSize;
    public int sendMode; // 0: send the whole file at once; otherwise the number of chunks
    /**
     * Counts chunks already read into a body; buildBody advances it after each successful read.
     */
    public int chunkIndex;
    public int lastChunkSize;

    public byte[] body;
    public HttpChannel channel;

    public UploadListener listener;

    public static boolean shouldDelete(UploadTask task) {
        return task.deleteAfter;
    }

    public static int getSendMode(UploadTask task) {
        return task.sendMode;
    }

    public static int getChunkIndex(UploadTask task) {
        return task.chunkIndex;
    }

    public static String getFilePath(UploadTask task) {
        return task.filePath;
    }

    public static UploadListener getListener(UploadTask task) {
        return task.listener;
    }

    public void configure(String filePath, String url, String formName, boolean deleteAfter) {
        this.url = url;
        this.filePath = filePath;
        this.formName = formName;
        this.deleteAfter = deleteAfter;
        fileSize = (int) FILE.getSize(filePath);
        channel = new HttpChannel();
        channel.setHttpEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest bookHanler, int event, Object msg) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    // Runs before the listener is told, so the listener sees the file already
                    // deleted. With sendMode 3, the third buildBody leaves chunkIndex at 3, so
                    // only that request's finish deletes the file.
                    if ((sendMode == 0 || sendMode == chunkIndex) && shouldDelete(UploadTask.this)) {
                        FILE.delete(getFilePath(UploadTask.this));
                    }
                }

                if (getListener(UploadTask.this) != null) {
                    getListener(UploadTask.this).onUploadEvent(event, msg);
                }
            }
        });
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        channel.cancel();
    }

    private void buildBody() {
        body = null;
        StringBuilder sb = new StringBuilder();
        sb.append("--");
        sb.append(BOUNDARY);
        sb.append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"" + formName + "\"; filename=\""
                + buildFileName() + "\"" + "\r\n");
        sb.append("Content-Type: application/octet-stream");
        sb.append("\r\n");
        sb.append("\r\n");

        byte[] head = null;
        try {
            head = sb.toString().getBytes("UTF-8");
        } catch (Exception ex) {
            LOG.E("Upload", "Encoding error 1");
            return;
        }
        int chunkSize;
        if (sendMode == 0) {
            chunkSize = fileSize;
        } else {
            // Example: sendMode 3 and chunkIndex 2 pick lastChunkSize and read from offset 1024 *
            // 2 = 2048; earlier chunks take 1024 bytes each.
            if (sendMode == chunkIndex + 1) {
                chunkSize = lastChunkSize;
            } else {
                chunkSize = BUFFER_SIZE;
            }
        }
        // Layout is the part header, then chunkSize file bytes, then the closing delimiter.
        body = new byte[chunkSize + head.length + BOUNDARY_END.length()];
        System.arraycopy(head, 0, body, 0, head.length);
        int pos = head.length;
        // A failed read or an encoding error leaves body null, which makes upload return without
        // posting or telling the listener.
        if (!FILE.readData(filePath, BUFFER_SIZE * chunkIndex, chunkSize, body, pos)) {
            body = null;
            return;
        }
        pos += chunkSize;
        chunkIndex++;
        byte[] end = null;
        try {
            end = BOUNDARY_END.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = null;
            LOG.E("Upload", "Encoding error 2");
            return;
        }
        System.arraycopy(end, 0, body, pos, end.length);
    }

    private String buildFileName() {
        String fileName = FILE.getName(filePath);
        String fileExt = FILE.getExt(filePath);
        // When StringUtils.isNullString reports no extension, ".jpg" is appended to the name sent
        // in the filename field.
        if (StringUtils.isNullString(fileExt)) {
            fileName = fileName + ".jpg";
        }
        return fileName;
    }

    public void upload() {
        String mURL = "" + URL.appendURLParam(url);
        buildBody();
        if (body == null) {
            return;
        }
        // The boundary in this header matches the one written into the body.
        channel.addHeader("Content-Type",
                "multipart/form-data;boundary=" + BOUNDARY);
        channel.post(mURL, body);
    }

}
