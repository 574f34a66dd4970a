package oracle.spatial.network;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.util.XMLException;

/**
 * Access the network domain and related classes The method arguments take the Java
 * primitive types for flexibility and their names may be self explanatory. 
 * 
 */
public class NetworkManager
{
  /**
   * Every database read and write of networks, metadata and constraints goes through this one
   * shared adapter.
   */
  private static NetworkAdapter adapter = new NetworkAdapterSDO();

  // for caching networks
  private static int MAX_NO_OF_NETWORKS  = 50;   
  /**
   * Partition networks are cached under the key "networkName:partitionID:isTP:io" when read by
   * node partition and "networkName:L:partitionID:isTP:io" when read by link partition. The capacity is
   * MAX_NO_OF_NETWORKS, which is 50.
   */
  private static Cache  partitionNetworkCache = new Cache(MAX_NO_OF_NETWORKS);

  static {
    partitionNetworkCache.setLoggingEnabled(true);
  }

  /**
   * This name-keyed cache is separate from partitionNetworkCache and is changed only through the
   * public cache methods below. HashMap is not synchronized, so callers who share it across
   * threads must lock around it themselves.
   */
  private static HashMap networkCache;
  static {
    networkCache = new HashMap();
  }

  /**
   * All members are static, so instances are not allowed.
   */
  private NetworkManager()
  {
  }

  /**
   * Get the version of the current Network API
   * @return Version number associated with network
   */
  public static String getVersion()
  {
    return adapter.getVersion();
  }

  /**
   * Reads a <code>Network</code> object from the Oracle database. This method
   * reads the whole network.
   * 
   * @param conn Connection object
   * @param networkName the network name
   * @throws SQLException
   * @throws NetworkDataException
   * @return <code>Network</code> object representing DDAD network.
   */
  public static Network readNetwork(Connection conn, String networkName) 
                                    throws SQLException, NetworkDataException
  {
    // No window and no on-demand loading are used, so the whole network is read at once.
    return adapter.readNetwork(conn, networkName, null, false);
  }
  
  /**
   * Reads a <code>Network</code> object from the Oracle database. This method
   * reads the whole network.
   * 
   * @param conn Connection object
   * @param networkName the network name
   * @param onDemand  whether to read the new linked entities on demand
   * @throws SQLException
   * @throws NetworkDataException
   * @return <code>Network</code> object representing DDAD network.
   */
  public static Network readNetwork(Connection conn, String networkName, 
     		boolean onDemand) throws SQLException, NetworkDataException
  {
    return adapter.readNetwork(conn, networkName, null, onDemand);
  }
  
 
  /**
   * Reads a <code>Network</code> object from the Oracle database. This method
   * reads a part of a network that is inside the window. If the MBR is
   * <code>NULL</code>, then whole network is returned. 
   * 
   * @param conn Connection object
   * @param networkName the network name
   * @param mbr the window
   * @param onDemand  whether to read the new linked entities on demand
   * @throws SQLException
   * @throws NetworkDataException
   * @return <code>Network</code> object representing DDAD network.
   */

  public static Network readNetwork(Connection conn, String networkName, 
          MBR mbr, boolean onDemand) 
          throws SQLException, NetworkDataException
  {
    return adapter.readNetwork(conn, networkName, mbr, onDemand);
  }

  public static Network readNetwork(Connection conn, String networkName, 
          int id, boolean isTP) 
          throws SQLException, NetworkDataException
  {
    return adapter.readNetwork(conn, networkName, id, isTP);
  }

  public static Network readNetwork(Connection conn, String networkName, 
          MBR mbr, boolean onDemand, UserDataIO io) 
          throws SQLException, NetworkDataException
  {
    return adapter.readNetwork(conn, networkName, mbr, onDemand, io);
  }
  
  /**
   * Reads a <code>Network</code> object from the Oracle database, reading the
   * user data from the given table and columns.
   * @param conn Connection object
   * @param networkName the network name
   * @param uses the boolean option passed to the adapter
   * @param io the user data reader
   * @param vTable the vTable
   * @param vColumn the vColumn
   * @param vPKColumn the vPKColumn
   * @throws SQLException
   * @throws NetworkDataException
   * @return <code>Network</code> object representing network.
   */
  public static Network readNetwork(Connection conn, String networkName, 
          boolean uses, UserDataIO io,  String vTable, String vColumn, 
          String vPKColumn) throws SQLException, NetworkDataException
  {
    // This overload always passes true for isSingleColumn.
    return adapter.readNetwork(conn, networkName, uses, io, vTable, vColumn, 
    		vPKColumn, true);

  }

public static Network readNetwork(Connection conn, String networkName, 
          boolean uses, UserDataIO io,  String vTable, String vColumn, 
       String vPKColumn, boolean isSingleColumn) throws SQLException, 
       NetworkDataException {
    return adapter.readNetwork(conn, networkName, uses, io, vTable, 
    		vColumn, vPKColumn, isSingleColumn);
  }


  /**
   * Reads a network stored as a partition network, with partition id 0.
   * @param conn Connection object
   * @param networkName the network name
   * @return the <code>Network</code> object
   * @throws NetworkDataException
   * @throws SQLException
   */
  public static Network readBlobNetwork(Connection conn, String networkName) 
  throws SQLException, NetworkDataException    
  {
    // A blob network is read as the partition with id 0.
    return NetworkPartition.readNetworkPartition(conn, networkName, 0);

  }

  public static Network readNetworkByNodePartition(Connection conn, 
                    String networkName, int partitionID, 
                    boolean isTP, UserDataIO io) 
                    throws SQLException, NetworkDataException 
  {
    Network network = null;

    // check id, if in cache
    // The update flag and the user-data reader are part of the key, so a hit has both as asked.
    // Link partition reads use their own "name:L:partitionID:isTP:io" key.
    String key = networkName + ":" + partitionID + ":" + isTP + ":" + io;
    network = (Network) partitionNetworkCache.get(key);
    if (network == null) {
      network = adapter.readNetworkByNodePartition(conn, networkName, partitionID,
                                    isTP, io);
      // The network from the adapter is stored under the key even when it came back null.
      partitionNetworkCache.put(key, network);
    }

    return network;
  }
  
  public static Network readNetworkByLinkPartition(Connection conn, 
          String networkName, int partitionID, boolean isTP, UserDataIO io) 
          throws SQLException, NetworkDataException
  {
    Network network = null;
    
    // check id, if in cache
    String key = networkName + ":L:" + partitionID + ":" + isTP + ":" + io;
    network = (Network) partitionNetworkCache.get(key);
    if (network == null) {
      network = adapter.readNetworkByLinkPartition(conn, networkName, partitionID, 
                                                   isTP, io);
      partitionNetworkCache.put(key, network);
    }
    
    return network;
  }

  public static Network readNetwork(Connection conn, String networkName, int
                                    id, boolean isTP, UserDataIO
                                    io) 
  throws SQLException, NetworkDataException    
  {
    return adapter.readNetwork(conn, networkName, id, isTP, io);
  }

  /**
   * Read the metadata of the networks available in the user's schema.
   */
  public static HashMap readNetworkMetadata(Connection conn)
                                          throws SQLException, NetworkDataException
  {
    return adapter.readNetworkMetadata(conn);
  }

  /** Read an indivisual metadata for a given network.
   */
  public static NetworkMetadata readNetworkMetadata(Connection conn, String networkName) 
                                                 throws SQLException, NetworkDataException
  {
    return adapter.readNetworkMetadata(conn, networkName);
  }

  /** Read an indivisual metadata for a given network id.
   */
  public static NetworkMetadata readNetworkMetadata(Connection conn, int networkID)
          throws SQLException, NetworkDataException
  {
    String networkName = adapter.getNetworkNameFromID(conn, networkID);
    // An id with no matching name gives null, and no metadata is read.
    if (networkName == null)
      return null ;
    else
      return readNetworkMetadata(conn, networkName);
  }

  public static void writeNetworkMetadata(Connection conn, NetworkMetadata metadata)
      throws SQLException, NetworkDataException
  {
    adapter.writeNetworkMetadata(conn, metadata);
  }

  /**
   * Writes a <code>Network</code> object into the Oracle database.
   * @param conn Connection object
   * @param network the <code>Network</code> object name to be written
   * @throws SQLException
   * @throws NetworkDataException
   */
  public static void writeNetwork(Connection conn, Network network)
      throws SQLException, NetworkDataException
  {
    // No user data writer is passed, so only the network itself is written.
    adapter.writeNetwork(conn, network, null);
  }

