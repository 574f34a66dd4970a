package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * Default implementation of Link.
 */
class LinkImpl implements Link
{
  /**
   * Setters that change stored attributes tell the owning network through modifyElement;
   * visibility, flow, id and user data setters do not.
   */
  private int p_id;
  private Node p_startNode;
  private Node p_endNode;
  private boolean p_state = true;
  private double p_cost = 0.0;
  private int p_level;
  private String p_type;
  // Begin: support spatial network
  private JGeometry p_geom;
  private Network p_network;
  // End: support spatial network
  private String p_name;
  private int p_startNodeID;
  private int p_endNodeID;
  private boolean p_isTemporary;

  //to create a logical hierarchy
  private Vector p_childLinks = null;
  private Link p_parentLink = null;

  // geometry id of this link
  private int p_geomID = 0;

  // start measure and end measure along the SDO_GEOMETRY of this link
  private double p_startMeasure = 0.0;
  private double p_endMeasure = 0.0;

  private Integer p_parentLinkID = null;
  private Vector  p_childLinkIDVec = null;

  private Object p_userData = null;

  private boolean p_isVisible = true;
  private boolean p_isBidirected = false;

  private double p_flow = 0.0; // current flow along this link
  
  private int p_hierarchyLevel = 1;
  
  // For time dependent network
  private double p_duration  = 0.0;
  
  // Partition id, 0 by default
  private int p_partitionID = 0;

  // Used to store additional information for this link
  private HashMap p_data = null;

  /**
   * Creates a cloned link from the argument.
   *
   * @param link original link
   * @param startNode new start node for this link
   * @param endNode new end node for this link
   */
  public LinkImpl(Link link, Node startNode, Node endNode)
  {
    // Copies attributes but not network, parent, children or flow. The geometry is cloned while
    // user data is shared by reference. Node ids come from the supplied nodes, not from the
    // original link.
    p_id = link.getID();
    p_startNode = startNode;
    p_endNode = endNode;
    p_state = link.getState();
    p_cost = link.getCost();
    p_level = link.getLinkLevel();
    p_type = link.getType();
    // Begin: support spatial network
    if (link.getGeometry() != null)
      p_geom = (JGeometry)(link.getGeometry().clone());
    // End: support spatial network
    p_name = link.getName();
    p_startNodeID = startNode.getID();
    p_endNodeID = endNode.getID();
    p_geomID = link.getGeomID();
    p_startMeasure = link.getStartMeasure();
    p_endMeasure = link.getEndMeasure();
    p_userData = link.getUserData();
    p_isBidirected = link.isBidirected();
    p_duration = link.getDuration();
    p_partitionID = link.getPartitionID();
  }

  /**
   * Creates a default link.
   *
   * @param id link id
   * @param name link name
   * @param startNode start node
   * @param endNode end node
   * @param cost link cost
   */
  public LinkImpl(int id, String name, Node startNode, Node endNode, double cost)
  {
    this(id, name, startNode, endNode, true, cost,
         1, null, null);
  }

  /**
   * Creates a default link.
   *
   * @param id link id
   * @param startNode start node
   * @param endNode  end node
   * @param cost link cost
   */
  public LinkImpl(int id, Node startNode, Node endNode, double cost)
  {
    this(id, (String) null, startNode, endNode, true, cost,
         1, null, null);
  }

  /**
   * Creates a default link for spatial network.
   *
   * @param id link id
   * @param name link name
   * @param startNode start node
   * @param endNode end node
   * @param cost link cost
   * @param lineString link geometry
   */
  public LinkImpl(int id, String name, Node startNode, Node endNode, 
              boolean activeState, double cost, int level,
              JGeometry lineString)
  {
     this(id, name, startNode, endNode, activeState, cost,
         level, lineString,  null);
  }
  /**
   * Creates a new link with optional child links.
   *
   * @param id link id
   * @param name link name
   * @param startNode start node
   * @param endNode end node
   * @param cost link cost
   * @param childLinks optional child links
   */
  public LinkImpl(int id, String name, Node startNode, Node endNode,
                  boolean state, double cost, int level,
                  JGeometry lineString, Link[] childLinks)
  {
    p_id = id;
    p_startNode = startNode;
    p_endNode = endNode;
    p_startNodeID = startNode.getID();
    p_endNodeID   = endNode.getID();
    p_state = state;
    p_cost = cost;
    p_level = level;
    p_geom = lineString;
    p_name = name;

    // Each child's setParentLink detaches it from any earlier parent and calls addChildLink, which
    // finds it already added and does not add it twice. No network is set yet, so nothing is
    // notified.
    if (childLinks != null)
    {
      if (p_childLinks == null)
      {
        p_childLinks = new Vector(childLinks.length);
      }

      for (int i=0; i<childLinks.length; i++)
      {
        p_childLinks.add(childLinks[i]);
        childLinks[i].setParentLink(this);
      }
    }
  }

