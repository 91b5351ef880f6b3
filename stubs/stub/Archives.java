/*
 * Does the host's part that Robolectric leaves out: PackageManager.getPackageArchiveInfo reads an
 * apk file as Android does, its package name and version code (Android's own parser) and, with
 * GET_SIGNING_CERTIFICATES, the certificates that sign every entry (the JDK's jar verification).
 * An unsigned or partly signed file gives null, as on a device.
 */
package stub;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.ApkLiteParseUtils;
import android.content.pm.parsing.result.ParseTypeImpl;

import java.io.File;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Archives extends ShadowApplicationPackageManager {
  @Implementation
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    try {
      var lite = ApkLiteParseUtils.parsePackageLite(
          ParseTypeImpl.forDefaultParsing(), new File(path), 0);
      if (lite.isError()) return null;
      List<Signature> signers = null;
      try (var jar = new JarFile(path, true)) {
        for (var entry : Collections.list(jar.entries())) {
          if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
          // Certificates are known only once the entry has been read through.
          try (var input = jar.getInputStream(entry)) {
            input.readAllBytes();
          }
          var codeSigners = entry.getCodeSigners();
          if (codeSigners == null) return null;
          var entrySigners = new ArrayList<Signature>();
          for (CodeSigner signer : codeSigners)
            entrySigners.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
          if (entrySigners.isEmpty() || (signers != null && !signers.equals(entrySigners))) return null;
          signers = entrySigners;
        }
      }
      if (signers == null) return null;
      var info = new PackageInfo();
      info.packageName = lite.getResult().getPackageName();
      info.setLongVersionCode(lite.getResult().getLongVersionCode());
      if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
        // Robolectric's SigningInfo keeps its signers in its shadow.
        info.signingInfo = new SigningInfo();
        Shadows.shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
      }
      return info;
    } catch (Exception unreadable) {
      return null;
    }
  }
}
