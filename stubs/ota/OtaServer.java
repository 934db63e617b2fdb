/*
 * Stand-in for the update server (not the real one): a small HTTP server, JDK only, that
 * answers the app's update check, serves the package (whole or from a Range) and its change
 * log. Every answer is computed from the folder it serves and the request:
 *
 *   <folder>/<product>/version              the version the server offers
 *   <folder>/<product>/changelog.txt        the change log
 *   <folder>/<product>/settings.properties  otaCfg* settings sent with the check answer
 *   <folder>/<product>/<name>.zip           the package
 *
 * Start: java stubs/ota/OtaServer.java <folder> <port>
 */
package ota;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class OtaServer {

    private final File root;
    private final HttpServer server;

    public OtaServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/OTA/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OtaServer server = new OtaServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server stand-in: " + args[0] + " on 127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.equals("/OTA/")) {
                check(exchange);
            } else if (parts.length == 5 && parts[2].equals("package")) {
                sendPackage(exchange, productDir(parts[3]), parts[4]);
            } else if (parts.length == 4 && parts[2].equals("changelog")) {
                sendChangeLog(exchange, productDir(parts[3]));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the app aborts a request once it has read what it needs
        } finally {
            exchange.close();
        }
    }

    /** HEAD /OTA/?product=..&version=..&SN=..&LN=.. */
    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        File dir = productDir(query.get("product"));
        File pkg = packageFile(dir);
        Headers headers = exchange.getResponseHeaders();
        if (pkg != null) {
            String version = read(new File(dir, "version")).trim();
            if (!version.equals(query.get("version"))) {
                String product = segment(dir.getName());
                header(headers, "OtaPackageUri", "/OTA/package/" + product + "/" + segment(pkg.getName()));
                header(headers, "OtaPackageLength", String.valueOf(pkg.length()));
                header(headers, "OtaPackageName", pkg.getName());
                header(headers, "OtaPackageVersion", version);
                header(headers, "OtaPackageInfo",
                        "http://" + exchange.getRequestHeaders().getFirst("Host") + "/OTA/changelog/" + product);
                Properties settings = new Properties();
                File file = new File(dir, "settings.properties");
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        settings.load(in);
                    }
                }
                for (String name : settings.stringPropertyNames()) {
                    if (name.startsWith("otaCfg")) {
                        header(headers, name, settings.getProperty(name));
                    }
                }
            }
        }
        send(exchange, 200, new byte[0]);
    }

    /** GET /OTA/package/<product>/<name>, with or without "Range: bytes=from-to" */
    private void sendPackage(HttpExchange exchange, File dir, String name) throws IOException {
        File pkg = dir == null ? null : new File(dir, name);
        if (pkg == null || !pkg.equals(packageFile(dir))) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = pkg.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        Headers headers = exchange.getResponseHeaders();
        header(headers, "OtaPackageLength", String.valueOf(length));
        headers.add("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1].trim()));
            }
            if (from > to) {
                headers.add("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            headers.add("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, to - from + 1);
        try (RandomAccessFile file = new RandomAccessFile(pkg, "r"); OutputStream out = exchange.getResponseBody()) {
            file.seek(from);
            byte[] buffer = new byte[8192];
            long left = to - from + 1;
            while (left > 0) {
                int count = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                left -= count;
            }
        }
    }

    /** GET /OTA/changelog/<product> */
    private void sendChangeLog(HttpExchange exchange, File dir) throws IOException {
        File file = dir == null ? null : new File(dir, "changelog.txt");
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** The product's folder, a direct child of the served folder, or null. */
    private File productDir(String product) throws IOException {
        if (product == null || product.isEmpty()) {
            return null;
        }
        File dir = new File(root, product).getCanonicalFile();
        return dir.isDirectory() && root.equals(dir.getParentFile()) ? dir : null;
    }

    /** The folder's one .zip file, or null. */
    private static File packageFile(File dir) {
        File[] zips = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".zip"));
        return zips == null || zips.length != 1 ? null : zips[0];
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    /** The app URL-decodes every header value it reads. */
    private static void header(Headers headers, String name, String value) {
        headers.add(name, URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static String segment(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD") || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
