/*
 * Bridge between the web page and the app's data, exposed to JavaScript through request. request
 * maps an endpoint name to a call on the metadata, planogram and vpack classes, or to
 * postNewPhoto, and answers with a JSON string of the form {"response": value}. State is kept in
 * static fields: the constructor sets mContext and appDirectory, which KleeDisconnected reads
 * through getRelativeSrc, and setDirectories must run before postNewPhoto so that the export
 * directories are set. Failures are caught in request and shown on the UI thread: user errors as
 * an information dialog, anything else as a Crashlytics report and a dialog that closes the app.
 */
package com.zenteza.kleeshop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenteza.kleeshop.metadata.Category;
import com.zenteza.kleeshop.metadata.Country;
import com.zenteza.kleeshop.metadata.Family;
import com.zenteza.kleeshop.metadata.Product;
import com.zenteza.kleeshop.metadata.Store;
import com.zenteza.kleeshop.planogram.StepBase;
import com.zenteza.kleeshop.planogram.StepItemEtagere;
import com.zenteza.kleeshop.vpack.Purchases;
import com.zenteza.kleeshop.vpack.ScanProduct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenteZa {

    /**
     * Static and reassigned by each constructor, so the most recently built ZenteZa decides the
     * context used by every instance.
     */
    static MainActivity     mContext;
    /**
     * Both export directories are null until setDirectories is called.
     */
    static File             exportScanDir;
    static File             photoExportDir;
    /**
     * The "Klee" folder inside the chosen external files directory; read by getRelativeSrc and
     * passed to Country.
     */
    public static File      appDirectory;
    /**
     * Each ZenteZa has its own StepBase, which serves all planogram endpoints of request.
     */
    StepBase                stepBase = new StepBase();
    /**
     * Localized short date format; the locale is applied when the formatter is used.
     */
    public static final DateTimeFormatter outputDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);

    ZenteZa(MainActivity context){
        mContext = context;
        // The permission request is asynchronous; construction goes on without waiting for the
        // user's answer.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        }
        // Index 0 is the primary storage; a non-null index 1, used when the storage state reports
        // mounted, is a second volume such as a removable card.
        File[] ext_files_paths = mContext.getExternalFilesDirs(null);
        File ext_storage_path = ext_files_paths[0];
        String ext_state = Environment.getExternalStorageState();
        if (ext_state.equals(Environment.MEDIA_MOUNTED) && ext_files_paths.length > 1 && ext_files_paths[1] != null) { //External storage mounted and not primary storage
            ext_storage_path = ext_files_paths[1];
        }
        appDirectory = new File(ext_storage_path, "Klee");
    }

    /**
     * Prefers a "Date" column in dd/MM/yyyy and falls back to "DateEN" in M/d/yyyy. For example,
     * fields ["Ean", "DateEN"] give (1, M/d/yyyy). When both are absent it returns null, and the
     * first match is used when a name repeats.
     */
    public static Pair<Integer, DateTimeFormatter> getDateFieldFormat(List<String> fields){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        int index = fields.indexOf("Date");
        if(index == -1) {
            formatter = DateTimeFormatter.ofPattern("M/d/yyyy");
            index = fields.indexOf("DateEN");
        }
        if(index == -1)
            return null;
        return new Pair<>(index, formatter);
    }

    /**
     * Both folders are placed under _photodir and are not created here; postNewPhoto creates the
     * Photos folder on first use.
     */
    public static void setDirectories(File _appDirectory, File _photodir) throws JSONException, IOException {
        photoExportDir = new File(_photodir , "Photos");
        exportScanDir = new File(_photodir , "VeillePack");
    }

    /**
     * newPhotoPath is a name inside the app's pictures directory, where KleeWebChromeClient
     * creates camera files. The photo is moved to photoExportDir under a timestamp name, and the
     * new path is returned.
     */
    public String postNewPhoto(String newPhotoPath, JSONObject description) throws IOException {
        File tempFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), newPhotoPath);
        try {
            // The description JSON is stored as the EXIF image description; any failure is ignored
            // and the photo is still moved without it.
            ExifInterface exifInterface = new ExifInterface(tempFile.getPath());
            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description.toString());
            exifInterface.saveAttributes();
        } catch (Exception ignored) {}
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Names only have second resolution, so a photo whose name is taken gets a number after it.
        String targetName = f.format(LocalDateTime.now());
        File targetFile = new File(photoExportDir, targetName+".jpg");
        // Example: if NAME.jpg exists, NAME_1.jpg and then NAME_2.jpg are tried until a free name
        // is found, so the move below does not meet an existing target.
        for (int i = 1; targetFile.exists(); i++)
            targetFile = new File(photoExportDir, targetName+"_"+i+".jpg");
        if (!photoExportDir.exists()) //Check for export directory and create it if missing
            Files.createDirectory(photoExportDir.toPath());
        // A failed move throws IOException, which request reports as a system error.
        Files.move(tempFile.toPath(), targetFile.toPath());
        // Delete all tmp files
        String outputFile = targetFile.toString();
        // Every file in the pictures directory is deleted, not just this photo, so other camera
        // files waiting there are removed too.
        File[] tmpFiles = tempFile.getParentFile().listFiles();
        if (tmpFiles != null) {
            for (File file : tmpFiles) {
                file.delete();
            }
        }
        return outputFile;
    }

    @JavascriptInterface
    public String request(String url, String arguments) {
        JSONObject response = new JSONObject();
         try {
             JSONObject params = new JSONObject(arguments);
             switch (url) {
                 case "getPlanogramList":
                     response.put("response", stepBase.getPlanogramList(mContext));
                     break;
                 case "getLocalisedCountriesList":
                     response.put("response", Country.getCountries(mContext, appDirectory));
                     break;
                 case "getVersion":
                     response.put("response", String.valueOf(BuildConfig.VERSION_CODE));
                     break;
                 case "getStoreList":
                     response.put("response", Store.getStoreList());
                     break;
                 case "getCategoryList":
                     response.put("response", Category.getCategoryList());
                     break;
                 case "getSubCategoryList":
                     String catego = params.getString("catego");
                     response.put("response", Category.getCategory(mContext, catego).getSubCategoryList());
                     break;
                 case "getFamilyList":
                     response.put("response", Family.getFamilyList());
                     break;
                 case "getProductInfos":
                     response.put("response", Product.getProductInfos(mContext, params.getString("catego"), params.getString("ean")));
                     break;
                 case "getPlanogram":
                     response.put("response", stepBase.getRecord(mContext, params.getString("filename"), "planogram", null, null, null));
                     break;
                 case "getGondola":
                     // isNull is true for a missing key as well as a JSON null, so gid is optional
                     // here and passed as null.
                     response.put("response", stepBase.getRecord(mContext, params.getString("filename"), "gondola", !params.isNull("gid")? params.getInt("gid"):null, null, null));
                     break;
                 case "getShelve":
                     // A shelf needs gid; eid is optional.
                     response.put("response", stepBase.getRecord(mContext, params.getString("filename"), "shelve", params.getInt("gid"),!params.isNull("eid")? params.getInt("eid"):null, null));
                     break;
                 case "getPlanoSvg":
                     response.put("response", stepBase.toSvg(mContext, params.getString("filename"), params.getLong("contentWidth"), params.getLong("contentHeight")));
                     break;
                 case "getPlanoHtml":
                     response.put("response", stepBase.toHtml(mContext, params.getString("filename")));
                     break;
                 case "getProduct":
                     // A product needs gid and eid; pid is optional.
                     response.put("response", stepBase.getRecord(mContext, params.getString("filename"), "product", params.getInt("gid"), params.getInt("eid"), !params.isNull("pid")? params.getInt("pid"):null));
                     break;
                 case "createPlanogram":
                     response.put("response", stepBase.createPlanogram(mContext, params.getJSONObject("data")));
                     break;
                 case "setCountry":
                     // Endpoints with nothing to return answer with an empty string as the
                     // response.
                     Country.setCountry(mContext, appDirectory, params.getString("country"));
                     response.put("response", "");
                     break;
                 case "createStore":
                     Store.addStore(params);
                     response.put("response", "");
                     break;
                 case "createFamily":
                     Family.addFamily(params);
                     response.put("response", "");
                     break;
                 case "addScanProduct":
                     response.put("response", ScanProduct.addScanProduct(params));
                     break;
                 case "addExportPurchaseRecord":
                     response.put("response", Purchases.addPurchase(params));
                     break;
                 case "saveGondola":
                     // The save endpoints take the same optional-id rules as the matching get
                     // endpoints.
                     response.put("response", stepBase.saveRecord(mContext, params.getString("filename"), "gondola", params.getJSONObject("data"), !params.isNull("gid")? params.getInt("gid"):null, null, null));
                     break;
                 case "saveShelve":
                     response.put("response", stepBase.saveRecord(mContext, params.getString("filename"), "shelve", params.getJSONObject("data"), params.getInt("gid"), !params.isNull("eid")? params.getInt("eid"):null, null));
                     break;
                 case "saveProduct":
                     response.put("response", stepBase.saveRecord(mContext, params.getString("filename"), "product", params.getJSONObject("data"), params.getInt("gid"), params.getInt("eid"), !params.isNull("pid")? params.getInt("pid"):null));
                     break;
                 case "addNewPhoto":
                     response.put("response", postNewPhoto(params.getString("baseName"), params.getJSONObject("photo")));
                     break;
                 case "loadScanProduct":
                     response.put("response", ScanProduct.loadScanProduct(mContext, params));
                     break;
                 case "deletePurchaseRecord":
                     response.put("response", Purchases.deletePurchase(params));
                     break;
                 case "deletePlanoObject":
                     // Each id may be left out and is then passed as null.
                     stepBase.deleteRecord(mContext, params.getString("filename"), !params.isNull("gid") ? params.getInt("gid") : null, !params.isNull("eid") ? params.getInt("eid") : null, !params.isNull("pid") ? params.getInt("pid") : null);
                     response.put("response", "");
                     break;
                // Removes a product from one shelf and answers with the shelf's last remaining
                // product record, tagged with gid and eid, or with "" when the shelf is now empty.
                case "deletePlanogramProduct":
                     String filename = params.getString("filename");
                     StepItemEtagere shelve = stepBase.getPlanogram(mContext, filename)
                             .getGondola(params.getInt("gid")).getShelve(params.getInt("eid"));
                     shelve.deleteProduct(!params.isNull("pid") ? params.getInt("pid") : null);
                     JSONObject nextProduct = shelve.getLastProductRecord();
                     response.put("response", "");
                     if(nextProduct != null) {
                         nextProduct.put("gid", params.getInt("gid"));
                         nextProduct.put("eid", params.getInt("eid"));
                         response.put("response", nextProduct);
                     }
                     // The planogram is fetched again by filename and written after the change.
                     stepBase.getPlanogram(mContext, filename).writeXmlSmart();
                     break;
                 default:
                     break;
             }
         }
        catch (KUserException ex) {
            // User errors show their message and leave the app open. The bridge runs on a thread of
            // its own, so the dialog is shown on the UI thread.
            mContext.runOnUiThread(() -> new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.userError))
                .setMessage(ex.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show());
        }
         catch(Exception e) {
             // Everything that is not a KUserException, including JSON errors in the arguments, is
             // reported with the endpoint and the raw arguments as custom keys.
             FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
             crashlytics.setCustomKey("endpoint", url);
             crashlytics.setCustomKey("data", arguments);
             crashlytics.setCustomKey("webview", WebView.getCurrentWebViewPackage().versionName);
             crashlytics.recordException(e);
             // OK on this dialog calls finishAffinity, closing the app's activities.
             mContext.runOnUiThread(() -> new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.systemError))
                .setMessage(mContext.getResources().getString(R.string.bugReportSended))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mContext.finishAffinity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show());
        }
        // After a caught error this returns whatever was put before the failure, usually "{}".
        return response.toString();
    }

    /**
     * Left-pads with zeros to 13 characters by padding with spaces and then replacing every space.
     * For example, "12345678" becomes "0000012345678". Any space already inside the code also
     * turns into a zero. Codes of 13 or more characters are returned unchanged.
     */
    public static String normalizeEan(String ean) {
        return ean.length()<13? String.format("%13s", ean).replace(' ', '0') : ean;
    }

    /**
     * With a path, the result is relative to appDirectory: for example, appDirectory/plans/a.xml
     * gives "plans/a.xml". With null, appDirectory itself is returned. Both paths must be of the
     * same kind, absolute or relative, or relativize throws.
     */
    public static Path getRelativeSrc(Path path){
        if(path!=null)
            return appDirectory.toPath().relativize(path);
        return appDirectory.toPath();
    }

}
