package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * This interface is implemented by other classes that store a specific network model.
 */
public interface Network extends Cloneable, Serializable
{
  // Constants
  /**
   * Constant used to represent a Logical Network.
   */  
  static final public int LOGICAL_NETWORK = 0;

  /**
   * Constant used to represent a Spatial Network.
   */  
  static final public int SPATIAL_NETWORK = 1;

  /**
   * The link is undirected.
   */
  static final public int UNDIRECTED_LINK = 0;

  /**
   * The link is bi-directed.
   */
  static final public int BIDIRECTED_LINK = 1;

  /**
   * The link is directed.
   */
  static final public int DIRECTED_LINK = 2;
  
  /**
   * The link geometry type is SDO_GEOMETRY.
   */
  static final public int SDO_GEOMETRY_TYPE = 1;
  
  /**
   * The link geometry type is LRS_GEOMETRY.
   */
  static final public int LRS_GEOMETRY_TYPE = 2;
  
  /**
   * The link geometry type is TOPO_GEOMETRY.
   */
  static final public int TOPO_GEOMETRY_TYPE = 3;

  /**
   * The network type of a complex network.
   */
  static final public String NETWORK_COMPLEX = "COMPLEX";

  /**
   * Returns the network metadata for a network
   * @return the NetworkMetadata object
   * @see NetworkMetadata
   */
  public NetworkMetadata getMetadata();
  
  /**
   * Lists the name of this network
   * @return the name of the network
   */
  public String getName();
  
  /**
   * Returns the list of nodes in the network.
   * @return the list of nodes in the network
   * @see Node
   */
  public Node[] getNodeArray();
  
  /**
   * Returns the list of nodes in the network.
   * @return an Iterator for the list of nodes in the network
   * @see Node
   * @see #getNodeArray
   * @see #getLinks
   */
  public Iterator getNodes();
  
  /**
   * Returns the list of nodes in the network that are outside a partition.
   * These nodes are NOT a part of the partition, but are adjacent to this partition.
   * @return an iterator of Node objects
   * @see Node
   */
  public Iterator getExternalNodes();
  
  /**
   * Boolean-flag overload of getNodeArray(). getNoOfNodes(boolean flag) documents its flag as
   * counting nodes within the partition.
   */
  public Node[] getNodeArray(boolean flag);
  
  /**
   * Iterator form of getNodeArray(boolean flag).
   */
  public Iterator getNodes(boolean flag);
  
  /**
   * Flag-taking form of getExternalNodes().
   */
  public Iterator getExternalNodes(boolean flag);
  
  /**
   * Returns the list of nodes in the network that are in a particular category
   * @return the list of nodes in the network that are in the specified category
   * @see Node
   */
  public Node[] getNodeArray(int category);
  
  /**
   * Returns the list of nodes in the network that are in a particular category
   * @return an Iterator for the list of nodes in the network that are in the specified category
   * @see Node
   */
  public Iterator getNodes(int category);
  
  /**
   * Optimized version of getNodes(int category) method.It returns an Iterator of the ExternalNode objects of this partition and the specified category.
   * Use this to retrieve only the external nodes. This avoids retrieving in-network nodes, which are not required if only the external nodes are required.
   * @param category which can be both Node.IN_NETWORK or Node.EXTERNAL_NETWORK node
   * @return an Iterator of the Node objects
   * @see Node
   */
  public Iterator getExternalNodes(int category);
  
  /**
   * Selects nodes by the string argument, which is passed to the implementation as given.
   */
  public Node[] getNodeArray(String fieldListInClause);
  
  /**
   * Iterator form of getNodeArray(String).
   */
  public Iterator getNodes(String fieldListInClause);
  
  /**
   * External-node form of the String-argument selection.
   */
  public Iterator getExternalNodes(String fieldListInClause);
    
  /**
   * Link versions of the node accessors above, with the same array and Iterator split.
   */
  public Link[] getLinkArray();
  
  /**
   * Iterator form of getLinkArray().
   */
  public Iterator getLinks();
  
