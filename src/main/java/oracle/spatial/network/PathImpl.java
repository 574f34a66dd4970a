package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * A path stores its links in travel order together with a running cost. It can be bound to a
 * network, and after deserialization it carries only IDs until findNetworkInfo resolves them.
 */
class PathImpl implements Path {

    private Node p_startNode;
    private Node p_endNode;
    /**
     * The endpoint IDs are kept separately so findNetworkInfo can rebind the nodes after
     * deserialization, when only the IDs are read.
     */
    private int p_startNodeID;
    private int p_endNodeID;
    private Vector p_links;           // vector of Link to transport from p_startNode to p_endNode
    private double p_cost = 0;
    private int p_id = 0;
    private String p_name;
    private String p_type;
    private Object p_userData = null;
    private JGeometry p_geom = null;
    /**
     * A simple path orders its nodes by walking its links; a logical path collects them as an
     * unordered set.
     */
    private boolean p_isSimple = true;
    private Network p_network = null;

    // keyed user data
    private HashMap p_data = null;

    private boolean p_isTspPath = false;

    // following field is only valid for tsp path
    // Node order for tsp path, it includes all of tsp path's vertices with p_startNode as
    // the first and p_endNode as the last.
    private Node[] p_tspNodeOrder = null;

    // following field is only valid for tsp path
    // duration from origin node to p_tspNodeOrder[i].
    private double[][] p_tspNodeDuration = null;


    /**
     * Constructor.
     * @param p_id the unique id for the path
     * @param p_startNode the start node
     * @param p_endNode the end node
     */
    public PathImpl(int p_id, Node p_startNode, Node p_endNode) {
        this.p_id = p_id;
        this.p_startNode = p_startNode;
        this.p_endNode = p_endNode;
        this.p_startNodeID = p_startNode.getID();
        this.p_endNodeID = p_endNode.getID();
        p_links = new Vector();
        p_cost = 0.0;
    }

    /**
     * Constructor.
     * @param p_id the unique ID of the path
     * @param p_startNode the start node
     * @param p_endNode the end node
     * @param sp if true, a simple path object is to be constructed. If false, a logical path object is to be constructed.
     */
    public PathImpl(int p_id, Node p_startNode, Node p_endNode, boolean sp) {
        this.p_id = p_id;
        this.p_startNode = p_startNode;
        this.p_endNode = p_endNode;
        this.p_startNodeID = p_startNode.getID();
        this.p_endNodeID = p_endNode.getID();
        p_links = new Vector();
        p_cost = 0.0;
        this.p_isSimple = sp;
    }

    /**
     * Constructor.
     * @param p_startNode the start node
     * @param p_endNode the end node
     */
    public PathImpl(Node p_startNode, Node p_endNode) {
        this.p_startNode = p_startNode;
        this.p_endNode = p_endNode;
        this.p_startNodeID = p_startNode.getID();
        this.p_endNodeID = p_endNode.getID();
        p_links = new Vector();
        p_cost = 0.0;
    }

    /**
     * Constructs a new path from an existing path.
     * This implementation is a shallow copy.
     * @param currPath the path to copy
     */
    public PathImpl( Path currPath) {
        p_id = currPath.getID();
        p_startNode = currPath.getStartNode();
        p_endNode = currPath.getEndNode();
        p_startNodeID = p_startNode.getID();
        p_endNodeID = p_endNode.getID();
        // The vector is new but holds the same Link objects. The geometry is cloned, while the
        // user data and the TSP order array are shared. The name, type, keyed data, network and
        // TSP durations are not carried over.
        p_links = new Vector(((PathImpl)currPath).toLinkVector()); // shallow copy
        p_cost = currPath.getCost();
        p_isSimple = currPath.isSimple();
        if (currPath.getGeometry()!=null)
            p_geom = (JGeometry)currPath.getGeometry().clone();
        p_userData = currPath.getUserData();

        p_isTspPath = currPath.isTspPath();
        p_tspNodeOrder = currPath.getTspNodeOrder();
    }

/**
 * Constructs a new path from an existing path.
 * This implementation is a shallow copy.
 * It also gets and sets each Link of the path to be a Link in
 * destNet rather than the Link's Network.
 * @param currPath the path to copy
 * @param destNet the Network
 * @exception NetworkDataException - thrown if Link or Node ID is not valid.
 */
    public PathImpl(Path currPath, Network destNet) throws NetworkDataException {
        p_id = currPath.getID();

        // Nodes and links are looked up by ID in destNet, so the copy refers to destNet's objects
        // rather than the source's. TSP state is not copied.
        p_startNode = destNet.getNode(currPath.getStartNode().getID());
        p_endNode = destNet.getNode(currPath.getEndNode().getID());
        p_startNodeID = p_startNode.getID();
        p_endNodeID = p_endNode.getID();

        p_links = new Vector();

        Link[] links = currPath.getLinkArray();
        if (links != null)
            for (int i= 0; i < links.length; i++) {
                Link l = destNet.getLink(links[i].getID());
                p_links.add(l);
            }

        p_cost = currPath.getCost();
        p_isSimple = currPath.isSimple();

        if (currPath.getGeometry()!=null)
            p_geom = (JGeometry)currPath.getGeometry().clone();
        p_userData = currPath.getUserData();
    }


/**
 * Insert a link at the beginning of the path.
 * @param link the link to insert
 */
    public void insertLink(Link link) {
        if (link != null) {
            Network net = link.getNetwork();
            if (net != null && net.hasNodeCost()) {
                // The node-cost check runs before the link is added. Once the link is in p_links,
                // contains() would find both of its nodes and no node cost would be charged. Nodes
                // already touched by an existing link are not charged again.
                if (!contains(link.getStartNode()))
                    p_cost += link.getStartNode().getCost();
                if (!contains(link.getEndNode()))
                    p_cost += link.getEndNode().getCost();
            }

            p_links.add(0, link);
            p_cost += link.getCost();
        }
    }

/**
 * Add a link at the specified position of the path.
 * @param index the index of the insertion point
 * @param link the link to add
 */
    public void addLinkAt(int index, Link link) {
        if (link != null) {
            Network net = link.getNetwork();
            if (net != null && net.hasNodeCost()) {
                // As in insertLink, a node is charged only if no link already in the path
                // touches it.
                if (!contains(link.getStartNode()))
                    p_cost += link.getStartNode().getCost();
                if (!contains(link.getEndNode()))
                    p_cost += link.getEndNode().getCost();
            }

            p_links.add(index, link);
            p_cost += link.getCost();
        }
    }

/**
 * Remove a link from the path.
 * @param link the link to remove
 */
    public void removeLink(Link link) {
        if (link != null) {
            if (p_links == null)
                return;
            if (!p_links.remove(link))
                return;
            p_cost -= link.getCost();
            Network net = link.getNetwork();
            // A node no other link of the path touches is no longer charged.
            if (net != null && net.hasNodeCost()) {
                if (!contains(link.getStartNode()))
                    p_cost -= link.getStartNode().getCost();
                if (!contains(link.getEndNode()))
                    p_cost -= link.getEndNode().getCost();
            }
        }
    }

    /**
     * Replace a sub-path of this path with another path.
     * The replaced path must have the same start and end point as the current sub-path.
     * @param i1 start index of the current sub-path to be replaced
     * @param i2 end index of the current sub-path to be replaced
     * @param newPath new path to replace the current path
     */
    public void replace(int i1, int i2, Path newPath) {
        if ((p_links == null) || (p_links.size() == 0) || newPath == null)
            return;

        Link[] newLinks = newPath.getLinkArray();
        if (newLinks == null)
            newLinks = new Link[0];
        // The old links are resolved from node indices before anything is removed. Removing first
        // would shift the indices.
        Link[] oldLinks = partialPath(i1, i2);
        int index = i1;


        // remove old links in current Path
        if (oldLinks != null) {
            for (int i = 0; i < oldLinks.length; i++) {
                removeLink(oldLinks[i]);
            }
        }

        // insert new links
        for (int i = newLinks.length - 1; i >= 0; i--) {
            if (newLinks[i] != null)
                addLinkAt(index, newLinks[i]);
        }

        oldLinks = null;
        newLinks = null;
    }

