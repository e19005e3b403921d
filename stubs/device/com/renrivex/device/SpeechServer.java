/* Stand-in for the speech-to-text web service: POST /speech with raw 8 kHz 16-bit big-endian audio answers {"text": ...}, one word per second of audio ("voice" when loud, else "quiet"). */
package com.renrivex.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SpeechServer {
    private static final int RATE = 8000;
    private static final double LOUD_RMS = 500;

    private final HttpServer server;
    private final List<String> authorizations;
    private final List<String> answers = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1 and points the app's "speech.api.url" here; only requests carrying one of the authorizations are served. */
    public SpeechServer(String... authorizations) throws IOException {
        this.authorizations = Arrays.asList(authorizations);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/speech", this::handle);
        server.start();
        System.setProperty("speech.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The texts answered so far, in order. */
    public List<String> answers() {
        return answers;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("speech.api.url");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] audio = readAll(exchange);
        if (!authorizations.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"error\":\"Bad auth\"}");
            return;
        }
        ByteBuffer samples = ByteBuffer.wrap(audio);
        StringBuilder text = new StringBuilder();
        while (samples.remaining() >= 2) {
            double sum = 0;
            int count = 0;
            for (; count < RATE && samples.remaining() >= 2; count++) {
                double s = samples.getShort();
                sum += s * s;
            }
            text.append(text.length() == 0 ? "" : " ").append(Math.sqrt(sum / count) >= LOUD_RMS ? "voice" : "quiet");
        }
        answers.add(text.toString());
        send(exchange, 200, "{\"text\":\"" + text + "\"}");
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
