/*
 * Writes a network into rows of a partition table, one serialized blob per partition ID, and reads
 * such rows back into network objects. The writers gather each partition's nodes and links with
 * getPartitionData, compute a bounding box for spatial networks, and pass everything to
 * writePartitionBlob. That method inserts a row, locks it, fills its blob with the metadata, node
 * array and link array in that order, and sets the row counts and MBR. The readers deserialize
 * those three objects in the same order, rebuild level-keyed node and link maps, and construct a
 * NetworkImpl. Rows are matched on the upper-cased network name and the partition ID.
 */
package oracle.spatial.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;

/**
 * Holds only static methods and no state; each call receives the connection and the table names it
 * works on.
 */
class NetworkPartition {

  /****************************************************
   * Write logical/physical network into partition 
   * blob based on PartitionID on the database. 
   ****************************************************/
  protected static void writeNetworkPartition(Connection conn, Network network, 
                                              String partitionTab, 
                                              boolean withNodeParition0)
  throws NetworkDataException, SQLException
  {
    String  networkName;
    int noOfPartitions;

    // A null network returns at once, before the table check, so no rows are deleted.
    if (network == null)
    {
      return;
    }

    networkName = network.getName();

    try 
    {
      // if partition table does not exist, throw exception
      if (!NetworkUtility.tableExists(conn, partitionTab))
      {
        throw new NetworkDataException("Partition Table: "+partitionTab+
                                       " doesn not exists!");
      }
      // drop existing records from the table
      deleteNetworkPartition(conn, networkName, partitionTab);
      // With auto-commit off here, each writePartitionBlob call puts it back to false when it
      // finishes. All rows written in the loop are therefore committed together at the end, or
      // rolled back together.
      conn.setAutoCommit(false);

      noOfPartitions = network.getNoOfPartitions();
  
      NetworkMetadata metadata = network.getMetadata();
      String  networkType = networkName.toUpperCase();

      // For example, nodes in partitions 1 and 2 give the IDs -1, 0, 1 and 2, in HashSet order.
      // Partition -1 is written from the partition network, 0 only when the flag asks for it, and
      // 1 and 2 from their own links. A network whose nodes all share partition 3 gives only 3.
      int[] parArrayID = getPartitionIDArray(network);
      for (int i=0; i < parArrayID.length; i++)
      {
        int partitionID = parArrayID[i];
        // Partition 0 holds every node and link of the network, as getPartitionData builds it for
        // ID 0.
        if (partitionID==0 && withNodeParition0 == false) 
          continue; // partition 0 is only written on request

        Set nodeSet = new HashSet();
        Set linkSet = new HashSet();
        Set pathSet = new HashSet();
        // getPartitionData clears both sets again and never fills pathSet, so writePartitionBlob
        // gets null paths and writes 0 for NO_OF_PATHS.
        getPartitionData(network, partitionID, nodeSet, linkSet, pathSet);
        Node[] nodeArray = (Node[])nodeSet.toArray(new Node[0]);
        Link[] linkArray = (Link[])linkSet.toArray(new Link[0]); 
        //MBR network partition
        MBR mbr = null;
        // For a non-spatial network mbr stays null, and writePartitionBlob then stores SQL NULL in
        // the MBR column.
        if (network.isSpatial())
        {
          mbr = getMBRFromNodeArray(nodeArray);
        }
        writePartitionBlob(conn, partitionTab, network.getName(), partitionID, 
                           mbr, metadata, nodeArray, linkArray, null);
      }

      conn.commit();
      conn.setAutoCommit(true);
    }
    catch(Exception e)
    {
      // Errors raised by the rollback itself are swallowed so that the original exception is the
      // one the caller sees.
      try
      {
        conn.rollback();
      }
      catch(Exception rollError){}

      // SQL and network errors are rethrown as they are. Any other exception, such as an
      // IOException from serialization, is wrapped in a NetworkDataException carrying its text.
      if (e instanceof SQLException)
        throw (SQLException)e;
      else if (e instanceof NetworkDataException)
        throw (NetworkDataException)e;
      else 
        throw new NetworkDataException(e.toString());
    }
    finally
    {
      // Auto-commit is set back to true whatever the mode was on entry, on success as well as on
      // failure.
      try
      {
        conn.setAutoCommit(true);
      }
      catch(Exception ignore)
      {
      }
    }
  }

