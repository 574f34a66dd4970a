package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;

/**
 * This <code>Link</code> interface defines the information represented by an
 * link. A link connects a start node and an end node.
 * A link can also have a cost and a geometry.
 *
 */

public interface Link
       extends Cloneable,
               Serializable,
               Comparable
{
  /**
   * Get ID
   * @return ID of the link.
   */
  public int getID() ;

  /**
   * Get name of the link.
   * @return Link name.
   */
  public String getName() ;

  /**
   * Get the start node of the link.
   * @return start node object.
   */
  public Node getStartNode() ;

  /**
   * Get the end node of the link.
   * @return end node object.
   */
  public Node getEndNode() ;

  /**
   * Get cost of the link.
   * @return link cost.
   */
  public double getCost() ;

  /**
   * Get state of the link.
   * @return true if the link is enabled.
   */
  public boolean getState() ;

  /**
   * Get level of the link.
   * @return link level.
   */
  public int getLinkLevel() ;

  /**
   * Get type of a link.
   * @return link type.
   */
  public String getType() ;

  /**
   * Get network of the link.
   * @return a network object.
   */
  public Network getNetwork() ;

  /**
   * Get geometry of a link.
   * @return link geometry.
   */
  public JGeometry getGeometry() ;

  /**
   * Get coLinks of a link.
   * @return coLink array.
   */
  public Link[] getCoLinks() ;

  /**
   * Get parent link of a link.
   * @return parent link of a link.
   */
  public Link getParentLink() ;

  /**
   * Get child links of a link.
   * @return child link array of a link.
   */
  public Link[] getChildLinkArray() ;

  /**
   * Get child links of a link.
   * @return child link list iterator of a link.
   */
  public Iterator getChildLinks() ;

  /**
   * Set link level.
   * @param level the link level.
   */
  public void setLinkLevel(int level) ;

  /**
   * Set type of the link.
   * @param name type of the link to be set.
   */
  public void setType(String name) ;

  /**
   * Set cost of the link.
   * @param cost cost of the link to be set.
   */
  public void setCost(double cost) ;

  /**
   * Set name of the link.
   * @param name name of the link to be set.
   */
  public void setName(String name) ;

  /**
   * Set start node of the link.
   * @param node a Node represent the start node.
   */
  public void setStartNode(Node node) ;

  /**
   * Set end node of the link
   * @param node a Node represent the end node.
   */
  public void setEndNode(Node node) ;

  /**
   * Set geometry of the link
   * @param geometry a JGeometry object to be set.
   */
  public void setGeometry(JGeometry geometry) ;

  /**
   * Set parent link of the link
   * @param parent a parent Link to be set.
   */
  public void setParentLink(Link parent) ;

  /**
   * Checker to find out if this is a temp link
   */
  public boolean isTemporary() ;

  /**
   * Marks this link as temporary, the state reported by isTemporary.
   */
  public void makeTemporary() ;

  /**
   * Given one node of this link, return the link's other node.
   * @param otherNode one node of the link.
   * @return the corresponding other node.
   */
  public Node otherNode(Node otherNode);

  /**
   * Set geometry ID of this link.
   * @param geom_id an int representing the geometry ID.
   */
  public void setGeomID(int geom_id) ;

  /**
   * Get geometry ID of this link.
   * @return an int representing the geometry ID.
   */
  public int getGeomID() ;

  /**
   * Stores the two measures later read back by getStartMeasure and getEndMeasure. This interface
   * does not require from to be less than to.
   */
  public void setMeasure(double from, double to) ;

  public double getStartMeasure() ;

  public double getEndMeasure() ;

  /**
   * check if this is a logical link
   * @return TRUE if the link is logical.
   */
  public boolean isLogical() ;

  /**
   * Check link state.
   * @return TRUE if the link is enabled.
   */
  public boolean isActive() ;

  /**
   * Check if the link is bidirected.
   * @return TRUE if this is a bidirected link.
   */
  public boolean isBidirected() ;

  /**
   * Check if the link is unidirected.
   * @return TRUE if this is a unidirected link.
   */
  public boolean isUnidirected() ;

  /**
   * Sets the state reported by isBidirected.
   */
  public void setBidirected(boolean bidir) ;

  /**
   * Get the user data associated to the link.
   * @return associated user data object.
   */
  public Object getUserData() ;

  /**
   * Set user data for a link.
   * @param userData Object with user data.
   */
  public void setUserData(Object userData) ;

  /**
   * Set the state of a link.
   * @param b true to enable the link.
   */
  public void setState(boolean b) ;

  /**
   * Clone a link for the network.
   * @return a cloned object.
   */
  public Object clone() ;

  /**
   * Returns an iterator over the sibling links.
   * Returns an iterator on the siblings of this link, if any
   * (that is, links which start and end with the same nodes)
   * @return an iterator containing the sibling links.
   */
  public Iterator getSiblings() ;

  /**
   * Returns array of sibling links.
   * @return link array.
   */
  public Link[] getSiblingLinkArray() ;

  public boolean isExternalLink() ;

  /**
   * Get total flow of this link.
   * @return total flow of this link.
   */
  public double getFlow() ;

  /**
   * Set total flow of this link.
   */
  public void setFlow(double flow) ;

  /**
   * Get total duration of this link.
   * @return total duration of this link.
   */
  public double getDuration() ;

  /**
   * Set total duration of this link.
   */
  public void setDuration(double d) ;

  /**
   * Get partition ID of this link.
   * @return partition ID of this link.
   */
  public int getPartitionID() ;

  /**
   * Set partition ID of this link.
   */
  public void setPartitionID(int id) ;

  /**
   * Set specific user data for this link.
   * User data is used to attach user program object to a network.
   * @param name of the data attribute.
   * @param o object to be registered.
   */
  public void setUserData(String name, Object o) ;

  /**
   * Get specifc user data.
   * Get a a registered object of this link by its name.
   * @param name of the data attribute.
   * @return the registered object.
   */
  public Object getUserData(String name) ;

  // **** Geometry-Based analysis ****

  /**
   * Find a list of nearest locations to a given point.
   * @param x x coordinate of the given point
   * @param y y coordinate of the given point
   * @return nearest points regarding to this link
   */
  public MDPoint[] nearestPoint(double x, double y)
                   throws NetworkDataException ;

  /**
   * Takes the same x and y as nearestPoint and may throw NetworkDataException.
   */
  public double[] computeDistanceRatio(double x, double y)
                  throws NetworkDataException ;

  /**
   * Maps a ratio along this link to a point and may throw NetworkDataException.
   */
  public MDPoint locatePoint(double ratio)
      throws NetworkDataException ;

  /**
   * Count of the links returned by getChildLinkArray.
   */
  public int getNoOfChildLinks() ;
  /**
   * Count of the links returned by getSiblingLinkArray.
   */
  public int getNoOfSibilingLinks() ;
}
