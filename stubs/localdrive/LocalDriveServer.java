// Local replacement for the Google Drive v3 service (never contacts Google): an HTTP server on
// 127.0.0.1 that keeps the files in a folder and answers the calls DriveBackupHelper makes:
// files.list with a q of name='..'/mimeType='..' terms, files.create with a resumable media upload,
// files.get with alt=media and files.delete. The app reaches it when the setting "DriveRootUrl"
// holds rootUrl(). Run alone: java localdrive.LocalDriveServer <folder> [port]
package localdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Answers the Drive v3 calls from one folder and checks no Authorization header, unlike Google
 * Drive, which requires an OAuth token. Each uploaded file is stored as two files: its content,
 * named by its id, and its metadata as id.json. One synchronized handler serves the requests one
 * at a time.
 */
public class LocalDriveServer {
    private final File folder;
    private final HttpServer server;
    private final Map<String, JsonObject> pendingUploads = new HashMap<>();
    private int lastId;
    private int lastSession;

    public LocalDriveServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        for (String name : folder.list()) {
            if (name.endsWith(".json")) {
                // File ids are decimal numbers counted up from the highest id.json found at start,
                // unlike the opaque string ids that Drive gives.
                lastId = Math.max(lastId, Integer.parseInt(name.substring(0, name.length() - 5)));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's "DriveRootUrl" setting, e.g. http://127.0.0.1:8123/ */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer drive = new LocalDriveServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Drive replacement at " + drive.rootUrl() + ", files in " + drive.folder);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readBody(ex);
        try {
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(ex, query.get("q"));
            } else if (path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                upload(ex, method, query.get("upload_id"), body);
            } else if (path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                File content = new File(folder, id);
                if (!id.matches("[0-9]+") || !content.exists()) {
                    send(ex, 404, error(404, "File not found: " + id));
                } else if (method.equals("DELETE")) {
                    content.delete();
                    new File(folder, id + ".json").delete();
                    ex.sendResponseHeaders(204, -1);
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    sendBytes(ex, 200, "application/octet-stream", Files.readAllBytes(content.toPath()));
                } else if (method.equals("GET")) {
                    send(ex, 200, metadata(id));
                } else {
                    send(ex, 405, error(405, "Method not allowed"));
                }
            } else {
                send(ex, 400, error(400, "Not supported here: " + method + " " + path));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, error(400, e.getMessage()));
        } finally {
            ex.close();
        }
    }

    // Supports terms name='..' and mimeType='..' joined by "and".
    private void list(HttpExchange ex, String q) throws IOException {
        Map<String, String> wanted = new HashMap<>();
        if (q != null && !q.trim().isEmpty()) {
            // Only equality on name and mimeType is accepted. Drive's other operators and fields,
            // such as contains or trashed, get a 400 here.
            for (String term : q.split("\\s+and\\s+")) {
                String[] kv = term.trim().split("\\s*=\\s*", 2);
                if (kv.length != 2 || !(kv[0].equals("name") || kv[0].equals("mimeType"))
                        || !kv[1].startsWith("'") || !kv[1].endsWith("'") || kv[1].length() < 2) {
                    throw new IllegalArgumentException("Invalid Value: q=" + q);
                }
                wanted.put(kv[0], kv[1].substring(1, kv[1].length() - 1));
            }
        }
        TreeMap<Integer, JsonObject> byId = new TreeMap<>();
        for (String name : folder.list()) {
            if (name.endsWith(".json")) {
                String id = name.substring(0, name.length() - 5);
                JsonObject file = metadata(id);
                boolean match = true;
                for (Map.Entry<String, String> w : wanted.entrySet()) {
                    match &= file.has(w.getKey()) && file.get(w.getKey()).getAsString().equals(w.getValue());
                }
                if (match) byId.put(Integer.parseInt(id), file);
            }
        }
        JsonArray files = new JsonArray();
        // All matches come back in one response, ordered by numeric id and with no nextPageToken,
        // whereas Drive pages its results.
        byId.values().forEach(files::add);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", files);
        send(ex, 200, result);
    }

    // POST starts a session with the metadata; PUT to the session's Location stores the content.
    private void upload(HttpExchange ex, String method, String uploadId, byte[] body) throws IOException {
        if (method.equals("POST") && uploadId == null) {
            JsonObject meta = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String session = String.valueOf(++lastSession);
            pendingUploads.put(session, meta);
            ex.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("PUT") && pendingUploads.containsKey(uploadId)) {
            JsonObject meta = pendingUploads.remove(uploadId);
            String id = String.valueOf(++lastId);
            JsonObject file = new JsonObject();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", id);
            file.addProperty("name", meta.has("name") ? meta.get("name").getAsString() : "Untitled");
            file.addProperty("mimeType", meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream");
            if (meta.has("starred")) file.add("starred", meta.get("starred"));
            Files.write(new File(folder, id).toPath(), body);
            Files.write(new File(folder, id + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
            send(ex, 200, file);
        } else {
            send(ex, 404, error(404, "No upload session " + uploadId));
        }
    }

    private JsonObject metadata(String id) throws IOException {
        byte[] json = Files.readAllBytes(new File(folder, id + ".json").toPath());
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject outer = new JsonObject();
        outer.add("error", inner);
        return outer;
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        sendBytes(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
