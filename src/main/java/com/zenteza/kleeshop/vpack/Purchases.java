/*
 * Keeps a semicolon-separated purchase log under Datas/Export_Purchase.txt, together with an
 * in-memory index of its rows grouped by normalized EAN, all in static state. initCache must
 * succeed first: it either creates the file with a header or parses an existing one, and it leaves
 * a writer open. addPurchase, deletePurchase and get throw NullPointerException until that writer
 * exists. Adding a purchase appends one line, deleting one rewrites the whole file from the index,
 * and get returns the latest purchase of a barcode.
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchases
{
	private static File purchasesFile;
	private static BufferedWriter purchasesWriter;
	/**
	 * Column keys in file order; the header and every row follow this list, so they stay aligned.
	 */
	private static final List<String> purchasesColumns = new LinkedList<>();
	/**
	 * Every row for a normalized barcode, duplicates included.
	 */
	private static final Map<String, List<JSONObject>> purchases = new HashMap<>();
	/**
	 * Date layout in the file; in memory, dates use ZenteZa.outputDateFormat.
	 */
	private static final DateTimeFormatter inputDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * Each name is followed by ";", even the last; callers end the line themselves, and unknown
	 * keys write nothing.
	 */
	private static void writeExportColumns() throws IOException
	{
		for (String column : purchasesColumns)
			switch (column)
			{
				case "date" -> purchasesWriter.write("Date;");
				case "country" -> purchasesWriter.write("Country;");
				case "store" -> purchasesWriter.write("Store;");
				case "category" -> purchasesWriter.write("Category;");
				case "ean" -> purchasesWriter.write("Gencod;");
			}
	}

	/**
	 * Clears the index and columns and closes any earlier writer, so a second call discards the
	 * previous cache. A new file gets the header "Country;Store;Category;Gencod;Date;".
	 */
	public static void initCache(Context context, File dataPersistentDir) throws KUserException, IOException
	{
		purchases.clear();
		purchasesColumns.clear();
		if (purchasesWriter != null) purchasesWriter.close();
		purchasesWriter = null;
		purchasesFile = new File(new File(dataPersistentDir, "Datas"), "Export_Purchase.txt");
		try
		{
			if (!purchasesFile.exists())
			{
				Objects.requireNonNull(purchasesFile.getParentFile()).mkdirs();
				// This IOException is rethrown after the state reset below.
				if (!purchasesFile.createNewFile()) throw new IOException();
				purchasesColumns.addAll(Arrays.asList("country", "store", "category", "ean", "date"));
				purchasesWriter = new BufferedWriter(new FileWriter(purchasesFile, false));
				writeExportColumns();
				purchasesWriter.newLine();
				purchasesWriter.flush();
				return;
			}

			try (BufferedReader sourceReader = new BufferedReader(new InputStreamReader(Files.newInputStream(purchasesFile.toPath()), StandardCharsets.UTF_8)))
			{
				// An empty existing file loads no columns and no rows.
				if (sourceReader.ready())
				{
					// split drops the trailing empty string, so "Date;Country;" yields two names.
					String[] columns = sourceReader.readLine().split(";");
					for (String column : columns)
						switch (column)
						{
							case "Date" -> purchasesColumns.add("date");
							case "Country" -> purchasesColumns.add("country");
							case "Store" -> purchasesColumns.add("store");
							case "Category" -> purchasesColumns.add("category");
							case "Gencod" -> purchasesColumns.add("ean");
							default -> throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), purchasesFile));
						}

					// Five recognised names are required; a header with fewer is rejected.
					if (purchasesColumns.size() != 5) throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), purchasesFile));

					while (sourceReader.ready())
					{
						String line = sourceReader.readLine();
						if (line.isEmpty()) continue;
						String[] values = line.split(";");
						JSONObject record = new JSONObject();
						// Each value is taken from the position of its column in the header; ean
						// is normalized, date is converted, and continue skips the plain copy.
						for (String column : purchasesColumns)
						{
							switch (column)
							{
								case "ean" ->
								{
									record.put(column, ZenteZa.normalizeEan(values[purchasesColumns.indexOf(column)]));
									continue;
								}
								case "date" ->
								{
									// Dates are stored in the file as yyyy-MM-dd but kept in
									// memory in ZenteZa.outputDateFormat; savePurchase converts
									// back.
									LocalDate localDate = LocalDate.parse(values[purchasesColumns.indexOf(column)], inputDateFormat);
									record.put(column, localDate.format(ZenteZa.outputDateFormat));
									continue;
								}
							}
							record.put(column, values[purchasesColumns.indexOf(column)]);
						}
						List<JSONObject> eanPurchases = purchases.get(record.getString("ean"));
						if (eanPurchases == null) eanPurchases = new ArrayList<>();
						eanPurchases.add(record);
						purchases.put(record.getString("ean"), eanPurchases);
					}
				}
			}
			catch (Exception ignore)
			{
				// Any read failure, such as a short row or a bad date, becomes an invalid-file
				// user error.
				throw new KUserException(String.format(context.getResources().getString(R.string.invalidFile), purchasesFile));
			}
			// An existing file is only appended to here, never truncated.
			purchasesWriter = new BufferedWriter(new FileWriter(purchasesFile, true));
		}
		catch (Exception e)
		{
			// Reset so that later calls throw instead of working on a partly loaded index.
			purchasesWriter = null;
			purchases.clear();
			throw e;
		}
	}

	/**
	 * Writes the keys in header order, converting the date back to yyyy-MM-dd, and flushes at
	 * once; a missing key throws JSONException before anything is written.
	 */
	private static void savePurchase(JSONObject record) throws JSONException, IOException
	{
		StringBuilder entry = new StringBuilder();
		for (String column : purchasesColumns)
			if ("date".equals(column)) entry.append(LocalDate.parse(record.getString(column), ZenteZa.outputDateFormat).format(inputDateFormat)).append(";");
			else entry.append(record.getString(column)).append(";");

		purchasesWriter.write(entry.toString());
		purchasesWriter.newLine();
		purchasesWriter.flush();

	}

	/**
	 * The date is always set to today, replacing any given value. The caller's record is changed
	 * and returned, while the index stores a copy made through a JSON round trip.
	 */
	public static JSONObject addPurchase(JSONObject record) throws JSONException, IOException
	{
		if (purchasesWriter == null || record == null || !record.has("country") || !record.has("store") || !record.has("category") || !record.has("ean")) throw new NullPointerException();
		record.put("ean", ZenteZa.normalizeEan(record.getString("ean")));
		record.put("date", LocalDate.now().format(ZenteZa.outputDateFormat));

		savePurchase(record);

		List<JSONObject> eanPurchases = purchases.get(record.getString("ean"));
		if (eanPurchases == null) eanPurchases = new ArrayList<>();
		eanPurchases.add(new JSONObject(record.toString()));
		purchases.put(record.getString("ean"), eanPurchases);
		return record;
	}

	public static boolean deletePurchase(JSONObject record) throws JSONException, IOException
	{
		// Matching uses country, store, category and today's date, so only a purchase recorded
		// today can be removed, and only the first match is.
		if (purchasesWriter == null || record == null || !record.has("country") || !record.has("store") || !record.has("category") || !record.has("ean")) throw new NullPointerException();
		record.put("ean", ZenteZa.normalizeEan(record.getString("ean")));
		record.put("date", LocalDate.now().format(ZenteZa.outputDateFormat));

		List<JSONObject> eanPurchases = purchases.get(record.getString("ean"));
		if (eanPurchases == null || eanPurchases.isEmpty()) return false;
		for (JSONObject oldRecord : eanPurchases)
			if (oldRecord.getString("country").equals(record.getString("country"))
					&& oldRecord.getString("store").equals(record.getString("store"))
					&& oldRecord.getString("category").equals(record.getString("category"))
					&& oldRecord.getString("date").equals(record.getString("date")))
			{
				// The method returns right after this removal, so the list is not iterated again
				// once it has changed.
				eanPurchases.remove(oldRecord);
				purchases.put(record.getString("ean"), eanPurchases);
				purchasesWriter.close();
				// Truncates the file and rewrites every remaining row, grouped by barcode in
				// HashMap order rather than in the original order.
				purchasesWriter = new BufferedWriter(new FileWriter(purchasesFile, false));
				writeExportColumns();
				purchasesWriter.newLine();
				for (List<JSONObject> tmpRecords : purchases.values())
					for (JSONObject tmpRecord : tmpRecords)
						savePurchase(tmpRecord);
				purchasesWriter.flush();
				return true;
			}

		return false;
	}

	/**
	 * The cached list is sorted in place, newest first; dates that cannot be parsed compare as
	 * equal. Returns the cached object itself, and null when the barcode has no purchases.
	 */
	public static JSONObject get(String ean)
	{
		if (purchasesWriter == null || ean == null || ean.isEmpty()) throw new NullPointerException();
		ean = ZenteZa.normalizeEan(ean);
		List<JSONObject> eanPurchases = purchases.get(ean);
		if (eanPurchases == null || eanPurchases.isEmpty()) return null;
		// Most recent first
		eanPurchases.sort((re1, re2) ->
		{
			try
			{
				LocalDate d1 = LocalDate.parse(re1.getString("date"), ZenteZa.outputDateFormat);
				LocalDate d2 = LocalDate.parse(re2.getString("date"), ZenteZa.outputDateFormat);
				return d2.compareTo(d1);
			}
			catch (Exception ignore)
			{
				return 0;
			}
		});
		return eanPurchases.get(0);
	}
}
