/*
 * Loads a network from an XML file into the database, reads it back, prints it and one shortest
 * path. Run with the library on the class path (see README, "Programs"):
 *
 *   java -cp "$CP" examples/LoadNetwork.java <network.xml> <start node ID> <end node ID>
 */
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.OraTst;
import oracle.spatial.network.Path;

public class LoadNetwork
{
  public static void main(String[] args) throws Exception
  {
    if (args.length != 3)
    {
      System.err.println("Usage: LoadNetwork <network.xml> <start node ID> <end node ID>");
      System.exit(1);
    }
    Network network = NetworkManager.readNetworkFromXML(new FileReader(args[0]));

    Class.forName("oracle.jdbc.driver.OracleDriver");
    Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl",
                                                  "netuser", "netuser");
    // writeNetwork creates the tables of a new network, so an earlier copy is dropped first
    if (NetworkManager.networkExists(conn, network.getName()))
      NetworkManager.dropNetwork(conn, network.getName());
    NetworkManager.writeNetwork(conn, network);

    Network stored = NetworkManager.readNetwork(conn, network.getName());
    OraTst.print(stored);
    Path path = NetworkManager.shortestPath(stored, Integer.parseInt(args[1]),
                                            Integer.parseInt(args[2]));
    if (path == null)
      System.out.println("No path from node " + args[1] + " to node " + args[2]);
    else
    {
      OraTst.print(path);
      OraTst.print(path.getLinkArray());
      System.out.println();
    }
    conn.close();
  }
}