  public static void writeNetwork(Connection conn, Network network, UserDataIO addUserData)
    throws SQLException, NetworkDataException
  {
    adapter.writeNetwork(conn, network, addUserData);
  }

  /**
   * Reads the network constraints
   * @param conn Connection object
   * @throws SQLException
   * @throws NetworkDataException
   * @return A map of the {@link NetworkConstraint} objects that were read
   */
  public static HashMap readNetworkConstraints(Connection conn) 
            throws SQLException, NetworkDataException, ClassNotFoundException,
            InstantiationException, IllegalAccessException {
    return adapter.readNetworkConstraints(conn);
  }

  /**
   * Read a network constraint object
   * @param conn Connection object
   * @throws SQLException
   * @throws NetworkDataException
   * @return the {@link NetworkConstraint} object whose name is specified by 
   *         <code>constraintName</code>
   */
  public static NetworkConstraint readNetworkConstraint(Connection conn,
                                                        String constraintName)
            throws SQLException, NetworkDataException, ClassNotFoundException,
            InstantiationException, IllegalAccessException {
    return adapter.readNetworkConstraint(conn, constraintName);
  }

  /**
   * Register a user defined network constraint.
   * @param conn connection
   * @param constraintName the name of the constraint
   * @param constraintImplType the implementing type of the constraint
   * @param users the users argument passed to the adapter
   * @param restoreExpr the restore expression passed to the adapter
   * @throws SQLException 
   * @throws NetworkDataException
   */
  public static void registerNetworkConstraint(Connection conn,
                                               String constraintName,
                                               String constraintImplType,
                                               String users,
                                               String restoreExpr)
            throws SQLException, NetworkDataException {
    adapter.registerNetworkConstraint(conn, constraintName, constraintImplType,
                                      users, restoreExpr);
  }

  /**
   * Remove a network constraint
   * @param conn connection
   * @param name the name of the constraint to remove
   * @throws SQLException 
   * @throws NetworkDataException
   */
  public static void deregisterNetworkConstraint(Connection conn, String name)
            throws SQLException, NetworkDataException {
    adapter.deregisterNetworkConstraint(conn, name);
  }

//----------------------------Graph Algoritms -----------------------------------

 /**
  * Obtain the minimum cost spanning tree that covers the nodes in the network.
  * @param network Input network
  * @return The minimum cost spanning tree
  */
  public static Network mcst(Network network)
  {
    return Kruskal.mcst(network);
  }

  /**
   * Returns the links of the minimum cost spanning tree for the input network.
   * @param network Input network
   * @return Array of Links of the mcst
   */
  public static Link[] mcstLinkArray(Network network)
  {
    return Kruskal.mcstLinkArray(network);
  }
  
  public static boolean isReachable(Network network, int sn, int en, MBR mbr, int maxCost) 
                       throws NetworkDataException  {
    return Bfs.isReachable(network, sn, en, mbr, maxCost);

  }

  public static boolean isReachable(Network network, int sn, int en)
                                      throws NetworkDataException 
  {
    // A null MBR and Integer.MAX_VALUE as the cost bound mean the search has no window and no cost
    // limit.
    return Bfs.isReachable(network,sn,en,(MBR)null,Integer.MAX_VALUE);
  }

  public static boolean isReachable(Network network, int sn, int en, NetworkConstraint nc)
    throws NetworkDataException 
  {
    return Bfs.isReachable(network.getNode(sn), network.getNode(en), nc);
  }

  /**
   * Finds the number of connected components in the network.
   * @param myNetwork The Network on which Connected components are to be found.
   * @return Number of connected components 
   */
  public static int findConnectedComponents(Network myNetwork){

    return Dfs.findComponents(myNetwork);

  }

 /**
  * Finds the connected components in the network and returns them.
  * @param myNetwork The Network on which Connected components are to be found.
  * @return vector of the connected components
  */
  public static Vector findConnectedComponentVector(Network myNetwork){

    return Dfs.findComponentVector(myNetwork);

  }

  /**
   * Find the nodes reachable from the given start node.
   * @param myNetwork Network to be processed
   * @param nodeID The ID of the node from which reachible nodes are to be 
   *                      calculated
   * @return Array of Reachable Nodes 
   */
  public static Node[] findReachableNodes(Network myNetwork, int nodeID) 
                                        throws NetworkDataException {
    return Bfs.findReachableNodes(myNetwork, nodeID);
  }

  /**
   * Find nodes reachable from the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the id of start node
   * @param mbr the constraint of coverage of the network to be explored
   * @throws NetworkDataException
   * @return the reachable nodes array
   */
  public static Node[] findReachableNodes(Network myNetwork, int nodeID,
                                            MBR mbr) 
    throws NetworkDataException {
    // Integer.MAX_VALUE as maxCost means the search is bounded only by the MBR.
    return Bfs.findReachableNodes(myNetwork, nodeID,mbr,Integer.MAX_VALUE);

  }

  /**
   * Find nodes reachable from the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the if of start node
   * @param mbr the constraint of coverage of the network to be explored
   * @param maxCost the maximum cost to get to the destination node
   * @throws NetworkDataException
   * @return the reachable nodes array
   */
  public static Node[] findReachableNodes(Network myNetwork, int nodeID,
                                            MBR mbr, int maxCost) 
    throws NetworkDataException {
    return Bfs.findReachableNodes(myNetwork,nodeID,mbr,maxCost);
  }

  /** Find nodes reachable from the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the if of start node
   * @param mbr the constraint of coverage of the network to be explored
   * @param maxCost the maximum cost to get to the destination node
   * @param maxDepth the maximum depth of search in terms of # of hops
   * @throws NetworkDataException
   * @return the reachable nodes array
   */
  public static Node[] findReachableNodes(Network myNetwork, int nodeID, 
                                          MBR mbr, int maxCost, int maxDepth) 
    throws NetworkDataException {
    return Bfs.findReachableNodes(myNetwork,nodeID,mbr,maxCost,maxDepth);
  }

  /**
   * Find the nodes reachable from the given start node.
   * @param myNetwork Network to be processed
   * @param nodeID the id of start node
   * @param mbr the constraint of coverage of the network to be explored
   * @param maxCost the maximum cost to get to the destination node
   * @param nc  the network constraint
   * @param maxDepth the maximum depth of search in terms of # of hops
   * @return Array of connected nodes 
   */
  public static Node[] findReachableNodes(Network myNetwork, int nodeID, 
                                          MBR mbr, int maxCost, 
                                          NetworkConstraint nc, int maxDepth) 
    throws NetworkDataException {
    return Bfs.findReachableNodes(myNetwork,nodeID,mbr,maxCost,nc,maxDepth);
  }

  /**
   * Find the reachable nodes from the given start node considering
   * the network constraint.
   * @param myNetwork Network to be processed
   * @param nodeID The ID of the node from which reachable nodes are to be calculated 
   * @param nc The network constraint 
   * @return Array of connected nodes 
   */
  public static Node[] findReachableNodes(Network myNetwork, int nodeID, 
                                          NetworkConstraint nc) 
    throws NetworkDataException {
    return Bfs.findReachableNodes(myNetwork.getNode(nodeID), nc);
  }

  /**
   * Find nodes those that can reach the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the if of start node
   * @throws NetworkDataException
   * @return the reachable nodes array
   */
  public static Node[] findReachingNodes(Network myNetwork, int nodeID) 
                                            throws NetworkDataException {
    // No window and Integer.MAX_VALUE as the cost bound mean the search covers every node that can
    // reach this one.
    return Bfs.findReachingNodes(myNetwork, nodeID, (MBR)null, Integer.MAX_VALUE);
  }

  /**
   * Find nodes that can reach the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the if of start node
   * @param mbr the constraint of coverage of the network to be explored
* @throws NetworkDataException
   * @return the reachable nodes array
   */
  public static Node[] findReachingNodes(Network myNetwork, int nodeID, 
                                           MBR mbr) 
    throws NetworkDataException {
    return Bfs.findReachingNodes(myNetwork, nodeID, mbr, Integer.MAX_VALUE);
  }

  /**
   * Find nodes that can reach the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the if of start node
   * @param mbr the constraint of coverage of the network to be explored
   * @param maxCost the maximum cost to get to the destination node
   * @throws NetworkDataException
   * @return the reachable nodes array
   */
  public static Node[] findReachingNodes(Network myNetwork, int nodeID, 
                                           MBR mbr, int maxCost) 
    throws NetworkDataException {
    return Bfs.findReachingNodes(myNetwork, nodeID, mbr, maxCost);
  }

