/*
 * Starts MainActivity under Robolectric and checks, through the Cordova view it lays out, both the
 * first page loaded and that the plugin manager maps the EmbeddedWebview service name to that
 * plugin class.
 */
package com.elvezo.app.app5a598b1837607f47aa6c4422;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.elvezo.plugin.EmbeddedWebview;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheStartPageAndRegistersThePlugin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // CordovaActivity gives its view the id 100.
        WebView cordovaView = activity.findViewById(100);

        assertEquals("file:///android_asset/www/index.html", shadowOf(cordovaView).getLastLoadedUrl());
        // PluginManager.getPlugin builds a plugin on first request, so this also checks that the
        // name resolves to this class.
        assertTrue(((CordovaWebViewEngine.EngineView) cordovaView).getCordovaWebView().getPluginManager()
                .getPlugin("EmbeddedWebview") instanceof EmbeddedWebview);
    }
}
