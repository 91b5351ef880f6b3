/*
 * The start: runs the app in its host, Robolectric, against the stub club server in stubs/, with
 * the test run's settings (pom.xml). It does the host's part and nothing more: the site's sign-in
 * cookie, an unmetered Wi-Fi network, the installed app's signer, and the main looper run while
 * Sync's threads work; then it prints what the screen holds. The default test run leaves it out:
 * mvn -B test -Dtest=Start#online, or Start#offline for a tablet with no network.
 */
package family.ngan.club;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void online() throws Exception {
    try (var server = server()) {
      host("sunflower-7f3a");
      var main = Robolectric.buildActivity(Main.class).setup().get();
      settle();
      print(main);
    }
  }

  @Test
  public void offline() throws Exception {
    host("sunflower-7f3a");
    network().setActiveNetworkInfo(null);
    var main = Robolectric.buildActivity(Main.class).setup().get();
    settle();
    print(main);
  }

  static ClubServer server() throws Exception {
    return new ClubServer(Path.of("stubs/club.json"), Path.of("target/updates"));
  }

  static org.robolectric.shadows.ShadowConnectivityManager network() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
  }

  /**
   * The site's sign-in leaves its cookie, the tablet is on unmetered Wi-Fi, and the installed app
   * is signed with the certificate that signs the stub's updates.
   */
  static void host(String session) throws Exception {
    var app = RuntimeEnvironment.getApplication();
    CookieManager.getInstance().setCookie(Sync.SITE, "fh_session=" + session);
    var manager = app.getSystemService(ConnectivityManager.class);
    network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    var capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    network().setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    var store = KeyStore.getInstance("PKCS12");
    var password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    try (var input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      store.load(input, password);
    }
    var installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    installed.signingInfo = new SigningInfo();
    shadowOf(installed.signingInfo).setSignatures(
        new Signature[] {new Signature(store.getCertificate("club").getEncoded())});
  }

  /** Runs the main looper while Sync.worker and Sync.media work, until all of them are idle. */
  static void settle() throws Exception {
    while (true) {
      Sync.worker.submit(() -> {}).get();
      Sync.media.submit(() -> {}).get();
      if (shadowOf(Looper.getMainLooper()).isIdle()) return;
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static Main.Shelf bridge(Main main) {
    return (Main.Shelf) shadowOf(main.library).getJavascriptInterface("Tablet");
  }

  static void print(Main main) throws Exception {
    boolean shelf = main.library.getVisibility() == View.VISIBLE;
    System.out.println("Tab shown: " + (shelf ? main.saved : main.club).getText());
    System.out.println("Status: " + main.state);
    System.out.println("Tablet.read(): " + bridge(main).read());
    for (var job : main.getSystemService(JobScheduler.class).getAllPendingJobs())
      System.out.println("Job " + job.getId() + (job.isPeriodic()
          ? ", every " + job.getIntervalMillis() / 60_000 + " minutes" : ", once")
          + (job.isPersisted() ? ", persisted" : ""));
    var dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("Update dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));
  }
}
