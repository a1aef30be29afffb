package com.welvovik.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;

public class MainActivity extends BridgeActivity {

    private WebView mWebView;
    private ImageView splashOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Install Splash Screen BEFORE super.onCreate
        SplashScreen.installSplashScreen(this);
        // initApp calls getBridge(), so it must run only after super.onCreate.
        super.onCreate(savedInstanceState);
        initApp();
    }

    private void initApp() {
        // Set status bar color
        getWindow().setStatusBarColor(Color.parseColor("#D32F2F"));
        getWindow().setNavigationBarColor(Color.parseColor("#D32F2F"));

        // Ensure status bar icons are light (white)
        WindowInsetsControllerCompat insetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);

        // Get the WebView immediately
        mWebView = getBridge().getWebView();

        // Set WebView background to match to prevent white flash
        mWebView.setBackgroundColor(Color.parseColor("#D32F2F"));

        // Add JavaScript interfaces
        mWebView.addJavascriptInterface(new StatusBarBridge(), "StatusBarNative");
        // These names are the global objects page scripts call.
        mWebView.addJavascriptInterface(new NativeBridge(), "NativeBridge");

        // Create a full-screen splash overlay as ImageView
        createSplashOverlay();

        // Set up WebView client to handle page load
        mWebView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Delay removing the overlay to ensure content is rendered
                view.postDelayed(() -> {
                    // onPageFinished fires on every page load. The end action nulls splashOverlay,
                    // so later loads skip the fade, as do runs where no overlay was built.
                    if (splashOverlay != null) {
                        splashOverlay.animate()
                            .alpha(0f)
                            .setDuration(300)  // 300ms fade out
                            .withEndAction(() -> {
                                ViewGroup parent = (ViewGroup) splashOverlay.getParent();
                                if (parent != null) {
                                    parent.removeView(splashOverlay);
                                }
                                splashOverlay = null;
                            })
                            .start();
                    }
                }, 500); // 500ms delay after page load
            }
        });
    }

    private void createSplashOverlay() {
        try {
            // Load the splash PNG from assets
            InputStream is = getAssets().open("launch_splash.png");
            Bitmap splashBitmap = BitmapFactory.decodeStream(is);
            is.close();

            // decodeStream returns null for an undecodable asset, and then no overlay is added.
            if (splashBitmap != null) {
                // Create ImageView to display the splash image
                splashOverlay = new ImageView(this);
                splashOverlay.setImageBitmap(splashBitmap);
                splashOverlay.setScaleType(ImageView.ScaleType.FIT_XY);  // Stretch to fill
                // A clickable overlay consumes touches, so the page underneath gets none while the
                // splash shows.
                splashOverlay.setClickable(true);  // Intercept all touches
                splashOverlay.setFocusable(true);

                // Add to the window's content view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                // addContentView stacks the overlay above the existing content, covering the
                // WebView until it is removed.
                addContentView(splashOverlay, params);
            }
        } catch (Exception e) {
            // If we can't create the overlay, continue without it
        }
    }

    // Bridge for setting status bar color from JavaScript
    public class StatusBarBridge {
        @JavascriptInterface
        public void setBackgroundColor(String color) {
            // JavascriptInterface calls arrive on a WebView background thread, so window changes
            // are posted to the UI thread.
            runOnUiThread(() -> {
                try {
                    // parseColor throws IllegalArgumentException on an unknown format. The status
                    // bar then keeps its current color.
                    getWindow().setStatusBarColor(Color.parseColor(color));
                } catch (Exception e) {
                    // Invalid color format
                }
            });
        }
    }

    // Bridge for native app functions
    public class NativeBridge {
        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> {
                finishAffinity();
                System.exit(0);
            });
        }
    }
}
