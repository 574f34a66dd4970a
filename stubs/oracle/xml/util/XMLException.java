/*
 * Stand-in for the XML library's checked exception (oracle.xml.util.XMLException), raised here when
 * an XPath query on an XMLElement or XMLDocument stand-in cannot be evaluated.
 */
package oracle.xml.util;

public class XMLException extends Exception
{
  public XMLException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
