package zalverel.upload2;

import com.torbedor.iReader.wifi.http.FileItemHeaders;

import java.io.File;

/**
 * One file part of a multipart upload: the name the sender gave it and its headers; the receiver
 * sets where it is written (file) and its extension.
 */
public class UploadItem {

    /** The form field the part belongs to. */
    public String fieldName;
    /** The file name the sender gave, possibly with a folder path. */
    public String name;
    public FileItemHeaders headers;
    /** Where the part was written, set by the receiver. */
    public File file;
    /** The file's extension with its dot, e.g. ".epub", set by the receiver. */
    public String extension = "";

    public UploadItem(String fieldName, String name, FileItemHeaders headers) {
        this.fieldName = fieldName;
        this.name = name == null ? "" : name;
        this.headers = headers;
    }

    public String getName() {
        return name;
    }

    /** A name ending in a slash stands for a folder, which has no content. */
    public boolean isDirectory() {
        return name.endsWith("/") || name.endsWith("\\");
    }
}
