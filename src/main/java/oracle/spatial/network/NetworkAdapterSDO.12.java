/*
 * Loads one partition of a network's link table over JDBC and turns each row into a LinkImpl
 * attached to Node objects taken from a caller-supplied node map. The main query is checked for
 * required columns and read row by row. The links are stored in a two-level map: hierarchy level,
 * then link id. After the main pass, up to two extra queries reuse the same statement and
 * result-set variables to fill in geometry for LRS or topology networks and to replace costs when
 * the cost column is given as a function. When lockRows is set, every query locks its rows without
 * waiting, and lock failures are reported as NetworkDataException.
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

class NetworkAdapterSDO
  implements NetworkAdapter
{
  /**
   * Returns null when the connection, metadata or node map is null, when the metadata has no link
   * table name, or when LINK_ID or NODE_ID is absent. Returns a possibly empty map when a required
   * column is missing from the result set. nodeMap must hold every node a link should reference,
   * because links whose end nodes are not found are dropped.
   */
  private HashMap readLinkMapByLinkPartition(Connection connection,
                                             NetworkMetadata metadata,
                                             HashMap nodeMap,
                                             String partitionColumn,
                                             int partitionId,
                                             boolean lockRows)
    throws SQLException, NetworkDataException
  {
    Object obj = null;
    if (connection == null)
      return null;
    if (metadata == null)
      return null;
    if (nodeMap == null)
      return null;
    String linkTableName = metadata.getLinkGeomMetadata().getTableName();
    String linkGeomColumn = metadata.getLinkGeomMetadata().getColumnName();
    String nodeTableName = metadata.getNodeGeomMetadata().getTableName();
    metadata.getNodeGeomMetadata().getColumnName();
    metadata.getNodeGeomMetadata().getSrid();
    metadata.getNodeGeomMetadata().getNoOfDims();
    String linkCostColumn = metadata.getLinkCostColumn();
    // Decides whether the separate cost query after the main pass runs.
    boolean costIsFunction = isFunctionName(linkCostColumn);
    String linkDurationColumn = metadata.getLinkDurationColumn();
    String linkPartitionColumn = metadata.getLinkPartitionColumn();
    isFunctionName(linkDurationColumn);

    if (linkTableName == null)
      return null;
    // These two checks run before any statement is opened, so returning null here leaves nothing
    // to close.
    if (!(NetworkUtility.columnExists(connection, linkTableName, "LINK_ID")))
    {
      System.out.println("Link Column: LINK_ID missing!");
      return null;
    }
    if (!(NetworkUtility.columnExists(connection, nodeTableName, "NODE_ID"))) {
      System.out.println("Node Column: NODE_ID missing!");
      return null;
    }

    // Without a matching partition column, the whole link table is read. For example, with
    // partitionColumn null and partitionId 3, the query becomes "SELECT * from <link table> WHERE
    // PARTITION_ID = 3".
    String linkQuery = new StringBuffer().append("SELECT * FROM ").append(linkTableName).toString();
    if(partitionColumn == null) partitionColumn = "PARTITION_ID";
    String partitionCondition = new StringBuffer().append(partitionColumn).append(" = ").toString();
    if (NetworkUtility.columnExists(connection, linkTableName, partitionColumn))
      linkQuery = new StringBuffer().append("SELECT * from ").append(linkTableName)
               .append(" WHERE ").append(partitionCondition).append(partitionId).toString();
    
    // NOWAIT makes a conflicting lock fail at once with an SQLException instead of blocking. The
    // catch below turns that into NetworkDataException.
    if (lockRows)
      linkQuery = new StringBuffer().append(linkQuery).append(" FOR UPDATE NOWAIT ").toString();

    Statement statement = null;
    Statement extraStatement1 = null;
    Statement extraStatement2 = null;
    ResultSet resultSet = null;
    ResultSet extraResultSet1 = null;
    ResultSet extraResultSet2 = null;
    HashMap linkMap;

    try
    {
      statement = connection.createStatement();
      extraStatement1 = connection.createStatement();
      extraStatement2 = connection.createStatement();
      // Rows are fetched from the server 100 at a time.
      statement.setFetchSize(100);
      resultSet = statement.executeQuery(linkQuery);
      linkMap = new HashMap();
      // From here on, an early return yields the empty map, and the finally block still closes the
      // statements.
      HashSet columnNames = NetworkUtility.getColumnNames(resultSet);
      if (!(columnNames.contains("LINK_ID")))
      {
        System.out.println("Link Column: LINK_ID missing!");
        return linkMap;
      }
      if (!(columnNames.contains("START_NODE_ID")))
      {
        System.out.println("Link Column: START_NODE_ID missing!");
        return linkMap;
      }
      if (!(columnNames.contains("END_NODE_ID")))
      {
        System.out.println("Link Column: END_NODE_ID missing!");
        return linkMap;
      }
      if ((linkCostColumn != null) && (!(columnNames.contains(linkCostColumn)))) {
        System.out.println(new StringBuffer().append("Link Column: ")
                 .append(linkCostColumn).append(" missing!").toString());
        return linkMap;
      }

      String columnLabel;
      if (metadata.isSDOGeometry())
        if ((linkGeomColumn != null) && (!(columnNames.contains(linkGeomColumn)))) {
          System.out.println(new StringBuffer().append("Link Geometry Column:")
                   .append(linkGeomColumn).append(" missing!").toString());
          return linkMap;
        }
      if (metadata.isSpatial())
        if (metadata.isLRSGeometry())
        {
          if ((!(columnNames.contains("GEOM_ID")) || 
                 (!(columnNames.contains("START_MEASURE")))) || 
                 (!(columnNames.contains("END_MEASURE")))) {
            System.out.println("Link LRS Column: GEOM_ID or START_MEASURE  or END_MEASURE missing!");
            return linkMap;
          }
        }
      if (metadata.isSpatial())
        if (metadata.isTopoGeometry())
          if (!(columnNames.contains("TOPO_GEOMETRY"))) {
            System.out.println("Link ToPo Geometry Column: TOPO_GEOMETRY missing!");
            return linkMap;
          }
      if (metadata.isHierarchical())
        if (!(columnNames.contains("PARENT_LINK_ID")))
        {
          System.out.println("Link Hierarchical Column:  PARENT_LINK_ID missing!");
          return linkMap;
        }

      // These flags record once which optional columns exist, so the row loop only reads columns
      // that are present.
      int hasLinkName = 0;
      int hasLinkLevel = 0;
      int hasActive = 0;
      int hasPartition = 0;
      int hasCost = 0;
      int hasLinkType = 0;
      int hasBidirected = 0;
      int hasDuration = 0;
      if (columnNames.contains("LINK_NAME"))
        hasLinkName = 1;
      if (columnNames.contains("LINK_LEVEL"))
        hasLinkLevel = 1;
      if (columnNames.contains("ACTIVE"))
        hasActive = 1;
      if (columnNames.contains(linkPartitionColumn))
        hasPartition = 1;

      if (columnNames.contains(linkCostColumn)) {
        hasCost = 1;
      }
      if (columnNames.contains("LINK_TYPE")) {
        hasLinkType = 1;
      }
      // BIDIRECTED is ignored for undirected networks, because the row loop treats all their links
      // as bidirected anyway.
      if ((!(metadata.isUndirected())) && (columnNames.contains("BIDIRECTED")))
      {
        hasBidirected = 1;
      }
      if (columnNames.contains("DURATION")) {
        hasDuration = 1;
      }
      // hasPartition is set if either the metadata's partition column or the requested partition
      // column is present.
      if (columnNames.contains(partitionColumn)) {
        hasPartition = 1;
      }

      while (resultSet.next())
      {
        int linkId = resultSet.getInt("LINK_ID");
        String linkName = null;
        if (hasLinkName == 1) linkName = resultSet.getString("LINK_NAME");
        int startNodeId = resultSet.getInt("START_NODE_ID");
        int endNodeId = resultSet.getInt("END_NODE_ID");
        Node startNode = null;
        Node endNode = null;
        if (nodeMap != null)
        {
          startNode = findNetworkNode(nodeMap, startNodeId);
          endNode = findNetworkNode(nodeMap, endNodeId);
          // A link whose start or end node is missing from nodeMap is skipped and never appears in
          // the result.
          if ((startNode == null) || (endNode == null)) {
            continue;
          }
          // a link crossing partitions marks its node outside this partition as external
          if (startNode.getPartitionID() != endNode.getPartitionID()) {
            // The endpoint in a different partition from partitionId is marked, using its own id
            // as the external node id. For example, with start in partition 2, end in partition 5
            // and partitionId 2, the end node is marked. If neither endpoint is in partitionId,
            // the end node is marked.
            if (endNode.getPartitionID() != partitionId) {
              endNode.setExternalNetworkID(metadata.getNetworkID());
              endNode.setExternalNodeID(endNode.getID());
            }
            else {
              startNode.setExternalNetworkID(metadata.getNetworkID());
              startNode.setExternalNodeID(startNode.getID());
            }
          }
        }
        

        int linkLevel = 0;
        if (hasLinkLevel == 1)
          linkLevel = resultSet.getInt("LINK_LEVEL");
        // With no ACTIVE column, or a null value, the link stays active. Only "N" in any case
        // deactivates it.
        String active = "Y";
        if (hasActive == 1) active = resultSet.getString("ACTIVE");
        if (active != null)
          active = active.toUpperCase();

        boolean isActive = true;
        if ((active != null) && (active.equalsIgnoreCase("N")))
          isActive = false;
        // get cost
        double cost = 1.0D;
        if ((linkCostColumn != null) && (hasCost == 1)) {
          columnLabel = new StringBuffer().append(linkCostColumn.toUpperCase()).toString();
          // JDBC getDouble returns 0 for an SQL NULL, so a null cost becomes 0.0 rather than the
          // default 1.0.
          cost = resultSet.getDouble(columnLabel);
        }
        // get duration
        double duration = 0.0D;
        if ((linkDurationColumn != null) && (hasDuration == 1)) {
          // The value is read from the fixed DURATION column, but only when the metadata names a
          // duration column.
          duration = resultSet.getDouble("DURATION"); 
        }

        // get link type
        String linkType = null;
        if (hasLinkType == 1) linkType = (String)resultSet.getObject("LINK_TYPE");        
        boolean bidirected = false;
        
        String bidirectedFlag = null;
        // In a directed network, only a BIDIRECTED value of "Y" in any case makes the link
        // bidirected. When the column is absent, bidirectedFlag stays null and the link stays
        // one-way.
        if (metadata.isDirected()== true) {
          if (hasBidirected == 1) {
            bidirectedFlag = resultSet.getString("BIDIRECTED");
          } if ((bidirectedFlag != null) && (bidirectedFlag.equalsIgnoreCase("Y")) ) {
            bidirected = true;
 
          } 
        }
        else{ 
          bidirected = true;            
        }

        Object geomObject = null;
        JGeometry geometry = null;
        if (metadata.isSpatial()) {
          // Only SDO geometry is read from the row. For LRS and topology networks, geometry stays
          // null here and is filled in by the later geometry query.
          if ((metadata.isSDOGeometry()) && (linkGeomColumn != null)) {
            columnLabel = new StringBuffer().append(linkGeomColumn.toUpperCase()).toString();
            geomObject = resultSet.getObject(columnLabel);
          }
          if (geomObject != null)
            geometry = JGeometry.load((STRUCT)geomObject);
          else {
            geometry = null;
          }
        }
        int geomId = 0;
        double startMeasure = 0.0D;
        double endMeasure = 0.0D;
        if (metadata.isLRSGeometry())
        {
          geomId = resultSet.getInt("GEOM_ID");
          startMeasure = resultSet.getDouble("START_MEASURE");
          endMeasure = resultSet.getDouble("END_MEASURE");
        }

        Integer parentLinkId = null;
        int hierarchyLevel = 1;
        if (metadata.isHierarchical()) {
          // The value is read as BigDecimal so that an SQL NULL gives a null parent rather than 0.
          // startNode is non-null here because the earlier continue skipped missing nodes.
          BigDecimal parentLinkValue = resultSet.getBigDecimal("PARENT_LINK_ID");
          if (parentLinkValue != null) parentLinkId = new Integer(parentLinkValue.intValue());
          hierarchyLevel = startNode.getHierarchyLevel();
          // A start node at level 0 has its link filed under level 1.
          if (hierarchyLevel == 0) hierarchyLevel = 1;
        }
        
        int linkPartitionId = 0;
        if ((linkPartitionColumn != null) && (hasPartition == 1)) {
          columnLabel = new StringBuffer().append(linkPartitionColumn.toUpperCase()).toString();
          linkPartitionId = resultSet.getInt(columnLabel);
        }
        LinkImpl link = new LinkImpl(linkId, 
                linkName, 
                startNode, 
                endNode, 
                isActive, //active
                cost, //cost
                linkLevel, //level
                geometry); //geometry
        
        link.setType(linkType);   
       
        // The second argument is always null here, so only the parent link id is recorded.
        link.setHierarchyInfo(parentLinkId, null);
        
        // setBidirected is called only for true, so one-way links keep whatever default LinkImpl
        // has.
        if (bidirected) {
          link.setBidirected(bidirected);
        }

        if (metadata.isLRSGeometry())
        {
          link.setGeomID(geomId);
          link.setMeasure(startMeasure, endMeasure);
        }

        link.setDuration(duration);
        link.setPartitionID(linkPartitionId);

        // links are grouped by hierarchy level
        HashMap levelMap = (HashMap)linkMap.get(new Integer(hierarchyLevel));
        if (levelMap == null) {
          levelMap = new HashMap();
          linkMap.put(new Integer(hierarchyLevel), levelMap);
        }
        levelMap.put(new Integer(linkId), link);
      }
    }
    catch (SQLException e)
    {
      // Only lock conflicts are converted; every other SQLException propagates unchanged.
      if (isLockException(e))
        throw new NetworkDataException("Link Table Locked...");
      throw e;
    }
    finally
    {
      // Close failures are swallowed so they cannot replace the map being returned or the
      // exception already in flight.
      try
      {
        if (resultSet != null)
        {
          resultSet.close();
          resultSet = null;
        }

        if (extraResultSet1 != null)
        {
          extraResultSet1.close();
          extraResultSet1 = null;
        }

        if (extraResultSet2 != null)
        {
          extraResultSet2.close();
          extraResultSet2 = null;
        }

        if (statement != null)
        {
          statement.close();
          statement = null;
        }

        if (extraStatement1 != null)
        {
          extraStatement1.close();
          extraStatement1 = null;
        }

        if (extraStatement2 != null)
        {
          extraStatement2.close();
          extraStatement2 = null;
        }
      }
      catch (SQLException e)
      {
      }

    }

    // LRS and topology links take their geometry from sdo_net.get_link_geometry
    if ((metadata.isLRSGeometry()) || (metadata.isTopoGeometry()))
    {
      try
      {
        // The database computes each link's geometry. The partition filter is added only when the
        // node table, not the link table, has the partition column.
        String geometryQuery = new StringBuffer().append("SELECT LINK_ID, sdo_net.get_link_geometry('").append(metadata.getName()).append("', LINK_ID)  FROM ").append(linkTableName).toString();		
        if(partitionColumn == null) partitionColumn = "PARTITION_ID";
        partitionCondition = new StringBuffer().append(partitionColumn).append(" = ").toString();
        if (NetworkUtility.columnExists(connection, nodeTableName, partitionColumn))
          geometryQuery = new StringBuffer().append("SELECT link_id,  sdo_net.get_link_geometry('").append(metadata.getName()).append("', LINK_ID) from ").append(linkTableName)
                   .append(" WHERE ").append(partitionCondition).append(partitionId).toString();

        if (lockRows)
          geometryQuery = new StringBuffer().append(geometryQuery)
                   .append(" FOR UPDATE NOWAIT ").toString();

        // statement and resultSet were closed and nulled by the previous finally block, so reusing
        // them here leaks nothing.
        statement = connection.createStatement();
        resultSet = null;
        statement.setFetchSize(100);
        resultSet = statement.executeQuery(geometryQuery);
        while (resultSet.next())
        {
          int geomLinkId = resultSet.getInt(1);
          Object geomObject = resultSet.getObject(2);
          JGeometry geometry = null;
          if (geomObject != null) {
            geometry = JGeometry.load((STRUCT)geomObject); 
          }          
          // Geometry for a link that was skipped in the main pass, or that has no map entry, is
          // discarded.
          Link geomLink = getLinkFromMap(linkMap, geomLinkId);
          if (geomLink != null)
            geomLink.setGeometry(geometry);

        }

      }
      catch (SQLException e)
      {
        if (isLockException(e))
          throw new NetworkDataException("Node Table Locked...");
        throw e;
      }
      finally
      {
        try
        {
          if (resultSet != null)
          {
            resultSet.close();
            resultSet = null;
          }
          if (statement != null)
          {
            statement.close();
            statement = null;
          }
        }
        catch (SQLException e)
        {
        }

      }

    }

    // a cost given as a function is evaluated in a separate query
    if (costIsFunction)
    {
      try
      {
        // The cost expression is evaluated in the select list, and its value overwrites the cost
        // read or defaulted in the main pass. As with getDouble above, a null result becomes 0.0.
        String costQuery = new StringBuffer().append("SELECT LINK_ID, ")   .append(linkCostColumn).append("  FROM ").append(linkTableName).toString();

        if(partitionColumn == null) partitionColumn = "PARTITION_ID";
        partitionCondition = new StringBuffer().append(partitionColumn).append(" = ").toString();
        
        // As with the geometry query, the filter depends on the partition column existing in the
        // node table.
        if (NetworkUtility.columnExists(connection, nodeTableName, partitionColumn))
          costQuery = new StringBuffer().append(costQuery)
                   .append(" WHERE ").append(partitionCondition).append(partitionId).toString();

        if (lockRows)
          costQuery = new StringBuffer().append(costQuery)
                   .append(" FOR UPDATE NOWAIT ").toString();

        statement = connection.createStatement();
        resultSet = null;
        statement.setFetchSize(100);
        resultSet = statement.executeQuery(costQuery);

        while (resultSet.next())
        {
          int costLinkId = resultSet.getInt(1);
          double linkCost = resultSet.getDouble(2);
          // Only links already built in the main pass receive the computed cost.
          Link costLink = getLinkFromMap(linkMap, costLinkId);
          if (costLink != null)
            costLink.setCost(linkCost);

        }

      }
      catch (SQLException e)
      {
        if (isLockException(e))
          throw new NetworkDataException("Link Table Locked...");
        throw e;
      }
      finally
      {
        try
        {
          if (resultSet != null)
          {
            resultSet.close();
            resultSet = null;
          }
          if (statement != null)
          {
            statement.close();
            statement = null;
          }
        }
        catch (SQLException e)
        {
        }

      }

    }



    // The map may be empty if the query returned no rows or every link referenced an unknown node.
    return linkMap;
  }
}