  /**************************************************
   * creates partition network and writes it into 
   * partition blob. Partition blobs are created on 
   * base network partition and all node partitions 
   * of the network. 
   * Note: partition table should exists.
   ****************************************************/
  static void writeNetworkPartition(Connection conn, 
                                    String networkName,
                                    String partitionTab)
  throws NetworkDataException, SQLException
  {
    // The table check and the delete run outside the try, so failures here reach the caller
    // without a rollback.
    if (!NetworkUtility.tableExists(conn, partitionTab))
      throw new NetworkDataException("Partition table does not exist!");
    // drop existing records from the table
    deleteNetworkPartition(conn, networkName, partitionTab);
    int noOfPartitions;

    // This method never turns auto-commit off itself. If the connection is in auto-commit mode,
    // each writePartitionBlob call commits its own row when it switches auto-commit back to true,
    // as JDBC does when the mode changes inside a transaction. A later failure therefore rolls
    // back only the partition that was in progress.
    try 
    {
      Set nodeSet = new HashSet();
      Set linkSet = new HashSet();
      Set pathSet = new HashSet();
      Network partitionNet = null;
      String partitionNetName = null;
      Node[] nodeArray = null;
      Link[] linkArray = null;
      MBR mbr = null;

      // The partition network is built under the name of the network plus the suffix _P$. Its blob
      // row, however, is stored under the plain network name.
      partitionNetName = (networkName+"_P$");  
      partitionNet = NetworkFactory.createPartitionNetwork(conn, networkName, 
                                                           partitionNetName);

      // base partition is stored with partition id -1
      if (partitionNet != null)
      {

        // ID 0 takes every node and link of the partition network, and that content is stored as
        // partition -1.
        getPartitionData(partitionNet, 0, nodeSet, linkSet, 
                         pathSet);
        nodeArray =  (Node[])nodeSet.toArray(new Node[0]);
        linkArray = (Link[])linkSet.toArray(new Link[0]); 
        if (partitionNet.isSpatial())
          mbr = getMBRFromNodeArray(nodeArray);
  
        writePartitionBlob(conn, partitionTab, 
                           networkName,
                           -1, 
                           mbr, partitionNet.getMetadata(), 
                           nodeArray, linkArray, null);
      } 
  
      // write one blob per node partition
      noOfPartitions = getNoOfPartitions(conn, networkName);

      // An ID of -1 is skipped in the loop because that row was just written for the partition
      // network. A null array from getPartitionIDArray, which happens when the node table has no
      // rows, makes the loop throw a NullPointerException that ends up wrapped in a
      // NetworkDataException.
      int[] parArrayID = getPartitionIDArray(conn, networkName);
      for (int i=0; i < parArrayID.length; i++)
      {
        int j = parArrayID[i];
        if (j == -1)
          continue;

        // Each node partition is read from the database as its own network. Passing 0 to
        // getPartitionData then takes all of its nodes and links.
        partitionNet = NetworkManager.readNetworkByNodePartition(conn, networkName, j, false, null);
  
        nodeSet.clear();
        linkSet.clear();
        pathSet.clear();
        nodeArray= null;
        linkArray = null;
        getPartitionData(partitionNet, 0, nodeSet, linkSet, pathSet);
        nodeArray =  (Node[])nodeSet.toArray(new Node[0]);
        linkArray = (Link[])linkSet.toArray(new Link[0]); 
  
        // compute MBR
        mbr = null;
        if (partitionNet.isSpatial())
          mbr = getMBRFromNodeArray(nodeArray);
  
        // This row is keyed by the name of the partition network that was read, not by
        // networkName. The readers find it only if that name matches networkName when both are
        // upper-cased.
        writePartitionBlob(conn, partitionTab, partitionNet.getName(), j,
                           mbr, partitionNet.getMetadata(), nodeArray, linkArray, null);
      } 
    }
    catch(Exception e)
    {
      // Rollback failures are ignored. The original exception is then rethrown or wrapped, as in
      // the other writer.
      try
      {
        conn.rollback();
      }
      catch(Exception ignore){}
      if (e instanceof SQLException)
        throw (SQLException)e;
      else if (e instanceof NetworkDataException)
        throw (NetworkDataException)e;
      else
        throw new NetworkDataException(e.toString());
    }
  }

