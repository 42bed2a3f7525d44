package com.almevio.everglow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The web server the track arrays point at (localhost:8765), serving what a test gives it. */
class TestServer implements AutoCloseable {
    final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.start();
    }

    TestServer serve(String path, String contentType, byte[] body, long delayMillis) {
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    TestServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
