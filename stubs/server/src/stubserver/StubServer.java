// Stand-in for the app's remote server (config file, channel data, logos, link lookups): a static
// file server on 127.0.0.1 that serves one folder, by default the sample files in stubs/server/files.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {
    /** The port the sample files' addresses name. */
    public static final int PORT = 8765;

    /**
     * Serves the files under root at http://127.0.0.1:port/, the query string ignored; anything
     * else answers 404. Each request is printed with its User-Agent.
     */
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            System.out.println("stub server: GET " + exchange.getRequestURI() + " User-Agent: "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
