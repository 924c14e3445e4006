package com.zenteza.kleeshop.planogram;

import com.zenteza.kleeshop.metadata.Category;

import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cette classe gère toutes les informations relautives aux étagères : la position, la largeur, les produits sur cette étagère etc.
 */
public class StepItemEtagere {
  private float filledWidth;
  private long  width, thick, depth, dist;
  // Stocke les références vers les produits
  private final Vector<StepItemProduit> produits = new Vector<StepItemProduit>();

  StepItemEtagere() {}

  /**
   * Dans le cas de xml d'un smartplano, ce constructeur peut remplir tous les attributs de l'étagère.
   */
  public StepItemEtagere(Node etagere, Document doc, long somme_distances) throws Exception {
    filledWidth = 0;
    // Dimensions are read in tenths of a centimetre and divided by 10 with integer division, so
    // any remainder is dropped (e.g. 255 becomes 25).
    thick = Long.parseLong(SmartPlanoXML.getObjectAttribute("Hauteur", etagere, doc)) / 10;
    width = Long.parseLong(SmartPlanoXML.getObjectAttribute("Largeur", etagere, doc)) / 10;
    depth = Long.parseLong(SmartPlanoXML.getObjectAttribute("Profondeur", etagere, doc)) / 10;
    // The XML stores each shelf's absolute height in tenths of a centimetre; subtracting the sum
    // of the previous shelves' distances turns it into a gap above the shelf below. Example:
    // Y=1200 with somme_distances=40 gives dist 120-40=80.
    dist  = (Long.parseLong(SmartPlanoXML.getObjectAttribute("Y / parent", etagere, doc)) / 10) - somme_distances;

    // On peut à ce niveau remplir les fils de l'étagère
    NodeList listeDesProduits = (NodeList) XPathFactory.newInstance().newXPath().compile("item").evaluate(etagere, XPathConstants.NODESET);
    // Index 0 is left empty and products go at 1..n, so the size is n+1. With n=3 items the vector
    // holds null at 0 and products at 1, 2 and 3.
    produits.setSize(listeDesProduits.getLength()+1); // On suppose que les fils sont numérotés de 1 à n et que le xml est propre (pas de num fantaisistes!)
    for(int i=0; i<listeDesProduits.getLength(); ++i) {
      StepItemProduit nvo_produit = new StepItemProduit(listeDesProduits.item(i), doc);
      produits.setElementAt(nvo_produit, i+1);
      filledWidth += nvo_produit.getTotalWidth();
    }
  }

  /**
   * Builds the blank form for a new shelf: it takes the gondola's width and depth and leaves
   * thickness and distance as empty strings.
   */
  public static JSONObject getEmptyRecord(long gondoleDepth, long gondoleWidth) throws JSONException
  {
    JSONObject output = new JSONObject();

    output.put("width", gondoleWidth);
    output.put("thick", "");
    output.put("depth", gondoleDepth);
    output.put("dist", "");
    output.put("eid", 1);

    return output;
  }

  /**
   * Met à jour les informations de largeurs et de profondeurs de la gondole parente
   *
   * @param oldGondolWidth  Largeur de la gondole précedente
   * @param newGondolWidth  Nouvelle largeur de la gondole
   * @param oldGondolDepth  Profondeur de la gondole précedente
   * @param newGondolDepth  Nouvelle profondeur de la gondole
   */
  public void updateWidthDepth(long oldGondolWidth, long newGondolWidth, long oldGondolDepth, long newGondolDepth) {
    // 1. Mise a jour de la largeur
    if (width == oldGondolWidth || width > newGondolWidth) {
      // A shelf that matched the old gondola width follows the new one, and a shelf wider than the
      // new gondola is clamped to it; any other width is kept.
      width = newGondolWidth;
    }

    // 2. Mise a jour de la profondeur
    if (depth == oldGondolDepth || depth > newGondolDepth) {
      depth = newGondolDepth;
    }
  }

  public JSONObject update(JSONObject inputRecord, long eid, long gondolWidth, long gondolDepth) throws Exception {
    long    width,
            depth;

    // 1. Mise à jour des données basiques
    width = inputRecord.getLong("width");
    depth = inputRecord.getLong("depth");
    // Width and depth are capped at the parent gondola's, so a shelf can never be stored wider or
    // deeper than it.
    this.width  = (width <= gondolWidth) ? width : gondolWidth;
    this.depth  = (depth <= gondolDepth) ? depth : gondolDepth;

    if (inputRecord.has("isPinShelf") && inputRecord.getBoolean("isPinShelf")) {
      // A thickness of 1 is how a pin shelf is marked; getRecord, toSvg and the export all read
      // thick == 1 back as a pin shelf.
      thick = 1;
    }
    else {
      this.thick  = inputRecord.getLong("thick");
    }
    this.dist   = inputRecord.getLong("dist");

    // 2. Réponse
    inputRecord.put("eid", eid);

    return inputRecord;
  }

