/*
 * Stand-in for the geometry library's checked exception (oracle.spatial.geometry.DataException),
 * raised when geometry data cannot be converted.
 */
package oracle.spatial.geometry;

public class DataException extends Exception
{
  public DataException(String msg)
  {
    super(msg);
  }
}
