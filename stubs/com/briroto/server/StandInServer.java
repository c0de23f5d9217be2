// Stand-in for the product server, which can't be had here: a small working HTTPS server written
// for this project that serves the requests the app's jobs send (StandInApi answers them, Json
// reads and writes their bodies); not the vendor's code. Only the JDK is used.
package com.briroto.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the stand-in: java com.briroto.server.StandInServer [port [keystore]] (defaults 8080 and
 * stubs/com/briroto/server/server.p12, a self-signed key for CN=127.0.0.1 with an IP SAN). It
 * listens on 127.0.0.1 only, prints one line once it accepts connections, logs one line per
 * request to stderr, and stops (exit 0) when its standard input reaches end of file, so the
 * process that holds its stdin pipe stops it by closing the pipe or by dying. A client JVM trusts
 * it with -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=<KEYSTORE_PASSWORD>
 * -Djavax.net.ssl.trustStoreType=PKCS12.
 */
public final class StandInServer
{
    /** Password of the keystore (alias "server"), for the key and as a client's trust store. */
    public static final String KEYSTORE_PASSWORD = "briroto-stand-in";
    public static final String DEFAULT_KEYSTORE = "stubs/com/briroto/server/server.p12";

    private StandInServer()
    {
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String keystore = args.length > 1 ? args[1] : DEFAULT_KEYSTORE;
        String base = "https://127.0.0.1:" + port;
        StandInApi api = new StandInApi(base);

        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        server.createContext("/", exchange -> serve(api, exchange));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
        System.out.println("stand-in server listening on " + base);
        System.out.flush();

        byte[] ignored = new byte[256];
        try
        {
            while (System.in.read(ignored) != -1)
            {
                // Whatever arrives is ignored: only the end of the input matters
            }
        }
        catch (IOException closed)
        {
            // A broken stdin counts as its end
        }
        server.stop(0);
        pool.shutdownNow();
        System.exit(0);
    }

    private static SSLContext sslContext(String keystore) throws Exception
    {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Every reply is HTTP 200 with a JSON envelope; the client reads success from "result". */
    private static void serve(StandInApi api, HttpExchange exchange)
    {
        URI uri = exchange.getRequestURI();
        String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        String outcome;
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> reply = api.handle(exchange.getRequestMethod(), uri.getRawPath(),
                                                   StandInApi.parseQuery(uri.getRawQuery()), body,
                                                   exchange.getRequestHeaders().getFirst("Authorization"));
            Object meta = reply.get("meta");
            Object error = meta instanceof Map ? ((Map<?, ?>) meta).get("error") : null;
            outcome = "200 " + reply.get("result") + (error == null ? "" : " " + error);
            byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
        catch (IOException | RuntimeException broken)
        {
            outcome = "aborted: " + broken;
        }
        finally
        {
            exchange.close();
        }
        System.err.println(exchange.getRequestMethod() + " " + target + " " + outcome);
    }
}
