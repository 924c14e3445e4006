/*
 * Caches the family list from Import/Family/Family.txt and appends new families to that file.
 * initCache must run first: it reads the semicolon header to remember the column order and loads
 * the No and Name of each row. On any failure it unsets the file, so addFamily and getFamilyList
 * throw NullPointerException. addFamily writes a row in the remembered column order and adds it to
 * the cache, and getFamilyList sorts the cache by name before returning it.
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

public class Family {
    // Cached family entries
    private static final List<JSONObject> families = new LinkedList<>();

    // File
    private static File familyFile;
    /**
     * Header columns in file order; addFamily writes its rows in this order.
     */
    private static List<String> familyColumns;

    /**
     * Loading data from "Family.txt" that is the data file for family
     */
    public static void initCache(Context context, File importCountryDir) throws KUserException {
        families.clear();

        File familyDir = new File(importCountryDir, "/Family");
        familyFile = new File(familyDir, "Family.txt");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(familyFile.toPath()), StandardCharsets.UTF_8))) {
            if( reader.ready() ) {
                // Read the file header to found the columns sequences
                familyColumns = Arrays.asList(reader.readLine().split(";"));
                int index = familyColumns.indexOf("No");
                int name = familyColumns.indexOf("Name");

                // This KUserException is caught below and rethrown with the absolute file path.
                if (index == -1 || name == -1) throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), familyFile));

                while( reader.ready() ) {
                    String line = reader.readLine();

                    if( line.isEmpty() ) continue;

                    String[] familyData = line.split(";");

                    JSONObject family = new JSONObject();

                    // The index is kept as the text read from the file, while addFamily stores a
                    // number.
                    family.put("index", familyData[index]);
                    family.put("name", familyData[name]);

                    families.add(family);
                }
            } else {
                // An empty file takes the columns that addFamily writes first as its header.
                familyColumns = Arrays.asList("No", "Name");
            }
        } catch( Exception e ) {
            // A missing Family.txt also lands here, so the file must exist even when empty.
            String filePath = familyFile.getAbsolutePath();
            familyFile = null;
            families.clear();

            throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), filePath));
        }
    }

    public static void addFamily( JSONObject family ) throws NullPointerException, JSONException, IOException {
        Objects.requireNonNull(familyFile);

        if( family == null || family.length() == 0 || !family.has("name") )
            throw new NullPointerException();

        // Names compare exactly and case-sensitively; a repeated name returns without writing
        // anything.
        for( JSONObject fam : families ) {
            if( fam.getString("name").equals(family.getString("name")) )
                return;
        }

        // Numbers follow the cache size, so two loaded families give 3 to the next one.
        int index = families.size() + 1;

        StringBuilder strBuilder = new StringBuilder();

        // Columns other than No and Name get the placeholder --, so with header No;Name;Code,
        // adding Dairy writes 3;Dairy;--.
        for( String column : familyColumns ) {
            switch (column) {
                case "No":
                    // The caller's object receives the index as well.
                    family.put("index", index);
                    strBuilder.append(index).append(";");
                    break;
                case "Name":
                    strBuilder.append(family.getString("name")).append(";");
                    break;
                default:
                    strBuilder.append("--").append(";");
                    break;
            }
        }

        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(familyFile, true), StandardCharsets.UTF_8))) {
            // Drops the trailing separator left by the loop.
            strBuilder.deleteCharAt(strBuilder.lastIndexOf(";"));

            // The length is read before the buffered writer flushes anything, so it is zero only
            // for a file that was empty before this call, which then gets the header first.
            if (familyFile.length() == 0) {
                bw.write(String.join(";", familyColumns));
                bw.newLine();
            }

            bw.write(strBuilder.toString());
            bw.newLine();

            // The cache is updated only when the writes above did not throw.
            families.add(family);
        }
    }

    public static JSONArray getFamilyList() throws JSONException {
        Objects.requireNonNull(familyFile);

        // Sorts the shared cache in place; entries whose name cannot be read compare as equal.
        families.sort((o1, o2) -> {
            try {
                return ((String) o1.get("name")).compareTo((String) o2.get("name"));
            } catch (Exception ignored) {
            }

            return 0;
        });

        return new JSONArray(families.toArray());
    }
}
