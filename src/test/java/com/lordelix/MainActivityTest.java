/*
 * Robolectric tests of MainActivity as a browser shell. They cover which URL it loads at launch or
 * on a new intent, the offline view and its retry button, progress and error feedback from the
 * WebView clients, sending links outside the site to other apps, pop-up windows, and back
 * navigation. Every test starts online, and some call Host.prepare(false) before launching to
 * remove the network.
 */
package com.lordelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void online() {
        Host.prepare(true);
    }

    private static String loaded(MainActivity activity) {
        // Null when the WebView was never asked to load anything.
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheSiteOrAnInSiteLinkAndShowsTheOfflineViewWithoutNetwork() {
        // No link loads the home page, and a link on a subdomain of the site loads as given. A
        // host that merely ends with the same letters as the site is not accepted and falls back
        // to home.
        assertEquals("https://webapp.example", loaded(Host.start(null)));
        assertEquals("https://m.webapp.example/p?x=1", loaded(Host.start("https://m.webapp.example/p?x=1")));
        assertEquals("https://webapp.example", loaded(Host.start("https://evilwebapp.example/")));

        // Without network nothing is loaded. The offline view shows, and the swipe container is
        // hidden as INVISIBLE, not GONE.
        Host.prepare(false);
        MainActivity activity = Host.start(null);
        assertNull(loaded(activity));
        assertEquals(View.VISIBLE, activity.offline.getVisibility());
        assertEquals(View.INVISIBLE, activity.swipe.getVisibility());
    }

    @Test
    public void retryStaysOfflineWithoutNetworkThenLoadsHomeOrReloads() {
        Host.prepare(false);
        MainActivity activity = Host.start(null);
        View retry = activity.findViewById(R.id.btnRetry);
        // Retrying while still offline only shows a toast and keeps the offline view.
        retry.performClick();
        assertEquals("Ainda sem conexão.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.offline.getVisibility());

        Host.prepare(true);
        // Once the network is back, retry hides the offline view and shows the content. Because no
        // page was loaded yet, it loads the home page.
        retry.performClick();
        assertEquals(View.GONE, activity.offline.getVisibility());
        assertEquals(View.VISIBLE, activity.swipe.getVisibility());
        assertEquals("https://webapp.example", loaded(activity));

        // A third click with a page already loaded reloads it instead of loading home again.
        retry.performClick();
        assertEquals(1, shadowOf(activity.web).getReloadInvocations());
    }

    @Test
    public void pageFeedbackShowsProgressAndOfflineViewOnMainFrameErrorsOnly() {
        MainActivity activity = Host.start(null);
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        shadowOf(activity.web).getWebChromeClient().onProgressChanged(activity.web, 40);
        assertEquals(40, activity.progressBar.getProgress());

        // onPageStarted shows the progress bar. onPageFinished hides it, stops the pull-to-refresh
        // spinner and leaves showingOffline false.
        client.onPageStarted(activity.web, "https://webapp.example/", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        activity.swipe.setRefreshing(true);
        client.onPageFinished(activity.web, "https://webapp.example/");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(activity.swipe.isRefreshing());
        assertFalse(activity.showingOffline);

        // An error on a subresource is ignored. Only a main-frame error brings up the offline
        // view.
        client.onReceivedError(activity.web, Host.request("https://webapp.example/logo.png", false), null);
        assertEquals(View.GONE, activity.offline.getVisibility());
        client.onReceivedError(activity.web, Host.request("https://webapp.example/", true), null);
        assertEquals(View.VISIBLE, activity.offline.getVisibility());
        // The error page's own onPageFinished must not clear showingOffline, or the offline state
        // would be lost.
        client.onPageFinished(activity.web, "https://webapp.example/");
        assertTrue(activity.showingOffline);
    }

    @Test
    public void linksOutsideTheSiteGoToOtherAppsAndNewWindowsAreRoutedTheSameWay() {
        MainActivity activity = Host.start(null);
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // A subdomain of the site stays inside the WebView. A non-main-frame request to another
        // host, such as an embedded frame, is not intercepted either.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, Host.request("https://loja.webapp.example/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.web, Host.request("https://video.example/embed", false)));

        // mailto opens a compose intent and tel opens the dialer. A main-frame link to another
        // host is handed to another app with its Uri unchanged.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Host.request("mailto:contato@webapp.example", true)));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Host.request("tel:+5511999999999", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Host.request("https://outro.example/x", true)));
        assertEquals(Uri.parse("https://outro.example/x"), shadowOf(activity).getNextStartedActivity().getData());

        // No app answers: an intent: link opens its browser_fallback_url, any other link says so
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only this browser intent resolves, so the intent: link can fall back to its
        // browser_fallback_url.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://outro.example/app"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new android.content.pm.ResolveInfo());
        String intentLink = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Foutro.example%2Fapp;end";
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Host.request(intentLink, true)));
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // A market link that no app resolves is consumed and only shows a toast.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Host.request("market://details?id=x", true)));
        assertEquals("Nenhum app para abrir este link.", ShadowToast.getTextOfLatestToast());

        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        // The pop-up gets a temporary WebView through the transport. Its first navigation is
        // loaded in the main WebView, and the temporary view is destroyed.
        WebView.WebViewTransport transport = activity.web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(activity.web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, Host.request("https://webapp.example/popup", true));
        assertEquals("https://webapp.example/popup", loaded(activity));
        assertTrue(shadowOf(window).wasDestroyCalled());
    }

    @Test
    public void backGoesBackInTheWebViewElseClosesAndNewSiteLinksLoad() {
        // Built without Host.start, so the launch intent carries no link.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.web).setCanGoBack(true);
        // With history, back goes back in the WebView and the activity stays. Without history, the
        // same press finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // A site link delivered through onNewIntent is loaded. A link outside the site is ignored,
        // so the last loaded URL stays the same.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/pedido/7")));
        assertEquals("https://webapp.example/pedido/7", loaded(activity));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://outro.example/")));
        assertEquals("https://webapp.example/pedido/7", loaded(activity));
    }
}
