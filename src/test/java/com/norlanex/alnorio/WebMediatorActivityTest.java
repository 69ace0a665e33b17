/*
 * Runs WebMediatorActivity under Robolectric and checks two jobs the game calls on it. Google
 * Analytics scene hits, read back from the log, must stop being recorded once dry run is on.
 * ClearWebCache must clear a WebView cache including its disk files, which a shadow WebView
 * records.
 */
package com.norlanex.alnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.norlanex.unity.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** WebMediatorActivity's own jobs, started by name as the game starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebMediatorActivityTest.CacheClearingWebView.class)
public class WebMediatorActivityTest {

    /** Robolectric's WebView, also telling whether any WebView's cache was cleared with its disk files. */
    @Implements(WebView.class)
    public static class CacheClearingWebView extends ShadowWebView {
        /**
         * Static, so it gathers calls from every WebView in the run and must be reset before each
         * check.
         */
        static boolean diskCacheCleared;

        @Implementation
        @Override
        protected void clearCache(boolean includeDiskFiles) {
            super.clearCache(includeDiskFiles);
            // The OR keeps it true once any call asked for disk files, even if a later call passes
            // false.
            diskCacheCleared |= includeDiskFiles;
        }
    }

    private static WebMediatorActivity start() throws Exception {
        return (WebMediatorActivity) StartTest.start("com.norlanex.alnorio.WebMediatorActivity", new Intent()).get();
    }

    @Test
    public void analyticsSendsSceneHitsUntilDryRun() throws Exception {
        WebMediatorActivity activity = start();
        activity.InitGoogleAnalytics("UA-1234-5", "1.2.0");
        activity.SendSceneNameToGoogleAnalytics("Title");
        activity.SendSceneNameToGoogleAnalytics("Shop");
        // The hit sent after dry run is on must not appear, so only the Title and Shop hits are
        // expected.
        activity.SetDryRunToGoogleAnalytics(true);
        activity.SendSceneNameToGoogleAnalytics("Battle");

        List<String> hits = StartTest.logged("GAV3");
        assertEquals(2, hits.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(hits.get(i), hits.get(i).contains("&tid=UA-1234-5") && hits.get(i).contains("&av=1.2.0")
                    && hits.get(i).contains("&t=appview"));
        }
        assertTrue(hits.get(0).contains("&cd=Title"));
        assertTrue(hits.get(1).contains("&cd=Shop"));
    }

    @Test
    public void clearWebCacheClearsTheDiskCache() throws Exception {
        // Reset here because the static flag may hold a value from an earlier test.
        CacheClearingWebView.diskCacheCleared = false;
        start().ClearWebCache();
        // Runs any work the call posted to the main looper before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CacheClearingWebView.diskCacheCleared);
    }
}
