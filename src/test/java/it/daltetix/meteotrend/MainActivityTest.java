/*
 * Drives MainActivity through its real Robolectric lifecycle, then calls the WebView's registered
 * client, chrome client, download listener and permission callback directly. Each test checks what
 * the user would see: visible layouts, loaded URLs, started intents and toasts. The helpers launch
 * a fresh activity, simulate going offline by clearing the active network info, read the WebView
 * and its client from the shadow, and fake WebResourceRequest with a dynamic proxy. Permission and
 * connectivity changes go to the shared application, so they must happen before the launch that is
 * meant to see them.
 */
package it.daltetix.meteotrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both location permissions, fine first. They are used to grant or deny on the application and
     * as the permission array of delivered results.
     */
    private static final String[] LOCATION =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shadow changes made to it (permissions, connectivity, activity checking) affect every
     * activity launched later in the same test.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        // setup() runs create, start and resume, so settings, the permission request and the first
        // load have all happened by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity's connectivity check report offline; it must be
        // called before launch when the launch itself should see it.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebViewClient client(MainActivity activity) {
        // The shadow hands back the client the activity installed, so tests call its callbacks
        // without loading real pages.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with the mainFrame
        // flag, so only getUrl and boolean methods such as isForMainFrame are meant to be called
        // on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** Delivers a permission result in the host's place, clearing the pending request as it does. */
    private static void deliverLocationResult(MainActivity activity, int... grantResults) {
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // With no grant results an empty permission array is sent, as for a cancelled request;
        // otherwise the results pair with LOCATION in order.
        activity.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION_REQUEST_CODE, grantResults.length == 0 ? new String[0] : LOCATION, grantResults);
    }

    @Test
    public void launchSetsUpWebViewShowsSplashAsksLocationAndLoadsTarget() {
        MainActivity activity = launch();
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
        assertEquals(100, settings.getTextZoom());
        // The default WebView agent is kept and the app token appended, so only the suffix is
        // checked.
        assertTrue(settings.getUserAgentString().endsWith(" MeteoTrendApp/1.0 (Android; Mobile)"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSplash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutError).getVisibility());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.LOCATION_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(MainActivity.TARGET_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        // Online launch keeps the default cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        // Once both permissions are held, a fresh launch asks for nothing.
        shadowOf(application).grantPermissions(LOCATION);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void offlineLaunchLoadsTargetFromCache() {
        goOffline();
        MainActivity activity = launch();
        assertEquals(MainActivity.TARGET_URL, shadowOf(webView(activity)).getLastLoadedUrl());
        // Offline, the activity switches to cache-else-network before loading, so the page can
        // come from cache.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView(activity).getSettings().getCacheMode());
    }

    @Test
    public void pageFinishedHidesSplashAndStopsSpinner() {
        MainActivity activity = launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Set by hand so the test can see onPageFinished clear it.
        swipe.setRefreshing(true);
        client(activity).onPageFinished(webView(activity), MainActivity.TARGET_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSplash).getVisibility());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void mainFrameErrorShowsErrorScreenAndRetryLoadsAgain() {
        MainActivity activity = launch();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "host lookup"; }
        };
        View splash = activity.findViewById(R.id.layoutSplash);
        View errorScreen = activity.findViewById(R.id.layoutError);

        // A failing subresource (not main frame) leaves the splash up and the error screen hidden;
        // only main-frame errors switch screens.
        client(activity).onReceivedError(webView(activity), request(MainActivity.TARGET_URL + "/icon.png", false), error);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, errorScreen.getVisibility());

        client(activity).onReceivedError(webView(activity), request(MainActivity.TARGET_URL, true), error);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, errorScreen.getVisibility());

        // Loading a different URL first means the check after retry proves the retry loaded the
        // target again.
        webView(activity).loadUrl("about:blank");
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, errorScreen.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(MainActivity.TARGET_URL, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsOnlineAndWarnsOffline() {
        MainActivity activity = launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        SwipeRefreshLayout.OnRefreshListener listener =
                ReflectionHelpers.getField(swipe, "mListener");

        listener.onRefresh();
        // Online refresh clears the cache and reloads exactly once.
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        goOffline();
        swipe.setRefreshing(true);
        listener.onRefresh();
        // Offline, the reload count stays at 1, the spinner is stopped and the offline toast is
        // shown.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
        assertEquals(activity.getString(R.string.error_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksStayInsideOrOpenInAnotherApp() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = client(activity);
        // Drops intents queued during launch so only those from link handling are seen below.
        shadowOf(activity).clearNextStartedActivities();

        // False lets the WebView load the URL itself: the target's own paths and https on the
        // listed IP stay inside.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(MainActivity.TARGET_URL + "/oggi", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://203.0.113.10/radar", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Plain http to the site host or the IP is upgraded: the client returns true and loads the
        // https form itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://weather.site.example/oggi", true)));
        assertEquals("https://weather.site.example/oggi", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://203.0.113.10/radar", true)));
        assertEquals("https://203.0.113.10/radar", shadowOf(webView).getLastLoadedUrl());

        // Other schemes, another host, a host that only starts with the site name, and an IP that
        // only starts with the listed one all go out as ACTION_VIEW with the exact URL, so host
        // matching is exact, not by prefix.
        for (String url : new String[]{"tel:+390212345", "mailto:info@example.org", "https://other.example/x",
                "https://weather.site.example.other.example/x", "http://203.0.113.100/radar"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // From here startActivity fails when nothing resolves the intent, and the client then
        // returns false for both a tel link and an outside link.
        shadowOf(application).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, request("tel:+390212345", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/x", true)));
    }

    @Test
    public void downloadOpensInAnotherAppOrShowsToast() {
        MainActivity activity = launch();
        String url = MainActivity.TARGET_URL + "/report.pdf";
        // A download opens the URL as an ACTION_VIEW intent.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());

        // With no app to handle it, a toast starting with the shown text appears instead.
        shadowOf(application).checkActivities(true);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Apertura download: "));
    }

    @Test
    public void pageGeolocationIsAllowedOrAskedAndResolvedOnce() {
        List<String> decisions = new ArrayList<>();
        GeolocationPermissions.Callback recorder =
                (origin, allow, retain) -> decisions.add(origin + " " + allow + " " + retain);
        // Granted before launch, so the chrome client can answer prompts at once.
        shadowOf(application).grantPermissions(LOCATION);
        MainActivity granted = launch();
        shadowOf(webView(granted)).getWebChromeClient().onGeolocationPermissionsShowPrompt(MainActivity.TARGET_URL, recorder);
        shadowOf(webView(granted)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.other.example", recorder);
        // The target origin is allowed and any other denied; retain is false in both cases.
        assertEquals(List.of(MainActivity.TARGET_URL + " true false", "https://maps.other.example false false"), decisions);

        shadowOf(application).denyPermissions(LOCATION);
        MainActivity activity = launch();
        deliverLocationResult(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        decisions.clear();
        // Without the permission, the prompt for the target stays pending and the permission is
        // asked for again.
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(MainActivity.TARGET_URL, recorder);
        assertTrue(decisions.isEmpty());
        assertEquals(MainActivity.LOCATION_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting resolves the pending prompt with allow and reloads the page once.
        deliverLocationResult(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(MainActivity.TARGET_URL + " true false"), decisions);
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // A second grant adds no decision, because the pending callback was resolved once and
        // dropped.
        deliverLocationResult(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, decisions.size());

        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://203.0.113.10", recorder);
        // An empty result, as from a cancelled dialog, resolves the pending prompt with a denial.
        deliverLocationResult(activity);
        assertEquals("https://203.0.113.10 false false", decisions.get(1));
    }

    @Test
    public void backWalksWebHistoryThenFinishes() {
        MainActivity activity = launch();
        // Faked history: back calls goBack and the activity stays open.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        // Without history, back finishes the activity and goBack is not called again.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
