/*
 * Stand-in for the XML library's DOM parser (oracle.xml.parser.v2.DOMParser): parses with the JDK's
 * javax.xml.parsers DocumentBuilder (namespace aware), validating against the XMLSchema set when the
 * validation mode is SCHEMA_VALIDATION. Any parse or validation error is thrown as XMLParseException.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.schema.XMLSchema;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser
{
  /** Validation mode that validates against the schema set with setXMLSchema. */
  public static final int SCHEMA_VALIDATION = 3;

  private XMLSchema schema;
  private int validationMode;
  private boolean preserveWhitespace = true;
  private XMLDocument document;

  public void setXMLSchema(XMLSchema schema)
  {
    this.schema = schema;
  }

  public void setValidationMode(int mode)
  {
    validationMode = mode;
  }

  /** When false, text nodes holding only whitespace are removed after parsing. */
  public void setPreserveWhitespace(boolean flag)
  {
    preserveWhitespace = flag;
  }

  public void parse(Reader reader) throws IOException, SAXException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    if (schema != null && validationMode == SCHEMA_VALIDATION)
    {
      factory.setSchema(schema.getSchema());
    }
    Document doc;
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException ex) { }
        public void error(SAXParseException ex) throws SAXException { throw ex; }
        public void fatalError(SAXParseException ex) throws SAXException { throw ex; }
      });
      doc = builder.parse(new InputSource(reader));
    }
    catch (ParserConfigurationException ex)
    {
      throw new SAXException(ex);
    }
    catch (SAXParseException ex)
    {
      throw (ex instanceof XMLParseException) ? ex : new XMLParseException(ex);
    }
    if (!preserveWhitespace)
    {
      stripWhitespace(doc.getDocumentElement());
    }
    document = new XMLDocument(doc);
  }

  public XMLDocument getDocument()
  {
    return document;
  }

  private static void stripWhitespace(Node node)
  {
    for (Node kid = node.getFirstChild(), next; kid != null; kid = next)
    {
      next = kid.getNextSibling();
      if (kid.getNodeType() == Node.TEXT_NODE && kid.getNodeValue().trim().isEmpty())
      {
        node.removeChild(kid);
      }
      else
      {
        stripWhitespace(kid);
      }
    }
  }
}
