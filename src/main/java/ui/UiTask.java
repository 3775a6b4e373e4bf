package ui;

import android.app.Activity;
import android.widget.Toast;

import kotlin.Result;

/**
 * What DownloadBridge posts to the UI thread: code 17 reports saveDataUrl's result (the saved file
 * name, or the failure value), code 18 shows the page's own message.
 */
public final class UiTask implements Runnable {
    public final Activity activity;
    public final int code;
    public final Object value;

    public UiTask(Activity activity, int code, Object value) {
        this.activity = activity;
        this.code = code;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 17:
                // Only kotlin's Result.Failure reads as a failure. Any other value is shown as the
                // saved name, e.g. "a_b_c.txt".
                String text = this.value instanceof Result.Failure
                        ? "Falha ao salvar o arquivo."
                        : "Arquivo salvo em Downloads: " + this.value;
                Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show();
                return;
            case 18:
                Toast.makeText(this.activity, String.valueOf(this.value), Toast.LENGTH_SHORT).show();
                return;
            // Other codes show nothing.
            default:
                return;
        }
    }
}
