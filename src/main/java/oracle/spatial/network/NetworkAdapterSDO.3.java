/*
 * Loads the nodes of a network from its node table into an in-memory map, and looks up network ids
 * and names in ALL_SDO_NETWORK_METADATA. readNodeMap runs up to three queries in a fixed order.
 * The first is a SELECT * that creates every Node. The second, run only for LRS or topology
 * networks, sets node geometries from sdo_net.get_node_geometry. The third, run only when the cost
 * column is a function, sets node costs. The later two passes only patch nodes that the first pass
 * put in the map, so the first pass must complete before them. All three queries share the same
 * optional MBR window filter and the optional FOR UPDATE NOWAIT suffix.
 */
package oracle.spatial.network;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

class NetworkAdapterSDO implements NetworkAdapter {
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
    String linkDurationColumn   = meta.getLinkDurationColumn();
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
      boolean hasPartitionID = ht.contains("PARTITION_ID");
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
          Object nodeTypeObj = rset.getObject("NODE_TYPE");
          nodeType = (String) nodeTypeObj;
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

        // Nodes without a PARTITION_ID column fall into partition 0.
        int nodePartitionID = 0;
        if (hasPartitionID)
          nodePartitionID = rset.getInt("PARTITION_ID");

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
}
