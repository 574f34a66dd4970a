/*
 * Stand-in for the vendor driver's result set interface (oracle.jdbc.driver.OracleResultSet),
 * written only from how this project uses it (getString(int), getBlob(int)). Result sets of the
 * stand-in driver implement it; their getBlob returns an oracle.sql.BLOB.
 */
package oracle.jdbc.driver;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
