package oracle.spatial.network;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;

public class NetworkFactory
{
  /**
   * Instances can only be created inside this class; callers use the static methods.
   */
  private NetworkFactory()
  {
    super();
  }

  /**
   *Convenience method for creating a directed network.
   *
   *@return a new empty  Directed Network created in memory
   **/

  public static Network createDirectedNetwork()
  {
    NetworkMetadataImpl metadata = new NetworkMetadataImpl(NetworkMetadata.CATEGORY_LOGICAL,
      NetworkMetadata.DIRECTION_TYPE_DIRECTED);

    return new NetworkImpl(metadata);
  }
 
  /**
   *Convenience method for creating an in-memory network
   *with the same metadata as the given network.
   *
   *@param network a reference network object
   *@return a new empty network with the same system metadata
   **/

  public static Network createNetwork(Network network)
  {
    // Only the metadata is carried over from the given network; the new network starts without its
    // nodes or links.
    NetworkMetadataImpl metadata = new NetworkMetadataImpl(network.getMetadata());

    return new NetworkImpl(metadata);
  }

  /**
   *Creates a new Network Node.
   *
   *@param nodeId node id
   *@param name name of the node
   *@param externalNetworkId id of the external network from which this node and its
   *parent link come from or reference point to
   *@param externalNodeId id of the external node from which this node
   *comes from or references  to
   *@return new node
   **/

  public static Node createNode(int nodeId, String name, int externalNetworkId, int externalNodeId)
  {
    NodeImpl node = new NodeImpl(nodeId,name);
    node.setExternalNetworkID(externalNetworkId);
    node.setExternalNodeID(externalNodeId);

    return node;
  }

  /**
   *Creates a new Network Node.
   *
   *@param nodeId node id
   *@return new node
   **/

  public static Node createNode(int nodeId)
  {
    return new NodeImpl(nodeId);
  }

   /**
   *Creates a new Network Node.
   *
   *@param nodeId node id
   *@param name node name
   *@return new node
   **/

  public static Node createNode(int nodeId, String name)
  {
    return new NodeImpl(nodeId,name);
  }

  /**
   *Creates a new Network Node with given geographical coordinates and
   *a reference to a foreign node  and foreign network from which this node comes from
   *or points to.
   *@param nodeId node id
   *@param X X value of the node
   *@param Y Y value of the node
   *@param externalNetworkId external network reference id
   *@param externalNodeId external node reference id
   *@return new node
   **/

  public static Node createNode(int nodeId, double X, double Y, int externalNetworkId, int externalNodeId)
  {
    NodeImpl node = new NodeImpl(nodeId,X,Y);
    node.setExternalNetworkID(externalNetworkId);
    node.setExternalNodeID(externalNodeId);

    return node;
  }

  /**
   *Creates a new Geographic Network Node.
   *@param nodeId node id
   *@param X X value of the node
   *@param Y Y value of the node
   *@return new node
   **/

  public static Node createNode(int nodeId, double X, double Y)
  {
    return new NodeImpl(nodeId,X,Y);
  }

  /**
   *Creates a new Link.
   *@param linkId link id
   *@param name link name
   *@param startNode start node of the link
   *@param endNode end node of the link
   *@param cost cost of the link
   *@return new link
   **/
  public static Link createLink(int linkId, String name, Node startNode, Node endNode,
    double cost)
  {
    return new LinkImpl(linkId,name,startNode,endNode,cost);
  }

   /**
   *Creates a new Link.
   *@param linkId link id
   *@param startNode start node of the link
   *@param endNode end node of the link
   *@param cost cost of the link
   *@return new link
   **/
  public static Link createLink(int linkId, Node startNode, Node endNode,
    double cost)
  {
    // The link is created with a null name.
    return (createLink(linkId,null,startNode,endNode,cost));
  }

    /**
   *Creates a new Link.
   *@param linkId link id
   *@param network reference network from which to get the referenced nodes
   *@param startNodeId start node id
   *@param endNodeId end node id
   *@param cost cost of the link
   *@return new link
   **/
  public static Link createLink(int linkId, Network network,
    int startNodeId,int endNodeId, double cost)throws NetworkDataException
  {
    // A null network or an unknown node id yields null rather than an exception; the link is not
    // added to the network.
    if(network==null)
      return null;

    Node startNode = network.getNode(startNodeId);
    Node endNode = network.getNode(endNodeId);

    if(startNode==null || endNode==null)
      return null;

    return(createLink(linkId,null,startNode,endNode,cost));
  }

   /**
   *Creates a new Network Path.
   *@param startNode start node of the path
   *@param endNode end node of the path
   *@return new path
   **/

  public static Path createPath(Node startNode, Node endNode)
  {
    return new PathImpl(startNode,endNode);
  }

  /**
   *Creates a new Simple Network Path.
   *@param id path id
   *@param startNode start node of the path
   *@param endNode end node of the path
   *@param links an array containing links that make up the path
   *@return new path
   **/

  public static Path createSimplePath(int id, Node startNode, Node endNode,
     Link[] links)throws NetworkDataException
  {
    // The links must form an unbroken chain from startNode to endNode, or the path is not built.
    if(!checkPathLinks(startNode,endNode,links))
      throw new NetworkDataException("Path Links are not in order or not connected!");

    PathImpl path = new PathImpl(id,startNode,endNode);

    if(links!=null)
    {
      for(int i=0;i<links.length;i++)
        path.appendLink(links[i]);
    }
    return path;
  }

   /**
   *Creates a new Complex Network Path.
   *@param id path id
   *@param startNode start node of the path
   *@param endNode end node of the path
   *@param links an array containing links that make up the path
   *@return new path
   **/

  public static Path createComplexPath(int id, Node startNode, Node endNode,
     Link[] links)throws NetworkDataException
  {
    // Null nodes or a null links array yield null here, whereas createSimplePath throws for the
    // same input.
    if(startNode==null || endNode==null || links==null)
      return null;

    boolean startFound = false;
    boolean endFound = false;

    // Only checks that startNode and endNode are endpoints of some link, compared by reference;
    // order and connectivity are not checked, which is what lets complex paths hold loops. The
    // scan stops as soon as both are found.
    for(int i=0;i<links.length;i++)
    {
      if(startFound && endFound)
        break;

      Node node1 = links[i].getStartNode();
      Node node2 = links[i].getEndNode();

      if(node1 == startNode || node2 == startNode)
        startFound = true;

      if(node1 == endNode || node2 == endNode)
        endFound = true;
    }
    if(!startFound || !endFound)
      throw new NetworkDataException("Path Links do not contain start or end node!");

    PathImpl path = new PathImpl(id,startNode,endNode,false);
    if(links!=null)
    {
      for(int i=0;i<links.length;i++)
        path.appendLink(links[i]);
    }
    return path;
  }

  private static boolean checkPathLinks(Node startNode, Node endNode,
    Link[] links)
  {
    if(startNode == null || endNode == null || links==null)
      return false;

    Node currentNode = startNode;

    // Directedness is read from the first link's network, so the array must hold at least one link
    // and that link must belong to a network. In a directed network each link has to start exactly
    // where the previous one ended, compared by reference.
    if(links[0].getNetwork().isDirected())
    {
      for(int i=0;i<links.length;i++)
      {
        Link link = links[i];

        if(link.getStartNode()!=currentNode)
          return false;

        currentNode = link.getEndNode();
      }

      // Every link may chain correctly and the path still fails when the walk does not finish on
      // endNode.
      if(currentNode!=endNode)
        return false;
    }
    else
    {
      // In an undirected network a link may be walked either way, and the walk moves to the link's
      // other end. For example, from A the links B-A and then B-C pass A, then B, and end at C.
      for(int i=0;i<links.length;i++)
      {
        Link link = links[i];

        if(link.getStartNode()!=currentNode && link.getEndNode()!=currentNode)
          return false;

        // For a self-loop whose start and end are both the current node, the current node stays
        // the same.
        if(currentNode==link.getEndNode())
          currentNode =link.getStartNode();
        else
          currentNode = link.getEndNode();
      }

      if(currentNode!=endNode)
        return false;
    }

    return true;
  }

