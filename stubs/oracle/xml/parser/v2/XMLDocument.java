/*
 * Stand-in for the XML library's DOM document (oracle.xml.parser.v2.XMLDocument): wraps a JDK DOM
 * Document, hands out its document element as an XMLElement and answers XPath queries through the
 * JDK's javax.xml.xpath (see XMLElement).
 */
package oracle.xml.parser.v2;

import oracle.xml.util.XMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLDocument
{
  private final Document dom;

  XMLDocument(Document dom)
  {
    this.dom = dom;
  }

  public XMLElement getDocumentElement()
  {
    return (XMLElement)XMLElement.wrap(dom.getDocumentElement());
  }

  /** The first node the XPath expression selects from this document, or null. */
  public Node selectSingleNode(String xpath, NSResolver resolver) throws XMLException
  {
    return XMLElement.selectSingleNode(dom, xpath);
  }
}
