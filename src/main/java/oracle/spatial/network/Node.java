package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;

/**

The class represents a node in a spatial network.

A node may have multi-dimensional (MD) spatial coordinates and a
geometry assigned, and may belong to a partition and a hierarchy
level of the network.

@see MDPoint
@see Network
@see Link

*/
public interface Node extends MDPoint, Cloneable, Serializable, Comparable
{
    /**
    Returns ID of this node. 
    
    @return  ID of this node.
    */
    public int getID();


    /**
    Returns name of this node.
    
    @return  name of this node.
    */
    public String getName();
    
    /**
    Returns type of this node.
    
    @return  type of this node.
    */
    public String getType();
    
    /**
    Returns cost of this node.
    
    @return  cost of this node.
    */
    public double getCost();

    
    /**
    Returns the connected component number of this node.
    
    @return  connected component number of this node.
    */
    public int getComponentNo();

    /**
    Returns a reference of the incoming links in the form of an array.
    
    @return  array of references of incoming links. 
    */
    public Link[] getInLinks();
    
    /**
    Returns a reference of the outgoing links in the form of an array.
    
    @return  array of references of outgoing links. 
    */
    public Link[] getOutLinks();

    /**
    Returns a reference of links that are connected to this node as
    an array.
    
    @return  array of references of links that are connected to this node. 
    */
    public Link[] getIncidentLinks();
    

    /**
    Returns state of this node: true if active, false if inactive.
    
    @return  state of this node. 
    */
    public boolean getState();

    /**
    Returns the reference of network that this node belongs to.
    
    @return  reference of network. 
    */
    public Network getNetwork();


    /**
     * Returns this node's coordinates as an MDPoint; setMDPoint replaces them.
     */
    public MDPoint getMDPoint();
    public JGeometry getGeometry();

    /**
     * Hierarchy level and partition ID are plain ints, and this interface sets no range for
     * either.
     */
    public int getHierarchyLevel();

    public int getPartitionID();

    /**
     * The child nodes come as an array, or as a raw Iterator whose elements callers must cast to
     * Node.
     */
    public Node[] getChildNodeArray();
    public Iterator getChildNodes();
    /**
     * The parent can be changed through setParentNode.
     */
    public Node getParentNode();

    public int getGeomID();
    public void setGeomID(int value);

    public double getMeasure();
    public void setMeasure(double value);



    
    public void setComponentNo(int value);

    public void setName(String value);
    public void setType(String value);
    public void setCost(double value);
    public void setMDPoint(MDPoint mdp);
    public void setGeometry(JGeometry value);

    public void setHierarchyLevel(int value);
    public void setPartitionID(int value);
    
    public void setParentNode(Node n);


    
    public boolean isMarked();
    
    /**
    Check whether a link from the source node to the target node exists.

    @param targetNode    the target node.
    @return true if this node is directly linked to the target node, otherwise false.
    */
    public boolean linkExists(Node targetNode);
    
    public boolean isTemporary();
    
    /**
     * Nothing in this interface undoes makeTemporary.
     */
    public void makeTemporary();

    public boolean isLogical();
    
    public boolean isActive();

    public Object getUserData();
    public void setUserData(Object obj);

    /**
     * Declared public so a node can be copied through this interface; implementing Cloneable alone
     * does not make clone callable from outside.
     */
    public Object clone();

    /**
    Sets the state of a node to active or inactive.
    
    @param state    state of this node.
    */
    public void setState(boolean state);

    
    /**
    Find all directed links from the source node to the target node.

    @param targetNode    the target node.
    @return    the list of links from the source node to the target node.
    */
    public Link[] findLinks(Node targetNode);

    /**
    Returns references of all adjacent nodes of this node as an array.
    
    @return  references of all adjacent nodes of this node as an array. 
    */
    public Node[] getAdjacentNodeArray();

    /**
    Returns references of all adjacent nodes of this node as an iterator.
    
    @return  references of all adjacent nodes of this node as an iterator. 
    */
    public Iterator getAdjacentNodes();

    /**
    * Returns a reference to node's sibling nodes in the form
    of an array or an iterator.
    */
    public Node[] getSiblingNodeArray();
    /**
     * Raw Iterator over the siblings; callers must cast each element to Node.
     */
    public Iterator getSiblings();


    /**
     * The external node ID, network ID and network name are separate from getID and getNetwork.
     * Only the two IDs have setters here.
     */
    public boolean isExternalNode();
    public int getExternalNodeID();
    public void setExternalNodeID(int id);
    public int getExternalNetworkID();
    public void setExternalNetworkID(int id);
    public String getExternalNetworkName();

    public double getDuration();
    public void setDuration(double value);

    /**
     * These keyed overloads take a String key and any Object value, alongside the single-object
     * getUserData and setUserData.
     */
    public void setUserData(String key, Object value);
    public Object getUserData(String key);

    /**
     * This count pairs with getChildNodeArray and getChildNodes.
     */
    public int getNoOfChildNodes();

    /**
     * This count pairs with getSiblingNodeArray and getSiblings.
     */
    public int getNoOfSibilingNodes();

    /**
    Returns the in-degree of this node.
    
    @return  the in-degree of this node. 
    */
    public int getInDegree();

    /**
    Returns the out-degree of this node.
    
    @return  the out-degree of this node. 
    */
    public int getOutDegree();

    /**
    Returns the degree of this node.
    If the degree for a node is 0, then it is an isolated node, not connected to links.
    
    @return  the degree of this node. 
    */
    public int getDegree();



}
