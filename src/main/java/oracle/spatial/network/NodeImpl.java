/*
 * Models one node of a spatial network: its ID, active state, cost, a point position kept both as
 * a JGeometry and as an MDPoint, its in- and out-link lists, and parent/child ties for
 * hierarchical networks. Many attribute setters return early when the value is unchanged;
 * otherwise, when the node has a network, they call modifyElement on the NetworkImpl so the change
 * is recorded there. Incident, next, previous and adjacent views are all derived from the two link
 * vectors, and nodes marked external may merge links read from another partition through
 * NetworkManager. Serialization writes link IDs instead of link objects, so after reading,
 * addLinkInfo must run once the network is set to turn those IDs back into links. Path cost, set
 * during searches, drives the compareTo ordering.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**This class is the implementation class of the user class Node
 *It holds the actual implementations of the user level APIs 
 */
 
class NodeImpl implements Node, Cloneable
{
    private int p_id;
    private boolean p_state = true;//active or disabled
    private double p_cost = 0;
    private int p_componentNo;
    private String p_type;
    /**
     * Resolved links entering and leaving this node; the add and set methods skip duplicates, but
     * the array constructor copies its arrays as given.
     */
    private Vector p_inLinks = new Vector(5);
    private Vector p_outLinks = new Vector(5);
    /**
     * Link IDs staged by readObject as Integer values until addLinkInfo looks them up; these stay
     * null on nodes not built by deserialization.
     */
    private Vector p_inLinkVec;
    private Vector p_outLinkVec;
    /**
     * Parent and child IDs recorded by setHierarchyInfo; setParentNode also refreshes the parent
     * ID, but the child ID vector is only filled by setHierarchyInfo.
     */
    private Vector p_childNodeIDVec = null;
    private Integer p_parentNodeID = null;
    private JGeometry p_geom;
    private Network p_network;
    private String p_name;
    private MDPoint p_mdPoint;
    private boolean p_isTemporary;
    /**
     * Defaults to level 1, the same level the seven-argument constructor passes on.
     */
    private int p_hierarchyLevel = 1;
    private int p_partitionID = 0;
    /**
     * Created lazily, so it stays null until the first child is added.
     */
    private Vector p_childNodes;
    private Node p_parentNode = null;
    private int p_geomID = 0;
    private double p_measure = 0;
    private Object p_userData = null;
    /**
     * Scratch value for path searches, read by compareTo; the copy constructor resets it to 0.
     */
    private double p_pathCost = 0;
    private double p_size = 0;
    private boolean p_isVisible = true;
    /**
     * isExternalNode looks only at the external network ID, where 0 means not external.
     */
    private int p_externalNodeID = 0;
    private int p_externalNetworkID = 0;
    private String p_externalNetworkName = null;
    private double p_duration = 0;
    private double p_pathDuration = 0;
    /**
     * Keyed user data, separate from p_userData and created on the first keyed put.
     */
    private HashMap p_data = null;
        
    /** Copy constructor; the copy starts with empty link lists
     *     @param n the node to copy
     */
    public NodeImpl(Node n)
    {
	// Network membership, parent and child ties, external IDs, size and keyed user data are not
	// carried over, so the copy has no network until setNetwork is called.
	p_id=n.getID();
	p_state=n.getState();
	p_cost=n.getCost();
	p_componentNo=n.getComponentNo();
	p_type=n.getType();

        p_inLinks = new Vector();
        p_outLinks = new Vector();
        
	// The geometry is duplicated through clone and the point through the MDPointImpl copy
	// constructor; both stay null when the source has none.
	if( n.getGeometry() != null )
	    p_geom = (JGeometry)n.getGeometry().clone();
	p_name= n.getName();
	if( n.getMDPoint() != null )
	    p_mdPoint = new MDPointImpl( n.getMDPoint() );
	p_isTemporary = n.isTemporary();
	p_hierarchyLevel = n.getHierarchyLevel();
	p_partitionID = n.getPartitionID();
	p_geomID = n.getGeomID();
        p_measure = n.getMeasure();
	p_duration = n.getDuration();
	p_pathCost = 0;

        //copy user data
        p_userData = n.getUserData();
    }
    
    /**
     * The cast picks the (int, String) overload, because a bare null would also fit the (int,
     * MDPoint) constructor.
     */
    public NodeImpl(int id)
    {
	this(id,(String)null);
    }


    /**
     * The geometry is derived from the new point so that both position views agree from the start.
     */
    public NodeImpl(int id, double x, double y) 
    {
	this.p_id = id;
	p_mdPoint = NetworkFactory.createMDPoint(x,y);
	p_geom = p_mdPoint.toGeometry();
    } 

    public NodeImpl(int id, double x, double y, double value) 
    {
	this.p_id = id;
	p_mdPoint = NetworkFactory.createMDPoint(x,y,value);
	p_geom = p_mdPoint.toGeometry();
    }

    public NodeImpl(int id, String name) 
    {
	this.p_id = id;
	this.p_name = name;
    }

