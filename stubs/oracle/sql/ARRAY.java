/*
 * Stand-in for the vendor driver's collection value (oracle.sql.ARRAY), written only from how
 * this project uses it: new ARRAY(descriptor, conn, int[]) for an MDSYS.SDO_NUMBER_ARRAY. It is a
 * java.sql.Array whose elements are numbers; the stand-in driver binds it as an SQL array.
 */
package oracle.sql;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class ARRAY implements java.sql.Array
{
  private ArrayDescriptor p_descriptor;
  private Object[] p_elements;

  /**
   * elements is a Java array (of primitives or objects) or null for an empty collection; numbers
   * are kept as BigDecimal, as the database returns them.
   */
  public ARRAY(ArrayDescriptor descriptor, Connection connection, Object elements)
    throws SQLException
  {
    p_descriptor = descriptor;
    if (elements == null)
      p_elements = new Object[0];
    else if (!elements.getClass().isArray())
      throw new SQLException("Not an array: " + elements.getClass().getName());
    else
    {
      p_elements = new Object[Array.getLength(elements)];
      for (int i = 0; i < p_elements.length; i++)
      {
        Object e = Array.get(elements, i);
        if (e instanceof Number && !(e instanceof BigDecimal))
          e = new BigDecimal(e.toString());
        p_elements[i] = e;
      }
    }
  }

  public ArrayDescriptor getDescriptor()
  {
    return p_descriptor;
  }

  public int length()
  {
    return p_elements.length;
  }

  public String getBaseTypeName()
  {
    return "NUMBER";
  }

  public int getBaseType()
  {
    return Types.NUMERIC;
  }

  public Object getArray()
  {
    return p_elements.clone();
  }

  public Object getArray(Map<String, Class<?>> map)
  {
    return getArray();
  }

  /** index is 1-based, as in JDBC. */
  public Object getArray(long index, int count)
  {
    int from = (int) Math.max(0, Math.min(index - 1, p_elements.length));
    return Arrays.copyOfRange(p_elements, from, Math.min(p_elements.length, from + Math.max(0, count)));
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map)
  {
    return getArray(index, count);
  }

  /** The elements as ints, e.g. for an SDO_NUMBER_ARRAY of node IDs. */
  public int[] getIntArray()
  {
    int[] result = new int[p_elements.length];
    for (int i = 0; i < result.length; i++)
      result[i] = (p_elements[i] == null) ? 0 : ((Number) p_elements[i]).intValue();
    return result;
  }

  public ResultSet getResultSet() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY.getResultSet");
  }

  public void free()
  {
  }
}
