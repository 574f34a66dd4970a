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
 * Holds no fields, so each call to readLinkMap depends only on its arguments and the database
 * state.
 */
class NetworkAdapterSDO implements NetworkAdapter
{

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
            if ( columns.contains("PARTITION_ID") ) {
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


}