    /**
     * Only ordinates 0 and 1 of p are used, so any further dimensions are dropped; a null p leaves
     * both the point and the geometry null.
     */
    public NodeImpl(int id, MDPoint p) 
    {
	this.p_id = id;
	if( p != null ) {
	    p_mdPoint = NetworkFactory.createMDPoint(p.getOrd(0), p.getOrd(1));
	    p_geom = p_mdPoint.toGeometry();
	}
    }
    

    public NodeImpl(int id, String name, boolean state,
		    double cost, Link[] inLinks, Link[] outLinks,
		    JGeometry geom) 
    {
	this(id, name, state, cost, inLinks, outLinks, geom, 1, null);
    }

    public NodeImpl(int id, String name, boolean state,
		    double cost, Link[] inLinks, Link[] outLinks,
		    JGeometry geom, int hlevel, Node [] childNodes) 
    {
	p_id=id;
	p_parentNodeID=null;
	p_partitionID = 0;
	p_parentNode = null;
	p_componentNo=0;
	p_userData = null;
	p_pathCost = 0;
	p_geomID = 0;

	p_isVisible = true;
        p_inLinks = new Vector();
        p_outLinks = new Vector();
	p_name = name;
	p_state = state;
	p_cost = cost;
	// Null arrays leave the lists empty; entries are appended in order without duplicate checks.
	if( inLinks != null ) {
	    for(int i=0;i<inLinks.length;i++)
		p_inLinks.add(inLinks[i]);
	}
	if( outLinks != null ) {
	    for(int i=0;i<outLinks.length;i++)
		p_outLinks.add(outLinks[i]);
	}
	
	p_geom = geom;
	// geom is expected to be a point geometry; the MDPoint is built from the first two values of
	// getPoint().
	if( geom != null ) {
	    p_mdPoint = NetworkFactory.createMDPoint(geom.getPoint()[0], 
						     geom.getPoint()[1]);
	}
	
	p_hierarchyLevel = hlevel;
	if( childNodes != null ) {
	    if( p_childNodes == null )
		p_childNodes = new Vector();
	    // setParentNode(this) detaches each child from any earlier parent and then calls
	    // addChildNode on this node, which finds the child already present and adds no second
	    // copy.
	    for(int i=0;i<childNodes.length;i++) {
		p_childNodes.add(childNodes[i]);
		childNodes[i].setParentNode(this);
	    }
	}
    }


    /**
     * A nonzero extNetworkID makes isExternalNode return true for this node.
     */
    public NodeImpl(int id, String name, int extNetworkID, int extNodeID) 
    {
	this.p_id = id;
	this.p_name = name;
	this.p_externalNetworkID = extNetworkID;
	this.p_externalNodeID = extNodeID;
    }

    

    /**
     * Only IDs are stored here, with no Node objects linked; a null childNodeIDs leaves any
     * earlier ID vector in place.
     */
    public void setHierarchyInfo(Integer parentNodeID, int [] childNodeIDs) 
    {
	p_parentNodeID=parentNodeID;
	if( childNodeIDs != null ) {
	    p_childNodeIDVec = new Vector();
	    for(int i=0;i<childNodeIDs.length;i++)
		p_childNodeIDVec.add(new Integer(childNodeIDs[i]));
	}
    }

    public int getID() 
    { 
	return p_id; 
    }


    /**
     * Returns null rather than an empty array when there are no in-links, so callers must check
     * for null.
     */
    public Link[] getInLinks() 
    {
	if( p_inLinks.isEmpty() )
 	    return null; //null no inlinks
	else {
	    return (Link[])p_inLinks.toArray(new Link[0]);
	}
    }

    /**
     * Starts from a copy of the local in-links; for an external node whose partition differs from
     * its network's, it also merges the in-links of the same node ID in that partition.
     */
    public Vector getInLinkVector() 
    {
	Vector vec = new Vector(p_inLinks);

	if( isExternalNode() ) {
	    // The HashSet drops links found both locally and in the other partition, but the result
	    // loses the original order.
	    HashSet linkSet = new HashSet(vec);
	    int partitionID = getPartitionID();
	    
	    if( partitionID != getNetwork().getPartitionID() ) {
		// If reading the partition fails, the exception is printed and vec still holds only the
		// local links.
		try {
		    Network extNet = 
			NetworkManager.readNetworkByNodePartition
			(null, this.getNetwork().getName(), partitionID, 
			 false, null);
		
		    if( extNet != null ) {
			NodeImpl extNode = (NodeImpl)extNet.getNode( getID() );
			// The node read from the other partition answers with its own getInLinkVector, which
			// recurses only if its partition differs from its own network's.
			Vector extVec = extNode.getInLinkVector();
			linkSet.addAll( extVec );
		    }
		
		    vec = new Vector( linkSet );
		} catch(Exception e) {e.printStackTrace();}
	    }
	}

        return vec;
    }


    public Link[] getOutLinks() 
    {
	if( p_outLinks.isEmpty() )
	    return null; //null no outlinks
	else {
	    return (Link[])p_outLinks.toArray(new Link[0]);
	}
    }


