/*
 * Stand-in for the XML library's parse exception (oracle.xml.parser.v2.XMLParseException): the
 * form in which the DOMParser stand-in reports a document that is not well-formed or not valid
 * against its schema.
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException
{
  public XMLParseException(SAXParseException ex)
  {
    super(ex.getMessage(), ex.getPublicId(), ex.getSystemId(),
          ex.getLineNumber(), ex.getColumnNumber(), ex);
  }
}
