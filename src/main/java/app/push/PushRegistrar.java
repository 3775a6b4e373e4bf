/*
 * Keeps the device's push registration in the "push" preferences and sends it to the web backend.
 * A token comes either from FCM through saveRegistration or, failing that, from a random
 * per-install id in poll mode backed by a periodic poll job. registerWithWeb posts the token and
 * mode through page script in the WebView and records pendingKey, which PushJsBridge.registered
 * turns into regKey. Clearing regKey whenever the token or mode changes forces the next
 * registerWithWeb call to send again.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lordelix.push.PollWorker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegistrar {
    public static final void saveRegistration(Context ctx, String mode, String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        // The comparisons handle null, so the first save, with no stored token, always writes.
        if (!Intrinsics.areEqual(p.getString("token", null), token)
                || !Intrinsics.areEqual(p.getString("mode", null), mode)) {
            // Removing regKey defeats the duplicate check in registerWithWeb for the new token or
            // mode.
            p.edit().putString("token", token).putString("mode", mode).remove("regKey").apply();
        }
    }

    public static final void schedulePoll(Context ctx) {
        try {
            // 15 minutes is the shortest repeat interval that WorkManager allows for periodic
            // work.
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(PollWorker.class, 15, TimeUnit.MINUTES);
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            builder.setConstraints(constraints);
            PeriodicWorkRequest pollRequest = builder.build();
            WorkManager workManager = WorkManager.getInstance(ctx);
            // KEEP leaves an already enqueued "push-poll" untouched, so repeated calls do not
            // reset its schedule; PushJsBridge cancels work by this same name.
            workManager.enqueueUniquePeriodicWork("push-poll", ExistingPeriodicWorkPolicy.KEEP, pollRequest);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    public static final void ensureInstallRegistered(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        // The install id is generated once and then reused, so the poll token, "poll:" followed by
        // the UUID, stays the same across launches.
        String id = p.getString("installId", null);
        if (id == null) {
            String newId = UUID.randomUUID().toString();
            p.edit().putString("installId", newId).apply();
            id = newId;
        }
        saveRegistration(ctx, "poll", "poll:" + id);
        schedulePoll(ctx);
    }

    public static final void registerWithWeb(WebView web) {
        Intrinsics.checkNotNullParameter(web, "web");
        Context ctx = web.getContext().getApplicationContext();
        Intrinsics.checkNotNull(ctx);
        SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        // Without a token there is nothing to register yet.
        if (token == null) {
            return;
        }
        String mode = p.getString("mode", "poll");
        Intrinsics.checkNotNull(mode);
        String cookies = CookieManager.getInstance().getCookie("https://webapp.example");
        // A null cookie string means there is no session for the site, so registration waits until
        // one exists.
        if (cookies == null) {
            return;
        }
        // Skip re-registering when token and session cookie are unchanged within 12 hours.
        String key = token + "|" + cookies.hashCode();
        // 43200000 ms is 12 × 3600 × 1000. A regAt of 10 hours ago gives 36000000, which is under
        // the limit, so the call returns. A missing regAt reads as 0, which always exceeds the
        // limit.
        if (Intrinsics.areEqual(p.getString("regKey", null), key)
                && System.currentTimeMillis() - p.getLong("regAt", 0L) < 43200000L) {
            return;
        }
        // pendingKey is stored before the request so that the bridge promotes exactly this key
        // when the reply is ok.
        p.edit().putString("pendingKey", key).apply();

        String data;
        try {
            // The JSON is later wrapped with JSONObject.quote, so it reaches the script as a
            // string literal used for the request body.
            data = new JSONObject()
                    .put("token", token)
                    .put("mode", mode)
                    .put("app", "com.example.app")
                    .toString();
        } catch (JSONException e) {
            throw rethrow(e);
        }
        // The fetch sends same-origin credentials, so the session cookie goes along. Any non-200
        // status is reported as (status, false, false), and network errors are swallowed with no
        // callback; trimIndent strips the common leading whitespace.
        web.evaluateJavascript(
                StringsKt.trimIndent("\n      (function(){try{fetch('/api/push/register',{method:'POST',credentials:'same-origin',\n"
                        + "        headers:{'content-type':'application/json'},body:" + JSONObject.quote(data) + "})\n"
                        + "      .then(function(r){ if(r.status!==200){ AndroidPush.registered(r.status,false,false); return; }\n"
                        + "        return r.json().then(function(j){ AndroidPush.registered(200, !!j.fcm, !!j.ok); }); })\n"
                        + "      .catch(function(){});}catch(e){}})();\n    "),
                null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original exception propagates unchanged; the return
        // type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