  /**
   *Creates a new Network Path.
   *@param startNode start node of the path
   *@param endNode end node of the path
   *@param links an array containing links that make up the path
   *@return new path
   **/

  public static Path createPath(Node startNode, Node endNode, Link[] links)
  {
    // Paths created without an id get id 0.
    return (createPath(0,startNode,endNode,links));
  }

  /**
   *Creates a new Network Path.
   *@param id path id
   *@param startNode start node of the path
   *@param endNode end node of the path
   *@param links an array containing links that make up the path
   *@return new path
   **/

  public static Path createPath(int id, Node startNode, Node endNode, Link[] links)
  {
    // Unlike createSimplePath, no connectivity check is made here, so the links are appended in
    // the order given whether they chain or not.
    PathImpl path = new PathImpl(id,startNode,endNode);
    if(links!=null)
    {
      for(int i=0;i<links.length;i++)
        path.appendLink(links[i]);
    }
    return path;
  }

  /**
   *Creates a new Minimum Bounding Rectangle (MBR).
   *
   * @param lower a double array that represents the coordinates of the lower-left corner
   * @param upper a double array that represents the coordinates of the upper-right corner
   *@return new MBR
   **/

  public static MBR createMBR(double[] lower,double[] upper)
  {
    return new MBRImpl(lower,upper);
  }

  /**
   * Calculates and returns a new MBR  covering the given geometry
   *
   * @param geometry the geometry referenced to create the MBR
   * @return an MBR that represents the dimensional rectangle that bounds the input geometry
   **/
  public static MBR createMBR(JGeometry geometry)
  {
    return new MBRImpl(geometry);
  }

  /**
   *Creates a new Multi-Dimensional Point (MDP).
   *
   * @param coords double array to initialize the ordinates
   *@return new MDP
   **/

   public static MDPoint createMDPoint(double[] coords)
  {
    return new MDPointImpl(coords);
  }

   /**
   *Creates a new 1-dimensional point.
   *
   * @param x ordinate value
   *@return new MDP
   **/
  public static MDPoint createMDPoint(double x)
  {
    return new MDPointImpl(x);
  }

   /**
   *Creates a new 2-dimensional point.
   *
   * @param x x ordinate value
   * @param y y ordinate value
   *@return new MDP
   **/
  public static MDPoint createMDPoint(double x, double y)
  {
    return new MDPointImpl(x,y);
  }

   /**
   *Creates a new 3-dimensional point.
   *
   * @param x x ordinate value
   * @param y y ordinate value
   * @param z z ordinate value
   *@return new MDP
   **/
  public static MDPoint createMDPoint(double x, double y, double z)
  {
    return new MDPointImpl(x,y,z);
  }

  /**
   *Returns the "Convex Hull" of the given JGeometry.
   *
   * @param geom the reference JGeometry
   * @return the "Convex Hull" polygon that wraps the given JGeometry
   **/
  public static MDPoint[] createConvexHull(JGeometry geom)
  {
    return (ConvexHull.wrap(geom));
  }

  /**
   *Returns the "Convex Hull" of the given MDPoint array.
   *
   * @param points array of MDPoints
   * @return the "Convex Hull" polygon that wraps the given points
   **/

  public static MDPoint[] createConvexHull(MDPoint[] points)
  {
    return (ConvexHull.wrap(points));
  }

  /**
   *Returns the "Convex Hull" of the given Network.
   *
   * @param network the reference network
   * @return the "Convex Hull" polygon around  the given network as an MDPoint array
   **/

  public static MDPoint[] createConvexHull(Network network)
  {
    return (ConvexHull.wrap(network));
  }

  /**
   * Returns a new Geometry Metadata of an Oracle Network
   *@param tableName name of the table that holds the geometry
   *(node or link) of the network
   *@return returns the network metadata
   **/
  public static GeometryMetadata createGeometryMetadata(String tableName)
  {
    return (new GeometryMetadata(tableName));
  }

  /**
   * Returns a new Geometry Metadata of an Oracle Network
   *@param tableName name of the table that holds the geometry
   *(node or link) of the network
   *@param columnName name of the column that holds the geometry information
   *@param srid the SRID - coordinate system id of the geometry data
   *@param dims is the number of dimensions-2 or 3 for a geographic network
   *@return returns the network metadata
   **/

  public static GeometryMetadata createGeometryMetadata(String tableName,String columnName, int srid,
      int dims)
  {
    return (new GeometryMetadata(tableName,columnName,srid,dims));
  }

  /**
   *Creates a new Logical Network by using the
   * previously created/populated node, link and path tables.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param nodeTableName table name of the node geometries
   *@param nodeCostColumn column to be used as cost for node table
   *@param linkTableName table name of the link geometries
   *@param linkCostColumn column to be used as cost for link table
   *@param pathTableName path table name
   *@param pathLinkTableName path link table name
   *@param isComplex is the network complex or not(complex networks may contain path loops)
   *@return Network newly created empty network
   **/
  public static Network createLogicalNetwork(String name, int hierarchyLevels,
    boolean isDirected,
    String nodeTableName, String nodeCostColumn,
    String linkTableName, String linkCostColumn,
    String pathTableName, String pathLinkTableName,
    boolean isComplex)
  {
    NetworkMetadata metadata = new NetworkMetadataImpl(null,name,null,
      hierarchyLevels,isDirected,
      new GeometryMetadata(nodeTableName),
      new GeometryMetadata(linkTableName),
      null,
      new GeometryMetadata(pathTableName),
      pathLinkTableName,linkCostColumn,
      nodeCostColumn,1,null);

    // The complex flag is set through setType after construction, whereas the other builders pass
    // isComplex to the constructor.
    if(isComplex)
      metadata.setType("COMPLEX");

    Network net = new NetworkImpl(metadata);

    // Every network builder here also adds its metadata to the new network's cache right after
    // constructing the network.
    net.getNetworkCache().addNetworkElement(metadata);

    return net;
  }

  /**
   *Creates a simple Logical Network( not complex) by using the
   * previously created/populated node, link and path tables.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param nodeTableName table name of the node geometries
   *@param nodeCostColumn column to be used as cost for node table
   *@param linkTableName table name of the link geometries
   *@param linkCostColumn column to be used as cost for link table
   *@param pathTableName path table name
   *@param pathLinkTableName path link table name
   *@return Network newly created empty network
   **/

  public static Network createLogicalNetwork(String name, int hierarchyLevels,
    boolean isDirected,
    String nodeTableName, String nodeCostColumn,
    String linkTableName, String linkCostColumn,
    String pathTableName, String pathLinkTableName)
  {
    return(createLogicalNetwork(name,hierarchyLevels,isDirected,
      nodeTableName,nodeCostColumn,
      linkTableName,linkCostColumn,
      pathTableName,pathLinkTableName,false));
  }

