/*
 * Starts and stops the stand-in server (StandInServer) as its own process, for the tests and the
 * start (host code). The app's URLs name license.example, updates.example, api.app.example,
 * storage.app.example and files.app.example on port 443; this JVM finds them through the hosts
 * file named by -Djdk.net.hosts.file (written here) and trusts the server through
 * -Djavax.net.ssl.trustStore (the pom passes both). Each JVM takes its own loopback address
 * 127.x.y.z, so runs side by side do not meet on port 443.
 *
 *   try (StandInProcess server = StandInProcess.start(folder)) { ... }
 */
package host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

public final class StandInProcess implements AutoCloseable {
    public static final String[] NAMES = {
        "license.example", "updates.example", "api.app.example", "storage.app.example", "files.app.example"
    };
    private static String address;

    private final Process process;

    private StandInProcess(Process process) {
        this.process = process;
    }

    /** The folder of target/stubs (keys, hosts file, server log), as the pom passes it. */
    public static File hostDir() {
        return new File(System.getProperty("host.dir", "target/stubs"));
    }

    /** This JVM's loopback address for the five names; written into the hosts file on first use. */
    public static synchronized String address() throws IOException {
        if (address == null) {
            Random random = new Random();
            choose("127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254)));
        }
        return address;
    }

    private static void choose(String value) throws IOException {
        address = value;
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) throw new IllegalStateException("-Djdk.net.hosts.file is not set (see pom.xml host.jvm.args)");
        Files.write(new File(hosts).toPath(), ("127.0.0.1 localhost\n" + value + " " + String.join(" ", NAMES) + "\n")
            .getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the server on 443 serving folder and waits (at most 20 s) until it answers. */
    public static synchronized StandInProcess start(File folder) throws Exception {
        folder.mkdirs();
        boolean fresh = address == null;
        for (int attempt = 0; ; attempt++) {
            String at = address();
            File log = new File(hostDir(), "server.log");
            Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath(), StandInServer.class.getName(),
                folder.getAbsolutePath(), at, new File(hostDir(), "server.p12").getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
            StandInProcess server = new StandInProcess(process);
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
            long deadline = System.currentTimeMillis() + 20_000;
            while (process.isAlive() && System.currentTimeMillis() < deadline) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(at, 443), 200);
                    return server;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            server.close();
            // The address may be taken; a JVM that has not used its address yet takes another.
            if (!fresh || attempt >= 3) {
                throw new IllegalStateException("stand-in server did not start on " + at + ":443; see " + log);
            }
            choose("127." + (1 + new Random().nextInt(254)) + "." + new Random().nextInt(256) + "." + (1 + new Random().nextInt(254)));
        }
    }

    /** The folder or jar holding StandInServer, else this JVM's class path. */
    private static String classPath() throws Exception {
        String name = StandInServer.class.getName().replace('.', '/') + ".class";
        URL url = StandInServer.class.getClassLoader().getResource(name);
        if (url != null && url.getProtocol().equals("file")) {
            String path = new File(url.toURI()).getPath();
            return path.substring(0, path.length() - name.length());
        }
        return System.getProperty("java.class.path");
    }

    @Override
    public void close() {
        process.destroy();
        try {
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