  /**
   * Find nodes that can reach the given node, where the search is constrained by a combined mbr,
   * maxCost and NetworkConstraint. The maximum depth in terms of number of levels to go away 
   * can also be set.
   * @param myNetwork Network to be processed
   * @param nodeID the id of start node
   * @param mbr the constraint of coverage of the network to be explored
   * @param maxCost the maximum cost to travel in the network
   * @param nc the network constraint
   * @param maxDepth the maximum depth of search in terms of # of hops
   * @throws NetworkDataException
   * @return the reaching nodes array, or null if the network is null
   */
  public static Node[] findReachingNodes(Network myNetwork, int nodeID,
                                         MBR mbr, int maxCost, 
                                         NetworkConstraint nc, int maxDepth)
    throws NetworkDataException {
    // This is the only findReachingNodes overload that checks for a null network before use.
    if (myNetwork == null)
      return null;

    return Bfs.findReachingNodes(myNetwork.getNode(nodeID), mbr, maxCost,nc, 
                                maxDepth);
  }

  /**
   * Find nodes that can reach the given node.
   * @param myNetwork Network to be processed
   * @param nodeID the id of start node
   * @param nc the network constraint
   * @throws NetworkDataException
   * @return the reaching nodes array
   */
  public static Node[] findReachingNodes(Network myNetwork, int nodeID, 
                                            NetworkConstraint nc) 
    throws NetworkDataException {
    return Bfs.findReachingNodes(myNetwork.getNode(nodeID), nc);
  }

  /**
   * Find the shortest path between two nodes by 
   * implementing the A Star algorithm
   * @param myNet The network to be searched
   * @param nS The Source node id
   * @param nE The Destination node id
   * @param nc The network constraint  
   * @param cf The AStarCostFunction  
   * @param costBound The cost bound passed to the algorithm
   * @return the shortest <code>Path</code> object
   */  
  public static Path shortestPathAStar(Network myNet, int nS, int nE, 
                                         NetworkConstraint nc, 
                                         AStarCostFunction cf, double costBound)
    throws NetworkDataException {
    
    // Every path result is given a new path id from its network before it is returned.
    return assignID(ShortestPathAStar.shortestPath(myNet,nS,nE,nc,cf,costBound));
  }

  // constrained A*
  public static Path shortestPathAStar(Network myNet, int nS, int nE, 
                                         NetworkConstraint nc) 
    throws NetworkDataException {
    return assignID(ShortestPathAStar.shortestPath(myNet,nS,nE,nc));
  }

  //non-constrained A*
  public static Path shortestPathAStar(Network myNet, int nS, int nE) 
    throws NetworkDataException {
    return assignID(ShortestPathAStar.shortestPath(myNet,nS,nE,(NetworkConstraint)null));
  }

  /**
   * Find the shortest path between two nodes using Dijkstra's algorithm.
   * @param myNet Network to search in
   * @param sn The id of the start node
   * @param en The id of the end node
   * @see shortestPathDijkstra  */
  public static Path shortestPath(Network myNet, int sn, int en) 
    throws NetworkDataException {

    return assignID(Dijkstra.shortestPath(myNet,sn,en, 
                                        (NetworkConstraint)null));
  }

  /**
   * Find the shortest path between two nodes using Dijkstra's algorithm.
   * @param myNet Network to search in
   * @param sn The id of the start node
   * @param en The id of the end node
   * @param nc The network constraint
   * @see shortestPathDijkstra  */
  public static Path shortestPath(Network myNet, int sn, int en, 
                                    NetworkConstraint nc) 
    throws NetworkDataException  {

    return assignID(Dijkstra.shortestPath(myNet,sn,en, nc));
  }

  /**
   * Calculates a shortest path between the start and end node of a path.
   * A simple path is returned unchanged.
   * @param thePath the input path
   * @param nc the network constraint
   * @see shortestPathDijkstra
   */
  public static Path shortestPath(Path thePath,
                                    NetworkConstraint nc)
    throws NetworkDataException {
    // A simple path is returned as it is and keeps its existing id. Otherwise a new path is
    // computed in the start node's network and gets a fresh id.
    if (thePath.isSimple())
      return thePath;
    Node sn = thePath.getStartNode();
    Node en = thePath.getEndNode();
    return assignID(Dijkstra.shortestPath(sn.getNetwork(), sn.getID(), 
                                          en.getID(), nc));
  }

  /**
   * Shortest path between two given nodes that is constrained by nc.
   * @param myNet the network to be searched
   * @param nS The Source node
   * @param nE The end node 
   * @param nc the network constraint
   * @see shortestPathDijkstra
   */
  public static Path shortestPathDijkstra(Network myNet, int nS, int nE, 
                               NetworkConstraint nc) 
    throws NetworkDataException {
    return assignID(Dijkstra.shortestPath(myNet,nS,nE,nc));
  }

  /**
   * Shortest path between two given nodes without a network constraint.
   * @param myNet Network to be used for search
   * @param nS The id of the source node
   * @param nE The id of the destination node
   * @see shortestPathDijkstra
   */
  public static Path shortestPathDijkstra(Network myNet, int nS, int nE) 
    throws NetworkDataException {

    return assignID(Dijkstra.shortestPath(myNet,nS,nE,(NetworkConstraint)null));
  }

  /**
   * Calculates a shortest path between the start and end node of a path. The result
   * will be one of the shortest paths between the start and end nodes,
   * even though the existing path may not be one.
   * In fact this method uses Dijkstra algorithm to calculate a shortest path between 
   * the start node and the end node of the path. The NetworkConstraint given will be used
   * for the computation of the shortest path. A simple path is returned unchanged.
   * @param thePath the input path
   * @param nc the network constraint
   * @see shortestPathDijkstra
   */
  public static Path shortestPathDijkstra(Path thePath,
                                            NetworkConstraint nc)
    throws NetworkDataException {
    // Same as shortestPath(Path, NetworkConstraint). A simple path comes back unchanged and gets
    // no new id.
    if (thePath.isSimple())
      return thePath;
    Node sn = thePath.getStartNode();
    Node en = thePath.getEndNode();
    return assignID(Dijkstra.shortestPath(sn.getNetwork(), sn.getID(), 
                                          en.getID(), nc));
  }

  /**
   * Compute a shortest path tree from a given start node.
   * @param n  The Network to be searched 
   * @param startID The id of the source node
   * @param nc The Network constraint. Can be null.
   * @return Array of <code>Path</code> where each <code>Path</code> starts from the given start node.
   */    
  public static Path[] shortestPaths(Network n, int startID, NetworkConstraint nc)
    throws NetworkDataException{
    return assignID(Dijkstra.shortestPaths(n, startID, nc));
  }

  /**
   * Shortest path tree in a network without a network constraint.
   * @param n Network to search in
   * @param startID The id of the start node
   */
  public static Path[] shortestPaths(Network n, int startID)
    throws NetworkDataException{
    return assignID(Dijkstra.shortestPaths(n, startID, (NetworkConstraint)null));
  }
  
  /** 
   * Finds multiple paths between a given start and end node.
   * 
   * @param myNet Network to search in
   * @param startID ID of the source node
   * @param endID ID of the destination node
   * @param topK maximum number of paths to be found 
   * @param maxCost maximum cost that a qualifying viable path can reach
   * @param maxDepth maximum depth that a qualifying viable path can reach
   * 
   */
  public static Path[] allPaths(Network myNet, int startID, int endID,
                                int topK, double maxCost, int maxDepth)
    throws NetworkDataException {
    return assignID(ShortestPathAStar.allPaths(myNet,startID,endID,maxDepth,maxCost,topK));
  }

  public static Path[] allPaths(Network myNet, int startID, int endID,
                                   NetworkConstraint nc,
                                   int topK)
  throws NetworkDataException {
    return assignID(ShortestPathAStar.allPaths(myNet, startID, endID, nc, topK));
  }

  public static Path[] allPaths(Path p, int topK, double maxCost, int maxDepth)
    throws NetworkDataException {
    // A simple path is returned as the only element of an array and gets no new id.
    if (p.isSimple()) {
      Path[] res = new Path[1];
      res[0] = p;
      return res;
    }
    else {
      Node sn = p.getStartNode();
      Node en = p.getEndNode();
      return assignID(ShortestPathAStar.allPaths(sn.getNetwork(),sn.getID(),en.getID(),
                                        maxDepth,maxCost,topK));
    }
  }

