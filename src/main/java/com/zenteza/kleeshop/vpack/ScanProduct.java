/*
 * Records barcode scans into a semicolon-separated text file kept in a cache subdirectory, with
 * one file per filter combination per day. initCache must succeed first, because it sets the
 * export directory. loadScanProduct then opens the file for the given filters, creating it with a
 * header or counting its existing scans. addScanProduct appends numbered lines through that
 * writer. The writer and counter are static, so only one scan file is open at a time and each load
 * replaces the previous one.
 */
package com.zenteza.kleeshop.vpack;

import android.content.Context;

import com.zenteza.kleeshop.KUserException;
import com.zenteza.kleeshop.ZenteZa;
import com.zenteza.kleeshop.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanProduct
{
    /**
     * loadScanProduct compares an existing file's first line against this exactly, so changing it
     * makes older files fail as invalid.
     */
    private static final String headerString = "Line" + ";" + "Gencod" + ";" + "Date" + ";";
    private static final DateTimeFormatter    outputDateFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter    fileDateFormat   = DateTimeFormatter.ofPattern("yyyyMMdd");
    
    private static BufferedWriter currentScanPdtWriter;
    
    /**
     * Number of data lines in the open file, excluding the header; it is also the last line number
     * written.
     */
    private static long scanCount;
    
    private static File scanExportDir;

    public static void initCache(Context context, File cacheDir) throws KUserException, IOException
    {
        try
        {
            scanExportDir = new File(cacheDir, "VeillePack");
            // The directory is created only when missing, and a failed mkdirs surfaces as an
            // IOException.
            if (!scanExportDir.exists() && !scanExportDir.mkdirs()) throw new IOException();
        }
        catch (Exception e)
        {
            // Leaving the directory null makes later loadScanProduct calls fail fast instead of
            // writing into a half-set path.
            scanExportDir = null;
            throw e;
        }
    }
    
    public static JSONObject loadScanProduct(Context context, JSONObject jsonFilters) throws JSONException, IOException, KUserException
    {
        if (scanExportDir == null) throw new NullPointerException();
        if (jsonFilters == null || !(jsonFilters.has("country") && jsonFilters.has("shop") && jsonFilters.has("catego")))
            throw new NullPointerException();
        // The previous file is flushed and closed before switching, so its buffered lines are not
        // lost and its handle is released.
        if (currentScanPdtWriter != null)
        {
            currentScanPdtWriter.flush();
            currentScanPdtWriter.close();
            currentScanPdtWriter = null;
        }

        // Country is cut to 2 characters and the other filters to 42 each; for example country
        // "France", shop "Paris", catego "Milk" gives "Fr_Paris_Milk_" before the day stamp.
        String fileNamePrefix = jsonFilters.getString("country").subSequence(0, Math.min(2, jsonFilters.getString("country").length()))
                                + "_" + jsonFilters.getString("shop").subSequence(0, Math.min(42, jsonFilters.getString("shop").length()))
                                + "_" + jsonFilters.getString("catego").subSequence(0, Math.min(42, jsonFilters.getString("catego").length()))
                                + "_";
        if (jsonFilters.has("family")) fileNamePrefix += jsonFilters.getString("family").subSequence(0, Math.min(42, jsonFilters.getString("family").length())) + "_";
        if (jsonFilters.has("subcatego")) fileNamePrefix += jsonFilters.getString("subcatego").subSequence(0, Math.min(42, jsonFilters.getString("subcatego").length())) + "_";
        String fileName = fileNamePrefix + fileDateFormat.format(LocalDateTime.now()) + ".txt";
        // Strips characters such as spaces, quotes, slashes, colons, pipes, plus and NUL from the
        // whole name, so "Paris Nord" becomes "ParisNord".
        fileName = fileName.replaceAll("[+ \"*/:<>?\\\\|\0]", "");
        File currentScanFile = new File(scanExportDir, fileName);

        scanCount = 0;
        if (!currentScanFile.exists())
        {
            if (!currentScanFile.createNewFile()) throw new IOException();
            currentScanPdtWriter = new BufferedWriter(new FileWriter(currentScanFile, false));
            currentScanPdtWriter.write(headerString);
            currentScanPdtWriter.newLine();
            currentScanPdtWriter.flush();
        }
        else
        {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(currentScanFile.toPath()), StandardCharsets.UTF_8)))
            {
                if (br.ready())
                {
                    if (br.readLine().equals(headerString))
                    {
                        // Header line already consumed; count the non-empty scan lines
                        while (br.ready()) if (!br.readLine().isEmpty()) scanCount++;
                    }
                    else throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), currentScanFile));
                }
            }
            catch (Exception e)
            {
                // Read failures and a header mismatch both reach the user as the same invalid-file
                // message.
                throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), currentScanFile));
            }

            // Append mode keeps earlier scans, and numbering continues from the counted total.
            currentScanPdtWriter = new BufferedWriter(new FileWriter(currentScanFile, true));
        }
        
        JSONObject filesJsonObject = new JSONObject();
        // Reports how many scans the file already holds, which is 0 for a newly created file.
        filesJsonObject.put("size", scanCount);
        
        return filesJsonObject;
    }

    public static JSONObject addScanProduct(JSONObject jsonProduct) throws JSONException, IOException
    {
        if (currentScanPdtWriter == null) throw new NullPointerException();

        if (jsonProduct == null || !jsonProduct.has("ean")) throw new NullPointerException();

        // The caller's object is modified in place and returned with the normalized code, the date
        // and the running count.
        jsonProduct.put("ean", ZenteZa.normalizeEan(jsonProduct.getString("ean")));
        jsonProduct.put("date", LocalDate.now().format(ZenteZa.outputDateFormat));
        jsonProduct.put("size", ++scanCount);

        final String currentCompleteScan = scanCount + ";"
                                        + jsonProduct.getString("ean") + ";"
                                        + LocalDateTime.now().format(outputDateFormat) + ";";
        currentScanPdtWriter.write(currentCompleteScan);
        currentScanPdtWriter.newLine();
        // Each line is flushed immediately so recorded scans survive even if no later load closes
        // the writer.
        currentScanPdtWriter.flush();

        return jsonProduct;
    }
}
