package id.welnorex.via;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import id.welnorex.via.stubs.SystemWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsBundledPageWithBothPlugins() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView wv = a.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(wv).getLastLoadedUrl());
        assertTrue(SystemWebView.load(wv).contains("window.handleSharedImage"));
        assertNotNull(a.getBridge().getPlugin("LoopHaptics"));
        assertNotNull(a.getBridge().getPlugin("LoopviaBiometric"));
        assertFalse(wv.isVerticalScrollBarEnabled());
    }
}
