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

/*
    Gère tout ce qui concerne les gondoles.
    + Balance les infos dans SmartPlanoXML lorsqu'il y a une demande d'export d'objets
 */
public class StepItemGondole {
  private long width, height, depth;
  private final Vector<StepItemEtagere> etageres = new Vector<StepItemEtagere>();

  StepItemGondole() {}

  /**
   * Dans le cas de xml d'un smartplano, ce constructeur peut remplir tous les attributs de la gondole.
   */
  public StepItemGondole(Node gondole, Document doc) throws Exception
  {
    // Gondola dimensions are stored in whole centimetres, from tenths of a centimetre in the XML
    // with the remainder truncated.
    width   = Long.parseLong(SmartPlanoXML.getObjectAttribute("Largeur fond", gondole, doc)) / 10;
    height  = Long.parseLong(SmartPlanoXML.getObjectAttribute("Hauteur totale", gondole, doc)) / 10;
    depth   = Long.parseLong(SmartPlanoXML.getObjectAttribute("Profondeur base", gondole, doc)) / 10;

    // On peut à ce niveau remplir les fils de la gondole
    NodeList listeDesEtageres = (NodeList) XPathFactory.newInstance().newXPath().compile("item").evaluate(gondole, XPathConstants.NODESET);
    // Slot 0 stays null; shelves occupy 1..n in document order.
    etageres.setSize(listeDesEtageres.getLength()+1); // On suppose que les fils sont numérotés de 1 à n et que le xml est propre (pas de num fantaisistes!)
    long somme_distances = 0;
    for (int i = 0; i < listeDesEtageres.getLength(); ++i) {
      // Each shelf receives the sum of earlier distances so that it can store its gap relative to
      // the shelf below, which means shelves must be processed from bottom to top.
      StepItemEtagere nvo_etagere = new StepItemEtagere(listeDesEtageres.item(i), doc, somme_distances);
      somme_distances += nvo_etagere.getDistance();
      etageres.setElementAt(nvo_etagere, i+1);
    }
  }

  public static JSONObject getEmptyRecord() throws JSONException
  {
    JSONObject output = new JSONObject();

    output.put("width", "");
    output.put("depth", "");
    output.put("height", "");
    output.put("gid", "1");

    return output;
  }

  /**
   * Permet de repousser les nouvelles informations relatives à la gondole
   *
   * @param inputRecord Nouvelles informations de la gondole
   * @param gid         Identifiant de la gondole lié à la requête
   * @return  JSONObject
   * @throws Exception  Soucis avec les types de données envoyées
   */
  public JSONObject update(JSONObject inputRecord, long gid) throws Exception
  {
    long  sourceWidth   = inputRecord.getLong("width"),
          sourceDepth   = inputRecord.getLong("depth");

    // 1. Mise à jour des informations relatives aux étagères
    for (StepItemEtagere current_etagere : etageres) {
      if (current_etagere != null) {
        // Shelves must be updated before the gondola fields change, since they compare themselves
        // against the old width and depth passed in here.
        current_etagere.updateWidthDepth(width, sourceWidth, depth, sourceDepth);
      }
    }

    // 2. Mise à jour des informations de la gondole
    width  = sourceWidth;
    depth  = sourceDepth;
    height = inputRecord.getLong("height");

    // 3. Réponse
    inputRecord.put("gid", gid);

    return inputRecord;
  }

  /**
   * Permet d'ajouter une étagère dans la gondole
   *
   * @return  JSONObject
   */
  public JSONObject saveShelveRecord(JSONObject inputRecord, Integer eid) throws Exception
  {
    StepItemEtagere   etagere;

    // 1. Cas où il faut créé une nouvelle étagère
    if (eid == null) {
      if (etageres.isEmpty()) {
        eid = 1;
      }
      else {
        eid = etageres.size();
      }
    }

    // 2. On fait de la place dans le vector si besoin (au plus une position à la suite)
    if (eid < 0 || eid > Math.max(etageres.size(), 1)) {
      throw new Exception();
    }
    if (etageres.size() < eid + 1) {
      etageres.setSize(eid + 1);
    }

    // 4. Mise à jour des informations relatives à l'étagère
    etagere = etageres.get(eid);
    if (etagere == null) {
      etagere = new StepItemEtagere();
      etageres.setElementAt(etagere, eid);
    }

    // The gondola's current width and depth are passed so the shelf can clamp its own to them.
    return etagere.update(inputRecord, eid, width, depth);
  }

  /**
   * Permet de mettre à jour les informations d'un produit à une position donnée
   */
  public JSONObject saveProductRecord(JSONObject inputRecord, Category cateInfo, Integer eid, Integer pid) throws Exception
  {
    StepItemEtagere etagere;

    if (eid == null || eid >= etageres.size()) {
      return null;
    }

    // Récupération de l'étagère si possible
    etagere = etageres.get(eid);
    if (etagere == null) {
      return null;
    }

    return etagere.saveProductRecord(inputRecord, pid, cateInfo);
  }

