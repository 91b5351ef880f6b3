/*
 * Tests Main's two tabs, the site WebView (online) and the shelf WebView (library), through their
 * clients, the Tablet bridge the shelf's page calls, the back button and the one-second tick.
 * signIn and shelf build the state a sync would leave: a session cookie, that session's cached
 * class data and downloaded video files. Start.settle lets Sync's background work finish after
 * steps that start it.
 */
package family.ngan.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * COUNTING is both listed in the cached sunflowers data and downloaded by shelf; LETTERS is
   * downloaded but listed nowhere, so the shelf must ignore it.
   */
  static final String COUNTING = "https://videos.club.example/sunflowers/counting.mp4";
  static final String LETTERS = "https://videos.club.example/otters/letters.mp4";

  /** Signs in as session with the sunflowers' data cached, as a sync leaves it. */
  static void signIn(String session) {
    CookieManager.getInstance().setCookie(Sync.SITE, "fh_session=" + session);
    // The key is the hash of Sync.session(), read after the cookie above is set, so the data
    // belongs to the new session; a later signIn with another session finds none.
    Sync.prefs(RuntimeEnvironment.getApplication()).edit().putString(
        "data." + Sync.hash(Sync.session()), "{\"id\":\"sunflowers\",\"videos\":[{\"url\":\""
            + COUNTING + "\"},{\"url\":\"https://videos.club.example/sunflowers/colours.mp4\"}]}")
        .commit();
  }

  /** Main on the shelf, signed in, with the first video and an unlisted one downloaded. */
  static Main shelf() throws Exception {
    signIn("sunflower-7f3a");
    var app = RuntimeEnvironment.getApplication();
    Sync.movie(app, COUNTING).createNewFile();
    Sync.movie(app, LETTERS).createNewFile();
    var main = Robolectric.buildActivity(Main.class).setup().get();
    main.saved.performClick();
    Start.settle();
    return main;
  }

  /**
   * Only the URL and the main-frame and gesture flags vary; the request is always a GET, never a
   * redirect, with no headers.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void startsOnTheSiteWithANetworkAndOnTheShelfWithout() throws Exception {
    var main = Robolectric.buildActivity(Main.class).setup().get();
    assertEquals("☀  Good Day Club", main.club.getText().toString());
    assertEquals("↓  On this tablet", main.saved.getText().toString());
    assertEquals(View.VISIBLE, main.online.getVisibility());
    assertEquals("https://club.example/", shadowOf(main.online).getLastLoadedUrl());
    Start.network().setActiveNetworkInfo(null);
    main = Robolectric.buildActivity(Main.class).setup().get();
    assertEquals(View.VISIBLE, main.library.getVisibility());
    var page = shadowOf(main.library).getLastLoadDataWithBaseURL();
    assertEquals("https://tablet.invalid/", page.baseUrl);
    assertTrue(page.data.contains("Tablet.read()"));
    assertEquals("Offline", main.state);
  }

  @Test
  public void keepsTheSiteToItsHost() {
    var main = Robolectric.buildActivity(Main.class).setup().get();
    var client = shadowOf(main.online).getWebViewClient();
    // The site client lets main-frame loads on club.example through and ignores subframes, even to
    // another host; other main-frame loads are stopped, including the same host on port 8443. Only
    // an https link the user tapped is handed to another app as a started activity; an http one is
    // stopped with nothing started.
    assertFalse(client.shouldOverrideUrlLoading(main.online, request("https://club.example/games", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(main.online, request("https://maps.example/", false, false)));
    assertTrue(client.shouldOverrideUrlLoading(main.online, request("https://club.example:8443/", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(main.online, request("http://maps.example/", true, true)));
    assertNull(shadowOf(main).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(main.online, request("https://maps.example/", true, true)));
    assertEquals("https://maps.example/", shadowOf(main).getNextStartedActivity().getDataString());
  }

  @Test
  public void aFailedLoadShowsTheShelfAndAFinishedPageGetsTheTabletStyle() throws Exception {
    var main = Robolectric.buildActivity(Main.class).setup().get();
    Start.settle();
    var client = shadowOf(main.online).getWebViewClient();
    // A failed image doesn't leave the site; only a failed main-frame load switches to the shelf
    // and sets the state to Offline.
    client.onReceivedError(main.online, request("https://club.example/sun.png", false, false), null);
    assertEquals(View.VISIBLE, main.online.getVisibility());
    client.onReceivedError(main.online, request("https://club.example/", true, false), null);
    assertEquals(View.VISIBLE, main.library.getVisibility());
    assertEquals("Offline", main.state);
    client.onPageFinished(main.online, "https://club.example/");
    assertTrue(shadowOf(main.online).getLastEvaluatedJavascript().contains("tablet-css"));
    Start.settle();
  }

  @Test
  public void theTabsShowTheSiteTodayAndTheShelfRefreshed() throws Exception {
    var main = Robolectric.buildActivity(Main.class).setup().get();
    Start.settle();
    main.saved.performClick();
    assertEquals(View.VISIBLE, main.library.getVisibility());
    // Opening the shelf starts a refresh: busy is set at once, before settle lets Sync's threads
    // run.
    assertTrue(main.busy);
    Start.settle();
    main.club.performClick();
    assertEquals(View.VISIBLE, main.online.getVisibility());
    assertEquals("https://club.example/today", shadowOf(main.online).getLastLoadedUrl());
  }

  @Test
  public void theShelfReadsItsSessionsVideosAndDrafts() throws Exception {
    var main = shelf();
    Sync.prefs(main).edit()
        .putString("send.sunflowers.1.a", "{\"id\":\"sunflowers\",\"key\":\"a\",\"text\":\"Hi\"}")
        .putString("send.otters.1.b", "{\"id\":\"otters\",\"key\":\"b\",\"text\":\"Hi\"}")
        .putString("conflict.send.sunflowers.1.c", "{\"id\":\"sunflowers\",\"key\":\"c\",\"text\":\"Hi\"}")
        .commit();
    var shelf = new JSONObject(Start.bridge(main).read());
    // Of the three videos known, only COUNTING is both listed and downloaded: colours has no file,
    // LETTERS isn't listed. total counts the two listed videos; pending holds only keys of this
    // class's send. drafts, and conflict. drafts come back whole.
    assertEquals(COUNTING, shelf.getJSONArray("videos").getJSONObject(0).getString("url"));
    assertEquals(1, shelf.getJSONArray("videos").length());
    assertEquals(2, shelf.getInt("total"));
    assertEquals("[\"a\"]", shelf.getJSONArray("pending").toString());
    assertEquals("c", shelf.getJSONArray("conflicts").getJSONObject(0).getString("key"));
    // shelf never calls Start.host, which is what adds the Wi-Fi transport.
    assertFalse(shelf.getBoolean("wifi"));
    assertEquals(main.state, shelf.getString("status"));
    signIn("sunflower-2b9c");
    assertEquals("{}", Start.bridge(main).read());
  }

  @Test
  public void theShelfQueuesDraftsOfItsClassAndSessionOnly() throws Exception {
    var main = shelf();
    assertTrue(Start.bridge(main).queue("{\"id\":\"sunflowers\",\"key\":\"a\",\"text\":\"Hi\"}"));
    // An accepted draft is saved and job 11 is scheduled to send it.
    assertNotNull(main.getSystemService(JobScheduler.class).getPendingJob(11));
    assertFalse(Start.bridge(main).queue("{\"id\":\"otters\",\"key\":\"b\",\"text\":\"Hi\"}"));
    signIn("sunflower-2b9c");
    // After the session changes there is no cached class to match, so even a sunflowers draft is
    // refused; only the first draft is stored.
    assertFalse(Start.bridge(main).queue("{\"id\":\"sunflowers\",\"key\":\"c\",\"text\":\"Hi\"}"));
    assertEquals(1, Sync.prefs(main).getAll().keySet().stream().filter(k -> k.startsWith("send.")).count());
  }

  @Test
  public void theShelfPlaysOnlyAListedDownloadedVideo() throws Exception {
    var main = shelf();
    Start.bridge(main).movie("https://videos.club.example/sunflowers/colours.mp4");
    // Neither a listed video without a file nor a file that isn't listed opens a player;
    // idleMainLooper runs what the bridge posted.
    Start.bridge(main).movie(LETTERS);
    ShadowLooper.idleMainLooper();
    assertNull(main.player);
    Start.bridge(main).movie(COUNTING);
    ShadowLooper.idleMainLooper();
    assertNotNull(main.player);
  }

  @Test
  public void backStopsTheVideoLeavesEditingMovesBackAndGoesBackOnTheSite() throws Exception {
    var main = shelf();
    Start.bridge(main).movie(COUNTING);
    ShadowLooper.idleMainLooper();
    // Back first stops the video, then asks the shelf page's home(): true means the page handled
    // it, false moves the task to the back. On the site tab, back goes back in the WebView when it
    // can.
    main.onBackPressed();
    assertNull(main.player);
    var shelf = shadowOf(main.library);
    main.onBackPressed();
    assertTrue(shelf.getLastEvaluatedJavascript().contains("home()"));
    shelf.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(main).isTaskMovedToBack());
    shelf.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(main).isTaskMovedToBack());
    main.club.performClick();
    shadowOf(main.online).setCanGoBack(true);
    main.onBackPressed();
    assertEquals(1, shadowOf(main.online).getGoBackInvocations());
    Start.settle();
  }

  @Test
  public void theTickFollowsTheSessionTheShelfAndTheNetwork() throws Exception {
    var main = shelf();
    var looper = shadowOf(Looper.getMainLooper());
    looper.idleFor(Duration.ofSeconds(1));
    // After one second the tick asks the shelf page to poll, if it defines poll.
    assertEquals("window.poll&&poll()", shadowOf(main.library).getLastEvaluatedJavascript());
    Start.bridge(main).movie(COUNTING);
    // A changed session cookie is noticed on the next tick: the player closes and the site is
    // shown.
    CookieManager.getInstance().setCookie(Sync.SITE, "fh_session=otter-5d1e");
    looper.idleFor(Duration.ofSeconds(1));
    assertNull(main.player);
    assertEquals(View.VISIBLE, main.online.getVisibility());
    Start.settle();
    Start.network().setActiveNetworkInfo(null);
    // Losing the network sets Offline and tells the user to open the shelf tab.
    main.callback.onLost(null);
    looper.idle();
    assertEquals("Offline", main.state);
    assertEquals("Offline • Tap On this tablet to keep learning.", ShadowToast.getTextOfLatestToast());
    Start.host("otter-5d1e");
    main.callback.onAvailable(null);
    Start.settle();
    assertEquals("Waiting for sync", main.state);
  }
}
