/*
 * Collects XML fragments and counts for gondolas, shelves and products, then writes them into one
 * ISO-8859-1 plan document; it also reads single field values back from such a document.
 * StepFile.writeXmlSmart creates a fresh instance, passes it to each gondola's fillSmartPlano in
 * id order, then calls writeTo. The static getObjectAttribute serves the reading side by resolving
 * a hierarchy item to a field of its record. The fixed layout puts the gondola buffer in table 5,
 * the shelf buffer in table 7 and the product buffer in table 12, and nests the hierarchy under a
 * root item that points to record 0_1 of table 0.
 */
package com.zenteza.kleeshop.planogram;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartPlanoXML {
    /**
     * Of these counts, only nbGondoles is read in this class, and it gates the write.
     */
    int nbGondoles = 0;
    int nbEtageres = 0;
    int nbProduits = 0;

    /**
     * Each buffer is inserted verbatim with no escaping, so anything appended must already be
     * valid XML for its place in the document.
     */
    StringBuilder listGondoles = new StringBuilder();
    StringBuilder listEtageres = new StringBuilder();
    StringBuilder listeProduits = new StringBuilder();
    /**
     * These items are placed inside the root hierarchy item that refers to record 0_1.
     */
    StringBuilder hierarchie = new StringBuilder();

    /**
     * When no gondola was counted or the gondola buffer is empty, nothing is written and any
     * existing file is left as it was. Otherwise the append flag false truncates the file and
     * rewrites it.
     */
    public void writeTo(File stepFileSmartXml) throws IOException {
        if ((nbGondoles != 0) && !listGondoles.toString().isEmpty()) {
            try (FileOutputStream stepXmlSmartInit = new FileOutputStream(stepFileSmartXml, false)) {
                // Every piece is encoded as ISO-8859-1 to match the declaration, and
                // String.getBytes turns characters outside that set into a question mark.
                stepXmlSmartInit.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("<plan>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  <infos />\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  <table id=\"0\">\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("    <record id=\"0_1\" />\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  </table>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  <table id=\"5\">\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write(listGondoles.toString().getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  </table>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  <table id=\"7\">\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write(listEtageres.toString().getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  </table>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  <table id=\"12\">\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write(listeProduits.toString().getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  </table>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  <hierarchy>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("    <item refid=\"0_1\" tableid=\"0\">\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write(hierarchie.toString().getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("  </item>".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("</hierarchy>\n".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.write("</plan>".getBytes(StandardCharsets.ISO_8859_1));
                stepXmlSmartInit.flush();
            }
        }
    }

    public static String getObjectAttribute(String attribute, Node itemNode, Document storeXMLPlanogram) throws Exception {
        final NamedNodeMap attributes = itemNode.getAttributes();
        final String refId = attributes.getNamedItem("refid").getNodeValue();
        final String tableId = attributes.getNamedItem("tableid").getNodeValue();
        final XPath xPath = XPathFactory.newInstance().newXPath();
        final String expression = "/plan/table[@id='" + tableId + "']/record[@id='" + refId + "']/field[@name='" + attribute + "']";
        final NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(storeXMLPlanogram, XPathConstants.NODESET);
        if (nodeList.getLength() != 1) {
            throw new Exception();
        }
        final NamedNodeMap objectAttributes = nodeList.item(0).getAttributes();
        return objectAttributes.getNamedItem("value").getNodeValue();
    }
}
