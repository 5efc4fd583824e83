// Stand-in for the billboard and log servers: an HTTP server on loopback, at a port chosen at start,
// that answers from its own state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillboardServer {
    // Each request received, as "METHOD path?query".
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> readers = ConcurrentHashMap.newKeySet();
    public final String url;
    private final HttpServer server;

    // Knows one client: requests with another client id or token are refused.
    public BillboardServer(final String clientId, final String clientToken) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                String path = exchange.getRequestURI().getPath();
                // Billboard paths: /api/v1/clients/<client id>/devices/<device id>/<badge or reading-record>
                String[] parts = path.split("/");
                int status = 200;
                String answer = "{}";
                if (path.equals("/close.png")) {
                    answer = null;
                } else if (path.equals("/logstores/web_tds_logs/track")) {
                    // The track request is accepted as it comes.
                } else if (parts.length != 8 || !parts[4].equals(clientId)
                        || !clientToken.equals(exchange.getRequestHeaders().getFirst("X-Client-Token"))) {
                    status = 401;
                    answer = "unauthorized";
                } else if (parts[7].equals("badge")) {
                    int showRedDot = readers.contains(parts[6]) ? 0 : 1;
                    answer = "{\"show_red_dot\":" + showRedDot + ",\"close_button_img\":\"" + url + "/close.png\"}";
                } else if (parts[7].equals("reading-record") && exchange.getRequestMethod().equals("POST")) {
                    readers.add(parts[6]);
                } else {
                    status = 404;
                }
                byte[] body = answer == null ? Files.readAllBytes(Paths.get("stubs", "standin", "close.png"))
                        : answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
