/*
 * Lists the countries available under an export directory and switches every cache to one of them.
 * getCountries returns {name, code} entries, sorted by code, for sub-directories named by an ISO
 * country code or UK, with names shown in the device language. setCountry checks that the country
 * has Import, Images and Export directories. It then reloads products, stores, families,
 * categories, purchases and scanned products before pointing the shared directories at that
 * country.
 */
package com.zenteza.kleeshop.metadata;

import android.content.Context;

import com.zenteza.kleeshop.KUserException;
import com.zenteza.kleeshop.ZenteZa;
import com.zenteza.kleeshop.R;
import com.zenteza.kleeshop.planogram.StepBase;
import com.zenteza.kleeshop.vpack.Purchases;
import com.zenteza.kleeshop.vpack.ScanProduct;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country {
    private final static HashSet<String> ISO_COUNTRIES = new HashSet<>();

    public static JSONArray getCountries(Context context, File exportDir) throws KUserException {
        // Filled on the first call only; UK is added because Locale's ISO list uses GB for that
        // country.
        if( Country.ISO_COUNTRIES.size() == 0 ) {
            Country.ISO_COUNTRIES.addAll(Arrays.asList(Locale.getISOCountries()));
            Country.ISO_COUNTRIES.add("UK");
        }

        if( !exportDir.isDirectory() )
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), exportDir));

        File[] exportDirList = exportDir.listFiles();

        Objects.requireNonNull(exportDirList);

        // File objects sort by path, so entries come out in country-code order.
        Arrays.sort(exportDirList);

        JSONArray countries = new JSONArray();

        for( File country : exportDirList ) {
            if( country.isDirectory() && ISO_COUNTRIES.contains(country.getName()) ) {
                try {
                    JSONObject data = new JSONObject();

                    // For example, code DE with a French device language gives Allemagne.
                    data.put("name", new Locale(Locale.getDefault().getLanguage(), country.getName()).getDisplayCountry());
                    data.put("code", country.getName());

                    countries.put(data);
                } catch (JSONException ignored) {
                }
            }
        }

        // Finding no valid country directory is reported like a bad export directory.
        if( countries.length() == 0 )
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), exportDir));

        return countries;
    }

    public static void setCountry(Context context, File exportDir, String countryCode) throws JSONException, IOException, KUserException {
        File countryDir = new File(exportDir, countryCode);
        File importCountryDir = new File(countryDir, "/Import");
        File imagesCountryDir = new File(countryDir, "/Images");
        File exportCountryDir = new File(countryDir, "/Export");

        if( !importCountryDir.isDirectory() )
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), importCountryDir));

        if( !imagesCountryDir.isDirectory() )
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), imagesCountryDir));

        if( !exportCountryDir.isDirectory() )
            throw new KUserException(String.format(context.getResources().getString(R.string.invalidDir), exportCountryDir));

        // Caches load in this order and stop at the first exception, so caches loaded before a
        // failure hold the new country while later ones keep what they had.
        Product.initCache(context, importCountryDir);
        Store.initCache(context, importCountryDir);
        Family.initCache(context, importCountryDir);
        Category.initCache(context, importCountryDir, imagesCountryDir);
        Purchases.initCache(context, exportCountryDir);
        ScanProduct.initCache(context, exportCountryDir);
        ZenteZa.setDirectories(countryDir, exportCountryDir);
        StepBase.loadExportDir(exportCountryDir);
    }
}
