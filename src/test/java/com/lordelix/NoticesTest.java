/*
 * Robolectric tests of the notification side. They cover the channel and permission request at
 * first launch, choosing between Firebase and polling, the script that registers the token with
 * the site, the PushJsBridge callback that records a registration, a SQLite helper factory, and
 * PollWorker against a real HTTP server. All of them share the "push" SharedPreferences file,
 * which carries the registration state between these pieces. site starts a server on a loopback
 * port and points the "server" preference at it, and stopSite shuts it down after each test.
 */
package com.lordelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.push.PushJsBridge;
import app.push.PushRegistrar;
import app.push.PushTokenHandler;

import com.google.android.gms.tasks.Tasks;
import com.lordelix.push.PollWorker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    private final Context app = Host.app();
    private final SharedPreferences prefs = app.getSharedPreferences("push", Context.MODE_PRIVATE);
    /**
     * The server's handler thread appends while the test thread reads, so a copy-on-write list is
     * used.
     */
    private final List<String> polls = new CopyOnWriteArrayList<>();
    private HttpServer site;

    @Before
    public void online() {
        Host.prepare(true);
    }

    @After
    public void stopSite() {
        // site stays null in tests that never start a server.
        if (site != null) site.stop(0);
    }

    // The site's poll answer, on this machine; "server" points the app at it
    private void site(int status, String answer) throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build the "server"
        // preference.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/api/push/poll", exchange -> {
            // Records the raw, still-encoded query, so assertions see exactly what URLEncoder
            // produced.
            polls.add(exchange.getRequestURI().getRawQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        prefs.edit().putString("server", "http://127.0.0.1:" + site.getAddress().getPort()).apply();
    }

    private WorkInfo pollWork() throws Exception {
        // Exactly one unique work named push-poll must exist, so repeated launches must keep or
        // replace the work, never add more.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("push-poll").get();
        assertEquals(1, work.size());
        return work.get(0);
    }

    @Test
    public void startCreatesTheAvisosChannelOnceAndAsksForNoticesOncePerInstall() {
        // The first launch creates the channel with its description and high importance, and
        // requests POST_NOTIFICATIONS with request code 8.
        MainActivity first = Host.start(null);
        NotificationManager nm = first.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel("avisos");
        assertEquals("Mensagens, vendas e novidades", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertEquals(8, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        // A user edit to the channel survives a second launch, and no permission request is made
        // the second time.
        channel.setDescription("editada pelo usuário");
        nm.createNotificationChannel(channel);
        MainActivity second = Host.start(null);
        assertEquals("editada pelo usuário", nm.getNotificationChannel("avisos").getDescription());
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void withoutFirebaseTheInstallRegistersAStablePollTokenAndKeepsOnePollWork() throws Exception {
        // Without Firebase, the token is "poll:" followed by a 36-character UUID form, and the
        // mode is poll. The periodic work needs a connected network and repeats every 15 minutes,
        // WorkManager's shortest period.
        Host.start(null);
        String token = prefs.getString("token", null);
        assertTrue(token, token.matches("poll:[0-9a-f-]{36}"));
        assertEquals("poll", prefs.getString("mode", null));
        WorkInfo work = pollWork();
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());

        // A second launch keeps the same token and the same work id.
        Host.start(null);
        assertEquals(token, prefs.getString("token", null));
        assertEquals(work.getId(), pollWork().getId());
    }

    @Test
    public void aFirebaseTokenSavesFcmModeAndAFailedOrBlankOneFallsBackToPolling() {
        PushTokenHandler handler = new PushTokenHandler(app);
        // A non-blank Firebase token switches to fcm mode. A whitespace-only token or a failed
        // task falls back to a poll: token.
        handler.onComplete(Tasks.forResult("fcm-token-1"));
        assertEquals("fcm", prefs.getString("mode", null));
        assertEquals("fcm-token-1", prefs.getString("token", null));
        handler.onComplete(Tasks.forResult("  "));
        assertEquals("poll", prefs.getString("mode", null));
        handler.onComplete(Tasks.forResult("fcm-token-2"));
        handler.onComplete(Tasks.forException(new IOException("sem rede")));
        assertTrue(prefs.getString("token", null).startsWith("poll:"));
    }

    @Test
    public void registerScriptNeedsTokenAndSessionAndIsNotRepeatedWithin12Hours() {
        WebView web = new WebView(app);
        // No script runs without a saved token, and none runs without a session cookie either.
        PushRegistrar.registerWithWeb(web);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        PushRegistrar.saveRegistration(app, "poll", "poll:abc");
        PushRegistrar.registerWithWeb(web);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        CookieManager.getInstance().setCookie("https://webapp.example", "sid=1");
        PushRegistrar.registerWithWeb(web);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("fetch('/api/push/register'"));
        // The token sits inside JSON that is itself inside a JavaScript string, so its quotes
        // arrive backslash-escaped.
        assertTrue(script, script.contains("\\\"token\\\":\\\"poll:abc\\\""));
        // Once the site confirms the registration, a new WebView with the same session gets no
        // script. A different session value makes it register again.
        new PushJsBridge(app).registered(200, false, true);

        WebView again = new WebView(app);
        PushRegistrar.registerWithWeb(again);
        assertNull(shadowOf(again).getLastEvaluatedJavascript());
        CookieManager.getInstance().setCookie("https://webapp.example", "sid=2");
        PushRegistrar.registerWithWeb(again);
        assertTrue(shadowOf(again).getLastEvaluatedJavascript().contains("/api/push/register"));
    }

    @Test
    public void registeredPromotesTheKeySetsSinceOnceAndInFcmModeStopsOrStartsPolling() throws Exception {
        PushJsBridge bridge = new PushJsBridge(app);
        prefs.edit().putString("pendingKey", "k1").apply();
        // A 500 answer leaves pendingKey unpromoted.
        bridge.registered(500, false, false);
        assertNull(prefs.getString("regKey", null));
        // On 200, pendingKey becomes regKey, and since is set to the current time as a UTC
        // ISO-8601 timestamp with milliseconds.
        bridge.registered(200, false, true);
        assertEquals("k1", prefs.getString("regKey", null));
        assertTrue(prefs.getString("since", "").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        prefs.edit().putString("since", "2026-01-01T00:00:00.000Z").apply();
        // A later success keeps an existing since, so polling does not skip messages sent before
        // it.
        bridge.registered(200, false, true);
        assertEquals("2026-01-01T00:00:00.000Z", prefs.getString("since", null));

        PushRegistrar.saveRegistration(app, "fcm", "fcm-token");
        PushRegistrar.schedulePoll(app);
        // In fcm mode, true as the second argument cancels the poll work and false enqueues it
        // again.
        bridge.registered(200, true, true);
        assertEquals(WorkInfo.State.CANCELLED, pollWork().getState());
        bridge.registered(200, false, true);
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().getState());
    }

    @Test
    public void sqliteFactoryOpensANamedDatabaseWithoutBackupAndRefusesNoName() {
        PushTokenHandler factory = new PushTokenHandler(app);
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
            public void onCreate(SupportSQLiteDatabase db) { db.execSQL("CREATE TABLE aviso (id INTEGER)"); }
            public void onUpgrade(SupportSQLiteDatabase db, int from, int to) { }
        };
        // PushTokenHandler is used here as the SQLite helper factory. The named database is
        // created in the no-backup files directory.
        SupportSQLiteOpenHelper helper = factory.create(
                SupportSQLiteOpenHelper.Configuration.builder(app).name("avisos.db").callback(callback).build());
        helper.getWritableDatabase();
        helper.close();
        assertTrue(new File(app.getNoBackupFilesDir(), "avisos.db").exists());
        // A configuration without a database name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> factory.create(SupportSQLiteOpenHelper.Configuration.builder(app).callback(callback).build()));
    }

    @Test
    public void pollWorkPostsEachMessageAsANoticeThatOpensItsLinkAndStoresSince() throws Exception {
        // The server answers with two messages and a new cursor.
        site(200, "{\"since\": \"2026-12-12T10:00:00.000Z\", \"messages\": ["
                + "{\"title\": \"Promoção\", \"body\": \"50% hoje\", \"url\": \"https://webapp.example/promo\"},"
                + "{\"title\": \"Pedido\", \"body\": \"Saiu para entrega\", \"url\": \"https://webapp.example/pedido/7\"}]}");
        Host.start(null);
        // Set after launch so the first poll request is known to carry this cursor.
        prefs.edit().putString("since", "2026-12-01T00:00:00.000Z").apply();
        // The test driver runs the periodic work now instead of waiting for its schedule.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(pollWork().getId());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The work runs on another thread, so this waits up to about ten seconds, in 100 ms steps,
        // for the stored cursor to change.
        for (int i = 0; i < 100 && !"2026-12-12T10:00:00.000Z".equals(prefs.getString("since", null)); i++) {
            Thread.sleep(100);
        }
        assertEquals("2026-12-12T10:00:00.000Z", prefs.getString("since", null));
        // Colons in both token and since are sent as %3A.
        assertEquals("token=" + prefs.getString("token", null).replace(":", "%3A") + "&since=2026-12-01T00%3A00%3A00.000Z", polls.get(0));

        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        // Notifications are matched by title, not by order, and each tap intent must open
        // MainActivity on its own message's link.
        for (Notification notice : posted) {
            assertEquals("avisos", notice.getChannelId());
            Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            String title = notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            assertEquals(Uri.parse(title.equals("Promoção") ? "https://webapp.example/promo" : "https://webapp.example/pedido/7"), tap.getData());
        }
    }

    @Test
    public void aFailingSiteLeavesNothingPostedAndThePollStillSucceeds() throws Exception {
        site(500, "erro");
        PushRegistrar.saveRegistration(app, "poll", "poll:abc");
        // Built directly with TestListenableWorkerBuilder, so it runs at once without scheduling
        // or constraints.
        PollWorker worker = TestListenableWorkerBuilder.from(app, PollWorker.class).build();
        // A 500 answer still ends in success. Exactly one request is made, since is never written,
        // and nothing is posted.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get(10, TimeUnit.SECONDS));
        assertEquals(1, polls.size());
        assertNull(prefs.getString("since", null));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
