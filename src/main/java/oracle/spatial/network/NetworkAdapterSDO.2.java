package oracle.spatial.network;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.geometry.JGeometry;

class NetworkAdapterSDO implements NetworkAdapter
{
   private HashMap readNodeMap(Connection conn,
                               NetworkMetadata metadata,
                               boolean activeOnly, String nodeTableFilter, String subsetName, boolean fetchAll) throws SQLException, NetworkDataException
   {
      HashMap nodeMap = null;

      if( conn == null || metadata == null ) return null;

      String tableName = metadata.getNodeGeomMetadata().getTableName();
      String columnName = metadata.getNodeGeomMetadata().getColumnName();
      String nodeCostColumn = metadata.getNodeCostColumn();
      boolean isFunctionCost = isFunctionName( nodeCostColumn );
      String durationColumnName = metadata.getLinkDurationColumn();
      isFunctionName( durationColumnName );

      metadata.getNodeGeomMetadata().getSrid();

      if( tableName == null ) return null;

      if ( ! NetworkUtility.columnExists(conn, tableName, "NODE_ID") )
      {
         System.out.println("Node Column: NODE_ID missing!");
         return null;
      }

      String selectString = getSQLNodeFilterString(metadata, nodeTableFilter, subsetName, activeOnly, fetchAll);

      ResultSet rs      = null;
      ResultSet rs2     = null;
      ResultSet rs3     = null;
      Statement stmt    = null;
      Statement stmt2   = null;

      try
      {
         stmt = conn.createStatement();
         stmt2  = conn.createStatement();

         stmt.setFetchSize(100);
         rs = stmt.executeQuery(selectString);

         nodeMap = new HashMap();

         HashSet columns = NetworkUtility.getColumnNames(rs);

         // check if column exists
         if ( ! columns.contains("NODE_ID") )
         {
            System.out.println("Node Column: NODE_ID missing!");
            return nodeMap;
         }

         if ( metadata.isSpatial() && metadata.isSDOGeometry() )
         {
            if ( columnName == null || ! columns.contains(columnName) )
            {
               System.out.println("Node Geometry Column: " + columnName + " missing!");
               return nodeMap;
            }
         }

         if ( metadata.isSpatial() && metadata.isLRSGeometry() )
         {
            // check if column exists
            if ( ! columns.contains("GEOM_ID") ||
                 ! columns.contains("MEASURE") )
            {
               System.out.println("Node LRS Column: GEOM_ID or MEASURE missing!");
               return nodeMap;
            }
         }
         
         if (metadata.isSpatial() && metadata.isTopoGeometry())
         {
           // check if column exists
            if ( ! columns.contains("TOPO_GEOMETRY") )
            {
               System.out.println("Node Topo Column: TOPO_GEOMETRY missing!");
               return nodeMap;
            }
         }

         if ( metadata.isHierarchical() )
         {
            // check if column exists
            if ( ! columns.contains("HIERARCHY_LEVEL") ||
                 ! columns.contains("PARENT_NODE_ID") )
            {
               System.out.println("Node Hierarchical Column: HIERARCHY_LEVEL or PARENT_NODE_ID missing!");
               return nodeMap;
            }
         }

         if ( ! metadata.isSimple() )
         {
            if ( ! columns.contains("EXT_NETWORK_ID") ||
                 ! columns.contains("EXT_NODE_ID") )
            {
               System.out.println("External Node Column: EXT_NETWORK_ID or EXT_NODE_ID missing!");
               return nodeMap;
            }
         }

         int iNodeId       = 0;
         String sNodeName  = null;
         String sActive    = "Y";
         int nGeomID       = -1;
         double dur        = 0;
         double dMeasure   = 0;
         double dCost      = 0;
         int hierLevel     = 0;
         int partitionID   = 0;
         String sNodeType  = null;
         Integer parent    = null;
         BigDecimal parentNode   = null;
         boolean active    = true;
         int extNetworkID  = -1;
         int extNodeID     = -1;

         Object sGeom  = null;
         JGeometry geom = null;

         boolean hasName = false;
         boolean hasActive = false;
         boolean hasPartitionID = false;
         boolean hasCost = false;
         boolean hasDuration = false;
         boolean hasNodeType = false;

         if (columns.contains("NODE_NAME"))
            hasName = true;

         if ( columns.contains("ACTIVE"))
            hasActive = true;

         if ( columns.contains("PARTITION_ID"))
            hasPartitionID = true;

         if ( columns.contains("NODE_TYPE"))
            hasNodeType = true;

         if ( columns.contains(nodeCostColumn ))
            hasCost = true;

         if ( columns.contains(durationColumnName ))
            hasDuration = true;

         while(rs.next())
         {
            iNodeId = rs.getInt("NODE_ID");
            sNodeName = null;
            if( hasName ) sNodeName = rs.getString("NODE_NAME");

            sActive = "Y";
            if( hasActive ) sActive  = rs.getString("ACTIVE");
            if( sActive != null )  sActive = sActive.toUpperCase();

            sNodeType = null;
            if( hasNodeType ) sNodeType  = (String) rs.getObject("NODE_TYPE");

            sGeom = null;
            geom = null;

            if ( metadata.isSpatial() )
            {
               if ( metadata.isSDOGeometry() && columnName != null )
               {
                  sGeom = rs.getObject( columnName.toUpperCase() );
               }

               if ( sGeom != null )
                  geom = JGeometry.load((oracle.sql.STRUCT) sGeom);
            }

            active = true;
            if ( sActive != null && sActive.equalsIgnoreCase("N") )
            {
               active = false;
            }

            dCost = 0;
            if ( nodeCostColumn != null &&  hasCost )
            {
              dCost = rs.getDouble(nodeCostColumn.toUpperCase());
            }

            dur = 0;
            if ( durationColumnName != null &&  hasDuration )
            {
               dur = rs.getDouble(durationColumnName.toUpperCase());
            }

            nGeomID = -1;
            dMeasure = 0;
            if(metadata.isLRSGeometry())
            {
               nGeomID = rs.getInt("GEOM_ID");
               dMeasure = rs.getDouble("MEASURE");
            }

            parent = null;
            hierLevel = 1;
            if( metadata.isHierarchical() )
            {
               parentNode = rs.getBigDecimal("PARENT_NODE_ID");
               if( parentNode != null )
                  parent = new Integer((int)parentNode.intValue());
               hierLevel = rs.getInt("HIERARCHY_LEVEL");
               if( hierLevel == 0 ) hierLevel = 1;
            }
            partitionID = 0;
            if ( hasPartitionID )
            {
               partitionID = rs.getInt("PARTITION_ID");
            }

            Node node = new NodeImpl (iNodeId, sNodeName,
                       active, dCost, null,
                       null, geom );

            node.setHierarchyLevel(hierLevel);
            node.setPartitionID( partitionID );

            if( hasNodeType )
            {
               node.setType(sNodeType);
            }
            ((NodeImpl) node).setHierarchyInfo(parent, null);
            node.setDuration(dur);

            if( metadata.isLRSGeometry() )
            {
               node.setGeomID(nGeomID);
               node.setMeasure(dMeasure);
            }

            if ( ! metadata.isSimple() )
            {
               extNetworkID = rs.getInt("EXT_NETWORK_ID");
               extNodeID    = rs.getInt("EXT_NODE_ID");
               node.setExternalNetworkID(extNetworkID);
               node.setExternalNodeID(extNodeID);
            }

            // nodes are grouped by hierarchy level
            HashMap levelMap = (HashMap) nodeMap.get(new Integer(hierLevel));
            if( levelMap == null )
            {
               levelMap = new HashMap();
               nodeMap.put(new Integer(hierLevel), levelMap);
            }

            levelMap.put( new Integer(iNodeId), node);
         }
      }
      catch (SQLException se)
      {
        if( isLockException( se ) ) throw new NetworkDataException("Node Table Locked...");
        // else exception propagated
        throw se;
      }
      finally
      {
         try
         {
            if( rs != null )
               rs.close();
            rs = null;

            if( rs2 != null )
               rs2.close();
            rs2 = null;

            if( rs3 != null )
               rs3.close();
            rs3 = null;

            if( stmt != null )
               stmt.close();
            stmt = null;

            if( stmt2 != null )
               stmt2.close();
            stmt2 = null;
         }
         catch (SQLException se)
         {
         }
      }

      if( metadata.isLRSGeometry() || metadata.isTopoGeometry() )
      {
         try
         {
            stmt  = conn.createStatement();
            rs = null;

            stmt.setFetchSize(100);
            rs = stmt.executeQuery(getSQLNodeGeomFilterString(metadata, nodeTableFilter, subsetName, fetchAll));

            int nodeID = 0;
            Object sGeom  = null;
            JGeometry geom   = null;
            
            Node node = null;

            while(rs.next())
            {
               nodeID = rs.getInt(1);

               sGeom = rs.getObject(2);
               geom  = null;
               if ( sGeom != null )
                 geom = JGeometry.load((oracle.sql.STRUCT) sGeom);

               node = getNodeFromMap( nodeMap, nodeID);
               if( node != null ) node.setGeometry(geom);
            }
         }
         catch (SQLException se)
         {
           if( isLockException( se ) ) throw new NetworkDataException("Node Table Locked...");
           // else exception propagated
           throw se;
         }
         finally
         {
            try
            {
               if( rs != null )
                  rs.close();
               rs = null;
   
               if( stmt != null )
                  stmt.close();
               stmt = null;
            }
            catch (SQLException se)
            {
            }
         }
      }

      if( isFunctionCost )
      {
         try
         {
            String costString = getSQLNodeCostFilterString(metadata, nodeTableFilter, subsetName, fetchAll);
            stmt  = conn.createStatement();
            rs = null;

            stmt.setFetchSize(100);
            rs = stmt.executeQuery(costString);
            
            int nodeID = 0;
            double costValue = 0.0;

            Node node = null;
            while(rs.next())
            {
               nodeID = rs.getInt(1);
               costValue = rs.getDouble(2);
               node = getNodeFromMap( nodeMap, nodeID);
               if( node != null ) node.setCost(costValue);
            }
         }
         catch (SQLException se)
         {
           if( isLockException( se ) ) throw new NetworkDataException("Node Table Locked...");
           // else exception propagated
           throw se;
         }
         finally
         {
            try
            {
               if( rs != null )
                  rs.close();
               rs = null;

               if( stmt != null )
                  stmt.close();
               stmt = null;
            }
            catch (SQLException se)
            {
            }
         }
      }

      return nodeMap;
   }
   
}