  /**
   * Permet de mettre à jour les informations d'un produit à une position donnée
   */
  public JSONObject saveProductRecord(JSONObject inputRecord, Integer pid, Category categoryInfo) throws Exception {
    StepItemProduit produit;

    // 1. Cas où il faut créé un nouveau produit
    if (pid == null) {
      if (produits.isEmpty()) {
        // With an empty vector the first product gets position 1, matching the 1-based numbering
        // used when loading.
        pid = 1;
      }
      else {
        // On va chercher le dernier index possible
        pid = produits.size();
      }
    }

    // 2. On fait de la place dans le vector si besoin (au plus une position à la suite)
    if (pid < 0 || pid > Math.max(produits.size(), 1)) {
      throw new Exception();
    }
    if (produits.size() < pid + 1) {
      produits.setSize(pid + 1);
    }

    // 3. Mise à jour des données
    produit = produits.get(pid);
    if (produit == null) {
      produit = new StepItemProduit();
      produits.setElementAt(produit, pid);
    }
    else {
      // On retire l'ancienne largeur du produit avant sa mise à jour
      filledWidth -= produit.getTotalWidth();
    }

    JSONObject response = produit.update(pid, inputRecord, categoryInfo);
    // Mettre à jour le pourcentage de remplissage
    filledWidth += produit.getTotalWidth();
    // Fill ratio as a percentage of shelf width: 30 of width used on a 120 wide shelf gives 25.
    // With width 0 the float division yields Infinity or NaN rather than throwing.
    response.put("shelveFillingPercent", (filledWidth * 100) / width);


    return response;
  }

  /**
   * Permet de renvoyer toutes les informations relatives à l'étagère
   */
  public JSONObject getRecord(long eid) throws Exception {
    JSONObject output = new JSONObject();

    output.put("width", width);
    if (thick == 1) { // On peut en déduire le type de l'étagère
      output.put("isPinShelf", true);
    }
    else {
      output.put("thick", thick);
    }
    output.put("depth", depth);
    output.put("dist", dist);
    output.put("eid", eid);

    return output;
  }

  /**
   * Permet de renvoyer toutes les informations relatives à un produit
   */
  public JSONObject getProductRecord(Integer pid, long eid) throws Exception
  {
    JSONObject productInfo;

    if (pid != null && pid < produits.size()) {
      StepItemProduit currentProduct = produits.get(pid);

      if (currentProduct != null) {
        productInfo = currentProduct.getRecord(pid);
      }
      else {
        productInfo = null;
      }
    }
    else {
      // Le cas où rien n'est renseigné : on propose un nouveau produit à la suite
      productInfo = StepItemProduit.getEmptyRecord();
      // The proposed position is the next free one, or 1 on an empty shelf.
      productInfo.put("pid", produits.size() > 0 ? produits.size() : 1);
    }

    if (productInfo == null) {
      // Thrown when pid points to an empty slot inside the vector.
      throw new Exception();
    }
    else {
      productInfo.put("eid", eid);
      productInfo.put("shelveFillingPercent", (filledWidth * 100) / width);
    }

    return productInfo;
  }

  public JSONObject getLastContext(JSONObject response) throws JSONException
  {
    // Scans backwards so the highest occupied position is reported; if every slot is empty, the
    // response is returned without a pid.
    for (int i = produits.size() - 1; i >= 0; --i) {
      if (produits.get(i) != null) {
        response.put("pid", i);
        break;
      }
    }

    return response;
  }

  /**
   * Permet d'obtenir les informations sur le dernier produit de l'étagère
   *
   * @return  JSONObject
   * @throws Exception
   */
  public JSONObject getLastProductRecord() throws Exception {
    for (int i = produits.size() - 1; i >= 0; --i) {
      if (produits.get(i) != null) {
        JSONObject output = produits.get(i).getRecord(i);
        output.put("shelveFillingPercent", (filledWidth * 100) / width);
        return output;
      }
    }

    // Returns null when the shelf holds no product.
    return null;
  }

  /**
   * Permet de générer tout le code HTML de l'étagère à savoir la version réduite des produits.
   */
  public StringBuilder toHtml(long gondoleId, long etagereId) {
    String  divId = "g"+gondoleId+"e"+etagereId,
            etagereAttrs = " gid='"+gondoleId+"' eid='"+etagereId+"' ";
    StringBuilder result = new StringBuilder();

    result.append("<div id='").append(divId).append("'").append(etagereAttrs).append("class='etagere'>\n");
    for (StepItemProduit produit : produits) {
      if (produit != null) {
        // indexOf returns the first matching slot, so the position comes from the product's place
        // in the vector rather than from the loop.
        result.append(produit.toHtml(gondoleId, etagereId, produits.indexOf(produit)));
      }
    }
    result.append("</div>\n");

    return result;
  }

