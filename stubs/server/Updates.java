package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The server stand-in's update check: {@code Soft.Update} compares the version the app sends (p3)
 * with the latest release and answers "ok" when it is not newer, else the release as
 * SoftUpdateManager reads it (VesionId, FileName, UpdateUrl, Updateinfo, PackageSize). A release
 * is published as the operator does, by a POST to /release?version=N&notes=... whose body is the
 * package, which UpdateUrl then sends. No release is newer than the app until one is published.
 */
final class Updates {

    private String version = "0";
    private String[] notes = new String[0];
    private byte[] apk = new byte[0];

    private Updates() {
    }

    static void register(AppServer server) {
        Updates updates = new Updates();
        server.onCa("Soft.Update", request -> {
            updates.check(request);
            return true;
        });
        server.onPath("/release", request -> {
            synchronized (updates) {
                if ("POST".equals(request.exchange.getRequestMethod())) {
                    updates.version = request.param("version");
                    updates.notes = String.valueOf(request.param("notes")).split("\n");
                    updates.apk = request.body;
                }
            }
            request.send(200, "application/vnd.android.package-archive", updates.apk);
            return true;
        });
    }

    private synchronized void check(AppServer.Request request) throws IOException {
        if (Long.parseLong(version) <= Long.parseLong(String.valueOf(request.param("p3")))) {
            request.send(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            request.json(new JSONObject().put("VesionId", version).put("FileName", "ireader_" + version + ".apk")
                    .put("UpdateUrl", request.base() + "/release").put("Updateinfo", new JSONArray(notes))
                    .put("PackageSize", (apk.length + 1023) / 1024 + "KB"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
