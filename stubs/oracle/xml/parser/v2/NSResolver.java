/*
 * Stand-in for the XML library's namespace-prefix resolver type (oracle.xml.parser.v2.NSResolver).
 * A type only: the XPath queries made through the XMLElement/XMLDocument stand-ins match names by
 * local-name() and namespace-uri(), so no prefix is ever resolved through it.
 */
package oracle.xml.parser.v2;

public interface NSResolver
{
}