  // Cette fonction remplit le l'étagère et son contenu dans un xml de smartplano et retourne la distance cumulée depuis le bas de la gondole jusqu'à cette étagère.
  public long fillSmartPlano(SmartPlanoXML xmlPlan, long offset) {
    xmlPlan.nbEtageres++;

    xmlPlan.listEtageres.append(
      "    <record id=\"7_").append(xmlPlan.nbEtageres).append("\">\n").
      // Si c'est une etagere a pin, le thickness vaut 1
      append("      <field name=\"Hauteur\" type=\"1\" value=\"").          append(thick * 10).append("\" />\n").
      append("      <field name=\"Hauteur merch.\" type=\"1\" value=\"500\" />\n").
      append("      <field name=\"Largeur\" type=\"1\" value=\"").          append(width * 10).append("\" />\n").
      append("      <field name=\"Remplissage hauteur auto\" type=\"7\" value=\"1\" />\n").
      append("      <field name=\"Perdu droite\" type=\"1\" value=\"0\" />\n").
      append("      <field name=\"Perdu gauche\" type=\"1\" value=\"0\" />\n").
      append("      <field name=\"Profondeur\" type=\"1\" value=\"").        append(depth * 10).append("\" />\n").
      append("      <field name=\"Type remplissage largeur\" type=\"0\" value=\"0\" />\n").
      append("      <field name=\"X / parent\" type=\"1\" value=\"0\" />\n").
      append("      <field name=\"Y / parent\" type=\"1\" value=\"").        append((dist + offset) * 10).append("\" />\n").
      append("      <field name=\"Z / parent\" type=\"1\" value=\"0\" />\n").
      append("      <field name=\"Partager à droite\" type=\"7\" value=\"False\" />\n").
      append("      <field name=\"Partager à gauche\" type=\"7\" value=\"False\" />\n").
      append("    </record>\n");

    // Ajout à la hiérarchie du plan et pour ceci, insertion des produits dans l'étagère
    xmlPlan.hierarchie.append("<item refid=\"7_").append(xmlPlan.nbEtageres).append("\" tableid=\"7\">\n");
    // Attention, pour le moment on ne prend pas encore en compte la hauteur de la merch sur le plan.
    long somme_dists = 0;
    // Each product returns the running total it must pass on, so products are written in vector
    // order with positions accumulating.
    for (StepItemProduit produit : produits) {
      if (produit != null) {
        somme_dists = produit.fillSmartPlano(xmlPlan, somme_dists);
      }
    }
    xmlPlan.hierarchie.append("</item>\n");

    return (offset + dist);
  }

  /**
   * Permet de renvoyer l'étagère en SVG avec tous les produits dedans.
   *
   * @param output      Flux de sortie
   * @param gondoleId   Identifiant de la gondole
   * @param etagereId   Identifiate de l'étagère
   * @param convertion  Taille de 1cm en pixels
   * @param altitude    Altitude actuelle
   * @param largeur_precedante  Abscisse de départ de l'étagère
   * @return double Altitude atteinte
   */
  public double toSvg(StringBuilder output, Category cateInfo, long gondoleId, long etagereId, double convertion, double altitude, double largeur_precedante) {
    String  etagereAttrs = " gid='"+gondoleId+"' eid='"+etagereId+"' ";
    double  str_width = width * convertion,
            str_thick = thick * convertion,
            str_top_y;

    // 1. Calcul des y
      str_top_y   = (altitude - (dist * convertion)) - (str_thick / 2) ;
    output.append("<g class='etagere'").append(etagereAttrs).append("stroke=\"black\">\n").
        append("<line x1=\"").append(largeur_precedante).append("\" y1=\"").append(str_top_y).    // A gauche
          append("\" x2=\"").append(str_width + largeur_precedante).append("\" y2=\"").append(str_top_y).  // A droite
          append("\" stroke-width=\"").append(str_thick).append("\"");
    if (thick == 1) {                                // Étagère à pins : on fait une ligne en pointillés
      output.append(" stroke-dasharray=\"2 4\"");
    }
    output.append("></line>\n").
        append("</g>\n");

    // 2. Inclusion des produits dans l'étagère
    for (StepItemProduit produit : produits) {
      if (produit != null) {
        // Each product returns the x where the next product starts, placing products side by side
        // from left to right; their base is the top edge of the stroke.
        largeur_precedante = produit.toSvg(output, cateInfo, gondoleId, etagereId, produits.indexOf(produit), convertion, largeur_precedante, str_top_y - (str_thick/2));
      }
    }

    // 3. Retour de l'altitude du dessus de l'étagère, où sont posés ses produits
    return (str_top_y - (str_thick / 2));
  }

  /**
   * @return Jusqu'à quelle hauteur le remplissage est fait, c'est à dire, son distance (dist)
   */
  public long getDistance() { return dist; }

  /**
   * Permet de supprimer un produit en particulier
   *
   * @param pid Identifiant du produit
   */
  public void deleteRecord(Integer pid) {
    StepItemProduit product = produits.get(pid);

    if (product != null) {
      filledWidth -= product.getTotalWidth();
    }
    // remove shifts every later product down one index, so the positions of the following products
    // change.
    produits.remove(pid.intValue());
  }

  public void deleteProduct(Integer pid) {
    StepItemProduit product = produits.get(pid);

    if (product != null) {
      filledWidth -= product.getTotalWidth();
    }
    produits.remove(pid.intValue());
  }
}
