package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * Cloneable is declared, but clone builds a fresh network through the constructor and the add
 * methods rather than copying these fields.
 */
class NetworkImpl
  implements Network, Cloneable
{
  /**
   * Supplies name, type, directedness, spatial and hierarchy settings; most queries here delegate
   * to it, and clear sets it to null.
   */
  private NetworkMetadata     p_metadata;
  /**
   * Node and link maps are keyed first by hierarchy level (Integer) and then by element ID
   * (Integer), while the path map is keyed by path ID alone.
   */
  private HashMap             p_nodeMap, p_linkMap, p_pathMap;
  /**
   * Each map sends a string ID to the Integer ID of its element; they are filled only while
   * p_hasStringID is true.
   */
  private HashMap             p_nodeStringIDMap = new HashMap(),
                              p_linkStringIDMap = new HashMap(),
                              p_pathStringIDMap = new HashMap();
  /**
   * Largest absolute ID seen for each kind, so max + 1 is an ID no element has in either sign;
   * e.g. node IDs 3 and -7 give 7, and the next generated node gets 8.
   */
  private int                 p_maxNodeID = 0, p_maxLinkID = 0, p_maxPathID = 0;
  /**
   * Nodes and links created as temporary by addTemporaryNode or addNode(link, ratio, true),
   * dropped in bulk by deleteTemporaryElements.
   */
  private Set                 p_temporaryNodes = new HashSet(), p_temporaryLinks = new HashSet();
  /**
   * Receives every add, modify and delete of a non-temporary element; isModified reports whether
   * it holds anything.
   */
  private NetworkCache        p_cache = null;
  
  /**
   * Bounding box of all node points, kept only for spatial networks; getMBR returns null for
   * logical ones.
   */
  private MBR                 p_mbr = null; 
  /**
   * Single user object, written during serialization with the element maps, unlike the keyed
   * values in p_data.
   */
  private Object              p_userData=null;
  private boolean             p_isPersistent =false;  
  /**
   * Only set and reported here, through setPathSeqNoFlag and hasPathSeqNo.
   */
  private boolean             p_hasPathSeqNo = true;
  /**
   * Set by setPartitionFlag or setPartitionID; a partition never counts as simple and skips
   * findExternalNetworkInfo.
   */
  private boolean             p_isPartition= false;
  
  /**
   * Optional string ID generators per element kind; when one is null the element's getName value
   * is used instead.
   */
  private  NDMStringID        p_nodeStringID = null, p_linkStringID = null, p_pathStringID = null;
  /**
   * True once setStringIDIndex runs; getNode(String), getLink(String), getPath(String) and the
   * string-based deletes throw until then.
   */
  private boolean             p_hasStringID = false;
  
  /**
   * IDs of other networks that external nodes refer to, created on demand by addExternalNetworkID.
   */
  private Set                 p_externalNetworkIDs = null;
  
  // partition id 
  private int                 p_partitionID=-1;
  
  // read only, default
  private boolean             p_isReadOnly = false;
  
  // user cache
  private HashMap             p_tempNodeMap = new HashMap(), p_tempLinkMap = new HashMap(), p_tempPathMap = new HashMap();

  /**
   * When true, addPath and deletePath drop the path from p_tempPathMap, _getPath falls back to
   * that map, and clearTemporaryCache empties all three temporary maps.
   */
  private boolean             p_tempCachingEnabled = false;
  
  /**
   * Keyed user data, created on the first setUserData(key, value); writeObject does not write it.
   */
  private HashMap             p_data = null;

  /**
   * Index of node and link boxes in x and y; it stays null for non-spatial or complex networks,
   * and every add or delete checks for null before touching it.
   */
  private RTree               p_rtree = null;
  
  /**
   * Starts with empty node, link and path maps, so the network holds no elements until they are
   * added.
   */
  public NetworkImpl(NetworkMetadata metaData)
  {
    this(metaData, new HashMap(), new HashMap(), new HashMap());
    return;
  }

  /**
   * Paths start empty; the given node and link maps are used as for the four-map constructor.
   */
  public NetworkImpl(NetworkMetadata metaData, HashMap nodeMap,
                     HashMap linkMap)
  {
    this(metaData, nodeMap, linkMap, new HashMap());
    return;    
  }
  
  /**
   * Adopts the given maps by reference, then derives max IDs, back references, link end node
   * objects, the box and the index. Node map values must be NodeImpl and link map values LinkImpl,
   * or the casts below fail.
   */
  public NetworkImpl(NetworkMetadata metaData, HashMap nodeMap,
                     HashMap linkMap, HashMap pathMap)
  {
    int  nodeHierarchyLevelArray[], linkHierarcyLevelArray[];
    HashMap  map;
    
    this.p_metadata = metaData;
    this.p_nodeMap = nodeMap;
    this.p_linkMap = linkMap;
    this.p_pathMap = pathMap;
    
    // find higest node id
    if (p_nodeMap != null && p_nodeMap.size() > 0)
    {
      // Every level map is scanned; the absolute value makes negative IDs count, e.g. an ID of -12
      // raises the max to 12.
      nodeHierarchyLevelArray = getNodeHierarchyLevelArray();
      for (int i=0; i < nodeHierarchyLevelArray.length; i++)
      {
        Iterator nodeIterator = getNodeMap(nodeHierarchyLevelArray[i]).
                                values().iterator();
        while (nodeIterator.hasNext())
        {
          Node  node = (Node)nodeIterator.next();
          if (Math.abs(node.getID()) > p_maxNodeID)
            p_maxNodeID = Math.abs(node.getID());
          
          ((NodeImpl)node).setNetwork(this);
        }
      }
      
      // Built once here from all nodes; later adds extend it and deletes rebuild it when needed.
      computeMBR(null);
    }
  
    // add links and connect link with its from and to nodes
    if (p_linkMap != null  && p_linkMap.size() > 0)
    {
      Node  fromNode, toNode;     
      LinkImpl  link;

      linkHierarcyLevelArray = getLinkHierarchyLevelArray();
      
      for (int i=0; i < linkHierarcyLevelArray.length; i++)
      {
        map = getLinkMap(linkHierarcyLevelArray[i]);
        if (map == null)
          continue;
        
        Collection  coll = map.values();

        if (coll == null)
          continue;
        
        for (Iterator linkIter = coll.iterator(); linkIter.hasNext();)
        {
          link = (LinkImpl)linkIter.next();

          // Each link's end nodes are resolved from its stored IDs by searching every level; an ID
          // with no node gives a null end.
          fromNode = findNetworkNode(p_nodeMap, link.getStartNodeID());
          toNode   = findNetworkNode(p_nodeMap, link.getEndNodeID());
          link.setStartNode(fromNode);
          link.setEndNode(toNode);
          
          if (Math.abs(link.getID()) > p_maxLinkID)
            p_maxLinkID = Math.abs(link.getID());

          link.setNetwork(this);
        }     
      }
    }

    if (p_pathMap != null && p_pathMap.size() > 0)
    {
      // Paths are only scanned for their largest ID here; their links are not resolved.
      for (Iterator pathIterator = p_pathMap.values().iterator(); pathIterator.hasNext();)
      {
        Path  path = (Path)pathIterator.next();
  
        if (Math.abs(path.getID()) > p_maxPathID)
          p_maxPathID = Math.abs(path.getID());
      }
    }
    
    // Created once the maps are wired; elements that came in through the maps are never passed to
    // addNetworkElement.
    this.p_cache = new NetworkCache(this); 

    // The metadata is told which network it belongs to.
    if (metaData != null)
      ((NetworkMetadataImpl)this.p_metadata).setNetwork(this);
  
      // Builds the index only for spatial networks that are not complex; see constructRTreeIndex.
      constructRTreeIndex();
    
  }

  public NetworkMetadata getMetadata()
  {
    return p_metadata;
  }

  public String getName()
  {
    return p_metadata.getName();
  }
  
  public HashMap getNodeMap()
  {
    return p_nodeMap;
  }

  /**
   * Null for a level with no map; the map returned is the stored one, so changes to it show in the
   * network.
   */
  public HashMap getNodeMap(int hierarchyLevel)
  {
    if (p_nodeMap.get(new Integer(hierarchyLevel)) == null)
      return null;
    
    return  (HashMap)p_nodeMap.get(new Integer(hierarchyLevel));
  }
  
  public HashMap getLinkMap()
  {
    return p_linkMap;
  }
  
  /**
   * Same as getNodeMap(int) for links: null for an absent level, otherwise the stored map.
   */
  public HashMap getLinkMap(int hierarchyLevel)
  {
    if (p_linkMap.get(new Integer(hierarchyLevel)) == null)
      return null;
    
    return  (HashMap)p_linkMap.get(new Integer(hierarchyLevel));
  }


  
  public HashMap getPathMap()
  {
    return p_pathMap;
  }

  /**
   * Sums the size of each level map; an absent or empty node map gives 0.
   */
  public int getNoOfNodes()
  {
    int    hierarchyLevelArray[];
    int    noOfNodes = 0;
    HashMap map;
          
    if (p_nodeMap != null && p_nodeMap.size() > 0)
    {
      hierarchyLevelArray = getNodeHierarchyLevelArray();
      for (int i=0; i < hierarchyLevelArray.length; i++)
      {
        map = getNodeMap(hierarchyLevelArray[i]);
        if (map == null)
          continue;
     
        noOfNodes += map.size();          
      }
    }
    
    return noOfNodes;
  }

  /**
   * Looks for the ID in each level map and returns the first hit; levels are visited in HashMap
   * order, so an ID present on two levels may resolve to either.
   */
  private Node findNetworkNode(HashMap map, int nodeID)
  {
    if (map == null)
      return null;
    
    for (Iterator iter = map.values().iterator(); iter.hasNext();)
    {
      HashMap  hmp =  (HashMap)iter.next();
      
      if (hmp == null || !hmp.containsKey(new Integer(nodeID)))
        continue;
      else
        return (Node)hmp.get(new Integer(nodeID));
    }    
    
    return null;
  }
  
  /**
   * Counts nodes whose getState equals state; 0 when none match, because getNodeArray(state)
   * returns null then.
   */
  public int getNoOfNodes(boolean state)
  {
    Node  nodeArray[] = getNodeArray(state);
    
    if (nodeArray == null)
      return 0;
    else 
      return nodeArray.length;

  }

  /**
   * Size of one level map, 0 when the level is absent.
   */
  public int getNoOfNodes(int hierarchyLevel)
  {
    if (p_nodeMap == null  ||  p_nodeMap.get(new Integer(hierarchyLevel)) == null)
    {
      return 0;
    }
    else
    {
      return ((HashMap)p_nodeMap.get(new Integer(hierarchyLevel))).size();
    }
  }

  public int getNoOfLinks()
  {
    int hierarchyLevelArray[];
    int noOfLinks = 0;
    HashMap map;
          
    if (p_linkMap != null && p_linkMap.size() > 0)
    {
      hierarchyLevelArray = getLinkHierarchyLevelArray();
      for (int i=0; i < hierarchyLevelArray.length; i++)
      {
        map = getLinkMap(hierarchyLevelArray[i]);
        if (map == null)
          continue;
     
        noOfLinks += map.size();          
      }
    }
    
    return noOfLinks;
  }

  public int getNoOfLinks(boolean state)
  {
    Link  linkArray[] = getLinkArray(state);

    if (linkArray == null)
      return 0;
    else 
      return linkArray.length;

  }

  public int getNoOfLinks(int hierarchyLevel)
  {
    if (p_linkMap == null  ||  p_linkMap.get(new Integer(hierarchyLevel)) == null)
    {
      return 0;
    }
    else
    {
      return ((HashMap)p_linkMap.get(new Integer(hierarchyLevel))).size();
    }
  }

  /**
   * Counts every path, active or not.
   */
  public int getNoOfPaths()
  {
    if (p_pathMap == null)
      return 0;
    else
      return p_pathMap.size();
  }

  /**
   * Counts paths whose isActive equals the flag; 0 when none match, since getPathArray(boolean)
   * returns null then.
   */
  public int getNoOfPaths(boolean isActive)
  {
    Path  pathArray[] = getPathArray(isActive);
    
    if (pathArray == null)
      return 0;
    else 
      return pathArray.length;
    
  }

  public int getNoOfHierarchyLevels()
  {
    return  p_metadata.getNoOfHierarchyLevels();
  }

  public void setNoOfHierarchyLevels(int value)
  {    
     p_metadata.setNoOfHierarchyLevels(value);
  }

  public int getNoOfPartitions()
  {
    return  p_metadata.getNoOfPartitions();
  }

  public void setNoOfPartitions(int value)
  {    
     p_metadata.setNoOfPartitions(value);
  }

  /**
   * Null when there is no metadata.
   */
  public String getType()
  {
    if (p_metadata == null)
      return null;
    else
      return  p_metadata.getType();
  }

  /**
   * Links are followed in either direction and inactive nodes are left out, as in
   * Dfs.findComponents. An empty network counts as connected.
   */
  public boolean isConnected()
  {
    return Dfs.findComponents(this) <= 1;
  }


  /**
   * Metadata first, then nodes and links level by level, then paths only when there are some; each
   * element's own toString is appended.
   */
  public String toString()
  {
    int    hierarchyLevelArray[];
    StringBuffer outputString = new StringBuffer();
    Collection   coll;
    HashMap      map;
    
    outputString.append("Network Metadata:\n\n" + p_metadata);
    if (p_nodeMap != null)
    {
      outputString.append("\nNetwork Node Table: \n");
      
      hierarchyLevelArray = getNodeHierarchyLevelArray();      
      for (int i=0; i < hierarchyLevelArray.length; i++)
      {
        coll = getNodeMap(hierarchyLevelArray[i]).values();
        for (Iterator iter = coll.iterator(); iter.hasNext();)
          outputString.append(iter.next());
      }
    }
    if (p_linkMap != null)
    {
      outputString.append("\nNetwork Link Table: \n");

      hierarchyLevelArray = getLinkHierarchyLevelArray();      
      for (int i=0; i < hierarchyLevelArray.length; i++)
      {
        map = getLinkMap(hierarchyLevelArray[i]);
        if (map == null)
          continue;
  
        coll = map.values();
        for (Iterator iter = coll.iterator(); iter.hasNext();)
          outputString.append(iter.next());
      }
    }
    
    if (p_pathMap != null  &&  p_pathMap.size() > 0)
    {
      outputString.append("\nNetwork Path Table: \n");
      coll = p_pathMap.values();
    
      for (Iterator iter = coll.iterator(); iter.hasNext();)
        outputString.append(iter.next());
    }
    
    return (outputString.toString());
  }
  
  /**
   * Throws instead of returning null; containsNode(int) is the test that does not throw.
   */
  public Node getNode(int nodeID) throws  NetworkDataException
  {
    Node  node;

    node = _getNode(nodeID);
    
    if ( node == null)
      throw new NetworkDataException("Node:" + nodeID + " not found!");
    
    return node;
  }

  /**
   * The string is turned into an integer ID through p_nodeStringIDMap and then looked up as
   * getNode(int) would.
   */
  public Node getNode(String stringID)  throws  NetworkDataException
  {
    Node  node;
    
    if (!p_hasStringID)
      throw new NetworkDataException("Use network.setStringIDIndex first!");

    node = _getNode(stringID);
    
    if ( node == null)
      throw new NetworkDataException("Node:" + stringID + " not found!");
    
    return node;
  }

  public Link getLink(int linkID)  throws   NetworkDataException
  { 
    Link link;

    link = _getLink(linkID);
    
    if ( link == null)
      throw new NetworkDataException("Link:" + linkID + " not found!");

    return link;
  }
  
  public Link getLink(String stringID)  throws  NetworkDataException
  {
    Link  link;
    
    if (!p_hasStringID)
      throw new NetworkDataException("Use network.setStringIDIndex first!");

    link = _getLink(stringID);
    
    if ( link == null)
      throw new NetworkDataException("Link:" + stringID + " not found!");
    
    return link;
  }

  /**
   * Examines only the links that getNextLinks of the from node reports; both IDs must exist, or
   * getNode throws first.
   */
  public Link getLink(int fromNodeID, int toNodeID)
    throws  NetworkDataException
  {
    Node  fromNode, toNode;
    Link  linkArray[];

    if (p_linkMap == null)
      throw new NetworkDataException("Link[startNodeID:" + fromNodeID +
                   ", endNodeID: " + toNodeID + "] not found!");

    fromNode = getNode(fromNodeID);
    toNode   = getNode(toNodeID);
    linkArray = ((NodeImpl)fromNode).getNextLinks();
    
    if (linkArray != null)
      for (int i=0; i < linkArray.length; i++)
      {
        // A one-way link matches when it ends at toNode; a two-way link matches with its ends in
        // either order, e.g. a two-way link stored from 5 to 2 answers getLink(2, 5).
        if (linkArray[i].isUnidirected())
        {
          if (linkArray[i].getEndNode() == toNode)
            return linkArray[i];
        }
        else if ((linkArray[i].getEndNode() == toNode && linkArray[i].getStartNode() == fromNode) ||
                 (linkArray[i].getEndNode() == fromNode && linkArray[i].getStartNode() == toNode))
          return linkArray[i];
      }

    throw new NetworkDataException("Link[startNodeID:" + fromNodeID +
                   ", endNodeID: " + toNodeID + "] not found!");
  }

  public Path getPath(int pathID)  throws  NetworkDataException
  { 
    Path  path;
    
    path = _getPath(pathID);
    
    if ( path == null)
      throw new NetworkDataException("Path:" + pathID + " not found!");
    
    return path;
  }
  
  public Path getPath(String stringID)  throws  NetworkDataException
  { 
    Path  path;
    
    if (!p_hasStringID)
      throw new NetworkDataException("Use network.setStringIDIndex first!");

    path = _getPath(stringID);
    
    if ( path == null)
      throw new NetworkDataException("Path:" + stringID + " not found!");
    
    return path;
  }

  /**
   * Replaces the metadata object and records the change in the cache before any box or index work.
   */
  private void modifyMetadata(NetworkMetadata metaData) throws NetworkDataException
  {
    p_metadata = metaData;
    p_cache.modifyNetworkElement(metaData);

    // A network made spatial after it was built gets its box rebuilt, and the index the
    // constructor skipped.
    if (isSpatial())
    {
      computeMBR(null);
      if (p_rtree == null)
        constructRTreeIndex();
    }
  }

  /**
   * Puts the node in its level's map, creating that map on first use, then registers its string
   * ID, network back reference, max ID, external network ID, cache entry, box and index entry. A
   * null node or a null node map does nothing.
   */
  public void addNode(Node node) throws NetworkDataException
  {
    if (p_nodeMap == null || node == null)
      return;
    
    int hierarchyLevel = node.getHierarchyLevel();
    HashMap nodeMap = getNodeMap(hierarchyLevel);
    
    if (nodeMap == null)
    {
      nodeMap = new HashMap();
      p_nodeMap.put(new Integer(hierarchyLevel), nodeMap);
    }
    
    // The duplicate test covers every level, so one ID cannot sit on two levels; when it throws,
    // the level map created above may remain, empty.
    if (containsNode(node))
      throw new NetworkDataException("Node: " + node.getID() + " exists!");  
 
    // also add name to name map
    if (p_hasStringID)
    {
      // The generator, when set, overrides getName; a null or repeated ID throws before the node
      // is stored in any map.
      String  stringID = node.getName();
      
      if (p_nodeStringID != null)
        stringID = p_nodeStringID.getStringID(node);
      
      if (p_nodeStringIDMap == null)
        p_nodeStringIDMap = new HashMap();
      
      if (stringID == null)
        throw new NetworkDataException("Node:[" + node.getID() + "] has null String ID!");
      
      if (p_nodeStringIDMap.containsKey(stringID))
        throw new NetworkDataException("Node:[" + node.getID() + ":" + stringID + "] already exists!");

      p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
    }
    
    // put node object
    nodeMap.put(new Integer(node.getID()), node);

    ((NodeImpl)node).setNetwork(this);

    // Kept as an absolute maximum so the split methods can take max + 1 as a fresh ID.
    if (Math.abs(node.getID()) > p_maxNodeID)
      p_maxNodeID = Math.abs(node.getID());

    // Records the network this external node refers to, so getExternalNetworkIDs can list it.
    if (node.isExternalNode())
      addExternalNetworkID(node);

    // Temporary nodes never reach the change cache.
    if (!node.isTemporary())
      p_cache.addNetworkElement(node); 
    
    // The box grows to take in the node's point, which is passed to MBRImpl without a null check.
    if (isSpatial())
    {
      MDPoint  point = node.getMDPoint();
      
       if (p_mbr == null)
         p_mbr = new MBRImpl(point);
       else 
         p_mbr = ((MBRImpl)p_mbr).extend(point);
    }

    // Nodes without a point get no index entry, since computeRTreeMBR returns null for them.
    if (p_rtree != null)
      addRTreeMBR(node);

    return;
  }

  /**
   * Adds in array order; an exception stops the loop and leaves the earlier nodes in place.
   */
  public void addNodes(Node[] nodeArray) throws NetworkDataException
  {
    if (nodeArray == null)
      return;
    
    for (int i=0; i < nodeArray.length; i++)
      addNode(nodeArray[i]);

    return;
  }

  /**
   * Ignores nodes whose ID is not in this network; the object passed in, not the one stored under
   * that ID, goes to the cache.
   */
  private void modifyNode(Node node) throws NetworkDataException
  {
    if (node == null || this._getNode(node.getID()) == null)
      return;

    if (!node.isTemporary())
      p_cache.modifyNetworkElement(node);
  }
  
  /**
   * Same steps as addNode, plus registration with the link's end nodes: the start node gets it as
   * an out link and the end node as an in link. Both end nodes must be set NodeImpl objects, as
   * the calls on them have no null check.
   */
  public void addLink(Link link) throws NetworkDataException
  {
    if (p_linkMap == null || link == null)
      return;
    
    // The level comes from LinkImpl, so every link added must be a LinkImpl.
    int hierarchyLevel = ((LinkImpl)link).getHierarchyLevel();
    HashMap linkMap = getLinkMap(hierarchyLevel);
    
    if (linkMap == null)
    {
      linkMap = new HashMap();
      p_linkMap.put(new Integer(hierarchyLevel), linkMap);
    }
    
    // The ID is checked on all levels, as for nodes.
    if (containsLink(link))
      throw new NetworkDataException("Link: " + link.getID() + " exists!");  

    // also add name to name map
    if (p_hasStringID)
    {
      String  stringID = link.getName();
      
      if (p_linkStringID != null)
        stringID = p_linkStringID.getStringID(link);
      
      if (p_linkStringIDMap == null)
        p_linkStringIDMap = new HashMap();
      
      if (stringID == null)
        throw new NetworkDataException("Link:[" + link.getID() + "] has null String ID!");
      
      if (p_linkStringIDMap.containsKey(stringID))
        throw new NetworkDataException("Link:[" + link.getID() + ":" + stringID + "] already exists!");

      p_linkStringIDMap.put(stringID, new Integer(link.getID()));
    }
    
    // put link object
    linkMap.put(new Integer(link.getID()), link);

    ((LinkImpl)link).setNetwork(this);

    ((NodeImpl)link.getStartNode()).addOutLink(link);
    ((NodeImpl)link.getEndNode()).addInLink(link);

    if (Math.abs(link.getID()) > p_maxLinkID)
      p_maxLinkID = Math.abs(link.getID());

    if (!link.isTemporary())
      p_cache.addNetworkElement(link); 

    // A link without geometry is indexed by the box of its two end points.
    if (p_rtree != null)
      addRTreeMBR(link);

    return;
  }

  /**
   * Adds in array order; an exception stops the loop and leaves the earlier links in place.
   */
  public void addLinks(Link[] linkArray) throws NetworkDataException
  {
    if (linkArray == null)
      return;
    
    for (int i=0; i < linkArray.length; i++)
      addLink(linkArray[i]);

    return;
  }

  /**
   * Sends a changed non-temporary link to the cache, then calls PathImpl.update on every path that
   * contains it and records each non-temporary updated path as modified too.
   */
  private void modifyLink(Link link) throws NetworkDataException
  {

    if (link == null || this._getLink(link.getID()) == null)
      return;

    if (link.isTemporary())
      return;
    
    p_cache.modifyNetworkElement(link);

    // modify any affected path
    if (p_pathMap!=null && p_pathMap.size() > 0)
    {
      Path  path;
      Collection   coll = p_pathMap.values();
      
      if (coll == null)
       return;
      
      for (Iterator iter = coll.iterator(); iter.hasNext();)
      {
        path = (Path)iter.next();
        
        if (path == null)
          continue;
        
        if (path.contains(link))
        {
          ((PathImpl)path).update();
          if (!path.isTemporary())
            p_cache.modifyNetworkElement(path);
        }
      }
    }
  }
  
  /**
   * Paths have no levels; the map is created on the first add when it is null, and adding an
   * existing ID throws.
   */
  public void addPath(Path path) throws NetworkDataException
  {
    if (path == null)    
      return;

    if (p_pathMap == null)
      p_pathMap = new HashMap();
    
    if (p_pathMap.get(new Integer(path.getID())) != null)
      throw new NetworkDataException("Path: " + path.getID() + " exists!");  
    
    // also add name to name map
    if (p_hasStringID)
    {
      // The string ID is taken as for nodes, from the generator first and else from getName; null
      // or repeated IDs throw before the path is stored.
      String  stringID = path.getName();
      
      if (p_pathStringID != null)
        stringID = p_pathStringID.getStringID(path);
      
      if (p_pathStringIDMap == null)
        p_pathStringIDMap = new HashMap();
      
      if (stringID == null)
        throw new NetworkDataException("Path:[" + path.getID() + "] has null String ID!");
      
      if (p_pathStringIDMap.containsKey(stringID))
        throw new NetworkDataException("Path:[" + path.getID() + ":" + stringID + "] already exists!");

      p_pathStringIDMap.put(stringID, new Integer(path.getID()));
    }

    p_pathMap.put(new Integer(path.getID()), path);

    if (Math.abs(path.getID()) > p_maxPathID)
      p_maxPathID = Math.abs(path.getID());

    ((PathImpl)path).setNetwork(this);

    // Temporary paths stay out of the change cache.
    if (!path.isTemporary())
      p_cache.addNetworkElement(path);
    
    // remove from temporary path cache 
    if (p_tempCachingEnabled && p_tempPathMap != null)
      p_tempPathMap.remove(new Integer(path.getID()));
  }

  /**
   * Adds in array order; an exception stops the loop and leaves the earlier paths in place.
   */
  public void addPaths(Path[] pathArray) throws NetworkDataException
  {
    if (pathArray == null)
      return;
    
    for (int i=0; i < pathArray.length; i++)
      addPath(pathArray[i]);

    return;
  }

  /**
   * Records a change to a stored non-temporary path; unknown IDs are ignored.
   */
  private void modifyPath(Path path) throws NetworkDataException
  {
    if (path == null || _getPath(path.getID()) == null)
      return;

    if (path.isTemporary())
      return;
 
    p_cache.modifyNetworkElement(path);
  }
  
  /**
   * Records a change to an existing element in the cache, inactive ones included. Temporary
   * elements are ignored, as are IDs not in this network. Any exception is swallowed, so the
   * caller gets no signal of failure.
   */
  public void modifyElement(Object object)
  {
    // Created here when setNetworkCache left it null, so the modify calls below have a cache to
    // write to.
    if (p_cache == null)
      p_cache = new NetworkCache(this);
    
    try
    {
    if (object instanceof NetworkMetadata)
    {
      modifyMetadata((NetworkMetadata)object);
    }
    else if (object instanceof Node)
    {
      if (!((Node)object).isTemporary())
        modifyNode((Node)object);
    }
    else if (object instanceof Link)
    {
      if (!((Link)object).isTemporary())
        modifyLink((Link)object);
    }
    else if (object instanceof Path)
    {
      if (!((Path)object).isTemporary())
        modifyPath((Path)object);
    }
    }
    catch (Exception e)
    {
      // do nothing
    }
  }

  /**
   * Throws NetworkDataException through getNode when the ID is absent.
   */
  public void deleteNode(int nodeID)  throws  NetworkDataException
  {
    deleteNode(getNode(nodeID));

    return;
  }

  /**
   * Needs the string index; an unknown string ID makes getNode throw.
   */
  public void deleteNode(String nodeSID)
    throws  NetworkDataException
  {
    Node  node = null;
    
    if (!p_hasStringID)
      throw new NetworkDataException("Use network.setStringIDIndex first!");
    else
    {
      node = getNode(nodeSID);
      
      if (node != null)
        deleteNode(node);
    }

    return;
  }

  
  /**
   * Removes the node from its level map and string map, detaches it from its parent and children,
   * and drops its external network ID. It then deletes each incident link still present, which
   * also deletes the paths using those links, and finally updates the cache, index, box and
   * temporary set. A node whose level has no map is left untouched.
   */
  public void deleteNode(Node node)
  {
    int nodeID;
    Link  inLinkArray[], outLinkArray[];
    
    if (node == null)
      return;

    if (p_nodeMap == null)
      return;
    
    nodeID = node.getID();
    
    HashMap nodeMap = getNodeMap(node.getHierarchyLevel());
    
    if (nodeMap == null)
      return;
    
    nodeMap.remove(new Integer(nodeID));

    if (p_hasStringID && p_nodeStringIDMap != null)
    {
      String   stringID = node.getName(); 
      
      if (p_nodeStringID != null)
        stringID = p_nodeStringID.getStringID(node);
      
      if (stringID != null)
        p_nodeStringIDMap.remove(stringID);
    }

    // The hierarchy test is asked of the node's own network rather than of this one.
    if (node.getNetwork().isHierarchical())
    {
      Node parentNode = node.getParentNode();
      
      if (parentNode != null)
        ((NodeImpl)parentNode).deleteChildNode(node);

      // Children lose their parent reference but stay in the network.
      Node childNodes[] = node.getChildNodeArray();
      
      if (childNodes != null)
      {
        for (int i=0; i < childNodes.length; i++)
        {
          Node childNode = childNodes[i];
          
          if (childNode != null)
            childNode.setParentNode(null);
        }
      }
    }
        
    removeExternalNetworkID(node);
    
    // containsLink guards each deletion because a link can appear in both lists, as a loop from
    // the node to itself does, or be gone already.
    inLinkArray = node.getInLinks();     
    
    if (inLinkArray != null)
    {
      for (int i=0; i < inLinkArray.length; i++)
      {
        if (containsLink(inLinkArray[i].getID()))
          deleteLink(inLinkArray[i]);
      }
    }

    outLinkArray = node.getOutLinks();     
    
    if (outLinkArray != null)
    {
      for (int i=0; i < outLinkArray.length; i++)
      {
        if (containsLink(outLinkArray[i].getID()))
        deleteLink(outLinkArray[i]);
      }
    }
    
    if (!node.isTemporary())
      p_cache.deleteNetworkElement(node);

    // The index entry is removed while the node still has its point, because the box to remove is
    // recomputed from it.
    if (p_rtree != null)
      deleteRTreeMBR(node);

    // Passing the removed point lets computeMBR keep the box when that point passes its contains
    // test.
    if (isSpatial() && node.getMDPoint() != null)
      computeMBR(node.getMDPoint());
    
    if (node.isTemporary() && p_temporaryNodes != null)
      p_temporaryNodes.remove(node);
    
    return;
  }

  /**
   * Throws NetworkDataException through getLink when the ID is absent.
   */
  public void deleteLink(int linkID)
    throws NetworkDataException
  {
    deleteLink(getLink(linkID));

    return;
  }

  public void deleteLink(String linkSID)
    throws NetworkDataException
  {
    Link  link = null;
    
    if (!p_hasStringID)
      throw new NetworkDataException("Use network.setStringIDIndex first !");
    else
    {
      link = getLink(linkSID);
      
      if (link != null)
        deleteLink(link);
    }

    return;
  }

  /**
   * Detaches the link from both end nodes and from its level map, drops its string ID and
   * hierarchy ties, deletes every path that contains it, then updates the cache, index and
   * temporary set. A null link, a null link map or an absent level map does nothing.
   */
  public void deleteLink(Link link)
  {
    int  linkID;
    
    if (link == null)
      return;

    if (p_linkMap == null)
      return;

    linkID = link.getID();
        
    HashMap linkMap = getLinkMap(((LinkImpl)link).getHierarchyLevel());

    if (linkMap == null)
      return;
    
    ((NodeImpl)link.getStartNode()).deleteOutLink(link);
    ((NodeImpl)link.getEndNode()).deleteInLink(link);

    linkMap.remove(new Integer(linkID));
    
    if (p_hasStringID && p_linkStringIDMap != null)
    {
      String   stringID = link.getName(); 
      
      if (p_linkStringID != null)
        stringID = p_linkStringID.getStringID(link);
      
      if (stringID != null)
        p_linkStringIDMap.remove(stringID);
    }

    // As for nodes, the hierarchy test goes through the link's own network, and children keep
    // existing but lose their parent.
    if (link.getNetwork().isHierarchical())
    {
      Link  parentLink = link.getParentLink();
      
      if (parentLink != null)
        ((LinkImpl)parentLink).deleteChildLink(link);

      Link childLinks[] = link.getChildLinkArray();
      
      if (childLinks != null)
      {
        for (int i=0; i < childLinks.length; i++)
        {
          Link childLink = childLinks[i];
          
          if (childLink != null)
            childLink.setParentLink(null);
        }
      }
    }
    
    // Every path that contains the link is deleted with it; containsPath skips paths already
    // removed.
    Path[] pathArray = getPathArray();
    
    if (pathArray != null)
      for (int i=0; i < pathArray.length; i++)
      {
        Path path = pathArray[i];

        if (!path.contains(link))
          continue;

        if (containsPath(path.getID()))
          deletePath(path);
      }

    if (!link.isTemporary())
      p_cache.deleteNetworkElement(link);

    // Removed while the end nodes still hold their points, which a link without geometry needs to
    // recompute its box.
    if (p_rtree != null)
      deleteRTreeMBR(link);
    
    if (link.isTemporary() && p_temporaryLinks != null)
      p_temporaryLinks.remove(link);
    
    return;
  }

  public void deletePath(int pathID)
    throws NetworkDataException
  {
    deletePath(getPath(pathID));

    return;
  }

  public void deletePath(String pathSID)
    throws NetworkDataException
  {
    Path  path = null;
    
    if (!p_hasStringID)
      throw new NetworkDataException("Use network.setStringIDIndex first!");
    else
    {
      path = getPath(pathSID);
       
      if (path != null)
        deletePath(path);
    }

    return;
  }
  
  /**
   * Removes the path from the map, from the string map, from the change cache when not temporary
   * and from the temporary path cache when that is on. The path's links and nodes stay.
   */
  public void deletePath(Path path)
  {
    int  pathID;

    if (p_pathMap == null)
      return;

    if (path == null)
      return;
    
    pathID = path.getID();

    p_pathMap.remove(new Integer(pathID));

    if (p_hasStringID && p_nodeStringIDMap != null)
    {
      String   stringID = path.getName(); 
      
      if (p_pathStringID != null)
        stringID = p_pathStringID.getStringID(path);
      
      if (stringID != null)
        p_pathStringIDMap.remove(stringID);
    }

    if (!path.isTemporary())
      p_cache.deleteNetworkElement(path);
    
    // remove from temporary path cache 
    if (p_tempCachingEnabled && p_tempPathMap != null)
      p_tempPathMap.remove(new Integer(path.getID()));
    
    return;
  }

  public boolean isDirected()
  {
    return getMetadata().isDirected();
  }

  public boolean isBidirected()
  {
    return getMetadata().isUndirected();
  }

  public boolean isUndirected()
  {
    return getMetadata().isUndirected();
  }

  public boolean isLogical()
  {
    return getMetadata().isLogical();
  }

  /**
   * The box in addNode, computeMBR, the index and the nearest searches all depend on this metadata
   * flag.
   */
  public boolean isSpatial()
  {
    return getMetadata().isSpatial();
  }

  public boolean isLRSGeometry()
  {
    return p_metadata.isLRSGeometry();
  }
  
  public boolean isSDOGeometry()
  {
    return p_metadata.isSDOGeometry();
  }
  
  public boolean isTopoGeometry()
  {
    return p_metadata.isTopoGeometry();    
  }
  
  public boolean isHierarchical()
  {
    return getMetadata().isHierarchical();
  }

  /**
   * Flattens every level into one array; null, not an empty array, when there are no nodes.
   * p_nodeMap must be non-null here.
   */
  public Node[] getNodeArray()
  {
    Collection coll = p_nodeMap.values();
    Vector     vector = new Vector();
    HashMap    hmap;
    
    for (Iterator iter = coll.iterator(); iter.hasNext(); )
    {
      hmap = (HashMap)iter.next();
      
      vector.addAll((hmap.values()));
    }
    
    if (vector == null || vector.size() == 0)
      return null;
    else 
      return (Node[])vector.toArray(new Node[0]);
  }

  /**
   * Iterates a new Vector filled from every level, so adding or deleting nodes while iterating
   * does not disturb it; a null node map gives an empty iterator.
   */
  public Iterator getNodes()
  {
    Vector vector;
    
    if (p_nodeMap == null)
      return (new HashMap()).values().iterator();

    Collection coll = p_nodeMap.values();
    Collection hashNodeCollection;
    
    vector = new Vector();
    
    for (Iterator iter1 = coll.iterator(); iter1.hasNext();)
    {
      hashNodeCollection = ((HashMap)iter1.next()).values();
      vector.addAll((hashNodeCollection));
    }
    
    return vector.iterator();
  }

  /**
   * Filters getNodeArray by getState; null when nothing matches.
   */
  public Node[] getNodeArray(boolean state)
  {
    Vector vector = new Vector();
    
    Node nodeArray[] = getNodeArray();
    
    if (nodeArray == null)
      return null;
          
   for (int i=0; i < nodeArray.length; i++)
     if (nodeArray[i].getState()==state)
      vector.add(nodeArray[i]);
     
   if (vector.size() == 0)
     return null;
   
   return (Node[])vector.toArray(new Node[0]);
  }

  /**
   * Unlike getNodes(), returns null rather than an empty iterator when the network has no nodes.
   */
  public Iterator getNodes(boolean state)
  {
    Vector vector = new Vector();
    
    Node nodeArray[] = getNodeArray();
    
    if (nodeArray == null)
      return null;
          
   for (int i=0; i < nodeArray.length; i++)
     if (nodeArray[i].getState()==state)
      vector.add(nodeArray[i]);
     
   return vector.iterator();
  }

  /**
   * The level's nodes copied into an array; null for an absent or empty level.
   */
  public Node[] getNodeArray(int hierarchyLevel)
  {
    HashMap nodeHashMap = getNodeMap(hierarchyLevel);
    
    if (nodeHashMap == null || nodeHashMap.size() == 0)
      return  null;

    return (Node[])nodeHashMap.values().toArray(new Node[0]);
  }

  /**
   * Iterates the stored level map rather than a copy, so that map must not change during
   * iteration.
   */
  public Iterator getNodes(int hierarchyLevel)
  {
    HashMap map = getNodeMap(hierarchyLevel);
    
    if (map == null || map.size() == 0)
      return new Vector(1).iterator();
    
    return map.values().iterator();
  }

  /**
   * A null nodeType selects nodes whose type is null; otherwise types match ignoring case, e.g.
   * "road" selects a node of type "ROAD". Null when nothing matches.
   */
  public Node[] getNodeArray(String nodeType)
  {
    Vector  vector = new Vector();
    Collection   coll = p_nodeMap.values();
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      Collection nodeColl = ((HashMap)iter.next()).values();
      
      for (Iterator nodeIter = nodeColl.iterator(); nodeIter.hasNext();)
      {
        Node node = (Node)nodeIter.next();
        
        if (node == null)
          continue;
        
        String  localNodeType = node.getType();
                
        if (nodeType == null)
        {
          if (localNodeType == null)
            vector.addElement(node);    
        }
        else
        {
          if (nodeType.equalsIgnoreCase(localNodeType))
            vector.addElement(node);    
        }
      }
    }
    
    if (vector == null || vector.size() == 0)
      return null;
    else 
      return (Node[])vector.toArray(new Node[0]);
  }

  /**
   * Same matching as getNodeArray(String), but gives an empty iterator when nothing matches.
   */
  public Iterator getNodes(String nodeType)
  {
    Vector  vector = new Vector();
    Collection   coll = p_nodeMap.values();
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      Collection nodeColl = ((HashMap)iter.next()).values();
      
      for (Iterator nodeIter = nodeColl.iterator(); nodeIter.hasNext();)
      {
        Node node = (Node)nodeIter.next();
        
        if (node == null)
          continue;
        
        String  localNodeType = node.getType();
                
        if (nodeType == null)
        {
          if (localNodeType == null)
            vector.addElement(node);    
        }
        else
        {
          if (nodeType.equalsIgnoreCase(localNodeType))
            vector.addElement(node);    
        }
      }
    }
    
    return vector.iterator();
  }

  /**
   * Compares only nodes on the origin's level, using Node.distance with radius inclusive.
   */
  public  Node[] getNodeArray(Node originNode, double radius)
  {
    HashMap nodeMap;
    Node[]  nodeArray;
    Vector    vector;
    
    if (p_nodeMap == null  ||  originNode == null)
      return null;

    vector = new Vector();
    
    nodeMap  = getNodeMap(originNode.getHierarchyLevel());
    
    Collection coll = nodeMap.values();
    Node aNode;
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      aNode = (Node)iter.next();
      if (originNode.distance(aNode) <= radius)
        vector.add(aNode);
    }
      
    nodeArray = null;

    if (vector.size() > 0)
      nodeArray = (Node[])vector.toArray(new Node[0]);

    return nodeArray;
  }

  /**
   * External nodes on every level, read from the getNodes snapshot.
   */
  public Iterator getExternalNodes()
  {
    Vector  vector;
    
    if (p_nodeMap == null)
      return (new HashMap()).values().iterator();
    
    vector = new Vector();
    
    Iterator iter = getNodes();
    Node     node;
    
    while (iter.hasNext())
    {
      node = (Node)iter.next();
      
      if (node.isExternalNode())
        vector.add(node);
    }
    
    return vector.iterator();
  }
  
  /**
   * External nodes whose getState equals state.
   */
  public Iterator getExternalNodes(boolean state)
  {
      Vector  vector;
      
      if (p_nodeMap == null)
        return (new HashMap()).values().iterator();
      
      vector = new Vector();
      
      Iterator iter = getNodes();
      Node     node;
      
      while (iter.hasNext())
      {
        node = (Node)iter.next();
        
        if (node.isExternalNode() && node.getState() == state)
          vector.add(node);
      }
      
      return vector.iterator();
  }
    
  /**
   * External nodes on the given level only.
   */
  public Iterator getExternalNodes(int hierarchyLevel)
  {
      Vector  vector;
      
      if (p_nodeMap == null)
        return (new HashMap()).values().iterator();
      
      vector = new Vector();
      
      Iterator iter = getNodes();
      Node     node;
      
      while (iter.hasNext())
      {
        node = (Node)iter.next();
        
        if (node.isExternalNode() && node.getHierarchyLevel() == hierarchyLevel)
          vector.add(node);
      }
      
      return vector.iterator();
  }

  
  /**
   * Type matching as in getNodeArray(String), applied to external nodes only.
   */
  public Iterator getExternalNodes(String nodeType)
  {
    Vector  vector;
    
    if (p_nodeMap == null)
      return (new HashMap()).values().iterator();
    
    vector = new Vector();
    
    Iterator iter = getNodes();
    Node     node;
    
    while (iter.hasNext())
    {
      node = (Node)iter.next();
      
      if (node.isExternalNode())
        if (nodeType != null)
        {
          if (nodeType.equalsIgnoreCase(node.getType()))
            vector.add(node);
        }
        else if ( node.getType() == null)
          vector.add(node);
    }
    
    return vector.iterator();
  }

  /**
   * Same as getNodeArray for links: null with no links, and p_linkMap must be non-null.
   */
  public Link[] getLinkArray()
  {
    Vector coll_vector = new Vector();
    HashMap    hmap;

    Collection coll = p_linkMap.values();
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      hmap = (HashMap)iter.next();
      coll_vector.addAll(hmap.values());
    }
    
    if (coll_vector == null || coll_vector.size() == 0)
      return null;
    else 
      return (Link[])coll_vector.toArray(new Link[0]);
  }

  /**
   * Snapshot iterator over links on every level; a null link map gives an empty iterator.
   */
  public Iterator getLinks()
  {
    if (p_linkMap == null)
      return (new HashMap()).values().iterator();
    
    Collection coll = p_linkMap.values();
    Vector     vector = new Vector();
    Collection linkColl;
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      linkColl = ((HashMap)iter.next()).values();
      vector.addAll(linkColl);
    }

    return vector.iterator();
  }

  public Link[] getLinkArray(boolean state)
  {
    Vector coll_vector = new Vector();

    Link linkArray[] = getLinkArray();
    
    if (linkArray == null)
      return null;
          
   for (int i=0; i < linkArray.length; i++)
     if (linkArray[i].getState()==state)
       coll_vector.add(linkArray[i]);
     
   if (coll_vector.size() == 0)
     return null;
   
   return (Link[])coll_vector.toArray(new Link[0]);
  }

  /**
   * Returns null when there are no links, as getNodes(boolean) does for nodes.
   */
  public Iterator getLinks(boolean state)
  {
    Vector coll_vector = new Vector();

    Link linkArray[] = getLinkArray();
    
    if (linkArray == null)
      return null;
          
   for (int i=0; i < linkArray.length; i++)
     if (linkArray[i].getState()==state)
       coll_vector.add(linkArray[i]);

   return coll_vector.iterator();
  }

  public Link[] getLinkArray(int hierarchyLevel)
  {
    HashMap linkHashMap = getLinkMap(hierarchyLevel);
    
    if (linkHashMap == null || linkHashMap.size() == 0)
      return  null;

    return (Link[])linkHashMap.values().toArray(new Link[0]);
  }

  public Iterator getLinks(int hierarchyLevel)
  {
    HashMap map = getLinkMap(hierarchyLevel);
    
    if (map == null || map.size() == 0)
      return new Vector(1).iterator();
    
    return map.values().iterator();
  }

  /**
   * Type matching as in getNodeArray(String); null when nothing matches.
   */
  public Link[] getLinkArray(String linkType)
  {
    Vector   vector = new Vector();

    Collection   coll = p_linkMap.values();
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      Collection linkColl = ((HashMap)iter.next()).values();
      
      for (Iterator linkIter = linkColl.iterator(); linkIter.hasNext();)
      {
        Link link= (Link)linkIter.next();
        
        if (link == null)
          continue;
        
        String  localLinkType = link.getType();
        
        if (linkType == null)
        {
          if (localLinkType == null)
            vector.addElement(link);    
        }
        else 
        {
          if (linkType.equalsIgnoreCase(localLinkType))
            vector.addElement(link);    
        }
      }      
    }
    
    if (vector == null || vector.size() == 0)
      return null;
    else 
      return (Link[])vector.toArray(new Link[0]);
  }

  public Iterator getLinks(String linkType)
  {
    Vector   vector = new Vector();

    Collection   coll = p_linkMap.values();
    
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      Collection linkColl = ((HashMap)iter.next()).values();
      
      for (Iterator linkIter = linkColl.iterator(); linkIter.hasNext();)
      {
        Link link= (Link)linkIter.next();
        
        if (link == null)
          continue;
        
        String  localLinkType = link.getType();
        
        if (linkType == null)
        {
          if (localLinkType == null)
            vector.addElement(link);    
        }
        else 
        {
          if (linkType.equalsIgnoreCase(localLinkType))
            vector.addElement(link);    
        }
      }      
    }
    
    return vector.iterator();
  }

  /**
   * A link qualifies only when both end nodes lie within radius of the origin by Node.distance;
   * only links on the origin's level are checked.
   */
  public  Link[] getLinkArray(Node originNode, double radius)
  {
    HashMap linkMap;
    Link[]  linkArray;
    Vector    vector;
    Collection coll;
    
    if (p_linkMap == null  ||  originNode == null)
      return null;

    vector = new Vector();
    
    linkMap  = getLinkMap(originNode.getHierarchyLevel());
    
    if (linkMap == null)
      return null;
    
    coll = linkMap.values();
    Link  aLink;
    Node  startNode, endNode;
    
    for (Iterator iter = coll.iterator(); iter.hasNext();) 
    {
      aLink = (Link)iter.next();

      startNode = aLink.getStartNode();
      endNode = aLink.getEndNode();
      
      if (originNode.distance(startNode) <= radius
          && originNode.distance(endNode) <= radius)
        vector.add(aLink);
    }
    
    linkArray = null;

    if (vector.size() > 0)
      linkArray = (Link[])vector.toArray(new Link[0]);

    return linkArray;
  }

  /**
   * External links on every level, from the getLinks snapshot.
   */
  public Iterator getExternalLinks()
  {
    Vector vector;
    
    if (p_linkMap == null)
      return (new HashMap()).values().iterator();
    
    vector = new Vector();
    
    Iterator iter = getLinks();
    Link     link;
    
    while (iter.hasNext())
    {
      link = (Link)iter.next();
      
      if (link.isExternalLink())
        vector.add(link);
    }
    
    return vector.iterator();
  }

  
  public Iterator getExternalLinks(boolean state)
  {
    Vector vector;
    
    if (p_linkMap == null)
      return (new HashMap()).values().iterator();
    
    vector = new Vector();
    
    Iterator iter = getLinks();
    Link     link;
    
    while (iter.hasNext())
    {
      link = (Link)iter.next();
      
      if (link.isExternalLink() && link.getState() == state)
        vector.add(link);
    }
    
    return vector.iterator();
  }

  
  public Iterator getExternalLinks(String linkType)
  {
    Vector vector;
    
    if (p_linkMap == null)
      return (new HashMap()).values().iterator();
    
    vector = new Vector();
    
    Iterator iter = getLinks();
    Link     link;
    
    while (iter.hasNext())
    {
      link = (Link)iter.next();
      
      if (link.isExternalLink())
        if (linkType != null)
        {
          if (linkType.equalsIgnoreCase(link.getType()))
            vector.add(link);
        }
        else if (link.getType() == null)
          vector.add(link);
    }
    
    return vector.iterator();
  }

  /**
   * Null for a missing or empty path map.
   */
  public Path[] getPathArray()
  {
    HashMap pathHashMap = getPathMap();
    
    if (pathHashMap == null || pathHashMap.size() == 0)
      return null;
    else 
      return (Path[])pathHashMap.values().toArray(new Path[0]);
  }

  /**
   * Iterates the stored path map, so that map must not change while the iterator is in use.
   */
  public Iterator getPaths()
  {
    if (p_pathMap == null)
      return (new HashMap()).values().iterator();
    
    Collection  coll = p_pathMap.values();
    
    if (coll == null)
      return new Vector(1).iterator();
    
    return coll.iterator();
  }

  /**
   * Filters by isActive; null when none match.
   */
  public Path[] getPathArray(boolean isActive)
  {
    Vector pathVector = new Vector();

    Path pathArray[] = getPathArray();
    
    if (pathArray == null)
      return null;
          
   for (int i=0; i < pathArray.length; i++)
     if (pathArray[i].isActive()==isActive)
       pathVector.add(pathArray[i]);
     
   if(pathVector.size() == 0)
     return null;
   
   return (Path[])pathVector.toArray(new Path[0]);
  }

  public Iterator getPaths(boolean isActive)
  {
    Vector pathVector;
    
    Path pathArray[] = getPathArray();
    
    if (pathArray == null)
      return (new Vector(1).iterator());
         
   pathVector = new Vector();
   
   for (int i=0; i < pathArray.length; i++)
     if (pathArray[i].isActive()==isActive)
       pathVector.add(pathArray[i]);
     
   return pathVector.iterator();
  }

  /**
   * Type matching as in getNodeArray(String); when paths exist but none match, an empty array is
   * returned rather than null.
   */
  public Path[] getPathArray(String pathType)
  {
    HashMap pathHashMap = getPathMap();
    
    if (pathHashMap == null || pathHashMap.size() == 0)
      return null;
    else
    {
      Collection coll = pathHashMap.values();
      Vector       pathVector = new Vector();
      Path         path;
      
      for (Iterator iter = coll.iterator(); iter.hasNext();)
      {
         path = (Path)iter.next();
         
         if (path == null)
           continue;
         
         String  localPathType = path.getType();
                 
         if (pathType == null)
         {
           if (localPathType == null)
             pathVector.add(path);    
         }
         else
         {
           if (pathType.equalsIgnoreCase(localPathType))
             pathVector.add(path);    
         }
      }
      
      return (Path[])pathVector.toArray(new Path[0]);
    }
  }

  public Iterator getPaths(String pathType)
  {
    HashMap pathHashMap = getPathMap();
    
    if (pathHashMap == null || pathHashMap.size() == 0)
      return new Vector(1).iterator();
    else
    {
      Collection coll = pathHashMap.values();
      Vector       pathVector = new Vector();
      Path         path;
      
      for (Iterator iter = coll.iterator(); iter.hasNext();)
      {
         path = (Path)iter.next();
         
         if (path == null)
           continue;
         
         String  localPathType = path.getType();
                 
         if (pathType == null)
         {
           if (localPathType == null)
           pathVector.add(path);    
         }
         else
         {
           if (pathType.equalsIgnoreCase(localPathType))
             pathVector.add(path);    
         }
      }
      
      return pathVector.iterator();
    }
  }

  /**
   * Rebuilds each node's in and out link arrays from the end nodes the links report.
   */
  public void findInOutLinks()
  {
    findInLinks();
    findOutLinks();
  }
  
  /**
   * Groups links by end node, then gives each such node its array; a node with no incoming link is
   * not touched and keeps its previous array.
   */
  private void findInLinks()
  {
    Vector  vector;
    Node    endNode;
    
    Node[]  nodes = getNodeArray();
    Link[]  links = getLinkArray();
    
    HashMap  map = new HashMap();
    
    if (links == null)
      return;
    
    for (int i=0; i < links.length; i++)
    {
      Link  link = links[i];

      endNode = link.getEndNode();

      if (endNode == null)
        continue;

      // Keys are Node objects, so the grouping depends on how Node implements equals and hashCode.
      if (!map.containsKey(endNode))
        vector = new Vector();
      else
        vector = (Vector)map.get(endNode);

      vector.addElement(link);
      map.put(endNode, vector);
    }

    for (Iterator iter = (map.keySet()).iterator(); iter.hasNext();)
    {
      Node  node = (Node)iter.next();

      if (node == null)
        continue;

      vector = (Vector)map.get(node);

      if (vector == null || vector.size() <= 0)
        continue;

      ((NodeImpl)node).setInLinks((Link[])vector.toArray(new Link[0]));
    }
  }

  /**
   * Groups links by start node and sets each node's out links; a node with no outgoing link keeps
   * its previous array.
   */
  private void findOutLinks()
  {
    Vector  vector;
    Node    startNode;

    Node[]  nodes = getNodeArray();
    Link[]  links = getLinkArray();

    HashMap  map = new HashMap();

    if (links == null)
      return;
    
    for (int i=0; i < links.length; i++)
    {
      Link  link = links[i];

      startNode = link.getStartNode();

      if (startNode == null)
        continue;

      if (!map.containsKey(startNode))
        vector = new Vector();
      else
        vector = (Vector)map.get(startNode);

      vector.addElement(link);
      map.put(startNode, vector);
    }

    Set set = map.keySet();

    if (set == null)
      return;
    
    for (Iterator iter = set.iterator(); iter.hasNext();)
    {
      Node  node = (Node)iter.next();

      if (node == null)
        continue;

      vector = (Vector)map.get(node);

      if (vector == null || vector.size() <= 0)
        continue;

      ((NodeImpl)node).setOutLinks((Link[])vector.toArray(new Link[0]));
    }
  }

  /**
   * Empties every element map, temporary set and string map and drops the metadata; the cache, box
   * and index are left as they are.
   */
  public void clear()
  {
    // clean up memory
    p_metadata = null;
    
    if (p_nodeMap != null)
      p_nodeMap.clear();
    
    if (p_linkMap != null)    
      p_linkMap.clear();
  
    if (p_pathMap != null)    
      p_pathMap.clear();

    if (p_temporaryNodes != null)
      p_temporaryNodes.clear();
    
    if (p_temporaryLinks != null)
      p_temporaryLinks.clear();
    
    if (p_nodeStringIDMap != null)
      p_nodeStringIDMap.clear();

    if (p_linkStringIDMap != null)
      p_linkStringIDMap.clear();

    if (p_pathStringIDMap != null)
      p_pathStringIDMap.clear();
  }

  /**
   * Sets the same component number on every node on every level.
   */
  public void resetComponentNo(int noOfComponents)
  {
    if (p_nodeMap == null || p_nodeMap.size() == 0)
      return;

    for (Iterator iter = p_nodeMap.values().iterator(); iter.hasNext();)
    {
      Collection coll = ((HashMap)iter.next()).values();

      for (Iterator iter1 = coll.iterator(); iter1.hasNext();)
        ((Node)iter1.next()).setComponentNo(noOfComponents);
    }
  }

  /**
   * Sum of getCost over every link on every level; 0.0 with no links.
   */
  public double getLinksCost()
  {
    Link[]  linkArray = getLinkArray();
    double   linksCost = 0.0;
    
    if (linkArray == null || linkArray.length==0)
      return 0.0;
    
    for (int i=0; i < linkArray.length; i++)
      linksCost += linkArray[i].getCost();
    
    return linksCost;
       
  }

  /**
   * A network that is not directed, connected, and with one link fewer than nodes (e.g. 5 nodes
   * and 4 links) qualifies.
   */
  public boolean isTree()
  {
    if (!this.isDirected() && this.getNoOfLinks() == this.getNoOfNodes()-1 && this.isConnected())
      return true;

    return false;
  }

  /**
   * Writes only the metadata, the three element maps and p_userData; readObject rebuilds
   * everything else from them.
   */
  private void  writeObject(ObjectOutputStream objectOutputStream)
    throws   IOException
  {    
    objectOutputStream.writeObject(p_metadata);
    objectOutputStream.writeObject(p_nodeMap); 
    objectOutputStream.writeObject(p_linkMap);  
    objectOutputStream.writeObject(p_pathMap);
    objectOutputStream.writeObject(p_userData);
  }

  /**
   * Reads in the order writeObject wrote, and the two must be kept in step.
   */
  private void  readObject(ObjectInputStream objectInputStream)
    throws   IOException, ClassNotFoundException, NetworkDataException
  {    
    p_metadata = (NetworkMetadata)objectInputStream.readObject();
    p_nodeMap = (HashMap)objectInputStream.readObject();
    p_linkMap = (HashMap)objectInputStream.readObject();
    p_pathMap = (HashMap)objectInputStream.readObject();
    p_userData = objectInputStream.readObject();

    // Unwritten state starts fresh; the string ID setting is not restored, so setStringIDIndex
    // must be called again before lookups by string ID.
    p_nodeStringIDMap = new HashMap();
    p_linkStringIDMap = new HashMap();
    p_pathStringIDMap = new HashMap();
    p_temporaryNodes = new HashSet();
    p_temporaryLinks = new HashSet();
    p_tempNodeMap = new HashMap();
    p_tempLinkMap = new HashMap();
    p_tempPathMap = new HashMap();
    p_cache = new NetworkCache(this);

    // Max IDs are recomputed from the elements, using absolute values as elsewhere.
    for (Iterator iter = getNodes(); iter.hasNext();)
      p_maxNodeID = Math.max(p_maxNodeID, Math.abs(((Node)iter.next()).getID()));
    for (Iterator iter = getLinks(); iter.hasNext();)
      p_maxLinkID = Math.max(p_maxLinkID, Math.abs(((Link)iter.next()).getID()));
    for (Iterator iter = getPaths(); iter.hasNext();)
      p_maxPathID = Math.max(p_maxPathID, Math.abs(((Path)iter.next()).getID()));
    
    // Elements are pointed back at this network before the box and index are built from them.
    findNetworkInfo();
    computeMBR(null);
    constructRTreeIndex();
  }

  public int getMaxNodeID()
  {
    return p_maxNodeID;
  }

  public int getMaxLinkID()
  {
    return p_maxLinkID;
  }

  public int getMaxPathID()
  {
    return p_maxPathID;
  }

  /**
   * Ratio 0 or 1 returns an existing end node, and a null link or a ratio outside 0 to 1 gives
   * null. Otherwise a temporary node is created at the interpolated point with ID max + 1 and
   * joined to both ends by two temporary links that share the cost. The original link stays in the
   * network.
   */
  public Node addTemporaryNode(Link link, double ratio)
    throws  NetworkDataException
  {
    if (link == null || ratio > 1.0 || ratio < 0.0)
       return null;

    // Exact end ratios reuse an end node, so no link of zero cost is made.
    if (ratio == 0.0)
    {
      return  link.getStartNode();
    }
    else if (ratio == 1.0)
    {
      return  link.getEndNode();
    }

    Node  addedNode = null;

    // Interpolated by LinkImpl, without the link geometry that addNode(link, ratio, temporary)
    // uses when it has one.
    MDPoint  point = ((LinkImpl)link).interpolatePoint(ratio);
    
    int nodeID = getMaxNodeID() + 1;
    
    addedNode = new NodeImpl(nodeID, point);
    
    addedNode.makeTemporary();
      
    addNode(addedNode);

    p_temporaryNodes.add(addedNode);
    
    addLinks(link, addedNode, ratio, true);

    return addedNode;
  }
  
  private void addTemporaryLinks(Link link, Node addedNode, double ratio)
  throws  NetworkDataException
  {
    addLinks(link, addedNode, ratio, true);
  }
  

  /**
   * Builds two links through addedNode: from the start node with cost ratio times the original
   * cost, and to the end node with the rest; e.g. cost 10 at ratio 0.3 gives 3 and 7. Both copy
   * the direction flag and a clipped piece of the geometry.
   */
  private void addLinks(Link link, Node addedNode, double ratio, boolean temporary)
    throws  NetworkDataException
  {
       Node  fromNode, toNode;
       
       fromNode = link.getStartNode();
       toNode   = link.getEndNode();

       JGeometry  geom = link.getGeometry();
       
       // Both IDs are reserved before either addLink raises p_maxLinkID, so they are consecutive,
       // e.g. a max of 40 gives 41 and 42.
       int linkID = getMaxLinkID() + 1;
       
       // connect start node with the added node
       Link  firstLink = new LinkImpl(linkID, fromNode, addedNode,
                                      ratio*link.getCost());
       firstLink.setBidirected(link.isBidirected());
       
       // The first link takes the geometry from 0 to ratio; the second takes it from ratio to 1.
       if (geom != null)
         firstLink.setGeometry(NetworkUtility.clipGeometry(geom, 0.0, ratio));
       
       if (temporary)
         firstLink.makeTemporary();
       
       ((NodeImpl)addedNode).addInLink(firstLink);

       linkID++;

       // connect the added node with end node
       Link  secondLink = new LinkImpl(linkID, addedNode, toNode,
           (1.0-ratio)*link.getCost());
       secondLink.setBidirected(link.isBidirected());
       
       if (temporary)
         secondLink.makeTemporary();

       if (geom != null)
          secondLink.setGeometry(NetworkUtility.clipGeometry(geom, ratio, 1.0));
          
       ((NodeImpl)addedNode).addOutLink(secondLink);

       // addLink registers each link with its end nodes, files it by level and indexes it.
       addLink(firstLink);
       
       addLink(secondLink);

       // Only temporary splits are tracked for deleteTemporaryElements.
       if (temporary)
       {
         p_temporaryLinks.add(firstLink);
         p_temporaryLinks.add(secondLink);
       }
     
  }

  /**
   * Same split as addTemporaryNode, except that the point is located on the link geometry when
   * there is one, and temporary decides whether the node and links are temporary.
   */
  public Node addNode(Link link, double ratio, boolean temporary)
    throws  NetworkDataException
  {
    if (link == null || ratio > 1.0 || ratio < 0.0)
       return null;

    if (ratio == 0.0)
    {
      return  link.getStartNode();
    }
    else if (ratio == 1.0)
    {
      return  link.getEndNode();
    }

    Node  addedNode = null;

    // With geometry the point comes from NetworkUtility.locatePoint at the ratio; without it
    // LinkImpl interpolates between the ends.
    JGeometry  geometry = link.getGeometry();
    MDPoint    point = null;
    
    if (geometry == null)
      point = ((LinkImpl)link).interpolatePoint(ratio);
    else
      point = NetworkFactory.createMDPoint(
                (NetworkUtility.locatePoint(geometry, ratio)).getPoint());
    
    int nodeID = getMaxNodeID() + 1;
    
    addedNode = new NodeImpl(nodeID, point);

    // As in addTemporaryNode, a temporary node is marked before addNode, so it never enters p_cache.
    if (temporary)
    {
      addedNode.makeTemporary();
      p_temporaryNodes.add(addedNode);
    }
      
    addNode(addedNode);
    
    // split link & distribute cost among links
    addLinks(link, addedNode, ratio, temporary);

    return addedNode;
  }

  /**
   * Splits like addLinks but copies no geometry or direction flag and never marks anything
   * temporary; creationNode must be a NodeImpl.
   */
  private void splitLink(Link link, Node creationNode, double ratio, boolean temporary)
    throws  NetworkDataException
  {
    Node  fromNode, toNode;

      fromNode = link.getStartNode();
      toNode   = link.getEndNode();

      int linkID = getMaxLinkID() + 1;

      LinkImpl  firstLink =
        new LinkImpl(linkID, fromNode, creationNode,
                                            ratio*link.getCost());

      ((NodeImpl)creationNode).addInLink(firstLink);

      linkID++;

      LinkImpl  secondLink =
        new LinkImpl(linkID, creationNode, toNode,
                                            (1.0 - ratio)*link.getCost());
      ((NodeImpl)creationNode).addOutLink(secondLink);

      addLink(firstLink);

      addLink(secondLink);
  }

  /**
   * Null when there are none, not an empty array.
   */
  public Node[] getTemporaryNodeArray()
  {
    if (p_temporaryNodes.size() != 0)
      return (Node[])p_temporaryNodes.toArray(new Node[0]);
    else
      return null;
  }
  
  public Link[] getTemporaryLinkArray()
  {
    if (p_temporaryLinks.size() != 0)
      return (Link[])p_temporaryLinks.toArray(new Link[0]);
    else
      return null;
  }

  /**
   * Deletes each temporary node, which also deletes its incident links and any path that uses
   * them, then empties both temporary sets. A temporary link not attached to a temporary node is
   * only dropped from the set, not from the network.
   */
  public void deleteTemporaryElements()
  {
    Node[]   nodeArray = getTemporaryNodeArray();
    
    // delete temporary nodes
    if (nodeArray != null)
      for (int i=0; i < nodeArray.length; i++)
        deleteNode(nodeArray[i]);
    
    p_temporaryNodes.clear();
    
    p_temporaryLinks.clear();
  }  
  
  /**
   * Copies, into a new network with a copy of this metadata, the nodes whose point lies in the
   * MBR, the links between two such nodes and the paths made only of such links.
   */
  public Network  getSubNetwork(MBR mbr)
  {
    // The empty copy comes from createNetwork; nodes are copied first, then links, then paths.
    Network  network = NetworkFactory.createNetwork(this);

    try
    {
      for (Iterator iter = getNodes(); iter.hasNext();)
      {
        Node  node = (Node)iter.next();

        // Nodes without a point are never included.
        if (node.getMDPoint() != null && mbr.contains(node.getMDPoint()))
          network.addNode(new NodeImpl(node));
      }

      for (Iterator iter = getLinks(); iter.hasNext();)
      {
        Link  link = (Link)iter.next();

        if (network.containsNode(link.getStartNode().getID()) &&
            network.containsNode(link.getEndNode().getID()))
          network.addLink(new LinkImpl(link, network));
      }

      for (Iterator iter = getPaths(); iter.hasNext();)
      {
        Path  path = (Path)iter.next();
        // A path is kept only when both its ends and every link it uses made it into the copy.
        boolean  inside = network.containsNode(path.getStartNode().getID()) &&
                          network.containsNode(path.getEndNode().getID());

        // The loop stops at the first link missing from the copy.
        for (Iterator linkIter = path.getLinks(); inside && linkIter.hasNext();)
          inside = network.containsLink(((Link)linkIter.next()).getID());

        if (inside)
          network.addPath(new PathImpl(path, network));
      }
    }
    catch (NetworkDataException e)
    {
      // The checked exception is rethrown unchecked with only its message.
      throw new RuntimeException(e.getMessage());
    }

    return  network;
  }
  
  /**
   * Returns null for any algorithm type.
   */
  public Network  getSubNetwork(int algoType)
  {
    return  null;
  }
  
  /**
   * Copies in the other network's nodes, links and paths whose IDs are not already here, in that
   * order; elements already present keep this network's version. Both networks must have the same
   * name and, when both have one, the same user.
   */
  public void addNetwork(Network network)
    throws  NetworkDataException
  {
    
    if (network == null)
      return;
    
    if (!isSameNetwork(network))
      throw new NetworkDataException("Operation not supported on different networks!");
    
    Node[]   nodeArray = network.getNodeArray();
    Link[]   linkArray = network.getLinkArray();
    Path[]   pathArray = network.getPathArray();
    
    // IDs already present are skipped, so adding the same network a second time changes nothing.
    if (nodeArray != null)
      for (int i=0; i < nodeArray.length; i++)
        if (_getNode(nodeArray[i].getID()) == null)
          this.addNode(new NodeImpl(nodeArray[i]));
    
    if (linkArray != null)
      for (int i=0; i < linkArray.length; i++)
      if (_getLink(linkArray[i].getID()) == null)
        this.addLink(new LinkImpl(linkArray[i], this));

    if (pathArray != null)
      for (int i=0; i < pathArray.length; i++)
        {
          Path     path = pathArray[i];
          
          if (_getPath(path.getID()) == null)
            this.addPath(new PathImpl(path, this));
        }
    
    return;
  }

  /**
   * Removes from this network every element whose ID is also in the other one, paths first, then
   * links, then nodes, each looked up here by ID so this network's own objects are the ones
   * removed. Deleting a node also removes any link and path of it still left.
   */
  public void deleteNetwork(Network network)
    throws  NetworkDataException
  {
    if (network == null)
      return;
    
    if (!isSameNetwork(network))
      throw new NetworkDataException("Operation not supported on different networks!");

    Node     node;
    Link     link;
    Node[]   nodeArray = network.getNodeArray();
    Link[]   linkArray = network.getLinkArray();
    Path[]   pathArray = network.getPathArray();
    
    if (pathArray != null)
      for (int i=0; i < pathArray.length; i++)
        if (_getPath(pathArray[i].getID()) != null)
          this.deletePath(pathArray[i]);
    
    if (linkArray != null)
      for (int i=0; i < linkArray.length; i++)
      {
        link = linkArray[i];
        if (_getLink(link.getID()) != null)
          this.deleteLink(link.getID());
      }
    
    if (nodeArray != null)
      for (int i=0; i < nodeArray.length; i++)
      {
        node = nodeArray[i];
        if (_getNode(node.getID()) != null)
          this.deleteNode(node.getID());
      }


    return;
  }
  
  /**
   * A hierarchical network gives a new network, with a copy of this metadata, of the nodes and
   * links on that level; any other network gives itself.
   */
  public Network  getNetworkAt(int hierarchyLevel)
  {
    if (!this.isHierarchical())
      return this;
    
    Network  network = NetworkFactory.createNetwork(this);
    Node[]   nodeArray = getNodeArray(hierarchyLevel);
    Link[]   linkArray = getLinkArray(hierarchyLevel);

    try
    {
      if (nodeArray != null)
        for (int i=0; i < nodeArray.length; i++)
          network.addNode(new NodeImpl(nodeArray[i]));

      if (linkArray != null)
        for (int i=0; i < linkArray.length; i++)
          network.addLink(new LinkImpl(linkArray[i], network));
    }
    catch (NetworkDataException e)
    {
      throw new RuntimeException(e.getMessage());
    }

    return  network;
  }

  /**
   * Null when the metadata has no node geometry metadata; the other table and column getters below
   * follow the same rule for their own kind.
   */
  public String getNodeTableName()
  {
    if (p_metadata.getNodeGeomMetadata() == null)
      return null;
    else
      return p_metadata.getNodeGeomMetadata().getTableName();
  }

  public String getLinkTableName()
  {
    if (p_metadata.getLinkGeomMetadata() == null)
      return null;
    else
      return p_metadata.getLinkGeomMetadata().getTableName();
  }

  public String getPathTableName()
  {
    if (p_metadata.getPathGeomMetadata() == null)
      return null;
    else
      return p_metadata.getPathGeomMetadata().getTableName();
  }

  public String getPathLinkTableName()
  {
    return p_metadata.getPathLinkTableName();
  }

  public String getLRSTableName()
  {
    if (p_metadata.getLRSGeomMetadata() == null)
      return null;
    else 
      return p_metadata.getLRSGeomMetadata().getTableName();
  }

  public String getNodeGeomColumn()
  {
    if (p_metadata.getNodeGeomMetadata() == null)
      return null;
    else
      return p_metadata.getNodeGeomMetadata().getColumnName();
  }

  public String getNodeCostColumn()
  {
    return p_metadata.getNodeCostColumn();
  }

  public String getNodePartitionColumn()
  {
    return p_metadata.getNodePartitionColumn();
  }

    public String getLinkPartitionColumn()
  {
    return p_metadata.getLinkPartitionColumn();
  }

  public String getLinkGeomColumn()
  {
    if (p_metadata.getLinkGeomMetadata() == null)
      return null;
    else
      return p_metadata.getLinkGeomMetadata().getColumnName();
  }

  public String getLinkCostColumn()
  {
    return p_metadata.getLinkCostColumn();
  }

  public String getPathGeomColumn()
  {
    if (p_metadata.getPathGeomMetadata() == null)
      return null;
    else    
      return p_metadata.getPathGeomMetadata().getColumnName();
  }

  public String getLRSGeomColumn()
  {
    if (p_metadata.getLRSGeomMetadata() == null)
      return null;
    else    
      return p_metadata.getLRSGeomMetadata().getColumnName();
  }

  public String getPartitionTableName()
  {
    return p_metadata.getPartitionTableName();
  }

  public NetworkCache getNetworkCache()
  {
    return p_cache;
  }

  public void setNetworkCache(NetworkCache cache)
  {
    p_cache = cache;
  }

  /**
   * Levels in the map's key order, not sorted; each Integer key is unboxed.
   */
  public int[] getNodeHierarchyLevelArray()
  {
    Set  hierarchyLevelSet;
    
    hierarchyLevelSet    = p_nodeMap.keySet();    
    
    int[]     hierarchyLevelArray = null;
    
    if (hierarchyLevelSet == null)
      return null;
    
    Iterator iter = hierarchyLevelSet.iterator();
    
    hierarchyLevelArray = new int[hierarchyLevelSet.size()];
    
    int i=0;
 
    while (iter.hasNext())
    {
      hierarchyLevelArray[i++] = (Integer)iter.next();
    }
    
    return hierarchyLevelArray;
  }

  public int[] getLinkHierarchyLevelArray()
  {
    Set  hierarchyLevelSet;
 
    hierarchyLevelSet    = p_linkMap.keySet();    

    int[]     hierarchyLevelArray = null;

    if (hierarchyLevelSet == null)
      return null;
    
    Iterator iter = hierarchyLevelSet.iterator();
    
    hierarchyLevelArray = new int[hierarchyLevelSet.size()];

    int i=0;
 
    while (iter.hasNext())
    {
      hierarchyLevelArray[i++] = (Integer)iter.next();
    }

    return hierarchyLevelArray;
  }

  /**
   * Integer.MAX_VALUE when there are no levels; the max methods give Integer.MIN_VALUE in that
   * case.
   */
  public int getMinNodeHierarchyLevel()
  {
    int hierarchyLevelArray[] = this.getNodeHierarchyLevelArray();

    int minHierarchyLevel = Integer.MAX_VALUE;

    for (int i=0; i < hierarchyLevelArray.length; i++)
    {
      if (minHierarchyLevel > hierarchyLevelArray[i])
        minHierarchyLevel = hierarchyLevelArray[i];
    }

    return minHierarchyLevel;
  }

  public int getMaxNodeHierarchyLevel()
  {
    int hierarchyLevelArray[] = this.getNodeHierarchyLevelArray();

    int maxHierarchyLevel = Integer.MIN_VALUE;

    for (int i=0; i < hierarchyLevelArray.length; i++)
    {
      if (maxHierarchyLevel < hierarchyLevelArray[i])
        maxHierarchyLevel = hierarchyLevelArray[i];
    }

    return maxHierarchyLevel;
  }

  /**
   * As for nodes, using the link map's levels.
   */
  public int getMinLinkHierarchyLevel()
  {
    int hierarchyLevelArray[] = this.getLinkHierarchyLevelArray();

    int minHierarchyLevel = Integer.MAX_VALUE;

    for (int i=0; i < hierarchyLevelArray.length; i++)
    {
      if (minHierarchyLevel > hierarchyLevelArray[i])
        minHierarchyLevel = hierarchyLevelArray[i];
    }

    return minHierarchyLevel;
  }

  public int getMaxLinkHierarchyLevel()
  {
    int hierarchyLevelArray[] = this.getLinkHierarchyLevelArray();

    int maxHierarchyLevel = Integer.MIN_VALUE;

    for (int i=0; i < hierarchyLevelArray.length; i++)
    {
      if (maxHierarchyLevel < hierarchyLevelArray[i])
        maxHierarchyLevel = hierarchyLevelArray[i];
    }

    return maxHierarchyLevel;
  }

  /**
   * A fixed view name, independent of the metadata.
   */
  public String getMetadataViewName()
  {
    return("USER_SDO_NETWORK_METADATA");
  }

  /**
   * Turns stored parent IDs into parent objects for every node and link; a parent ID not found in
   * this network sets the parent to null. Does nothing for non-hierarchical networks.
   */
  public void findHierarchyInfo() throws NetworkDataException
  {

    Node node;
    Link link;
    Integer parentNodeID;
    Integer parentLinkID;


    if (!this.isHierarchical())
      return;

    for(Iterator iter = p_nodeMap.values().iterator(); iter.hasNext();)
    {
      HashMap  nodeHashMap = (HashMap)iter.next();
      Collection coll = nodeHashMap.values();

      if(coll == null)
        continue;

      for(Iterator iter1 = coll.iterator(); iter1.hasNext();)
      {
        node = (Node)iter1.next();

        if (node == null)
          continue;

        // getParentNodeID comes from NodeImpl, so every node must be a NodeImpl here.
        parentNodeID = ((NodeImpl)node).getParentNodeID();

        if (parentNodeID != null)
          node.setParentNode(this._getNode(parentNodeID.intValue()));
      }
    }


    for(Iterator iter = p_linkMap.values().iterator(); iter.hasNext();)
    {
      HashMap  linkHashMap = (HashMap)iter.next();
      Collection coll = linkHashMap.values();
      
      if(coll == null)
        continue;
      
      for(Iterator iter1 = coll.iterator(); iter1.hasNext();)
      {
        link = (Link)iter1.next();
        
        if (link == null)
          continue;
        
        parentLinkID = ((LinkImpl)link).getParentLinkID();
        
        if (parentLinkID != null)
          link.setParentLink(this._getLink(parentLinkID.intValue()));
      }  
    }
  }
  
  /**
   * Sets each node's and link's network and calls their addLinkInfo and addNodeInfo, then resolves
   * paths, path links and parents, in that order.
   */
  public void findNetworkInfo() throws NetworkDataException
  {
    for (Iterator iter = p_nodeMap.values().iterator(); iter.hasNext();)
    {
      HashMap nodeHashMap = (HashMap)iter.next();
      Collection coll = nodeHashMap.values();

      if(coll == null)
        continue;

      for (Iterator iter1 = coll.iterator(); iter1.hasNext();)
      {
        Node  node = (Node)iter1.next();
        
        if (node == null)
          continue;
        
        ((NodeImpl)node).setNetwork(this);
        ((NodeImpl)node).addLinkInfo();
      }
    }
    
    for (Iterator iter = p_linkMap.values().iterator(); iter.hasNext();)
    {
      HashMap linkHashMap = (HashMap)iter.next();
      Collection coll = linkHashMap.values();
      
      if (coll == null)
        continue;
      
      for (Iterator iter1 = coll.iterator(); iter1.hasNext();)
      {
        Link link = (Link)iter1.next();
        
        if (link == null)
          continue;
        
        ((LinkImpl)link).setNetwork(this);
        ((LinkImpl)link).addNodeInfo();
      }
    }
    
    this.findPathInfo();
    this.findPathLinkInfo();
    this.findHierarchyInfo();
  }
  
  /**
   * Has no body, so the call in findNetworkInfo does nothing.
   */
  public void findPathLinkInfo()
  {
    
  }        
  /**
   * Each path resolves its references against this network.
   */
  public void findPathInfo() throws NetworkDataException
  {
    Path[]  pathArray = this.getPathArray();
    
    if (pathArray != null)
    for (int i=0; i < pathArray.length; i++)
      ((PathImpl)pathArray[i]).findNetworkInfo(this);
  }

  /**
   * Null for logical networks; otherwise the box of node points, which is itself null while no
   * node has a point.
   */
  public MBR getMBR()
  {
    if (isLogical())
      return null;
    
    return p_mbr;
  }
  
  /**
   * Nodes in the partition plus every ancestor of each through getParentNode; the HashSet keeps
   * shared ancestors once.
   */
  public Set  getNodesByPartitionID(int partitionID)
  {
    Set   nodeSet = new HashSet();
    
    for (Iterator iter = getNodes(); iter.hasNext();)
    {
      Node  node = (Node)iter.next();
      if (node.getPartitionID() == partitionID)
      {
        nodeSet.add(node);
        Node  parentNode = node.getParentNode();
        
        while (parentNode != null)
        {
          nodeSet.add(parentNode);
          
          parentNode = parentNode.getParentNode();
        }      
      }  
     }
   
    return  nodeSet;
  }
  
  /**
   * A link belongs when either end node is in the partition; its chain of parent links is added
   * too.
   */
  public Set  getLinksByPartitionID(int partitionID)
  {
    Set   linkSet = new HashSet();
    
    for (Iterator iter = getLinks(); iter.hasNext();)
    {
      Link  link = (Link)iter.next();
      int   startPartitionID = link.getStartNode().getPartitionID();
      int   endPartitionID = link.getEndNode().getPartitionID();
      
      if (startPartitionID == partitionID || endPartitionID == partitionID)
      {
        linkSet.add(link);
        Link  parentLink = link.getParentLink();
        
        while (parentLink != null)
        {
          linkSet.add(parentLink);
          
          parentLink = parentLink.getParentLink();
        }
      }      
     }
   
    return  linkSet;
  }
  
  /**
   * Both end nodes of each link; the HashSet keeps shared nodes once.
   */
  public Set  getNodesFromLinks(Set linkSet)
  {
    Set   nodeSet = new HashSet();
    
    if (linkSet != null)
    for (Iterator  iter = linkSet.iterator(); iter.hasNext();)
    { 
      Link  link = (Link)iter.next();
      
      nodeSet.add(link.getStartNode());
      nodeSet.add(link.getEndNode());
    }

    return  nodeSet;
  }

  /**
   * Keeps each incident link whose other end is also in the set; a link inside the set is found
   * from both ends but stored once.
   */
  public Set  getLinksFromNodes(Set nodeSet)
  {
    Set   linkSet = new HashSet();
    
    if (nodeSet != null)
    for (Iterator  iter = nodeSet.iterator(); iter.hasNext();)
    {
      Node  node = (Node)iter.next();
      Link  linkArray[] = node.getIncidentLinks();
      Node  startNode = null, endNode = null;
      
      for (int i=0; i < linkArray.length; i++)
      {
        Link  link = linkArray[i];
        startNode = link.getStartNode();
        endNode = null;
        
        // take the node at the other end of the link
        if (startNode == node)
          endNode = link.getEndNode();
        else
          endNode = startNode;
        
        if (nodeSet.contains(endNode))
          linkSet.add(link);
      }
    }
  
    return  linkSet;
  }
  
  /**
   * Only the start node's partition decides, so a path crossing partitions is listed under its
   * start partition alone.
   */
  public Set  getPathsByPartitionID(int partitionID)
  {
    Set   pathSet = new HashSet();
    
    for (Iterator iter = getPaths(); iter.hasNext();)
    {
      Path  path = (Path)iter.next();
      Node  startNode = path.getStartNode();

      if (startNode.getPartitionID() == partitionID)
        pathSet.add(path);
    }
    
    return  pathSet;
  }
  
    public  Object getUserData()
    {
      return  p_userData;
    }

    public void setUserData(Object userData)
    {
    // TBD: check for overwrite
      p_userData = userData;
    }
    
    public boolean isPersistent()
    {
      return p_isPersistent;
    }
    
    public  void setPersistentFlag(boolean isPersistent)
    {
      p_isPersistent = isPersistent;
    }    
    
    /**
     * Keeps the box when a point is given and the box contains it by contains(point, -1e-05);
     * otherwise rebuilds it from every node point, skipping nodes without one. Non-spatial
     * networks and networks with no nodes leave the old box as it is.
     */
    private void  computeMBR(MDPoint point)
    {
      Node[]  nodeArray;
      
      if (p_mbr != null && point != null && p_mbr.contains(point, -1e-05))
        return;
      
      nodeArray = getNodeArray();
      
      if (!isSpatial() || nodeArray == null)
        return;
      
      // Reset before the loop so that a box covering removed nodes cannot survive.
      p_mbr = null;
      
      for (int i=0; i < nodeArray.length; i++)
      {
        // The point parameter is reused as the loop variable once the early test is done.
        point = nodeArray[i].getMDPoint();
      
        if (point == null)
          continue;
        
        if (p_mbr == null)
         p_mbr = new MBRImpl(point);
        else 
          p_mbr = ((MBRImpl)p_mbr).extend(point);
      }
    }
    
    public void setCategory(int category)
    {
      if (p_metadata != null)
        p_metadata.setCategory(category);
    }
    
    /**
     * True when a node cost column is named.
     */
    public boolean hasNodeCost()       
    {
      String  costColumn = this.getNodeCostColumn();
      
      if (costColumn == null)
        return false;
      
      return true;
    }
    
    public void setPathSeqNoFlag(boolean flag)
    {
      p_hasPathSeqNo = flag;
    }
    
    public boolean hasPathSeqNo()
    {
      return p_hasPathSeqNo;
    }
    
    /**
     * True when the change cache holds any entries.
     */
    public boolean isModified()
    {
      if (p_cache == null || p_cache.size() == 0)
        return false;
      else 
        return true;
    }

    /**
     * Looks for the ID on every level, not only on the node's own level.
     */
    private boolean containsNode(Node node)
    {
      Collection    coll = p_nodeMap.values();
      Integer       nodeKey = new Integer(node.getID());
      
      for (Iterator iter = coll.iterator(); iter.hasNext();)
      {
        HashMap  hmap = (HashMap)iter.next();
        
        if (hmap != null && hmap.get(nodeKey) != null)
          return true;
      }
      
      return false;
    }
    
    private boolean containsLink(Link link)
    {
      Collection    coll = p_linkMap.values();
      Integer       linkKey = new Integer(link.getID());
      
      for (Iterator iter = coll.iterator(); iter.hasNext();)
      {
        HashMap  hmap = (HashMap)iter.next();
        
        if (hmap != null && hmap.get(linkKey) != null)
          return true;
      }
      
      return false;
    }
    
    public boolean isPartition()
    {
      return p_isPartition;
    }

    public boolean isPartitioned()
    {
      return p_metadata.getNoOfPartitions() >1;
    }
    
    public boolean partitionedByNode()
    {
      return p_metadata.getNodePartitionColumn()!=null;
    }
    
    /**
     * Node partitioning takes precedence when both partition columns are set.
     */
    public boolean partitionedByLink()
    {
      return !partitionedByNode() && p_metadata.getLinkPartitionColumn()!=null;          
    }
    
    public void setPartitionFlag()
    {
        p_isPartition = true;
    }

    /**
     * Builds a new network from a copy of the metadata and copies of every node, link and path.
     * An element that fails to copy is reported and skipped, so the copy may hold fewer elements.
     */
    public Object clone()
    { 
      try
      {
        super.clone();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      // The copy starts empty with cloned metadata, so elements get their network references
      // through the add methods.
      Network  network = (Network)new NetworkImpl((NetworkMetadata)this.getMetadata().clone());

      // The string index is turned on before any element is added, so each add registers its
      // string ID as it goes.
      if (p_hasStringID)
        try
        {
          network.setStringIDIndex(p_nodeStringID, p_linkStringID, p_pathStringID);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        };
        
      // Nodes go in before links and links before paths, as in getSubNetwork.
      for (Iterator iter = getNodes(); iter.hasNext();)
      {
        try
        {
          network.addNode(new NodeImpl((Node)iter.next()));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
        
      for (Iterator iter = getLinks(); iter.hasNext();)
      {
        try
        {
          network.addLink(new LinkImpl((Link)iter.next(), network));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
        
      for (Iterator iter = getPaths(); iter.hasNext();)
      {
        try
        {
        network.addPath(new PathImpl((Path)iter.next(), network));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
  
      // The user data object is shared with the copy, not copied.
      network.setUserData(p_userData);
      
      return network;
    }

    /**
     * Keeps elements of networkBig whose ID also occurs in networkSmall, copied into a new network
     * with a copy of this metadata. The roles depend only on node counts. otherNetwork must be a
     * NetworkImpl.
     */
    public Network intersectNetwork(Network otherNetwork)
      throws  NetworkDataException
    {
      Iterator iter2;
      Node     node;
      Link     link;
      Path     path;
      Network  networkSmall, networkBig, network;
      
      if (otherNetwork == null)
        return null;
            
      if (!isSameNetwork(otherNetwork))
        throw new NetworkDataException("Operation not supported on different networks!");
      
      // The network with more nodes becomes networkSmall and the other is walked; e.g. with 10
      // nodes here and 4 in the other, the other's 4 are walked and looked up here. With equal
      // counts this network is walked.
      if (this.getNoOfNodes() > otherNetwork.getNoOfNodes())
      {
        networkSmall = this;
        networkBig = otherNetwork;
      }
      else
      {
        networkSmall = otherNetwork;
        networkBig = this;        
      }

      network = (Network)new NetworkImpl((NetworkMetadata)this.getMetadata().clone());

      // A failure to set the string index is ignored, leaving the result without one.
      try
      {
        if (p_hasStringID)
          network.setStringIDIndex(p_nodeStringID, p_linkStringID, p_pathStringID);
      }
      catch (Exception e)
      {};
      
      for (iter2 = networkBig.getNodes(); iter2.hasNext();)
      {
        node = (Node)iter2.next();
          
        // Matching elements are copied from networkBig, the network being walked.
        if (((NetworkImpl)networkSmall)._getNode(node.getID()) != null)
          network.addNode(new NodeImpl(node));
      }
        
      for (iter2 = networkBig.getLinks(); iter2.hasNext();)
      {
        link = (Link)iter2.next();
          
        if (((NetworkImpl)networkSmall)._getLink(link.getID()) != null)
          network.addLink(new LinkImpl(link, network));
      }
        
      for (iter2 = networkBig.getPaths(); iter2.hasNext();)
      {
        path = (Path)iter2.next();
          
        if (((NetworkImpl)networkSmall)._getPath(path.getID()) != null)
          network.addPath(new PathImpl(path, network));
      }
        
    
      return  network;
    }
    
    public int getNetworkID()
    {
      return p_metadata.getNetworkID();
    }
    
    /**
     * Rebuilds the node and link string maps from the given generators, or getName when one is
     * null, without changing p_hasStringID or the stored generators. A repeated node ID throws
     * with the node map partly built; a repeated link ID also empties the node map.
     */
    public void createStringIDIndex(NDMStringID nodeStringID,
                                    NDMStringID linkStringID)
      throws NetworkDataException
    {
      Iterator iter;

      if (p_nodeStringIDMap != null)
        p_nodeStringIDMap.clear();
      else
        p_nodeStringIDMap = new HashMap();

      if (p_linkStringIDMap != null)
        p_linkStringIDMap.clear();
      else
        p_linkStringIDMap = new HashMap();
      
      iter = getNodes();
      while (iter.hasNext())
      {
        Node node = (Node)iter.next();

        String stringID = node.getName();

        if (nodeStringID != null)
          stringID = nodeStringID.getStringID(node);

        if (p_nodeStringIDMap.containsKey(stringID))
          throw new NetworkDataException("Node: [" + stringID
                                         + "] already exists!");

        p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
      }

      iter = getLinks();
      while (iter.hasNext())
      {
        Link link = (Link)iter.next();

        String stringID = link.getName();

        if (linkStringID != null)
          stringID = linkStringID.getStringID(link);

        if (p_linkStringIDMap.containsKey(stringID))
        {
          p_nodeStringIDMap.clear();
          throw new NetworkDataException("Link: [" + stringID
                                         + "] already exists!");
        }

        p_linkStringIDMap.put(stringID, new Integer(link.getID()));
      }
    }

    /**
     * As the two-generator form, plus paths; a repeated path ID empties the node and link maps and
     * leaves the path map partly built.
     */
    public void createStringIDIndex(NDMStringID nodeStringID,
                                    NDMStringID linkStringID,
                                    NDMStringID pathStringID)
      throws NetworkDataException
    {
      Iterator iter;

      if (p_nodeStringIDMap != null)
        p_nodeStringIDMap.clear();
      else
        p_nodeStringIDMap = new HashMap();

      if (p_linkStringIDMap != null)
        p_linkStringIDMap.clear();
      else
        p_linkStringIDMap = new HashMap();

      if (p_pathStringIDMap != null)
        p_pathStringIDMap.clear();
      else
        p_pathStringIDMap = new HashMap();
      
      iter = getNodes();
      while (iter.hasNext())
      {
        Node node = (Node)iter.next();

        String stringID = node.getName();

        if (nodeStringID != null)
          stringID = nodeStringID.getStringID(node);

        if (p_nodeStringIDMap.containsKey(stringID))
          throw new NetworkDataException("Node: [" + stringID
                                         + "] already exists!");

        p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
      }

      iter = getLinks();
      while (iter.hasNext())
      {
        Link link = (Link)iter.next();

        String stringID = link.getName();

        if (linkStringID != null)
          stringID = linkStringID.getStringID(link);

        if (p_linkStringIDMap.containsKey(stringID))
        {
          p_nodeStringIDMap.clear();
          throw new NetworkDataException("Link: [" + stringID
                                         + "] already exists!");
        }

        p_linkStringIDMap.put(stringID, new Integer(link.getID()));
      }

      iter = getPaths();
      while (iter.hasNext())
      {
        Path path = (Path)iter.next();

        String stringID = path.getName();

        if (pathStringID != null)
          stringID = pathStringID.getStringID(path);

        if (p_pathStringIDMap.containsKey(stringID)) {
          p_nodeStringIDMap.clear();
          p_linkStringIDMap.clear();
          throw new NetworkDataException("Path: [" + stringID
                                         + "] already exists!");
        }

        p_pathStringIDMap.put(stringID, new Integer(path.getID()));
      }
    }
    
    /**
     * Stores the generators, turns string lookups on and rebuilds all three maps from the current
     * elements; a null or repeated ID throws. Later adds and deletes keep the maps current.
     */
    public void setStringIDIndex(NDMStringID nodeStringID,
                                   NDMStringID linkStringID,
                                   NDMStringID pathStringID)
        throws NetworkDataException
    {
      p_nodeStringID = nodeStringID;
      p_linkStringID = linkStringID;
      p_pathStringID = pathStringID;
      p_hasStringID = true;

      p_nodeStringIDMap.clear();
      p_linkStringIDMap.clear();
      p_pathStringIDMap.clear();

      buildStringIDIndex();
    }

    /**
     * Uses getName of each element as its string ID.
     */
    public void setStringIDIndex()
        throws NetworkDataException
    {
      setStringIDIndex(null, null, null);
    }

    /**
     * Called by setStringIDIndex after the maps are cleared; fills them in node, link, path order
     * and stops at the first null or repeated ID.
     */
    private void buildStringIDIndex()
      throws NetworkDataException
    {
      Iterator iter;

      iter = getNodes();
      while (iter.hasNext())
      {
        Node node = (Node)iter.next();

        String stringID = node.getName();

        if (p_nodeStringID != null)
          stringID = p_nodeStringID.getStringID(node);

        if (stringID == null)
          throw new NetworkDataException("Node:[" + node.getID() + "] has null String ID!");
        
        if (p_nodeStringIDMap.containsKey(stringID))
          throw new NetworkDataException("Node:[" + node.getID() + ":" + stringID
                                         + "] already exists!");

        p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
      }

      iter = getLinks();
      while (iter.hasNext())
      {
        Link link = (Link)iter.next();

        String stringID = link.getName();

        if (p_linkStringID != null)
          stringID = p_linkStringID.getStringID(link);

        if (stringID == null)
          throw new NetworkDataException("Link:[" + link.getID() + "] has null String ID!");

        if (p_linkStringIDMap.containsKey(stringID))
          throw new NetworkDataException("Link:[" + link.getID() + ":" + stringID
                                         + "] already exists!");

        p_linkStringIDMap.put(stringID, new Integer(link.getID()));
      }

      iter = getPaths();
      while (iter.hasNext())
      {
        Path path = (Path)iter.next();

        String stringID = path.getName();

        if (p_pathStringID != null)
          stringID = p_pathStringID.getStringID(path);

        if (stringID == null)
          throw new NetworkDataException("Path:[" + path.getID() + "] has null String ID!");
        
        if (p_pathStringIDMap.containsKey(stringID))
          throw new NetworkDataException("Path:[" + path.getID() + ":" + stringID
                                         + "] already exists!");

        p_pathStringIDMap.put(stringID, new Integer(path.getID()));
      }
    }
    
    public  boolean hasStringID()
    {
      return p_hasStringID;
    }  

    /**
     * Computes the ID the element is indexed under: the generator's value, else getName; null with
     * no index or for any other type of object.
     */
    public String getStringID(Object element)
    {
      String  stringID = null;

      if (!hasStringID())
        return null;

      if (element instanceof Node)
      {
        Node  node = (Node)element;

        stringID = node.getName();
        
        if (p_nodeStringID != null)
          stringID = p_nodeStringID.getStringID(node);
      }
      else
      if (element instanceof Link)
      {
        Link  link = (Link)element;

        stringID = link.getName();

        if (p_linkStringID != null)
          stringID = p_linkStringID.getStringID(link);
      }
      else
      if (element instanceof Path)
      {
        Path  path = (Path)element;

        stringID = path.getName();

        if (p_pathStringID != null)
          stringID = p_pathStringID.getStringID(path);
      }

      return stringID;
    }

    /**
     * Call after an element's name changes, passing its previous string ID: the old key is removed
     * and the new one is mapped to the same integer ID. No duplicate check is made, so a string ID
     * already used by another element is overwritten.
     */
    public void updateStringID(Object element, String  oldStringID)
    {
      String  stringID = null;

      if (!hasStringID())
        return;

      if (oldStringID == null)
        return;

      if (element instanceof Node)
      {
        Node  node = (Node)element;

        stringID = node.getName();

        if (p_nodeStringID != null)
          stringID = p_nodeStringID.getStringID(node);

        p_nodeStringIDMap.remove(oldStringID);
        p_nodeStringIDMap.put(stringID, new Integer(node.getID()));
      }
      else
      if (element instanceof Link)
      {
        Link  link = (Link)element;

        stringID = link.getName();

        if (p_linkStringID != null)
          stringID = p_linkStringID.getStringID(link);

        p_linkStringIDMap.remove(oldStringID);
        p_linkStringIDMap.put(stringID, new Integer(link.getID()));
      }
      else
      if (element instanceof Path)
      {
        Path  path = (Path)element;

        stringID = path.getName();

        if (p_pathStringID != null)
          stringID = p_pathStringID.getStringID(path);
        
        p_pathStringIDMap.remove(oldStringID);
        p_pathStringIDMap.put(stringID, new Integer(path.getID()));
      }
    }

   /**
    * Called when a node moves: the box is rebuilt unless the old point passes computeMBR's
    * contains test, then extended to the new point. Logical networks keep no box.
    */
   public   void   modifyMBR(MDPoint oldPoint, MDPoint newPoint)
   {
     if (this == null || isLogical())
       return;

     computeMBR(oldPoint);
     p_mbr = ((MBRImpl)p_mbr).extend(newPoint);
   }

   /**
    * No metadata counts as simple; a partition is never simple.
    */
   public boolean  isSimple()
   {
     if (p_metadata == null)
       return true;
   
     return p_metadata.isSimple() && !this.isPartition();     
   }

   /**
    * Null for simple networks and when no external node has been recorded.
    */
   public int[]  getExternalNetworkIDs()
   {
     if (isSimple() || p_externalNetworkIDs == null || p_externalNetworkIDs.size() == 0)
       return null;
     
     int[]    externalNetworkIDs = new int[p_externalNetworkIDs.size()];
     int      i=0;
     
     for (Iterator iter = p_externalNetworkIDs.iterator(); iter.hasNext();)
       externalNetworkIDs[i++] = ((Integer)iter.next()).intValue();
     
     return externalNetworkIDs;
   }

   /**
    * Scans every node for external ones; skipped for simple networks and partitions.
    */
   public void  findExternalNetworkInfo()
   {
     if (isSimple())
       return;
     
     if (this.isPartition())
       return;
     
     if (p_externalNetworkIDs == null)
       p_externalNetworkIDs = new HashSet();
     
     for (Iterator iter = getNodes(); iter.hasNext();)
     {
       Node   node = (Node)iter.next();
  
       addExternalNetworkID(node);
     }
   }
   
   private void  addExternalNetworkID(Node node)
   {
     if (node.isExternalNode())
     {
       int  externalNetworkID = node.getExternalNetworkID();
       
       if (p_externalNetworkIDs == null)
         p_externalNetworkIDs = new HashSet();
       
       p_externalNetworkIDs.add(new Integer(externalNetworkID));
     }
   }

   private void removeExternalNetworkID(Node node)
   {
     if (node.isExternalNode())
     {
       int  externalNetworkID = node.getExternalNetworkID();
       
       if (p_externalNetworkIDs != null)
         p_externalNetworkIDs.remove(new Integer(externalNetworkID));
     }

   }

   /**
    * Also marks the network as a partition.
    */
   public  void  setPartitionID(int partitionID)
   {
     setPartitionFlag();
     p_partitionID = partitionID;
   }

   public  int  getPartitionID()
   {
     return p_partitionID;
   }
   
     public void setNodePartitionColumn(String partitionColumn)
    {
      if (p_metadata != null)
        p_metadata.setNodePartitionColumn(partitionColumn);
    }
 
    public void setLinkPartitionColumn(String partitionColumn)
    {
      if (p_metadata != null)
        p_metadata.setLinkPartitionColumn(partitionColumn);
    }
    
    public void setType(String type)
    {
      p_metadata.setType(type);
    }   
    
    public boolean  isReadOnly()
    {
      return  p_isReadOnly;
    }
    
    public void setReadOnly(boolean  value)
    {
      p_isReadOnly = value;
    }
    
    /**
     * Reserves IDs, e.g. a max of 40 advanced by 5 makes the next generated node ID 46.
     */
    public void advanceMaxNodeID(int   increment)
    {
      p_maxNodeID += increment;
    }

    public void advanceMaxLinkID(int   increment)
    {
      p_maxLinkID += increment;
    }
    
    public void advanceMaxPathID(int   increment)
    {
      p_maxPathID += increment;
    }
    
    public void setTemporaryCachingEnabled(boolean value)
    {
      p_tempCachingEnabled = value;
    }
    
    /**
     * Does nothing while temporary caching is off, even if the maps hold entries.
     */
    public void clearTemporaryCache()
    {
      if (!p_tempCachingEnabled)
        return;
      
      if (p_tempNodeMap != null)
        p_tempNodeMap.clear();
      
      if (p_tempLinkMap != null)
        p_tempLinkMap.clear();

      if (p_tempPathMap != null)
        p_tempPathMap.clear();
    }
    
    /**
     * Files the element by ID whether or not temporary caching is on; of the three maps only
     * p_tempPathMap is read by a lookup, in _getPath.
     */
    public void addTemporatoryElement(Object networkElement)
    {
      if (networkElement == null)
        return;
      
      if (networkElement instanceof Node)
      {
        Node   node = (Node)networkElement;
        
        p_tempNodeMap.put(new Integer(node.getID()), node);
      }
      else
      if (networkElement instanceof Link)
      {
        Link   link = (Link)networkElement;
        
        p_tempLinkMap.put(new Integer(link.getID()), link);
      }
      else 
      if (networkElement instanceof Path)
      {
        Path   path = (Path)networkElement;
        
        p_tempPathMap.put(new Integer(path.getID()), path);
      }
    }
    
    public boolean isTemporaryCachingEnabled()
    {
      return p_tempCachingEnabled;
    }
    
    /**
     * Searches the level maps in key order and returns the first match; null when the ID is on no
     * level.
     */
    private Node _getNode(int nodeID)
    {
      if (p_nodeMap == null)
        return null;

      int[] nodeHierarchyLevelArray = getNodeHierarchyLevelArray();

      for (int i=0; i < nodeHierarchyLevelArray.length; i++)
      {
        HashMap nodeMap = getNodeMap(nodeHierarchyLevelArray[i]);

        if (nodeMap == null) continue;

        if (nodeMap.containsKey(new Integer(nodeID)))
          return (Node)nodeMap.get(new Integer(nodeID));
      }

      return null;
    }

    private Link _getLink(int linkID)
    {
      if (p_linkMap == null)
        return null;
      
      int[] linkHierarchyLevelArray = getLinkHierarchyLevelArray();

      for (int i=0; i < linkHierarchyLevelArray.length; i++) {
        HashMap linkMap = getLinkMap(linkHierarchyLevelArray[i]);

        if (linkMap == null) continue;

        if (linkMap.containsKey(new Integer(linkID)))
          return (Link)linkMap.get(new Integer(linkID));
      }

      return null;
    }

    /**
     * Looks in the path map, then, with temporary caching on, in p_tempPathMap; with caching on
     * and no path map at all it returns null without trying the temporary map.
     */
    private Path _getPath(int pathID)
    {
      if (p_tempCachingEnabled && p_pathMap == null)
        return null;

      Path   path = null;

      if (p_pathMap != null)
        path = (Path)p_pathMap.get(new Integer(pathID));

      if (path == null && p_tempCachingEnabled)
      {
          if (p_tempPathMap != null)
            path = (Path)p_tempPathMap.get(new Integer(pathID));
        
        if (path == null)
          return null;
      }
      
      return path;
    }

    /**
     * String ID to integer ID, then the integer lookup; a string ID still mapped after its element
     * is gone yields null.
     */
    private Node _getNode(String stringID)
    {
      if (!p_hasStringID)
        return null;

      if (p_nodeStringIDMap == null)
        return null;

      Integer  ID = (Integer) p_nodeStringIDMap.get(stringID);

      if (ID == null)
        return null;
      else
        return _getNode(ID.intValue());
    }

    private Link _getLink(String stringID)
    {
      if (!p_hasStringID)
        return null;

      if (p_linkStringIDMap == null)
        return null;

      Integer  ID = (Integer)p_linkStringIDMap.get(stringID);

      if (ID == null)
        return null;
      else
        return _getLink(ID.intValue());
    }

    private Path _getPath(String stringID)
    {
      if (!p_hasStringID)
        return null;

      if (p_pathStringIDMap == null)
        return null;
      
      Integer  ID = (Integer)p_pathStringIDMap.get(stringID);

      if (ID == null)
        return null;
      else
        return _getPath(ID.intValue());
    }
    
    /**
     * Counterparts of getNode, getLink and getPath that return false instead of throwing.
     */
    public boolean containsNode(int id)
    {
      return _getNode(id) != null;
    }
    
    public boolean containsLink(int id)
    {
      return _getLink(id) != null;
    }
    
    public boolean containsPath(int id)
    {
      return _getPath(id) != null;
    }
    public boolean containsNode(String id)
    {
      return _getNode(id) != null;
    }
    
    public boolean containsLink(String id)
    {
      return _getLink(id) != null;
    }
    
    public boolean containsPath(String id)
    {
      return _getPath(id) != null;
    }

    public void setPartitionTableName(String tableName)
    {
      if (p_metadata != null)
        p_metadata.setPartitionTableName(tableName);
    }

    public void  setNodeDurationColumn(String columnName)
    {
      if (p_metadata != null)
        p_metadata.setNodeDurationColumn(columnName);
    }

    public void  setLinkDurationColumn(String columnName)
    {
      if (p_metadata != null)
        p_metadata.setLinkDurationColumn(columnName);
    }
    
    public String getNodeDurationColumn()
    {
      if (p_metadata == null)
        return null;

      return p_metadata.getNodeDurationColumn();
    }

    public String getLinkDurationColumn()
    {
      if (p_metadata == null)
        return null;

      return p_metadata.getLinkDurationColumn();
    }

    /**
     * Compares names ignoring case, two null names counting as equal; users are compared too, but
     * only when both networks have one.
     */
    private boolean isSameNetwork(Network otherNetwork)
    {
      if (otherNetwork == null)
        return false;

      NetworkMetadata metaData = otherNetwork.getMetadata();

      // Two unnamed networks count as the same network.
      boolean sameName = this.getName() == null ? metaData.getName() == null
                                                : this.getName().equalsIgnoreCase(metaData.getName());

      if (p_metadata.getUser() != null && metaData.getUser() != null)
      return p_metadata.getUser().equalsIgnoreCase(metaData.getUser()) &&
             sameName;

      return sameName;
    }

    /**
     * Checks that every element, and each element it refers to, points back to this network;
     * returns one report listing each mismatch, or a message saying the references are OK.
     */
    public String validateReference()
    {
      Link     link, childLinkArray[], incidentLinkArray[], parentLink;
      Node     startNode, endNode, incidentChildNodeArray[];
      Node     parentNode;
      int      i;
      
      StringBuffer    statStringBuffer = new StringBuffer();

      for (Iterator iter = getNodes(); iter.hasNext();)
      {
          Node     node = (Node)iter.next();
          
          incidentLinkArray = node.getIncidentLinks();
          incidentChildNodeArray = node.getChildNodeArray();
          parentNode = node.getParentNode();
          
          // Each failed check appends its own tag, so one element can appear several times in the
          // report.
          if (node.getNetwork() != this)
             statStringBuffer.append("(Node:" +  node.getID() + " Node-Network Ref. ?) ");

          if (incidentLinkArray != null)
          for (i=0; i < incidentLinkArray.length; i++)
          {
            if (node.getNetwork() != incidentLinkArray[i].getNetwork())
             statStringBuffer.append("(Node:" +  node.getID() + " Node-Link Ref. ?) ");
          }
          
          if (incidentChildNodeArray != null)
          for (i=0; i < incidentChildNodeArray.length; i++)
          {
            if (node.getNetwork() != incidentChildNodeArray[i].getNetwork())
             statStringBuffer.append("(Node:" +  node.getID() + " Node-Child Node Ref. ?) ");
          }

          if (parentNode != null && node.getNetwork() != parentNode.getNetwork())
           statStringBuffer.append("(Node:" +  node.getID() + " Node-Parent Node Ref. ?) ");
      }
    
      for (Iterator iter = getLinks(); iter.hasNext();)
      {
          link = (Link)iter.next();
          startNode = link.getStartNode();
          endNode = link.getEndNode();
          childLinkArray = link.getChildLinkArray();
          parentLink = link.getParentLink();
          
          if (link.getNetwork() != this)
           statStringBuffer.append("(Link:" +  link.getID() + " Link-Network Ref. ?) ");

          if (link.getNetwork() != startNode.getNetwork() ||
              link.getNetwork() != endNode.getNetwork())
             statStringBuffer.append("(Link:" +  link.getID() + " Link-Node Ref. ?) ");
          
          if (childLinkArray != null)
          for (i=0; i < childLinkArray.length; i++)
          {
            if (link.getNetwork() != childLinkArray[i].getNetwork())
             statStringBuffer.append("(Link:" +  link.getID() + " Link-Child Link Ref. ?) ");
          }

          if (parentLink != null && link.getNetwork() != parentLink.getNetwork())
            statStringBuffer.append("(Link:" +  link.getID() + " Link-Parent Link Ref. ?) ");
      }
    
      for (Iterator iter = getPaths(); iter.hasNext();)
      {
          Path     path = (Path)iter.next();
          
          startNode = path.getStartNode();
          endNode = path.getEndNode();
          Link[] pathLinkArray = path.getLinkArray();
          
          if (path.getNetwork() != this)
            statStringBuffer.append("(Path:" +  path.getID() + " Path-Path Ref. ?) ");

          if (path.getNetwork() != startNode.getNetwork() ||
              path.getNetwork() != endNode.getNetwork())
             statStringBuffer.append("(Path:" +  path.getID() + " Path-Node Ref. ?) ");

          for (i=0; i < pathLinkArray.length; i++)
             if (path.getNetwork() != pathLinkArray[i].getNetwork())
               statStringBuffer.append("(Path:" +  path.getID() + " Path-Link Ref. ?) ");
      }

      if (statStringBuffer.length() == 0)
         return "Network: " + this.getName() + " -> " + " Reference OK!";
      else
         return "Network: " + this.getName() + " -> " + statStringBuffer.toString();
    }

    /**
     * Separate from the single p_userData object; each key maps to one value in p_data.
     */
    public void setUserData(String key, Object value)
    {
      if (p_data == null)
        p_data = new HashMap();

      p_data.put(key,value);
    }


    public Object getUserData(String key)
    {
      if (p_data == null)
        return null;
      else
        return p_data.get(key);
    }

    /**
     * Returns {{minX, maxX}, {minY, maxY}}: a zero-size box at a node's point, the box of a link's
     * geometry or, without geometry, of its two end points, or the box of a JGeometry. Null for
     * null input, for a node or link end without a point, and for other types.
     */
    private double[][]  computeRTreeMBR(Object  object)
    {
      if (object == null)
        return null;


    if (object instanceof Node)
      {
        Node     node = (Node)object;

        if (object == null)
          return null;

        MDPoint  mdPoint = node.getMDPoint();
        double   x, y;

        if (mdPoint == null)
          return null;

        x = mdPoint.getOrd(0);
        y = mdPoint.getOrd(1);

        // A point gives a box with equal min and max, e.g. (3, 5) gives {{3, 3}, {5, 5}}.
        return new double[][]{{x, x}, {y , y}};
      }
    else if (object instanceof Link)
      {
        Link   link = (Link) object;
        JGeometry   geom = link.getGeometry();

        if (geom == null)
        {
          MDPoint    fNodePt = link.getStartNode().getMDPoint();
          MDPoint    tNodePt = link.getEndNode().getMDPoint();
          double     x1, y1, x2, y2;


          if (fNodePt == null || tNodePt == null)
            return null;

          x1 = fNodePt.getOrd(0);
          y1 = fNodePt.getOrd(1);
          x2 = tNodePt.getOrd(0);
          y2 = tNodePt.getOrd(1);

          // End points (4, 1) and (0, 3) give {{0, 4}, {1, 3}}.
          return new double[][]{{Math.min(x1, x2), Math.max(x1, x2)},
                                {Math.min(y1,  y2), Math.max(y1, y2)}};
        }
      else
      {
        double[]  ords =  geom.getOrdinatesArray();
        int   dims = geom.getDimensions();
        // Ordinates are read in steps of dims, using the first two of each point; e.g. dims 3 and
        // ordinates 0, 0, 5, 2, 3, 7 give two points and the box {{0, 2}, {0, 3}}.
        int   pts = ords.length/dims;
        double   x, y, minx, miny, maxx, maxy;

        // Infinite starting bounds let the first point set both min and max.
        minx = Double.POSITIVE_INFINITY;
        miny = Double.POSITIVE_INFINITY;
        maxx = Double.NEGATIVE_INFINITY;
        maxy = Double.NEGATIVE_INFINITY;

        // 2D only
        for (int i=0; i < pts; i++)
        {
          x = ords[dims*i];
          y = ords[dims*i+1];

          minx = Math.min(minx, x);
          miny = Math.min(miny, y);

          maxx = Math.max(maxx, x);
          maxy = Math.max(maxy, y);
        }

        return new double[][]{{minx, maxx}, {miny, maxy}};
      }
    }
    else if (object instanceof JGeometry)
      {
        // Same scan as for a link's geometry, applied to a bare geometry.
        JGeometry geom = (JGeometry)object;
        double[]  ords =  geom.getOrdinatesArray();
        int   dims = geom.getDimensions();
        int   pts = ords.length/dims;
        double   x, y, minx, miny, maxx, maxy;

        minx = Double.POSITIVE_INFINITY;
        miny = Double.POSITIVE_INFINITY;
        maxx = Double.NEGATIVE_INFINITY;
        maxy = Double.NEGATIVE_INFINITY;

        // 2D only
        for (int i=0; i < pts; i++)
        {
          x = ords[dims*i];
          y = ords[dims*i+1];

          minx = Math.min(minx, x);
          miny = Math.min(miny, y);

          maxx = Math.max(maxx, x);
          maxy = Math.max(maxy, y);
        }

        return new double[][]{{minx, maxx}, {miny, maxy}};    
      }
      else
        return null;

    }

    /**
     * Width times height, e.g. {{0, 4}, {1, 3}} gives 8; 0.0 for null.
     */
    private double RTreeMBRArea(double[][] mbr)
    {
      if (mbr==null)
        return 0.0;

      return (mbr[0][1]-mbr[0][0])*(mbr[1][1]-mbr[1][0]);
    }

    /**
     * Smallest box covering both, e.g. {{0, 2}, {0, 2}} and {{1, 5}, {-1, 1}} give {{0, 5}, {-1,
     * 2}}.
     */
    private double[][] RTreeMBRUnion(double[][] mbr1, double[][] mbr2)
    {
      double minx = Math.min(mbr1[0][0], mbr2[0][0]);

      double maxx = Math.max(mbr1[0][1], mbr2[0][1]);
      double miny = Math.min(mbr1[1][0], mbr2[1][0]);
      double maxy = Math.max(mbr1[1][1], mbr2[1][1]);


      return new double[][]{{minx, maxx}, {miny, maxy}};
    }

    /**
     * Indexes object under the box of geom rather than its own; nothing is added when geom yields
     * no box.
     */
    private void addRTreeMBR(Object  object,  JGeometry geom)
    {      
      if (object == null && geom == null)
        return;
      
      double[][]   mbr = computeRTreeMBR(geom);
      
      if (mbr != null)
        p_rtree.addEntry(mbr, object);
    }

    /**
     * Only nodes and links are indexed; other objects are ignored.
     */
    private void addRTreeMBR(Object  object)
    {
      if (object instanceof Node)
      {
        Node node = (Node)object;
        double[][]   mbr = computeRTreeMBR(node);

        if (mbr != null)
          p_rtree.addEntry(mbr, node);
      }
      else if (object instanceof Link)
      {
        Link link = (Link)object;
        double[][]   mbr = computeRTreeMBR(link);

        if (mbr != null)
          p_rtree.addEntry(mbr, link);
      }
    }

    /**
     * The box to remove is recomputed from the element's current point or geometry, so this must
     * run before those change.
     */
    private void deleteRTreeMBR(Object  object)
    {
      if (object instanceof Node)
      {
        Node node = (Node)object;
        double[][]   mbr = computeRTreeMBR(node);

        if (mbr != null)
            p_rtree.removeEntry(mbr, node);
      }
      else if (object instanceof Link)
      {
        Link link = (Link) object;
        double[][]   mbr = computeRTreeMBR(link);

        if (mbr != null)
            p_rtree.removeEntry(mbr, link);
      }
    }

    /**
     * Called by a node or link before it takes newGeom, while its old box can still be computed.
     */
    void  updateRTReeMBR(Object object, JGeometry newGeom)
    {
      if (p_rtree == null)
        return;

      // A link without geometry spans its end nodes, so its box moves with a moving node.
      Link[]  linkArray = (object instanceof Node) ? ((Node)object).getIncidentLinks() : null;

      for (int i=0; linkArray != null && i < linkArray.length; i++)
      {
        // The other end's box; links with their own geometry, and links whose other end has no
        // point, are left alone.
        double[][]  otherMBR = computeRTreeMBR(linkArray[i].otherNode((Node)object));

        if (linkArray[i].getGeometry() != null || otherMBR == null)
          continue;

        deleteRTreeMBR(linkArray[i]);
        // The link's new box spans the node's new position and the other end, e.g. new point (4,
        // 1) and other end (0, 3) give {{0, 4}, {1, 3}}.
        p_rtree.addEntry(RTreeMBRUnion(computeRTreeMBR(newGeom), otherMBR), linkArray[i]);
      }

      // The element's own entry goes while its old point or geometry still yields the old box.
      deleteRTreeMBR(object);
      // a link that loses its geometry spans its end nodes again
      addRTreeMBR(object, (newGeom == null && object instanceof Link) ?
                          NetworkUtility.linkGeometry((Link)object) : newGeom);
    }

    /**
     * Bulk-loads the boxes of every node and link that has one; does nothing for non-spatial or
     * complex networks, which keep p_rtree null.
     */
    private void constructRTreeIndex()
    {
      if (!isSpatial() || p_metadata.isComplex())
        return;
      
      
      Object    obj;
      double[][]   mbr;
      int    size = this.getNoOfNodes() + this.getNoOfLinks();
      ArrayList mbrList = new ArrayList(size);
      ArrayList objList = new ArrayList(size);
      

      
      // A fresh tree replaces any earlier one.
      p_rtree = new RTree(2, 8, 1);
      
      for (Iterator iter = getNodes(); iter.hasNext();)
      {
        obj = iter.next();
        
        if (obj == null)
          continue;

        mbr = computeRTreeMBR(obj);
        if (mbr == null)
          continue;
        // Boxes and objects are appended together, so the i-th box belongs to the i-th object
        // handed to packTree.
        mbrList.add(mbr);
        objList.add(obj);
      }

      for (Iterator iter = getLinks(); iter.hasNext();)
      {
        obj = iter.next();
        
        if (obj == null)
          continue;
        
        mbr = computeRTreeMBR(obj);
        if (mbr == null)
          continue;
        mbrList.add(mbr);
        objList.add(obj);
      }
      
      try
      {
        p_rtree.packTree((double[][][])mbrList.toArray(new double[0][][]), objList.toArray());
      }
      catch (Exception e)
      {
        // Any failure while packing is rethrown unchecked with only its message.
        throw new RuntimeException(e.getMessage());
      }
    }

    /**
     * Returns the entries, nodes and links alike, that RTree.search gives for the query box; null
     * when the index is missing or empty.
     */
    private ArrayList getMatchesFromRTree(double[][] mbr)
    {
      ArrayList  list = null;

      if (p_rtree==null || p_rtree.getEntryCount()==0)
        return null;

      double   areaQuery = RTreeMBRArea(mbr);
      double   areaUni = RTreeMBRArea(p_rtree.getMBH());
      double   ratio = 0.0;

      // A query larger than the whole index is capped at ratio 1; a zero-area index gives ratio 0,
      // so the minimum capacity applies.
      if (areaQuery > areaUni)
        ratio = 1.0;
      else if (areaUni == 0.0)
        ratio = 0.0;
      else
        ratio = areaQuery/areaUni;

      // The capacity guesses the number of hits from the query's share of the index area: query
      // area 4 against 100 with 500 entries gives 0.04 * 500 * 1.05 = 21; at least 10 is used.
      int capacity = (int)Math.ceil(ratio*p_rtree.getEntryCount()*1.05); 
      
      list = new ArrayList(Math.max(capacity,10));

      p_rtree.search(mbr, list);

      return list;
    }

    /**
     * Square window of half-width delta around (x, y), e.g. (10, 20) with delta 2 gives {{8, 12},
     * {18, 22}}.
     */
    private ArrayList getMatchesFromRTree(double x, double y,  double delta)
    {
      double[][]  queryMBR = new double[][]{{x-delta, x+delta},
                                             {y-delta, y+delta}};
      return getMatchesFromRTree(queryMBR);
    }

    /**
     * Keeps only nodes, since the index holds links too.
     */
    private ArrayList getNodeMatchesFromRTree(double x, double y,  double delta)
    {
      double[][]  queryMBR = new double[][]{{x-delta, x+delta},
                                             {y-delta, y+delta}};
      ArrayList  list = getMatchesFromRTree(queryMBR);

      if (list == null)
        return list;

      for (ListIterator  iter = list.listIterator(); iter.hasNext();)
      {
        if (!(iter.next() instanceof Node))
          iter.remove();
      }
      return list;
    }

    /**
     * Keeps only links, since the index holds nodes too.
     */
    private ArrayList getLinkMatchesFromRTree(double x, double y,  double delta)
    {
      double[][]  queryMBR = new double[][]{ {x-delta, x+delta},
                                             {y-delta, y+delta}};
      ArrayList  list = getMatchesFromRTree(queryMBR);

      if (list == null)
        return list;

      for (ListIterator  iter = list.listIterator(); iter.hasNext();)
      {
        if (!(iter.next() instanceof Link))
          iter.remove();
      }

      return list;
    }

    private int getNoOfRTreeEntries()
    {
      if (p_rtree == null)
        return 0;
      else
        return p_rtree.getEntryCount();
    }

    /**
     * Width of the box getMBH returns for the index; 0.0 without an index or box.
     */
    private double getNetworkRTreeWidth()
    {
      if (p_rtree == null)
        return 0.0;

      double[][] mbr = p_rtree.getMBH();

      if (mbr == null)
        return 0.0;

      return mbr[0][1] - mbr[0][0];
    }

    /**
     * Height of the same box; 0.0 without an index or box.
     */
    private double getNetworkRTreeHeight()
    {
      if (p_rtree == null)
        return 0.0;

      double[][] mbr = p_rtree.getMBH();

      if (mbr == null)
        return 0.0;

      return mbr[1][1] - mbr[1][0];
    }

    /**
     * All nodes at the smallest distance from (pX, pY), ties included; null for non-spatial
     * networks and when there are no nodes or index entries.
     */
    public  Node[] nearestNode(double pX, double pY)
    {
      if (!this.isSpatial())
        return null;
      
      // Without index entries (e.g. a complex network) no window would ever find a node.
      if (this.getNoOfNodes() == 0 || getNoOfRTreeEntries() == 0)
        return null;
      
      double   netWidth = getNetworkRTreeWidth(),
               netHeight = getNetworkRTreeHeight(),
               netArea = netWidth*netHeight;

      // The starting half-width is the side of the average area per node: a 100 by 50 index with
      // 200 nodes gives sqrt(5000 / 200) = 5.
      double   avgNodeArea = netArea/getNoOfNodes();
      double   initRadius = Math.sqrt(avgNodeArea);

      // A zero-area extent (one node, or nodes on one line) would give a window that never grows.
      if (initRadius == 0.0)
        initRadius = 1.0;

      double   BREAKPT = 1.25;
      double   radius = initRadius;
      ArrayList   nodeList;

      nodeList = getNodeMatchesFromRTree(pX, pY, radius);

      // widen the search window until a candidate is found
      while (nodeList == null || nodeList.isEmpty())
      {
        // Each round multiplies the half-width by 1.25, e.g. 5, 6.25, 7.8125 and so on.
        radius *= BREAKPT;
        nodeList = getNodeMatchesFromRTree(pX, pY, radius);
      }

      // Starting at Double.MAX_VALUE lets the first candidate set the best distance.
      double   minD = Double.MAX_VALUE;
      double   d;
      Node     nearestNode;
      Vector     nearestNodeVector = new Vector();


      MDPointImpl    pointObj = new MDPointImpl(pX, pY);

      // The window is square, so a nearer node may lie just outside it: search once more with
      // the smallest distance found, widened so that rounding cannot leave that node out.
      for (Iterator iter = nodeList.iterator(); iter.hasNext();)
        minD = Math.min(minD, ((Node)iter.next()).distance(pointObj));
      // E.g. with half-width 5 the first window may hold only a node at offset (5, 5), about 7.07
      // away, while a node at offset (0, 6) is nearer; the second window, of half-width about
      // 8.84, takes it in.
      nodeList = getNodeMatchesFromRTree(pX, pY, minD * BREAKPT);

      // Candidates from the second search are compared by exact distance, and all nodes at an
      // equal distance are kept.
      for (Iterator iter = nodeList.iterator(); iter.hasNext();)
      {
        nearestNode = (Node)iter.next();

        d = nearestNode.distance(pointObj);

        if (d < minD)
        {
          minD = d;
          nearestNodeVector.clear();
          nearestNodeVector.add(nearestNode);
        }
        else if (d == minD)
          nearestNodeVector.add(nearestNode);
      }

      if (nearestNodeVector.size()==0)
        return null;

      return (Node[]) nearestNodeVector.toArray(new Node[0]);
    }

    /**
     * Same search as nearestNode, for links, measuring distance to each link's geometry or, when
     * it has none, to NetworkUtility.linkGeometry of the link.
     */
    public  Link[] nearestLink(double pX, double pY)
    {
      if (!this.isSpatial())
        return null;

      if (this.getNoOfLinks() == 0 || getNoOfRTreeEntries() == 0)
        return null;

      double   netWidth = getNetworkRTreeWidth(),
               netHeight = getNetworkRTreeHeight(),
               netArea = netWidth*netHeight;

      // The starting half-width still uses the area per node, as in nearestNode.
      double   avgNodeArea = netArea/getNoOfNodes();
      double   initRadius = Math.sqrt(avgNodeArea);

      // A zero-area extent (one node, or nodes on one line) would give a window that never grows.
      if (initRadius == 0.0)
        initRadius = 1.0;

      double   BREAKPT = 1.25;
      double   radius = initRadius;
      ArrayList   linkList;

      linkList = getLinkMatchesFromRTree(pX, pY, radius);

      // widen the search window until a candidate is found
      while (linkList==null || linkList.isEmpty())
      {
        radius *= BREAKPT;
        linkList = getLinkMatchesFromRTree(pX, pY, radius);
      }

      double   minD = Double.MAX_VALUE;
      double   d;
      Link     nearestLink;
      Vector     nearestLinkVector = new Vector();


      double    pointArr[] = new double[] {0.0, 0.0};

      // The window is square, so a nearer link may lie just outside it: search once more with
      // the smallest distance found, widened so that rounding cannot leave that link out.
      for (Iterator iter = linkList.iterator(); iter.hasNext();)
      {
        nearestLink = (Link)iter.next();
        JGeometry  geom = nearestLink.getGeometry();
        if (geom == null)
          geom = NetworkUtility.linkGeometry(nearestLink);
        minD = Math.min(minD, NetworkUtility.ptLinstringDistance(geom, pointArr, pX, pY));
      }
      linkList = getLinkMatchesFromRTree(pX, pY, minD * BREAKPT);

      for (Iterator iter = linkList.iterator(); iter.hasNext();)
      {
        nearestLink = (Link)iter.next();
        
        JGeometry  geom = nearestLink.getGeometry();
        
        if (geom == null)
          geom = NetworkUtility.linkGeometry(nearestLink);

        // Distance from (pX, pY) to the link's line string by NetworkUtility.ptLinstringDistance,
        // with pointArr passed along on each call.
        d = NetworkUtility.ptLinstringDistance(geom, pointArr, pX, pY);

        if (d < minD)
        {
          minD = d;
          nearestLinkVector.clear();
          nearestLinkVector.add(nearestLink);
        }
        else if (d == minD)
          nearestLinkVector.add(nearestLink);
      }

      if (nearestLinkVector.size()==0)
        return null;
      else
        return (Link[]) nearestLinkVector.toArray(new Link[0]);
    }

}
