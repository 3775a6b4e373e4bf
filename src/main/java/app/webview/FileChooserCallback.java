/*
 * Answers the WebView's pending file-chooser request once the picker activity returns. The
 * callback waiting in the activity's fileChooserCallback receives one of three results. It gets
 * every URI from a multi-select ClipData, or else the intent's single data URI. Failing both, it
 * gets the activity's pendingUri, but only if that file opens and has a positive size. Both the
 * callback and pendingUri are cleared before the answer, so each request is answered once.
 * isLoading reports the inverse of the activity's showingOffline flag.
 */
package app.webview;

import callbacks.CallbackHolder;
import listeners.ClearableListener;
import listeners.ResultListener;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lordelix.MainActivity;

public final class FileChooserCallback implements ActivityResultCallback, CallbackHolder, ResultListener, ClearableListener {
    public final MainActivity activity;

    public FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        ActivityResult result = (ActivityResult) obj;
        MainActivity mainActivity = this.activity;
        // With no callback waiting, the result is dropped and pendingUri is left as it is.
        ValueCallback<Uri[]> valueCallback = mainActivity.fileChooserCallback;
        Uri[] uris = null;
        if (valueCallback != null) {
            // Cleared before replying, so a second result for the same request finds null and does
            // nothing.
            mainActivity.fileChooserCallback = null;
            // Any code but RESULT_OK leaves uris null, which tells the page
            // nothing was chosen.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();
                ClipData clipData = intent != null ? intent.getClipData() : null;
                // Multi-select picks arrive as ClipData; a missing or empty ClipData falls back to
                // the intent's single data URI.
                if (clipData == null || clipData.getItemCount() <= 0) {
                    Uri data = intent != null ? intent.getData() : null;
                    if (data != null) {
                        uris = new Uri[]{data};
                    } else {
                        // With no URI in the returned intent, the activity's pendingUri is checked
                        // instead.
                        Uri uri = mainActivity.pendingUri;
                        if (uri != null) {
                            // The pending file only counts as picked when it is readable and not empty
                            boolean hasContent = false;
                            try (ParcelFileDescriptor descriptor = mainActivity.getContentResolver().openFileDescriptor(uri, "r")) {
                                if (descriptor != null) {
                                    // getStatSize returns -1 when the size is unknown, so that
                                    // case counts as empty just like a zero-byte file.
                                    hasContent = descriptor.getStatSize() > 0;
                                }
                            } catch (Throwable error) {
                                // A missing file or denied access counts as nothing picked.
                                hasContent = false;
                            }
                            if (hasContent) {
                                uris = new Uri[]{mainActivity.pendingUri};
                            }
                        }
                    }
                } else {
                    // The array has one slot per item; an item without a URI leaves a null entry.
                    uris = new Uri[clipData.getItemCount()];
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        Uri itemUri = clipData.getItemAt(i).getUri();
                        uris[i] = itemUri;
                    }
                }
            }
            // Cleared on every path, including a cancel.
            mainActivity.pendingUri = null;
            // A null value tells the page that nothing was picked, as for a cancel.
            valueCallback.onReceiveValue(uris);
        }
    }

    @Override
    public final boolean isLoading() {
        // True whenever the offline view flag is false.
        return !this.activity.showingOffline;
    }
}