    /**
     * Replace a sub-path of this path with another path.
     * The replaced path must have the same start and end point as the current sub-path.
     * In other words, we need to find a sub-path from n1 to n2, and replace it with the specified sub-path.
     * @param n1 start node of the current sub-path to be replaced
     * @param n2 end node of the current sub-path to be replaced
     * @param newPath new sub-path to replace the current path
     */
    public void replace(Node n1, Node n2, Path newPath) {
        if ((p_links == null) || (p_links.size() == 0) || n1 == null || n2 == null || newPath == null)
            return;

        Link[] newLinks = newPath.getLinkArray();
        if (newLinks == null)
            return;
        Link[] oldLinks = partialPath(n1, n2);
        if ( oldLinks == null)
            return;


        // The insertion point is taken from the first old link before removal, because removing
        // links shifts every later index.
        int index = indexOf(oldLinks[0]);
        if (index == -1)
            return;

        // remove old links in current Path
        for (int i = 0; i < oldLinks.length; i++) {
            removeLink(oldLinks[i]);
        }

        // insert new links
        for (int i = newLinks.length - 1; i >= 0; i--) {
            if (newLinks[i] != null)
                addLinkAt(index, newLinks[i]);
        }

        oldLinks = null;
        newLinks = null;
    }


    /**
     * Append a link to the end of a path.
     * @param link the link to append
     */
    public void appendLink(Link link) {
        if (link != null) {
            Network net = link.getNetwork();
            if (net != null && net.hasNodeCost()) {
                // Same ordering as insertLink: a node is charged only if no link already in the
                // path touches it, so the check must come before addElement.
                if (!contains(link.getStartNode()))
                    p_cost += link.getStartNode().getCost();
                if (!contains(link.getEndNode()))
                    p_cost += link.getEndNode().getCost();
            }

            p_links.addElement(link);
            p_cost += link.getCost();
        }
    }

/**
 * Find the first occurrence of the given link in this path.
 * @param link the link to search for
 * @return the index of the first occurrence of link in this path, or -1 if it is not found.
 */
    public int indexOf(Link link){
        return indexOf(link, 0);
    }

/**
 * Find the first occurrence of the given link in this path, searching forward from start.
 * @param link the link to search for
 * @param start the Link to index the search at.
 * @return the index of the first occurrence of link in this path after start, or -1 if it is not found.
 */
    public int indexOf(Link link, int start){
        if (p_links == null)
            return -1;
        else
            return p_links.indexOf(link, start);
    }

/**
 * Find the first occurrence of a node in this path.
 * @param node
 * @return the index of the first occurrence of node in this Path, or -1 if it is not found.
 */
    public int indexOf(Node node){
        return indexOf(node, 0);
    }

/**
 * Find the first occurrence of a node in this path, searching forward from a start position.
 * @param searchNode
 * @param start
 * @return the index of the first occurrence of node in this Path, after start, or -1 if it is not found.
 */
    public int indexOf(Node searchNode, int start){
        Node[] array = getNodeArray();
        for (int i = start; i < array.length; i++){
            // Nodes are matched by reference, not by ID.
            if (searchNode == array[i]){
                array = null;
                return i;
            }
        }
        array = null;
        return -1;
    }


/**
 * Get the Link at the specified index
 * @param index The index of the Link to return.
 * @return the Link at the specified index, or null if the path has no link vector.
 */
    public Link getLinkAt(int index) {
        if (p_links == null)
            return null;
        else
            return (Link)p_links.elementAt(index);
    }

/**
 * Get the Node at the specified index
 * @param index The index of the Node to return.
 * @return the Node at the specified index, or null if index is out of range.
 */
    public Node getNodeAt(int index) {

        Node[] nodes = getNodeArray();

        if (nodes == null)
            return null;
        if (index < 0 || index >= nodes.length)
            return null;
        else
            return nodes[index];
    }


/**
 * Determine if the path is closed
 * @return true if the start node and end node of the path are identical
 */
    public boolean isClosed() {
        // A path with zero or one link never counts as closed, even when its endpoints share an
        // ID.
        if (this == null || size() <=1)
            return false;
        if (this.getStartNode().getID() == this.getEndNode().getID())
            return true;
        else
            return false;
    }

/**
 * Construct a new Path object from an array of Links
 * @param links the array of Links
 */
    public PathImpl(Link[] links) {
        if (links != null) {
            p_links = new Vector();
            p_cost = 0.0;

            for (int i = 0; i < links.length; i++) {
                p_links.addElement(links[i]);
                p_cost += links[i].getCost();
            }

            if (links.length == 0)
                return;
            // The first link is walked backwards only when its end node does not touch the second
            // link, so a directed chain and a loop such as 1->2->1 start at the first link's start.
            Node n = links[0].getStartNode();
            if (links.length > 1 && links[0].getEndNode().getID() != links[1].getStartNode().getID() &&
                                    links[0].getEndNode().getID() != links[1].getEndNode().getID())
                n = links[0].getEndNode();
            p_startNode = n;
            for (int i = 0; i < links.length; i++)
                n = (n.getID() == links[i].getStartNode().getID()) ? links[i].getEndNode() : links[i].getStartNode();
            p_endNode = n;
            p_startNodeID = p_startNode.getID();
            p_endNodeID = p_endNode.getID();

            // The first link's network decides whether node costs apply. Each node from
            // getNodeArray is charged once. A null array leaves p_links null, so size() is 0 and
            // both endpoint getters return null.
            Network net = links[0].getNetwork();
            if (net != null && net.hasNodeCost()) {
                Node[] nodes = getNodeArray();
                for (int i = 0; i < nodes.length; i++) {
                    p_cost += nodes[i].getCost();
                }
            }
        }
    }

    /**
     * Gets the ordered sequences of nodes in a path.
     * This method is much faster for a simple path than for a logical path.
     * @return the array of nodes that make up this path
     */
    public Node[] getNodeArray() {
        if (p_links==null || (p_links !=null && p_links.size()==0))
            return null;

        if (p_isSimple) {
            Node[] nodes = new Node[p_links.size()+1];
            nodes[0] = p_startNode;
            nodes[p_links.size()] = p_endNode;
            Node startNode = p_startNode;
            // p_links is already in ascending order of connectivity, so
            // you don't need to search again. You can just use the links.
            for (int i = 0; i < p_links.size()-1; i++) {
                Link link = (Link)p_links.elementAt(i);
                if (startNode.getID() == link.getStartNode().getID()) {
                    nodes[i+1] = link.getEndNode();
                    startNode = link.getEndNode();
                }
                else {
                    nodes[i+1] = link.getStartNode();
                    startNode = link.getStartNode();
                }
            }
            return nodes;
        }
        // Logical paths

        Set nodeSet = new HashSet();
        // get all nodes, excluding Path start/end nodes from each link
        for (int i = 0; i < p_links.size(); i++) {
            Link link = (Link)p_links.elementAt(i);

            Node sn = link.getStartNode();
            Node en = link.getEndNode();

            if (sn.getID() != p_startNode.getID() && sn.getID() != p_endNode.getID())
                nodeSet.add(sn);

            if (en.getID() != p_startNode.getID() && en.getID() != p_endNode.getID())
                nodeSet.add(en);
        }

        // copy Nodes in the set to an array
        Node[] mnodes = (Node[])nodeSet.toArray(new Node[0]);

        // add the path start and end node
        Node[] nodes = new Node[mnodes.length+2];
        System.arraycopy(mnodes, 0, nodes, 1, mnodes.length);
        nodes[0] = p_startNode;
        nodes[nodes.length-1] = p_endNode;

        // return the array
        return nodes;
    }



