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
package oracle.spatial.network;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

// Network adapter for the SDO network data model.
// ---------------------------------------------------------------------------
class NetworkAdapterSDO implements NetworkAdapter 
{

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

  // A null name falls back to PARTITION_ID, and the same name is then tested against both the node
  // table and the link result set.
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

    if (costColumn != null && !linkColumns.contains(costColumn))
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
    boolean isValidColumn = false;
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
      isValidColumn = true;
    if (linkColumns.contains(partitionColumnName))
      hasPartitionColumn = true;
    if (linkColumns.contains(costColumn))
      hasCostColumn = true;
    if (linkColumns.contains("LINK_TYPE"))
      hasLinkTypes = true;
    // BIDIRECTED is looked at only for networks not marked undirected.
    if (!md.isUndirected() && linkColumns.contains("BIDIRECTED"))
      isBidirectedColumn = true;
    if (linkColumns.contains("DURATION"))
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
      String isValid = "Y";

      if (isValidColumn)
        isValid = rset.getString("ACTIVE");

      if (isValid != null)
        isValid = isValid.toUpperCase();

      boolean active = true;
      if (isValid != null && isValid.equalsIgnoreCase("N"))
        active = false;

      // The cost is reset for each row to 1.0 when no cost column is read; when the column is
      // read, a SQL NULL comes back from getDouble as 0.
      linkCost = 1.0;


      if (costColumn != null && hasCostColumn)
         linkCost = rset.getDouble(costColumn.toUpperCase());

      double linkDuration = 0.0;

      // The value always comes from the column DURATION; linkDurationColumn only has to be
      // non-null for it to be read.
      if (linkDurationColumn != null && hasDurationColumn)
        linkDuration = rset.getDouble("DURATION");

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

      ((Link)link).setType(linkType);
      ((LinkImpl)link).setHierarchyInfo(parentLinkId, null);

      // setBidirected is only ever called with true, so a link that is not bidirected keeps
      // whatever LinkImpl sets by default.
      if (bidirected == true)
        ((LinkImpl)link).setBidirected(bidirected);

      if (md.isLRSGeometry())
      {
        ((Link)link).setGeomID(geomId);
        ((Link)link).setMeasure(startM, endM);
      }

      ((Link)link).setDuration(linkDuration);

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


}
