/*
 * Runs MainActivity under Robolectric on top of the WebView engine from SystemWebView and checks
 * the page load, the LoopHaptics and LoopviaBiometric plugins, shared images and the page's camera
 * and microphone requests. Plugin calls are posted to the "androidBridge" JavaScript interface as
 * the page's bridge messages, and replies are read back from the last script the WebView
 * evaluated, matched by callback id. Replies arrive through the main looper, so waitForJs idles it
 * and polls for about five seconds before giving up with null.
 */
package id.welnorex.via;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import id.welnorex.via.stubs.SystemWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume; intent may be null for a plain
     * start.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Sends a plugin call as the page's bridge script does and returns its callback id. */
    private static String post(MainActivity a, String plugin, String method, String options) throws Exception {
        Object bridge = shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // nanoTime keeps ids distinct, so a reply is matched to this call and not to an earlier
        // one.
        String id = "c" + System.nanoTime();
        // options is pasted in unquoted and must already be JSON text such as "{}".
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"type\":\"message\",\"callbackId\":\"" + id
            + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /**
     * Returns the reply script, or null when none arrives in time.
     */
    private static String call(MainActivity a, String plugin, String method, String options) throws Exception {
        return waitForJs(a.getBridge().getWebView(), post(a, plugin, method, options));
    }

    private static String waitForJs(WebView wv, String part) throws Exception {
        // 200 rounds of 25 ms give about five seconds. Only the most recent script is checked, so
        // a later evaluation hides an earlier match.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) return js;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void startLoadsBundledPageWithBothPlugins() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        WebView wv = a.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(wv).getLastLoadedUrl());
        // load serves the bundled page and finishes the load, which the shared-image tests depend
        // on.
        assertTrue(SystemWebView.load(wv).contains("window.handleSharedImage"));
        assertNotNull(a.getBridge().getPlugin("LoopHaptics"));
        assertNotNull(a.getBridge().getPlugin("LoopviaBiometric"));
        assertFalse(wv.isVerticalScrollBarEnabled());
        assertFalse(wv.isHorizontalScrollBarEnabled());
    }

    @Test
    public void hapticsMapKindsAndAlertPulsesTwice() throws Exception {
        MainActivity a = start(null);
        WebView wv = a.getBridge().getWebView();
        assertTrue(call(a, "LoopHaptics", "feedback", "{\"kind\":\"select\"}").contains("\"success\":true"));
        // Haptics.last holds the constant of the last pulse the vibrator shadow received.
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, SystemWebView.Haptics.last);
        // An unknown kind falls back to KEYBOARD_TAP.
        call(a, "LoopHaptics", "feedback", "{\"kind\":\"nope\"}");
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, SystemWebView.Haptics.last);
        call(a, "LoopHaptics", "feedback", "{\"kind\":\"alert\"}");
        assertEquals(HapticFeedbackConstants.LONG_PRESS, SystemWebView.Haptics.last);
        // An alert plays LONG_PRESS at once; advancing the main looper 220 ms runs the delayed
        // CONFIRM pulse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(220));
        assertEquals(HapticFeedbackConstants.CONFIRM, SystemWebView.Haptics.last);
    }

    @Test
    public void biometricAvailabilityFollowsTheDevice() throws Exception {
        MainActivity a = start(null);
        // Toggling the shadow of the framework BiometricManager changes what the plugin's
        // availability check sees.
        ShadowBiometricManager bm = Shadow.extract(a.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        assertTrue(call(a, "LoopviaBiometric", "isAvailable", "{}").contains("\"available\":false"));
        // A rejected call reaches the page with "success":false.
        assertTrue(call(a, "LoopviaBiometric", "authenticate", "{}").contains("\"success\":false"));
        bm.setCanAuthenticate(true);
        assertTrue(call(a, "LoopviaBiometric", "isAvailable", "{}").contains("\"available\":true"));
        assertTrue(prompted(a, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).contains("\"success\":true"));
        assertTrue(prompted(a, ShadowBiometricPrompt::cancelCurrentSession).contains("\"success\":false"));
    }

    /** Asks for a check, lets the shown prompt answer, and returns what the page receives. */
    private static String prompted(MainActivity a, Runnable answer) throws Exception {
        // Clearing the earlier prompt makes the wait loop below see only the prompt built for this
        // request.
        ShadowBiometricPrompt.reset();
        String id = post(a, "LoopviaBiometric", "authenticate", "{}");
        // The plugin builds the prompt on the UI thread, so the main looper is idled until one
        // appears. answer runs even if none did.
        for (int i = 0; i < 200 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        answer.run();
        return waitForJs(a.getBridge().getWebView(), id);
    }

    private static Uri jpeg(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank bitmap of w by h pixels, saved as JPEG at quality 90 in the cache directory.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    private static Bitmap decode(String js) {
        // The Base64 data lies between "base64," (7 characters) and the last single quote of the
        // script.
        byte[] bytes = Base64.decode(js.substring(js.indexOf("base64,") + 7, js.lastIndexOf('\'')), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Intent share(String type, Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedImageReachesPageAfterLoadShrunk() throws Exception {
        MainActivity a = start(share("image/jpeg", jpeg("big.jpg", 2400, 1200)));
        WebView wv = a.getBridge().getWebView();
        // Before the page has finished loading, no shared image is handed over; this wait runs its
        // full five seconds.
        assertNull(waitForJs(wv, "handleSharedImage"));
        SystemWebView.load(wv);
        Bitmap out = decode(waitForJs(wv, "handleSharedImage"));
        // 2400×1200 arrives as 1800×900, keeping the 2:1 ratio.
        assertEquals(1800, out.getWidth());
        assertEquals(900, out.getHeight());

        // Evaluating an empty script replaces the earlier handleSharedImage call, so the next wait
        // cannot match it.
        wv.evaluateJavascript("", null);
        // A text/plain share is ignored though the file is a JPEG, and a missing PNG produces
        // nothing.
        a.onNewIntent(share("text/plain", jpeg("t.jpg", 10, 10)));
        a.onNewIntent(share("image/png", Uri.fromFile(new File("/nonexistent.png"))));
        assertNull(waitForJs(wv, "handleSharedImage"));
        // With EXIF rotation of 90°, the 30×20 image arrives as 20×30; it is small enough to keep
        // its size.
        Uri turned = jpeg("turned.jpg", 30, 20);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        a.onNewIntent(share("image/jpeg", turned));
        Bitmap small = decode(waitForJs(wv, "handleSharedImage"));
        assertEquals(20, small.getWidth());
        assertEquals(30, small.getHeight());
    }

    /**
     * Records what the chrome client does with a request: granted stays null until grant, denied
     * turns true on deny.
     */
    static class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /** Hands a page request to the chrome client once the system has no permission dialog open. */
    private static void ask(MainActivity a, PermissionRequest request) {
        // Clearing the activity's pending-request flag lets the next permission request go out as
        // if the previous dialog had closed.
        ReflectionHelpers.setField(android.app.Activity.class, a, "mHasCurrentPermissionsRequest", false);
        shadowOf(a.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
    }

    @Test
    public void mediaPermissionsMapToRuntimePermissions() {
        MainActivity a = start(null);
        Request foreign = new Request("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Requests from an origin other than the local server are denied outright.
        ask(a, foreign);
        assertTrue(foreign.denied);

        Request first = new Request("https://localhost/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ask(a, first);
        Request both = new Request("https://localhost/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A second request while the first waits for the system dialog denies the first. Audio
        // asks for RECORD_AUDIO and MODIFY_AUDIO_SETTINGS, and video asks for CAMERA, in that
        // order.
        ask(a, both);
        assertTrue(first.denied);
        List<String> asked = new ArrayList<>(List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA), asked);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // Results {0, 0, -1} grant both audio permissions and refuse CAMERA, so only the audio
        // resource is granted and the request is not denied.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked.toArray(new String[0]), new int[] {0, 0, -1});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
        assertFalse(both.denied);

        Request audio = new Request("https://localhost/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio permissions are held now, so this request is granted without a new dialog.
        ask(a, audio);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);

        Request cancelled = new Request("https://localhost/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ask(a, cancelled);
        // Once cancelled, a later permission result neither grants nor denies the request.
        shadowOf(a.getBridge().getWebView()).getWebChromeClient().onPermissionRequestCanceled(cancelled);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertNull(cancelled.granted);
        assertFalse(cancelled.denied);
    }
}
