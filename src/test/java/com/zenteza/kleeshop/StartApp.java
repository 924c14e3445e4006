/*
 * Drives the app as a scripted session: the WebView version and device manufacturer come from
 * system properties, and camera and storage are granted. It then builds MainActivity, copies a
 * data folder into ZenteZa.appDirectory, loads the start page and opens the message channel. Each
 * line of a calls file is then played, and the session prints what the app answered and which
 * dialogs it showed. PageWebView records the messages the app posts to the page in a static list
 * that AppTest's tests also read. Each step clears or takes that list, so only its own messages
 * are reported.
 */
package com.zenteza.kleeshop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import com.zenteza.kleeshop.barcode.BarcodeJSInterface;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the host's part (a device and its WebView) around the app under Robolectric,
 * then plays the page's calls from a file. Left out of the default test run; the README starts it:
 * mvn -q test -Dtest=StartApp -Dapp.data=DIR -Dapp.calls=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PageWebView.class)
public class StartApp {

    /** Robolectric's WebView keeps no posted messages: this one hands them to the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * The list is static and shared by every WebView. It only empties when startApp or
         * takeMessages clears it.
         */
        static final List<WebMessage> posted = new ArrayList<>();

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            posted.add(message);
        }

        /** The data of the messages posted since the last call, once the main looper is idle. */
        static List<String> takeMessages() {
            // Idling first runs work queued on the main looper, so the messages that work posts
            // are included.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> data = new ArrayList<>();
            for (WebMessage message : posted)
                data.add(message.getData());
            posted.clear();
            return data;
        }
    }

    private MainActivity activity;
    private WebView webView;
    /**
     * The page's end of the channel, taken from the posted init message. The message command needs
     * it set.
     */
    private RoboWebMessagePort pagePort;
    /** The file name of the last photo, which later lines' arguments take as $photo. */
    private String photoName = "";

    @Test
    public void start() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        // Without the property, the version is the one the other tests start with, which shows no
        // update dialog.
        webViewPackage.versionName = System.getProperty("app.webview", "120.0.6099.230");
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The manufacturer decides which scan broadcast play sends.
        ShadowBuild.setManufacturer(System.getProperty("app.manufacturer", Build.MANUFACTURER));
        // The user allows what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivity.webView;
        // The data is copied once the activity is built, before the start page is requested.
        copyData(Path.of(System.getProperty("app.data")), ZenteZa.appDirectory.toPath());

        String url = shadowOf(webView).getLastLoadedUrl();
        // The start URL is fetched through the client's interception, as the WebView would fetch
        // it, and summed up by describe.
        System.out.println("load " + url + " -> " + describe(request(url)));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // If several posted messages carry ports, the first port of the last one is kept.
        for (WebMessage message : PageWebView.posted)
            if (message.getPorts() != null)
                pagePort = (RoboWebMessagePort) message.getPorts()[0];
        System.out.println("message channel " + (pagePort != null ? "opened" : "not opened"));
        // The list is cleared so that the first played line reports only its own messages.
        PageWebView.posted.clear();
        showDialogs();

        for (String line : Files.readAllLines(Path.of(System.getProperty("app.calls")))) {
            // Blank lines and lines starting with # are skipped; the others are trimmed and
            // played.
            if (line.isBlank() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            System.out.println("  " + play(line.trim()));
            showDialogs();
        }
    }

    private String play(String line) throws Exception {
        // Only the first space splits the line, so the argument may hold spaces. For example,
        // "message {...}" gives the command message with the JSON as its argument.
        String[] call = line.split(" ", 2);
        // $photo becomes the file name of the last photo taken, or nothing before any photo has
        // been taken.
        String argument = call.length > 1 ? call[1].replace("$photo", photoName) : "";
        BarcodeJSInterface scanner = (BarcodeJSInterface) shadowOf(webView).getJavascriptInterface("KleeSmartPocket");
        switch (call[0]) {
            case "StartBarCode":
                scanner.StartBarCode();
                return pagePosts();
            case "StopBarCode":
                scanner.StopBarCode();
                return pagePosts();
            case "scan":
                // One manufacturer name selects a vendor intent that carries the code as bytes;
                // any other manufacturer gets a decode intent that carries it as a string.
                activity.sendBroadcast("BlueBird".equalsIgnoreCase(Build.MANUFACTURER)
                        ? new Intent("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA").putExtra("EXTRA_BARCODE_DECODING_DATA", argument.getBytes())
                        : new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", argument));
                return pagePosts();
            case "GET":
                return describe(request("http://127.0.0.2/" + argument));
            case "message":
                // The replies are counted first so that only the replies to this message are
                // returned.
                int received = pagePort.getReceivedMessages().size();
                pagePort.postMessage(new WebMessage(argument));
                // Idling lets replies queued on the main looper arrive before the port's messages
                // are read.
                shadowOf(Looper.getMainLooper()).idle();
                List<String> replies = pagePort.getReceivedMessages();
                return "page received " + replies.subList(received, replies.size());
            case "photo":
                return takePhoto(Path.of(argument));
            case "alert":
                boolean[] confirmed = {false};
                shadowOf(webView).getWebChromeClient().onJsAlert(webView, shadowOf(webView).getLastLoadedUrl(), argument, new JsResult(result -> confirmed[0] = result.getResult()));
                // "goes on" means the alert result was confirmed during the call itself.
                return "script " + (confirmed[0] ? "goes on" : "waits");
            case "error":
                boolean handled = shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(argument, shadowOf(webView).getLastLoadedUrl(), 1, ConsoleMessage.MessageLevel.ERROR));
                // True means the app took the error; false means the console keeps it.
                return handled ? "handled by the app" : "left to the console";
            case "link":
                if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pageRequest(argument)))
                    return "page keeps " + argument;
                // Only links the client overrides reach this point, and the started intent's
                // action and data are printed.
                Intent started = shadowOf(activity).getNextStartedActivity();
                return "started " + (started == null ? "nothing" : started.getAction() + " " + started.getData());
            case "geolocation":
                // This stays "none" if the client never answers the prompt.
                String[] answer = {"none"};
                shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(argument,
                        (origin, allow, retain) -> answer[0] = origin + (allow ? " allowed" : " refused") + (retain ? ", remembered" : ", not remembered"));
                return answer[0];
            case "back":
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shadowOf(Looper.getMainLooper()).idle();
                return "page runs " + shadowOf(webView).getLastEvaluatedJavascript();
            default:
                // Any other command is a bridge endpoint, sent "{}" as its argument when the line
                // gives none.
                ZenteZa communication = (ZenteZa) shadowOf(webView).getJavascriptInterface("Communication");
                // The WebView calls the bridge on a thread of its own, not the main one.
                String[] reply = {null};
                Thread bridge = new Thread(() -> reply[0] = communication.request(call[0], argument.isEmpty() ? "{}" : argument));
                bridge.start();
                // Joining makes sure the reply is set before it is returned. Idling afterwards
                // runs whatever the bridge posted to the main thread.
                bridge.join();
                shadowOf(Looper.getMainLooper()).idle();
                return reply[0];
        }
    }

    /** The page's file input: the file chooser, the camera's part, then the result. */
    private String takePhoto(Path photo) throws Exception {
        List<Uri> handed = new ArrayList<>();
        boolean shown = shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                uris -> handed.addAll(Arrays.asList(uris)), null);
        // The chooser is refused when the app lacks the camera permission, and then nothing is
        // started.
        if (!shown)
            return "file chooser refused";
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // The app has already made a file under this URI's name, so the copy below must replace
        // it.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output photo is made in the app's Pictures folder, under the URI's last segment.
        Files.copy(photo, new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // This is the name later lines get as $photo; it is empty when the page was handed no URI.
        photoName = handed.isEmpty() ? "" : handed.get(0).getLastPathSegment();
        return "page received " + handed + ", file name " + photoName;
    }

    private String pagePosts() {
        return "page received " + PageWebView.takeMessages();
    }

    private WebResourceResponse request(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, pageRequest(url));
    }

    /** The WebView's request for a URL of the page. */
    static WebResourceRequest pageRequest(String url) {
        // A main-frame GET with no headers, no gesture and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String describe(WebResourceResponse response) throws Exception {
        if (response == null)
            return "not intercepted";
        InputStream data = response.getData();
        // Sums up the response as status, type and body length, such as "200 image/png 512 bytes".
        // A null body counts as 0 bytes, and reading the length uses up the stream.
        return response.getStatusCode() + " " + response.getMimeType() + " " + (data == null ? 0 : data.readAllBytes().length) + " bytes";
    }

    /** Presses the OK button of each dialog shown, as the user does, or dismisses one that has none. */
    private void showDialogs() {
        // Every shown dialog must be an AlertDialog for these casts to hold.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shadow = shadowOf((android.app.AlertDialog) dialog);
            Button ok = ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            String pressed = "dismissed";
            // A visible OK is pressed and the looper idled, so a handler that finishes the
            // activity has done so before isFinishing is read.
            if (ok != null && ok.getVisibility() == View.VISIBLE) {
                ok.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                pressed = "OK, the app " + (activity.isFinishing() ? "closes" : "stays open");
            } else
                dialog.dismiss();
            System.out.println("  dialog: " + shadow.getTitle() + " / " + shadow.getMessage() + " -> " + pressed);
        }
        // Forgets the shown dialogs so that the next call reports only new ones.
        ShadowDialog.reset();
    }

    private static void copyData(Path from, Path to) throws Exception {
        // The try closes the walk. The walk visits each folder before its contents, so folders
        // exist before files are copied into them.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                // Existing folders are accepted, but Files.copy without options fails on any file
                // already present in the target.
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target);
            }
        }
    }
}
