package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * This interface represents a path in a network: a sequence of links
 * from a start node to an end node.
 *
 * @see Network
 * @see Node
 * @see Link
 */
public interface Path extends Cloneable, Serializable, Comparable
{
  /**
   * Insert a link at the start of the path.
   */
  public void insertLink(Link link);

  /**
   * Insert a link at a position of the path.
   */
  public void addLinkAt(int index, Link link);

  /**
   * Remove a link from the path.
   */
  public void removeLink(Link link);

  /**
   * Replace the part of the path between two node indexes with another path.
   */
  public void replace(int i1, int i2, Path newPath);

  /**
   * Replace the part of the path between two nodes with another path.
   */
  public void replace(Node n1, Node n2, Path newPath);

  /**
   * Append a link at the end of the path.
   */
  public void appendLink(Link link);

  /**
   * Get the index of a link in the path.
   * @return link index, or -1.
   */
  public int indexOf(Link link);

  /**
   * Get the index of a link in the path, searching from an index.
   * @return link index, or -1.
   */
  public int indexOf(Link link, int start);

  /**
   * Get the index of a node in the path.
   * @return node index, or -1.
   */
  public int indexOf(Node node);

  /**
   * Get the index of a node in the path, searching from an index.
   * @return node index, or -1.
   */
  public int indexOf(Node searchNode, int start);

  /**
   * Get the link at an index.
   * @return a link.
   */
  public Link getLinkAt(int index);

  /**
   * Get the node at an index.
   * @return a node.
   */
  public Node getNodeAt(int index);

  /**
   * Tell whether the path ends where it starts.
   * @return true if closed.
   */
  public boolean isClosed();

  /**
   * Get the nodes of the path in order.
   * @return node array.
   */
  public Node[] getNodeArray();

  /**
   * Get the nodes of the path in order.
   * @return node iterator.
   */
  public Iterator getNodes();

  /**
   * Get the start node of the path.
   * @return start node.
   */
  public Node getStartNode();

  /**
   * Set the start node of the path.
   */
  public void setStartNode(Node node);

  /**
   * Get the end node of the path.
   * @return end node.
   */
  public Node getEndNode();

  /**
   * Set the end node of the path.
   */
  public void setEndNode(Node node);

  /**
   * Get the links of the path.
   * @return link vector.
   */
  public Vector toLinkVector();

  /**
   * Get the link IDs of the path.
   * @return vector of link IDs.
   */
  public Vector toLinkIDVector();

  /**
   * Get the nodes of the path.
   * @return node vector.
   */
  public Vector toNodeVector();

  /**
   * Get the nodes of the path, with or without its end points.
   * @return node vector.
   */
  public Vector toNodeVector(boolean includePathEndPoints);

  /**
   * Get ID of the path.
   * @return path ID.
   */
  public int getID();

  /**
   * Set ID of the path.
   */
  public void setID(int id) throws NetworkDataException;

  /**
   * Get type of the path.
   * @return path type.
   */
  public String getType();

  /**
   * Set type of the path.
   */
  public void setType(String type);

  /**
   * Get name of the path.
   * @return path name.
   */
  public String getName();

  /**
   * Set name of the path.
   */
  public void setName(String name);

  /**
   * Get cost of the path.
   * @return path cost.
   */
  public double getCost();

  /**
   * Set cost of the path.
   */
  public void setCost(double cost);

  /**
   * Get the links of the path.
   * @return link vector.
   */
  public Vector getPathLinksVector();

  /**
   * Get the cost of the part of the path between two nodes.
   * @return cost.
   */
  public double pathCost(Node p1, Node p2);

  /**
   * Get the links of the path.
   * @return link array.
   */
  public Link[] getLinkArray();

  /**
   * Get the links of the path.
   * @return link iterator.
   */
  public Iterator getLinks();

  /**
   * Get network of the path.
   * @return a network object.
   */
  public Network getNetwork();

  /**
   * Get the number of links of the path.
   * @return number of links.
   */
  public int size();

  /**
   * Get the number of links of the path.
   * @return number of links.
   */
  public int getNoOfLinks();

  /**
   * Tell whether the path contains another path.
   * @return true if contained.
   */
  public boolean contains(Path path);

  /**
   * Tell whether another path starts where this one ends.
   * @return true if connected.
   */
  public boolean isConnected(Path path);

