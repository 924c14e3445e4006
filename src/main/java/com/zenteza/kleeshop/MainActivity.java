/*
 * Hosts the app's single WebView. onCreate turns on Crashlytics collection and configures the view
 * with KleeWebViewClient and KleeWebChromeClient. It exposes a ZenteZa object as "Communication"
 * and a BarcodeJSInterface as "KleeSmartPocket" to page JavaScript, then loads index.html from
 * host 127.0.0.2. The WebView is kept in a static field so the barcode classes can post messages
 * to it. Two setters store a file-chooser callback and a fallback Uri, and onActivityResult later
 * uses both to return the chosen file.
 */
package com.zenteza.kleeshop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenteza.kleeshop.barcode.BarcodeJSInterface;

public class MainActivity extends AppCompatActivity {
    public static final String entryPointFilename = "index.html";

    /**
     * Static so BarcodeJSInterface can reach the view from outside the activity; it is reassigned
     * each time onCreate runs.
     */
    public static WebView webView;
    private ValueCallback<Uri[]> pFilePathCallback;
    private Uri pFilePathUri;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseCrashlytics.getInstance().sendUnsentReports();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        BarcodeJSInterface barcodeService = new BarcodeJSInterface(getApplicationContext());
        ZenteZa coreService = new ZenteZa(this);
        webView = findViewById(R.id.webViewG);
        webView.setWebViewClient(new KleeWebViewClient());
        webView.setWebChromeClient(new KleeWebChromeClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(coreService, "Communication");
        webView.addJavascriptInterface(barcodeService, "KleeSmartPocket");
        // Both JavaScript interfaces are added before the first load, so the entry page already
        // sees them.
        SetStartUrl(webView);
    }

    public void SetStartUrl(WebView webView) {
        webView.loadUrl("http://127.0.0.2/" + entryPointFilename);
    }

    public void SetFilepathCallback(ValueCallback<Uri[]> value) {
        pFilePathCallback = value;
    }

    public void SetFilepathUri(Uri value) {
        pFilePathUri = value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Starts as an empty array, so a cancelled picker delivers no files rather than null.
        Uri[] results = new Uri[]{};
        if (resultCode == Activity.RESULT_OK) {
            Uri dataUri = null;
            if (intent != null)
                dataUri = intent.getData();
            // When the returned intent has no data Uri, the Uri stored earlier through
            // SetFilepathUri is used instead. It is cleared here so a later result cannot reuse
            // it.
            if (dataUri == null) {
                if (pFilePathUri != null)
                    dataUri = pFilePathUri;
                pFilePathUri = null;
            }
            if (dataUri != null)
                results = new Uri[]{dataUri};
            else if (intent != null && intent.getParcelableExtra("data") != null) {
                Bitmap image = intent.getParcelableExtra("data");
                String path = MediaStore.Images.Media.insertImage(this.getContentResolver(), image, "Title", null);
                results = new Uri[]{Uri.parse(path)};
            }
        }
        // SetFilepathCallback must have been called before any activity result arrives, because
        // the callback is invoked for every result, including cancellations.
        pFilePathCallback.onReceiveValue(results);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and replayed as page history navigation, so it moves back inside
            // the web app instead of closing the activity.
            webView.post(() -> webView.evaluateJavascript("history.back(-1);", null));
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
