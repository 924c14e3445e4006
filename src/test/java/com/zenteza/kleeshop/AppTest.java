/*
 * Base for the app's tests. Before each test it sets the reported WebView version, empties the
 * shared list of page messages, grants storage reading, builds MainActivity through Robolectric's
 * full start, and takes the WebView from MainActivity's static field. Helpers write and read data
 * files under ZenteZa.appDirectory in ISO-8859-1, lay out a small French data set and select it,
 * call the Communication bridge directly, and read back the latest dialog.
 */
package com.zenteza.kleeshop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The app as it starts on a device, with a French data folder that the tests fill. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PageWebView.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected WebView webView;

    /**
     * Tests may call this again mid-test to build a fresh activity over the same data folder,
     * which plays a restart.
     */
    @Before
    public void startApp() {
        setWebViewVersion("120.0.6099.230");
        // The list is static, so without clearing it this test would also see messages from an
        // earlier test.
        StartApp.PageWebView.posted.clear();
        // The user allowed the storage that the app asks for at its start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is read from a static field, so it is the WebView of whichever activity was built
        // last.
        webView = MainActivity.webView;
    }

    /**
     * A test can call this after setup and then fire onPageFinished, which checks the new version.
     */
    protected static void setWebViewVersion(String versionName) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** A file of the data folder, e.g. "FR/Import/Stores/Stores.txt". */
    protected static File file(String path) {
        return new File(ZenteZa.appDirectory, path);
    }

    protected static File write(String path, String... lines) throws Exception {
        File file = file(path);
        // Files.write creates no folders, so the parent folders are made first.
        file.getParentFile().mkdirs();
        // Each line is ended with a line separator. With no lines the file is left empty, which
        // tests use for empty data files.
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return file;
    }

    protected static List<String> read(String path) throws Exception {
        return Files.readAllLines(file(path).toPath(), StandardCharsets.ISO_8859_1);
    }

    /** Writes a small French shop and chooses it, as the page does. */
    protected void chooseFrance() throws Exception {
        write("FR/Import/Stores/Stores.txt", "No;Enseigne;Ville;Region", "1;Carrefour;Paris;IDF", "2;Auchan;Lille;HDF");
        write("FR/Import/Family/Family.txt", "No;Name", "1;Sodas");
        write("FR/Import/Category/Boissons/Products.txt", "Gencod;Libell\u00e9;Hauteur;Largeur;Profondeur;Date",
                "3017620422003;Nutella;150;80;60;01/02/2024", "0000000012345;Short;100;50;40;03/02/2024");
        write("FR/Import/Sub_Category.txt", "Category;Sub_Category", "Boissons;Sodas", "Boissons;Eaux");
        file("FR/Images/Category/Boissons").mkdirs();
        file("FR/Export").mkdirs();
        // The country is chosen only after its files exist. Tests that rewrite a file send
        // setCountry again before reading it back.
        request("setCountry", "{\"country\":\"FR\"}");
    }

    /** Calls the page bridge registered on the WebView. */
    protected String request(String endpoint, String arguments) {
        // The bridge is called straight on the test thread, and the endpoint's result comes back
        // as a JSON string.
        return ((ZenteZa) shadowOf(webView).getJavascriptInterface("Communication")).request(endpoint, arguments);
    }

    protected Object response(String endpoint, String arguments) throws Exception {
        // The reply wraps the result under "response": an array, an object or a string depending
        // on the endpoint, or null when that key is absent.
        return new JSONObject(request(endpoint, arguments)).opt("response");
    }

    /** The messages posted to the page since the last call. */
    protected static List<String> pageMessages() {
        return StartApp.PageWebView.takeMessages();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogText(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
    }
}
