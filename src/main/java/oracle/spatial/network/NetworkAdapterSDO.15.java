/*
 * Saves a network's pending changes, held in its NetworkCache, to the database, and reads or
 * writes network metadata rows. writeNetwork checks the network and its schema, creates tables for
 * a network that is not yet persistent, and turns autocommit off. It then runs one of four paths:
 * batch add, batch delete, batch modify, or a sequential walk over the cache items. In each path
 * the SQL text comes from a *Schema builder and the values from a matching set*PStmt call, and
 * both use the same column info sets. The whole run is committed once at the end or rolled back on
 * an exception, after which the cache is cleared and the network is marked persistent.
 */
package oracle.spatial.network;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import oracle.jdbc.driver.OraclePreparedStatement;

// Writes networks, their metadata, nodes, links and paths to the database.
class NetworkAdapterSDO implements NetworkAdapter
{
  /**
   * Column info sets are read from the database before the cache is examined. Writes go through
   * Oracle update batching, each statement is closed and nulled once it has been flushed, and the
   * shared pStmt and pStmtLink variables are reused for every step.
   */
  public void writeNetwork(Connection connection, Network network, UserDataIO userData) throws SQLException,
      NetworkDataException
  {

    // A read-only network is refused before any table is created or any statement is prepared.
    if (network.isReadOnly())
      throw new NetworkDataException("Network: " + network.getName() + " is read-only ...");

    // With Oracle update batching, executeUpdate queues rows and the driver sends them each time
    // 20 are queued; sendBatch sends the rest. For example, 45 nodes give two automatic sends of
    // 20, and the final sendBatch sends the last 5.
    int batchUpdateCount = 20;
    if (network == null)
    {
      throw new NetworkDataException("Network is null...");
    }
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
    // is a message and is thrown as the exception text.
    String tblVal = NetworkManager.validateNetworkSchema(connection, network.getName());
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

        // This pass runs only in the sequential branch. For each node, then each link, collected
        // during deletion, it runs the setNodeParentNull or setLinkParentNull statement with that
        // ID, batched 20 at a time.
        if (isHierarchical)
        {
          int batchUpCount = 20;
          if (parentNodesVector.size() > 0)
          {
            pStmt = connection.prepareStatement(setNodeParentNull(network));
            ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpCount);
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
            ((OraclePreparedStatement) pStmt).setExecuteBatch(batchUpCount);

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

      } // end else
      // User data is written inside the same transaction, so an exception there also rolls back
      // the network writes.
      if (userData != null) userData.writeUserData(connection, network);
    }
    catch (Exception exception)
    {
      connection.rollback();

      if (exception instanceof SQLException)
      {
        throw (SQLException) exception;
      }
      else if (exception instanceof NetworkDataException)
      {
        throw (NetworkDataException) exception;
      }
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

}
