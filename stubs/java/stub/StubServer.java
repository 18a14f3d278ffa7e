package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the portal and the update server: one HTTPS server on 127.0.0.1:443 that answers
 * GET for every host from a folder, as folder/host/path, plus index.json when the path ends in
 * "/", plus "?query" when there is one; 404 when there is no such file. Its key comes from
 * javax.net.ssl.keyStore; the hosts file and the trust store point the app at it.
 */
public final class StubServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path root;

    public StubServer(Path root) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String name = host + uri.getRawPath() + (uri.getRawPath().endsWith("/") ? "index.json" : "")
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        Path file = root.resolve(name).normalize();
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }
}
