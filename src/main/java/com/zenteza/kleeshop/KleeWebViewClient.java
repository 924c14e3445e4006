package com.zenteza.kleeshop;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class KleeWebViewClient extends WebViewClient {
    public KleeWebViewClient() {}

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets the WebView fetch the URL normally. Any exception, such as a URL
        // with no scheme or host, is swallowed and also leaves the result null.
        WebResourceResponse result = null;
        try {
            if (request.getUrl().getScheme().startsWith("http") &&
                    request.getUrl().getHost().equalsIgnoreCase("127.0.0.2")) {
                result = KleeDisconnected.LocalFileCall(
                        request,
                        view.getContext());
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false keeps navigation to the local host inside this WebView.
        if (request.getUrl().getHost() != null && request.getUrl().getHost().equalsIgnoreCase("127.0.0.2"))
            return false;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            // The intent is started in a new task and grants the receiving app read access to the
            // URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.getContext().startActivity(intent);
        }
        catch (Exception ignored) {
        }
        // True is returned even when no app could handle the intent, so the WebView itself never
        // navigates off the local host.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        String[] versionMask = WebView.getCurrentWebViewPackage()
                .versionName.split("[.]");
        // Only the major part of versionName is compared. For "107.0.5304.105", versionMask[0] is
        // "107", which is below 108, so the dialog appears on the entry page.
        if (versionMask.length < 1 || (Integer.parseInt(versionMask[0]) < 108 &&
                url.equals("http://127.0.0.2/" +
                        MainActivity.entryPointFilename)))
            new AlertDialog.Builder(view.getContext())
                    .setTitle(view.getContext().getResources().getString(R.string.userError))
                    .setMessage(view.getContext().getResources().getString(R.string.systemUpdateRequired))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        // The channel is created again after every page load, so each page gets its own pair of
        // ports; port 0 stays in native code and port 1 is handed to the page.
        WebMessagePort[] ports = view.createWebMessageChannel();
        if (ports != null && ports.length > 0) {
            ports[0].setWebMessageCallback(KleeDisconnected.getInstance());
            view.postWebMessage(
                    new WebMessage("channelinit", new WebMessagePort[]{ports[1]}),
                    Uri.EMPTY
            );
        }
    }
}
