/*
 * Stand-in for the vendor driver's structured-object value (oracle.sql.STRUCT). It holds the
 * attributes of one MDSYS.SDO_GEOMETRY value, in the order of that type:
 * { Integer SDO_GTYPE, Integer SDO_SRID (or null), double[] SDO_POINT x,y,z (or null),
 *   int[] SDO_ELEM_INFO (or null), double[] SDO_ORDINATES (or null) }.
 * It is Serializable, so the stand-in database keeps it in a JAVA_OBJECT column.
 */
package oracle.sql;

import java.io.Serializable;

public class STRUCT implements Serializable
{
  private Object[] p_attributes;

  public STRUCT(Object[] attributes)
  {
    p_attributes = attributes;
  }

  public Object[] getAttributes()
  {
    return p_attributes;
  }
}
