/*
 * Handles the registration reply, called from the script that PushRegistrar.registerWithWeb
 * injects, and records it in the "push" preferences. On an ok 200 reply it promotes the pending
 * key to regKey with a timestamp and stores a first-registration UTC time once. In fcm mode it
 * then either cancels the periodic poll or schedules it, depending on the server's fcm flag.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class PushJsBridge {
    public final Context context;

    public PushJsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public final void registered(int status, boolean fcm, boolean ok) {
        // Non-200 replies arrive with ok false, so nothing is stored; regKey stays unchanged, and
        // the next registerWithWeb call therefore sends again.
        if (status == 200 && ok) {
            Context ctx = this.context;
            SharedPreferences prefs = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
            // Copying pendingKey ties regKey to the token and cookie hash that were actually sent;
            // if pendingKey is absent, regKey is stored as null.
            prefs.edit().putString("regKey", prefs.getString("pendingKey", null)).putLong("regAt", System.currentTimeMillis()).apply();
            // since is written only on the first successful registration, as an ISO-8601 UTC
            // string with milliseconds and a literal Z.
            if (prefs.getString("since", null) == null) {
                SharedPreferences.Editor edit = prefs.edit();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String since = formatter.format(new Date());
                SharedPreferences.Editor putString = edit.putString("since", since);
                putString.apply();
            }
            // mode defaults to "poll"; in poll mode the job scheduled by ensureInstallRegistered
            // is left as it is.
            if (Intrinsics.areEqual(prefs.getString("mode", "poll"), "fcm")) {
                // fcm true means pushes will be delivered, so the "push-poll" work is cancelled;
                // false falls back to periodic polling.
                if (fcm) {
                    try {
                        WorkManager.getInstance(ctx).cancelUniqueWork("push-poll");
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                } else {
                    PushRegistrar.schedulePoll(ctx);
                }
            }
        }
    }
}
