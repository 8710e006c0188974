/*
 * Starts the app as Android does, under Robolectric: MainActivity is built from the launcher intent
 * and taken to resumed, the page loads through the stand-in WebView engine, and what the bridge
 * loaded and registered is printed. With -Dshare=FILE the file is then shared as an image, the way
 * another app sends it, and the start of the JavaScript handed to the page is printed.
 */
package id.welnorex.via;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import id.welnorex.via.stubs.SystemWebView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView wv = activity.getBridge().getWebView();
        String page = SystemWebView.load(wv);
        System.out.println("Loaded: " + shadowOf(wv).getLastLoadedUrl()
            + " (assets/public/index.html through Capacitor's local server, " + page.length() + " chars)");
        Matcher m = Pattern.compile("\\{\"name\":\"(\\w+)\",\"methods\"").matcher(page);
        StringBuilder plugins = new StringBuilder();
        while (m.find()) plugins.append(' ').append(m.group(1));
        System.out.println("Plugins:" + plugins);
        String share = System.getProperty("share");
        if (share == null || share.isEmpty()) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        activity.onNewIntent(send);
        String js = null;
        for (int i = 0; i < 200 && (js == null || !js.startsWith("window.handleSharedImage")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(wv).getLastEvaluatedJavascript();
        }
        System.out.println("Shared image: " + (js == null ? "none" : js.substring(0, Math.min(120, js.length())) + "..."));
    }
}
