/*
 * Keeps a static map of categories, each built from one sub-directory of the country's Category
 * import directory. Each category's products are read through Product.loadProductsList, and its
 * image folder is the same-named directory under the images Category directory. initCache must run
 * first: it sets the shared category directory, fills the map, and then attaches sorted
 * sub-category names from Sub_Category.txt. getCategory and getCategoryList throw
 * NullPointerException while that directory is unset, and getCategory adds any unknown name by
 * creating its directory on disk. Instance methods look up a product by normalized EAN and find
 * its face images by splitting that EAN into a folder name and a file prefix.
 */
package com.zenteza.kleeshop.metadata;

import android.content.Context;

import com.zenteza.kleeshop.KUserException;
import com.zenteza.kleeshop.ZenteZa;
import com.zenteza.kleeshop.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains many static functions and attributes for:
 *  - Handling physical data relative to a category (name, ...) and the child sub-category names,
 *  - Load products relative to this category (supposing a file can be present in folder named "Products.txt"),
 *  - Load the faces of product images.
 */
public class Category {
    // Directory holding one sub-directory per category
    private static File categoDir;

    // List of categories
    private static final HashMap<String, Category> categories = new HashMap<>();

    // Products of this category, keyed by EAN
    private HashMap<String, JSONObject> productsList = new HashMap<>();
    /**
     * Stays an empty array unless Sub_Category.txt lists this category; loadSubCategoFile replaces
     * it whole rather than merging.
     */
    private JSONArray subCategoriesList = new JSONArray();

    // Images of this category
    private final File imageDir; // One sub folder per first 7 digits of the EAN; files are named by the remaining digits followed by the face number

    // Load category
    public Category(Context context, File categoryDir, File categoryImagesDir) throws KUserException {
        // Load products
        imageDir = categoryImagesDir;

        File productsFile = new File(categoryDir, "Products.txt");

        // A category directory without Products.txt is accepted and keeps an empty product map, so
        // getProductData returns null for every key.
        if( !productsFile.exists() ) {
            return;
        }

        // loadProductsList throws when the file holds no product rows, and initCache then fails
        // for the whole country.
        productsList = Product.loadProductsList(context, productsFile);
    }

