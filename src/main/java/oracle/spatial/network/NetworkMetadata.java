package oracle.spatial.network;

import java.io.Serializable;

/**
 * This interface defines the metadata for a spatial network. 
 * It is used with <code>Network</code>.
 * 
 * @see Network
 */

public interface NetworkMetadata extends Cloneable,Serializable
{
    /** Network categories. */
    public static final int CATEGORY_LOGICAL = 0;
    public static final int CATEGORY_SPATIAL = 1;

    /** Geometry types of nodes and links. */
    public static final int GEOMETRY_TYPE_NULL = 0;
    public static final int GEOMETRY_TYPE_SDO  = 1;
    public static final int GEOMETRY_TYPE_LRS  = 2;
    public static final int GEOMETRY_TYPE_TOPO = 3;

    /** Link direction types. */
    public static final int DIRECTION_TYPE_UNDIRECTED          = 0;
    public static final int DIRECTION_TYPE_WEIGHTED_UNDIRECTED = 1;
    public static final int DIRECTION_TYPE_DIRECTED            = 2;

    /**
     * Access the user name.
     */
    public String getUser();

    /**
     * Access the network name.
     */

    public String getName();
   
    /**
     * Access the network category.
     */

    public int getCategory();
    
    
   /**
    * Access the type of network compliant with this metadata.
    */

   public String  getType();

   /**
    * Access the link direction criterion for this network.
    */
   
   public int  getLinkDirection();


   /**
    * Access the geometry type for nodes and links in this network.
    */
   
   public int  getGeometryType();


   /**
    * Access the user data associated with this metadata.
    */
   
   public Object  getUserData();

   /**
    * Set the user data for this metadata.
    */

   public void setUserData(Object object);

   /**
    * Access the geometry metadata for nodes.
    */
   
   public GeometryMetadata getNodeGeomMetadata();

   /**
    * Access the geometry metadata for links.
    */
   
   public GeometryMetadata getLinkGeomMetadata();

   /**
    * Access the geometry metadata for LRS (Linear Reference System).
    */
   
   public GeometryMetadata getLRSGeomMetadata();
   
   /**
    * Access the geometry metadata for paths.
    */
   
   public GeometryMetadata getPathGeomMetadata();
   

   /**
    * Access user defined cost for links.
    */
   
   public String getLinkCostColumn();

   /**
    * Access user defined cost for nodes.
    */

   public String getNodeCostColumn(); 
   
   /**
    * Access the user defined partition table name for this metadata. 
    */
   
   public String getPartitionTableName ();

   /**
    * Access the user defined column name (in the node table) for partitioning. 
    */
   
   public String getNodePartitionColumn ();

   /**
    * Access the user defind column name (in the link table) for partitioning. 
    */
   
   public String getLinkPartitionColumn ();


   /**
    * Access the no of hierarchical levels.
    */
   
   public int  getNoOfHierarchyLevels();

   /**
    * Access the no of partitions.
    */

   public int  getNoOfPartitions();

  /**
   * Access the path link table name.
   */
   
   public String getPathLinkTableName();

   /**
    * Does the network have link levels.
    */
   
   public boolean isHierarchical();

   /**
    * Does this network have geometry or lrs geometry.
    */
   
   public boolean isSpatial();

   /**
    * Is this network a logical network.
    */
   
   public boolean isLogical();

   /**
    * Is this network a directed network.
    */
   
   public boolean isDirected();

   /**
    * Is this network a undirected network.
    */
   
   public boolean isUndirected();

   /**
    * Set the number of hierarchical levels.
    */
   
   public void setNoOfHierarchyLevels(int levels);

   /**
    * Set the number of partitions.
    */

   public void setNoOfPartitions(int partitions);

   /**
    * Check if the network geometries are of SDOGEOMETRY type.
    */
   
   public boolean isSDOGeometry();

   /**
    * Check if the network geometries are of LRS (Linear
    * Reference System) type.
    */
   
   public boolean isLRSGeometry();

   /**
    * Check if the network geometries are of TopoGeometry type.
    */
   public boolean isTopoGeometry();

   /**
    * Set the network category.
    */

   public void setCategory(int category);

   /**
    * Returns a clone of this metadata object.
    */

   public Object clone();

   /**
    * Access the network id for identification purpose.
    */

   public int getNetworkID();

   /**
    * Access the network object associated with this metadata object.
    */

   public Network getNetwork();

   /**
    * Set the node geometry metadata object for this metadata object.
    */

   public void setNodeGeomMetadata(GeometryMetadata nodeGeomMetadata);

   /**
    * Set the link geometry object for this metadata object.
    */

   public void setLinkGeomMetadata(GeometryMetadata linkGeomMetadata);

   /**
    * Set the path geometry metadata object for this metadata object.
    */

   public void setPathGeomMetadata(GeometryMetadata pathGeomMetadata);

   /**
    * Set the LRS geometry metadata object for this metadata object.
    */

   public void setLRSGeomMetadata(GeometryMetadata lrsGeomMetadata);

   /**
    * Set the link cost column(attribute) for this metadata object.
    */

   public void setLinkCostColumn(String linkCostColumn);

   /**
    * Set the node cost column for this metadata object.
    */

   public void setNodeCostColumn(String nodeCostColumn);

   /**
    * Set the node partition column for this metadata object.
    */

   public void setNodePartitionColumn(String nodePartitionColumn);

   /**
    * Set the link partition column for this metadata object.
    */

   public void setLinkPartitionColumn(String linkPartitionColumn);

   /**
    * Set the type column for this metadata object. 
    */

   public void setType(String type);

   /**
    * Set the link direction criterion for this metadata object.
    */

   public void setLinkDirection(int direction);

   /** 
    * Set the geometry type for this metadata object. 
    */

   public void setGeometryType(int geomType);

   /**
    * Check if the geometry is of simple type.
    */

   public boolean isSimple();

   /**
    * Check if the geometry is of complex type.
    */

   public boolean isComplex();

   /**
    * Set the partition table name for this metadata object.
    */

   public void setPartitionTableName(String partitionTableName);

   /**
    * Set the node duration column name for this metadata object.
    */

   public void setNodeDurationColumn(String nodeDurationCol);

   /**
    * Set the link duration column name for this metadata object.
    */

   public void setLinkDurationColumn(String linkDurationCol);

   /**
    * Access the node duration column name for this metadata object.
    */

   public String getNodeDurationColumn();

   /**
    * Access the link duration column name for this metadata object.
    */

   public String getLinkDurationColumn();

   /**
    * Is this network partitioned.
    */

   public boolean isPartitioned();
   
   /**
    * get the Topology Name associated with this Metadata
    *
    */
   public String getTopology();
   /**
    * Set the user data for this metadata
    *
    */
   public void setUserData(String propertyName, Object propertyValue);
   
   /**
    * get the user data for this metadata
    *
    */
   public Object getUserData(String propertyName);
}
