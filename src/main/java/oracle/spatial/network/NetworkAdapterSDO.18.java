/*
 * Binds a network's metadata into prepared statements that insert or update its metadata row,
 * converts geometries and int arrays into Oracle SQL objects, looks up modified nodes, links and
 * paths by ID, and screens SQL errors and filter predicates. The two binding methods fill
 * placeholders strictly by position with a running counter. The statement they are paired with
 * must therefore list its columns in the same order, and include the four optional partition and
 * duration columns only when their names are in the supplied set. The lookup helpers only read the
 * maps the caller passes in.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * Declares no fields, so every method works only on its arguments and the connection it is handed.
 */
class NetworkAdapterSDO implements NetworkAdapter
{

  /**
   * Fills a metadata insert from position 1 upward, binding a string, an int or a VARCHAR NULL for
   * each column; a null attribute becomes SQL NULL instead of being skipped. Worked count: name,
   * data type, geometry type, type, hierarchy levels and partition count take 1 to 6. The LRS,
   * node and link locations take 7 to 12. Directionality and the link and node cost columns take
   * 13 to 15. The path location takes 16 and 17, and the path link and partition tables take 18
   * and 19. The four optional columns bring the total to 23.
   */
  private void setAddMetadataPStmt(
    Connection connection,
    PreparedStatement statement,
    NetworkMetadata metadata,
    HashSet columnNames)
    throws java.sql.SQLException
  {
    // Each set call advances this by one, so a later column's index depends on how many earlier
    // calls actually ran.
    int position = 1;
    statement.setString(position++, (metadata.getName()));
 
    // DATA_TYPE
    if (metadata.isLogical())
    {
      statement.setString(position++, ("LOGICAL"));
      // A logical network has no geometry kind, so this slot is bound to NULL to keep every
      // following column at its expected position.
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      statement.setString(position++, ("SPATIAL"));
      // The flags are tested in the order SDO, LRS, topology and the first true one decides the
      // stored kind.
      if (metadata.isSDOGeometry())
      {
        statement.setString(position++, ("SDO_GEOMETRY"));
      }
      else if (metadata.isLRSGeometry())
      {
        statement.setString(position++, ("LRS_GEOMETRY"));
      }
      else if (metadata.isTopoGeometry())
      {
        statement.setString(position++, ("TOPO_GEOMETRY"));
      }
    }

    // HLEVEL
    statement.setString(position++, (metadata.getType()));
    // The hierarchy level count is bound as an int right after the type string.
    statement.setInt(position++, metadata.getNoOfHierarchyLevels());

    // NUM_PARTITIONS
    statement.setInt(position++, metadata.getNoOfPartitions());

    // LRS_GEOM_METADATA_LOCATION
    GeometryMetadata lrsGeomMetadata = metadata.getLRSGeomMetadata();
    // LRS table and column are written only when the network is LRS and has LRS metadata. An SDO
    // network that still carries an LRS metadata object binds two NULLs here.
    if (metadata.isLRSGeometry() && lrsGeomMetadata != null)
    {
      //TABLE_NAME
      if (lrsGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME 
      if (lrsGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }
    else
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_GEOM_METADATA_LOCATION
    GeometryMetadata nodeGeomMetadata = metadata.getNodeGeomMetadata();
    // A missing node geometry object yields two NULLs. A present one may still hold a null table
    // or column, and each of those is bound to NULL on its own.
    if (nodeGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (nodeGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (nodeGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (nodeGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (nodeGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }
 
    //LINK_GEOM_METADATA_LOCATION
    GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
    // Same two-slot pattern as the node location, so the link location always consumes exactly two
    // positions.
    if (linkGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (linkGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (linkGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (linkGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (linkGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //DIRECTIONALITY
    if (metadata.isUndirected())
    {
      // Any network not flagged undirected is stored as DIRECTED; no third value is ever written.
      statement.setString(position++, ("UNDIRECTED"));
    }
    else
    {
      statement.setString(position++, ("DIRECTED"));
    }

    //LINK_COST_COLUMN
    if (metadata.getLinkCostColumn() != null)
    {
       // A null cost column name is stored as SQL NULL, so the column is cleared rather than left
       // out of the statement.
       statement.setString(position++, (metadata.getLinkCostColumn()));
    }
    else
    {
       statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_COST_COLUMN
    if (metadata.getNodeCostColumn() != null)
    {
      statement.setString(position++, (metadata.getNodeCostColumn()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //PATH_GEOM_METADATA_LOCATION
    GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
    // Path geometry location follows the node and link pattern and always takes two positions.
    if (pathGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (pathGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (pathGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (pathGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (pathGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //PATH_LINK_TABLE
    if (metadata.getPathLinkTableName() != null)
    {
      statement.setString(position++, (metadata.getPathLinkTableName()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //PARTITION_TABLE_NAME
    if (metadata.getPartitionTableName() != null)
    {
       statement.setString(position++, (metadata.getPartitionTableName()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_PARTITION_COLUMN
    if (columnNames.contains("NODE_PARTITION_COLUMN"))
    {
       // The set is tested with the exact upper-case column name. When the name is absent, no
       // parameter is bound and the later optional columns shift down by one. Without
       // NODE_PARTITION_COLUMN, for example, LINK_PARTITION_COLUMN lands at 20 instead of 21.
       if (metadata.getNodePartitionColumn() != null)
       {
          statement.setString(position++, (metadata.getNodePartitionColumn()));
       }
       else
       {
          statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_PARTITION_COLUMN
    if (columnNames.contains("LINK_PARTITION_COLUMN"))
    {   
       if (metadata.getLinkPartitionColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkPartitionColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //NODE_DURATION_COLUMN
    if (columnNames.contains("NODE_DURATION_COLUMN"))
    {
       // The duration columns follow the same rule: they are bound only when named in the set, and
       // then as NULL if the metadata value is null.
       if (metadata.getNodeDurationColumn() != null)
       {
         statement.setString(position++,(metadata.getNodeDurationColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_DURATION_COLUMN
    if (columnNames.contains("LINK_DURATION_COLUMN"))
    {
       if (metadata.getLinkDurationColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkDurationColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

  } // setAddMetadataPStmt


  /**
   * Binds the same columns in the same order and under the same rules as setAddMetadataPStmt, then
   * appends one last parameter: the network name upper-cased. With all four optional columns the
   * name lands at position 24, and with none of them at 20.
   */
  private void setModifyMetadataPStmt(
    Connection connection,
    PreparedStatement statement,
    NetworkMetadata metadata,
    HashSet columnNames)
    throws java.sql.SQLException
  {

    int position = 1;
    statement.setString(position++, (metadata.getName()));
 
    // DATA_TYPE
    if (metadata.isLogical())
    {
      statement.setString(position++, ("LOGICAL"));
      // Same NULL placeholder as in the insert, keeping the update's column positions identical to
      // it.
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      statement.setString(position++, ("SPATIAL"));
      if (metadata.isSDOGeometry())
      {
        statement.setString(position++, ("SDO_GEOMETRY"));
      }
      else if (metadata.isLRSGeometry())
      {
        statement.setString(position++, ("LRS_GEOMETRY"));
      }
      else if (metadata.isTopoGeometry())
      {
        statement.setString(position++, ("TOPO_GEOMETRY"));
      }
    }

    // HLEVEL
    statement.setString(position++, (metadata.getType()));
    // The hierarchy level count follows the type string here too, since the update's placeholders
    // mirror the insert's up to the final name.
    statement.setInt(position++, metadata.getNoOfHierarchyLevels());

    // NUM_PARTITIONS
    statement.setInt(position++, metadata.getNoOfPartitions());
    
    // LRS_GEOM_METADATA_LOCATION
    GeometryMetadata lrsGeomMetadata = metadata.getLRSGeomMetadata();
    // LRS location is bound only for an LRS network with LRS metadata; every other case writes two
    // NULLs.
    if (metadata.isLRSGeometry() && lrsGeomMetadata != null)
    {
      //TABLE_NAME
      if (lrsGeomMetadata.getTableName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getTableName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME 
      if (lrsGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++, (lrsGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }
    else
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_GEOM_METADATA_LOCATION
    GeometryMetadata nodeGeomMetadata = metadata.getNodeGeomMetadata();
    if (nodeGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (nodeGeomMetadata.getTableName() != null)
      {
         statement.setString(position++, (nodeGeomMetadata.getTableName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      } 
      //COLUMN_NAME     
      if (nodeGeomMetadata.getColumnName() != null)
      {
        statement.setString(position++,(nodeGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //LINK_GEOM_METADATA_LOCATION
    GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
    if (linkGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (linkGeomMetadata.getTableName() != null)
      {
         statement.setString(position++, (linkGeomMetadata.getTableName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (linkGeomMetadata.getColumnName() != null)
      {
         statement.setString(position++, (linkGeomMetadata.getColumnName()));
      }
      else
      {
        statement.setNull(position++, Types.VARCHAR);
      }
    }

    //DIRECTIONALITY
    if (metadata.isUndirected())
    {
      statement.setString(position++, ("UNDIRECTED"));
    }
    else
    {
      statement.setString(position++, ("DIRECTED"));
    }

    //LINK_COST_COLUMN
    if (metadata.getLinkCostColumn() != null)
    {
      statement.setString(position++, (metadata.getLinkCostColumn()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_COST_COLUMN
    if (metadata.getNodeCostColumn() != null)
    {
       statement.setString(position++, (metadata.getNodeCostColumn()));
    }
    else
    {
      statement.setNull(position++, Types.VARCHAR);
    }

    //PATH_GEOM_METADATA_LOCATION
    GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
    // Two positions are consumed whether or not path geometry metadata exists.
    if (pathGeomMetadata == null)
    {
      //TABLE_NAME
      statement.setNull(position++, Types.VARCHAR);
      //COLUMN_NAME
      statement.setNull(position++, Types.VARCHAR);
    }
    else
    {
      //TABLE_NAME
      if (pathGeomMetadata.getTableName() != null)
      {
         statement.setString(position++, (pathGeomMetadata.getTableName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      }
      //COLUMN_NAME     
      if (pathGeomMetadata.getColumnName() != null)
      {
         statement.setString(position++, (pathGeomMetadata.getColumnName()));
      }
      else
      {
         statement.setNull(position++, Types.VARCHAR);
      }
    }

    //PATH_LINK_TABLE
    if (metadata.getPathLinkTableName() != null)
    {
       statement.setString(position++, (metadata.getPathLinkTableName()));
    }
    else
    {
       statement.setNull(position++, Types.VARCHAR);
    }
 
    //PARTITION_TABLE_NAME
    if(metadata.getPartitionTableName() != null)
    {
       statement.setString(position++, (metadata.getPartitionTableName()));
    }
    else
    {
       statement.setNull(position++, Types.VARCHAR);
    }

    //NODE_PARTITION_COLUMN
    if (columnNames.contains("NODE_PARTITION_COLUMN"))
    {
       // Optional columns depend on the caller's set exactly as in the insert, so both statements
       // must be built from the same column list.
       if (metadata.getNodePartitionColumn() != null)
       {
         statement.setString(position++, (metadata.getNodePartitionColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_PARTITION_COLUMN
    if (columnNames.contains("LINK_PARTITION_COLUMN"))
    {
       if (metadata.getLinkPartitionColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkPartitionColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //NODE_DURATION_COLUMN
    if (columnNames.contains("NODE_DURATION_COLUMN"))
    {
       if (metadata.getNodeDurationColumn() != null)
       {
         statement.setString(position++, (metadata.getNodeDurationColumn()));

       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }

    //LINK_DURATION_COLUMN
    if (columnNames.contains("LINK_DURATION_COLUMN"))
    {
       // After this last optional column, the upper-cased network name is bound as the final
       // parameter.
       if (metadata.getLinkDurationColumn() != null)
       {
         statement.setString(position++, (metadata.getLinkDurationColumn()));
       }
       else
       {
         statement.setNull(position++, Types.VARCHAR);
       }
    }
 
    //NETWORK NAME
    statement.setString(position++, (metadata.getName().toUpperCase()));

  }  // setModifyMetadataPStmt
 

 /**
  * A private method that takes a JGeometry object, converts it into
  * MDSYS.SDO_GEOMETRY and returns as STRUCT object to store the
  * geometry in the database
  * @param geometry The spatial object
  * @return STRUCT The MDSYS.SDO_GEOMETRY 
  */
  private STRUCT geometryToSTRUCT(Connection connection, JGeometry geometry)
    throws java.sql.SQLException
  {
    // JGeometry.store builds the SDO_GEOMETRY object through the given connection, so that
    // connection must be open when this runs.
    STRUCT struct = JGeometry.store(geometry, connection);
    return struct;
  } 



  private ARRAY numberArrayToARRAY(Connection connection, int[] numberArray)
    throws SQLException
  {
    // The descriptor is resolved by type name through the connection before the null check, so
    // this lookup happens even when the input array is null.
    ArrayDescriptor arrayDesc =
      ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", connection);
    ARRAY crossedNodes = null;

    // A null input returns null. A zero-length int array still produces an ARRAY, one with no
    // elements.
    if (numberArray != null)
    {
      crossedNodes = new ARRAY(arrayDesc, connection, numberArray);
    }
    return crossedNodes; 
  } 


  /**
   * The outer map's values are inner HashMaps keyed by Integer node ID. The search returns the
   * node from the first inner map that holds the ID. For example, with inner maps {1→a} and {5→b},
   * ID 5 returns b and ID 7 returns null. HashMap iteration order is unspecified, so if one ID
   * sits in two inner maps, either Node may be returned.
   */
  private Node findNetworkNode(HashMap modifiedNodes, int nodeId)
  {
    if (modifiedNodes == null) return null;

    Collection htv = modifiedNodes.values();
    
    if (htv == null) return null;
    
    Iterator iter = htv.iterator();
    
    while (iter.hasNext())
    {
      // Each value is cast to HashMap, so any other value type throws ClassCastException; null
      // inner maps are simply skipped.
      HashMap htn = (HashMap)iter.next();
      
      if (htn != null)
      {
        // If the ID is present but mapped to null, null is returned at once and the remaining
        // inner maps are not searched.
        if (htn.containsKey(new Integer(nodeId)))
        {
           return (Node)htn.get(new Integer(nodeId));
        }
      }
    }
    
    return null;
  }



  /**
   * Same two-level scan as findNetworkNode, but over inner maps keyed by Integer link ID and
   * holding Link objects.
   */
  private Link findNetwokLink(HashMap modifiedLinks, int linkId)
  {
    if (modifiedLinks == null) return null;

    Collection htv = modifiedLinks.values();

    if (htv == null) return null;
    
    Iterator iter = htv.iterator();
    
    while (iter.hasNext())
    {
      HashMap htl = (HashMap)iter.next();
      
      if (htl != null) 
      {
        if (htl.containsKey(new Integer(linkId)))
        {
           return (Link)htl.get(new Integer(linkId));
        }
      }
    }
    
    return null;
  }

 

 /**
  * Paths sit in one flat map keyed by Integer path ID, so a single get suffices. A null map and an
  * absent ID both give null.
  */
 private Path findNetwokPath(HashMap modifiedPaths, int pathId)
  {
    if (modifiedPaths == null) return null;
    else return (Path)(modifiedPaths.get(new Integer(pathId))); 
  }


  /**
   * Reports a lock failure only when the message text contains the ORA-00054 code; any other
   * message gives false.
   */
  private boolean isLockException(SQLException sqle)
  {
   
    boolean lockException = false;

    if (sqle instanceof SQLException)
    {
     
      if ((sqle.getMessage()).indexOf("ORA-00054") != -1)
        lockException = true;
    }
    return lockException;

  } 

  /**
   * Looks only at the first "(" and the first ")". "f(x)" gives 1 and 3, so true. ")(" gives 1 and
   * 0, so false. Text with no parentheses gives -1 and -1, so false. A null predicate is false.
   */
  private boolean isFunctionName(String sqlPredicate)
  {
    if (sqlPredicate != null)
    {
      int index1 = sqlPredicate.indexOf("(");
      int index2 = sqlPredicate.indexOf(")");

      // The explicit -1 checks matter: without them "a)" would give -1 < 1 and count as a call.
      if ((index1 < index2) && (index1 != -1) && (index2 != -1))
        return true;
      else 
        return false;
    }
    else
      return false;
  } 


  /**
   * Accepts a null predicate, meaning no link filter. A non-null one must contain "l." or "L."
   * somewhere. "l.cost > 5" passes, "cost > 5" fails, and an empty string fails because it is not
   * null.
   */
  private boolean checkSQLLinkFilter(String inputString)
  {

    // Allow blank SQL link predicate          
    if (inputString == null)
    {
      return true;
    }
    else
    {
      // Matching is a plain substring search anywhere in the text, so any word ending in l or L
      // followed by a dot also satisfies it.
      if ((inputString.indexOf("l.") == -1) && (inputString.indexOf("L.") == -1))
      {
         return false;
      } 
      else return true;
    }
  } 

  /**
   * Mirrors checkSQLLinkFilter with the "n." and "N." prefixes. A null node predicate passes, and
   * "n.id = 3" passes while "id = 3" fails.
   */
  private boolean checkSQLNodeFilter(String inputString)
  { 
    // Allow blank SQL node predicate
    if (inputString == null)
    { 
      return true;
    } 
    else 
    {
      if ((inputString.indexOf("n.") == -1) && (inputString.indexOf("N.") == -1))
      {
          return false;
      } 
      else return true;
    } 
  } 

} // NetworkAdapterSDO
