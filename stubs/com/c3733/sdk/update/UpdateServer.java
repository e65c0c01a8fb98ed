/*
 * Stand-in for the SDK's update server, which cannot be had here: it serves on 127.0.0.1 at a
 * free port, answers POST /sdk/update.php from the request and the one core jar that its caller
 * publishes, and serves that jar's bytes at GET /core.jar. Run by the tests and the example only.
 */
package com.c3733.sdk.update;

import com.c3733.sdk.entity.Version;
import com.c3733.sdk.update.parse.PayloadCodec;
import com.c3733.sdk.update.parse.UpdateUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class UpdateServer {
    private final HttpServer server;
    private final File core;
    /** The facts of the last request that decoded, as the server read them. */
    public volatile JSONObject lastRequest;

    public UpdateServer(File core) throws IOException {
        this.core = core;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/update.php", this::check);
        server.createContext("/core.jar", exchange -> reply(exchange, Files.readAllBytes(core.toPath())));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(PayloadCodec.decode(exchange.getRequestBody(), true, true));
            int sv = request.getInt("sv");
            lastRequest = request;
            JSONObject ok = new JSONObject().put("code", 1).put("msg", "ok");
            Version published = UpdateUtil.readVersion(core.getAbsolutePath());
            if (published.versionCode > sv) {
                ok.put("data", new JSONObject().put("url", url() + "/core.jar").put("flag", true).toString());
            }
            answer = ok.toString();
        } catch (Exception e) {
            answer = "{\"code\":0,\"msg\":" + JSONObject.quote("bad request: " + e) + "}";
        }
        reply(exchange, PayloadCodec.encode(answer, true, true));
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Writes a core jar whose `properties` entry holds the given version. */
    public static File writeCore(File jar, int versionCode) throws Exception {
        JSONObject properties = new JSONObject().put("version_name", "1.0." + versionCode)
                .put("version_code", versionCode).put("describe", "core " + versionCode);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("properties"));
        zip.write(properties.toString().getBytes());
        zip.close();
        return jar;
    }
}