    /**
     * Mirrors getInLinkVector for out-links, merging the same node's out-links from another
     * partition when the node is external.
     */
    public Vector getOutLinkVector() 
    {
	Vector vec = new Vector(p_outLinks);

	if (isExternalNode()) {
	    HashSet linkSet = new HashSet(vec);
            int partitionID = getPartitionID();

	    if( partitionID != getNetwork().getPartitionID() ) {
		try {
		    Network extNet = 
			NetworkManager.readNetworkByNodePartition
			(null, this.getNetwork().getName(), partitionID, 
			 false, null);
		
		    if( extNet != null ) {	
			NodeImpl extNode = (NodeImpl)extNet.getNode( getID() );
			Vector extVec = extNode.getOutLinkVector();
			
			linkSet.addAll( extVec );
		    }
		    vec = new Vector( linkSet );
		} catch(Exception e) {e.printStackTrace();}
	    }
	}

        return vec;
    }

    /**
     * A link present in both the in and out lists appears once here; the result has no fixed order
     * and is null when the node has no links.
     */
    public Vector getIncidentLinkVector() 
    {
	HashSet linkSet = new HashSet();
	Vector vec = new Vector();
	if( p_inLinks != null )
	    linkSet.addAll(p_inLinks);
	if( p_outLinks != null )
	    linkSet.addAll(p_outLinks);
	vec = new Vector( linkSet );

	if( vec == null || vec.size() == 0 )
	    return null;
	return vec;
    }
  
    /**
     * Null when the node has no incident links at all.
     */
    public Link[] getIncidentLinks() 
    {
        Vector vec = getIncidentLinkVector();

	if( vec == null || vec.size() == 0 )
	    return null;
	return (Link[])vec.toArray(new Link[0]);
    }    

    public double getCost() 
    {
        return p_cost;
    }