  /**
   *Creates a new Logical Network by using  with default table names.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param isComplex is the network is complex or not
   *@return Network newly created empty network
   **/
  public static Network createLogicalNetwork(String name, int hierarchyLevels,
    boolean isDirected,boolean isComplex)
  {
    String nodeTableName =  null;
    String nodeCostColumn = null;
    String linkTableName = null;
    String linkCostColumn = null;
    String pathTableName = null;
    String pathLinkTableName = null;

    // Default table names come from the network name; for example, ROADS gives ROADS_NODE$,
    // ROADS_LINK$, ROADS_PATH$ and ROADS_PLINK$. A null name gives names such as null_NODE$.
    nodeTableName = name+"_NODE$";
    linkTableName = name+"_LINK$";
    pathTableName = name+"_PATH$";
    pathLinkTableName =name+"_PLINK$";
    nodeCostColumn = null;
    linkCostColumn = "COST";
    String partitionColumn = null;
    GeometryMetadata pathMetadata = null;

    NetworkMetadataImpl metadata = new NetworkMetadataImpl(null,name,null,
        hierarchyLevels,isDirected,
        new GeometryMetadata(nodeTableName),
        new GeometryMetadata(linkTableName),
        pathMetadata,
        new GeometryMetadata(pathTableName),
        pathLinkTableName,linkCostColumn,
        nodeCostColumn,1,partitionColumn,isComplex);

    Network net = new NetworkImpl(metadata);

    net.getNetworkCache().addNetworkElement(metadata);

    return net;
  }

  /**
   *Creates a simple Logical Network(not complex) by using the
   * default table names.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@return Network newly created empty network
   **/

  public static Network createLogicalNetwork(String name, int hierarchyLevels,
    boolean isDirected)
  {
    return(createLogicalNetwork(name,hierarchyLevels,isDirected,
      false));
  }

 /**
   *Creates a new SDO(Spatial Data Option) Network by using the
   * previously created/populated node, link and path tables.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param nodeTableName table name of the node geometries
   *@param nodeGeomColumn geometry column in the node table
   *@param nodeCostColumn column to be used as cost for node table
   *@param linkTableName table name of the link geometries
   *@param linkGeomColumn geometry column in the link table
   *@param linkCostColumn column to be used as cost for link table
   *@param pathTableName path table name
   *@param pathGeomColumn path geometry column
   *@param pathLinkTableName path link table name
   *@param isComplex is the network is complex or not
   *@return Network newly created empty network
   **/

