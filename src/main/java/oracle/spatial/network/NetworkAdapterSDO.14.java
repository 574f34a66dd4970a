/*
 * Loads the network paths for one partition from the database into Path objects and ties each path
 * to links and nodes that are already loaded. The public writeNetwork overload only delegates,
 * passing null as its third argument. readPathMapByLinkPartition works in two phases. It first
 * reads every path-link row and groups Link objects per path id, and it marks any path whose link
 * is missing. It then reads the path rows, resolves the end nodes, and builds PathImpl objects
 * keyed by path id. Node and link maps are two-level: each outer value is a HashMap from id to
 * object, and the lookup helpers scan those inner maps.
 */
package oracle.spatial.network;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Implementation of NetworkAdapter.
 
 * @see        oracle.spatial.network.NetworkAdapter
 */
class NetworkAdapterSDO implements NetworkAdapter {	 

    /**
     * Delegates to the three-argument overload with null for the extra argument.
     */
    public void writeNetwork(Connection conn,
                           Network network) throws SQLException,NetworkDataException {
        writeNetwork(conn, network, null);
    }

    //Using Links
    private HashMap readPathMapByLinkPartition(Connection conn,
                                      NetworkMetadata nmd,
                                      HashMap nodeMap,
                                      HashMap linkMap,
                                      String partitionName,
                                      int partitionID,
                                      boolean block)
                                          throws SQLException,NetworkDataException{
      // Stays null when the network has no path geometry metadata or table, or PATH_ID is absent;
      // a map is created only once the query runs.
      HashMap<Integer,Path> pathMap = null;
      if(nmd.getPathGeomMetadata()==null){ 
          return pathMap;
      }

      String pathGeomTable = nmd.getPathGeomMetadata().getTableName();
      String pathGeomColumn = nmd.getPathGeomMetadata().getColumnName();
      String pathLinkTable = nmd.getPathLinkTableName();
      String nodeTable      = nmd.getNodeGeomMetadata().getTableName();
      if(pathGeomTable==null) return pathMap;
      boolean spatial = nmd.isSpatial();

      // check if mandatory columns exist
      if(!NetworkUtility.columnExists(conn,pathGeomTable, "PATH_ID"))
      {System.out.println("Path Column: PATH_ID missing!"); return null;}

      String pathSql = "SELECT * FROM "+pathGeomTable;

      if(partitionName==null){
          // The chosen name is used both for the column check on the node table and in the join
          // predicate below.
          partitionName="PARTITION_ID";
      }
      // With a null partitionName and partitionID 3, this yields "n.PARTITION_ID = " and then
      // "n.PARTITION_ID = 3" in the query.
      String partitionStr ="n." + partitionName+" = ";
      // Restrict paths to the partition when the node table has the partition column
      if(NetworkUtility.columnExists(conn,nodeTable, partitionName))
      {
          // A path qualifies when either its start or end node is in the partition. A path with
          // both ends inside matches two node rows, but pathMap.put keyed by id keeps one entry.
          // Without the column, all paths are read.
          pathSql = pathSql + "  p, " +
                    nodeTable +" n " +
                    " WHERE "+
                    " (p.start_node_id = n.node_id and "+ partitionStr +
                    partitionID + ") OR " +
                    " (p.end_node_id = n.node_id and "+partitionStr +
                    partitionID + ")";
      }
      // NOWAIT makes the query fail at once on rows locked by another session; the catch block
      // turns that into NetworkDataException.
      if(block) pathSql += " FOR UPDATE NOWAIT";
      Statement pathInfoStmt = null;
      Statement pathLinkStmt = null;
      ResultSet pathRows = null;
      ResultSet pathLinkRows = null;
      try{
          pathInfoStmt = conn.createStatement(); // Get Paths
          pathLinkStmt = conn.createStatement(); // Get all Path-Links
          pathInfoStmt.setFetchSize(100);
          /*
           Sequence of events
           1. Read all path-links, populate in Hashtable with partitioned Link List
           2. Read Partitioned Path, get path attributes && tie with the link list
           */

          pathRows = pathInfoStmt.executeQuery(pathSql);



          pathMap = new HashMap<Integer, Path>();
          HashSet hs = null;
          // Required columns are checked against the result set itself, so a missing one ends with
          // an empty map rather than an exception.
          hs = NetworkUtility.getColumnNames(pathRows);

          if (!hs.contains("PATH_ID")) {
              System.out.println("Path Column: PATH_ID missing!");
              return pathMap;
          }
          if (!hs.contains("START_NODE_ID")) {
              System.out.println("Path Column: START_NODE_ID missing!");
              return pathMap;
          }
          if (!hs.contains("END_NODE_ID")) {
              System.out.println("Path Column: END_NODE_ID missing!");
              return pathMap;
          }
          if (!hs.contains("COST")) {
              System.out.println("Path Column: COST missing!");
              return pathMap;
          }
          // A geometry column is required only for spatial networks.
          if (spatial) {
              if (pathGeomColumn == null ||
                  !hs.contains(pathGeomColumn)) {
                System.out.println("Path Geometry Column: " + pathGeomColumn +
                                     " missing!");
                return pathMap;
              }
          }
          boolean nameExists = false;
          boolean typeExists = false;
          if(hs.contains("PATH_NAME")){ nameExists = true;}
          if(hs.contains("PATH_TYPE")){ typeExists = true;}
           
          /*************************
            Read all Path-Links
           *************************/
          int pathID = 0;
          int linkID = 0;
          Hashtable<Integer, Vector<Link>> pathLinks =
              new Hashtable<Integer, Vector<Link>>();
          Link link = null;
          Vector<Link> llist = null;
          // Paths that reference a link missing from the link map
          HashSet<Integer> ignorePathList = null;
          // Ordering by SEQ_NO keeps each path's links in sequence. Without it, only PATH_ID
          // ordering is requested, and link order within a path is left to the database.
          if(NetworkUtility.columnExists(conn,pathLinkTable, "SEQ_NO")){
              String sqlstr = "select * from "+
                          pathLinkTable+" order by PATH_ID, SEQ_NO ";
              if(block) sqlstr += " FOR UPDATE NOWAIT";
              pathLinkRows = pathLinkStmt.executeQuery(sqlstr); 
          }else{
              String sqlstr = "select * from "+
                          pathLinkTable+" order by PATH_ID ";
              if(block) sqlstr += " FOR UPDATE NOWAIT";
             pathLinkRows = pathLinkStmt.executeQuery(sqlstr);
          }

          // Once a path references a link absent from linkMap, its partial list is removed and its
          // later rows are skipped. For example, rows (7,L1), (7,L2 missing), (7,L3) leave path 7
          // out of pathLinks, and the path phase skips it too.
          while(pathLinkRows!=null && pathLinkRows.next()){
              linkID = pathLinkRows.getInt("LINK_ID");
              pathID = pathLinkRows.getInt("PATH_ID");
              Integer pID = new Integer(pathID);
              if(ignorePathList!=null && ignorePathList.contains(pID)){
                  continue;
              }
              llist = pathLinks.get(pID);
              // A new Vector is stored only after its first link resolves, so a path whose first
              // link is missing never gets an entry.
              if (llist == null) {
                  llist = new Vector<Link>();
              }
              link = getLinkFromMap(linkMap, linkID);
              if (link != null){
                  llist.add(link);
                  pathLinks.put(pID,llist);
              }
              else{
                  //A required Link is missing, so ignore this Path 
                  if(ignorePathList==null) ignorePathList= new HashSet<Integer>();
                  ignorePathList.add(pID);
                  if(pathLinks!=null) pathLinks.remove(pID); 
              }
          }
          if(pathLinkRows!=null){ 
              pathLinkRows.close();
              pathLinkRows = null;
          }


         /********************
          Read Path 
         ********************/
          while(pathRows.next()){
            pathID   = pathRows.getInt("PATH_ID");
            if(ignorePathList!=null 
                &&  ignorePathList.contains(new Integer(pathID))){
                continue;
            }
            String pathName = null;
            if(nameExists) pathName = pathRows.getString("PATH_NAME");
            String pathType = null;
            if(typeExists) pathType = (String)pathRows.getObject("PATH_TYPE");
            
            int startNodeID = pathRows.getInt("START_NODE_ID");
            int endNodeID   = pathRows.getInt("END_NODE_ID");
            
            boolean simple = true;
            String psimple = (String)pathRows.getObject("SIMPLE");

            // Any non-null SIMPLE value other than Y (any case) marks the path non-simple; null
            // leaves it simple.
            if(psimple!=null && !psimple.equalsIgnoreCase("Y")){
              simple = false;
            }

              Path path = null;
              Node startNode = getNodeFromMap(nodeMap,startNodeID);
              Node endNode = getNodeFromMap(nodeMap,endNodeID);
              // Paths whose start or end node is not in nodeMap are skipped without any message.
              if(startNode==null || endNode==null){
                  continue;
              }
              JGeometry geom = null;
              STRUCT geomBytes = null;
              if (spatial) {
                  // Geometry is read only when the network stores SDO geometries, using the
                  // upper-cased column name.
                  if (nmd.isSDOGeometry() ) {
                      if (pathGeomColumn != null)
                          geomBytes = (STRUCT)pathRows.getObject(pathGeomColumn.toUpperCase());
                  }
                  if(geomBytes!=null){
                      geom = JGeometry.load(geomBytes);
                  }
              }
              pathRows.getDouble("COST");
              path = new PathImpl(pathID,startNode,endNode,simple);
              // lklist is null for a path with no path-link rows, and that null is passed to
              // setPathLinks as is.
              Vector<Link> lklist =
                  pathLinks.get(new Integer(pathID));
              ((PathImpl)path).setPathLinks(lklist); 
              if(typeExists) path.setType(pathType);
              if(nameExists && pathName!=null) path.setName(pathName);
              if(geom!=null) path.setGeometry(geom);            
              // A repeated path id from the join overwrites the earlier entry with an equal path.
              pathMap.put(new Integer(pathID),path);
          }

      } catch(SQLException e){
         // Lock failures from NOWAIT become NetworkDataException; any other SQLException is
         // rethrown unchanged.
         if(isLockException(e)) {
           throw new NetworkDataException("Path (Path-Link) Table Locked...");
         }
         else throw e;
      } finally{
          // Close errors are swallowed so they do not replace the result or an exception already
          // in flight.
          try{    
           if(pathRows!=null){ 
              pathRows.close();pathRows = null;
          }  if(pathInfoStmt!=null){ pathInfoStmt.close();pathInfoStmt = null;
          }  if(pathLinkRows!=null){ pathLinkRows.close();pathLinkRows = null;  }
           if(pathLinkStmt!=null){
              pathLinkStmt.close(); pathLinkStmt = null;
          }  } catch(SQLException e){}
     }
     return pathMap;
  }

