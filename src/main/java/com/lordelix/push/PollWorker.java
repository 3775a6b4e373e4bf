/*
 * Fetches this install's pending messages from the site in the background and posts each one as a
 * notification. WorkManager enters through doWork, and poll runs PollRunLambda on the IO
 * dispatcher. PollContinuation carries the suspended step between the first entry and the resume.
 * pollOnce holds the single HTTP round trip. It shares the "push" SharedPreferences: it reads
 * token and server, and reads and writes since, the cursor that tells the site which messages were
 * already delivered.
 */
package com.lordelix.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.push.PollContinuation;
import app.push.PollRunLambda;

import com.lordelix.MainActivity;
import com.lordelix.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.io.ByteStreamsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The poll mode's periodic work ("push-poll", scheduled by PushRegistrar.schedulePoll): asks the
 * site for this install's messages and posts each one as a notice on the "avisos" channel.
 */
public final class PollWorker extends CoroutineWorker {
    public PollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        // The continuation WorkManager's coroutine supplies is wrapped by poll, so that
        // continuation receives the worker Result once poll finishes.
        return poll(continuation);
    }

    /**
     * Runs PollRunLambda on the IO dispatcher; PollContinuation resumes here with its label's high
     * bit set, and label 1 answers the lambda's Result.
     */
    public final Object poll(Continuation continuation) {
        PollContinuation state;
        // A PollContinuation with the top bit of label set means this is a resume of the same
        // call. The bit is cleared so label again names the step to continue from. Any other
        // continuation is a first entry and gets a fresh state wrapping it.
        if (continuation instanceof PollContinuation && (((PollContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            state = (PollContinuation) continuation;
            state.label -= Integer.MIN_VALUE;
        } else {
            state = new PollContinuation(this, continuation);
        }
        switch (state.label) {
            case 0:
                // On a first entry this rethrows a failure already stored in the state before any
                // work starts.
                ResultKt.throwOnFailure(state.result);
                // The label is set before the call, so the resume after suspension lands in case 1
                // instead of starting the poll again.
                state.label = 1;
                // COROUTINE_SUSPENDED, or the Result when the lambda ran without suspending
                return BuildersKt.withContext(Dispatchers.getIO(), new PollRunLambda(this, null), state);
            case 1:
                // A failure thrown by the lambda is rethrown here. Otherwise its value is handed
                // back as the worker's Result.
                ResultKt.throwOnFailure(state.result);
                return state.result;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    /**
     * One poll: GET <server>/api/push/poll?token=&since=, one notice per message of a 200 answer,
     * whose tap opens MainActivity on the message's url, then the answer's since is stored.
     */
    public static void pollOnce(PollWorker worker) throws Exception {
        Context ctx = worker.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        // Without a token the install has not registered yet, so nothing is fetched and the method
        // returns without error.
        String token = prefs.getString("token", null);
        if (token == null) {
            return;
        }
        // The first poll sends an empty since, which goes out as an empty query parameter.
        String since = prefs.getString("since", "");
        // The "server" preference replaces the built-in base, as the tests do with a loopback
        // server. Token and since are URL-encoded, so a token such as poll:abc is sent as
        // poll%3Aabc.
        URL url = new URL(prefs.getString("server", "https://webapp.example") + "/api/push/poll?token="
                + URLEncoder.encode(token, "UTF-8") + "&since=" + URLEncoder.encode(since, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Any status but 200 returns before anything is posted or stored, so since keeps its
            // old value and the next run asks again.
            if (connection.getResponseCode() != 200) {
                return;
            }
            JSONObject answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new JSONObject(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8));
            }
            // An answer without since keeps the cursor that was sent.
            String newSince = answer.optString("since", since);
            // A missing or non-array messages field gives null. The loop condition then posts
            // nothing, but since is still stored.
            JSONArray messages = answer.optJSONArray("messages");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                Intent open = new Intent(ctx, MainActivity.class)
                        .setData(Uri.parse(message.optString("url")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The id is built from the answer's cursor plus the message index, so messages of
                // one answer get different ids. The same answer delivered twice reuses them and
                // replaces its notices. The id also serves as the PendingIntent request code.
                int id = (newSince + "#" + i).hashCode();
                // FLAG_IMMUTABLE meets the mutability flag newer Android versions require.
                // FLAG_UPDATE_CURRENT refreshes a matching earlier tap intent with this message's
                // data.
                PendingIntent tap = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify(id, new NotificationCompat.Builder(ctx, "avisos")
                        .setSmallIcon(R.drawable.ic_notice)
                        .setContentTitle(message.optString("title"))
                        .setContentText(message.optString("body"))
                        .setContentIntent(tap)
                        .setAutoCancel(true)
                        .build());
            }
            // The cursor is written only after every message is posted, so a malformed entry that
            // throws in the loop leaves since unchanged.
            prefs.edit().putString("since", newSince).apply();
        } finally {
            // Runs on every exit, including the early return on a non-200 status.
            connection.disconnect();
        }
    }
}