  /**
   * Split the path at a node index.
   * @return the two parts.
   */
  public Path[] split(int index);

  /**
   * Split the path at a node.
   * @return the two parts.
   */
  public Path[] split(Node splitNode);

  /**
   * Concatenate another path to this one.
   * @return the concatenated path.
   */
  public Path concatenate(Path p);

  /**
   * Get the part of the path between two node indexes.
   * @return the clipped path.
   */
  public Path clip(int i1, int i2);

  /**
   * Get the part of the path between two nodes.
   * @return the clipped path.
   */
  public Path clip(Node startNode, Node endNode);

  /**
   * Get the geometry of a part of the path.
   * @return the clipped geometry.
   */
  public JGeometry clipGeometry(int startNodeIndex, double startPercent, int endNodeIndex, double endPercent, double tolerance) throws NetworkDataException;

  /**
   * Get the path in the opposite direction.
   * @return the reversed path.
   */
  public Path reverse();

  /**
   * Tell whether the path contains a node.
   * @return true if contained.
   */
  public boolean contains(Node n);

  /**
   * Tell whether the path contains a link.
   * @return true if contained.
   */
  public boolean contains(Link l);

  /**
   * Clone a path.
   * @return a cloned object.
   */
  public Object clone();

  /**
   * Validate the path.
   * @return an error message if an error exists, or an empty string otherwise.
   */
  public String validate();

  /**
   * Get geometry of the path.
   * @return path geometry.
   */
  public JGeometry getGeometry();

  /**
   * Set geometry of the path.
   */
  public void setGeometry(JGeometry geom);

  /**
   * Tell whether the path is logical.
   * @return true if logical.
   */
  public boolean isLogical();

  /**
   * Tell whether the path is active.
   * @return true if active.
   */
  public boolean isActive();

  /**
   * Get user data of the path.
   * @return user data.
   */
  public Object getUserData();

  /**
   * Set user data of the path.
   */
  public void setUserData(Object obj);

  /**
   * Set network of the path.
   */
  public void setNetwork(Network network);

  /**
   * Take the nodes and links of the path from a network.
   */
  public void findNetworkInfo(Network currNet) throws NetworkDataException;

  /**
   * Tell whether the path is simple.
   * @return true if simple.
   */
  public boolean isSimple();

  /**
   * Set the links of the path.
   */
  public void setPathLinks(Vector links);

  /**
   * Update the path after its links changed.
   */
  public void update();

  /**
   * Get state of the path.
   * @return true if active.
   */
  public boolean getState();

  /**
   * Tell whether the path is temporary.
   * @return true if temporary.
   */
  public boolean isTemporary();

  /**
   * Compute the geometry of the path from its links.
   */
  public void computeGeometry(double tolerance);

  /**
   * Get duration of the path.
   * @return path duration.
   */
  public double getDuration();

  /**
   * Set user data of the path under a key.
   */
  public void setUserData(String key, Object data);

  /**
   * Get user data of the path under a key.
   * @return user data.
   */
  public Object getUserData(String key);

  /**
   * Set the node order of a TSP path.
   */
  public void setTspNodeOrder(Node[] v);

  /**
   * Set the durations between the nodes of a TSP path.
   */
  public void setTspNodeDuration(Node[] ordernode, java.util.HashMap weights);

  /**
   * Mark the path as a TSP path.
   */
  public void makeTspPath(boolean f);

  /**
   * Tell whether the path is a TSP path.
   * @return true if a TSP path.
   */
  public boolean isTspPath();

  /**
   * Get the node order of a TSP path.
   * @return node array.
   */
  public Node[] getTspNodeOrder();

  /**
   * Get the durations between the nodes of a TSP path.
   * @return durations.
   */
  public double[][] getTspNodeDuration();

  /**
   * Extend the path by a link at its start and a link at its end.
   */
  public void extendPath(Link startLink, Link endLink) throws NetworkDataException;

  /**
   * Tell whether the link at an index is traversed from its end to its start.
   * @return true if reversed.
   */
  public boolean isLinkReversed(int index);

  /**
   * Tell whether the geometry of the link at an index runs against the path.
   * @return true if reversed.
   */
  public boolean isLinkGeometryReversed(int index, double tolerance);
}