    /**
    * get all nodes within the path including start node and end node.
    * @return Iterator whose elements are Node.
    */
    public Iterator getNodes() {
        Node[] nodes = getNodeArray();
        // An empty path yields an empty iterator rather than null.
        if(nodes == null)
          return (new Vector(1)).iterator();

        // copy array to vector
        Vector nodeVec = new Vector();
        for (int i = 0; i < nodes.length; i++)
            nodeVec.add(nodes[i]);

        // return Vector iterator
        return nodeVec.iterator();
    }

/**
 * Gets the start node of the path.
 * @return the Start Node, or null if the path has no link vector
 */
    public Node getStartNode() {
        // Returns null only while p_links is null, for example after construction from a null link
        // array.
        if (p_links == null)
            return null;
        return p_startNode;
    }

/**
 * Sets the start node of the path.
 * @param node the start node of the Path.
 */
    public void setStartNode(Node node) {
    	this.p_startNode = node;
    	if(p_network!=null)
    		((NetworkImpl)p_network).modifyElement(this);
    }

/**
 * Gets the end node of the path.
 * @return the End Node, or null if the path has no link vector
 */
    public Node getEndNode() {
        if (p_links == null)
            return null;
        return p_endNode;
    }

/*
 * Sets the end node of the path.
 * @param node the end node of the Path.
 */
    public void setEndNode(Node node) {
    	this.p_endNode = node;
    	if(p_network!=null)
    		((NetworkImpl)p_network).modifyElement(this);

    }

/**
 * Return the vector of Links of the Path.
 * @return the Link vector.
 */
    public Vector toLinkVector() {
        return p_links;
    }

/**
 * Return a vector of Link IDs for the Path.
 * @return the  Link ID vector.
 */
    public Vector toLinkIDVector() {
        if (p_links == null) return null;

        Vector linkIDVec = new Vector();

        for(int i=0; i<p_links.size(); i++) {
            Link link = ((Link)p_links.elementAt(i));
            linkIDVec.add(new Integer(link.getID()));

        }

        return linkIDVec;
    }

/**
 * Return a vector of the Nodes of the Path including its end points (start node and end node).
 * @return the Node vector.
 */
    public Vector toNodeVector() {
        return toNodeVector(true);
    }

/**
 * Return a vector of the Nodes of the Path.
 * @param includePathEndPoints whether the start node and end node are included
 * @return the Node vector.
 */
    public Vector toNodeVector(boolean includePathEndPoints) {
        Node[] array = getNodeArray();
        Vector v = null;

        if (array != null) {
            v = new Vector();
            if (includePathEndPoints)
                for (int i = 0; i < array.length; i++) {
                    v.addElement(array[i]);
                }
            else
                for (int i = 1; i < array.length-1; i++) {
                    v.addElement(array[i]);
                }
        }

        array = null;
        return v;
    }

/**
 * Gets the Path ID of this path
 * @return the pathimpl ID.
 */
    public int getID() {
        return p_id;
    }

    /**
     * Sets the Path ID of this path
     * @param id the pathimpl ID.
     * @exception NetworkDataException thrown if there is a Path with the same ID.
     */
    public void setID(int id) throws NetworkDataException {
        if (p_id != id) {
            if (p_network!=null) {
                // The path is removed under its old ID and added back under the new one, so the
                // network's ID index follows the change.
                int oldID = p_id;
                p_network.deletePath(p_id);
                p_id = id;
                boolean added = false;
                try {
                    p_network.addPath(this);
                    added = true;
                } finally {
                    if (!added) {
                        p_id = oldID;
                        p_network.addPath(this);
                    }
                }
            }
            else {
                p_id = id;
            }
        }
    }
/**
 * Gets the path type.
 * @return the String type of the path.
 */
    public String getType() {
        return p_type;
    }

/**
 * Sets the path type.
 * @param type the String type of the path.
 */
    public void setType(String type) {
        // The network is notified only when the type actually changes.
        if((p_type == null)||p_type.compareTo(type)!=0){
            p_type = type;
        	if(p_network!=null)
        		((NetworkImpl)p_network).modifyElement(this);
        }
    }



/**
 * Gets the Path name.
 * @return the String name of the pathimpl.
 */
    public String getName() {
        return p_name;
    }

/**
 * Sets the Path name.
 * @param name the String name of the pathimpl.
 */
    public void setName(String name) {
        if((p_name == null)||p_name.compareTo(name)!=0){
        	// The old string ID is read before p_name changes, so the network can move its entry
        	// from the old key to the new one.
        	String oldStrID = null;
        	if(p_network!=null)
        		oldStrID = ((NetworkImpl)p_network).getStringID(this);

            p_name = name;

            if(oldStrID!=null && p_network!=null)
            	((NetworkImpl)p_network).updateStringID(this, oldStrID);

            if(p_network!=null)
            	((NetworkImpl)p_network).modifyElement(this);
        }
    }

/**
 * Determines the movement cost of the path.
 * @return the total path cost without considering time dependency.
 */
    public double getCost() {

        // return absolute value
        return Math.abs(p_cost);
    }

/**
 * Sets the movement cost of the path. This setter function sets the moving cost
 * of the path. It is the caller's responsibility to assign the moving cost properly.
 * @param cost the total cost of the Path.
 */
    public void setCost(double cost) {
        p_cost = cost;
    }

/**
 * Gets the PathLinksList of the path.
 * @return the Link Vector.
 */
    public Vector getPathLinksVector() {
        return p_links;
    }

/**
 * Calculates the cost of a portion of the Path.
 * @param p1 first node
 * @param p2 second node
 * @return The calculated cost
 */
    public double pathCost(Node p1, Node p2) {
        double dwCost = 0.0;
        if (p1 == null || p2 == null) return dwCost;

        // If there is a portion of the path included
        // then determine the position of the Links.
        int i = indexOf(p1);
        if (i == -1)
            return dwCost;
        // Nodes p1..p2 map to links i..j, where j is one before p2's node index. Example: nodes
        // [n0,n1,n2,n3] with p1=n1 and p2=n3 sums links 1 and 2. Node costs are not added.
        int j = indexOf(p2, i) - 1;

        Link[] links = this.getLinkArray();
        for (int k = i; k <= j; k++) {
            dwCost += links[k].getCost();
        }

        links = null;

        return dwCost;
    }

    /**
     * Get all links within the Path.
     * @return array of Link
     */
    public Link[] getLinkArray() {
        if (p_links==null || (p_links !=null && p_links.size()==0))
            return null;
        return (Link[])p_links.toArray(new Link[0]);
    }

    /**
     * Get all links within the Path.
     * @return Iterator whose elements are Link.
     */
    public Iterator getLinks() {

        Vector v =  this.p_links;
        if(v == null)
          v = new Vector(1);

        // return the iterator for the list
        return v.iterator();
    }

/**
 * @return the current Network associated with the Path
 */

