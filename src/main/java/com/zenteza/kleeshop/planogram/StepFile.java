/*
 * Holds one planogram: a .txt file whose first line is the metadata JSON, and a sibling .xml file
 * with its gondolas, shelves and products. On construction it creates or reads the .txt file,
 * converts the older semicolon line format when it finds it, and rebuilds the gondolas from the
 * XML when nothing else has filled them. Gondolas live in a Vector indexed by gondola id; loading
 * and default ids start at 1, which leaves slot 0 null. Each save or delete changes the in-memory
 * gondolas and then regenerates the whole XML file through SmartPlanoXML, and each record returned
 * to callers carries the planogram metadata.
 */
package com.zenteza.kleeshop.planogram;

import android.content.Context;

import com.zenteza.kleeshop.KUserException;
import com.zenteza.kleeshop.metadata.Category;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class StepFile {
    private final File stepFile;
    /**
     * This is the .txt path with .txt replaced by .xml, so Planograms/a.txt gives
     * Planograms/a.xml. String.replace changes every occurrence of .txt in the absolute path.
     */
    private final File stepFileSmartXml;

    /**
     * These metadata fields are set only by setMetadata, and addPlanoData copies them into every
     * returned record.
     */
    private String country;
    private String shop;
    private String shelf;
    private String family;
    private String catego;

    /**
     * The slot index equals the gondola id. setSize pads the vector with nulls, so readers check
     * each slot for null.
     */
    private final Vector<StepItemGondole> gondoles = new Vector<>();

    StepFile(Context context, File stepFile) throws Exception {
        this.stepFile = stepFile;
        this.stepFileSmartXml = new File(stepFile.getAbsolutePath().replace(".txt", ".xml"));
        // check if parent dir exists, if not create it
        if (this.stepFile.getParentFile() != null && !this.stepFile.getParentFile().exists()) {
            Files.createDirectories(this.stepFile.getParentFile().toPath());
        }
        // A new file stays empty until setMetadata writes to it. An existing file is parsed, and a
        // legacy file is converted at the same time.
        if (!stepFile.exists()) {
            if (!stepFile.createNewFile()) {
                throw new Exception();
            }
        } else {
            this.loadMetadata(context);
        }
        // The XML is read only when the gondolas are still empty, because converting a legacy file
        // has already built them and written a fresh XML.
        if (this.stepFileSmartXml.exists() && gondoles.size() == 0) {
            this.loadXmlSmart();
        }
    }
    /**
     * Converts a legacy file line by line: def lines are ignored, the Planogram line supplies the
     * metadata, Gondole and Etagere lines create gondolas and shelves, and Produit lines add
     * products. Each of these goes through the normal save methods, which rewrite the XML after
     * every line. A gondola's line must come before its shelves and products, because a missing
     * gondola makes the saves throw. At the end the .txt file is overwritten with the metadata
     * JSON alone, or with {} when there was no Planogram line.
     */
    private void loadOldPlanoFormat(Context context) throws Exception {
        if (!this.stepFileSmartXml.exists()) {
            if (!this.stepFileSmartXml.createNewFile()) {
                throw new Exception();
            }
        }
        final JSONObject jData = new JSONObject();
        try(BufferedReader b = new BufferedReader(new FileReader(this.stepFile))) {
            while (b.ready()) {
                String cLine = b.readLine();
                if (cLine.startsWith("def;")) {
                    // do nothing
                } else if (cLine.startsWith("new;Planogram;")) {
                    // Only the text between the second and third semicolons is parsed, so the JSON
                    // must contain no semicolon. The legacy keys pays, magasin, rayon and
                    // categorie map to country, shop, shelf and catego.
                    final JSONObject jPlano = new JSONObject(cLine.split(";")[2]);
                    jData.put("country", jPlano.getString("pays"));
                    jData.put("shop", jPlano.getString("magasin"));
                    jData.put("shelf", jPlano.getString("rayon"));
                    jData.put("family", "");
                    jData.put("catego", jPlano.getString("categorie"));
                    // The .txt file still holds the legacy lines at this point, so setMetadata
                    // sets the fields without writing them.
                    setMetadata(jData);
                } else if (cLine.startsWith("new;Gondole;")) {
                    final JSONObject jGondola = new JSONObject(cLine.split(";")[2]);
                    //parse content of jGondola.id
                    final Pattern pattern = Pattern.compile("g(\\d+)", Pattern.CASE_INSENSITIVE);
                    final Matcher matcher = pattern.matcher(jGondola.getString("id"));
                    if (!matcher.matches()) {
                        throw new Exception();
                    }
                    final String gondolaId = matcher.group(1);
                    final JSONObject jData2 = new JSONObject();
                    jData2.put("width", jGondola.get("largeur"));
                    jData2.put("depth", jGondola.get("profondeur"));
                    jData2.put("height", jGondola.get("hauteur"));
                    saveGondolaRecord(jData2, gondolaId != null ? Integer.valueOf(gondolaId) : null);
                } else if (cLine.startsWith("new;Etagere;")) {
                    final JSONObject jShelve = new JSONObject(cLine.split(";")[2]);
                    //parse content of jShelve.id
                    final Pattern pattern = Pattern.compile("g(\\d+)e(\\d+)", Pattern.CASE_INSENSITIVE);
                    final Matcher matcher = pattern.matcher(jShelve.getString("id"));
                    if (!matcher.matches()) {
                        throw new Exception();
                    }
                    final String gondolaId = matcher.group(1);
                    final String shelveId = matcher.group(2);
                    final JSONObject jData2 = new JSONObject();
                    jData2.put("width", jShelve.get("largeur"));
                    jData2.put("thick", jShelve.get("epaisseur"));
                    jData2.put("depth", jShelve.get("profondeur"));
                    jData2.put("dist", "0");
                    saveShelveRecord(jData2, gondolaId != null ? Integer.valueOf(gondolaId) : null, shelveId != null ? Integer.valueOf(shelveId) : null);
                } else if (cLine.startsWith("set;Produit;")) {
                    final JSONObject jProduct = new JSONObject(cLine.split(";")[2]);
                    //parse content of jProduct.id
                    final Pattern pattern = Pattern.compile("g(\\d+)e(\\d+)p(\\d+)", Pattern.CASE_INSENSITIVE);
                    final Matcher matcher = pattern.matcher(jProduct.getString("id"));
                    if (!matcher.matches()) {
                        throw new Exception();
                    }
                    final String gondolaId = matcher.group(1);
                    final String shelveId = matcher.group(2);
                    final String produitId = matcher.group(3);
                    final JSONObject jData2 = new JSONObject();
                    jData2.put("ean", jProduct.get("ean"));
                    jData2.put("prix", jProduct.get("prix"));
                    jData2.put("facing", jProduct.get("facing"));
                    jData2.put("face", jProduct.get("face"));
                    jData2.put("width", "0");
                    jData2.put("height", "0");
                    jData2.put("rotation", "0");
                    saveProductRecord(context, jData2, gondolaId != null ? Integer.valueOf(gondolaId) : null, shelveId != null ? Integer.valueOf(shelveId) : null, produitId != null ? Integer.valueOf(produitId) : null);
                }
            }
        }
        // This write runs after the reader is closed and replaces the legacy lines, so later loads
        // see JSON.
        FileWriter fw = new FileWriter(stepFile, false);
        fw.write(jData.toString());
        fw.close();
    }
    /**
     * Only the first line is read. An unreadable or empty file leaves json empty, which makes
     * construction throw. A first line starting with def; selects the legacy conversion; any other
     * first line must parse as a JSON object.
     */
    private void loadMetadata(Context context) throws Exception {
        BufferedReader b = null;
        String json = "";
        try {
            b = new BufferedReader(new FileReader(stepFile));
            if (b.ready()) {
                json = b.readLine();
            }
        } catch (IOException e) {
            //Do nothing ...
        } finally {
            if (b != null) {
                b.close();
            }
        }
        if (json.isEmpty()) {
            throw new Exception();
        }
        if (!json.startsWith("def;")) {
            setMetadata(new JSONObject(json));
        } else {
            loadOldPlanoFormat(context);
        }
    }
    /**
     * country, shop and catego are required, and getString throws when one is absent; shelf and
     * family default to empty. The JSON is written only while the file is empty, so later calls
     * change the fields in memory but not in the file.
     */
    public void setMetadata(JSONObject jMetadata) throws Exception {
        this.country = jMetadata.getString("country");
        this.shop = jMetadata.getString("shop");
        this.shelf = jMetadata.optString("shelf", "");
        this.family = jMetadata.optString("family", "");
        this.catego = jMetadata.getString("catego");
        if (this.stepFile.length() == 0) {
            FileWriter fw = new FileWriter(stepFile, false);
            fw.write(jMetadata.toString());
            fw.close();
        }
    }
    /**
     * Each item nested under the root hierarchy item becomes one gondola, numbered by document
     * order starting at 1.
     */
    private void loadXmlSmart() throws Exception {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        final DocumentBuilder db = dbf.newDocumentBuilder();
        final Document storeXMLPlanogram = db.parse(this.stepFileSmartXml);
        final XPath xPath = XPathFactory.newInstance().newXPath();
        final NodeList nodeList = (NodeList) xPath.compile("/plan/hierarchy/item/item").evaluate(storeXMLPlanogram, XPathConstants.NODESET);
        // The one extra slot keeps index 0 empty, so each position matches a gondola id.
        gondoles.setSize(nodeList.getLength() + 1);
        for (int i = 0; i < nodeList.getLength(); i++) {
            StepItemGondole gondola = new StepItemGondole(nodeList.item(i), storeXMLPlanogram);
            gondoles.setElementAt(gondola, i + 1);
        }
    }
    /**
     * Rebuilds the XML from scratch on every change. Gondolas are visited in id order, null slots
     * are skipped, and each call returns the x offset where the next gondola starts, so they are
     * laid out side by side.
     */
    public void writeXmlSmart() throws Exception {
        // Vector.isEmpty is false once setSize has padded the vector with nulls, so this only
        // skips a planogram that never had a gondola slot.
        if (gondoles.isEmpty()) {
            return;
        }
        if (!this.stepFileSmartXml.exists()) {
            if (!this.stepFileSmartXml.createNewFile()) {
                throw new Exception();
            }
        }
        SmartPlanoXML storeSmartPlanoXML = new SmartPlanoXML();
        long posX = 0;
        for (StepItemGondole gondola: gondoles) {
            if (gondola != null) {
                posX = gondola.fillSmartPlano(storeSmartPlanoXML, posX);
            }
        }
        // writeTo leaves the file unchanged when no gondola content was produced.
        storeSmartPlanoXML.writeTo(this.stepFileSmartXml);
    }
    /**
     * Adds the metadata and the file name to the given object in place and returns that same
     * object.
     */
    private JSONObject addPlanoData(JSONObject jGondola) throws JSONException {
        jGondola.put("catego", catego);
        jGondola.put("country", country);
        jGondola.put("shop", shop);
        jGondola.put("shelf", shelf);
        jGondola.put("family", family);
        jGondola.put("filename", stepFile.getName());
        return jGondola;
    }
    /**
     * Finds the highest non-null slot, stores its index as gid, and lets that gondola add its own
     * last context. When there is no gondola, only the metadata is returned.
     */
    public JSONObject getLastContext() throws Exception {
        JSONObject jGondola = new JSONObject();
        for (int i = gondoles.size() - 1; i >= 0; i--) {
            if (gondoles.get(i) != null) {
                jGondola.put("gid", i);
                jGondola = gondoles.get(i).getLastContext(jGondola);
                break;
            }
        }
        return addPlanoData(jGondola);
    }
    /**
     * A null or out-of-range id asks for a template for a new gondola. When there is a slot past
     * 0, the last element builds the template with id size, the next free id: gondolas 1 to 3 give
     * size 4 and getRecord(4). An in-range id whose slot is null throws.
     */
    public JSONObject getGondolaRecord(Integer gondolaId) throws Exception {
        if (gondolaId != null && gondolaId < gondoles.size()) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            if (gondola != null) {
                return addPlanoData(gondola.getRecord(gondolaId));
            }
        } else {
            return addPlanoData(gondoles.size() > 1 ? gondoles.lastElement().getRecord(gondoles.size()) : StepItemGondole.getEmptyRecord());
        }
        throw new Exception();
    }
    public StepItemGondole getGondola(Integer gondolaId) throws Exception {
        if (gondolaId != null && gondolaId < gondoles.size()) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            if (gondola != null) {
                return gondola;
            }
        }
        throw new Exception();
    }
    /**
     * gondoles.get throws for an id at or beyond the size. When shelveId is null and the previous
     * gondola has a shelf with the new record's eid, that shelf's settings are used, with the new
     * eid and gid put back. For example, a new shelf 2 on gondola 3 starts from shelf 2 of gondola
     * 2.
     */
    public JSONObject getShelveRecord(Integer gondolaId, Integer shelveId) throws Exception {
        if (gondolaId != null) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            // Slot 0 is not treated as a predecessor, so gondola 1 gets no copied settings.
            final StepItemGondole oldGondola = gondolaId > 1 ? gondoles.get(gondolaId - 1) : null;
            if (gondola != null) {
                JSONObject jShelve = gondola.getShelveRecord(gondolaId, shelveId);
                if (shelveId == null && oldGondola != null) { // copy the shelf settings from the previous gondola
                    try {
                        JSONObject jOldShelve = oldGondola.getShelveRecord(gondolaId, jShelve.getInt("eid"));
                        jOldShelve.remove("eid");
                        jOldShelve.remove("gid");
                        jOldShelve.put("eid", jShelve.get("eid"));
                        jOldShelve.put("gid", jShelve.get("gid"));
                        jShelve = jOldShelve;
                    } catch (Exception ignore) {
                        // the previous gondola may not have this shelf
                    }
                }
                return addPlanoData(jShelve);
            }
        }
        throw new Exception();
    }
    /**
     * An id past the vector's size makes gondoles.get throw, and a null id or an empty slot throws
     * a bare Exception.
     */
    public JSONObject getProductRecord(Integer gondolaId, Integer shelveId, Integer produitId) throws Exception {
        if (gondolaId != null) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            if (gondola != null) {
                return addPlanoData(gondola.getProductRecord(gondolaId, shelveId, produitId));
            }
        }
        throw new Exception();
    }
    /**
     * A null id appends: it becomes 1 for an empty vector, otherwise size, one past the last slot.
     * For example, gondolas 1 to 3 give size 4, id 4, and a vector grown to 5. An explicit id
     * beyond the end grows the vector and leaves null slots in between; an existing gondola is
     * updated in place.
     */
    public JSONObject saveGondolaRecord(JSONObject jData, Integer gondolaId) throws Exception {
        gondolaId = gondolaId == null ? (gondoles.isEmpty() ? 1 : gondoles.size()) : gondolaId;
        if (gondoles.size() < gondolaId + 1) {
            gondoles.setSize(gondolaId + 1);
        }
        StepItemGondole gondola = gondoles.get(gondolaId);
        if (gondola == null) {
            gondola = new StepItemGondole();
            gondoles.setElementAt(gondola, gondolaId);
        }
        jData = gondola.update(jData, gondolaId);
        // The result is returned only after the XML has been rewritten, so a write failure reaches
        // the caller as an exception.
        writeXmlSmart();
        return jData;
    }
    /**
     * The gondola must already exist. A missing gondola or a null result from it throws, and the
     * XML is then not written.
     */
    public JSONObject saveShelveRecord(JSONObject jData, Integer gondolaId, Integer shelveId) throws Exception {
        JSONObject jShelve = null;
        if (gondolaId != null) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            if (gondola != null) {
                jShelve = gondola.saveShelveRecord(jData, shelveId);
            }
        }
        if (jShelve == null) {
            throw new Exception();
        }
        writeXmlSmart();
        return jShelve;
    }
    public JSONObject saveProductRecord(Context context, JSONObject jProduct, Integer gondolaId, Integer shelveId, Integer produitId) throws Exception {
        JSONObject jNewProduct = null;
        if (gondolaId != null) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            if (gondola != null) {
                // The category object is looked up from the stored catego name on every product
                // save and handed to the gondola.
                jNewProduct = gondola.saveProductRecord(jProduct, Category.getCategory(context, catego), shelveId, produitId);
            }
        }
        if (jNewProduct == null) {
            throw new Exception();
        }
        writeXmlSmart();
        return jNewProduct;
    }
    public String toHtml() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<div id='root' class='planogramme'>\n");
        for (StepItemGondole gondola : gondoles) {
            if (gondola != null) {
                // The loop keeps no index, so indexOf finds this gondola's slot, which is its id.
                sb.append(gondola.toHtml(gondoles.indexOf(gondola)));
            }
        }
        sb.append("</div>");
        return sb.toString();
    }

    public String toSvg(Context context, long widthPx, long heightPx) throws KUserException, IOException {
        final StringBuilder sb = new StringBuilder();
        for (StepItemGondole gondola : gondoles) {
            if (gondola != null) {
                // Each gondola draws into the shared builder at horizontal offset 0, with its slot
                // index as id.
                gondola.toSvg(sb, Category.getCategory(context, catego), 0, widthPx, heightPx, gondoles.indexOf(gondola));
            }
        }
        return sb.toString();
    }

    /**
     * With a non-null etagereId, the gondola deletes the shelf or product itself, and an empty
     * slot is skipped without error. Otherwise the whole gondola is removed, and gondolaId must
     * then be non-null.
     */
    public void deleteRecord(Integer gondolaId, Integer etagereId, Integer produitId) throws Exception {
        if (etagereId != null) {
            final StepItemGondole gondola = gondoles.get(gondolaId);
            if (gondola != null) {
                gondola.deleteRecord(etagereId, produitId);
            }
        } else {
            // intValue selects Vector.remove(int); passing the Integer would choose
            // remove(Object), which searches for an equal element instead. Removal shifts the
            // later gondolas down, so deleting gondola 2 of 1 to 4 renumbers 3 and 4 as 2 and 3.
            gondoles.remove(gondolaId.intValue());
        }
        writeXmlSmart();
    }

    /**
     * The .txt file is deleted first. If that fails, the XML is left in place.
     */
    public void delete() throws Exception {
       if (!stepFile.delete()) {
            throw new Exception("delete failed");
        }
        // A planogram without gondolas has no XML file.
        if (stepFileSmartXml.exists() && !stepFileSmartXml.delete()) {
            throw new Exception("delete failed");
        }
    }
}
