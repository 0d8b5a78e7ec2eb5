// Stand-in for the SDK's backend (not reachable here): a small HTTP server on 127.0.0.1 for the
// paths that EngagementApi calls. It serves the settings it is given, keeps the events posted to
// track and gives each visitor an aptrinsicId, serves and syncs the engagements it holds, and
// serves the render package (a plain index.html that defines window.ui.render).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    public static final String RENDER_PATH = "/render/render.zip";
    public static final String INDEX_HTML = "<!DOCTYPE html><html><body><div id=\"engagement\"></div><script>"
            + "window.ui = { render: function (data) {"
            + " document.getElementById('engagement').textContent = JSON.stringify(data.content); } };"
            + "</script></body></html>";

    public final HttpServer server;
    /**
     * The settings JSON that /rte/v2/mobile/config answers with.
     */
    public volatile String settings = "{}";
    /**
     * The engagements it holds, by engagement id.
     */
    public final Map<String, JSONObject> engagements = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final Map<String, String> aptrinsicIds = Collections.synchronizedMap(new HashMap<String, String>());
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    requests.add(path);
                    String body = readBody(exchange);
                    if (path.equals("/rte/v2/mobile/config")) {
                        respond(exchange, settings.getBytes(StandardCharsets.UTF_8));
                    } else if (path.equals("/rte/v1/mobile/track")) {
                        respond(exchange, track(new JSONArray(body)).toString().getBytes(StandardCharsets.UTF_8));
                    } else if (path.equals("/rte/v1/mobile/engagements/fetch")) {
                        JSONObject answer = new JSONObject().put("engagements", new JSONArray(heldEngagements().values()));
                        respond(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
                    } else if (path.equals("/rte/v1/mobile/engagements/sync")) {
                        respond(exchange, sync(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8));
                    } else if (path.equals(RENDER_PATH)) {
                        respond(exchange, renderZip());
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, JSONObject> heldEngagements() {
        synchronized (engagements) {
            return new LinkedHashMap<>(engagements);
        }
    }

    /**
     * Keeps the events; each visitor gets an aptrinsicId on its first upload. Answers with the id
     * of the batch's visitor.
     */
    public JSONObject track(JSONArray batch) {
        String aptrinsicId = null;
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            String visitorId = event.optString("visitorId");
            synchronized (aptrinsicIds) {
                aptrinsicId = aptrinsicIds.get(visitorId);
                if (aptrinsicId == null) {
                    aptrinsicId = "aptrinsic-" + (aptrinsicIds.size() + 1);
                    aptrinsicIds.put(visitorId, aptrinsicId);
                }
            }
            events.add(event);
        }
        return new JSONObject(aptrinsicId == null ? Collections.emptyMap() : Collections.singletonMap("aptrinsicId", aptrinsicId));
    }

    /**
     * updated: held engagements whose version differs from the one the client names (or that it
     * does not name); removed: the ids that the client names and that are no longer held.
     */
    public JSONObject sync(JSONObject body) throws Exception {
        Map<String, String> clientVersions = new HashMap<>();
        JSONArray known = body.optJSONArray("engagements");
        for (int i = 0; known != null && i < known.length(); i++) {
            clientVersions.put(known.getJSONObject(i).getString("id"), known.getJSONObject(i).optString("version"));
        }
        Map<String, JSONObject> held = heldEngagements();
        JSONArray updated = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : held.entrySet()) {
            String version = entry.getValue().getJSONObject("engagementPayload").optString("engagementVersion");
            if (!version.equals(clientVersions.get(entry.getKey()))) {
                updated.put(entry.getValue());
            }
        }
        JSONArray removed = new JSONArray();
        for (String id : clientVersions.keySet()) {
            if (!held.containsKey(id)) {
                removed.put(id);
            }
        }
        return new JSONObject().put("updated", updated).put("removed", removed);
    }

    public static byte[] renderZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("render/index.html"));
            zip.write(INDEX_HTML.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
