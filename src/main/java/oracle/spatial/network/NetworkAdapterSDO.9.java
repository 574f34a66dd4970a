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

/**
 * Implements NetworkAdapter. Its only member here is the private link reader, which keeps no state
 * between calls.
 */
class NetworkAdapterSDO implements NetworkAdapter
{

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
      
      if (attrNames.contains("PARTITION_ID"))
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
          double anInt = rset1.getDouble(2);
          Link glink = getLinkFromMap(linkMap, link_id.intValue());
          if (glink != null)
          {
            // This replaces the default cost of 1 that the link received in the first pass.
            glink.setCost(anInt);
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

}
