/*
 * Stand-in for the vendor driver's connection interface (oracle.jdbc.OracleConnection), written
 * only from how this project uses it: the stand-in driver hands out connections that implement
 * it. It adds nothing to java.sql.Connection.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