  /**
   * Link counterpart of getExternalNodes().
   */
  public Iterator getExternalLinks();
    
  /**
   * Boolean-flag overload. getNoOfLinks(boolean inPartition) documents the partition count for
   * links.
   */
  public Link[] getLinkArray(boolean flag);
  
  public Iterator getLinks(boolean flag);
  
  public Iterator getExternalLinks(boolean flag);
    
  /**
   * Category selection for links, as getNodeArray(int) does for nodes.
   */
  public Link[] getLinkArray(int category);
  
  public Iterator getLinks(int category);

  /**
   * Selects links by the string argument, which is passed to the implementation as given.
   */
  public Link[] getLinkArray(String fieldListInClause);
  
  public Iterator getLinks(String fieldListInClause);
  
  public Iterator getExternalLinks(String fieldListInClause);
  
  /**
   * Returns the number of nodes in a network.
   * @return the number of nodes in the network.
   */
  public int getNoOfNodes();

  /**
   * Returns the number of nodes in the partition.
   * @return the number of nodes in the partition.
   */
  public int getNoOfNodes(boolean flag);

  /**
   * Returns the number of nodes of a network in a particular category (IN_NETWORK/ENDPOINT).
   * @return the number of nodes in the network in a particular category (IN_NETWORK/ENDPOINT).
   */
  public int getNoOfNodes(int category);
  
  /**
   * Returns the number of links in a network.
   * @return the number of links in the network.
   */
  public int getNoOfLinks();
  
  /**
   * Returns the number of links in a partition. For non partitioned network, it returns number of links in the network.
   * @return the number of links in a partition.
   */
  public int getNoOfLinks(boolean inPartition);
  
  /**
   * Returns the number of links of the specified category.
   * @return the number of links of the specified category. 
   */
  public int getNoOfLinks(int category);
  
  /**
   * Returns the number of paths in a network.
   * @return the number of paths in a network.
   */
  public int getNoOfPaths();
  
  /**
   * Returns the number of paths in the partition. For non partitioned networks, it returns the number of paths in the entire network.
   * @return the number of paths in the partition.
   */
  public int getNoOfPaths(boolean inPartition);
  
  /**
   * Checks whether a Network is connected
   * @return whether a Network is connected
   */
  public boolean isConnected();
  
  /**
   * Determines if the Network is directed. Even if one of the links in the network is DIRECTED, this method returns TRUE. For logical networks, the method returns FALSE.
   * @return whether network has DIRECTED links
   */
  public boolean isDirected();
  
  /**
   * Determines if the Network is undirected. Even if one of the links in the network is UNDIRECTED, this method returns TRUE. For logical networks, the method returns FALSE.
   * @return whether network has UNDIRECTED links
   */
  public boolean isUndirected();
  
  /**
   * Determines if the Network is logical
   * @return whether a Network is logical
   */
  public boolean isLogical();
  
  /**
   * Determines if the Network is spatial
   * @return whether a network is spatial
   */
  public boolean isSpatial();
  
  /**
   * Determines if the link geometries are of LRS_GEOMETRY type.
   * @return whether Network is LRS enabled
   */
  public boolean isLRSGeometry();
  
  /**
   * Determines if the link geometries are of SDO_GEOM type.
   *  @return whether Network is SDO Geom
   */
  public boolean isSDOGeometry();
  
  /**
   * Determines if the link geometries are of TOPO_GEOMETRY type.
   * @return whether Network is Topo Geom
   */
  public boolean isTopoGeometry();
  
  /**
   * Determines if the Network is hierarchical
   * @return whether a network is hierarchical
   */
  public boolean isHierarchical();
    
  /**
   * Returns the number of hierarchy levels. Multiple overlapping networks are represented as a 
   * single Network object with multiple network levels in case of geometric networks like networks 
   * with Topology geometry or networks with LRS geometry. Only used for networks with TOPOLOGY/LRS 
   * geometry. Hence, a Network object is not hierarchical and its hierarchical level is 1.
   * @return the number of hierarchy levels
   */
  public int getNoOfHierarchyLevels();
    