  /**
   * Creates a cloned link.
   *
   * @param link link that is to be cloned
   */
  public LinkImpl(Link link)
  {
    this(link, link.getStartNode(), link.getEndNode());
  }

  /**
   * Creates a copy of a link whose start and end nodes are
   * looked up by id in the given network.
   *
   * @param link original link
   * @param net new network
   */
  public LinkImpl(Link link, Network net)
                          throws NetworkDataException
  {
    Node startNode;
    Node endNode;

    // Nodes are looked up by id so the copy refers to the nodes held by net rather than those of
    // the original link.
    startNode = net.getNode(link.getStartNode().getID());
    endNode   = net.getNode(link.getEndNode().getID());

    p_id = link.getID();
    p_startNode = startNode;
    p_endNode = endNode;
    p_state = link.getState();
    p_cost = link.getCost();
    p_level = link.getLinkLevel();
    p_type = link.getType();
    // Begin: support spatial network
    if (link.getGeometry() != null)
      p_geom = (JGeometry)(link.getGeometry().clone());
    // End: support spatial network
    p_name = link.getName();
    p_startNodeID = startNode.getID();
    p_endNodeID = endNode.getID();
    p_geomID = link.getGeomID();
    p_startMeasure = link.getStartMeasure();
    p_endMeasure = link.getEndMeasure();
    p_userData = link.getUserData();
    p_isBidirected = link.isBidirected();
    p_duration = link.getDuration();
    p_partitionID = link.getPartitionID();
  }

  /**
   * Returns the link id.
   *
   * @return link id
   */
  public int getID()
  {
    return p_id;
  }

  /**
   * Returns start node.
   *
   * @return start node
   */
  public Node getStartNode()
  {
    return p_startNode;
  }

  /**
   * Returns end node.
   *
   * @return end node
   */
  public Node getEndNode()
  {
    return p_endNode;
  }

  /**
   * Returns the state of the link.
   *
   * @return false if start node or end node is deactive,
   *         otherwise the state of the link
   */
  public boolean getState()
  {
    // A link counts as active only when its own flag and both end nodes are active; a missing end
    // node counts as active.
    if (!p_state)
      return false;
    boolean beginNodeState = true;
    boolean endNodeState = true;
    if (p_startNode != null)
      beginNodeState = p_startNode.getState();
    if (p_endNode != null)
      endNodeState = p_endNode.getState();
    if ((p_state == beginNodeState) &&
        (p_state == endNodeState))
      return p_state;
    else
      return false;
  }

  /**
   * Returns link cost.
   * 
   * @return link cost
   */
  public double getCost()
  {
    return p_cost;
  }

