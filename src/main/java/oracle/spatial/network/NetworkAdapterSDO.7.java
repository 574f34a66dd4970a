/*
 * Loads a network's links from database tables into memory and groups them by hierarchy level.
 * readLinkMap first checks that the link and node tables have their ID columns. It then runs one
 * link query built from the metadata and the filters, and turns each row into a LinkImpl whose two
 * end nodes must already be in the supplied node map. After that main pass, separate queries may
 * run to fill in geometries for LRS or topology networks, and costs when the cost is named as a
 * function. These later queries attach values to links already loaded, matched by link ID.
 * Database lock errors are rethrown as NetworkDataException.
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
 * This implements the methods in the NetworkAdapter interface using the
 * Oracle spatial datatype. 
 */
class NetworkAdapterSDO implements NetworkAdapter {         
  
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
            if (columnSet.contains("PARTITION_ID")) partitionIDColumnFound=true; 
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
                String linkGeomSQLStr = getSQLLinkGeomFilterString(metadata, linkFilter, nodeFilter);                    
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
                String linkCostSQLStr = getSQLLinkCostFilterString(metadata, linkFilter, nodeFilter);  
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

}
