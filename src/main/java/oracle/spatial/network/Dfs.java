package oracle.spatial.network;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

/**
 *    A graph is connected if there is a path from any vertex to any other vertex. 
 *    Otherwise, the graph is disconnected.
 *    
 *    * Start at any vertex v, perform DFS from v
 *    * If all vertices are visited, the graph is connected
 *    * Otherwise, there is a vertex u such that there is no path from v to u 
 *    * Execute DFS from u, and recursively continue
 *    * A forest is formed. [disconnected graphs]
 *
 *    For each tree Ti in the forest, Ui is the vertex set. Keep an array to
 *    record nodes in each tree. ti Tj, ! Ui \cap Uj = Null. \cup Ui = V.
 *    
 *    There are |T| trees, therefore there could be |T| connected components.
 */
class Dfs {    
  /**
   * Counts pushes across all calls; it is static and never reset.
   */
  private static int counter = 0;  
  private static String dbUrl = "jdbc:oracle:oci8:@";
  private static String databaseUser = "<database-user>";
  private static String databasePassword = "<database-password>";

  /**
   * protected constructor
   */
  protected Dfs() {}

  /**
   * Identify the all isolated components. 
   * @return number of components
   *
   */
  protected static int findComponents(Network pNetwork) {
    int nNoOfNodes = pNetwork.getNoOfNodes();
    int nNoOfLinks = pNetwork.getNoOfLinks();
    // collect the active nodes of pNetwork
    Set nodeSet = new HashSet(nNoOfNodes);
    Set visitedNodes = new HashSet(nNoOfNodes);

    for (Iterator nIt = pNetwork.getNodes(); nIt.hasNext();) {
      Node node = (Node) nIt.next();
      // Only active nodes seed components; their component number is reset to 0 before the walk.
      if (node.isActive()) {
        node.setComponentNo(0);
        nodeSet.add(node);
      }
    }

    int componentNo = 0;

    Stack stack = new Stack();
    Node tmpNode = null, iNode = null;
    Link incidentLink = null;
    Link[] incidentLinks = null;
    double duration = 0;
    // start process components
    while (nodeSet.size() >= 0) {
      // get the "root"
      if (stack.empty()) {
        if (nodeSet.size() == 0) {
          break;
        }
        // An arbitrary remaining node roots a new component. The component count equals the number
        // of roots taken.
        tmpNode = (Node) nodeSet.iterator().next();
        if (tmpNode == null) {
          break;
        }
        stack.push(tmpNode);
        nodeSet.remove(tmpNode);
        componentNo++;
      }
      else {
        tmpNode = (Node) stack.pop();
      }
      // A node can be pushed by several neighbours before it is popped, so repeats are skipped
      // here.
      if (visitedNodes.contains(tmpNode)) {
        continue;
      }
      iNode = tmpNode;
      iNode.setComponentNo(componentNo);
      visitedNodes.add(tmpNode);
      incidentLinks = iNode.getIncidentLinks();
      if (incidentLinks != null) {
        for (int i = 0; i < incidentLinks.length; i++) {
          incidentLink = incidentLinks[i];
          // Links are undirected for this walk; step to whichever endpoint is not the current
          // node.
          tmpNode = (iNode == incidentLink.getStartNode())
                        ? incidentLink.getEndNode() : incidentLink.getStartNode();
          // Only links and neighbours whose getState() is true are followed. Removing the
          // neighbour from nodeSet stops it from becoming a later root.
          if (incidentLink.getState() && tmpNode.getState() && ! visitedNodes.contains(tmpNode)) {
            stack.push(tmpNode);
            nodeSet.remove(tmpNode);
            counter++;
          }
        }
      }
    }
    nodeSet.clear();
    nodeSet = null;
    stack.clear();
    stack = null;
    visitedNodes.clear();
    visitedNodes = null;
    return componentNo;
  }