  public void setCost(double cost)
  {
    // An unchanged cost skips the network notification.
    if (cost == p_cost)
      return;
    p_cost = cost;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  /**
   * Returns link level.
   *
   * @return link level
   */
  public int getLinkLevel()
  {
    return p_level;
  }

  public void setLinkLevel(int level)
  {
    if (level == p_level)
      return;
    p_level = level;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  /**
   * Returns link type.
   *
   * @return type of link; <code>string</code>
   */
  public String getType()
  {
    return p_type;
  }

  public void setType(String type)
  {
    // Same null rule as setName: null over null still notifies.
    if ((p_type != null) && (type != null) && (p_type.compareTo(type) == 0))
      return;
    p_type = type;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public Network getNetwork()
  {
    return p_network;
  }

  public void setNetwork(Network network)
  {
    p_network = network;
  }

  public String getName()
  {
    return p_name;
  }

  public void setName(String name)
  {
    // Skips only when both names are non-null and equal; setting null over null still notifies the
    // network.
    if ((p_name != null) && (name != null) &&
        (p_name.compareTo(name) == 0))
      return;

    // The old string id must be read before the name changes, so the network can re-key its entry
    // from the old id.
    String oldStringID = null;
    if (p_network != null)
    {
      oldStringID = ( (NetworkImpl) p_network).getStringID(this);
    }

    p_name = name;
    if ((oldStringID != null) && (p_network != null))
    {
      ( (NetworkImpl) p_network).updateStringID(this, oldStringID);
    }

    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public void setStartNode(Node node)
  {
    p_startNode = node;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public void setEndNode(Node node)
  {
    p_endNode = node;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public void setGeometry(JGeometry lineString)
  {
    if (p_network != null)
      ( (NetworkImpl) p_network).updateRTReeMBR(this, lineString);
    p_geom = lineString;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  /**
   * Add a child link in a hierarchical network
   *
   * @param link LinkImpl which is to be added
   */
  public void addChildLink(Link link)
  {
    // Null and already present links are ignored, so a child appears only once.
    if (link == null)
      return;

    if (p_childLinks == null)
    {
      p_childLinks = new Vector();
    }

    if (p_childLinks.contains(link))
    {
      return;
    }
    p_childLinks.add(link);

    return;
  }

  /**
   * Delete a child link from a hierarchical network
   *
   * @param link LinkImpl which is to be deleted
   */
  public void deleteChildLink(Link link)
  {
    if (link == null)
      return;

    if (p_childLinks != null)
    {
      p_childLinks.remove(link);
    }
  }

  /**
   * Returns an output format of this link.
   * 
   * @return LinkImpl information for printing purpose
   */
  public String toString()
  {
    String coLinkID;

    Link[] coLinks = getCoLinks();

    if (coLinks != null)
    {
      coLinkID = String.valueOf(coLinks[0].getID());
    }
    else
    {
      coLinkID = "none";
    }

    return new StringBuffer().append("LinkID: ").append(p_id).append(
        "[H:").append(this.getHierarchyLevel()).append("] ").
        append(", Name: ").append( (p_name)).append( ", Type: ").
        append(p_type).append( ", State: ").append(p_state).
        append(", Cost: ").append(p_cost).append(", Level: ").append(p_level).
        append(", StartNode: ").append( (p_startNode == null ? -1 :
        p_startNode.getID())).
        append(", EndNode: ").
        append( (p_endNode == null ? -1 : p_endNode.getID())) .
        append(", CoLink ID:").append(coLinkID).
        append("\n").
        toString();
  }

  /**
   * Special processing to allow Java serialization.
   *
   * @param out Output stream to write to
   * @throws IOException for any Java I/O related exception
   */
  private void writeObject(ObjectOutputStream out)
      throws IOException
  {
    // The field order here must match readObject exactly. Only ids, state, cost and the bidirected
    // flag are written; nodes, geometry, name and hierarchy links are not, so a read-back link needs
    // addNodeInfo to resolve its nodes. A non-null start node is required.
    out.writeInt(p_id);
    out.writeInt(p_startNode.getHierarchyLevel());
    out.writeInt(p_startNodeID);
    out.writeInt(p_endNodeID);
    out.writeBoolean(p_state);
    out.writeDouble(p_cost);
    out.writeBoolean(p_isBidirected);
  }

  /**
   * Special processing to allow Java deserialization.
   *
   * @param in Input stream to read from
   * @throws IOException for any Java I/O related exception
   * @throws ClassNotFoundException if a class cannot be found
   */
  private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
  {
    // Reads in the same order writeObject wrote; the second int is the start node's hierarchy
    // level. Start and end nodes stay null until addNodeInfo runs with a network set.
    p_id = in.readInt();
    p_hierarchyLevel = in.readInt();
    p_startNodeID = in.readInt();
    p_endNodeID = in.readInt();
    p_state = in.readBoolean();
    p_cost = in.readDouble();
    p_isBidirected = in.readBoolean();
  }

  /**
   * Resolves the start and end nodes of this link from their ids
   * in the network.
   */
  public void addNodeInfo()throws NetworkDataException
  {
    // Without a network the nodes are left as they are.
    if (p_network != null)
    {
      p_startNode = p_network.getNode(p_startNodeID);
      p_endNode = p_network.getNode(p_endNodeID);
    }

    return;
  }

  public Link[] getCoLinks()
  {
    Link[] coLinks      = null;

    // without a network, or for undirected network,
    // it does not have colink
    if (getNetwork() == null)
      return null;
    if (! getNetwork().isDirected())
      return coLinks;

    // coLink's startNodeID should be my endNodeID
    if (p_startNode == null)
      return null;

    Vector myVec = new Vector();

    // Co-links are links entering this link's start node that begin at its end node, i.e. the
    // reverse link; a link with the same id is skipped. The result is null rather than empty when
    // none exist, and toString shows only the first.
    Link[] coNodeLinks = p_startNode.getInLinks();
    if (coNodeLinks == null)
      return null;

    for (int i=0; i<coNodeLinks.length; i++)
    {
      if ((coNodeLinks[i].getStartNode() == p_endNode) &&
        (coNodeLinks[i].getID() != p_id))
      {
        myVec.addElement(coNodeLinks[i]);
      }
    }

    if ((myVec != null) && (myVec.size() >= 1))
    {
      coLinks = (Link[]) myVec.toArray(new Link[0]);
    }

    return coLinks;
  }

  /**
   * Checks whether a link is temporary.
   *
   * @return true if the link is temporary, else false
   */
  public boolean isTemporary()
  {
    return p_isTemporary;
  }

  /**
   * Makes this link temporary.
   */
  public void makeTemporary()
  {
    p_isTemporary = true;
  }

  /*
   * Interpolates a point on the straight line between the start
   * and end nodes of this link from a distance ratio in [0, 1].
   */
  public MDPoint interpolatePoint(double distanceRatio)
  {
    // Ratios outside [0, 1] give null. Only the first two ordinates are used: start (0,0), end
    // (10,4) and ratio 0.25 give (2.5, 1).
    if ((distanceRatio > 1.0) || (distanceRatio < 0))
    {
      return null;
    }

    MDPoint startPoint = p_startNode.getMDPoint();
    MDPoint endPoint   = p_endNode.getMDPoint();

    if ((startPoint == null) ||
        (endPoint   == null))
    {
      return null;
    }

    // Coincident end points yield a new copy of the start point for any ratio.
    if (startPoint.distance(endPoint) == 0)
    {
      return new MDPointImpl(startPoint.getOrd(0),
                             startPoint.getOrd(1));
    }

    double x = startPoint.getOrd(0) +
               distanceRatio*(endPoint.getOrd(0)-startPoint.getOrd(0));
    double y = startPoint.getOrd(1) +
               distanceRatio*(endPoint.getOrd(1)-startPoint.getOrd(1));

    return new MDPointImpl(x, y);
  }

  /**
   * to retrieve geometry of this Link
   */
  public JGeometry getGeometry()
  {
    return p_geom;
  }

  /**
   * Returns the opposite end node
   *
   */
  public Node otherNode(Node node)
  {
    // Compares by identity; a node that is neither end gives null, and for a loop link the end
    // node is returned.
    if (node == p_startNode)
      return p_endNode;
    else if (node == p_endNode)
      return p_startNode;
    else
      return null;
  }

  public int getGeomID()
  {
    return p_geomID;
  }

  public void setGeomID(int id)
  {
    if (id == p_geomID)
      return;
    p_geomID = id;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public void setMeasure(double startMeasure, double endMeasure)
  {
    // Notifies only when at least one of the two measures changes.
    if ((startMeasure == p_startMeasure) &&
        (endMeasure == p_endMeasure))
      return;
    p_startMeasure = startMeasure;
    p_endMeasure = endMeasure;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public double getStartMeasure()
  {
    return p_startMeasure;
  }

  public double getEndMeasure()
  {
    return p_endMeasure;
  }

  //set cached parent link id and the array of child link ids
  public void setHierarchyInfo(Integer parentLinkID, int[] childIDs)
  {
    p_parentLinkID = parentLinkID;
    // A null array leaves any earlier child id vector in place. These cached ids are kept apart
    // from the live p_childLinks.
    if (childIDs != null)
    {
      p_childLinkIDVec = new Vector();
      for (int i = 0; i < childIDs.length; i++)
      {
        p_childLinkIDVec.add(new Integer(childIDs[i]));
      }
    }
    return;
  }

  public Integer getParentLinkID()
  {
    return p_parentLinkID;
  }

  public Vector getChildLinkIDVec()
  {
    return p_childLinkIDVec;
  }

  public boolean isLogical()
  {
    if (p_network == null)
      return false;
    return p_network.isLogical();
  }

  public boolean isActive()
  {
    return this.getState();
  }

  public Link[] getChildLinkArray()
  {
    Link[] childLinks = null;

    // Null, never an empty array, when there are no children.
    if ((p_childLinks == null) || (p_childLinks.size() == 0))
    {
      return childLinks;
    }
    else
    {
      childLinks = (Link[]) p_childLinks.toArray(new Link[0]);
      return childLinks;
    }
  }

  public boolean isBidirected()
  {
    // In an undirected network the network's direction overrides the stored flag.
    if ((p_network != null) &&
        (p_network.isUndirected()))
      return true; // always true for undirected network
    else
      return p_isBidirected;
  }

  public boolean isUnidirected()
  {
    if ((p_network != null) &&
        (p_network.isUndirected()))
      return false; // always false for undirected network
    else
      return !p_isBidirected;
  }

  public Link getParentLink()
  {
    return p_parentLink;
  }

  public Iterator getChildLinks()
  {
    // Gives an empty iterator when there are no children, whereas getChildLinkArray gives null.
    if (p_childLinks == null)
    {
      return new Vector(1).iterator();
    }
    else
    {
      return p_childLinks.iterator();
    }
  }

  public void setChildLinks(Link[] childLinks)
  {
    if ((childLinks == null) || (childLinks.length == 0))
      return;

    if (p_childLinks == null)
    {
      p_childLinks = new Vector(childLinks.length);
    }

    for (int i=0; i<childLinks.length; i++)
    {
      if (childLinks[i] != null)
      {
        addChildLink(childLinks[i]);
        childLinks[i].setParentLink(this);
      }
    }
  }

  // orders by cost, then by id
  public int compareTo(Object obj)
  {
    // Orders by cost, then by id, so links of equal cost still sort in a fixed order; 0 only when
    // both cost and id match.
    if (p_cost > ((Link)obj).getCost())
      return 1;
    if (p_cost < ((Link)obj).getCost())
      return -1;
    if (getID() > ((Link)obj).getID())
      return 1;
    if (getID() < ((Link)obj).getID())
      return -1;
    return 0;
  }

  public Object getUserData() 
  {
    return p_userData; 
  }

  public void setUserData(Object obj) 
  {
    p_userData = obj; 
  }

  public int getHierarchyLevel()
  {
    // Follows the start node's level; 1 when there is no start node.
    Node myStartNode = getStartNode();
    if (myStartNode != null)
      return myStartNode.getHierarchyLevel();
    else
      return 1;
  }

  public void setState(boolean state)
  {
    p_state = state;
    if (p_network != null)
      ( (NetworkImpl) p_network).modifyElement(this);
  }

  public Object clone()
  {
    try
    {
      super.clone();
    }
    catch (Exception e)
    {
    }
    return new LinkImpl(this);
  }

  public void setParentLink(Link parent)
  {
    if (parent == p_parentLink)
      return;

    // Detach from the old parent before linking the new one, so a link is a child of at most one
    // parent. Clearing the parent leaves p_parentLinkID as it was.
    if (p_parentLink != null)
      ((LinkImpl)p_parentLink).deleteChildLink(this);

    p_parentLink = parent;
    if (parent != null)
      p_parentLinkID = new Integer(parent.getID());

    if (parent != null)
      ((LinkImpl)parent).addChildLink(this);
    if (p_network != null)
      ((NetworkImpl)p_network).modifyElement(this);
  }

  /**
   * Return all sibling links of the parent. 
   *  
   * @return all sibling links, empty if parent is null
   */
  private Vector getSiblingVector()
  {
    Vector siblingLinks = new Vector();

    if (p_parentLink == null)
      return siblingLinks;

    Link[] childLinks  = p_parentLink.getChildLinkArray();
    if (childLinks != null)
    {
      for (int i=0; i<childLinks.length; i++)
      {
        // Skips this link by identity; the result is never null and is empty without a parent.
        if (childLinks[i] == this)
          continue;
        siblingLinks.add(childLinks[i]);
      }
    }

    return siblingLinks;
  }

  public Iterator getSiblings()
  {
    return getSiblingVector().iterator();
  }
  
  public Link[] getSiblingLinkArray()
  {
    Link[] siblingLinks = null;
    Vector siblingVec   = getSiblingVector();
    if ((siblingVec != null) &&
        (siblingVec.size() != 0))
    {
      siblingLinks = (Link[])siblingVec.toArray(new Link[0]);
    }

    return siblingLinks;
  }

  public boolean isVisible()
  {
    return p_isVisible;
  }

  public void setVisibility(boolean flag)
  {
    p_isVisible = flag;
  }
  
  public boolean isExternalLink()
  {
    if (p_network == null)
      return false;
    
    if (p_network.isSimple())
      return false;

    // Simple networks have no external links; otherwise the link is external if either end node
    // is.
    return (p_startNode.isExternalNode() ||
            p_endNode.isExternalNode());
  }
  
  public void setID(int id)
  {
    if (id == p_id)
      return;
    p_id = id;
  }

  public void setBidirected(boolean isBidirected)
  {
    p_isBidirected = isBidirected;
    // Only a directed network uses the stored flag, so only then is the network notified.
    if ((p_network != null) &&
        (p_network.isDirected()))
      ((NetworkImpl)p_network).modifyElement(this);
  }

  // Search related
  public double getFlow()
  {
    return p_flow;
  }
  
  public void setFlow(double flow)
  {
    p_flow = flow;
  }

  public int getStartNodeID()
  {
    return p_startNodeID;
  }

  public int getEndNodeID()
  {
    return p_endNodeID;
  }
  
  public double getDuration()
  {
    return p_duration;
  }
  
  public void setDuration(double duration)
  {
    p_duration = duration;
    if (p_network != null)
      ((NetworkImpl)p_network).modifyElement(this);
  }

  public int getPartitionID()
  {
    return p_partitionID;
  }
  
  public void setPartitionID(int id)
  {
    p_partitionID = id;
    if (p_network != null)
      ((NetworkImpl)p_network).modifyElement(this);
  }

  public void setUserData(String name, Object value)
  {
    // The map is created on first use; lookups before any value is set give null.
    if (p_data == null)
    {
      p_data = new HashMap();
    }
    p_data.put(name, value);

    return;
  }
  
  public Object getUserData(String name)
  {
    if (p_data == null)
    {
      return null;
    }

    return p_data.get(name);
  }

  public MDPoint[] nearestPoint(double lon, double lat)
        throws NetworkDataException
  {
    // Logical links carry no coordinates. Without a stored geometry, one is built by
    // NetworkUtility.linkGeometry from this link.
    if (isLogical())
    {
      throw new NetworkDataException("Cannot work on a non-spatial link!");
    }

    JGeometry geom = getGeometry();
    
    if (geom == null)
    {
      geom = NetworkUtility.linkGeometry(this);
    }

    return NetworkUtility.nearestPoint(geom, lon, lat);
  }

  public double[] computeDistanceRatio(double lon, double lat)
                    throws NetworkDataException
  {
    if (isLogical())
    {
      throw new NetworkDataException("Cannot work on a non-spatial link!");
    }

    JGeometry geom = getGeometry();
    
    if (geom == null)
    {
      geom = NetworkUtility.linkGeometry(this);
    }

    return NetworkUtility.computeDistanceRatio(geom, lon, lat);
  }

  // Locate a point on link given distance, start from 0.0
  public MDPoint locatePoint(double distance)
                    throws NetworkDataException
  {
    if (isLogical())
    {
      throw new NetworkDataException("Cannot work on a non-spatial link!");
    }

    // Same rules as nearestPoint: logical links are rejected and a missing geometry is built from
    // the link.
    JGeometry geom = getGeometry();
    
    if (geom == null)
    {
      geom = NetworkUtility.linkGeometry(this);
    }

    JGeometry jpt  = NetworkUtility.locatePoint(geom, distance);

    return new MDPointImpl(jpt);
  }


  /**
   * Get the number of child links of this link in a hierarchical network
   * 
   */  
  public int getNoOfChildLinks()
  {
    // Stored children are counted only in a hierarchical network; any other case gives 0.
    if (p_network == null)
      return 0;
    else if (! p_network.isHierarchical())
      return 0;
    
    if (p_childLinks == null)
      return 0;
    
    return p_childLinks.size();
  }
  
  /**
   * Get the number of sibling links of this link in a hierarchical network
   * 
   */
  public int getNoOfSibilingLinks()
  {
    if (p_network == null)
      return 0;
    else if (! p_network.isHierarchical())
      return 0;
    
    Link[] siblings = getSiblingLinkArray();
    if (siblings == null)
      return 0;
    
    return siblings.length;
  }
}