  /*********************************************************
   * Creates a partition row and stores metadata, nodes and
   * links of the partition in its blob.
   *********************************************************/
  static void writePartitionBlob(Connection conn,
                                 String     partitionTab,
                                 String     networkName,
                                 int        partitionID,
                                 MBR        mbr,
                                 NetworkMetadata metadata,                                 
                                 Node[]     nodeArray,
                                 Link[]     linkArray,
                                 Path[]     pathArray)
  throws SQLException, NetworkDataException 
  {
    // The row is inserted with EMPTY_BLOB() so that a blob locator exists before any bytes are
    // written to it. The select that follows fetches that locator.
    String    insertSQL = 
        "INSERT INTO "+partitionTab+" (NETWORK, PARTITION_ID, PARTITION) "+
        "VALUES (?,?,EMPTY_BLOB())";

    // FOR UPDATE locks the new row, which is required before the locator's contents can be changed
    // within the transaction.
    String retrieveSQL = 
        "SELECT PARTITION FROM  "+partitionTab+
        " WHERE NETWORK = ? AND PARTITION_ID = ? FOR UPDATE";

    String updateSQL = 
        " UPDATE "+partitionTab+
        " SET PARTITION = ? ,"+
        " NO_OF_NODES = ? ,"+
        " NO_OF_LINKS = ? ,"+
        " NO_OF_PATHS = ? ,"+
        " MBR = ?, "+
        " LAST_MODIFIED = SYSDATE "+
        " WHERE NETWORK = ? AND PARTITION_ID = ?";

    PreparedStatement st = null;
    ResultSet         rs = null;
    BLOB              blob = null;
    ByteArrayOutputStream byteOut = null;
    ObjectOutputStream    oos = null;
    int noOfNodes=0;
    int noOfLinks=0;
    int noOfPaths=0;
    // The caller's auto-commit mode is saved here and put back in the finally block on every exit
    // path.
    boolean autoCommit = conn.getAutoCommit();
  
    try 
    {
      if (!NetworkUtility.tableExists(conn, partitionTab))
      {
        throw new NetworkDataException("Partition table does not exist!");
      }
      // Empty arrays are accepted. Only a null node or link array is rejected.
      if(nodeArray==null || linkArray==null)
        throw new NetworkDataException("Empty graph !");
  
      // start transaction
      conn.setAutoCommit(false);

      // The objects are serialized into memory first, and the whole byte array is then copied into
      // the blob in one call.
      byteOut = new ByteArrayOutputStream();
      oos     = new ObjectOutputStream(byteOut);

  
      noOfNodes = nodeArray.length;
      noOfLinks = linkArray.length;
      // Paths are only counted for the NO_OF_PATHS column; the path array itself is never
      // serialized.
      if (pathArray != null)
        noOfPaths = pathArray.length;

      // single node partition, do not write
      if (noOfNodes == 1)
      {
        // No row is inserted for a single-node partition, so a reader asking for this ID finds no
        // row and gets null back. The finally block still restores auto-commit.
        return;
      }

      networkName = networkName.toUpperCase(); // the readers look the name up upper-cased
      // insert row with empty blob
      st = conn.prepareStatement(insertSQL);
      st.setString(1, networkName);
      st.setInt  (2, partitionID);
      st.executeUpdate();

      // close statement
      if (st != null)
        st.close();

      // lock row
      st = conn.prepareStatement(retrieveSQL);
      st.setString(1, networkName);
      st.setInt  (2, partitionID);

      rs=st.executeQuery();
      // The row was inserted moments earlier in the same transaction, so an empty result means the
      // insert did not produce a matching row. The whole transaction is rolled back before the
      // error is thrown.
      if (!rs.next())
      {
        conn.rollback();
        throw new NetworkDataException("Error in Locking Blob Row!!!!!");
      }
  
      // The locator is used after its result set is closed; the bytes are written through it
      // further down.
      blob = (BLOB)rs.getBlob(1); 

      // close statement
      if (rs != null)
        rs.close();

      if (st != null)
        st.close();
    
      st=conn.prepareStatement(updateSQL);

      // The reader in readNetworkPartition expects exactly this order: metadata, then the node
      // array, then the link array. Changing the order or adding another object here requires the
      // same change there.
      oos.writeObject(metadata);
      oos.writeObject(nodeArray);
      oos.writeObject(linkArray);
  
      //put bytes in blob
      blob.setBytes(1, byteOut.toByteArray());
  
      //set BLOB
      st.setBlob(1,blob);
      //set number of nodes, links and paths
      st.setInt(2,noOfNodes);
      st.setInt(3,noOfLinks);
      st.setInt(4,noOfPaths);

      //set mbr
      if (metadata.isSpatial() && mbr != null)
      {
        // The box is turned into a geometry in the SRID of the node geometry metadata.
        // JGeometry.store converts it into a database STRUCT for the MBR column.
        JGeometry jGeom= mbr.toGeometry(metadata.getNodeGeomMetadata().getSrid());
        st.setObject(5,JGeometry.store(jGeom,conn));
      }
      else
      {
        // A null MBR must still be typed as an MDSYS.SDO_GEOMETRY STRUCT so that the driver can
        // bind it to the geometry column.
        st.setNull(5, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      st.setString(6,networkName);
      st.setInt  (7,partitionID);
      st.executeUpdate();

      // close statement
      if (st != null)
        st.close();

      if (oos != null)
        oos.close();
      if (byteOut != null)
        byteOut.close();
    }
    catch(SQLException ex)
    {
      // SQL and network exceptions pass through unchanged. IO errors from serialization become
      // NetworkDataException with the same message.
      throw ex;
    }
    catch(NetworkDataException ex)
    {
      throw ex;
    }
    catch(IOException ex)
    {
      throw new NetworkDataException(ex.getMessage());
    }
    finally
    {
      try
      {
        if (st != null)
          st.close();
        if (rs != null)
          rs.close();
        if (oos != null)
          oos.close();
        if (byteOut != null)
          byteOut.close();
      
        // Setting auto-commit back to true commits the insert and update made here, because JDBC
        // commits when the mode changes inside a transaction. If the caller had auto-commit off,
        // the work stays pending until the caller commits.
        conn.setAutoCommit(autoCommit);
      }
      catch(Exception ignore){}
    }
  }

  /****************************************************************
   * Returns the MBR of the points of the given nodes.
   ****************************************************************/
  static MBR getMBRFromNodeSet(Set nodeSet)
  {
    // The box starts at the first node that has a point and is widened by extend for each later
    // point. Nodes without a point are skipped. A null or empty set, or one where no node has a
    // point, returns null.
    MBR mbr = null;
    Iterator iters = null;

    if (nodeSet == null)
      return mbr;

    iters = nodeSet.iterator();
    while(iters.hasNext())
    {
      Node node = (Node)iters.next();
      MDPoint pt = node.getMDPoint();
      if (pt != null)
      {
        if (mbr == null)
        {
          mbr = new MBRImpl(pt);
        }
        else
          mbr = ((MBRImpl)mbr).extend(pt);
      }
    }
    return mbr;
  }

  /****************************************************************
   * Returns the MBR of the points of the given nodes.
   ****************************************************************/
  static MBR getMBRFromNodeArray(Node[] nodeArray)
  {
    // Works like getMBRFromNodeSet but walks an array in index order. A null array, or one where
    // no node has a point, returns null. Callers treat a null result as having no MBR.
    MBR mbr = null;
    Node node = null;
    MDPoint pt = null;

    if (nodeArray == null)
      return mbr;

    for (int i=0; i < nodeArray.length; i++)
    {
      node = nodeArray[i];
      pt = node.getMDPoint();
      if (pt != null)
      {
        if (mbr == null)
        {
          mbr = new MBRImpl(pt);
        }
        else
          mbr = ((MBRImpl)mbr).extend(pt);
      }
    }
    return mbr;
  }

  /**************************************************
   * Returns a partition for both logical or physical
   * networks based on the partition id
   * baseGraph takes value
   * -1 (complete partition network)
   * 0 (all nodes and links of the network)
   * any other (links of that partition and their nodes)
   **************************************************/
  static void getPartitionData(Network network, 
                                      int     baseGraph, 
                                      Set     nodeSet,
                                      Set     linkSet,
                                      Set     pathSet) throws NetworkDataException
  {

    // A null network leaves the caller's sets untouched. Otherwise nodeSet and linkSet are cleared
    // first, so the results never mix with earlier content. pathSet is never read or filled.
    if (network == null)
    {
      return;
    }

    nodeSet.clear();
    linkSet.clear();

    // for all networks
    Iterator    nodeIter = null;
    Iterator    linkIter = null;
    Network partitionNetwork = null;
  
    boolean isLogical = network.isLogical();

    // For -1 a partition network is built from the given network under its own name, and all of
    // that network's nodes and links are taken.
    if (baseGraph == -1)
    {
      // Get all nodes 
      partitionNetwork = NetworkFactory.createPartitionNetwork(network,network.getName()); 
      nodeIter  = partitionNetwork.getNodes();
      while (nodeIter.hasNext())
      {
        nodeSet.add((Node)nodeIter.next());
      }
      
      linkIter=partitionNetwork.getLinks();
      while(linkIter.hasNext())
      {
        linkSet.add((Link)linkIter.next());
      }

    }
    else if (baseGraph == 0) 
    {
      // Get all nodes 
      nodeIter = network.getNodes();
      // For 0 every node and link of the given network is copied, whatever its partition.
      while (nodeIter.hasNext())
      {
        nodeSet.add((Node)nodeIter.next());
      }

      linkIter=network.getLinks();
      while(linkIter.hasNext())
      {
        linkSet.add((Link)linkIter.next());
      }
    }
    else
    {
      nodeSet.clear();
      linkSet.clear();
      // Get only links of the partition and their nodes
      linkSet.addAll(network.getLinksByPartitionID(baseGraph));
      // For any other ID only links tagged with that partition are taken, plus the nodes those
      // links touch. A node that belongs to the partition but has no such link is left out. This
      // branch needs the network to be a NetworkImpl.
      nodeSet.addAll(((NetworkImpl)network).getNodesFromLinks(linkSet));
    }
  }

    /****************************************************
   * Deletes rows of the network from partition table.
   ****************************************************/
  static void deleteNetworkPartition(Connection conn, 
                                     String networkName, 
                                     String partitionTable)
  throws SQLException
  {
    // The name is upper-cased to match the names that writePartitionBlob stores. All rows of the
    // network are removed, including -1 and 0.
    PreparedStatement st = null;
    try
    {
      st=conn.prepareStatement("DELETE "+partitionTable+" Where NETWORK = ?");
      st.setString(1, networkName.toUpperCase());
      st.execute();
    }
    catch(SQLException e)
    {
      throw e;
    }
    finally
    {
      try
      {
        if (st != null)
          st.close();
      }
      catch(SQLException se){}
    }
  }

    /****************************************************
   * Deletes row with partitionID and network name from
   * partition table.
   ****************************************************/
  static void deleteNetworkPartition(Connection conn, 
                                     String networkName, 
                                     String partitionTable, 
                                     int partitionID)
  throws SQLException
  {
    PreparedStatement st = null;
    try
    {
      // Removes only the row whose name and partition ID both match. When no row matches, nothing
      // is deleted and no error is raised.
      st=conn.prepareStatement("DELETE "+partitionTable+
                 " Where NETWORK = ? AND "+
                 " PARTITION_ID = ?");
      st.setString(1, networkName.toUpperCase());
      st.setInt(2, partitionID);
      st.execute();
    }
    catch(SQLException e)
    {
      throw e;
    }
    finally
    {
      try
      {
        if (st != null)
          st.close();
      }
      catch(SQLException se){}
    }
  }

  /************************************************
   * Returns partitions for complete network from 
   * blob storage table.
   *************************************************/
  static Network readNetworkPartition(Connection conn,
                                      String    networkName,
                                      String    partitionTab)
  throws NetworkDataException, SQLException 
  {
    NetworkMetadata metadata;
    HashMap nodeMap;
    HashMap linkMap;    
    HashMap pathMap;    
    int noOfPartitions;
    Network network = null;
    Network partition = null;

    // Rows are read in ascending partition_id order, so for the same ID and level a higher
    // partition overwrites a lower one when the maps are merged.
    String selectSQL =
          "Select partition_id"+
          " From "+partitionTab+
          " Where network = ?"+
          " order by partition_id";
    PreparedStatement ps = null;

    try 
    {
      if (!NetworkUtility.tableExists(conn, partitionTab))
      {
        // A missing table gives null rather than an exception, unlike the single-partition reader.
        return null;
      }

      conn.setAutoCommit(false);

      NDMTimer timer = new NDMTimer();
      // The stored partition count is read here but is not used to bound the loop.
      metadata = NetworkManager.readNetworkMetadata(conn, networkName);
          noOfPartitions = metadata.getNoOfPartitions();
      nodeMap = new HashMap();
      linkMap = new HashMap();
      pathMap = new HashMap();

      ps = conn.prepareStatement(selectSQL);
      ps.setString(1, networkName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        // Only IDs above 0 are loaded, so rows -1 and 0 are skipped. Each row gets a separate
        // query through the four-argument reader, which leaves auto-commit true when it returns.
        partition = rs.getInt(1) > 0 ? readNetworkPartition(conn, networkName, partitionTab, rs.getInt(1)) : null; 
        if (partition != null)
        {
          // Node and link maps are keyed by hierarchy level, so they are merged level by level.
          // Paths are keyed by ID alone and are copied straight across.
          mergeByLevel(nodeMap, ((NetworkImpl)partition).getNodeMap());
          mergeByLevel(linkMap, ((NetworkImpl)partition).getLinkMap());
          pathMap.putAll(((NetworkImpl)partition).getPathMap());
        }
      } 
      // Closing the statement of the result set also releases the result set. The finally block
      // then closes ps, which is the same statement.
      rs.getStatement().close();

      // With null metadata the method returns null even if some partitions were read. Otherwise
      // findNetworkInfo derives the network's linked information from the merged maps.
      if (metadata != null)
      {
        network = new NetworkImpl(metadata,
                                  nodeMap,
                                  linkMap, 
                                  pathMap); 
       ((NetworkImpl)network).findNetworkInfo(); 
      }
      conn.setAutoCommit(true);
    }
    catch(SQLException ex)
    {
      throw ex;
    }
    catch(NetworkDataException ex)
    {
      throw ex;
    }
    finally
    {
      try
      {
        if (ps != null)
          ps.close();
      }
      catch(Exception ignore){}
    }

    return network; 
  }

  // merges maps keyed by hierarchy level, level by level
  private static void mergeByLevel(HashMap map, HashMap levelMap)
  {
    // For example, if map is {1:{5:a}} and levelMap is {1:{7:b}, 2:{9:c}}, the result is {1:{5:a,
    // 7:b}, 2:{9:c}}. Entries in levelMap replace entries with the same ID at the same level.
    Iterator iters = levelMap.keySet().iterator();
    while(iters.hasNext())
    {
      Object level = iters.next();
      if (map.get(level) == null)
        map.put(level, new HashMap());
      ((HashMap)map.get(level)).putAll((HashMap)levelMap.get(level));
    }
  }

  /************************************************
   * Returns a partition of a network, using the
   * partition table named in its metadata.
   *************************************************/
  static Network readNetworkPartition(Connection conn,
                                      String    networkName,
                                      int        partitionID)
  throws SQLException, NetworkDataException
  {
    String partitionTab = null;
    // The table name comes from the network's metadata. Missing metadata or a missing table name
    // is reported as an error instead of a null result.
    NetworkMetadata metadata = NetworkManager.readNetworkMetadata(conn, networkName);
    if (metadata != null && metadata.getPartitionTableName() != null)
      partitionTab = metadata.getPartitionTableName();
    else
      throw new NetworkDataException("Network Metadata/Partition Table Info. Error...");

    return readNetworkPartition( conn, networkName, partitionTab, partitionID);
  }

  /************************************************
   * Returns a partition of a network from
   * blob storage table.
   *************************************************/
  static Network readNetworkPartition(Connection conn,
                                      String    networkName,
                                      String     partitionTab,
                                      int        partitionID)
  throws SQLException, NetworkDataException
  {
    // The caller upper-cases the name before binding, which matches how writePartitionBlob stores
    // it.
    String    selectSQL =
          "Select partition"+
          " from "+partitionTab+
          " Where network = ?"+
          " and partition_id = ?";
  
    PreparedStatement st = null;
    ResultSet rs = null;
    BLOB blob = null;
    Network network = null;
    ObjectInputStream ois = null; 
    HashMap nodeMap;
    HashMap linkMap, pathMap;    
    NetworkMetadata metadata  = null;
  
    try 
    {
      if (!NetworkUtility.tableExists(conn, partitionTab))
      {
        throw new NetworkDataException("Partition table: "+partitionTab+
                                       " does not exist!");
      }
      conn.setAutoCommit(false);
  
      Node[] nodeArray;
      Link[] linkArray;

      st =conn.prepareStatement(selectSQL);
      st.setString(1, networkName.toUpperCase());
      st.setInt(2, partitionID);
      rs=st.executeQuery();
      // If no row matches, network stays null and null is returned. This is also the result for a
      // single-node partition, which writePartitionBlob never stores.
      if (rs.next())
      {
        NDMTimer timer = new NDMTimer();
        ois=null;
        blob = (BLOB)rs.getBlob(1);
        // The buffer is sized to the whole blob so that the stream can be read in one pass. The
        // length is cast to int, so this relies on a blob of at most Integer.MAX_VALUE bytes.
        int blobSize=(int)blob.getLength();
        ois =new ObjectInputStream(new BufferedInputStream(blob.getBinaryStream(), blobSize));
    
        // These three reads mirror the three writeObject calls in writePartitionBlob. The path map
        // starts out empty because paths are never stored in the blob.
        metadata = (NetworkMetadata)ois.readObject();
        nodeArray = (Node[])(ois.readObject());
        linkArray = (Link[])(ois.readObject());
        nodeMap = nodeArrayToMap(nodeArray);
        // Nodes are mapped first because linkArrayToMap looks up each link's end nodes in that
        // node map.
        linkMap = linkArrayToMap(linkArray, nodeMap);
        pathMap = new HashMap();
        // The blob holds only raw arrays, so in/out links, path, hierarchy and external-network
        // information are derived again after construction.
        if (metadata != null)
        {
        network = new NetworkImpl(metadata,
                                  nodeMap,
                                  linkMap, 
                                  pathMap);
        ((NetworkImpl)network).findInOutLinks();
        ((NetworkImpl)network).findPathInfo(); 
        ((NetworkImpl)network).findPathLinkInfo();
        ((NetworkImpl)network).findHierarchyInfo();
        ((NetworkImpl)network).findExternalNetworkInfo();
        }
        ((NetworkImpl)network).setPartitionID(partitionID); 
      }
      // Auto-commit is left true on return whatever the mode was on entry.
      conn.setAutoCommit(true);
    }
    catch(SQLException ex)
    {
      throw ex;
    }
    catch(NetworkDataException ex)
    {
      throw ex;
    }
    catch (ClassNotFoundException ex)
    {
      // A class missing on the reading side, or a corrupt stream, is reported as a
      // NetworkDataException with the underlying message.
      throw new NetworkDataException(ex.getMessage());
    }
    catch(IOException ex)
    {
      throw new NetworkDataException(ex.getMessage());
    }
    finally 
    {
      try 
      {
        // Closing the blob locator comes last, after the stream that was reading from it.
        if (rs != null)
          rs.close();
        if (st != null)
          st.close();
        if (ois != null)
          ois.close();
        if (blob != null)
          blob.close();
      }
      catch(Exception ignore){}
    }
    return network;
  }  

  /*****************************************************
   * Create network partition table.
   ****************************************************/
  static void createNetworkPartitionTable(Connection conn, 
                                                  String partitionTable)
  throws SQLException
  {
    // Table creation is delegated to NetworkFactory.createPartitionTable with the same arguments.
    NetworkFactory.createPartitionTable(conn, partitionTable);
  }

  /***************************************************
   * Returns a hashmap containing set of nodes.
   * hashmap is based on Hierarchy level
   ********************************************************/
  private static HashMap nodeSetToMap(Set nodeSet)
  {
    // Builds a map from hierarchy level to a map from node ID to node. For example, node 10 at
    // level 1 and node 11 at level 2 give {1:{10:n10}, 2:{11:n11}}. A second node with the same ID
    // and level replaces the first, and null entries are skipped.
    HashMap map = new HashMap();
    Iterator iters = nodeSet.iterator();
    while(iters.hasNext())
    {
      Node node = (Node)iters.next();
      if (node != null)
      {
        int hierLevel = node.getHierarchyLevel();
        Integer hierLevelObj = new Integer(hierLevel); 
        HashMap hierLevelNodes = (HashMap)map.get(hierLevelObj);
  
        if (hierLevelNodes == null)
          hierLevelNodes = new HashMap();
        hierLevelNodes.put(new Integer(node.getID()), node);
        map.put(new Integer(hierLevel), hierLevelNodes);
      } 
    } 
    return map;
  }

  /***************************************************
   * Returns a hashmap containing set of links grouped 
   * based on its hierarchy level
   ********************************************************/
  private static HashMap linkSetToMap(Set linkSet)
  {
    // Uses the same level-to-ID layout as nodeSetToMap, but reads the level through LinkImpl, so
    // every link here must be a LinkImpl.
    HashMap map = new HashMap();
    Iterator iters = linkSet.iterator();
    while(iters.hasNext())
    {
      Link link = (Link)iters.next();
      if(link != null)
      {
        int hierLevel = ((LinkImpl)link).getHierarchyLevel();
        Integer hierLevelObj = new Integer(hierLevel); 

        HashMap hierLevelLinks = (HashMap)map.get(hierLevelObj);
  
        if (hierLevelLinks == null)
          hierLevelLinks = new HashMap();
        hierLevelLinks.put(new Integer(link.getID()), link);
        map.put(new Integer(hierLevel), hierLevelLinks);
      }
    }
    return map;
  }
  /***************************************************
   * Returns a hashmap containing set of paths.
   ********************************************************/
  private static HashMap pathSetToMap(Set pathSet)
  {
    // Paths have no level grouping. The map is simply ID to path, and a later path with the same
    // ID replaces an earlier one.
    HashMap map = new HashMap();
    Iterator iters = pathSet.iterator();
    while(iters.hasNext())
    {
      Path path = (Path)iters.next();
      if(path != null)
      {
        map.put(new Integer(path.getID()), path);
      }
    }
    return map;
  }

  // converts array of nodes into a hashmap grouped 
  // by hierarchy level
  private static HashMap nodeArrayToMap(Node[] nodeArray)
  {
    // A null array gives an empty map, not null. Null elements are skipped. The result has the
    // same level-to-ID layout as nodeSetToMap.
    HashMap map = new HashMap();

    if (nodeArray == null)
    {
      return map;
    }

    Node network_node;
    HashMap nodesAtHL;
    Integer HLobject;
    int hierLevel;

    for (int i = 0; i < nodeArray.length; i++)
    {
      network_node = nodeArray[i];
      if (network_node != null)
      {
      hierLevel = network_node.getHierarchyLevel();
      HLobject = new Integer(hierLevel);

      nodesAtHL = (HashMap)map.get(HLobject);

      if (nodesAtHL == null)
      {
        nodesAtHL = new HashMap();
      }
      nodesAtHL.put(new Integer(network_node.getID()), network_node);
      map.put(new Integer(hierLevel), nodesAtHL);
      }
    }
    return map;
  }

  // convert array of links into map with respect to hierarchy level
  private static HashMap linkArrayToMap(Link[] linkArray, HashMap nodemap)
  {
    HashMap map = new HashMap();

    if (linkArray == null)
    {
      return map;
    }

    Link network_link=null;
    HashMap linksAtHL = null;    
    int hierLevel;
    Integer HLobject = null;    

    for (int i = 0; i < linkArray.length; i++)
    {
      network_link=linkArray[i]; 
      // Each link's start and end node is set to the node with the stored ID in nodemap, or to
      // null when that ID is not there. The links then refer to the node objects held in the
      // returned network's maps.
      if (network_link != null)
      {
      // resolve start and end nodes from the node map
      network_link.setStartNode(findNetworkNode(nodemap, ((LinkImpl)network_link).getStartNodeID())); 
      network_link.setEndNode(findNetworkNode(nodemap, ((LinkImpl)network_link).getEndNodeID()));

      hierLevel = ((LinkImpl)network_link).getHierarchyLevel();
      HLobject = new Integer(hierLevel); 

      linksAtHL = (HashMap)map.get(HLobject);
      if (linksAtHL == null)
      {
        linksAtHL = new HashMap();
      }
      linksAtHL.put(new Integer(network_link.getID()),network_link); 
      map.put(new Integer(hierLevel), linksAtHL); 
      }
    }
    return map;
  }

  // Generic Method to find node in node map
  private static Node findNetworkNode(HashMap nodemap, int nodeID)
  {
    // Levels are probed as the integers 1 up to the number of level entries. For example, a map
    // with levels 1 and 2 has size 2, so Integer(1) and Integer(2) are checked in turn and the
    // first level holding the ID wins. A key outside 1..size is never examined.
    if (nodemap == null)
    {
      return null;
    }

    int totalHL = nodemap.size();
    HashMap nodesAtHL = null;    

    for (int i= 1; i <= totalHL; i++)
    {
      nodesAtHL = (HashMap)nodemap.get(new Integer(i));
      if (nodesAtHL != null)
      {
        if (nodesAtHL.containsKey(new Integer(nodeID)))
        {
          return (Node)nodesAtHL.get(new Integer(nodeID));
        }
      }
    }

    return null;
  }

  // finds network link from link map by linkID
  private static Link findNetwokLink(HashMap linkmap, int linkID)
  {
    // Looks up links by ID with the same level probing as findNetworkNode, returning null when no
    // probed level holds the ID.
    if (linkmap == null)
    {
      return null;
    }

    int totalHL = linkmap.size();
    HashMap linksAtHL; 

    for (int i= 1; i <= totalHL; i++)
    {
      linksAtHL = (HashMap)linkmap.get(new Integer(i));
      if(linksAtHL != null)
      {
        if(linksAtHL.containsKey(new Integer(linkID)))
        {
          return (Link)linksAtHL.get(new Integer(linkID));
        }
      }
    }
    return null;
  }


  /**
   * Returns the partition count stored in the network's metadata.
   */
  static int getNoOfPartitions(Connection conn, String networkName)
  throws NetworkDataException, SQLException
  {
    NetworkMetadata metadata = NetworkManager.readNetworkMetadata(conn, networkName);
    return metadata.getNoOfPartitions();
  }

  /**
   * Collects the distinct partition IDs of the network's nodes. With more than one ID, -1 for the
   * partition network and 0 for the whole network are added. For example, {1, 2} becomes four IDs,
   * while {3} stays as one. A null network, or one with no nodes, gives null.
   */
  private static int[] getPartitionIDArray(Network network)
  {
    int[] parIDArray = null;
    Set idSet  = new HashSet();

    if (network == null)
    {
      return parIDArray;
    }

    Iterator nodeIter = network.getNodes();
    Node node;
    while(nodeIter.hasNext())
    {
      node=(Node)nodeIter.next();
      idSet.add(new Integer(node.getPartitionID()));
    }

    if (idSet.size() > 0)
    { 

      // with several partitions also add the complete network (-1) and partition 0
      if (idSet.size() > 1)
      {
        idSet.add(new Integer(-1));
        idSet.add(new Integer(0));
      }

      parIDArray = new int[idSet.size()];

      int i = 0;
      Iterator iters = idSet.iterator();
      while(iters.hasNext()) 
      {
        parIDArray[i++] = ((Integer)iters.next()).intValue();
      }
    }

    return parIDArray;
  }

  static int[] getPartitionIDArray(Connection conn, String networkName)
  throws SQLException, NetworkDataException
  {
    int[] parIDArray = null;
    Statement st=null;
    ResultSet rs=null;
    Vector parVector  = new Vector();
    // Unlike getNoOfPartitions, a null metadata result is reported here as a NetworkDataException.
    NetworkMetadata metadata = NetworkManager.readNetworkMetadata(conn, networkName);

    if (metadata == null)
      throw new NetworkDataException("Network Metadata Error!");

    String nodeTbl = metadata.getNodeGeomMetadata().getTableName();
    String nodePar = metadata.getNodePartitionColumn();
    if (nodePar == null)
      throw new NetworkDataException("Node partition column is missing..."); 

    // GROUP BY returns each distinct value of the node partition column once, in no guaranteed
    // order. The table and column names come from metadata and are placed directly into the SQL
    // text.
    String sqlStmt = "SELECT "+nodePar+" FROM "+nodeTbl+
                           " GROUP BY "+nodePar; 
    st = conn.createStatement();
    try
    {
      rs = st.executeQuery(sqlStmt);
      while(rs.next()) 
      {
         // getInt returns 0 for an SQL NULL, so nodes with no partition value show up as partition
         // 0.
         int pID = rs.getInt(1);
         parVector.add(new Integer(pID)); 
      }
      rs.close();
    }
    finally
    {
      st.close();
    }

    // An empty node table gives null rather than an empty array.
    if (parVector.size() > 0)
    { 
      parIDArray = new int[parVector.size()];
      for (int j = 0; j < parVector.size(); j++)
      {
        parIDArray[j] = ((Integer)parVector.elementAt(j)).intValue();  
      }
    }
    return parIDArray;
  }

  static int getNodePartitionID(Connection conn, String networkName, int nodeID)
  throws SQLException, NetworkDataException
  {
    Statement st=null;
    ResultSet rs=null;
    try
    {
      NetworkMetadata metadata = NetworkManager.readNetworkMetadata(conn, networkName);
  
      if (metadata == null)
        throw new NetworkDataException("Network Metadata Error!");
  
      String nodeTbl = metadata.getNodeGeomMetadata().getTableName();
      String nodePar = metadata.getNodePartitionColumn();
      if (nodePar == null)
        throw new NetworkDataException("Node partition column is missing..."); 
  
      // The node ID is an int, so it is placed directly into the SQL text. The NODE_ID column name
      // is fixed, while the table and partition column come from metadata.
      String sqlStmt = "SELECT "+nodePar+" FROM "+nodeTbl+
                       " WHERE NODE_ID =  "+nodeID; 
      st = conn.createStatement();
      rs = st.executeQuery(sqlStmt);
      // Only the first matching row is used. No matching row raises a NetworkDataException that
      // names the partition column, the node and the network.
      if(rs.next()) 
      {
         return rs.getInt(1);
      }
      else
      {
        throw new NetworkDataException("Partition ID: "+nodePar+
                                       " not found for nodeID:"+nodeID+
                                       " in Network:"+networkName);
      }
    }
    catch(SQLException e)
    {
      throw e;
    }
    catch(NetworkDataException e)
    {
      throw e;
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
        if (st != null)
          st.close();
      }
      catch(Exception e)
      {
      }
    }
  }
}
