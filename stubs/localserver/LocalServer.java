// Stand-in for the podcast host and the live stream's server, which can't be reached here: a
// small HTTP server on 127.0.0.1 that serves the files beside it (stubs/localserver/files: the
// podcast's RSS feed, its episodes' audio, the live stream's status page). Unknown paths get 404;
// a file asked for with ?slow comes 1 KB every 100 ms.
// Start it with: java stubs/localserver/LocalServer.java   (tests start it in-process)
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class LocalServer {
    public static final int PORT = 8585;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File root = new File("stubs/localserver/files");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (java.net.BindException alreadyServed) {
            return; // a server started by hand (or by another run) already serves the files
        }
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            if ("slow".equals(exchange.getRequestURI().getQuery())) {
                // ?slow: 1 KB every 100 ms, a download slow enough to be cancelled
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; Thread.sleep(100)) {
                    out.write(chunk, 0, n);
                    out.flush();
                }
            }
            in.transferTo(out);
        } catch (IOException | InterruptedException clientWentAway) {
            // the client cancelled the download
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving stubs/localserver/files on http://127.0.0.1:" + PORT + "/");
    }
}
