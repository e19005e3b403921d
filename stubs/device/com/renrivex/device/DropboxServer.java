/* Stand-in for Dropbox's API servers (api/content.dropboxapi.com) and its sign-in page: keeps uploaded files, answers files/list_folder and files/upload. */
package com.renrivex.device;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class DropboxServer implements AutoCloseable {
    /** Dropbox host name to the local port of its stand-in, read by {@link Network}. */
    private static final Map<String, Integer> ROUTES = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();

    private final String token;
    private final HttpServer api;
    private final HttpServer content;
    /** Lower-cased path to the stored file. */
    private final Map<String, StoredFile> files = new TreeMap<>();
    private int uploads;
    private int serials;

    private static final class StoredFile {
        final String path;
        final byte[] data;
        final int serial;
        final Date modified = new Date();

        StoredFile(String path, byte[] data, int serial) {
            this.path = path;
            this.data = data;
            this.serial = serial;
        }
    }

    /** Starts both hosts on ephemeral ports of 127.0.0.1; requests must carry the given access token. */
    public DropboxServer(String token) throws IOException {
        this.token = token;
        api = start("api.dropboxapi.com", "/2/files/list_folder", this::listFolder);
        content = start("content.dropboxapi.com", "/2/files/upload", this::upload);
    }

    private static HttpServer start(String host, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    reply(exchange, 404, "text/plain", "Unknown API function");
                } else {
                    handler.handle(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        ROUTES.put(host, server.getAddress().getPort());
        return server;
    }

    /** Dropbox's sign-in page in the browser: the user signs in, and the SDK's auth screen returns this server's token. */
    public void signIn() {
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "42");
    }

    /** Puts a file on the account, as if it had been uploaded before. */
    public synchronized void put(String path, byte[] data) {
        files.put(path.toLowerCase(), new StoredFile(path, data, ++serials));
    }

    public synchronized byte[] get(String path) {
        StoredFile file = files.get(path.toLowerCase());
        return file == null ? null : file.data;
    }

    public synchronized int uploads() {
        return uploads;
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        reply(exchange, 401, "application/json",
                "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        return false;
    }

    private void listFolder(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String folder = GSON.fromJson(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                JsonObject.class).get("path").getAsString().toLowerCase();
        JsonArray entries = new JsonArray();
        // A folder exists here only while a stored file lies under it, so an empty folder gives
        // path/not_found, where Dropbox would list a created empty folder with no entries.
        boolean exists = folder.isEmpty();
        synchronized (this) {
            Set<String> subfolders = new LinkedHashSet<>();
            for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
                if (!entry.getKey().startsWith(folder + "/")) {
                    continue;
                }
                exists = true;
                StoredFile file = entry.getValue();
                int next = file.path.indexOf('/', folder.length() + 1);
                if (next < 0) {
                    entries.add(metadata(file));
                } else {
                    subfolders.add(file.path.substring(0, next));
                }
            }
            for (String path : subfolders) {
                JsonObject item = new JsonObject();
                item.addProperty(".tag", "folder");
                item.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
                item.addProperty("id", "id:d" + path.toLowerCase().hashCode());
                item.addProperty("path_lower", path.toLowerCase());
                item.addProperty("path_display", path);
                entries.add(item);
            }
        }
        if (!exists) {
            reply(exchange, 409, "application/json", "{\"error_summary\": \"path/not_found/\", "
                    + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
            return;
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "cursor-" + folder.hashCode());
        // Every entry comes in one reply and has_more is always false, because the request's limit
        // and recursive fields are ignored.
        result.addProperty("has_more", false);
        reply(exchange, 200, "application/json", result.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        // Only path is read from Dropbox-API-Arg: mode, autorename and client_modified are
        // ignored, so an upload always replaces any file at that path, whereas Dropbox's default
        // add mode does not overwrite an existing file.
        JsonObject arg = GSON.fromJson(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"), JsonObject.class);
        String path = arg.get("path").getAsString();
        byte[] data = readAll(exchange.getRequestBody());
        StoredFile file;
        synchronized (this) {
            put(path, data);
            uploads++;
            file = files.get(path.toLowerCase());
        }
        reply(exchange, 200, "application/json", metadata(file).toString());
    }

    private static JsonObject metadata(StoredFile file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty(".tag", "file");
        item.addProperty("name", file.path.substring(file.path.lastIndexOf('/') + 1));
        item.addProperty("id", "id:f" + file.serial);
        // client_modified repeats the server time, where Dropbox uses the client_modified that the
        // upload sent, if any.
        item.addProperty("client_modified", format.format(file.modified));
        item.addProperty("server_modified", format.format(file.modified));
        item.addProperty("rev", String.format("%09x", file.serial));
        item.addProperty("size", file.data.length);
        item.addProperty("path_lower", file.path.toLowerCase());
        item.addProperty("path_display", file.path);
        return item;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        api.stop(0);
        content.stop(0);
        ROUTES.clear();
    }

    /**
     * The network as seen by the Dropbox SDK's default OkHttp client (Robolectric shadow): calls to a
     * Dropbox host reach its running stand-in over plain HTTP on 127.0.0.1.
     */
    @Implements(OkHttp3Requestor.class)
    public static class Network {
        @Implementation
        protected static OkHttpClient defaultOkHttpClient() {
            return OkHttp3Requestor.defaultOkHttpClientBuilder().addInterceptor(chain -> {
                Request request = chain.request();
                Integer port = ROUTES.get(request.url().host());
                if (port != null) {
                    HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }).build();
        }
    }
}
