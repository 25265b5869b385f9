package com.elvezo.app.app5a598b1837607f47aa6c4422;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a Cordova activity that loads the start page named in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is only set during super.onCreate, which reads config.xml, so it must come
        // after.
        loadUrl(launchUrl);
    }
}
