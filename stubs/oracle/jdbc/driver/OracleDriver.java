/*
 * Stand-in for the vendor JDBC driver (oracle.jdbc.driver.OracleDriver). It accepts every
 * jdbc:oracle: URL but never contacts the host named in it: each connection opens the local
 * stand-in database (embedded H2 in its Oracle mode) that the system property oracle.standin.url
 * names, see oracle.jdbc.StandInDatabase. Loading the class registers one instance with
 * java.sql.DriverManager, as Class.forName(...) callers expect.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.StandInDatabase;

public class OracleDriver implements java.sql.Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public OracleDriver()
  {
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    // JDBC asks a driver to return null for a URL it does not handle
    if (!acceptsURL(url))
      return null;
    return StandInDatabase.connect();
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.regionMatches(true, 0, "jdbc:oracle:", 0, 12);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 10;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
