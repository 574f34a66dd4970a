package oracle.spatial.network;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;
import java.util.Vector;

/**
 * See doc for oracle.spatial.network.Network.getNetworkCache()
 * for details
 *
 */
class NetworkCache {
  /**
   * Holds NetworkCacheItem entries in the order the changes were recorded.
   */
  private Vector p_cacheVector;
  
  /**
   * This is necessary for the print out of the "network" 
   */
  private Network p_network;
  
  /**
   * Constructor: we don't alow <code>NetworkCache</code> 
   *                  to be constructed without a <code>Network</code>
   */
  public NetworkCache(Network network) {
    p_network = null;
    p_cacheVector = new Vector();
    // The network is used only by toString, which reads its metadata name. A null network makes
    // toString throw.
    p_network = network;  
  }
   
  /**
   * Clear the cache
   */
  public void clear() {
    // The vector is reallocated rather than left null, so the other methods can rely on a non-null
    // vector.
    if (p_cacheVector != null)
      p_cacheVector.clear();
    else 
      p_cacheVector = new Vector();
  }
  
  /**
   * Return an array of node objects that need to be inserted in the DB
   * to batch insert nodes
   * @return an array of node object
   */
  public Node[] getAddNodeArray() {
    // Collects the added nodes in the order they were recorded. Returns null, not an empty array,
    // when there are none, so callers must test for null before batching. The other get*Array
    // methods follow the same rule.
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isAddingMode() && item.isNode())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    // The Node[0] argument makes toArray build a Node[]. Only objects that passed isNode are in v,
    // so the store into that array cannot fail.
    return (Node[]) v.toArray(new Node[0]);
  }
  
  /**
   * Return an array of link objects that need to be inserted in DB
   * to batch insert links
   * @return an array of link object
   */
  public Link[] getAddLinkArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isAddingMode() && item.isLink())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Link[]) v.toArray(new Link[0]);
  }
  
  /**
   * Return an array of path objects that need to be inserted in the DB
   * to batch insert paths
   * @return an array of path object
   */
  public Path[] getAddPathArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isAddingMode() && item.isPath())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Path[]) v.toArray(new Path[0]);
  }
  
  /**
   * Return an array of network metadata to be batch inserted
   * @return an array of network metadata
   */
  public NetworkMetadata[] getAddMetadataArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isAddingMode() && item.isMetadata())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (NetworkMetadata[]) v.toArray(new NetworkMetadata[0]);
  }
  
  /**
   * Return an array of node objects that need to be updated 
   * to batch update nodes
   * @return an array of node objects
   */
  public Node[] getModifyNodeArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      // An object modified more than once, with other changes recorded in between, appears here
      // more than once.
      if (item.isModifyingMode() && item.isNode())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Node[]) v.toArray(new Node[0]);
  }
  
  /**
   * Return an array of link objects that need to be updated in the DB
   * to batch update links
   * @return an array of link objects
   */
  public Link[] getModifyLinkArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isModifyingMode() && item.isLink())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Link[]) v.toArray(new Link[0]);
  }
  
  /**
   * Return an array of path objects that need to be updated in the DB
   * to batch update paths
   * @return an array of path objects
   */
  public Path[] getModifyPathArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isModifyingMode() && item.isPath())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Path[]) v.toArray(new Path[0]);
  }

  /**
   * Return an array of network metadata to be updated
   * @return an array of network metadata objects
   */
  public NetworkMetadata[] getModifyMetadataArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isModifyingMode() && item.isMetadata())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (NetworkMetadata[]) v.toArray(new NetworkMetadata[0]);
  }
  
  /**
   * Return an array of node objects that need to be deleted from DB
   * to batch delete nodes
   * @return an array of node objects
   */
  public Node[] getDeleteNodeArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isDeletingMode() && item.isNode())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Node[]) v.toArray(new Node[0]);
  }
  
  /**
   * Return an array of link objects that need to be deleted from DB
   * to batch delete links
   * @return an array of link objects
   */
  public Link[] getDeleteLinkArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isDeletingMode() && item.isLink())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Link[]) v.toArray(new Link[0]);
  }
  
  /**
   * Return an array of path objects that need to be deleted from DB
   * to batch delete paths
   * @return an array of path objects
   */
  public Path[] getDeletePathArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isDeletingMode() && item.isPath())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (Path[]) v.toArray(new Path[0]);
  }
  
  /**
   * Return an array of network metadata objects to be deleted
   * @return an array of network metadata objects
   */
  public NetworkMetadata[] getDeleteMetadataArray() {
    Vector v = new Vector(); 
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (item.isDeletingMode() && item.isMetadata())
        v.addElement(item.getObject());
    }
    if (v == null || v.size() == 0)
      return null;
    return (NetworkMetadata[]) v.toArray(new NetworkMetadata[0]);
  }
    
  /**
   * Add a <code>NetworkObject</code> (i.e., <code>Node</code>, 
   *  <code>Link</code>, <code>Path</code>) to the cache with 
   *        the <code>addingMode</code>. This is necessary for the
   *  batch insert operation to nodes, links, paths, network metadata
   *  and other network objects
   * 
   * @param netObj network object
   */
  public void addNetworkElement(Object netObj) {
    /**
     * Mark the addition mode and add
     */
    NetworkCacheItem item = new NetworkCacheItem(1, netObj);
    // There is no duplicate check: adding the same object twice yields two insert entries.
    p_cacheVector.addElement(item);
  }

  /**
   * Delete a <code>NetworkObject</code> (i.e., <code>Node</code>, 
   *  <code>Link</code>, <code>Path</code>) to the cache with
   * <code>deletingMode</code>. This is necessary for the 
   *  batch delete operation to nodes, links, paths, network metadata
   *  and other network objects
   * 
   * @param netObj network object
   */
  public void deleteNetworkElement(Object netObj) {
    boolean deleteOnly = true;

    /**
     * Test to see if it is to delete a new object (user adds and delete)
     */
    if (p_cacheVector != null && p_cacheVector.size() > 0) {
      // Only the most recent entry is checked, by identity. If it adds this same object, the add
      // and the delete cancel out and nothing is recorded; an add recorded earlier stays and a
      // delete entry is appended after it.
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.lastElement();
      if (item != null && netObj == item.getObject()) { 
        if (item.isAddingMode()) {
          p_cacheVector.removeElementAt(p_cacheVector.size() - 1);
          deleteOnly = false;
        }
      }
    }

    /**
     * Mark the deleting mode
     */
    if (deleteOnly) {
      // Flag -1 marks a delete; the NetworkCacheItem flags are 1 for add, -1 for delete and 0 for
      // modify.
      NetworkCacheItem item = new NetworkCacheItem(-1, netObj);
      p_cacheVector.addElement(item);
    }
  }

  /**
   * Modify a <code>NetworkObject</code> (i.e., <code>Node</code>, 
   *  <code>Link</code>, <code>Path</code>) to the cache with 
   * <code>modifyingMode</code>. This is necessary for the usage 
   * of batch modification operation to nodes, links, paths, network metadata
   * and other network objects
   * 
   * @param netObj network object
   */
  public void modifyNetworkElement(Object netObj) {
    // A null object is ignored, so a modify entry never holds null.
    if (netObj == null)
      return;
    // If the last entry already refers to this object, whatever its mode, nothing is recorded. So
    // a modify right after an add stays an add, and a modify right after a delete stays a delete.
    if (!isEmpty()) {
      /**
       * Skip the object if it is already the last cached item
       */
      if (netObj ==
        ((NetworkCacheItem)p_cacheVector.lastElement()).getObject()) {
        return;
      }
    }
    NetworkCacheItem item = new NetworkCacheItem(0, netObj);
    p_cacheVector.addElement(item);
  }
  
  /**
   * Return the content of the cache
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // This needs a non-null network with non-null metadata.
    sb.append("Network: " + p_network.getMetadata().getName() + "\n");
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      // Entries whose flag is not 1, -1 or 0 are left out of the listing.
      if (item.isAddingMode()) 
        sb.append("[Adding:]");
      else if (item.isDeletingMode()) 
        sb.append("[Deleting:]");
      else if (item.isModifyingMode()) 
        sb.append("[Modifying:]");
      else 
        continue;
      sb.append(item.getObject() + "\n");
    }
    return sb.toString();
  }
  
  /*
   * Check the network cache status
   */
  public boolean isEmpty() {
    // This is also true when the vector is null.
    if (p_cacheVector == null || p_cacheVector.size() == 0)
      return true;
    else 
      return false;
  }
  
  /**
   * Return the size of the cache
   */
  public int size() {
    return (p_cacheVector.size());
  }
  
  /**
   * Return a cache item at the index
   * 
   * @param index the index of an item in the cache
   * @return the cache item
   */
  public NetworkCacheItem getCacheItem(int index) {
	// An out-of-range index gives null rather than an exception.
	if (index < 0 || index >= this.size())
    	return null;
    return (NetworkCacheItem)p_cacheVector.elementAt(index);
  }
  
  /**
   * Return true if the cache items are all in the 
   * batch adding mode
   */
  public boolean isBatchAddingMode() {
    // An empty cache is in no batch mode, so all three isBatch*Mode methods return false for it.
    if (isEmpty())
      return false;
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (!item.isAddingMode())
        return false;
    }
    return true;
  }

  /**
   * Return true if the cache items are all in the 
   * batch deleting mode
   */
  public boolean isBatchDeletingMode() {
    if (isEmpty())
      return false;
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (!item.isDeletingMode())
        return false;
    }
    return true;
  }

  /**
   * Return true if the cache items are all in the 
   * batch modifying mode
   */
  public boolean isBatchModifyingMode() {
    if (isEmpty())
      return false;
    for (int i = 0; i < p_cacheVector.size(); i++) {
      NetworkCacheItem item = (NetworkCacheItem)p_cacheVector.elementAt(i);
      if (!item.isModifyingMode())
        return false;
    }
    return true;
  }
  
  /**
   * Return true/false if the cache contains a network object
   */
  public boolean contains(Object obj) {
	if (obj == null)
	  return false;
    Iterator netItems = this.getCacheItems();
    while(netItems.hasNext()) {
      NetworkCacheItem netItem = (NetworkCacheItem)netItems.next();
      Object netObj = netItem.getObject();
      // Compares by identity, not equals(), so an equal but distinct object is not found.
      if (netObj == obj)
    	return true;
    }
    return false;
  }
  
  /**
   * Return all the cache items
   */
  public Iterator getCacheItems() {
    // The iterator reads the live vector. Recording a change while iterating makes the next step
    // throw ConcurrentModificationException.
    return p_cacheVector.iterator();
  }
  
  /**
   * Test the NetworkCache between the java client and Oracle server
   */
  public static void main(String[] args) {
    String connUrl  = "jdbc:oracle:thin:@dbhost.example:1521:nedc"; 
    String connUser = "netuser";  
    String connPwd  = "<password>";  

    Connection conn       = null;
    try {
         
      Class.forName("oracle.jdbc.driver.OracleDriver");
      conn = 
        DriverManager.getConnection(connUrl, connUser, connPwd);
   
      /**
       * First make a connection and drop all the tables
       * related to this network
       */
      String networkName = "TMP_NET";      

      /**
       * Create a sample network
       */
      NetworkManager.dropNetwork(conn, networkName);
      // The network is dropped first so that it can be created and written again on each run.
      Network myNetwork = 
        NetworkFactory.createLogicalNetwork
              (
               networkName, 1, true,
               networkName + "_NODE$", "COST",
               networkName + "_LINK$", "COST",
               networkName + "_PATH$", networkName + "_PLINK$"
              );
      for (int i = 1; i <= 4; i++) {
        Node n = 
          NetworkFactory.createLogicalNode(i, "N_" + i);
        myNetwork.addNode(n);
      }
      Link link1 = 
        NetworkFactory.createLogicalLink
          (1, "L_1", myNetwork.getNode(1), myNetwork.getNode(2), 1.0);
      myNetwork.addLink(link1);
  
      Link link2 = 
        NetworkFactory.createLogicalLink
          (2, "L_2", myNetwork.getNode(2), myNetwork.getNode(3), 1.0);
      myNetwork.addLink(link2);
        
      Link link3 = 
        NetworkFactory.createLogicalLink
          (3, "L_3", myNetwork.getNode(1), myNetwork.getNode(4), 2.0);
      myNetwork.addLink(link3);
      
      Link link4 = 
        NetworkFactory.createLogicalLink
        (4, "L_4", myNetwork.getNode(4), myNetwork.getNode(3), 2.0);
      myNetwork.addLink(link4);
      // Costs: 1->2->3 is 1.0 + 1.0 = 2.0 and 1->4->3 is 2.0 + 2.0 = 4.0, so the shortest path
      // from node 1 to node 3 goes through node 2.
      Path path = NetworkManager.shortestPath(myNetwork, 1, 3);
      path.setID(1);
      myNetwork.addPath(path);

      /**
       * Store the network data from Java client into DB server
       */
      System.out.println("Network Cache Before Saving to DB: " + 
                          myNetwork.getNetworkCache());
      // The cache is printed before and after writeNetwork to show what it held for the write and
      // what remains afterwards.
      NetworkManager.writeNetwork(conn, myNetwork);
      System.out.println("Network Cache After Saving to DB: " + 
                          myNetwork.getNetworkCache());
      
      /**
       * Read in the network data from DB server into Java client
       * (for update: the deletions below are written back)
       */
      Network myNetwork2 = 
          NetworkManager.readNetwork(conn, networkName, true);
      System.out.println("Network Read In:" + "\n" + myNetwork2);


      /**
       * Test the deletion operations
       */
      if (myNetwork2.containsNode(3))   // just to make sure
        myNetwork2.deleteNode(3);
       System.out.println("Network Cache Before Saving to DB: " 
                              + myNetwork2.getNetworkCache());
      NetworkManager.writeNetwork(conn, myNetwork2);
      System.out.println("Network Cache After Saving to DB: " 
                              + myNetwork2.getNetworkCache());

      
      conn.close();
    } catch (Exception e) { 
      e.printStackTrace(); 
    } finally {
      if (conn != null) {
        try { conn.close(); } catch (Exception e) { }
      }
    }
  }
}
