/*
 * Checks the planogram endpoints of the bridge: creating a planogram file and listing it, and
 * saving a gondola, its shelves and their products. The saved data is then read back after a
 * restart. Products and whole planograms are deleted, and files in a def-headed line format are
 * converted. The plan is also drawn as SVG and as HTML. Each planogram is a text file under
 * FR/Export/Planograms with a same-named XML file beside it.
 */
package com.zenteza.kleeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlanogramTest extends AppTest {
    /**
     * This opens a JSON object on the test planogram, and call adds the rest plus the closing
     * brace. So gid 1 and eid 1 are sent as {"filename":"plan.txt","gid":1,"eid":1}.
     */
    private static final String PLAN = "{\"filename\":\"plan.txt\",";

    private JSONObject call(String endpoint, String arguments) throws Exception {
        return (JSONObject) response(endpoint, PLAN + arguments + "}");
    }

    /** A gondola with one shelf holding Nutella twice side by side, then a product with no photo. */
    private void fillPlan() throws Exception {
        chooseFrance();
        // The file's first line holds the planogram's context as JSON.
        write("FR/Export/Planograms/plan.txt", "{\"country\":\"FR\",\"shop\":\"Carrefour\",\"catego\":\"Boissons\"}");
        call("saveGondola", "\"data\":{\"width\":120,\"depth\":50,\"height\":200}");
        call("saveShelve", "\"gid\":1,\"data\":{\"width\":150,\"depth\":50,\"thick\":3,\"dist\":40}");
        // Products on gondola 1, shelf 1 get pids 1 and 2 in the order they are saved.
        call("saveProduct", "\"gid\":1,\"eid\":1,\"data\":{\"ean\":\"3017620422003\",\"prix\":2.5,\"facing\":2,\"face\":1,\"rotation\":0}");
        call("saveProduct", "\"gid\":1,\"eid\":1,\"data\":{\"ean\":\"12345\",\"prix\":1,\"facing\":1,\"face\":1,\"rotation\":0}");
    }

    private String xml() throws Exception {
        // The XML is read as ISO-8859-1 to match the accented field name searched for below.
        return new String(Files.readAllBytes(file("FR/Export/Planograms/plan.xml").toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void createdPlanogramsAreListedWithTheirLastContext() throws Exception {
        chooseFrance();
        JSONObject created = (JSONObject) response("createPlanogram",
                "{\"data\":{\"country\":\"FRA\",\"shop\":\"Carre four\",\"catego\":\"Boissons\",\"shelf\":\"A1\"}}");
        String filename = created.getString("filename");
        // The name has a 14-digit prefix, then the country cut to two letters and the shop with
        // its space turned into a dash. The category and the shelf follow, each field ending in an
        // underscore.
        assertTrue(filename, filename.matches("\\d{14}_FR_Carre-four_Boissons_A1_\\.txt"));
        JSONArray list = (JSONArray) response("getPlanogramList", "{}");
        assertEquals(filename, list.getJSONObject(0).getString("filename"));
        // The listing keeps the shop as it was entered, space included.
        assertEquals("Carre four", list.getJSONObject(0).getString("shop"));

        response("saveGondola", "{\"filename\":\"" + filename + "\",\"data\":{\"width\":100,\"depth\":40,\"height\":180}}");
        JSONObject context = (JSONObject) response("getPlanogram", "{\"filename\":\"" + filename + "\"}");
        // After one gondola is saved, the context reports gid 1 and still carries the shelf.
        assertEquals(1, context.getInt("gid"));
        assertEquals("A1", context.getString("shelf"));
    }

    @Test
    public void recordsAreKeptInOrderAndReadBackFromTheSmartPlanoXml() throws Exception {
        fillPlan();
        JSONObject shelf = call("getShelve", "\"gid\":1,\"eid\":1");
        // The shelf was saved 150 wide, but the test expects the gondola's width of 120.
        assertEquals(120, shelf.getInt("width"));
        JSONObject product = call("getProduct", "\"gid\":1,\"eid\":1,\"pid\":1");
        assertEquals("Nutella", product.getString("label"));
        // The label and width come from the product file's row for this EAN.
        assertEquals(80, product.getInt("width"));
        assertEquals(2, call("getProduct", "\"gid\":1,\"eid\":1,\"pid\":2").getInt("pid"));
        // Below, a width of 80 times 2 facings puts the second product at 160.
        assertTrue(xml().contains("<field name=\"Libell\u00e9\" type=\"9\" value=\"Nutella\" />"));
        // The second product starts after both facings of the first.
        assertTrue(xml().contains("<field name=\"X / parent\" type=\"1\" value=\"160\" />"));

        // A fresh activity over the same files, so everything below is read back from disk.
        startApp();
        request("setCountry", "{\"country\":\"FR\"}");
        // The field order is part of the expected text. Shelf and family are empty strings because
        // none were given.
        assertEquals("{\"width\":120,\"depth\":50,\"height\":200,\"gid\":1,\"catego\":\"Boissons\",\"country\":\"FR\","
                + "\"shop\":\"Carrefour\",\"shelf\":\"\",\"family\":\"\",\"filename\":\"plan.txt\"}", call("getGondola", "\"gid\":1").toString());
        shelf = call("getShelve", "\"gid\":1,\"eid\":1");
        assertEquals(40, shelf.getInt("dist"));
        assertEquals(3, shelf.getInt("thick"));
        JSONObject readBack = call("getProduct", "\"gid\":1,\"eid\":1,\"pid\":1");
        // The product reads back exactly as it was before the restart.
        assertEquals(product.toString(), readBack.toString());
        // The short EAN was stored padded to thirteen digits.
        assertEquals("0000000012345", call("getProduct", "\"gid\":1,\"eid\":1,\"pid\":2").getString("ean"));
    }

    @Test
    public void deletingAProductAnswersTheLastOneLeftAndDeletingThePlanogramRemovesItsFiles() throws Exception {
        fillPlan();
        JSONObject next = call("deletePlanogramProduct", "\"gid\":1,\"eid\":1,\"pid\":2");
        // Deleting pid 2 answers the product that is left, pid 1.
        assertEquals(1, next.getInt("pid"));
        assertEquals("3017620422003", next.getString("ean"));
        assertFalse(xml().contains("0000000012345"));

        response("deletePlanoObject", "{\"filename\":\"plan.txt\"}");
        assertFalse(file("FR/Export/Planograms/plan.txt").exists());
        assertFalse(file("FR/Export/Planograms/plan.xml").exists());
    }

    @Test
    public void aNewPlanogramWithoutGondolasIsDeleted() throws Exception {
        chooseFrance();
        String filename = ((JSONObject) response("createPlanogram",
                "{\"data\":{\"country\":\"FR\",\"shop\":\"Auchan\",\"catego\":\"Boissons\"}}")).getString("filename");
        // The reply's response is an empty string, and afterwards the listing is empty.
        assertEquals("{\"response\":\"\"}", request("deletePlanoObject", "{\"filename\":\"" + filename + "\"}"));
        assertEquals(0, ((JSONArray) response("getPlanogramList", "{}")).length());
    }

    @Test
    public void oldDefPlanogramsAreConverted() throws Exception {
        chooseFrance();
        // A def header line, followed by new and set lines whose JSON uses French keys.
        write("FR/Export/Planograms/plan.txt", "def;Planogram;Gondole;Etagere;Produit",
                "new;Planogram;{\"pays\":\"FR\",\"magasin\":\"Carrefour\",\"rayon\":\"A1\",\"categorie\":\"Boissons\"}",
                "new;Gondole;{\"id\":\"g1\",\"largeur\":120,\"profondeur\":50,\"hauteur\":200}",
                "new;Etagere;{\"id\":\"g1e1\",\"largeur\":120,\"epaisseur\":3,\"profondeur\":50}",
                "set;Produit;{\"id\":\"g1e1p1\",\"ean\":\"3017620422003\",\"prix\":2.5,\"facing\":2,\"face\":1}");
        // An empty planogram file is left out of the listing.
        write("FR/Export/Planograms/empty.txt");
        JSONArray list = (JSONArray) response("getPlanogramList", "{}");
        assertEquals(1, list.length());
        assertEquals("plan.txt", list.getJSONObject(0).getString("filename"));
        assertEquals("Carrefour", list.getJSONObject(0).getString("shop"));
        JSONObject product = call("getProduct", "\"gid\":1,\"eid\":1,\"pid\":1");
        assertEquals("Nutella", product.getString("label"));
        assertEquals(2, product.getInt("facing"));
        // After these calls, the file starts with a JSON context line that carries the shop.
        assertEquals("Carrefour", new JSONObject(read("FR/Export/Planograms/plan.txt").get(0)).getString("shop"));
        assertTrue(xml().contains("value=\"3017620422003\""));
    }

    @Test
    public void theSvgShowsProductPhotosOrThePlaceholderAndTheHtmlOutlinesThePlan() throws Exception {
        write("FR/Images/Category/Boissons/3017620/4220031.jpg", "photo");
        fillPlan();
        String svg = (String) response("getPlanoSvg", PLAN + "\"contentWidth\":400,\"contentHeight\":300}");
        // split with limit -1 gives one more piece than there are matches, so 3 pieces means the
        // photo is drawn twice, once per facing.
        assertEquals(2, svg.split("xlink:href=\"FR/Images/Category/Boissons/3017620/4220031.jpg\"", -1).length - 1);
        assertTrue(svg.contains("xlink:href=\"./Images/noProductImage.png\""));
        // Replacing the comma closes the object, giving {"filename":"plan.txt"}.
        String html = (String) response("getPlanoHtml", PLAN.replace(",", "}"));
        assertTrue(html, html.contains("<div id='g1e1p2' gid='1' eid='1' pid='2' class='produit' data-ean='0000000012345'>"));
    }
}
