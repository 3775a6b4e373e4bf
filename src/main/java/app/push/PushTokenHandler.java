/*
 * Serves two roles for one context. As a token-task listener, it saves a non-blank token in fcm
 * mode, or falls back to poll registration when the task fails or the token is blank. As a SQLite
 * helper factory, it builds framework helpers for named databases only.
 */
package app.push;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PushTokenHandler implements OnCompleteListener<String>, SupportSQLiteOpenHelper.Factory {
    public final Context context;

    public PushTokenHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task<String> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        // A failed task yields null, which is handled the same way as a blank token.
        String token = task.isSuccessful() ? task.getResult() : null;
        Context ctx = this.context;
        if (!(token == null || StringsKt.isBlank(token))) {
            PushRegistrar.saveRegistration(ctx, "fcm", token);
        } else {
            PushRegistrar.ensureInstallRegistered(ctx);
        }
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration helperConfiguration) {
        Context ctx = this.context;
        SupportSQLiteOpenHelper.Callback callback = helperConfiguration.callback;
        Intrinsics.checkNotNullParameter(callback, "callback");
        String name = helperConfiguration.name;
        // A null or empty name would mean an in-memory database, which has no file to place in the
        // no-backup directory.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        // The trailing flags select the no-backup directory and allow data loss when recovering a
        // corrupt database.
        return new FrameworkSQLiteOpenHelper(ctx, name, callback, true, true);
    }
}
