/*
 * Wraps one DOM element so the config can be read from a reader, or built fresh under a named
 * root, then searched, extended with text children and written out indented. Each wrapper that
 * findElement returns shares its parent's document, so additions made through any of them reach
 * what serialize writes. Failures surface as myXMLException, except when a new root is made, where
 * they become unchecked.
 */
package client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

// A small XML tree for the config file: one root element holding named text elements.
public class myXML {
  private Element element;

  public static class myXMLException extends Exception {
    public myXMLException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  private static DocumentBuilder builder() throws myXMLException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch (Exception e) {
      throw new myXMLException("No XML parser", e);
    }
  }

  private myXML(Element element) {
    this.element = element;
  }

  // Reads a document
  public myXML(BufferedReader in) throws myXMLException {
    try {
      // Parses the whole input and keeps its root element; a malformed or truncated document ends
      // in the second catch as Unreadable XML.
      element = builder().parse(new InputSource(in)).getDocumentElement();
    }
    catch (myXMLException e) {
      // Rethrown as is, so that a missing parser is not wrapped again as unreadable XML.
      throw e;
    }
    catch (Exception e) {
      throw new myXMLException("Unreadable XML", e);
    }
  }

  // Makes a new document with that root
  public myXML(String rootName) {
    try {
      org.w3c.dom.Document doc = builder().newDocument();
      element = doc.createElement(rootName);
      doc.appendChild(element);
    }
    catch (myXMLException e) {
      throw new IllegalStateException(e);
    }
  }

  // The first element of that name below this one, or null
  public myXML findElement(String name) {
    // getElementsByTagName searches all descendants in document order, not only direct children,
    // so the match may lie at any depth.
    org.w3c.dom.NodeList found = element.getElementsByTagName(name);
    return found.getLength() == 0 ? null : new myXML((Element)found.item(0));
  }

  public String getValue() {
    return element.getTextContent();
  }

  public void addElement(String name, String value) throws myXMLException {
    try {
      Element child = element.getOwnerDocument().createElement(name);
      child.setTextContent(value);
      element.appendChild(child);
    }
    catch (Exception e) {
      throw new myXMLException("Cannot add element " + name, e);
    }
  }

  public void serialize(PrintWriter pw) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      // Writes the whole owning document, not just this element, even when called on a wrapper
      // from findElement.
      t.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(pw));
    }
    catch (Exception e) {
      throw new IOException(e);
    }
    // PrintWriter swallows I/O errors, so after the flush, checkError is the only sign that the
    // write failed.
    pw.flush();
    if (pw.checkError()) throw new IOException("Cannot write the XML");
  }
}
