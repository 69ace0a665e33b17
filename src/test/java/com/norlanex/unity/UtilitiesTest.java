/*
 * Checks the utility statics in two classes, com.norlanex.unity.Utilities and
 * com.norlanex.alnorio.Utilities, and asserts that both give the same answers. Screen size and
 * density are set with Robolectric qualifiers, and the foreground state through the shadow
 * ActivityManager's process list. WebView history is set through ShadowWebView. Tests that use the
 * game's resources or its window start the launcher first through StartTest.
 */
package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.dralanix.uniwebview.UniWebViewUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

/** The utility statics that the game's scripts call. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Each test gets its own application, so qualifiers and process lists set here stay within
     * that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void isTabletDeviceOnlyOnAnXlargeScreen() {
        // setQualifiers changes the configuration for every later lookup in this test.
        RuntimeEnvironment.setQualifiers("normal");
        assertFalse(Utilities.isTabletDevice(app));
        assertFalse(com.norlanex.alnorio.Utilities.isTabletDevice(app));
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(Utilities.isTabletDevice(app));
        assertTrue(com.norlanex.alnorio.Utilities.isTabletDevice(app));
    }

    @Test
    public void isAppOnForegroundFollowsTheRunningProcesses() {
        // Robolectric's default process list counts the app as in front.
        assertTrue(Utilities.IsAppOnForeground(app));
        assertTrue(com.norlanex.alnorio.Utilities.IsAppOnForeground(app));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertFalse(Utilities.IsAppOnForeground(app));
        assertFalse(com.norlanex.alnorio.Utilities.IsAppOnForeground(app));
    }

    @Test
    public void getRIdFindsTheAppsResources() throws Exception {
        // The launch comes first because the getRId overload without a context is only called
        // after a launch.
        StartTest.startLauncher();
        int icon = Utilities.getRId("drawable", "app_icon");
        // The id is checked by mapping it back to its entry name rather than against a fixed
        // number.
        assertEquals("app_icon", app.getResources().getResourceEntryName(icon));
        assertEquals(icon, com.norlanex.alnorio.Utilities.getRId("drawable", "app_icon"));
        // An unknown name gives 0, the value Android's resource lookup uses for not found.
        assertEquals(0, Utilities.getRId(app, "drawable", "missing"));
        assertEquals(0, com.norlanex.alnorio.Utilities.getRId(app, "drawable", "missing"));
    }

    @Test
    public void webviewGoBackOnlyWithHistory() {
        WebView webView = new WebView(app);
        assertFalse(com.norlanex.alnorio.Utilities.WebviewGoBack(webView));
        // Two entries are needed: with one entry there is no earlier page to go back to.
        shadowOf(webView).pushEntryToHistory("https://example.org/a");
        shadowOf(webView).pushEntryToHistory("https://example.org/b");
        assertTrue(com.norlanex.alnorio.Utilities.WebviewGoBack(webView));
        // The count is one after both calls, so the call on an empty history made no goBack call.
        assertEquals(1, ((ShadowWebView) shadowOf(webView)).getGoBackInvocations());
    }

    @Test
    public void scaleAndSideBlankFitTheGameToTheScreen() throws Exception {
        // mdpi makes one dp one pixel, so the window is 960 by 480. The numbers fit a 480 by 320
        // area scaled to the height: 480 / 320 = 1.5, the game is 720 wide, and (960 - 720) / 2 =
        // 120 is left on each side.
        RuntimeEnvironment.setQualifiers("w960dp-h480dp-land-mdpi");
        Activity wide = StartTest.startLauncher();
        assertEquals(1.5f, UniWebViewUtility.getScaleForGame(wide.getWindow(), wide), 0.001f);
        assertEquals(120f, UniWebViewUtility.getSideBlank(wide.getWindow(), wide), 0.001f);

        RuntimeEnvironment.setQualifiers("w800dp-h600dp-land-mdpi");
        // A new launch picks up the new qualifiers. At 800 by 600 the width limits: 800 / 480
        // gives a game about 533 high, which fits within 600, so no side is left blank.
        Activity narrow = StartTest.startLauncher();
        assertEquals(800f / 480f, UniWebViewUtility.getScaleForGame(narrow.getWindow(), narrow), 0.001f);
        assertEquals(0f, UniWebViewUtility.getSideBlank(narrow.getWindow(), narrow), 0.001f);
    }
}
