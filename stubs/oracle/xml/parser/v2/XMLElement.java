/*
 * Stand-in for the XML library's DOM element (oracle.xml.parser.v2.XMLElement): an org.w3c.dom.Element
 * that delegates to a JDK DOM element, adds getText() and XPath queries (selectSingleNode,
 * selectNodes) evaluated with the JDK's javax.xml.xpath, and serves as an NSResolver. Elements it
 * hands out (query results, node lists, navigation) are XMLElements too; Node arguments are unwrapped.
 * A query that is a single child step on local-name() and namespace-uri() is answered by walking the
 * children directly, because the JDK's XPath re-reads the document up to the context node on every
 * call, which made reading a network quadratic in its size.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
  private static final ThreadLocal<XPath> XPATH =
    ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());
  private static final Pattern CHILD_STEP =
    Pattern.compile("(/?)\\*\\[(local-name\\(\\.\\)='[^']*'|\\(local-name\\(\\.\\)='[^']*'(?: or local-name\\(\\.\\)='[^']*')+\\))"
                    + " and namespace-uri\\(\\.\\)='([^']*)'\\]");
  private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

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
    List<Node> kids = childStep(dom, xpath);
    if (kids == null)
    {
      return wrap((NodeList)evaluate(dom, xpath, XPathConstants.NODESET));
    }
    return wrap(new NodeList()
    {
      public Node item(int i) { return (i >= 0 && i < kids.size()) ? kids.get(i) : null; }
      public int getLength() { return kids.size(); }
    });
  }

  static Node selectSingleNode(Node context, String xpath) throws XMLException
  {
    List<Node> kids = childStep(context, xpath);
    if (kids == null)
    {
      return wrap((Node)evaluate(context, xpath, XPathConstants.NODE));
    }
    return kids.isEmpty() ? null : wrap(kids.get(0));
  }

  /**
   * The child elements selected by a query of the form [/]*[local-name(.)='a' and namespace-uri(.)='u']
   * (or with (local-name(.)='a' or local-name(.)='b' ...)), in document order; null for any other query.
   */
  private static List<Node> childStep(Node context, String xpath)
  {
    Matcher m = CHILD_STEP.matcher(xpath.trim());
    if (!m.matches())
    {
      return null;
    }
    Set<String> names = new HashSet<>();
    for (Matcher q = QUOTED.matcher(m.group(2)); q.find(); )
    {
      names.add(q.group(1));
    }
    Node parent = (m.group(1).isEmpty() || context.getNodeType() == Node.DOCUMENT_NODE)
                  ? context : context.getOwnerDocument();
    List<Node> kids = new ArrayList<>();
    for (Node kid = parent.getFirstChild(); kid != null; kid = kid.getNextSibling())
    {
      String ns = kid.getNamespaceURI();
      if (kid.getNodeType() == Node.ELEMENT_NODE && names.contains(kid.getLocalName())
          && m.group(3).equals((ns == null) ? "" : ns))
      {
        kids.add(kid);
      }
    }
    return kids;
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

  /** Wraps a JDK element in an XMLElement; any other node is returned as it is. */
  static Node wrap(Node node)
  {
    return (node instanceof Element && !(node instanceof XMLElement)) ? new XMLElement((Element)node) : node;
  }

  /** Two XMLElements are equal when they stand for the same JDK element. */
  public boolean equals(Object o)
  {
    return (o instanceof XMLElement) && ((XMLElement)o).dom == dom;
  }

  public int hashCode()
  {
    return dom.hashCode();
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
