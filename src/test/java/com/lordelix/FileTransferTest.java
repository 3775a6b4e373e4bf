/*
 * Robolectric tests of how MainActivity's WebView moves files. They cover the file chooser for
 * uploads (picked documents, a camera capture, a cancel, a chooser that cannot launch), HTTP
 * downloads handed to DownloadManager, and blob downloads that the page reads itself and passes
 * back through the AndroidApp bridge. Before each test, start readies an online host, registers
 * the FileProvider and launches the activity. answers records every value the chooser callback
 * receives, in order, so each index ties an assertion to one request.
 */
package com.lordelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import androidx.core.content.FileProvider;

import app.webview.DownloadBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private MainActivity activity;
    /**
     * Null answers are stored too, so the size shows how many requests have been answered.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        Host.prepare(true);
        Robolectric.setupContentProvider(FileProvider.class);
        activity = Host.start(null);
    }

    /**
     * Calls the activity's own WebChromeClient with a params stub that supplies only the mode and
     * the accept types. True means the activity accepted the request and will answer it later.
     */
    private boolean ask(int mode, String... accept) {
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        return chrome.onShowFileChooser(activity.web, answers::add, new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /**
     * Requires the request to be accepted, then returns the chooser intent the activity started
     * for a result.
     */
    private Intent choose(int mode, String... accept) {
        assertTrue(ask(mode, accept));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Finds the first extra camera intent with the given action among the chooser's initial
     * intents. Returns null when none has it.
     */
    private static Intent offered(Intent chooser, String action) {
        for (Object extra : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (action.equals(((Intent) extra).getAction())) return (Intent) extra;
        }
        return null;
    }

    @Test
    public void uploadHandsThePagePickedFilesOrTheCameraFileOrNull() throws Exception {
        Uri a = Uri.parse("content://docs/1"), b = Uri.parse("content://docs/2");
        // For a multiple-image request, the inner content intent carries that MIME type and allows
        // multiple picks. No video capture is offered for an image-only type.
        Intent chooser = choose(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*");
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertNull(offered(chooser, MediaStore.ACTION_VIDEO_CAPTURE));
        // Two documents come back in ClipData, and the page receives them as one array in clip
        // order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        // A video request left pending is answered with null when the next request comes
        assertTrue(offered(choose(FileChooserParams.MODE_OPEN, "video/mp4"), MediaStore.ACTION_VIDEO_CAPTURE) != null);
        // Opening a new chooser while the video request is unanswered makes the activity answer
        // that request with null, which is answers.get(1). The new request offers a camera output
        // Uri from the app's FileProvider.
        chooser = choose(FileChooserParams.MODE_OPEN);
        assertNull(answers.get(1));
        Uri camera = offered(chooser, MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lordelix.fileprovider", camera.getAuthority());
        // RESULT_OK with no data while the capture file is still empty or absent answers null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNull(answers.get(2));

        chooser = choose(FileChooserParams.MODE_OPEN, "");
        camera = offered(chooser, MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing two bytes into the captures cache file under the Uri's name makes the same kind
        // of result count as a photo, so the page gets the camera Uri.
        Files.write(new File(activity.getCacheDir(), "captures/" + camera.getLastPathSegment()).toPath(), new byte[]{1, 2});
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera}, answers.get(3));

        chooser = choose(FileChooserParams.MODE_OPEN, "application/pdf");
        // A cancelled chooser answers null even when the result intent carries a Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(a));
        assertNull(answers.get(4));
    }

    @Test
    public void chooserThatCannotLaunchAnswersNull() {
        // With checkActivities on, starting an intent no activity handles fails. onShowFileChooser
        // then returns false and has already answered the callback with null.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(ask(FileChooserParams.MODE_OPEN, "image/*"));
        assertNull(answers.get(0));
    }

    @Test
    public void httpDownloadIsEnqueuedWithTheSessionOrReportsFailure() {
        // The site's session cookie is expected to be copied into the download request's Cookie
        // header.
        CookieManager.getInstance().setCookie("https://webapp.example", "sid=abc");
        DownloadListener listener = shadowOf(activity.web).getDownloadListener();
        // The filename from Content-Disposition becomes both the request title and the file name
        // under the public Download folder. The page's user agent is passed through as a header,
        // and a toast names the file.
        listener.onDownloadStart("https://webapp.example/files/relatorio.pdf", "Agente/1",
                "attachment; filename=\"relatorio.pdf\"", "application/pdf", 10);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("relatorio.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/relatorio.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "Agente/1")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertEquals("Baixando relatorio.pdf…", ShadowToast.getTextOfLatestToast());

        // An ftp URL with null agent, disposition and type leads to the failure toast instead of
        // the progress toast.
        listener.onDownloadStart("ftp://webapp.example/f.zip", null, null, null, 1);
        assertEquals("Falha no download.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadIsReadByThePageAndSavedIntoDownloads() {
        // A blob: URL exists only inside the page, so the activity evaluates a script that fetches
        // it there and hands the result back. The apostrophe in the file name is escaped for the
        // single-quoted JavaScript literal, and the given MIME type is the fallback when the blob
        // has none.
        shadowOf(activity.web).getDownloadListener().onDownloadStart("blob:https://webapp.example/9f1c", "Agente/1",
                "attachment; filename=\"it's.txt\"", "text/plain", 3);
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("await fetch('blob:https://webapp.example/9f1c')"));
        assertTrue(script, script.contains("AndroidApp.saveDataUrl(r.result, 'it\\'s.txt', b.type || 'text/plain')"));

        // The same bridge object the page calls is taken from the WebView's registered interfaces.
        DownloadBridge bridge = (DownloadBridge) shadowOf(activity.web).getJavascriptInterface("AndroidApp");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures what is written to the row Robolectric's resolver returns for the first insert
        // into Downloads.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        // The slash and colon in the name are replaced with underscores, giving a_b_c.txt under
        // RELATIVE_PATH Download. The decoded bytes are checked as UTF-8 text, and UiTask's
        // success toast names the file.
        bridge.saveDataUrl("data:text/plain;base64,b2zDoQ==", "a/b:c.txt", "text/plain");
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("a_b_c.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("olá", new String(saved.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("Arquivo salvo em Downloads: a_b_c.txt", ShadowToast.getTextOfLatestToast());

        // A blank name falls back to "arquivo", and an empty MIME type leaves the MIME_TYPE column
        // out entirely.
        bridge.saveDataUrl("data:;base64,AAE=", " ", "");
        values = resolver.getInsertStatements().get(1).getContentValues();
        assertEquals("arquivo", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertFalse(values.containsKey(MediaStore.MediaColumns.MIME_TYPE));

        // A data URL whose payload cannot be decoded ends in UiTask's failure toast instead of an
        // exception reaching the page.
        bridge.saveDataUrl("data:;base64,A", "x.txt", "");
        assertEquals("Falha ao salvar o arquivo.", ShadowToast.getTextOfLatestToast());
        bridge.toast("Não foi possível baixar.");
        assertEquals("Não foi possível baixar.", ShadowToast.getTextOfLatestToast());
    }
}
