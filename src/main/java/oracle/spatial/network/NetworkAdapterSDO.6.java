/*
 * Loads the nodes touched by one link partition into memory, grouped first by hierarchy level and
 * then by node id. A first query reads node rows whose ids appear as start or end nodes of that
 * partition's links. It checks the columns the network metadata requires and builds one NodeImpl
 * per row. Two optional passes then update the same map: one sets geometries from
 * sdo_net.get_node_geometry for LRS or topology networks, and one sets node costs when the cost
 * column is a function. Each query can append FOR UPDATE NOWAIT, and a lock failure is raised as
 * NetworkDataException.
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
 * Holds no fields; the reader works only on its arguments and the caller's open connection, which
 * it never closes.
 */
class NetworkAdapterSDO implements NetworkAdapter {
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
      String linkCostCol = metadata.getLinkDurationColumn();
      isFunctionName(linkCostCol);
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

      // A null column name falls back to PARTITION_ID for every query, the checks below and the
      // per-row read.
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

        if (columnSet.contains(partitionCol))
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
          // The duration is read from the node row under the column the metadata names as the link
          // duration column, and it defaults to 0.0 when that column is absent.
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
        	  nodePartitionID=rs.getInt(partitionCol);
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


        // Unlike the first query, this one is narrowed only when the node table has the partition
        // column; otherwise it fetches every node's geometry.
        if(NetworkUtility.columnExists(conn, nodeTable, partitionCol)) {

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

        	  	// The same partition filter as the geometry pass: it is applied only when the node
        	  	// table has the partition column.
        	  	if(NetworkUtility.columnExists(conn, nodeTable, partitionCol)) {
        	  		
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
}