    public Network getNetwork() {
        return p_network;
    }


/**
 * Determine the number of Links in the Path.
 * @return The number of Links
 */
    public int size() {
        if (p_links == null)
            return 0;

        return p_links.size();
    }

/**
 * Determine the number of Links in the Path.
 * @return The number of Links
 */
    public int getNoOfLinks() {
        return size();
    }

/**
 * A method for printing out some information about the Path.
 * @return a summary of information regarding the Path.
 */
    public String toString() {
        StringBuffer retBuf = new StringBuffer();
        retBuf.append("\nPath Information:\n");
        retBuf.append("PathID: " + p_id + ",Name: " + p_name + ", Type: "
                          + p_type+ ", Simple: " + p_isSimple + "\n");
        if (p_links != null) {

            Link link;
            Node curNode = p_startNode;
            Node nextNode = null;

            retBuf.append("Links [" + p_links.size() + "], Vertices [" + (p_links.size() + 1) + "]\n");
            if (p_links.size() > 0) {
                Enumeration e = p_links.elements();
                while (e.hasMoreElements()) {
                    link = (Link)e.nextElement();
                    if (link.getStartNode().getID() == curNode.getID())
                        nextNode = link.getEndNode();
                    else
                        nextNode = link.getStartNode();
                    retBuf.append(curNode.getID() + "( " + link.getID() + " )");
                    curNode = nextNode;
                }
                // After the loop nextNode is the path's last node. An empty path prints only the
                // start node.
                retBuf.append(nextNode.getID()); // end node
            } else
                retBuf.append(p_startNode.getID()); // end node
        }
        if (isTspPath() && p_tspNodeOrder != null) {
          retBuf.append("\nTsp Node Order [");
          for (int i = 0; i < p_tspNodeOrder.length; i++)
            retBuf.append(p_tspNodeOrder[i].getID() + " ");
          retBuf.append("]");
        }
        retBuf.append("\nPath Cost: " + getCost() + " \n");
        return retBuf.toString();
    }

/**
 * Compares this object with the o object for order.
 * The comparison attempts to determine if one path is the same in all ways as the another path including the order of the links.
 * Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
 * @return The comparison code
 */
    public int compareTo(Object o) {

        // First compare costs
        if (p_cost > ((Path)o).getCost())
            return 1;
        // The order compares cost first, then start node ID, then end node ID, then link count,
        // then link IDs position by position.
        if (p_cost < ((Path)o).getCost())
            return -1;

        // Next compare node ids
        if (this.getStartNode().getID() > ((Path)o).getStartNode().getID())
            return 1;
        if (this.getStartNode().getID() < ((Path)o).getStartNode().getID())
            return -1;
        if (this.getEndNode().getID() > ((Path)o).getEndNode().getID())
            return 1;
        if (this.getEndNode().getID() < ((Path)o).getEndNode().getID())
            return -1;


        // If there are links then compare each one.
        Path pathIn = (Path)o;
        int sizeObj1 = 0;
        int sizeObj2 = 0;

        if (p_links != null)
            sizeObj1 = this.size();
        if (pathIn != null)
            sizeObj2 = pathIn.size();

        if (sizeObj1 == 0 && sizeObj2 == 0)
            return 0;

        if (sizeObj1 > sizeObj2)
            return 1;
        if (sizeObj1 < sizeObj2)
            return -1;

        for (int i = 0; i < sizeObj1; i++) {
            int firstLinkID = getLinkAt(i).getID();
            int secondLinkID = pathIn.getLinkAt(i).getID();

            if (firstLinkID > secondLinkID)
                return 1;
            if (firstLinkID < secondLinkID)
                return -1;
        }

        return 0;
    }

/**
 * Determines whether the specified object is the same as this object.
 * The comparison attempts to determine if one Path object is the same in all ways as the another Path including the order of the links.
 * This function overrides the base object's equals function.
 * @param p
 * @return true if the specified object is the same as this object
 */
    public boolean equals(Object p) {
        double p_dwTolerance = 0.00000001;

        if(p instanceof Path == false) { // trivial check
            return false;
        }

        // basic property checking
        Path otherPath = (Path)p;
        // Costs match within 1e-8 and links are compared by ID in order. The node and link objects
        // themselves are not compared.
        if (p_id != otherPath.getID() || p_isSimple != otherPath.isSimple() ||
            p_startNode.getID() !=  otherPath.getStartNode().getID() ||
            p_endNode.getID() != otherPath.getEndNode().getID() ||
            this.getNoOfLinks() !=  otherPath.getNoOfLinks() ||
            Math.abs(p_cost - otherPath.getCost()) > p_dwTolerance)
          return false;

        // If there are links then compare each one.
        Vector firstLinks = this.toLinkVector();
        Vector secondLinks = ((PathImpl)otherPath).toLinkVector();
        for (int i = 0; i < firstLinks.size(); i++) {
            Link firstLink = (Link)firstLinks.elementAt(i);
            Link secondLink = (Link)secondLinks.elementAt(i);
            if (firstLink.getID() != secondLink.getID())
                return false;
        }
        return true;
    }

/**
 * Determines if one Path object is part of or the same as another Path object
 * @param path path to check if it is sub-path or equal
 * @return true if the specified input is the sub-graph of this object
 */
    public boolean contains(Path path){
        if (this == null || path == null)
            return false;

        // Compare the LinkId Array of this path with that of the input path
        if (this.toLinkIDVector().containsAll(((PathImpl)path).toLinkIDVector()))
                return true;

        return false;
    }
/**
         Saves this object to an ObjectOutputStream.
         @param out The ObjectOutputStream.
         @throws IOException
         @see java.io.Serializable
   */
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        out.writeInt(p_id);
        out.writeObject(p_name);
        out.writeObject(p_type);
        // Only the endpoint IDs and link IDs are written, not the Node and Link objects. The
        // network, the TSP state and the keyed user data are not written.
        // readObject must read the fields back in exactly this order.
        out.writeInt(p_startNode.getID());
        out.writeInt(p_endNode.getID());

        out.writeDouble(p_cost);
        if (p_links == null)
            out.writeInt(0);
        else {
            out.writeInt(p_links.size());
            Enumeration e = p_links.elements();
            while (e.hasMoreElements()) {
                out.writeInt(((Link)e.nextElement()).getID());
            }
        }
        out.writeObject(p_geom);
        out.writeObject(p_userData);
        out.writeBoolean(p_isSimple);
    }


/**
                   Defines the deserialization for this object. Reads
                   this object from an ObjectInputStream.
                   @param in The ObjectInputStream.
                   @throws ClassNotFoundException
                   @throws IOException
                   @see java.io.Serializable
                   @see #writeObject
*/
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {

        p_id = in.readInt();
        p_name = (String)in.readObject();
        p_type = (String)in.readObject();
        p_startNodeID = in.readInt();
        p_endNodeID  = in.readInt();

        // In this step you only get the starting and ending Node ID's
        // which will be used to fill the p_startNode and p_endNode of the
        // end user. The next method in the chain will be findNetworkInfo
        // which fills the p_startNode & p_endNode object.

        p_cost = in.readDouble();
        // Until findNetworkInfo runs, p_links holds Integer link IDs rather than Link objects, and
        // p_startNode/p_endNode stay unset. Only p_startNodeID and p_endNodeID are known at this
        // point. Methods that cast elements to Link must not be called before the network is
        // bound.
        p_links = new Vector();

        // read the link structure. Similar to the node structure
        // you just have an integer index and you replace what the index
        // represents in the network object.

        int numLinks = in.readInt();
        int count = 1;
        while (count <= numLinks) {
            int linkID = in.readInt();
            p_links.addElement(new Integer(linkID));
            count++;
        }

        // initialize geometry and user data
        p_geom = (JGeometry)in.readObject();

        // user constraints data
        p_userData = in.readObject();
        p_isSimple = in.readBoolean();
    }


/**
 * Checks if the path is connected with the specified path object
 * @param path the specified path object to compare with
 * @return true if they are connected
 */
    public boolean isConnected(Path path){
        if (this != null && path != null){
            if ( (p_startNode.getID() == path.getEndNode().getID()) ||
                 (p_endNode.getID() == path.getStartNode().getID()) )
            return true;
        }
        return false;
    }


/**
 * Split a path into two pieces.
 * @param index
 * @return Array of two path pieces
 */
    public Path[] split(int index){
        // The returned network is not used; only getNodeAt and clip decide the result.
        getNetwork();

        Node splitNode = getNodeAt(index);
        if ( splitNode == null)
            return null;
        Path[] splitPaths = new Path[2];

        // Both halves share the split node. Index 0 makes the first piece null and index size()
        // makes the second piece null, because clip rejects equal indices.
        splitPaths[0]= clip(0, index);
        splitPaths[1]= clip(index, this.size());

        return splitPaths;
    }

/**
 * Split a path into two pieces.
 * @param splitNode the node where the split should happen
 * @return Array of two path pieces
 */
    public Path[] split(Node splitNode){
        if (this != null && splitNode != null){
            Path[] splitPaths = new Path[2];

            splitPaths[0]= this.clip(getStartNode(), splitNode);
            splitPaths[1]= this.clip(splitNode, getEndNode());

            return splitPaths;
        }
        return null;
    }