  /**
   * Returns the number of Partitions in the network. If a network is not a partitioned one, it returns zero.
   * @return the number of Partitions in the network
   */
  public int getNoOfPartitions();
  
  /**
   * Clears the network objects maintained in memory.
   */  
  public void clear();
  
  /**
   * Returns the node with the primary key
   * @param id node ID of the node
   * @return the node with the requested primary key
   * @see Node
   * @see #getNode(String)
   */
  public Node getNode(int id) throws NetworkDataException;
  
  /**
   * Returns the node with the primary key
   * @param id node ID of the node
   * @return the node with the requested primary key
   * @see Node
   * @see #getNode(int)
   */
  public Node getNode(String id) throws NetworkDataException;
  
  /**
   * Returns the link with the primary key
   * @param id link ID of the link
   * @return the link with the given ID
   * @see Link
   * @see #getLink(String)
   */
  public Link getLink(int id) throws NetworkDataException;
  
  /**
   * Returns the link with the primary key
   * @param id link ID of the link
   * @return the link with the given ID
   * @see Link
   * @see #getLink(int)
   */
  public Link getLink(String id) throws NetworkDataException;
  
  /**
   * Returns a link connecting the specified nodes, if such a link exists.
   * @param startNodeId the link start node ID
   * @param endNodeId the link end node ID
   * @return a link between the start and end node
   * @see Link
   */
  public Link getLink(int startNodeId, int endNodeId) throws NetworkDataException;
  
  /**
   * Returns a path for the path ID. This only returns a Path in case of a stored path.
   * @param id path ID of the path
   * @return the path for the path ID
   * @see Path
   * @see #getPath(String)
   */
  public Path getPath(int id) throws NetworkDataException;
  
  /**
   * Returns a path for the path ID. This only returns a Path in case of a stored path.
   * @param id path ID of the path
   * @return the path for the path ID
   * @see Path
   * @see #getPath(int)
   */
  public Path getPath(String id) throws NetworkDataException;

  /**
   * Returns an array of the paths in the network.
   * @return an array of paths
   * @see Path
   * @see #getPaths
   */

  public Path[] getPathArray();
  
  /**
   * Returns an iterator of the paths in the network.
   * @return an Iterator of paths
   * @see Path
   * @see #getPathArray
   */

  public Iterator getPaths();
  
  /**
   * Boolean-flag overload of getPathArray(). getNoOfPaths(boolean inPartition) documents the
   * partition count for paths.
   */
  public Path[] getPathArray(boolean flag);
  
  /**
   * Iterator form of getPathArray(boolean flag).
   */
  public Iterator getPaths(boolean flag);
  
  /**
   * Returns an array of paths between source and target Node identified by the whereClause.
   * @param whereClause condition specifying the source and target Node
   * @return an array of paths between source and target Node
   * @see Path
   * @see #getPaths(String)
   */

  public Path[] getPathArray(String whereClause);
  
  /**
   * Returns an iterator of Path between sourceNode and targetNode identified by the whereClause.
   * @param whereClause condition specifying the source and target Node
   * @return an Iterator of paths between source and target Node
   * @see Path
   * @see #getPathArray(String)
   */
  public Iterator getPaths(String whereClause);
  
  /**
   * Adds the node to the network
   * @param node the node to be added
   * @see Node
   */
  public void addNode(Node node) throws NetworkDataException;
  
  /**
   * Adds an array of nodes to the network
   * @param nodes an array of node to be added
   * @see Node
   */
  public void addNodes(Node[] nodes) throws NetworkDataException;
  
  /**
   * Adds a node on a link for which the geometry is specified
   * The Node is created on the link with the link geometry on the basis of the distanceOnLink.
   * @param link Link on which the node needs to be added
   * @param distanceOnLink the distance on the link at which the node needs to be added
   * @param is3D Should we consider the z coordinate when computing the point on the link
   * @return the Node lying on the link using the distance specified in distanceOnLink
   * @see Link
   */
  public Node addNode(Link link, double distanceOnLink, boolean is3D) throws NetworkDataException;
  
