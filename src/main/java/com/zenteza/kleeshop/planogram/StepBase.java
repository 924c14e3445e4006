/*
 * Keeps one StepFile per planogram file name in an in-memory table and routes each request to it
 * by record kind. loadExportDir must run first, because every lookup resolves names against the
 * static Planograms folder it sets. load is the single way to reach a StepFile: it serves cached
 * instances, refuses names that resolve outside the folder, and lets StepFile's constructor create
 * absent files. As a result, createPlanogram and the read, save and delete calls all share one
 * instance per name. Deleting a whole planogram drops it from the table before its files are
 * removed.
 */
package com.zenteza.kleeshop.planogram;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class StepBase {
    /**
     * The cache is keyed by the exact name string, so two spellings of the same file get separate
     * entries.
     */
    private final Hashtable<String, StepFile> listStepFile = new Hashtable<>();
    /**
     * This field is static and so shared by all instances. It is null until loadExportDir runs,
     * and load fails before that.
     */
    private static File fileExportDir;

    public static void loadExportDir(File kleeShopExportDir) {
        fileExportDir = new File(kleeShopExportDir, "Planograms");
    }

    private StepFile load(Context context, String filename) throws Exception {
        // A cached instance is returned without checking that its file still exists on disk.
        if (listStepFile.containsKey(filename)) {
            return listStepFile.get(filename);
        }
        File stepFile = new File(fileExportDir, filename);
        // Canonical paths resolve .. and links, so a name such as ../x.txt is refused before any
        // file is touched.
        if (!isInsideExportDir(stepFile)) {
            throw new Exception();
        }
        // Construction comes first because StepFile's constructor creates an absent file and
        // parses an existing one. The existence check then only passes once a file is really
        // there.
        StepFile step = new StepFile(context, stepFile);
        if (!stepFile.exists()) {
            throw new Exception();
        }
        // Only a fully built instance is cached, so a failed load is retried from disk on the next
        // call.
        listStepFile.put(filename, step);
        return step;
    }

    private static boolean isInsideExportDir(File file) throws IOException {
        // The trailing separator stops a sibling folder such as Planograms2 from passing the
        // prefix test, and it also makes the folder itself fail the test.
        final String base = fileExportDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Builds the file name from a timestamp to the second plus the metadata, creates the file
     * through load, and writes the metadata as its first line. Country keeps at most 2 characters;
     * shop, catego, shelf and family keep at most 57 each, and a missing shelf or family leaves an
     * empty part. Example: country FRA, shop A/B, catego Milk and no shelf or family give
     * <timestamp>_FR_A-B_Milk__.txt.
     */
    public JSONObject createPlanogram(Context context, JSONObject planogram) throws Exception {
        String stepFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_";
        stepFileName = stepFileName + planogram.getString("country").subSequence(0, Math.min(2, planogram.getString("country").length()));
        stepFileName = stepFileName + "_" + planogram.getString("shop").subSequence(0, Math.min(57, planogram.getString("shop").length()));
        stepFileName = stepFileName + "_" + planogram.getString("catego").subSequence(0, Math.min(57, planogram.getString("catego").length()));
        stepFileName = stepFileName + "_" + planogram.optString("shelf", "").subSequence(0, Math.min(57, planogram.optString("shelf", "").length()));
        stepFileName = stepFileName + "_" + planogram.optString("family", "").subSequence(0, Math.min(57, planogram.optString("family", "").length()));
        stepFileName = stepFileName + ".txt";
        // Space, plus, quote, star, slash, colon, angle brackets, question mark, backslash, pipe
        // and NUL each become a hyphen. The timestamp and .txt contain none of these characters.
        stepFileName = stepFileName.replaceAll("[+ \"*/:<>?\\\\|\000]", "-");
        // Only a name already in the cache is refused, for example two calls with the same
        // metadata within one second.
        if (listStepFile.containsKey(stepFileName)) {
            throw new Exception();
        }
        StepFile step = load(context, stepFileName);
        if (step == null) {
            throw new Exception();
        }
        // setMetadata writes the JSON only while the file is empty, which is the case when load
        // has just created it.
        step.setMetadata(planogram);
        // The filename is added after the JSON was written, so it is not part of the stored
        // metadata.
        planogram.put("filename", stepFileName);
        return planogram;
    }

    /**
     * A null file name or an unknown record name returns null, and a null recordName makes the
     * switch throw a NullPointerException. Ids pass through unchanged, so their meaning, including
     * null, is decided by StepFile.
     */
    public JSONObject getRecord(Context context, String stepFileName, String recordName, Integer gondoleId, Integer etagereId, Integer produitId) throws Exception {
        if (stepFileName != null) {
            final StepFile step = load(context, stepFileName);
            if (step != null) {
                switch (recordName) {
                    case "gondola":
                        return step.getGondolaRecord(gondoleId);
                    case "shelve":
                        return step.getShelveRecord(gondoleId, etagereId);
                    case "product":
                        return step.getProductRecord(gondoleId, etagereId, produitId);
                    // The planogram case returns the context of the highest gondola merged with
                    // the file metadata.
                    case "planogram":
                        return step.getLastContext();
                }
            }
        }
        return null;
    }

    /**
     * A null gondoleId deletes the whole planogram. Otherwise StepFile deletes a gondola, a shelf
     * or a product, depending on which of the lower ids are null.
     */
    public void deleteRecord(Context context, String stepFileName, Integer gondoleId, Integer etagereId, Integer produitId) throws Exception {
        if (stepFileName != null) {
            final StepFile step = load(context, stepFileName);
            if (step != null) {
                if (gondoleId != null) {
                    step.deleteRecord(gondoleId, etagereId, produitId);
                } else {
                    // The cache entry is removed first, so no later call reaches this instance,
                    // even if deleting the files then throws.
                    listStepFile.remove(stepFileName);
                    step.delete();
                }
            }
        }
    }

    /**
     * Only gondola, shelve and product records can be saved. Any other type returns null, but only
     * after the file has been loaded.
     */
    public JSONObject saveRecord(Context context, String stepFileName, String recordType, JSONObject jData, Integer gondoleId, Integer etagereId, Integer produitId) throws Exception {
        if (stepFileName != null) {
            final StepFile step = load(context, stepFileName);
            if (step != null) {
                switch (recordType) {
                    case "gondola":
                        return step.saveGondolaRecord(jData, gondoleId);
                    case "shelve":
                        return step.saveShelveRecord(jData, gondoleId, etagereId);
                    case "product":
                        return step.saveProductRecord(context, jData, gondoleId, etagereId, produitId);
                }
            }
        }
        return null;
    }

    public String toHtml(Context context, String stepFileName) throws Exception {
        final StepFile step = load(context, stepFileName);
        if (step != null) {
            return step.toHtml();
        }
        return null;
    }

    public String toSvg(Context context, String stepFileName, long widthPx, long heightPx) throws Exception {
        final StepFile step = load(context, stepFileName);
        if (step != null) {
            return step.toSvg(context, widthPx, heightPx);
        }
        return null;
    }

    /**
     * Lists every .txt planogram in the folder as its stored metadata plus its filename. listFiles
     * returns null when the folder is missing, and requireNonNull turns that into a
     * NullPointerException.
     */
    public JSONArray getPlanogramList(Context context) throws Exception {
        final JSONArray jPlanogram = new JSONArray();
        for (File stepFile : Objects.requireNonNull(fileExportDir.listFiles())) {
            if (stepFile.getName().endsWith(".txt")) {
                byte[] encoded = Files.readAllBytes(stepFile.toPath());
                // The bytes are decoded with the platform default charset, the same default
                // FileWriter used when it wrote the metadata.
                String plano = new String(encoded);
                if (plano.startsWith("def;")) { // an old planogram is converted as opening it does
                    load(context, stepFile.getName());
                    // The file is read again because the conversion replaced its contents with
                    // JSON metadata.
                    plano = new String(Files.readAllBytes(stepFile.toPath()));
                }
                // An empty file is skipped. Any other content must parse as one JSON object, or
                // the whole listing fails.
                if (!plano.isEmpty()) {
                    final JSONObject jPlano = new JSONObject(plano);
                    jPlano.put("filename", stepFile.getName());
                    jPlanogram.put(jPlano);
                }
            }
        }
        return jPlanogram;
    }

    /**
     * This goes through the same caching and path check as the other calls, and returns the
     * StepFile itself.
     */
    public StepFile getPlanogram(Context context, String filename) throws Exception {
        return load(context, filename);
    }
}
