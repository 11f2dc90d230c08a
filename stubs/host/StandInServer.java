/*
 * Stand-in for the app's two servers (host code, not app code; written for this repo's runs):
 * - the licence server https://license.example/android/api/* : it always refuses, with HTTP 403
 *   and a JSON body {"error": "..."}, the text LicenseManager.requestLease shows. It signs no lease.
 * - the update server https://updates.example/android-mobile-oss-update.json and the packages on
 *   api.app.example, storage.app.example, files.app.example : it serves the files of the folder
 *   given on the command line by the URL's path (404 for a missing file).
 * One JDK HttpsServer on port 443 of a loopback address, run as its own process (a TLS server
 * inside the Robolectric JVM breaks Conscrypt there). Its key is target/stubs/server.p12, made by
 * keytool in the build. Usage: java -cp target/test-classes host.StandInServer <folder> <address> <server.p12>
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String REFUSAL = "本地替身授权服务器：不发放授权";

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]).getCanonicalFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(args[1]), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in server on " + args[1] + ":443 serving " + folder);
    }

    static void handle(HttpExchange exchange, File folder) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals("license.example")) {
            send(exchange, path.startsWith("/android/api/") ? 403 : 404, "application/json; charset=utf-8",
                ("{\"error\": \"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, path.endsWith(".json") ? "application/json" : "application/octet-stream",
            Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