/**
 * Concatenates the specified path with this path.
 * Concatenation is possible only if the two paths are in same direction
 * and are connected.
 * @param p the specified path to be concatenated
 * @return the concatenated path, or null if the paths cannot be concatenated
 */
    public Path concatenate(Path p){
        if (this == null)
            return p;
        if ( p == null)
            return this;

        // The networks are compared by reference, not by content.
        if (getNetwork() != p.getNetwork()){
            return null;
        }

        if (isConnected(p) == false)
            return null;

        Path newPath;

        boolean firstPathFirst = true;
        Node s = null; // new path's start node
        Node e = null;  // new path's end node

        // When the paths meet at both ends, this path comes first. Otherwise this path comes first
        // only if its end meets p's start. Links are re-added through appendLink, so the new cost
        // is accumulated again, node costs included.
        if( (this.getEndNode().getID() == p.getStartNode().getID()) &&
            (this.getStartNode().getID() == p.getEndNode().getID()) ){
            // two paths are connected at both ends...
            s = this.getStartNode();
            e = p.getEndNode();
        }
        else {
            // two paths are one-point connection
            if (this.getEndNode().getID() == p.getStartNode().getID()){
                s = this.getStartNode();
                e = p.getEndNode();
            }
            else {
                s = p.getStartNode();
                e = this.getEndNode();
                firstPathFirst = false;
            }
        }

        newPath = NetworkFactory.createPath(s,e);

        // Copy all links in current path to newPath
        if( firstPathFirst ){
            Link[] links = this.getLinkArray();
            for (int i = 0; i < links.length; i++){
                ((PathImpl)newPath).appendLink(links[i]);
            }
           links = p.getLinkArray();
            for (int i = 0; i < links.length; i++){
                ((PathImpl)newPath).appendLink(links[i]);
            }
        }
        else {
            Link[] links = p.getLinkArray();
            for (int i = 0; i < links.length; i++){
                ((PathImpl)newPath).appendLink(links[i]);
            }
           links = this.getLinkArray();
            for (int i = 0; i < links.length; i++){
                ((PathImpl)newPath).appendLink(links[i]);
            }
        }
        return newPath;
    }

/**
 * Clip a path into a piece
 * @param i1 the start node index
 * @param i2 the end node index
 * @return the clipped path
 */
    public Path clip(int i1, int i2){
        if (this == null || i1 == i2) return null;

        getNetwork();

        Node startNode = getNodeAt(i1);
        Node endNode = getNodeAt(i2);

        if (startNode == null || endNode == null)
            return null;

        if (p_links == null || p_links.size() == 0) return null;
        Path newPath = NetworkFactory.createPath(startNode, endNode);

        int startPos = -1;
        int endPos = -1;
        startPos = i1;
        // Node indices i1..i2 map to links i1..i2-1. Example: clip(1,3) copies links 1 and 2.
        // Equal or reversed indices yield null.
        endPos = i2-1;

        if (startPos == -1 || endPos == -1 || startPos > endPos)
            return null;

        for (int i = startPos; i<=endPos; i++){
            Link l = (Link)p_links.elementAt(i);
            ((PathImpl)newPath).appendLink(l);
        }
        return newPath;
    }


/**
 * Clip a path into a piece
 * @param startNode the start node
 * @param endNode the end node
 * @return the clipped path
 */
    public Path clip(Node startNode, Node endNode){
        if (this == null || startNode == null || endNode==null)
            return null;
        if (startNode == endNode)
            return null;

        if (p_links == null || p_links.size() == 0)
                    return null;
        Path newPath = NetworkFactory.createPath(startNode, endNode);

        int startPos = -1;
        int endPos = -1;
        startPos = this.indexOf(startNode);
        if (startPos == -1)
            return null;
        // The end node is searched for from the start node's position, and 1 is subtracted to turn
        // a node index into the last link index. A missing end node gives -2, which startPos >
        // endPos rejects.
        endPos = this.indexOf(endNode, startPos)-1;

        if (startPos == -1 || endPos == -1 || startPos > endPos)
            return null;

        for (int i = startPos; i<=endPos; i++){
            Link l = (Link)p_links.elementAt(i);
            ((PathImpl)newPath).appendLink(l);
        }

        return newPath;
    }



/**
 * Clip a path geometry between the two specified link indexes. The start
 * index locates the link where the start point is, and the start percentage
 * marks the offset of the start point on that link. The end index locates
 * the link where the end point is, and the end percentage marks the offset
 * of the end point on that link. The pieces of the start link, the links in
 * between and the end link are clipped and concatenated. Only works for a
 * simple, non-logical path; otherwise null is returned.
 *
 * @param startNodeIndex the start link index
 * @param startPercent the offset percentage of the start point
 * @param endNodeIndex the end link index
 * @param endPercent the offset percentage of the end point
 * @param tolerance the clipping tolerance
 * @return the clipped geometry
 * @exception NetworkDataException
 */
    public JGeometry clipGeometry(int startNodeIndex, double startPercent,
                                  int endNodeIndex, double endPercent,
                                  double tolerance) throws NetworkDataException{

        // logical path does not expose its geometry
        if (isLogical() || !isSimple()) {
            return null;
        }

        if (p_geom == null && size() == 0)
            throw new NetworkDataException("Path has no links!");

        // The geometry is computed lazily on first clip and then kept in p_geom.
        if (p_geom == null)
            computeGeometry(tolerance);

        if (!NetworkUtility.isLineStringGeometry(p_geom)) {
            throw new NetworkDataException("Only LineString geometry is supported in clipping!");
        }

        // path has no links
        if ((p_links == null) || (p_links.size() <= 0)) {
            throw new NetworkDataException("Path has no links!");
        }

        // link index error
        if ((startNodeIndex < 0) || (startNodeIndex >= p_links.size())) {
            throw new NetworkDataException("Link index error!");
        }
        if ((endNodeIndex < 0) || (endNodeIndex >= p_links.size())) {
            throw new NetworkDataException("Link index error!");
        }
        if (startNodeIndex > endNodeIndex) {
            throw new NetworkDataException("Link index error!");
        }

        // percentage information error
        if ((startPercent < 0) || (startPercent > 100)) {
            throw new NetworkDataException("Percentage information error!");
        }
        if ((endPercent < 0) || (endPercent > 100)) {
            throw new NetworkDataException("Percentage information error!");
        }

        JGeometry startPiece = null;
        JGeometry endPiece = null;
        JGeometry middlePiece = null;
        JGeometry outGeom = null;

        Link startLink = getLinkAt(startNodeIndex);
        Link endLink = getLinkAt(endNodeIndex);
        Link[] linkArray = getLinkArray();
        Node[] nodeArray = getNodeArray();

        /**
         * Special case:
         * Two clip node are both on the same link!
         */
        if (startNodeIndex == endNodeIndex) {

            if (startLink != null) {
                JGeometry g = startLink.getGeometry();
                int dir = reversedGeometry(nodeArray[startNodeIndex], g,
                                           tolerance);
                if (dir == 0) {
                    // no good
                    return null;
                }
                if (dir == -1) {
                    g = NetworkUtility.reverseGeometry(g);
                }

                // The percentages are offsets along the link as it is stored, while g has already
                // been turned to run along the path. When the path enters the link at its stored
                // end node, the offsets are mirrored. Example: 20% and 70% become a clip from 0.3
                // to 0.8.
                if (startLink.getStartNode() == nodeArray[startNodeIndex]) {
                    outGeom = NetworkUtility.clipGeometry(g, startPercent/100,
                                                          endPercent/100);
                }
                else {
                    outGeom = NetworkUtility.clipGeometry(g,
                        (100-endPercent)/100, (100-startPercent)/100);
                }
            }


        }
        else {
            //
            // Normal case: clip node at two different links

            //
            // 1. get the start piece link
            if (startLink != null) {
                JGeometry gs = startLink.getGeometry();
                if (gs != null) {
                   int dir = reversedGeometry(nodeArray[startNodeIndex], gs,
                                              tolerance);
                   if (dir == 0) {
                      // something is wrong!
                      return null;
                   }
                   if (dir == -1) {
                      gs = NetworkUtility.reverseGeometry(gs);
                    }

                   // If the path enters this link at its stored start, the piece runs from
                   // startPercent to the link's far end. Otherwise the offset is mirrored as
                   // 100-startPercent. Either way the piece runs to 1, the point where the path
                   // leaves the link.
                   if (startLink.getStartNode() == nodeArray[startNodeIndex]) {
                      startPiece = NetworkUtility.clipGeometry(gs,
                         startPercent/100, 1);

                   }
                   else {
                      startPiece = NetworkUtility.clipGeometry(gs,
                         (100-startPercent)/100, 1);
                   }
                }
            }

            //
            // 2. get the end piece link
            if (endLink != null) {
                JGeometry ge = endLink.getGeometry();
                if (ge != null) {

                   int dir = reversedGeometry(nodeArray[endNodeIndex], ge, tolerance);
                   if (dir == 0) {
                      // something is wrong!
                      return null;
                   }
                   if (dir == -1) {
                      ge = NetworkUtility.reverseGeometry(ge);
                    }

                   // The end piece runs from where the path enters the link (0) up to the end
                   // point. The end point is mirrored as 100-endPercent when the link is traversed
                   // against its stored direction.
                   if (endLink.getStartNode() == nodeArray[endNodeIndex]) {
                      endPiece = NetworkUtility.clipGeometry(ge, 0, endPercent/100);

                   }
                   else {
                      endPiece = NetworkUtility.clipGeometry(ge, 0, (100-endPercent)/100);
                   }
                }
            }

            //
            // 3. get the middle piece
            for (int i=startNodeIndex+1; i<endNodeIndex; i++) {
                JGeometry g = linkArray[i].getGeometry();
                if ( g == null) {
                    g = NetworkUtility.linkGeometry(linkArray[i]);
                }
                int dir = reversedGeometry(nodeArray[i], g, tolerance);
                if (dir == 0) {
                    // something is wrong!
                    return null;
                }
                if (dir == -1) {
                    // need to reverse it
                    g = NetworkUtility.reverseGeometry(g);
                }

                // concatenate the link
                if (i==startNodeIndex+1) {
                    middlePiece = g;
                }else{
                    middlePiece = NetworkUtility.concatenateGeometry(middlePiece, g, tolerance);
                }
            }

            // get output
            JGeometry up = null;
            // Either outer piece may be null when its link has no geometry. The pieces are joined
            // in start, middle, end order, skipping a missing start or middle piece.
            if (startPiece == null) {
                up = middlePiece;
            } else {
                up = NetworkUtility.concatenateGeometry(startPiece, middlePiece, tolerance);
            }

            if (up == null) {
                outGeom = endPiece;
            }else{
                outGeom = NetworkUtility.concatenateGeometry(up, endPiece, tolerance);
            }
        }

        return outGeom;
    }

