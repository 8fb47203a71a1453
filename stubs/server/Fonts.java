package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The server stand-in's fonts: {@code File.DownloadList} answers the list of a file type in the
 * {Result: [...]} form that the app's ThemeListLoader reads, and each listed font's file is sent
 * from its DownloadUrl. The fonts are the files in data/fonts, listed as Chinese fonts (type 1),
 * the list whose family the reader draws its text with; other types have no files here.
 */
final class Fonts {

    /** The file type of a Chinese font in the app's download lists. */
    static final int CHINESE = 1;

    private final File[] files;

    private Fonts(File[] files) {
        this.files = files == null ? new File[0] : files;
    }

    static void register(AppServer server) {
        Fonts fonts = new Fonts(new File(AppServer.DATA, "fonts").listFiles());
        server.onCa("File.DownloadList", request -> {
            request.json(fonts.list(request, request.param("type")));
            return true;
        });
        for (File file : fonts.files) {
            server.onPath("/fonts/" + file.getName(), request -> {
                request.send(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                return true;
            });
        }
    }

    private JSONObject list(AppServer.Request request, String type) throws IOException {
        try {
            JSONArray result = new JSONArray();
            for (File file : String.valueOf(CHINESE).equals(type) ? files : new File[0]) {
                String name = file.getName();
                result.put(new JSONObject().put("Type", CHINESE).put("ShowName", name.substring(0, name.lastIndexOf('.')))
                        .put("FileName", name).put("DownloadUrl", request.base() + "/fonts/" + name)
                        .put("Size", (file.length() + 1023) / 1024 + "KB"));
            }
            return new JSONObject().put("Result", result);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
