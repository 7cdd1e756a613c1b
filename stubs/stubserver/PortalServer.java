// Stand-in for the media portal and its API server (the real ones are not available here): an HTTP server on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, from an in-memory store loaded from stubs/seed.json:
 * POST /kms/SERVICE/ACTION (JSON body) - the app SDK's portal requests, see PortalRoutes;
 * POST /api_v3/service/SERVICE/action/ACTION (JSON body) - the API client's requests, see ApiRoutes;
 * GET /playback?entryId=ID&ks=KS - the player's playback sources, with the entry's tags, flavors, audio
 *   languages and captions;
 * GET /api_v3/service/thumbAsset/action/serve?thumbAssetId=ID - a slide's image;
 * GET /media/FILE - files of stubs/media and uploads.
 * Answers are {"result": ..} or {"error": {"code", "message"}}, HTTP 200 either way.
 */
public class PortalServer {
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Store mStore;
    private final PortalRoutes mPortal;
    private final ApiRoutes mApi;
    private volatile String mHeld;

    private PortalServer(int port) throws Exception {
        mStore = new Store(new File("stubs/seed.json"), new File("stubs/media"));
        mPortal = new PortalRoutes(mStore);
        mApi = new ApiRoutes(mStore);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * port 0 picks a free port.
     */
    public static PortalServer start(int port) throws Exception {
        return new PortalServer(port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Answers to requests whose body contains text wait, as on a slow network, until this is
     * called with null.
     */
    public void holdAnswers(String text) {
        mHeld = text;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : getBaseUrl();
            byte[] body = readAll(exchange.getRequestBody());
            while (mHeld != null && new String(body, StandardCharsets.UTF_8).contains(mHeld)) {
                Thread.sleep(10);
            }
            JSONObject query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()));
                return;
            }
            if (path.equalsIgnoreCase("/api_v3/service/thumbAsset/action/serve")) {
                String file;
                synchronized (mStore) {
                    file = mApi.thumbAssetFile(query.optString("thumbAssetId"));
                }
                serveMedia(exchange, file == null ? "" : file);
                return;
            }
            Object answer;
            try {
                synchronized (mStore) {
                    if (path.equals("/playback")) {
                        answer = playback(query, base);
                    } else if (path.equals("/kms/media/upload")) {
                        answer = result(mPortal.handle("media/upload", query, body, base));
                    } else if (path.startsWith("/kms/")) {
                        answer = result(mPortal.handle(path.substring("/kms/".length()), json(body), null, base));
                    } else if (path.startsWith("/api_v3/service/")) {
                        String[] parts = path.substring("/api_v3/service/".length()).split("/");
                        answer = result(mApi.handle(parts[0].toLowerCase() + "/" + parts[2], json(body), base));
                    } else {
                        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            } catch (Store.Fail fail) {
                answer = new JSONObject().put("error", new JSONObject().put("code", fail.code).put("message", fail.getMessage()));
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The entry's sources as the player stand-in reads them; a signed-out session may not play
     * members-only entries.
     */
    private JSONObject playback(JSONObject query, String base) throws Exception {
        String userId = mStore.userOf(query.optString("ks"));
        if (query.optString("ks").isEmpty()) {
            throw new Store.Fail("INVALID_KS", "A session is required");
        }
        JSONObject entry = mStore.entry(query.optString("entryId"));
        if (entry.optBoolean("membersOnly") && userId == null) {
            throw new Store.Fail("RESTRICTED", "Sign in to watch this entry");
        }
        JSONArray sources = new JSONArray();
        JSONArray playable = new JSONArray();
        JSONArray flavors = entry.optJSONArray("flavors");
        for (int i = 0; flavors != null && i < flavors.length(); i++) {
            JSONObject flavor = flavors.getJSONObject(i);
            String file = flavor.getString("file");
            String format = file.endsWith(".mp4") ? "mp4" : file.endsWith(".mp3") ? "mp3" : file.endsWith(".m3u8") ? "hls" : file.endsWith(".mpd") ? "dash" : null;
            if (format != null) {
                sources.put(new JSONObject().put("id", flavor.getString("id")).put("url", base + "/media/" + file).put("format", format));
                playable.put(new JSONObject().put("id", flavor.getString("id")).put("bitrate", flavor.optInt("bitrate"))
                        .put("width", flavor.optInt("width")).put("height", flavor.optInt("height")));
            }
        }
        return new JSONObject().put("id", entry.getString("id")).put("name", entry.optString("name")).put("tags", entry.optString("tags"))
                .put("duration", entry.optInt("duration")).put("mediaType", entry.optInt("type") == 7 ? "Live" : "Vod").put("sources", sources)
                .put("flavors", playable).put("audio", tracks(entry, "audioLanguages", "_a")).put("captions", tracks(entry, "captions", "_c"));
    }

    /**
     * The entry's audio languages or captions ({"language", "label"} each in the seed), with ids.
     */
    private static JSONArray tracks(JSONObject entry, String key, String idSuffix) throws Exception {
        JSONArray tracks = new JSONArray();
        JSONArray seeded = entry.optJSONArray(key);
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject track = seeded.getJSONObject(i);
            tracks.put(new JSONObject().put("id", entry.getString("id") + idSuffix + (i + 1)).put("language", track.getString("language"))
                    .putOpt("label", track.opt("label")));
        }
        return tracks;
    }

    private void serveMedia(HttpExchange exchange, String file) throws Exception {
        byte[] data;
        synchronized (mStore) {
            data = mStore.uploads.get(file);
        }
        File onDisk = new File(mStore.mediaDir, file);
        if (data == null && !file.contains("..") && onDisk.isFile()) {
            data = Files.readAllBytes(onDisk.toPath());
        }
        if (data == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.endsWith(".png") ? "image/png" : file.endsWith(".jpg") ? "image/jpeg" : file.endsWith(".mp4") ? "video/mp4"
                : file.endsWith(".mp3") ? "audio/mpeg" : file.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : file.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(exchange, 200, type, data);
    }

    private static JSONObject result(Object value) throws Exception {
        return new JSONObject().put("result", value == null ? JSONObject.NULL : value);
    }

    private static JSONObject json(byte[] body) throws Exception {
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static JSONObject query(String rawQuery) throws Exception {
        JSONObject params = new JSONObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
