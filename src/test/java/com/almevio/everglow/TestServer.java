package com.almevio.everglow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A web server on this machine serving what a test gives it: on port 8765, where the track arrays
 * point, or on a free port (0).
 */
class TestServer implements AutoCloseable {
    final HttpServer server;

    TestServer(int port) throws IOException {
        server = HttpServer.create();
        // Another test run on this machine may hold the port for a while.
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            try {
                server.bind(new InetSocketAddress("localhost", port), 0);
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                android.os.SystemClock.sleep(200);
            }
        }
        server.start();
    }

    TestServer() throws IOException {
        this(8765);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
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