  /**
   * Adds a temporary node on a link for which the geometry is specified. Note that this node is valid only during the lifetime of this Network object. It is not persisted.
   * @param link Link on which the node needs to be added
   * @param distanceOnLink the distance on the link at which the node needs to be added
   * @return the Node lying on the link using the distance specified in distanceOnLink
   * @see Link
   */
  public Node addTemporaryNode(Link link, double distanceOnLink) throws NetworkDataException;
  
  /**
   * Adds a link to a network
   * @param link the link to be added
   * @see Link
   */
  public void addLink(Link link) throws NetworkDataException;
  
  /**
   * Adds a group if links to a network
   * @param links the links to be added
   * @see Link
   */
  public void addLinks(Link[] links) throws NetworkDataException;
  
  /**
   * Deletes a node from a network.
   * @param nodeId the node ID of the node to be deleted
   */
  public void deleteNode(int nodeId) throws NetworkDataException;
  
  /**
   * Deletes a node from a network.
   * @param nodeId the node ID of the node to be deleted
   */
  public void deleteNode(String nodeId) throws NetworkDataException;
  
  /**
   * Determines if the node belongs to the Network and deletes that node.
   * @param node the node to be deleted
   */
  public void deleteNode(Node node);
  
  /**
   * Deletes a link from a directed or undirected network.
   * @param linkId the link ID of the link to be deleted
   */
  public void deleteLink(int linkId) throws NetworkDataException;

  /**
   * Deletes a link from a directed or undirected network.
   * @param linkId the link ID of the link to be deleted
   */
  public void deleteLink(String linkId) throws NetworkDataException;
  
  /**
   * Determines if the link belongs to the Network and deletes that link.
   * @param link the link to be deleted
   */
  
  public void deleteLink(Link link);
  
  /**
   * Adds a path to a network
   * @param path the path to be added to the network
   * @see Path
   */
  public void addPath(Path path) throws NetworkDataException;
  
  /**
   * Add a set of paths to a network
   * @param paths the paths to be added to the network
   * @see Path
   */
  public void addPaths(Path[] paths) throws NetworkDataException;
  
  /**
   * Deletes a path from the network
   * @param pathId ID of the path to be deleted
   * @see Path
   */
  public void deletePath(int pathId) throws NetworkDataException;

  /**
   * Deletes a path from the network
   * @param pathId ID of the path to be deleted
   * @see Path
   */
  public void deletePath(String pathId) throws NetworkDataException;
  
  /**
   * Determines if the Path belongs to the Network and deletes that Path
   * @param path Path to be deleted
   */
  
  public void deletePath(Path path);
 
  /**
   * Takes the value to reset to.
   */
  public void resetComponentNo(int value);

  /**
   * Returns true if the network is a tree.
   */

  public boolean isTree();

  /**
   * Maximum Node ID in the the network.
   */

  public int getMaxNodeID();
  
  /**
   * Maximum Link ID in the the network.
   */

  public int getMaxLinkID();
  
  /**
   * Maximum Path ID in the the network.
   * Returns the maximum Path ID in the network.
   */

  public int getMaxPathID();
  
  /**
   * Returns an array of nodes with IDs beginning with a negative number.
   * @return an array of nodes with IDs beginning with a negative number.
   * @see Node
   */

  public Node[] getTemporaryNodeArray();
  
  /**
   * Returns an array of links with IDs beginning with a negative number.
   * @return an array of links that have IDs beginning with a negative number.
   * @see Link
   */

  public Link[] getTemporaryLinkArray();
  
  /**
   * Deletes all the temporary nodes and links in this network.
   */
  public void deleteTemporaryElements();
  
  /**
   * Creates a new Network composed of all the nodes, links and paths within the specified MBR.
   * @param search the MBR in which the SubNetwork is the be found
   * @return a Network which lies within the MBR specified
   */

