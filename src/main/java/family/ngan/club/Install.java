/*
 * Fetches, verifies and installs newer builds of this app from the club server, with the file at
 * apk() as the state every step shares. check runs off the main thread: it reads latest.json,
 * downloads the advertised apk only when no verified copy is already there, and deletes anything
 * that fails verification. prompt, on the UI thread, offers a dialog when a verified newer file is
 * waiting. install streams that file into a PackageInstaller session, and the session's result
 * comes back as a broadcast to onReceive.
 */
package family.ngan.club;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.json.JSONObject;

public class Install extends BroadcastReceiver {
  /**
   * One fixed path in app-private storage, used by check, verified, prompt and install alike.
   */
  private static File apk(Context c){
    return new File(c.getFilesDir(),"upgrade.apk");
  }
  static long installed(Context c) throws Exception {
    return c.getPackageManager().getPackageInfo(c.getPackageName(),0).getLongVersionCode();
  }
  /**
   * Returns the file's version code only when it parses as a package with this app's name and the
   * same ordered signer list; a missing or unreadable file gives null and so 0, which callers
   * treat as nothing to install.
   */
  static long verified(Context c) throws Exception {
    PackageManager p=c.getPackageManager();
    PackageInfo candidate=p.getPackageArchiveInfo(apk(c).getPath(),PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo installed=p.getPackageInfo(c.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);
    return candidate!=null&&installed.packageName.equals(candidate.packageName)
      &&Arrays.equals(
        installed.signingInfo.getApkContentsSigners(),
        candidate.signingInfo.getApkContentsSigners()
      )
        ?candidate.getLongVersionCode()
        :0;
  }
  static void check(Context c) throws Exception {
    String base="https://club.example/tablet/";
    JSONObject latest=Sync.json(Sync.open(base+"latest.json"));
    long version=latest.getLong("version");
    // No newer build is offered, so any leftover download is discarded.
    if (version<=installed(c)) apk(c).delete();
    else if (verified(c)!=version) {
      Sync.download(
        c,base+"club-"+version+".apk",apk(c),50_000_000,latest.getString("sha256")
      );
      // A file that matched the hash but has the wrong signer, package or version is still
      // removed.
      if (verified(c)!=version) apk(c).delete();
    }
  }
  static void prompt(Activity a) {
    try {
      long version=verified(a);
      // The finishing and destroyed checks keep the dialog off a window that is going away.
      if (version<=installed(a)||a.isFinishing()||a.isDestroyed()) return;
      new AlertDialog.Builder(a)
        .setTitle("Good Day Club 1."+version)
        .setMessage("Your update is ready. Ask a grown-up to help install it.")
        .setNegativeButton("Later",null)
        .setPositiveButton("Update",(d,w)->install(a))
        .show();
    } catch(Exception e) {}
  }
  private static void install(Activity a){
    try {
      // Without permission to install unknown apps, the settings page for this package opens, and
      // the user must tap Update again afterwards.
      if (!a.getPackageManager().canRequestPackageInstalls()) {
        a.startActivity(new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:"+a.getPackageName())
        ));
        return;
      }
      // Verified again because the file may have changed since the dialog appeared.
      if (verified(a)<=installed(a)) return;
      PackageInstaller installer=a.getPackageManager().getPackageInstaller();
      var params=new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL
      );
      params.setAppPackageName(a.getPackageName());
      int id=installer.createSession(params);
      try (var session=installer.openSession(id)) {
        // the apk streams must be closed before the session is committed
        try (var data=new FileInputStream(apk(a))) {
          try (var out=session.openWrite("base.apk",0,apk(a).length())) {
            byte[] buffer=new byte[32768];
            // Copies in 32 KB chunks until read returns -1.
            for (int n;(n=data.read(buffer))!=-1;) out.write(buffer,0,n);
            session.fsync(out);
          }
        } catch(Exception e) {
          // a failed copy leaves staged data behind unless the session is abandoned
          session.abandon();
          throw e;
        }
        // Android 12 and later need FLAG_MUTABLE so the installer can add its status extras; the
        // session id as request code gives each session its own PendingIntent.
        int flags=PendingIntent.FLAG_UPDATE_CURRENT
          |(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?
            PendingIntent.FLAG_MUTABLE:0);
        session.commit(PendingIntent.getBroadcast(
          a,id,new Intent(a,Install.class),flags
        ).getIntentSender());
      }
    } catch(Exception e) {
      Toast.makeText(a,"Please try updating again later.",Toast.LENGTH_LONG).show();
    }
  }
  public void onReceive(Context c,Intent i) {
    int status=i.getIntExtra(
      PackageInstaller.EXTRA_STATUS,-1
    );
    // The system asks for confirmation through this nested intent, and NEW_TASK is needed to start
    // it from a receiver context. Any other non-success status, including a missing extra read as
    // -1, only shows a toast.
    if (status==PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent next=i.getParcelableExtra(Intent.EXTRA_INTENT);
      if (next!=null) c.startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if (status!=PackageInstaller.STATUS_SUCCESS) Toast.makeText(
      c,"Update postponed.",Toast.LENGTH_SHORT
    ).show();
  }
}
