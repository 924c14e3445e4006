/*
 * Caches the store list from Import/Stores/Stores.txt and appends new stores to it, with No,
 * Enseigne and Ville as the known columns. initCache remembers the header column order and loads
 * each row's number, name and city. Any failure unsets the file, after which addStore and
 * getStoreList throw NullPointerException. addStore skips a store whose name and city both match a
 * cached one, writes a row in header order and adds it to the cache. getStoreList returns the
 * cache sorted by name.
 */
package com.zenteza.kleeshop.metadata;

import android.content.Context;

import com.zenteza.kleeshop.KUserException;
import com.zenteza.kleeshop.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    // Cached store entries
    private static final List<JSONObject> stores = new LinkedList<>();

    // File
    private static File storeFile;
    /**
     * Header column order that addStore follows when writing rows.
     */
    private static List<String> storeColumns;

    /**
     * Loading data from "Stores.txt" that is the data file for stores
     */
    public static void initCache(Context context, File importCountryDir) throws KUserException {
        stores.clear();

        File storesDir = new File(importCountryDir, "/Stores");
        storeFile = new File(storesDir, "Stores.txt");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(storeFile.toPath()), StandardCharsets.UTF_8))) {
            if( reader.ready() ) {
                // Read the file header to found the columns sequences
                storeColumns = Arrays.asList(reader.readLine().split(";"));
                int index = storeColumns.indexOf("No");
                int name = storeColumns.indexOf("Enseigne");
                int city = storeColumns.indexOf("Ville");

                // Caught below and reported with the absolute path.
                if (index == -1 || name == -1 || city == -1) throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), storeFile));

                while( reader.ready() ) {
                    String line = reader.readLine();

                    if( line.isEmpty() ) continue;

                    String[] storeData = line.split(";");

                    JSONObject store = new JSONObject();

                    // The index stays as the text from the file, while new stores get an int.
                    store.put("index", storeData[index]);
                    store.put("name", storeData[name]);
                    store.put("city", storeData[city]);

                    stores.add(store);
                }
            } else {
                // An empty file takes the columns that addStore writes first as its header.
                storeColumns = Arrays.asList("No", "Enseigne", "Ville");
            }
        } catch( Exception e ) {
            // A missing Stores.txt also fails here, so the file must exist even when empty.
            String filePath = storeFile.getAbsolutePath();
            storeFile = null;
            stores.clear();

            throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), filePath));
        }
    }

    public static void addStore( JSONObject store ) throws JSONException, IOException {
        Objects.requireNonNull(storeFile);

        // Only name is required, and city may be missing.
        if( store == null || store.length() == 0 || !store.has("name") )
            throw new NullPointerException();

        for( JSONObject sto : stores ) {
            // A duplicate needs both name and city equal. When the cache is not empty, a store
            // with no city throws JSONException here before anything is written.
            if( sto.getString("name").equals(store.getString("name")) && sto.getString("city").equals(store.getString("city")))
                return;
        }

        // Five cached stores give number 6.
        int index = stores.size() + 1;

        StringBuilder strBuilder = new StringBuilder();

        for( String column : storeColumns ) {
            switch (column) {
                case "No":
                    store.put("index", index);
                    strBuilder.append(index).append(";");
                    break;
                case "Enseigne":
                    strBuilder.append(store.getString("name")).append(";");
                    break;
                case "Ville":
                    // A missing city is written as noCity, while the object itself keeps no city
                    // field.
                    strBuilder.append(store.optString("city", "noCity")).append(";");
                    break;
                default:
                    // Unknown columns get the placeholder --.
                    strBuilder.append("--").append(";");
                    break;
            }
        }

        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(storeFile, true), StandardCharsets.UTF_8))) {
            // Removes the separator after the last column.
            strBuilder.deleteCharAt(strBuilder.lastIndexOf(";"));

            // Zero only when the file was empty before this call, since the buffered writes are
            // not flushed yet; in that case the header goes first.
            if (storeFile.length() == 0) {
                bw.write(String.join(";", storeColumns));
                bw.newLine();
            }

            bw.write(strBuilder.toString());
            bw.newLine();

            stores.add(store);
        }
    }

    public static JSONArray getStoreList() throws JSONException {
        Objects.requireNonNull(storeFile);

        // Sorts the shared cache in place by name only; List.sort is stable, so stores with the
        // same name keep their current order.
        stores.sort((o1, o2) -> {
            try {
                return ((String) o1.get("name")).compareTo((String) o2.get("name"));
            } catch (Exception ignored) {
            }

            return 0;
        });

        return new JSONArray(stores.toArray());
    }
}
