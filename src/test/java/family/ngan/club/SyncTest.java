/*
 * Tests Sync against a stub club server each test starts and closes: caching a session's class
 * data and sending its drafts, dropping data the server no longer knows, downloading videos only
 * on unmetered Wi-Fi within a storage budget, resuming a .part file by its ETag, and the scheduled
 * job.
 */
package family.ngan.club;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  static final String COUNTING = MainTest.COUNTING;
  final Context app = RuntimeEnvironment.getApplication();
  ClubServer server;

  /**
   * The stub binds port 443 on loopback, so it must be closed after each test before the next can
   * start.
   */
  @Before
  public void serve() throws Exception {
    server = Start.server();
  }

  @After
  public void stop() {
    server.close();
  }

  static String draft(String id, String key) {
    return "{\"id\":\"" + id + "\",\"key\":\"" + key + "\",\"text\":\"Hello\"}";
  }

  @Test
  public void syncCachesTheClassAndSendsTheDraftsInNameOrder() throws Exception {
    CookieManager.getInstance().setCookie(Sync.SITE, "fh_session=sunflower-7f3a");
    var prefs = Sync.prefs(app);
    // Drafts go in key-name order: 1.a is accepted, so 2.b with the same key ladybird gets a 409,
    // and 3.c names the otters class in a sunflowers session, so it gets a 400. Both are kept
    // under a conflict. prefix; the sent one is removed.
    prefs.edit()
        .putString("send.sunflowers.1.a", draft("sunflowers", "ladybird"))
        .putString("send.sunflowers.2.b", draft("sunflowers", "ladybird"))
        .putString("send.sunflowers.3.c", draft("otters", "beetle"))
        .commit();
    Sync.sync(app);
    Start.settle();
    assertEquals("Counting to ten",
        Sync.current(app).getJSONArray("videos").getJSONObject(0).getString("title"));
    var drafts = new TreeSet<>(prefs.getAll().keySet());
    drafts.removeIf(name -> !name.contains("send."));
    assertEquals(Set.of("conflict.send.sunflowers.2.b", "conflict.send.sunflowers.3.c"), drafts);
  }

  @Test
  public void anUnknownSessionDropsItsDataAndNoSessionFetchesNothing() throws Exception {
    var prefs = Sync.prefs(app);
    // With no cookie nothing is fetched and the empty session's data stays; an unknown session
    // gets a 401 and its cached data is removed.
    prefs.edit().putString("data." + Sync.hash(""), "{}").commit();
    Sync.sync(app);
    assertTrue(prefs.contains("data." + Sync.hash("")));
    CookieManager.getInstance().setCookie(Sync.SITE, "fh_session=nobody");
    prefs.edit().putString("data." + Sync.hash("fh_session=nobody"), "{}").commit();
    Sync.sync(app);
    assertFalse(prefs.contains("data." + Sync.hash("fh_session=nobody")));
  }

  @Test
  public void theVideoPassDownloadsOnUnmeteredWifiWithinTheBudget() throws Exception {
    CookieManager.getInstance().setCookie(Sync.SITE, "fh_session=sunflower-7f3a");
    Sync.sync(app);
    Start.settle();
    var movie = Sync.movie(app, COUNTING);
    // No Wi-Fi has been set up yet, so the sync downloads no video.
    assertFalse(movie.exists());
    Start.host("sunflower-7f3a");
    var stored = new File(app.getFilesDir(), "stored.mp4");
    try (var file = new RandomAccessFile(stored, "rw")) {
      // A file 1,000,000 bytes short of 4,294,967,296 (4 GiB) in the app's files keeps the video
      // pass from downloading; once it is deleted the video arrives.
      file.setLength(4_294_967_296L - 1_000_000);
    }
    Sync.videos(app, Sync.session());
    assertFalse(movie.exists());
    stored.delete();
    Sync.videos(app, Sync.session());
    assertTrue(movie.exists());
    assertFalse(new File(movie.getPath() + ".part").exists());
  }

  @Test
  public void aPartResumesWithItsETagOrStartsAgainOrIsRefused() throws Exception {
    Start.host("sunflower-7f3a");
    var movie = Sync.movie(app, COUNTING);
    var part = new File(movie.getPath() + ".part");
    Sync.download(app, COUNTING, movie, 1 << 20, null);
    var whole = Files.readAllBytes(movie.toPath());
    var connection = Sync.open(COUNTING);
    var etag = connection.getHeaderField("ETag");
    connection.disconnect();
    // The part's byte 50, past the ftyp box, differs: only a resumed download keeps it.
    var begun = java.util.Arrays.copyOf(whole, 100);
    begun[50] ^= 1;
    var resumed = whole.clone();
    resumed[50] ^= 1;
    for (var saved : new String[] {etag, "\"changed\""}) {
      movie.delete();
      Files.write(part.toPath(), begun);
      Sync.prefs(app).edit().putString("etag." + movie.getName(), saved).commit();
      Sync.download(app, COUNTING, movie, 1 << 20, null);
      assertArrayEquals(saved == etag ? resumed : whole, Files.readAllBytes(movie.toPath()));
    }
    movie.delete();
    Files.write(part.toPath(), whole);
    Sync.prefs(app).edit().putString("etag." + movie.getName(), etag).commit();
    // A part already as long as the file asks for a range from its end; the stub answers 416, the
    // download throws and the part is deleted.
    assertThrows(IOException.class, () -> Sync.download(app, COUNTING, movie, 1 << 20, null));
    assertFalse(part.exists());
    var page = new File(app.getFilesDir(), "page.mp4");
    // The JSON update offer, fetched as a video file, fails and leaves nothing behind.
    assertThrows(IOException.class, () ->
        Sync.download(app, Sync.SITE + "/tablet/latest.json", page, 1 << 20, null));
    assertFalse(page.exists() || new File(page.getPath() + ".part").exists());
  }

  @Test
  public void theJobsAreScheduledOnceAndRunASyncAndAnUpdateCheck() throws Exception {
    Sync.schedule(app);
    var scheduler = app.getSystemService(JobScheduler.class);
    var job = scheduler.getPendingJob(10);
    assertTrue(job.isPeriodic() && job.isPersisted());
    assertEquals(15 * 60_000L, job.getIntervalMillis());
    Sync.schedule(app);
    assertSame(job, scheduler.getPendingJob(10));
    Start.host("sunflower-7f3a");
    var service = Robolectric.setupService(Sync.class);
    // onStartJob returns true, so the work goes on in Sync's threads; after settle the job is
    // finished, the class is cached and upgrade.apk is downloaded.
    assertTrue(service.onStartJob(null));
    Start.settle();
    assertTrue(shadowOf(service).getIsJobFinished());
    assertEquals("sunflowers", Sync.current(app).getString("id"));
    assertTrue(new File(app.getFilesDir(), "upgrade.apk").exists());
    Sync.downloading = new FutureTask<>(() -> null);
    // Stopping the job cancels the download in progress, and false asks the scheduler not to retry
    // it.
    assertFalse(service.onStopJob(null));
    assertTrue(Sync.downloading.isCancelled());
  }
}
