/*
 * Keeps a per-session copy of the club's tablet data and its local video files in step with the
 * server, running as a scheduled job. The job runs sync on the single worker thread: it fetches
 * and caches the data, posts each queued "send." entry, and then starts at most one video pass on
 * the separate media thread. The video pass downloads each listed video into a ".part" file and
 * renames it once it is complete. Both threads share the SharedPreferences store and the static
 * downloading future, which onStopJob cancels.
 */
package family.ngan.club;

import static android.os.SystemClock.elapsedRealtime;
import static java.lang.Character.forDigit;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_PARTIAL;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class Sync extends JobService {
  static final ExecutorService worker = Executors.newSingleThreadExecutor();
  static final ExecutorService media = Executors.newSingleThreadExecutor();
  static final String SITE = "https://club.example";
  static volatile Future<?> downloading;

  /**
   * Every cached record, queued send and saved ETag lives in this one private preference file.
   */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("club", MODE_PRIVATE);
  }

  static String session() {
    // Returns the whole "fh_session=…" pair, name included, because callers send it straight back
    // as the Cookie header.
    var cookies = CookieManager.getInstance().getCookie(SITE + "/");
    if (cookies != null)
      for (var value : cookies.split(";")) {
        value = value.trim();
        if (value.startsWith("fh_session=")) return value;
      }
    return "";
  }

  static String hash(String original) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(original.getBytes(UTF_8)));
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Builds lowercase hex, two digits per byte, high nibble first: the byte -1 gives 15 and 15, so
   * "ff".
   */
  static String hex(byte[] bytes) {
    var result = new StringBuilder();
    for (var value : bytes) {
      result.append(forDigit((value >> 4) & 15, 16));
      result.append(forDigit(value & 15, 16));
    }
    return result.toString();
  }

  static JSONObject current(Context context) throws JSONException {
    // The key holds a hash of the session cookie, so each login reads its own cached record.
    return new JSONObject(prefs(context).getString("data." + hash(session()), "{}"));
  }

  static HttpURLConnection open(String url) throws IOException {
    var connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx reply reaches the status checks in fetch and download.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(30_000);
    // Asking for no compression keeps Content-Length equal to the body bytes that download's range
    // and size checks count.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setUseCaches(false);
    return connection;
  }

  static JSONObject json(HttpURLConnection connection) throws Exception {
    try (var input = connection.getInputStream();
         var output = new ByteArrayOutputStream()) {
      var buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1; ) {
        output.write(buffer, 0, count);
        // Bodies over 3,000,000 bytes are rejected before they are parsed.
        if (output.size() > 3_000_000) throw new IOException();
      }
      return new JSONObject(output.toString("UTF-8"));
    } finally {
      connection.disconnect();
    }
  }

  static JSONObject fetch(Context context, String session) throws Exception {
    var connection = open(SITE + "/api/tablet");
    connection.setRequestProperty("Cookie", session);
    // A 401 drops the cached record for this session and tells sync to stop by returning null.
    if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      prefs(context).edit().remove("data." + hash(session)).apply();
      connection.disconnect();
      return null;
    }
    var current = json(connection);
    // Both lookups throw if "id" or "videos" is missing, so an incomplete reply is never cached.
    current.getString("id");
    current.getJSONArray("videos");
    prefs(context).edit().putString("data." + hash(session), current.toString()).apply();
    return current;
  }

  static void sync(Context context) throws Exception {
    var session = session();
    if (session.isEmpty()) return;
    var preferences = prefs(context);
    var current = fetch(context, session);
    if (current == null) return;
    var prefix = "send." + current.getString("id") + ".";
    var entries = preferences.getAll();
    var changed = false;
    // Copying the keys into a TreeSet sends the queued entries in sorted name order. The session
    // check stops posting as soon as the cookie changes partway through.
    for (var name : new TreeSet<>(entries.keySet()))
      if (name.startsWith(prefix) && session.equals(session())) {
        var connection = open(SITE + "/api/tablet");
        try {
          connection.setRequestProperty("Cookie", session);
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setDoOutput(true);
          var body = (String) entries.get(name);
          try (var output = connection.getOutputStream()) {
            output.write(body.getBytes(UTF_8));
          }
          var status = connection.getResponseCode();
          if (status == HttpURLConnection.HTTP_OK && json(connection).getBoolean("ok")) {
            // commit writes synchronously, so a sent entry is gone from storage before the next
            // one is posted.
            preferences.edit().remove(name).commit();
            changed = true;
          } else if (status == HttpURLConnection.HTTP_CONFLICT
              || status == HttpURLConnection.HTTP_BAD_REQUEST)
            preferences.edit().putString("conflict." + name, body).remove(name).commit();
        } finally {
          connection.disconnect();
        }
      }
    // After any successful send, the data is fetched again so the cache reflects the change.
    if (changed) fetch(context, session);
    // Starts a new video pass only when none is running, so the media thread never queues two
    // passes.
    if (downloading == null || downloading.isDone())
      downloading = media.submit(() -> videos(context, session));
  }
  static File movie(Context context, String url) {
    return new File(context.getFilesDir(), hash(url) + ".mp4");
  }

  static boolean wifi(Context context) {
    var manager = context.getSystemService(ConnectivityManager.class);
    var capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return capabilities != null
        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        && !manager.isActiveNetworkMetered();
  }

  static void videos(Context context, String session) {
    try {
      var videos = current(context).getJSONArray("videos");
      var stored = 0L;
      for (var file : context.getFilesDir().listFiles())
        if (file.getName().matches(".*[.]mp4([.]part)?")) stored += file.length();
      for (int index = 0; index < videos.length() && wifi(context); index++) {
        if (!session.equals(session()) || Thread.interrupted()) return;
        var url = videos.getJSONObject(index).getString("url");
        var file = movie(context, url);
        if (file.exists() || !url.startsWith("https://videos.club.example/")) continue;
        // The budget is the smaller of the room left under 4,294,967,296 bytes and the free space
        // above 536,870,912 bytes. With stored at 4,000,000,000 and 1,000,000,000 bytes free, that
        // is min(294,967,296, 463,129,088) = 294,967,296.
        var size = Math.min(4_294_967_296L - stored, file.getParentFile().getUsableSpace() - 536_870_912L);
        if (size < 1_048_576L) return;
        try {
          var part = new File(file.getPath() + ".part");
          // The partial bytes are already in stored, so they are taken out here and added back to
          // the budget passed on. Afterwards the stored total counts whichever of the file or the
          // part now exists.
          stored -= part.length();
          try {
            download(context, url, file, size + part.length(), null);
          } finally {
            stored += file.length() + part.length();
          }
        } catch (IOException ignored) {
        }
      }
    } catch (Exception ignored) {
    }
  }

  static void download(Context context, String url, File file, long size, String expected) throws Exception {
    var part = new File(file.getPath() + ".part");
    var connection = open(url);
    try {
      var preferences = prefs(context);
      var key = "etag." + file.getName();
      var etag = preferences.getString(key, "");
      // A resume is tried only for unverified downloads that have a saved quoted ETag; otherwise
      // the download starts from byte 0.
      var resume = expected == null && etag.startsWith("\"") ? part.length() : 0;
      if (resume > 0) {
        connection.setRequestProperty("Range", "bytes=" + resume + "-");
        connection.setRequestProperty("If-Range", etag);
      }
      var status = connection.getResponseCode();
      var length = connection.getContentLengthLong();
      // A 200 reply means the server sent the whole file, so the part is rewritten from the start,
      // because append is off when resume is 0.
      if (status == HTTP_OK) resume = 0;
      else if (status != HTTP_PARTIAL || resume <= 0) {
        // 416: the partial file no longer matches the remote one
        if (status == 416) part.delete();
        throw new IOException();
      } else if (!("bytes " + resume + "-" + (resume + length - 1) + "/" + (resume + length))
          .equals(connection.getHeaderField("Content-Range"))
          || !etag.equals(connection.getHeaderField("ETag"))) {
        part.delete();
        throw new IOException();
      }
      if (length <= 0 || length > size - resume) throw new IOException();
      size = length + resume;
      var digest = MessageDigest.getInstance("SHA-256");
      long nextWifiCheck = 0;
      try (var input = connection.getInputStream();
           var output = new FileOutputStream(part, resume > 0)) {
        // The ETag is saved before the body is read, so an interrupted transfer can resume later
        // with If-Range.
        if (expected == null) preferences.edit().putString(key, connection.getHeaderField("ETag")).commit();
        var buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) {
          // The interrupt check lets onStopJob's cancel abort the transfer, and the size check
          // stops the part from growing past the expected total.
          if (Thread.currentThread().isInterrupted() || part.length() + count > size)
            throw new IOException();
          // nextWifiCheck holds the time of the next Wi-Fi check, so the network is polled at most
          // every 500 ms; starting at 0 makes the first chunk check it.
          if (expected == null && elapsedRealtime() >= nextWifiCheck) {
            if (!wifi(context)) throw new IOException();
            nextWifiCheck = elapsedRealtime() + 500;
          }
          output.write(buffer, 0, count);
          if (expected != null) digest.update(buffer, 0, count);
        }
      }
      if (part.length() != size) throw new IOException();
      if (expected != null) {
        if (!expected.equals(hex(digest.digest()))) throw new IOException();
      } else try (var probe = new DataInputStream(new FileInputStream(part))) {
        probe.readInt();
        // MP4 files start with an "ftyp" box
        if (probe.readInt() != 0x66747970) {
          part.delete();
          throw new IOException();
        }
      }
      if (!part.renameTo(file)) throw new IOException();
      preferences.edit().remove(key).apply();
    } finally {
      connection.disconnect();
      // A hash-verified download never keeps a leftover part. After a successful rename, no part
      // remains to delete.
      if (expected != null) part.delete();
    }
  }

  static void onReconnect(Context context) {
    var scheduler = context.getSystemService(JobScheduler.class);
    // Scheduling id 11 again replaces any pending one-shot job, so repeated reconnects leave only
    // one job.
    var job = new JobInfo.Builder(11, new ComponentName(context, Sync.class))
        .setPersisted(true)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build();
    scheduler.schedule(job);
  }

  static void schedule(Context context) {
    var scheduler = context.getSystemService(JobScheduler.class);
    // Returns early while id 10 is pending, so a repeat call does not reset the existing 15-minute
    // period.
    if (scheduler.getPendingJob(10) != null) return;
    var job = new JobInfo.Builder(10, new ComponentName(context, Sync.class))
        .setPersisted(true)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60_000L)
        .build();
    scheduler.schedule(job);
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    worker.execute(
        () -> {
          try {
            sync(getApplicationContext());
          } catch (Exception ignored) {
          }
          try {
            Install.check(this);
          } catch (Exception ignored) {
          }
          // media is a single thread that runs tasks in order, so jobFinished runs only after the
          // video pass queued by sync has ended.
          media.execute(() -> jobFinished(parameters, false));
        });
    // Returning true keeps the job open until jobFinished is called from the background threads.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    // Cancelling with interrupt set lets the video loop and download stop at their interrupt
    // checks. Returning false asks for no retry.
    if (downloading != null) downloading.cancel(true);
    return false;
  }
}
