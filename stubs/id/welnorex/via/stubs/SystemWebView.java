/*
 * Stand-in for the system WebView engine, which Robolectric lacks. It is a pair of Robolectric
 * shadows registered in robolectric.properties: the WebView reports an installed engine package,
 * ServiceWorkerController hands back a controller that only keeps the client Capacitor gives
 * it. A view's haptic pulse, which the device's vibrator would play, is kept in Haptics.last. load plays the engine's page load: it asks the WebViewClient for the last loaded URL, as the
 * engine does, and calls onPageFinished. Capacitor's own bridge, local server and plugin calls run for real on top of it.
 */
package id.welnorex.via.stubs;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.os.SystemVibrator;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "140.0.0.0";
        return info;
    }

    /** Fetches the last loaded URL through the WebViewClient, finishes the load and returns the page. */
    public static String load(WebView wv) throws Exception {
        String url = org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl();
        // An engine asks for "/" where the URL has no path.
        Uri uri = Uri.parse(url).getPath().isEmpty() ? Uri.parse(url + "/") : Uri.parse(url);
        WebResourceResponse response = wv.getWebViewClient().shouldInterceptRequest(wv, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        String page;
        try (InputStream in = response.getData()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        wv.getWebViewClient().onPageFinished(wv, url);
        return page;
    }

    @Implements(SystemVibrator.class)
    public static class Haptics extends ShadowSystemVibrator {
        public static int last = -1;

        @Implementation
        protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
            last = constant;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Controller {
        static ServiceWorkerClient client;

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient c) {
                    client = c;
                }
            };
        }
    }
}