/**
 * Reverse the status of path. It only reverses the numeric order of nodes and
 * links. It does not change the directed property associated.
 * @return the newly formed path
 */
    public Path reverse(){

    PathImpl tPath = new PathImpl(p_endNode, p_startNode);

    if ((p_links == null) || (this.size() == 0))
        return null;

    for (int i = 0; i < p_links.size(); i++){
        // Each link is replaced by its first co-link and inserted at the front. Walking forward
        // while inserting at index 0 reverses the link order. A link without co-links (so every
        // link of an undirected network) is walked back itself, unless it is one-way.
        Link link = (Link)p_links.elementAt(i);
        Link[] coLinks = link.getCoLinks();
        Link tLink = (coLinks != null) ? coLinks[0] : (link.isUnidirected() ? null : link);
        if ( tLink == null)
            return null;
        tPath.insertLink(tLink);
    }
    return tPath;
    }

/**
 * Searches through this path to see if a node is found in the list
 * @param n the node to be searched for
 * @return true if the node is found, false otherwise
 */
    public boolean contains(Node n) {

        if ((p_links == null) || (p_links.size() == 0))
            return false;

        for (int i = 0; i < p_links.size(); i++) {
            Link link = (Link)p_links.elementAt(i);
            if (link.getStartNode().getID() == n.getID() ||
                link.getEndNode().getID() == n.getID())
                return true;
        }

        return false;
    }

/**
 * Searches through this path to see if a link is found in the list
 * @param l the link to be searched for
 * @return true if the link is found, false otherwise
 */
    public boolean contains(Link l) {

        if ((p_links == null) || (p_links.size() == 0))
            return false;

        for (int i = 0; i < p_links.size(); i++) {

            Link link = (Link)p_links.elementAt(i);
            if (link.getID() == l.getID())
                return true;
        }

        return false;
    }

/**
 * Clones the contents of this Path.
 * @return a copy of the Path object.
 */
    public Object clone() {
        try {
            // The copy comes from the copy constructor; the result of super.clone is not used.
            super.clone();
        } catch (Exception e){
        }

        return new PathImpl(this);
    }

/**
 * Retrieves a sub-paths[links] from the current pathimpl using the start and
 * the end node indexes
 * @param from - start node index
 * @param to - end node index
 * @return Array of Link objects between and including the from and to nodes
 */
    private Link[] partialPath(int from, int to) {
        getNetwork();

        Node startNode = getNodeAt(from);
        Node endNode = getNodeAt(to);

        // Both nodes must also touch some link by ID before the path is clipped.
        if (startNode == null || endNode == null)
            return null;
        else if (!contains(startNode) || !contains(endNode))
            return null;

        Path partialPath = clip(from, to);

        if (partialPath == null) return null;

        Link[] links = partialPath.getLinkArray();

        startNode = null;
        endNode = null;
        partialPath = null;

        return links;
    }

/**
 * Retrieves a sub-paths[links] from the current pathimpl using the
 * start and the end node
 * @param startNode
 * @param endNode
 * @return Array of Link objects between and including the from and to nodes
 */
    private Link[] partialPath(Node startNode, Node endNode) {

        if (startNode == null || endNode == null)
            return null;
        else if (!contains(startNode) || !contains(endNode))
            return null;

        Path partialPath = clip(startNode, endNode);

        if (partialPath == null) return null;

        Link[] links = partialPath.getLinkArray();
        startNode = null;
        endNode = null;
        partialPath = null;

        return links;
    }


/**
 * Validate the path.
 * @return an error message if an error exists, or an empty string otherwise.
 */
    public String validate() {

        StringBuffer retBuf = new StringBuffer();

        if (size() == 0)
        {
            retBuf.append("->Path is Empty...\n");
        }
        else
        {

            // Check to see if the path is connected
            for (int i = 0; i < size()-1; i++) {
                Link l1 = (Link)p_links.elementAt(i);
                Link l2 = (Link)p_links.elementAt(i+1);

                if (l1 == null)
                {
                    retBuf.append("->Link: "+i+" is null...\n");
                }
                if (l2 == null)
                {
                    retBuf.append("->Link: "+(i+1)+" is null...\n");

                }
                if (l1 == null || l2 == null)
                    continue;

                // In a directed network, each link must end where the next one starts. Otherwise
                // any shared endpoint counts as connected. The link's network is asked, since a
                // path not stored in a network (e.g. an analysis result) has none.
                if (l1.getNetwork().isDirected())
                {
                    if (l1.getEndNode().getID() != l2.getStartNode().getID())
                       retBuf.append("Links: "+l1.getID()+" and "+l2.getID()+" not connected...\n");
                }
                else
                {
                    if (l1.getEndNode().getID() != l2.getStartNode().getID() &&
                        l1.getStartNode().getID() != l2.getStartNode().getID() &&
                        l1.getEndNode().getID() != l2.getEndNode().getID() &&
                        l1.getStartNode().getID() != l2.getEndNode().getID())
                        retBuf.append("Links: "+l1.getID()+" and "+l2.getID()+" not connected...\n");
                }



            }

            if (p_links.contains(null)) {
                if (size() == 1)
                    retBuf.append("->Link: 0 is null...\n");
                return retBuf.toString();
            }

            // Check to make sure the cost matches the Links.

            Link[] aLinks = this.getLinkArray();

            double cost = 0;
            int count = 0;
            Link l_i = null;
            Link l_j = null;

            for (int i = 0; i < aLinks.length; i++)
            {
                l_i = aLinks[i];
                cost += l_i.getCost();
                count = 0;
                for (int j =0; j < aLinks.length; j++)
                {
                    l_j = aLinks[j];
                    if (l_i == l_j)
                        ++count;
                }
                if (count > 1)
                {
                    retBuf.append("Redundant Link: "+l_i.getID()+" appears "+ count +" times in Path...\n");
                }
            }

            Node[] aNodes = getNodeArray();
            Node n_i = null;
            Node n_j = null;

            for (int i = 0; i < aNodes.length; i++)
            {
                n_i = aNodes[i];
                count = 1;
                // Pairs whose first member is the start node, or whose second is the last node,
                // are not counted, so a closed path's repeated endpoint is not reported. A node is
                // reported when a later occurrence is counted.
                for (int j =i+1; j < aNodes.length; j++)
                {
                    n_j = aNodes[j];
                    if (n_i == n_j) {
                        if ( i!=0 && j!=aNodes.length-1)
                            ++count;
                    }
                }
                if (count > 1) {
                    retBuf.append("Redundant Node: "+n_i.getID()+" appears "+ count +" times in Path...\n");

                }
            }


            // With node costs, each node on the path is charged once, as insertLink charges it.
            Network net = aLinks[0].getNetwork();
            if (net != null && net.hasNodeCost())
                for (Iterator iter = new HashSet(java.util.Arrays.asList(aNodes)).iterator(); iter.hasNext();)
                    cost += ((Node)iter.next()).getCost();

            // The stored cost must match the summed link and node costs within 1e-8.
            if (Math.abs(cost - getCost()) > 1e-08 )
            {
                retBuf.append("Inconsistent Path Cost vs. Link Cost Summation... " + cost + " : " + getCost());
            }

        }

        return retBuf.toString();
    }

