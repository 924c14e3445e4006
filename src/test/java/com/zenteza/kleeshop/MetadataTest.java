/*
 * Checks the lists the bridge builds from the chosen country's data files. Stores and families are
 * sorted by name, and new ones are appended once with the next number. Files with wrong columns
 * are reported as user errors while the app stays open. Categories come from folders, with their
 * sub-categories sorted. Product information joins the product file, the photo folder and the
 * purchase file, which covers date reading and EAN padding.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MetadataTest extends AppTest {

    /**
     * Joins the name field of each object in a JSON array, separated by single spaces.
     */
    private static String names(Object list) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < ((JSONArray) list).length(); i++)
            names.append(((JSONArray) list).getJSONObject(i).getString("name")).append(' ');
        return names.toString().trim();
    }

    private static String shortDate(int year, int month, int day) {
        // This uses the JVM's default locale, so the expected text follows the machine that runs
        // the test.
        return LocalDate.of(year, month, day).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
    }

    @Test
    public void storesAreSortedByNameAndNewOnesFollowTheFileColumns() throws Exception {
        chooseFrance();
        // The file lists the first store before the second, but the answer comes back in name
        // order.
        assertEquals("Auchan Carrefour", names(response("getStoreList", "{}")));
        request("createStore", "{\"name\":\"Aldi\",\"city\":\"Lyon\"}");
        request("createStore", "{\"name\":\"Aldi\",\"city\":\"Lyon\"}");
        // Creating the same store twice adds only one row. It is numbered 3, after the two
        // existing rows, and gets "--" in the Region column it was not given.
        assertEquals(List.of("No;Enseigne;Ville;Region", "1;Carrefour;Paris;IDF", "2;Auchan;Lille;HDF", "3;Aldi;Lyon;--"),
                read("FR/Import/Stores/Stores.txt"));
        assertEquals("Aldi Auchan Carrefour", names(response("getStoreList", "{}")));
    }

    @Test
    public void familiesAreListedAndNewOnesAppended() throws Exception {
        chooseFrance();
        request("createFamily", "{\"name\":\"Eaux\"}");
        request("createFamily", "{\"name\":\"Eaux\"}");
        // In the same way, only one family row is added, numbered 2.
        assertEquals(List.of("No;Name", "1;Sodas", "2;Eaux"), read("FR/Import/Family/Family.txt"));
        assertEquals("Eaux Sodas", names(response("getFamilyList", "{}")));
    }

    @Test
    public void theFirstStoreOrFamilyInAnEmptyFileComesWithTheHeader() throws Exception {
        chooseFrance();
        write("FR/Import/Stores/Stores.txt");
        write("FR/Import/Family/Family.txt");
        request("setCountry", "{\"country\":\"FR\"}");
        request("createStore", "{\"name\":\"Aldi\",\"city\":\"Lyon\"}");
        request("createFamily", "{\"name\":\"Eaux\"}");
        // In an empty file, the header written holds only the columns the app fills, and the first
        // row is numbered 1.
        assertEquals(List.of("No;Enseigne;Ville", "1;Aldi;Lyon"), read("FR/Import/Stores/Stores.txt"));
        assertEquals(List.of("No;Name", "1;Eaux"), read("FR/Import/Family/Family.txt"));
        // Reloading shows that the newly written files read back.
        request("setCountry", "{\"country\":\"FR\"}");
        assertEquals("Aldi", names(response("getStoreList", "{}")));
        assertEquals("Eaux", names(response("getFamilyList", "{}")));
    }

    @Test
    public void aFileWithoutItsColumnsIsAUserError() throws Exception {
        chooseFrance();
        write("FR/Import/Family/Family.txt", "No;Label", "1;Sodas");
        request("setCountry", "{\"country\":\"FR\"}");
        // The family file has Label where Name is expected. The dialog names the file's absolute
        // path, and the app stays open.
        assertEquals("Error / " + activity.getString(R.string.invalidFile, file("FR/Import/Family/Family.txt").getAbsolutePath()),
                dialogText(dialog()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void categoriesAndTheirSortedSubCategoriesAreListed() throws Exception {
        chooseFrance();
        assertEquals("[\"Boissons\"]", response("getCategoryList", "{}").toString());
        // The file gives Sodas before Eaux, and the answer comes back sorted.
        assertEquals("[\"Eaux\",\"Sodas\"]", response("getSubCategoryList", "{\"catego\":\"Boissons\"}").toString());
    }

    @Test
    public void aCategoryWithoutProductRowsIsAUserError() throws Exception {
        // This file is written before the country is chosen, so the load meets a category whose
        // product file has a header but no rows.
        write("FR/Import/Category/Epicerie/Products.txt", "Gencod;Libell\u00e9;Hauteur;Largeur;Profondeur;Date");
        chooseFrance();
        assertEquals("Error / " + activity.getString(R.string.invalidFile, file("FR/Import/Category/Epicerie/Products.txt")),
                dialogText(dialog()));
    }

    @Test
    public void productInfoHoldsDataFacesAndPurchaseModality() throws Exception {
        write("FR/Import/Purchases/Products_In_Progress.txt", "Gencod;Date", "3017620422003;10/05/2024 08:30");
        // In these photo paths, the EAN's first seven digits form the folder, and its last six
        // plus a face digit form the file name. Of these four files, two are expected as faces.
        for (String name : new String[]{"4220031.jpg", "4220037.jpg", "4220035.jpg", "42200311.jpg"})
            write("FR/Images/Category/Boissons/3017620/" + name, "photo");
        chooseFrance();
        JSONObject info = (JSONObject) response("getProductInfos", "{\"catego\":\"Boissons\",\"ean\":\"3017620422003\"}");
        assertEquals("Nutella", info.getJSONObject("data").getString("name"));
        // The product file's day-first date comes back in year-month-day form.
        assertEquals("2024-02-01", info.getJSONObject("data").getString("date"));
        JSONObject faces = info.getJSONObject("faces");
        assertEquals(2, faces.length());
        assertEquals("FR/Images/Category/Boissons/3017620/4220037.jpg", faces.getString("7"));
        assertEquals("progress", info.getJSONObject("purchaseModality").getString("purchaseModality"));
        // The purchase time is dropped, and the day is shown in the short local format.
        assertEquals(shortDate(2024, 5, 10), info.getJSONObject("purchaseModality").getString("dateAcquisition"));
    }

    @Test
    public void shortEansArePaddedToThirteenDigits() throws Exception {
        chooseFrance();
        // Five digits are padded with eight leading zeros to match the product row's
        // thirteen-digit EAN.
        JSONObject info = (JSONObject) response("getProductInfos", "{\"catego\":\"Boissons\",\"ean\":\"12345\"}");
        assertEquals("Short", info.getJSONObject("data").getString("name"));
        // There is no purchase row for this product, so the key is absent.
        assertFalse(info.has("purchaseModality"));
    }

    @Test
    public void dateEnIsReadMonthFirstAndAnUnreadableDateIsAUserError() throws Exception {
        // With a DateEN column the value is read month-first; its second field, 25, could not be a
        // month.
        write("FR/Import/Purchases/Products_In_Progress.txt", "Gencod;DateEN", "3017620422003;12/25/2024");
        chooseFrance();
        JSONObject info = (JSONObject) response("getProductInfos", "{\"catego\":\"Boissons\",\"ean\":\"3017620422003\"}");
        assertEquals(shortDate(2024, 12, 25), info.getJSONObject("purchaseModality").getString("dateAcquisition"));

        // An ISO-style value in the day-first Date column cannot be read, and the dialog names
        // both the file and the product.
        write("FR/Import/Purchases/Products_In_Progress.txt", "Gencod;Date", "3017620422003;2024-05-10");
        request("setCountry", "{\"country\":\"FR\"}");
        String message = dialogText(dialog());
        assertTrue(message, message.contains("Products_In_Progress.txt for product 3017620422003"));
    }
}
