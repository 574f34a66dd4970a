/*
 * Loads a network's nodes from the node table into a two-level map, keyed first by hierarchy level
 * and then by node id. The first query builds one Node per row from a fixed set of column names,
 * plus optional columns that exist in the result set. For LRS or topology networks, a second query
 * asks sdo_net.get_node_geometry for each node's geometry and attaches it to nodes already in the
 * map. When the node cost name is not a direct column, a third query evaluates it and overwrites
 * each node's cost. Later passes only update nodes that the first pass created, so the passes must
 * run in this order.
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
 * Network adapter whose node loading builds NodeImpl objects from SQL results on the tables named
 * by NetworkMetadata.
 */
class NetworkAdapterSDO implements NetworkAdapter 
{

   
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

        String linkTimeCol = aMetadata.getLinkDurationColumn();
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

            if (colSet.contains("PARTITION_ID"))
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

              // Reset per row so a missing PARTITION_ID column means partition 0.
              partitionID = 0;
              if (has_partitionID)
                  partitionID =  rs1.getInt("PARTITION_ID");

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



}
