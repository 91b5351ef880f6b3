/*
 * Drives the app's update path against the stub club server: Main's update dialog, the
 * unknown-sources settings screen, a committed PackageInstaller session, and the status the system
 * reports back to the Install receiver. The last test checks that Install.check and Sync.download
 * leave no upgrade.apk behind when the served file is refused.
 */
package family.ngan.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.ClubServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
  /**
   * A fresh updates folder per case, since the stub offers the highest club-V.apk it finds there
   * and a file from an earlier case would be offered instead.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void promptsAndInstallsAVerifiedUpdate() throws Exception {
    try (var server = Start.server()) {
      Start.host("sunflower-7f3a");
      var main = Robolectric.buildActivity(Main.class).setup().get();
      // settle runs the main looper until Sync's threads are idle, so the update dialog exists by
      // now.
      Start.settle();
      var dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Good Day Club 1.2", shadowOf(dialog).getTitle());
      // Installs aren't allowed yet, so accepting opens the settings screen that grants them to
      // this package rather than starting an install.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      var settings = shadowOf(main).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:family.ngan.club", settings.getDataString());
      shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
      Install.prompt(main);
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      // The system reports the committed session's status to the PendingIntent the app gave.
      var installer = main.getPackageManager().getPackageInstaller();
      var id = installer.getAllSessions().get(0).getSessionId();
      // FLAG_NO_CREATE only finds an existing PendingIntent, so this reaches the app's own only if
      // it targets Install with the session id as request code; otherwise send fails on null.
      PendingIntent.getBroadcast(main, id, new Intent(main, Install.class),
              PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
          .send(main, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
      ShadowLooper.idleMainLooper();
      assertEquals("Update postponed.", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void receiverStartsTheConfirmationAndIsQuietOnSuccess() {
    var app = RuntimeEnvironment.getApplication();
    var confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    new Install().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    var started = shadowOf(app).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    // The confirmation is started from a receiver's context, not an activity, which Android allows
    // only with FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    new Install().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Success needs no message: no toast is shown.
    assertNull(ShadowToast.getLatestToast());
  }

  /** Each file is served as the latest update; the one named club-1 is not newer than the app. */
  @Test
  public void refusesAndDeletesAWrongFile() throws Exception {
    Start.host("sunflower-7f3a");
    var app = RuntimeEnvironment.getApplication();
    var upgrade = new File(app.getFilesDir(), "upgrade.apk");
    String[][] cases = {
      {"other.apk", "club-2.apk"}, {"stranger.apk", "club-2.apk"},
      {"updates/club-2.apk", "club-3.apk"}, {"updates/club-2.apk", "club-1.apk"}
    };
    for (var served : cases) {
      var updates = folder.newFolder().toPath();
      Files.copy(Path.of("target", served[0]), updates.resolve(served[1]));
      // For the club-1 case an upgrade.apk is already in place, so the check must also delete a
      // stored file that isn't newer than the app.
      if (served[1].equals("club-1.apk")) Files.copy(updates.resolve(served[1]), upgrade.toPath());
      try (var server = new ClubServer(Path.of("stubs/club.json"), updates)) {
        Install.check(app);
      }
      assertFalse(served[0] + " as " + served[1], upgrade.exists());
    }
    // A download that throws IOException must also remove what it wrote, checked below for both
    // upgrade.apk and its .part file.
    try (var server = Start.server()) {
      assertThrows(IOException.class, () -> Sync.download(
          app, "https://club.example/tablet/club-2.apk", upgrade, 50_000_000, "0".repeat(64)));
    }
    assertFalse(upgrade.exists() || new File(upgrade.getPath() + ".part").exists());
  }
}
