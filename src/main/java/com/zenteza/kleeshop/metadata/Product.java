/*
 * Reads product data files and combines product, image and purchase information for one product.
 * initCache loads Import/Purchases/Products_In_Progress.txt into a shared map from EAN to purchase
 * date. loadProductsList, called by Category, parses one category's Products.txt into EAN-keyed
 * JSON objects. getProductInfos looks up a category through Category.getCategory, then returns the
 * product's data, its face images and, through verifyPurchase, whether it is in progress or
 * already exported via Purchases. getProductInfos throws NullPointerException until initCache has
 * succeeded.
 */
package com.zenteza.kleeshop.metadata;

import android.content.Context;
import android.util.Pair;

import com.zenteza.kleeshop.KUserException;
import com.zenteza.kleeshop.ZenteZa;
import com.zenteza.kleeshop.R;
import com.zenteza.kleeshop.vpack.Purchases;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    // Purchase date per product EAN, read from the products in progress file
    private static Hashtable<String, LocalDate> productsInProgress;

    // Loading data from "Purchases/Products_In_Progress.txt"
    public static void initCache(Context context, File importCountryDir) throws KUserException, IOException {
        // Initialize the products in progress hashmap
        if( productsInProgress == null ) productsInProgress = new Hashtable<>();

        // Reloading clears the entries of any earlier country.
        productsInProgress.clear();

        File productsInProgressFile = new File(new File(importCountryDir, "/Purchases"), "Products_In_Progress.txt");

        // A missing file is not an error: the map stays empty and every product reads as not in
        // progress.
        if( !productsInProgressFile.exists() ) return;

        // This file is read as ISO-8859-1, not UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(productsInProgressFile.toPath()), "ISO8859-1"))) {
            if( reader.ready() ) {
                // Read the file header to found the columns sequences
                List<String> productHeader = Arrays.asList(reader.readLine().split(";"));
                int eanField = productHeader.indexOf("Gencod");
                // Supplies the date column index and its formatter; a null result is rejected like
                // a missing column.
                Pair<Integer, DateTimeFormatter> dateField = ZenteZa.getDateFieldFormat(productHeader);

                if (eanField == -1 || dateField == null ) throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), productsInProgressFile));

                while( reader.ready() ) {
                    String line = reader.readLine();

                    if( line.isEmpty() ) continue;

                    String[] product = line.split(";");

                    try {
                        // Only the first 10 characters are parsed, so anything after them in the
                        // field is ignored.
                        LocalDate purchaseDate = LocalDate.parse(product[dateField.first].substring(0, 10), dateField.second);

                        // Keys are the raw Gencod text, and a repeated EAN keeps the last row's
                        // date.
                        productsInProgress.put(product[eanField], purchaseDate);
                    } catch (DateTimeParseException e) {
                        // The message names the file, the row's EAN and the formatter used.
                        throw new KUserException(String.format(context.getResources().getString(R.string.badDateFormat), productsInProgressFile, product[eanField], dateField.second.toString()));
                    }
                }
            }
        } catch( IOException | RuntimeException e ) {
            // A row too short for its columns is an invalid file too. Setting the map to null makes
            // getProductInfos fail until initCache succeeds again.
            productsInProgress = null;

            throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), productsInProgressFile));
        } catch( KUserException e ) {
            // Header and date errors keep their own message, and the map is still unset.
            productsInProgress = null;

            throw e;
        }
    }

    public static HashMap<String, JSONObject> loadProductsList(Context context, File productsFile) throws KUserException {
        HashMap<String, JSONObject> products = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(productsFile.toPath()), "ISO8859-1"))) {
            if( reader.ready() ) {
                // Read the file header to found the columns sequences
                List<String> productHeader = Arrays.asList(reader.readLine().split(";"));
                int gtinColumn = productHeader.indexOf("Gencod");
                // Header names must match exactly, with Libellé read through ISO-8859-1.
                int nameColumn = productHeader.indexOf("Libell\u00e9");
                int heightColumn = productHeader.indexOf("Hauteur");
                int widthColumn = productHeader.indexOf("Largeur");
                int depthColumn = productHeader.indexOf("Profondeur");
                Pair<Integer, DateTimeFormatter> dateField = ZenteZa.getDateFieldFormat(productHeader);

                if( gtinColumn == -1 || nameColumn == -1 || heightColumn == -1 || widthColumn == -1 || depthColumn == -1 || dateField == null )
                    throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), productsFile));

                while( reader.ready() ) {
                    String line = reader.readLine();

                    if( line.isEmpty() ) continue;

                    String[] product = line.split(";");
                    JSONObject productDetail = new JSONObject();

                    productDetail.put("ean", product[gtinColumn]);
                    productDetail.put("name", product[nameColumn]);
                    productDetail.put("height", product[heightColumn]);
                    productDetail.put("width", product[widthColumn]);
                    productDetail.put("depth", product[depthColumn]);
                    // Unlike initCache, the whole date field is parsed here, and it is stored as a
                    // LocalDate object.
                    productDetail.put("date", LocalDate.parse(product[dateField.first], dateField.second));

                    // A repeated Gencod keeps the last row.
                    products.put(product[gtinColumn], productDetail);
                }
            }
        } catch( IOException | JSONException e ) {
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), productsFile));
        }

        // A file with only a header, or with no lines at all, yields no products and is rejected.
        if( products.isEmpty() )
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), productsFile));

        return products;
    }

    public static JSONObject getProductInfos(Context context, String categoryKey, String productKey) throws NullPointerException, KUserException, JSONException, IOException {
        // Runs before the null check, so an unknown category name creates its directory even when
        // the cache is unset.
        Category category = Category.getCategory(context, categoryKey);
        Objects.requireNonNull(productsInProgress);

        JSONObject allData = new JSONObject();

        // getProductData may return null, and getProductFaces returns null without an image
        // folder. org.json's put drops a key whose value is null, so data, faces or
        // purchaseModality can be absent.
        allData.put("data", category.getProductData(productKey));
        allData.put("faces", category.getProductFaces(productKey));
        allData.put("purchaseModality", verifyPurchase(productKey));

        return allData;
    }

    /**
     * Returns null when the product is neither in progress nor found by Purchases.get.
     */
    private static JSONObject verifyPurchase(String productKey) throws JSONException {
        JSONObject purchaseModality = new JSONObject();
        LocalDate purchaseDate = null;
        String productShop = null;

        // The in-progress file takes precedence over export records, and the key is looked up as
        // passed, without normalizing.
        if( productsInProgress.containsKey(productKey) ) {
            purchaseDate = productsInProgress.get(productKey);
            purchaseModality.put("purchaseModality", "progress");
        } else {
            JSONObject purchaseInfo = Purchases.get(productKey);

            if( purchaseInfo != null ) {
                // Export dates are parsed with ZenteZa.outputDateFormat, and the store name is
                // read alongside.
                purchaseDate = LocalDate.parse(purchaseInfo.getString("date"), ZenteZa.outputDateFormat);
                productShop = purchaseInfo.getString("store");

                purchaseModality.put("purchaseModality", "export");
            }
        }

        if( purchaseDate == null ) return null;

        // Shown in the device locale's short date style.
        purchaseModality.put("dateAcquisition", purchaseDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

        // Only export records carry a store, so in-progress products have no productInfo.
        if( productShop != null ) purchaseModality.put("productInfo", productShop);

        return purchaseModality;
    }
}
