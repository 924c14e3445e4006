/*
 * Checks the request bridge end to end: the version answer, how country folders are found under
 * the data directory, and how failures are split. A user error answers an empty JSON object, shows
 * an "Error" dialog and keeps the activity running. Any other failure is recorded through
 * FirebaseCrashlytics under the CrashReport log tag and shown as "System error". Pressing OK on
 * that dialog finishes the activity.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ZenteZaTest extends AppTest {

    @Test
    public void answersTheVersionCode() throws Exception {
        assertEquals("309807", response("getVersion", "{}"));
    }

    @Test
    public void listsTheCountryFoldersWithTheirNamesAndLoadsTheChosenOne() throws Exception {
        chooseFrance();
        // A folder without the country structure is not listed, so France is the only entry.
        file("notes").mkdirs();
        assertEquals("[{\"name\":\"France\",\"code\":\"FR\"}]", response("getLocalisedCountriesList", "{}").toString());
        assertEquals(2, ((JSONArray) response("getStoreList", "{}")).length());
        assertEquals("[\"Boissons\"]", response("getCategoryList", "{}").toString());
    }

    @Test
    public void aDataFolderWithoutCountriesIsAUserError() throws Exception {
        file("notes").mkdirs();
        // With only that folder there is no country, so the request answers {} and the error names
        // the data directory itself.
        assertEquals("{}", request("getLocalisedCountriesList", "{}"));
        assertEquals("Error / " + activity.getString(R.string.invalidDir, ZenteZa.appDirectory), dialogText(dialog()));
    }

    @Test
    public void aCountryWithoutItsFoldersIsAUserErrorAndTheAppStaysOnTheFormerOne() throws Exception {
        chooseFrance();
        // DE has Import but no Images, so the error names DE/Images. In the next test, with no DE
        // folder at all, the error names DE/Import, which shows that Import is checked first.
        file("DE/Import").mkdirs();
        assertEquals("{}", request("setCountry", "{\"country\":\"DE\"}"));
        assertEquals("Error / " + activity.getString(R.string.invalidDir, file("DE/Images")), dialogText(dialog()));
        assertFalse(activity.isFinishing());
        // The stores are still the French ones, Auchan first, so the failed switch left the loaded
        // country in place.
        assertEquals("Auchan", ((JSONArray) response("getStoreList", "{}")).getJSONObject(0).getString("name"));
    }

    @Test
    public void aUserErrorOnTheWebViewsBridgeThreadIsShownOnTheUiThread() throws Exception {
        // The request runs off the main thread, as WebView bridge calls do, so the dialog only
        // exists once the main looper has been idled.
        Thread bridge = new Thread(() -> request("setCountry", "{\"country\":\"DE\"}"));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error / " + activity.getString(R.string.invalidDir, file("DE/Import")), dialogText(dialog()));
    }

    @Test
    public void anyOtherFailureSendsACrashReportAndClosesTheAppOnOk() throws Exception {
        // No country has been chosen, so getProductInfos fails with something other than a user
        // error.
        assertEquals("{}", request("getProductInfos", "{\"ean\":\"3017620422003\"}"));
        // A report is logged only if the app has enabled collection, since recordException logs
        // nothing otherwise. The custom keys print as a map, hence the text
        // endpoint=getProductInfos.
        String report = ShadowLog.getLogsForTag("CrashReport").get(0).msg;
        assertTrue(report, report.contains("endpoint=getProductInfos"));
        AlertDialog dialog = dialog();
        assertEquals("System error / " + activity.getString(R.string.bugReportSended), dialogText(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
