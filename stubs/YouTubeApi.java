// Stand-in for the YouTube Data API v3 (playlistItems) and the i.ytimg.com thumbnails, which
// can't be reached here. An HTTPS server on 127.0.0.1:443 that answers from a data file (by default
// stubs/playlists.tsv: playlistId, videoId, publishedAt, title, description per line).
// Start it with stubs/start, which makes its key store and names it in javax.net.ssl.keyStore.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class YouTubeApi {

    static List<String> rows;

    public static void main(String[] args) throws Exception {
        rows = Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/playlists.tsv"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/youtube/v3/playlistItems", YouTubeApi::playlistItems);
        server.createContext("/vi/", YouTubeApi::thumbnail);
        server.start();
    }

    static void playlistItems(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // Any non-empty key is accepted and part is ignored here, while the real API rejects an
        // invalid key or a missing part.
        if (query.getOrDefault("key", "").isEmpty()) {
            send(exchange, 403, error(403, "The request is missing an API key."));
            return;
        }
        int max = Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5")));
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (String row : rows) {
            String[] f = row.split("\t", 5);
            if (f.length < 5 || !f[0].equals(query.get("playlistId")) || count++ >= max) continue;
            // Items carry only these snippet fields and one medium thumbnail, without kind, etag,
            // pageInfo or nextPageToken, so there is no paging.
            items.append(items.length() > 0 ? "," : "").append("{\"snippet\":{\"publishedAt\":").append(json(f[2]))
                    .append(",\"title\":").append(json(f[3])).append(",\"description\":").append(json(f[4]))
                    .append(",\"thumbnails\":{\"medium\":{\"url\":\"https://i.ytimg.com/vi/").append(f[1])
                    .append("/mqdefault.jpg\"}},\"resourceId\":{\"videoId\":").append(json(f[1])).append("}}}");
        }
        if (count == 0) {
            send(exchange, 404, error(404, "The playlist cannot be found."));
        } else {
            send(exchange, 200, ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void thumbnail(HttpExchange exchange) throws java.io.IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // Each thumbnail is a plain 320x180 JPEG in one colour derived from the video id.
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(path[2].hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 320, 180);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, jpeg.toByteArray());
    }

    static byte[] error(int code, String message) {
        return ("{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    static String json(String text) {
        // A field of a tab-separated line holds no control character.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
