/*
 * Stand-in for the XML library's schema exception (oracle.xml.parser.schema.XSDException), raised
 * by the XSDBuilder stand-in when a schema cannot be compiled.
 */
package oracle.xml.parser.schema;

public class XSDException extends Exception
{
  public XSDException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
