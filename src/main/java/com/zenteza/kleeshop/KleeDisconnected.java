/*
 * Serves the web page's resources from local storage and answers messages posted to it on a
 * WebMessagePort. LocalFileCall maps a request's URL path to an APK asset, trying a
 * language-specific variant first. If the asset cannot be opened, it falls back to a file under
 * ZenteZa's app directory. It returns the bytes with a MIME type guessed from the extension, or a
 * 404 response on any failure. onMessage, reached through the instance from getInstance, parses
 * each message as JSON and replies on the same port with a JSON object that echoes the message's
 * uid, or with a 500 object when the message cannot be handled.
 */
package com.zenteza.kleeshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class KleeDisconnected extends WebMessagePort.WebMessageCallback {

    /**
     * Created on the first getInstance call and reused by every later call, so one callback object
     * serves every port it is attached to.
     */
    private static KleeDisconnected instance = null;
    private KleeDisconnected() {}
    public static KleeDisconnected getInstance() {
        if (instance == null)
            instance = new KleeDisconnected();
        return instance;
    }

    /**
     * Any exception in this method, including a null URL path, a missing file or a path that
     * escapes the app directory, ends in the 404 response at the bottom rather than propagating to
     * the WebView.
     */
    public static WebResourceResponse LocalFileCall(WebResourceRequest request, Context context) {
        WebResourceResponse response;
        try {
            // Drops the leading "/" of the URL path, so a bare "/" becomes empty and is served as
            // MainActivity.entryPointFilename.
            String filepath = request.getUrl().getPath().substring(1);
            if(filepath.isEmpty())
                filepath = MainActivity.entryPointFilename;
            Map<String, String> headers = new HashMap<>();
            InputStream fileStream;
            // Only one leading dot is removed; the rest of the path is used unchanged as an asset
            // name.
            if(filepath.startsWith("."))
                filepath = filepath.substring(1);
            try {
                fileStream = null;
                // Language variant example: with a default language of "fr",
                // "app/i8n/strings.json" is first tried as "app/i8n_fr/strings.json", and the
                // plain path is opened only if that variant is missing.
                if (filepath.contains("i8n")) {
                    String localeFilePath = filepath.replace("i8n", "i8n_"+ Locale.getDefault().getLanguage());
                    try {
                        fileStream = context.getAssets().open(localeFilePath);
                    } catch (IOException ignored) { }
                }
                if (fileStream == null)
                    fileStream = context.getAssets().open(filepath);
            }catch (IOException e) {
                // Fallback outside the APK: the path is resolved against ZenteZa.appDirectory,
                // which is null until a ZenteZa has been constructed, so a call made before that
                // ends in a 404.
                Path basePath = ZenteZa.getRelativeSrc(null).toAbsolutePath().normalize();
                Path filePath = new File(basePath.toFile(), filepath).toPath().toAbsolutePath().normalize();
                // After normalize, a path such as "../x" lands outside basePath and is refused
                // here; the IOException it throws becomes the 404 response below.
                if (!filePath.startsWith(basePath))
                    throw new IOException("File outside of application directory");
                fileStream = Files.newInputStream(filePath);
            }
            if (fileStream != null) {
                // The buffer size comes from available(), so the whole file is expected to be
                // there; a stream that ends sooner is a missing file.
                int streamsize = fileStream.available();
                // Content-Length is the available() count used to size the buffer, so the header
                // matches the bytes that are served.
                headers.put("Content-Length", Integer.toString(streamsize));
                byte[] buffer =  new byte[streamsize];
                // Read stream to byte array
                int bytesRemaining = streamsize;
                do {
                    // Each read goes on where the one before it stopped.
                    int bytesRead = fileStream.read(buffer, streamsize - bytesRemaining, bytesRemaining);
                    if (bytesRead == -1)
                        throw new IOException("Unexpected end of file");
                    bytesRemaining -= bytesRead;
                } while (bytesRemaining > 0);
                fileStream.close();

                // Any extension not listed below, such as ".json" or ".jpg", is served as
                // text/html.
                String mimeType = "text/html";
                if(filepath.endsWith(".js"))
                    mimeType = "text/javascript";
                else if(filepath.endsWith(".css"))
                    mimeType = "text/css";
                else if(filepath.endsWith(".png"))
                    mimeType = "image/png";
                else if(filepath.endsWith(".svg"))
                    mimeType = "image/svg+xml";

                // WebResourceResponse
                response = new WebResourceResponse(
                        mimeType,
                        "",
                        200,
                        "OK",
                        headers,
                        new ByteArrayInputStream(buffer)
                );
            }else
                throw new Exception();
        } catch (Exception e) {
            // The 404 response has a null body and null headers, whatever the cause of the
            // failure.
            response = new WebResourceResponse("", "", 404, "Not Found", null, null);
        }
        return response;
    }

    @Override
    public void onMessage(WebMessagePort port, WebMessage message) {
        // The reply always goes back on the port the message arrived on.
        super.onMessage(port, message);
        JSONObject response = new JSONObject();
        try {
            // The message data must be a JSON object string; any other text throws and leads to
            // the 500 reply.
            JSONObject message_data = new JSONObject(message.getData());
            // The uid comes first, so that an error reply carries it too.
            if (message_data.has("uid"))
                response.put("uid", message_data.getInt("uid"));
            // Fails when the message has no url
            Uri.parse(message_data.getString("url")).getPathSegments();
            // Only the uid has been put by this point, so the reply goes out with status 404,
            // empty headers and an empty body.
            if(!response.has("status"))
                response.put("status", 404);
            if (!response.has("headers"))
                response.put("headers", new JSONObject());
            if (!response.has("body"))
                response.put("body", "");
        } catch (Exception e) {
            try {
                // The error reply keeps any uid already copied and gives the exception message as
                // body.message, so the page can match the reply to its request.
                response.put("status", 500);
                JSONObject body = new JSONObject();
                body.put("title", "System error");
                body.put("message", e.getMessage());
                response.put("body", body);
                port.postMessage(new WebMessage(response.toString()));
                // Returns so that the error reply is not followed by a second post below.
                return;
            }catch (Exception ex) {
                // Reached only if building or posting the error reply fails; after this dialog is
                // shown, control still falls through to the post below.
                new AlertDialog.Builder(MainActivity.webView.getContext())
                        .setTitle(R.string.fatalError)
                        .setMessage(ex.getMessage())
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> ((Activity)MainActivity.webView.getContext())
                                                                                    .finishAndRemoveTask())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
        // Success path, also reached after the fatal dialog above.
        port.postMessage(new WebMessage(response.toString()));
    }
}