  public static Network createSDONetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,
    String nodeTableName,
    String nodeGeomColumn, String nodeCostColumn,
    String linkTableName,
    String linkGeomColumn, String linkCostColumn,
    String pathTableName,
    String pathGeomColumn,
    String pathLinkTableName,
    boolean isComplex)
  {
    NetworkMetadataImpl metadata = new NetworkMetadataImpl(null,name,"SDO_GEOMETRY",
      hierarchyLevels,isDirected,
      new GeometryMetadata(nodeTableName,nodeGeomColumn,srid,dir),
      new GeometryMetadata(linkTableName,linkGeomColumn,srid,dir),
      null,
      new GeometryMetadata(pathTableName,pathGeomColumn,srid,dir),
      pathLinkTableName,linkCostColumn,
      nodeCostColumn,1,null,isComplex);

    Network net = new NetworkImpl(metadata);

    net.getNetworkCache().addNetworkElement(metadata);

    return net;
  }

   /**
   *Creates a simple SDO(Spatial Data Option) Network( not complex) by using the
   * previously created/populated node, link and path tables.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param nodeTableName table name of the node geometries
   *@param nodeGeomColumn geometry column in the node table
   *@param nodeCostColumn column to be used as cost for node table
   *@param linkTableName table name of the link geometries
   *@param linkGeomColumn geometry column in the link table
   *@param linkCostColumn column to be used as cost for link table
   *@param pathTableName path table name
   *@param pathGeomColumn path geometry column
   *@param pathLinkTableName path link table name
   *@return Network newly created empty network
   **/

  public static Network createSDONetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,
    String nodeTableName,
    String nodeGeomColumn, String nodeCostColumn,
    String linkTableName,
    String linkGeomColumn, String linkCostColumn,
    String pathTableName,
    String pathGeomColumn,
    String pathLinkTableName)
  {
    return(createSDONetwork(name,hierarchyLevels,isDirected,srid,dir,
      nodeTableName,nodeGeomColumn,nodeCostColumn,
      linkTableName,linkGeomColumn,linkCostColumn,
      pathTableName,pathGeomColumn,pathLinkTableName,false));
  }

   /**
   *Creates a new SDO(Spatial Data Option) Network by using
   * default table names.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param isComplex is the network complex or not
   *@return Network newly created empty network
   **/

  public static Network createSDONetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,boolean isComplex)
  {
    String nodeTableName =  null;
    // The default geometry column for node, link and path tables is GEOMETRY.
    String nodeGeomColumn ="GEOMETRY";
    String nodeCostColumn = null;
    String linkTableName = null;
    String linkGeomColumn="GEOMETRY";
    String linkCostColumn = null;
    String pathTableName = null;
    String pathGeomColumn="GEOMETRY";
    String pathLinkTableName = null;

    nodeTableName = name+"_NODE$";
    linkTableName = name+"_LINK$";
    pathTableName = name+"_PATH$";
    pathLinkTableName =name+"_PLINK$";
    nodeCostColumn = null;
    linkCostColumn = "COST";
    String partitionColumn = null;
    GeometryMetadata pathMetadata = null;

    NetworkMetadataImpl metadata = new NetworkMetadataImpl(null,name,"SDO_GEOMETRY",
      hierarchyLevels,isDirected,
      new GeometryMetadata(nodeTableName,nodeGeomColumn,srid,dir),
      new GeometryMetadata(linkTableName,linkGeomColumn,srid,dir),
      pathMetadata,
      new GeometryMetadata(pathTableName,
        "GEOMETRY",srid,dir),
      pathLinkTableName,linkCostColumn,
      nodeCostColumn,1,partitionColumn,isComplex);

    Network net = new NetworkImpl(metadata);

    net.getNetworkCache().addNetworkElement(metadata);

    return net;
  }

 /**
   *Creates a new SDO(Spatial Data Option) Network by using default table names.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@return Network newly created empty network
   **/
  public static Network createSDONetwork(String name,int hierarchyLevels,
    boolean isDirected,int srid, int dir)
  {
    return(createSDONetwork(name,hierarchyLevels,isDirected,srid,dir,
      false));
  }

  /**
   *Creates a new LRS Network by using the
   * previously created/populated node, link and path tables.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param nodeTableName table name of the node geometries
   *@param costColumn column name to be used for the calculation of the cost of the node
   *@param linkTableName table name of the link geometries
   *@param linkCostColumn cost column for the link table
   *@param routeTableName name of the route table
   *@param routeGeomColumn geometry column in the route table
   *@param pathTableName path table name
   *@param pathGeomColumn path geometry column
   *@param pathLinkTableName path link table name
   *@param isComplex is the network complex or not
   *@return Network newly created empty LRS network
   **/

  public static Network createLRSNetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,
    String nodeTableName,
    String costColumn,
    String linkTableName,
    String linkCostColumn,
    String routeTableName,
    String routeGeomColumn,
    String pathTableName,
    String pathGeomColumn,
    String pathLinkTableName,
    boolean isComplex)
  {

   // For LRS networks the node and link metadata carry only table names; SRID and dimensions are
   // kept on the route and path metadata.
   NetworkMetadataImpl metadata = new NetworkMetadataImpl(null,name,"LRS_GEOMETRY",
      hierarchyLevels,isDirected,
      new GeometryMetadata(nodeTableName),
      new GeometryMetadata(linkTableName),
      new GeometryMetadata(routeTableName,routeGeomColumn,srid,dir),
      new GeometryMetadata(pathTableName,pathGeomColumn,srid,dir),
      pathLinkTableName,linkCostColumn,
      costColumn,1,null,isComplex);

    Network net = new NetworkImpl(metadata);

    net.getNetworkCache().addNetworkElement(metadata);

    return net;
  }

  /**
   *Creates a simple LRS Network( not complex) by using the
   * previously created/populated node, link and path tables.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param nodeTableName table name of the node geometries
   *@param costColumn column name to be used for the calculation of the cost of the node
   *@param linkTableName table name of the link geometries
   *@param linkCostColumn cost column for the link table
   *@param routeTableName name of the route table
   *@param routeGeomColumn geometry column in the route table
   *@param pathTableName path table name
   *@param pathGeomColumn path geometry column
   *@param pathLinkTableName path link table name
   *@return Network newly created empty LRS network
   **/
  public static Network createLRSNetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,
    String nodeTableName,
    String costColumn,
    String linkTableName,
    String linkCostColumn,
    String routeTableName,
    String routeGeomColumn,
    String pathTableName,
    String pathGeomColumn,
    String pathLinkTableName)
  {
    return(createLRSNetwork(name,hierarchyLevels,isDirected,srid,dir,
      nodeTableName,costColumn,linkTableName,linkCostColumn,
      routeTableName,routeGeomColumn,
      pathTableName,pathGeomColumn,pathLinkTableName,false));
  }

  /**
   *Creates a new LRS Network by using default table names.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param routeTableName name of the route table
   *@param routeGeomColumn geometry column in the route table
   *@param isComplex is the network is complex or not
   *@return Network newly created empty LRS network
   **/

  public static Network createLRSNetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,
    String routeTableName,
    String routeGeomColumn,
    boolean isComplex)
  {
    String nodeTableName =  null;
    // These initial values are overwritten below before use.
    String costColumn ="GEOMETRY";
    String linkTableName = null;
    String linkCostColumn="GEOMETRY";
    String pathTableName = null;
    String pathGeomColumn="GEOMETRY";
    String pathLinkTableName = null;

    nodeTableName = name+"_NODE$";
    linkTableName = name+"_LINK$";
    pathTableName = name+"_PATH$";
    pathLinkTableName =name+"_PLINK$";
    // These assignments win over the initial ones, so the node cost column ends up null and the
    // link cost column ends up COST.
    costColumn = null;
    linkCostColumn = "COST";
    String partitionColumn = null;

    NetworkMetadataImpl metadata = new NetworkMetadataImpl(null,name,"LRS_GEOMETRY",
      hierarchyLevels,isDirected,
      new GeometryMetadata(nodeTableName),
      new GeometryMetadata(linkTableName),
      new GeometryMetadata(routeTableName,routeGeomColumn,srid,dir),
      new GeometryMetadata(pathTableName,
        "GEOMETRY",srid,dir),
      pathLinkTableName,linkCostColumn,
      costColumn,1,partitionColumn,isComplex);

    Network net = new NetworkImpl(metadata);

    net.getNetworkCache().addNetworkElement(metadata);

    return net;
  }

   /**
   *Creates a new LRS Network by using default table names.
   *@param name name of the network
   *@param hierarchyLevels number of hierarchy levels in the network
   *@param isDirected indicates whether the network is directed/undirected
   *@param srid SRID coordinate system id of the network
   *@param dir number of dimensions-2 or 3 for a geographic network
   *@param routeTableName name of the route table
   *@param routeGeomColumn geometry column in the route table
   *@return Network newly created empty LRS network
   **/
  public static Network createLRSNetwork(String name, int hierarchyLevels,
    boolean isDirected, int srid, int dir,
    String routeTableName,
    String routeGeomColumn)
  {
    return(createLRSNetwork(name,hierarchyLevels,isDirected,srid,dir,
      routeTableName,routeGeomColumn,false));
  }

  /**
   *Creates a new NODE table with the given meta data.
   *@param conn Connection to the database the table will be created
   *@param nodeTableName name of the node table to create
   *@param nodeType geometry/topo/logical node table
   *@param nodeGeomColumn geometry column for geometry node tables
   *@param nodeCostColumn cost column for logical network tables
   *@param nodePartitionColumn partition column of the node table
   *@param hierarchyLevels number of hierarchy levels for
   *@param isComplex is the network that the table will be used is complex or not
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createNodeTable(Connection conn, String nodeTableName,
    String nodeType,
    String nodeGeomColumn, String nodeCostColumn, 
    String nodePartitionColumn,
    int hierarchyLevels,boolean isComplex)
    throws SQLException
  {
    // Check that we do not already have the table
    if(NetworkUtility.tableExists(conn,nodeTableName))
      return;

    CallableStatement stmt = null;

    // The seventh argument passed to sdo_net.create_node_table is the negation of isComplex: a
    // complex table passes false, any other passes true.
    if(isComplex)
      stmt = conn.prepareCall("begin sdo_net.create_node_table(?,?,?,?,?,?,false); end;");
    else
      stmt = conn.prepareCall("begin sdo_net.create_node_table(?,?,?,?,?,?,true); end;");

    try
    {
    stmt.setString(1,nodeTableName);
    stmt.setString(2,nodeType);
    stmt.setString(3,nodeGeomColumn);
    stmt.setString(4,nodeCostColumn);
    stmt.setString(5,nodePartitionColumn);
    stmt.setInt(6,hierarchyLevels);

    stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
  }

  /**
   *Creates a new NODE table with the given metadata.
   *@param conn Connection to the database the table will be created
   *@param nodeTableName name of the node table to create
   *@param nodeType geometry/topo/logical node table
   *@param nodeGeomColumn geometry column for geometry node tables
   *@param nodeCostColumn cost column for logical network tables
   *@param hierarchyLevels number of hierarchy levels for
   *@throws java.sql.SQLException if a database access error occurs
   **/
  public static void createNodeTable(Connection conn, String nodeTableName,
    String nodeType,
    String nodeGeomColumn, String nodeCostColumn,
    int hierarchyLevels)throws SQLException
  {
    // Creates a non-complex node table with no partition column.
    createNodeTable(conn,nodeTableName,nodeType,nodeGeomColumn,
     nodeCostColumn,null,hierarchyLevels,false);
  }

   /**
   *Creates a new NODE table with the given metadata.
   *@param conn Connection to the database the table will be created
   *@param nodeTableName name of the node table to create
   *@param nodeType geometry/topo/logical node table
   *@param nodeGeomColumn geometry column for geometry node tables
   *@param nodeCostColumn cost column for logical network tables
   *@param hierarchyLevels number of hierarchy levels for
   *@param isComplex indicates whether the table is complex or not
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createNodeTable(Connection conn, String nodeTableName,
    String nodeType,
    String nodeGeomColumn, String nodeCostColumn,
    int hierarchyLevels,boolean isComplex)throws SQLException
  {
    // Creates a node table with no partition column.
    createNodeTable(conn,nodeTableName,nodeType,nodeGeomColumn,
     nodeCostColumn,null,hierarchyLevels,isComplex);
  }

  /**
   *Creates a new LINK table of an Oracle Network
   *@param conn Connection to the database the table will be created
   *@param linkTableName name of the link table to create
   *@param geomColumnType type of the geometry column if any: 
   * SDO_GEOMETRY, TOPO_GEOMETRY, LRS_GEOMETRY  or NULL for Logical Networks
   *@param linkGeomColumn geometry column name of the link table
   *@param linkCostColumn cost column
   *@param hierarchyLevels number of hierarchy levels
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createLinkTable(Connection conn, String linkTableName,
    String geomColumnType,
    String linkGeomColumn,String linkCostColumn,int hierarchyLevels)throws SQLException
  {
    // Check that we do not already have the table
    if(NetworkUtility.tableExists(conn,linkTableName))
      return;

    CallableStatement stmt = conn.prepareCall("begin sdo_net.create_link_table(?,?,?,?,?); end;");

    stmt.setString(1,linkTableName);
    stmt.setString(2,geomColumnType);
    stmt.setString(3,linkGeomColumn);
    stmt.setString(4,linkCostColumn);
    stmt.setInt(5,hierarchyLevels);

    stmt.executeUpdate();

    stmt.close();
  }

  /**
   *Creates a new LRS Table.
   *@param conn Connection to the database the table will be created
   *@param routeTableName name of the LRS table to be created
   *@param geomColumn geometry column of the LRS table
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createLRSTable(Connection conn, String routeTableName, 
    String geomColumn)throws SQLException
  {
    // Check that we do not already have the table
    if(NetworkUtility.tableExists(conn,routeTableName))
      return;

    CallableStatement stmt = conn.prepareCall("begin sdo_net.create_lrs_table(?,?); end;");

    stmt.setString(1,routeTableName);
    stmt.setString(2,geomColumn);

    stmt.executeUpdate();

    stmt.close();
  }

  /**
   *Creates a new PATH Table.
   *@param conn Connection to the database the table will be created
   *@param pathTableName name of the PATH table to be created
   *@param pathGeomColumn geometry column of the PATH table
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createPathTable(Connection conn, String pathTableName,
    String pathGeomColumn)throws SQLException
  {
    // Check that we do not already have the table
    if(NetworkUtility.tableExists(conn,pathTableName))
      return;

    CallableStatement stmt = conn.prepareCall("begin sdo_net.create_path_table(?,?); end;");

    stmt.setString(1,pathTableName);
    stmt.setString(2,pathGeomColumn);

    stmt.executeUpdate();

    stmt.close();
  }

   /**
   *Creates a new PATH Link Table.
   *@param conn Connection to the database the table will be created
   *@param pathLinkTableName name of the PATH Link table to be created
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createPathLinkTable(Connection conn, String pathLinkTableName)throws SQLException
  {
    // Check that we do not already have the table
    if(NetworkUtility.tableExists(conn,pathLinkTableName))
      return;

    CallableStatement stmt = conn.prepareCall("begin sdo_net.create_path_link_table(?); end;");

    stmt.setString(1,pathLinkTableName);

    stmt.executeUpdate();

    stmt.close();
  }

  /**
   *Creates a new Partition table for the given network
   *@param conn Connection to the database the table will be created
   *@param networkName name of the network 
   *@throws java.sql.SQLException if a database access error occurs
   **/
  public static void createPartitionTable(Connection conn, String networkName)throws SQLException
  {
    // No existence check is made here, unlike the other table builders, so the call always reaches
    // sdo_net.create_partition_table.
    CallableStatement stmt = conn.prepareCall("begin sdo_net.create_partition_table(?); end;");

    stmt.setString(1,networkName);

    stmt.executeUpdate();

    stmt.close();
  }

  /**
   *Creates a new Logical Network Node
   *@param nodeId node ID
   *@param name Name of the Node
   *@param externalNetworkId	Foreign Network Identifier this node comes from
   * or points to
   *@param externalNodeId	node identifier in the foreign network that this node
   * comes from or points to
   *@return Node newly created logical network node
   **/
  public static Node createLogicalNode(int nodeId, String name,
    int externalNetworkId, int externalNodeId)
  {
    return createNode(nodeId,name,externalNetworkId, externalNodeId);
  }

  /**
   *Creates a new Logical Network Node
   *@param nodeId node ID
   *@param name Name of the Node
   *@return Node newly created logical network node
   **/
  public static Node createLogicalNode(int nodeId, String name)
  {
    return(createNode(nodeId,name));
  }

  /**
   *Creates a new SDO(Spatial Data Option) Network Node
   *@param nodeId node ID
   *@param name name of the Node
   *@param x X coordinate
   *@param y Y coordinate
   *@param externalNetworkId	Foreign Network Identifier this node comes from
   * or points to
   *@param externalNodeId	node identifier in the foreign network that this node
   * comes from or points to
   *@return Node newly created geographic network node
   **/

  public static Node createSDONode(int nodeId, String name, double x, double y,
    int externalNetworkId, int externalNodeId)
  {
    // The name is set after construction because the coordinate overload of createNode takes no
    // name.
    Node node= createNode(nodeId,x,y,externalNetworkId,externalNodeId);
    node.setName(name);

    return node;
  }

  /**
   *Creates a new SDO(Spatial Data Option) Network Node
   *@param nodeId node ID
   *@param name name of the Node
   *@param x X coordinate
   *@param y Y coordinate
   *@param srid SRID ordinate system identifier
   *@return Node newly created network node
   **/
  public static Node createSDONode(int nodeId, String name, double x,
     double y, int srid)
  {
    Node node= createNode(nodeId,x,y);
    node.setName(name);
    // createNode(int,double,double) takes no SRID, so the SRID is set on the node's geometry after
    // the node is built.
    node.getGeometry().setSRID(srid);

    return node;
  }

  /**
   *Creates a new SDO(Spatial Data Option) Geographic Network Node
   *@param nodeId node ID
   *@param name name of the Node
   *@param x X coordinate
   *@param y Y coordinate
   *@return Node newly created geographic network node
   **/
  public static Node createSDONode(int nodeId, String name, double x, double y)
  {
    Node node= createNode(nodeId,x,y);
    node.setName(name);

    return node;
  }

  /**
   *Creates a new LRS Network Node
   *@param nodeId node ID
   *@param name name of the node
   *@param geomId geometry ID
   *@param pVal measure value
   *@param geom referenced geometry
   *@param externalNetworkId	Foreign Network Identifier this node comes from
   * or points to
   *@param externalNodeId	node identifier in the foreign network that this node
   * comes from or points to
   *@return Node newly created LRS network node
   **/

  public static Node createLRSNode(int nodeId, String name, int geomId, double pVal,
    JGeometry geom,int externalNetworkId, int externalNodeId)
  {
    // The LRS geometry id, measure and geometry are set after the node is built; a null geometry
    // is passed on as given.
    Node node= createNode(nodeId,name,externalNetworkId,externalNodeId);
    node.setGeomID(geomId);
    node.setMeasure(pVal);
    node.setGeometry(geom);

    return node;
  }

  /**
   *Creates a new LRS Network Node
   *@param nodeId node ID
   *@param name name of the Node
   *@param geomId geometry ID
   *@param pVal measure value
   *@param geom referenced geometry
   *@return Node newly created LRS network node
   **/

  public static Node createLRSNode(int nodeId, String name, int geomId, double pVal,
    JGeometry geom)
  {
    Node node= createNode(nodeId,name);
    node.setGeomID(geomId);
    node.setMeasure(pVal);
    node.setGeometry(geom);

    return node;
  }

  /**
   *Creates a new Logical Network Link
   *@param linkId link ID
   *@param name name of the link
   *@param startNode the start node of the link
   *@param endNode the end node of the link
   *@param cost cost of this link
   *@return network link created
   **/
  public static Link createLogicalLink(int linkId, String name,Node startNode,
    Node endNode,double cost)
  {
    return(createLink(linkId,name,startNode,endNode,cost));
  }

  /**
   *Creates a new SDO(Spatial Data Option) Network Link
   *@param linkId link ID
   *@param name name of the link
   *@param startNode the start node of the link
   *@param endNode the end node of the link
   *@param cost cost of this link
   *@param coords array of coordinates [x1,y1,x2,y2.....xn.yn]
   *@param dixs  number of dimensions : 2D,3D
   *@param srid SRID coordinate system id
   *@return network link created
   **/

  public static Link createSDOLink(int linkId, String name,Node startNode,
    Node endNode,double cost,double[] coords,int dixs, int srid)
  {
    Link link = createLink(linkId,name,startNode,endNode,cost);

    // With null coordinates the link is created without a geometry.
    if(coords!=null)
    {
      // Coordinates are read as consecutive tuples of dixs values; for example, {10,10,20,20} with
      // dixs 2 gives a two-vertex line from (10,10) to (20,20).
      link.setGeometry(JGeometry.createLinearLineString(coords,dixs,srid));
    }

    return link;
  }

  /**
   *Creates a new SDO(Spatial Data Option) Network Link
   *@param linkId link ID
   *@param name name of the link
   *@param startNode the start node of the link
   *@param endNode the end node of the link
   *@param cost cost of this link
   *@param geometry the JGeometry that represents this link
   *@return network link created
   *@see oracle.spatial.geometry.JGeometry
   **/

  public static Link createSDOLink(int linkId, String name,Node startNode,
    Node endNode,double cost, JGeometry geometry)
  {
    Link link = createLink(linkId,name,startNode,endNode,cost);

    // A null geometry is passed through; the partition network builders rely on this for links
    // with no geometry.
    link.setGeometry(geometry);

    return link;
  }

   /**
   *Creates a new LRS Network Link
   *@param linkId link ID
   *@param name name of the link
   *@param startNode the start node of the link
   *@param endNode the end node of the link
   *@param cost cost of this link
   *@param geomId the id in the route table for the link geometry
   *@param geometry the JGeometry that represents this link
   *@param pStart pVal for the start node of this link
   *@param pEnd pVal for the end node of this link
   *@return network link created
   *@see oracle.spatial.geometry.JGeometry
   **/
  public static Link createLRSLink(int linkId, String name,Node startNode,
    Node endNode,double cost, int geomId, double pStart, double pEnd,
    JGeometry geometry)
  {
    Link link = createLink(linkId,name,startNode,endNode,cost);

    link.setGeomID(geomId);
    // pStart and pEnd are the measures at the start node and the end node.
    link.setMeasure(pStart,pEnd);
    link.setGeometry(geometry);

    return link;
  }

  /**
   *Creates tables needed for a logical,spatial and LRS network according to the
   *given metadata
   *
   *@param conn Connection to the database where the tables will be created
   *@param network reference network from which the metadata information will
   * be taken
   *@throws oracle.spatial.network.NetworkDataException thrown if there is no network metadata
   *@throws java.sql.SQLException if a database access error occurs
   **/

  public static void createNetworkTables(Connection conn,  Network network)
    throws SQLException,NetworkDataException
  {
    // A null network or null metadata returns without creating anything, even though the signature
    // declares NetworkDataException.
    if(network==null)
      return;

    NetworkMetadata metadata = network.getMetadata();

    if(metadata == null)
      return;

    GeometryMetadata nodeGeomMetadata = metadata.getNodeGeomMetadata();
    GeometryMetadata linkGeomMetadata = metadata.getLinkGeomMetadata();
    GeometryMetadata pathGeomMetadata = metadata.getPathGeomMetadata();
    String tableType = null;

    // Logical networks, and any network matching none of these checks, create their tables with a
    // null geometry type.
    if(network.isLogical())
      tableType = null;
    else if(network.isSDOGeometry())
      tableType = "SDO_GEOMETRY";
    else if(network.isTopoGeometry())
      tableType = "TOPO_GEOMETRY";
    else if(network.isLRSGeometry())
      tableType = "LRS_GEOMETRY";

    String columnName = null;

    // Node and link tables are created only when both node and link metadata are present;
    // otherwise the path tables below may still be created on their own.
    if(nodeGeomMetadata!=null && linkGeomMetadata!=null)
    {
      // This overload passes no partition column, so partition and duration columns are added
      // afterwards as NUMBER columns.
      createNodeTable(conn,nodeGeomMetadata.getTableName(),tableType,
        nodeGeomMetadata.getColumnName(),metadata.getNodeCostColumn(),
        metadata.getNoOfHierarchyLevels(),!metadata.isSimple());

      String nodeTable = nodeGeomMetadata.getTableName();
      columnName = metadata.getNodePartitionColumn();

      if(columnName!=null)
        addNumberColumn(conn,nodeTable,columnName);

      columnName = metadata.getNodeDurationColumn();

      if(columnName!=null)
        addNumberColumn(conn,nodeTable,columnName);

      createLinkTable(conn,linkGeomMetadata.getTableName(),tableType,
        linkGeomMetadata.getColumnName(),metadata.getLinkCostColumn(),
        metadata.getNoOfHierarchyLevels());

      String linkTable = linkGeomMetadata.getTableName();
      columnName = metadata.getLinkPartitionColumn();

      if(columnName!=null)
        addNumberColumn(conn,linkTable,columnName);

      columnName = metadata.getLinkDurationColumn();

      if(columnName!=null)
        addNumberColumn(conn,linkTable,columnName);

      // Only directed networks get the BIDIRECTED column on their link table.
      if(metadata.isDirected())
        NetworkUtility.addColumn(conn,linkTable,"BIDIRECTED","VARCHAR2(1)");
    }

    if(pathGeomMetadata!=null)
    {
      // Path tables are created only when both the path table name and the path link table name
      // are known.
      if(pathGeomMetadata.getTableName()!=null && metadata.getPathLinkTableName()!=null)
      {
        createPathTable(conn,pathGeomMetadata.getTableName(),
          pathGeomMetadata.getColumnName());
        createPathLinkTable(conn,metadata.getPathLinkTableName());
      }
    }
  }

  /**
   * Create a new SDO Dimension Array
   * @param labels label of each dimension - X,Y,Z .. for projected networks
   *  and LAT,LON and HEIGHT for geographic networks
   * @param lows min value of each dimension as a double array
   * @param highs max value of each dimensiom as a double array
   * @param tolerances tolerance of each dimensions - distance value for spatial and
   * meter/arc for geographic
   * @return a SDO Dimension Array
   **/
  public static SDODimArray createSDODimArray(String[] labels,
    double[] lows,
    double[] highs,
    double[] tolerances)
  {
    return(new SDODimArray(labels,lows,highs,tolerances));
  }

  /**
   * Create a new SDO Dimension Array
   * @param isGeodetic are the dimensions geographic or projected
   * @param lowVal min value of each dimension as a double array
   * @param highVal max value of each dimensiom as a double array
   * @param tolerance tolerance of each dimensions - distance value for spatial and
   * meter/arc for geographic
   * @return a SDO Dimension Array
   **/
  public static SDODimArray createSDODimArray(boolean isGeodetic,
    double lowVal,
    double highVal,
    double tolerance)
  {
    String[] dimLabels = new String[2];
    double[] lows = new double[2];
    double[] highs = new double[2];
    double[] tolerances = new double[2];

    // A geodetic array ignores lowVal and highVal and always spans LON -180 to 180 and LAT -90 to
    // 90.
    if(isGeodetic)
    {
      dimLabels[0] = "LON";
      dimLabels[1] = "LAT";
      lows[0] = -180.0;
      highs[0] = 180.0;
      lows[1] = -90.0;
      highs[1] = 90.0;
      tolerances[0] = tolerance;
      tolerances[1] = tolerance;
    }
    else
    {
      // A projected array gives X and Y the same range; for example, lowVal 0, highVal 1000 and
      // tolerance 0.005 bound both axes to 0..1000 with tolerance 0.005.
      dimLabels[0] = "X";
      dimLabels[1] = "Y";
      lows[0] = lowVal;
      lows[1] = lowVal;
      highs[0] = highVal;
      highs[1] = highVal;
      tolerances[0] = tolerance;
      tolerances[1] = tolerance;
    }
    return(new SDODimArray(dimLabels,lows,highs,tolerances));
  }

  /**
   * Create a SDO Geometry object(JGeometry) for the  point geometry
   * represented by the given coordinate array and srid.
   *
   * @param coordinates the array of coordinates [x1,y1,x2,y2,...xn,yn], ...[]
   * @param srid the SRID coordinate system id
   * @param dims is the number of dimensions - 2,3 for a geographic network or any
   * value depending on the topology type
   * @return created JGeometry object for the input coordinates
   **/
  public JGeometry createNodeGeometry(int srid, int dims, double[] coordinates)
  {
    // Null coordinates give null instead of an exception.
    if(coordinates==null)
      return null;

    return JGeometry.createPoint(coordinates,dims,srid);
  }

  /**
   * Create a SDO_GEOMETRY(JGeometry) line string object representing a link
   * from the given coordinates.
   * <code>
   *<b>JGeometry geom = null;</b>
   *<b>double[] values = {10,10,20,20};</b>
   *<b>geom = JGeometry.createLinearLineString(values,2,1);</b>
   * </code>
   *
   * @param coordinates the array of coordinates [x1,y1,x2,y2,...xn,yn], ...[]
   * @param srid the SRID coordinate system id
   * @param dims is the number of dimensions - 2,3 for a geographic network or any
   * value depending on the topology type
   * @return JGeometry representing the link
   *
   **/
  public JGeometry createLinkGeometry(int srid, int dims, double[] coordinates)
  {
    // Null coordinates give null instead of an exception.
    if(coordinates==null)
      return null;

    return JGeometry.createLinearLineString(coordinates,dims,srid);
  }

  /**
   * Creates a logical Network from the already created partition information in the
   * network table. The partition information have to be already extracted and put
   * into the database.
   * The partition id's are used as node id's and each node represents
   * the centroid of the its partition. Links are created from the network links that
   * between two partitions in the new partitioned network.
   *@param origConn Oracle Connection to the network that will contain the partition nodes
   * and links
   *@param origNetworkName the name of the original network
   *@param partitionNetworkName the name of the resultant partition network
   *@throws oracle.spatial.network.NetworkDataException thrown to indicate a data error
   *@throws java.sql.SQLException if a database access error occurs
   *@return partition network - network of partition nodes and links between them
   **/
  public static Network createPartitionNetwork(Connection origConn,
                                               String origNetworkName,
                                               String partitionNetworkName)
    throws SQLException,NetworkDataException
  {
    Network partitionNetwork = null;

    NetworkMetadata metadata = NetworkManager.readNetworkMetadata(origConn,origNetworkName);

    // A network name with no metadata in the database gives null rather than an exception.
    if(metadata == null)
      return null;

    String nodeTable = metadata.getNodeGeomMetadata().getTableName();
    String linkTable = metadata.getLinkGeomMetadata().getTableName();
    String geomColumn = metadata.getNodeGeomMetadata().getColumnName();
    String partitionColumn = metadata.getNodePartitionColumn() == null ? "partition_id" : metadata.getNodePartitionColumn();
    boolean isLogical = metadata.isLogical();
    boolean isDirected = metadata.isDirected();

    // The partition network always has one hierarchy level; a non-logical source gives an SDO
    // network with SRID 0 and 2 dimensions, whatever the source's own coordinate system.
    if(isLogical)
      partitionNetwork = NetworkFactory.createLogicalNetwork(partitionNetworkName,1,isDirected);
    else
      partitionNetwork = NetworkFactory.createSDONetwork(partitionNetworkName,1,isDirected,0,2);

    // Partition nodes carry their member count, so the node cost column is set to COST on the new
    // metadata.
    partitionNetwork.getMetadata().setNodeCostColumn("COST");

    Statement stmt = origConn.createStatement();
    ResultSet rs = null;
    try
    {

    StringBuffer buf = new StringBuffer("SELECT " + partitionColumn + ", COUNT(node_id) FROM ");
    buf.append(nodeTable);
    buf.append(" GROUP BY " + partitionColumn);
    String query = buf.toString();

    if(isLogical)
    {
      buf = new StringBuffer("SELECT " + partitionColumn + ", COUNT(node_id) FROM ");
      buf.append(nodeTable);
      buf.append(" GROUP BY " + partitionColumn);
    }
    else
    {
      buf = new StringBuffer("n.");
      buf.append(geomColumn);
      buf.append(".sdo_point.x");
      String xExpr = buf.toString();
      buf = new StringBuffer("n.");
      buf.append(geomColumn);
      buf.append(".sdo_point.y");
      String yExpr = buf.toString();
      // Each partition node sits at the average of its members' point coordinates; for example,
      // members at (0,0) and (2,4) place the partition node at (1,2). The node table must have the
      // partition column, and the geometries must keep their coordinates in sdo_point.
      buf = new StringBuffer("SELECT n." + partitionColumn + ", COUNT(n.node_id), AVG(");
      buf.append(xExpr);
      buf.append("), ");
      buf.append(" AVG(");
      buf.append(yExpr);
      buf.append(") FROM ");
      buf.append(nodeTable);
      buf.append(" n ");
      buf.append(" GROUP BY n." + partitionColumn);
    }

    rs = stmt.executeQuery(buf.toString());

    while(rs.next())
    {
      double x = 0.0D;
      double y = 0.0D;

      int partitionID = rs.getInt(1);
      double value = rs.getDouble(2);

      if(!isLogical)
      {
        // A partition whose members have no sdo_point gives an SQL NULL average, which getDouble
        // reads as 0.0.
        x = rs.getDouble(3);
        y = rs.getDouble(4);
      }

      Node node = null;

      if(isLogical)
        node = createLogicalNode(partitionID,null);
      else
        node = createSDONode(partitionID,null,x,y);

      // The node count is stored through setPartitionID, so on the partition network
      // getPartitionID returns the number of member nodes, not a partition id; the node id already
      // carries the partition id.
      node.setPartitionID((int) value);
      partitionNetwork.addNode(node);
    }

    if(rs!=null)
      rs.close();

    // Exactly one partition yields null instead of a one-node network; with no partitions at all
    // the method goes on and the link query runs against an empty node set.
    if(partitionNetwork.getNoOfNodes()==1)
      return null;

    // Each row counts the links whose start node lies in one partition and whose end node lies in
    // another, per ordered pair, so links inside one partition are left out. For example, three
    // links from partition 1 to 2 and one from 2 to 1 give a link 1 to 2 with cost 3 and a link 2
    // to 1 with cost 1.
    buf = new StringBuffer("SELECT n1." + partitionColumn + ", n2." + partitionColumn + ", COUNT(l.link_id) ");
    buf.append(" FROM ");
    buf.append(nodeTable);
    buf.append(" n1, ");
    buf.append(nodeTable);
    buf.append(" n2, ");
    buf.append(linkTable);
    buf.append(" l ");
    buf.append(" WHERE l.start_node_id = n1.node_id AND l.end_node_id = n2.node_id ");
    buf.append(" AND n1." + partitionColumn + " != n2." + partitionColumn + " ");
    buf.append(" GROUP BY n1." + partitionColumn + ", n2." + partitionColumn + " HAVING COUNT(l.link_id) > 0 ");
    query = buf.toString();
    rs = stmt.executeQuery(query);

    int linkID = 1;

    while(rs.next())
    {
      int partition1 = rs.getInt(1);
      int partition2 = rs.getInt(2);
      double value = rs.getDouble(3);
      Link link = null;

      Node node1 = partitionNetwork.getNode(partition1);
      Node node2 = partitionNetwork.getNode(partition2);

      // Rows naming a partition that has no node in the partition network are skipped, and linkID
      // only advances for links actually added.
      if(node1 == null || node2 == null)
        continue;

      if(isLogical)
        link = createLogicalLink(linkID,null,node1,node2,value);
      else
        link = createSDOLink(linkID,null,node1,node2,value,null);

      partitionNetwork.addLink(link);
      linkID++;
    }

    return partitionNetwork;
    }
    finally
    {
      if(rs!=null)
        rs.close();
      if(stmt!=null)
        stmt.close();
    }
  }

  /**
   * Creates a logical Network from the network in the local cache.
   * The partition id's are used as node id's and each node represents
   * the centroid of its partition. Links are created from the links that
   * between two partitions in the new partitioned network.
   *@param network the base network
   *@param partitionNetworkName name for the partition network
   *@throws oracle.spatial.network.NetworkDataException to indicate data errors
   *@return net partition network - network of partition nodes and links between them
   **/
  public static Network createPartitionNetwork(Network network,
    String partitionNetworkName)
    throws NetworkDataException
  {
    Network partitionNetwork = null;

    NetworkMetadata metadata = network.getMetadata();

    if(metadata == null)
      return null;

    boolean isLogical = metadata.isLogical();
    boolean isDirected = metadata.isDirected();

    if(isLogical)
      partitionNetwork = NetworkFactory.createLogicalNetwork(partitionNetworkName,
        1,isDirected);
    else
      partitionNetwork = NetworkFactory.createSDONetwork(partitionNetworkName,
        1,isDirected,0,2);

    partitionNetwork.getMetadata().setNodeCostColumn("COST");

    HashMap nodeMap = new HashMap();

    Iterator it = network.getNodes();

    while(it.hasNext())
    {
      Node node = (Node) it.next();
      int partitionID = node.getPartitionID();
      HashSet pset = (HashSet) nodeMap.get(new Integer(partitionID));

      if(pset==null)
      {
        pset = new HashSet();
        nodeMap.put(new Integer(partitionID),pset);
      }

      pset.add(node);
    }

    Iterator iter = nodeMap.keySet().iterator();

    while(iter.hasNext())
    {
      Node node = null;
      Integer pid = (Integer) iter.next();
      int partitionID = pid.intValue();
      double x = 0.0D;
      double y = 0.0D;
      HashSet pset = (HashSet) nodeMap.get(pid);
      // A set is only created when a node is added to it, so its size is at least 1 and the
      // division below never divides by zero.
      double value = pset.size();
      Iterator pit = pset.iterator();

      if(!isLogical)
      {
        while(pit.hasNext())
        {
          Node tmpNode = (Node) pit.next();

          // Only the first two ordinates are averaged, so any third dimension is dropped from the
          // centroid.
          x += tmpNode.getOrd(0);
          y += tmpNode.getOrd(1);
        }

        x = x/value;
        y = y/value;

      }

      if(isLogical)
        node = createLogicalNode(partitionID,null);
      else
        node = createSDONode(partitionID,null,x,y);

      // As in the database variant, the member count is stored through setPartitionID, so
      // getPartitionID on a partition node returns how many original nodes it stands for.
      node.setPartitionID(pset.size());
      partitionNetwork.addNode(node);
    }

    int linkID = 1;
    HashMap linkMap = new HashMap();

    Iterator lit = network.getLinks();

    while(lit.hasNext())
    {
      Link link = (Link) lit.next();
      Node n1 = link.getStartNode();
      Node n2 = link.getEndNode();

      // Links are grouped by the partition ids of their end nodes; a link whose nodes share a
      // partition adds nothing.
      int partition1 = n1.getPartitionID();
      int partition2 = n2.getPartitionID();

      if(partition1 == partition2)
        continue;

      // linkMap maps the start partition to a map from end partition to link count, held as a
      // Double so it can be used directly as the link cost. The pair is ordered, so in an
      // undirected network A to B and B to A are still counted apart.
      HashMap map = (HashMap) linkMap.get(new Integer(partition1));

      if(map == null)
        map = new HashMap();

      // Each crossing link adds 1 to its pair's count; the inner map is written back so that a
      // newly created map is kept.
      double value = 1.0D;
      Double dVal = (Double) map.get(new Integer(partition2));

      if(dVal!=null)
        value+=dVal.doubleValue();

      map.put(new Integer(partition2),new Double(value));

      linkMap.put(new Integer(partition1),map);
    }

    // Link ids run from 1 in HashMap iteration order, which is not specified, so which pair
    // receives which id may differ between runs.
    iter = linkMap.keySet().iterator();

    while(iter.hasNext())
    {
      Integer pid1 = (Integer) iter.next();
      HashMap linkset = (HashMap) linkMap.get(pid1);

      Iterator subIter = linkset.keySet().iterator();

      while(subIter.hasNext())
      {
        Link link = null;
        Integer pid2 = (Integer) subIter.next();
        Node n1 = partitionNetwork.getNode(pid1.intValue());
        Node n2 = partitionNetwork.getNode(pid2.intValue());
        double linkCost = ((Double)linkset.get(pid2)).doubleValue();

        // A pair whose partition has no node in the partition network is skipped without using up
        // a link id.
        if(n1==null || n2==null)
          continue;

        if(isLogical)
          link = createLogicalLink(linkID,null,n1,n2,linkCost);
        else
          link = createSDOLink(linkID,null,n1,n2,linkCost,null);

        partitionNetwork.addLink(link);
        linkID++;
      }
    }

    return partitionNetwork;
  }

  /**
   * Add a new column of the given type to the already existing imported
   * network table.
   * @param conn the JDBC Oracle connection used
   * @param tableName table to which the column will be added
   * @param columnName name of the new column
   * @param type data type of the new column
   * @throws java.sql.SQLException if an SQL error occurs
   * @throws oracle.spatial.network.NetworkDataException to indicate the table does not exist
   **/
  public static void addColumn(Connection conn, String tableName,
    String columnName,String type)
    throws SQLException, NetworkDataException
  {
    // A missing table throws NetworkDataException instead of being created.
    if(!NetworkUtility.tableExists(conn,tableName))
      throw new NetworkDataException("Table: "+tableName+" does not  exist!");

    // An existing column is left as it is even when its type differs from the one requested.
    if(NetworkUtility.columnExists(conn,tableName,columnName))
      return;

    // For example, table ROADS_LINK$, column BIDIRECTED and type VARCHAR2(1) produce "Alter Table
    // ROADS_LINK$ add (BIDIRECTED VARCHAR2(1) )".
    StringBuffer buf = new StringBuffer("Alter Table ");
    buf.append(tableName);
    buf.append(" add (");
    buf.append(columnName);
    buf.append(" ");
    buf.append(type);
    buf.append(" )");

    String sql = buf.toString();
    Statement stmt = conn.createStatement();
    stmt.execute(sql);

    if(stmt!=null)
      stmt.close();
      stmt = null;
  }

  /**
   * Add a column for bidirected links(BIDIRECTED) defined by the user for
   * the directed network. The column type is VARCHAR2(1).
   * @param conn the JDBC Oracle connection used
   * @param network the reference network to which the column will be added
   *@throws java.sql.SQLException if a database access error occurs
   **/
  public static void addBidirectedLinkColumn(Connection conn,
    Network network)
    throws SQLException, NetworkDataException
  {
    // Throws NetworkDataException when the network's link table does not exist yet.
    addColumn(conn,network.getLinkTableName(),"BIDIRECTED","VARCHAR2(1)");
  }

  private static void addNumberColumn(Connection conn, String tableName,
                                      String columnName)
    throws SQLException, NetworkDataException
  {
    // Partition and duration columns are always added with type NUMBER.
    addColumn(conn,tableName,columnName,"NUMBER");
  }
}
