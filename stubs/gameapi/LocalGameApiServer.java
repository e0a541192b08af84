// Stands in for the game's web API (www.bungie.net), which can't be reached here: a loopback HTTP
// server (JDK only) on localhost:8780. It serves the content manifest, computed from the game
// database file it serves; that database, zipped, at the path the manifest names; the wish-list file;
// and the location map placeholder. Files are read from the project directory, the working directory
// of the tests and of the start command. The app reaches it through the system property
// whereisxur.api_host = "http://localhost:8780".
package gameapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalGameApiServer {

    public static final int PORT = 8780;
    private static final String CONTENT_PATH = "/common/destiny2_content/sqlite/en/world_sql_content_";
    private static final Path DATABASE_FILE = Paths.get("src/main/assets/databases/destiny2db");

    private static HttpServer sServer;

    /** Starts the server unless it already runs. */
    public static synchronized void start() throws IOException {
        if (sServer != null) return;
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        sServer.createContext("/", LocalGameApiServer::handle);
        sServer.start();
    }

    /** Stops the server if it runs. */
    public static synchronized void stop() {
        if (sServer == null) return;
        sServer.stop(0);
        sServer = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.equals("/Platform/Destiny2/Manifest/")) {
                String md5 = md5(Files.readAllBytes(DATABASE_FILE));
                body = ("{\"Response\":{\"version\":\"local." + md5.substring(0, 12) + "\",\"mobileWorldContentPaths\":"
                        + "{\"en\":\"" + CONTENT_PATH + md5 + ".content\"}},\"ErrorCode\":1,\"ErrorStatus\":\"Success\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(CONTENT_PATH)) {
                byte[] database = Files.readAllBytes(DATABASE_FILE);
                if (path.equals(CONTENT_PATH + md5(database) + ".content")) {
                    body = zip(path.substring(path.lastIndexOf('/') + 1), database);
                }
            } else if (path.equals("/wishlist.txt")) {
                body = Files.readAllBytes(Paths.get("stubs/gameapi/wishlist.txt"));
            } else if (path.equals("/maps/unknown_map.png")) {
                body = Files.readAllBytes(Paths.get("stubs/gameapi/unknown_map.png"));
            }
        } catch (IOException exception) {
            // a file that isn't there answers 404
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static byte[] zip(String entryName, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
