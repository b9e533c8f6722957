// Stand-in for the app's servers (update info, ffmpeg library download, device report): a small
// HTTP server on loopback (JDK com.sun.net.httpserver) that serves the files of a folder by GET
// (and HEAD) and records the body of each POST, answering it "ok".
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalHttpServer {

    private final File root;
    private final int port;
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public LocalHttpServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // the bodies of the POSTs received so far, in order
    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<String>(posts);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            posts.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), false);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            URI uri = exchange.getRequestURI();
            File file = new File(root, uri.getPath());
            boolean inRoot = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            if (inRoot && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "HEAD".equals(method));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "HEAD".equals(method));
            }
        } else {
            send(exchange, 405, new byte[0], false);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, boolean headOnly) throws IOException {
        if (headOnly) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
