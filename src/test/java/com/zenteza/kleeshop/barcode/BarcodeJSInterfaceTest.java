/*
 * Drives the page's barcode bridge object, found on the WebView under the name KleeSmartPocket,
 * with the broadcasts that Urovo and BlueBird scanners send, and checks what reaches the page.
 * StartBarCode chooses the scanner by device manufacturer, and only the started scanner's
 * broadcasts become page messages. StopBarCode ends the forwarding; for BlueBird it also sends a
 * close broadcast.
 */
package com.zenteza.kleeshop.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenteza.kleeshop.AppTest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class BarcodeJSInterfaceTest extends AppTest {
    private static final String BLUEBIRD = "kr.co.bluebird.android.bbapi.action.";
    private BarcodeJSInterface scanner;

    @Before
    public void findTheBridge() {
        scanner = (BarcodeJSInterface) shadowOf(webView).getJavascriptInterface("KleeSmartPocket");
    }

    /** The scanners keep their state across tests. */
    @After
    public void stopTheScanners() {
        UrovoBarcodeScanner.stop();
        BlueBirdBarcodeScanner.stop();
    }

    private void urovoScan(String code) {
        activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", code));
    }

    /**
     * Looks through every broadcast the application has sent so far, not only the latest one.
     */
    private boolean broadcastSent(String action) {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    @Test
    public void urovoScansReachThePageUntilTheScannerStops() {
        scanner.StartBarCode();
        urovoScan("3017620422003");
        // pageMessages returns only messages not yet read, so this scan is not listed again by the
        // check below.
        assertEquals(List.of("{\"barCodeData\":\"3017620422003\"}"), pageMessages());

        scanner.StopBarCode();
        urovoScan("5449000000996");
        // After StopBarCode, a Urovo broadcast no longer reaches the page.
        assertEquals(List.of(), pageMessages());
    }

    @Test
    public void aBlueBirdDeviceUsesItsOwnScanner() {
        ShadowBuild.setManufacturer("BLUEBIRD");
        scanner.StartBarCode();
        assertTrue(broadcastSent(BLUEBIRD + "BARCODE_OPEN"));
        activity.sendBroadcast(new Intent(BLUEBIRD + "BARCODE_CALLBACK_DECODING_DATA")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "3017620422003\n".getBytes()));
        activity.sendBroadcast(new Intent(BLUEBIRD + "BARCODE_CALLBACK_REQUEST_FAILED").putExtra("EXTRA_INT_DATA2", -6));
        urovoScan("5449000000996");
        // Code -6 in the failure broadcast comes out as a Timeout error. The Urovo scan sent while
        // the BlueBird scanner is in use adds no message.
        assertEquals(List.of("{\"barCodeData\":\"3017620422003\"}", "{\"barCodeError\":\"Timeout\"}"), pageMessages());

        scanner.StopBarCode();
        assertTrue(broadcastSent(BLUEBIRD + "BARCODE_CLOSE"));
    }
}
