/*
 * Stand-in for the vendor JDBC driver under its newer name (oracle.jdbc.OracleDriver). It is the
 * same driver as oracle.jdbc.driver.OracleDriver: loading it loads and registers that class.
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver
{
  public OracleDriver()
  {
  }
}