  /**
   * Computes all the shortest path starting from the given source node, 
   * that has a path cost less than the given cost. It is useful in computing an
   * iso-distance contour. The network constraint (if present) restricts the set
   * of viable nodes and links that are used in computing such iso-distance bands.
   * 
   * @param myNet the Network to be searched
   * @param sn the id of source node
   * @param maxCost the maximum cost to travel from the sn
   * @param nc the NetworkConstraint
   * @return the shortest paths starting from the given source node, that have a cost less than the 
   *   maxCost.
   */
  public static Path[] withinCost(Network myNet, int sn, double maxCost, 
                                     NetworkConstraint nc)
  throws NetworkDataException{
    return assignID(Dijkstra.withinCost(myNet,sn,maxCost,nc));
  }

  public static Path[] withinCost(Network myNet, int sn, double maxCost)
  throws NetworkDataException{
    return assignID(Dijkstra.withinCost(myNet,sn,maxCost,(NetworkConstraint)null));
  }

  public static Path[] withinReachingCost(Network myNet, int en, double maxCost)
  throws NetworkDataException {
     return assignID(Dijkstra.withinReachingCost(myNet,en,maxCost,(NetworkConstraint)null));
  }

  public static Path[] withinReachingCost(Network myNet, int en, double maxCost, 
                                              NetworkConstraint nc)
  throws NetworkDataException {
    return assignID(Dijkstra.withinReachingCost(myNet, en, maxCost, nc));
  }

  /**
   * Computes the shortest paths from the given source node to its k nearest neighbors.
   * 
   * @param myNet the Network to be searched
   * @param sn the source node ID
   * @param k the number of neighbors
   * @param nc the NetworkConstraint. It can be <code>null</code>
   * @param gval the goal node. It can be <code>null</code>
   */

  public static Path[] nearestNeighbors(Network myNet, int sn, int k, NetworkConstraint nc, GoalNode gval)
    throws NetworkDataException {
    return assignID(Dijkstra.nearestNeighbors(myNet,sn,k,nc,gval));
  }

  public static Path[] nearestNeighbors(Network myNet, int sn, int k, NetworkConstraint nc)
    throws NetworkDataException {
    return assignID(Dijkstra.nearestNeighbors(myNet,sn,k,nc));
  }

  public static Path[] nearestNeighbors(Network myNet, int sn, int k)
    throws NetworkDataException {
    return assignID(Dijkstra.nearestNeighbors(myNet,sn,k));

  }
  public static Path[] nearestReachingNeighbors(Network myNet, int en, int k, NetworkConstraint nc, GoalNode gval) throws NetworkDataException {
    return assignID(Dijkstra.nearestReachingNeighbors(myNet,en,k,nc,gval));
  }

  public static Path[] nearestReachingNeighbors(Network myNet, int en, int k, GoalNode gval) throws NetworkDataException {
    return assignID(Dijkstra.nearestReachingNeighbors(myNet,en,k,gval));
  }

  public static Path[] nearestReachingNeighbors(Network myNet, int en, int k) throws NetworkDataException {
    return assignID(Dijkstra.nearestReachingNeighbors(myNet,en,k,(GoalNode)null));
  }

