/*
 * Checks what MainActivity sets up around its WebView: the two JavaScript bridges and the start
 * page. When the page finishes loading, the message channel is opened and the WebView version is
 * checked. It also covers the back key, links to other hosts and the geolocation prompt. Finally
 * it covers how console errors and page alerts become dialogs, and which of these close the app.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebViewClient;

import com.zenteza.kleeshop.barcode.BarcodeJSInterface;

import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnThePageWithBothBridgesAndOpensTheChannelOnLoad() {
        ShadowWebView shadow = shadowOf(webView);
        assertSame(activity.findViewById(R.id.webViewG), webView);
        assertTrue(shadow.getJavascriptInterface("Communication") instanceof ZenteZa);
        assertTrue(shadow.getJavascriptInterface("KleeSmartPocket") instanceof BarcodeJSInterface);
        assertEquals("http://127.0.0.2/index.html", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        // These are the first pair of ports made on page finish. The app keeps index 0 with the
        // KleeDisconnected callback and posts index 1 to the page inside the init message.
        RoboWebMessagePort[] ports = shadow.getCreatedPorts().get(0);
        assertSame(KleeDisconnected.getInstance(), ports[0].getWebMessageCallback());
        WebMessage init = StartApp.PageWebView.posted.get(0);
        assertEquals("channelinit", init.getData());
        assertSame(ports[1], init.getPorts()[0]);
        // At the version set in setup, no dialog is shown.
        assertNull(dialog());
    }

    @Test
    public void asksForAWebViewUpdateBelowVersion108() {
        setWebViewVersion("107.0.5304.105");
        // Firing page finish again after lowering the version runs the check against the new
        // value.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.2/index.html");
        assertEquals("Error / " + activity.getString(R.string.systemUpdateRequired), dialogText(dialog()));
    }

    @Test
    public void backKeyGoesBackInThePage() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The main looper is idled before the last script is read, so a script posted to it has
        // already run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("history.back(-1);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void linksToOtherHostsOpenOutsideTheApp() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on the app's own host returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, StartApp.pageRequest("http://127.0.0.2/planogram.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link to another host returns true and goes to an ACTION_VIEW intent for that URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, StartApp.pageRequest("https://example.com/help")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());
    }

    @Test
    public void grantsGeolocation() {
        boolean[] granted = {false};
        // The callback records true only when access is allowed and not remembered.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.2",
                (origin, allow, retain) -> granted[0] = allow && !retain);
        assertTrue(granted[0]);
    }

    @Test
    public void aPageErrorIsReportedAndClosesTheAppOnOk() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A warning returns false, which leaves it to the console, and it shows no dialog.
        assertFalse(chrome.onConsoleMessage(new ConsoleMessage("slow", "index.html", 3, ConsoleMessage.MessageLevel.WARNING)));
        assertNull(dialog());

        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("x is undefined", "index.html", 12, ConsoleMessage.MessageLevel.ERROR)));
        // An error is logged under the CrashReport tag with its message, and it shows a dialog.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").get(0).msg.contains("message=x is undefined"));
        AlertDialog dialog = dialog();
        assertEquals("System error / " + activity.getString(R.string.bugReportSended), dialogText(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the OK handler; after that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageAlertIsShownAndTheScriptGoesOn() {
        boolean[] confirmed = {false};
        // The JsResult callback records whether the alert was confirmed.
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://127.0.0.2/index.html", "Saved", result));
        assertEquals("Error / Saved", dialogText(dialog()));
        // The alert is confirmed right away, so the page script does not wait for the dialog to be
        // closed.
        assertTrue(confirmed[0]);
        assertFalse(activity.isFinishing());
    }
}
