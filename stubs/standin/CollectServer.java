/*
 * Stand-in for the collect server that com.soltarix.collect.sdk.AppgameCollectSDK posts its signed
 * events to (the real server is not available here). A small HTTP endpoint on 127.0.0.1 with an
 * ephemeral port: it keeps each received body in memory and prints it. Put url() in the system
 * property "soltarix.collect.url".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class CollectServer {

    private static final String PATH = "/collect";

    private final HttpServer server;
    private final List<String> bodies = new ArrayList<String>();

    private CollectServer(HttpServer server) {
        this.server = server;
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static CollectServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final CollectServer collectServer = new CollectServer(httpServer);
        httpServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                collectServer.handle(exchange);
            }
        });
        httpServer.start();
        return collectServer;
    }

    /** The URL to put in the system property "soltarix.collect.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** A copy of the bodies received so far, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<String>(bodies);
    }

    public synchronized int count() {
        return bodies.size();
    }

    /**
     * Waits until at least n bodies have arrived (n counts from 1) and returns the n-th, or null
     * when it has not arrived within timeoutMillis.
     */
    public synchronized String await(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (bodies.size() < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return bodies.get(n - 1);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            InputStream is = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            String body = new String(out.toByteArray(), "UTF-8");
            System.out.println("[CollectServer] " + body);
            synchronized (this) {
                bodies.add(body);
                notifyAll();
            }
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }
}
