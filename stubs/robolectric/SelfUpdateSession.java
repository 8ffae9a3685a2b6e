/*
 * Stand-in for the system's package installer session under Robolectric, whose commit reports
 * success with an intent that carries no status at all. Here commit reports the way the system does
 * when an app updates itself without asking the user: through the IntentSender that the app handed
 * in, with EXTRA_STATUS = STATUS_SUCCESS and the session's package name, so the app's own
 * PendingIntent routes it. As in Robolectric, the written stream must be closed before commit.
 * Nothing is installed.
 */
package robolectric;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class SelfUpdateSession extends ShadowPackageInstaller.ShadowSession {
    @Implementation @Override protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
            throw new SecurityException("OutputStream still open");
        }
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, installer.getSessionInfo(sessionId).getAppPackageName());
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }
}