  /**
   * Permet de renvoyer toutes les informations stockées sur la gondole
   *
   * @return  JSONObject
   */
  public JSONObject getRecord(long gid) throws Exception
  {
    JSONObject  recordInfo = new JSONObject();

    recordInfo.put("width", width);
    recordInfo.put("depth", depth);
    recordInfo.put("height", height);
    recordInfo.put("gid", gid);

    return recordInfo;
  }

  /**
   * Permet d'obtenir les informations d'une étagère
   *
   * @return  JSONObject
   */
  public JSONObject getShelveRecord(long gid, Integer eid) throws Exception
  {
    JSONObject etagereInfo;

    // 1. On récupére l'étagère asisée par l'utilisateur
    if (eid != null && eid < etageres.size()) {
      StepItemEtagere currentEtagere = etageres.get(eid);

      if (currentEtagere != null) {
        etagereInfo = currentEtagere.getRecord(eid);
      }
      else {
        etagereInfo = null;
      }
    }
    else {
      // Le cas où rien n'est renseigné mais où l'on peut remplir avant une étagère déjà présente
      if (etageres.size() > 1 && etageres.lastElement() != null) {
        etagereInfo = etageres.lastElement().getRecord(etageres.size());
      }
      else {
        // Here depth is passed first and width second, the order getEmptyRecord expects.
        etagereInfo = StepItemEtagere.getEmptyRecord(depth, width);
      }
    }

    // 3. Réponse
    if (etagereInfo == null) {
      throw new Exception();
    }
    else {
      etagereInfo.put("gid", gid);
    }

    return etagereInfo;
  }

  public StepItemEtagere getShelve(Integer eid) throws Exception
  {
    StepItemEtagere etagereInfo;

    // 1. On récupére l'étagère asisée par l'utilisateur
    if (eid != null && eid < etageres.size()) {
      etagereInfo = etageres.get(eid);

      if (etagereInfo == null) {
        throw new Exception();
      }
    }
    else {
      throw new Exception();
    }

    return etagereInfo;
  }

  /**
   * Permet d'obtenir les informations de la position demandée
   *
   * @return  JSONObject
   */
  public JSONObject getProductRecord(long gid, Integer eid, Integer pid) throws Exception
  {
    StepItemEtagere currentShelve;
    JSONObject productInfo;

    if (eid == null) {
      throw new Exception();
    }

    // 1. Récupération de l'étagère visée par l'utilisateur
    if (eid < etageres.size()) {
      // A. Récupération des informations
      currentShelve = etageres.get(eid);
      if (currentShelve == null) {
        throw new Exception();
      }

      // B. Récupération des informations propres au produit
      productInfo = currentShelve.getProductRecord(pid, eid);
      // An empty product slot makes the shelf throw, so productInfo is never null here; the empty
      // record in the other branch gets no gid.
      productInfo.put("gid", gid);
    }
    else {
      // A. Récupération des informations
      productInfo = StepItemProduit.getEmptyRecord();
    }

    return productInfo;
  }

  public JSONObject getLastContext(JSONObject response) throws JSONException
  {
    // The last occupied shelf is chosen and its own last product is added to the same response.
    for (int i = etageres.size() - 1; i >= 0; --i) {
      if (etageres.get(i) != null) {
        response.put("eid", i);
        return etageres.get(i).getLastContext(response);
      }
    }

    return response;
  }

  /**
   * Permet de générer tout le code HTML la gondole à savoir la version réduite des produits.
   */
  public StringBuilder toHtml(long gondoleId) {
    String divId = "g"+gondoleId;
    StringBuilder result = new StringBuilder();

    result.append("<div id='").append(divId).append("' class='gondole' gid='").append(gondoleId).append("'>\n");
    for (StepItemEtagere etagere : etageres) {
      if (etagere != null) {
        // Shelf ids come from indexOf, so each one is its position in the vector, starting at 1
        // for loaded plans.
        result.append(etagere.toHtml(gondoleId, etageres.indexOf(etagere)));
      }
    }
    result.append("</div>\n");

    return result;
  }

