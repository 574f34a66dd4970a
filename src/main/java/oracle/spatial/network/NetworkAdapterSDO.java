/*
 * Loads a spatial network from a database connection into an in-memory NetworkImpl. It can load
 * the whole network, a part limited by link, node and path filter specs, a part limited to a
 * bounding MBR, or one partition chosen by partition ID, node partition column or link partition
 * column. Every full loader follows the same sequence: read the network metadata, validate the
 * schema through NetworkManager, read nodes, then links, then paths, and finally build the
 * NetworkImpl and derive its link, path, hierarchy and external-network information. Auto-commit
 * is switched off during the reads and switched back on in a finally block. The two partition
 * readers also remember the connection and settings of the last call that supplied a connection,
 * so a later partition call with a null connection reuses them.
 */
package oracle.spatial.network;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * The shorter readNetwork overloads all fill in defaults (no MBR, not for update, no user-data
 * reader) and forward to one of the few full loaders below.
 */
class NetworkAdapterSDO implements NetworkAdapter {

  /**
   * Descriptive name and version strings, set only in the constructor and returned by getName
   * and getVersion.
   */
  private               String p_name, p_version;

  // connection settings remembered by the partition readers, so that later calls
  // with a null connection can reuse them
  private               Connection  p_conn = null;
  private               boolean     p_readForUpdate = false;
  private               UserDataIO  p_ioFunction = null;
  private               String      p_networkName = null;

  public NetworkAdapterSDO() {
    p_name = "Oracle Spatial";
    p_version = "10.2.0.0.0";
  } // end of constructor

  /**
   * Reads the whole network read-only with no user-data reader; the null argument can only match
   * the MBR overload, so this reaches the MBR loader with a null MBR.
   */
  public Network readNetwork(Connection conn, String networkName) throws SQLException, NetworkDataException {
    return readNetwork(conn, networkName, null, false, null);
  } // end of readNetwork

  public Network readNetwork(Connection conn, String networkName, boolean forUpdate) throws SQLException, NetworkDataException {
    return readNetwork(conn, networkName, null, forUpdate, null);
  } // end of readNetwork

  public Network readNetwork(Connection conn, String networkName, MBR nodeMBR, boolean forUpdate) throws SQLException, NetworkDataException {
    return readNetwork(conn, networkName, nodeMBR, forUpdate, null);
  } // end of readNetwork

  public Network readNetwork(Connection conn, String networkName, boolean forUpdate, UserDataIO userDataIO) throws SQLException, NetworkDataException {
    return readNetwork(conn, networkName, null, forUpdate, userDataIO);
  } // end of readNetwork

  /**
   * The parameter named p_conn shadows the field of that name, so this overload leaves the
   * remembered connection untouched; it forwards with filterByFetch set to true.
   */
  public Network readNetwork(Connection p_conn, String networkName, boolean readForUpdate, UserDataIO ioFunction, String linkFilterSpec, String nodeFilterSpec, String pathFilterSpec) throws SQLException, NetworkDataException {
    return readNetwork(p_conn, networkName, readForUpdate, ioFunction, linkFilterSpec, nodeFilterSpec, pathFilterSpec, true);
  } // end of readNetwork

  /**
   * Filtered loader: blank link and node specs become null, and each SQL filter string the specs
   * imply is built once as a check. The same specs, not the built strings, are then handed to
   * readNodeMap and readLinkMap, and pathFilterSpec goes to readPathMap as given. Returns null
   * rather than throwing when conn or networkName is null.
   */
  public Network readNetwork(Connection conn, String networkName, boolean forUpdate, UserDataIO userDataIO, String linkFilterSpec, String nodeFilterSpec, String pathFilterSpec, boolean filterByFetch) throws SQLException, NetworkDataException {
    NetworkMetadata networkMetadata;
    HashMap nodeMap, linkMap, pathMap;
    NetworkImpl networkImpl;

    if (conn == null || networkName == null)
      return null;

    Statement stmt = null;
    new NDMTimer();

    try {
      // Auto-commit stays off for the whole read and is restored in the finally block; under JDBC,
      // switching it back on commits whatever transaction the reads opened.
      conn.setAutoCommit(false);
      stmt = conn.createStatement();

      networkMetadata = readNetworkMetadata(conn, networkName);

      // validateNetworkSchema reports success as the string TRUE in any letter case; any other
      // text is thrown as the exception message.
      String message = NetworkManager.validateNetworkSchema(conn, networkName);
      if (!message.equalsIgnoreCase("TRUE"))
        throw new NetworkDataException(message);

      // blank filter specs count as no filter
      if (linkFilterSpec != null) {
        linkFilterSpec = linkFilterSpec.trim();
        if (linkFilterSpec.length() == 0)
          linkFilterSpec = null;
      }
      if (nodeFilterSpec != null) {
        nodeFilterSpec = nodeFilterSpec.trim();
        if (nodeFilterSpec.length() == 0)
          nodeFilterSpec = null;
      }

      // check that every filter string can be built before reading
      String sqlNodeFilterString = getSQLNodeFilterString(networkMetadata, linkFilterSpec, nodeFilterSpec, forUpdate, filterByFetch);
      if (sqlNodeFilterString == null)
        throw new NetworkDataException("SQL Node Filter: " + sqlNodeFilterString);

      // Geometry filter strings are checked only when the metadata reports LRS or topology
      // geometry.
      if (networkMetadata.isLRSGeometry() || networkMetadata.isTopoGeometry()) {
        String sqlNodeGeomFilterString = getSQLNodeGeomFilterString(networkMetadata, linkFilterSpec, nodeFilterSpec);
        if (sqlNodeGeomFilterString == null)
          throw new NetworkDataException("SQL Node Filter: " + sqlNodeGeomFilterString);
      }

      // A node cost filter is checked only when isFunctionName accepts the node cost column; the
      // link cost check below follows the same rule for the link cost column.
      if (isFunctionName(networkMetadata.getNodeCostColumn())) {
        String sqlNodeCostFilterString = getSQLNodeCostFilterString(networkMetadata, linkFilterSpec, nodeFilterSpec, filterByFetch);
        if (sqlNodeCostFilterString == null)
          throw new NetworkDataException(sqlNodeCostFilterString);
      }

      String sqlLinkFilterString = getSQLLinkFilterString(networkMetadata, linkFilterSpec, nodeFilterSpec, forUpdate, filterByFetch);
      if (sqlLinkFilterString == null)
        throw new NetworkDataException("SQL Link Filter: " + sqlLinkFilterString);

      if (networkMetadata.isLRSGeometry() || networkMetadata.isTopoGeometry()) {
        String sqlLinkGeomFilterString = getSQLLinkGeomFilterString(networkMetadata, linkFilterSpec, nodeFilterSpec, filterByFetch);
        if (sqlLinkGeomFilterString == null)
          throw new NetworkDataException("SQL Link Filter: " + sqlLinkGeomFilterString);
      }

      if (isFunctionName(networkMetadata.getLinkCostColumn())) {
        String sqlLinkCostFilterString = getSQLLinkCostFilterString(networkMetadata, linkFilterSpec, nodeFilterSpec, filterByFetch);
        if (sqlLinkCostFilterString == null)
          throw new NetworkDataException("SQL Link Filter: " + sqlLinkCostFilterString);
      }

      // Nodes are read first because readLinkMap takes the node map, and readPathMap takes both
      // maps; a null node or link map aborts the load with an exception.
      nodeMap = readNodeMap(conn, networkMetadata, forUpdate, linkFilterSpec, nodeFilterSpec, filterByFetch);
      if (nodeMap == null)
        throw new NetworkDataException("Empty Node Information...");

      linkMap = readLinkMap(conn, networkMetadata, nodeMap, forUpdate, linkFilterSpec, nodeFilterSpec, filterByFetch);
      if (linkMap == null)
        throw new NetworkDataException("Empty Link Information...");

      pathMap = readPathMap(conn, networkMetadata, nodeMap, linkMap, forUpdate, pathFilterSpec);

    } catch(SQLException sqlException) {
      throw sqlException;
    } catch(NetworkDataException networkException) {
      throw networkException;
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        conn.setAutoCommit(true);
      } catch(SQLException sqlException) {
        throw sqlException;
      }
    }

    // The network is assembled only after the connection is restored; findInOutLinks runs first on
    // the freshly built maps, followed by path, path-link, hierarchy and external-network
    // derivation.
    networkImpl = new NetworkImpl(networkMetadata, nodeMap, linkMap, pathMap);
    networkImpl.findInOutLinks();

    networkImpl.findPathInfo();
    networkImpl.findPathLinkInfo();
    networkImpl.findHierarchyInfo();
    networkImpl.findExternalNetworkInfo();

    // The user-data reader runs last, on the same connection, so it receives the network after all
    // derivation steps; it is skipped when null.
    if (userDataIO != null)
      userDataIO.readUserData(conn, networkImpl);

    // Marks the result as loaded from the database; it is read-only unless forUpdate was
    // requested, e.g. forUpdate false gives setReadOnly(true).
    networkImpl.setPersistentFlag(true);
    networkImpl.setReadOnly(!forUpdate);

    return networkImpl;
  } // end of readNetwork

  /**
   * MBR loader: it follows the same sequence as the filtered loader, but passes the MBR to the
   * node and link readers instead of filter specs, and the path reader gets only the maps. Its
   * p_conn parameter also shadows the field, so nothing is remembered.
   */
  public Network readNetwork(Connection p_conn, String networkName, MBR mbr, boolean forUpdate, UserDataIO ioFunction) throws SQLException, NetworkDataException {
    NetworkMetadata networkMetadata;
    HashMap nodeMap, linkMap, pathMap;
    NetworkImpl networkImpl;

    if (p_conn == null || networkName == null)
      return null;

    Statement stmt = null;
    new NDMTimer();

    try {
      p_conn.setAutoCommit(false);
      stmt = p_conn.createStatement();

      networkMetadata = readNetworkMetadata(p_conn, networkName);

      String message = NetworkManager.validateNetworkSchema(p_conn, networkName);
      if (!message.equalsIgnoreCase("TRUE"))
        throw new NetworkDataException(message);

      nodeMap = readNodeMap(p_conn, networkMetadata, mbr, forUpdate);
      if (nodeMap == null)
        throw new NetworkDataException("Empty Node Information...");

      linkMap = readLinkMap(p_conn, networkMetadata, nodeMap, mbr, forUpdate);
      if (linkMap == null)
        throw new NetworkDataException("Empty Link Information...");

      pathMap = readPathMap(p_conn, networkMetadata, nodeMap, linkMap, forUpdate);

    } catch(SQLException sqlException) {
      throw sqlException;
    } catch(NetworkDataException networkException) {
      throw networkException;
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        p_conn.setAutoCommit(true);
      } catch(SQLException sqlException) {
        throw sqlException;
      }
    }

    networkImpl = new NetworkImpl(networkMetadata, nodeMap, linkMap, pathMap);
    networkImpl.findInOutLinks();

    networkImpl.findPathInfo();
    networkImpl.findPathLinkInfo();
    networkImpl.findHierarchyInfo();
    networkImpl.findExternalNetworkInfo();

    if (ioFunction != null)
      ioFunction.readUserData(p_conn, networkImpl);

    networkImpl.setPersistentFlag(true);
    networkImpl.setReadOnly(!forUpdate);

    return networkImpl;
  } // end of readNetwork

  /**
   * This int overload is separate from the by-node and by-link partition readers: it makes no zero
   * check and leaves the remembered fields alone.
   */
  public Network readNetwork(Connection p_conn, String networkName, int partitionID, boolean forUpdate) throws SQLException, NetworkDataException {
    return readNetwork(p_conn, networkName, partitionID, forUpdate, null);
  } // end readNetwork

  /**
   * Partition-ID loader: partitionID goes straight to readNodeMap and readLinkMap, while
   * readPathMap gets only the maps. Unlike the by-partition readers, it does not record the
   * partition ID on the result.
   */
  public Network readNetwork(Connection conn, String networkName, int partitionID, boolean forUpdate, UserDataIO userDataIO) throws SQLException, NetworkDataException {
    Statement stmt = null;
    NetworkMetadata networkMetadata;
    HashMap nodeMap, linkMap, pathMap;
    NetworkImpl networkImpl;

    new NDMTimer();

    if (conn == null || networkName == null)
      return null;

    try {
      conn.setAutoCommit(false);
      stmt = conn.createStatement();

      networkMetadata = readNetworkMetadata(conn, networkName);

      String message = NetworkManager.validateNetworkSchema(conn, networkName);
      if (!message.equalsIgnoreCase("TRUE"))
        throw new NetworkDataException(message);

      nodeMap = readNodeMap(conn, networkMetadata, partitionID, forUpdate);
      if (nodeMap == null)
        throw new NetworkDataException("Empty Node Information...");

      linkMap = readLinkMap(conn, networkMetadata, nodeMap, partitionID, forUpdate);
      if (linkMap == null)
        throw new NetworkDataException("Empty Link Information...");

      pathMap = readPathMap(conn, networkMetadata, nodeMap, linkMap, forUpdate);

    } catch(SQLException sqlException) {
      throw sqlException;
    } catch(NetworkDataException networkException) {
      throw networkException;
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        conn.setAutoCommit(true);
      } catch(SQLException sqlException) {
        throw sqlException;
      }
    }

    networkImpl = new NetworkImpl(networkMetadata, nodeMap, linkMap, pathMap);
    networkImpl.findInOutLinks();
    
    networkImpl.findPathInfo();
    networkImpl.findPathLinkInfo();
    networkImpl.findHierarchyInfo();
    networkImpl.findExternalNetworkInfo();
    
    if (userDataIO != null)
      userDataIO.readUserData(conn, networkImpl);

    networkImpl.setPersistentFlag(true);
    networkImpl.setReadOnly(!forUpdate);

    return networkImpl;
  } // end readNetwork

  /**
   * A null partition column makes the full reader take the column from the metadata or fall back
   * to PARTITION_ID.
   */
  public Network readNetworkByNodePartition(Connection conn, String networkName, int partitionID, boolean forUpdate, UserDataIO userDataIO) throws SQLException, NetworkDataException {
    return readNetworkByNodePartition(conn, networkName, null, partitionID, forUpdate, userDataIO);
  } // end readNetworkByNodePartition

  /**
   * Reads the nodes whose chosen partition column holds p_partitionID, then the links and paths
   * through the by-node-partition readers, and tags the result with that partition ID.
   */
  public Network readNetworkByNodePartition(Connection p_conn, String p_networkName, String p_partitionColumn, int p_partitionID, boolean p_readForUpdate, UserDataIO p_ioFunction) throws SQLException, NetworkDataException {
    NetworkMetadata networkMetadata;
    HashMap nodeMap, linkMap, pathMap;
    NetworkImpl networkImpl;
    String partitionColumn;

    // Partition ID 0 means the whole network. This return happens before the null-connection
    // fallback, so the remembered fields are neither used nor updated, and a null connection here
    // reaches the MBR loader, which returns null.
    if (p_partitionID == 0) { // reading by nodePartition w/ default partitionID value.
      return readNetwork(p_conn, p_networkName, p_readForUpdate, p_ioFunction);
    }

    // With no connection passed and none remembered there is nothing to read from, so null is
    // returned.
    if (p_conn == null && this.p_conn == null)
      return null;

    // A null connection reuses the connection, update flag, user-data reader and network name of
    // the last partition call that supplied a connection, and the passed values for those are
    // ignored; the partition column and ID still come from this call. A non-null connection
    // replaces all four remembered values. Example: a call with connection c and network N, then a
    // call with null and network M, reads N through c.
    if (p_conn == null) {
      p_conn = this.p_conn;
      p_readForUpdate = this.p_readForUpdate;
      p_ioFunction = this.p_ioFunction;
      p_networkName = this.p_networkName;
    } else {
      this.p_conn = p_conn;
      this.p_readForUpdate = p_readForUpdate;
      this.p_ioFunction = p_ioFunction;
      this.p_networkName = p_networkName;
    }

    new NDMTimer();
    Statement stmt = null;
    try {
      p_conn.setAutoCommit(false);
      stmt = p_conn.createStatement();

      networkMetadata = readNetworkMetadata(p_conn, p_networkName);

      String message = NetworkManager.validateNetworkSchema(p_conn, p_networkName);
      if (!message.equalsIgnoreCase("TRUE"))
        throw new NetworkDataException(message);

      String nodePartitionColumn = networkMetadata.getNodePartitionColumn();

      // An explicit p_partitionColumn wins, otherwise the metadata's node partition column,
      // otherwise PARTITION_ID; e.g. a null argument and a null metadata column give PARTITION_ID.
      if (p_partitionColumn == null) {
        if (nodePartitionColumn == null)
          partitionColumn = "PARTITION_ID";
        else
          partitionColumn = nodePartitionColumn;
      }
      else
        partitionColumn = p_partitionColumn;

      nodeMap = readNodeMapByNodePartition(p_conn, networkMetadata, partitionColumn, p_partitionID, p_readForUpdate);
      if (nodeMap == null)
        throw new NetworkDataException("Empty Node Information...");

      linkMap = readLinkMapByNodePartition(p_conn, networkMetadata, nodeMap, partitionColumn, p_partitionID, p_readForUpdate);
      if (linkMap == null)
        throw new NetworkDataException("Empty Link Information...");

      pathMap = readPathMapByNodePartition(p_conn, networkMetadata, nodeMap, linkMap, partitionColumn, p_partitionID, p_readForUpdate);

    } catch(SQLException sqlException) {
      throw sqlException;
    } catch(NetworkDataException networkException) {
      throw networkException;
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        p_conn.setAutoCommit(true);
      } catch(SQLException sqlException) {
        throw sqlException;
      }
    }

    networkImpl = new NetworkImpl(networkMetadata, nodeMap, linkMap, pathMap);
    networkImpl.findInOutLinks();

    networkImpl.findPathInfo();
    networkImpl.findPathLinkInfo();
    networkImpl.findHierarchyInfo();
    networkImpl.findExternalNetworkInfo();
    if (p_ioFunction != null)
      p_ioFunction.readUserData(p_conn, networkImpl);

    networkImpl.setPersistentFlag(true);
    // Only the two partition readers record the partition ID on the network they return.
    networkImpl.setPartitionID(p_partitionID);
    networkImpl.setReadOnly(!p_readForUpdate);

    return networkImpl;
  } // end readNetworkByNodePartition

  /**
   * A null partition column makes the full reader take the column from the metadata's link
   * partition column or fall back to PARTITION_ID.
   */
  public Network readNetworkByLinkPartition(Connection conn, String networkName, int partitionID, boolean forUpdate, UserDataIO userDataIO) throws SQLException, NetworkDataException {
    return readNetworkByLinkPartition(conn, networkName, null, partitionID, forUpdate, userDataIO);
  } // end readNetworkByLinkPartition

  /**
   * Mirrors the node-partition reader but selects by link partition. It shares the same remembered
   * fields, so a connection supplied to either reader is the one a later null-connection call to
   * the other reuses.
   */
  public Network readNetworkByLinkPartition(Connection p_conn, String p_networkName, String p_partitionColumn, int p_partitionID, boolean p_readForUpdate, UserDataIO p_ioFunction) throws SQLException, NetworkDataException {
    NetworkMetadata networkMetadata;
    HashMap nodeMap, linkMap, pathMap;
    NetworkImpl networkImpl;
    String partitionColumn;

    // As in the node-partition reader, ID 0 loads the whole network and bypasses the remembered
    // fields.
    if (p_partitionID == 0) { // reading by linkPartition w/ default partitionID value.
      return readNetwork(p_conn, p_networkName, p_readForUpdate, p_ioFunction);
    }

    if (p_conn == null && this.p_conn == null)
      return null;

    // Same remembered-state rule as the node-partition reader: null reuses all four stored values,
    // and non-null overwrites them.
    if (p_conn == null) {
      p_conn = this.p_conn;
      p_readForUpdate = this.p_readForUpdate;
      p_ioFunction = this.p_ioFunction;
      p_networkName = this.p_networkName;
    } else {
      this.p_conn = p_conn;
      this.p_readForUpdate = p_readForUpdate;
      this.p_ioFunction = p_ioFunction;
      this.p_networkName = p_networkName;
    }

    new NDMTimer();
    Statement stmt = null;
    try {
      p_conn.setAutoCommit(false);
      stmt = p_conn.createStatement();

      networkMetadata = readNetworkMetadata(p_conn, p_networkName);

      String message = NetworkManager.validateNetworkSchema(p_conn, p_networkName);
      if (!message.equalsIgnoreCase("TRUE"))
        throw new NetworkDataException(message);

      // Same column rule as the node reader, but it consults the metadata's link partition column;
      // e.g. p_partitionColumn null with a link partition column set uses that column.
      String linkPartitionColumn = networkMetadata.getLinkPartitionColumn();
      if (p_partitionColumn == null) {
        if (linkPartitionColumn == null)
          partitionColumn = "PARTITION_ID";
        else
          partitionColumn = linkPartitionColumn;
      }
      else
        partitionColumn = p_partitionColumn;

      nodeMap = readNodeMapByLinkPartition(p_conn, networkMetadata, partitionColumn, p_partitionID, p_readForUpdate);
      if (nodeMap == null)
        throw new NetworkDataException("Empty Node Information...");

      linkMap = readLinkMapByLinkPartition(p_conn, networkMetadata, nodeMap, partitionColumn, p_partitionID, p_readForUpdate);
      if (linkMap == null)
        throw new NetworkDataException("Empty Link Information...");

      // Paths are read with the same partition column and ID, after the node and link maps they
      // are resolved against.
      pathMap = readPathMapByLinkPartition(p_conn, networkMetadata, nodeMap, linkMap, partitionColumn, p_partitionID, p_readForUpdate);

    } catch(SQLException sqlException) {
      throw sqlException;
    } catch(NetworkDataException networkException) {
      throw networkException;
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        p_conn.setAutoCommit(true);
      } catch(SQLException sqlException) {
        throw sqlException;
      }
    }

    networkImpl = new NetworkImpl(networkMetadata, nodeMap, linkMap, pathMap);
    networkImpl.findInOutLinks();

    networkImpl.findPathInfo();
    networkImpl.findPathLinkInfo();
    networkImpl.findHierarchyInfo();
    networkImpl.findExternalNetworkInfo();

    if (p_ioFunction != null)
      p_ioFunction.readUserData(p_conn, networkImpl);

    networkImpl.setPersistentFlag(true);
    networkImpl.setPartitionID(p_partitionID);
    networkImpl.setReadOnly(!p_readForUpdate);

    return networkImpl;
  } // end readNetworkByLinkPartition
   private HashMap readNodeMap(Connection conn,
                               NetworkMetadata metadata,
                               boolean activeOnly, String nodeTableFilter, String subsetName, boolean fetchAll) throws SQLException, NetworkDataException
   {
      HashMap nodeMap = null;

      if( conn == null || metadata == null ) return null;

      String tableName = metadata.getNodeGeomMetadata().getTableName();
      String columnName = metadata.getNodeGeomMetadata().getColumnName();
      String nodeCostColumn = metadata.getNodeCostColumn();
      boolean isFunctionCost = isFunctionName( nodeCostColumn );
      String durationColumnName = metadata.getNodeDurationColumn();
      String partitionColumnName = metadata.getNodePartitionColumn() == null ? "PARTITION_ID" : metadata.getNodePartitionColumn();
      isFunctionName( durationColumnName );

      metadata.getNodeGeomMetadata().getSrid();

      if( tableName == null ) return null;

      if ( ! NetworkUtility.columnExists(conn, tableName, "NODE_ID") )
      {
         System.out.println("Node Column: NODE_ID missing!");
         return null;
      }

      String selectString = getSQLNodeFilterString(metadata, nodeTableFilter, subsetName, activeOnly, fetchAll);

      ResultSet rs      = null;
      ResultSet rs2     = null;
      ResultSet rs3     = null;
      Statement stmt    = null;
      Statement stmt2   = null;

      try
      {
         stmt = conn.createStatement();
         stmt2  = conn.createStatement();

         stmt.setFetchSize(100);
         rs = stmt.executeQuery(selectString);

         nodeMap = new HashMap();

         HashSet columns = NetworkUtility.getColumnNames(rs);

         // check if column exists
         if ( ! columns.contains("NODE_ID") )
         {
            System.out.println("Node Column: NODE_ID missing!");
            return nodeMap;
         }

         if ( metadata.isSpatial() && metadata.isSDOGeometry() )
         {
            if ( columnName == null || ! columns.contains(columnName) )
            {
               System.out.println("Node Geometry Column: " + columnName + " missing!");
               return nodeMap;
            }
         }

         if ( metadata.isSpatial() && metadata.isLRSGeometry() )
         {
            // check if column exists
            if ( ! columns.contains("GEOM_ID") ||
                 ! columns.contains("MEASURE") )
            {
               System.out.println("Node LRS Column: GEOM_ID or MEASURE missing!");
               return nodeMap;
            }
         }
         
         if (metadata.isSpatial() && metadata.isTopoGeometry())
         {
           // check if column exists
            if ( ! columns.contains("TOPO_GEOMETRY") )
            {
               System.out.println("Node Topo Column: TOPO_GEOMETRY missing!");
               return nodeMap;
            }
         }

         if ( metadata.isHierarchical() )
         {
            // check if column exists
            if ( ! columns.contains("HIERARCHY_LEVEL") ||
                 ! columns.contains("PARENT_NODE_ID") )
            {
               System.out.println("Node Hierarchical Column: HIERARCHY_LEVEL or PARENT_NODE_ID missing!");
               return nodeMap;
            }
         }

         if ( ! metadata.isSimple() )
         {
            if ( ! columns.contains("EXT_NETWORK_ID") ||
                 ! columns.contains("EXT_NODE_ID") )
            {
               System.out.println("External Node Column: EXT_NETWORK_ID or EXT_NODE_ID missing!");
               return nodeMap;
            }
         }

         int iNodeId       = 0;
         String sNodeName  = null;
         String sActive    = "Y";
         int nGeomID       = -1;
         double dur        = 0;
         double dMeasure   = 0;
         double dCost      = 0;
         int hierLevel     = 0;
         int partitionID   = 0;
         String sNodeType  = null;
         Integer parent    = null;
         BigDecimal parentNode   = null;
         boolean active    = true;
         int extNetworkID  = -1;
         int extNodeID     = -1;

         Object sGeom  = null;
         JGeometry geom = null;

         boolean hasName = false;
         boolean hasActive = false;
         boolean hasPartitionID = false;
         boolean hasCost = false;
         boolean hasDuration = false;
         boolean hasNodeType = false;

         if (columns.contains("NODE_NAME"))
            hasName = true;

         if ( columns.contains("ACTIVE"))
            hasActive = true;

         if ( columns.contains(partitionColumnName))
            hasPartitionID = true;

         if ( columns.contains("NODE_TYPE"))
            hasNodeType = true;

         if ( columns.contains(nodeCostColumn ))
            hasCost = true;

         if ( columns.contains(durationColumnName ))
            hasDuration = true;

         while(rs.next())
         {
            iNodeId = rs.getInt("NODE_ID");
            sNodeName = null;
            if( hasName ) sNodeName = rs.getString("NODE_NAME");

            sActive = "Y";
            if( hasActive ) sActive  = rs.getString("ACTIVE");
            if( sActive != null )  sActive = sActive.toUpperCase();

            sNodeType = null;
            if( hasNodeType ) sNodeType  = (String) rs.getObject("NODE_TYPE");

            sGeom = null;
            geom = null;

            if ( metadata.isSpatial() )
            {
               if ( metadata.isSDOGeometry() && columnName != null )
               {
                  sGeom = rs.getObject( columnName.toUpperCase() );
               }

               if ( sGeom != null )
                  geom = JGeometry.load((oracle.sql.STRUCT) sGeom);
            }

            active = true;
            if ( sActive != null && sActive.equalsIgnoreCase("N") )
            {
               active = false;
            }

            dCost = 0;
            if ( nodeCostColumn != null &&  hasCost )
            {
              dCost = rs.getDouble(nodeCostColumn.toUpperCase());
            }

            dur = 0;
            if ( durationColumnName != null &&  hasDuration )
            {
               dur = rs.getDouble(durationColumnName.toUpperCase());
            }

            nGeomID = -1;
            dMeasure = 0;
            if(metadata.isLRSGeometry())
            {
               nGeomID = rs.getInt("GEOM_ID");
               dMeasure = rs.getDouble("MEASURE");
            }

            parent = null;
            hierLevel = 1;
            if( metadata.isHierarchical() )
            {
               parentNode = rs.getBigDecimal("PARENT_NODE_ID");
               if( parentNode != null )
                  parent = new Integer(parentNode.intValue());
               hierLevel = rs.getInt("HIERARCHY_LEVEL");
               if( hierLevel == 0 ) hierLevel = 1;
            }
            partitionID = 0;
            if ( hasPartitionID )
            {
               partitionID = rs.getInt(partitionColumnName);
            }

            Node node = new NodeImpl (iNodeId, sNodeName,
                       active, dCost, null,
                       null, geom );

            node.setHierarchyLevel(hierLevel);
            node.setPartitionID( partitionID );

            if( hasNodeType )
            {
               node.setType(sNodeType);
            }
            ((NodeImpl) node).setHierarchyInfo(parent, null);
            node.setDuration(dur);

            if( metadata.isLRSGeometry() )
            {
               node.setGeomID(nGeomID);
               node.setMeasure(dMeasure);
            }

            if ( ! metadata.isSimple() )
            {
               extNetworkID = rs.getInt("EXT_NETWORK_ID");
               extNodeID    = rs.getInt("EXT_NODE_ID");
               node.setExternalNetworkID(extNetworkID);
               node.setExternalNodeID(extNodeID);
            }

            // nodes are grouped by hierarchy level
            HashMap levelMap = (HashMap) nodeMap.get(new Integer(hierLevel));
            if( levelMap == null )
            {
               levelMap = new HashMap();
               nodeMap.put(new Integer(hierLevel), levelMap);
            }

            levelMap.put( new Integer(iNodeId), node);
         }
      }
      catch (SQLException se)
      {
        if( isLockException( se ) ) throw new NetworkDataException("Node Table Locked...");
        // else exception propagated
        throw se;
      }
      finally
      {
         try
         {
            if( rs != null )
               rs.close();
            rs = null;

            if( rs2 != null )
               rs2.close();
            rs2 = null;

            if( rs3 != null )
               rs3.close();
            rs3 = null;

            if( stmt != null )
               stmt.close();
            stmt = null;

            if( stmt2 != null )
               stmt2.close();
            stmt2 = null;
         }
         catch (SQLException se)
         {
         }
      }

      if( metadata.isLRSGeometry() || metadata.isTopoGeometry() )
      {
         try
         {
            stmt  = conn.createStatement();
            rs = null;

            stmt.setFetchSize(100);
            rs = stmt.executeQuery(getSQLNodeGeomFilterString(metadata, nodeTableFilter, subsetName, fetchAll));

            int nodeID = 0;
            Object sGeom  = null;
            JGeometry geom   = null;
            
            Node node = null;

            while(rs.next())
            {
               nodeID = rs.getInt(1);

               sGeom = rs.getObject(2);
               geom  = null;
               if ( sGeom != null )
                 geom = JGeometry.load((oracle.sql.STRUCT) sGeom);

               node = getNodeFromMap( nodeMap, nodeID);
               if( node != null ) node.setGeometry(geom);
            }
         }
         catch (SQLException se)
         {
           if( isLockException( se ) ) throw new NetworkDataException("Node Table Locked...");
           // else exception propagated
           throw se;
         }
         finally
         {
            try
            {
               if( rs != null )
                  rs.close();
               rs = null;
   
               if( stmt != null )
                  stmt.close();
               stmt = null;
            }
            catch (SQLException se)
            {
            }
         }
      }

      if( isFunctionCost )
      {
         try
         {
            String costString = getSQLNodeCostFilterString(metadata, nodeTableFilter, subsetName, fetchAll);
            stmt  = conn.createStatement();
            rs = null;

            stmt.setFetchSize(100);
            rs = stmt.executeQuery(costString);
            
            int nodeID = 0;
            double costValue = 0.0;

            Node node = null;
            while(rs.next())
            {
               nodeID = rs.getInt(1);
               costValue = rs.getDouble(2);
               node = getNodeFromMap( nodeMap, nodeID);
               if( node != null ) node.setCost(costValue);
            }
         }
         catch (SQLException se)
         {
           if( isLockException( se ) ) throw new NetworkDataException("Node Table Locked...");
           // else exception propagated
           throw se;
         }
         finally
         {
            try
            {
               if( rs != null )
                  rs.close();
               rs = null;

               if( stmt != null )
                  stmt.close();
               stmt = null;
            }
            catch (SQLException se)
            {
            }
         }
      }

      return nodeMap;
   }
   

  /*
   * Loads the nodes of a network from its node table into an in-memory map, and looks up network ids
   * and names in ALL_SDO_NETWORK_METADATA. readNodeMap runs up to three queries in a fixed order.
   * The first is a SELECT * that creates every Node. The second, run only for LRS or topology
   * networks, sets node geometries from sdo_net.get_node_geometry. The third, run only when the cost
   * column is a function, sets node costs. The later two passes only patch nodes that the first pass
   * put in the map, so the first pass must complete before them. All three queries share the same
   * optional MBR window filter and the optional FOR UPDATE NOWAIT suffix.
   */
  /**
   * Returns a map from Integer hierarchy level to an inner map from Integer node id to Node. It
   * returns null when conn, meta or the node table name is null, or when the table has no NODE_ID
   * column. It returns an empty map when a column that the network type requires is absent from
   * the query result.
   */
  private HashMap readNodeMap(Connection conn, NetworkMetadata meta, MBR filterMBR, boolean lock) throws SQLException, NetworkDataException {
    if (conn==null || meta==null)
      return null;

    String nodeTableName  = meta.getNodeGeomMetadata().getTableName();
    String nodeColumnName = meta.getNodeGeomMetadata().getColumnName();
    String nodeCostColumn   = meta.getNodeCostColumn();
    boolean isnodeFunc      = isFunctionName(nodeCostColumn);
    String linkDurationColumn   = meta.getNodeDurationColumn();
    String nodePartitionColumn = meta.getNodePartitionColumn() == null ? "PARTITION_ID" : meta.getNodePartitionColumn();
    // The result is discarded; only the cost column's function flag is used later.
    isFunctionName(linkDurationColumn);
    int nodeGeomSRID = meta.getNodeGeomMetadata().getSrid();

    if (nodeTableName==null)
      return null;

    String extCol1Name="EXT_NETWORK_ID", extCol2Name="EXT_NODE_ID";

    // This check runs before any query, so a table without NODE_ID yields null rather than an
    // empty map.
    if (!NetworkUtility.columnExists(conn, nodeTableName, "NODE_ID") ) {
      System.out.println("Node Column: NODE_ID missing!");
      return null;
    }

    String sqlText = "SELECT * FROM " + nodeTableName;
    // For SDO geometry networks, restrict the query to the MBR window if one is given.
    if (meta.isSpatial() && meta.isSDOGeometry()) {
      if ((filterMBR != null) && (nodeColumnName != null) &&
          NetworkUtility.columnExists(conn, nodeTableName, nodeColumnName)) {
        // The MBR is rendered as an SDO geometry literal in the node layer's SRID and spliced into
        // the SQL text; the alias n is needed for the n.column reference.
        String geomOfthisMBR = filterMBR.toSDOGeometry(nodeGeomSRID);
        sqlText += " n WHERE SDO_FILTER(n." + nodeColumnName + ", " + geomOfthisMBR + ", 'querytype=window') = 'TRUE' ";
      }
    }

    // With NOWAIT, rows locked by another session make the query fail at once instead of blocking;
    // the catch block turns that failure into a NetworkDataException.
    if (lock)
       sqlText += " FOR UPDATE NOWAIT";

    // Set up statements.
    Statement stmt = null, stmt2 = null;
    ResultSet rset = null, rset2 = null, rset3 = null;
    HashMap nodeMap = null;

    try {
      stmt = conn.createStatement();
      stmt2 = conn.createStatement();
      // Fetches 100 rows per round trip.
      stmt.setFetchSize(100);
      rset = stmt.executeQuery(sqlText);

      nodeMap = new HashMap();

      // Collect Column Names into HashSet.
      HashSet ht = NetworkUtility.getColumnNames(rset);

      // Check against a list of names.
      if (!ht.contains("NODE_ID")) {
        System.out.println("Node Column: NODE_ID missing!");
        return nodeMap;
      }

      if (meta.isSpatial() && meta.isSDOGeometry() &&
          (nodeColumnName==null || !ht.contains(nodeColumnName))) {
        System.out.println("Node Geometry Column: " + nodeColumnName + " missing!");
        return nodeMap;
      }

      if (meta.isSpatial() && meta.isLRSGeometry() &&
          (!ht.contains("GEOM_ID") || !ht.contains("MEASURE"))) {
        System.out.println("Node LRS Column: GEOM_ID or MEASURE missing!");
        return nodeMap;
      }

      if (meta.isSpatial() && meta.isTopoGeometry() &&
          !ht.contains("TOPO_GEOMETRY")) {
        System.out.println("Node Topo Column: TOPO_GEOMETRY missing!");
        return nodeMap;
      }

      if (meta.isHierarchical() &&
          (!ht.contains("HIERARCHY_LEVEL") || !ht.contains("PARENT_NODE_ID"))) {
        System.out.println("Node Hierarchical Column: HIERARCHY_LEVEL or PARENT_NODE_ID missing!");
        return nodeMap;
      }

      if (!meta.isSimple()) {
        if (!ht.contains(extCol1Name) ||
            !ht.contains(extCol2Name)) {
          System.out.println("External Node Column: " + extCol1Name + " or " + extCol2Name +" missing!");
          return nodeMap;
        }
      }

      boolean hasNodeName = ht.contains("NODE_NAME");
      boolean hasActive = ht.contains("ACTIVE");
      boolean hasPartitionID = ht.contains(nodePartitionColumn);
      boolean hasNodeType = ht.contains("NODE_TYPE");

      // If nodeCostColumn holds an expression rather than a column name, it is not among the
      // result columns, so cost stays 0.0 here and the function pass sets it later.
      boolean hasNodeCost = ht.contains(nodeCostColumn);
      boolean hasLinkDuration = ht.contains(linkDurationColumn);

      while (rset.next()) {
        int nodeId = rset.getInt("NODE_ID");
        String nodeName = null;
        if (hasNodeName)
          nodeName = rset.getString("NODE_NAME");

        // Assume it is 'Y' if column is missing.
        String isActive = "Y";
        if (hasActive)
          isActive = rset.getString("ACTIVE");

        // Only an explicit N in either case marks a node inactive; a null ACTIVE value leaves the
        // node active.
        if ( isActive != null )
          isActive = isActive.toUpperCase();

        String nodeType = null;
        if (hasNodeType) {
          nodeType = (String) rset.getObject("NODE_TYPE");
        }

        // query the geometry col directly
        Object geom = null;
        JGeometry jgeom = null;
        if (meta.isSpatial()) {
          if (meta.isSDOGeometry())  {
            if (nodeColumnName != null)
              geom = rset.getObject(nodeColumnName.toUpperCase());
          }

          // Geometry is loaded here only for SDO networks; LRS and topology nodes keep a null
          // geometry until the second pass.
          if (geom != null)
            jgeom = JGeometry.load((STRUCT) geom);
        }

        boolean activeNode = true;
        if (isActive != null && isActive.equalsIgnoreCase("N"))
          activeNode = false;

        double nodeCost = 0.0;
        if (nodeCostColumn != null && hasNodeCost)
          nodeCost = rset.getDouble(nodeCostColumn.toUpperCase());

        double duration = 0.0;
        if (linkDurationColumn != null && hasLinkDuration)
          duration = rset.getDouble(linkDurationColumn.toUpperCase());

        // The -1 and 0.0 defaults never reach the node, because the setters below run only for LRS
        // networks.
        int geomID = -1;
        double measure = 0.0;
        if (meta.isLRSGeometry()) {
          geomID = rset.getInt("GEOM_ID");
          measure = rset.getDouble("MEASURE");
        }

        Integer parentNodeID = null;
        int hierarchyLevel = 1;
        if (meta.isHierarchical()) {
          // The parent id is read through getBigDecimal because getInt would return 0 for SQL
          // NULL; a NULL parent therefore stays a null Integer.
          BigDecimal bd = rset.getBigDecimal("PARENT_NODE_ID");
          if (bd != null)
            parentNodeID = new Integer(bd.intValue());
          hierarchyLevel = rset.getInt("HIERARCHY_LEVEL");
          if (hierarchyLevel == 0)
            hierarchyLevel = 1;  // reset level 0 to 1
        }

        // Nodes without the partition column fall into partition 0.
        int nodePartitionID = 0;
        if (hasPartitionID)
          nodePartitionID = rset.getInt(nodePartitionColumn);

        Node node = new NodeImpl(nodeId, nodeName, activeNode, nodeCost, null, null, jgeom);
        node.setHierarchyLevel(hierarchyLevel);
        node.setPartitionID(nodePartitionID);
        if (hasNodeType)
           node.setType(nodeType);
        ((NodeImpl)node).setHierarchyInfo(parentNodeID, null);
        node.setDuration(duration);

        if (meta.isLRSGeometry()) {
          node.setGeomID(geomID);
          node.setMeasure(measure);
        }

        if (!meta.isSimple()) {
          int externalNetworkID = rset.getInt(extCol1Name);
          int externalNodeID = rset.getInt(extCol2Name);

          node.setExternalNetworkID(externalNetworkID);
          node.setExternalNodeID(externalNodeID);
        }

        // Nodes are grouped by hierarchy level.
        HashMap hierarchyNodeMap = (HashMap) nodeMap.get(new Integer(hierarchyLevel));
        if (hierarchyNodeMap == null) {
          hierarchyNodeMap = new HashMap();
          nodeMap.put(new Integer(hierarchyLevel), hierarchyNodeMap);
        }
        hierarchyNodeMap.put(new Integer(nodeId), node);
      }

    } catch (SQLException exp) {
       if (isLockException(exp))
     {
         throw new NetworkDataException("Node Table Locked...");
       } else {
           throw exp;
       }
    } finally {
      // Closing in finally releases the cursors on every exit path, including the early returns
      // above; errors from close are ignored.
      try{
        if (rset != null) rset.close(); rset = null;
        if (rset2 != null) rset2.close(); rset2 = null;
        if (rset3 != null) rset3.close(); rset3 = null;
        if (stmt != null) stmt.close(); stmt = null;
        if (stmt2 != null) stmt2.close(); stmt2 = null;
      }
      catch(SQLException exp) {}
    }

    boolean hasLRS = meta.isLRSGeometry();
    boolean hasTopo = meta.isTopoGeometry();

    // LRS and topology networks get their node geometries from sdo_net.
    if (hasLRS || hasTopo) {
      int nodeid;
      Object geom = null;
      JGeometry jgeom = null;

      try {
        stmt = conn.createStatement();
        stmt.setFetchSize(100);
        // The network name is quoted into the SQL as a string literal, and the database computes
        // each node's geometry from its id.
        sqlText = "SELECT NODE_ID, sdo_net.get_node_geometry('" + meta.getName() + "',node_id) From " + nodeTableName;
        if (meta.isSpatial() && meta.isSDOGeometry())  {
          if ((filterMBR != null) &&  (nodeColumnName != null) &&
              NetworkUtility.columnExists(conn, nodeTableName, nodeColumnName)) {
            String geomOfthisMBR = filterMBR.toSDOGeometry(nodeGeomSRID);
            sqlText += " n WHERE SDO_FILTER(n." + nodeColumnName + ", " +
                       geomOfthisMBR + ", 'querytype=window') = 'TRUE' ";
          }
        }

        if (lock)
          sqlText += " FOR UPDATE NOWAIT";

        rset = stmt.executeQuery(sqlText);
        while (rset.next()) {
          nodeid = rset.getInt(1);
          geom = rset.getObject(2);
          jgeom = null;
          if (geom != null)
            jgeom = JGeometry.load((STRUCT) geom);

          // Rows whose node id has no entry in the map are skipped.
          Node node = getNodeFromMap(nodeMap, nodeid);
          if (node != null)
            node.setGeometry(jgeom);
        }

      } catch (SQLException exp) {
        if (isLockException(exp)) {
            throw new NetworkDataException("Node Table Locked...");
        } else
           throw exp;
      } finally {
        try {
          if (rset != null) rset.close(); rset = null;
            if (stmt != null) stmt.close(); stmt = null;
        }
        catch(SQLException exp) {}
      }
    }

    // A node cost given as a function is evaluated by the database.
    if (isnodeFunc) {
       int nodeid;
       double cost=0;
           try {
             // The cost column text is placed verbatim in the select list, so the database
             // evaluates it, and column 2 overwrites the cost set in the first pass.
             sqlText = "SELECT NODE_ID, " + nodeCostColumn + " From " + nodeTableName;

             if (meta.isSpatial() && meta.isSDOGeometry())  {
               if ((filterMBR != null) && (nodeColumnName != null) &&
                   NetworkUtility.columnExists(conn, nodeTableName, nodeColumnName)) {
                 String geomOfthisMBR = filterMBR.toSDOGeometry(nodeGeomSRID);
                 sqlText += " n WHERE SDO_FILTER(n." + nodeColumnName + ", " +
                            geomOfthisMBR + ", 'querytype=window') = 'TRUE' ";
               }
              }

              if (lock)
                 sqlText += " FOR UPDATE NOWAIT";

             // The statement variable is reused here; the earlier statement was already closed in
             // its finally block.
             stmt = conn.createStatement();
                     stmt.setFetchSize(100);
             rset = stmt.executeQuery(sqlText);

             while (rset.next()) {
                 nodeid = rset.getInt(1);
                 cost = rset.getDouble(2);

                 Node node = getNodeFromMap(nodeMap, nodeid);
                 if (node != null)
                     node.setCost(cost);
             }
           } catch (SQLException exp) {
                           if (isLockException(exp))
                            {
                               throw new NetworkDataException("Node Table Locked...");
                            } else {
                                throw exp;
                            }
           } finally {
               try{
                  if (rset != null) rset.close(); rset = null;
                  if (stmt != null) stmt.close(); stmt = null;
               } catch(SQLException exp) {}
           }
    }

    return nodeMap;
  }

  /**
   * Returns null when no metadata row has this id; if several rows match, only the first is used.
   */
  public String getNetworkNameFromID(Connection conn, int id) throws SQLException
  {
      String sqlText = "SELECT NETWORK FROM ALL_SDO_NETWORK_METADATA WHERE NETWORK_ID =" + id;

      Statement stmt = null;
      ResultSet rset = null;
      String name = null;

           try {
                stmt = conn.createStatement();

                rset = stmt.executeQuery(sqlText);

                if (rset.next()) {
                name = rset.getString(1);
                }
                return name;
           } catch (SQLException exp) {
                throw exp;
           } finally {
               try{
                  // The statement is closed before its result set; closing a statement also closes
                  // its current result set under JDBC.
                  if (stmt != null) stmt.close(); stmt = null;
                  if (rset != null) rset.close(); rset = null;
               }
               catch(SQLException exp) {}
           }
    }

    /**
     * The name is upper-cased before binding, so only upper-case NETWORK values can match. The
     * method returns -1 when nothing matches, and a null name throws a NullPointerException.
     */
    public int getNetworkIDFromName(Connection conn, String name) throws SQLException
  {
      String sqlText = "SELECT NETWORK_ID FROM ALL_SDO_NETWORK_METADATA WHERE NETWORK = ?";

      PreparedStatement stmt = null;
      ResultSet rset = null;
      int id = -1;

           try {
                stmt = conn.prepareStatement(sqlText);
                stmt.setString(1, name.toUpperCase());

                rset = stmt.executeQuery();

                if (rset.next()) {
                   id = rset.getInt(1);
                }

                return id;
           } catch (SQLException exp) {
                throw exp;
           } finally {
               try{
                  if (stmt != null) stmt.close(); stmt = null;
                  if (rset != null) rset.close(); rset = null;
               } catch(SQLException exp) {}
           }
    }

    /**
     * Builds an id-to-name map of every visible network; a repeated id keeps the name from the
     * last row.
     */
    public HashMap getNetworkIDs(Connection conn) throws SQLException
  {
      String sqlText = "SELECT NETWORK_ID , NETWORK FROM ALL_SDO_NETWORK_METADATA ";

      Statement stmt = null;
      ResultSet rset = null;
      HashMap hmap = new HashMap();

      try {
          stmt = conn.createStatement();

          rset = stmt.executeQuery(sqlText);
          while (rset.next()) {
            int id = rset.getInt(1);
            String name = rset.getString(2);
            hmap.put(new Integer(id), name);
          }
        } catch (SQLException exp) {
                throw exp;
        } finally {
               try {
                  if (stmt != null) stmt.close(); stmt = null;
                  if (rset != null) rset.close(); rset = null;
              }catch(SQLException exp) {}
           }
      return hmap;
    }

    /**
     * Builds the inverse name-to-id map; a repeated name keeps the id from the last row read.
     */
    public HashMap getNetworkNames(Connection conn) throws SQLException
  {
        String sqlText = "SELECT NETWORK_ID , NETWORK FROM ALL_SDO_NETWORK_METADATA ";

        Statement stmt = null;
        ResultSet rset = null;
        HashMap hmap = new HashMap();

        try {
              stmt = conn.createStatement();

              rset = stmt.executeQuery(sqlText);

              while (rset.next()) {
                int id = rset.getInt(1);
                hmap.put(rset.getString(2), new Integer(id));
              }
          } catch (SQLException exp) {
                       throw exp;
          } finally {
            try {
                      if (stmt != null) stmt.close(); stmt = null;
                      if (rset != null) rset.close(); rset = null;
                  }catch(SQLException exp) {}
          }
        return hmap;
    }

  /**
   * The stream is never read and the method always returns null.
   */
  public Network readNetwork(FileInputStream stream) {
      return null;
  }

  /*
   * Loads a network's nodes from the node table into a two-level map, keyed first by hierarchy level
   * and then by node id. The first query builds one Node per row from a fixed set of column names,
   * plus optional columns that exist in the result set. For LRS or topology networks, a second query
   * asks sdo_net.get_node_geometry for each node's geometry and attaches it to nodes already in the
   * map. When the node cost name is not a direct column, a third query evaluates it and overwrites
   * each node's cost. Later passes only update nodes that the first pass created, so the passes must
   * run in this order.
   */

   
    /**
     * read the node information from the database.
     */
    private HashMap readNodeMap(Connection aConn,
                                 NetworkMetadata aMetadata,
                                 int level,
                                 boolean forUpdate) 
        throws SQLException, NetworkDataException 
    {

        // A missing connection or metadata gives null rather than an empty map, so callers must
        // handle both.
        if (aConn ==null || aMetadata==null)
           return null;

        String linkGeomTableName = aMetadata.getLinkGeomMetadata().getTableName();
        String nodeGeomTableName = aMetadata.getNodeGeomMetadata().getTableName();
        String nodeGeomColName   = aMetadata.getNodeGeomMetadata().getColumnName();
         
        String nodeCostColName = aMetadata.getNodeCostColumn();
        // Decides where cost comes from: true reads it in the main pass as a plain column; false
        // defers it to the final query, which evaluates the name as an expression.
        boolean directCostColumn = true;

 	if (isFunctionName(nodeCostColName))
            directCostColumn = false;

        String linkTimeCol = aMetadata.getNodeDurationColumn();
        String partitionCol = aMetadata.getNodePartitionColumn() == null ? "PARTITION_ID" : aMetadata.getNodePartitionColumn();
        isFunctionName(linkTimeCol);

        aMetadata.getNodeGeomMetadata().getSrid();
         

        // No node table name means no SQL is run at all and null is returned.
        if (nodeGeomTableName ==null)
            return null;

        String selectStmt = "SELECT * FROM "+nodeGeomTableName;

        // With a positive level and a LINK_LEVEL column, only nodes that start or end a link of
        // that level are read, e.g. level 2 keeps the endpoints of links with LINK_LEVEL = 2. The
        // UNION removes duplicates, so a node touched by several such links appears once.
        // Otherwise every node row is read.
        if (level>0 && NetworkUtility.columnExists(aConn,
                                                    linkGeomTableName,
                                                    "LINK_LEVEL"))
        {
             String aStmt = " (SELECT n.NODE_ID FROM "+nodeGeomTableName+" n, "+
                           linkGeomTableName +" l "+
                           " WHERE l.LINK_LEVEL = "+level;
             // get the connected nodes!
             String bStmt = aStmt +" AND l.START_NODE_ID = n.NODE_ID) "+
                     "UNION "+
                     aStmt+" AND l.END_NODE_ID = n.NODE_ID) ";

             selectStmt = " SELECT a.* FROM "+nodeGeomTableName+" a, "+
                             "( "+bStmt+") b "+
                          " WHERE a.NODE_ID = b.NODE_ID ";   

        }

        // NOWAIT makes the query fail at once if rows are already locked; that failure is turned
        // into NetworkDataException below.
        if (forUpdate)
            selectStmt += " FOR UPDATE NOWAIT ";
 

        Statement stmt1 = null;
        Statement stmt2 = null; 

        ResultSet rs1 = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null; 

        HashMap nodemap = null;

        try 
        {
            int nodeid = 0;
            String nodeName = null;
            int geomID = -1;
            double measure = 0;
            boolean has_name = false;
            boolean has_node_cost = false;
            boolean has_link_duration = false;
              
            int partitionID = 0;
        
            boolean has_active = false;
            boolean has_partitionID = false;
            boolean has_node_type = false;

            String nodeType = null;
 
            String active = "Y";
            double durationValue = 0.0;

            stmt1   = aConn.createStatement();
            stmt2   = aConn.createStatement();

            // Fetches 100 rows per round trip.
            stmt1.setFetchSize(100);
            rs1 = stmt1.executeQuery(selectStmt);
           
            // cache the node information on memory!!
            nodemap = new HashMap();  

            Object geomStruct = null;

            // check at least the NODE_ID & GEOMETRY columns!
            HashSet colSet = NetworkUtility.getColumnNames(rs1);
        
            // Each required-column check prints a message and returns the still-empty map instead
            // of throwing. This also skips the geometry and cost passes. The required columns are
            // NODE_ID, then the geometry, LRS, topology, hierarchy or external-network columns the
            // metadata type needs.
            if (!colSet.contains("NODE_ID"))
            {
                    System.out.println("Node Column: NODE_ID missing!"); 
                    return nodemap;
            }

            if (aMetadata.isSpatial() && aMetadata.isSDOGeometry() && 
                (nodeGeomColName ==null || !colSet.contains(nodeGeomColName)))
            {
                 System.out.println("Node Geometry Column: "+
                       nodeGeomColName+" missing!");
                 return nodemap;
            } 

            if (aMetadata.isSpatial() && aMetadata.isLRSGeometry() && 
                (!colSet.contains("GEOM_ID") || !colSet.contains("MEASURE")))
            {
                 System.out.println("Node LRS Column: GEOM_ID or MEASURE missing!");
                 return nodemap;
            } 

            if (aMetadata.isSpatial() && aMetadata.isTopoGeometry() && 
                (!colSet.contains("TOPO_GEOMETRY")))
            {
                 System.out.println("Node Topo Column: TOPO_GEOMETRY missing!");
                 return nodemap;
            } 

            if (aMetadata.isHierarchical() && 
                (!colSet.contains("HIERARCHY_LEVEL") ||
                 !colSet.contains("PARENT_NODE_ID")))
            {
                 System.out.println("Node Hierarchical Column: "+
                     "HIERARCHY_LEVEL or PARENT_NODE_ID missing!");
                 return nodemap;
            } 

            if (!aMetadata.isSimple() && 
                (!colSet.contains("EXT_NETWORK_ID") ||
                 !colSet.contains("EXT_NODE_ID")))
            {
                 System.out.println("External Node Column: "+
                     "EXT_NETWORK_ID or EXT_NODE_ID missing!");
                 return nodemap;
            }
  

            // Optional columns: when a column is absent, its variable keeps the default set before
            // the loop for every row.
            if (colSet.contains("NODE_NAME"))
                has_name = true;

            if (colSet.contains("ACTIVE"))
                has_active = true;

            if (colSet.contains(partitionCol))
                 has_partitionID = true;

            if (colSet.contains("NODE_TYPE"))
                 has_node_type =  true;

            if (colSet.contains(nodeCostColName))
                has_node_cost = true;

            if (colSet.contains(linkTimeCol))  
                   has_link_duration = true;

            JGeometry aShape = null;

            while (rs1.next()) 
            {

                // nodeName, nodeType, active and durationValue live outside the loop and are
                // overwritten on every row only when their column exists.
                nodeid = rs1.getInt("NODE_ID");
                if (has_name)
                    nodeName = rs1.getString("NODE_NAME");
 
                if (has_node_type)  
                    nodeType = (String) rs1.getObject("NODE_TYPE");

                if (has_active)
                    active = rs1.getString("ACTIVE");
                // A SQL NULL in ACTIVE leaves active null, which still counts as active below.
                if (active != null)
                    active = active.toUpperCase();

                geomStruct = null;
                aShape =null;

                if (aMetadata.isSpatial())
                {
                   if (aMetadata.isSDOGeometry()) 
                   {
                       if (nodeGeomColName != null)
                       {
                           // Only SDO networks read a geometry here, using the upper-cased column
                           // name. For LRS and topology networks geometry stays null until the
                           // second pass.
                           geomStruct = rs1.getObject(nodeGeomColName.toUpperCase());
                       }
                   }  

                   if (geomStruct != null) 
                   {
                      aShape = JGeometry.load((STRUCT) geomStruct);
                   }
              }

              boolean dActive = true;
              // Only "N" in any case makes a node inactive; "Y", null or any other value keeps it
              // active.
              if (active !=null && active.equalsIgnoreCase("N"))
                                    dActive = false;
 
              double cost = 0.0;

              if (nodeCostColName !=null && has_node_cost)   
              {
                   // When the cost name is not among the selected columns, cost stays 0.0 here.
                   cost = rs1.getDouble(nodeCostColName.toUpperCase());
              }

              if (linkTimeCol != null && has_link_duration) 
                    durationValue = rs1.getDouble(linkTimeCol.toUpperCase());
                  
              // Reset on every row so non-LRS nodes never inherit the previous row's values.
              geomID =-1;
              measure = 0;

              if (aMetadata.isLRSGeometry())
              {
                  geomID = rs1.getInt("GEOM_ID");
                  measure = rs1.getDouble("MEASURE");
              }

              Integer aHPid = null;
              int hierLevel = 1;

              if (aMetadata.isHierarchical())
              {
                   // Read as BigDecimal so a NULL parent gives a null Integer instead of 0.
                   BigDecimal tmp = rs1.getBigDecimal("PARENT_NODE_ID");
                   if (tmp !=null)
                           aHPid = new Integer(tmp.intValue());

                   hierLevel =  rs1.getInt("HIERARCHY_LEVEL");
                   // getInt returns 0 for NULL, and 0 is promoted to 1, so such nodes land in the
                   // level-1 bucket.
                   if (hierLevel ==0)
                       hierLevel = 1;
              }

              // Reset per row so a missing partition column means partition 0.
              partitionID = 0;
              if (has_partitionID)
                  partitionID =  rs1.getInt(partitionCol);

              // create the node objects 
              Node aNode = new NodeImpl(nodeid,
                                        nodeName,
                                        dActive,
                                        cost, 
                                        null,
                                        null,  
                                        aShape);

              aNode.setHierarchyLevel( hierLevel);
              aNode.setPartitionID(partitionID);

              if (has_node_type)
                  aNode.setType(nodeType); 

              ((NodeImpl) aNode).setHierarchyInfo(aHPid, null); 
              aNode.setDuration(durationValue);

              if (aMetadata.isLRSGeometry())
              {
                  aNode.setGeomID(geomID);
                  aNode.setMeasure(measure);
              }

              // Non-simple networks carry the external network and node ids for nodes that refer
              // into other networks.
              if (!aMetadata.isSimple())
              {
                   int extNW = rs1.getInt("EXT_NETWORK_ID");  
                   int extNodeID = rs1.getInt("EXT_NODE_ID");
 
                   aNode.setExternalNetworkID(extNW); 
                   aNode.setExternalNodeID( extNodeID);
              }
      

             // store 
             HashMap map = (HashMap) nodemap.get(new Integer(hierLevel));
             // Builds the level bucket on first use. For example, node 7 at hierarchy level 2 is
             // stored at nodemap.get(2).get(7). A repeated node id within one level replaces the
             // earlier Node.
             if (map ==null)
             {
                  map = new HashMap();
                  nodemap.put(new Integer(hierLevel),map);
             }
 
             map.put(new Integer(nodeid),aNode);
          }

        } 
        catch (SQLException ex)
        {
           // Lock failures, such as those from NOWAIT, become NetworkDataException; every other
           // SQL error is rethrown unchanged.
           if (isLockException(ex))
               throw new NetworkDataException("Node Table Locked...");
           else
             throw ex;
        }
        finally
        { 
          // Close errors are swallowed so they cannot replace the map being returned or the
          // exception already in flight. Result sets are closed before their statements.
          try {
               if (rs1 !=null) {
                   rs1.close(); 
                   rs1 = null;
               }
               
               if (rs2 !=null) {
                   rs2.close(); 
                   rs2 = null;
               }

               if (rs3 !=null) {
                   rs3.close(); 
                   rs3 = null;
               }

               if (stmt1!=null) {
                  stmt1.close();
                   stmt1 = null;
                }

               if (stmt2!=null) {
                  stmt2.close();
                   stmt2 = null;
                } 
           }       
           catch (SQLException exx) 
           { 
           
           } 

        }

        // Second pass for LRS and topology networks. The geometry is computed in the database from
        // the network name and node id, with the same level filter and lock mode, so the same rows
        // are visited.
        if (aMetadata.isLRSGeometry() ||
            aMetadata.isTopoGeometry())
        {
        try 
        {
            int nodeid = 0;
           
            // The earlier statement was closed in the finally block, so a fresh one is needed.
            stmt1   = aConn.createStatement();
            rs1 = null;
            stmt1.setFetchSize(100);

            selectStmt =
                         "SELECT a.NODE_ID, sdo_net.get_node_geometry('"+
                          aMetadata.getName() +"',a.NODE_ID)  From "+nodeGeomTableName+" a";
           

            if (level>0 && NetworkUtility.columnExists(aConn,
                                                   linkGeomTableName,
                                                    "LINK_LEVEL"))
            {
             String aStmt = " (SELECT n.NODE_ID FROM "+nodeGeomTableName+" n, "+
                           linkGeomTableName +" l "+
                           " WHERE l.LINK_LEVEL = "+level;
             // get the connected nodes!
            String bStmt = aStmt +" AND l.START_NODE_ID = n.NODE_ID) "+
                     "UNION "+
                     aStmt+" AND l.END_NODE_ID = n.NODE_ID) ";
            selectStmt =
                         "SELECT a.NODE_ID, sdo_net.get_node_geometry('"+
                          aMetadata.getName() +"',a.NODE_ID)  From "+
                               nodeGeomTableName+" a, "+
                            "( "+bStmt+") b "+
                          " WHERE a.NODE_ID = b.NODE_ID ";
            } 
        
        if (forUpdate)
            selectStmt += " FOR UPDATE NOWAIT ";

      
            rs1 = stmt1.executeQuery(selectStmt);
            while (rs1.next()) 
            {
                // Columns are read by position: 1 is the node id and 2 is the computed geometry.
                nodeid = rs1.getInt(1);
                Object geomStruct = rs1.getObject(2);
                
                JGeometry aLoc = null;
                if (geomStruct != null) 
                    aLoc = JGeometry.load((STRUCT) geomStruct);

                // Rows whose id getNodeFromMap cannot resolve are skipped, so the query never adds
                // nodes to the map.
                Node aNode = getNodeFromMap(nodemap,nodeid);
           
                if (aNode !=null)
                    aNode.setGeometry(aLoc);
 
            } 
        }
        catch (SQLException ex)
        {
           if (isLockException(ex))
               throw new NetworkDataException("Node Table Locked...");
           else
             throw ex;
        }
     
        finally
        { 
           try 
           {
               if (rs1 !=null) {
                   rs1.close(); 
                   rs1 = null;
               }
               if (stmt1!=null) {
                  stmt1.close();
                   stmt1 = null;
                }
                                                     
           } 
           catch (SQLException ex) {}
           
       }
        }

     // Costs were already read from the main query, so the last pass is skipped.
     if (directCostColumn)
           return nodemap;
     
        try 
        {
            int nodeid = 0;
           
            // Third pass: the cost name is placed in the SELECT list as written, so the database
            // evaluates it for every node, with the same level filter as before.
            selectStmt =
                         "SELECT NODE_ID, "+nodeCostColName +" From "+nodeGeomTableName;

            if (level>0 && NetworkUtility.columnExists(aConn,
                                                   linkGeomTableName,
                                                    "LINK_LEVEL"))
            {
             String aStmt = " (SELECT n.NODE_ID FROM "+nodeGeomTableName+" n, "+
                           linkGeomTableName +" l "+
                           " WHERE l.LINK_LEVEL = "+level;
             // get the connected nodes!
             String bStmt = aStmt +" AND l.START_NODE_ID = n.NODE_ID) "+
                     "UNION "+
                     aStmt+" AND l.END_NODE_ID = n.NODE_ID) ";

            selectStmt = " SELECT a.NODE_ID, "+nodeCostColName+" FROM "+nodeGeomTableName+" a, "+
                             "( "+bStmt+") b "+
                          " WHERE a.NODE_ID = b.NODE_ID ";   
            }

           if (forUpdate)
            selectStmt += " FOR UPDATE NOWAIT ";

           stmt1   = aConn.createStatement();
            rs1 = null;
            stmt1.setFetchSize(100);
            rs1 = stmt1.executeQuery(selectStmt);

            while (rs1.next()) 
            {
                // Column 1 is the node id and column 2 the evaluated cost; getDouble gives 0.0 for
                // NULL.
                nodeid = rs1.getInt(1);
                double cost = rs1.getDouble(2);

                Node aNode = getNodeFromMap(nodemap,nodeid);

                if (aNode !=null)
                    aNode.setCost(cost);
            }
           
       } 
       catch (SQLException ex)
       {
           if (isLockException(ex))
               throw new NetworkDataException("Node Table Locked...");
           else
             throw ex;
       }
        finally
        { 
           try {
               if (rs1 !=null) {
                  rs1.close(); 
                   rs1 = null;
               }

              if (stmt1!=null) {
                  stmt1.close();
                   stmt1 = null;
                }
                } catch (SQLException ex) {}

       }

       // Each inner map holds one hierarchy level; nodes filtered out by level were never read.
       return nodemap;
    }




  /*
   * Loads a network's nodes from its node table into a map keyed first by hierarchy level and then
   * by node ID. The load can be limited to the nodes touched by one partition's links, and the rows
   * can be locked. A first query builds a NodeImpl for each row from whichever optional columns the
   * result carries. For LRS or topology networks, a second query then replaces each node's geometry
   * with the value computed by sdo_net.get_node_geometry. When the cost column is a function
   * expression, a third query re-reads the costs by evaluating it. The later passes find nodes
   * through getNodeFromMap in the map the first pass filled, so the passes must run in this order,
   * and a NOWAIT lock conflict in any pass becomes a NetworkDataException.
   */

    /**
     * Returns a map of Integer hierarchy level to a HashMap of Integer node ID to Node. It returns
     * null when the connection, the metadata or the node table name is null. It returns an empty
     * map, after printing a message, when a column the metadata requires is absent. With forUpdate
     * set, every query locks its rows with NOWAIT, so a conflicting lock fails at once instead of
     * blocking.
     */
    private HashMap readNodeMapByNodePartition(
            Connection connection,
            NetworkMetadata metadata,
            String partitionCol,
            int partitionID,
            boolean forUpdate) throws SQLException, NetworkDataException {
        HashMap nodeMap = null;
        Statement stmt = null;
        Statement stmtAux = null;
        ResultSet rs = null;
        ResultSet rsAux = null;
        ResultSet rsd = null;
        boolean costIsFunction = false;
        String query = "";

        if (connection != null && metadata != null) {

            String nodeTabName = metadata.getNodeGeomMetadata().getTableName();
            String nodeCostColName = null;
            String nodeDurColName = null;

            String nodeGeomColName = metadata.getNodeGeomMetadata().getColumnName();
            String linkTabName = metadata.getLinkGeomMetadata().getTableName();

            nodeCostColName = metadata.getNodeCostColumn();
            nodeDurColName = metadata.getNodeDurationColumn();
            isFunctionName(nodeDurColName);
            // The result decides whether the third pass runs, which evaluates the cost expression
            // in SQL and overwrites the costs read in the first pass.
            costIsFunction = isFunctionName(nodeCostColName);
            metadata.getNodeGeomMetadata().getSrid();

            // nodeMap is still null here, so a missing table name gives a null result rather than
            // an empty map.
            if (nodeTabName == null) {
                return (nodeMap);
            }
            // With no partition column given, the default column name is used, both for the filter
            // and for reading each node's partition ID.
            if (partitionCol == null) {
                partitionCol = "PARTITION_ID";
            }
            query = "SELECT * FROM " + nodeTabName;
            String partstring = "n." + partitionCol + " = ";
       
            // The filter applies only when the node table actually has the partition column;
            // otherwise the whole table is read. The subqueries collect both endpoints of every
            // link that has at least one endpoint in the partition. For example, a link 7->12 with
            // node 7 in partition 3 and node 12 in partition 4 brings both 7 and 12 into the load
            // for partition 3, and so do the partition's own nodes that no link touches.
            boolean partCol = NetworkUtility.columnExists(connection, nodeTabName, partitionCol);
            if (partCol) {
                
                query = " SELECT * FROM " + nodeTabName + " where node_id in ( "
                        + " (select distinct l.start_node_id from " + linkTabName + " l, " + nodeTabName + " n "
                        + " where (l.start_node_id = n.node_id and " + partstring + partitionID + ") "
                        + " or (l.end_node_id = n.node_id and " + partstring + partitionID + ") ) "
                        + " union "
                        + " (select distinct l.end_node_id from " + linkTabName + " l, " + nodeTabName + " n "
                        + " where (l.start_node_id = n.node_id and " + partstring + partitionID + ") "
                        + " or (l.end_node_id = n.node_id and " + partstring + partitionID + "))) or " + partitionCol + " = ?";
            }

            // NOWAIT makes the database raise an error at once if another session holds the rows;
            // isLockException below turns that error into a NetworkDataException.
            if (forUpdate) {
                query += " FOR UPDATE NOWAIT ";
            }

            try {
                stmt = connection.prepareStatement(query);
                stmtAux = connection.createStatement();
                stmt.setFetchSize(100);
                if (partCol) ((PreparedStatement)stmt).setInt(1, partitionID);
                rs = ((PreparedStatement)stmt).executeQuery();

                // The map exists only after the query succeeds. Each early return below therefore
                // hands back an empty map, and the finally block still closes the statements.
                nodeMap = new HashMap();

                HashSet colList = NetworkUtility.getColumnNames(rs);
                if (!colList.contains("NODE_ID")) {
                    System.out.println("Node Column: NODE_ID missing!");
                    return (nodeMap);
                }

                if (metadata.isSpatial() && metadata.isSDOGeometry()) {

                    if (nodeGeomColName == null || !colList.contains(nodeGeomColName)) {
                        System.out.println("Node Geometry Column: " + nodeGeomColName + " missing!");
                        return (nodeMap);
                    }

                }

                if (metadata.isSpatial() && metadata.isLRSGeometry()) {
                    if (!colList.contains("GEOM_ID") || !colList.contains("MEASURE")) {
                        System.out.println("Node LRS Column: GEOM_ID or MEASURE missing!");
                        return (nodeMap);
                    }

                }

                if (metadata.isSpatial() && metadata.isTopoGeometry()) {
                    if (!colList.contains("TOPO_GEOMETRY")) {
                        System.out.println("Node Topo Column: TOPO_GEOMETRY missing!");
                        return (nodeMap);
                    }
                }

                if (metadata.isHierarchical()) {
                    if (!colList.contains("HIERARCHY_LEVEL") || !colList.contains("PARENT_NODE_ID")) {
                        System.out.println("Node Hierarchical Column: HIERARCHY_LEVEL or PARENT_NODE_ID missing!");
                        return (nodeMap);
                    }
                }
                boolean nodeNameExist = false;
                boolean nodeActExist = false;
                boolean nodeParExist = false;
                boolean nodeTypeExist = false;
                boolean nodeCostExist = false;
                boolean nodeDurExist = false;
                if (colList.contains("NODE_NAME")) {
                    nodeNameExist = true;
                }
                if (colList.contains("ACTIVE")) {
                    nodeActExist = true;
                }
                if (colList.contains(partitionCol)) {
                    nodeParExist = true;
                }
                if (colList.contains("NODE_TYPE")) {
                    nodeTypeExist = true;
                }
                // If the cost expression is not a column name in the result, nodeCostExist stays
                // false and every cost defaults to 0.0 in this pass.
                if (colList.contains(nodeCostColName)) {
                    nodeCostExist = true;
                }
                if (colList.contains(nodeDurColName)) {
                    nodeDurExist = true;
                }


                while (rs.next()) {
                    int nodeId = rs.getInt("NODE_ID");
                    String nodeName = null;
                    if (nodeNameExist) {
                        nodeName = rs.getString("NODE_NAME");
                    }
                    // A node is active unless its ACTIVE value is "N" in any case. A missing
                    // column, a NULL value or any other value leaves it active.
                    String active = "Y";
                    String nodeType = null;
                    if (nodeTypeExist) {
                        nodeType = (String) rs.getObject("NODE_TYPE");
                    }
                    if (nodeActExist) {
                        active = rs.getString("ACTIVE");
                    }
                    if (active != null) {
                        active = active.toUpperCase();
                    }
             
                    Object geomObj = null;
                    JGeometry geom = null;
                    if (metadata.isSpatial()) {
                        if (metadata.isSDOGeometry() && nodeGeomColName != null) {
                            // The column is looked up in upper case, matching the upper-case names
                            // that are checked against colList above.
                            geomObj = rs.getObject(nodeGeomColName.toUpperCase());
                        }

                        if (geomObj != null) {
                            // An SDO geometry column arrives as a STRUCT, which JGeometry.load
                            // converts. A NULL column leaves geom null.
                            geom = JGeometry.load((STRUCT) geomObj);

                        }
                    }

               

                    boolean is_active = true;
                    if (active != null && active.equalsIgnoreCase("N")) {
                        is_active = false;
                    }


                    double costValue = 0.0;
                    if (nodeCostColName != null && nodeCostExist) {
                        costValue = rs.getDouble(nodeCostColName.toUpperCase());
                    }

                    double durationValue = 0.0;

                    if (nodeDurColName != null && nodeDurExist) {
                        durationValue = rs.getDouble(nodeDurColName.toUpperCase());
                    }

                    // These defaults reach the node only through the LRS setters further down, so
                    // non-LRS nodes never receive the -1 geometry ID.
                    int geomID = -1;
                    double measure = 0.0;
                    if (metadata.isLRSGeometry()) {
                        geomID = rs.getInt("GEOM_ID");
                        measure = rs.getDouble("MEASURE");
                    }

                    Integer parentNodeId = null;
                    // Nodes with no hierarchy default to level 1. A NULL or 0 HIERARCHY_LEVEL,
                    // which getInt returns as 0, is also mapped to 1, so those nodes share level
                    // 1's bucket.
                    int level = 1;

                    if (metadata.isHierarchical()) {

                        BigDecimal parent = rs.getBigDecimal("PARENT_NODE_ID");

                        if (parent != null) {
                            // intValue drops any fraction and wraps values outside the int range.
                            parentNodeId = new Integer(parent.intValue());
                        }

                        level = rs.getInt("HIERARCHY_LEVEL");
                        if (level == 0) {
                            level = 1;
                        }
                    }

                    // This value is read from the row, so a boundary node pulled in through a link
                    // from another partition keeps its own partition ID rather than the requested
                    // one.
                    int nodePartitionID = 0;
                    if (nodeParExist) {
                        nodePartitionID = rs.getInt(partitionCol);
                    }
                    // The two null arguments are left unset in this method, and the hierarchy
                    // level, partition, type, parent and duration are applied through setters
                    // afterwards.
                    Node node = new NodeImpl(nodeId, nodeName, is_active,
                            costValue, null, null, geom);
                    node.setHierarchyLevel(level);

                    if (nodeParExist) {
                        node.setPartitionID(nodePartitionID);
                    }
                    if (nodeTypeExist) {
                        node.setType(nodeType);
                    }

                    ((NodeImpl) node).setHierarchyInfo(parentNodeId, null);

                    node.setDuration(durationValue);

                    if (metadata.isLRSGeometry()) {
                        node.setGeomID(geomID);
                        node.setMeasure(measure);
                    }
                    // Nodes are grouped by level; for example, node 5 at level 2 is stored as
                    // nodeMap{2 -> {5 -> node}}. A repeated node ID within one level replaces the
                    // earlier node.
                    HashMap levelMap = (HashMap) nodeMap.get(new Integer(level));
                    if (levelMap == null) {
                        levelMap = new HashMap();
                        nodeMap.put(new Integer(level), levelMap);
                    }
                    levelMap.put(new Integer(nodeId), node);
                }

            } catch (SQLException sqle) {

                // Only lock conflicts are translated. Any other SQLException from this pass
                // propagates unchanged.
                if (isLockException(sqle)) {
                    throw new NetworkDataException("Node Table Locked...");

                } else {
                    throw sqle;
                }

            } finally {
                // Errors while closing are ignored, so they cannot replace the exception or result
                // already on its way out.
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    if (rsd != null) {
                        rsd.close();
                        rsd = null;
                    }
                    if (rsAux != null) {
                        rsAux.close();
                        rsAux = null;
                    }
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                    if (stmtAux != null) {
                        stmtAux.close();
                        stmtAux = null;
                    }
                } catch (SQLException sqle) {
                }
            }
            // The second pass is needed because LRS and topology networks have no SDO geometry
            // column to read in the first pass. Their node geometry is instead computed by
            // sdo_net.get_node_geometry from the network name and the node ID.
            if (metadata.isLRSGeometry() || metadata.isTopoGeometry()) {
                Node node = null;
                rs = null;
                try {

                    // The network name is concatenated into the SQL as a string literal, and the
                    // same partition filter as in the first pass is rebuilt around it.
                    query = "SELECT NODE_ID, sdo_net.get_node_geometry('" +
                            metadata.getName() + "',node_id)  FROM " +
                            nodeTabName;

                    partstring = "n." + partitionCol + " = ";

                    partCol = NetworkUtility.columnExists(connection,
                            nodeTabName,
                            partitionCol);

                    if (partCol) {
                        query = " SELECT node_id, sdo_net.get_node_geometry('" +
                                metadata.getName() + "',node_id) from  " +
                                nodeTabName + " where node_id in ( "
                                + " (select distinct l.start_node_id from " +
                                linkTabName + " l, " + nodeTabName + " n "
                                +
                                " where (l.start_node_id = n.node_id and " +
                                partstring + partitionID + ") "
                                + " or (l.end_node_id = n.node_id and " +
                                partstring + partitionID + ") ) "
                                + " union " +
                                " (select distinct l.end_node_id from " +
                                linkTabName + " l, " + nodeTabName + " n "
                                + " where (l.start_node_id = n.node_id and " +
                                partstring + partitionID + ") "
                                + " or (l.end_node_id = n.node_id and " +
                                partstring + partitionID + "))) or " + partitionCol + " = ?";
                    }

                    if (forUpdate) {
                        query += " FOR UPDATE NOWAIT ";
                    }


                    stmt = connection.prepareStatement(query);
                    stmt.setFetchSize(100);
                    if (partCol) ((PreparedStatement)stmt).setInt(1, partitionID);
                    rs = ((PreparedStatement)stmt).executeQuery();

                    // Results are read by position: column 1 is the node ID and column 2 is the
                    // computed geometry.
                    while (rs.next()) {
                        int nodeId = rs.getInt(1);
                        Object geomObj = rs.getObject(2);
                        JGeometry geom = null;
                        if (geomObj != null) {
                            geom = JGeometry.load((STRUCT) geomObj);
                        }
                        // Nodes missing from the map are skipped. For a node that is found, a NULL
                        // geometry from the function sets its geometry to null.
                        node = getNodeFromMap(nodeMap, nodeId);
                       
                        if (node != null) {
                            node.setGeometry(geom);
                        }
                    }
                } catch (SQLException sqle) {
                
                    if (isLockException(sqle)) {
                        throw new NetworkDataException(
                                "Node Table Locked...");

                    } else {
                        throw sqle;
                    }

                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                            rs = null;
                        }
                        if (stmt != null) {
                            stmt.close();
                            stmt = null;
                        }
                    } catch (SQLException sqle) {
                    }
                }
            }
            // The third pass places the cost expression itself in the select list, so the database
            // computes each node's cost and overwrites the 0.0 or column value set earlier.
            if (costIsFunction) {
                try {
                    query = "SELECT NODE_ID, " + nodeCostColName + "  FROM " +
                            nodeTabName;
                    partstring = "n." + partitionCol + " = ";
                    partCol = NetworkUtility.columnExists(connection,
                            nodeTabName,
                            partitionCol);
                    if (partCol) {
                        query = " SELECT NODE_ID," + nodeCostColName +
                                "  FROM " + nodeTabName + " where node_id in ( "
                                + " (select distinct l.start_node_id from " +
                                linkTabName + " l, " + nodeTabName + " n "
                                +
                                " where (l.start_node_id = n.node_id and " +
                                partstring + partitionID + ") "
                                + " or (l.end_node_id = n.node_id and " +
                                partstring + partitionID + ") ) "
                                + " union " +
                                " (select distinct l.end_node_id from " +
                                linkTabName + " l, " + nodeTabName + " n "
                                + " where (l.start_node_id = n.node_id and " +
                                partstring + partitionID + ") "
                                + " or (l.end_node_id = n.node_id and " +
                                partstring + partitionID + "))) or " + partitionCol + " = ?";
                    }
                    if (forUpdate) {
                        query += " FOR UPDATE NOWAIT ";
                    }
                    stmt = connection.prepareStatement(query);
                    rs = null;
                    stmt.setFetchSize(100);
                    if (partCol) ((PreparedStatement)stmt).setInt(1, partitionID);
                    rs = ((PreparedStatement)stmt).executeQuery();
                    while (rs.next()) {
                        int nodeId = rs.getInt(1);
                        // getDouble returns 0.0 for a NULL cost, so such nodes end up with zero
                        // cost.
                        double costVal = rs.getDouble(2);
                        Node node = getNodeFromMap(nodeMap, nodeId);
                        if (node != null) {
                            node.setCost(costVal);
                        }
                    }
                } catch (SQLException sqle) {
                    if (isLockException(sqle)) {
                        throw new NetworkDataException(
                                "Node Table Locked...");
                    } else {
                        // Unlike the earlier passes, any other SQL error here is wrapped in a
                        // NetworkDataException whose message includes the failing query text.
                        throw new NetworkDataException(sqle + "\n" + query);
                    }
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                            rs = null;
                        }
                        if (stmt != null) {
                            stmt.close();
                            stmt = null;
                        }
                    } catch (SQLException sqle) {
                    }
                }
            }


        } //con && metadata
        // The result is null only when the connection, the metadata or the table name was null;
        // otherwise it is a possibly empty level map.
        return (nodeMap);

    }


  /*
   * Loads the nodes touched by one link partition into memory, grouped first by hierarchy level and
   * then by node id. A first query reads node rows whose ids appear as start or end nodes of that
   * partition's links. It checks the columns the network metadata requires and builds one NodeImpl
   * per row. Two optional passes then update the same map: one sets geometries from
   * sdo_net.get_node_geometry for LRS or topology networks, and one sets node costs when the cost
   * column is a function. Each query can append FOR UPDATE NOWAIT, and a lock failure is raised as
   * NetworkDataException.
   */
  /**
   * Reads node information for a specific partition_id from the database into a map.
   * 
   * @param conn [in] Database connection object
   * @param metadata [in] Input network metadata object
   * @param partitionCol [in] partition_id column name in node and link
   * @param partitionID [in] selected partition_id
   * @param lock [in] if true, this will attempt to lock the nodes table ("select for update nowait")
   * @return HashMap keyed by hierarchy level, each value a HashMap of nodes keyed by node id
   * @exception SQLException if an database error occurs
   * @exception NetworkDataException if an invalid network data is found
   */
  private HashMap readNodeMapByLinkPartition(Connection conn, NetworkMetadata metadata,
                                             String partitionCol, int partitionID, boolean lock)
    throws SQLException, NetworkDataException
  {
    // Stays null unless the first query runs, so a null result means a null connection, null
    // metadata or no node table. An empty map means a required column was missing or no rows
    // matched.
    HashMap hm = null;

    if ((conn == null) || (metadata == null))
    {
      return null;
    }

      String nodeTable = metadata.getNodeGeomMetadata().getTableName();
      String geomCol = metadata.getNodeGeomMetadata().getColumnName();
      String linkTable = metadata.getLinkGeomMetadata().getTableName();
      String nodeCostCol = metadata.getNodeCostColumn();
      String linkCostCol = metadata.getNodeDurationColumn();
      isFunctionName(linkCostCol);
      String nodePartitionCol = metadata.getNodePartitionColumn() == null ? "PARTITION_ID" : metadata.getNodePartitionColumn();
      // When this is true, the last pass re-reads the cost column per node and overwrites the cost
      // set in the main loop.
      boolean nodeCostFlag = isFunctionName(nodeCostCol);
      metadata.getNodeGeomMetadata().getSrid();
      Statement stmt = null, stmt1 = null;
      ResultSet rs = null, rs1 = null, rs2 = null;
      Node node = null;
      HashSet columnSet = null;

      if (null==nodeTable)
        return null;

      // A null column name falls back to PARTITION_ID for every query.
      if(null==partitionCol)
      {
        partitionCol = "PARTITION_ID";
      }

      String sql = "SELECT * FROM " + nodeTable;

      String partitionStr = partitionCol + " = " ;


      // The node set is narrowed only when the link table has the partition column; otherwise
      // every node row is read. For partitionID 3 both subqueries filter on PARTITION_ID = 3, and
      // the union removes node ids shared by several links.
      if(NetworkUtility.columnExists(conn, linkTable, partitionCol)) {

        sql = " SELECT * FROM " + nodeTable +
        				" where node_id in ( " +
        				" (select distinct start_node_id from " + linkTable + " where " + partitionStr + partitionID + ") " +
        				" union " +
        				" (select distinct end_node_id from " + linkTable + " where " + partitionStr + partitionID + ")) ";
      }

      if (lock)//Try to lock
      {
        sql += " FOR UPDATE NOWAIT ";  //lock the table and return immediately if lock cannot be obtained
      }

      try
      {
        stmt = conn.createStatement();
        stmt1 = conn.createStatement();
        //optimize the fetch size to improve the performance.
        stmt.setFetchSize(100);

        rs = stmt.executeQuery(sql);
        //Load the nodes and geometries into the map from result set
        hm = new HashMap();
        //Check the columns
        columnSet = NetworkUtility.getColumnNames(rs);
        // The early returns below hand back the empty map from inside the try, so finally still
        // closes the statements, but the geometry and cost passes are skipped.
        if (!columnSet.contains("NODE_ID"))
        {
          System.out.println("Node Column: " + "NODE_ID" + " missing!");
          return hm;
        }
        if (metadata.isSpatial() && metadata.isSDOGeometry())
        {
          if ((geomCol == null) || !columnSet.contains(geomCol))
          {
            System.out.println("Node Geometry Column: " + geomCol + " missing!");
            return hm;
          }
        }
        if (metadata.isSpatial() && metadata.isLRSGeometry())
        {
          if (!columnSet.contains("GEOM_ID") || !columnSet.contains("MEASURE"))
          {
            System.out.println("Node LRS Column: " + "GEOM_ID" + " or " + "MEASURE" +" missing!");
            return hm;
          }
        }
        if (metadata.isSpatial() && metadata.isTopoGeometry())
        {
          if (!columnSet.contains("TOPO_GEOMETRY"))
          {
            System.out.println("Node Topo Column: " + "TOPO_GEOMETRY" + " missing!");
            return hm;
          }
        }
        
        if (metadata.isHierarchical())
        {
          if (!columnSet.contains("HIERARCHY_LEVEL") || !columnSet.contains("PARENT_NODE_ID"))
          {
            System.out.println("Node Hierarchical Column: " + "HIERARCHY_LEVEL" + " or " + "PARENT_NODE_ID" +" missing!");
            return hm;
          }
        }
        
        // Optional columns are probed once, so the row loop never asks the result set for a column
        // it lacks, which would raise SQLException.
        boolean containsNodeName = false;
        boolean containsActive = false;
        boolean containsPartition = false;
        boolean containsNodeType = false;
        boolean containsNodeCost = false;
        boolean containsLinkCost = false;
        
        if (columnSet.contains("NODE_NAME"))
        {
        	containsNodeName = true;
        }
  
        if (columnSet.contains("ACTIVE"))
        {
        	containsActive = true;
        }

        if (columnSet.contains(nodePartitionCol))
        {
        	containsPartition = true;
        }
        if (columnSet.contains("NODE_TYPE"))
        {
        	containsNodeType = true;
        }
        if (columnSet.contains(nodeCostCol))
        {
        	containsNodeCost = true;
        }
        if (columnSet.contains(linkCostCol))
        {
        	containsLinkCost = true;
        }



        while (rs.next())
        {
          int nodeID =  rs.getInt("NODE_ID");
          String name = null;
          if (containsNodeName)
          {
        	  name = rs.getString("NODE_NAME");
          }
          String type = null;
          // A node is active unless ACTIVE holds N in any case; a missing column or a null value
          // leaves it active.
          String flag = "Y";
          if (containsNodeType)
          {
        	  type = (String)rs.getObject("NODE_TYPE");
          }
          if (containsActive)
          {
        	  flag = rs.getString("ACTIVE");
          }
          if (flag != null)
          {
        	  flag = flag.toUpperCase();
          }

          JGeometry geomObj=null;
          Object obj = null;
          
          if (metadata.isSpatial())
          {
	          if (metadata.isSDOGeometry())
	          {
	        	  if (geomCol != null)
	        	  {
	        		  // The name is upper-cased before lookup to match the upper-case names the
	        		  // result set reports.
	        		  obj =  rs.getObject(geomCol.toUpperCase());
	        	  }
	          }
	        	 
	          if (obj != null)
	          {
	        	  // JGeometry.load turns the driver STRUCT into a JGeometry; a null column leaves
	        	  // the node without geometry.
	        	  geomObj = JGeometry.load((STRUCT)obj);
	          }
          }
          
          boolean activeFlag = true;
          if (flag != null && flag.equalsIgnoreCase("N"))
            activeFlag = false;

          double cost = 0.0;
          if (nodeCostCol != null && containsNodeCost)
            cost = rs.getDouble(nodeCostCol.toUpperCase());

          double duration = 0.0;
          // The duration is read from the node row under the metadata's node duration column, and
          // it defaults to 0.0 when that column is absent.
          if (linkCostCol != null && containsLinkCost)
            duration = rs.getDouble(linkCostCol.toUpperCase());

          int geomID = -1;
          double measure = 0;
          // Without LRS the node keeps geomID -1 and measure 0, and the setters further down are
          // not called.
          if (metadata.isLRSGeometry())
          {
        	  geomID = rs.getInt("GEOM_ID");
        	  measure = rs.getDouble("MEASURE");
          }
          
          //Process Hierarchical Structure.
          Integer parentID = null;
          int hierarchyLevel = 1;

          if (metadata.isHierarchical())
          {
        	  // Read as BigDecimal so a null parent stays null; getInt would turn it into 0.
        	  BigDecimal temp = rs.getBigDecimal("PARENT_NODE_ID");
        	  if (temp != null)
        	  {
        	    parentID = new Integer(temp.intValue());
        	  }
        	  hierarchyLevel = rs.getInt("HIERARCHY_LEVEL");
        	  // getInt returns 0 for a null level, so both null and 0 become level 1. That is also
        	  // the level every non-hierarchical node gets.
        	  if (hierarchyLevel == 0)
        	  {
        	    hierarchyLevel = 1;
        	  }
          }

          int nodePartitionID=0;
          
          if (containsPartition)
          {
        	  nodePartitionID=rs.getInt(nodePartitionCol);
          }
          
          node = new NodeImpl(nodeID, name, activeFlag, cost, null, null, geomObj);
          node.setHierarchyLevel(hierarchyLevel);
          if (containsPartition)
          {
            node.setPartitionID(nodePartitionID);
          }
          if (containsNodeType)
          {
        	  node.setType(type);
          }
          ((NodeImpl)node).setHierarchyInfo(parentID, null);
          node.setDuration(duration);
          if (metadata.isLRSGeometry())
          {
        	  node.setGeomID(geomID);
        	  node.setMeasure(measure);
          }
          // Example: node 7 at level 2 goes to hm.get(2).put(7, node). A repeated node id at the
          // same level replaces the earlier node.
          HashMap hpm = (HashMap)hm.get(new Integer(hierarchyLevel));
          if (hpm == null)
          {
        	  hpm = new HashMap();
        	  hm.put(new Integer(hierarchyLevel), hpm);
          }
          hpm.put(new Integer(nodeID), node);
        }
      }
      catch (SQLException se)
      {
        // Only lock failures become NetworkDataException; any other SQLException reaches the
        // caller unchanged.
        if (isLockException(se))
        {
          throw new NetworkDataException("Node Table Locked...");
        }
        else
        {
          throw se;
        }
      }
      finally
      {
        // Errors while closing are ignored, so they cannot replace an exception already thrown
        // from the try block.
        try
        {
          if (rs != null)
          {
            rs.close();
            rs = null;
          }
          if (rs2 != null)
          {
            rs2.close();
            rs2 = null;
          }

          if (rs1 != null)
          {
            rs1.close();
            rs1 = null;
          }

          if (stmt != null)
          {
            stmt.close();
            stmt = null;
          }
          if (stmt1 != null)
          {
            stmt1.close();
            stmt1 = null;
          }
        }
        catch (SQLException ex)
        {
        }
      }
      //process Topology Geometry if any
      try {
      // Geometries loaded in the main loop are overwritten here, including with null when the
      // function returns no geometry for a node.
      if (metadata.isLRSGeometry() || metadata.isTopoGeometry())
      {
        STRUCT geomObj = null;
        int nodeID = 0;

        stmt = conn.createStatement();
        //optimize the fetch size to improve the performance.
        stmt.setFetchSize(100);
        sql = "SELECT NODE_ID, sdo_net.get_node_geometry(" + "'" + metadata.getName() + "'" + ",node_id) " +
              " FROM " + nodeTable;
        partitionStr = partitionCol + " = " ;


        // As in the first query, this one is narrowed only when the link table has the partition
        // column; otherwise it fetches every node's geometry.
        if(NetworkUtility.columnExists(conn, linkTable, partitionCol)) {

          sql = " SELECT node_id, sdo_net.get_node_geometry(" + "'" + metadata.getName() + "'" + ",node_id)" +
                " from  " + nodeTable +
                " where node_id in ( " +
                " (select distinct start_node_id from " + linkTable + " where " + partitionStr + partitionID + ") " +
                " union " +
                " (select distinct end_node_id from " + linkTable + " where " + partitionStr + partitionID + ")) ";

        }

        if (lock)//Try to lock
        {
          sql += " FOR UPDATE NOWAIT ";  //lock the table and return immediately if lock cannot be obtained

        }
        // Column 1 is the node id and column 2 the geometry STRUCT from sdo_net.get_node_geometry.
        rs = stmt.executeQuery(sql);

        while (rs.next())
        {
            nodeID = rs.getInt(1);
            geomObj = (STRUCT)rs.getObject(2);
            JGeometry geometry = null;
            if(geomObj != null) {
            	geometry = JGeometry.load(geomObj);
            }
            //set the geometry object to node.
            node = getNodeFromMap(hm, nodeID);
            if (node != null)
            {
              node.setGeometry(geometry);
            }

        }
      }
      }
	   catch (SQLException se)
	      {
	        if (isLockException(se))
	        {
	          throw new NetworkDataException("Node Table Locked...");
	        }
	        else
	        {
	          throw se;
	        }
	      }
	      finally
	      {
	        try
	        {
	          if (rs != null)
	          {
	            rs.close();
	            rs = null;
	          }

	          if (stmt != null)
	          {
	            stmt.close();
	            stmt = null;
	          }
	        }
	        catch (SQLException ex)
	        {
	        }
	      }
	      
        // Because the cost column counts as a function, it is placed directly in the select list
        // so the database evaluates it for each node row.
        if (nodeCostFlag)
        {
        	        
        	
          try
          {
        	  	sql = "SELECT NODE_ID, " + 
                  nodeCostCol + 
                  "  FROM " + nodeTable;
        	  	String partitionStr1 = partitionCol + " = " ;

        	  	// The same partition filter as the geometry pass: it is applied only when the link
        	  	// table has the partition column.
        	  	if(NetworkUtility.columnExists(conn, linkTable, partitionCol)) {
        	  		
        	  		  sql = " SELECT NODE_ID," + 
              				  nodeCostCol + 
              				  "  FROM " + nodeTable +
              				  " where node_id in ( " +
              				  " (select distinct start_node_id from " + linkTable + " where " + 
              				  partitionStr1 + partitionID + ") " +
              				  " union " +
              				  " (select distinct end_node_id from " + linkTable + " where " + 
              				  partitionStr1 + partitionID + ")) ";	
        	  		
        	  	}

              if (lock)//Try to lock
              {
                sql += " FOR UPDATE NOWAIT ";  //lock the table and return immediately if lock cannot be obtained

              }
            
        	  stmt = conn.createStatement();
              //optimize the fetch size to improve the performance.
              stmt.setFetchSize(100);
              
              rs = stmt.executeQuery(sql);
              
              // Each cost replaces the value read in the main loop; ids that are not in the map
              // are ignored.
              while(rs.next()) {
            	  
            	  int nodeID = rs.getInt(1);
                  double nodeCost = rs.getDouble(2);
                 
                  //set the cost of the node.
                  node = getNodeFromMap(hm, nodeID);
                  if (node != null)
                  {
                    node.setCost(nodeCost);
                  }
            	  
              }
          }
          catch (SQLException se)
          {
            if (isLockException(se))
		    {
		      throw new NetworkDataException("Node Table Locked...");
		    }
		    else
		    {
              // Unlike the earlier passes, any other SQL error here is wrapped in
              // NetworkDataException with the failing SQL text attached.
              throw new NetworkDataException(se + "\n" + sql); 
            }
          }
          finally
          {
            try
            {
              if (rs != null)
              {
                rs.close();
                rs = null;
              }
              if (stmt != null)
              {
                stmt.close();
                stmt = null;
              }
            }
            catch (SQLException ex)
            {
            }
          }

        }

      // The map may be empty when no rows matched; nodes with no partition column keep the default
      // partition set by NodeImpl.
      return hm;
   }

  /*
   * Loads a network's links from database tables into memory and groups them by hierarchy level.
   * readLinkMap first checks that the link and node tables have their ID columns. It then runs one
   * link query built from the metadata and the filters, and turns each row into a LinkImpl whose two
   * end nodes must already be in the supplied node map. After that main pass, separate queries may
   * run to fill in geometries for LRS or topology networks, and costs when the cost is named as a
   * function. These later queries attach values to links already loaded, matched by link ID.
   * Database lock errors are rethrown as NetworkDataException.
   */
  
    /**
     * Reads the links of the network. The returned map is keyed by link
     * hierarchy level; each value maps link IDs to links.
     */
    private HashMap readLinkMap(Connection conn, NetworkMetadata metadata, HashMap nodeNetworkMap,
                                boolean activeOnly, String linkFilter, String nodeFilter, 
                                boolean noGeom) throws SQLException, NetworkDataException {
        // map stays null until the query runs, so every early return before that point gives the
        // caller null rather than an empty map.
        HashMap map = null;
        ResultSet rset1=null, rset2=null, rset3=null, rset4=null;
        Statement stmt1=null, stmt2=null, stmt3 =null;
        
        // If the connection, metadata or node map is missing, the method returns null at once and
        // reads nothing.
        if ((conn == null) || (metadata == null) ||
            (nodeNetworkMap == null))
            return map;
      
        String linkGeom = metadata.getLinkGeomMetadata().getTableName();
        String linkGeomColumn =  metadata.getLinkGeomMetadata().getColumnName();
        String nodeGeom = metadata.getNodeGeomMetadata().getTableName();
        metadata.getNodeGeomMetadata().getColumnName();
        metadata.getLinkGeomMetadata().getSrid();
        metadata.getLinkGeomMetadata().getNoOfDims();
        String linkCost = metadata.getLinkCostColumn();
        // isLinkCostPL is evaluated on the cost name as the metadata gives it, before it is
        // upper-cased below. It later decides whether the separate cost query runs after the main
        // pass.
        boolean isLinkCostPL = isFunctionName(linkCost);
        
        String linkDuration = metadata.getLinkDurationColumn();
        isFunctionName(linkDuration);
        String linkPartition = metadata.getLinkPartitionColumn() == null ? "PARTITION_ID" : metadata.getLinkPartitionColumn();

        Link link =null;
        // Without a link table name there is nothing to query, so the method returns null.
        if (linkGeom == null) 
          return  null;
        
        // These checks go against the tables before any query runs. A missing ID column prints a
        // message and returns null.
        if (!NetworkUtility.columnExists(conn, linkGeom, "LINK_ID")) {
            System.out.println("Link Column: LINK_ID missing!");
            return null;
        }
        if (!NetworkUtility.columnExists(conn, nodeGeom, "NODE_ID")) {
            System.out.println("Node Column: NODE_ID missing!");
            return null;
        }
        
        // Column names are upper-cased so they can be matched against the query's column set by
        // plain equality, the same way as the fixed upper-case names below.
        if  (linkGeomColumn != null) linkGeomColumn = linkGeomColumn.toUpperCase();        
        if  (linkCost != null) linkCost = linkCost.toUpperCase();  
        if  (linkDuration != null) linkDuration = linkDuration.toUpperCase();            
        
        int linkID = -1;
        Node startNetworkNode =null, endNetworkNode=null;            
        String linkName=null, fromNode=null, toNode=null, linkType=null;
        int linkLevel=-1;
        String linkActive="Y";        
        double linkCostValue=-1, linkDurationValue=-1;
        BigDecimal bdParentLinkID= null;
        // The SQL text carries the link and node filters and the activeOnly and noGeom choices.
        // Which columns its result holds decides which fields the loop reads.
        String linkSQLStr = getSQLLinkFilterString(metadata, linkFilter, nodeFilter, activeOnly, noGeom);
        try {              
            stmt1 =  conn.createStatement();
            stmt2 =  conn.createStatement();
            stmt3 =  conn.createStatement();
            // Rows are fetched 100 at a time from the main link query.
            stmt1.setFetchSize(100);     
            rset1 = stmt1.executeQuery(linkSQLStr);                 
          
            // From here on, a failed column check returns this empty map rather than null.
            map = new HashMap();
            boolean linkCostColumnFound = false,activeColumnFound=false;
            boolean linkLevelColumnFound=false, linkDurationColumnFound = false;
            boolean linkNameColumnFound=false, linkTypeColumnFound=false;           
            boolean partitionIDColumnFound = false, bidirectedColumnFound = false;
            HashSet columnSet = NetworkUtility.getColumnNames(rset1);
            // LINK_ID, START_NODE_ID and END_NODE_ID are the columns every link row needs.
            if (!columnSet.contains("LINK_ID")) {
                System.out.println("Link Column: LINK_ID missing!");
                return map;
            }
            
            if (!columnSet.contains("START_NODE_ID")) {
                System.out.println("Link Column: START_NODE_ID missing!");
                return map;
            }
            
            if (!columnSet.contains("END_NODE_ID")) {
                System.out.println("Link Column: END_NODE_ID missing!");
                return map;       
            }

            // A cost given as a function name need not be a column of the result; its values
            // arrive in the later cost pass.
            if (linkCost != null) {
              if (!isFunctionName(linkCost) && !columnSet.contains(linkCost)) {
                System.out.println("Link Column: "+linkCost+" missing!");
                return map;
              }
            }
            
            // The geometry column is required only when the network uses SDO geometry and a column
            // name is configured.
            if (metadata.isSDOGeometry())
            if (linkGeomColumn != null) {
              if (!columnSet.contains(linkGeomColumn)) {
                System.out.println("Link Geometry Column:"+linkGeomColumn+" missing!");
                return map;
              }
            }
            
            // Spatial LRS networks must supply a geometry ID and a start and end measure for each
            // link.
            if (metadata.isSpatial() && metadata.isLRSGeometry()) {                
              if (!columnSet.contains("GEOM_ID") ||
                 !columnSet.contains("START_MEASURE") ||
                 !columnSet.contains("END_MEASURE")) {
                 System.out.println("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!");
                return map;
              }
            }
            
            if (metadata.isSpatial() && metadata.isTopoGeometry()) {                
              if (!columnSet.contains("TOPO_GEOMETRY")) {
                System.out.println("Link ToPo Geometry Column: TOPO_GEOMETRY missing!");
                return map;
              }
            }
            
            // Hierarchical networks need each link's parent link ID.
            if (metadata.isHierarchical() && !columnSet.contains("PARENT_LINK_ID")) {
               System.out.println("Link Hierarchical Column:  PARENT_LINK_ID missing!");
               return map;
            }
                           

            // Optional columns are detected once here, so the row loop only tests booleans.
            if (columnSet.contains("LINK_NAME")) linkNameColumnFound=true; 
            if (columnSet.contains("LINK_LEVEL")) linkLevelColumnFound=true;            
            if (columnSet.contains("ACTIVE")) activeColumnFound=true; 
            if (columnSet.contains(linkPartition)) partitionIDColumnFound=true; 
            if (columnSet.contains(linkCost))  linkCostColumnFound=true; 
            if (columnSet.contains("LINK_TYPE")) linkTypeColumnFound=true; 
            // BIDIRECTED is only honoured for networks that are not undirected.
            if ((metadata.isUndirected() == false) && (columnSet.contains("BIDIRECTED"))) bidirectedColumnFound=true; 
            if (columnSet.contains(linkDuration))  linkDurationColumnFound=true; 
            
            while (rset1.next()) {               
                linkID = rset1.getInt("LINK_ID");
                linkName = null;
                
                if (linkNameColumnFound) { 
                  linkName = rset1.getString("LINK_NAME");
                }
                
                fromNode = rset1.getInt("START_NODE_ID")+"";
                toNode  = rset1.getInt("END_NODE_ID")+"";
                if (nodeNetworkMap != null) {                    
                  // Node IDs are turned into strings and parsed back to int for the lookup in the
                  // node map.
                  startNetworkNode = findNetworkNode(nodeNetworkMap, Integer.parseInt(fromNode));
                  endNetworkNode = findNetworkNode(nodeNetworkMap, Integer.parseInt(toNode));
                  
                  // A link is skipped whenever either end node is absent from the node map, for
                  // example a node excluded by the node filter. No returned link therefore refers
                  // to a node outside that map.
                  if ((startNetworkNode == null) || (endNetworkNode == null)) continue;
                 } 
                                  
                // Without a LINK_LEVEL column every link gets level 0.
                if (linkLevelColumnFound) linkLevel = rset1.getInt("LINK_LEVEL");
                else  linkLevel = 0;
               
                // A link is active unless ACTIVE holds N in any case. A null ACTIVE value or a
                // missing column counts as active.
                linkActive="Y";
                if (activeColumnFound)
                    linkActive = rset1.getString("ACTIVE");
                
                if (linkActive != null)  linkActive = linkActive.toUpperCase();
                               
                boolean isActive=false;
                if (linkActive != null && linkActive.equals("N"))  isActive=false;
                else  isActive=true;
              
                // Cost defaults to 1 when no cost column is configured or present. For a
                // function-named cost, the 1 stays until the cost pass below replaces it.
                linkCostValue=1;                              
                if (linkCost != null) {
                  if (linkCostColumnFound) {                        
                      linkCostValue = rset1.getDouble(linkCost);
                  }
                }
                
                // Duration defaults to 0 unless a duration column is configured and present.
                linkDurationValue=0;                              
                if (linkDuration != null) {
                  if (linkDurationColumnFound) {                        
                      linkDurationValue = rset1.getDouble(linkDuration);
                  }
                }

                linkType = null;
                // LINK_TYPE is cast to String, so a column of another SQL type would throw
                // ClassCastException here.
                if (linkTypeColumnFound) linkType = (String)rset1.getObject("LINK_TYPE");
                
                boolean bidirected = false;
                String bidirectedStr = null;
                
                // On a directed network, a link is bidirected only when BIDIRECTED equals Y,
                // ignoring case. On any other network every link is bidirected.
                if (metadata.isDirected()) {
                  if (bidirectedColumnFound)
                    bidirectedStr = rset1.getString("BIDIRECTED");
                  if ((bidirectedStr != null) && (bidirectedStr.equalsIgnoreCase("Y")))
                    bidirected = true;
                 }
                 else bidirected = true;               
                 
                 Object sdoGeomObj = null;       
                 JGeometry sdoGeometry=null;
                 // Geometry is loaded only for spatial SDO networks. A null column value leaves
                 // the link without geometry.
                 if (metadata.isSpatial()) {
                   if (metadata.isSDOGeometry()) {                   
                     if (linkGeomColumn != null) sdoGeomObj = rset1.getObject(linkGeomColumn);
                   }
                   
                   if (sdoGeomObj != null)
                     sdoGeometry = JGeometry.load((STRUCT)sdoGeomObj);
                   else sdoGeometry = null; 
                 }

                int linkGeomID = 0;
                double startMeasure = 0, endMeasure=0;

                // LRS links keep a geometry ID and a measure range. Their shape comes from the
                // geometry pass after this loop.
                if (metadata.isLRSGeometry()) {
                 linkGeomID = rset1.getInt("GEOM_ID");
                 startMeasure = rset1.getDouble("START_MEASURE");
                 endMeasure = rset1.getDouble("END_MEASURE");                 
                 }
                
                Integer parentID = null;
                int linkHierarchyLevel=1;                

                if (metadata.isHierarchical()) {                 
                 // PARENT_LINK_ID is read as BigDecimal so a SQL null stays null. Non-null values
                 // are narrowed with intValue.
                 bdParentLinkID = rset1.getBigDecimal("PARENT_LINK_ID");
                 if (bdParentLinkID != null) parentID = new Integer(bdParentLinkID.intValue());                
                 
                 // a node level of 0 puts the link on level 1
                 linkHierarchyLevel = startNetworkNode.getHierarchyLevel();
                 // The level comes from the start node. For example, start node level 0 or 1 gives
                 // key 1, and level 3 gives key 3.
                 if (linkHierarchyLevel == 0)
                    linkHierarchyLevel = 1;
                 
                }  
                
                 // The constructor takes the core fields. Type, hierarchy, duration, direction and
                 // LRS data are set on the new link afterwards.
                 link = new LinkImpl(linkID, linkName, startNetworkNode,
                 endNetworkNode, isActive, linkCostValue, linkLevel, sdoGeometry);
                 link.setType(linkType);                  
                 ((LinkImpl)link).setHierarchyInfo(parentID, null);
                 link.setDuration(linkDurationValue); 
                 if (partitionIDColumnFound) link.setPartitionID(rset1.getInt(linkPartition));
                 
                 // setBidirected is called only for true, so other links keep whatever LinkImpl
                 // holds by default.
                 if (bidirected) ( (LinkImpl) link).setBidirected(bidirected);
                 if (metadata.isLRSGeometry()) {                     
                   link.setGeomID(linkGeomID);                    
                   link.setMeasure(startMeasure, endMeasure);                     
                 }                                
                 
                 sdoGeometry = null;                 
                 // Links are filed as level to ID to link. For example, link 7 whose start node
                 // has level 2 ends up at map.get(2).get(7). A repeated link ID on the same level
                 // replaces the earlier link.
                 Object key = new Integer(linkHierarchyLevel);                                
                 HashMap linkMap = (HashMap) map.get(key);                 
                 if (linkMap == null) {
                         linkMap = new HashMap();
                         map.put(key, linkMap);
                 }
                 linkMap.put(new Integer(linkID), link);

            } 
          } catch (SQLException e) {
            // Lock errors become NetworkDataException; any other SQLException is rethrown
            // unchanged.
            if (isLockException(e))
                 throw new NetworkDataException("Link Table Locked...");
            else
                 throw e;
          } finally {              
            // Every result set and statement is closed. Errors from closing are swallowed so they
            // cannot hide an exception thrown by the try block.
            try {
              if (rset1!= null) { rset1.close(); rset1 = null; }
              if (rset2!= null) { rset2.close(); rset2 = null; }
              if (rset3!= null) { rset3.close(); rset3 = null; }
              if (rset4!= null) { rset4.close(); rset4 = null; }
              if (stmt1!= null) { stmt1.close(); stmt1 = null; }
              if (stmt2!= null) { stmt2.close(); stmt2 = null; }
              if (stmt3!= null) { stmt3.close(); stmt3 = null; }
            } catch (SQLException e) {}
          }          
          // The geometry pass runs for LRS and topology networks. Its rows are matched to links
          // already in the map, and rows for links the main pass skipped are ignored.
          if (metadata.isLRSGeometry() || metadata.isTopoGeometry()) {
              try {
                String linkGeomSQLStr = getSQLLinkGeomFilterString(metadata, linkFilter, nodeFilter, noGeom);                    
                stmt1 =  conn.createStatement();
                rset1=null;
                stmt1.setFetchSize(100);     
                rset1 = stmt1.executeQuery(linkGeomSQLStr);                 
                int currLinkID;
                Object sdoGeomObj = null;
                JGeometry geometry = null;
                while (rset1.next()) {
                  // Columns are read by position: column 1 is the link ID and column 2 the
                  // geometry.
                  currLinkID = rset1.getInt(1);
                  sdoGeomObj = rset1.getObject(2);
                  geometry = null;
                  // A null geometry in this query clears the link's geometry, since setGeometry is
                  // still called with null.
                  if (sdoGeomObj != null)
                    geometry = JGeometry.load((STRUCT)sdoGeomObj);
                  link = getLinkFromMap(map, currLinkID);
                  if (link != null)
                    link.setGeometry(geometry);
                }
               } catch (SQLException e) {
                  if (isLockException(e))
                    throw new NetworkDataException("Link Table Locked...");
                  else
                     throw e;
               } finally {
                try {
                  if (rset1 != null) { rset1.close(); rset1 = null; }                
                  if (stmt1 != null) { stmt1.close(); stmt1 = null; }                 
                } catch(SQLException e) {}                    
              }              
          }       
          
           // When the cost is a function, this pass runs a separate query of link ID and computed
           // cost, and overwrites the default cost of 1 on each matching loaded link.
           if (isLinkCostPL) {
              try {
                String linkCostSQLStr = getSQLLinkCostFilterString(metadata, linkFilter, nodeFilter, noGeom);  
                stmt1 =  conn.createStatement();
                rset1=null;
                stmt1.setFetchSize(100);     
                rset1 = stmt1.executeQuery(linkCostSQLStr);                 
                int currLinkID;
                while (rset1.next()) {
                  currLinkID = rset1.getInt(1);                  
                  linkCostValue = rset1.getDouble(2);
                  link = getLinkFromMap(map, currLinkID);
                  if (link != null)
                    link.setCost(linkCostValue);
                }
               } catch (SQLException e) {
                  if (isLockException(e))
                    throw new NetworkDataException("Link Table Locked...");
                  else
                     throw e;
               } finally {
                try {
                  if (rset1 != null) { rset1.close(); rset1 = null; }                
                  if (stmt1 != null) { stmt1.close(); stmt1 = null; }                 
                } catch(SQLException e) {}                    
              }              
          }        

          // The map may be empty when no row passed the node-map check, but it is never null on
          // this path.
          return  map;
    }

  private String getSQLNodeFilterString(NetworkMetadata nmd, String nodeFilter,
                                        String linkFilter, boolean forUpdate, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(linkFilter == null)
    {
      if(nodeFilter == null)
      {
        // false & false
        sb = new StringBuffer();
        sb.append(" SELECT * FROM ");
        sb.append(nodeTable);
        nodeQuery = sb.toString();
      }
      else
      {
        if (directOnly)
        {
          // true & false
          sb = new StringBuffer();
          sb.append(" SELECT n.* FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ");
          sb.append(nodeFilter);
          nodeQuery = sb.toString();
        }
        else
        {
          // links touching a node that passes the node filter
          sb = new StringBuffer();
          sb.append(" SELECT distinct l.link_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ( l.start_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(") ");
          sb.append(" OR ");
          sb.append("(l.end_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(" )");
          String sql = sb.toString();

          // then get nodes for filtered linkid
          sb = new StringBuffer();
          sb.append(" ( SELECT l.start_node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append("( ");
          sb.append(sql);
          sb.append(" ) u ");
          sb.append(" WHERE l.link_id = u.link_id ");
          sb.append(" UNION ");
          sb.append("  SELECT l.end_node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, (");
          sb.append(sql);
          sb.append(" ) v ");
          sb.append(" WHERE l.link_id = v.link_id) ");
          String nodeidList = sb.toString();

          // get nodes where node_id in (nodes for filtered linkid)
          sb = new StringBuffer();
          sb.append(" SELECT n.* FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE n.node_id in ");
          sb.append(nodeidList);
          sb.append("");
          nodeQuery = sb.toString();
        }
      }
    }
    else   // link filter is not null
    {
      if(directOnly)
      {
        String sPre;
        String sMid, sPost;

        sPre = " SELECT n.* FROM " +nodeTable+ " n ";

        // nodes from filtered links
        sMid = " ( SELECT l.start_node_id  FROM " +linkTable+ " l " +
               " WHERE " +linkFilter+ " UNION " +
               " SELECT l.end_node_id  FROM " +linkTable+ " l " +
               " WHERE " +linkFilter+ ")  ";
        sPost = "  WHERE n.node_id in " +sMid;
        nodeQuery = sPre + sPost;

        // and filter for nd
        if (nodeFilter != null)
        { nodeQuery = nodeQuery + " AND " +nodeFilter; }
      }
      else
      {
        // sub-query to get connected links for filtered nd
        String sqlNodes = null;
        if (nodeFilter != null)
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l, " +nodeTable+ " n "
                        + " WHERE (( l.start_node_id = n.node_id "
                        + " AND " +nodeFilter+ ") "
                        + " OR " + "(l.end_node_id = n.node_id "
                        + " AND " +nodeFilter+ " ))"
                        + " AND " + linkFilter;
        }
        else
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l "
                      + " WHERE " +linkFilter;
        }

        // get the connected filtered nodes
        sb = new StringBuffer();
        sb.append(" (SELECT l.start_node_id  FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append("( ");
        sb.append(sqlNodes);
        sb.append(" ) u ");
        sb.append(" WHERE l.link_id = u.link_id ");
        sb.append(" UNION ");
        sb.append(" SELECT l.end_node_id   FROM ");
        sb.append(linkTable);
        sb.append(" l, (");
        sb.append(sqlNodes);
        sb.append(" ) v ");
        sb.append(" WHERE l.link_id = v.link_id) ");
        String nodeidList = sb.toString();

        // get the nodes
        sb = new StringBuffer();
        sb.append(" SELECT n.* FROM ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE n.node_id in  ");
        sb.append(nodeidList);
        sb.append("  ");
        nodeQuery = sb.toString();
      }
    }
    
    if(forUpdate)
    {
      sb = new StringBuffer();
      sb.append(nodeQuery);
      sb.append(" FOR UPDATE NOWAIT ");
      nodeQuery = sb.toString();
    }
    return nodeQuery;
  }

  private String getSQLNodeFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter, boolean forUpdate)
  {
    boolean directOnly = true; // query the filtered nodes directly
    return getSQLNodeFilterString(nmd, nodeFilter, linkFilter, forUpdate, directOnly);
  }

  private String getSQLNodeGeomFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String nwName    = nmd.getName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(linkFilter == null)
    {
      if(nodeFilter == null)
      {
        sb = new StringBuffer();
        sb.append(" SELECT NODE_ID, sdo_net.get_node_geometry('");
        sb.append(nwName);
        sb.append("',node_id) FROM ");
        sb.append(nodeTable);
        nodeQuery = sb.toString();
      }
      else
      {
        if (directOnly)
        {
          // true & false
          sb = new StringBuffer();
          sb.append(" SELECT n.NODE_ID, sdo_net.get_node_geometry('");
          sb.append(nwName);
          sb.append("',n.node_id) FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ");
          sb.append(nodeFilter);
          nodeQuery = sb.toString();
        }
        else
        {
          sb= new StringBuffer();
          sb.append(" SELECT distinct l.link_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ( l.start_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(") ");
          sb.append(" OR ");
          sb.append("(l.end_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(" )");
          String linkSql = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT l.start_node_id node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append("( ");
          sb.append(linkSql);
          sb.append(" ) u ");
          sb.append(" WHERE l.link_id = u.link_id ");
          sb.append(" UNION ");
          sb.append(" SELECT l.end_node_id  node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, (");
          sb.append(linkSql);
          sb.append(" ) v ");
          sb.append(" WHERE l.link_id = v.link_id ");
          String nodeidList = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT n.node_id, sdo_net.get_node_geometry('");
          sb.append(nwName);
          sb.append("',n.node_id) FROM ");
          sb.append(nodeTable);
          sb.append(" n, ");
          sb.append("( ");
          sb.append(nodeidList);
          sb.append(") b ");
          sb.append(" WHERE n.node_id = b.node_id");
          nodeQuery = sb.toString();
        }
      }
    }
    else   // link filter is not null
    {
      if (directOnly)
      {
        StringBuffer sPre, sMid, sPost;

        sPre = new StringBuffer();
        sPre.append(" SELECT n.NODE_ID, sdo_net.get_node_geometry('");
        sPre.append(nwName);
        sPre.append("',n.node_id) FROM ");
        sPre.append(nodeTable); sPre.append(" n, ");

        // nodes from filtered links
        sMid = new StringBuffer();
        sMid.append(" (( SELECT l.start_node_id node_id FROM ");
        sMid.append(linkTable); sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(") UNION ");
        sMid.append(" (SELECT l.end_node_id node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(")) b ");

        sPost = new StringBuffer();
        sPost.append( "  WHERE n.node_id = b.node_id " );
        nodeQuery = sPre.toString() + sMid + sPost;

        // filter for nd
        if (nodeFilter != null)
        { nodeQuery = nodeQuery + " AND " + nodeFilter; }
      }
      else
      {
        // links connected to the filtered nodes that pass the link filter
        String sqlNodes = null;
        if (nodeFilter != null)
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l, " +nodeTable+ " n "
                        + " WHERE (( l.start_node_id = n.node_id "
                        + " AND " +nodeFilter+ ") "
                        + " OR " + "(l.end_node_id = n.node_id "
                        + " AND " +nodeFilter+ " ))"
                        + " AND " + linkFilter;
        }
        else
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l "
                      + " WHERE " +linkFilter;
        }

        // get the connected filtered nodes
        String qry =
          " SELECT l.start_node_id node_id FROM "
          +linkTable+ " l, ( "
          +sqlNodes+ " ) u "
          +" WHERE l.link_id = u.link_id "
          + " UNION "
          +" SELECT l.end_node_id  node_id FROM "
          +linkTable+ " l, ("
          +sqlNodes+ " ) v "
          +" WHERE l.link_id = v.link_id ";
        nodeQuery =
          " SELECT n.NODE_ID, sdo_net.get_node_geometry('" +nwName+ "',n.node_id)"
          +" FROM " +nodeTable+ " n, "
          +"( " +qry+ ") b "
          +" WHERE n.node_id = b.node_id";
      }
    }
    return nodeQuery;
  }

  private String getSQLNodeGeomFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLNodeGeomFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  /*
   *  Builds the query for node ids and their cost column values.
   */
  private String getSQLNodeCostFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String costColumn = nmd.getNodeCostColumn();
    StringBuffer sb = null;

    if(nodeTable == null || linkTable == null)
      return null;
    
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(linkFilter == null)
    {
      if(nodeFilter == null)
      {
        sb = new StringBuffer();
        sb.append(" SELECT node_id, ");
        sb.append(costColumn);
        sb.append("  FROM ");
        sb.append(nodeTable);
        nodeQuery = sb.toString();
      }
      else
      {
        if (directOnly)
        {
          // true & false
          sb = new StringBuffer();
          sb.append(" SELECT n.node_id, ");
          sb.append(costColumn).append(" FROM ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ");
          sb.append(nodeFilter);
          nodeQuery = sb.toString();
        }
        else
        {
          sb= new StringBuffer();
          sb.append(" SELECT distinct l.link_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append(nodeTable);
          sb.append(" n ");
          sb.append(" WHERE ( l.start_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(") ");
          sb.append(" OR ");
          sb.append("(l.end_node_id = n.node_id ");
          sb.append(" AND ");
          sb.append(nodeFilter);
          sb.append(" )");
          String linkSql = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT l.start_node_id node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, ");
          sb.append("( ");
          sb.append(linkSql);
          sb.append(" ) u ");
          sb.append(" WHERE l.link_id = u.link_id ");
          sb.append(" UNION ");
          sb.append(" SELECT l.end_node_id  node_id FROM ");
          sb.append(linkTable);
          sb.append(" l, (");
          sb.append(linkSql);
          sb.append(" ) v ");
          sb.append(" WHERE l.link_id = v.link_id ");
          String nodeidList = sb.toString();

          sb = new StringBuffer();
          sb.append(" SELECT n.node_id,  ");
          sb.append(costColumn);
          sb.append(" FROM ");
          sb.append(nodeTable);
          sb.append(" n, ");
          sb.append("( ");
          sb.append(nodeidList);
          sb.append(") b ");
          sb.append(" WHERE n.node_id = b.node_id");
          nodeQuery = sb.toString();
        }
      }
    }
    else   // link filter is not null
    {
      if (directOnly)
      {
        StringBuffer sPre, sMid, sPost;

        sPre = new StringBuffer();
        sPre.append(" SELECT n.node_id, ");
        sPre.append(costColumn); sPre.append(" FROM ");
        sPre.append(nodeTable); sPre.append(" n, ");

        // nodes from filtered links
        sMid = new StringBuffer();
        sMid.append(" (( SELECT l.start_node_id node_id FROM ");
        sMid.append(linkTable); sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(") UNION ");
        sMid.append(" (SELECT l.end_node_id node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" l ");
        sMid.append(" WHERE "); sMid.append(linkFilter);
        sMid.append(")) b ");

        sPost = new StringBuffer();
        sPost.append( "  WHERE n.node_id = b.node_id " );
        nodeQuery = sPre.toString() + sMid + sPost;

        // filter for nd
        if (nodeFilter != null)
        { nodeQuery = nodeQuery + " AND " + nodeFilter; }
      }
      else
      {
        // links connected to the filtered nodes that pass the link filter
        String sqlNodes = null;
        if (nodeFilter != null)
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l, " +nodeTable+ " n "
                        + " WHERE (( l.start_node_id = n.node_id "
                        + " AND " +nodeFilter+ ") "
                        + " OR " + "(l.end_node_id = n.node_id "
                        + " AND " +nodeFilter+ " ))"
                        + " AND " + linkFilter;
        }
        else
        {
          sqlNodes = " SELECT distinct l.link_id FROM " +linkTable+ " l "
                      + " WHERE " +linkFilter;
        }

        // get the connected filtered nodes
        String qry =
          " SELECT l.start_node_id node_id FROM "
          +linkTable+ " l, ( "
          +sqlNodes+ " ) u "
          +" WHERE l.link_id = u.link_id "
          + " UNION "
          +" SELECT l.end_node_id  node_id FROM "
          +linkTable+ " l, ("
          +sqlNodes+ " ) v "
          +" WHERE l.link_id = v.link_id ";
        nodeQuery =
          " SELECT n.node_id, "+costColumn
          +" FROM " +nodeTable+ " n, "
          +"( " +qry+ ") b "
          +" WHERE n.node_id = b.node_id";
      }
    }
    return nodeQuery;
  }

  private String getSQLNodeCostFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLNodeCostFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  private String getSQLLinkFilterString(NetworkMetadata nmd, String nodeFilter,
                                        String linkFilter, boolean forUpdate, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(nodeFilter == null)
    {
      // no node filter
      if(linkFilter == null)
      {
        // false & false
        sb = new StringBuffer();
        sb.append(" SELECT * FROM ");
        sb.append(linkTable);
        nodeQuery = sb.toString();
      }
      else
      {
        // false & true
        sb = new StringBuffer();
        sb.append(" SELECT l.* FROM ");
        sb.append(linkTable);
        sb.append(" l ");
        sb.append(" WHERE ");
        sb.append(linkFilter);
        nodeQuery = sb.toString();
      }
    }
    else
    {
      if(directOnly)
      {
        StringBuffer sPre, sMid, sPost;
        sPre = new StringBuffer();
        sPre.append(" SELECT l.* FROM ");
        sPre.append(linkTable);
        sPre.append(" l, ");

        // links whose start and end nodes pass the node filter
        sMid = new StringBuffer();
        sMid.append(" ( SELECT a.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" a, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" a.start_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") u");

        sMid.append(", ( SELECT b.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" b, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" b.end_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") v");

        if (linkFilter == null)
        { sPost = new StringBuffer();
          sPost.append(" WHERE l.link_id = u.link_id and l.link_id = v.link_id");
        }
        else
        {
          sPost = new StringBuffer();
          sPost.append(" WHERE ");
          sPost.append(linkFilter);
          sPost.append(" AND ");
          sPost.append(" l.link_id = u.link_id and l.link_id = v.link_id");
        }
        nodeQuery = sPre.toString() + sMid + sPost;
      }
      else
      {
        sb= new StringBuffer();
        sb.append(" SELECT distinct l.link_id FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE ( l.start_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(") ");
        sb.append(" OR ");
        sb.append("(l.end_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(" )");
        String sql = sb.toString();

        sb = new StringBuffer();
        sb.append(" SELECT l.* FROM ");
        sb.append(linkTable);
        sb.append(" l WHERE l.link_id in ");
        sb.append(" (");
        sb.append(sql);
        sb.append(" ) ");
        nodeQuery = sb.toString();
        // filter l
        if(linkFilter != null)
        {
          sb = new StringBuffer();
          sb.append(nodeQuery);
          sb.append(" AND ");
          sb.append(linkFilter);
          nodeQuery = sb.toString();
        }
      }
    }

    if(forUpdate)
    {
      sb = new StringBuffer();
      sb.append(nodeQuery);
      sb.append(" FOR UPDATE NOWAIT ");
      nodeQuery = sb.toString();
    }
    return nodeQuery;
  }

  private String getSQLLinkFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter, boolean forUpdate)
  {
    boolean directOnly = true;
    return getSQLLinkFilterString(nmd, nodeFilter, linkFilter, forUpdate, directOnly);
  }

  private String getSQLLinkGeomFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String nwName    = nmd.getName();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;
    
    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(nodeFilter == null)
    {
      // no node filter
      if(linkFilter == null)
      {
        // false & false
        sb= new StringBuffer();
        sb.append(" SELECT LINK_ID, sdo_net.get_link_geometry('");
        sb.append(nwName);
        sb.append("',link_id) FROM ");
        sb.append(linkTable);
        nodeQuery = sb.toString();
      }
      else
      {
        // false & true
        sb= new StringBuffer();
        sb.append(" SELECT l.LINK_ID, sdo_net.get_link_geometry('");
        sb.append(nwName);
        sb.append("',l.link_id) FROM ");
        sb.append(linkTable);
        sb.append(" l ");
        sb.append(" WHERE ");
        sb.append(linkFilter);
        nodeQuery = sb.toString();
      }
    }
    else
    {
      if(directOnly)
      {
        StringBuffer sPre, sMid, sPost;
        sPre = new StringBuffer();
        sPre.append(" SELECT l.LINK_ID, sdo_net.get_link_geometry('");
        sPre.append(nwName);
        sPre.append("',l.link_id) FROM ");
        sPre.append(linkTable);
        sPre.append(" l, ");

        // links whose start and end nodes pass the node filter
        sMid = new StringBuffer();
        sMid.append(" ( SELECT a.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" a, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" a.start_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") u");

        sMid.append(", ( SELECT b.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" b, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" b.end_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") v");

        if (linkFilter == null)
        { sPost = new StringBuffer();
          sPost.append(" WHERE l.link_id = u.link_id and l.link_id = v.link_id");
        }
        else
        {
          sPost = new StringBuffer();
          sPost.append(" WHERE ");
          sPost.append(linkFilter);
          sPost.append(" AND ");
          sPost.append(" l.link_id = u.link_id and l.link_id = v.link_id");
        }
        nodeQuery = sPre.toString() + sMid + sPost;
      }
      else
      {
        sb= new StringBuffer();
        sb.append(" SELECT distinct l.link_id FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE ( l.start_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(") ");
        sb.append(" OR ");
        sb.append("(l.end_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(" )");
        String sql = sb.toString();

        sb = new StringBuffer();
        sb.append(" SELECT l.LINK_ID, sdo_net.get_link_geometry('");
        sb.append(nwName);
        sb.append("',l.link_id) FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(" (");
        sb.append(sql);
        sb.append(" ) b");
        sb.append(" WHERE l.link_id = b.link_id ");
        nodeQuery = sb.toString();
        // filter l
        if(linkFilter != null)
        {
          sb = new StringBuffer();
          sb.append(nodeQuery);
          sb.append(" AND ");
          sb.append(linkFilter);
          nodeQuery = sb.toString();
        }
      }
    }
    return nodeQuery;
  }

  private String getSQLLinkGeomFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLLinkGeomFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  private String getSQLLinkCostFilterString(NetworkMetadata nmd, String nodeFilter,
                                            String linkFilter, boolean directOnly)
  {
    String nodeTable = nmd.getNodeGeomMetadata().getTableName();
    String linkTable = nmd.getLinkGeomMetadata().getTableName();
    String costColumn = nmd.getLinkCostColumn();
    StringBuffer sb = null;
    if(nodeTable == null || linkTable == null)
      return null;

    if(nodeFilter != null)
    {
      nodeFilter = nodeFilter.trim();
      if(nodeFilter.length() == 0)
        nodeFilter = null;
    }
    if(linkFilter != null)
    {
      linkFilter = linkFilter.trim();
      if(linkFilter.length() == 0)
        linkFilter = null;
    }
    String nodeQuery = null;
    if(nodeFilter == null)
    {
      // no node filter
      if(linkFilter == null)
      {
        // false & false
        sb= new StringBuffer();
        sb.append(" SELECT link_id, ");
        sb.append(costColumn);
        sb.append("  FROM ");
        sb.append(linkTable);
        nodeQuery = sb.toString();
      }
      else
      {
        // false & true
        sb= new StringBuffer();
        sb.append(" SELECT l.link_id,  ");
        sb.append(costColumn);
        sb.append(" FROM ");
        sb.append(linkTable);
        sb.append(" l ");
        sb.append(" WHERE ");
        sb.append(linkFilter);
        nodeQuery = sb.toString();
      }
    }
    else
    {
      if(directOnly)
      {
        StringBuffer sPre, sMid, sPost;
        sPre = new StringBuffer();
        sPre.append(" SELECT l.link_id, ");
        sPre.append(costColumn);
        sPre.append(" FROM ");
        sPre.append(linkTable);
        sPre.append(" l, ");

        // links whose start and end nodes pass the node filter
        sMid = new StringBuffer();
        sMid.append(" ( SELECT a.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" a, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" a.start_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") u");

        sMid.append(", ( SELECT b.link_id, n.node_id FROM ");
        sMid.append(linkTable);
        sMid.append(" b, ");
        sMid.append(nodeTable);
        sMid.append(" n  WHERE ");
        sMid.append(" b.end_node_id = n.node_id AND ");
        sMid.append(nodeFilter);  sMid.append(") v");

        if (linkFilter == null)
        { sPost = new StringBuffer();
          sPost.append(" WHERE l.link_id = u.link_id and l.link_id = v.link_id");
        }
        else
        {
          sPost = new StringBuffer();
          sPost.append(" WHERE ");
          sPost.append(linkFilter);
          sPost.append(" AND ");
          sPost.append(" l.link_id = u.link_id and l.link_id = v.link_id");
        }
        nodeQuery = sPre.toString() + sMid + sPost;
      }
      else
      {
        sb= new StringBuffer();
        sb.append(" SELECT distinct l.link_id FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(nodeTable);
        sb.append(" n ");
        sb.append(" WHERE ( l.start_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(") ");
        sb.append(" OR ");
        sb.append("(l.end_node_id = n.node_id ");
        sb.append(" AND ");
        sb.append(nodeFilter);
        sb.append(" )");
        String sql = sb.toString();

        sb = new StringBuffer();
        sb.append(" SELECT l.link_id, ");
        sb.append(costColumn);
        sb.append(" FROM ");
        sb.append(linkTable);
        sb.append(" l, ");
        sb.append(" (");
        sb.append(sql);
        sb.append(" ) b");
        sb.append(" WHERE l.link_id = b.link_id ");
        nodeQuery = sb.toString();
        // filter l
        if(linkFilter != null)
        {
          sb = new StringBuffer();
          sb.append(nodeQuery);
          sb.append(" AND ");
          sb.append(linkFilter);
          nodeQuery = sb.toString();
        }
      }
    }
    return nodeQuery;
  }

  private String getSQLLinkCostFilterString(NetworkMetadata nmd, String nodeFilter, String linkFilter)
  {
    boolean directOnly = true;
    return getSQLLinkCostFilterString(nmd, nodeFilter, linkFilter, directOnly);
  }

  /*
   * Reads a network's link table into memory as a two-level map: the outer key is an Integer
   * hierarchy level and the value is a HashMap from Integer link id to Link. The first query builds
   * one LinkImpl per row, attaches it to the start and end nodes found in the caller's node map, and
   * fills it from the optional columns that the result set actually has. For LRS or topology
   * networks, a second query then replaces each link's geometry with the one from
   * sdo_net.get_link_geometry. When the cost attribute is a function name, a third query replaces
   * each cost. All three queries share the same optional window restriction and FOR UPDATE NOWAIT
   * suffix, and any lock error becomes a NetworkDataException.
   */

  /**
   * Returns null when conn, metadata or nodeMap is null, when the link table name is null, or when
   * the LINK_ID or NODE_ID table column is missing. When a required result-set column is missing,
   * it returns an empty map instead. When forUpdate is true, the selected rows stay locked by the
   * caller's transaction.
   */
  private HashMap readLinkMap(Connection conn, 
                              NetworkMetadata metadata,
                              HashMap nodeMap, 
                              MBR mbr,
                              boolean forUpdate) throws SQLException, NetworkDataException
  {
    if (conn == null || metadata == null || nodeMap == null)
    {
      return null;
    }
    String linkGeomTable = metadata.getLinkGeomMetadata().getTableName();
    String linkGeomColumn = metadata.getLinkGeomMetadata().getColumnName();
    String nodeGeomTable = metadata.getNodeGeomMetadata().getTableName();
    String nodeGeomColumn = metadata.getNodeGeomMetadata().getColumnName();
    // The srid is used only to turn mbr into an SDO geometry for the window filters.
    int srid = metadata.getLinkGeomMetadata().getSrid(); 
    metadata.getLinkGeomMetadata().getNoOfDims();

    String costAttr = metadata.getLinkCostColumn();
    // Tested before the name is upper-cased, and it decides whether the final cost pass runs.
    boolean costIsFN = isFunctionName(costAttr);
    String durAttr = metadata.getLinkDurationColumn();
    isFunctionName(durAttr);
    String partAttr = metadata.getLinkPartitionColumn() == null ? "PARTITION_ID" : metadata.getLinkPartitionColumn();
    String query;
    Statement stmt=null, stmt1=null, stmt2=null;
    ResultSet rset=null, rset1=null, rset2=null, rset3=null;
    HashMap linkMap;

    if (linkGeomTable == null)
    {
      return null;
    }
    if (!NetworkUtility.columnExists(conn, linkGeomTable, "LINK_ID"))
    {
      System.out.println("Link Column: LINK_ID missing!");
      return null;
    }
    if (!NetworkUtility.columnExists(conn, nodeGeomTable, "NODE_ID"))
    {
      System.out.println("Node Column: NODE_ID missing!");
      return null;
    }

    // The HashSet lookups below are case-sensitive and compare against upper-case names such as
    // LINK_ID, so the configured names are upper-cased to match.
    if (linkGeomColumn != null)
    {
      linkGeomColumn = linkGeomColumn.toUpperCase();
    }
    if (costAttr != null)
    {
      costAttr = costAttr.toUpperCase();
    }
    if (durAttr != null)
    {
      durAttr = durAttr.toUpperCase();
    }
    
    query = new StringBuffer().append("SELECT * FROM ").append(
      linkGeomTable).toString();
    
    // The window restriction applies only when the network is spatial with SDO geometry, mbr and
    // the link geometry column are given, and columnExists reports false for the node geometry
    // column. The subquery collects node ids whose geometry passes SDO_FILTER against the window,
    // and a link is kept only if both of its end nodes are in that set.
    if(metadata.isSpatial() && metadata.isSDOGeometry() && mbr != null && 
       linkGeomColumn != null && !NetworkUtility.columnExists(conn, nodeGeomTable, nodeGeomColumn))
    {
      String sid = new StringBuffer().append(
                   " (SELECT NODE_ID from ").append(nodeGeomTable).append("n WHERE ")
                   .append("SDO_FILTER(n.").append(nodeGeomColumn).append(", ")
                   .append(mbr.toSDOGeometry(srid)).append(", 'querytype=window') = 'TRUE')").toString();
      
      query = new StringBuffer().append(" SELECT l.* from ").append(linkGeomTable)
              .append(" l where l.start_node_id in ").append(sid)
              .append(" and l.end_node_id in ").append(sid).toString();
    }   

    // NOWAIT makes the database raise an error at once on rows another session has locked, instead
    // of blocking. The catch below turns that error into a NetworkDataException.
    if (forUpdate)
    {
      query = new StringBuffer().append(query).append(" FOR UPDATE NOWAIT").toString();
    }

    try
    {
      stmt = conn.createStatement();
      stmt1 = conn.createStatement();
      stmt2 = conn.createStatement();
      // Fetches 100 rows per round trip while the whole link table is read.
      stmt.setFetchSize(100);
      rset = stmt.executeQuery(query);
  
      linkMap = new HashMap();
      // These are the column names of the actual result set; every presence check and
      // optional-column flag below relies on them.
      HashSet attrNames = NetworkUtility.getColumnNames(rset);
      Link link;

      boolean hasLinkName = false;
      boolean hasLinkLevel = false;
      boolean hasActive = false;
      boolean hasPartitionID = false;
      boolean hasCost = false;
      boolean hasLinkType = false;
      boolean hasDirection = false;
      boolean hasDuration = false;
      Integer parentID;
      int     hierarchyLevel;

      String  levelColumn = "LINK_LEVEL";

      // A missing required column returns the still-empty linkMap rather than null, and the
      // finally block still closes the statements.
      if (!attrNames.contains("LINK_ID"))
      {
        System.out.println("Link Column: LINK_ID missing!");
        return linkMap;
      }
      if (!attrNames.contains("START_NODE_ID"))
      {
        System.out.println("Link Column: START_NODE_ID missing!");
        return linkMap;
      }
      if (!attrNames.contains("END_NODE_ID"))
      {
        System.out.println("Link Column: END_NODE_ID missing!");
        return linkMap;
      }
      // A cost given as a function name is not a column, so it is exempt from this check; its
      // values come from the cost pass at the end.
      if (costAttr != null && !isFunctionName(costAttr) && !attrNames.contains(costAttr))
      {
        System.out.println("Link Column: " + costAttr + " missing!");
        return linkMap;
      }
      if (metadata.isSDOGeometry() && linkGeomColumn != null && !attrNames.contains(linkGeomColumn))
      {
        System.out.println("Link Geometry Column:" + linkGeomColumn + " missing!");
        return linkMap;
      }

      if (metadata.isSpatial() && metadata.isLRSGeometry() && (!attrNames.contains("GEOM_ID") ||
        !attrNames.contains("START_MEASURE") || !attrNames.contains("END_MEASURE")))
      {
        System.out.println("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!");
        return linkMap;
      }

      if (metadata.isSpatial() && metadata.isTopoGeometry() && !attrNames.contains("TOPO_GEOMETRY"))
      {
        System.out.println("Link ToPo Geometry Column: TOPO_GEOMETRY missing!");
        return linkMap;
      }

      if (metadata.isHierarchical() && !attrNames.contains("PARENT_LINK_ID"))
      {
        System.out.println("Link Hierarchical Column:  PARENT_LINK_ID missing!");
        return linkMap;
      }

      if (attrNames.contains("LINK_NAME"))
      {
        hasLinkName = true;
      }
      if (attrNames.contains("LINK_LEVEL"))
      {
        hasLinkLevel = true;
      }

      if (attrNames.contains("ACTIVE"))
      {
        hasActive = true;
      }
      
      if (attrNames.contains(partAttr))
      {
        hasPartitionID = true;
      }

      // When costAttr or durAttr is null, contains(null) is false, so the matching flag stays
      // false.
      if (attrNames.contains(costAttr))
      {
        hasCost = true;
      }

      if (attrNames.contains("LINK_TYPE"))
      {
        hasLinkType = true;
      }
      
      // BIDIRECTED is read only for networks that are not undirected; undirected links are made
      // bidirected further down regardless.
      if(!metadata.isUndirected() && attrNames.contains("BIDIRECTED"))
      {
        hasDirection = true;
      }

      if (attrNames.contains(durAttr))
      {
        hasDuration = true;
      }

      boolean bidirected = false;
      String directed = null;
      double linkCost;
      double duration;
      String linkName=null;
      String activeS;
      boolean isActive;
      String linkType = null;
      double start_measure;
      double end_measure;
      int geom_id;
      while (rset.next())
      {

        // getInt yields 0 for a SQL NULL id.
        int linkID = rset.getInt("LINK_ID");
        if (hasLinkName)
        {
          linkName = rset.getString("LINK_NAME");
        }
              
        int startNodeID = rset.getInt("START_NODE_ID");
        int endNodeID = rset.getInt("END_NODE_ID");
        Node startNode = null, endNode = null;
        // Links whose start or end node is not in nodeMap are dropped, so the link set never
        // refers to a node the caller did not load. Because of this, the later passes can find
        // rows with no matching link.
        if (nodeMap != null)
        {
          startNode = findNetworkNode(nodeMap, startNodeID);
          endNode = findNetworkNode(nodeMap, endNodeID);
          if (startNode == null || endNode == null)
          {
            continue;
          }
        }

        int linkLevel = 0;
        if (hasLinkLevel)
        {
          linkLevel = rset.getInt(levelColumn);
        }
        else
        {
          linkLevel = 0;
        }
        // A missing ACTIVE column or a NULL value counts as active; only the value N, in either
        // case, deactivates. For example, 'n' becomes 'N' and deactivates the link, while 'X'
        // leaves it active.
        activeS = "Y";
        if (hasActive)
        {
          activeS = rset.getString("ACTIVE");
        }
        if(activeS != null)
        {
          activeS = activeS.toUpperCase();
        }
        isActive = true;
        if (activeS != null && activeS.equals("N"))
        {
          isActive = false;
        }

        // Without a cost column every link costs 1. A function-name cost also starts at 1 here
        // until the cost pass replaces it.
        linkCost = 1;
        if (costAttr != null && hasCost)
        {
          linkCost = rset.getDouble(costAttr);
        }
            
        // Duration defaults to 0 when there is no duration column or its name is null.
        duration = 0;
        if (durAttr != null && hasDuration)
        {
          duration = rset.getDouble(durAttr);
        }
              
        linkType = null;
        if (hasLinkType)
        {
          linkType = (String)rset.getObject("LINK_TYPE");
        }
        bidirected = false;
        directed = null;
          
        // For a directed network, a link is two-way only when BIDIRECTED equals Y, ignoring case.
        // A NULL value or a missing column leaves it one-way.
        if(metadata.isDirected())
        {
            
          if(hasDirection)
          {
            directed = rset.getString("BIDIRECTED");
          }
            
          if (directed != null && directed.equalsIgnoreCase("Y"))
          {
            bidirected = true;
          }
        }
        else
        {
          bidirected  = true;
        }

        Object obj = null;
        JGeometry jGeom = null;
        // Only an SDO geometry column is read here. A NULL geometry gives a link with no geometry,
        // and LRS or topology geometry is filled in by the second pass.
        if (metadata.isSpatial())
        {
          if (metadata.isSDOGeometry() && linkGeomColumn != null)
          {
            obj = rset.getObject(linkGeomColumn);
          }
          if (obj != null)
          {
            jGeom = JGeometry.load((STRUCT)obj); //SDO_GEOMETRY to JGeometry
          }
          else
          {
            jGeom = null;
          }
        }
        geom_id = 0;
        start_measure = 0.0;
        end_measure = 0.0;
        // getInt and getDouble return 0 for NULL, so a NULL measure reads as 0.0.
        if(metadata.isLRSGeometry()){
           geom_id = rset.getInt("GEOM_ID");
           start_measure = rset.getDouble("START_MEASURE");
           end_measure = rset.getDouble("END_MEASURE");
          }
        /*
         The parent link and the hierarchy level are needed
         before the link is created
        */
        parentID = null;
        hierarchyLevel = 1;
        if(metadata.isHierarchical())
        {
          // Reading a BigDecimal keeps a NULL parent distinct from id 0; intValue drops any
          // fraction.
          BigDecimal tempParentBD = rset.getBigDecimal("PARENT_LINK_ID");
          if(tempParentBD != null)
          {
            parentID = new Integer(tempParentBD.intValue());
          }
          // the link takes the hierarchy level of its start node
          hierarchyLevel = startNode.getHierarchyLevel();
          // Level 0 is raised to 1, so no link is stored under level 0. Non-hierarchical links
          // always use level 1.
          if(hierarchyLevel == 0)
          {
            hierarchyLevel = 1;
          }
        }

        // setBidirected is called only for two-way links, so one-way links keep LinkImpl's
        // default.
        link = new LinkImpl(linkID, linkName, startNode, endNode, isActive, linkCost, linkLevel, jGeom);
        link.setType(linkType);
        ((LinkImpl)link).setHierarchyInfo(parentID, null);
        link.setDuration(duration);
        if (hasPartitionID)
        {
          link.setPartitionID(rset.getInt(partAttr));
        }
        if (bidirected)
        {
          ((LinkImpl)link).setBidirected(bidirected);
        }
        if(metadata.isLRSGeometry())
        {
          link.setGeomID(geom_id);
          link.setMeasure(start_measure, end_measure);
        }

        HashMap levelMap = null;
        // The link is filed under its level, creating that level's map the first time. For
        // example, a hierarchical link whose start node has level 2 ends up in linkMap.get(2)
        // under its id. A repeated link id within one level replaces the earlier link.
        HashMap linkSubMap = (HashMap)linkMap.get(new Integer(hierarchyLevel));
        if (linkSubMap == null)
        {
          levelMap = new HashMap();
          linkMap.put(new Integer(hierarchyLevel), levelMap);
        }
        else
        {
          levelMap = linkSubMap;
        }

        levelMap.put(new Integer(linkID), link);

      } // while loop

    } catch (SQLException sqle)
    {
      // Only errors that isLockException recognises are wrapped; all others propagate unchanged.
      if (isLockException(sqle))
      {
        throw new NetworkDataException("Link Table Locked...");
      }
      else
      {
        throw sqle;
      }
    } finally
    {
      // Close failures are ignored so they do not replace the exception or the result already
      // produced.
      try
      {
        if (rset != null)
        {
          rset.close();
        }
        if (rset1 != null)
        {
          rset1.close();
        }
        if (rset2 != null)
        {
          rset2.close();
        }
        if (rset3 != null)
        {
          rset3.close();
        }
        if (stmt != null)
        {
          stmt.close();
        }
        if (stmt1 != null)
        {
          stmt1.close();
        }
        if (stmt2 != null)
        {
          stmt2.close();
        }
      } catch (SQLException sqle)
      {
      }
    }

    // Populate Geometry
    if(metadata.isLRSGeometry() || metadata.isTopoGeometry())
    {
      
      try
      {
        // The second column is the geometry that sdo_net.get_link_geometry builds for each LINK_ID
        // in the network named by the metadata.
        query = new StringBuffer()
          .append("SELECT LINK_ID, sdo_net.get_link_geometry('")
          .append(metadata.getName())
          .append("', LINK_ID )")
          .append(" FROM ")
          .append(linkGeomTable).toString();
          
        if(metadata.isSpatial() && metadata.isSDOGeometry() && mbr != null && 
           linkGeomColumn != null && !NetworkUtility.columnExists(conn, nodeGeomTable, nodeGeomColumn))
        {
          
          // The fragment ends in AND so each copy can be closed with either a start-node or an
          // end-node join. The INTERSECT then keeps the link ids whose two ends both fall inside
          // the window.
          String sid = new StringBuffer().append(" (SELECT l.LINK_ID  FROM ")
                       .append(linkGeomTable).append(" l, ")
                       .append(nodeGeomTable).append(" n  WHERE ")
                       .append("SDO_FILTER(n.").append(nodeGeomColumn).append(", ")
                       .append(mbr.toSDOGeometry(srid)).append(", 'querytype=window') = 'TRUE' AND ").toString();
                       
          String sid1 = new StringBuffer().append(sid).append(" l.START_NODE_ID = n.NODE_ID) ")
                        .append(" INTERSECT ").append(sid).append(" l.END_NODE_ID = n.NODE_ID) ").toString();
                        
          query = new StringBuffer().append(" SELECT a.* FROM ").append(linkGeomTable).append(" a, ")
                  .append("(")
                  .append(sid1)
                  .append(" ) b ")
                  .append(" WHERE  a.LINK_ID = b.LINK_ID").toString();
                          
        }
        
        if (forUpdate)
        {
          query = new StringBuffer().append(query).append(" FOR UPDATE NOWAIT ").toString();
        }
        
        stmt1 = conn.createStatement();
        stmt1.setFetchSize(100);
        rset1 = stmt1.executeQuery(query);
        while (rset1.next())
        {
          Integer link_id = rset1.getInt(1);
          Object obj = rset1.getObject(2);
          JGeometry geometry = null;
          if (obj != null)
          {
            geometry = JGeometry.load((STRUCT)obj); //SDO_GEOMETRY to JGeometry
          }
          // Rows for links dropped in the first pass are ignored, and the geometry, which may be
          // null, overwrites the one set there.
          Link glink = getLinkFromMap(linkMap, link_id.intValue());
          if (glink != null)
          {
            glink.setGeometry(geometry);
          }
        }
            
      } catch (SQLException sqle)
      {
        if (isLockException(sqle))
        {
          throw new NetworkDataException("Link Table Locked...");
        }
        else
        {
          throw sqle;
        }
      } finally
      {
        try
        {
          if (rset1 != null)
          {
            rset1.close();
          }
          if (stmt1 != null)
          {
            stmt1.close();
            // Setting stmt1 to null after closing it makes the null checks in later finally blocks
            // skip this statement.
            stmt1 = null;
          }
        } 
        catch (SQLException sqle)
        {
        }
      }
    }
    // Populate Costs

    if(costIsFN)
    {
      try
      {
        // The upper-cased cost attribute is placed directly in the select list, so the database
        // evaluates the function once per link row.
        query = new StringBuffer().append(
          "SELECT LINK_ID, ").append(costAttr).append(
          " From ").append(linkGeomTable).toString();
           
        if(metadata.isSpatial() && metadata.isSDOGeometry() && mbr != null && 
           linkGeomColumn != null && !NetworkUtility.columnExists(conn, nodeGeomTable, nodeGeomColumn))
        {
          String sid = new StringBuffer().append(" (SELECT l.LINK_ID  FROM ")
                       .append(linkGeomTable).append(" l, ")
                       .append(nodeGeomTable).append(" n  WHERE ")
                       .append("SDO_FILTER(n.").append(nodeGeomColumn).append(", ")
                       .append(mbr.toSDOGeometry(srid)).append(", 'querytype=window') = 'TRUE' AND ").toString();
                       
          String sid1 = new StringBuffer().append(sid).append(" l.START_NODE_ID = n.NODE_ID) ")
                        .append(" INTERSECT ").append(sid).append(" l.END_NODE_ID = n.NODE_ID) ").toString();
                        
          query = new StringBuffer().append(" SELECT a.* FROM ").append(linkGeomTable).append(" a, ")
                  .append("(")
                  .append(sid1)
                  .append(" ) b ")
                  .append(" WHERE  a.LINK_ID = b.LINK_ID").toString();

        }
        
        if (forUpdate)
        {
          query = new StringBuffer().append(query).append(" FOR UPDATE NOWAIT ").toString();
        }

        stmt1 = conn.createStatement();
        stmt1.setFetchSize(100);
        rset1 = stmt1.executeQuery(query);
        while (rset1.next())
        {
          Integer link_id = rset1.getInt(1);
          double cost = rset1.getDouble(2);
          Link glink = getLinkFromMap(linkMap, link_id.intValue());
          if (glink != null)
          {
            // This replaces the default cost of 1 that the link received in the first pass.
            glink.setCost(cost);
          }
        }
      } catch (SQLException sqle)
      {
        if (isLockException(sqle))
        {
          throw new NetworkDataException("Link Table Locked...");
        }
        else
        {
          throw sqle;
        }
      } finally
      {
        try
        {
          if (rset1 != null)
          {
            rset1.close();
          }
          if (stmt1 != null)
          {
            stmt1.close();
            stmt1 = null;
          }
        } catch (SQLException sqle)
        {
        }
      }
    }

    // This is the level-keyed map; the empty early returns above also give a map, and failures
    // leave by exception.
    return linkMap;
  }


  /*
   * Reads a network's link table over a JDBC connection and turns each row into an in-memory Link,
   * grouped by hierarchy level and link ID. The first query selects every column, checks that the
   * required columns are present, and builds one LinkImpl per row whose start and end nodes are both
   * in the supplied node map. Two optional follow-up queries reuse the same level filter and lock
   * clause. One replaces the geometries for LRS or topology networks; the other replaces costs when
   * the cost column is a function expression. Each looks links up in the map built by the first
   * pass. A lock conflict becomes a NetworkDataException, and any other SQL error propagates
   * unchanged.
   */

    /**
     * Returns a map from Integer hierarchy level to a map from Integer link ID to Link. It returns
     * null for null arguments, a null link table name, or a missing LINK_ID or NODE_ID column, and
     * an empty map when a check on the result set fails. A level above zero restricts rows to that
     * LINK_LEVEL, and lock makes every query take row locks without waiting.
     */
    private HashMap readLinkMap( Connection dbConnection, NetworkMetadata metaData, HashMap nodes, int level, boolean lock) throws SQLException, NetworkDataException {
        HashMap linkHashMap = null;
        if ( (dbConnection == null) || (metaData == null)  || (nodes == null)){
            return null;
        }
        String linkTableName = metaData.getLinkGeomMetadata().getTableName();
        String linkGeomColumnName = metaData.getLinkGeomMetadata().getColumnName();

        String nodeTableName = metaData.getNodeGeomMetadata().getTableName();
        metaData.getNodeGeomMetadata().getColumnName();
        metaData.getNodeGeomMetadata().getSrid();
        metaData.getNodeGeomMetadata().getNoOfDims();

        String linkCostColumn = metaData.getLinkCostColumn();
        // Decided once here because it selects the third query, which evaluates the cost
        // expression per link instead of reading a stored column.
        boolean fnCostColumn = isFunctionName( linkCostColumn );

        String linkDurationColumn = metaData.getLinkDurationColumn();
        isFunctionName( linkDurationColumn );
        String linkPartitionColumn = metaData.getLinkPartitionColumn() == null ? "PARTITION_ID" : metaData.getLinkPartitionColumn();

        if (linkTableName == null){
            return null;
        }
        // These checks run before any query and return null rather than an empty map, so callers
        // can tell a missing key column apart from a table with no usable rows.
        if ( !NetworkUtility.columnExists(dbConnection, linkTableName, "LINK_ID") ){
            System.out.println("Link Column: LINK_ID missing!");
            return null;
        }
        if ( !NetworkUtility.columnExists(dbConnection, nodeTableName, "NODE_ID") ){
            System.out.println("Node Column: NODE_ID missing!");
            return null;
        }
        // The alias l is added only together with the WHERE clause; for example, level 2 on table
        // T gives "SELECT * FROM T l WHERE l.LINK_LEVEL =2". When the LINK_LEVEL column is absent,
        // the level is silently ignored and all rows are read.
        String linkSQL = "SELECT * FROM "+linkTableName;
        if ( ( level > 0 ) && NetworkUtility.columnExists(dbConnection, linkTableName, "LINK_LEVEL") ) {
            linkSQL += " l WHERE l.LINK_LEVEL ="+level;
        }
        // The lock clause must come after the WHERE clause, so it is appended last; NOWAIT makes a
        // row already locked elsewhere fail at once, and the catch below turns that into a
        // NetworkDataException.
        if(lock) {
            linkSQL += " FOR UPDATE NOWAIT ";
        }
        Statement stmt = null;
        Statement stmt2 = null;
        Statement stmt3 = null;
        ResultSet rs = null;
        ResultSet lrs = null;
        ResultSet rs2 = null;
        try{
            stmt = dbConnection.createStatement();
            stmt2 = dbConnection.createStatement();
            stmt3 = dbConnection.createStatement();
            // Rows are fetched 100 at a time per round trip, which matters for large link tables.
            stmt.setFetchSize(100);
            //get table information
            rs = stmt.executeQuery(linkSQL);
            linkHashMap = new HashMap();

            // These column names drive every presence check below; once the first check fails, the
            // method returns the still-empty map without reading any row.
            HashSet columns = NetworkUtility.getColumnNames(rs);
            if ( !columns.contains("LINK_ID") ){
                System.out.println("Link Column: LINK_ID missing!");
                return linkHashMap;
            }
            if ( !columns.contains("START_NODE_ID") ){
                System.out.println("Link Column: START_NODE_ID missing!");
                return linkHashMap;
            }
            if ( !columns.contains("END_NODE_ID") ){
                System.out.println("Link Column: END_NODE_ID missing!");
                return linkHashMap;
            }
            // A cost given as a function expression is not a table column, so it is exempt from
            // this check and is evaluated by the third query instead.
            if ( linkCostColumn != null  && !isFunctionName(linkCostColumn)  && !columns.contains(linkCostColumn) ){
                System.out.println("Link Column: " + linkCostColumn + " missing!");
                return linkHashMap;
            }

            if ( metaData.isSDOGeometry() && linkGeomColumnName != null && !columns.contains(linkGeomColumnName) ){
                System.out.println("Link Geometry Column:" + linkGeomColumnName + " missing!");
                return linkHashMap;
            }

            // An LRS network needs all three of GEOM_ID, START_MEASURE and END_MEASURE; if any one
            // is missing, no link is loaded.
            if ( metaData.isSpatial() && metaData.isLRSGeometry() &&
               ( !columns.contains("GEOM_ID") | !columns.contains("START_MEASURE")  | !columns.contains("END_MEASURE") ) ){
                System.out.println("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!");
                return linkHashMap;
            }

            if ( metaData.isSpatial() && metaData.isTopoGeometry() && ( !columns.contains("TOPO_GEOMETRY") ) ){
                System.out.println("Link ToPo Geometry Column: TOPO_GEOMETRY missing!");
                return linkHashMap;
            }
            if ( metaData.isHierarchical() && ( !columns.contains("PARENT_LINK_ID") ) ){
                System.out.println("Link Hierarchical Column:  PARENT_LINK_ID missing!");
                return linkHashMap;
            }
            // Optional columns are detected once so that the row loop reads only columns that
            // exist, since asking a ResultSet for an absent column throws.
            boolean linkNameExists = false;
            boolean linkLevelExists = false;
            boolean linkActiveExists = false;
            boolean linkPartitionExists = false;
            boolean linkCostExists = false;
            boolean linkTypeExists = false;
            boolean bidirectedExists = false;
            boolean durationExists = false;

            if ( columns.contains("LINK_NAME") ) {
                linkNameExists = true;
            }
            if ( columns.contains("LINK_LEVEL") ) {
                linkLevelExists = true;
            }
            if ( columns.contains("ACTIVE") ) {
                linkActiveExists = true;
            }
            if ( columns.contains(linkPartitionColumn) ) {
                linkPartitionExists = true;
            }

            // When the cost is a function expression it matches no column name, so this stays
            // false and each link keeps the default cost of 1 until the third query runs.
            if ( columns.contains(linkCostColumn) ) {
                linkCostExists = true;
            }
            if ( columns.contains("LINK_TYPE") ) {
                linkTypeExists = true;
            }

            // bidirected flag is read only for networks that are not undirected
            if ( !metaData.isUndirected() && columns.contains("BIDIRECTED") ) {
                bidirectedExists = true;
            }

            if ( columns.contains(linkDurationColumn)) {
                durationExists = true;
            }

            int linkID, startNodeID, endNodeID, hierarchyLevel;
            String linkName = null;
            Node startNode = null, endNode= null;
            int linkLevel;
            double costValue, durationValue;
            String linkType;
            Integer parentLinkID;
            Object linkObj=null;
            JGeometry linkJgeom = null ;
            int geomID = 0;
            double startMeasure = 0;
            double endMeasure = 0;
            BigDecimal parentID = null;
            // Per-row values are reset inside the loop so that nothing carries over from the
            // previous link.
            while( rs.next() ) {
                linkID = rs.getInt("LINK_ID");
                if ( linkNameExists ) {
                  linkName = rs.getString("LINK_NAME");
                }

                startNodeID = rs.getInt("START_NODE_ID");
                endNodeID= rs.getInt("END_NODE_ID");
                if ( nodes == null  ) {
                    startNode = null;
                    endNode = null;
                }
                else{
                    // skip links whose end nodes are not in the node map
                    startNode = findNetworkNode(nodes, startNodeID);
                    endNode = findNetworkNode(nodes, endNodeID);

                    // A row is dropped when either end node is missing from the map, so links
                    // pointing outside the loaded node set never appear in the result.
                    if ((startNode == null) || (endNode == null)){
                        continue;
                    }
                }
                linkLevel = 0;
                if ( linkLevelExists ) {
                    linkLevel = rs.getInt("LINK_LEVEL");
                }

                // ACTIVE defaults to "Y" when the column is absent; only an explicit N in either
                // case deactivates a link, and a null value counts as active.
                String linkActive = "Y";
                if ( linkActiveExists ) {
                    linkActive = rs.getString("ACTIVE");
                }

                if (linkActive != null) {
                    linkActive = linkActive.toUpperCase();
                }
                boolean active = true;
                if ( (linkActive != null) && (linkActive.equalsIgnoreCase("N")) ) active = false;

                // Without a cost column every link costs 1, so path cost equals the number of
                // links traversed.
                costValue = 1;
                if ( linkCostColumn != null && linkCostExists ) {
                    costValue = rs.getDouble(linkCostColumn.toUpperCase());
                }

                linkType = null;
                if ( linkTypeExists ) {
                  linkType = (String) rs.getObject("LINK_TYPE");
                }

                // for undirected network, all links are bi-directional
                boolean bidirectedLink = false;
                String bidirectedLinkStr = null;
                // On a directed network only a BIDIRECTED value of Y, in either case, marks the
                // link as two-way; a null or any other value leaves it one-way.
                if ( metaData.isDirected() ) {
                  if ( bidirectedExists ) {
                    bidirectedLinkStr = rs.getString("BIDIRECTED");
                  }
                  if ( (bidirectedLinkStr != null) && (bidirectedLinkStr.equalsIgnoreCase("Y")) )
                      bidirectedLink = true;
                }
                else
                  bidirectedLink = true;

                linkObj = null;
                linkJgeom = null;
                // A null geometry column yields a null JGeometry rather than an error; a non-null
                // value is expected to be a STRUCT that JGeometry.load can decode.
                if ( metaData.isSpatial() ) {
                  if ( metaData.isSDOGeometry() && ( linkGeomColumnName != null ) ) {
                      linkObj = rs.getObject(linkGeomColumnName.toUpperCase());
                  }
                  if (linkObj != null) {
                    linkJgeom = JGeometry.load( (STRUCT) linkObj);
                  }
                  else {
                      linkJgeom = null;
                  }
                }

                // Measures stay at 0 for non-LRS networks and are copied onto the link only when
                // the network is LRS.
                geomID = 0;
                startMeasure = 0;
                endMeasure = 0;
                if ( metaData.isLRSGeometry() ) {
                  geomID = rs.getInt("GEOM_ID");
                  startMeasure = rs.getDouble("START_MEASURE");
                  endMeasure = rs.getDouble("END_MEASURE");
                }

                parentLinkID = null;
                // The grouping key defaults to 1. On hierarchical networks it takes the start
                // node's level, and 0 maps to 1, so start nodes at level 0 and level 1 both land
                // under key 1, while level 2 lands under key 2. startNode is non-null here because
                // rows with missing nodes were skipped above.
                hierarchyLevel =  1;
                if ( metaData.isHierarchical() ) {
                    parentID = rs.getBigDecimal("PARENT_LINK_ID");
                    if ( parentID != null ) {
                      // PARENT_LINK_ID is read as a BigDecimal so that SQL NULL stays null; getInt
                      // would return 0 and make it look like a real parent ID.
                      parentLinkID = new Integer( parentID.intValue() );
                    }
                    hierarchyLevel = startNode.getHierarchyLevel();
                    if ( hierarchyLevel == 0 ) {
                        hierarchyLevel = 1;
                    }
                }

                // get duration
                durationValue = 0;
                if (durationExists) {
                  durationValue = rs.getDouble(linkDurationColumn.toUpperCase());
                }

                Link newLink = new LinkImpl(linkID, linkName, startNode, endNode, active, costValue, linkLevel, linkJgeom);
                newLink.setType(linkType);
                ((LinkImpl)newLink).setHierarchyInfo(parentLinkID, null);

                //set other properties
                if ( bidirectedLink )
                  ((LinkImpl)newLink).setBidirected(bidirectedLink);

                newLink.setDuration(durationValue);
                if ( linkPartitionExists ) {
                  newLink.setPartitionID(rs.getInt(linkPartitionColumn));
                }
                if ( metaData.isLRSGeometry() ) {
                  newLink.setGeomID(geomID);
                  newLink.setMeasure(startMeasure, endMeasure);
                }

                // The inner map for a level is created when the first link of that level arrives;
                // a repeated link ID within the same level replaces the earlier Link.
                HashMap links = (HashMap)linkHashMap.get( new Integer(hierarchyLevel) );
                if ( links == null ) {
                  links = new HashMap();
                  linkHashMap.put( new Integer(hierarchyLevel), links);
                }
                links.put( new Integer(linkID), newLink);
            }
          } catch (SQLException e) {
              // Only lock conflicts are translated; every other SQLException is rethrown as is.
              if(isLockException(e)) {
                  throw new NetworkDataException("Link Table Locked...");
              }
              throw e;
          } finally {
              // Close failures are swallowed so that they cannot replace an exception already
              // thrown from the try block.
              try {
                if (rs != null) {
                  rs.close();
                  rs = null;
                }
                if (lrs != null) {
                  lrs.close();
                  lrs = null;
                }
                if (rs2 != null) {
                  rs2.close();
                  rs2 = null;
                }
                if (stmt != null) {
                  stmt.close();
                  stmt = null;
                }
                if (stmt2 != null) {
                  stmt2.close();
                  stmt2 = null;
                }
                if (stmt3 != null) {
                  stmt3.close();
                  stmt3 = null;
                }
              } catch (SQLException ignore) {}
          }

//load geometries from link_model mapping
        if (metaData.isLRSGeometry() || metaData.isTopoGeometry()) {
          try{
            // The network name is quoted into the SQL so the database function can return each
            // link's geometry from its LRS or topology mapping; the level filter and lock clause
            // mirror the first query so that the same rows are visited.
            linkSQL = "SELECT LINK_ID, sdo_net.get_link_geometry('"+metaData.getName()+"',LINK_ID ) "+" From " +linkTableName;
            if ( ( level > 0 ) && NetworkUtility.columnExists(dbConnection, linkTableName, "LINK_LEVEL") ) {
                linkSQL += " l WHERE l.LINK_LEVEL ="+level;
            }
            if(lock) {
                linkSQL += " FOR UPDATE NOWAIT ";
            }

            // The statement variable is reused because the first statement was already closed in
            // the finally block above.
            stmt = dbConnection.createStatement();
            lrs=null;
            stmt.setFetchSize(100);
            lrs = stmt.executeQuery(linkSQL);
            while( lrs.next() ) {
              int linkID = lrs.getInt(1);
              Object linkObj = lrs.getObject(2);
              JGeometry linkJgeom = null;
              if ( linkObj != null ) {
                linkJgeom = JGeometry.load( (STRUCT) linkObj);
              }
              // getLinkFromMap resolves the ID against the level-keyed map; rows whose link was
              // skipped in the first pass resolve to null and are ignored.
              Link newLink = getLinkFromMap( linkHashMap, linkID);
              if ( newLink != null ) {
                // This replaces any geometry set in the first pass, including replacing it with
                // null when the function returns no geometry.
                newLink.setGeometry(linkJgeom);
              }
            }
          } catch (SQLException e) {
              if(isLockException(e)) {
                  throw new NetworkDataException("Link Table Locked...");
              }
              throw e;
          } finally {
              try {
                if (lrs != null) {
                  lrs.close();
                  lrs = null;
                }
                if (stmt != null) {
                  stmt.close();
                  stmt = null;
                }
              } catch (SQLException ignore) {}
          }
        }

        // When the cost column is an expression it is selected as a computed value, so that each
        // link's cost is read from the database instead of staying at the default of 1.
        if (fnCostColumn) {
          try{
            // For level 1 on table T this gives "SELECT LINK_ID, <expression> From T l WHERE
            // l.LINK_LEVEL =1", with the expression text placed exactly as the metadata holds it.
            linkSQL = "SELECT LINK_ID, "+linkCostColumn+" From " +linkTableName;
            if ( ( level > 0 ) && NetworkUtility.columnExists(dbConnection, linkTableName, "LINK_LEVEL") ) {
                linkSQL += " l WHERE l.LINK_LEVEL ="+level;
            }
            if(lock) {
                linkSQL += " FOR UPDATE NOWAIT ";
            }

            stmt = dbConnection.createStatement();
            lrs=null;
            stmt.setFetchSize(100);
            lrs = stmt.executeQuery(linkSQL);
            while( lrs.next() ) {
              int linkID = lrs.getInt(1);
              double costValue = lrs.getDouble(2);
              Link newLink = getLinkFromMap( linkHashMap, linkID);
              if ( newLink != null ) {
                newLink.setCost(costValue);
              }
            }
          } catch (SQLException e) {
              if(isLockException(e)) {
                  throw new NetworkDataException("Link Table Locked...");
              }
              throw e;
          } finally {
              try {
                if (lrs != null) {
                  lrs.close();
                  lrs = null;
                }
                if (stmt != null) {
                  stmt.close();
                  stmt = null;
                }
              } catch (SQLException ignore) {}
          }
        }

        // The map may be empty when the table has no rows or when every row referenced a node
        // outside the supplied node map.
        return linkHashMap;
    }



  /*
   * Reads the links of one partition of an SDO network from its link table into a two-level map,
   * keyed first by hierarchy level and then by link ID. Each link is built from the start and end
   * nodes found in a caller-supplied node map. When the node table has the partition column, the
   * main query keeps only links that have at least one end node in the requested partition;
   * otherwise it reads every link. For a link that crosses partitions, the node outside the
   * requested partition is flagged as external. For LRS or topology networks a second query fills in
   * geometries, and when the cost column names a function a third query overwrites the costs; with
   * update set, every query locks its rows.
   */

// Reads the links that touch the nodes of one partition, grouped by hierarchy
// level, and marks the nodes that lie in another partition as external.
// ---------------------------------------------------------------------------
private HashMap readLinkMapByNodePartition(Connection conn, NetworkMetadata md, 
                                           HashMap nodeMap, 
                                           String partitionColumnName,
                                           int partitionId,
                                           boolean update
                                           )
        throws SQLException, NetworkDataException 
{
  // A missing connection, metadata or node map yields null rather than an empty map, so callers
  // can tell "nothing loaded" apart from "no links".
  if (conn == null || md == null || nodeMap == null)
    return null;

  String linkGeomTable = md.getLinkGeomMetadata().getTableName();
  String geomColumn    = md.getLinkGeomMetadata().getColumnName();

  String nodeGeomTable  = md.getNodeGeomMetadata().getTableName();
  String nodeGeomColumn = md.getNodeGeomMetadata().getColumnName();
  int nodeGeomSrid   = md.getNodeGeomMetadata().getSrid();
  int nodeGeomDims   = md.getNodeGeomMetadata().getNoOfDims();


  String costColumn = md.getLinkCostColumn();
  // costIsFunction only decides whether the separate cost query runs after the link map is built.
  boolean costIsFunction = isFunctionName(costColumn);

  String linkDurationColumn = md.getLinkDurationColumn();
  boolean linkDurationIsFunction = isFunctionName(linkDurationColumn);
  String linkPartitionColumn = md.getLinkPartitionColumn() == null ? "PARTITION_ID" : md.getLinkPartitionColumn();

  // cannot find the required tables
  if (linkGeomTable == null)
  {
    return null;
  }

  // These checks ask the database itself before any link row is read; a missing LINK_ID or NODE_ID
  // prints a message and returns null, while the later result-set checks return an empty map.
  if (!NetworkUtility.columnExists(conn, linkGeomTable, "LINK_ID"))
  {
    System.out.println("Link Column: LINK_ID missing!");
    return null;
  }

  if (!NetworkUtility.columnExists(conn, nodeGeomTable, "NODE_ID"))
  {
    System.out.println("Node Column: NODE_ID missing!");
    return null;
  }

  // The default query reads every link, and it is replaced below only when the node table carries
  // the partition column.
  StringBuffer sqlBuffer = new StringBuffer("SELECT * FROM ").append(linkGeomTable);

  // A null name falls back to PARTITION_ID, and the same name is then tested against the node table.
  if (partitionColumnName == null)
    partitionColumnName = "PARTITION_ID";

  String s = new StringBuffer("n.").append(partitionColumnName).append(" = ").toString();

  // Example with partitionId 3 and the default column: the filter becomes (l.start_node_id =
  // n.node_id and n.PARTITION_ID = 3) OR (l.end_node_id = n.node_id and n.PARTITION_ID = 3), so a
  // link from a node in partition 3 to one in partition 5 is still returned.
  if (NetworkUtility.columnExists (conn, nodeGeomTable, partitionColumnName))
  {
      sqlBuffer = new StringBuffer("SELECT * from ").append(linkGeomTable)
                     .append(" WHERE link_id in (  "
                     )
                    .append(" select distinct link_id from ")
                          .append(linkGeomTable).append(" l, ").append(nodeGeomTable).append(" n WHERE ")
                    .append("   ( l.start_node_id = n.node_id and ").append(s).append(partitionId).append(") ")
                    .append("OR ( l.end_node_id   = n.node_id and ").append(s).append(partitionId).append("))");
  }


  // The clause is appended after any WHERE filter, so only the selected rows are locked; with
  // NOWAIT the query fails at once when a row is already locked instead of waiting.
  if (update)
    sqlBuffer.append(" FOR UPDATE NOWAIT ");

  Statement sqlStmt = null, sqlStmt2 = null, sqlStmt3 = null;
  ResultSet rset = null;
  ResultSet rset2 = null, rset3= null;
  try
  {
    sqlStmt = conn.createStatement();
    sqlStmt2 = conn.createStatement();
    sqlStmt3 = conn.createStatement();

    // Rows are fetched 100 per round trip.
    sqlStmt.setFetchSize(100);
    rset = sqlStmt.executeQuery(sqlBuffer.toString());

    HashMap linkMap = new HashMap(); // stores the list of link maps
    double linkCost = 0; // the cost of the particular link
    Node startNode, endNode;
    // Each required column is checked against this set before any row is read; a missing one
    // prints a message and returns the still-empty map.
    HashSet linkColumns = NetworkUtility.getColumnNames(rset);

    if (!linkColumns.contains("LINK_ID"))
    {
      System.out.println("Link Column: LINK_ID missing!");
      return linkMap;
    }

    if (!linkColumns.contains("START_NODE_ID"))
    {
      System.out.println("Link Column: START_NODE_ID missing!");
      return linkMap;
    }

    if (!linkColumns.contains("END_NODE_ID"))
    {
      System.out.println("Link Column: END_NODE_ID missing!");
      return linkMap;
    }

    if (costColumn != null && !isFunctionName(costColumn) && !linkColumns.contains(costColumn))
    {
      System.out.println("Link Column: "+ costColumn+" missing!");
      return linkMap;
    }

    // Which extra columns are required depends on the metadata: the geometry column for SDO
    // geometry, GEOM_ID plus both measures for LRS, TOPO_GEOMETRY for topology, and PARENT_LINK_ID
    // for hierarchical networks.
    if (md.isSDOGeometry() && geomColumn !=null && !linkColumns.contains(geomColumn))
    {
      System.out.println("Link Geometry Column:" + geomColumn+" missing!");
      return linkMap;
    }

    if (md.isSpatial() && md.isLRSGeometry() &&
             (!linkColumns.contains("GEOM_ID") || !linkColumns.contains("START_MEASURE") ||
              !linkColumns.contains("END_MEASURE") ))
    {
      System.out.println("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!");
      return linkMap;
    }

    if (md.isSpatial() && md.isTopoGeometry() &&
             !linkColumns.contains("TOPO_GEOMETRY"))
    {
      System.out.println("Link ToPo Geometry Column: TOPO_GEOMETRY missing!");
      return linkMap;
    }

    if (md.isHierarchical() && !linkColumns.contains("PARENT_LINK_ID"))
    {
      System.out.println("Link Hierarchical Column:  PARENT_LINK_ID missing!");
      return linkMap;
    }

    // Each flag records whether an optional column is present; when it is absent, every row uses a
    // default: no name, level 0, active, cost 1.0, duration 0 and no type.
    boolean hasLinkNames = false;
    boolean hasLinkLevels = false;
    boolean isActiveColumn = false;
    boolean hasPartitionColumn = false;
    boolean hasCostColumn = false;
    boolean hasLinkTypes = false;
    boolean isBidirectedColumn = false;
    boolean hasDurationColumn = false;

    if (linkColumns.contains("LINK_NAME"))
      hasLinkNames = true;
    if (linkColumns.contains("LINK_LEVEL"))
      hasLinkLevels = true;
    if (linkColumns.contains("ACTIVE"))
      isActiveColumn = true;
    if (linkColumns.contains(linkPartitionColumn))
      hasPartitionColumn = true;
    if (linkColumns.contains(costColumn))
      hasCostColumn = true;
    if (linkColumns.contains("LINK_TYPE"))
      hasLinkTypes = true;
    // BIDIRECTED is looked at only for networks not marked undirected.
    if (!md.isUndirected() && linkColumns.contains("BIDIRECTED"))
      isBidirectedColumn = true;
    if (linkColumns.contains(linkDurationColumn))
      hasDurationColumn = true;


    while (rset.next())
    {
      Link link;
      String linkName = null;


      int linkId, startNodeId, endNodeId;
      linkId  = rset.getInt("LINK_ID");

      if (hasLinkNames)
        linkName = rset.getString("LINK_NAME");

      startNodeId  = rset.getInt("START_NODE_ID");
      endNodeId      = rset.getInt("END_NODE_ID");

      startNode = null;
      endNode   = null;

      if (nodeMap != null)
      {
        startNode = findNetworkNode(nodeMap, startNodeId);
        endNode     = findNetworkNode(nodeMap, endNodeId);


        // A link whose start or end node is not in nodeMap is skipped, so only links between
        // loaded nodes enter the result.
        if (startNode == null || endNode == null)
          continue;

        // a link crossing partitions: mark the node outside this partition as external
        if (startNode.getPartitionID() != endNode.getPartitionID())
        {
          // Only the end node's partition is compared with partitionId. For example, with the
          // start node in 3, the end node in 5 and partitionId 3, the end node is flagged; if the
          // end node were in 3, the start node would be flagged instead.
          if (endNode.getPartitionID() != partitionId)
          {
            endNode.setExternalNetworkID(md.getNetworkID());
            endNode.setExternalNodeID(endNode.getID());
          }
          else
          {
            startNode.setExternalNetworkID(md.getNetworkID());
            startNode.setExternalNodeID(startNode.getID());
          }
        }
      }

      int linkLevel = 0;

      if (hasLinkLevels)
        linkLevel = rset.getInt("LINK_LEVEL");

      // ACTIVE defaults to Y; only an explicit N, in any case, deactivates a link, so a null or
      // any other value leaves it active.
      String linkActive = "Y";

      if (isActiveColumn)
        linkActive = rset.getString("ACTIVE");

      if (linkActive != null)
        linkActive = linkActive.toUpperCase();

      boolean active = true;
      if (linkActive != null && linkActive.equalsIgnoreCase("N"))
        active = false;

      // The cost is reset for each row to 1.0 when no cost column is read; when the column is
      // read, a SQL NULL comes back from getDouble as 0.
      linkCost = 1.0;


      if (costColumn != null && hasCostColumn)
         linkCost = rset.getDouble(costColumn.toUpperCase());

      double linkDuration = 0.0;

      if (linkDurationColumn != null && hasDurationColumn)
        linkDuration = rset.getDouble(linkDurationColumn.toUpperCase());

      String linkType = null;

      if (hasLinkTypes)
        linkType = (String)rset.getObject("LINK_TYPE");


      boolean bidirected =false;
      String s1 = null;
      // In a directed network a link is bidirected only when BIDIRECTED is Y in any case; a
      // network that is not directed marks every link bidirected.
      if (md.isDirected())
      {
        if (isBidirectedColumn)
          s1 = rset.getString("BIDIRECTED");

        if (s1 != null && s1.equalsIgnoreCase("Y"))
          bidirected = true;
      }
      else
        bidirected = true;

      Object obj = null;
      JGeometry jGeom = null;

      if (md.isSpatial())
      {
        // A null geometry value leaves the link without geometry; for LRS and topology networks
        // the second query below may still supply one.
        if (md.isSDOGeometry() && geomColumn   !=null)
           obj = rset.getObject(geomColumn.toUpperCase());

        if (obj != null)
          jGeom = JGeometry.load((STRUCT)obj);
        else
          jGeom = null;
      }

      int geomId = 0;
      double startM=0.0, endM=0.0;

      // For LRS networks each link records the ID of the referenced geometry and its start and end
      // measures.
      if (md.isLRSGeometry())
      {
        geomId = rset.getInt("GEOM_ID");
        startM = rset.getDouble("START_MEASURE");
        endM = rset.getDouble("END_MEASURE");
      }

      Integer parentLinkId = null;
      int hLevel = 1;

      // Reading PARENT_LINK_ID as a BigDecimal lets SQL NULL mean "no parent" rather than 0. The
      // level comes from the start node, with 0 mapped to 1, so a start node at level 2 files the
      // link under 2; non-hierarchical links all go under level 1.
      if (md.isHierarchical())
      {
        BigDecimal bd = rset.getBigDecimal("PARENT_LINK_ID");
        if (bd != null)
          parentLinkId = new Integer(bd.intValue());
        hLevel = startNode.getHierarchyLevel();
        if (hLevel == 0) hLevel = 1;
      }



      link = new LinkImpl(linkId, linkName, startNode, endNode, active, linkCost,
                          linkLevel, jGeom);

      link.setType(linkType);
      ((LinkImpl)link).setHierarchyInfo(parentLinkId, null);

      // setBidirected is only ever called with true, so a link that is not bidirected keeps
      // whatever LinkImpl sets by default.
      if (bidirected == true)
        ((LinkImpl)link).setBidirected(bidirected);

      if (md.isLRSGeometry())
      {
        link.setGeomID(geomId);
        link.setMeasure(startM, endM);
      }

      link.setDuration(linkDuration);
      if (hasPartitionColumn)
        link.setPartitionID(rset.getInt(linkPartitionColumn));

      // Example: the first level-1 link creates linkMap {1 -> {}} and then adds linkId -> link; a
      // later row with the same ID at the same level replaces the earlier link.
      HashMap hLevelLinkMap = (HashMap)linkMap.get(new Integer(hLevel));

      if (hLevelLinkMap == null)
      {
        hLevelLinkMap = new HashMap();
        linkMap.put(new Integer(hLevel), hLevelLinkMap);
      }


      hLevelLinkMap.put(new Integer(linkId), link);


    } //while

    // The first result set and statements are closed here so the optional passes below can reuse
    // rset and sqlStmt; errors while closing are ignored.
    try
    {
      if (rset != null)
      {
        rset.close();
        rset = null;
      }
      if (rset2 != null)
      {
        rset2.close();
        rset2 = null;
      }
      if (rset3 != null)
      {
        rset3.close();
        rset3 = null;
      }

      if (sqlStmt != null)
      {
        sqlStmt.close();
        sqlStmt = null;
      }
      if (sqlStmt2 != null)
      {
        sqlStmt2.close();
        sqlStmt2 = null;
      }
      if (sqlStmt3 != null)
      {
        sqlStmt3.close();
        sqlStmt3 = null;
      }
    }
    catch (SQLException e)
    {
    }

   // For LRS and topology networks the database computes each link's geometry with
   // sdo_net.get_link_geometry from the network name and the link ID, replacing any geometry set
   // in the first pass.
   if (md.isLRSGeometry() || md.isTopoGeometry())
   {
    try
    {
    String s2 = new StringBuffer("SELECT LINK_ID, ") 
                     .append("sdo_net.get_link_geometry('").append(md.getName())
                     .append("', LINK_ID") 
                     .append(")  FROM ")
                     .append(linkGeomTable).toString();

    if (partitionColumnName == null)
      partitionColumnName = "PARTITION_ID";
    String s3 = new StringBuffer("n.").append(partitionColumnName).append(" = ").toString();

    // The same partition filter as the first query is used, so this pass covers the same link IDs;
    // rows are matched back through getLinkFromMap, and IDs missing from the map are ignored.
    if (NetworkUtility.columnExists (conn, nodeGeomTable, partitionColumnName))
    {
        s2 = new StringBuffer("SELECT link_id,  sdo_net.get_link_geometry('")
                     .append(md.getName())
                     .append("', LINK_ID")
                     .append(") from ")
                     .append(linkGeomTable)
                     .append(" WHERE link_id in ( ")
                     .append(" select distinct link_id from ")
                          .append(linkGeomTable).append(" l, ").append(nodeGeomTable).append(" n WHERE ")
                    .append("   ( l.start_node_id = n.node_id and ").append(s3).append(partitionId).append(") ")
                    .append("OR ( l.end_node_id   = n.node_id and ").append(s3).append(partitionId).append("))").toString();
    }

    // Rows are locked the same way as in the first query when update is set.
    if (update)
      s2 = new StringBuffer(s2).append(" FOR UPDATE NOWAIT ").toString();
     sqlStmt = conn.createStatement();
     rset = null;
    
     sqlStmt.setFetchSize(100);
     rset = sqlStmt.executeQuery(s2);

    // loads the geometry of each link from the database
    while (rset.next())
    {
      Link link;

      // the ID of the link that has to be loaded
      int id = rset.getInt(1);
      Object obj = rset.getObject(2);
      JGeometry jGeom = null;

      if (obj != null) jGeom = JGeometry.load((STRUCT)obj);

      link = getLinkFromMap(linkMap, id);
      if (link != null)
        link.setGeometry(jGeom);
    }
  }
  catch (SQLException e)
  {
    // A failure that isLockException accepts is reported as NetworkDataException; any other
    // SQLException propagates unchanged.
    if (isLockException(e))
      throw new NetworkDataException("Link Table Locked...");
    else
      throw e;
  }
  finally
  {
    // This pass closes its own result set and statement and nulls them, so the outer finally does
    // not close them a second time.
    try
    {
        if (rset != null)
        {
          rset.close();
          rset = null;
        }
        if (sqlStmt != null)
        {
          sqlStmt.close();
          sqlStmt = null;
        }
      }
      catch(SQLException e)
      {
      }
    }
    }

    // the cost column is a function: evaluate it in the database
    if (costIsFunction)
    {
      try
      {
    // The cost expression is placed in the select list as written, so the database evaluates it
    // once for each link row.
    String s2 = new StringBuffer("SELECT LINK_ID, ")
        .append(costColumn)
                     .append("  FROM ")
                     .append(linkGeomTable).toString();
    
      if (partitionColumnName == null)
         partitionColumnName = "PARTITION_ID";
    s = new StringBuffer("n.").append(partitionColumnName).append(" = ").toString();

    if (NetworkUtility.columnExists (conn, nodeGeomTable, partitionColumnName))
    {
      s2 = new StringBuffer(s2)
                    .append(" WHERE link_id in (  select distinct link_id from ")
                          .append(linkGeomTable).append(" l, ").append(nodeGeomTable).append(" n WHERE ")
                    .append("   ( l.start_node_id = n.node_id and ").append(s).append(partitionId).append(") ")
                    .append("OR ( l.end_node_id   = n.node_id and ").append(s).append(partitionId).append("))").toString();
    }
    if (update)
      s2 = new StringBuffer(s2).append(" FOR UPDATE NOWAIT ").toString();

     sqlStmt = conn.createStatement();
     rset = null;
     sqlStmt.setFetchSize(100);
     rset = sqlStmt.executeQuery(s2);

    while (rset.next())
    {
      Link link;

      // the ID of the link that has to be loaded
      int linkId = rset.getInt(1);

       // This overwrites the cost from the first pass; a NULL result becomes 0 through getDouble.
       linkCost = rset.getDouble(2);

      link = getLinkFromMap(linkMap, linkId);
      if (link != null)
        link.setCost(linkCost);
    }
  }
  catch (SQLException e)
  {
    if (isLockException(e))
      throw new NetworkDataException("Link Table Locked...");
    else
     throw e;
  }
  finally
  {
    try
    {
        if (rset != null)
        {
          rset.close();
          rset = null;
        }
        if (sqlStmt != null)
        {
          sqlStmt.close();
          sqlStmt = null;
        }
      }
      catch(SQLException e)
      {
      }
    }
    }

    // The returned map goes from Integer hierarchy level to a HashMap of Integer link ID to Link,
    // and it may be empty.
    return linkMap;
  }
  catch (SQLException e)
  {
    // Lock failures from the first query are translated the same way as in the optional passes.
    if (isLockException(e))
      throw new NetworkDataException("Link Table Locked...");
    else
      throw e;
  }
  finally
  {
    // Whatever is still open is closed here, including after the early returns in the column
    // checks; failures while closing are swallowed so they never hide the result or the exception
    // being thrown.
    try
    {
        if (rset != null)
        {
          rset.close();
          rset = null;
        }
        if (rset2 != null)
        {
          rset2.close();
          rset2 = null;
        }
        if (rset3 != null)
        {
          rset3.close();
          rset3 = null;
        }
        if (sqlStmt != null)
        {
          sqlStmt.close();
          sqlStmt = null;
        }
        if (sqlStmt2 != null)
        {
          sqlStmt2.close();
          sqlStmt2 = null;
        }
        if (sqlStmt3 != null)
        {
          sqlStmt3.close();
          sqlStmt3 = null;
        }
      }
      catch(SQLException e)
      {
      }
    }
} // method readLinkMapByNodePartition



  /*
   * Loads one partition of a network's link table over JDBC and turns each row into a LinkImpl
   * attached to Node objects taken from a caller-supplied node map. The main query is checked for
   * required columns and read row by row. The links are stored in a two-level map: hierarchy level,
   * then link id. After the main pass, up to two extra queries reuse the same statement and
   * result-set variables to fill in geometry for LRS or topology networks and to replace costs when
   * the cost column is given as a function. When lockRows is set, every query locks its rows without
   * waiting, and lock failures are reported as NetworkDataException.
   */
  /**
   * Returns null when the connection, metadata or node map is null, when the metadata has no link
   * table name, or when LINK_ID or NODE_ID is absent. Returns a possibly empty map when a required
   * column is missing from the result set. nodeMap must hold every node a link should reference,
   * because links whose end nodes are not found are dropped.
   */
  private HashMap readLinkMapByLinkPartition(Connection connection,
                                             NetworkMetadata metadata,
                                             HashMap nodeMap,
                                             String partitionColumn,
                                             int partitionId,
                                             boolean lockRows)
    throws SQLException, NetworkDataException
  {
    Object obj = null;
    if (connection == null)
      return null;
    if (metadata == null)
      return null;
    if (nodeMap == null)
      return null;
    String linkTableName = metadata.getLinkGeomMetadata().getTableName();
    String linkGeomColumn = metadata.getLinkGeomMetadata().getColumnName();
    String nodeTableName = metadata.getNodeGeomMetadata().getTableName();
    metadata.getNodeGeomMetadata().getColumnName();
    metadata.getNodeGeomMetadata().getSrid();
    metadata.getNodeGeomMetadata().getNoOfDims();
    String linkCostColumn = metadata.getLinkCostColumn();
    // Decides whether the separate cost query after the main pass runs.
    boolean costIsFunction = isFunctionName(linkCostColumn);
    String linkDurationColumn = metadata.getLinkDurationColumn();
    String linkPartitionColumn = metadata.getLinkPartitionColumn();
    isFunctionName(linkDurationColumn);

    if (linkTableName == null)
      return null;
    // These two checks run before any statement is opened, so returning null here leaves nothing
    // to close.
    if (!(NetworkUtility.columnExists(connection, linkTableName, "LINK_ID")))
    {
      System.out.println("Link Column: LINK_ID missing!");
      return null;
    }
    if (!(NetworkUtility.columnExists(connection, nodeTableName, "NODE_ID"))) {
      System.out.println("Node Column: NODE_ID missing!");
      return null;
    }

    // Without a matching partition column, the whole link table is read. For example, with
    // partitionColumn null and partitionId 3, the query becomes "SELECT * from <link table> WHERE
    // PARTITION_ID = 3".
    String linkQuery = new StringBuffer().append("SELECT * FROM ").append(linkTableName).toString();
    if(partitionColumn == null) partitionColumn = "PARTITION_ID";
    String partitionCondition = new StringBuffer().append(partitionColumn).append(" = ").toString();
    if (NetworkUtility.columnExists(connection, linkTableName, partitionColumn))
      linkQuery = new StringBuffer().append("SELECT * from ").append(linkTableName)
               .append(" WHERE ").append(partitionCondition).append(partitionId).toString();
    
    // NOWAIT makes a conflicting lock fail at once with an SQLException instead of blocking. The
    // catch below turns that into NetworkDataException.
    if (lockRows)
      linkQuery = new StringBuffer().append(linkQuery).append(" FOR UPDATE NOWAIT ").toString();

    Statement statement = null;
    Statement extraStatement1 = null;
    Statement extraStatement2 = null;
    ResultSet resultSet = null;
    ResultSet extraResultSet1 = null;
    ResultSet extraResultSet2 = null;
    HashMap linkMap;

    try
    {
      statement = connection.createStatement();
      extraStatement1 = connection.createStatement();
      extraStatement2 = connection.createStatement();
      // Rows are fetched from the server 100 at a time.
      statement.setFetchSize(100);
      resultSet = statement.executeQuery(linkQuery);
      linkMap = new HashMap();
      // From here on, an early return yields the empty map, and the finally block still closes the
      // statements.
      HashSet columnNames = NetworkUtility.getColumnNames(resultSet);
      if (!(columnNames.contains("LINK_ID")))
      {
        System.out.println("Link Column: LINK_ID missing!");
        return linkMap;
      }
      if (!(columnNames.contains("START_NODE_ID")))
      {
        System.out.println("Link Column: START_NODE_ID missing!");
        return linkMap;
      }
      if (!(columnNames.contains("END_NODE_ID")))
      {
        System.out.println("Link Column: END_NODE_ID missing!");
        return linkMap;
      }
      if ((linkCostColumn != null) && !isFunctionName(linkCostColumn) && (!(columnNames.contains(linkCostColumn)))) {
        System.out.println(new StringBuffer().append("Link Column: ")
                 .append(linkCostColumn).append(" missing!").toString());
        return linkMap;
      }

      String columnLabel;
      if (metadata.isSDOGeometry())
        if ((linkGeomColumn != null) && (!(columnNames.contains(linkGeomColumn)))) {
          System.out.println(new StringBuffer().append("Link Geometry Column:")
                   .append(linkGeomColumn).append(" missing!").toString());
          return linkMap;
        }
      if (metadata.isSpatial())
        if (metadata.isLRSGeometry())
        {
          if ((!(columnNames.contains("GEOM_ID")) || 
                 (!(columnNames.contains("START_MEASURE")))) || 
                 (!(columnNames.contains("END_MEASURE")))) {
            System.out.println("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!");
            return linkMap;
          }
        }
      if (metadata.isSpatial())
        if (metadata.isTopoGeometry())
          if (!(columnNames.contains("TOPO_GEOMETRY"))) {
            System.out.println("Link ToPo Geometry Column: TOPO_GEOMETRY missing!");
            return linkMap;
          }
      if (metadata.isHierarchical())
        if (!(columnNames.contains("PARENT_LINK_ID")))
        {
          System.out.println("Link Hierarchical Column:  PARENT_LINK_ID missing!");
          return linkMap;
        }

      // These flags record once which optional columns exist, so the row loop only reads columns
      // that are present.
      int hasLinkName = 0;
      int hasLinkLevel = 0;
      int hasActive = 0;
      int hasPartition = 0;
      int hasCost = 0;
      int hasLinkType = 0;
      int hasBidirected = 0;
      int hasDuration = 0;
      if (columnNames.contains("LINK_NAME"))
        hasLinkName = 1;
      if (columnNames.contains("LINK_LEVEL"))
        hasLinkLevel = 1;
      if (columnNames.contains("ACTIVE"))
        hasActive = 1;
      if (columnNames.contains(linkPartitionColumn))
        hasPartition = 1;

      if (columnNames.contains(linkCostColumn)) {
        hasCost = 1;
      }
      if (columnNames.contains("LINK_TYPE")) {
        hasLinkType = 1;
      }
      // BIDIRECTED is ignored for undirected networks, because the row loop treats all their links
      // as bidirected anyway.
      if ((!(metadata.isUndirected())) && (columnNames.contains("BIDIRECTED")))
      {
        hasBidirected = 1;
      }
      if (columnNames.contains(linkDurationColumn)) {
        hasDuration = 1;
      }
      // hasPartition is set if either the metadata's partition column or the requested partition
      // column is present.
      if (columnNames.contains(partitionColumn)) {
        hasPartition = 1;
      }

      while (resultSet.next())
      {
        int linkId = resultSet.getInt("LINK_ID");
        String linkName = null;
        if (hasLinkName == 1) linkName = resultSet.getString("LINK_NAME");
        int startNodeId = resultSet.getInt("START_NODE_ID");
        int endNodeId = resultSet.getInt("END_NODE_ID");
        Node startNode = null;
        Node endNode = null;
        if (nodeMap != null)
        {
          startNode = findNetworkNode(nodeMap, startNodeId);
          endNode = findNetworkNode(nodeMap, endNodeId);
          // A link whose start or end node is missing from nodeMap is skipped and never appears in
          // the result.
          if ((startNode == null) || (endNode == null)) {
            continue;
          }
          // a link crossing partitions marks its node outside this partition as external
          if (startNode.getPartitionID() != endNode.getPartitionID()) {
            // The endpoint in a different partition from partitionId is marked, using its own id
            // as the external node id. For example, with start in partition 2, end in partition 5
            // and partitionId 2, the end node is marked. If neither endpoint is in partitionId,
            // the end node is marked.
            if (endNode.getPartitionID() != partitionId) {
              endNode.setExternalNetworkID(metadata.getNetworkID());
              endNode.setExternalNodeID(endNode.getID());
            }
            else {
              startNode.setExternalNetworkID(metadata.getNetworkID());
              startNode.setExternalNodeID(startNode.getID());
            }
          }
        }
        

        int linkLevel = 0;
        if (hasLinkLevel == 1)
          linkLevel = resultSet.getInt("LINK_LEVEL");
        // With no ACTIVE column, or a null value, the link stays active. Only "N" in any case
        // deactivates it.
        String active = "Y";
        if (hasActive == 1) active = resultSet.getString("ACTIVE");
        if (active != null)
          active = active.toUpperCase();

        boolean isActive = true;
        if ((active != null) && (active.equalsIgnoreCase("N")))
          isActive = false;
        // get cost
        double cost = 1.0D;
        if ((linkCostColumn != null) && (hasCost == 1)) {
          columnLabel = new StringBuffer().append(linkCostColumn.toUpperCase()).toString();
          // JDBC getDouble returns 0 for an SQL NULL, so a null cost becomes 0.0 rather than the
          // default 1.0.
          cost = resultSet.getDouble(columnLabel);
        }
        // get duration
        double duration = 0.0D;
        if ((linkDurationColumn != null) && (hasDuration == 1)) {
          duration = resultSet.getDouble(linkDurationColumn.toUpperCase()); 
        }

        // get link type
        String linkType = null;
        if (hasLinkType == 1) linkType = (String)resultSet.getObject("LINK_TYPE");        
        boolean bidirected = false;
        
        String bidirectedFlag = null;
        // In a directed network, only a BIDIRECTED value of "Y" in any case makes the link
        // bidirected. When the column is absent, bidirectedFlag stays null and the link stays
        // one-way.
        if (metadata.isDirected()== true) {
          if (hasBidirected == 1) {
            bidirectedFlag = resultSet.getString("BIDIRECTED");
          } if ((bidirectedFlag != null) && (bidirectedFlag.equalsIgnoreCase("Y")) ) {
            bidirected = true;
 
          } 
        }
        else{ 
          bidirected = true;            
        }

        Object geomObject = null;
        JGeometry geometry = null;
        if (metadata.isSpatial()) {
          // Only SDO geometry is read from the row. For LRS and topology networks, geometry stays
          // null here and is filled in by the later geometry query.
          if ((metadata.isSDOGeometry()) && (linkGeomColumn != null)) {
            columnLabel = new StringBuffer().append(linkGeomColumn.toUpperCase()).toString();
            geomObject = resultSet.getObject(columnLabel);
          }
          if (geomObject != null)
            geometry = JGeometry.load((STRUCT)geomObject);
          else {
            geometry = null;
          }
        }
        int geomId = 0;
        double startMeasure = 0.0D;
        double endMeasure = 0.0D;
        if (metadata.isLRSGeometry())
        {
          geomId = resultSet.getInt("GEOM_ID");
          startMeasure = resultSet.getDouble("START_MEASURE");
          endMeasure = resultSet.getDouble("END_MEASURE");
        }

        Integer parentLinkId = null;
        int hierarchyLevel = 1;
        if (metadata.isHierarchical()) {
          // The value is read as BigDecimal so that an SQL NULL gives a null parent rather than 0.
          // startNode is non-null here because the earlier continue skipped missing nodes.
          BigDecimal parentLinkValue = resultSet.getBigDecimal("PARENT_LINK_ID");
          if (parentLinkValue != null) parentLinkId = new Integer(parentLinkValue.intValue());
          hierarchyLevel = startNode.getHierarchyLevel();
          // A start node at level 0 has its link filed under level 1.
          if (hierarchyLevel == 0) hierarchyLevel = 1;
        }
        
        int linkPartitionId = 0;
        if ((partitionColumn != null) && (hasPartition == 1)) {
          columnLabel = new StringBuffer().append(partitionColumn.toUpperCase()).toString();
          linkPartitionId = resultSet.getInt(columnLabel);
        }
        LinkImpl link = new LinkImpl(linkId, 
                linkName, 
                startNode, 
                endNode, 
                isActive, //active
                cost, //cost
                linkLevel, //level
                geometry); //geometry
        
        link.setType(linkType);   
       
        // The second argument is always null here, so only the parent link id is recorded.
        link.setHierarchyInfo(parentLinkId, null);
        
        // setBidirected is called only for true, so one-way links keep whatever default LinkImpl
        // has.
        if (bidirected) {
          link.setBidirected(bidirected);
        }

        if (metadata.isLRSGeometry())
        {
          link.setGeomID(geomId);
          link.setMeasure(startMeasure, endMeasure);
        }

        link.setDuration(duration);
        link.setPartitionID(linkPartitionId);

        // links are grouped by hierarchy level
        HashMap levelMap = (HashMap)linkMap.get(new Integer(hierarchyLevel));
        if (levelMap == null) {
          levelMap = new HashMap();
          linkMap.put(new Integer(hierarchyLevel), levelMap);
        }
        levelMap.put(new Integer(linkId), link);
      }
    }
    catch (SQLException e)
    {
      // Only lock conflicts are converted; every other SQLException propagates unchanged.
      if (isLockException(e))
        throw new NetworkDataException("Link Table Locked...");
      throw e;
    }
    finally
    {
      // Close failures are swallowed so they cannot replace the map being returned or the
      // exception already in flight.
      try
      {
        if (resultSet != null)
        {
          resultSet.close();
          resultSet = null;
        }

        if (extraResultSet1 != null)
        {
          extraResultSet1.close();
          extraResultSet1 = null;
        }

        if (extraResultSet2 != null)
        {
          extraResultSet2.close();
          extraResultSet2 = null;
        }

        if (statement != null)
        {
          statement.close();
          statement = null;
        }

        if (extraStatement1 != null)
        {
          extraStatement1.close();
          extraStatement1 = null;
        }

        if (extraStatement2 != null)
        {
          extraStatement2.close();
          extraStatement2 = null;
        }
      }
      catch (SQLException e)
      {
      }

    }

    // LRS and topology links take their geometry from sdo_net.get_link_geometry
    if ((metadata.isLRSGeometry()) || (metadata.isTopoGeometry()))
    {
      try
      {
        // The database computes each link's geometry. The partition filter is added only when the
        // link table has the partition column.
        String geometryQuery = new StringBuffer().append("SELECT LINK_ID, sdo_net.get_link_geometry('").append(metadata.getName()).append("', LINK_ID)  FROM ").append(linkTableName).toString();		
        if(partitionColumn == null) partitionColumn = "PARTITION_ID";
        partitionCondition = new StringBuffer().append(partitionColumn).append(" = ").toString();
        if (NetworkUtility.columnExists(connection, linkTableName, partitionColumn))
          geometryQuery = new StringBuffer().append("SELECT link_id,  sdo_net.get_link_geometry('").append(metadata.getName()).append("', LINK_ID) from ").append(linkTableName)
                   .append(" WHERE ").append(partitionCondition).append(partitionId).toString();

        if (lockRows)
          geometryQuery = new StringBuffer().append(geometryQuery)
                   .append(" FOR UPDATE NOWAIT ").toString();

        // statement and resultSet were closed and nulled by the previous finally block, so reusing
        // them here leaks nothing.
        statement = connection.createStatement();
        resultSet = null;
        statement.setFetchSize(100);
        resultSet = statement.executeQuery(geometryQuery);
        while (resultSet.next())
        {
          int geomLinkId = resultSet.getInt(1);
          Object geomObject = resultSet.getObject(2);
          JGeometry geometry = null;
          if (geomObject != null) {
            geometry = JGeometry.load((STRUCT)geomObject); 
          }          
          // Geometry for a link that was skipped in the main pass, or that has no map entry, is
          // discarded.
          Link geomLink = getLinkFromMap(linkMap, geomLinkId);
          if (geomLink != null)
            geomLink.setGeometry(geometry);

        }

      }
      catch (SQLException e)
      {
        if (isLockException(e))
          throw new NetworkDataException("Node Table Locked...");
        throw e;
      }
      finally
      {
        try
        {
          if (resultSet != null)
          {
            resultSet.close();
            resultSet = null;
          }
          if (statement != null)
          {
            statement.close();
            statement = null;
          }
        }
        catch (SQLException e)
        {
        }

      }

    }

    // a cost given as a function is evaluated in a separate query
    if (costIsFunction)
    {
      try
      {
        // The cost expression is evaluated in the select list, and its value overwrites the cost
        // read or defaulted in the main pass. As with getDouble above, a null result becomes 0.0.
        String costQuery = new StringBuffer().append("SELECT LINK_ID, ")   .append(linkCostColumn).append("  FROM ").append(linkTableName).toString();

        if(partitionColumn == null) partitionColumn = "PARTITION_ID";
        partitionCondition = new StringBuffer().append(partitionColumn).append(" = ").toString();
        
        // As with the geometry query, the filter depends on the partition column existing in the
        // link table.
        if (NetworkUtility.columnExists(connection, linkTableName, partitionColumn))
          costQuery = new StringBuffer().append(costQuery)
                   .append(" WHERE ").append(partitionCondition).append(partitionId).toString();

        if (lockRows)
          costQuery = new StringBuffer().append(costQuery)
                   .append(" FOR UPDATE NOWAIT ").toString();

        statement = connection.createStatement();
        resultSet = null;
        statement.setFetchSize(100);
        resultSet = statement.executeQuery(costQuery);

        while (resultSet.next())
        {
          int costLinkId = resultSet.getInt(1);
          double linkCost = resultSet.getDouble(2);
          // Only links already built in the main pass receive the computed cost.
          Link costLink = getLinkFromMap(linkMap, costLinkId);
          if (costLink != null)
            costLink.setCost(linkCost);

        }

      }
      catch (SQLException e)
      {
        if (isLockException(e))
          throw new NetworkDataException("Link Table Locked...");
        throw e;
      }
      finally
      {
        try
        {
          if (resultSet != null)
          {
            resultSet.close();
            resultSet = null;
          }
          if (statement != null)
          {
            statement.close();
            statement = null;
          }
        }
        catch (SQLException e)
        {
        }

      }

    }



    // The map may be empty if the query returned no rows or every link referenced an unknown node.
    return linkMap;
  }

  /*======================================================================
   * Private Method(s)
   *======================================================================*/
  private HashMap readPathMap(Connection conn,
                              NetworkMetadata metadata,
                              HashMap nodeMap,
                              HashMap linkMap,
                              boolean forUpdate,
                              String whereClause)
  throws SQLException, NetworkDataException
  {
      HashMap pathMap = null;

      // get path geom metadata
      if(metadata.getPathGeomMetadata() == null)
        return pathMap;

      String pathTableName     = metadata.getPathGeomMetadata().getTableName();
      String pathGeomColumnName = metadata.getPathGeomMetadata().getColumnName();
      String pathLinkName     = metadata.getPathLinkTableName();

      if(pathTableName == null)
        return pathMap;

      if(!NetworkUtility.columnExists(conn, pathTableName, "PATH_ID"))
      {
        System.out.println("Path Column: PATH_ID missing!");
        return null;
      }

      String quePath = "SELECT * FROM " + pathTableName ;

      // optional filter on the path table; a blank one counts as no filter
      if(whereClause != null && whereClause.trim().length() != 0)
      {
        quePath = quePath + " WHERE " + whereClause;
      }

      if(forUpdate)
      {
        quePath = quePath + " FOR UPDATE NOWAIT";
      }

      Statement statementPath = null;
      Statement statementPathLink = null;

      ResultSet resultPath = null;
      ResultSet resultPathLink = null;

      try
      {
        statementPath = conn.createStatement();
        statementPathLink = conn.createStatement();
		statementPath.setFetchSize(100);

        resultPath = statementPath.executeQuery(quePath);
        pathMap = new HashMap();

        // check the PATH table
        HashSet pathColNames = NetworkUtility.getColumnNames(resultPath);
        if(!pathColNames.contains("PATH_ID"))
        {
          System.out.println("Path Column: PATH_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("START_NODE_ID"))
        {
          System.out.println("Path Column: START_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("END_NODE_ID"))
        {
          System.out.println("Path Column: END_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("COST"))
        {
          System.out.println("Path Column: COST missing!");
          return pathMap;
        }
        if(metadata.isSpatial() && (pathGeomColumnName == null || !pathColNames.contains(pathGeomColumnName)))
        {
          System.out.println("Path Geometry Column: " + pathGeomColumnName + " missing!");
          return pathMap;
        }

        boolean namePresent = false;
        boolean typePresent = false;
        if(pathColNames.contains("PATH_NAME"))
          namePresent = true;

        if(pathColNames.contains("PATH_TYPE"))
          typePresent = true;

        // read path-links
        // Build a Hashtable, path_id -> vector of links
        Hashtable pathLinkHashtable = new Hashtable();
        String queryPathLink = "";

        String pathLinkTable = pathLinkName;
          if (NetworkUtility.columnExists(conn, pathLinkTable, "SEQ_NO"))
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID, SEQ_NO ";
          }
          else
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID ";
          }
          if(forUpdate)
          {
            queryPathLink = queryPathLink + " FOR UPDATE NOWAIT";
          }

          resultPathLink = statementPathLink.executeQuery(queryPathLink);

        // paths that reference a link missing from the link map are skipped
        Set pathIdSet = new HashSet();

        while(resultPathLink.next())
        {
          int linkId = resultPathLink.getInt("LINK_ID");
          int pathId = resultPathLink.getInt("PATH_ID");
          Integer pathIdKey = new Integer(pathId);

          if(pathIdSet.contains(pathIdKey))
            continue;

          Vector vPathLink = (Vector)pathLinkHashtable.get(pathIdKey);
          if(vPathLink == null)
          {
            vPathLink = new Vector();
          }

          Link link = this.getLinkFromMap(linkMap, linkId);
          if(link != null)
          {
            vPathLink.add(link);
            pathLinkHashtable.put(pathIdKey, vPathLink);
          }
          else
          {
                      pathIdSet.add(pathIdKey);
                          pathLinkHashtable.remove(pathIdKey);
          }
        }

        if(resultPathLink != null)
        {
          resultPathLink.close();
          resultPathLink = null;
        }

        while (resultPath.next())
        {
          int pathId = resultPath.getInt("PATH_ID");

          if (pathIdSet.contains(new Integer(pathId)))
            continue;

          String pathName = null;
          if(namePresent == true)
              pathName = resultPath.getString("PATH_NAME");

          String pathType = null;
          if(typePresent == true)
              pathType = (String) resultPath.getObject("PATH_TYPE");

          int startNodeId   = resultPath.getInt("START_NODE_ID");
          int endNodeId     = resultPath.getInt("END_NODE_ID");

          // read simple flag field
          String sFlag = (String) resultPath.getObject("SIMPLE");
          boolean isSimple = true;
          if ((sFlag != null) && ( ! sFlag.equalsIgnoreCase("Y")))
          {
            isSimple = false;
          }
          Node startNode = this.getNodeFromMap(nodeMap, startNodeId);
          Node   endNode = this.getNodeFromMap(nodeMap, endNodeId);
          if (startNode == null || endNode == null)
            continue;

          JGeometry geom = null;
          Object structObj = null;
          if (metadata.isSpatial())
          {
            if(metadata.isSDOGeometry() && pathGeomColumnName != null)
            {
                structObj = resultPath.getObject(pathGeomColumnName.toUpperCase());
            }
            if (structObj != null)
            {
              geom = JGeometry.load((STRUCT)structObj);
            }
          }

          double cost = resultPath.getDouble("COST");
          PathImpl path = new PathImpl(pathId,
                                       startNode,
                                       endNode,
                                       isSimple);

          Vector vPathLink = (Vector)pathLinkHashtable.get(new Integer(pathId));
          path.setPathLinks(vPathLink);

          // Set optional attributes
          if(typePresent == true)
          {
            path.setType(pathType);
          }
          if(namePresent == true && pathName != null)
          {
            path.setName(pathName);
          }
          if(geom != null)
          {
            path.setGeometry(geom);
          }

          pathMap.put(new Integer(pathId), path);
        }
      }
      catch(SQLException e)
      {
        if(isLockException(e))
          throw new NetworkDataException("Path (Path-Link) Table Locked...");
        else
          throw e;

      }
      finally
      {
        try
        {
          if( resultPath != null )
          {
            resultPath.close();
            resultPath = null;
          }
          if( statementPath != null )
          {
            statementPath.close();
            statementPath = null;
          }
          if( resultPathLink != null )
          {
            resultPathLink.close();
            resultPathLink = null;
          }
          if( statementPathLink != null )
          {
            statementPathLink.close();
            statementPathLink = null;
          }
        }
        catch(SQLException e)
        {
          //do nothing
        }
      }
      return pathMap;
  }

  private HashMap readPathMap(Connection conn,
                              NetworkMetadata metadata,
                              HashMap nodeMap,
                              HashMap linkMap,
                              boolean forUpdate)
  throws SQLException, NetworkDataException
  {
      HashMap pathMap = null;

      // get path geom metadata
      if(metadata.getPathGeomMetadata() == null)
        return pathMap;

      String pathTableName     = metadata.getPathGeomMetadata().getTableName();
      String pathGeomColumnName = metadata.getPathGeomMetadata().getColumnName();
      String pathLinkName     = metadata.getPathLinkTableName();

      if(pathTableName == null)
        return pathMap;

      if(!NetworkUtility.columnExists(conn, pathTableName, "PATH_ID"))
      {
        System.out.println("Path Column: PATH_ID missing!");
        return null;
      }

      String quePath = "SELECT * FROM " + pathTableName ;

      if(forUpdate)
      {
        quePath = quePath + " FOR UPDATE NOWAIT";
      }

      Statement statementPath = null;
      Statement statementPathLink = null;

      ResultSet resultPath = null;
      ResultSet resultPathLink = null;

      try
      {
        statementPath = conn.createStatement();
        statementPathLink = conn.createStatement();
		statementPath.setFetchSize(100);

        resultPath = statementPath.executeQuery(quePath);
        pathMap = new HashMap();

        // check the PATH table
        HashSet pathColNames = NetworkUtility.getColumnNames(resultPath);
        if(!pathColNames.contains("PATH_ID"))
        {
          System.out.println("Path Column: PATH_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("START_NODE_ID"))
        {
          System.out.println("Path Column: START_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("END_NODE_ID"))
        {
          System.out.println("Path Column: END_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("COST"))
        {
          System.out.println("Path Column: COST missing!");
          return pathMap;
        }
        if(metadata.isSpatial() && (pathGeomColumnName == null || !pathColNames.contains(pathGeomColumnName)))
        {
          System.out.println("Path Geometry Column: " + pathGeomColumnName + " missing!");
          return pathMap;
        }

        boolean namePresent = false;
        boolean typePresent = false;
        if(pathColNames.contains("PATH_NAME"))
          namePresent = true;

        if(pathColNames.contains("PATH_TYPE"))
          typePresent = true;

        // read path-links
        // Build a Hashtable, path_id -> vector of links
        Hashtable pathLinkHashtable = new Hashtable();
        String queryPathLink = "";

        String pathLinkTable = pathLinkName;
          if (NetworkUtility.columnExists(conn, pathLinkTable, "SEQ_NO"))
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID, SEQ_NO ";
          }
          else
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID ";
          }
          if(forUpdate)
          {
            queryPathLink = queryPathLink + " FOR UPDATE NOWAIT";
          }

          resultPathLink = statementPathLink.executeQuery(queryPathLink);

        // paths that reference a link missing from the link map are skipped
        Set pathIdSet = new HashSet();

        while(resultPathLink.next())
        {
          int linkId = resultPathLink.getInt("LINK_ID");
          int pathId = resultPathLink.getInt("PATH_ID");
          Integer pathIdKey = new Integer(pathId);

          if(pathIdSet.contains(pathIdKey))
            continue;

          Vector vPathLink = (Vector)pathLinkHashtable.get(pathIdKey);
          if(vPathLink == null)
          {
            vPathLink = new Vector();
          }

          Link link = this.getLinkFromMap(linkMap, linkId);
          if(link != null)
          {
            vPathLink.add(link);
            pathLinkHashtable.put(pathIdKey, vPathLink);
          }
          else
          {
                      pathIdSet.add(pathIdKey);
                          pathLinkHashtable.remove(pathIdKey);
          }
        }

        if(resultPathLink != null)
        {
          resultPathLink.close();
          resultPathLink = null;
        }

        while (resultPath.next())
        {
          int pathId = resultPath.getInt("PATH_ID");

          if (pathIdSet.contains(new Integer(pathId)))
            continue;

          String pathName = null;
          if(namePresent == true)
              pathName = resultPath.getString("PATH_NAME");

          String pathType = null;
          if(typePresent == true)
              pathType = (String) resultPath.getObject("PATH_TYPE");

          int startNodeId   = resultPath.getInt("START_NODE_ID");
          int endNodeId     = resultPath.getInt("END_NODE_ID");

          // read simple flag field
          String sFlag = (String) resultPath.getObject("SIMPLE");
          boolean isSimple = true;
          if ((sFlag != null) && ( ! sFlag.equalsIgnoreCase("Y")))
          {
            isSimple = false;
          }
          Node startNode = this.getNodeFromMap(nodeMap, startNodeId);
          Node   endNode = this.getNodeFromMap(nodeMap, endNodeId);
          if (startNode == null || endNode == null)
            continue;

          JGeometry geom = null;
          Object structObj = null;
          if (metadata.isSpatial())
          {
            if(metadata.isSDOGeometry() && pathGeomColumnName != null)
            {
                structObj = resultPath.getObject(pathGeomColumnName.toUpperCase());
            }
            if (structObj != null)
            {
              geom = JGeometry.load((STRUCT)structObj);
            }
          }

          double cost = resultPath.getDouble("COST");
          PathImpl path = new PathImpl(pathId,
                                       startNode,
                                       endNode,
                                       isSimple);

          Vector vPathLink = (Vector)pathLinkHashtable.get(new Integer(pathId));
          path.setPathLinks(vPathLink);

          // Set optional attributes
          if(typePresent == true)
          {
            path.setType(pathType);
          }
          if(namePresent == true && pathName != null)
          {
            path.setName(pathName);
          }
          if(geom != null)
          {
            path.setGeometry(geom);
          }

          pathMap.put(new Integer(pathId), path);
        }
      }
      catch(SQLException e)
      {
        if(isLockException(e))
          throw new NetworkDataException("Path (Path-Link) Table Locked...");
        else
          throw e;

      }
      finally
      {
        try
        {
          if( resultPath != null )
          {
            resultPath.close();
            resultPath = null;
          }
          if( statementPath != null )
          {
            statementPath.close();
            statementPath = null;
          }
          if( resultPathLink != null )
          {
            resultPathLink.close();
            resultPathLink = null;
          }
          if( statementPathLink != null )
          {
            statementPathLink.close();
            statementPathLink = null;
          }
        }
        catch(SQLException e)
        {
          //do nothing
        }
      }
      return pathMap;
  }

  // Reads the paths that start or end at a node of the given partition
  private HashMap readPathMapByNodePartition(Connection conn,
                              NetworkMetadata metadata,
                              HashMap nodeMap,
                              HashMap linkMap,
                              String  partitionCol,
                              int     partitionId,
                              boolean forUpdate)
  throws SQLException, NetworkDataException
  {
      HashMap pathMap = null;

      // get path geom metadata
      if(metadata.getPathGeomMetadata() == null)
        return pathMap;

      String pathTableName     = metadata.getPathGeomMetadata().getTableName();
      String pathGeomColumnName = metadata.getPathGeomMetadata().getColumnName();
      String pathLinkName     = metadata.getPathLinkTableName();
      String nodeTableName     = metadata.getNodeGeomMetadata().getTableName();

      if(pathTableName == null)
        return pathMap;

      if(!NetworkUtility.columnExists(conn, pathTableName, "PATH_ID"))
      {
        System.out.println("Path Column: PATH_ID missing!");
        return null;
      }

      String quePath = "SELECT * FROM " + pathTableName ;
      if(partitionCol == null)
        partitionCol = "PARTITION_ID";

      String partitionCondition = new StringBuffer("n.").append(partitionCol).append(" = ").toString();

      //compose the query with the partition condition
      if(NetworkUtility.columnExists(conn, nodeTableName, partitionCol))
      {
        quePath = quePath + "  p, " + nodeTableName + " n  WHERE " + " (p.start_node_id = n.node_id and "
			                                                       + partitionCondition + partitionId + ") OR "
			                                                       + " (p.end_node_id = n.node_id and "
			                                                       + partitionCondition + partitionId + ")";
      }

      if(forUpdate)
      {
        quePath = quePath + " FOR UPDATE NOWAIT";
      }

      Statement statementPath = null;
      Statement statementPathLink = null;

      ResultSet resultPath = null;
      ResultSet resultPathLink = null;

      try
      {
        statementPath = conn.createStatement();
        statementPathLink = conn.createStatement();
		statementPath.setFetchSize(100);

        resultPath = statementPath.executeQuery(quePath);
        pathMap = new HashMap();

        // check the PATH table
        HashSet pathColNames = NetworkUtility.getColumnNames(resultPath);
        if(!pathColNames.contains("PATH_ID"))
        {
          System.out.println("Path Column: PATH_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("START_NODE_ID"))
        {
          System.out.println("Path Column: START_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("END_NODE_ID"))
        {
          System.out.println("Path Column: END_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("COST"))
        {
          System.out.println("Path Column: COST missing!");
          return pathMap;
        }
        if(metadata.isSpatial() && (pathGeomColumnName == null || !pathColNames.contains(pathGeomColumnName)))
        {
          System.out.println("Path Geometry Column: " + pathGeomColumnName + " missing!");
          return pathMap;
        }

        boolean namePresent = false;
        boolean typePresent = false;
        if(pathColNames.contains("PATH_NAME"))
          namePresent = true;

        if(pathColNames.contains("PATH_TYPE"))
          typePresent = true;

        // read path-links
        // Build a Hashtable, path_id -> vector of links
        Hashtable pathLinkHashtable = new Hashtable();
        String queryPathLink = "";

        String pathLinkTable = pathLinkName;
          if (NetworkUtility.columnExists(conn, pathLinkTable, "SEQ_NO"))
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID, SEQ_NO ";
          }
          else
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID ";
          }
          if(forUpdate)
          {
            queryPathLink = queryPathLink + " FOR UPDATE NOWAIT";
          }

          resultPathLink = statementPathLink.executeQuery(queryPathLink);

        // paths that reference a link missing from the link map are skipped
        Set pathIdSet = new HashSet();

        while(resultPathLink.next())
        {
          int linkId = resultPathLink.getInt("LINK_ID");
          int pathId = resultPathLink.getInt("PATH_ID");
          Integer pathIdKey = new Integer(pathId);

          if(pathIdSet.contains(pathIdKey))
            continue;

          Vector vPathLink = (Vector)pathLinkHashtable.get(pathIdKey);
          if(vPathLink == null)
          {
            vPathLink = new Vector();
          }

          Link link = this.getLinkFromMap(linkMap, linkId);
          if(link != null)
          {
            vPathLink.add(link);
            pathLinkHashtable.put(pathIdKey, vPathLink);
          }
          else
          {
                      pathIdSet.add(pathIdKey);
                          pathLinkHashtable.remove(pathIdKey);
          }
        }

        if(resultPathLink != null)
        {
          resultPathLink.close();
          resultPathLink = null;
        }

        while (resultPath.next())
        {
          int pathId = resultPath.getInt("PATH_ID");

          if (pathIdSet.contains(new Integer(pathId)))
            continue;

          String pathName = null;
          if(namePresent == true)
              pathName = resultPath.getString("PATH_NAME");

          String pathType = null;
          if(typePresent == true)
              pathType = (String) resultPath.getObject("PATH_TYPE");

          int startNodeId   = resultPath.getInt("START_NODE_ID");
          int endNodeId     = resultPath.getInt("END_NODE_ID");

          // read simple flag field
          String sFlag = (String) resultPath.getObject("SIMPLE");
          boolean isSimple = true;
          if ((sFlag != null) && ( ! sFlag.equalsIgnoreCase("Y")))
          {
            isSimple = false;
          }
          Node startNode = this.getNodeFromMap(nodeMap, startNodeId);
          Node   endNode = this.getNodeFromMap(nodeMap, endNodeId);
          if (startNode == null || endNode == null)
            continue;

          JGeometry geom = null;
          Object structObj = null;
          if (metadata.isSpatial())
          {
            if(metadata.isSDOGeometry() && pathGeomColumnName != null)
            {
                structObj = resultPath.getObject(pathGeomColumnName.toUpperCase());
            }
            if (structObj != null)
            {
              geom = JGeometry.load((STRUCT)structObj);
            }
          }

          double cost = resultPath.getDouble("COST");
          PathImpl path = new PathImpl(pathId,
                                       startNode,
                                       endNode,
                                       isSimple);

          Vector vPathLink = (Vector)pathLinkHashtable.get(new Integer(pathId));
          path.setPathLinks(vPathLink);

          // Set optional attributes
          if(typePresent == true)
          {
            path.setType(pathType);
          }
          if(namePresent == true && pathName != null)
          {
            path.setName(pathName);
          }
          if(geom != null)
          {
            path.setGeometry(geom);
          }

          pathMap.put(new Integer(pathId), path);
        }
      }
      catch(SQLException e)
      {
        if(isLockException(e))
          throw new NetworkDataException("Path (Path-Link) Table Locked...");
        else
          throw e;

      }
      finally
      {
        try
        {
          if( resultPath != null )
          {
            resultPath.close();
            resultPath = null;
          }
          if( statementPath != null )
          {
            statementPath.close();
            statementPath = null;
          }
          if( resultPathLink != null )
          {
            resultPathLink.close();
            resultPathLink = null;
          }
          if( statementPathLink != null )
          {
            statementPathLink.close();
            statementPathLink = null;
          }
        }
        catch(SQLException e)
        {
          //do nothing
        }
      }
      return pathMap;
  }


  /*
   * Loads the network paths for one partition from the database into Path objects and ties each path
   * to links and nodes that are already loaded. The public writeNetwork overload only delegates,
   * passing null as its third argument. readPathMapByLinkPartition works in two phases. It first
   * reads every path-link row and groups Link objects per path id, and it marks any path whose link
   * is missing. It then reads the path rows, resolves the end nodes, and builds PathImpl objects
   * keyed by path id. Node and link maps are two-level: each outer value is a HashMap from id to
   * object, and the lookup helpers scan those inner maps.
   */

    /**
     * Delegates to the three-argument overload with null for the extra argument.
     */
    public void writeNetwork(Connection conn,
                           Network network) throws SQLException,NetworkDataException {
        writeNetwork(conn, network, null);
    }

    //Using Links
    private HashMap readPathMapByLinkPartition(Connection conn,
                                      NetworkMetadata nmd,
                                      HashMap nodeMap,
                                      HashMap linkMap,
                                      String partitionCol,
                                      int partitionID,
                                      boolean lock)
                                          throws SQLException,NetworkDataException{
      // Stays null when the network has no path geometry metadata or table, or PATH_ID is absent;
      // a map is created only once the query runs.
      HashMap<Integer,Path> pathMap = null;
      if(nmd.getPathGeomMetadata()==null){ 
          return pathMap;
      }

      String pathGeomTable = nmd.getPathGeomMetadata().getTableName();
      String pathGeomColumn = nmd.getPathGeomMetadata().getColumnName();
      String pathLinkTable = nmd.getPathLinkTableName();
      String nodeTable      = nmd.getNodeGeomMetadata().getTableName();
      if(pathGeomTable==null) return pathMap;
      boolean spatial = nmd.isSpatial();

      // check if mandatory columns exist
      if(!NetworkUtility.columnExists(conn,pathGeomTable, "PATH_ID"))
      {System.out.println("Path Column: PATH_ID missing!"); return null;}

      String pathSql = "SELECT * FROM "+pathGeomTable;

      if(partitionCol==null){
          // The chosen name is used both for the column check on the node table and in the join
          // predicate below.
          partitionCol="PARTITION_ID";
      }
      // With a null partitionCol and partitionID 3, this yields "n.PARTITION_ID = " and then
      // "n.PARTITION_ID = 3" in the query.
      String partitionStr ="n." + partitionCol+" = ";
      // Restrict paths to the partition when the node table has the partition column
      if(NetworkUtility.columnExists(conn,nodeTable, partitionCol))
      {
          // A path qualifies when either its start or end node is in the partition. A path with
          // both ends inside matches two node rows, but pathMap.put keyed by id keeps one entry.
          // Without the column, all paths are read.
          pathSql = pathSql + "  p, " +
                    nodeTable +" n " +
                    " WHERE "+
                    " (p.start_node_id = n.node_id and "+ partitionStr +
                    partitionID + ") OR " +
                    " (p.end_node_id = n.node_id and "+partitionStr +
                    partitionID + ")";
      }
      // NOWAIT makes the query fail at once on rows locked by another session; the catch block
      // turns that into NetworkDataException.
      if(lock) pathSql += " FOR UPDATE NOWAIT";
      Statement pathInfoStmt = null;
      Statement pathLinkStmt = null;
      ResultSet pathRows = null;
      ResultSet pathLinkRows = null;
      try{
          pathInfoStmt = conn.createStatement(); // Get Paths
          pathLinkStmt = conn.createStatement(); // Get all Path-Links
          pathInfoStmt.setFetchSize(100);
          /*
           Sequence of events
           1. Read all path-links, populate in Hashtable with partitioned Link List
           2. Read Partitioned Path, get path attributes && tie with the link list
           */

          pathRows = pathInfoStmt.executeQuery(pathSql);



          pathMap = new HashMap<Integer, Path>();
          HashSet hs = null;
          // Required columns are checked against the result set itself, so a missing one ends with
          // an empty map rather than an exception.
          hs = NetworkUtility.getColumnNames(pathRows);

          if (!hs.contains("PATH_ID")) {
              System.out.println("Path Column: PATH_ID missing!");
              return pathMap;
          }
          if (!hs.contains("START_NODE_ID")) {
              System.out.println("Path Column: START_NODE_ID missing!");
              return pathMap;
          }
          if (!hs.contains("END_NODE_ID")) {
              System.out.println("Path Column: END_NODE_ID missing!");
              return pathMap;
          }
          if (!hs.contains("COST")) {
              System.out.println("Path Column: COST missing!");
              return pathMap;
          }
          // A geometry column is required only for spatial networks.
          if (spatial) {
              if (pathGeomColumn == null ||
                  !hs.contains(pathGeomColumn)) {
                System.out.println("Path Geometry Column: " + pathGeomColumn +
                                     " missing!");
                return pathMap;
              }
          }
          boolean nameExists = false;
          boolean typeExists = false;
          if(hs.contains("PATH_NAME")){ nameExists = true;}
          if(hs.contains("PATH_TYPE")){ typeExists = true;}
           
          /*************************
            Read all Path-Links
           *************************/
          int pathID = 0;
          int linkID = 0;
          Hashtable<Integer, Vector<Link>> pathLinks =
              new Hashtable<Integer, Vector<Link>>();
          Link link = null;
          Vector<Link> llist = null;
          // Paths that reference a link missing from the link map
          HashSet<Integer> ignorePathList = null;
          // Ordering by SEQ_NO keeps each path's links in sequence. Without it, only PATH_ID
          // ordering is requested, and link order within a path is left to the database.
          if(NetworkUtility.columnExists(conn,pathLinkTable, "SEQ_NO")){
              String sqlstr = "select * from "+
                          pathLinkTable+" order by PATH_ID, SEQ_NO ";
              if(lock) sqlstr += " FOR UPDATE NOWAIT";
              pathLinkRows = pathLinkStmt.executeQuery(sqlstr); 
          }else{
              String sqlstr = "select * from "+
                          pathLinkTable+" order by PATH_ID ";
              if(lock) sqlstr += " FOR UPDATE NOWAIT";
             pathLinkRows = pathLinkStmt.executeQuery(sqlstr);
          }

          // Once a path references a link absent from linkMap, its partial list is removed and its
          // later rows are skipped. For example, rows (7,L1), (7,L2 missing), (7,L3) leave path 7
          // out of pathLinks, and the path phase skips it too.
          while(pathLinkRows!=null && pathLinkRows.next()){
              linkID = pathLinkRows.getInt("LINK_ID");
              pathID = pathLinkRows.getInt("PATH_ID");
              Integer pID = new Integer(pathID);
              if(ignorePathList!=null && ignorePathList.contains(pID)){
                  continue;
              }
              llist = pathLinks.get(pID);
              // A new Vector is stored only after its first link resolves, so a path whose first
              // link is missing never gets an entry.
              if (llist == null) {
                  llist = new Vector<Link>();
              }
              link = getLinkFromMap(linkMap, linkID);
              if (link != null){
                  llist.add(link);
                  pathLinks.put(pID,llist);
              }
              else{
                  //A required Link is missing, so ignore this Path 
                  if(ignorePathList==null) ignorePathList= new HashSet<Integer>();
                  ignorePathList.add(pID);
                  if(pathLinks!=null) pathLinks.remove(pID); 
              }
          }
          if(pathLinkRows!=null){ 
              pathLinkRows.close();
              pathLinkRows = null;
          }


         /********************
          Read Path 
         ********************/
          while(pathRows.next()){
            pathID   = pathRows.getInt("PATH_ID");
            if(ignorePathList!=null 
                &&  ignorePathList.contains(new Integer(pathID))){
                continue;
            }
            String pathName = null;
            if(nameExists) pathName = pathRows.getString("PATH_NAME");
            String pathType = null;
            if(typeExists) pathType = (String)pathRows.getObject("PATH_TYPE");
            
            int startNodeID = pathRows.getInt("START_NODE_ID");
            int endNodeID   = pathRows.getInt("END_NODE_ID");
            
            boolean simple = true;
            String psimple = (String)pathRows.getObject("SIMPLE");

            // Any non-null SIMPLE value other than Y (any case) marks the path non-simple; null
            // leaves it simple.
            if(psimple!=null && !psimple.equalsIgnoreCase("Y")){
              simple = false;
            }

              Path path = null;
              Node startNode = getNodeFromMap(nodeMap,startNodeID);
              Node endNode = getNodeFromMap(nodeMap,endNodeID);
              // Paths whose start or end node is not in nodeMap are skipped without any message.
              if(startNode==null || endNode==null){
                  continue;
              }
              JGeometry geom = null;
              STRUCT geomStruct = null;
              if (spatial) {
                  // Geometry is read only when the network stores SDO geometries, using the
                  // upper-cased column name.
                  if (nmd.isSDOGeometry() ) {
                      if (pathGeomColumn != null)
                          geomStruct = (STRUCT)pathRows.getObject(pathGeomColumn.toUpperCase());
                  }
                  if(geomStruct!=null){
                      geom = JGeometry.load(geomStruct);
                  }
              }
              pathRows.getDouble("COST");
              path = new PathImpl(pathID,startNode,endNode,simple);
              // lklist is null for a path with no path-link rows, and that null is passed to
              // setPathLinks as is.
              Vector<Link> lklist =
                  pathLinks.get(new Integer(pathID));
              ((PathImpl)path).setPathLinks(lklist); 
              if(typeExists) path.setType(pathType);
              if(nameExists && pathName!=null) path.setName(pathName);
              if(geom!=null) path.setGeometry(geom);            
              // A repeated path id from the join overwrites the earlier entry with an equal path.
              pathMap.put(new Integer(pathID),path);
          }

      } catch(SQLException e){
         // Lock failures from NOWAIT become NetworkDataException; any other SQLException is
         // rethrown unchanged.
         if(isLockException(e)) {
           throw new NetworkDataException("Path (Path-Link) Table Locked...");
         }
         else throw e;
      } finally{
          // Close errors are swallowed so they do not replace the result or an exception already
          // in flight.
          try{    
           if(pathRows!=null){ 
              pathRows.close();pathRows = null;
          }  if(pathInfoStmt!=null){ pathInfoStmt.close();pathInfoStmt = null;
          }  if(pathLinkRows!=null){ pathLinkRows.close();pathLinkRows = null;  }
           if(pathLinkStmt!=null){
              pathLinkStmt.close(); pathLinkStmt = null;
          }  } catch(SQLException e){}
     }
     return pathMap;
  }

  /**
   * Scans the inner maps in the outer map's iteration order and returns the first node with the
   * id. It returns null when the id is absent or nodes is null. Cost grows with the number of
   * outer entries.
   */
  private Node  getNodeFromMap(HashMap nodes, int nodeid) {
      Node n = null;
      if(nodes==null) return n;
      Set keys = nodes.keySet();
      Iterator iter = keys.iterator();
      Integer value = new Integer(nodeid);
      Integer key = null;
      while(iter.hasNext()){
          key = (Integer) iter.next();
          HashMap val = (HashMap)nodes.get(key);
          if(val!=null && val.containsKey(value)){
              n = (Node)val.get(value);
              break;
          }
      }
      return n;
  }

    /**
     * Mirrors getNodeFromMap for links: first match across the inner maps, else null. Each
     * path-link row triggers one such scan.
     */
    private Link getLinkFromMap(HashMap links, int linkid) {
        Link link = null;
        if (links == null) return link;
        Set keys = links.keySet();
        Iterator iter = keys.iterator();
        Integer value = new Integer(linkid);
        Integer key = null;
        while (iter.hasNext()) {
            key = (Integer)iter.next();
            HashMap val = (HashMap)links.get(key);
            if (val != null && val.containsKey(value)) {
                link = (Link)val.get(value);
                break;
            }
        }
        return link;
    }

  /*
   * Saves a network's pending changes, held in its NetworkCache, to the database, and reads or
   * writes network metadata rows. writeNetwork checks the network and its schema, creates tables for
   * a network that is not yet persistent, and turns autocommit off. It then runs one of four paths:
   * batch add, batch delete, batch modify, or a sequential walk over the cache items. In each path
   * the SQL text comes from a *Schema builder and the values from a matching set*PStmt call, and
   * both use the same column info sets. The whole run is committed once at the end, after which the
   * cache is cleared and the network is marked persistent, or rolled back on an exception.
   */
  /**
   * Column info sets are read from the database before the cache is examined. Writes go through
   * Oracle update batching, each statement is closed and nulled once it has been flushed, and the
   * shared pStmt and pStmtLink variables are reused for every step.
   */
  public void writeNetwork(Connection connection, Network network, UserDataIO userData) throws SQLException,
      NetworkDataException
  {

    // With Oracle update batching, executeUpdate queues rows and the driver sends them each time
    // 20 are queued; sendBatch sends the rest. For example, 45 nodes give two automatic sends of
    // 20, and the final sendBatch sends the last 5.
    int batchUpdateCount = 20;
    if (network == null)
    {
      throw new NetworkDataException("Network is null...");
    }
    // A read-only network is refused before any table is created or any statement is prepared.
    if (network.isReadOnly())
      throw new NetworkDataException("Network: " + network.getName() + " is read-only ...");
    if (network.getName() == null)
    {
      throw new NetworkDataException("Network Name is null...");
    }
    if (network.getNodeTableName() == null)
    {
      throw new NetworkDataException("Network Node Table ame is null...");
    }
    if (network.getLinkTableName() == null)
    {
      throw new NetworkDataException("Network Link Table Name is null...");
    }
    boolean pathFlag = true;
    // pathFlag is false when either the path table or the path-link table has no name, so any path
    // add or delete then throws instead of writing half a path.
    if (network.getPathTableName() == null || network.getPathLinkTableName() == null)
    {
      pathFlag = false;
    }

    // These counters take the values returned by executeUpdate and sendBatch; none of them changes
    // what is written.
    int iMatchedRowCount = 0;
    int iDeletedRowCount = 0;
    int addNodeCount = 0;
    int deleteNodeCount = 0;
    int modifyNodeCount = 0;
    int addLinkCount = 0;
    int deleteLinkCount = 0;
    int modifyLinkCount = 0;
    int addPathCount = 0;
    int deletePathCount = 0;
    int addPathLinkCount = 0;
    int addMetadataCount = 0;
    int deleteMetadataCount = 0;
    int modifyMetadataCount = 0;
    PreparedStatement pStmt = null;
    PreparedStatement pStmtLink = null;
    // In a hierarchical network these vectors collect the nodes and links being deleted, so that
    // their IDs can be passed later to the parent-clearing statements.
    Vector parentNodesVector = new Vector();
    Vector parentLinksVector = new Vector();
    int newdata = 0;

    // A network that is not yet persistent gets its tables created first, because every later
    // statement writes to those tables.
    if (!network.isPersistent())
    {
      NetworkFactory.createNetworkTables(connection, network);
    }

    // validateNetworkSchema returns the string "TRUE" when the schema is usable; any other value
    // is a message and is thrown as the exception text. A network not yet stored has no metadata
    // row to validate against.
    String tblVal = network.isPersistent() ? NetworkManager.validateNetworkSchema(connection, network.getName()) : "TRUE";
    if (!tblVal.equalsIgnoreCase("TRUE"))
    {
      throw new NetworkDataException(tblVal);
    }

    // Each set describes the columns of one table. The same set goes to the SQL builder and to the
    // setter for that table, so the placeholders in the SQL and the bound values stay aligned.
    HashSet metadataSchemaInfo = NetworkUtility.getNDMSchemaInfo(connection, network, "METADATA");

    HashSet nodeSchemaInfo = NetworkUtility.getNDMSchemaInfo(connection, network, "NODE");
    HashSet linkSchemaInfo = NetworkUtility.getNDMSchemaInfo(connection, network, "LINK");
    HashSet pathSchemaInfo = NetworkUtility.getNDMSchemaInfo(connection, network, "PATH");

    NetworkCache cache = network.getNetworkCache();
    // With nothing cached this returns before autocommit is changed, so the cache is not cleared
    // and the persistent flag is not set.
    if (cache == null || cache.isEmpty()) return;

    // From here on all writes form one transaction, which is committed after the try block or
    // rolled back in the catch.
    connection.setAutoCommit(false);

    boolean isHierarchical = network.isHierarchical(); // Hierarchical?    
    try
    {

      // The cache is in at most one batch mode. Only one of these branches runs, and the final
      // else handles mixed operations item by item.
      if (cache.isBatchAddingMode())
      {
        // Use the meta-data
        NetworkMetadata[] mtdArr = cache.getAddMetadataArray();
        if (mtdArr != null)
        {
          // Adding metadata is refused if metadata for this network name already exists. The same
          // check appears in the sequential path and in writeNetworkMetadata.
          boolean networkExists = NetworkManager.networkExists(connection, network.getName());
          if (networkExists)
          {
            throw new NetworkDataException("Network: " + network.getName() + "  Metadata Exists!");
          }
          pStmt = connection.prepareStatement(addMetadataSchema(connection, metadataSchemaInfo));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);

          for (int k = 0; k < mtdArr.length; k++)
          {
            setAddMetadataPStmt(connection, pStmt, mtdArr[k], metadataSchemaInfo);
            iMatchedRowCount = pStmt.executeUpdate();
          }
          addMetadataCount += ((OraclePreparedStatement) pStmt).sendBatch();
          pStmt.close();
          pStmt = null;
          mtdArr = null;
        }

        // Nodes are added after metadata and before links, and paths come last. Deletion below
        // runs in the reverse order.
        Node[] nodeArr = cache.getAddNodeArray();

        if (nodeArr != null && network.getNodeTableName() != null)
        {
          pStmt = connection.prepareStatement(addNodeSchema(connection, network, nodeSchemaInfo));

          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);

          for (int k = 0; k < nodeArr.length; k++)
          {
            setAddNodePStmt(network, connection, pStmt, nodeArr[k], nodeSchemaInfo);
            iMatchedRowCount = pStmt.executeUpdate();
          }
          addNodeCount += ((OraclePreparedStatement) pStmt).sendBatch();
          pStmt.close();
          pStmt = null;
          nodeArr = null;
        }

        Link[] linkArr = cache.getAddLinkArray();
        if (linkArr != null && network.getLinkTableName() != null)
        {
          pStmt = connection.prepareStatement(addLinkSchema(connection, network, linkSchemaInfo));

          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);

          for (int k = 0; k < linkArr.length; k++)
          {
            setAddLinkPStmt(network, connection, pStmt, linkArr[k], linkSchemaInfo);
            iMatchedRowCount = pStmt.executeUpdate();
          }

          addLinkCount += ((OraclePreparedStatement) pStmt).sendBatch();

          if (pStmt != null) pStmt.close();
          pStmt = null;
          linkArr = null;
        }
        Path[] pathArray = cache.getAddPathArray();
        if (pathArray != null)
        {
          // This check runs after metadata, nodes and links have already been queued. The throw
          // reaches the catch, whose rollback undoes them.
          if (!pathFlag) //PathTable or PathLinkTable does not exist.
          {
            throw new NetworkDataException("Network: " + network.getName() + "  Path Metadata Does not Exist!");
          }
          pStmt = connection.prepareStatement(addPathSchema(connection, network, pathSchemaInfo));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < pathArray.length; k++)
          {
            setAddPathPStmt(network, connection, pStmt, pathArray[k], pathSchemaInfo);
            iMatchedRowCount = pStmt.executeUpdate();
          }
          addPathCount += ((OraclePreparedStatement) pStmt).sendBatch();
          if (pStmt != null) pStmt.close();
          pStmt = null;
          // Add Paths To PathLink Table.
          pStmtLink = connection.prepareStatement(addPathLinkSchema(connection, network));
          ((OraclePreparedStatement) pStmtLink).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < pathArray.length; k++)
          {
            setAddPathLinkPStmt(network, connection, pStmtLink, pathArray[k]);
          }
          addPathLinkCount = ((OraclePreparedStatement) pStmtLink).sendBatch();
          if (pStmtLink != null) pStmtLink.close();
          pStmtLink = null;
          pathArray = null;
        }
      }
      else if (cache.isBatchDeletingMode())
      {
        // Delete all the paths first.
        Path[] pathArray = cache.getDeletePathArray();
        if (pathArray != null)
        {
          if (!pathFlag) //PathTable or PathLinkTable does not exist.
          {
            throw new NetworkDataException("Network: " + network.getName() + "  Path Metadata Does not Exist!");
          }
          //Delete Paths From PathTable first
          pStmt = connection.prepareStatement(deletePathSchema(network));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < pathArray.length; k++)
          {
            // Paths, links and nodes are deleted by their integer ID, bound as the only
            // placeholder of the delete SQL.
            pStmt.setInt(1, pathArray[k].getID());
            iMatchedRowCount = pStmt.executeUpdate();
          }
          deletePathCount += ((OraclePreparedStatement) pStmt).sendBatch();
          if (pStmt != null) pStmt.close();
          pStmt = null;
          //  Delete Paths From PathLink Table 
          pStmtLink = connection.prepareStatement(deletePathLinkSchema(network));
          ((OraclePreparedStatement) pStmtLink).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < pathArray.length; k++)
          {
            pStmtLink.setInt(1, pathArray[k].getID());
            iMatchedRowCount = pStmtLink.executeUpdate();
          }
          addPathLinkCount = ((OraclePreparedStatement) pStmtLink).sendBatch();
          if (pStmtLink != null) pStmtLink.close();
          pStmtLink = null;
          pathArray = null;
        }

        Link[] linkArr = cache.getDeleteLinkArray();

        if (linkArr != null && network.getLinkTableName() != null)
        {
          pStmt = connection.prepareStatement(deleteLinkSchema(network));

          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);

          for (int k = 0; k < linkArr.length; k++)
          {
            pStmt.setInt(1, linkArr[k].getID());
            iDeletedRowCount = pStmt.executeUpdate();
            // Deleted links of a hierarchical network are also remembered in parentLinksVector.
            if (isHierarchical) parentLinksVector.add(linkArr[k]);
          }
          deleteLinkCount += ((OraclePreparedStatement) pStmt).sendBatch();
          if (pStmt != null) pStmt.close();
          pStmt = null;
          linkArr = null;
        }

        Node[] rootNodeArr = cache.getDeleteNodeArray();

        if (rootNodeArr != null && network.getNodeTableName() != null)
        {
          pStmt = connection.prepareStatement(deleteNodeSchema(network));

          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);

          for (int k = 0; k < rootNodeArr.length; k++)
          {
            pStmt.setInt(1, rootNodeArr[k].getID());
            iDeletedRowCount = pStmt.executeUpdate();
            // Deleted nodes of a hierarchical network are also remembered in parentNodesVector.
            if (isHierarchical) parentNodesVector.add(rootNodeArr[k]);
          }
          deleteNodeCount += ((OraclePreparedStatement) pStmt).sendBatch();
          pStmt.close();
          pStmt = null;
          rootNodeArr = null;
        }

        NetworkMetadata[] mtdArr = cache.getDeleteMetadataArray();
        if (mtdArr != null)
        {

          pStmt = connection.prepareStatement(deleteMetadataSchema(network));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < mtdArr.length; k++)
          {
            // The metadata name is upper-cased before it is bound, so the row is matched in upper
            // case whatever case the caller used.
            pStmt.setString(1, mtdArr[k].getName().toUpperCase());
            iDeletedRowCount = pStmt.executeUpdate();

          }
          deleteMetadataCount += ((OraclePreparedStatement) pStmt).sendBatch();
          pStmt.close();
          pStmt = null;
          mtdArr = null;
        }

      }
      else if (cache.isBatchModifyingMode())
      {
        // In modify mode metadata is updated first, then nodes, then links. Paths are not part of
        // this branch.
        NetworkMetadata[] mtdArr = cache.getModifyMetadataArray();
        if (mtdArr != null)
        {

          pStmt = connection.prepareStatement(modifyMetadataSchema(connection, metadataSchemaInfo));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < mtdArr.length; k++)
          {
            setModifyMetadataPStmt(connection, pStmt, mtdArr[k], metadataSchemaInfo);
            iDeletedRowCount = pStmt.executeUpdate();
          }
          modifyMetadataCount += ((OraclePreparedStatement) pStmt).sendBatch();
          pStmt.close();
          pStmt = null;
          mtdArr = null;
        }

        Node[] nodeArr = cache.getModifyNodeArray();
        if (nodeArr != null && network.getNodeTableName() != null)
        {

          pStmt = connection.prepareStatement(modifyNodeSchema(connection, network, nodeSchemaInfo));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < nodeArr.length; k++)
          {
            setModifyNodePStmt(network, connection, pStmt, nodeArr[k], nodeSchemaInfo);
            iDeletedRowCount = pStmt.executeUpdate();
          }

          modifyNodeCount += ((OraclePreparedStatement) pStmt).sendBatch();

          pStmt.close();
          pStmt = null;
          nodeArr = null;
        }
        Link[] linkArr = cache.getModifyLinkArray();
        if (linkArr != null && network.getLinkTableName() != null)
        {
          pStmt = connection.prepareStatement(modifyLinkSchema(connection, network, linkSchemaInfo));
          ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
          for (int k = 0; k < linkArr.length; k++)
          {
            setModifyLinkPStmt(network, connection, pStmt, linkArr[k], linkSchemaInfo);
            iDeletedRowCount = pStmt.executeUpdate();
          }
          modifyLinkCount += ((OraclePreparedStatement) pStmt).sendBatch();
          if (pStmt != null) pStmt.close();
          pStmt = null;
          linkArr = null;
        }
        Path[] pathArr = cache.getModifyPathArray();
        if (pathArr != null && pathFlag)
        {
          pStmt = connection.prepareStatement(modifyPathSchema(connection, network, pathSchemaInfo));
          for (int k = 0; k < pathArr.length; k++)
          {
            setModifyPathPStmt(network, connection, pStmt, pathArr[k], pathSchemaInfo);
            iDeletedRowCount = pStmt.executeUpdate();
          }
          pStmt.close();
          pStmt = null;
        }
      }
      else // we are in sequential mode:
      {
        // Items are processed in cache index order, so the database sees the operations in the
        // order they were cached. Each item prepares its own statement.
        for (int i = 0; i < cache.size(); i++)
        {
          NetworkCacheItem item = cache.getCacheItem(i);
          // The item's mode (add, delete or modify) and its kind (metadata, node, link or path)
          // choose the SQL builder and the setter. The object is cast to the type that matches its
          // kind.
          if (item.isAddingMode())
          {
            if (item.isMetadata())
            {
              NetworkMetadata mtd = (NetworkMetadata) item.getObject();
              // The existence check runs for each metadata item, so a second metadata add for the
              // same network in one cache throws.
              boolean networkExists = NetworkManager.networkExists(connection, network.getName());

              if (networkExists)
              {
                throw new NetworkDataException("Network: " + network.getName() + "  Metadata Exists!");
              }

              pStmt = connection.prepareStatement(addMetadataSchema(connection, metadataSchemaInfo));
              setAddMetadataPStmt(connection, pStmt, mtd, metadataSchemaInfo);
              iMatchedRowCount = pStmt.executeUpdate();
            }
            else if (item.isNode())
            {
              Node node = (Node) item.getObject();

              pStmt = connection.prepareStatement(addNodeSchema(connection, network, nodeSchemaInfo));
              setAddNodePStmt(network, connection, pStmt, node, nodeSchemaInfo);
              iMatchedRowCount = pStmt.executeUpdate();
            }
            else if (item.isLink())
            {
              Link link = (Link) item.getObject();

              pStmt = connection.prepareStatement(addLinkSchema(connection, network, linkSchemaInfo));
              setAddLinkPStmt(network, connection, pStmt, link, linkSchemaInfo);
              iMatchedRowCount = pStmt.executeUpdate();
            }
            else if (item.isPath())
            {
              Path path = (Path) item.getObject();
              // This test is the same as pathFlag: both path tables must be named.
              if (network.getPathTableName() == null || network.getPathLinkTableName() == null)
              {
                //PathTable or PathLinkTable does not exist.
                throw new NetworkDataException("Network: " + network.getName() + "  Path Metadata Does not Exist!");
              }
              //Add Path To PathLink Table First 
              pStmtLink = connection.prepareStatement(addPathLinkSchema(connection, network));
              ((OraclePreparedStatement) pStmtLink).setExecuteBatch(batchUpdateCount);
              setAddPathLinkPStmt(network, connection, pStmtLink, path);
              addPathLinkCount = ((OraclePreparedStatement) pStmtLink).sendBatch();
              if (pStmtLink != null) pStmtLink.close();
              pStmtLink = null;
              //  Add PathTo PathTable

              pStmt = connection.prepareStatement(addPathSchema(connection, network, pathSchemaInfo));
              setAddPathPStmt(network, connection, pStmt, path, pathSchemaInfo);
              iMatchedRowCount = pStmt.executeUpdate();
            }
          }
          else if (item.isDeletingMode())
          {
            if (item.isMetadata())
            {
              NetworkMetadata mtd = (NetworkMetadata) item.getObject();
              pStmt = connection.prepareStatement(deleteMetadataSchema(network));
              pStmt.setString(1, mtd.getName().toUpperCase());
              iDeletedRowCount = pStmt.executeUpdate();
            }
            else if (item.isNode())
            {
              Node node = (Node) item.getObject();

              pStmt = connection.prepareStatement(deleteNodeSchema(network));
              pStmt.setInt(1, node.getID());

              // The node is recorded before its delete runs. The parent-clearing pass after the
              // loop then uses the collected IDs.
              if (isHierarchical) parentNodesVector.add(node);

              iDeletedRowCount = pStmt.executeUpdate();
            }
            else if (item.isLink())
            {
              Link link = (Link) item.getObject();

              pStmt = connection.prepareStatement(deleteLinkSchema(network));
              pStmt.setInt(1, link.getID());

              if (isHierarchical) parentLinksVector.add(link);

              iDeletedRowCount = pStmt.executeUpdate();
            }
            else if (item.isPath())
            {
              Path path = (Path) item.getObject();
              if (!pathFlag) //PathTable or PathLinkTable does not exist.
              {
                throw new NetworkDataException("Network: " + network.getName() + "  Path Metadata Does not Exist!");
              }
              //Delete Path from PathLinkTable First 
              pStmtLink = connection.prepareStatement(deletePathLinkSchema(network));
              ((OraclePreparedStatement) pStmtLink).setExecuteBatch(batchUpdateCount);
              pStmtLink.setInt(1, path.getID());
              iMatchedRowCount = pStmtLink.executeUpdate();
              if (pStmtLink != null) pStmtLink.close();
              pStmtLink = null;
              // Delete Path from PathTable
              pStmt = connection.prepareStatement(deletePathSchema(network));
              pStmt.setInt(1, path.getID());
              iMatchedRowCount = pStmt.executeUpdate();
            }
          }
          else if (item.isModifyingMode())
          {
            if (item.isMetadata())
            {
              NetworkMetadata mtd = (NetworkMetadata) item.getObject();
              pStmt = connection.prepareStatement(modifyMetadataSchema(connection, metadataSchemaInfo));
              setModifyMetadataPStmt(connection, pStmt, mtd, metadataSchemaInfo);
              iDeletedRowCount = pStmt.executeUpdate();
            }
            else if (item.isNode())
            {
              Node node = (Node) item.getObject();

              pStmt = connection.prepareStatement(modifyNodeSchema(connection, network, nodeSchemaInfo));
              setModifyNodePStmt(network, connection, pStmt, node, nodeSchemaInfo);
              iDeletedRowCount = pStmt.executeUpdate();
            }
            else if (item.isLink())
            {
              Link link = (Link) item.getObject();

              pStmt = connection.prepareStatement(modifyLinkSchema(connection, network, linkSchemaInfo));
              setModifyLinkPStmt(network, connection, pStmt, link, linkSchemaInfo);
              iDeletedRowCount = pStmt.executeUpdate();
            }
            else if (item.isPath() && pathFlag)
            {
              Path path = (Path) item.getObject();

              pStmt = connection.prepareStatement(modifyPathSchema(connection, network, pathSchemaInfo));
              setModifyPathPStmt(network, connection, pStmt, path, pathSchemaInfo);
              iDeletedRowCount = pStmt.executeUpdate();
            }
          }

          // After each item the statement is flushed and closed and pStmt is set to null. This
          // keeps the next item from reusing a statement prepared for different SQL.
          if (pStmt != null)
          {
            ((OraclePreparedStatement) pStmt).sendBatch();
            pStmt.close();
            pStmt = null;
          }
        }
      } // end else

        // This pass runs after the batch delete and the sequential branch. For each node, then each
        // link, collected during deletion, it runs the setNodeParentNull or setLinkParentNull
        // statement with that ID, batched 20 at a time.
        if (isHierarchical)
        {
          if (parentNodesVector.size() > 0)
          {
            pStmt = connection.prepareStatement(setNodeParentNull(network));
            ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);
            for (int k = 0; k < parentNodesVector.size(); k++)
            {
              pStmt.setInt(1, ((Node) parentNodesVector.elementAt(k)).getID());
              iDeletedRowCount = pStmt.executeUpdate();
            }
            if (pStmt != null)
            {
              ((OraclePreparedStatement) pStmt).sendBatch();
              pStmt.close();
              pStmt = null;
            }
          }
          if (parentLinksVector.size() > 0)
          {
            pStmt = connection.prepareStatement(setLinkParentNull(network));
            ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpdateCount);

            for (int k = 0; k < parentLinksVector.size(); k++)
            {
              pStmt.setInt(1, ((Link) parentLinksVector.elementAt(k)).getID());
              iDeletedRowCount = pStmt.executeUpdate();
            }
            if (pStmt != null)
            {
              ((OraclePreparedStatement) pStmt).sendBatch();
              pStmt.close();
              pStmt = null;
            }
          }
        }

      // User data is written inside the same transaction, so an exception there also rolls back
      // the network writes.
      if (userData != null) userData.writeUserData(connection, network);
    }
    catch (Exception exception)
    {
      connection.rollback();
      connection.setAutoCommit(true);

      if (exception instanceof SQLException)
      {
        throw (SQLException) exception;
      }
      else if (exception instanceof NetworkDataException)
      {
        throw (NetworkDataException) exception;
      }
      throw (RuntimeException) exception;
    }
    connection.commit();
    connection.setAutoCommit(true);
    if (cache != null) cache.clear();
    ((NetworkImpl) network).setPersistentFlag(true); // Cache is cleared
    return;
  }

  public void writeNetwork(FileOutputStream outputStream, Network nw)
  {
  }

  /**
   * Lists every network name in USER_SDO_NETWORK_METADATA in name order and maps each name to a
   * NetworkMetadataImpl built from the connection. The map is empty when the view has no rows.
   */
  public HashMap readNetworkMetadata(Connection connection) throws SQLException, NetworkDataException
  {
    HashMap metadataMap = new HashMap();
    String query = "SELECT NETWORK FROM USER_SDO_NETWORK_METADATA order by NETWORK";
    Statement stmt = null;
    ResultSet rs = null;

    try
    {

      stmt = connection.createStatement();
      rs = stmt.executeQuery(query);
      while (rs.next())
      {
        String netName = rs.getString(1);
        // A null result from this call would leave the name out of the map; only non-null metadata
        // leads to an entry.
        NetworkMetadata metadata = readNetworkMetadata(connection, netName);
        if (metadata != null) metadataMap.put(netName, new NetworkMetadataImpl(connection, netName));
        metadata = null;
      }
    }
    catch (SQLException e)
    {
      // Both exception types are passed on unchanged; the finally block still closes the result
      // set and the statement.
      throw e;
    }
    catch (NetworkDataException e)
    {
      throw e;
    }
    finally
    {

      // Errors while closing are ignored, so they neither hide an exception already thrown nor
      // stop the map from being returned.
      try
      {
        if (rs != null)
        {
          rs.close();
          rs = null;
        }
        if (stmt != null)
        {
          stmt.close();
          stmt = null;
        }
      }
      catch (SQLException e)
      { /* ignore */
      }
    }
    return metadataMap;
  }

  /**
   * Builds a NetworkMetadataImpl for one network name on the given connection; any SQLException or
   * NetworkDataException from that constructor reaches the caller.
   */
  public NetworkMetadata readNetworkMetadata(Connection connection, String network) throws NetworkDataException,
      SQLException
  {
    NetworkMetadata metadata = new NetworkMetadataImpl(connection, network);
    return metadata;
  }

  /**
   * Inserts one metadata row and commits it at once. It refuses to insert when metadata for the
   * name already exists, so it adds metadata and never replaces it.
   */
  public void writeNetworkMetadata(Connection connection, NetworkMetadata cn) throws SQLException,
      NetworkDataException
  {
    PreparedStatement pStmt = null;
    try
    {
      boolean networkExists = NetworkManager.networkExists(connection, cn.getName());
      if (networkExists)
      {
        throw new NetworkDataException("Network: " + cn.getName() + "  Metadata Exists!");
      }
      // The metadata column info is requested without a network object, since only the metadata
      // table is involved.
      HashSet metadataSchemaInfo = NetworkUtility.getNDMSchemaInfo(connection, null, "METADATA");
      pStmt = connection.prepareStatement(addMetadataSchema(connection, metadataSchemaInfo));
      ((OraclePreparedStatement) pStmt).setExecuteBatch(1);
      setAddMetadataPStmt(connection, pStmt, cn, metadataSchemaInfo);
      pStmt.executeUpdate();
      ((OraclePreparedStatement) pStmt).sendBatch();
      connection.commit();

    }
    catch (Exception e)
    {
      // A failure during rollback is ignored, so the exception from the insert is the one that is
      // rethrown.
      try
      {
        connection.rollback();
      }
      catch (Exception e1)
      {
        /* ignore */
      }
      if (e instanceof SQLException) throw (SQLException) e;
      else if (e instanceof NetworkDataException) throw (NetworkDataException) e;
    }
    finally
    {
      // The statement is closed on both success and failure, and errors while closing are ignored.
      try
      {
        if (pStmt != null) pStmt.close();
        pStmt = null;
      }
      catch (SQLException s1)
      {
        /* ignore */
      }
    }
  }


  /*
   * Reads and registers network constraint classes, and builds the SQL text and parameter bindings
   * that store nodes and links of a Network in its node and link tables. Constraint methods query
   * user_sdo_network_constraints or call the sdo_net_mem.network_manager PL/SQL package, then create
   * instances of the named classes through a JDBCClassLoader tied to the same connection. The
   * private schema builders assemble INSERT, UPDATE and DELETE strings whose optional columns depend
   * on the network metadata and the caller's field-name set. The matching setAdd/setModify methods
   * bind a Node's values in that same column order, so a builder and its binder must be changed
   * together.
   */

    
    /**
     * Looks up the class registered for one constraint name and returns a new instance of it. Only
     * the first matching row is read. When no row matches, a NetworkDataException is thrown; the
     * SQLException handler below does not catch it, so it reaches the caller after the finally
     * block runs.
     */
    public NetworkConstraint 
	readNetworkConstraint(Connection conn, String constraint)
	throws SQLException, NetworkDataException,
	       ClassNotFoundException, InstantiationException, IllegalAccessException
	{
	    String query = null;
	    NetworkConstraint constraintObj = null;
	    JDBCClassLoader loader = new JDBCClassLoader(conn);
	    String className = null;

	    //use "prepareStatement method
	    //bind the the parameters
	    PreparedStatement pstmt  = null;
	    ResultSet rset = null;

	    // The constraint name is bound as a parameter rather than joined into the query text.
	    query = "SELECT  class_name "+
		" FROM  user_sdo_network_constraints  "+
		" WHERE constraint = ? ";

	    try {
		pstmt = conn.prepareStatement(query);

		//bind the constraint
		pstmt.setString(1, constraint);

		//exec query
		rset = pstmt.executeQuery();

		if( rset.next() ) {
		    //get the class name
		    className = ((OracleResultSet)rset).getString(1);
	        }
		else {
		    throw new NetworkDataException
		    ("Given network constraint isn't found");
		}
		
	    } catch (SQLException sqle)  {
		// SQL errors are printed to standard error and are not rethrown to the caller.
		System.err.println(sqle.getMessage());
		sqle.printStackTrace();
	    } finally {
		// Errors while closing are swallowed, so cleanup cannot replace the exception or result of
		// the query.
		try {
		    if (pstmt != null) pstmt.close(); pstmt = null;
		    if (rset != null) rset.close(); rset = null;
		} catch (Exception e) {}
	    }

	    //create an instance of the given class name
            constraintObj = (NetworkConstraint)loader.loadClass( className, true ).newInstance();
            return constraintObj;
	}

    /**
     * Builds a map from every constraint name in user_sdo_network_constraints to a new instance of
     * its class. An empty table yields an empty map, and a repeated name keeps only the instance
     * from the last row read. A class that cannot be loaded or instantiated ends the loop with its
     * exception, while a SQLException is printed and the map built so far is returned.
     */
    public HashMap readNetworkConstraints( Connection conn )
	throws SQLException, NetworkDataException,
	       ClassNotFoundException, InstantiationException, IllegalAccessException
	{
	String query = null;
	NetworkConstraint constraintObj = null;
	HashMap hm = new HashMap();

	JDBCClassLoader loader = new JDBCClassLoader(conn);
	
	//use Statement method

	Statement stmt  = null;
	ResultSet rset = null;
	query = "SELECT  constraint, class_name "+
			" FROM  user_sdo_network_constraints ";
	
	try {
	    // exec query
	    stmt = conn.createStatement();
	    rset = stmt.executeQuery(query);
	    
	    // Construct the hash map, mapping constraint to an instance of its class
	    while( rset.next() ) {
		String constraintName = rset.getString(1);
                // Each row's class is instantiated at once, so the constructors of all registered
                // constraint classes run during this call.
                constraintObj = (NetworkConstraint)loader.loadClass( rset.getString(2), true ).newInstance();
		hm.put(constraintName, constraintObj );
	    }
	    
	}
	catch (SQLException sqle)  {
	    System.err.println(sqle.getMessage());
	    sqle.printStackTrace();
	} finally {
	    try {
		if (stmt != null)  stmt.close(); stmt = null;
		if (rset != null) rset.close(); rset = null;
	    } catch (Exception e) {}
	}
	return hm;
	}

    /**
     * Registers a constraint by calling register_constraint with the four strings in parameter
     * order. A SQL failure is printed and the method then returns normally.
     */
    public void registerNetworkConstraint(Connection conn,
					  String constraint, String class_name,
					  String geometry_type, String special_manager
					  )
	throws SQLException, NetworkDataException
	{
	    CallableStatement cstatement  = null;
	    String statement = "begin sdo_net_mem.network_manager.register_constraint(?,?,?,?); end;";
	    try {
		// use "prepareCall" method
		// bind parameters
		cstatement = conn.prepareCall(statement);
		cstatement.setString(1,constraint);
		cstatement.setString(2,class_name);
		cstatement.setString(3,geometry_type);
		cstatement.setString(4,special_manager);
		// execute the statement
		cstatement.execute();
	    }
	    catch (SQLException sqle)  {
		System.err.println(sqle.getMessage());
		sqle.printStackTrace();
	    } finally {
		try {
		    if (cstatement != null) cstatement.close(); cstatement = null;
		} catch (Exception e) {}
	    }
	}
    
    /**
     * Removes a registered constraint through deregister_constraint. It prints and returns on SQL
     * errors in the same way as registration.
     */
    public void deregisterNetworkConstraint(Connection conn,
					    String constraint)
	throws SQLException, NetworkDataException
	{
	    CallableStatement cstatement  = null;
	    String statement = 
		"begin sdo_net_mem.network_manager.deregister_constraint(?); end;"; 
	    
	    try {
		// use "prepareCall" method
		// bind parameters
		cstatement = conn.prepareCall(statement);
		cstatement.setString(1,constraint);
		// execute the statement
		cstatement.execute();
	    }
	    catch (SQLException sqle)  {
		System.err.println(sqle.getMessage());
		sqle.printStackTrace();
	    } finally {
		try {
		    if (cstatement != null) cstatement.close(); cstatement = null;
		} catch (Exception e) {}
	    }
	}

   /**
    * Return the stored name and version fields unchanged.
    */
   public String getName() { return p_name; }
   public String getVersion() { return p_version; }

    /**
     * Returns the partition ID stored for one node, or -1 when the node table has no row with that
     * NODE_ID. The table name comes from the metadata that readNetworkMetadata returns. The column
     * is the network's node partition column, or PARTITION_ID when the metadata names none.
     */
    public int getNodePartitionID(Connection conn, String networkName, int nodeID) 
    throws SQLException, NetworkDataException
    {
        String sSQL;                          //base SQL string

        Statement searchStmt = null;          //statement to search network nodes table
        ResultSet searchRset = null;          //result set of the search

    	NetworkMetadata networkObj;           //metadata of the network to be searched
    	String nodeTableName;                 //Node table name
    	String nodePartitionColumnName;       //node partition column name

    	int partitionID = -1;              //partition ID to be returned
       
    	//look up network metadata
          networkObj = readNetworkMetadata(conn, networkName);

    	//get node table name
          nodeTableName = networkObj.getNodeGeomMetadata().getTableName();

          nodePartitionColumnName = networkObj.getNodePartitionColumn();
          if (nodePartitionColumnName == null)
             nodePartitionColumnName = "PARTITION_ID";
		
          //create and execute query
          sSQL = "Select ";
          sSQL += nodePartitionColumnName;
          sSQL += " From ";
          sSQL += nodeTableName;
          // The integer ID is appended as a literal; for example, node 42 in table T gives "Select
          // PARTITION_ID From T Where NODE_ID = 42".
          sSQL += " Where NODE_ID = ";
          sSQL += nodeID;

          searchStmt = conn.createStatement();
          searchRset = searchStmt.executeQuery(sSQL);

          //return result
          if (searchRset.next())
             partitionID = searchRset.getInt(1);

          // Only the first returned row is read. The result set is closed before the statement
          // that produced it.
          if (searchRset != null) { searchRset.close(); searchRset = null; }
          if (searchStmt != null) { searchStmt.close(); searchStmt = null; }

          return partitionID;
    }	//getNodePartitionID

/*******************************************************
   INTERNAL SUPPORT ROUTINES
*******************************************************/
 private String addNodeSchema(Connection conn, Network network, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Builds the parameterised INSERT for the node table. NODE_ID always comes first. The optional
 // columns follow in a fixed order: NODE_NAME, NODE_TYPE and ACTIVE from fieldNames, then
 // partition, cost, geometry, GEOM_ID/MEASURE, PARENT_NODE_ID/HIERARCHY_LEVEL and duration. Each
 // one adds to cntr the number of placeholders it needs, and setAddNodePStmt binds values in this
 // same order.
 String geom_name=null;
 GeometryMetadata gm=null;
 String sQuery=null;
 int cntr;

   gm = network.getMetadata().getNodeGeomMetadata();

   if (gm != null && gm.getColumnName() != null)
      geom_name = gm.getColumnName();
		
   String cost_column_name = network.getMetadata().getNodeCostColumn();
   String node_partition_column_name=network.getNodePartitionColumn();
   String node_duration_column_name=network.getNodeDurationColumn();

   cntr=1;
   // The target table name is taken from the node geometry metadata.
   sQuery = " INSERT INTO " + gm.getTableName() + " (NODE_ID ";

   String NODE_NAME="NODE_NAME";
   if(fieldNames.contains(NODE_NAME))
   	{
   	 sQuery = sQuery + ", " + NODE_NAME;
   	 cntr++;
   	}

   String NODE_TYPE="NODE_TYPE";
   if(fieldNames.contains(NODE_TYPE))
   	{
   	 sQuery = sQuery + ", " + NODE_TYPE;
   	 cntr++;
   	}
      	
   String ACTIVE="ACTIVE";
   if(fieldNames.contains(ACTIVE))
   	{
   	 sQuery = sQuery + ", " + ACTIVE;
   	 cntr++;
   	}

   if (node_partition_column_name != null)
       {	
	sQuery = sQuery + ", " + node_partition_column_name;
	cntr++;
	}

   // A cost or duration column for which isFunctionName is true is left out of the column list and
   // gets no placeholder.
   if (cost_column_name != null && !isFunctionName(cost_column_name))
    {	
	sQuery = sQuery + ", " + cost_column_name;
	cntr++;
	}
	
   if (network.isSDOGeometry() == true && geom_name != null)
   	{
   	sQuery = sQuery + ", " + geom_name;
   	cntr++;
   	}

   if (network.isLRSGeometry() == true)
   	{
   	sQuery = sQuery + ", GEOM_ID, MEASURE"; 
   	cntr+=2;
   	}

   if (network.isHierarchical() == true)
   	{
   	sQuery = sQuery + ", PARENT_NODE_ID, HIERARCHY_LEVEL"; 
   	cntr+=2;
   	}

   if (node_duration_column_name != null && !isFunctionName(node_duration_column_name))
    {	
	sQuery = sQuery + ", " + node_duration_column_name;
	cntr++;
	}

   sQuery = sQuery + ") values( ";
	
   // cntr-1 placeholders with commas plus one closing placeholder gives exactly cntr. For example,
   // NODE_NAME and ACTIVE requested, a partition column set and nothing else gives cntr 4 and
   // "values( ?,?,?,?) ".
   for(int k=0; k<cntr-1; k++)
 	sQuery = sQuery + "?,";
     
   sQuery = sQuery + "?) ";
   
   return sQuery;
 } 
 
 /**
  * The single placeholder is bound to the ID of the node to remove.
  */
 private String deleteNodeSchema(Network network)
 {
	return "DELETE FROM " + network.getNodeTableName() + " WHERE NODE_ID = ? ";
 }
 
  private String modifyNodeSchema(Connection conn, Network network, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Builds the UPDATE for one node with the same optional columns, in the same order, as
 // addNodeSchema, each written as "column = ?". A statement built here has one more placeholder
 // than the INSERT because of the trailing WHERE NODE_ID condition.
 String geom_name=null;
 GeometryMetadata gm=null;
 String sQuery=null;
 int cntr;

   gm = network.getMetadata().getNodeGeomMetadata();

   if (gm != null && gm.getColumnName() != null)
      geom_name = gm.getColumnName();
		
   String cost_column_name = network.getMetadata().getNodeCostColumn();

   String node_partition_column_name=network.getNodePartitionColumn();
   String node_duration_column_name=network.getNodeDurationColumn();

   cntr=1;
   // NODE_ID is set to the same ID used in the WHERE clause, which gives the SET list a first
   // entry before the optional ", column = ?" pieces.
   sQuery = " UPDATE  " + gm.getTableName() + "  SET NODE_ID = ?";

   String NODE_NAME="NODE_NAME";
   if(fieldNames.contains(NODE_NAME))
   	{
   	 sQuery = sQuery + ", " + NODE_NAME + " = ? ";
   	 cntr++;
   	}

   String NODE_TYPE="NODE_TYPE";
   if(fieldNames.contains(NODE_TYPE))
   	{
   	 sQuery = sQuery + ", " + NODE_TYPE + " = ? ";
   	 cntr++;
   	}

   String ACTIVE="ACTIVE";
   if(fieldNames.contains(ACTIVE))
   	{
   	 sQuery = sQuery + ", " + ACTIVE + " = ? ";
   	 cntr++;
   	}

   if (node_partition_column_name != null)
   	{	
	sQuery = sQuery + ", " + node_partition_column_name + " = ? ";
	cntr++;
	}
    	
   if (cost_column_name != null && !isFunctionName(cost_column_name))
   	{	
	sQuery = sQuery + ", " + cost_column_name + " = ? ";
	cntr++;
	}
    	
   if (network.isSDOGeometry() == true && geom_name != null)
   	{
    	sQuery = sQuery + ", " + geom_name + " = ? ";
    	cntr++;
    	}

   if (network.isLRSGeometry() == true)
    	{
    	sQuery = sQuery + ", GEOM_ID = ?, MEASURE = ?"; 
    	cntr+=2;
    	}

   if (network.isHierarchical() == true)
   	{
   	sQuery = sQuery + ", PARENT_NODE_ID = ?, HIERARCHY_LEVEL = ?"; 
   	cntr+=2;
   	}

   if (node_duration_column_name != null && !isFunctionName(node_duration_column_name))
   	{	
	sQuery = sQuery + ", " + node_duration_column_name + " = ? ";
	cntr++;
	}

   // This trailing placeholder is the last one that setModifyNodePStmt binds.
   sQuery = sQuery + " WHERE NODE_ID = ? ";
   
   return sQuery;
 }

 private void setAddNodePStmt(Network network, Connection conn, PreparedStatement pstmt, Node node, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Binds a node's values to a statement from addNodeSchema. It advances i by one per placeholder,
 // so each value lands at its column's position. A null name, type, parent or geometry is bound as
 // a typed SQL NULL, so the number of bound positions stays the same.
 int i =1;
 STRUCT data = null;

      pstmt.setInt(i++, node.getID()); // Node id

      String NODE_NAME="NODE_NAME";
      if(fieldNames.contains(NODE_NAME))
       {
      	if (node.getName() == null)
      		pstmt.setNull(i++,  java.sql.Types.VARCHAR);	 
      	else
      		pstmt.setString(i++, node.getName() );   //name
      }
      
      String NODE_TYPE="NODE_TYPE";
      if(fieldNames.contains(NODE_TYPE))
       {
      	if (node.getType() == null)
      		pstmt.setNull(i++, java.sql.Types.VARCHAR);
      	else
      		pstmt.setString(i++, node.getType() );  //type
      }

      String ACTIVE="ACTIVE";
      if(fieldNames.contains(ACTIVE))
       {
      	// The node's boolean state is stored as "Y" or "N".
      	if (node.getState() == true)
      		pstmt.setString(i++, "Y");  // active
      	else
      		pstmt.setString(i++, "N");  // active
      }

      if (network.getNodePartitionColumn() != null)
	   pstmt.setInt(i++, node.getPartitionID());  // partition id
      
      if (network.getNodeCostColumn() != null && !isFunctionName(network.getNodeCostColumn()))
      	pstmt.setDouble(i++, node.getCost() );  //cost
 	
      if (network.isSDOGeometry() == true && network.getNodeGeomColumn() != null)
	{
       	// A present geometry is converted to a STRUCT with geometryToSTRUCT on the same
       	// connection. A missing one is bound as a NULL of type MDSYS.SDO_GEOMETRY.
       	if (node.getGeometry() != null)
       		{
       		data = geometryToSTRUCT(conn, node.getGeometry());
       		pstmt.setObject(i++, data);
       		}
       	else	
		pstmt.setNull(i++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        }

      if (network.isLRSGeometry() == true)
	{
         pstmt.setInt(i++, node.getGeomID());
         pstmt.setDouble(i++, node.getMeasure());
	}

      // The parent is stored by its node ID. The hierarchy level is bound whether or not there is
      // a parent, matching the two columns the schema adds for hierarchical networks.
      if (network.isHierarchical() == true)
	{
      	if (node.getParentNode() == null)
      		pstmt.setNull(i++, java.sql.Types.INTEGER);
      	else
      		pstmt.setInt(i++, node.getParentNode().getID());
      	pstmt.setInt(i++, node.getHierarchyLevel());
	}

      if (network.getNodeDurationColumn() != null && !isFunctionName(network.getNodeDurationColumn()))
      	pstmt.setDouble(i++, node.getDuration() );  // duration
 }

 private void setModifyNodePStmt(Network network, Connection conn, PreparedStatement pstmt, Node node, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Performs the same bindings as setAddNodePStmt, then binds the node ID once more for the WHERE
 // clause. With no optional columns, the ID fills positions 1 and 2.
 int i =1;
 STRUCT data = null;

      pstmt.setInt(i++, node.getID()); // Node id
      
      String NODE_NAME="NODE_NAME";
      if(fieldNames.contains(NODE_NAME))
       {
	if (node.getName() == null)
      		pstmt.setNull(i++,  java.sql.Types.VARCHAR);	 
      	else
      		pstmt.setString(i++, node.getName() );   //name
      }

      String NODE_TYPE="NODE_TYPE";
      if(fieldNames.contains(NODE_TYPE))
       {
	if (node.getType() == null)
      		pstmt.setNull(i++, java.sql.Types.VARCHAR);
      	else
      		pstmt.setString(i++, node.getType() );  //type
      }

      String ACTIVE="ACTIVE";
      if(fieldNames.contains(ACTIVE))
       {
	if (node.getState() == true)
      		pstmt.setString(i++, "Y");  // active
	else
      		pstmt.setString(i++, "N");  // active
      }
 
      if (network.getNodePartitionColumn() != null)
	   pstmt.setInt(i++, node.getPartitionID());  // partition id
      
      if (network.getNodeCostColumn() != null && !isFunctionName(network.getNodeCostColumn()))
      	pstmt.setDouble(i++, node.getCost() );  //cost
 	
      if (network.isSDOGeometry() == true && network.getNodeGeomColumn() != null)
	{
       	if (node.getGeometry() != null)
       		{
       		data = geometryToSTRUCT(conn, node.getGeometry());
       		pstmt.setObject(i++, data);
       		}
       	else	
		pstmt.setNull(i++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        }
 
      if (network.isLRSGeometry() == true)
	{
         pstmt.setInt(i++, node.getGeomID());
         pstmt.setDouble(i++, node.getMeasure());
	}

      if (network.isHierarchical() == true)
	{
      	if (node.getParentNode() == null)
      		pstmt.setNull(i++, java.sql.Types.INTEGER);
      	else
      		pstmt.setInt(i++, node.getParentNode().getID());
      	pstmt.setInt(i++, node.getHierarchyLevel());
	}

      if (network.getNodeDurationColumn() != null && !isFunctionName(network.getNodeDurationColumn()))
      	pstmt.setDouble(i++, node.getDuration() );  // duration

      // The final position is the WHERE NODE_ID = ? condition, which selects the row to update.
      pstmt.setInt(i++, node.getID());
 }
 
  private String addLinkSchema(Connection conn, Network network, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Builds the link-table INSERT. cntr starts at 3 for LINK_ID, START_NODE_ID and END_NODE_ID. The
 // optional columns follow: LINK_NAME, LINK_TYPE, ACTIVE and LINK_LEVEL from fieldNames, then
 // partition, cost, geometry, three LRS columns, PARENT_LINK_ID and duration.
 String geom_name=null;
 String cost_column_name=null;
 String duration_column_name=null;
 String part_column_name=null;
 GeometryMetadata gm=null;
 String sQuery=null;
 int cntr;

   gm = network.getMetadata().getLinkGeomMetadata();

   if (gm != null && gm.getColumnName() != null)
      geom_name = gm.getColumnName();
		
   if (network.getLinkCostColumn() != null)
      	cost_column_name = network.getLinkCostColumn();
    	
   if (network.getLinkDurationColumn() != null)
     	duration_column_name = network.getLinkDurationColumn();

   if (network.getLinkPartitionColumn() != null)
     	part_column_name = network.getLinkPartitionColumn();

   cntr=3;
   sQuery = " INSERT INTO " + gm.getTableName() + "( LINK_ID,  START_NODE_ID, END_NODE_ID ";

   String LINK_NAME="LINK_NAME";
   if(fieldNames.contains(LINK_NAME))
   	{
   	 sQuery = sQuery + ", " + LINK_NAME;
   	 cntr++;
   	}

   String LINK_TYPE="LINK_TYPE";
   if(fieldNames.contains(LINK_TYPE))
   	{
   	 sQuery = sQuery + ", " + LINK_TYPE;
   	 cntr++;
   	}
      	
   String ACTIVE="ACTIVE";
   if(fieldNames.contains(ACTIVE))
   	{
   	 sQuery = sQuery + ", " + ACTIVE;
   	 cntr++;
   	}

   String LINK_LEVEL="LINK_LEVEL";
   if(fieldNames.contains(LINK_LEVEL))
   	{
      	sQuery = sQuery + ", " + LINK_LEVEL;
	cntr++;
	}

   if (part_column_name != null)
       {	
	sQuery = sQuery + ", " + part_column_name;
	cntr++;
	}

   if (cost_column_name != null && !isFunctionName(cost_column_name))
    {	
	sQuery = sQuery + ", " + cost_column_name;
	cntr++;
	}
	
   if (network.isSDOGeometry() == true && geom_name != null)
   	{
   	sQuery = sQuery + ", " + geom_name;
   	cntr++;
   	}

   if (network.isLRSGeometry() == true)
   	{
   	sQuery = sQuery + ", GEOM_ID,START_MEASURE,END_MEASURE"; 
   	cntr+=3;
   	}

   if (network.isHierarchical() == true)
   	{
   	sQuery = sQuery + ", PARENT_LINK_ID"; 
   	cntr++;
   	}

   if (duration_column_name != null && !isFunctionName(duration_column_name))
    {	
	sQuery = sQuery + ", " + duration_column_name;
	cntr++;
	}

   // BIDIRECTED is included only when the network is directed and the caller asked for that field.
   if (network.isDirected() == true && fieldNames.contains("BIDIRECTED"))
    {	
	sQuery = sQuery + ", " + "BIDIRECTED";
	cntr++;
	}

   sQuery = sQuery + ") values (";
	
   // For example, a directed LRS network asking for LINK_NAME and BIDIRECTED, with nothing else,
   // gives cntr 3+1+1+3 = 8 and eight placeholders.
   for(int k=0; k<cntr-1; k++)
 	sQuery = sQuery + "?,";
     
   sQuery = sQuery + "?)";
 
   return sQuery;
 } 

  /**
   * The single placeholder is bound to the ID of the link to remove.
   */
  private String deleteLinkSchema(Network network)
 {
	return "DELETE FROM " + network.getLinkTableName() + " WHERE LINK_ID = ? ";
 }
 
 /**
  * Clears the parent reference of the nodes whose parent is the node whose ID the placeholder
  * takes.
  */
 private String setNodeParentNull(Network network)
 {
	return "UPDATE " + network.getNodeTableName() + " SET PARENT_NODE_ID = NULL  WHERE PARENT_NODE_ID = ? ";
 }
 
 /**
  * Clears PARENT_LINK_ID for the links whose parent is the link whose ID is bound to the placeholder.
  */
 private String setLinkParentNull(Network network)
 {
	return "UPDATE " + network.getLinkTableName() + " SET PARENT_LINK_ID = NULL  WHERE PARENT_LINK_ID = ? ";
 }


  /*
   * Builds the SQL text for writing network links, paths, path-link rows and network metadata rows,
   * and binds the matching JDBC PreparedStatement parameters. Each kind of row has a schema method
   * and one or two bind methods. The schema method builds an INSERT, UPDATE or DELETE string, adding
   * optional columns according to the column-name set cols and settings read from the Network. The
   * bind method fills the placeholders by walking the same optional columns, under the same
   * conditions and in the same order. The methods share no fields, so a bind method must be given
   * the same Network and cols that built its statement, or the parameter positions drift apart.
   * Geometries are bound as STRUCT values from geometryToSTRUCT, and the path-link binders call
   * executeUpdate themselves, once per link.
   */
    /**
     * Builds an UPDATE that always sets LINK_ID, START_NODE_ID and END_NODE_ID. It then adds "col
     * = ?" for each optional column in a fixed order: LINK_NAME, LINK_TYPE, ACTIVE and LINK_LEVEL,
     * then the partition column, cost column, geometry column, the three LRS columns,
     * PARENT_LINK_ID, the duration column and BIDIRECTED. It ends with WHERE LINK_ID = ?, which is
     * why setModifyLinkPStmt binds the link ID both first and last.
     */
    private String modifyLinkSchema(Connection conn, Network network, HashSet cols)
        throws NetworkDataException, SQLException
    {
        // Each optional column name stays null unless the Network or its geometry metadata
        // supplies one, and a null name keeps that column out of the SET list.
        String linkGeomColumn = null; // optional columns
        String linkCostColumn = null; // optional columns
        String linkDurationColumn   = null; // optional columns
        String linkPartitionColumn   = null; // optional columns

        // The table named in the UPDATE comes from this link geometry metadata, while its column
        // name is used only for SDO geometry networks.
        GeometryMetadata gmd = network.getMetadata().getLinkGeomMetadata();

        if ((gmd != null) && (gmd.getColumnName() != null))
            linkGeomColumn = gmd.getColumnName();
        if (network.getLinkCostColumn() != null)
            linkCostColumn     = network.getLinkCostColumn();
        if (network.getLinkDurationColumn() != null)
            linkDurationColumn     = network.getLinkDurationColumn();
        if (network.getLinkPartitionColumn() != null)
            linkPartitionColumn     = network.getLinkPartitionColumn();

       // The three fixed assignments come first, so positions 1 to 3 are always the link ID, start
       // node ID and end node ID.
       String sql = new StringBuffer().append(" UPDATE ").append(gmd.getTableName())
                                      .append(" SET LINK_ID = ?, ")
                                      .append(" START_NODE_ID = ?, ")
                                      .append("END_NODE_ID = ? ").toString();

        int paramCnt = 3;
        String member = null;

        // These four columns are added only when cols holds the exact name; HashSet.contains uses
        // equals, so the entries must match these uppercase strings.
        member = "LINK_NAME";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        member = "LINK_TYPE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        member = "ACTIVE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        member = "LINK_LEVEL";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        // The partition column is added whenever the network names one, without consulting cols.
        if (linkPartitionColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkPartitionColumn).append(" = ? ").toString();
            paramCnt++;
        }

        // A cost column for which isFunctionName is true is left out, and both link binders apply
        // the same test, so no placeholder is created or filled for it.
        if (linkCostColumn != null && !isFunctionName(linkCostColumn))
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkCostColumn).append(" = ? ").toString();
            paramCnt++;
        }

        // Both conditions must hold: the network must use SDO geometry and a geometry column name
        // must be known.
        if (network.isSDOGeometry() && linkGeomColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkGeomColumn).append(" = ? ").toString();
            paramCnt++;
        }

        // check the linear reference geometric data
        if (network.isLRSGeometry())
        {
            // Adds three placeholders in one step, for GEOM_ID, START_MEASURE and END_MEASURE.
            // Example: a directed LRS network with a cost column and cols {LINK_NAME, BIDIRECTED}
            // gives SET LINK_ID, START_NODE_ID, END_NODE_ID, LINK_NAME, cost, GEOM_ID,
            // START_MEASURE, END_MEASURE, BIDIRECTED, which is nine placeholders before the WHERE
            // one.
            sql = new StringBuffer().append(sql).append(", GEOM_ID = ?,")
                                    .append("START_MEASURE = ?,")
                                    .append("END_MEASURE = ?")
                                    .toString();
            paramCnt+=3;
        }

        // Only hierarchical networks store a parent link, so only they get this placeholder.
        if (network.isHierarchical())
        {
            sql = new StringBuffer().append(sql)
                                    .append(", PARENT_LINK_ID = ?")
                                    .toString();
            paramCnt++;
        }

        // The duration column follows the same isFunctionName rule as the cost column, but it
        // comes after PARENT_LINK_ID in the order.
        if (linkDurationColumn != null && !isFunctionName(linkDurationColumn))
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkDurationColumn).append(" = ? ").toString();
            paramCnt++;
        }

        String bidirectStr = "BIDIRECTED";
        // BIDIRECTED is written only for directed networks whose table has that column.
        if (network.isDirected() && cols.contains(bidirectStr))
        {
            sql = new StringBuffer().append(sql).append(", ").append(bidirectStr).append(" = ?").toString();
            paramCnt++;
        }

        // The WHERE placeholder must stay last, because the modify binder fills it after every SET
        // value.
        sql = new StringBuffer().append(sql).append(" WHERE LINK_ID = ? ").toString();
        return sql;
    }


    /**
     * Binds a link's values one parameter per column, in the same order and under the same
     * conditions as modifyLinkSchema's SET list. It binds no trailing WHERE value, so the
     * statement's placeholders must be exactly that column list. Every branch advances paramCount
     * exactly once per placeholder, even when it binds NULL, so later columns keep their
     * positions.
     */
    private void setAddLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Link link, HashSet cols) 
       throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        STRUCT struct = null;
        String member = null;

        stmt.setInt(paramCount++, link.getID());

        // A link without a start node binds a NUMERIC NULL instead of failing, and the position
        // still advances.
        if (link.getStartNode() != null)
            stmt.setInt(paramCount++, link.getStartNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        if (link.getEndNode()!= null)
            stmt.setInt(paramCount++, link.getEndNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        // A null name or type is stored as a VARCHAR NULL.
        member = "LINK_NAME";
        if (cols.contains(member))
        {
            if (link.getName() != null)
                stmt.setString(paramCount++, link.getName());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        member = "LINK_TYPE";
        if (cols.contains(member))
        {
            if (link.getType() != null)
                stmt.setString(paramCount++, link.getType());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        // getState is stored as "Y" when true and "N" when false, never as NULL.
        member = "ACTIVE";
        if (cols.contains(member))
        {
            if (link.getState())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }

        member = "LINK_LEVEL";
        if (cols.contains(member))
        {
            stmt.setInt(paramCount++, link.getLinkLevel());
        }

        // The partition ID is bound whenever the network names a partition column, matching the
        // schema condition.
        if (network.getLinkPartitionColumn() != null)
        {
            stmt.setInt(paramCount++, link.getPartitionID());
        }

        // Repeats the isFunctionName test from modifyLinkSchema so the cost value is bound only
        // when a placeholder exists for it.
        if (network.getLinkCostColumn() != null && !isFunctionName(network.getLinkCostColumn()))
        {
            stmt.setDouble(paramCount++, link.getCost());
        }

        // A null geometry binds a NULL typed as MDSYS.SDO_GEOMETRY; this three-argument setNull
        // form gives JDBC the type name that object-typed parameters need.
        if (network.isSDOGeometry() && network.getLinkGeomColumn() != null)
        {
            if (link.getGeometry() != null)
            {
                struct = geometryToSTRUCT(conn, link.getGeometry());
                stmt.setObject(paramCount++, struct);
            }
            else
            {
                stmt.setNull(paramCount++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
        }

        // check the linear reference geometric data
        if (network.isLRSGeometry())
        {
            // The LRS values fill three consecutive positions: geometry ID, then start measure,
            // then end measure.
            stmt.setInt(paramCount++,link.getGeomID());
            stmt.setDouble(paramCount++, link.getStartMeasure());
            stmt.setDouble(paramCount++, link.getEndMeasure());
        }

        if (network.isHierarchical())
        {
            // A link with no parent stores an INTEGER NULL as its parent link ID.
            if (link.getParentLink() == null)
                stmt.setNull(paramCount++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramCount++, link.getParentLink().getID());
        }

        if (network.getLinkDurationColumn() != null && !isFunctionName(network.getLinkDurationColumn()))
            stmt.setDouble(paramCount++, link.getDuration());

        // BIDIRECTED is bound as "Y" or "N" only when the network is directed and the column
        // exists, mirroring the schema.
        String bidirectStr = "BIDIRECTED";
        if (network.isDirected() && cols.contains(bidirectStr))
        {
            if (link.isBidirected())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }
    }

    /**
     * Uses the same binding sequence as setAddLinkPStmt, then binds the link ID once more for the
     * WHERE LINK_ID = ? that closes modifyLinkSchema. Example: with no optional columns the
     * statement has four placeholders: 1 is the link ID, 2 the start node, 3 the end node and 4
     * the link ID again.
     */
    private void setModifyLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Link link, HashSet cols)
        throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        STRUCT struct = null;
        String member = null;

        // The SET list writes this same ID back, and the final WHERE value matches the same link,
        // so the row keeps its LINK_ID.
        stmt.setInt(paramCount++, link.getID());

        if (link.getStartNode() != null)
            stmt.setInt(paramCount++, link.getStartNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        if (link.getEndNode()!= null)
            stmt.setInt(paramCount++, link.getEndNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        member = "LINK_NAME";
        if (cols.contains(member))
        {
            if (link.getName() != null)
                stmt.setString(paramCount++, link.getName());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        member = "LINK_TYPE";
        if (cols.contains(member))
        {
            if (link.getType() != null)
                stmt.setString(paramCount++, link.getType());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        member = "ACTIVE";
        if (cols.contains(member))
        {
            if (link.getState())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }

        member = "LINK_LEVEL";
        if (cols.contains(member))
        {
            stmt.setInt(paramCount++, link.getLinkLevel());
        }

        if (network.getLinkPartitionColumn() != null)
        {
            stmt.setInt(paramCount++, link.getPartitionID());
        }

        if (network.getLinkCostColumn() != null && !isFunctionName(network.getLinkCostColumn()))
        {
            stmt.setDouble(paramCount++, link.getCost());
        }

        if (network.isSDOGeometry() && network.getLinkGeomColumn() != null)
        {
            if (link.getGeometry() != null)
            {
                // The geometry is converted on the same connection the statement uses.
                struct = geometryToSTRUCT(conn, link.getGeometry());
                stmt.setObject(paramCount++, struct);
            }
            else
            {
                stmt.setNull(paramCount++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
        }

        // check the linear reference geometric data
        if (network.isLRSGeometry())
        {
            stmt.setInt(paramCount++,link.getGeomID());
            stmt.setDouble(paramCount++, link.getStartMeasure());
            stmt.setDouble(paramCount++, link.getEndMeasure());
        }

        if (network.isHierarchical())
        {
            if (link.getParentLink() == null)
                stmt.setNull(paramCount++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramCount++, link.getParentLink().getID());
        }

        if (network.getLinkDurationColumn() != null && !isFunctionName(network.getLinkDurationColumn()))
            stmt.setDouble(paramCount++, link.getDuration());

        String bidirectStr = "BIDIRECTED";
        if (network.isDirected() && cols.contains(bidirectStr))
        {
            if (link.isBidirected())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }

        // we are updating, so we need the ID for the where clause
        stmt.setInt(paramCount++, link.getID());
    }

    /**
     * Builds an INSERT into the path table with PATH_ID, START_NODE_ID and END_NODE_ID. It adds
     * PATH_NAME, PATH_TYPE, COST and SIMPLE when cols holds them, and the path geometry column
     * when the network is not logical and names one. paramCount counts the listed columns so that
     * the VALUES list gets one placeholder for each.
     */
    private String addPathSchema(Connection conn, Network network, HashSet cols)
        throws NetworkDataException, SQLException
    {
        String sql          = null;
        int paramCount      = 3; // PATH_ID, START_NODE_ID, END_NODE_ID
        String member       = null;

        String pathGeomColumn = network.getPathGeomColumn();

        sql = new StringBuffer().append(" INSERT INTO ").append(network.getPathTableName())
              .append("(PATH_ID, START_NODE_ID, END_NODE_ID  ").toString();

        member = "PATH_NAME";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }
        member = "PATH_TYPE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }

        member = "COST";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }

        member = "SIMPLE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }

        if (!network.isLogical() && pathGeomColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(pathGeomColumn).toString();
            paramCount++;
        }

        sql = new StringBuffer().append(sql).append(" ) values (").toString();

        // Writes paramCount-1 "?," followed by a final "?)". Example: with PATH_NAME and COST
        // present, paramCount is 5 and the result is values (?,?,?,?,?).
        for (int i = 0; i < paramCount-1; i++)
            sql = new StringBuffer().append(sql).append("?,").toString();
        sql = new StringBuffer().append(sql).append("?)").toString();

        return sql;
    }

    /**
     * Deletes one path row; the single placeholder takes the path ID.
     */
    private String deletePathSchema(Network network)
    {
      // Delete from Path table
      String pathTable = network.getPathTableName();
      String sql = new StringBuffer().append("DELETE FROM ").append(pathTable)
                                     .append(" WHERE PATH_ID = ? ").toString();
      return sql;
    }

    // -- Path update schema --

    private String modifyPathSchema(Connection conn, Network network, HashSet cols)
        throws NetworkDataException, SQLException
    {
        // Builds the UPDATE form of addPathSchema, with the same optional columns in the same
        // order, each written as col = ?. It ends with WHERE PATH_ID = ?, which setModifyPathPStmt
        // fills last.
        String sql = null;
        int paramCount = 3;
        String member = null;

        String pathGeomColumn = network.getPathGeomColumn();

        sql = new StringBuffer().append("UPDATE  ").append(network.getPathTableName())
                                .append(" SET  PATH_ID = ?, ")
                                .append("START_NODE_ID = ?, ")
                                .append("END_NODE_ID = ?  ").toString();

        member = "PATH_NAME";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        member = "PATH_TYPE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        member = "COST";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        member = "SIMPLE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        // The geometry column is set only for networks that are not logical and that name a path
        // geometry column.
        if (!network.isLogical() && pathGeomColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(pathGeomColumn).append(" = ? ").toString();
            paramCount++;
        }

        sql = new StringBuffer().append(sql).append(" WHERE PATH_ID = ? ").toString();

        return sql;
    }

    /**
     * Chooses a two- or three-column INSERT into the path-link table, depending on whether the
     * metadata reports a SEQ_NO column. The metadata must be a NetworkMetadataImpl, or the cast
     * throws ClassCastException.
     */
    private String addPathLinkSchema(Connection conn, Network network)
       throws NetworkDataException, SQLException
    {
        String sql = null;

        NetworkMetadata md = network.getMetadata();

        if (!((NetworkMetadataImpl)md).hasPathSeqNo())
        {
            sql = new StringBuffer().append(" INSERT INTO ").append(network.getPathLinkTableName())
                                      .append("(PATH_ID, LINK_ID) ")
                                      .append(" Values (?,?)")
                                      .toString();
        }
        else
        {
           sql = new StringBuffer().append(" INSERT INTO ").append(network.getPathLinkTableName())
                                      .append("(PATH_ID, LINK_ID, SEQ_NO) ")
                                      .append(" Values (?,?,?)")
                                      .toString();
        }

        return sql;
    }

    /**
     * Builds the path-link UPDATE, with or without SEQ_NO by the same test as addPathLinkSchema.
     * Rows are matched by PATH_ID alone, and setModifyPathLinkPStmt binds that ID as the last
     * parameter.
     */
    private String modifyPathLinkSchema(Network network)
    {
        String sql = null;

        NetworkMetadata md = network.getMetadata();
        if (!((NetworkMetadataImpl)md).hasPathSeqNo())
        {
             sql = new StringBuffer().append(" UPDATE ").append(network.getPathLinkTableName())
                                                       .append(" SET PATH_ID = ?, LINK_ID = ? ")
                                                       .toString();
        }
        else
        {
             sql = new StringBuffer().append(" UPDATE ").append(network.getPathLinkTableName())
                                                       .append(" SET PATH_ID = ?, LINK_ID = ? , SEQ_NO = ? ")
                                                       .toString();
        }

        sql = new StringBuffer().append(sql).append(" WHERE PATH_ID = ? ").toString();

        return sql;
    }

    /**
     * Removes all path-link rows of one path with a single PATH_ID parameter; the same ID is given
     * to deletePathSchema's statement.
     */
    private String deletePathLinkSchema(Network network)
    {
      // Delete from Path Link table
      String pathLinkTable = network.getPathLinkTableName();
      String sql = new StringBuffer().append("DELETE FROM ").append(pathLinkTable)
                                     .append(" WHERE PATH_ID = ? ").toString();
      return sql;
    }

    /**
     * Binds a path's values in addPathSchema's column order. The start and end nodes are
     * dereferenced without a check, so both must be non-null or a NullPointerException is thrown.
     */
    private void setAddPathPStmt(Network network, Connection conn, PreparedStatement stmt,  Path path, HashSet cols)
       throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        String member = null;

        stmt.setInt(paramCount++, path.getID());
        stmt.setInt(paramCount++, path.getStartNode().getID());
        stmt.setInt(paramCount++, path.getEndNode().getID());

        // A null name or type binds a VARCHAR NULL, so the position count is unchanged either way.
        member = "PATH_NAME";
        if (cols.contains(member))
        {
            if (path.getName() == null)
                stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
            else
                stmt.setString(paramCount++, path.getName());
        }

        member = "PATH_TYPE";
        if (cols.contains(member))
        {
           if (path.getType() == null)
              stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
           else
              stmt.setString(paramCount++, path.getType());
        }

        member = "COST";
        if (cols.contains(member))
        {
            stmt.setDouble(paramCount++, path.getCost());
        }

        // SIMPLE is stored as "Y" or "N", taken from isSimple.
        member = "SIMPLE";
        if (cols.contains(member))
        {
            stmt.setString(paramCount++, (path.isSimple() ? "Y" : "N"));
        }

        // The geometry parameter is bound when the network is not logical and names a path
        // geometry column, as addPathSchema adds it. A null geometry, or
        // a null STRUCT from the conversion, binds a NULL typed as MDSYS.SDO_GEOMETRY.
        if (!network.isLogical() && network.getPathGeomColumn() != null)
        {
            STRUCT struct      = null;

            if (path.getGeometry() != null)
              struct = geometryToSTRUCT(conn, path.getGeometry());

            if (struct == null)
               stmt.setNull((paramCount++), java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            else
               stmt.setObject(paramCount++, struct);
        }
    }

    /**
     * Follows setAddPathPStmt's order and then binds the path ID once more for the trailing WHERE
     * PATH_ID = ?. Example: with only COST in cols and a logical network, positions 1 to 3 are the
     * ID and the two nodes, 4 is the cost and 5 is the ID again.
     */
    private void setModifyPathPStmt(Network network, Connection conn, PreparedStatement stmt, Path path, HashSet cols)
       throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        String member = null;

        stmt.setInt(paramCount++, path.getID());
        stmt.setInt(paramCount++, path.getStartNode().getID());
        stmt.setInt(paramCount++, path.getEndNode().getID());

        member = "PATH_NAME";
        if (cols.contains(member))
        {
            if (path.getName() == null)
                stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
            else
                stmt.setString(paramCount++, path.getName());
        }

        member = "PATH_TYPE";
        if (cols.contains(member))
        {
           if (path.getType() == null)
              stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
           else
              stmt.setString(paramCount++, path.getType());
        }

        member = "COST";
        if (cols.contains(member))
        {
            stmt.setDouble(paramCount++, path.getCost());
        }

        member = "SIMPLE";
        if (cols.contains(member))
        {
            stmt.setString(paramCount++, (path.isSimple() ? "Y" : "N"));
        }

        if (!network.isLogical() && network.getPathGeomColumn() != null)
        {
            STRUCT struct      = null;

            if (path.getGeometry() != null)
              struct = geometryToSTRUCT(conn, path.getGeometry());

            if (struct == null)
               stmt.setNull((paramCount++), java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            else
               stmt.setObject(paramCount++, struct);
        }
        // place the where clause value last
        stmt.setInt(paramCount++, path.getID());
    }

    /**
     * Reuses one statement and executes it once for each entry in the path's link array, binding
     * the path ID at 1, the link ID at 2 and, when SEQ_NO exists, the 1-based position at 3.
     * Example: path 3 with links 7 and 9 and a SEQ_NO column runs (3,7,1) and then (3,9,2). A null
     * or empty array executes nothing.
     */
    private void setAddPathLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Path path)
       throws SQLException
    {
        NetworkMetadata md = network.getMetadata();

        int linkId;
        // paramCount stays 0 throughout and serves only as the base offset for the fixed
        // positions.
        int paramCount = 0;
        Link[] links = path.getLinkArray();
        // Read before the loop so the metadata cast is done once; it must agree with the column
        // list addPathLinkSchema chose.
        boolean wantSeqNo = ((NetworkMetadataImpl)md).hasPathSeqNo();

        if (links != null)
        {
            for (int i= 0; i < links.length; i++)
            {
              linkId = (links[i]).getID();
              stmt.setInt((paramCount+1), path.getID());
              stmt.setInt((paramCount+2), linkId);
              if (wantSeqNo)
                stmt.setInt((paramCount+3), (i+1));    // start from 1 instead of 0
              // Each link is written by its own executeUpdate, and parameters bound for the
              // previous link are overwritten on the next pass.
              stmt.executeUpdate();
            }
        }
    }

    /**
     * Executes modifyPathLinkSchema's UPDATE once for each link in the path, binding the path ID,
     * the link ID, the optional 1-based SEQ_NO and finally the path ID for the WHERE clause. The
     * WHERE value sits at position 4 when SEQ_NO exists and at 3 otherwise, matching the
     * statement's placeholder count.
     */
    private void setModifyPathLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Path path)
        throws SQLException
    {
        NetworkMetadata md = network.getMetadata();

        int linkId;
        int paramCount = 0;
        Link[] links = path.getLinkArray();

        if (links != null)
        {
            // The SEQ_NO check is made only when the path has links, so a path with a null link
            // array never touches the metadata cast.
            boolean wantSeqNo = ((NetworkMetadataImpl)md).hasPathSeqNo();

            for (int i= 0; i < links.length; i++)
            {
              linkId = (links[i]).getID();
              stmt.setInt((paramCount+1), path.getID());
              stmt.setInt((paramCount+2), linkId);

              if (wantSeqNo)
              {
                stmt.setInt((paramCount+3), (i+1));
                stmt.setInt((paramCount+4), path.getID());
              }
              else
              {
                 stmt.setInt((paramCount+3), path.getID());
              }
              stmt.executeUpdate();
            }
        }
    }

    // -- Metadata update schema --

    private String addMetadataSchema(Connection conn, HashSet cols)
        throws NetworkDataException, SQLException
    {
        // Builds an INSERT into USER_SDO_NETWORK_METADATA with the fixed columns from NETWORK
        // through PARTITION_TABLE_NAME. It also adds each of the four partition and duration
        // columns that appear in cols, in a fixed order that the binder must follow.
        String sql = null;
        String member = null;
        // 19 is the number of fixed columns listed below; adding or removing one there without
        // changing this count leaves the VALUES list a different length from the column list.
        int paramCount = 19;

        sql = new StringBuffer()
                  .append("INSERT INTO ").append("USER_SDO_NETWORK_METADATA")
                  .append(" (NETWORK")
                  .append(", NETWORK_CATEGORY")
                  .append(", GEOMETRY_TYPE")
                  .append(", NETWORK_TYPE")
                  .append(", NO_OF_HIERARCHY_LEVELS")
                  .append(", NO_OF_PARTITIONS")
                  .append(",  LRS_TABLE_NAME")
                  .append(",  LRS_GEOM_COLUMN")

                 // Node Table
                  .append(",  NODE_TABLE_NAME")
                  .append(", NODE_GEOM_COLUMN")

                  // Link Table
                  .append(", LINK_TABLE_NAME")
                  .append(", LINK_GEOM_COLUMN")
                  .append(", LINK_DIRECTION")
                  .append(",  LINK_COST_COLUMN")
                  .append(", NODE_COST_COLUMN")

                  // Path Table
                  .append(",  PATH_TABLE_NAME")
                  .append(", PATH_GEOM_COLUMN")
                  .append(", PATH_LINK_TABLE_NAME")

                  // Partition Table
                  .append(",  PARTITION_TABLE_NAME ").toString();

        // These optional metadata columns are checked in the same order as in
        // modifyMetadataSchema, so both statements place them identically after the fixed columns.
        member = "NODE_PARTITION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
            paramCount++;
        }

        member = "LINK_PARTITION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
           paramCount++;
        }

        member = "NODE_DURATION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
            paramCount++;
        }

        member = "LINK_DURATION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
           paramCount++;
        }

        sql =  new StringBuffer().append(sql).append(") values (").toString();
        // Writes paramCount-1 "?," and then "?)". Example: cols holding LINK_PARTITION_COLUMN and
        // LINK_DURATION_COLUMN make paramCount 21, giving 21 placeholders.
        for (int j=1; j<paramCount; j++)
        {
              sql = new StringBuffer().append(sql).append("?,").toString();
        }
        sql = new StringBuffer().append(sql).append("?)").toString();
        return sql;
    }

    // Modify metadata
    private String modifyMetadataSchema(Connection conn, HashSet cols)
    {
        // Builds the UPDATE counterpart of addMetadataSchema, with the same 19 fixed columns and
        // the same four optional columns in the same order, each as col = ?. The last placeholder
        // is the NETWORK value that selects the row, so a SET position count from the insert
        // layout is one short of this statement's total.
        String sql = null;
        String member = null;

        sql = new StringBuffer()
                  .append("UPDATE ").append("USER_SDO_NETWORK_METADATA")
                  .append(" ")
                  .append("  SET NETWORK = ?")
                  .append(", NETWORK_CATEGORY = ?")
                  .append(", GEOMETRY_TYPE = ?")
                  .append(", NETWORK_TYPE = ?")
                  .append(", NO_OF_HIERARCHY_LEVELS = ?")
                  .append(", NO_OF_PARTITIONS = ?")
                  .append(",  LRS_TABLE_NAME = ?")
                  .append(",  LRS_GEOM_COLUMN = ?")

                  // Node Table
                  .append(",  NODE_TABLE_NAME = ?")
                  .append(", NODE_GEOM_COLUMN = ?")

                  // Link Table
                  .append(", LINK_TABLE_NAME = ?")
                  .append(", LINK_GEOM_COLUMN = ?")
                  .append(", LINK_DIRECTION = ?")
                  .append(",  LINK_COST_COLUMN = ?")
                  .append(", NODE_COST_COLUMN = ?")

                  // Path Table
                  .append(",  PATH_TABLE_NAME = ?")
                  .append(", PATH_GEOM_COLUMN = ?")
                  .append(", PATH_LINK_TABLE_NAME = ?")

                  // Partition Table
                  .append(",  PARTITION_TABLE_NAME = ? ").toString();

        member = "NODE_PARTITION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        member = "LINK_PARTITION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        member = "NODE_DURATION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        member = "LINK_DURATION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        // Rows are matched by network name, and the SET list can also rewrite NETWORK itself.
        sql = new StringBuffer().append(sql).append(" WHERE NETWORK = ?").toString();
        return sql;
    }


    /**
     * Deletes one metadata row by network name from the view name the Network reports, rather than
     * the fixed USER_SDO_NETWORK_METADATA name used by the insert and update builders.
     */
    private String deleteMetadataSchema(Network network)
    {
      // Delete from the network metadata view
      String sql = new StringBuffer().append("DELETE FROM ").append(network.getMetadataViewName())
                                     .append(" WHERE NETWORK = ? ").toString();
      return sql;
    }

  /*
   * Binds a network's metadata into prepared statements that insert or update its metadata row,
   * converts geometries and int arrays into Oracle SQL objects, looks up modified nodes, links and
   * paths by ID, and screens SQL errors and filter predicates. The two binding methods fill
   * placeholders strictly by position with a running counter. The statement they are paired with
   * must therefore list its columns in the same order, and include the four optional partition and
   * duration columns only when their names are in the supplied set. The lookup helpers only read the
   * maps the caller passes in.
   */

  /**
   * Fills a metadata insert from position 1 upward, binding a string, an int or a VARCHAR NULL for
   * each column; a null attribute becomes SQL NULL instead of being skipped. Worked count: name,
   * data type, geometry type, type, hierarchy levels and partition count take 1 to 6. The LRS,
   * node and link locations take 7 to 12. Directionality and the link and node cost columns take
   * 13 to 15. The path location takes 16 and 17, and the path link and partition tables take 18
   * and 19. The four optional columns bring the total to 23.
   */
  private void setAddMetadataPStmt(
    Connection connection,
    PreparedStatement statement,
    NetworkMetadata metadata,
    HashSet columnNames)
    throws java.sql.SQLException
  {
    // Each set call advances this by one, so a later column's index depends on how many earlier
    // calls actually ran.
    int position = 1;
    statement.setString(position++, (metadata.getName()));
 
    // DATA_TYPE
    if (metadata.isLogical())
    {
      statement.setString(position++, ("LOGICAL"));
      // A logical network has no geometry kind, so this slot is bound to NULL to keep every
      // following column at its expected position.
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      statement.setString(position++, ("SPATIAL"));
      // The flags are tested in the order SDO, LRS, topology and the first true one decides the
      // stored kind.
      if (metadata.isSDOGeometry())
      {
        statement.setString(position++, ("SDO_GEOMETRY"));
      }
      else if (metadata.isLRSGeometry())
      {
        statement.setString(position++, ("LRS_GEOMETRY"));
      }
      else if (metadata.isTopoGeometry())
      {
        statement.setString(position++, ("TOPO_GEOMETRY"));
      }
    }

    // HLEVEL
    statement.setString(position++, (metadata.getType()));
    // The hierarchy level count is bound as an int right after the type string.
    statement.setInt(position++, metadata.getNoOfHierarchyLevels());

    // NUM_PARTITIONS
    statement.setInt(position++, metadata.getNoOfPartitions());

    // LRS_GEOM_METADATA_LOCATION
    GeometryMetadata lrsGeomMetadata = metadata.getLRSGeomMetadata();
    // LRS table and column are written only when the network is LRS and has LRS metadata. An SDO
    // network that still carries an LRS metadata object binds two NULLs here.
    if (metadata.isLRSGeometry() && lrsGeomMetadata != null)
    {
      //TABLE_NAME
      if (lrsGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME 
      if (lrsGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }
    else
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_GEOM_METADATA_LOCATION
    GeometryMetadata nodeGeomMetadata = metadata.getNodeGeomMetadata();
    // A missing node geometry object yields two NULLs. A present one may still hold a null table
    // or column, and each of those is bound to NULL on its own.
    if (nodeGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (nodeGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (nodeGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (nodeGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (nodeGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }
 
    //LINK_GEOM_METADATA_LOCATION
    GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
    // Same two-slot pattern as the node location, so the link location always consumes exactly two
    // positions.
    if (linkGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (linkGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (linkGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (linkGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (linkGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //DIRECTIONALITY
    if (metadata.isUndirected())
    {
      // Any network not flagged undirected is stored as DIRECTED; no third value is ever written.
      statement.setString(position++, ("UNDIRECTED"));
    }
    else
    {
      statement.setString(position++, ("DIRECTED"));
    }

    //LINK_COST_COLUMN
    if (metadata.getLinkCostColumn() != null)
    {
       // A null cost column name is stored as SQL NULL, so the column is cleared rather than left
       // out of the statement.
       statement.setString(position++, (metadata.getLinkCostColumn()));
    }
    else
    {
       statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_COST_COLUMN
    if (metadata.getNodeCostColumn() != null)
    {
      statement.setString(position++, (metadata.getNodeCostColumn()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //PATH_GEOM_METADATA_LOCATION
    GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
    // Path geometry location follows the node and link pattern and always takes two positions.
    if (pathGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (pathGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (pathGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (pathGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (pathGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //PATH_LINK_TABLE
    if (metadata.getPathLinkTableName() != null)
    {
      statement.setString(position++, (metadata.getPathLinkTableName()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //PARTITION_TABLE_NAME
    if (metadata.getPartitionTableName() != null)
    {
       statement.setString(position++, (metadata.getPartitionTableName()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_PARTITION_COLUMN
    if (columnNames.contains("NODE_PARTITION_COLUMN"))
    {
       // The set is tested with the exact upper-case column name. When the name is absent, no
       // parameter is bound and the later optional columns shift down by one. Without
       // NODE_PARTITION_COLUMN, for example, LINK_PARTITION_COLUMN lands at 20 instead of 21.
       if (metadata.getNodePartitionColumn() != null)
       {
          statement.setString(position++, (metadata.getNodePartitionColumn()));
       }
       else
       {
          statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_PARTITION_COLUMN
    if (columnNames.contains("LINK_PARTITION_COLUMN"))
    {   
       if (metadata.getLinkPartitionColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkPartitionColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //NODE_DURATION_COLUMN
    if (columnNames.contains("NODE_DURATION_COLUMN"))
    {
       // The duration columns follow the same rule: they are bound only when named in the set, and
       // then as NULL if the metadata value is null.
       if (metadata.getNodeDurationColumn() != null)
       {
         statement.setString(position++,(metadata.getNodeDurationColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_DURATION_COLUMN
    if (columnNames.contains("LINK_DURATION_COLUMN"))
    {
       if (metadata.getLinkDurationColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkDurationColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

  } // setAddMetadataPStmt


  /**
   * Binds the same columns in the same order and under the same rules as setAddMetadataPStmt, then
   * appends one last parameter: the network name upper-cased. With all four optional columns the
   * name lands at position 24, and with none of them at 20.
   */
  private void setModifyMetadataPStmt(
    Connection connection,
    PreparedStatement statement,
    NetworkMetadata metadata,
    HashSet columnNames)
    throws java.sql.SQLException
  {

    int position = 1;
    statement.setString(position++, (metadata.getName()));
 
    // DATA_TYPE
    if (metadata.isLogical())
    {
      statement.setString(position++, ("LOGICAL"));
      // Same NULL placeholder as in the insert, keeping the update's column positions identical to
      // it.
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      statement.setString(position++, ("SPATIAL"));
      if (metadata.isSDOGeometry())
      {
        statement.setString(position++, ("SDO_GEOMETRY"));
      }
      else if (metadata.isLRSGeometry())
      {
        statement.setString(position++, ("LRS_GEOMETRY"));
      }
      else if (metadata.isTopoGeometry())
      {
        statement.setString(position++, ("TOPO_GEOMETRY"));
      }
    }

    // HLEVEL
    statement.setString(position++, (metadata.getType()));
    // The hierarchy level count follows the type string here too, since the update's placeholders
    // mirror the insert's up to the final name.
    statement.setInt(position++, metadata.getNoOfHierarchyLevels());

    // NUM_PARTITIONS
    statement.setInt(position++, metadata.getNoOfPartitions());
    
    // LRS_GEOM_METADATA_LOCATION
    GeometryMetadata lrsGeomMetadata = metadata.getLRSGeomMetadata();
    // LRS location is bound only for an LRS network with LRS metadata; every other case writes two
    // NULLs.
    if (metadata.isLRSGeometry() && lrsGeomMetadata != null)
    {
      //TABLE_NAME
      if (lrsGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME 
      if (lrsGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }
    else
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_GEOM_METADATA_LOCATION
    GeometryMetadata nodeGeomMetadata = metadata.getNodeGeomMetadata();
    if (nodeGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (nodeGeomMetadata.getTableName() != null)
      {
         statement.setString(position++, (nodeGeomMetadata.getTableName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      } 
      //COLUMN_NAME     
      if (nodeGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++,(nodeGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //LINK_GEOM_METADATA_LOCATION
    GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
    if (linkGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (linkGeomMetadata.getTableName() != null)
      {
         statement.setString(position++, (linkGeomMetadata.getTableName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (linkGeomMetadata.getColumnName() != null)
      {
         statement.setString(position++, (linkGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //DIRECTIONALITY
    if (metadata.isUndirected())
    {
      statement.setString(position++, ("UNDIRECTED"));
    }
    else
    {
      statement.setString(position++, ("DIRECTED"));
    }

    //LINK_COST_COLUMN
    if (metadata.getLinkCostColumn() != null)
    {
      statement.setString(position++, (metadata.getLinkCostColumn()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_COST_COLUMN
    if (metadata.getNodeCostColumn() != null)
    {
       statement.setString(position++, (metadata.getNodeCostColumn()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //PATH_GEOM_METADATA_LOCATION
    GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
    // Two positions are consumed whether or not path geometry metadata exists.
    if (pathGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (pathGeomMetadata.getTableName() != null)
      {
         statement.setString(position++, (pathGeomMetadata.getTableName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (pathGeomMetadata.getColumnName() != null)
      {
         statement.setString(position++, (pathGeomMetadata.getColumnName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      }
    }

    //PATH_LINK_TABLE
    if (metadata.getPathLinkTableName() != null)
    {
       statement.setString(position++, (metadata.getPathLinkTableName()));
    }
    else
    {
       statement.setNull(position++, Types.VARCHAR);
    }
 
    //PARTITION_TABLE_NAME
    if(metadata.getPartitionTableName() != null)
    {
       statement.setString(position++, (metadata.getPartitionTableName()));
    }
    else
    {
       statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_PARTITION_COLUMN
    if (columnNames.contains("NODE_PARTITION_COLUMN"))
    {
       // Optional columns depend on the caller's set exactly as in the insert, so both statements
       // must be built from the same column list.
       if (metadata.getNodePartitionColumn() != null)
       {
         statement.setString(position++, (metadata.getNodePartitionColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_PARTITION_COLUMN
    if (columnNames.contains("LINK_PARTITION_COLUMN"))
    {
       if (metadata.getLinkPartitionColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkPartitionColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //NODE_DURATION_COLUMN
    if (columnNames.contains("NODE_DURATION_COLUMN"))
    {
       if (metadata.getNodeDurationColumn() != null)
       {
         statement.setString(position++, (metadata.getNodeDurationColumn()));

       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_DURATION_COLUMN
    if (columnNames.contains("LINK_DURATION_COLUMN"))
    {
       // After this last optional column, the upper-cased network name is bound as the final
       // parameter.
       if (metadata.getLinkDurationColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkDurationColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }
 
    //NETWORK NAME
    statement.setString(position++, (metadata.getName().toUpperCase()));

  }  // setModifyMetadataPStmt
 

 /**
  * A private method that takes a JGeometry object, converts it into
  * MDSYS.SDO_GEOMETRY and returns as STRUCT object to store the
  * geometry in the database
  * @param geometry The spatial object
  * @return STRUCT The MDSYS.SDO_GEOMETRY 
  */
  private STRUCT geometryToSTRUCT(Connection connection, JGeometry geometry)
    throws java.sql.SQLException
  {
    // JGeometry.store builds the SDO_GEOMETRY object through the given connection, so that
    // connection must be open when this runs.
    return JGeometry.store(geometry, connection);
  } 



  private ARRAY numberArrayToARRAY(Connection connection, int[] numberArray)
    throws SQLException
  {
    // The descriptor is resolved by type name through the connection before the null check, so
    // this lookup happens even when the input array is null.
    ArrayDescriptor arrayDesc =
      ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", connection);
    ARRAY crossedNodes = null;

    // A null input returns null. A zero-length int array still produces an ARRAY, one with no
    // elements.
    if (numberArray != null)
    {
      crossedNodes = new ARRAY(arrayDesc, connection, numberArray);
    }
    return crossedNodes; 
  } 


  /**
   * The outer map's values are inner HashMaps keyed by Integer node ID. The search returns the
   * node from the first inner map that holds the ID. For example, with inner maps {1→a} and {5→b},
   * ID 5 returns b and ID 7 returns null. HashMap iteration order is unspecified, so if one ID
   * sits in two inner maps, either Node may be returned.
   */
  private Node findNetworkNode(HashMap modifiedNodes, int nodeId)
  {
    if (modifiedNodes == null) return null;

    Collection htv = modifiedNodes.values();
    
    if (htv == null) return null;
    
    Iterator iter = htv.iterator();
    
    while (iter.hasNext())
    {
      // Each value is cast to HashMap, so any other value type throws ClassCastException; null
      // inner maps are simply skipped.
      HashMap htn = (HashMap)iter.next();
      
      if (htn != null)
      {
        // If the ID is present but mapped to null, null is returned at once and the remaining
        // inner maps are not searched.
        if (htn.containsKey(new Integer(nodeId)))
        {
           return (Node)htn.get(new Integer(nodeId));
        }
      }
    }
    
    return null;
  }



  /**
   * Same two-level scan as findNetworkNode, but over inner maps keyed by Integer link ID and
   * holding Link objects.
   */
  private Link findNetwokLink(HashMap modifiedLinks, int linkId)
  {
    if (modifiedLinks == null) return null;

    Collection htv = modifiedLinks.values();

    if (htv == null) return null;
    
    Iterator iter = htv.iterator();
    
    while (iter.hasNext())
    {
      HashMap htl = (HashMap)iter.next();
      
      if (htl != null) 
      {
        if (htl.containsKey(new Integer(linkId)))
        {
           return (Link)htl.get(new Integer(linkId));
        }
      }
    }
    
    return null;
  }

 

 /**
  * Paths sit in one flat map keyed by Integer path ID, so a single get suffices. A null map and an
  * absent ID both give null.
  */
 private Path findNetwokPath(HashMap modifiedPaths, int pathId)
  {
    if (modifiedPaths == null) return null;
    else return (Path)(modifiedPaths.get(new Integer(pathId))); 
  }


  /**
   * Reports a lock failure only when the message text contains the ORA-00054 code; any other
   * message gives false.
   */
  private boolean isLockException(SQLException sqle)
  {
   
    boolean lockException = false;

    if (sqle instanceof SQLException)
    {
     
      if ((sqle.getMessage()).indexOf("ORA-00054") != -1)
        lockException = true;
    }
    return lockException;

  } 

  /**
   * Looks only at the first "(" and the first ")". "f(x)" gives 1 and 3, so true. ")(" gives 1 and
   * 0, so false. Text with no parentheses gives -1 and -1, so false. A null predicate is false.
   */
  private boolean isFunctionName(String sqlPredicate)
  {
    if (sqlPredicate != null)
    {
      int index1 = sqlPredicate.indexOf("(");
      int index2 = sqlPredicate.indexOf(")");

      // The explicit -1 checks matter: without them "a)" would give -1 < 1 and count as a call.
      if ((index1 < index2) && (index1 != -1) && (index2 != -1))
        return true;
      else 
        return false;
    }
    else
      return false;
  } 


  /**
   * Accepts a null predicate, meaning no link filter. A non-null one must contain "l." or "L."
   * somewhere. "l.cost > 5" passes, "cost > 5" fails, and an empty string fails because it is not
   * null.
   */
  private boolean checkSQLLinkFilter(String inputString)
  {

    // Allow blank SQL link predicate          
    if (inputString == null)
    {
      return true;
    }
    else
    {
      // Matching is a plain substring search anywhere in the text, so any word ending in l or L
      // followed by a dot also satisfies it.
      if ((inputString.indexOf("l.") == -1) && (inputString.indexOf("L.") == -1))
      {
         return false;
      } 
      else return true;
    }
  } 

  /**
   * Mirrors checkSQLLinkFilter with the "n." and "N." prefixes. A null node predicate passes, and
   * "n.id = 3" passes while "id = 3" fails.
   */
  private boolean checkSQLNodeFilter(String inputString)
  { 
    // Allow blank SQL node predicate
    if (inputString == null)
    { 
      return true;
    } 
    else 
    {
      if ((inputString.indexOf("n.") == -1) && (inputString.indexOf("N.") == -1))
      {
          return false;
      } 
      else return true;
    } 
  } 

}
/** end NetworkAdapterSDO */
