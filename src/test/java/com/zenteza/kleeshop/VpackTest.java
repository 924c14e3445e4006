/*
 * Exercises the export-purchase and scan endpoints through the app's request bridge, checking both
 * the answers and the semicolon-separated files they leave under the FR folder. Each test selects
 * France, sends JSON requests, and reads the files back. Purchase records share one
 * Export_Purchase.txt, whose header names the columns. Scans go to one file per set of filters and
 * per day, whose expected path scanFile rebuilds. The unknown-column test gets its error dialog
 * without any request after chooseFrance, so the export file is read when the country is chosen;
 * fixture files for it are therefore written before chooseFrance.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class VpackTest extends AppTest {
    /**
     * A purchase as the page sends it. Its five-digit ean is stored and answered padded to 13
     * digits (0000000012345), and deletePurchaseRecord still matches the record by the short form.
     */
    private static final String PURCHASE = "{\"country\":\"FR\",\"store\":\"Carrefour\",\"category\":\"Boissons\",\"ean\":\"12345\"}";
    /**
     * Filters for the scan file. The expected path in scanFile has FR and Carrefour where these
     * filters give FRA and Carre/four, and the family Sodas is the last part of the name.
     */
    private static final String FILTERS = "{\"country\":\"FRA\",\"shop\":\"Carre/four\",\"catego\":\"Boissons\",\"family\":\"Sodas\"}";

    /**
     * Sends a fresh getProductInfos request on each call and returns its purchaseModality object,
     * or null when the answer has none.
     */
    private JSONObject purchaseModality(String ean) throws Exception {
        return ((JSONObject) response("getProductInfos", "{\"catego\":\"Boissons\",\"ean\":\"" + ean + "\"}")).optJSONObject("purchaseModality");
    }

    /**
     * BASIC_ISO_DATE writes today as yyyyMMdd, for example 20240105, so this name only matches the
     * current day's file.
     */
    private static String scanFile() {
        return "FR/Export/VeillePack/FR_Carrefour_Boissons_Sodas_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".txt";
    }

    @Test
    public void purchasesAreAppendedToTheExportFileAndDeletedFromIt() throws Exception {
        chooseFrance();
        assertEquals("0000000012345", ((JSONObject) response("addExportPurchaseRecord", PURCHASE)).getString("ean"));
        // The header is written together with the first record, and the date column holds
        // LocalDate.now() in ISO form, such as 2024-01-05.
        assertEquals(List.of("Country;Store;Category;Gencod;Date;", "FR;Carrefour;Boissons;0000000012345;" + LocalDate.now() + ";"),
                read("FR/Export/Datas/Export_Purchase.txt"));
        assertEquals("export", purchaseModality("12345").getString("purchaseModality"));
        assertEquals("Carrefour", purchaseModality("12345").getString("productInfo"));

        // Deleting leaves the header line in place; a second delete then finds no match and
        // answers false.
        assertEquals(true, response("deletePurchaseRecord", PURCHASE));
        assertEquals(List.of("Country;Store;Category;Gencod;Date;"), read("FR/Export/Datas/Export_Purchase.txt"));
        assertEquals(false, response("deletePurchaseRecord", PURCHASE));
    }

    @Test
    public void purchasesAreReadInTheColumnOrderOfTheirFile() throws Exception {
        // The same columns in another order, so values must be picked by header name, not by
        // position, for Auchan and the date to come out right.
        write("FR/Export/Datas/Export_Purchase.txt", "Gencod;Date;Country;Store;Category;", "12345;2024-01-05;FR;Auchan;Boissons;");
        chooseFrance();
        assertEquals("Auchan", purchaseModality("12345").getString("productInfo"));
        // The stored ISO date comes back in the default locale's short style, for example 1/5/24
        // in US English.
        assertEquals(LocalDate.of(2024, 1, 5).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)),
                purchaseModality("12345").getString("dateAcquisition"));
    }

    @Test
    public void aProductInProgressTakesPriorityOverItsExportedPurchase() throws Exception {
        // The in-progress file has its own two-column header, with no trailing semicolon, and uses
        // the already padded ean.
        write("FR/Import/Purchases/Products_In_Progress.txt", "Gencod;Date", "0000000012345;10/05/2024");
        chooseFrance();
        request("addExportPurchaseRecord", PURCHASE);
        // Even with a matching export record, the in-progress status wins and no store is given as
        // productInfo.
        assertEquals("progress", purchaseModality("0000000012345").getString("purchaseModality"));
        assertFalse(purchaseModality("0000000012345").has("productInfo"));
    }

    @Test
    public void anExportFileWithAnUnknownColumnIsAUserError() throws Exception {
        // Shop instead of Store is enough to reject the whole file, and the error dialog names the
        // file's full path.
        write("FR/Export/Datas/Export_Purchase.txt", "Country;Shop;Category;Gencod;Date;");
        chooseFrance();
        assertEquals("Error / " + activity.getString(R.string.invalidFile, file("FR/Export/Datas/Export_Purchase.txt")), dialogText(dialog()));
    }

    @Test
    public void scansAreNumberedInTheFileOfTheirFiltersAndDay() throws Exception {
        chooseFrance();
        // No scan file exists yet for these filters today, so the count starts at 0;
        // addScanProduct then writes to the file of the filters loaded here.
        assertEquals(0, ((JSONObject) response("loadScanProduct", FILTERS)).getInt("size"));
        JSONObject scan = (JSONObject) response("addScanProduct", "{\"ean\":\"12345\"}");
        assertEquals(1, scan.getInt("size"));
        assertEquals("0000000012345", scan.getString("ean"));
        List<String> lines = read(scanFile());
        assertEquals("Line;Gencod;Date;", lines.get(0));
        // Each line holds the running number, the padded ean and a 14-digit timestamp of the same
        // shape as 20240105101010 in the next test.
        assertTrue(lines.get(1), lines.get(1).matches("1;0000000012345;\\d{14};"));
    }

    @Test
    public void theScanCountResumesFromTheFileOfTheDay() throws Exception {
        chooseFrance();
        // The blank third line is not counted, so two numbered lines give size 2. The next scan is
        // numbered 3 and is appended after the blank line, at index 4.
        write(scanFile(), "Line;Gencod;Date;", "1;0000000012345;20240105101010;", "", "2;3017620422003;20240105101011;");
        assertEquals(2, ((JSONObject) response("loadScanProduct", FILTERS)).getInt("size"));
        assertEquals(3, ((JSONObject) response("addScanProduct", "{\"ean\":\"12345\"}")).getInt("size"));
        assertTrue(read(scanFile()).get(4).startsWith("3;0000000012345;"));
    }

    @Test
    public void aScanFileWithAnotherHeaderIsAUserError() throws Exception {
        chooseFrance();
        // Only the trailing semicolon is missing from the header, and that alone gets the file
        // rejected.
        write(scanFile(), "Line;Gencod;Date", "1;0000000012345;20240105101010;");
        request("loadScanProduct", FILTERS);
        assertEquals("Error / " + activity.getString(R.string.invalidFile, file(scanFile())), dialogText(dialog()));
    }
}