  // Cette fonction remplit le contenu de la gondole dans un xml de smartplano et retourne la position finale sur l'axe des X de la gondole
  public long fillSmartPlano(SmartPlanoXML xmlPlan, long offset)
  {
    xmlPlan.nbGondoles++;

    xmlPlan.listGondoles.append(
      "    <record id=\"5_").append(xmlPlan.nbGondoles).append("\">\n").
      append("      <field name=\"Hauteur totale\" type=\"1\" value=\"").     append(height * 10).append("\" />\n").
      append("      <field name=\"Largeur fond\" type=\"1\" value=\"").       append(width * 10).append("\" />\n").
      append("      <field name=\"Profondeur fond\" type=\"1\" value=\"10\" />\n").
      append("      <field name=\"Largeur base\" type=\"1\" value=\"").       append(width * 10).append("\" />\n").
      append("      <field name=\"Hauteur base\" type=\"1\" value=\"0\" />\n").
      append("      <field name=\"Profondeur base\" type=\"1\" value=\"").    append(depth * 10).append("\" />\n").
        append("      <field name=\"Ecart crémaillères\" type=\"1\" value=\"10\" />\n").
      append("      <field name=\"Debut crémaillères\" type=\"1\" value=\"0\" />\n").
        append("      <field name=\"Largeur crémaillère Gauche\" type=\"1\" value=\"50\" />\n").
        append("      <field name=\"Largeur crémaillère Droite\" type=\"1\" value=\"50\" />\n").
      append("      <field name=\"X / parent\" type=\"1\" value=\"").          append(10 * offset).append(    "\" />\n").   // L'offset sera le X
      append("      <field name=\"Y / parent\" type=\"1\" value=\"0\" />\n").
      append("      <field name=\"Z / parent\" type=\"1\" value=\"0\" />\n").
      append("    </record>\n");

    // Ajout à la hiérarchie et pour ceci, il faut insérer les étagères dans la gondole
    xmlPlan.hierarchie.append("<item refid=\"5_").append(xmlPlan.nbGondoles).append("\" tableid=\"5\">\n");
    // Les distances partent toujours du bas de l'espace qui est la vraie origine
    long somme_dists = 0;
    for (StepItemEtagere etagere : etageres) {
      if (etagere != null) {
        // Each shelf returns offset + dist, which becomes the base for the next shelf's Y.
        somme_dists = etagere.fillSmartPlano(xmlPlan, somme_dists);
      }
    }
    xmlPlan.hierarchie.append("</item>\n");

    // Gondolas are laid out side by side along X; the returned value is the next gondola's start
    // in centimetres.
    return (offset + width);
  }

  /**
   * Permet de tracer une gondole en représentation SVG dans le canvas.
   *
   * @param output      Flux de sortie
   * @param positionXpx Position de départ en X en pixels
   * @param widthPx     Largeur d'affichage en pixels
   * @param heightPx    Hauteur d'affichage en pixels
   * @param gondoleId   Identifiant de la gondole
   */
  public void toSvg(StringBuilder output, Category cateInfo, long positionXpx, long widthPx, long heightPx, long gondoleId) {
    double convertion,             // Le nombre de pixels pour représenter 1 cm
           str_width,             // Largeur en pixels de la gondole
           str_height,            // Hauteur en pixels de la gondole
           position_altitude;     // Altitude sur laquelle on est obligé d'écrire pour le début (et suivant les produits et les étagères)

    // 1. Calcul de la taille de la gondole en pixels. Le but et de faire en sorte que la gondole soit entière et optimale selon le rectangle dans laquelle la gondole sera inscrite.
    // On cherche le ratio à appliquer aux cm par rapport au rectangle principal, en gardant une marge de 40 px en hauteur et de 20 px en largeur
    convertion   = Math.min((double)(heightPx-40) / height, (double)(widthPx-20) / width);
    str_width    = width * convertion;
    str_height   = height * convertion;
    // Drawing starts from the bottom of the area; each shelf returns the altitude of its
    // top, which then becomes the base for the next shelf.
    position_altitude = heightPx - 10;                                                    // 10px c'est pour la barre horizontale du bas

    // 2. Insertion des lignes verticales auxwquelles on va accrocher les étagères
    output.append("<svg><g class='gondole' ").
      append("gid='").append(gondoleId).append("' stroke='black'>\n").
      append("<line x1=\"").append((double) (positionXpx + 10)).append("\" y1=\"").append(position_altitude).append("\" x2=\"").append((double) (positionXpx + 10)).append("\" y2=\"").append(position_altitude - str_height).append("\"></line>\n").
      append("<line x1=\"").append(str_width+(positionXpx+10)).append("\" y1=\"").append(position_altitude).append("\" x2=\"").append(str_width+(positionXpx+10)).append("\" y2=\"").append(position_altitude - str_height).append("\"></line>\n").
    append("</g>\n");

    // 3. Insertion du code pour les étagères
    for (StepItemEtagere etagere : etageres) {
      if (etagere != null) {
        position_altitude = etagere.toSvg(output, cateInfo, gondoleId, etageres.indexOf(etagere), convertion, position_altitude, positionXpx + 10);
      }
    }
    output.append("</svg>");
  }

  /**
   * Permet de supprimer une étagère
   *
   * @param eid   Identifiant de l'étagère
   * @param pid   Identifiant facultatif pour la suppression d'un produit
   */
  public void deleteRecord(Integer eid, Integer pid) {
    if (pid != null) {
      // A pid means only that product of the shelf is removed; without a pid the whole shelf goes
      // and later shelf indexes shift down by one.
      StepItemEtagere etagere = etageres.get(eid);

      if (etagere != null) {
        etagere.deleteRecord(pid);
      }
    }
    else {
      etageres.remove(eid.intValue());
    }
  }
}
