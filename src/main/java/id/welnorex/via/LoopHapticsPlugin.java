/*
 * Maps a named feedback kind from the web layer to an Android haptic constant and plays it on the
 * bridge WebView. feedback reads "kind", moves to the UI thread, asks constantFor for the constant
 * and, for "alert", schedules a second pulse 220 ms later. Every path resolves the call, and no
 * path rejects it.
 */
package id.welnorex.via;

import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Haptik lewat {@code View.performHapticFeedback()} pada WebView bridge.
 * Tiap jenis ("tap", "select", "long", "success", "error", "alert") dipetakan
 * ke satu HAPTIC_FEEDBACK_CONSTANT.
 */
@CapacitorPlugin(name = "LoopHaptics")
public class LoopHapticsPlugin extends Plugin {

    /**
     * A null or unknown kind falls to KEYBOARD_TAP. "alert" returns the same constant as "long";
     * what sets it apart is the delayed follow-up pulse in feedback.
     */
    private int constantFor(String kind) {
        if (kind == null) kind = "tap";
        switch (kind) {
            case "long":    return HapticFeedbackConstants.LONG_PRESS;
            case "alert":   return HapticFeedbackConstants.LONG_PRESS;
            case "error":   // REJECT butuh API 30; di bawahnya pakai LONG_PRESS.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? HapticFeedbackConstants.REJECT
                    : HapticFeedbackConstants.LONG_PRESS;
            case "success": // CONFIRM butuh API 30; di bawahnya pakai VIRTUAL_KEY.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? HapticFeedbackConstants.CONFIRM
                    : HapticFeedbackConstants.VIRTUAL_KEY;
            case "select":  return HapticFeedbackConstants.CLOCK_TICK;
            case "tap":
            default:        return HapticFeedbackConstants.KEYBOARD_TAP;
        }
    }

    @PluginMethod
    public void feedback(PluginCall call) {
        // With no "kind" key this gives "tap", and any unrecognised string still reaches
        // constantFor's default.
        String kind = call.getString("kind", "tap");
        // Haptik dikirim di UI thread; call di-resolve setelahnya.
        if (getActivity() == null) {
            // With no activity there is no UI thread to post to, so the call resolves without any
            // feedback.
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                View wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) {
                    // performHapticFeedback does nothing on a view whose haptic feedback is
                    // disabled, so this is switched on first.
                    wv.setHapticFeedbackEnabled(true);
                    // flags=0: ikuti pengaturan haptik sistem.
                    wv.performHapticFeedback(constantFor(kind), 0);
                    // "alert" = LONG_PRESS lalu pola "success" 220 ms kemudian.
                    if ("alert".equals(kind)) {
                        wv.postDelayed(() -> {
                            // This runs later, outside the outer try, so it catches its own
                            // exceptions. constantFor("success") gives CONFIRM on API 30 and up,
                            // VIRTUAL_KEY below.
                            try { wv.performHapticFeedback(constantFor("success"), 0); } catch (Exception ignored) {}
                        }, 220);
                    }
                }
            } catch (Exception ignored) {
                // Silent fail — tidak semua perangkat/WebView mendukung.
            }
            // Resolves right after the first pulse, before the delayed "alert" pulse fires, and
            // also when the WebView was null or threw.
            call.resolve();
        });
    }
}
