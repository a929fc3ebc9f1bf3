/*
 * Stand-in for the app's back-end HTTP API (the real one is a server that commands phones and is
 * not rebuilt here). It answers the one command the app sends, AppRoleUpdateUserSelectedRole,
 * recording the selected role per device, and serves files for the app's downloaders from a
 * folder, on loopback:
 *   POST /api           {"_mob_command": ..., "MobParam": {...}}
 *   GET  /files/<name>  the file <folder>/<name>
 * Run: java backend.ApiServer PORT FOLDER
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ApiServer {
    public final Map<String, Long> selectedRoles = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final File filesDir;

    public ApiServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/files/", this::handleFile);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject param = request.getJSONObject("MobParam");
            if ("AppRoleUpdateUserSelectedRole".equals(request.optString("_mob_command"))) {
                long roleId = param.getLong("roleid");
                selectedRoles.put(param.optString("deviceid"), roleId);
                answer.put("status", 1).put("roleid", roleId);
                System.out.println("api: device " + param.optString("deviceid") + " selected role " + roleId);
            } else {
                answer.put("status", 0).put("message", "unknown command");
            }
        } catch (Exception err) {
            send(exchange, 400, "{\"status\":0}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        ApiServer apiServer = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
        apiServer.start();
        System.out.println("api stand-in on http://localhost:" + apiServer.getPort() + "/api, files from " + args[1]);
    }
}