  /** Validate schema of this network
   * @param conn Connection object
   * @param networkName the network name
   * @return 'TRUE' or info about what went wrong
   */
  public static String validateNetworkSchema(Connection conn, String networkName)
  {

      StringBuffer problems = new StringBuffer();
      ResultSet rset = null;
      Statement stmt = null;

      try {

        // These messages are only recorded. Execution goes on and reaches the metadata read with
        // the same connection, whose failure then ends the checks.
        if (conn == null)
          problems.append("Connection is NULL!\n");
        if (networkName == null)
          problems.append("Network Name is NULL!\n");

        NetworkMetadata md = readNetworkMetadata(conn, networkName);

        // node table
        GeometryMetadata ngm = md.getNodeGeomMetadata();
        String nodeTable = ngm.getTableName();
        String nodeColumn = ngm.getColumnName();
        String nodeCostColumn = md.getNodeCostColumn();
        String nodePartitionColumn = md.getNodePartitionColumn();
        String nodeDurationColumn = md.getNodeDurationColumn();

        stmt = conn.createStatement();
        // node table
        if (!NetworkUtility.tableExists(conn, nodeTable))
           problems.append("Node Table: " + nodeTable + " Doesn\'t exist!\n");
        else {
          // ROWNUM = 1 fetches at most one row. Only the result set's column names are needed, so
          // an empty table still passes this check.
          String sqlQuery = "SELECT * FROM " + nodeTable + " WHERE ROWNUM = 1 ";
          rset = stmt.executeQuery(sqlQuery);
          HashSet colNames = NetworkUtility.getColumnNames(rset);
          // Each result set is closed once its names are read, because the same Statement runs the
          // query for every table.
          if (rset != null)
            rset.close();
          if (!colNames.contains("NODE_ID"))
            problems.append("Node Column: NODE_ID missing!\n");
          if (nodeCostColumn != null) {
              // Cost, partition and duration settings can be function expressions such as
              // "LENGTH(GEOM)". Those are not column names, so they skip the column check.
              if (!isFunctionName(nodeCostColumn) && !colNames.contains(nodeCostColumn))
              problems.append("Node Column: "+ nodeCostColumn +" missing!\n");
          } if (nodePartitionColumn != null) {
              if (!isFunctionName(nodePartitionColumn) && !colNames.contains(nodePartitionColumn))
              problems.append("Node Column: " +nodePartitionColumn+" missing!\n");
          } if (nodeDurationColumn != null) {
              if (!isFunctionName(nodeDurationColumn) && !colNames.contains(nodeDurationColumn))
              problems.append("Node Column: "+nodeDurationColumn +" missing!\n");
          } if (md.isSDOGeometry() && nodeColumn != null) {
              if (!colNames.contains(nodeColumn))
              problems.append("Node Geometry Column: " + nodeColumn +" missing!\n");
          } if (md.isLRSGeometry()) {
                if (!colNames.contains("GEOM_ID") || !colNames.contains("MEASURE"))
                problems.append("Node LRS Column: GEOM_ID or MEASURE missing!\n");
          } if (md.isHierarchical()) {
                if (!colNames.contains("HIERARCHY_LEVEL") || !colNames.contains("PARENT_NODE_ID"))
                problems.append("Node Hierarchical Column: HIERARCHY_LEVEL or PARENT_NODE_ID missing!\n");
          }

          // Networks whose metadata is not simple must carry the external network and node columns
          // on the node table.
          if (!md.isSimple()) {
              if (!colNames.contains("EXT_NETWORK_ID") || !colNames.contains("EXT_NODE_ID"))
                problems.append("External Node Column: EXT_NETWORK_ID or EXT_NODE_ID missing!");

          }
        }

        GeometryMetadata lgm = md.getLinkGeomMetadata();
        String linkTable = lgm.getTableName();
        String linkColumn = lgm.getColumnName();
        String linkCostColumn = md.getLinkCostColumn();
        String linkPartitionColumn = md.getLinkPartitionColumn();
        String linkDurationColumn = md.getLinkDurationColumn();

        // link table
        if (!NetworkUtility.tableExists(conn, linkTable))
          problems.append("Link Table: "+ linkTable +" Doesn\'t exist!\n");
        else {
          String sqlQuery = "SELECT * FROM " + linkTable+ " WHERE ROWNUM = 1 ";
          rset = stmt.executeQuery(sqlQuery);
          HashSet colNames = NetworkUtility.getColumnNames(rset);
          if (rset != null)
            rset.close();
          if (!colNames.contains("LINK_ID"))
              problems.append("Link Column: LINK_ID missing!\n");
          if (!colNames.contains("START_NODE_ID"))
              problems.append("Link Column: START_NODE_ID missing!\n");
          if (!colNames.contains("END_NODE_ID"))
              problems.append("Link Column: END_NODE_ID missing!\n");

          if (linkCostColumn != null) {
            if (!isFunctionName(linkCostColumn) && !colNames.contains(linkCostColumn))
              problems.append("Link Column: " + linkCostColumn +" missing!\n");
          } if (linkPartitionColumn != null) {
              if (!isFunctionName(linkPartitionColumn) && !colNames.contains(linkPartitionColumn))
              problems.append("Link Column: " + linkPartitionColumn +" missing!\n");
          } if (linkDurationColumn != null) {
              if (!isFunctionName(linkDurationColumn) && !colNames.contains(linkDurationColumn))
              problems.append("Link Column: " + linkDurationColumn +" missing!\n");
          }

          // The geometry, LRS and topology column checks on links apply only to spatial networks.
          if (md.isSpatial() && md.isSDOGeometry() && linkColumn != null)
              if (!colNames.contains(linkColumn))
                problems.append("Link Geometry Column:"+linkColumn +" missing!\n");

          if (md.isSpatial() && md.isLRSGeometry()) {
              if (!colNames.contains("GEOM_ID") || !colNames.contains("START_MEASURE") || 
                  !colNames.contains("END_MEASURE"))
                problems.append("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!\n");
          }

          if (md.isSpatial() && md.isTopoGeometry()) {
              if (!colNames.contains("TOPO_GEOMETRY"))
                problems.append("Link Topo Column: TOPO_GEOMETRY missing!\n");
          }


          if (md.isHierarchical()) {
              if (!colNames.contains("PARENT_LINK_ID"))
                problems.append("Link Hierarchical Column:  PARENT_LINK_ID missing!\n");
          }
        }

        // LRS table
        GeometryMetadata lrsgm = md.getLRSGeomMetadata();
        // The LRS metadata is read in every case, but its table is checked only for spatial LRS
        // networks.
        String lrsTable = (lrsgm == null) ? null : lrsgm.getTableName();
        String lrsColumn = (lrsgm == null) ? null : lrsgm.getColumnName();
        if (md.isSpatial() && md.isLRSGeometry()) {
          if (!NetworkUtility.tableExists(conn, lrsTable))
              problems.append("LRS Table: "+ lrsTable +" Doesn\'t exist!\n");
          else {
            String sqlQuery = "SELECT * FROM " + lrsTable +" WHERE ROWNUM = 1 ";
            rset = stmt.executeQuery(sqlQuery);
            HashSet colNames = NetworkUtility.getColumnNames(rset);
            if (rset != null)
              rset.close();
            if (!colNames.contains("GEOM_ID"))
                problems.append("LRS Table Column: GEOM_ID missing!\n");
            if (!colNames.contains(lrsColumn))
                problems.append("LRS Table Geometry Column: "+lrsColumn+" missing!\n");
          }
        }

        // path table
          GeometryMetadata pgm = md.getPathGeomMetadata();
          String pathTable = (pgm == null) ? null : pgm.getTableName();
          String pathColumn = (pgm == null) ? null : pgm.getColumnName();
          // The path and path-link tables are optional. A null table name skips their checks.
          if (pathTable != null) {
            if (!NetworkUtility.tableExists(conn, pathTable))
                problems.append("Path Table: "+ pathTable +" Doesn\'t exist!\n");
            else {
                String sqlQuery = "SELECT * FROM " + pathTable + " WHERE ROWNUM = 1 ";
                rset = stmt.executeQuery(sqlQuery);
                HashSet colNames = NetworkUtility.getColumnNames(rset);
                if (rset != null)
                  rset.close();
                if (!colNames.contains("PATH_ID"))
                  problems.append("Path Table Column: PATH_ID missing!\n");
                if (!colNames.contains("START_NODE_ID"))
                  problems.append("Path Table Column: START_NODE_ID missing!\n");
                if (!colNames.contains("END_NODE_ID"))
                  problems.append("Path Table Column: END_NODE_ID missing!\n");
                if (!colNames.contains("COST"))
                  problems.append("Path Table Column: COST missing!\n");
                if (pathColumn != null)
                  if (!colNames.contains(pathColumn))
                      problems.append("Path Table Geometry Column: "+pathColumn+" missing!\n");
            }
          }

          String pathLinkTable = md.getPathLinkTableName();
          if (pathLinkTable != null) {
              if (!NetworkUtility.tableExists(conn, pathLinkTable))
                problems.append("Path-Link Table: "+ pathLinkTable +" Doesn\'t exist!\n");
              else {
                String sqlQuery = "SELECT * FROM " + pathLinkTable + " WHERE ROWNUM = 1 ";
                rset = stmt.executeQuery(sqlQuery);
                HashSet colNames = NetworkUtility.getColumnNames(rset);
                if (rset != null)
                  rset.close();
                if (!colNames.contains("PATH_ID"))
                  problems.append("Path-Link Table Column: PATH_ID missing!\n");
                if (!colNames.contains("LINK_ID"))
                  problems.append("Path-Link Table Column: LINK_ID missing!\n");
                if (!colNames.contains("SEQ_NO"))
                  problems.append("Path-Link Table Column: SEQ_NO missing!\n");
              }
          }

      } catch (NetworkDataException ex){
        problems.append(ex.getMessage().trim() + "\n");
      } catch (Exception ex){
        if (problems.length() == 0)
          problems.append(ex.toString() + "\n");
      } finally {
        // Any other exception thrown in the try block ends the remaining checks. Its text is the
        // result when no problem had been recorded yet, so the schema is never reported valid
        // unchecked.
        try {
          if (rset != null) rset.close();
          if (stmt != null) stmt.close();
        } catch (SQLException ex) {

        }
      }

      // "TRUE" means no problem was recorded. Otherwise the result is the list of messages, each
      // ending with a newline.
      if (problems.length() == 0)
          return "TRUE";
      else
          return problems.toString();
  }

  /**
   * Checks if a network with network name exists in the user's schema
   */
  public static boolean networkExists(Connection conn, String networkName) 
    throws SQLException
  {
    ResultSet rset = null;
    PreparedStatement stmt = null;
    int nRows = 0;

    // Any row count above zero counts as existing. The name is bound as a parameter, not joined
    // into the SQL.
    String sqlQuery = "SELECT COUNT(*) "
                    + "FROM USER_SDO_NETWORK_METADATA "
                    + " WHERE NETWORK = ?";
    stmt = conn.prepareStatement(sqlQuery);
    stmt.setString(1, (networkName == null) ? null : networkName.toUpperCase());
    rset = stmt.executeQuery();
    if (rset.next())
      nRows = rset.getInt(1);
    if (rset != null)
      rset.close();
    if (stmt != null)
      stmt.close();

    if (nRows == 0)
      return false;
    else
      return true;
  }

  /**
   * Drops a network from the database using sdo_net.drop_network.
   */
  public static void dropNetwork(Connection conn, String networkName)
                                throws SQLException 
  {
        // The network name is passed as a bind parameter of the PL/SQL block. The same pattern is
        // used by the ref-constraint methods below.
        String sqlCmd = "begin sdo_net.drop_network(?); end;"; 
        CallableStatement ds = conn.prepareCall( sqlCmd );

        try {
          ds.setString(1, networkName);
          ds.executeUpdate();
        } finally {
          ds.close();
        }
  }

  /**
   * Writes a <code>Network</code> to the database table partitioned.
   * @param conn Connection object
   * @param network the <code>Network</code> object name to be written
   * @param partitionName the table name where the partition network is stored
   * @param isBlobType the if the table contains blob network
   * @throws SQLException
   * @throws NetworkDataException
   */
  public static void writeNetworkPartition(Connection conn, Network network, 
                                          String partitionName, boolean isBlobType)
    throws NetworkDataException, SQLException
  {
    NetworkPartition.writeNetworkPartition(conn, network, partitionName, isBlobType);
  }

  public static void writeNetworkPartition(Connection conn, Network network, 
                                           String partitionName)
    throws NetworkDataException, SQLException
  { 
    // When no type is given, the partition is written as a blob.
    NetworkPartition.writeNetworkPartition(conn, network, partitionName, true); 
  }
                                                                   
  
  public static void writeNetworkPartition(Connection conn, String networkName, 
                                           String partitionName)
    throws NetworkDataException, SQLException
  { 
      NetworkPartition.writeNetworkPartition(conn, networkName, partitionName); 
  }
                                                                   
  public static Network readNetworkPartition(Connection conn, String networkName, String partitionName)
    throws SQLException, NetworkDataException
  {
    return NetworkPartition.readNetworkPartition(conn, networkName, partitionName);
  }
  

  /**
   * Creates a network hierarchy.
   * @param net the network
   * @param total the number of levels
   * @param k array of number of partitions for the levels
   * @throws NetworkDataException
   * @throws SQLException
   */
  public static void createNetworkHiearchy(Network net, int total, int[] k)
         throws NetworkDataException, SQLException {

      new PartitionMultilevel().createHierarchy(net, total, k);
  }


