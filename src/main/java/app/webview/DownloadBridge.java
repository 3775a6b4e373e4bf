/*
 * Saves files that page JavaScript hands over as base64 data URLs into the public Downloads
 * folder. The payload after the first comma is decoded, and the name is stripped of path and
 * reserved characters. On API 29 and up the file is written through a MediaStore Downloads entry;
 * older versions write it directly into the Downloads directory. The saved name, or the caught
 * failure wrapped as a result, is then posted to the UI thread in a UiTask tagged 17, while toast
 * forwards its text tagged 18.
 */
package app.webview;

import kotlin.ResultKt;
import kotlin.text.StringsKt;
import ui.UiTask;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.lordelix.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.regex.Pattern;

public final class DownloadBridge {
    public final MainActivity activity;

    public DownloadBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void saveDataUrl(String dataUrl, String name, String mime) {
        MainActivity mainActivity = this.activity;
        // Holds the saved file name, or the failure if saving went wrong
        Object result;
        try {
            // Only the text after the first comma is decoded, so the "data:<type>;base64" header
            // is skipped. With no comma, indexOf gives -1 and the whole string is decoded.
            byte[] decoded = Base64.decode(dataUrl.substring(dataUrl.indexOf(',', 0) + 1), Base64.DEFAULT);
            // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c.txt" turns into
            // "a_b_c.txt" and the name cannot point into another directory.
            String safeName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(name).replaceAll("_");
            // An empty or whitespace-only name falls back to a fixed default.
            if (StringsKt.isBlank(safeName)) {
                safeName = "arquivo";
            }
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", safeName);
                // A blank mime type is left out, so the content resolver decides the type.
                if (!StringsKt.isBlank(mime)) {
                    contentValues.put("mime_type", mime);
                }
                contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                Uri insert = mainActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                // A null insert or stream throws here and is reported through the catch below as a
                // failure.
                Objects.requireNonNull(insert);
                OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(insert);
                Objects.requireNonNull(openOutputStream);
                try (OutputStream outputStream = openOutputStream) {
                    outputStream.write(decoded);
                }
            } else {
                File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
                // throws and the failure is reported. A file with the same name is overwritten on
                // this path.
                externalStoragePublicDirectory.mkdirs();
                File file = new File(externalStoragePublicDirectory, safeName);
                Objects.requireNonNull(decoded);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(decoded);
                }
            }
            result = safeName;
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }
        // JavascriptInterface methods run off the UI thread, so the outcome is posted to it.
        mainActivity.runOnUiThread(new UiTask(mainActivity, 17, result));
    }

    @JavascriptInterface
    public final void toast(String m) {
        Activity activity = this.activity;
        activity.runOnUiThread(new UiTask(activity, 18, m));
    }
}