  /**
   * Scans the inner maps in the outer map's iteration order and returns the first node with the
   * id. It returns null when the id is absent or nodes is null. Cost grows with the number of
   * outer entries.
   */
  private Node  getNodeFromMap(HashMap nodes, int nodeid) {
      Node n = null;
      if(nodes==null) return n;
      Set keys = nodes.keySet();
      Iterator iter = keys.iterator();
      Integer value = new Integer(nodeid);
      Integer key = null;
      while(iter.hasNext()){
          key = (Integer) iter.next();
          HashMap val = (HashMap)nodes.get(key);
          if(val!=null && val.containsKey(value)){
              n = (Node)val.get(value);
              break;
          }
      }
      return n;
  }

    /**
     * Mirrors getNodeFromMap for links: first match across the inner maps, else null. Each
     * path-link row triggers one such scan.
     */
    private Link getLinkFromMap(HashMap links, int linkid) {
        Link n = null;
        if (links == null) return n;
        Set keys = links.keySet();
        Iterator iter = keys.iterator();
        Integer value = new Integer(linkid);
        Integer key = null;
        while (iter.hasNext()) {
            key = (Integer)iter.next();
            HashMap val = (HashMap)links.get(key);
            if (val != null && val.containsKey(value)) {
                n = (Link)val.get(value);
                break;
            }
        }
        return n;
    }
}
