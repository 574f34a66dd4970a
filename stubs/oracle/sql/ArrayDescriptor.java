/*
 * Stand-in for the vendor driver's collection type descriptor (oracle.sql.ArrayDescriptor),
 * written only from how this project uses it: createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn)
 * before building an oracle.sql.ARRAY. It only keeps the type name.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private String p_name;

  private ArrayDescriptor(String name)
  {
    p_name = name;
  }

  public static ArrayDescriptor createDescriptor(String name, Connection connection)
    throws SQLException
  {
    if (name == null)
      throw new SQLException("Invalid array type name: null");
    return new ArrayDescriptor(name.toUpperCase());
  }

  /** The collection type name, upper-cased, e.g. MDSYS.SDO_NUMBER_ARRAY. */
  public String getName()
  {
    return p_name;
  }
}
