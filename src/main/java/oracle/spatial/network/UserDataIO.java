package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;

/**

The interface that a caller implements to read and write its own data
of a network along with the network.

@see NetworkManager

*/
public interface UserDataIO
{
    /**
    Reads the user data of a network just read from the database.

    @param conn  the database connection.
    @param network  the network.
    */
    public void readUserData(Connection conn, Network network)
        throws SQLException, NetworkDataException;

    /**
    Writes the user data of a network being written to the database.

    @param conn  the database connection.
    @param network  the network.
    */
    public void writeUserData(Connection conn, Network network)
        throws SQLException, NetworkDataException;
}
