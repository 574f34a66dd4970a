/*
 * Stand-in for the XML library's DOM element (oracle.xml.parser.v2.XMLElement): an org.w3c.dom.Element
 * that delegates to a JDK DOM element, adds getText() and XPath queries (selectSingleNode,
 * selectNodes) evaluated with the JDK's javax.xml.xpath, and serves as an NSResolver. Elements it
 * hands out (query results, node lists, navigation) are XMLElements too; Node arguments are unwrapped.
 */
package oracle.xml.parser.v2;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.xml.util.XMLException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class XMLElement implements Element, NSResolver
{
  private static final String WRAPPER_KEY = XMLElement.class.getName();
  private static final ThreadLocal<XPath> XPATH =
    ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

  private final Element dom;

  private XMLElement(Element dom)
  {
    this.dom = dom;
  }

  /** The element's text content; "" when it has none. */
  public String getText()
  {
    String text = dom.getTextContent();
    return (text == null) ? "" : text;
  }

  /** The first node the XPath expression selects with this element as context, or null. */
  public Node selectSingleNode(String xpath, NSResolver resolver) throws XMLException
  {
    return selectSingleNode(dom, xpath);
  }

  /** The nodes the XPath expression selects with this element as context, in document order. */
  public NodeList selectNodes(String xpath, NSResolver resolver) throws XMLException
  {
    return wrap((NodeList)evaluate(dom, xpath, XPathConstants.NODESET));
  }

  static Node selectSingleNode(Node context, String xpath) throws XMLException
  {
    return wrap((Node)evaluate(context, xpath, XPathConstants.NODE));
  }

  private static Object evaluate(Node context, String xpath, QName type) throws XMLException
  {
    try
    {
      return XPATH.get().evaluate(xpath, context, type);
    }
    catch (XPathExpressionException ex)
    {
      throw new XMLException("Cannot evaluate XPath '" + xpath + "': " + ex.getMessage(), ex);
    }
  }

  /** Wraps a JDK element in its (one) XMLElement; any other node is returned as it is. */
  static Node wrap(Node node)
  {
    if (!(node instanceof Element) || node instanceof XMLElement)
    {
      return node;
    }
    XMLElement elem = (XMLElement)node.getUserData(WRAPPER_KEY);
    if (elem == null)
    {
      elem = new XMLElement((Element)node);
      node.setUserData(WRAPPER_KEY, elem, null);
    }
    return elem;
  }

  private static NodeList wrap(NodeList list)
  {
    return new NodeList()
    {
      public Node item(int i) { return wrap(list.item(i)); }
      public int getLength() { return list.getLength(); }
    };
  }

  private static Node unwrap(Node node)
  {
    return (node instanceof XMLElement) ? ((XMLElement)node).dom : node;
  }

  // org.w3c.dom.Node and org.w3c.dom.Element, by delegation.
  public String getNodeName() { return dom.getNodeName(); }
  public String getNodeValue() { return dom.getNodeValue(); }
  public void setNodeValue(String v) { dom.setNodeValue(v); }
  public short getNodeType() { return dom.getNodeType(); }
  public Node getParentNode() { return wrap(dom.getParentNode()); }
  public NodeList getChildNodes() { return wrap(dom.getChildNodes()); }
  public Node getFirstChild() { return wrap(dom.getFirstChild()); }
  public Node getLastChild() { return wrap(dom.getLastChild()); }
  public Node getPreviousSibling() { return wrap(dom.getPreviousSibling()); }
  public Node getNextSibling() { return wrap(dom.getNextSibling()); }
  public NamedNodeMap getAttributes() { return dom.getAttributes(); }
  public Document getOwnerDocument() { return dom.getOwnerDocument(); }
  public Node insertBefore(Node n, Node ref) { return wrap(dom.insertBefore(unwrap(n), unwrap(ref))); }
  public Node replaceChild(Node n, Node old) { return wrap(dom.replaceChild(unwrap(n), unwrap(old))); }
  public Node removeChild(Node old) { return wrap(dom.removeChild(unwrap(old))); }
  public Node appendChild(Node n) { return wrap(dom.appendChild(unwrap(n))); }
  public boolean hasChildNodes() { return dom.hasChildNodes(); }
  public Node cloneNode(boolean deep) { return wrap(dom.cloneNode(deep)); }
  public void normalize() { dom.normalize(); }
  public boolean isSupported(String f, String v) { return dom.isSupported(f, v); }
  public String getNamespaceURI() { return dom.getNamespaceURI(); }
  public String getPrefix() { return dom.getPrefix(); }
  public void setPrefix(String p) { dom.setPrefix(p); }
  public String getLocalName() { return dom.getLocalName(); }
  public boolean hasAttributes() { return dom.hasAttributes(); }
  public String getBaseURI() { return dom.getBaseURI(); }
  public short compareDocumentPosition(Node n) { return dom.compareDocumentPosition(unwrap(n)); }
  public String getTextContent() { return dom.getTextContent(); }
  public void setTextContent(String t) { dom.setTextContent(t); }
  public boolean isSameNode(Node n) { return dom.isSameNode(unwrap(n)); }
  public String lookupPrefix(String uri) { return dom.lookupPrefix(uri); }
  public boolean isDefaultNamespace(String uri) { return dom.isDefaultNamespace(uri); }
  public String lookupNamespaceURI(String p) { return dom.lookupNamespaceURI(p); }
  public boolean isEqualNode(Node n) { return dom.isEqualNode(unwrap(n)); }
  public Object getFeature(String f, String v) { return dom.getFeature(f, v); }
  public Object setUserData(String k, Object d, UserDataHandler h) { return dom.setUserData(k, d, h); }
  public Object getUserData(String k) { return dom.getUserData(k); }
  public String getTagName() { return dom.getTagName(); }
  public String getAttribute(String n) { return dom.getAttribute(n); }
  public void setAttribute(String n, String v) { dom.setAttribute(n, v); }
  public void removeAttribute(String n) { dom.removeAttribute(n); }
  public Attr getAttributeNode(String n) { return dom.getAttributeNode(n); }
  public Attr setAttributeNode(Attr a) { return dom.setAttributeNode(a); }
  public Attr removeAttributeNode(Attr a) { return dom.removeAttributeNode(a); }
  public NodeList getElementsByTagName(String n) { return wrap(dom.getElementsByTagName(n)); }
  public String getAttributeNS(String ns, String n) throws DOMException { return dom.getAttributeNS(ns, n); }
  public void setAttributeNS(String ns, String n, String v) { dom.setAttributeNS(ns, n, v); }
  public void removeAttributeNS(String ns, String n) { dom.removeAttributeNS(ns, n); }
  public Attr getAttributeNodeNS(String ns, String n) { return dom.getAttributeNodeNS(ns, n); }
  public Attr setAttributeNodeNS(Attr a) { return dom.setAttributeNodeNS(a); }
  public NodeList getElementsByTagNameNS(String ns, String n) { return wrap(dom.getElementsByTagNameNS(ns, n)); }
  public boolean hasAttribute(String n) { return dom.hasAttribute(n); }
  public boolean hasAttributeNS(String ns, String n) { return dom.hasAttributeNS(ns, n); }
  public TypeInfo getSchemaTypeInfo() { return dom.getSchemaTypeInfo(); }
  public void setIdAttribute(String n, boolean id) { dom.setIdAttribute(n, id); }
  public void setIdAttributeNS(String ns, String n, boolean id) { dom.setIdAttributeNS(ns, n, id); }
  public void setIdAttributeNode(Attr a, boolean id) { dom.setIdAttributeNode(a, id); }
}
