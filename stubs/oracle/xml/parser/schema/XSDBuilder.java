/*
 * Stand-in for the XML library's schema builder (oracle.xml.parser.schema.XSDBuilder): compiles a
 * W3C XML Schema from a URL with the JDK's javax.xml.validation.SchemaFactory. Relative imports
 * and includes are resolved against that URL.
 */
package oracle.xml.parser.schema;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XSDBuilder
{
  public XMLSchema build(URL url) throws XSDException
  {
    try
    {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      return new XMLSchema(factory.newSchema(url));
    }
    catch (SAXException ex)
    {
      throw new XSDException("Cannot build XML schema from " + url + ": " + ex.getMessage(), ex);
    }
  }
}
