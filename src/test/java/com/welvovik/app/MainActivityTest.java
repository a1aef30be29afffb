/*
 * Robolectric tests that build MainActivity with a faked installed WebView package, then check
 * what it leaves on the window and on its bridge's WebView: red system bars and page background,
 * the start URL loaded, a WebViewClient and two script interfaces. Each test reaches the activity
 * through the shadow WebView, calling the client's page-finished callback or the script interface
 * objects directly, as page script would. All tests share the fields filled in start, which runs
 * before each one.
 */
package com.welvovik.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Packed ARGB ints, compared directly with the colours read back from the window and the
     * WebView.
     */
    private static final int RED = Color.parseColor("#D32F2F");
    private static final int BLUE = Color.parseColor("#1976D2");

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void start() {
        // The device's part: an installed WebView package, whose version Capacitor's bridge reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.0";
        // Set before buildActivity so the package is already present when setup creates the
        // bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume, so colours, overlay and first
        // load are in place before any assertion.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startColoursTheBarsLoadsTheStartUrlAndOffersBothInterfaces() {
        assertEquals(RED, activity.getWindow().getStatusBarColor());
        assertEquals(RED, activity.getWindow().getNavigationBarColor());
        assertEquals(RED, shadowWebView.getBackgroundColor());
        assertEquals(activity.getBridge().getAppUrl(), shadowWebView.getLastLoadedUrl());
        // A true result means the client takes over this outside address instead of letting the
        // WebView load it.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertTrue(shadowWebView.getJavascriptInterface("StatusBarNative") instanceof MainActivity.StatusBarBridge);
        assertTrue(shadowWebView.getJavascriptInterface("NativeBridge") instanceof MainActivity.NativeBridge);
    }

    @Test
    public void splashOverlayCoversTheWebViewUntilTheFirstPageHasLoaded() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the splash overlay being the last child added to the content view, so it sits
        // above the WebView.
        ImageView overlay = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertNotNull(((BitmapDrawable) overlay.getDrawable()).getBitmap());
        // A clickable view consumes touches, so taps stop at the overlay and never reach the page
        // beneath.
        assertTrue(overlay.isClickable());

        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageFinished(webView, activity.getBridge().getAppUrl());
        // Robolectric's main looper is paused, so work posted by onPageFinished runs only once the
        // clock is advanced past its delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(overlay.getParent());

        // A later page load finds no overlay and leaves the content as it is.
        int children = content.getChildCount();
        client.onPageFinished(webView, activity.getBridge().getAppUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void pageScriptSetsTheStatusBarColourAndAnUnknownColourKeepsIt() {
        MainActivity.StatusBarBridge statusBar =
                (MainActivity.StatusBarBridge) shadowWebView.getJavascriptInterface("StatusBarNative");
        statusBar.setBackgroundColor("#1976D2");
        assertEquals(BLUE, activity.getWindow().getStatusBarColor());
        // An unparsable colour neither throws nor resets, so the earlier blue stays.
        statusBar.setBackgroundColor("no colour");
        assertEquals(BLUE, activity.getWindow().getStatusBarColor());
    }

    @Test
    @SuppressWarnings("removal")
    public void pageScriptExitsTheAppWithStatusZero() {
        // A one-element array lets the anonymous manager record the exit status it sees.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Without this manager System.exit would end the test JVM; it allows every other
        // permission, records the exit status and throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException();
            }
        });
        try {
            ((MainActivity.NativeBridge) shadowWebView.getJavascriptInterface("NativeBridge")).exitApp();
        } catch (SecurityException exitKeptFromTheTestJvm) {
        } finally {
            // Restored in finally so later tests never run under the exit-blocking manager.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void rNumbersNameTheAppsResources() throws IllegalAccessException {
        Resources resources = activity.getResources();
        // Checks every nested R class and field, so each id must resolve back to the same resource
        // type and entry name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // R fields for styles turn dots into underscores, so they are turned back; for
                // example, field Theme_App must name entry Theme.App.
                assertEquals(type == R.style.class ? field.getName().replace('_', '.') : field.getName(),
                        resources.getResourceEntryName(id));
            }
        }
    }
}