    /**
     * Loading the sub-category names of each category from "Sub_Category.txt"
     */
    private static void loadSubCategoFile(Context context, File LoadFilePath) throws KUserException, IOException, JSONException {
        // Groups sub-category names by category name; this local map shadows the static categories
        // field.
        HashMap<String, ArrayList<String>> categories = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(LoadFilePath.toPath()), StandardCharsets.UTF_8))) {
            if( reader.ready() ) {
                // Read the file header to found the columns sequences
                List<String> headers = Arrays.asList(reader.readLine().split(";"));
                // Both columns may sit anywhere in the header, and these indexes are reused for
                // every row.
                int categoryField = headers.indexOf("Category");
                int subCategoryField = headers.indexOf("Sub_Category");

                if (categoryField == -1 || subCategoryField == -1)
                    throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), LoadFilePath));

                while (reader.ready()) {
                    String line = reader.readLine();

                    if (line.isEmpty()) continue;

                    String[] columns = line.split(";");

                    if( !categories.containsKey(columns[categoryField]) )
                        categories.put(columns[categoryField], new ArrayList<>());

                    // A row shorter than either column index throws
                    // ArrayIndexOutOfBoundsException, which the catch below turns into the same
                    // invalid-file error; duplicate sub-category names are kept.
                    Objects.requireNonNull(categories.get(columns[categoryField])).add(columns[subCategoryField]);
                }
            }
        } catch (Exception e) {
            // Every failure, including the header check above, ends as an invalid-file
            // KUserException naming the file.
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), LoadFilePath));
        }

        for (Map.Entry<String, ArrayList<String>> entry : categories.entrySet()) {
            // For a name that has no directory yet, getCategory creates one along with an empty
            // Category, so this file can add categories.
            Category category = getCategory(context, entry.getKey());

            ArrayList<String> listSubCategories = entry.getValue();

            // Natural String order, so for example "B10" sorts before "B2".
            listSubCategories.sort((o1, o2) -> o1.compareTo(o2));

            category.subCategoriesList = new JSONArray(listSubCategories.toArray());
        }
    }

    /**
     * Loading data from the "Category" directory of the import directory
     */
    public static void initCache(Context context, File importCountryDir, File imagesCountryDir) throws KUserException, IOException, JSONException {
        categories.clear();

        categoDir = new File(importCountryDir, "/Category");

        try {
            // An empty Category directory counts as invalid.
            if( !categoDir.isDirectory() || Objects.requireNonNull(categoDir.listFiles()).length == 0 )
                throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), categoDir));

            File imageCountryCategoDir = new File(imagesCountryDir, "/Category");

            if( !imageCountryCategoDir.isDirectory() )
                throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), imageCountryCategoDir));

            File[] categoryDirList = Objects.requireNonNull(categoDir.listFiles());

            // Only directories become categories, and plain files are skipped. Each category's
            // image folder may not exist, in which case its face methods return null.
            for( File category : categoryDirList )
                if( category.isDirectory() )
                    categories.put(category.getName(), new Category(context, category, new File(imageCountryCategoDir, category.getName())));
        } catch( Exception e ) {
            // On any failure the directory and map are reset, so getCategory and getCategoryList
            // throw NullPointerException until a later initCache succeeds.
            categoDir = null;
            categories.clear();

            throw e;
        }

        // Runs outside the try, so a bad Sub_Category.txt throws while the loaded categories and
        // directory stay set.
        File loadFilePath = new File(importCountryDir, "Sub_Category.txt");
        if( loadFilePath.exists() && loadFilePath.isFile() ) loadSubCategoFile(context, loadFilePath);
    }

    public static Category getCategory(Context context, String categoryName) throws NullPointerException, IOException, KUserException {
        Objects.requireNonNull(categoDir);

        if( categoryName == null || categoryName.isEmpty() )
            throw new NullPointerException();

        if( !categories.containsKey(categoryName) ) {
            File category = new File(categoDir, categoryName);
            // The new category gets no image directory, so its face methods return null, and its
            // product map is empty.
            Files.createDirectory(category.toPath());

            categories.put(category.getName(), new Category(context, category, null));
        }

        return categories.get(categoryName);
    }

    public static JSONArray getCategoryList() throws NullPointerException {
        Objects.requireNonNull(categoDir);

        // Order follows the HashMap keys, not the names.
        return new JSONArray(categories.keySet());
    }

    public JSONObject getProductData(String productKey ) {
        if( productKey == null || productKey.isEmpty() )
            throw new NullPointerException();

        return productsList.get(ZenteZa.normalizeEan(productKey));
    }

    public JSONObject getProductFaces(String productKey ) {
        if( imageDir == null || !imageDir.exists() ) return null;

        JSONObject productFaces = new JSONObject();

        productKey = ZenteZa.normalizeEan(productKey);

        // Example: normalized key 1234567890123 gives folder 1234567 and file prefix 890123.
        String photoSuffix = productKey.substring(7);
        File photoDirectory = new File(imageDir, productKey.substring(0, 7));

        // list is used only to visit names: the filter always returns false, so nothing is
        // collected there and faces are gathered in productFaces instead. A missing folder gives
        // an empty object.
        photoDirectory.list((dir, name) -> {
            // Length 11 with the face digit at index 6 fits a 6-character prefix plus one digit
            // and a four-character extension, such as 8901231.jpg for face 1.
            if (name.startsWith(photoSuffix) && name.length() == 11) {
                char photo = name.charAt(6);

                // Only faces 1, 2, 3, 7, 8 and 9 are reported, each keyed by its digit.
                if (Arrays.asList('1', '2', '3', '7', '8', '9').contains(photo)) {
                    File file = new File(photoDirectory, name);

                    try {
                        productFaces.put(String.valueOf(photo), ZenteZa.getRelativeSrc(file.toPath()));
                    } catch (JSONException ignored) {
                    }
                }
            }

            return false;
        });

        return productFaces;
    }

    public File getProductFaceFile(String productKey, String faceKey) {
        if( productKey == null || productKey.isEmpty() || faceKey == null || faceKey.isEmpty() )
            throw new NullPointerException();

        if( imageDir == null || !imageDir.exists() ) return null;

        // Any other face key returns null without touching the disk.
        if( Arrays.asList("1", "2", "3", "7", "8", "9").contains(faceKey) ) {
            productKey = ZenteZa.normalizeEan(productKey);

            // With the key above and face 7, this is 1234567/8901237.jpg under the image
            // directory.
            File photoFile = new File(new File(imageDir, productKey.substring(0, 7)), productKey.substring(7) + faceKey + ".jpg");

            return photoFile.isFile() ? photoFile : null;
        }

        return null;
    }

    public JSONArray getSubCategoryList() {
        return subCategoriesList;
    }
}