  /**
   * Create network partition table.
   * @param conn Connection object
   * @param partitionName the table name to store the partition 
   */
  public static void createNetworkPartitionTable(Connection conn, String partitionName) 
    throws SQLException
  {
     NetworkPartition.createNetworkPartitionTable(conn, partitionName);
  }
  

  /** Read a subnetwork from a database table, where each partition id is 
   * given individually
   * @param conn Connection object
   * @param networkName  name of the network
   * @param partitionName  the table name where the partition network is stored
   * @param partID the partition identifier
   * @return the partitioned network for the given partition identifier
   */
  public static Network readNetworkPartition(Connection conn, String networkName, 
                                             String partitionName, int partID) 
    throws SQLException, NetworkDataException
  {
    return NetworkPartition.readNetworkPartition(conn, networkName, partitionName, partID);
  }
 
  public static Network readNetworkPartition(Connection conn, String networkName, 
                                             int partID) 
    throws SQLException, NetworkDataException
  {
    return NetworkPartition.readNetworkPartition(conn, networkName, partID);
  }

  /**
   * Creates referential integrity constraints for the network
   * specified as parameter.
   * @param conn Connection object
   * @param networkName the name of the network to impose referential integrity
   * constraints on.
   */
  public static void createRefConstraints(Connection conn, String networkName)
                                     throws SQLException 
  {
        String sqlCmd = "begin sdo_net.create_ref_constraints(?); end;"; 
        CallableStatement ds = conn.prepareCall( sqlCmd );

        try {
          ds.setString(1, networkName);
          ds.executeUpdate();
        } finally {
          ds.close();
        }
  }

  /**
   * Enables referential integrity constraints for the network
   * @param conn Connection object
   * @param networkName name of the network
   */
  public static void enableRefConstraints(Connection conn, String networkName)
                               throws SQLException 
  {
       String sqlCmd = "begin sdo_net.enable_ref_constraints(?); end;"; 
        CallableStatement ds = conn.prepareCall( sqlCmd );

        try {
          ds.setString(1, networkName);
          ds.executeUpdate();
        } finally {
          ds.close();
        }
  }

  /**
   * Calculate Maximum flow
   * @param myNet Network to be used
   * @param sn The node ID of the network to be set as source node
   * @param en The node ID of the network to be set as sink node
   * @param flowVector A parameter to hold the flow value of each link.
   * @return Return the maximum flow of the network
   */

  public static long getMaxFlow(Network myNet, int sn, int en,Vector flowVector)
                                  throws NetworkDataException, IOException {
    // The FlowNetwork is built before the vector is checked, so errors from building it take
    // precedence over the null-vector error.
    FlowNetwork flowNet = new FlowNetwork(myNet,sn,en);
    // The caller's vector is emptied first, so afterwards it holds only the link flows from this
    // run.
    if (flowVector == null)
     throw new NetworkDataException("the resultant link flow Vector cannot be null");
    else 
     flowVector.clear();
    return flowNet.getMaxFlow(flowVector);
    

  }

  /**
   * Disables referential integrity constraints for the network
   * @param conn Connection object
   * @param networkName name of the network
   */
  public static void disableRefConstraints(Connection conn, String networkName)
                             throws SQLException 
  {
        String sqlCmd = "begin sdo_net.disable_ref_constraints(?); end;"; 
        CallableStatement ds = conn.prepareCall( sqlCmd );
        try {
          ds.setString(1, networkName);
          ds.executeUpdate();
        } finally {
          ds.close();
        }
  }

  /**
   * Drops referential integrity constraints for the network
   * @param conn Connection object
   * @param networkName name of the network
   */
  public static void dropRefConstraints(Connection conn, String networkName)
                              throws SQLException 
  {
       String sqlCmd = "begin sdo_net.drop_ref_constraints(?); end;"; 
        CallableStatement ds = conn.prepareCall( sqlCmd );

        try {
          ds.setString(1, networkName);
          ds.executeUpdate();
        } finally {
          ds.close();
        }
  }

  /** 
   * Find MBR for the given nodes
   * @param nodeArray  The nodes that are being considered.
   * @param padding the padding passed to the MBR computation
   */
  public static MBR findMBR(Node[] nodeArray, double padding)
    {
        return TspPath.findMBR(nodeArray, padding);
    }

  //-----------------------------------------------------------------------
  //------------------NETWORK ANALYSIS------------------------------------- 
  //-----------------------------------------------------------------------

  /**
   * Find a tour through the given nodes, returning to the start node.
   * @param myNet the network to be used for search.
   * @param toNodeID the ID of the nodes to be visited.
   * @param nc the network constraints.
   * @return Path through the nodes with the sequence of nodes
   */
  public static Path tspPath(Network myNet, int[] toNodeID, NetworkConstraint nc) 
    throws NetworkDataException {

    return tspPath(myNet,toNodeID,true,true,nc);
  }

  /**
   * Shortest path calculator for the multi-destination shortest path problem (TSP).        
   * @param myNet The <code>Network</code> which to be searched
   * @param toNodeID The IDs of the nodes to be visisted
   * @param isSourceDest True if the source and destination are same - closed.
   * @param isTSPPath passed on to the cost and duration computation
   * @param nC The Network Constraint
   * @return The path between the nodes with the sequence of nodes
   */
  public static Path tspPath(Network myNet, int[] toNodeID, 
                               boolean isSourceDest, boolean isTSPPath, 
                               NetworkConstraint nC)
    throws NetworkDataException {
        
    // A null network or id array gives a null path.
    if (myNet == null || toNodeID == null)
      return null;

    // Ids are turned into nodes in the order given, and that order decides the tour's start node.
    Node[] nodes = new Node[toNodeID.length];
    for (int i=0; i<toNodeID.length; i++)
      nodes[i] = myNet.getNode(toNodeID[i]);
    return tspPath(nodes, isSourceDest, isTSPPath, nC);
  }

  public static Path tspPath(Node[] tspNodes, boolean isSourceDest, 
                               boolean isTSPPath, NetworkConstraint nC)
    throws NetworkDataException {

    // A tour needs at least two nodes. With null, zero or one node the result is null.
    if (tspNodes == null || tspNodes.length <= 1)
      return null;
    
    Path minPath = null;
    
    //get the cost and duration map of the nodes
    HashMap costOrig = null;
    costOrig = TspPath.getCostDurationMap(tspNodes, isTSPPath, nC);

    NDMTimer t = new NDMTimer();

   Node[] order = null;    
   // With two nodes, or three nodes on an open route, the given order is used as it is, with no
   // initial order or refinement.
   if (tspNodes.length == 2 || (!isSourceDest && tspNodes.length == 3)) {
      order = new Node[tspNodes.length];
      for (int i=0; i<tspNodes.length; i++)
        order[i] = tspNodes[i];

    } else {

      //compute an initial order
      HashMap costCur = new HashMap();

      order = TspPath.initOrder(tspNodes, isSourceDest, costOrig, 
                                costCur, nC);
      // If no initial order can be found, a message is printed and the result is null. No path is
      // searched in that case.
      if (order == null) {
        System.out.println("TSP init Failed...");
        return null;
      }

     //refine the order
      order = TspPath.refineOrder(order, isSourceDest, costOrig, costCur,
		                      nC, tspNodes[0].getID());
   }

    //now get the path between them sequentially
    minPath = TspPath.findPath(order, isSourceDest, nC);

    if (minPath != null) {
      ((PathImpl)minPath).makeTspPath(true); 
      
      //set the node order and duration for each segment
      HashMap durationMap = (HashMap)costOrig.get("DURATION");
      if (!isSourceDest) {
        ((PathImpl)minPath).setTspNodeOrder(order);
        ((PathImpl)minPath).setTspNodeDuration(order, durationMap);
      } else {
        // A closed tour repeats its start at the end. The order A, B, C becomes A, B, C, A, four
        // entries for three nodes.
        Node[] order_new = new Node[order.length+1];
        System.arraycopy(order, 0, order_new, 0, order.length);
        order_new[order.length] = order_new[0];
        ((PathImpl)minPath).setTspNodeOrder(order_new);
        ((PathImpl)minPath).setTspNodeDuration(order_new, durationMap);
      }
    }

    return assignID(minPath);
  }
  
  
  /**
   * This returns the nodes from tspNodes in the order they are met along the path. A node the path
   * passes more than once is listed each time. Membership is tested with Vector.contains, which
   * uses equals. The result is null when the path touches none of them.
   */
  private static Node[] tspOrder(Node[] tspNodes, Path minPath) {
    Vector vTspOrder = new Vector();
    Vector vTspNodes = new Vector();
    for (int i = 0; i < tspNodes.length; i++){
        vTspNodes.addElement(tspNodes[i]);
    }
    if (tspNodes != null && minPath != null) {
        Node nNodes[] = minPath.getNodeArray();
        for (int i = 0; i < nNodes.length; i++){
            if (vTspNodes.contains(nNodes[i]))
                vTspOrder.addElement(nNodes[i]);
        }
        
        if (vTspOrder == null || vTspOrder.size() == 0)
            return null;
        else
            return (Node[]) vTspOrder.toArray(new Node[0]);
        
    } else {
        return null;
    }
}
 
  
  
