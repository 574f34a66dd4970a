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
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * The shorter readNetwork overloads all fill in defaults (no MBR, not for update, no user-data
 * reader) and forward to one of the few full loaders below.
 */
class NetworkAdapterSDO implements NetworkAdapter {

  /**
   * Descriptive name and version strings, set only in the constructor and not read by any method
   * in this class.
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
   * readNodeMap and readLinkMap, and pathFilterSpec goes to readPathMap untrimmed. Returns null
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
}
/** end NetworkAdapterSDO */
