/*
 * Stand-in for the spatial library's GML converter (oracle.spatial.util.GML): turns a GML Point or
 * LineString element holding a gml:coordinates element ("x,y[,z] x,y[,z] ...") into a JGeometry.
 * The dimension count is the number of values in a tuple; the SRID is the trailing number of a
 * srsName attribute, 0 when there is none.
 */
package oracle.spatial.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.util.XMLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GML
{
  private static final String GML_NAMESPACE_URI = "http://www.opengis.net/gml";
  private static final Pattern SRID = Pattern.compile("(\\d{1,9})\\s*$");

  /** Converts a gml:Point or gml:LineString element; null gives null. */
  public static JGeometry fromNodeToGeometry(Node node) throws XMLException, DataException
  {
    if (node == null)
    {
      return null;
    }
    String type = node.getLocalName();
    if (!(node instanceof Element) || !GML_NAMESPACE_URI.equals(node.getNamespaceURI())
        || !("Point".equals(type) || "LineString".equals(type)))
    {
      throw new DataException("Unsupported GML geometry element: " + node.getNodeName());
    }

    Node coords = node.getFirstChild();
    while (coords != null && !(coords instanceof Element && "coordinates".equals(coords.getLocalName())
                                && GML_NAMESPACE_URI.equals(coords.getNamespaceURI())))
    {
      coords = coords.getNextSibling();
    }
    if (coords == null)
    {
      throw new DataException("GML " + type + " has no gml:coordinates element");
    }

    String[] tuples = coords.getTextContent().trim().split("\\s+");
    int dims = tuples[0].split(",", -1).length;
    double[] ords = new double[tuples.length * dims];
    for (int i = 0; i < tuples.length; i++)
    {
      String[] vals = tuples[i].split(",", -1);
      if (vals.length != dims)
      {
        throw new DataException("GML coordinate tuple '" + tuples[i] + "' does not have " + dims + " values");
      }
      for (int j = 0; j < dims; j++)
      {
        try
        {
          ords[i * dims + j] = Double.parseDouble(vals[j]);
        }
        catch (NumberFormatException ex)
        {
          throw new DataException("Bad GML coordinate value '" + vals[j] + "'");
        }
      }
    }

    int srid = 0;
    String srsName = ((Element)node).getAttribute("srsName");
    Matcher m = SRID.matcher(srsName);
    if (m.find())
    {
      srid = Integer.parseInt(m.group(1));
    }

    if (type.equals("Point"))
    {
      if (tuples.length != 1)
      {
        throw new DataException("GML Point must have exactly one coordinate tuple");
      }
      return JGeometry.createPoint(ords, dims, srid);
    }
    if (tuples.length < 2)
    {
      throw new DataException("GML LineString must have at least two coordinate tuples");
    }
    return JGeometry.createLinearLineString(ords, dims, srid);
  }
}
