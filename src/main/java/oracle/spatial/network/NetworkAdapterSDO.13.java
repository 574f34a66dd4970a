package oracle.spatial.network;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

class NetworkAdapterSDO implements NetworkAdapter
{

  /*======================================================================
   * Private Method(s)
   *======================================================================*/
  private HashMap readPathMap(Connection conn,
                              NetworkMetadata metadata,
                              HashMap nodeMap,
                              HashMap linkMap,
                              boolean forUpdate,
                              String whereClause)
  throws SQLException, NetworkDataException
  {
      HashMap pathMap = null;

      // get path geom metadata
      if(metadata.getPathGeomMetadata() == null)
        return pathMap;

      String pathTableName     = metadata.getPathGeomMetadata().getTableName();
      String pathGeomColumnName = metadata.getPathGeomMetadata().getColumnName();
      String pathLinkName     = metadata.getPathLinkTableName();

      if(pathTableName == null)
        return pathMap;

      if(!NetworkUtility.columnExists(conn, pathTableName, "PATH_ID"))
      {
        System.out.println("Path Column: PATH_ID missing!");
        return null;
      }

      String quePath = "SELECT * FROM " + pathTableName ;

      // optional filter on the path table
      if(whereClause != null)
      {
        quePath = quePath + " WHERE " + whereClause;
      }

      if(forUpdate)
      {
        quePath = quePath + " FOR UPDATE NOWAIT";
      }

      Statement statementPath = null;
      Statement statementPathLink = null;

      ResultSet resultPath = null;
      ResultSet resultPathLink = null;

      try
      {
        statementPath = conn.createStatement();
        statementPathLink = conn.createStatement();
		statementPath.setFetchSize(100);

        resultPath = statementPath.executeQuery(quePath);
        pathMap = new HashMap();

        // check the PATH table
        HashSet pathColNames = NetworkUtility.getColumnNames(resultPath);
        if(!pathColNames.contains("PATH_ID"))
        {
          System.out.println("Path Column: PATH_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("START_NODE_ID"))
        {
          System.out.println("Path Column: START_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("END_NODE_ID"))
        {
          System.out.println("Path Column: END_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("COST"))
        {
          System.out.println("Path Column: COST missing!");
          return pathMap;
        }
        if(metadata.isSpatial() && (pathGeomColumnName == null || !pathColNames.contains(pathGeomColumnName)))
        {
          System.out.println("Path Geometry Column: " + pathGeomColumnName + " missing!");
          return pathMap;
        }

        boolean namePresent = false;
        boolean typePresent = false;
        if(pathColNames.contains("PATH_NAME"))
          namePresent = true;

        if(pathColNames.contains("PATH_TYPE"))
          typePresent = true;

        // read path-links
        // Build a Hashtable, path_id -> vector of links
        Hashtable pathLinkHashtable = new Hashtable();
        String queryPathLink = "";

        String pathLinkTable = pathLinkName;
          if (NetworkUtility.columnExists(conn, pathLinkTable, "SEQ_NO"))
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID, SEQ_NO ";
          }
          else
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID ";
          }
          if(forUpdate)
          {
            queryPathLink = queryPathLink + " FOR UPDATE NOWAIT";
          }

          resultPathLink = statementPathLink.executeQuery(queryPathLink);

        // paths that reference a link missing from the link map are skipped
        Set pathIdSet = new HashSet();

        while(resultPathLink.next())
        {
          int linkId = resultPathLink.getInt("LINK_ID");
          int pathId = resultPathLink.getInt("PATH_ID");
          Integer pathIdKey = new Integer(pathId);

          if(pathIdSet.contains(pathIdKey))
            continue;

          Vector vPathLink = (Vector)pathLinkHashtable.get(pathIdKey);
          if(vPathLink == null)
          {
            vPathLink = new Vector();
          }

          Link link = this.getLinkFromMap(linkMap, linkId);
          if(link != null)
          {
            vPathLink.add(link);
            pathLinkHashtable.put(pathIdKey, vPathLink);
          }
          else
          {
                      pathIdSet.add(pathIdKey);
                          pathLinkHashtable.remove(pathIdKey);
          }
        }

        if(resultPathLink != null)
        {
          resultPathLink.close();
          resultPathLink = null;
        }

        while (resultPath.next())
        {
          int pathId = resultPath.getInt("PATH_ID");

          if (pathIdSet.contains(new Integer(pathId)))
            continue;

          String pathName = null;
          if(namePresent == true)
              pathName = resultPath.getString("PATH_NAME");

          String pathType = null;
          if(typePresent == true)
              pathType = (String) resultPath.getObject("PATH_TYPE");

          int startNodeId   = resultPath.getInt("START_NODE_ID");
          int endNodeId     = resultPath.getInt("END_NODE_ID");

          // read simple flag field
          String sFlag = (String) resultPath.getObject("SIMPLE");
          boolean isSimple = true;
          if ((sFlag != null) && ( ! sFlag.equalsIgnoreCase("Y")))
          {
            isSimple = false;
          }
          Node startNode = this.getNodeFromMap(nodeMap, startNodeId);
          Node   endNode = this.getNodeFromMap(nodeMap, endNodeId);
          if (startNode == null || endNode == null)
            continue;

          JGeometry geom = null;
          Object structObj = null;
          if (metadata.isSpatial())
          {
            if(metadata.isSDOGeometry() && pathGeomColumnName != null)
            {
                structObj = resultPath.getObject(pathGeomColumnName.toUpperCase());
            }
            if (structObj != null)
            {
              geom = JGeometry.load((STRUCT)structObj);
            }
          }

          double cost = resultPath.getDouble("COST");
          PathImpl path = new PathImpl(pathId,
                                       startNode,
                                       endNode,
                                       isSimple);

          Vector vPathLink = (Vector)pathLinkHashtable.get(new Integer(pathId));
          path.setPathLinks(vPathLink);

          // Set optional attributes
          if(typePresent == true)
          {
            path.setType(pathType);
          }
          if(namePresent == true && pathName != null)
          {
            path.setName(pathName);
          }
          if(geom != null)
          {
            path.setGeometry(geom);
          }

          pathMap.put(new Integer(pathId), path);
        }
      }
      catch(SQLException e)
      {
        if(isLockException(e))
          throw new NetworkDataException("Path (Path-Link) Table Locked...");
        else
          throw e;

      }
      finally
      {
        try
        {
          if( resultPath != null )
          {
            resultPath.close();
            resultPath = null;
          }
          if( statementPath != null )
          {
            statementPath.close();
            statementPath = null;
          }
          if( resultPathLink != null )
          {
            resultPathLink.close();
            resultPathLink = null;
          }
          if( statementPathLink != null )
          {
            statementPathLink.close();
            statementPathLink = null;
          }
        }
        catch(SQLException e)
        {
          //do nothing
        }
      }
      return pathMap;
  }

  private HashMap readPathMap(Connection conn,
                              NetworkMetadata metadata,
                              HashMap nodeMap,
                              HashMap linkMap,
                              boolean forUpdate)
  throws SQLException, NetworkDataException
  {
      HashMap pathMap = null;

      // get path geom metadata
      if(metadata.getPathGeomMetadata() == null)
        return pathMap;

      String pathTableName     = metadata.getPathGeomMetadata().getTableName();
      String pathGeomColumnName = metadata.getPathGeomMetadata().getColumnName();
      String pathLinkName     = metadata.getPathLinkTableName();

      if(pathTableName == null)
        return pathMap;

      if(!NetworkUtility.columnExists(conn, pathTableName, "PATH_ID"))
      {
        System.out.println("Path Column: PATH_ID missing!");
        return null;
      }

      String quePath = "SELECT * FROM " + pathTableName ;

      if(forUpdate)
      {
        quePath = quePath + " FOR UPDATE NOWAIT";
      }

      Statement statementPath = null;
      Statement statementPathLink = null;

      ResultSet resultPath = null;
      ResultSet resultPathLink = null;

      try
      {
        statementPath = conn.createStatement();
        statementPathLink = conn.createStatement();
		statementPath.setFetchSize(100);

        resultPath = statementPath.executeQuery(quePath);
        pathMap = new HashMap();

        // check the PATH table
        HashSet pathColNames = NetworkUtility.getColumnNames(resultPath);
        if(!pathColNames.contains("PATH_ID"))
        {
          System.out.println("Path Column: PATH_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("START_NODE_ID"))
        {
          System.out.println("Path Column: START_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("END_NODE_ID"))
        {
          System.out.println("Path Column: END_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("COST"))
        {
          System.out.println("Path Column: COST missing!");
          return pathMap;
        }
        if(metadata.isSpatial() && (pathGeomColumnName == null || !pathColNames.contains(pathGeomColumnName)))
        {
          System.out.println("Path Geometry Column: " + pathGeomColumnName + " missing!");
          return pathMap;
        }

        boolean namePresent = false;
        boolean typePresent = false;
        if(pathColNames.contains("PATH_NAME"))
          namePresent = true;

        if(pathColNames.contains("PATH_TYPE"))
          typePresent = true;

        // read path-links
        // Build a Hashtable, path_id -> vector of links
        Hashtable pathLinkHashtable = new Hashtable();
        String queryPathLink = "";

        String pathLinkTable = pathLinkName;
          if (NetworkUtility.columnExists(conn, pathLinkTable, "SEQ_NO"))
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID, SEQ_NO ";
          }
          else
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID ";
          }
          if(forUpdate)
          {
            queryPathLink = queryPathLink + " FOR UPDATE NOWAIT";
          }

          resultPathLink = statementPathLink.executeQuery(queryPathLink);

        // paths that reference a link missing from the link map are skipped
        Set pathIdSet = new HashSet();

        while(resultPathLink.next())
        {
          int linkId = resultPathLink.getInt("LINK_ID");
          int pathId = resultPathLink.getInt("PATH_ID");
          Integer pathIdKey = new Integer(pathId);

          if(pathIdSet.contains(pathIdKey))
            continue;

          Vector vPathLink = (Vector)pathLinkHashtable.get(pathIdKey);
          if(vPathLink == null)
          {
            vPathLink = new Vector();
          }

          Link link = this.getLinkFromMap(linkMap, linkId);
          if(link != null)
          {
            vPathLink.add(link);
            pathLinkHashtable.put(pathIdKey, vPathLink);
          }
          else
          {
                      pathIdSet.add(pathIdKey);
                          pathLinkHashtable.remove(pathIdKey);
          }
        }

        if(resultPathLink != null)
        {
          resultPathLink.close();
          resultPathLink = null;
        }

        while (resultPath.next())
        {
          int pathId = resultPath.getInt("PATH_ID");

          if (pathIdSet.contains(new Integer(pathId)))
            continue;

          String pathName = null;
          if(namePresent == true)
              pathName = resultPath.getString("PATH_NAME");

          String pathType = null;
          if(typePresent == true)
              pathType = (String) resultPath.getObject("PATH_TYPE");

          int startNodeId   = resultPath.getInt("START_NODE_ID");
          int endNodeId     = resultPath.getInt("END_NODE_ID");

          // read simple flag field
          String sFlag = (String) resultPath.getObject("SIMPLE");
          boolean isSimple = true;
          if ((sFlag != null) && ( ! sFlag.equalsIgnoreCase("Y")))
          {
            isSimple = false;
          }
          Node startNode = this.getNodeFromMap(nodeMap, startNodeId);
          Node   endNode = this.getNodeFromMap(nodeMap, endNodeId);
          if (startNode == null || endNode == null)
            continue;

          JGeometry geom = null;
          Object structObj = null;
          if (metadata.isSpatial())
          {
            if(metadata.isSDOGeometry() && pathGeomColumnName != null)
            {
                structObj = resultPath.getObject(pathGeomColumnName.toUpperCase());
            }
            if (structObj != null)
            {
              geom = JGeometry.load((STRUCT)structObj);
            }
          }

          double cost = resultPath.getDouble("COST");
          PathImpl path = new PathImpl(pathId,
                                       startNode,
                                       endNode,
                                       isSimple);

          Vector vPathLink = (Vector)pathLinkHashtable.get(new Integer(pathId));
          path.setPathLinks(vPathLink);

          // Set optional attributes
          if(typePresent == true)
          {
            path.setType(pathType);
          }
          if(namePresent == true && pathName != null)
          {
            path.setName(pathName);
          }
          if(geom != null)
          {
            path.setGeometry(geom);
          }

          pathMap.put(new Integer(pathId), path);
        }
      }
      catch(SQLException e)
      {
        if(isLockException(e))
          throw new NetworkDataException("Path (Path-Link) Table Locked...");
        else
          throw e;

      }
      finally
      {
        try
        {
          if( resultPath != null )
          {
            resultPath.close();
            resultPath = null;
          }
          if( statementPath != null )
          {
            statementPath.close();
            statementPath = null;
          }
          if( resultPathLink != null )
          {
            resultPathLink.close();
            resultPathLink = null;
          }
          if( statementPathLink != null )
          {
            statementPathLink.close();
            statementPathLink = null;
          }
        }
        catch(SQLException e)
        {
          //do nothing
        }
      }
      return pathMap;
  }

  // Reads the paths that start or end at a node of the given partition
  private HashMap readPathMapByNodePartition(Connection conn,
                              NetworkMetadata metadata,
                              HashMap nodeMap,
                              HashMap linkMap,
                              String  partitionCol,
                              int     partitionId,
                              boolean forUpdate)
  throws SQLException, NetworkDataException
  {
      HashMap pathMap = null;

      // get path geom metadata
      if(metadata.getPathGeomMetadata() == null)
        return pathMap;

      String pathTableName     = metadata.getPathGeomMetadata().getTableName();
      String pathGeomColumnName = metadata.getPathGeomMetadata().getColumnName();
      String pathLinkName     = metadata.getPathLinkTableName();
      String nodeTableName     = metadata.getNodeGeomMetadata().getTableName();

      if(pathTableName == null)
        return pathMap;

      if(!NetworkUtility.columnExists(conn, pathTableName, "PATH_ID"))
      {
        System.out.println("Path Column: PATH_ID missing!");
        return null;
      }

      String quePath = "SELECT * FROM " + pathTableName ;
      if(partitionCol == null)
        partitionCol = "PARTITION_ID";

      String partitionCondition = new StringBuffer("n.").append(partitionCol).append(" = ").toString();

      //compose the query with the partition condition
      if(NetworkUtility.columnExists(conn, nodeTableName, partitionCol))
      {
        quePath = quePath + "  p, " + nodeTableName + " n  WHERE " + " (p.start_node_id = n.node_id and "
			                                                       + partitionCondition + partitionId + ") OR "
			                                                       + " (p.end_node_id = n.node_id and "
			                                                       + partitionCondition + partitionId + ")";
      }

      if(forUpdate)
      {
        quePath = quePath + " FOR UPDATE NOWAIT";
      }

      Statement statementPath = null;
      Statement statementPathLink = null;

      ResultSet resultPath = null;
      ResultSet resultPathLink = null;

      try
      {
        statementPath = conn.createStatement();
        statementPathLink = conn.createStatement();
		statementPath.setFetchSize(100);

        resultPath = statementPath.executeQuery(quePath);
        pathMap = new HashMap();

        // check the PATH table
        HashSet pathColNames = NetworkUtility.getColumnNames(resultPath);
        if(!pathColNames.contains("PATH_ID"))
        {
          System.out.println("Path Column: PATH_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("START_NODE_ID"))
        {
          System.out.println("Path Column: START_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("END_NODE_ID"))
        {
          System.out.println("Path Column: END_NODE_ID missing!");
          return pathMap;
        }
        if(!pathColNames.contains("COST"))
        {
          System.out.println("Path Column: COST missing!");
          return pathMap;
        }
        if(metadata.isSpatial() && (pathGeomColumnName == null || !pathColNames.contains(pathGeomColumnName)))
        {
          System.out.println("Path Geometry Column: " + pathGeomColumnName + " missing!");
          return pathMap;
        }

        boolean namePresent = false;
        boolean typePresent = false;
        if(pathColNames.contains("PATH_NAME"))
          namePresent = true;

        if(pathColNames.contains("PATH_TYPE"))
          typePresent = true;

        // read path-links
        // Build a Hashtable, path_id -> vector of links
        Hashtable pathLinkHashtable = new Hashtable();
        String queryPathLink = "";

        String pathLinkTable = pathLinkName;
          if (NetworkUtility.columnExists(conn, pathLinkTable, "SEQ_NO"))
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID, SEQ_NO ";
          }
          else
          {
            queryPathLink = "select * from " + pathLinkTable + " order by PATH_ID ";
          }
          if(forUpdate)
          {
            queryPathLink = queryPathLink + " FOR UPDATE NOWAIT";
          }

          resultPathLink = statementPathLink.executeQuery(queryPathLink);

        // paths that reference a link missing from the link map are skipped
        Set pathIdSet = new HashSet();

        while(resultPathLink.next())
        {
          int linkId = resultPathLink.getInt("LINK_ID");
          int pathId = resultPathLink.getInt("PATH_ID");
          Integer pathIdKey = new Integer(pathId);

          if(pathIdSet.contains(pathIdKey))
            continue;

          Vector vPathLink = (Vector)pathLinkHashtable.get(pathIdKey);
          if(vPathLink == null)
          {
            vPathLink = new Vector();
          }

          Link link = this.getLinkFromMap(linkMap, linkId);
          if(link != null)
          {
            vPathLink.add(link);
            pathLinkHashtable.put(pathIdKey, vPathLink);
          }
          else
          {
                      pathIdSet.add(pathIdKey);
                          pathLinkHashtable.remove(pathIdKey);
          }
        }

        if(resultPathLink != null)
        {
          resultPathLink.close();
          resultPathLink = null;
        }

        while (resultPath.next())
        {
          int pathId = resultPath.getInt("PATH_ID");

          if (pathIdSet.contains(new Integer(pathId)))
            continue;

          String pathName = null;
          if(namePresent == true)
              pathName = resultPath.getString("PATH_NAME");

          String pathType = null;
          if(typePresent == true)
              pathType = (String) resultPath.getObject("PATH_TYPE");

          int startNodeId   = resultPath.getInt("START_NODE_ID");
          int endNodeId     = resultPath.getInt("END_NODE_ID");

          // read simple flag field
          String sFlag = (String) resultPath.getObject("SIMPLE");
          boolean isSimple = true;
          if ((sFlag != null) && ( ! sFlag.equalsIgnoreCase("Y")))
          {
            isSimple = false;
          }
          Node startNode = this.getNodeFromMap(nodeMap, startNodeId);
          Node   endNode = this.getNodeFromMap(nodeMap, endNodeId);
          if (startNode == null || endNode == null)
            continue;

          JGeometry geom = null;
          Object structObj = null;
          if (metadata.isSpatial())
          {
            if(metadata.isSDOGeometry() && pathGeomColumnName != null)
            {
                structObj = resultPath.getObject(pathGeomColumnName.toUpperCase());
            }
            if (structObj != null)
            {
              geom = JGeometry.load((STRUCT)structObj);
            }
          }

          double cost = resultPath.getDouble("COST");
          PathImpl path = new PathImpl(pathId,
                                       startNode,
                                       endNode,
                                       isSimple);

          Vector vPathLink = (Vector)pathLinkHashtable.get(new Integer(pathId));
          path.setPathLinks(vPathLink);

          // Set optional attributes
          if(typePresent == true)
          {
            path.setType(pathType);
          }
          if(namePresent == true && pathName != null)
          {
            path.setName(pathName);
          }
          if(geom != null)
          {
            path.setGeometry(geom);
          }

          pathMap.put(new Integer(pathId), path);
        }
      }
      catch(SQLException e)
      {
        if(isLockException(e))
          throw new NetworkDataException("Path (Path-Link) Table Locked...");
        else
          throw e;

      }
      finally
      {
        try
        {
          if( resultPath != null )
          {
            resultPath.close();
            resultPath = null;
          }
          if( statementPath != null )
          {
            statementPath.close();
            statementPath = null;
          }
          if( resultPathLink != null )
          {
            resultPathLink.close();
            resultPathLink = null;
          }
          if( statementPathLink != null )
          {
            statementPathLink.close();
            statementPathLink = null;
          }
        }
        catch(SQLException e)
        {
          //do nothing
        }
      }
      return pathMap;
  }

}
