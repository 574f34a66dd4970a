package oracle.spatial.network;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Reads and writes the Network to and from the database.
 */
interface NetworkAdapter
{
  /**
   * Loads a network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param isTransient To determine whether the retrieved network is transient.
   * @param userDataIO user data IO
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName,
  boolean isTransient, UserDataIO userDataIO)
  throws SQLException, NetworkDataException;

  /**
   * Loads a network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param isTransient To determine whether the retrieved network is transient.
   * @param userDataIO user data IO
   * @param nodeTableName only valid for in memory network
   * @param linkTableName only valid for in memory network
   * @param pathTableName only valid for in memory network
   * @param isMemory whether cache in memory or buffer cache
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName,
  boolean isTransient, UserDataIO userDataIO, String nodeTableName,
  String linkTableName, String pathTableName, boolean isMemory)
  throws SQLException, NetworkDataException;

  /**
   * Loads a in-memory network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param mbr Bounding box within which the network should be loaded
   * @param isTransient To determine whether the retrieved network is transient.
   * @param userDataIO user data IO
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName, MBR mbr,
                 boolean isTransient, UserDataIO userDataIO)
  throws SQLException, NetworkDataException;

  /**
   * Loads a in-memory network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param maxLevel Level Number of the Network
   * @param isTransient To determine whether the retrieved network is transient.
   * @param userDataIO user data IO
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName,
                 int maxLevel, boolean isTransient, UserDataIO userDataIO)
  throws SQLException, NetworkDataException;

  /**
   * Loads a in-memory network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param isTransient To determine whether the retrieved network is transient.
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName, 
                             boolean isTransient)
  throws SQLException, NetworkDataException;

  /**
   * Loads a in-memory network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param partitionID The ID of the partition.
   * @param isTransient Whether to pin and retrieve a transient network
   * @param userDataIO user data IO
   * @return The Network
   */
  public Network readNetworkByNodePartition(Connection conn, String networkName,
         int partitionID, boolean isTransient, UserDataIO userDataIO)
  throws SQLException, NetworkDataException;


  /**
   * Loads a in-memory network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param partitionID The ID of the partition.
   * @param isTransient Whether to pin and retrieve a transient network
   * @param userDataIO user data IO
   * @return The Network
   */
  public Network readNetworkByLinkPartition(Connection conn, String networkName,
         int partitionID, boolean isTransient, UserDataIO userDataIO)
  throws SQLException, NetworkDataException;

  /**
   * Loads a network from the flat file
   * @param fin The file input stream
   * @return The Network
   */
  public Network readNetwork(FileInputStream fin) throws IOException;


  /**
   * Loads a network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param mbr Bounding box within which the network should be loaded
   * @param isTransient Whether same network object to be returned or a distinct copy needs to be created.
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName, MBR mbr,
                             boolean isTransient)
  throws SQLException, NetworkDataException;
  
  /**
   * Loads a network from the database.
   * Requires network to have a geometry in the database.
   * @param conn The database connection
   * @param networkName The name of the network
   * @param maxLevel Level Number of the Network
   * @param isTransient Whether same network object to be returned or a distinct copy needs to be created.
   * @return The Network
   */
  public Network readNetwork(Connection conn, String networkName, int maxLevel,
                 boolean isTransient)
  throws SQLException, NetworkDataException;

  /**
   * Writes a network into the database.
   * Writes the network elements into the corresponding database elements.
   * Requires current network state.
   * @param conn The database connection
   * @param network The Network
   */
  public void writeNetwork(Connection conn, Network network, UserDataIO os)
  throws SQLException, NetworkDataException;

  /**
   * Writes a network into the database.
   * Writes the network elements into the corresponding database elements.
   * Requires current network state (no previous network state) is stored
   * @param conn The database connection
   * @param network The Network
   */
  public void writeNetwork(Connection conn, Network network)
  throws SQLException, NetworkDataException;

  /**
   * Writes the network to a flat file
   * @param fos The file output stream
   * @param network The Network
   */
  public void writeNetwork(FileOutputStream fos, Network network);

  /**
   * Loads network metadata for the given network from the database
   * @param conn The database connection
   * @param networkName The name of the network
   * @return The network metadata
   */
  public NetworkMetadata readNetworkMetadata(Connection conn, String networkName)
  throws SQLException, NetworkDataException;

  /**
   * Loads network metadata for all the networks from the database
   * @param conn The database connection
   * @return HashMap  networkName is the key and NetworkOBJ is the value
   */
  public HashMap readNetworkMetadata(Connection conn)
  throws SQLException, NetworkDataException;

  /**
   * Stores network metadata in the database
   * @param conn The database connection
   * @param metadata to be stored in the database
   */
  public void writeNetworkMetadata(Connection conn,
                                   NetworkMetadata metadata)
  throws SQLException, NetworkDataException;

  /**
   * Loads constraint (given by constraint name)
   * @param conn The database connection
   * @param constraintName The name of the constraint
   * @return the registered constraint
   */
  public NetworkConstraint readNetworkConstraint(Connection conn, 
            String constraintName) throws SQLException, NetworkDataException,
           ClassNotFoundException, InstantiationException,
           IllegalAccessException;

  /**
   * Loads all constraint
   * @param conn The database connection
   * @return HashMap with  all registered constraints (as NetworkConstraint)
   */
  public HashMap readNetworkConstraints(Connection conn)
         throws SQLException, NetworkDataException,
           ClassNotFoundException, InstantiationException,
           IllegalAccessException;

  /**
   * Registers a network constraint
   * @param conn The database connection
   * @param constraint_name The name of the constraint
   * @param constraint_classname to identify constraint
   * @param table_name if any
   * @param description of the constraint
   */
  public void registerNetworkConstraint(Connection conn, 
               String constraint_name, String constraint_classname, 
               String table_name, String description) 
              throws SQLException, NetworkDataException;

  /**
   * Deregister network constraint
   * @param conn The database connection
   * @param constraint_name The name of the constraint
   */
  public void deregisterNetworkConstraint(Connection conn, 
               String constraint_name)
              throws SQLException, NetworkDataException;

  /**
   * Gets name of the adapter
   * @return name of the adapter
   */
  public String getName();

  /**
   * Gets version for this adapter
   * @return version of the adapter
   */
  public String getVersion();

  /**
   * Returns the network name
   * @param conn The database connection
   * @param networkID network id of the network
   * @return name of the network
   */
  public String getNetworkNameFromID(Connection conn, int networkID)
  throws SQLException ;
  /**
   * Returns the network ID
   * @param conn The database connection
   * @param networkName The name of the network
   * @return ID of the network
   */
  public int getNetworkIDFromName(Connection conn, String networkName)
  throws SQLException ;
  /**
   * Returns the HashMap which has all network names
   * @param conn The database connection
   * @return HashMap which has all network names
   */
  public HashMap getNetworkNames(Connection conn)
  throws SQLException ;
  /**
   * Returns the HashMap which has all network IDs
   * @param conn The database connection
   * @return HashMap which has all network IDs
   */
   public HashMap getNetworkIDs(Connection conn)
   throws SQLException;

   /**
    * Returns the partition ID of a node
    * @param conn The database connection
    * @param networkName The name of the network
    * @param nodeID
    * @return partition ID of the node
    */
    public int getNodePartitionID(Connection conn, String networkName, int nodeID)
       throws SQLException, NetworkDataException;
    
}
