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
 * NetworkAdapter implementation that reads network data through plain JDBC statements and converts
 * geometry columns with JGeometry.
 */
class NetworkAdapterSDO implements NetworkAdapter {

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
            String linkDurColName = null;

            String nodeGeomColName = metadata.getNodeGeomMetadata().getColumnName();
            String linkTabName = metadata.getLinkGeomMetadata().getTableName();

            nodeCostColName = metadata.getNodeCostColumn();
            linkDurColName = metadata.getLinkDurationColumn();
            isFunctionName(linkDurColName);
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
            // for partition 3. Nodes that no link touches are left out.
            boolean partCol = NetworkUtility.columnExists(connection, nodeTabName, partitionCol);
            if (partCol) {
                
                query = " SELECT * FROM " + nodeTabName + " where node_id in ( "
                        + " (select distinct l.start_node_id from " + linkTabName + " l, " + nodeTabName + " n "
                        + " where (l.start_node_id = n.node_id and " + partstring + partitionID + ") "
                        + " or (l.end_node_id = n.node_id and " + partstring + partitionID + ") ) "
                        + " union "
                        + " (select distinct l.end_node_id from " + linkTabName + " l, " + nodeTabName + " n "
                        + " where (l.start_node_id = n.node_id and " + partstring + partitionID + ") "
                        + " or (l.end_node_id = n.node_id and " + partstring + partitionID + "))) ";
            }

            // NOWAIT makes the database raise an error at once if another session holds the rows;
            // isLockException below turns that error into a NetworkDataException.
            if (forUpdate) {
                query += " FOR UPDATE NOWAIT ";
            }

            try {
                stmt = connection.createStatement();
                stmtAux = connection.createStatement();
                stmt.setFetchSize(100);
                rs = stmt.executeQuery(query);

                // The map exists only after the query succeeds. Each early return below therefore
                // hands back an empty map, and the finally block still closes the statements.
                nodeMap = (HashMap) new HashMap();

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
                boolean linkDurExist = false;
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
                if (colList.contains(linkDurColName)) {
                    linkDurExist = true;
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
                            geomObj = (Object) rs.getObject(nodeGeomColName.toUpperCase());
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

                    if (linkDurColName != null && linkDurExist) {
                        durationValue = rs.getDouble(linkDurColName.toUpperCase());
                    }

                    // These defaults reach the node only through the LRS setters further down, so
                    // non-LRS nodes never receive the -1 geometry ID.
                    int _geomID = -1;
                    double measure = 0.0;
                    if (metadata.isLRSGeometry()) {
                        _geomID = rs.getInt("GEOM_ID");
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
                    int partitionID_ = 0;
                    if (nodeParExist) {
                        partitionID_ = rs.getInt(partitionCol);
                    }
                    // The two null arguments are left unset in this method, and the hierarchy
                    // level, partition, type, parent and duration are applied through setters
                    // afterwards.
                    Node node = new NodeImpl(nodeId, nodeName, is_active,
                            costValue, null, null, geom);
                    node.setHierarchyLevel(level);

                    if (nodeParExist) {
                        node.setPartitionID(partitionID_);
                    }
                    if (nodeTypeExist) {
                        node.setType(nodeType);
                    }

                    ((NodeImpl) node).setHierarchyInfo(parentNodeId, null);

                    node.setDuration(durationValue);

                    if (metadata.isLRSGeometry()) {
                        node.setGeomID(_geomID);
                        node.setMeasure(measure);
                    }
                    // Nodes are grouped by level; for example, node 5 at level 2 is stored as
                    // nodeMap{2 -> {5 -> node}}. A repeated node ID within one level replaces the
                    // earlier node.
                    HashMap levelMap = (HashMap) nodeMap.get(new Integer(level));
                    if (levelMap == null) {
                        levelMap = (HashMap) new HashMap();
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

                    stmt = connection.createStatement();
                    stmt.setFetchSize(100);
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
                                partstring + partitionID + "))) ";
                    }

                    if (forUpdate) {
                        query += " FOR UPDATE NOWAIT ";
                    }


                    rs = stmt.executeQuery(query);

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
                                partstring + partitionID + "))) ";
                    }
                    if (forUpdate) {
                        query += " FOR UPDATE NOWAIT ";
                    }
                    stmt = connection.createStatement();
                    rs = null;
                    stmt.setFetchSize(100);
                    rs = stmt.executeQuery(query);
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

}