  /**
   * Identify the isolated components.
   * @return a vector with the node set of each component
   */
  static Vector findComponentVector(Network pNetwork) {
    Vector components = new Vector();
    int nNoOfNodes = pNetwork.getNoOfNodes();
    int nNoOfLinks = pNetwork.getNoOfLinks();
    // collect the active nodes of pNetwork
    Set nodeSet = new HashSet(nNoOfNodes);
    Set visitedNodes = new HashSet(nNoOfNodes);

    for (Iterator nIt = pNetwork.getNodes(); nIt.hasNext();) {
      Node node = (Node) nIt.next();
      if (node.isActive()) {
        node.setComponentNo(0);
        nodeSet.add(node);
      }
    }

    int componentNo = 0;

    Stack stack = new Stack();
    Node tmpNode = null, iNode = null;
    Link incidentLink = null;
    Link[] incidentLinks = null;
    double duration = 0;
    // start process components
    HashMap componentMap = new HashMap();
    while (nodeSet.size() >= 0) {
      // get the "root"
      if (stack.empty()) {
        if (nodeSet.size() == 0) {
          break;
        }
        tmpNode = (Node) nodeSet.iterator().next();
        if (tmpNode == null) {
          break;
        }
        stack.push(tmpNode);
        nodeSet.remove(tmpNode);
        componentNo++;
        // add to a vector
        componentMap.put(new Integer(componentNo), new HashSet());
      }
      else {
        tmpNode = (Node) stack.pop();
      }
      if (visitedNodes.contains(tmpNode)) {
        continue;
      }
      iNode = tmpNode;
      ((Set) componentMap.get(new Integer(componentNo))).add(tmpNode);
      visitedNodes.add(tmpNode);
      incidentLinks = iNode.getIncidentLinks();
      if (incidentLinks != null) {
        for (int i = 0; i < incidentLinks.length; i++) {
          incidentLink = incidentLinks[i];
          tmpNode = (iNode == incidentLink.getStartNode())?incidentLink.getEndNode():incidentLink.getStartNode();
          if (incidentLink.getState() && tmpNode.getState() && ! visitedNodes.contains(tmpNode)) {
            stack.push(tmpNode);
            nodeSet.remove(tmpNode);
          }
        }
      }
    }
    nodeSet.clear();
    nodeSet = null;
    stack.clear();
    stack = null;
    visitedNodes.clear();
    visitedNodes = null;

    if (componentMap.size() > 0) {
      for (int i = 1; i <= componentNo; i++) {
        components.add(componentMap.get(new Integer(i)));
      }
    }
    return components;
  }

  //--------------------------------------------------------------------------
  /**
   * Main method for testing Graph Searching
   */
  public static void main(String[] argv) {
    int minNodeSum = 4 * 100000;
    int minNodeNum = 2 * 2;
    double northBound = 100.0, eastBound = 100.0;
    int pTopology = 1;
    int pBridges = 1;
    int pTraffic = 10;
    try {
      NDMTimer t = new NDMTimer();
      OracleDriver oracledriver = new OracleDriver();

      DriverManager.registerDriver(oracledriver);
      Connection jdbcConn = DriverManager.getConnection(dbUrl, databaseUser, databasePassword);
      try {

      boolean bFillNetworkNodeTable = false;
      int i = 0;
      for (String nName : (Set<String>) NetworkManager.readNetworkMetadata(jdbcConn).keySet()) {
        System.out.println("Network: " + nName);
        Network net = NetworkManager.readNetwork(jdbcConn, nName, bFillNetworkNodeTable);
        System.out.println("read Network:" + nName + "  takes " + t.deltaDuration() + " sec ...");
        Vector vComponents = findComponentVector(net);
        int size = vComponents.size();
        System.out.println("Network:" + nName + " has " + size + " components...");
        int[] a = new int[size + 1];
        // a[0] stays 0; a[j + 1] holds the size of component j + 1.
        for (int j = 0; j <= size; j++) {
          a[j] = 0;
        }
        int s = 0;
        for (int j = 0; j < vComponents.size(); j++) {
          Set set = (Set) vComponents.elementAt(j);
          a[j + 1] = set.size();
          s += set.size();
        }
        // Every traversed node lands in exactly one set, so the sum is the number of nodes reached
        // from the roots.
        if (s != net.getNoOfNodes()) {
          System.out.println("Error in Finding Connected Components !" + s + "vs. " + net.getNoOfNodes());
        }
        else {
          System.out.println("Find Connected Components OK !");
        }
        System.out.println("op takes " + t.deltaDuration() + "sec...");
      }
      } finally {
        jdbcConn.close();
      }
    } catch (Exception E) {E.printStackTrace();}
  }
}
