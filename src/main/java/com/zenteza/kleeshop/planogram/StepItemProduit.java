/*
 * Holds one product placed in a planogram step: barcode, label, price, number of facings, front
 * face code, rotation and three raw dimensions. Its state is filled from a SmartPlano XML object
 * node, from an edited JSON row through update (which reloads dimensions from the category when
 * the barcode changes), or left at the defaults. It is written back out as a JSON record, an empty
 * HTML div, SVG images, or an XML record appended to a shared SmartPlanoXML builder. Face and
 * rotation decide which raw dimension is shown as width, height and depth. Face codes are
 * translated between the front-end numbering and the SmartPlano numbering.
 */
package com.zenteza.kleeshop.planogram;

import com.zenteza.kleeshop.ZenteZa;
import com.zenteza.kleeshop.metadata.Category;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StepItemProduit
{
	/**
	 * Barcode; update always left-pads it with zeros to at least 13 characters.
	 */
	private String gencod = "";
	private String label = "";
	/**
	 * Number of copies placed side by side; it multiplies the horizontal extent in fillSmartPlano,
	 * getTotalWidth and toSvg.
	 */
	private int facing = 1;
	/**
	 * Front-end face code; the getFinal* methods accept only 1, 2, 3, 7, 8 and 9 and throw
	 * IllegalArgumentException for anything else.
	 */
	private int face = 1;
	/**
	 * Raw dimensions before face and rotation are applied; getTotalWidth and toSvg divide them by
	 * 10.
	 */
	private long depth = 100;
	private long width = 100;
	private long height = 100;
	/**
	 * Any non-zero value counts as rotated; the amount itself is only passed through to records
	 * and XML.
	 */
	private long rotation = 0;
	private double prix = 0;

	public StepItemProduit()
	{

	}

	/**
	 * Each field comes from an object attribute; a missing or non-numeric value makes the parse
	 * throw and aborts construction. Face is converted from SmartPlano numbering, e.g. 3 becomes
	 * 7, and the price accepts a comma, so "2,5" is read as 2.5.
	 */
	public StepItemProduit(Node nodePlano, Document smartPlano) throws Exception
	{
		gencod = SmartPlanoXML.getObjectAttribute("Gencod", nodePlano, smartPlano);
		facing = Integer.parseInt(SmartPlanoXML.getObjectAttribute("Nb hori demand\u00e9", nodePlano, smartPlano));
		face = smartToFrontFace(Integer.parseInt(SmartPlanoXML.getObjectAttribute("Face principale", nodePlano, smartPlano)));
		depth = Long.parseLong(SmartPlanoXML.getObjectAttribute("Profondeur1", nodePlano, smartPlano));
		label = SmartPlanoXML.getObjectAttribute("Libell\u00e9", nodePlano, smartPlano);
		width = Long.parseLong(SmartPlanoXML.getObjectAttribute("Largeur1", nodePlano, smartPlano));
		height = Long.parseLong(SmartPlanoXML.getObjectAttribute("Hauteur1", nodePlano, smartPlano));
		rotation = Long.parseLong(SmartPlanoXML.getObjectAttribute("Rotation Z / parent", nodePlano, smartPlano));
		prix = Double.parseDouble(SmartPlanoXML.getObjectAttribute("Prix", nodePlano, smartPlano).replace(',', '.'));
	}

	/**
	 * Template for a new row: dimensions and price are empty strings, while facing, face and
	 * rotation match the field defaults; unlike getRecord there is no pid key.
	 */
	public static JSONObject getEmptyRecord() throws JSONException
	{
		JSONObject record = new JSONObject();
		record.put("ean", "");
		record.put("prix", "");
		record.put("facing", 1);
		record.put("face", 1);
		record.put("rotation", 0);
		record.put("width", "");
		record.put("depth", "");
		record.put("height", "");
		record.put("label", "");

		return record;
	}

	/**
	 * The EAN is space-padded to 13 characters and spaces become zeros, e.g. "12345" gives
	 * "0000000012345". Only when that differs from the current barcode are dimensions and label
	 * reloaded from the category, falling back to 100 and the barcode. Price, facing, face and
	 * rotation are always taken from the record and throw JSONException if absent or not numeric.
	 */
	public JSONObject update(long pid, JSONObject record, Category currentCategory) throws JSONException
	{
		String newGenCod = String.format("%13s", record.getString("ean")).replace(' ', '0');
		if (newGenCod.compareTo(gencod) != 0)
		{
			gencod = newGenCod;
			JSONObject productData = currentCategory.getProductData(gencod);
			if (productData == null) productData = new JSONObject();
			width = productData.optLong("width", 100);
			depth = productData.optLong("depth", 100);
			height = productData.optLong("height", 100);
			label = productData.optString("name", gencod);
		}
		prix = record.getDouble("prix");
		facing = record.getInt("facing");
		face = record.getInt("face");
		rotation = record.getLong("rotation");

		return getRecord(pid);
	}

	/**
	 * Width, depth and height are the oriented values from getFinal*, not the raw fields, so an
	 * unsupported face throws here.
	 */
	public JSONObject getRecord(long pid) throws JSONException
	{
		JSONObject record = new JSONObject();
		record.put("ean", gencod);
		record.put("prix", prix);
		record.put("facing", facing);
		record.put("face", face);
		record.put("rotation", rotation);
		record.put("width", getFinalWidth());
		record.put("depth", getFinalDepth());
		record.put("label", label);
		record.put("height", getFinalHeight());
		record.put("pid", pid);
		return record;
	}

	/**
	 * Empty placeholder div whose id joins the indices, e.g. gid 1, eid 2, pid 3 gives "g1e2p3";
	 * the barcode appears only in data-ean.
	 */
	public StringBuilder toHtml(long gid, long eid, long pid)
	{
		String divId = "g" + gid + "e" + eid + "p" + pid;
		String attributes = " gid='" + gid + "' eid='" + eid + "' pid='" + pid + "' ";
		StringBuilder s = new StringBuilder();
		s.append("<div id='").append(divId).append("'").append(attributes).append("class='produit' data-ean='").append(gencod).append("'>");
		s.append("</div>\n");
		return s;
	}

	/**
	 * Appends one record to listeProduits and a matching reference to hierarchie, both numbered by
	 * the incremented nbProduits counter, so calls must follow placement order on one builder. Raw
	 * dimensions are written, face goes back to SmartPlano numbering and the price uses a comma,
	 * e.g. 2.5 becomes "2,5".
	 */
	public long fillSmartPlano(SmartPlanoXML smartPlanoXML, long x)
	{
		smartPlanoXML.nbProduits++; // Le premier ean est 12_1
		smartPlanoXML.listeProduits.append("    <record id=\"12_").append(smartPlanoXML.nbProduits).append("\">\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Ecart horizontal\" type=\"1\" value=\"0\" />\n"); // Valeur fixe
		smartPlanoXML.listeProduits.append("      <field name=\"Face principale\" type=\"0\" value=\"").append(frontToSmartFace(face)).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Gencod\" type=\"11\" value=\"").append(gencod).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Hauteur1\" type=\"1\" value=\"").append(height).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Largeur1\" type=\"1\" value=\"").append(width).append("\" />\n");

		// Caractères interdits : < > &  apostrophe '  guillemet "
		if (label != null && !label.isEmpty()) smartPlanoXML.listeProduits.append("      <field name=\"Libell\u00e9\" type=\"9\" value=\"").append(label
				.replaceAll("&", "&amp;")
				.replaceAll(">", "&gt;")
				.replaceAll("<", "&lt;")
				.replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;"))
			.append("\" />\n");
		else smartPlanoXML.listeProduits.append("      <field name=\"Libell\u00e9\" type=\"9\" value=\"").append(gencod).append("\" />\n");

		smartPlanoXML.listeProduits.append("      <field name=\"Profondeur1\" type=\"1\" value=\"").append(depth).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Nb hori demand\u00e9\" type=\"0\" value=\"").append(facing).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Rotation Z / parent\" type=\"1\" value=\"").append(rotation).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"X / parent\" type=\"1\" value=\"").append(x).append("\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Y / parent\" type=\"1\" value=\"0\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Z / parent\" type=\"1\" value=\"0\" />\n");
		smartPlanoXML.listeProduits.append("      <field name=\"Prix\" type=\"1\" value=\"").append(String.valueOf(prix).replace('.', ',')).append("\" />\n");
		smartPlanoXML.listeProduits.append("    </record>\n");

		smartPlanoXML.hierarchie.append("<item refid=\"12_").append(smartPlanoXML.nbProduits).append("\" tableid=\"12\"/>\n");

		// Returns the next X position along the parent, advancing by the visible width of all its
		// facings, as toSvg does.
		return x + (long) getFinalWidth() * facing;
	}

	/**
	 * Floating-point division: an oriented width of 250 with 3 facings gives 75.0.
	 */
	public double getTotalWidth()
	{
		return getFinalWidth() / 10 * facing;
	}

	/**
	 * Each face code picks a pair of raw dimensions and a non-zero rotation switches to the other
	 * one. For example, face 2 with width 80, depth 300 and height 200 gives 300 unrotated and 200
	 * rotated.
	 */
	public double getFinalWidth()
	{
		return switch (face)
			{
				case 1 -> rotation != 0 ? height : width;
				case 2 -> rotation != 0 ? height : depth;
				case 3 -> rotation != 0 ? depth : width;
				case 7 -> rotation != 0 ? height : width;
				case 8 -> rotation != 0 ? height : depth;
				case 9 -> rotation != 0 ? depth : width;
				default -> throw new IllegalArgumentException();
			};
	}

	/**
	 * For every face this returns the dimension of the pair that getFinalWidth does not, so width
	 * and height swap when rotated.
	 */
	private double getFinalHeight()
	{
		return switch (face)
			{
				case 1 -> rotation != 0 ? width : height;
				case 2 -> rotation != 0 ? depth : height;
				case 3 -> rotation != 0 ? width : depth;
				case 7 -> rotation != 0 ? width : height;
				case 8 -> rotation != 0 ? depth : height;
				case 9 -> rotation != 0 ? width : depth;
				default -> throw new IllegalArgumentException();
			};
	}

	/**
	 * The third dimension, unaffected by rotation.
	 */
	private double getFinalDepth()
	{
		return switch (face)
			{
				case 1 -> depth;
				case 2 -> width;
				case 3 -> height;
				case 7 -> depth;
				case 8 -> width;
				case 9 -> height;
				default -> throw new IllegalArgumentException();
			};
	}

	/**
	 * Draws the facing copies left to right from x, with y as the bottom edge, since each image is
	 * placed at y minus its height. Each copy uses the category's image for this barcode and face,
	 * or a placeholder when there is none. Returns the x after the last copy so the caller can
	 * place the next product.
	 */
	public double toSvg(StringBuilder svg, Category currentCategory, long gid, long eid, long pid, double scale, double x, double y)
	{
		// Ecriture
		String s = " gid='" + gid + "' eid='" + eid + "' pid='" + pid + "' ";
		// Divided by 10, then scaled: a height of 200 at scale 1.5 gives 30.
		double currentHeight = getFinalHeight() / 10 * scale;
		double currentWidth = getFinalWidth() / 10 * scale;

		svg.append("<g class='produit'").append(s).append(">\n");
		String transformation = "";
		for (long k = 0; k < facing; k++)
		{
			if (rotation != 0)
			{
				// Sizes are swapped before the 90 degree rotation about the image centre. With
				// final width 100, final height 200 and scale 1, currentWidth is 20, currentHeight
				// 10 and coefX 5; the translate moves the rotated image back into a 10-wide slot.
				currentHeight = getFinalWidth() / 10 * scale;
				currentWidth = getFinalHeight() / 10 * scale;
				double coefX = (currentWidth - currentHeight) / 2;
				transformation = " transform=\"rotate(90 " + (x + currentWidth / 2) + " " + (y - currentHeight / 2) + ") translate(" + (-1 * coefX) + " " + coefX + " )\"";
			}
			File file = currentCategory.getProductFaceFile(gencod, String.valueOf(face));
			svg.append("<image "
					+ "x=\"").append(x).append("\" "
					+ "y=\"").append(y - currentHeight).append("\" "
					+ "width=\"").append(currentWidth).append("\" "
					+ "height=\"").append(currentHeight).append("\" "
					+ "xlink:href=\"").append(file != null ? ZenteZa.getRelativeSrc(file.toPath()) : "./Images/noProductImage.png").append("\" "
					+ "preserveAspectRatio=\"none\"").append(transformation).append("></image>\n");
			// After rotation a copy spans currentHeight horizontally, so x advances by 10 in the
			// example above.
			x += rotation != 0 ? currentHeight : currentWidth;
		}
		svg.append("</g>\n");
		return x;

	}

	/**
	 * Front-end codes 1, 2, 3, 7, 8 and 9 map to 0 to 5; any other value passes through unchanged.
	 */
	private int frontToSmartFace(int face)
	{
		return switch (face)
			{
				case 1 -> 0;
				case 2 -> 1;
				case 3 -> 2;
				case 7 -> 3;
				case 8 -> 4;
				case 9 -> 5;
				default -> face;
			};
	}

	/**
	 * Inverse of frontToSmartFace.
	 */
	private int smartToFrontFace(int face)
	{
		return switch (face)
			{
				case 0 -> 1;
				case 1 -> 2;
				case 2 -> 3;
				case 3 -> 7;
				case 4 -> 8;
				case 5 -> 9;
				default -> face;
			};
	}


}
