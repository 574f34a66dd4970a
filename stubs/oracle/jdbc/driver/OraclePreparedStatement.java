/*
 * Stand-in for the vendor driver's prepared statement interface
 * (oracle.jdbc.driver.OraclePreparedStatement), written only from how this project uses it. The
 * writers cast every prepared statement to it for update batching: setExecuteBatch(n) sets the
 * batch size, executeUpdate queues a row, sendBatch sends what is queued. The stand-in driver
 * runs each executeUpdate at once, inside the caller's transaction, so sendBatch has nothing left
 * to send and returns 0; the rows written are the same.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setExecuteBatch(int batchValue) throws SQLException;

  int getExecuteBatch();

  int sendBatch() throws SQLException;
}