  public Network getSubNetwork(MBR search);

  /**
   * Adds the nodes, links and paths of another network to this network. This method is only supported for networks which share a common type and schema. it cannot be used with hierarchical networks.
   * @param network2 the other network which needs to be added
   */
  public void addNetwork(Network network2) throws NetworkDataException;
  
  /**
   * Deletes all the Nodes, Links and Partitions of the subnetwork from the network. This method is only supported for networks which share a common type and schema. It cannot be used with hierarchical networks.
   * @param subNetwork a Network which is to be deleted from the Network
   */
  public void deleteNetwork(Network subNetwork) throws NetworkDataException;
  
  /**
   * Sets the number of hierarchy levels.
   * @param levelNumber the number of hierachy levels
   */
  public void setNoOfHierarchyLevels(int levelNumber);

  /**
   * Returns the Multiple overlapping networks at level index
   * @return a NetworkObject for index
   */
  public Network getNetworkAt(int index);
  
  /**
   * Return the node table name
   * @return the node table name.
   */      
  public String getNodeTableName();
  
  /**
   * Return the link table name
   * @return the link table name.
   */      
  public String getLinkTableName();

  /**
   * Return the path table name
   * @return the path table name.
   */
  public String getPathTableName();
  
  /**
   * Return the path-link table name
   * @return the path-link table name.
   */
  public String getPathLinkTableName();
  
  /**
   * Return the partition table name
   * @return the partition table name.
   */
  public String getPartitionTableName();
  
  /**
   * Return the LRS table name
   * @return the LRS table name.
   */
  public String getLRSTableName();
  
  /**
   * Return the geometry column name of the node geometry in the node table
   * @return the node geometry column name.
   */
  public String getNodeGeomColumn();

  /**
   * Returns the geometry column name of the link geometry in the link table
   * @return the link geometry column name.
   */
  public String getLinkGeomColumn();

  /**
   * Returns name of the link cost column 
   * @return a String that refers to the link cost column name.
   */
  public String getLinkCostColumn();

  /**
   * Returns name of the node cost column 
   * @return a String that refers to the node cost column name.
   */
  public String getNodeCostColumn();

  /**
   * Returns name of the LRS geometry column
   * @return the LRS geometry column name.
   */
  public String getLRSGeomColumn();
  
    /**
   * Returns the path geometry column name of the path geometry in the path table
   * @return the path geometry column name.
   */

    public String getPathGeomColumn();
   
  /**
   * Returns the cache object used by this network.
   */
  public NetworkCache getNetworkCache();
  
  /**
   * Name of the view the metadata is read from.
   */
  public String getMetadataViewName();
  
  /**
   * Array of node hierarchy levels. Compare getNoOfHierarchyLevels, which is 1 for a
   * non-hierarchical network.
   */
  public int[] getNodeHierarchyLevelArray();
  /**
   * Array of link hierarchy levels, the link counterpart of getNodeHierarchyLevelArray.
   */
  public int[] getLinkHierarchyLevelArray();
  
  /**
   * Bounding rectangle of the network. getSubNetwork takes an MBR of the same type.
   */
  public MBR getMBR();
  
  /**
   * Returns the nodes for one partition ID as a Set.
   */
  public Set getNodesByPartitionID(int id);
  
  /**
   * Link counterpart of getNodesByPartitionID.
   */
  public Set getLinksByPartitionID(int id);

  /**
   * Path counterpart of getNodesByPartitionID.
   */
  public Set getPathsByPartitionID(int id);
  
  /**
   * Read side of setNodePartitionColumn.
   */
  public String getNodePartitionColumn();
  /**
   * Read side of setLinkPartitionColumn.
   */
  public String getLinkPartitionColumn();
  
  // for storing data on from the user/client.
  public Object getUserData();
  
  /**
   * Unkeyed form of user data; the keyed pair setUserData(String, Object) and getUserData(String)
   * is declared separately.
   */
  public void setUserData(Object obj);
  
