package app.push;

import O1.h_2;

import P.o_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.work.s_2;
import app.work.y_2;

import d0.m_2;
import d0.q_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegistrar {
    public static final void saveRegistration(Context ctx, String mode, String token) {
        h_2.e(token, "token");
        SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        // A changed token or mode drops regKey. That forces the next registerWithWeb to send the
        // registration again, even inside the 12-hour window.
        if (!h_2.a(p.getString("token", null), token)
                || !h_2.a(p.getString("mode", null), mode)) {
            p.edit().putString("token", token).putString("mode", mode).remove("regKey").apply();
        }
    }

    public static final void schedulePoll(Context ctx) {
        try {
            TimeUnit unit = TimeUnit.MINUTES;
            o_2 builder = new s_2(unit);
            Set triggers = D1.f_2.y(new LinkedHashSet<>());
            c0.d_2 constraints = new c0.d_2(2, false, false, false, false, -1L, -1L, triggers);
            ((l0.o_2) builder.b).j = constraints;
            y_2 pollRequest = (y_2) builder.b();
            q_2 workManager = q_2.t(ctx);
            // The work is unique under the name "push-poll", so scheduling again does not stack
            // duplicate poll jobs.
            new m_2(workManager, "push-poll", 2, Collections.singletonList(pollRequest)).O();
        } catch (Throwable e) {
            O0.a_2.o(e);
        }
    }

    public static final void ensureInstallRegistered(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        // The install id is generated once and persisted, so the "poll:<uuid>" token stays stable
        // across runs.
        String id = p.getString("installId", null);
        if (id == null) {
            String newId = UUID.randomUUID().toString();
            p.edit().putString("installId", newId).apply();
            id = newId;
            h_2.d(id, "also(...)");
        }
        saveRegistration(ctx, "poll", "poll:" + id);
        schedulePoll(ctx);
    }

    public static final void registerWithWeb(WebView web) {
        h_2.e(web, "web");
        Context ctx = web.getContext().getApplicationContext();
        h_2.b(ctx);
        SharedPreferences p = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            return;
        }
        String mode = p.getString("mode", "poll");
        h_2.b(mode);
        // No cookies for the site means there is no session yet, so registration waits until a
        // later call.
        String cookies = CookieManager.getInstance().getCookie("https://webapp.example");
        if (cookies == null) {
            return;
        }
        // Skip re-registering when token and session cookie are unchanged within 12 hours.
        String key = token + "|" + cookies.hashCode();
        if (h_2.a(p.getString("regKey", null), key)
                && System.currentTimeMillis() - p.getLong("regAt", 0L) < 43200000L) {
            return;
        }
        // Stored before the request so the registered callback can promote it to regKey only once
        // the server has accepted it.
        p.edit().putString("pendingKey", key).apply();

        String data;
        try {
            data = new JSONObject()
                    .put("token", token)
                    .put("mode", mode)
                    .put("app", "com.example.app")
                    .toString();
        } catch (JSONException e) {
            throw rethrow(e);
        }
        web.evaluateJavascript(
                U1.d_2.C("\n      (function(){try{fetch('/api/push/register',{method:'POST',credentials:'same-origin',\n"
                        + "        headers:{'content-type':'application/json'},body:" + JSONObject.quote(data) + "})\n"
                        + "      .then(function(r){ if(r.status!==200){ AndroidPush.registered(r.status,false,false); return; }\n"
                        + "        return r.json().then(function(j){ AndroidPush.registered(200, !!j.fcm, !!j.ok); }); })\n"
                        + "      .catch(function(){});}catch(e){}})();\n    "),
                null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
