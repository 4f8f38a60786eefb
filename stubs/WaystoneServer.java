/*
 * Stand-in for the Waystone server, which is outside code: a small working replacement
 * on the JDK's own HTTP server. Run: java stubs/WaystoneServer.java <data folder> [port]
 *
 * From the data folder it serves
 *   servers                             servers.json, the world list
 *   launcher/latest                     launcher/latest.json, the newest launcher
 *   servers/{id}/{channel}/build        the build in builds/{id}/{channel}: its version from
 *                                       version.txt, its other files, the .jar among them,
 *                                       and each file's sha256
 *   servers/{id}/{channel}/files/{f}    builds/{id}/{channel}/{f}
 *   anything else                       the file of that name (the world art)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WaystoneServer {

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(data, exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Waystone stand-in server on http://localhost:" + port + "/ serving " + data);
    }

    private static void serve(Path data, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        System.out.println(exchange.getRequestMethod() + " /" + path);
        String[] parts = path.split("/", 5);
        Path file;
        if (parts.length == 4 && parts[0].equals("servers") && parts[3].equals("build")) {
            Path dir = inside(data, "builds/" + parts[1] + "/" + parts[2]);
            if (dir != null && Files.isDirectory(dir)) {
                send(exchange, 200, "application/json", build(dir).getBytes(StandardCharsets.UTF_8));
                return;
            }
            file = null;
        } else if (parts.length == 5 && parts[0].equals("servers") && parts[3].equals("files")) {
            file = inside(data, "builds/" + parts[1] + "/" + parts[2] + "/" + parts[4]);
        } else {
            file = inside(data, path);
            if (file != null && !Files.isRegularFile(file)) {
                file = inside(data, path + ".json");
            }
        }
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.toString().endsWith(".json") ? "application/json"
                    : "application/octet-stream", Files.readAllBytes(file));
        }
    }

    /** The build's JSON: version, files, jarAsset and hashes, computed from the folder now. */
    private static String build(Path dir) throws Exception {
        String version = new String(Files.readAllBytes(dir.resolve("version.txt")), StandardCharsets.UTF_8).trim();
        List<String> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile)
                    .map(p -> dir.relativize(p).toString().replace('\\', '/'))
                    .filter(name -> !name.equals("version.txt"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        String jar = null;
        List<String> hashes = new ArrayList<>();
        for (String name : files) {
            if (jar == null && name.endsWith(".jar")) {
                jar = name;
            }
            hashes.add(quote(name) + ": " + quote("sha256:" + sha256(dir.resolve(name))));
        }
        return "{\"version\": " + quote(version)
                + ", \"files\": [" + files.stream().map(WaystoneServer::quote).collect(Collectors.joining(", "))
                + "], \"jarAsset\": " + (jar == null ? "null" : quote(jar))
                + ", \"hashes\": {" + String.join(", ", hashes) + "}}";
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** name resolved in base; null when it would lie outside. */
    private static Path inside(Path base, String name) {
        Path p = base.resolve(name).normalize();
        return p.startsWith(base) ? p : null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