  /**
   * Compare the isTransient arguments of the NetworkAdapter read methods.
   */
  public boolean isPersistent();
  
  /**
   * Category values match those taken by getNodeArray(int) and getLinkArray(int).
   */
  public void setCategory(int category);
  
  /**
   * NetNode.kCost adds a node's cost to the link cost only when this returns true.
   */
  public boolean hasNodeCost();
  
  /**
   * Reports whether the network is modified.
   */
  public boolean isModified();

  /**
   * Compare getNoOfPartitions, documented to return zero when the network is not partitioned.
   */
  public boolean isPartition();

  /**
   * Compare isPartition; getNoOfPartitions gives the partition count.
   */
  public boolean isPartitioned();

  /**
   * Pairs with readNetworkByNodePartition in NetworkAdapter.
   */
  public boolean partitionedByNode();

  /**
   * Pairs with readNetworkByLinkPartition in NetworkAdapter.
   */
  public boolean partitionedByLink();
  
  /**
   * Redeclared public because Object.clone is protected; Network extends Cloneable so that
   * implementations can copy.
   */
  public Object clone();
  
  /**
   * Returns a network that is the intersection 
   * of this network and the input network. 
   * @param input the network to intersect with
   * @return the intersection network
   * @throws NetworkDataException
   */
  public Network intersectNetwork(Network input)
          throws NetworkDataException;

  /**
   * NetworkAdapter maps between network IDs and names.
   */
  public int getNetworkID();
  
  /**
   * Requests that this network maintains a string id column for all 
   * node, link,and path elements. This method can only be called prior to
   * network creation because the additional indexes are created prior to
   * fetching of network objects and are cached for the lifetime of this
   * network object. When a network object is cached in the database then it 
   * will be restored with these indexes next time it is read.
   * This method sets the node, link and path IDs to be the default columns. 
   * @see Network#setStringIDIndex(NDMStringID, NDMStringID, NDMStringID)
   * @see NDMID
   * @see NDMStringID
   */
  public void setStringIDIndex() throws NetworkDataException;
  
  /**
   * Requests that this network maintains a string id column for all 
   * node, link,and path elements. This method can only be called prior to
   * network creation because the additional indexes are created prior to
   * fetching of network objects and are cached for the lifetime of this
   * network object. When a network object is cached in the database then it 
   * will be restored with these indexes next time it is read.
   * @param nodeID NDMStringID of the nodes in the network.
   * @param linkID NDMStringID of the links in the network.
   * @param pathID NDMStringID of the paths in the network.
   * If this value is null, then no index is created for paths.
   * @see Network#setStringIDIndex()
   * @see NDMID
   * @see NDMStringID
   */
  public void setStringIDIndex(NDMStringID nodeID,NDMStringID linkID,
                               NDMStringID pathID) throws NetworkDataException;
                               
  /**
   * Returns true if this network has the string id column enabled.
   * @return true if string id enabled.
   * @see #setStringIDIndex()
   */
  public boolean hasStringID();
  
  /**
   * Reports whether the network is simple.
   */
  public boolean isSimple();
  
  /**
   * IDs of the networks outside this one; compare getExternalNodes and getExternalLinks.
   */
  public int[] getExternalNetworkIDs(); 
  
  /**
   * Compare getNoOfPartitions and the partition ID arguments of NetworkAdapter.
   */
  public int getPartitionID();
  
  /**
   * Sets the column that getNodePartitionColumn returns.
   */
  public void setNodePartitionColumn(String partCol);
  /**
   * Sets the column that getLinkPartitionColumn returns.
   */
  public void setLinkPartitionColumn(String partCol);
  
  /**
   * Reports whether the network is read-only.
   */
  public boolean isReadOnly();
  
