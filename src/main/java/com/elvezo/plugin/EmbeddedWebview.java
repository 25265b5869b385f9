/*
 * Lets Cordova JavaScript lay a second native WebView over the app's own web view. The WebView
 * sits with margins inside a RelativeLayout, which also holds a centred loading spinner. execute
 * maps action names to private methods. create builds the container once and adds it to the parent
 * of Cordova's web view, later calls reuse it, and destroy removes it. Every view change is posted
 * to the UI thread, so calls from the plugin thread return before the change happens. A file input
 * in the page starts a chooser activity, whose result comes back through onActivityResult to the
 * stored callback. The back key steps through page history until it reaches about:blank.
 */
package com.elvezo.plugin;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The lint warning is suppressed because setUpWebViewDefaults turns JavaScript on for the embedded
 * view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class EmbeddedWebview extends CordovaPlugin {

    private CallbackContext mCallbackContext;
    /**
     * Application context, used to read the display density and to build the container and the
     * spinner.
     */
    private Context mContext;
    /**
     * Parent of Cordova's own web view; the container is added to it and removed from it.
     */
    private ViewGroup mRootView;
    /**
     * Null until create runs, and null again after destroy. show, hide and slideContainer do
     * nothing while it is null, and create uses it to choose between building and reusing.
     */
    private RelativeLayout mContainerLayout;
    private FrameLayout.LayoutParams mLayoutParams;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Request code for the older chooser paths; onActivityResult matches it before answering
     * mUploadMessage.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending single-file callback from the older openFileChooser hooks; it is cleared once
     * answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-file callback from onShowFileChooser; it is cleared after answering so each
     * request gets one reply.
     */
    public ValueCallback<Uri[]> mUploadMessage21Up;
    public final static int REQUEST_SELECT_FILE = 100;

    public EmbeddedWebview() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context outlives the activity; the WebView itself is built from the
        // activity in create.
        mContext = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Stays false for an unknown action, which tells Cordova the action is not handled.
        boolean result = false;

        if ("create".equals(action)){
            // Arguments come in the order url, left, right, top, bottom, in dp. A missing or
            // non-numeric entry makes getInt throw JSONException before anything is built.
            create(args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3), args.getInt(4), callbackContext);
            // This context is stored after create has already replied success to it.
            mCallbackContext = callbackContext;
            result = true;
        } else if ("menuSlide".equals(action)){
            menuSlide(args.getInt(0), args.getString(1), callbackContext);
            result = true;
        } else if ("hide".equals(action)){
            hide();
            result = true;
        } else if ("show".equals(action)){
            show();
            result = true;
        } else if ("load".equals(action)){
            loadUrl(args.getString(0));
            result = true;
        } else if ("setMargins".equals(action)){
            // These margins are applied as pixels with no density conversion, unlike create and
            // menuSlide.
            setMargins(args.getInt(0), args.getInt(1), args.getInt(2), args.getInt(3));
            result = true;
        } else if ("goBack".equals(action)){
            goBack();
            result = true;
        } else if ("destroy".equals(action)){
            destroyView();
            result = true;
        }

        return result;
    }


    /**
     * Converts dp to pixels before the UI thread runs. For example, at density 2.0 a left of 10
     * becomes 20px.
     */
    private void create(String filePath, int left, int right, int top, int bottom,final CallbackContext callbackContext){
        float density = mContext.getResources().getDisplayMetrics().density;

        final int leftMargin = Math.round(left * density);

        final int topMargin = Math.round(top * density);

        final int rightMargin = Math.round(right * density);

        final int bottomMargin = Math.round(bottom * density);

        // Everything in this task runs later on the UI thread, after success has already been sent
        // at the end of this method.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second create while the view exists keeps the old margins; it only shows the
                // view and loads the new URL.
                if (mContainerLayout == null) {
                    // Uses the activity, whose window token lets the page open selects and dialogs.
                    mWebView = new WebView(cordova.getActivity());

                    mContainerLayout = new RelativeLayout(mContext);
                    mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    mLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    mContainerLayout.setLayoutParams(mLayoutParams);

                    setUpWebViewDefaults();

                    // The WebView fills the container, so the container's margins alone decide
                    // where the page appears.
                    mWebView.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mContainerLayout.addView(mWebView);

                    // Small indeterminate spinner; showLoading toggles it from the page start and
                    // finish callbacks.
                    mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);

                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Centred over the WebView, and added after it so it draws on top.
                    p.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mProgressBar.setLayoutParams(p);
                    mContainerLayout.addView(mProgressBar);

                    View view = webView.getView();
                    // Requires Cordova's web view to already have a parent ViewGroup. The
                    // container is appended last there, so it sits above that web view.
                    mRootView = (ViewGroup) view.getParent();
                    mRootView.addView(mContainerLayout);
                } else {
                    show();
                }
                // Runs in both branches, so a reused view also navigates to the new URL.
                loadUrl(filePath);
            }
        });

        callbackContext.success();
    }

    private void setMargins(final int left, final int right, final int top, final int bottom) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Expects create to have run; the params are the FrameLayout params set there,
                // which are MarginLayoutParams.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mContainerLayout.getLayoutParams();

                mlp.leftMargin = left;
                mlp.rightMargin = right;
                mlp.topMargin = top;
                mlp.bottomMargin = bottom;
                // Changing fields on the params object has no visible effect until a new layout
                // pass is requested.
                mContainerLayout.requestLayout();
            }
        });

    }

    private void show() {
        if (mContainerLayout != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContainerLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hide() {
        if (mContainerLayout != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContainerLayout.setVisibility(View.GONE);
                    // Blanking the page stops its content while hidden. clearHistory then leaves
                    // about:blank as the only entry, which loadUrl and the back key treat as the
                    // start of history.
                    mWebView.loadUrl("about:blank");
                    mWebView.clearHistory();
                }
            });
        }
    }

    private void menuSlide(int size, String direction, CallbackContext callbackContext) {
        // Any value other than "left", null included, slides right.
        if (!"left".equals(direction)) {
            slideContainer(size, "right");
        } else {
            slideContainer(size, "left");
        }
    }

    private void slideContainer(int margin, String direction) {
        if (mContainerLayout != null) {
            float density = mContext.getResources().getDisplayMetrics().density;

            final int finalRightMargin;
            final int finalLeftMargin;

            // "left" moves the container left by margin dp and keeps its width. For example,
            // margin 100 at density 2.0 ends with the left margin at -200 px and the right at 200
            // px. "right" mirrors the signs.
            if (direction.equals("left")) {
                finalRightMargin = Math.round(margin * density);
                finalLeftMargin = Math.round(-margin * density);
            } else {
                finalRightMargin = Math.round(-margin * density);
                finalLeftMargin = Math.round(margin * density);
            }

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The animators write into this same params object, so each update changes the
                    // live layout params.
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mContainerLayout.getLayoutParams();

                    // Both animations start from the current margins, so sliding again from an
                    // already slid position animates straight to the new target.
                    ValueAnimator animatorLeft = ValueAnimator.ofInt(params.leftMargin, finalLeftMargin);
                    ValueAnimator animatorRight = ValueAnimator.ofInt(params.rightMargin, finalRightMargin);

                    animatorLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            params.leftMargin = (Integer) animation.getAnimatedValue();
                            mContainerLayout.requestLayout();
                        }
                    });

                    animatorRight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            params.rightMargin = (Integer) animation.getAnimatedValue();
                            mContainerLayout.requestLayout();
                        }
                    });

                    animatorRight.setDuration(300);
                    animatorLeft.setDuration(300);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animatorLeft, animatorRight);
                    // Both margins move together over 300 ms.
                    animatorSet.setDuration(300);
                    animatorSet.start();
                }
            });
        }
    }

    private void loadUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    String current = mWebView.getUrl();

                    // After hide the view sits on about:blank. Clearing here drops older entries,
                    // so the back key cannot return to pages from before the hide; about:blank
                    // stays as the entry just before the new page.
                    if (current != null && current.equals("about:blank")) {
                        mWebView.clearHistory();
                    }

                    mWebView.loadUrl(url);
                }
            }
        });
    }

    private void goBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Has no effect when the WebView has no earlier entry.
                    mWebView.goBack();
                }
            }
        });
    }

    private void setUpWebViewDefaults() {
        WebSettings settings = mWebView.getSettings();

        // Enable JavaScript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Zoom controls
        settings.setBuiltInZoomControls(true);

        // Disable zoom controls (+ / -)
        settings.setDisplayZoomControls(false);

        // Allow local file and content access
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // onPageStarted shows the spinner and onPageFinished hides it, so it is visible while each
        // page loads.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showLoading(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading(true);
            }
        });

        //input handling
        cordova.setActivityResultCallback(this);

        // Routes file inputs in the page to a chooser activity. The openFileChooser methods are
        // not part of the public WebChromeClient API; older WebView builds look them up by name,
        // so they carry no @Override.
        mWebView.setWebChromeClient(new WebChromeClient() {
                 //file browsing

                   //handling input[type="file"] requests
                   protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                       cordova.setActivityResultCallback(EmbeddedWebview.this);
                       mUploadMessage = uploadMsg;
                       Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                       i.addCategory(Intent.CATEGORY_OPENABLE);
                       // The result returns to onActivityResult with FILECHOOSER_RESULTCODE,
                       // because the plugin was just registered as the result callback.
                       cordova.getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                   }

                   //handling input[type="file"] requests for android API 21+
                   @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                           // Cordova's result callback is one-shot: register again for this request.
                           cordova.setActivityResultCallback(EmbeddedWebview.this);
                           // cancel a still pending request before starting a new one
                           if (mUploadMessage21Up != null) {
                               mUploadMessage21Up.onReceiveValue(null);
                               mUploadMessage21Up = null;
                           }

                           mUploadMessage21Up = filePathCallback;

                           // The intent reflects the input's accepted types and multiple-selection
                           // flag, as passed in by the WebView.
                           Intent intent = fileChooserParams.createIntent();
                           try {
                               cordova.getActivity().startActivityForResult(intent, REQUEST_SELECT_FILE);
                           } catch (ActivityNotFoundException e) {
                               // With no matching activity the callback is dropped, and returning
                               // false tells the WebView that no chooser is showing.
                               mUploadMessage21Up = null;
                               return false;
                           }
                       }
                       else{
                           return true;
                       }

                       return true;
                   }

                   //handling input[type="file"] requests with capture
                   public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                       cordova.setActivityResultCallback(EmbeddedWebview.this);
                       mUploadMessage = uploadMsg;

                       Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                       i.addCategory(Intent.CATEGORY_OPENABLE);

                       cordova.getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                   }

                   protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                       cordova.setActivityResultCallback(EmbeddedWebview.this);
                       mUploadMessage = uploadMsg;

                       Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                       i.addCategory(Intent.CATEGORY_OPENABLE);

                       cordova.getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

                   }
        });

        // Set the listener so we can pick up a back button press
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_BACK){

                        // Going back is allowed only when a previous entry exists and is not
                        // about:blank.
                        boolean lastHistoryIsRealUrl = false;
                        WebBackForwardList history =  mWebView.copyBackForwardList();
                        // With history [about:blank, page A] at index 1, the previous entry is
                        // about:blank, so focus moves to Cordova's web view instead of going back.
                        if(history.getCurrentIndex() > 0){
                            String lastHistoryUrl = history.getItemAtIndex(history.getCurrentIndex()-1).getUrl();
                            if (lastHistoryUrl != null && !lastHistoryUrl.equals("about:blank")) {
                                lastHistoryIsRealUrl = true;
                            }
                        }else{
                            lastHistoryIsRealUrl = false;
                        }
                        if (lastHistoryIsRealUrl) {
                            mWebView.goBack();
                        }else{
                            // Handing focus to Cordova's own web view lets later back presses
                            // reach it rather than this one.
                            EmbeddedWebview.this.webView.getView().requestFocus();
                        }
                        // The back press is consumed in both cases; other keys and key-up events
                        // fall through.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 21 and later only REQUEST_SELECT_FILE is answered; on earlier versions only
        // FILECHOOSER_RESULTCODE is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == EmbeddedWebview.REQUEST_SELECT_FILE){
                if (mUploadMessage21Up == null)
                    return;
                // parseResult yields null when the user cancels, which the WebView takes as no
                // file chosen.
                mUploadMessage21Up.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                mUploadMessage21Up = null;
            }
        }else{
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                return;
            }
            Uri result = null;
            // A cancelled or empty result passes null, so the page's input stays empty.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    //HELPER METHODS
    private void showLoading(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the spinner built in create; the WebView client that calls this method is
                // also attached there.
                mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void destroyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the container and the WebView are dropped; mRootView and mProgressBar keep
                // their old values until the next create replaces the spinner.
                mRootView.removeView(mContainerLayout);
                mContainerLayout = null;
                mWebView = null;
            }
        });
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and otherwise
     * queues it.
     */
    private void runOnUiThread(Runnable runnable) {
        cordova.getActivity().runOnUiThread(runnable);
    }

}