  /**
   * Find all pairs shortest paths of a <code>Network</code> object.
   * @param myNet the <code>Network</code> name to work on
   * @return HashMap object containing the shortest paths between all pairs.
   */
  public static HashMap allPairsShortestPath(Network myNet)
  {
    return (AllShortestPaths.allPairsShortestPath(myNet));
  }

  public static double partitionNetwork(Network net, int k) 
         throws NetworkDataException 
  {
      double cost = new PartitionMultilevel().partitionNetworkMem(net, k);
      ((NetworkImpl) net).setNoOfPartitions(k);
      return cost;
  }

  /**
   * partition a network stored in the database.
   * @param conn Connection object
   * @param networkName the name of the network to work on
   * @param k number of partitions, at least 2
   * @return the external cost of the partitioning
   */
  public static double partitionNetwork(Connection conn, String networkName, int k) 
          throws NetworkDataException, SQLException {
      // Fewer than two partitions is rejected.
      if (k < 2) 
          throw new NetworkDataException(k + "is not valid partition number ");
      double cost = 0;
      int method = 0;
      boolean keepPartitionID = true;

      // method is always 0, so the k-means partitioner runs and partition ids are kept.
      switch (method) {
      case 0:
          PartitionKmeans kmeans = new PartitionKmeans(conn, networkName, k);
          kmeans.partitionNetwork();
          partitionNetworkCache.clear();   // the cached partitions are stale now
          cost =  kmeans.getExternalCost(keepPartitionID );
          break;
      case 1:
          cost =  new PartitionPair(conn, networkName, k).getExternalCost();
          break;
      default:
          throw new NetworkDataException("wrong partition method");
      }

      return cost;
  }

  static void printCostMatrix(Network myNet, HashMap h)
    {
          AllShortestPaths.printCostMatrix(myNet, h);
    }

  public static Set[] spatialCluster(Network thenet, int k) {

    Set[] cluster = KMeans.spatialCluster(thenet, k);
    // When the cluster result is null or empty, the network and its nodes are left as they were.
    if (cluster != null && cluster.length > 0) {
      ((NetworkImpl) thenet).setNoOfPartitions(cluster.length);
      // assign partition id for node
      for (int i=0; i<cluster.length; i++) {
        Iterator it = cluster[i].iterator();
        while (it.hasNext()) {
          Node cur = (Node) it.next();
          // Partition ids start at 1. Three clusters give nodes the ids 1, 2 and 3, and the
          // network's partition count is set to 3.
          cur.setPartitionID(i+1);
        }
      }
    }

    return cluster;
  }

  /**
    * Read <code>Network</code> object from a XML file   
    * @see writeNetworkToXML
    * @param r the reader for XML file
    * @return Network object that is read from the given XML file 
    **/
    public static Network readNetworkFromXML(Reader r) 
        throws IOException, XMLException, XMLParseException, 
               XSDException, NetworkDataException {

        return XMLAdapter.readNetworkFromXML(r);
    }


  /**
    * Write <code>Network</code> object to a XML file
    * @see readNetworkFromXML
    * @param network the network to be written to the XML file
    * @param w the writer to write the network in xml format
    **/
    public static void writeNetworkToXML(Network network, Writer w) 
        throws IOException, NetworkDataException {
  
        XMLAdapter.writeNetworkToXML(network, w);
    }

  /** Make a network object to be a spatial network.
    *
    */
  public static void makeSpatial(Network net,  String projection,
                                 String nodeColumn,
                                 String linkColumn)
    {
          NetworkUtility.makeSpatial(net, nodeColumn, linkColumn, null);
    }


  /**
   * Make a network to be logical (not spatial. That is, no geometry type
   */
  public static void makeLogical(Network net)
    {
          NetworkUtility.makeLogical(net);
    }

  /**
   * Insert an entry for the geometry column metadata
   * @param conn Connection object
   * @param tableName Name of the table
   * @param columnName Name of the column containing the geometry type
   * @param srid SRID number
   * @param dimElem Information about each dimension of the data
   */
  public static void insertGeomMetadata(Connection conn,
                                        java.lang.String tableName,
                                        java.lang.String columnName,
                                        int srid, SDODimArray dimElem)
                                         throws SQLException
  {
    NetworkUtility.insertGeomMetadata(conn, tableName, columnName, srid, dimElem);
  }


  /**
   * Given the network id, this function returns the corresponding name.
   * @param conn Connection object
   * @param networkID the ID of the network whose name is required
   * @throws SQLException
   * @return the corresponding name to the id passed in parameter.
   */
  public static String getNetworkNameFromID(Connection conn, int networkID) 
    throws SQLException
  {    
    return adapter.getNetworkNameFromID(conn, networkID);
  }


  /**
   * Given the network name, this function returns the corresponding id.
   * @param conn Connection object
   * @param networkName the name of the network whose id is required
   * @throws SQLException
   * @return the corresponding id to the name passed in parameter.
   */
  public static int getNetworkIDFromName(Connection conn, String networkName) 
    throws SQLException
    {    
        return adapter.getNetworkIDFromName(conn, networkName);
    }


  /**
   * @param conn Connection object
   * @throws SQLException
   * @return HashMap of the network names as read by the adapter
   */
  public static HashMap getNetworkNames(Connection conn) 
    throws SQLException 
    {
        return adapter.getNetworkNames(conn);
    }

  /**
   * @param conn Connection object
   * @throws SQLException
   * @return HashMap of the network ids as read by the adapter
   */
    public static HashMap getNetworkIDs(Connection conn) 
    throws SQLException 
    {
        return adapter.getNetworkIDs(conn);
        }

      // true if the name has the form of a function call, e.g. contains "(" before ")"
      private static boolean isFunctionName(String inName) {

                if (inName != null) {
                    // This is true only when a "(" comes before a ")". "LENGTH(GEOM)" has "(" at 6
                    // and ")" at 11, so it gives true. "COST" gives false, ")X(" gives false, and
                    // null gives false.
                    int index1 = inName.indexOf("(");
                    int index2 = inName.indexOf(")");

                    if (index1 < index2 && index1 != -1 && index2 != -1)
                        return (true);
                    else
                        return (false);
                } else
                    return (false);
            }


  private static void addNetworkToCache(Network net) {
    if (net == null)
      return;

    // The key matches the one used by the partition reads. A partition network with id 3 is stored
    // as "ROADS:3". A network that is not a partition is stored as "ROADS:null", because a null
    // partitionID is turned into the text "null".
    String networkName = net.getName();
    String partitionID = null;
    if (net.isPartition()) {
      partitionID = String.valueOf(net.getPartitionID());
    }

    String key = networkName + ":" + partitionID;

    partitionNetworkCache.put(key, net);
  }

  private static Network getNetworkFromCache(String networkName, String partitionID) {
    // A null partitionID makes the key end in ":null", which is how addNetworkToCache stores
    // networks that are not partitions.
    String key = networkName + ":" + partitionID;
    return (Network) partitionNetworkCache.get(key);
  }

  static String getPartitionCacheLog() {
    return partitionNetworkCache.toString();
  }

  // assign the next node id of the network to the node
  private static Node assignID(Network net, Node n) {

    // The node gets the network's max node id plus one. A max of 100 gives node 101.
    if (net == null || n == null)
      return n;

    int i = net.getMaxNodeID();

    // An exception from setID is swallowed, but the max node id still moves on by one, so that id
    // is used up.
    try {
      ((NodeImpl)n).setID(i+1);
    } catch (Exception ex){

    }

    ((NetworkImpl)net).advanceMaxNodeID(1);

    return n;
  }

