package consentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Stand-in for the consent policy service, which is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that answers the policies path that bfgGdprManager builds with the contents of a
 * policy JSON file (500 when the file can't be read), and any other path with 404.
 *
 * Run alone: java -cp target/classes consentservice.ConsentService [port] [policy file]
 */
public class ConsentService {

    public static final String POLICIES_PATH = "/consent-service/mobile/v1/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";
    public static final String DEFAULT_POLICIES = "stubs/consentservice/policies.json";

    private static final Pattern POLICIES_PATTERN = Pattern.compile(POLICIES_PATH.replaceAll("VAR_[A-Z_]+", "[^/]+"));
    private static final AtomicInteger sRequestCount = new AtomicInteger();

    /** Starts the service on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port, final File policies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 404;
                byte[] body = "{\"error\":\"not found\"}".getBytes("UTF-8");
                if (POLICIES_PATTERN.matcher(exchange.getRequestURI().getPath()).matches()) {
                    try {
                        body = Files.readAllBytes(policies.toPath());
                        status = 200;
                    } catch (IOException e) {
                        status = 500;
                        body = "{\"error\":\"policies unavailable\"}".getBytes("UTF-8");
                    }
                }
                sRequestCount.incrementAndGet();
                System.out.println("consent service: " + exchange.getRequestURI() + " -> " + status);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /** The value for the "gdpr_path" setting that points the app at this server. */
    public static String policiesUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + POLICIES_PATH;
    }

    /** The requests answered so far by the servers of this process. */
    public static int requestCount() {
        return sRequestCount.get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File policies = new File(args.length > 1 ? args[1] : DEFAULT_POLICIES);
        HttpServer server = start(port, policies);
        System.out.println("consent service serving " + policies + " at " + policiesUrl(server));
    }
}
