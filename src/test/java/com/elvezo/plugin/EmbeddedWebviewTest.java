/*
 * Drives the EmbeddedWebview plugin end to end. Each test starts MainActivity, takes the Cordova
 * view's parent layout and CordovaWebView, sends actions through PluginManager.exec with JSON
 * argument strings, and reads any reply back off the native-to-JS queue. The overlay a create call
 * adds is found as the root's last child, with its WebView at index 0 and a spinner at index 1.
 * Calls made from a separate thread, followed by idling the main looper, check work the plugin
 * posts to the UI thread. Robolectric shadows supply key events, history entries and activity
 * results.
 */
package com.elvezo.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elvezo.app.app5a598b1837607f47aa6c4422.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job of the plugin through MainActivity and Cordova's PluginManager, as cordova.js calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebviewTest {

    private MainActivity activity;
    private ViewGroup root;
    private CordovaWebView cordovaWebView;
    private NativeToJsMessageQueue toPage;
    /**
     * The one intent every fake file input returns from createIntent, so pick can answer exactly
     * the activity start that the input caused.
     */
    private final Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        View cordovaView = activity.findViewById(100);
        // The overlay is added beside the Cordova view, so tests count and read the children of
        // this shared parent.
        root = (ViewGroup) cordovaView.getParent();
        cordovaWebView = ((CordovaWebViewEngine.EngineView) cordovaView).getCordovaWebView();
        // The page's side of the bridge: keep what Cordova sends it, to be read back by exec.
        toPage = ReflectionHelpers.getField(cordovaWebView, "nativeToJsMessageQueue");
        // Set before any call, so later results stay queued for exec to pop.
        toPage.setBridgeMode(0);
    }

    /** Returns what Cordova sent the page for the call: "S..." success, "F..." failure, null nothing. */
    private String exec(String action, String args) {
        // The callback id is fixed and only the reply's status prefix is checked, so its value
        // does not matter.
        cordovaWebView.getPluginManager().exec("EmbeddedWebview", action, "EmbeddedWebview1", args);
        String sent = toPage.popAndEncode(false);
        // An encoded message starts with its length and a space. Dropping that leaves the status
        // letter, keep-callback digit and status code, e.g. "S01" for OK or "F07" for an invalid
        // action.
        return sent == null ? null : sent.substring(sent.indexOf(' ') + 1);
    }

    /** Calls as cordova.js does, from the bridge's own thread; the UI thread's queue is left to the test. */
    private String execFromBridge(String action, String args) throws InterruptedException {
        String[] sent = new String[1];
        // The one-element array carries the reply out of the lambda; join makes that write visible
        // before it is read.
        Thread bridge = new Thread(() -> sent[0] = exec(action, args));
        bridge.start();
        bridge.join();
        return sent[0];
    }

    private RelativeLayout overlay() {
        // Holds only while create has run and nothing was added to the root after it.
        return (RelativeLayout) root.getChildAt(root.getChildCount() - 1);
    }

    private WebView overlayWebView() {
        return (WebView) overlay().getChildAt(0);
    }

    private String loaded() {
        return shadowOf(overlayWebView()).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void createLaysTheOverlayOverTheCordovaViewAtDensityScaledMargins() {
        int before = root.getChildCount();

        // At xhdpi one dp is two pixels, and the arguments run left, right, top, bottom: left 10
        // gives 20, top 30 gives 60, right 20 gives 40, bottom 40 gives 80.
        assertTrue(exec("create", "[\"https://example.com/a\",10,20,30,40]").startsWith("S01"));

        assertEquals(before + 1, root.getChildCount());
        assertSame(activity, overlayWebView().getContext());
        assertEquals("https://example.com/a", loaded());
        ProgressBar spinner = (ProgressBar) overlay().getChildAt(1);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) spinner.getLayoutParams())
                .getRules()[RelativeLayout.CENTER_IN_PARENT]);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) overlay().getLayoutParams();
        assertEquals(20, margins.leftMargin);
        assertEquals(60, margins.topMargin);
        assertEquals(40, margins.rightMargin);
        assertEquals(80, margins.bottomMargin);
    }

    @Test
    public void secondCreateShowsTheSameOverlayAndLoadsTheNewPath() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        RelativeLayout first = overlay();
        int count = root.getChildCount();
        // Hiding first means the second create finds the overlay already present; the unchanged
        // child count and identity show it is reused, not re-added.
        exec("hide", "[]");

        exec("create", "[\"https://example.com/b\",0,0,0,0]");

        assertEquals(count, root.getChildCount());
        assertSame(first, overlay());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals("https://example.com/b", loaded());
    }

    @Test
    public void loadClearsHistoryOnlyAfterHide() throws InterruptedException {
        // From the bridge thread these calls only take effect once the main looper is idled.
        execFromBridge("create", "[\"https://example.com/a\",0,0,0,0]");
        execFromBridge("load", "[\"https://example.com/b\"]");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("https://example.com/b", loaded());
        // Destroy, then create, so the load below runs on an overlay that has never been hidden.
        exec("destroy", "[]");

        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        shadowOf(overlayWebView()).pushEntryToHistory("https://example.com/a");

        // With no hide since create, load sends no reply and keeps the one pushed history entry.
        assertNull(exec("load", "[\"https://example.com/b\"]"));
        assertEquals("https://example.com/b", loaded());
        assertEquals(1, overlayWebView().copyBackForwardList().getSize());

        exec("hide", "[]");
        // Pushed by hand as the blank page hide left; the load after hide clears the history down
        // to zero entries.
        shadowOf(overlayWebView()).pushEntryToHistory("about:blank");
        exec("load", "[\"https://example.com/c\"]");
        assertEquals("https://example.com/c", loaded());
        assertEquals(0, overlayWebView().copyBackForwardList().getSize());
    }

    @Test
    public void hideBlanksTheOverlayAndShowBringsItBack() {
        int before = root.getChildCount();
        // With no overlay yet, hide and show send no reply and add no view.
        assertNull(exec("hide", "[]"));
        assertNull(exec("show", "[]"));
        assertEquals(before, root.getChildCount());

        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        exec("hide", "[]");
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals("about:blank", loaded());
        // Hide both blanks the page and clears its history.
        assertTrue(shadowOf(overlayWebView()).wasClearHistoryCalled());

        exec("show", "[]");
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void setMarginsMovesTheOverlayInPixels() {
        exec("create", "[\"https://example.com/a\",10,10,10,10]");
        // Idling runs the layout the new overlay requested; the second idle applies the changed
        // margins before bounds are read.
        shadowOf(activity.getMainLooper()).idle();

        assertNull(exec("setMargins", "[1,2,3,4]"));
        shadowOf(activity.getMainLooper()).idle();

        // Arguments again run left, right, top, bottom: left edge 1, top edge 3, right edge root
        // width minus 2, bottom edge root height minus 4.
        assertEquals(1, overlay().getLeft());
        assertEquals(3, overlay().getTop());
        assertEquals(root.getWidth() - 2, overlay().getRight());
        assertEquals(root.getHeight() - 4, overlay().getBottom());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void menuSlideSlidesLeftOnlyForLeft() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) overlay().getLayoutParams();

        assertNull(exec("menuSlide", "[25,\"left\"]"));
        // The slide is animated, so 400 ms of looper time lets it finish before margins are read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        // At xhdpi 25 becomes 50 pixels. "left" shifts the overlay 50 to the left; any other
        // direction, here null, shifts it 50 to the right. The second slide sets margins rather
        // than adding to the first.
        assertEquals(-50, margins.leftMargin);
        assertEquals(50, margins.rightMargin);

        exec("menuSlide", "[25,null]");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(50, margins.leftMargin);
        assertEquals(-50, margins.rightMargin);
    }

    @Test
    public void goBackGoesBackInTheOverlay() throws InterruptedException {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        shadowOf(overlayWebView()).pushEntryToHistory("https://example.com/a");
        shadowOf(overlayWebView()).pushEntryToHistory("https://example.com/b");

        assertNull(execFromBridge("goBack", "[]"));
        // A bridge-thread call only posts the back step, which runs once the main looper is idled.
        assertEquals(0, shadowOf(overlayWebView()).getGoBackInvocations());
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(1, shadowOf(overlayWebView()).getGoBackInvocations());
    }

    private boolean backKey(int action) {
        // Fetches the key listener set on the overlay's WebView through View's hidden listener
        // holder, so back-key events can be fed to it directly.
        Object listeners = ReflectionHelpers.callInstanceMethod(View.class, overlayWebView(), "getListenerInfo");
        View.OnKeyListener onKey = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        return onKey.onKey(overlayWebView(), KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackOnlyToARealPage() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        // With no history the back key is still consumed.
        assertTrue(backKey(KeyEvent.ACTION_DOWN));
        shadowOf(overlayWebView()).pushEntryToHistory("about:blank");
        shadowOf(overlayWebView()).pushEntryToHistory("https://example.com/a");
        // The previous entry is about:blank, so the key is consumed without going back.
        assertTrue(backKey(KeyEvent.ACTION_DOWN));
        assertEquals(0, shadowOf(overlayWebView()).getGoBackInvocations());

        shadowOf(overlayWebView()).pushEntryToHistory("https://example.com/b");
        // Only key-down acts: key-up is not consumed and does not go back.
        assertFalse(backKey(KeyEvent.ACTION_UP));
        assertEquals(0, shadowOf(overlayWebView()).getGoBackInvocations());
        assertTrue(backKey(KeyEvent.ACTION_DOWN));
        assertEquals(1, shadowOf(overlayWebView()).getGoBackInvocations());
    }

    @Test
    public void spinnerShowsWhileAPageLoads() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        View spinner = overlay().getChildAt(1);

        // Calls the WebViewClient the overlay set, as the WebView would on page start and finish.
        shadowOf(overlayWebView()).getWebViewClient().onPageStarted(overlayWebView(), "https://example.com/a", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(overlayWebView()).getWebViewClient().onPageFinished(overlayWebView(), "https://example.com/a");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** Plays the page's file input: asks the overlay for a file, recording each answer it gets. */
    private boolean showFileChooser(List<Uri[]> answers) {
        // The returned boolean tells whether the overlay took the request; each answer the page's
        // callback receives is added to the list.
        return shadowOf(overlayWebView()).getWebChromeClient().onShowFileChooser(overlayWebView(),
                (ValueCallback<Uri[]>) answers::add, new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[0]; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return chooser; }
                });
    }

    private void pick(Uri picked) {
        // A null pick is delivered as RESULT_CANCELED with no data, otherwise as RESULT_OK
        // carrying the Uri, both matched to the started chooser intent.
        shadowOf(activity).receiveResult(chooser, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
    }

    private static void assertAnswered(Uri expected, List<Uri[]> answers) {
        assertEquals(1, answers.size());
        // The size check shows each input is answered exactly once; a null expectation means that
        // single answer was null.
        assertArrayEquals(expected == null ? null : new Uri[] {expected}, answers.get(0));
    }

    @Test
    public void everyFilePickReachesItsOwnPage() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> pending = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        List<Uri[]> cancelled = new ArrayList<>();
        Uri a = Uri.parse("content://files/a");
        Uri b = Uri.parse("content://files/b");

        assertTrue(showFileChooser(first));
        pick(a);
        // Nothing is picked for pending: the second input opens over it, pending still ends with
        // one null answer, and b reaches second alone.
        showFileChooser(pending);
        showFileChooser(second);
        pick(b);
        showFileChooser(cancelled);
        pick(null);

        assertAnswered(a, first);
        assertAnswered(null, pending);
        assertAnswered(b, second);
        assertAnswered(null, cancelled);
    }

    @Test
    public void everyFileInputBelowApi21IsAnswered() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        List<Uri> answers = new ArrayList<>();
        List<Uri> picked = List.of(Uri.parse("content://files/a"), Uri.parse("content://files/b"));
        int sdk = Build.VERSION.SDK_INT;
        // Sets the reported API level to 19 so the plugin sees a pre-21 device and takes the older
        // openFileChooser path, which the public SDK does not expose and so is called by
        // reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            for (Uri uri : picked) {
                ReflectionHelpers.callInstanceMethod(shadowOf(overlayWebView()).getWebChromeClient(), "openFileChooser",
                        ClassParameter.from(ValueCallback.class, (ValueCallback<Uri>) answers::add),
                        ClassParameter.from(String.class, "image/*"));
                // Answers under the request code of the activity the chooser just started; each
                // loop turn opens and answers one input.
                ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                        ClassParameter.from(int.class, shadowOf(activity).getNextStartedActivityForResult().requestCode),
                        ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(uri)));
            }
        } finally {
            // SDK_INT is static, so it is restored even when an assertion fails, keeping later
            // tests at the configured level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Both picks arrive in order, one per input.
        assertEquals(picked, answers);
    }

    @Test
    public void fileChooserWithNoActivityToTakeItReturnsFalse() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        // Makes starting an activity fail when nothing resolves the intent, as with no file picker
        // on the device.
        shadowOf(activity.getApplication()).checkActivities(true);

        assertFalse(showFileChooser(new ArrayList<>()));
    }

    @Test
    public void destroyRemovesTheOverlayAndCreateBuildsAFreshOne() {
        exec("create", "[\"https://example.com/a\",0,0,0,0]");
        RelativeLayout first = overlay();

        assertNull(exec("destroy", "[]"));
        // Destroy detaches the overlay from the root and sends no reply.
        assertEquals(-1, root.indexOfChild(first));

        exec("create", "[\"https://example.com/b\",0,0,0,0]");
        assertNotSame(first, overlay());
        assertEquals("https://example.com/b", loaded());
    }

    @Test
    public void anUnknownActionIsReportedAsInvalid() {
        // Cordova reports an action the plugin does not handle as failure with status 7,
        // INVALID_ACTION.
        assertTrue(exec("open", "[]").startsWith("F07"));
    }
}