  /**
   * Enable/disable temporary caching for this network. When enabled, temporary
   * nodes/links will be added to the internal cache defined for persistent
   * nodes and links, thus allowing all the supported network operations
   * such as routing, buffer, nearest neighbor etc. for the temporary elements.
   * @param flag set to true to enable temporary caching.
   * When the flag is set to true then this network keeps track of all the
   * temporary nodes/links added to it and allows further
   * operations such as a best_first_search on these elements. 
   * When this flag is set back to false, 
   * all the temporary elements are dropped,
   * the temporary cache is destroyed and the normal processing resumes.
   * @see #clearTemporaryCache
   * @see #addNode
   * @see #addLink
   */
  public void setTemporaryCachingEnabled(boolean flag);
  
  /**
   * Clears all temporary elements (nodes and links) from a network's temporary
   * cache.
   * @see setTemporaryCachingEnabled
   * @see addNode
   * @see addLink
   * @see deleteNode
   * @see deleteLink
   * @see deleteTemporaryElements 

   */
  public void clearTemporaryCache();
  
  /**
   * Determines whether a node is available in this network.
   * @see Network#setTemporaryCachingEnabled
   * @see Node
   * @see Network#addNode
   * @see Network#deleteNode
   */
  public boolean containsNode(int id);
  
  /**
   * Determines whether a link is available in this network.
   * @see Network#setTemporaryCachingEnabled
   * @see Link
   * @see Network#addLink
   * @see Network#deleteLink
   */
  public boolean containsLink(int id);
  
  /**
   * Determines whether a path is available in this network.
   * @see Network#setTemporaryCachingEnabled
   * @see Node
   * @see Network#addPath
   * @see Network#deletePath
   */
  public boolean containsPath(int id);
  
  /**
   * Determines whether a node is available in this network.
   * @see Network#setTemporaryCachingEnabled
   * @see Node
   * @see Network#addNode
   * @see Network#deleteNode
   */
  public boolean containsNode(String id);
  
  /**
   * Determines whether a link is available in this network.
   * @see Network#setTemporaryCachingEnabled
   * @see Link
   * @see Network#addLink
   * @see Network#deleteLink
   */
  public boolean containsLink(String id);
  
  /**
   * Determines whether a path is available in this network.
   * @see Network#setTemporaryCachingEnabled
   * @see Node
   * @see Network#addPath
   * @see Network#deletePath
   */
  public boolean containsPath(String id);

  /**
   * Sets the partition table name for a partitioned network.
   * @param tablename partition table name
   */
  
  public void setPartitionTableName(String tablename);
  
  /**
   * Sets the name of the duration column for nodes in a network.
   * @param node_duration name of the node duration column
   * @see Network#getNodes
   * @see Network#getNodeDurationColumn
   */
  public void setNodeDurationColumn(String node_duration);
  
  /**
   * Sets the name of the duration column for links in a network.
   * @param link_duration name of the link duration column
   * @see Network#getLinks
   * @see Network#getLinkDurationColumn
   */
  public void setLinkDurationColumn(String link_duration);
  
  /**
    * Gets the name of the duration column for nodes in a network.
    * @see Network#setNodeDurationColumn
    * @see Node
    */
  public String getNodeDurationColumn();
  
  /**
    * Gets the name of the duration column for links in a network.
    * @see Network#setLinkDurationColumn
    * @see Link
    */
  public String getLinkDurationColumn();
  
  /**
   * Sets an Object on the Network which can used by clients to store temporary information. This object should not be persisted.
   * @param key key under which the object is stored
   * @param userObj a user object which needs to be saved in the Network
   */
  public void setUserData(String key, Object userObj);
  
  /**
   * Retrieves the User object which is associated with the Network.
   */
  public Object getUserData(String key);
  
  /**
    * Returns an array of Nodes in the network near specified location.
    * The returned nodes are in increasing order of distances from the location.
    * @param x x coordinate of the specified location
    * @param y y coordinate of the specified location
    * @return array of Nodes in the network near the location
    */
  public Node[] nearestNode(double x, double y);

  /**
    * Returns an array of Links in the network near specified location.
    * @param x x coordinate of the specified location
    * @param y y coordinate of the specified location
    * @return array of Links in the network near the location
    */
  public Link[] nearestLink(double x, double y);
}
