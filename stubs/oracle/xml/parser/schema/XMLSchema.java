/*
 * Stand-in for the XML library's compiled schema (oracle.xml.parser.schema.XMLSchema): holds the
 * JDK javax.xml.validation.Schema that XSDBuilder compiled, for the DOMParser stand-in to validate with.
 */
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

public class XMLSchema
{
  private final Schema schema;

  XMLSchema(Schema schema)
  {
    this.schema = schema;
  }

  /** The JDK schema this stands for. */
  public Schema getSchema()
  {
    return schema;
  }
}
