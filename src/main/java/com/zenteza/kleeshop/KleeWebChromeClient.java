/*
 * Adapts WebView's browser-side callbacks to the hosting MainActivity. A file chooser request
 * opens the camera instead: the photo's content URI and the page's callback are handed to the
 * activity before the capture starts, so the activity's result handling can deliver the photo.
 * Geolocation is granted to any asking origin after storage permission is requested. JavaScript
 * alerts become native dialogs that need no user answer. Console errors are reported to Firebase
 * Crashlytics, and a dialog whose OK button closes the app's activities is shown.
 */
package com.zenteza.kleeshop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

public class KleeWebChromeClient extends WebChromeClient {
    /**Current MainActivity, used for permissions, dialogs and the photo callback.*/
    private final MainActivity currentActivity;

    /**Custom WebChromeClient bound to the given activity.*/
    public KleeWebChromeClient(MainActivity activity) {
        super();
        currentActivity = activity;
    }

    /**
     * Opens the camera to take a photo in place of the file chooser.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> _filePathCallback, FileChooserParams fileChooserParams) {

        // Without camera permission it asks for it (request code 1) and returns false, which tells
        // WebView this client will not call the callback; the page has to open the chooser again
        // once the permission is granted.
        if (currentActivity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(currentActivity, new String[]{
                    Manifest.permission.CAMERA}, 1);
            return false;
        }
        //Camera intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //Create the File where the photo should go
        try {
            // The temporary file lives in the app's pictures directory; ZenteZa.postNewPhoto later
            // moves it from there and clears that directory.
            File photoFile = File.createTempFile("KLEELastPhoto", ".jpg", currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // The authority is the package name plus ".fileprovider2"; getUriForFile throws unless
            // a FileProvider with that authority covers the pictures directory.
            Uri photoURI = FileProvider.getUriForFile(currentActivity, currentActivity.getPackageName() + ".fileprovider2", photoFile);
            currentActivity.SetFilepathUri(photoURI);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        } catch (Exception ex) {
            // Error occurred while creating the File
        }
        // Stored before the camera starts so the activity has the callback when the result for
        // request code 1 comes back.
        currentActivity.SetFilepathCallback(_filePathCallback);
        try {
            currentActivity.startActivityForResult(takePictureIntent, 1);
        } catch (Exception e) {
            // No activity could take the capture intent; returning false leaves the stored
            // callback in the activity uncalled.
            return false;
        }
        return true;
    }

    /** Requests storage permission and grants geolocation to the origin.*/
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Storage permission is only requested here (request code 2, the same code ZenteZa uses);
        // the request does not wait for the user's answer.
        if (currentActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(currentActivity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        }
        // Grants geolocation to every origin without remembering it, so WebView asks again next
        // time.
        callback.invoke(origin, true, false);
    }

    /** Shows javascript alerts in a native dialog.*/
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog has no buttons and a fixed "Error" title, whatever the alert text is.
        AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                .setTitle("Error")
                .setMessage(message)
                .create();
        dialog.show();
        // Confirmed at once, so the page's alert() returns immediately while the dialog is still
        // shown.
        result.confirm();
        return true;
    }

    /** Reports console errors to firebase and shows a system error dialog*/
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning false for non-error levels leaves those messages to WebView's default
        // handling.
        if(consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.ERROR)
            return false;
        //Send crash report
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("message", consoleMessage.message());
        crashlytics.setCustomKey("line", consoleMessage.lineNumber());
        crashlytics.setCustomKey("source", consoleMessage.sourceId());
        crashlytics.setCustomKey("webview", WebView.getCurrentWebViewPackage().versionName);
        // The recorded exception only marks the event; the JavaScript details travel in the custom
        // keys set above.
        crashlytics.recordException(new Exception("javascript error"));
        // OK calls finishAffinity, closing every activity of this task affinity after the report
        // is sent.
        AlertDialog dialog = new AlertDialog.Builder(currentActivity)
                                            .setTitle(currentActivity.getResources().getString(R.string.systemError))
                                            .setMessage(currentActivity.getResources().getString(R.string.bugReportSended))
                                            .setPositiveButton(android.R.string.ok, (dialog1, which) -> currentActivity.finishAffinity())
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
        return true;
    }

}
