/*
 * Hosts the Capacitor bridge, registers two plugins and customises the WebView. An image shared
 * through a SEND intent, at launch or through onNewIntent, is shrunk to a JPEG data URL on a
 * background thread. It goes to window.handleSharedImage only once both an image is pending and
 * onPageFinished has set pageLoaded. WebView mic and camera requests from localhost origins are
 * mapped to Android runtime permissions, and one request at a time waits in pendingMediaRequest
 * until onRequestPermissionsResult answers it. onPause refreshes the home-screen widgets.
 */
package id.welnorex.via;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    // Gambar yang dibagikan ke app (SEND intent) disimpan sampai halaman selesai
    // dimuat, lalu dikirim ke JS lewat evaluateJavascript.
    private String pendingShareDataUrl = null;
    /**
     * Set only in onPageFinished and never reset, so shares after the first finished load are
     * delivered at once.
     */
    private boolean pageLoaded = false;
    /**
     * Lets onRequestPermissionsResult tell this result apart from other permission requests.
     */
    private static final int MEDIA_PERMISSION_REQUEST = 4107;
    /**
     * Holds at most one waiting request; a newer one denies the older.
     */
    private PermissionRequest pendingMediaRequest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(LoopviaBiometricPlugin.class);
        registerPlugin(LoopHapticsPlugin.class);
        // Izinkan Chrome DevTools (chrome://inspect) menyambung ke WebView HANYA
        // di build debug.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // The bridge exists after this call, so getBridge() below can be used.
        super.onCreate(savedInstanceState);
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.setVerticalScrollBarEnabled(false);
                wv.setHorizontalScrollBarEnabled(false);
                wv.setScrollbarFadingEnabled(true);
                // Subclassing BridgeWebViewClient and calling super keeps Capacitor's own page
                // handling.
                wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        pageLoaded = true;
                        deliverPendingShare();
                    }
                });
                // Izin mic/kamera WebView diteruskan ke izin runtime Android.
                wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                    @Override
                    public void onPermissionRequest(PermissionRequest request) {
                        handleMediaPermissionRequest(request);
                    }

                    @Override
                    public void onPermissionRequestCanceled(PermissionRequest request) {
                        // Clears the field only when it holds this same request, so a newer
                        // waiting request is kept.
                        if (pendingMediaRequest == request) {
                            pendingMediaRequest = null;
                        }
                        super.onPermissionRequestCanceled(request);
                    }
                });
            }
        } catch (Exception ignored) {}
        // Covers the intent that launched the activity; onNewIntent handles shares arriving while
        // it already runs.
        handleShareIntent(getIntent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Perbarui widget home-screen ke data terkini.
        LoopviaWidgetProvider.updateAll(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleShareIntent(intent);
    }

    // Gambar dari SEND intent dikompres di thread latar, lalu dikirim ke JS.
    private void handleShareIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String type = intent.getType();
        // Only image MIME types go on; a "text/plain" share, for example, is ignored.
        if (type == null || !type.startsWith("image/")) return;
        Uri stream;
        // API 33 added the typed getParcelableExtra; older levels use the deprecated untyped form.
        if (Build.VERSION.SDK_INT >= 33) {
            stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            @SuppressWarnings("deprecation")
            Uri legacyStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            stream = legacyStream;
        }
        if (stream == null) return;
        final Uri shareUri = stream;
        // Decoding runs off the UI thread, and delivery returns to the UI thread, where WebView
        // calls must run.
        new Thread(() -> {
            String dataUrl = compressSharedImage(shareUri);
            // A failed decode drops the share without informing JS.
            if (dataUrl == null) return;
            pendingShareDataUrl = dataUrl;
            runOnUiThread(this::deliverPendingShare);
        }).start();
    }

    // Decode dengan sampling, putar sesuai EXIF, skala ke sisi terpanjang
    // maks 1800 px, lalu JPEG (kualitas 88) sebagai data URL base64.
    private String compressSharedImage(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream ins = getContentResolver().openInputStream(uri)) {
                if (ins == null) return null;
                BitmapFactory.decodeStream(ins, null, bounds);
            }
            // The bounds pass reads only the size; content that cannot be decoded leaves width or
            // height at 0 or below.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            final int MAX_DIM = 1800;
            int sample = 1;
            while (longest / (sample * 2) >= MAX_DIM) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap full;
            // The stream is reopened because the bounds pass consumed the first one.
            try (InputStream ins = getContentResolver().openInputStream(uri)) {
                if (ins == null) return null;
                full = BitmapFactory.decodeStream(ins, null, opts);
            }
            if (full == null) return null;

            int degrees = 0;
            // A third stream reads EXIF. Other orientation values, mirrored ones included, and any
            // error leave 0 degrees.
            try (InputStream exifIn = getContentResolver().openInputStream(uri)) {
                if (exifIn != null) {
                    ExifInterface exif = new ExifInterface(exifIn);
                    int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (o == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
                    else if (o == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
                    else if (o == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
                }
            } catch (Exception ignored) {}

            // Measured on the sampled bitmap and capped at 1, so it never enlarges. In the 2000 px
            // example the scale is 1800/2000 = 0.9.
            float scale = Math.min(1f, (float) MAX_DIM / Math.max(full.getWidth(), full.getHeight()));
            Matrix mat = new Matrix();
            if (degrees != 0) mat.postRotate(degrees);
            if (scale < 1f) mat.postScale(scale, scale);
            // A new bitmap is made only when rotation or scaling applies; otherwise the decoded
            // one is compressed directly.
            Bitmap out = (degrees != 0 || scale < 1f)
                ? Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), mat, true)
                : full;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.JPEG, 88, baos);
            // out may be the same object as full, so it is recycled only when distinct, and full
            // exactly once.
            if (out != full) out.recycle();
            full.recycle();
            // NO_WRAP keeps the base64 on one line, so it fits inside the single-quoted JS string
            // built in deliverPendingShare.
            return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Kirim gambar yang tertunda ke window.handleSharedImage bila halaman sudah dimuat. */
    private void deliverPendingShare() {
        // Called both from onPageFinished and after compression, so whichever finishes last does
        // the delivery.
        if (pendingShareDataUrl == null || !pageLoaded) return;
        try {
            WebView wv = getBridge().getWebView();
            if (wv == null) return;
            // The && guard makes the script a no-op when the page defines no handler.
            String js = "window.handleSharedImage && "
                + "window.handleSharedImage('" + pendingShareDataUrl + "')";
            pendingShareDataUrl = null; // klaim segera sebelum dispatch agar tak dobel
            wv.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    // Hanya halaman app sendiri (host localhost) yang boleh meminta mic/kamera.
    private boolean isAppOrigin(Uri origin) {
        if (origin == null) return false;
        String scheme = origin.getScheme();
        String host = origin.getHost();
        return host != null && "localhost".equals(host)
            && ("https".equals(scheme) || "http".equals(scheme) || "capacitor".equals(scheme));
    }

    /**
     * Audio needs two Android permissions and video one; other resource types add nothing.
     */
    private List<String> androidPermissionsFor(String[] resources) {
        List<String> permissions = new ArrayList<>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }
        return permissions;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Grants only the resources whose permissions are all held now. For example, with mic allowed
     * and camera refused, only audio is granted; with none held, the request is denied.
     */
    private void grantGrantedResources(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                && hasPermission(Manifest.permission.RECORD_AUDIO)
                && hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                && hasPermission(Manifest.permission.CAMERA)) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    private void handleMediaPermissionRequest(PermissionRequest request) {
        // A foreign origin is denied before any system prompt appears.
        if (!isAppOrigin(request.getOrigin())) {
            request.deny();
            return;
        }
        List<String> needed = androidPermissionsFor(request.getResources());
        // A request for neither audio nor video is denied outright.
        if (needed.isEmpty()) {
            request.deny();
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            // The contains check drops duplicates, e.g. when the same resource appears twice.
            if (!hasPermission(permission) && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        // With everything already held, the request is granted without prompting.
        if (missing.isEmpty()) {
            grantGrantedResources(request);
            return;
        }
        // The older waiting request is denied so it is not left unanswered when replaced.
        if (pendingMediaRequest != null) {
            pendingMediaRequest.deny();
        }
        pendingMediaRequest = request;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), MEDIA_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes, or a request already cancelled, stop after super.
        if (requestCode != MEDIA_PERMISSION_REQUEST || pendingMediaRequest == null) return;
        PermissionRequest request = pendingMediaRequest;
        // The field is cleared before answering, so a later result cannot answer the same request
        // twice.
        pendingMediaRequest = null;
        // Decides from the permissions actually held now, not from grantResults.
        grantGrantedResources(request);
    }
}
