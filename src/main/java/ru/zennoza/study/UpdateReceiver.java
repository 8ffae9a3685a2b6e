/*
 * Handles status broadcasts from a PackageInstaller session for an app update. It opens the system
 * confirmation when user action is needed and deletes the pending APK on success. Any abort or
 * failure is reported through AppUpdater, and real failures also get a toast.
 */
package ru.zennoza.study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status counts as a failure and reaches the last branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                        PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // A receiver context has no activity task, so the confirmation needs NEW_TASK to
                // start.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.pendingApk(context).delete();
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            AppUpdater.installAborted(context);
        } else {
            AppUpdater.installAborted(context);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(context, "Обновление не установлено"
                           + (message == null ? "" : ": " + message), Toast.LENGTH_LONG).show();
        }
    }
}
