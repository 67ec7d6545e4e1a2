/*
 * Shows one weather site full screen in a web view, with a splash layout until the first page
 * finishes and an error layout with a retry button when the main frame fails. onCreate finds the
 * views, then configures the web view, swipe-to-refresh and the location permission request, and
 * finally loads TARGET_URL. The web view client keeps only URLs accepted by isTrustedHost inside
 * the view and hands every other link to an external activity. Page location prompts are answered
 * at once when permission is held, or parked in geolocationCallback and geolocationOrigin until
 * onRequestPermissionsResult delivers the user's answer.
 */
package it.daltetix.meteotrend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutSplash;
    private LinearLayout layoutError;
    private ImageView imgRosaDeiVenti;
    private Button btnRetry;

    // Geolocalização para a API do WebView
    private GeolocationPermissions.Callback geolocationCallback;
    /**
     * Set together with geolocationCallback when a page prompt arrives without permission, and
     * cleared together after the result, so a non-null callback means a prompt is still waiting
     * for an answer.
     */
    private String geolocationOrigin;
    /**
     * The startup request and the page-triggered request share this code, so
     * onRequestPermissionsResult cannot tell them apart; it answers whichever callback is pending.
     */
    static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // URL de destino final do app
    public static final String TARGET_URL = "https://weather.site.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initViews must run first because setupWebView, setupSwipeRefresh and the retry listener
        // all dereference the fields it assigns.
        initViews();
        setupWebView();
        setupSwipeRefresh();

        // Check & request location permissions at startup
        checkAndRequestLocationPermissions();

        // Mostra o Splash enquanto a página carrega
        if (layoutSplash != null) {
            layoutSplash.setVisibility(View.VISIBLE);
        }

        // Carrega a página alvo
        loadTargetUrl();
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        layoutSplash = findViewById(R.id.layoutSplash);
        layoutError = findViewById(R.id.layoutError);
        imgRosaDeiVenti = findViewById(R.id.imgRosaDeiVenti);
        btnRetry = findViewById(R.id.btnRetry);

        // Listener do botão de Erro
        btnRetry.setOnClickListener(v -> {
            // Retry restores the splash and reloads; onPageFinished or onReceivedError will hide
            // the splash again when this load ends.
            layoutError.setVisibility(View.GONE);
            if (layoutSplash != null) layoutSplash.setVisibility(View.VISIBLE);
            loadTargetUrl();
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100); // Forçar o padrão web

        // Cache padrão do Android
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // User Agent Customizado
        String originalUserAgent = settings.getUserAgentString();
        // Appends a tag to the platform's default agent instead of replacing it, so the site can
        // recognise the app while the usual browser identification stays in the string.
        settings.setUserAgentString(originalUserAgent + " MeteoTrendApp/1.0 (Android; Mobile)");

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Habilitar os cookies, incluindo os de terceiros
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookie acceptance is set per web view, so it takes this instance;
        // setAcceptCookie applies to the whole app.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setAcceptCookie(true);

        // Downloads são abertos num app externo
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Download URLs go to whatever activity handles ACTION_VIEW; if none exists,
            // startActivity throws and the exception message is shown in a toast.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(this, "Apertura download: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Both checks must pass: the host comparison is exact, while the startsWith tests
                // check scheme and prefix. A URL whose string starts with TARGET_URL but whose
                // host only begins with the target host therefore fails here and leaves the app.
                boolean trusted = isTrustedHost(request.getUrl());

                // Se a url for externa ao domínio, abrir no Browser nativo (incluindo tel e mailto)
                if (trusted && (url.startsWith(TARGET_URL) ||
                    url.startsWith("https://203.0.113.10"))) {
                    // Returning false lets the web view load the URL itself.
                    return false; // A WebView carrega internamente
                } else if (trusted && (url.startsWith("http://weather.site.example") ||
                           url.startsWith("http://203.0.113.10"))) {
                    // A WebView carrega internamente via HTTPS
                    view.loadUrl("https://" + url.substring("http://".length()));
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                    // tel:, mailto: and the final catch-all branch behave the same way: open
                    // externally with ACTION_VIEW and return true. If no activity accepts the
                    // intent, they return false, so the web view attempts the URL itself.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the refresh spinner after both the initial load and pull-to-refresh
                // reloads; the splash is hidden only when it is still visible.
                swipeRefreshLayout.setRefreshing(false);

                // Esconde o Splash
                if (layoutSplash != null && layoutSplash.getVisibility() == View.VISIBLE) {
                    layoutSplash.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Acionar a tela de erro local customizada e esconder o Splash
                if (request.isForMainFrame()) {
                    // Only main-frame failures switch to the error layout; a failed image or
                    // script inside the page is ignored, so a partly loaded page stays on screen.
                    swipeRefreshLayout.setRefreshing(false);
                    if (layoutSplash != null) layoutSplash.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                }
            }
        });

        // Cliente para suportar a geolocalização da WebView
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Solicita permission no Android Sys ao Browser Web
                if (!isTrustedHost(Uri.parse(origin))) {
                    callback.invoke(origin, false, false); // Other origins never get the location
                } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false); // Permitir automaticamente
                } else {
                    // Without permission, the prompt is held and answered later in
                    // onRequestPermissionsResult with the user's choice.
                    geolocationOrigin = origin;
                    geolocationCallback = callback;
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        // Cores do Indicador do SwipeRefresh (Cyan e Azul)
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.accent_cyan),
                ContextCompat.getColor(this, R.color.accent_blue)
        );
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(this, R.color.primary_card)
        );

        // A refresh proceeds only when a network is reported; clearCache(true) also deletes the
        // disk cache, so the reload cannot be served from stale files. When offline, no page load
        // will end the spinner, so it is stopped here.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isNetworkAvailable()) {
                // Limpar cache local da WebView antes de recarregar
                webView.clearCache(true);
                webView.reload();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(this, R.string.error_offline, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Online loads use normal cache rules. Offline loads switch to LOAD_CACHE_ELSE_NETWORK so a
     * cached copy is shown even if it has expired. The chosen mode stays on the settings until the
     * next call here, because swipe refresh only reloads and does not reset it.
     */
    private void loadTargetUrl() {
        if (isNetworkAvailable()) {
            // Configura carregamento em caso normal de cache
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.loadUrl(TARGET_URL);
        } else {
            // Offline: usa o cache mesmo expirado
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.loadUrl(TARGET_URL);
        }
    }

    // Only the site's own hosts are trusted; a host that merely begins with one of them is not.
    private static boolean isTrustedHost(Uri uri) {
        // getHost() is null for tel: and mailto: URIs, and equals(null) returns false, so such
        // URIs are never accepted.
        return Uri.parse(TARGET_URL).getHost().equals(uri.getHost()) || "203.0.113.10".equals(uri.getHost());
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as available. A missing connectivity
            // service or no active network counts as offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    private void checkAndRequestLocationPermissions() {
        // At startup no page callback is stored, so a result from this request can only lead to a
        // reload when it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 
                LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only the first entry, fine location, decides the answer; granting only coarse
            // location counts as denied. An empty result array, as when the request is
            // interrupted, also counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, granted, false);
                // Clearing both fields marks that no prompt is pending, so a later result is not
                // delivered to an already answered callback.
                geolocationCallback = null;
                geolocationOrigin = null;
            }
            if (granted) {
                // Reloads so the page can ask for location again now that the permission is held.
                webView.reload();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Controle de navegação - se web history for back-ável que utilize, senão fecha a Activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
