/*
 * Gives page JavaScript start and stop control over a hardware barcode scanner. BlueBird devices
 * use BlueBirdBarcodeScanner and every other manufacturer uses UrovoBarcodeScanner. The scanner
 * classes report back through the static DataCallback and ErrorCallback, which wrap the value in
 * JSON and post it as a web message through MainActivity.webView.
 */
package com.zenteza.kleeshop.barcode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;

import com.zenteza.kleeshop.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeJSInterface {
    private final Context currentAppContext;
    /**
     * Set only after a start completes without throwing and cleared after a stop, so repeated
     * calls from the page do nothing.
     */
    private boolean isScannerLoaded = false;

    public BarcodeJSInterface(Context context) {
        currentAppContext = context;
    }

    @JavascriptInterface
    public void StartBarCode() {
        if (isScannerLoaded)
            return;
        try {
            if (currentAppContext != null) {
                if (isBlueBird()) {
                    BlueBirdBarcodeScanner.setAppContext(currentAppContext);
                    BlueBirdBarcodeScanner.start();
                } else {
                    UrovoBarcodeScanner.setAppContext(currentAppContext);
                    UrovoBarcodeScanner.start();
                }
                isScannerLoaded = true;
            }
        }
        catch (Exception ex) {
            // Any failure to start or stop reaches the page as the error code "4".
            ErrorCallback("4");
        }
    }

    @JavascriptInterface
    public void StopBarCode() {
        if (!isScannerLoaded)
            return;
        try {
            if (isBlueBird())
                BlueBirdBarcodeScanner.stop();
            else
                UrovoBarcodeScanner.stop();
            isScannerLoaded = false;
        }
        catch (Exception ex) {
            ErrorCallback("4");
        }
    }

    /**
     * The manufacturer is checked on every call, so on a given device start and stop always pick
     * the same scanner class.
     */
    private static boolean isBlueBird() {
        return "BlueBird".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The work is posted to the view's thread before postWebMessage runs. For example, "12345"
     * becomes {"barCodeData":"12345"}. The target origin limits delivery to pages loaded from
     * 127.0.0.2.
     */
    public static void DataCallback(String value) {
        MainActivity.webView.post(() -> {
            String packet = null;
            try {
                packet = new JSONObject().put("barCodeData", value).toString();
            } catch (JSONException ignored) {
            }
            MainActivity.webView.postWebMessage(
                    new WebMessage(packet),
                    Uri.parse("http://127.0.0.2/barcode"));
        });
    }

    public static void ErrorCallback(String value) {
        MainActivity.webView.post(() -> {
            String packet = null;
            try {
                packet = new JSONObject().put("barCodeError", value).toString();
            } catch (JSONException ignored) {
            }
            MainActivity.webView.postWebMessage(
                    new WebMessage(packet),
                    Uri.parse("http://127.0.0.2/barcode"));
        });
    }
}