/**
 * Retrieves the geometry.
 * @return the JGeometry object associated with the Path
 */
    public JGeometry getGeometry() {
        return p_geom;
    }

/**
 * Associates the specified geometry with the path.
 * @param geom the geometry to associate with the path
 */
    public void setGeometry (JGeometry geom) {
        p_geom = geom;
    	if(p_network!=null)
    		((NetworkImpl)p_network).modifyElement(this);
    }

/**
 * Checks if the path can only be a logical path.
 * @return true if the Path is logical and false otherwise
 */
    public boolean isLogical() {
        return p_startNode.isLogical();
    }

/**
 * Determine if the all of the Nodes and Links within the Path are active.
 * @return true if the Path is active and false otherwise
 */
    public boolean isActive() {
        return getState();
    }

/**
 * Returns the user data associated with this object
 * @return Object - the user data
 */
    public Object getUserData() {
        return p_userData;
    }

/**
 * Associates user data/object with this path.
 * @param obj the user data object
 */
    public void setUserData(Object obj) {
        p_userData = obj;
    }


    public void setNetwork(Network network) {
      p_network = network;
    }


    /**
     * Gets the valid Network object for this path, all reference fields are set based
     * on the current network.
     * @param currNet
     * @throws NetworkDataException
     */
        public void findNetworkInfo(Network currNet) throws NetworkDataException {
            if (currNet == null) return;

            // reset start node
            p_startNode = currNet.getNode(p_startNodeID);
            // reset end node
            p_endNode = currNet.getNode(p_endNodeID);

            Vector newLinks = new Vector();

            // replace deserialized link IDs with the network's links
            if ((p_links != null) && p_links.size() > 0) {
             // Only the first element is tested. readObject fills the whole vector with Integer
             // IDs, so one Integer means all of them are IDs. A vector that already holds Link
             // objects is left as it is, which makes a second call harmless.
             if( p_links.elementAt(0) instanceof java.lang.Integer ) {
                for (int i = 0; i < p_links.size(); i++) {
                    newLinks.addElement(currNet.getLink(((Integer)p_links.elementAt(i)).intValue()));
                }
                p_links.clear();
                p_links = newLinks;
             }
            }
            p_network = currNet;
        }

