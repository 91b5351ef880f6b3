/*
 * Stands in for the club server, which can't be had here: https://club.example (the tablet API
 * and the app's updates) and https://videos.club.example (the videos), both on 443 of the
 * loopback. Its TLS key is the default SSL context's (javax.net.ssl.keyStore), and a hosts file
 * (jdk.net.hosts.file) points both names at this machine. Sessions and classes come from one data
 * file; drafts are kept in memory. Videos are generated from their URL and begin with an MP4 ftyp
 * box. Updates are the club-V.apk files of one folder, the highest V offered.
 */
package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ClubServer implements AutoCloseable {
  final JSONObject data;
  final Path updates;
  final Set<String> keys = new HashSet<>();
  final HttpsServer server;

  /** Serves the sessions and classes of the data file and the apks in updates until closed. */
  public ClubServer(Path data, Path updates) throws Exception {
    this.data = new JSONObject(Files.readString(data));
    this.updates = updates;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      try (exchange) {
        var host = exchange.getRequestHeaders().getFirst("Host");
        var path = exchange.getRequestURI().getPath();
        if ("videos.club.example".equals(host)) video(exchange, path);
        else if (path.equals("/api/tablet")) tablet(exchange);
        else if (path.equals("/tablet/latest.json")) latest(exchange);
        else if (path.matches("/tablet/club-[0-9]+[.]apk")) {
          var file = updates.resolve(path.substring("/tablet/".length()));
          if (Files.exists(file)) send(exchange, 200, Files.readAllBytes(file));
          else send(exchange, 404, new byte[0]);
        } else send(exchange, 404, new byte[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
  }

  /** The class of the request's fh_session cookie, or null for an unknown or missing one. */
  JSONObject signedIn(HttpExchange exchange) throws Exception {
    var cookie = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookie == null) return null;
    for (var pair : cookie.split(";")) {
      pair = pair.trim();
      if (!pair.startsWith("fh_session=")) continue;
      var classId = data.getJSONObject("sessions").optString(pair.substring(11), null);
      return classId == null ? null : data.getJSONObject("classes").getJSONObject(classId);
    }
    return null;
  }

  synchronized void tablet(HttpExchange exchange) throws Exception {
    var current = signedIn(exchange);
    if (current == null) {
      send(exchange, 401, new byte[0]);
      return;
    }
    if (exchange.getRequestMethod().equals("GET")) {
      json(exchange, current);
      return;
    }
    JSONObject draft;
    try {
      draft = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      draft.getString("key");
      draft.getString("text");
      if (!draft.getString("id").equals(current.getString("id"))) throw new Exception();
    } catch (Exception malformed) {
      send(exchange, 400, new byte[0]);
      return;
    }
    if (!keys.add(draft.getString("key"))) send(exchange, 409, new byte[0]);
    else json(exchange, new JSONObject().put("ok", true));
  }

  static void json(HttpExchange exchange, JSONObject body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, body.toString().getBytes(UTF_8));
  }

  /** Offers the highest club-V.apk in updates, with the SHA-256 of its bytes. */
  void latest(HttpExchange exchange) throws Exception {
    long version = 0;
    try (var files = Files.list(updates)) {
      for (var file : (Iterable<Path>) files::iterator) {
        Matcher name = Pattern.compile("club-([0-9]+)[.]apk").matcher(file.getFileName().toString());
        if (name.matches()) version = Math.max(version, Long.parseLong(name.group(1)));
      }
    }
    if (version == 0) {
      send(exchange, 404, new byte[0]);
      return;
    }
    var bytes = Files.readAllBytes(updates.resolve("club-" + version + ".apk"));
    json(exchange, new JSONObject().put("version", version).put("sha256", hex(sha256(bytes))));
  }

  static byte[] sha256(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  static String hex(byte[] bytes) {
    var result = new StringBuilder();
    for (var value : bytes) result.append(String.format("%02x", value));
    return result.toString();
  }

  /** A listed video: an ftyp box, then the URL repeated to a few kilobytes. */
  void video(HttpExchange exchange, String path) throws Exception {
    var url = "https://videos.club.example" + path;
    if (!listed(url)) {
      send(exchange, 404, new byte[0]);
      return;
    }
    var body = new ByteArrayOutputStream();
    body.write(new byte[] {0, 0, 0, 16});
    body.write("ftypisom\0\0\2\0".getBytes(UTF_8));
    while (body.size() < 4096) body.write(url.getBytes(UTF_8));
    var bytes = body.toByteArray();
    var etag = "\"" + hex(sha256(bytes)).substring(0, 16) + "\"";
    var headers = exchange.getResponseHeaders();
    headers.set("ETag", etag);
    headers.set("Content-Type", "video/mp4");
    var range = exchange.getRequestHeaders().getFirst("Range");
    var ifRange = exchange.getRequestHeaders().getFirst("If-Range");
    Matcher from = Pattern.compile("bytes=([0-9]+)-").matcher(range == null ? "" : range);
    if (!from.matches() || (ifRange != null && !ifRange.equals(etag))) {
      send(exchange, 200, bytes);
      return;
    }
    var start = Long.parseLong(from.group(1));
    if (start >= bytes.length) {
      headers.set("Content-Range", "bytes */" + bytes.length);
      send(exchange, 416, new byte[0]);
      return;
    }
    headers.set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
    exchange.sendResponseHeaders(206, bytes.length - start);
    exchange.getResponseBody().write(bytes, (int) start, (int) (bytes.length - start));
  }

  boolean listed(String url) throws Exception {
    var classes = data.getJSONObject("classes");
    for (var id = classes.keys(); id.hasNext(); ) {
      var videos = classes.getJSONObject(id.next()).getJSONArray("videos");
      for (int index = 0; index < videos.length(); index++)
        if (videos.getJSONObject(index).getString("url").equals(url)) return true;
    }
    return false;
  }
}