    /**
     * Unchanged costs return early, so the network is told only about real changes.
     */
    public void setCost( double cost ) 
    {  
	if( cost == p_cost ) return;

	p_cost = cost; 
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    public boolean getState() 
    {
        return p_state; //true means active, false then disabled
    }


    public String getType() 
    {
        return p_type;
    }

    public void setType( String nodetype ) 
    {
	// Equal non-null types return early; any change involving null proceeds and notifies the
	// network.
	if( p_type != null && nodetype != null && p_type.compareTo(nodetype) == 0 ) 
	    return;

        p_type = nodetype;
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    public int getHierarchyLevel() 
    {
	return p_hierarchyLevel;
    }
    
    public void setHierarchyLevel(int hlevel) 
    {
	if( hlevel == p_hierarchyLevel ) return;
	
	p_hierarchyLevel = hlevel;
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    public int getPartitionID() 
    {
	return p_partitionID;
    }
	
    public void setPartitionID(int partitionID) 
    {
	if( partitionID == p_partitionID ) return;

	p_partitionID = partitionID;
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    public Node getParentNode() 
    {
	return p_parentNode;
    }

    /**
     * Order matters: the node leaves the old parent's child list first, then records p and its ID,
     * then joins p's child list.
     */
    public void setParentNode(Node p) 
    {  
	if( p == p_parentNode ) return;

	if( p_parentNode != null )
	    ((NodeImpl)p_parentNode).deleteChildNode(this);//detach this node from the old parent

	p_parentNode = p; 
	// Passing null detaches the node but leaves p_parentNodeID holding the old parent's ID.
	if( p != null ) p_parentNodeID = new Integer( p.getID() );
	if( p != null )
	    ((NodeImpl)p).addChildNode( this );//this node as a child node of p

	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    /**
     * Null when there are no children, whereas getChildNodes returns an empty iterator in that
     * case.
     */
    public Node[] getChildNodeArray() 
    {
	if( p_childNodes == null || p_childNodes.size() == 0 )
	    return null;
	return (Node[])p_childNodes.toArray(new Node[0]);
    }

    /**
     * Iterates the live child vector, not a copy.
     */
    public Iterator getChildNodes()
    {
	if( p_childNodes == null )
	    return (new Vector(1)).iterator();
	return p_childNodes.iterator();
    }

    public int getGeomID() 
    {
	return p_geomID;
    }

    public double getMeasure() 
    {
	return p_measure;
    }

    public void setGeomID(int geomID) 
    {
	if( geomID == p_geomID ) return;

	p_geomID = geomID;
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    public void setMeasure(double measure) 
    {
	if( measure == p_measure ) return;

	p_measure = measure;
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }


    /**
     * Adds to the existing children rather than replacing them; a null or empty array is ignored
     * and null entries are skipped.
     */
    public void setChildNodes(Node [] childNodes) 
    {
	if( childNodes == null || childNodes.length == 0 ) return;

	if( p_childNodes == null ) p_childNodes = new Vector(childNodes.length);

	for(int i=0;i<childNodes.length;i++) {
	    if( childNodes[i] == null ) continue;
	    if( !p_childNodes.contains(childNodes[i]) )
		p_childNodes.add(childNodes[i]);
	    
	    // Re-parenting detaches the child from its previous parent, and the addChildNode call this
	    // triggers finds the child already listed.
	    childNodes[i].setParentNode( this );
	}
    }


    public JGeometry getGeometry() 
    {  
        return p_geom; 
    }
    

    public MDPoint getMDPoint()
    {
	return p_mdPoint;
    }


    /**
     * Replaces only the point; p_geom is not updated and the network is not notified, unlike
     * setGeometry.
     */
    public void setMDPoint(MDPoint mdPoint)
    {
        p_mdPoint = mdPoint;
    }


    /**
     * A null array keeps the current list; otherwise the list is rebuilt with duplicates dropped,
     * for example links [a, b, a] become [a, b].
     */
    public void setInLinks(Link [] inLinks) 
    {
	if (inLinks != null) {
	    p_inLinks = new Vector(inLinks.length);
	    for(int i=0;i<inLinks.length;i++) {
		if( !p_inLinks.contains(inLinks[i]) )
		    p_inLinks.add(inLinks[i]);
	    }
	}
    }


    public void setOutLinks(Link [] outLinks) 
    {
	if (outLinks != null) {
	    p_outLinks = new Vector(outLinks.length);
	    for(int i=0;i<outLinks.length;i++) {
		if( !p_outLinks.contains(outLinks[i]) )
		    p_outLinks.add(outLinks[i]);
	    }
	}
    }



    /**
     * Null and already-present links are ignored; neither the link nor the network is updated
     * here.
     */
    public void addInLink( Link l )
    {
        if( l==null ) return;	
	if( !p_inLinks.contains(l) )
	    p_inLinks.add(l);
    } 


    public void addOutLink( Link l )
    {
        if( l==null ) return;	
	if( !p_outLinks.contains(l) )
	    p_outLinks.add(l);
    } 

    public void addChildNode( Node node )
    {
        if( node==null ) return;	
	if( p_childNodes==null )
	    p_childNodes = new Vector();
	if( !p_childNodes.contains(node) )
	    p_childNodes.add(node);
    } 


    /**
     * Vector.remove deletes only the first matching entry.
     */
    public void deleteInLink( Link l ) 
    {
        if( l == null ) return;
	
        if( p_inLinks != null )
	    p_inLinks.remove(l);
    }


    public void deleteOutLink( Link l ) 
    {
        if( l == null ) return;
	
        if( p_outLinks != null )
	    p_outLinks.remove(l);
    }


    public void deleteChildNode( Node node ) 
    {
        if( node == null ) return;
	
        if( p_childNodes != null )
	    p_childNodes.remove(node);
    }


    public Network getNetwork()
    {
	return p_network;
    }


    public void setNetwork(Network network)
    {
        this.p_network = network;
    }

    public int getComponentNo()
    {
	return p_componentNo;
    }

    public void setComponentNo(int no)
    {
	p_componentNo = no;
    }

    public String getName() 
    {  
        return p_name; 
    }

    /**
     * Equal non-null names return early before any index work is done.
     */
    public void setName(String name) 
    {  
	if( p_name != null && name != null ) {
	    if( p_name.compareTo(name) == 0 )
		return;
	}

	// The network's string key is read before the name changes, so updateStringID can re-index the
	// node under its new name using the old key.
	String strID = null;
	if( p_network != null )//node is part of network
	    strID = ((NetworkImpl)p_network).getStringID( this );
        p_name = name; 
	if( strID != null && p_network != null )
	    ((NetworkImpl)p_network).updateStringID( this, strID ); //indexing by p_name

	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }

    /**Orders nodes by path cost, then by ID
     */    
    public int compareTo(Object obj) 
    {           
	// obj is cast to NodeImpl, so other Node types throw ClassCastException; path costs 3.0 and
	// 5.0 give -1, and equal costs with IDs 7 and 4 give 1.
	if( getPathCost() > ((NodeImpl)obj).getPathCost() )
            return 1;
	else if( getPathCost() < ((NodeImpl)obj).getPathCost() )
            return -1;
	else {
	    if( getID() > ((Node)obj).getID() )  
		return 1;
	    else if( getID() < ((Node)obj).getID() ) 
		return -1;
	    else
		return 0;
	}
    }            


    /**
     * Lists ID, hierarchy level, name, type, cost, link IDs and the first two ordinates, ending
     * with a newline.
     */
    public String toString() 
    {
	StringBuffer bStr = new StringBuffer();
	bStr.append("NodeID: " + p_id + "[H:"+p_hierarchyLevel+"] " + ", Name: " + p_name + ", Type: "+p_type+", Cost: " + p_cost );
	if (p_inLinks != null && !p_inLinks.isEmpty()) {
	    bStr.append(" InLinks: ");
	    for (int i=0; i < p_inLinks.size(); i++) {
		bStr.append(((Link)p_inLinks.elementAt(i)).getID() + " ");
	    }
	}
	if (p_outLinks != null && !p_outLinks.isEmpty()) {
	    bStr.append(" OutLinks: ");
	    for (int i=0; i<p_outLinks.size(); i++) {
		bStr.append(((Link)p_outLinks.elementAt(i)).getID() + " ");
	    }
	}
	if( p_mdPoint != null )
	    bStr.append(" Point: (" + p_mdPoint.getOrd(0) + "," + 
			p_mdPoint.getOrd(1) + " )" );


	bStr.append("\n");
	return bStr.toString();
    }    

    
    /**
     * A nonzero component number counts as marked; 0 means unmarked.
     */
    public boolean isMarked() 
    {
        if (p_componentNo != 0) {
            return true;
        }
        return false;
    }  

    
    /**
     * The field order written here must match readObject exactly: ID, state, cost, in-link count
     * and IDs, out-link count and IDs, point, level, partition. Name, type, geometry and hierarchy
     * ties are not written.
     */
    private void writeObject(ObjectOutputStream s) throws IOException 
    {
	s.writeInt(p_id);
	s.writeBoolean(p_state);
	s.writeDouble(p_cost);
	
	// An empty list still writes a count of 0, so the reader can tell where the out-link section
	// starts.
	if (p_inLinks.isEmpty()) {
	    s.writeInt(0);
	} 
	else {
	    s.writeInt(p_inLinks.size());
	    for(int i=0;i<p_inLinks.size();i++) {
		s.writeInt( ((Link)p_inLinks.elementAt(i)).getID() );
            }
	}

	if (p_outLinks.isEmpty()) {
	    s.writeInt(0);
	} 
	else {
	    s.writeInt(p_outLinks.size());
	    for(int i=0;i<p_outLinks.size();i++) {
		s.writeInt( ((Link)p_outLinks.elementAt(i)).getID() );
 	    }
        }
	s.writeObject(p_mdPoint);
	s.writeInt(p_hierarchyLevel);
	s.writeInt(p_partitionID);
    }


    /**
     * Link IDs go to the staging vectors and the link lists start empty; the links are restored
     * only when addLinkInfo runs later.
     */
    private void readObject(ObjectInputStream s) throws ClassNotFoundException, 
	IOException 
    {
	p_id = s.readInt();
	p_state = s.readBoolean();
	p_cost = s.readDouble();
	    	
	// Reads count, then that many IDs; a count of 0 reads nothing more for that list.
	int inv_size = s.readInt();
	p_inLinkVec=new Vector();
	if( inv_size != 0 ) {
	    for (int i=1; i<=inv_size; i++) {
		p_inLinkVec.addElement(new Integer( s.readInt() ));
	    }
	}

	inv_size = s.readInt();
	p_outLinkVec=new Vector();
	if( inv_size != 0 ) {
	    for (int i=1; i<=inv_size; i++) {
		p_outLinkVec.addElement(new Integer( s.readInt() ));
	    }
	}

	p_inLinks = new Vector();
	p_outLinks = new Vector();
	
	p_mdPoint = (MDPoint)s.readObject();
	p_hierarchyLevel = s.readInt();
	p_partitionID = s.readInt();
    }

    
    /**
     * Does nothing without a network; for each list with staged IDs it clears the current links
     * and adds each ID found by getLink, dropping IDs the network does not know.
     */
    public void addLinkInfo() throws NetworkDataException 
    {   
	//link IDs read by readObject are resolved through the network
	if( p_network == null ) return;

        
	if (p_inLinkVec.size() != 0) {
	    if( p_inLinks == null )
		p_inLinks = new Vector();
	    else
		p_inLinks.clear();

	    for(int i=0;i<p_inLinkVec.size();i++) {
		int linkID = ((Integer)p_inLinkVec.elementAt(i)).intValue();
		Link l = p_network.getLink(linkID);
		if( l != null )
		    p_inLinks.add(l);
	    }
	}

	if (p_outLinkVec.size() != 0) {
	    if( p_outLinks == null )
		p_outLinks = new Vector();
	    else
		p_outLinks.clear();
		
	    for(int i=0;i<p_outLinkVec.size();i++) {
		int linkID = ((Integer)p_outLinkVec.elementAt(i)).intValue();
		Link l = p_network.getLink(linkID);
		if( l != null )
		    p_outLinks.add(l);
	    }
	}
	
	// Clearing the staged IDs makes a second call skip both loops and leave the links as they are.
	p_inLinkVec.clear();
	p_outLinkVec.clear();
    }    
    
    public boolean isTemporary()
    {
	return p_isTemporary;
    }

    /**
     * One-way switch: no method here clears the temporary flag.
     */
    public void makeTemporary()
    {
	p_isTemporary = true;
    }

    /*******************Implementation of MDPoint *****************/
    /**
     * Returns the number of dimensions of the node geometry, 0 if there is none
     */
    public int getNoOfDims() 
    {
	if( p_geom == null ) return 0;
	return p_geom.getDimensions();
    }

    /**
     * Returns all ordinates of the multi-dimensional point.
     */
    public double[] getOrd() 
    {
	// These MDPoint methods delegate to p_mdPoint, which is null for nodes built from only an ID,
	// a name or external IDs, so such nodes need a point first.
	return p_mdPoint.getOrd();
    }

    
    /**
     * Sets the ordinate of the multi-dimensional point at the specified order index
     * 
     * @param index is the ordinate order index within this multi-dimensional point
     * 
     * @param value is the ordinate value to be set
     */
    public void setOrd(int index, double value) 
    {
	p_mdPoint.setOrd(index, value);
    }


    /**
     * Returns the ordinate of the multi-dimensional point at specified order index
     * 
     * @param index is the ordinate order index within this multi-dimensional point
     */
    public double getOrd(int index) 
    {
	return p_mdPoint.getOrd(index);
    }

    
    /**
     * Computes the Euclidean distance between multi-dimensional points
     * 
     * @param p is another multi-dimensional point which must have the same number of dimensions
     * 			
     * @return Return the Euclidean distance
     */
    public double distance(MDPoint p) 
    {
	if( this == null || p == null ) return 0;
	return p_mdPoint.distance(p);
    }


    /**
     * Computes the arc length in meters if both the MDPoints are points on an earth surface
     * 
     * @param p is another multi-dimensional point which must have the same number of dimensions
     * 			
     * @return Return the arc length in meters between two MDPoints
     * 
     * @see MDPoint#distance
     */
    public double geodeticDistanceInMeters(MDPoint p)
    {
	if( this == null || p == null ) return 0;
	return getMDPoint().geodeticDistanceInMeters(p);
    }


    /**
     * Converts the multi-dimensional point into a double array.
     */
    public double[] toArray()
    {
	return getOrd();
    }


    /**
     * Checks if the multi-dimensional point is in bounding box defined by the lower left and upper right
     * point
     * 
     * @param lowerLeft is the lower left multi-dimensional point of bounding box
     * 
     * @param upperRight is the upper right multi-dimensional point of bounding box
     * 
     * @return Return true if the multi-dimensional point is in bounding box
     */
    public boolean inside(MDPoint lowerLeft, MDPoint upperRight) 
    {
	// The dimension count comes from the geometry, so a node without geometry loops zero times and
	// returns true; with point (3,4) and box (0,0) to (5,5) it is inside, edges included.
	for(int i=0;i<getNoOfDims();i++) {
	    if( getOrd(i) < lowerLeft.getOrd(i) || 
		getOrd(i) > upperRight.getOrd(i) )
		return false;
	}
	return true;
    }

    
    /**
     * Checks if the multi-dimensional point is within the specified radius from the center multi-dimensional point
     * 
     * @param center is the center multi-dimensional point 
     * 
     * @param radius is the radius of the circle
     * 
     * @return Return true if the multi-dimensional point is in the circle
     */
    public boolean inside(MDPoint center, double radius) 
    {
	// Inclusive bound; a null center makes distance return 0, so the node counts as inside for any
	// radius of 0 or more.
	return distance(center) <= radius;
    }


    /**
     * Sets the spatial reference system identifier 
     * 
     * @param srid is spatial reference system identifier 
     */
    public void setSrid(int srid)
    {
	p_mdPoint.setSrid(srid);
    }

    /**
     * Updates internal structure based on JGeometry object
     * 
     * @param geom is the JGeometry object representing the geometry object of the node
     */
    public void setGeometry(JGeometry geom)
    {
	// The old point is captured first so that modifyMBR can receive the before and after
	// positions.
	MDPointImpl oldMDPoint = new MDPointImpl( p_mdPoint );
	
	// The network's R-tree entry is updated before p_geom is replaced.
	if( p_network != null && geom != null && geom.getPoint() != null )
	    ((NetworkImpl)p_network).updateRTReeMBR( this, geom );

	p_geom = geom;
	// A null geometry, or one without a point, replaces p_geom but leaves the point untouched and
	// the network unnotified.
	if( geom != null && geom.getPoint() != null ) {
	    if( p_mdPoint != null ) {
		// The existing point is changed in place, so anyone holding getMDPoint() sees the new
		// ordinates; only ordinates 0 and 1 change.
		p_mdPoint.setOrd( 0, geom.getPoint()[0] );
		p_mdPoint.setOrd( 1, geom.getPoint()[1] );
	    } else {
		p_mdPoint = NetworkFactory.createMDPoint(geom.getPoint()[0], 
							 geom.getPoint()[1]);
	    }

	    if( p_network != null )
		((NetworkImpl)p_network).modifyElement( this );
	    
	    if( p_network != null )
		((NetworkImpl)p_network).modifyMBR(oldMDPoint, p_mdPoint);
	}
    }

    
    /**
     * @return Return the srid of the mdpoint geometry object if defined
     */
    public int getSrid()
    {
	return p_mdPoint.getSrid();
    }



    /**
     * Only out-links are scanned, and endpoints are compared by identity, not by ID.
     */
    public boolean linkExists(Node node)
    {
	Link [] outLinks = getOutLinks();

	if( outLinks != null ) {
	    for(int i=0;i<outLinks.length;i++) {
		// A directed link counts only if it ends at node.
		if( outLinks[i].isUnidirected() ) {
		    if( outLinks[i].getEndNode() == node ) {
			return true;
		    }
		} else {
		    // An undirected link counts in either orientation, as long as it joins this node and
		    // node.
		    if( (outLinks[i].getStartNode() == node &&
			 outLinks[i].getEndNode() == this) ||
			(outLinks[i].getEndNode() == node &&
			 outLinks[i].getStartNode() == this) )
			return true;
		}
	    }
	}

	return false;
    }


    /**
     * Returns a JGeometry object representation within this multi-dimensional point
     * 
     * @return a JGeometry object representation
     */
    public JGeometry toGeometry()
    {
	//prefer the stored geometry over the point
	if( p_geom != null )
	    return p_geom;
	else
	    return p_mdPoint.toGeometry();
    }
    
    /**
     * Returns a SDOGeometry text of the multi-dimensional point based on SDO_GEOMETRY definition
     * 
     * @return SDOGeometry text
     */
    public String toSDOGeometry(int srid)
    {
	return p_mdPoint.toSDOGeometry(srid);
    }
    /*****************************************************************/
    
    public Integer getParentNodeID() 
    {
	return p_parentNodeID;
    }

    public Vector getChildNodeIDVec() 
    {
	return p_childNodeIDVec;
    }
    
    /**
     * A node without a network is never logical.
     */
    public boolean isLogical()
    {
	if( p_network == null )
	    return false;
	else
	    return p_network.isLogical();
    }

    
    public boolean isActive()
    {	
	return getState();
    }


    public Object getUserData()
    {
	return p_userData;
    }

    public void setUserData(Object data)
    {
	p_userData = data;
    }


    /**
     * True means active, matching getState.
     */
    public void setState(boolean state) 
    {
	if( state == p_state ) return;

	p_state = state; 
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }


    /**
     * Package-private scratch value set by path searches and read by compareTo.
     */
    void setPathCost(double pathCost) 
    {  
	p_pathCost = pathCost; 
    }

    double getPathCost() 
    {  
	return p_pathCost; 
    }
    
    
    /**
     * getNetwork() must be non-null here; directed networks use the links that can leave this
     * node, and undirected networks use every incident link.
     */
    public Link[] findLinks(Node to)
    {
	Vector vLinks = new Vector();

	boolean isDirected = getNetwork().isDirected();	
	Node from = this;
	Link [] links = null;
	
	if( isDirected ) {
	    links = getNextLinks();
	} else {
	    links = getIncidentLinks();
	}

	if( links == null )
	    return null;

	for(int i=0;i<links.length;i++) {
	    Link link = links[i];
	    Node anchor = null;
	    
	    // The far end is whichever endpoint is not this node; for a self-loop the start is this
	    // node, so the anchor is the end, which is also this node.
	    if( link.getStartNode() == from )
		anchor = link.getEndNode();
	    else
		anchor = link.getStartNode(); 
	    
	    if( to == anchor ) {
		vLinks.add(link);
	    }
	}

	if( vLinks.size() > 0 )
	    return (Link[])vLinks.toArray(new Link[0]);
	else
	    return null;
    }


    /**
     * Collects the far end of every incident link; the set keeps one entry per neighbour even when
     * there are parallel links.
     */
    private Set getAdjNodeSet()
    {
	Link [] links = getIncidentLinks();
	Set adjacentSet = new HashSet();

	if( links != null ) {
	    for(int i=0;i<links.length;i++) {
		Node adjNode = null;

		// A self-loop yields this node as its own neighbour.
		if( this == links[i].getStartNode() )
		    adjNode = links[i].getEndNode();
		else
		    adjNode = links[i].getStartNode();
		
		adjacentSet.add( adjNode );
	    }
	}
	    
	return adjacentSet;
    }


    /**
     * Null when there are no neighbours, whereas getAdjacentNodes returns an empty iterator.
     */
    public Node[] getAdjacentNodeArray()
    {
	Set adjacentSet = getAdjNodeSet();
	
	Node [] adjacentNodes = null;
	if( adjacentSet != null && adjacentSet.size() != 0 )
	    adjacentNodes = (Node[])adjacentSet.toArray( new Node[0] );

	return adjacentNodes;
    }


    public Iterator getAdjacentNodes()
    {
	Set adjacentSet = getAdjNodeSet();
	return adjacentSet.iterator();
    }

    
    /**Returns a copy made by the copy constructor; links are not copied
     */
    public Object clone() 
    {
	try {
	    super.clone();
	} catch(Exception e) {}

	return new NodeImpl(this);
    }



    public void setSize(double size) 
    {
	p_size = size;
    }


    public double getSize() 
    {
	return p_size;
    }


    /**
     * Returns the parent's other children, matched by identity, or an empty vector when there is
     * no parent or the parent has no children.
     */
    private Vector getSiblingVector() 
    {
	Vector vec = new Vector();
	
	if( p_parentNode == null ) return vec; //indicate to user no sibling
	
	Node [] childNodes = p_parentNode.getChildNodeArray();
	if( childNodes == null ) return vec;

	for(int i=0;i<childNodes.length;i++) {
	    if( childNodes[i] == this ) continue;
	    vec.add( childNodes[i] );
	}
	
	return vec; 
    }


    public Iterator getSiblings()
    {
	return getSiblingVector().iterator();
    }
    

    /**
     * Null instead of an empty array when there are no siblings.
     */
    public Node[] getSiblingNodeArray()
    {
	Vector vec = getSiblingVector();
	if( vec == null || vec.size() == 0 )
	    return null;
	else 
	    return (Node[])vec.toArray( new Node[0] );
    }

    public boolean isVisible()
    {
	return p_isVisible;
    }
    
    public void setVisibility( boolean b )
    {
	p_isVisible = b;
    }


    public boolean isExternalNode()
    {
	// The external node ID plays no part in this test.
	if( p_externalNetworkID == 0 )
	    return false;
	else 
	    return true;
    }


    public void setExternalNodeID( int id )
    {
	if( id == p_externalNodeID )
	    return;

	p_externalNodeID = id;
    }

    public int getExternalNodeID()
    {
	return p_externalNodeID;
    }

    public void setExternalNetworkID( int id )
    {
	if( id == p_externalNetworkID )
	    return;

	p_externalNetworkID = id;
    }

    public int getExternalNetworkID()
    {
	return p_externalNetworkID;
    }

    public String getExternalNetworkName()
    {
	return p_externalNetworkName;
    }


    /**
     * Changes the ID without calling any NetworkImpl method.
     */
    public void setID( int id )
    {
	if( id == p_id )
	    return;

	p_id = id;
    }


    public Link[] getNextLinks()
    {
	Vector vec = getNextLinkVector();
	if( vec == null || vec.size() == 0 )
	    return null;
	else 
	    return (Link[])vec.toArray( new Link[0] );
    }


    /**
     * Returns null when the node has no incident links, but returns an empty vector when it has
     * links and none qualify; getNextLinks maps both cases to null.
     */
    public Vector getNextLinkVector()
    {
	Vector vec = new Vector();

	Vector allVec = getIncidentLinkVector();
	if( allVec == null || allVec.size() == 0 )
	    return null;
	else {
	    for(int i=0;i<allVec.size();i++) {
		Link link = (Link)allVec.elementAt(i);
		// Keeps undirected links and directed links that start here; a directed link from A into
		// this node is left out, while an undirected link to B is kept.
		if( !link.isUnidirected() || link.getStartNode() == this ) {
		    vec.add( link );
		}
	    }
	}
	
	return vec;
    }


    public Link[] getPrevLinks()
    {
	Vector vec = getPrevLinkVector();
	if( vec == null || vec.size() == 0 )
	    return null;
	else 
	    return (Link[])vec.toArray( new Link[0] );
    }


    /**
     * Keeps undirected links and directed links that end here, with the same null versus empty
     * return rules as getNextLinkVector.
     */
    public Vector getPrevLinkVector()
    {
	Vector vec = new Vector();
	Vector allVec = getIncidentLinkVector();

	if( allVec == null || allVec.size() == 0 )
	    return null;
	else {
	    for(int i=0;i<allVec.size();i++) {
		Link link = (Link)allVec.elementAt(i);
		if( !link.isUnidirected() || link.getEndNode() == this ) {
		    vec.add( link );
		}
	    }
	}

	return vec;
    }


    public double getPathDuration()
    {
	return p_pathDuration;
    }
    
    public void setPathDuration(double dur)
    {
	p_pathDuration = dur;
    }


    public double getDuration()
    {
	return p_duration;
    }

    /**
     * Unlike most setters, this notifies the network even when the duration is unchanged.
     */
    public void setDuration(double dur)
    {
	p_duration = dur;
	if( p_network != null )
	    ((NetworkImpl)p_network).modifyElement( this );
    }


    /**
     * A second put with the same key replaces the earlier value.
     */
    public void setUserData(String key, Object userData)
    {
	if( p_data == null )
	    p_data = new HashMap();
	
	p_data.put( key, userData );
    }


    public Object getUserData(String key)
    {
	if( p_data == null )
	    return null;
	
	return p_data.get( key );
    }       

    /**
     * Returns 0 outside hierarchical networks, even when child nodes are stored.
     */
    public int getNoOfChildNodes()
    {
	if( p_network != null && p_network.isHierarchical() ) {
	    if( p_childNodes == null )
		return 0;
	    else
		return p_childNodes.size();
	}
	
	return 0;
    }   


    /**
     * Also returns 0 outside hierarchical networks, regardless of the parent's children.
     */
    public int getNoOfSibilingNodes()
    {
	if( p_network != null && p_network.isHierarchical() ) {
	    Node [] sibilings = getSiblingNodeArray();
	    if( sibilings == null )
		return 0;
	    else
		return sibilings.length;
	}
	
	return 0;
    }


    /**
     * Counts only in-links whose link and both endpoints are active; for example, three in-links
     * with one disabled link give 2.
     */
    public int getInDegree()
    {
	if( p_inLinks != null ) {
	    int in = 0;
	    for(int i=0;i<p_inLinks.size();i++) {
		Link link = (Link)p_inLinks.elementAt(i);
		
		if( link.isActive() &&
		    link.getStartNode().isActive() &&
		    link.getEndNode().isActive() ) {
		    in++;
		}
	    }

	    return in;
	}
	return 0;
    }


    public int getOutDegree()
    {
	if( p_outLinks != null ) {
	    int out = 0;
	    for(int i=0;i<p_outLinks.size();i++) {
		Link link = (Link)p_outLinks.elementAt(i);

		if( link.isActive() &&
		    link.getStartNode().isActive() &&
		    link.getEndNode().isActive() ) {
		    out++;
		}
	    }
	    return out;
	}
	return 0;
    }


    /**
     * Uses the incident set, so a link found in both the in and out lists is counted once, subject
     * to the same activity test.
     */
    public int getDegree()
    {
	Vector allLinks = getIncidentLinkVector();
	if( allLinks != null ) {
	    int deg = 0;

	    for(int i=0;i<allLinks.size();i++) {
		Link link = (Link)allLinks.elementAt(i);

		if( link.isActive() &&
		    (link.getStartNode()).isActive() &&
		    (link.getEndNode()).isActive() )
		    
		    deg++;
	    }
	    return deg;
	}
	return 0;
    }
}
