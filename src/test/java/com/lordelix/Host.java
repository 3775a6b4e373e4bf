/*
 * Test helpers shared by the test classes and the Launcher. prepare sets up WorkManager's test
 * mode and the network capabilities the activity reads. start launches MainActivity the way a
 * launcher icon or a VIEW link would. request builds a minimal WebResourceRequest for calling the
 * WebView clients directly.
 */
package com.lordelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part, shared by the tests and the Launcher: WorkManager with its test driver, the
 * network Android reports, MainActivity started as Android starts it, and a WebView's requests.
 */
final class Host {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * May be called again mid-test to switch connectivity, and each call also sets up the test
     * WorkManager again.
     */
    static void prepare(boolean online) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            // Online means the active network reports the INTERNET capability. Offline gives it a
            // capabilities object with none.
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static MainActivity start(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class);
        if (link != null) {
            // A link turns the MAIN intent into a VIEW intent with that data, as when another app
            // opens a link here.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        // setup drives the activity through create, start, post-create and resume, so whatever
        // those steps load is already done on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. Every request is a user-gestured GET, never a
        // redirect, and has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
