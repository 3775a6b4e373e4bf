package app.push;

import O1.h_2;

import P.k_2;

import U.g;

import U1.l_2;

import Y0.o_2;

import android.content.Context;

public final class PushTokenHandler implements Y0.c_2, T.c_2 {
    public final Context context;

    public PushTokenHandler(Context context) {
        this.context = context;
    }

    @Override
    public void c(o_2 task) {
        h_2.e(task, "t");
        // A failed task yields a null token. That case and a blank token both fall back to
        // install-id polling instead of FCM.
        String token = task.h() ? (String) task.f() : null;
        Context $this$run = this.context;
        if (!(token == null || l_2.H(token))) {
            PushRegistrar.saveRegistration($this$run, "fcm", token);
        } else {
            PushRegistrar.ensureInstallRegistered($this$run);
        }
    }

    @Override
    public T.d_2 e(T.b_2 helperConfiguration) {
        Context ctx = this.context;
        k_2 callback = helperConfiguration.c;
        h_2.e(callback, "callback");
        String name = helperConfiguration.b;
        // The no-backup directory needs a real file name, so an in-memory database with a null or
        // empty name is rejected here.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new g(ctx, name, callback, true, true);
    }
}