    // assign the next path id of the network to the path
  private static Path assignID(Path p) {
    // A null path, or one whose start node gives no network, is returned without an id and leaves
    // the counter alone.
    if (p == null)
      return p;

    Network net = getNetworkFromPath(p);

    if (net == null)
      return p;

    // The new id is the network's max path id plus one. If the max is 40, the path gets 41 and the
    // max moves on to 41.
    int i = net.getMaxPathID();
    try {
      p.setID(i+1);
      // A path is registered as a temporary element of the network only when temporary caching is
      // on. It gets its id either way.
      if (((NetworkImpl)net).isTemporaryCachingEnabled()){
        ((NetworkImpl)net).addTemporatoryElement(p);
      }
    } catch (Exception ex){
    }

    ((NetworkImpl)net).advanceMaxPathID(1);

    return p;
  }

  // assign ids for a set of paths
  private static Path[] assignID(Path[] p) {
    // Ids are handed out in a row from the network's current max path id. With a max of 40 and
    // three paths, they get 41, 42 and 43, and the max moves on by 3.
    if (p == null || p.length == 0)
      return p;

    // The network is taken from the first path only, so every path in the array is numbered
    // against that one network's counter.
    Network net = getNetworkFromPath(p[0]);

    if (net == null)
      return p;

    int i = net.getMaxPathID();
    for (int j=0; j<p.length; j++) {
      // A failing setID, including a null entry, is caught and skipped, but its id is still used
      // up because the counter later moves on by the full array length.
      try {
        p[j].setID(i+1+j);
        if (((NetworkImpl)net).isTemporaryCachingEnabled()) {
          ((NetworkImpl)net).addTemporatoryElement(p[j]);
        }
      } catch (Exception ex){

      }
    }

    ((NetworkImpl)net).advanceMaxPathID(p.length);

    return p;
  }


  /**
   * The owning network is found only through the start node, so a path with no start node has no
   * network here.
   */
  private static Network getNetworkFromPath(Path p) {
    if (p == null)
      return null;

    Node sn = p.getStartNode();
    if (sn != null)
      return sn.getNetwork();
    else
      return null;
  }

  public static int[] getPartitionIDArray(Connection conn, String networkName) 
         throws SQLException, NetworkDataException {

      return NetworkPartition.getPartitionIDArray(conn, networkName);
  }

  public static int getNodePartitionID(Connection conn, String networkName, 
          int nodeID) throws SQLException, NetworkDataException {

      return NetworkPartition.getNodePartitionID(conn, networkName, nodeID);
  }

  public static boolean isNetworkPartitioned(Connection conn, String networkName) 
         throws NetworkDataException, SQLException {

      // A network counts as partitioned only with more than one partition. A single partition
      // gives false.
      if (NetworkPartition.getNoOfPartitions(conn, networkName) > 1)
          return true;
      else
          return false;
  }

  public static boolean isPartitionedByNode(Connection conn, String networkName) 
         throws NetworkDataException, SQLException {
      // A network is partitioned by node only if it is partitioned and its metadata names a node
      // partition column. Missing metadata gives false.
      if (isNetworkPartitioned(conn, networkName)){
          NetworkMetadata metadata = NetworkManager.readNetworkMetadata(conn, networkName);
          if (metadata == null)
              return false;
          
          String partitionColumn = metadata.getNodePartitionColumn();
          if (partitionColumn != null)
              return true;
          else
              return false;
      }
      
      return false;
  }

    /**
    * Validation method that checks if the objects referenced in the network object are consistent
    * 
    * @return the result of the reference validation, or null if the network is null
    */
 
   public static String validateNetwork(Network net) {

     // A null network gives null, and no validation is run.
     if (net == null)
       return null;

     return ((NetworkImpl)net).validateReference();
   }

   public static boolean isNetworkInCache(String name) {
     // This checks only the name-keyed networkCache. Networks held in the partition cache are not
     // seen here.
     Network net = getNetworkFromCache(name);
     if (net == null)
       return false;
     else
       return true;
   }
   
    /**
     * Returns a cached network of the given name. 
     * 
     * @param networkName Name of the network
     * @return Network, or null if not cached
     */
    public static Network getNetworkFromCache(String networkName) {

        return (Network) networkCache.get(networkName); 
    }

    public static void addNetworkToCache(String networkName, Network network) {
        networkCache.put(networkName, network);
    }

    /**
     * To remove a network from the cache.
     * @param networkName Name of the network
     */
    public static void removeNetworkFromCache(String networkName) {
        networkCache.remove(networkName);
    }
    
    /**
     * To get the complete cache map
     * @return Complete cache map
     */
    public static HashMap getNetworkCacheMap() {
        // The live map is returned, not a copy, so changes made by the caller change the cache
        // itself.
        return networkCache;
    }
    /**
     * To Clear the cache
     */
    public static void clearNetworkCache() {
    	networkCache.clear();
    }
    
    /**
     * Finds the active nodes whose degree lies within the given bounds,
     * ordered by decreasing degree.
     * @param net the network
     * @param direction -1 for in-degree, 1 for out-degree, otherwise total degree
     * @param from the lower bound of the degree
     * @param to the upper bound of the degree
     * @return the array of nodes, or null if none is found
     */
    public static Node[] findNodesWithinDegreeBounds(Network net, int direction, int from, int to)
    {
    	// Both bounds are inclusive. A null network, or an upper bound below the lower bound,
    	// gives null. Inactive nodes are never selected.
    	if ((net == null)||(to<from))
    		return null;
    			    	
    	// The queue key is the negated degree, so taking the minimum gives the highest degree
    	// first. Degrees 5, 2 and 7 become keys -5, -2 and -7 and come out as 7, 5, 2.
    	PriorityQueue nodePq = new PriorityQueue();
    	for(Iterator ni = net.getNodes(); ni.hasNext(); ){
    		
    		Node n = (Node)ni.next();
    		
    		if (!n.isActive())
    			continue;
    		
    		int nodeDegree = 0;
    		if (direction == -1)
    			nodeDegree = n.getInDegree(); 
    		else if (direction == 1)
    			nodeDegree = n.getOutDegree();
    		else
    			nodeDegree = n.getDegree();
    		
    		if ((nodeDegree <= to)&&(nodeDegree >= from))
    			nodePq.insert(new CostNode(n,-nodeDegree));
    		
    	}
    	
    	Vector selection = new Vector();
    	while (!nodePq.isEmpty()){
    		
		selection.add(((CostNode)nodePq.deleteMin()).getNode());
		
	}
    	  
    	// The result is null rather than an empty array when no node qualifies.
    	return selection.size() > 0 ? (Node[])selection.toArray(new Node[0]) : null;
    	
    }
    
    public static int findMaxNodeDegree(Network net, int tdegree){
    	
    	// Only active nodes count. With no active node the result is 0.
    	int maxNodeDegree = 0;
    	for(Iterator ni = net.getNodes(); ni.hasNext(); ){
    		
    		Node n = (Node)ni.next();
    		
    		if (!n.isActive())
    			continue;
    		
    		if (nodeDegree(tdegree,n) > maxNodeDegree){
    			
    			maxNodeDegree = nodeDegree(tdegree, n);
    	
    		}
    	}
    	return maxNodeDegree;
    }
    
    public static int findMinNodeDegree(Network net, int tdegree){
    	
    	// With no active node the result stays at Integer.MAX_VALUE.
    	int minNodeDegree = Integer.MAX_VALUE;
    	for(Iterator ni = net.getNodes(); ni.hasNext(); ){
    		
    		Node n = (Node)ni.next();

    		if (!n.isActive())
    			continue;
    		if (nodeDegree(tdegree,n) < minNodeDegree){
    			
    			minNodeDegree = nodeDegree(tdegree, n);
    	
    		}
    	}
    	return minNodeDegree;
    }

	// -1 for in-degree, 1 for out-degree, otherwise total degree
	private static int nodeDegree(int tdegree, Node n) {
		// A tdegree of -1 means in-degree and 1 means out-degree. Any other value means total
		// degree.
		int nodeDegree = 0;
		
		if (tdegree == -1)
			nodeDegree = n.getInDegree(); 
		else if (tdegree == 1)
			nodeDegree = n.getOutDegree();
		else
			nodeDegree = n.getDegree();
		return nodeDegree;
	}

}
