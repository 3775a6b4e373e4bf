package com.lordelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android would, and is no test: MainActivity with an optional link
 * as the launch intent's data (or with no network), then due background work runs as the system would
 * run it, and what the screen holds, the toasts and the notifications posted are printed.
 * Arguments: [link] [--offline] [--server http://127.0.0.1:8099]
 */
public class Launcher {
    public static void main(String[] args) {
        // JUnitCore passes no arguments to the test, so they travel in a system property joined by
        // newlines and are split apart again in launch.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when the run had no failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void launch() throws Exception {
            List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("launcher.args").split("\n")));
            // Splitting an empty property yields one empty string, which must not be read as a
            // link.
            args.removeIf(String::isEmpty);
            // remove returns true when "--offline" was present, and also drops it from the list.
            boolean online = !args.remove("--offline");
            Context app = Host.app();
            Host.prepare(online);
            int server = args.indexOf("--server");
            if (server >= 0) {
                // The server is stored before the activity starts so the poll work reads it.
                // "--server" given as the last argument has no value and throws.
                app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("server", args.get(server + 1)).apply();
                // Both the flag and its value are dropped, so what remains first is the link.
                args.subList(server, server + 2).clear();
            }
            MainActivity activity = Host.start(args.isEmpty() ? null : args.get(0));

            // The system runs work once its constraints hold; every one here needs a connected network
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("push-poll").get()) {
                // Offline, or when the work is not enqueued, it is left unrun, as the system would
                // leave it.
                if (!online || work.getState() != WorkInfo.State.ENQUEUED) continue;
                driver.setAllConstraintsMet(work.getId());
                // Done once it is no longer running and its next run is set
                WorkInfo now = work;
                // The wait is bounded at 100 × 100 ms = 10 s, so a stuck run cannot hang the
                // launcher.
                for (int i = 0; i < 100 && (now.getState() == WorkInfo.State.RUNNING
                        || now.getNextScheduleTimeMillis() == work.getNextScheduleTimeMillis()); i++) {
                    Thread.sleep(100);
                    now = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get();
                }
            }

            if (activity.offline.getVisibility() == View.VISIBLE) {
                System.out.println("Screen: the offline view (\"Sem conexão. Tentar de novo\")");
            } else {
                System.out.println("Screen: the WebView, asked to load " + shadowOf(activity.web).getLastLoadedUrl());
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("Toasts shown: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification notice : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("Notification on \"" + notice.getChannelId() + "\": " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notice.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " (opens " + shadowOf(notice.contentIntent).getSavedIntent().getData() + ")");
            }
        }
    }
}