/**
 * Return true if the path is a simple path. A simple path is a path object with every link connected
 * @return true if it is a simple path
 */
    public boolean isSimple() {
        return p_isSimple;
    }


    /**
     * Sets the links of the path and recomputes its cost.
     * @param links
     */
    public void setPathLinks(Vector links) {
        // The given vector is kept, not copied, so later changes the caller makes to it show up in
        // this path. The cost is rebuilt from scratch. Node costs are added, once per node from
        // getNodeArray, only when a network with node costs is already set.
        if (p_links != null && p_links != links)
            p_links.clear();

        p_links = links;

        p_cost = 0.0;

        Network net = getNetwork();
        if (links == null)
            return;
        boolean hasNodeCost = false;
        if (net != null && net.hasNodeCost()) {
            hasNodeCost = true;
        }

        for (int i = 0; i < p_links.size(); i++) {
            Link link = (Link)p_links.elementAt(i);
            p_cost += link.getCost();
            }

        if (hasNodeCost) {
            Node[] nodes = getNodeArray();
            for (int i = 0; i < nodes.length; i++) {
                p_cost += nodes[i].getCost();
            }
         }

        if (p_network != null) {
        	((NetworkImpl)p_network).modifyElement(this);
        }

    }

    public void update() {
        if (p_links == null)
            return;

        // The links are appended again, so node costs are charged as appendLink charges them.
        Vector links = new Vector(p_links);
        p_links.clear();
        p_cost = 0.0;
        for (int i = 0; i < links.size(); i++)
            appendLink((Link)links.elementAt(i));
    }

    /**
     * Gets the state of the path. The path is active only when all the nodes
     * and links of the path are active.
     * @return boolean state
     */
    public boolean getState() {
        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();

        if (links != null) {
            for (int i = 0; i < links.length; i++)
                if (links[i].getState() == false)
                    return false;
        }
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++)
                if (nodes[i].getState() == false)
                    return false;
        }
        return true;
    }

   /**
    * True if the path is temporary(any of its links or nodes is temporary). False
    * if the path is permanent (none of its links or nodes are tempopray).
    * @return boolean
    */
    public boolean  isTemporary() {
        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();
        if (links != null) {
            for (int i = 0; i < links.length; i++) {
                if (links[i].isTemporary() == true) {
                    return true;
                }
            }
        }
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i].isTemporary() == true) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Compute the path geometry by concatenating the link geometries, each
     * oriented along the path. Nothing is computed for a logical path, and
     * the computation stops if a link geometry does not match its node.
     * @param tolerance the tolerance
     */
    public void computeGeometry(double tolerance) {
        // logical path does not expose its geometry
        if (isLogical() || !isSimple())
            return;

        // get necessary information
        Link[] links = getLinkArray();
        Node[] nodes = getNodeArray();
        JGeometry[] g = new JGeometry[links.length];
        int dir;
        JGeometry accGeom = null;
        for (int i=0; i<links.length; i++) {
            g[i] = links[i].getGeometry();
            if (g[i] == null) {
                    g[i] = NetworkUtility.linkGeometry(links[i]);
            }
            // nodes[i] is the node where the path enters link i. The link geometry is reversed
            // when it ends there, so all pieces run in path order before they are concatenated.
            dir = reversedGeometry(nodes[i], g[i], tolerance);
            // if dir = 0, we know that g[i] has nothing to do with the current path,
            // something is wrong!
            if (dir ==0) {
                // On a mismatch the method returns without touching p_geom, so any earlier
                // geometry is kept.
                return;
            }

            if(dir == -1)
            {
                g[i] = NetworkUtility.reverseGeometry(g[i]);
            }

            // concatenate the link
            if (i==0) {
                accGeom = g[i];
            }else{
                accGeom = NetworkUtility.concatenateGeometry (accGeom, g[i], tolerance);
            }
        }

        // return result
        p_geom = accGeom;
    }

    /**
     * Returns 1 if the geometry starts at the specified node, -1 if it ends
     * there, and 0 otherwise.
     * This assumes that the geometry was snapped to the node.
     */
    private int reversedGeometry (Node n, JGeometry g, double tolerance) {

        if (n == null || g== null) {
            return 0;
        }

        double[] sp = g.getFirstPoint(); // line geometry's start point
        double[] ep = g.getLastPoint(); // line geometry's end point
        double[] x = n.getOrd();

        // get dimension
        int dim = x.length;

        boolean start = true;
        double tol=Math.abs(tolerance);
        // The start point is tested first, so a geometry whose both ends lie on the node counts as
        // forward (1). Only a match at the last point gives -1, and no match gives 0.
        boolean equ = samePt(x, sp, tol);
        if (equ) // compare start point
        {
            return 1;
        }
        else
        {
            start = false; // compare end points
            equ = samePt(x, ep, tol);
            if (equ)
            {
                return -1;
            }

            return 0;
        }
    }

    /* check to see if two points are the same under the given tolerance */
    private boolean samePt(double[] p1, double[] p2, double tolerance){
        int i;
        // Every ordinate of p1 is compared, so p2 must have at least as many ordinates. Each axis
        // is tested separately against the tolerance, not by distance. Example: with tolerance
        // 0.5, (0,0) and (0.4,0.4) match although they are about 0.57 apart.
        for (i=0; i<p1.length; i++) {
            if (Math.abs(p1[i]-p2[i]) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compute the sum of the duration from every link and node in the path
     * @return the total duration
     */
    public double getDuration(){

        double duration = 0 ;

        Node[] nodes = getNodeArray();
        Link[] links = getLinkArray();

        if (nodes != null) {
            // Every node is counted, both endpoints included, as well as every link.
            for ( int i= 0; i< nodes.length; i++) {
                duration += nodes[i].getDuration();
            }
        }

        if (links != null) {
            for ( int j= 0; j< links.length; j++) {
                duration += links[j].getDuration();
            }
        }

        return duration;

    }

    /**
     * Set a piece of user data to the Path object.
     * @param key the key string for setting the data.
     * @param data the user specific data content
     */
     public void setUserData(String key, Object data){
        if( p_data == null )
            p_data = new HashMap();

        p_data.put(key, data);
     }

     /**
      * Get a piece of user specific data from the Path object.
      * @param key the key string for getting the data.
      * @return the data content with the assigned key string. null if no data has been assigned before.
      */
     public Object getUserData(String key){
         if( p_data == null )
            return null;

        return p_data.get(key);
     }

     public void setTspNodeOrder( Node[] v ) {
       // The order is stored only after makeTspPath(true). The array is copied, so later changes
       // to v do not affect the path.
       if (!isTspPath()) return;
       if( v != null ) {
         p_isTspPath = true;
         p_tspNodeOrder = new Node[v.length];
         System.arraycopy (v, 0, p_tspNodeOrder, 0, v.length);
       }
     }

     public void setTspNodeDuration(Node[] ordernode, java.util.HashMap weights) {
       // Durations are stored only on a path already marked as TSP.
       if (!isTspPath()) return;
       if (ordernode == null || weights == null) return;

       if ((ordernode == null) || (weights == null)) return;

       p_tspNodeDuration = null;
       // Row i holds two values for ordernode[i]: [0], derived from the previous row's [0] plus
       // the leg weight minus this node's duration, and [1] = [0] + this node's duration. Example:
       // node0 duration 2, weight 0->1 = 10, node1 duration 3 gives {0,2} and {7,10}. ordernode
       // must be non-empty, and a missing weight makes the rest infinite.
       double[][] durations = new double[ordernode.length][2];
       durations[0][0] = 0.0;
       durations[0][1] = ordernode[0].getDuration ();
       for (int i = 1; i <= ordernode.length - 1; i++) {
         double s = durations[i - 1][0];
         Node startn = ordernode[i - 1];
         Node endn = ordernode[i];
         double t = getDuration (weights, startn, endn);
         s = s + t - endn.getDuration();
         durations[i][0] = s;
         durations[i][1] = durations[i][0] + endn.getDuration();
       }
       p_tspNodeDuration = durations;
     }

     public void makeTspPath (boolean f) {
       p_isTspPath = f;
     }

     private double getDuration (java.util.HashMap h, Node n1, Node n2) {
       // weights maps Node to a HashMap of Node to Double. A missing entry at either level yields
       // positive infinity rather than an exception.
       if (!h.containsKey (n1)) return Double.POSITIVE_INFINITY;
       HashMap h1 = (HashMap)h.get (n1);
       if ((h1 != null) && h1.containsKey (n2)) {
         return ((Double)h1.get (n2)).doubleValue();
       }
       return Double.POSITIVE_INFINITY;
     }

    /**
     * Check to see if the current path is a Tsp (Travelling Salesman
     * Problem) path
     * @return boolean
     */
     public boolean isTspPath() {
       return p_isTspPath;
     }

     public Node[] getTspNodeOrder() {
       if (!isTspPath()) return null;
       return p_tspNodeOrder;
     }

     public double[][] getTspNodeDuration() {
       if (!isTspPath()) return null;
       return p_tspNodeDuration;
     }

     public void extendPath(Link startLink, Link endLink) throws NetworkDataException{
        if ((startLink == null) && (endLink == null))
          return;

        Node newStartNode = null;
        Node newEndNode = null;

        if (startLink != null) {
            // A unidirected start link must end at the current start node. A bidirected one may
            // touch it with either end. Every check runs before the path is changed, so a throw
            // leaves it as it was.
            if (startLink.isUnidirected()) {
                if (p_startNode != startLink.getEndNode())
                   throw new NetworkDataException("non-connected link in extendPath!");
                if (p_startNode == startLink.getEndNode())
                   newStartNode = startLink.getStartNode();

            } else {
                if ((p_startNode != startLink.getStartNode()) && (p_startNode != startLink.getEndNode()))
                   throw new NetworkDataException("non-connected link in extendPath!");
                if (p_startNode == startLink.getStartNode())
                   newStartNode = startLink.getEndNode();
                else
                   newStartNode = startLink.getStartNode();
            }
        }

        if (endLink != null) {
        // handle tail link
            if (endLink.isUnidirected()) {
                // A unidirected tail link must begin at the current end node; a bidirected one may
                // touch it with either end.
                if (p_endNode != endLink.getStartNode())
                    throw new NetworkDataException("non-connected link in extendPath!");
                if (p_endNode == endLink.getStartNode())
                    newEndNode = endLink.getEndNode();
            } else {
                if ((p_endNode != endLink.getStartNode()) && (p_endNode != endLink.getEndNode()))
                    throw new NetworkDataException("non-connected link in extendPath!");
                if (p_endNode == endLink.getStartNode())
                    newEndNode = endLink.getEndNode();
                else
                    newEndNode = endLink.getStartNode();
            }
        }

        // now all works are done, add Links to path
        if (startLink != null) {
            // The links are added before the endpoints move. insertLink and appendLink charge node
            // costs by looking at the links, not at p_startNode or p_endNode.
            insertLink(startLink);
            p_startNode = newStartNode;
        }
        if (endLink != null) {
            appendLink(endLink);
            p_endNode = newEndNode;
        }
    }

    /**
     * This returns true is the given Link is traversed in the reverse direction of
     * how it is stored in the path.
     * @param index int index of the Link of interest.
     * @return true if the link's start node is not the path node at the same index.
     */
    public boolean isLinkReversed(int index) {
      Link l = getLinkAt(index);
      Node sp = getNodeAt(index);
      // The node and the link's start are compared by reference, not by ID.
      if (l.getStartNode() == sp) {
        return false;
      }
      else {
        return true;
      }
    }

    /*
     * This returns if the geometry associated with the Link is traversed in reverse
     * direction. It does not know what the direction of the Link is for storage in
     * the path.
     */
    public boolean isLinkGeometryReversed(int index, double tolerance) {
        Link l = getLinkAt(index);
        JGeometry g = NetworkUtility.linkGeometry(l);
        // The direction is judged against the link's stored start node, not against the direction
        // the path travels.
        int dir = this.reversedGeometry( l.getStartNode(), g, tolerance);
        if(dir == -1)
            return true;
        else
            return false;
    }

}
