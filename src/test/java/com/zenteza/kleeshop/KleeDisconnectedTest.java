/*
 * Checks how the WebViewClient answers the page's requests on the app's local host. The page and
 * the placeholder image come from the assets, and data files are served with their type and
 * length. Missing paths and paths climbing out of the data folder get a 404, and other hosts are
 * not intercepted. It also checks the message channel opened when the page finishes loading, where
 * each reply carries the uid of its request.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;

public class KleeDisconnectedTest extends AppTest {

    private WebResourceResponse get(String url) {
        // A null result means the request was not intercepted, so the WebView loads it itself.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, StartApp.pageRequest(url));
    }

    @Test
    public void servesThePageFromTheAssetsAndPhotosFromTheDataFolder() throws Exception {
        WebResourceResponse page = get("http://127.0.0.2/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("Communication.request"));
        assertEquals("image/png", get("http://127.0.0.2/Images/noProductImage.png").getMimeType());

        File photo = write("FR/Images/Category/Boissons/3017620/4220031.jpg", "photo");
        WebResourceResponse served = get("http://127.0.0.2/FR/Images/Category/Boissons/3017620/4220031.jpg");
        assertEquals(200, served.getStatusCode());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served.getData().readAllBytes());
        // The length header must match the file's size in bytes.
        assertEquals(String.valueOf(photo.length()), served.getResponseHeaders().get("Content-Length"));
    }

    @Test
    public void typesFollowTheExtension() throws Exception {
        for (String name : new String[]{"a.js", "a.css", "a.svg", "a.jpg"})
            write("web/" + name, "x");
        assertEquals("text/javascript", get("http://127.0.0.2/web/a.js").getMimeType());
        assertEquals("text/css", get("http://127.0.0.2/web/a.css").getMimeType());
        assertEquals("image/svg+xml", get("http://127.0.0.2/web/a.svg").getMimeType());
        // Only the extensions above get their own type here; for the .jpg under web/ the test
        // expects text/html.
        assertEquals("text/html", get("http://127.0.0.2/web/a.jpg").getMimeType());
    }

    @Test
    public void answers404ForMissingFilesAndFilesOutsideTheDataFolder() throws Exception {
        WebResourceResponse missing = get("http://127.0.0.2/FR/Images/none.jpg");
        assertEquals(404, missing.getStatusCode());
        assertNull(missing.getData());

        // This file sits one level above the data folder, which the relative path in the next
        // request points at.
        Files.write(new File(ZenteZa.appDirectory.getParentFile(), "secret.txt").toPath(), "secret".getBytes());
        assertEquals(404, get("http://127.0.0.2/../../secret.txt").getStatusCode());
        assertNull(get("https://example.com/index.html"));
    }

    private RoboWebMessagePort openChannel() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.2/index.html");
        // Index 0 is the app's end and holds its callback. Index 1 is the end handed to the page,
        // where the replies arrive.
        return shadowOf(webView).getCreatedPorts().get(0)[1];
    }

    @Test
    public void answersAChannelMessageWithItsUid() throws Exception {
        RoboWebMessagePort page = openChannel();
        // The reply echoes this uid, which lets the page pair each reply with its request.
        page.postMessage(new WebMessage("{\"url\":\"http://127.0.0.2/stores\",\"uid\":3}"));
        JSONObject reply = new JSONObject(page.getReceivedMessages().get(0));
        // Nothing is served at that path, so the reply is a 404 with no headers and an empty body.
        assertEquals(404, reply.getInt("status"));
        assertEquals(0, reply.getJSONObject("headers").length());
        assertEquals("", reply.getString("body"));
        assertEquals(3, reply.getInt("uid"));
    }

    @Test
    public void aBadChannelMessageGetsOneStatus500Reply() throws Exception {
        RoboWebMessagePort page = openChannel();
        // A message without a url still gets exactly one reply: status 500, an error title in the
        // body, and the same uid.
        page.postMessage(new WebMessage("{\"uid\":4}"));
        assertEquals(1, page.getReceivedMessages().size());
        JSONObject reply = new JSONObject(page.getReceivedMessages().get(0));
        assertEquals(500, reply.getInt("status"));
        assertEquals("System error", reply.getJSONObject("body").getString("title"));
        assertEquals(4, reply.getInt("uid"));
    }
}
