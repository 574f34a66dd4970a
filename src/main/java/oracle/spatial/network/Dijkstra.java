package oracle.spatial.network;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/***
 * A class that implements the Dijkstra's shortest-path algorithm.
 */

class Dijkstra {

  /**
   * 1.0/0.0 is positive infinity in IEEE arithmetic. Any finite candidate cost is lower, so the
   * first relaxation of a node always succeeds.
   */
  private static final double INFINITY = 1.0/0.0;

  /**
  * Computes all shortest paths from a node under the specified constraint.
  * @param network : the network to search.
  * @param userNodeID : the starting node ID.
  * @param constraint : the specified constraint.
  */
  protected static Path[] shortestPaths(Network network, int userNodeID, NetworkConstraint constraint) throws NetworkDataException
  {
      // A null constraint means no constraints at all, not an array holding null.
      NetworkConstraint[] constraints = null;
      if( constraint != null ){
          constraints = new NetworkConstraint[1];
          constraints[0] = constraint;
      }
      return shortestPaths(network, userNodeID, constraints);
  }

  protected static Path[] shortestPaths(Network network, int userNodeID, NetworkConstraint[] constraints) throws NetworkDataException
  {
      Path[] paths = null;
      // Runs the unbounded search, then traces a path to every node it reached.
      Hashtable table = findParentTable( network, userNodeID, constraints);
      if( table == null ){
          return null;
      }

      // An empty table, from a missing or inactive source, has no "NODE" entry.
      Hashtable parentNodeTable=(Hashtable)table.get("NODE");

      if(parentNodeTable == null){
          return null;
      }

      Node userNode = network.getNode(userNodeID);
      Path path;
      PriorityQueue Q = new PriorityQueue();
      // Trace a path to every node reached
      Enumeration keys = parentNodeTable.keys();
      while (keys.hasMoreElements() ){
          Node node = (Node)keys.nextElement();
          path = tracePath(table, userNode, node );
          if( path != null ){
              Q.insert(path);
          }
      }

      if( Q.size()== 0 ){
          return null;
      }

      Vector vPath = Q.toVector();


      // Release resources
      Q = null;
      path = null;
      keys = null;
      parentNodeTable = null;

      table = null;
      if( vPath.size() > 0 ){
          paths = (Path[])vPath.toArray(new Path[0]);
          int maxID = network.getMaxPathID();
          for( int i=0; i<paths.length; i++ ){
              try{
                  // IDs follow the network's current maximum in array order: a maximum of 7 and
                  // three paths give 8, 9 and 10. A failed setID is printed, and that index's ID
                  // is skipped.
                  paths[i].setID(maxID+1+i);
              }
              catch(Exception e){
                  e.printStackTrace();
              }
          }
      }

      vPath = null;

      return paths;
  }

   /*****************************
    *   returns an array of shortest paths for all nodes *from* the
    * passed node (this is the reverse network direction)
    *****************************/
  protected static Path[] shortestReachingPaths(Network network, int userNodeID, NetworkConstraint[] constraints) 
           throws NetworkDataException
  {
      Path[] paths = null;
      // Integer.MAX_VALUE turns the nearest-neighbour bound off, so the whole reverse-reachable
      // part is searched.
      Hashtable table = findReachingParentTable( network, userNodeID, constraints, Integer.MAX_VALUE);
      if( table == null ){
          return null;
      }

      Hashtable parentNodeTable=(Hashtable)table.get("NODE");

      if(parentNodeTable == null){
          return null;
      }

      Node userNode = network.getNode(userNodeID);
      Path path;
      PriorityQueue Q = new PriorityQueue();
      // Trace a path from every node reached
      Enumeration keys = parentNodeTable.keys();
      while (keys.hasMoreElements() ){
          Node node = (Node)keys.nextElement();
          path = traceReachingPath(table, userNode, node);
          if( path != null ){
              Q.insert(path);
          }
      }
      if( Q.size()== 0 ){
          return null;
      }
      Vector vPath = Q.toVector();
      // Release resources
      Q = null;
      path = null;
      keys = null;
      parentNodeTable = null;
      table = null;
      if( vPath.size() > 0 ){
          paths = (Path[])vPath.toArray(new Path[0]);
          int maxID = network.getMaxPathID();
          for( int i=0; i<paths.length; i++ ){
              try{
                  paths[i].setID(maxID+1+i);
              }
              catch(Exception e){
                  e.printStackTrace();
              }
          }
      }
      vPath = null;
      return paths;
  }

  static Hashtable findParentTable( Network network, int userNodeID, NetworkConstraint constraint) throws NetworkDataException {
      NetworkConstraint[] constraints = null;
      if( constraint != null ){
          constraints = new NetworkConstraint[1];
          constraints[0] = constraint;
      }
      return findParentTable( network, userNodeID, constraints);
  }

  /**
   * A null constraint becomes a null array rather than an array holding null. The two-node search
   * calls every entry without a null test.
   */
  static Hashtable findParentTable( Network network, int userNodeID, int userNode2ID, NetworkConstraint constraint) throws NetworkDataException {
      NetworkConstraint[] constraints = null;
      if( constraint != null ){
          constraints = new NetworkConstraint[1];
          constraints[0] = constraint;
      }
      return findParentTable( network, userNodeID, userNode2ID, constraints);
  }

  static Hashtable findParentTable( Network network, int userNodeID, NetworkConstraint[] constraints) throws NetworkDataException {
      return findParentTable( network, userNodeID, constraints, Integer.MAX_VALUE);
  }

  static Hashtable findParentTable( Network network, int userNodeID, int userNodeID2, NetworkConstraint[] constraints) throws NetworkDataException {
      // Initialization
      Hashtable table =  new Hashtable(network.getNoOfNodes());
      Hashtable parentNodeTable = new Hashtable(network.getNoOfNodes());
      Hashtable parentLinkTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
      PriorityQueue Q = new PriorityQueue();

      // Start with the source node
      Node node = network.getNode(userNodeID);

      // A missing or inactive source gives an empty table, not null. Callers then find no "NODE"
      // entry and return null.
      if( node == null || !node.getState()){
          return table;
      }

      Node node2 = network.getNode(userNodeID2);
      // An unknown or inactive target also ends the search before anything is explored.
      if( node2 == null || !node2.getState() ){
          return table;
      }

      boolean hasNodeCost = network.hasNodeCost();

      // Initialize all nodes with INFINITY
      Node n;
      for( Iterator it = network.getNodes(); it.hasNext(); ){
          n = (Node)it.next();
          if( node == n ){
            setPathCost(n,pathCostTable,0);
          }
          else{
            setPathCost(n,pathCostTable,INFINITY);
          }
      }

      // This overwrites the 0 just stored, so totals include the source's own cost. Source cost 2,
      // link cost 5 and neighbour cost 1 give the neighbour 2 + 5 + 1 = 8.
      setPathCost(node,pathCostTable,node.getCost());
      setPathDuration(node,pathDurationTable,node.getDuration());
      Q.insert( new CostNode(node, node.getCost()) );
      double cost = 0;
      double duration = 0;
      int currDepth = 0;
      double currCost = 0;
      double currDuration = 0;
      Vector nLinkVec = null;
      Vector nNodeVec = null;
      double bestCost = Double.MAX_VALUE;
      Link l = null;
      boolean isDirected = network.isDirected();
      // node is reused for the node being expanded, so keep the source
      Node sourceNode = node;
      // Repeatedly take the closest node and
      // update the distance for each of its children as needed
      while(!Q.isEmpty()){
          node = ((CostNode)Q.deleteMin()).getNode();

          // Entries leave the queue in nondecreasing cost order, so with nonnegative costs no node
          // expanded from here on can give the target a cheaper total. Until the target is first
          // relaxed, bestCost is Double.MAX_VALUE and nothing is cut off. If the target is never
          // reached, the whole reachable part is searched.
          if( getPathCost(node,pathCostTable) > bestCost ){
              // no cheaper path to the target node remains
              break;
          }
          // Nodes must be NodeImpl instances, since the cast throws ClassCastException otherwise.
          // A node without a link vector is dequeued and dropped.
          nLinkVec = ((NodeImpl)node).getNextLinkVector();
          
          // no next links so drop out
          if( nLinkVec == null ){
              continue;
          }
          
          for (Iterator iter = nLinkVec.iterator(); iter.hasNext();) {
              Link aLink = (Link) iter.next();
              
              // A link can be listed at either end, so the far node is whichever end is not the
              // expanded node. A link from a node to itself makes testNode the node itself.
              Node testNode = node == aLink.getStartNode() 
                  ? aLink.getEndNode() : aLink.getStartNode();
              
              boolean constraintBlock = false;
              // Test for all constraints
              if(constraints != null){
                  l = null;
                  NetworkConstraint constraint = null;
                  Node pNode = (Node)parentNodeTable.get(node);
                  if( constraints != null ){
                      // l is the link used to reach the expanded node. It is null at the source,
                      // which has no parent.
                      l = pNode == null?null:(Link)parentLinkTable.get(node);
                  }
                  for( int i=0; i< constraints.length; i++ ){
                      constraint = constraints[i];
                    cost = getPathCost(node,pathCostTable) + aLink.getCost() + testNode.getCost();
                    currDepth = getDepth(node,sourceNode,parentNodeTable);
                    currDepth+=1;
                    duration = getPathDuration(node,pathDurationTable)+aLink.getDuration() + testNode.getDuration();
                    currCost = getPathCost(node,pathCostTable);
                    // This second assignment is the value handed to the constraint. The depth it
                    // sees is that of the expanded node: 0 for the source, 1 for its neighbours.
                    currDepth = getDepth(node,sourceNode,parentNodeTable);
                    currDuration = getPathDuration(node,pathDurationTable);
                    AnalysisInfoImpl info;
                    // If the constraint requires passed in links etc then update

                    info = new AnalysisInfoImpl(sourceNode,
                        node, testNode, l, aLink, currDepth,
                        currCost, null, null);

                    info.setCurrentDuration(currDuration);

                    if (constraint.requiresPathLinks() ) {
        
                      // path from the source to the current node
                      nLinkVec = getPathLinkVec(parentNodeTable,node,sourceNode);
                      nNodeVec = getPathNodeVec(parentNodeTable,node,sourceNode);
                      info.setPathLinkVec(nLinkVec);
                      info.setPathNodeVec(nNodeVec);
                    }

                    // If this constraint has been satisfied then keep going
                    // Otherwise do not expand this hood
                    if (!constraint.isSatisfied(info) ) {
                        // The first constraint that fails blocks the link, and later constraints
                        // are not asked.
                        constraintBlock = true;
                        break;
                    }
                    else if( aLink != null && !aLink.getState() ) {
                        constraintBlock = true;
                        break;
                    } else if (testNode != null && !testNode.getState() ) {
                        // Very important to test against a broken from node.
                        constraintBlock = true;
                        break;
                    }
                  }
              }
              // The state check is repeated here because the loop above runs only when constraints
              // are given. Either way, an inactive link or far node is never relaxed.
              if( (aLink != null && !aLink.getState())
                      || (testNode != null && !testNode.getState()) ) {
                  constraintBlock = true;
              }

              if( constraintBlock ){
                  continue;
              }
              
              cost = 0;
              duration = 0;
              cost = getPathCost(node,pathCostTable) + aLink.getCost() + testNode.getCost();
              duration = getPathDuration(node,pathDurationTable)+aLink.getDuration() + testNode.getDuration();
              
              // remember the cheapest cost found so far to the target node
              if (testNode == node2) {
                  if (cost < bestCost) {
                      bestCost = cost;
                  } 
              }
              
              // The test is strictly greater, so a second route of equal cost leaves the
              // first-found parent and link in place. Unreached nodes hold INFINITY, so their
              // first relaxation always succeeds.
              if (getPathCost(testNode,pathCostTable) > cost ){
                setPathCost(testNode,pathCostTable,cost);
                setPathDuration(testNode,pathDurationTable,duration);
                // The queue has no decrease-key, so a node improved twice sits in it twice. The
                // cheaper entry expands it first. The stale one expands it again with the same
                // table cost, so the candidate totals repeat those of the first expansion.
                Q.insert(new CostNode(testNode,cost));
                // Only relaxed nodes become keys. Under nonnegative costs the parent tables
                // therefore list exactly the reached nodes other than the source, and tracePath
                // walks them back to it.
                parentNodeTable.put(testNode,node);
                parentLinkTable.put(testNode,aLink);
              }
          } // for - links
      }

      // Populate the tables
      table.put("NODE",parentNodeTable);
      table.put("LINK",parentLinkTable);
      table.put("COST",pathCostTable);
      table.put("DURATION",pathDurationTable);
      parentNodeTable = null;
      parentLinkTable = null;
      pathCostTable = null;
      return table;
  }

  /**
   * Modified version of the Dijkstra method that handles two goal or termination conditions:
   * (1) A maximum nearest neighbor count that is reached. 
   * The nodeCountInfo structure holds the costs of the goal nodes found. This condition is inactive if maxCount is Integer.MAX_VALUE
   * (2) A set of nodes that are accepted by a GoalNode test
   */
  static Hashtable findParentTable( Network network, int userNodeID, 
          NetworkConstraint[] constraints, int maxCount) throws NetworkDataException {
      return findParentTable(network,  userNodeID,  
         constraints,  maxCount, (GoalNode)null);
  }
    
  static Hashtable findParentTable( Network network, int userNodeID, 
          NetworkConstraint[] constraints, int maxCount, GoalNode goalNodeTest) throws NetworkDataException {
      // Initialization
      Hashtable table =  new Hashtable(network.getNoOfNodes());
      Hashtable parentNodeTable = new Hashtable(network.getNoOfNodes());
      Hashtable parentLinkTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
      PriorityQueue Q = new PriorityQueue();

      // Start with the source node
      Node node = network.getNode(userNodeID);

      if( node == null || !node.getState() ){
          return table;
      }

      boolean hasNodeCost = network.hasNodeCost();

      // Initialize all nodes with INFINITY
      Node n;
      for( Iterator it = network.getNodes(); it.hasNext(); ){
          n = (Node)it.next();
          if( node == n ){
              setPathCost(n,pathCostTable,0);
          }
          else{
              setPathCost(n,pathCostTable,INFINITY);
          }
      }

      setPathCost(node,pathCostTable,node.getCost());
      setPathDuration(node,pathDurationTable,node.getDuration());
      Q.insert( new CostNode(node, node.getCost()) );
      double cost = 0;
      double duration = 0;
      int currDepth = 0;
      double currCost = 0;
      double currDuration = 0;
      Vector nLinkVec = null;
      Vector nNodeVec = null;
      double bestCost = Double.MAX_VALUE;
      Link l = null;
      boolean isDirected = network.isDirected();
      // node is reused for the node being expanded, so keep the source
      Node sourceNode = node;
      
      //  Maintain the costs of the goal nodes found so far, one per node.
      //  The highest cost is used for halting the distance expansion for the queue
      HashMap nodeCountInfo = new HashMap();
      
      // Repeatedly take the closest node and
      // update the distance for each of its children as needed
      boolean countMaxActive = true;
      
      while(!Q.isEmpty()){
        node = ((CostNode)Q.deleteMin()).getNode();

        nLinkVec = ((NodeImpl)node).getNextLinkVector();

        // no next links so drop out
        if( nLinkVec == null ){
           continue;
        }
        
        // test the goal node sets and if filled then set the bestCost equal to the max in the set
        if (maxCount != Integer.MAX_VALUE && countMaxActive == true &&  nodeCountInfo.size() >= maxCount) {
            // Double.MIN_VALUE is the smallest positive double, not the most negative. Goal costs
            // that are all zero therefore yield a bound just above zero, which still lets
            // zero-cost nodes expand.
            double maxCost = Double.MIN_VALUE;
            for (Iterator iter = nodeCountInfo.values().iterator(); iter.hasNext();) {
                double aDist = ((Double) (iter.next())).doubleValue();
                if (aDist > maxCost) {
                    maxCost = aDist;
                } 
            }
            bestCost = maxCost;
            // Set once: goals found after the count is met neither raise nor lower the bound.
            countMaxActive = false;
        }
        // Here the loop continues rather than breaks, so the queue is drained, but nodes above the
        // bound are not expanded.
        if( getPathCost(node,pathCostTable) > bestCost ){
            // beyond the cost bound, do not expand
            continue;
        }
        
        // Test for all links
        for( Iterator it2 = nLinkVec.iterator(); it2.hasNext(); ){
           Link aLink = (Link)it2.next();
           Node testNode = node == aLink.getStartNode() ? aLink.getEndNode() : aLink.getStartNode();
           
           boolean constraintBlock = false;
           // Test for all constraints
           if(constraints != null){
              l = null;
              NetworkConstraint constraint = null;
              Node pNode = (Node)parentNodeTable.get(node);
              if( constraints != null ){
                 l = pNode == null?null:(Link)parentLinkTable.get(node);
              }
              for( int i=0; i< constraints.length; i++ ){
                 constraint = constraints[i];
                 // Null entries are skipped here, which lets nearestNeighbors wrap a null
                 // constraint in a one-element array.
                 if( constraint == null ){
                    continue;
                 }
                 cost = getPathCost(node,pathCostTable) + aLink.getCost() + testNode.getCost();

                 currDepth = getDepth(node,sourceNode,parentNodeTable);
                 currDepth+=1;
                 
                 duration = getPathDuration(node,pathDurationTable)+aLink.getDuration() + testNode.getDuration();

                 currCost = getPathCost(node,pathCostTable);

                 currDepth = getDepth(node,sourceNode,parentNodeTable);

                 currDuration = getPathDuration(node,pathDurationTable);

                 AnalysisInfoImpl info;
                 // If the constraint requires passed in links etc then update
                 info = new AnalysisInfoImpl(sourceNode, node,
                    testNode, l, aLink, currDepth, currCost, null, null);

                 info.setCurrentDuration(currDuration);

                 if (constraint.requiresPathLinks() ) {

                    // path from the source to the current node
                    nLinkVec = getPathLinkVec(parentNodeTable,node,sourceNode);
                    nNodeVec = getPathNodeVec(parentNodeTable,node,sourceNode);

                    info.setPathLinkVec(nLinkVec);
                    info.setPathNodeVec(nNodeVec);
                 }

                 // If this constraint has been satisfied then keep going
                 // Otherwise do not expand this hood
                 if (!constraint.isSatisfied(info)) {
                    constraintBlock = true;
                    break;
                 }
                 else if( aLink != null && !aLink.getState() ){
                    constraintBlock = true;
                    break;

                 } else if (testNode != null && !testNode.getState() ) {
                    // Very important to test against a broken from node.
                    constraintBlock = true;
                    break;
                 }
              }
           }
           if( (aLink != null && !aLink.getState())
                   || (testNode != null && !testNode.getState()) ){
              constraintBlock = true;
           }
           
           if( constraintBlock ){
              continue;
           }
           
           double link_cost = 0.0;
           double node_cost = 0.0;
           double link_duration = 0.0;
           double node_duration = 0.0;
           
           link_cost = aLink.getCost();
           link_duration = aLink.getDuration();
           node_cost = testNode.getCost();
           node_duration = testNode.getDuration();
           cost = getPathCost(node,pathCostTable)  + link_cost + node_cost;
           duration = getPathDuration(node,pathDurationTable) + link_duration + node_duration;

           if (getPathCost(testNode,pathCostTable) > cost ){
              setPathCost(testNode,pathCostTable,cost);
              setPathDuration(testNode,pathDurationTable,duration);
              Q.insert(new CostNode(testNode,cost));
              // this nearest neighbor loop maintains the set of closest goal node costs
              if (maxCount != Integer.MAX_VALUE) {
                  // With no goal test, every relaxed node counts toward maxCount, once however
                  // often it is improved.
                  if (goalNodeTest == null || goalNodeTest.isGoal(testNode)) {
                      nodeCountInfo.put(testNode, new Double(cost));
                  }
              }
              parentNodeTable.put(testNode,node);
              parentLinkTable.put(testNode,aLink);
           }
        } // for - links
      }

      // Populate the tables
      table.put("NODE",parentNodeTable);
      table.put("LINK",parentLinkTable);
      table.put("COST",pathCostTable);
      table.put("DURATION",pathDurationTable);

      return table;
  }
    
    
  /**
   * Find the k goal nodes as indicated by the array provided. The search stops
   * expanding nodes beyond the highest goal cost once all the k goal nodes have been reached.
   * The nearest neighbor case is not handled here.
   */
  static Hashtable findParentTable( Network network, int userNodeID, 
          int[] nodeIDs_of_goals, NetworkConstraint constraint) throws NetworkDataException {
      NetworkConstraint[] constraints = null;
      if( constraint != null ){
          constraints = new NetworkConstraint[1];
          constraints[0] = constraint;
      }
      return findParentTable( network, userNodeID, nodeIDs_of_goals, constraints);
  }
    
  /**
   * Modified version of the Dijkstra method that stops expanding nodes beyond
   * the highest goal cost once all the given goal nodes have been reached.
   */
  static Hashtable findParentTable( Network network, int userNodeID, 
          int[] nodeIDs_of_goals, NetworkConstraint[] constraints) throws NetworkDataException {
      // Initialization
      Hashtable table =  new Hashtable(network.getNoOfNodes());
      Hashtable parentNodeTable = new Hashtable(network.getNoOfNodes());
      Hashtable parentLinkTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
      PriorityQueue Q = new PriorityQueue();

      // With no goal ids, targetsCount stays Integer.MAX_VALUE and the bound is never set, giving
      // a full search.
      int targetsCount = Integer.MAX_VALUE;
      if (nodeIDs_of_goals != null) {
          targetsCount = nodeIDs_of_goals.length;
      }
      //  hang onto the costs of all found goal nodes
      HashMap goalNodeCost = new HashMap();
      HashSet goalNodes = new HashSet();
      if (nodeIDs_of_goals != null) {
          for (int i = 0; i < nodeIDs_of_goals.length; i++) {
              goalNodes.add(new Integer(nodeIDs_of_goals[i]));
          }
      }
      
      // Start with the source node
      Node node = network.getNode(userNodeID);

      if( node == null || !node.getState() ){
          return table;
      }

      boolean hasNodeCost = network.hasNodeCost();

      // Initialize all nodes with INFINITY
      Node n;
      for( Iterator it = network.getNodes(); it.hasNext(); ){
          n = (Node)it.next();
          if( node == n ){
              setPathCost(n,pathCostTable,0);
          }
          else{
              setPathCost(n,pathCostTable,INFINITY);
          }
      }


      setPathCost(node,pathCostTable,node.getCost());
      setPathDuration(node,pathDurationTable,node.getDuration());
      Q.insert( new CostNode(node, node.getCost()) );
      double cost = 0;
      double duration = 0;
      int currDepth = 0;
      double currCost = 0;
      double currDuration = 0;
      Vector nLinkVec = null;
      Vector nNodeVec = null;
      double bestCost = Double.MAX_VALUE;
      Link l = null;
      boolean isDirected = network.isDirected();
      // node is reused for the node being expanded, so keep the source
      Node sourceNode = node;
      
      // Repeatedly take the closest node and
      // update the distance for each of its children as needed
      boolean countMaxActive = true;
      
      while(!Q.isEmpty()){
        node = ((CostNode)Q.deleteMin()).getNode();

        nLinkVec = ((NodeImpl)node).getNextLinkVector();

        // no next links so drop out
        if( nLinkVec == null ){
           continue;
        }
        // test the goal node sets and if filled then set the bestCost equal to the max in the set
        if (targetsCount != Integer.MAX_VALUE && countMaxActive == true &&  goalNodeCost.size() == targetsCount) {
            double maxCost = Double.MIN_VALUE;
            for (Iterator iter = goalNodeCost.values().iterator(); iter.hasNext();) {
                double aDist = ((Double) (iter.next())).doubleValue();
                if (aDist > maxCost) {
                    maxCost = aDist;
                } 
            }
            bestCost = maxCost;
            countMaxActive = false;
        }
        if( getPathCost(node,pathCostTable) > bestCost ){
            // beyond the cost bound, do not expand
            continue;
        }
        // Test for all links
        for( Iterator it2 = nLinkVec.iterator(); it2.hasNext(); ){
           Link aLink = (Link)it2.next();
           Node testNode = node == aLink.getStartNode() ? aLink.getEndNode() : aLink.getStartNode();
           
           // do not travel straight back to the parent node
           if ( (Node)parentNodeTable.get(node) == testNode) {
               continue;
           }
           
           boolean constraintBlock = false;
           // Test for all constraints
           if(constraints != null){
              l = null;
              NetworkConstraint constraint = null;
              if( constraints != null ){
                 l = (Link)parentLinkTable.get(node);
              }
              for( int i=0; i< constraints.length; i++ ){
                 constraint = constraints[i];
                 if( constraint == null ){
                    continue;
                 }
                 cost = getPathCost(node,pathCostTable) + aLink.getCost() + testNode.getCost();

                 currDepth = getDepth(node,sourceNode,parentNodeTable);
                 currDepth+=1;

                 duration = getPathDuration(node,pathDurationTable)+aLink.getDuration() + testNode.getDuration();

                 currCost = getPathCost(node,pathCostTable);

                 currDepth = getDepth(node,sourceNode,parentNodeTable);

                 currDuration = getPathDuration(node,pathDurationTable);

                 AnalysisInfoImpl info;
                 // If the constraint requires passed in links etc then update
                 info = new AnalysisInfoImpl(sourceNode, node,
                    testNode, l, aLink, currDepth, currCost, null, null);

                 info.setCurrentDuration(currDuration);

                 if (constraint.requiresPathLinks() ) {

                    // path from the source to the current node
                    nLinkVec = getPathLinkVec(parentNodeTable,node,sourceNode);
                    nNodeVec = getPathNodeVec(parentNodeTable,node,sourceNode);

                    info.setPathLinkVec(nLinkVec);
                    info.setPathNodeVec(nNodeVec);
                 }

                 // If this constraint has been satisfied then keep going
                 // Otherwise do not expand this hood
                 if (!constraint.isSatisfied(info)) {
                    constraintBlock = true;
                    break;
                 }
                 else if( aLink != null && !aLink.getState() ){
                    constraintBlock = true;
                    break;

                 } else if (testNode != null && !testNode.getState() ) {
                    // Very important to test against a broken from node.
                    constraintBlock = true;
                    break;
                 }
              }
           }
           if( (aLink != null && !aLink.getState())
                   || (testNode != null && !testNode.getState()) ){
              constraintBlock = true;
           }

           if( constraintBlock ){
              continue;
           }
           
           double link_cost = 0.0;
           double node_cost = 0.0;
           double link_duration = 0.0;
           double node_duration = 0.0;
           
           link_cost = aLink.getCost();
           link_duration = aLink.getDuration();
           node_cost = testNode.getCost();
           node_duration = testNode.getDuration();
           cost = getPathCost(node,pathCostTable)  + link_cost + node_cost;
           duration = getPathDuration(node,pathDurationTable) + link_duration + node_duration;

           if (getPathCost(testNode,pathCostTable) > cost ){
              setPathCost(testNode,pathCostTable,cost);
              setPathDuration(testNode,pathDurationTable,duration);
              Q.insert(new CostNode(testNode,cost));
              // keep the best known cost of each goal node
              if (nodeIDs_of_goals != null) {
                  int tNodeID = testNode.getID();
                  if (goalNodes.contains(new Integer(tNodeID))) {
                      // Overwritten on each improvement, so each goal keeps only its latest,
                      // lowest cost, as in the count variant.
                      goalNodeCost.put(new Integer(tNodeID), new Double(cost));
                  }
              }
              parentNodeTable.put(testNode,node);
              parentLinkTable.put(testNode,aLink);
           }
        } // for - links
      }

      // Populate the tables
      table.put("NODE",parentNodeTable);
      table.put("LINK",parentLinkTable);
      table.put("COST",pathCostTable);
      table.put("DURATION",pathDurationTable);
      parentNodeTable = null;
      parentLinkTable = null;
      pathCostTable = null;
      return table;
  }
    
  /**
   * Reverse-direction version of the Dijkstra method that handles two goal or termination conditions:
   * (1) A maximum nearest neighbor count that is reached. 
   * The nodeCountInfo structure holds the costs of the goal nodes found. This condition is inactive if maxCount is Integer.MAX_VALUE
   * (2) A set of nodes that are accepted by a GoalNode test
   */
  static Hashtable findReachingParentTable( Network network, int userNodeID, 
          NetworkConstraint[] constraints, int maxCount) throws NetworkDataException {
      return findReachingParentTable(  network,  userNodeID,  constraints,  maxCount, (GoalNode)null);
  }

  static Hashtable findReachingParentTable( Network network, int userNodeID, 
          NetworkConstraint[] constraints, int maxCount, GoalNode goalNodeTest) throws NetworkDataException {
      // Initialization
      Hashtable table =  new Hashtable(network.getNoOfNodes());
      Hashtable parentNodeTable = new Hashtable(network.getNoOfNodes());
      Hashtable parentLinkTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
      Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
      PriorityQueue Q = new PriorityQueue();

      // Start with the source node
      Node node = network.getNode(userNodeID);

      if( node == null || !node.getState() ){
          return table;
      }

      boolean hasNodeCost = network.hasNodeCost();

      // Initialize all nodes with INFINITY
      Node n;
      for( Iterator it = network.getNodes(); it.hasNext(); ){
          n = (Node)it.next();
          if( node == n ){
              setPathCost(n,pathCostTable,0);
          }
          else{
              setPathCost(n,pathCostTable,INFINITY);
          }
      }

      setPathCost(node,pathCostTable,node.getCost());
      setPathDuration(node,pathDurationTable,node.getDuration());
      Q.insert( new CostNode(node, node.getCost()) );
      double cost = 0;
      double duration = 0;
      int currDepth = 0;
      double currCost = 0;
      double currDuration = 0;
      Vector nLinkVec = null;
      Vector nNodeVec = null;
      double bestCost = Double.MAX_VALUE;
      Link l = null;
      boolean isDirected = network.isDirected();
      // node is reused for the node being expanded, so keep the source
      Node sourceNode = node;
      
      //  Maintain the costs of the goal nodes found so far, one per node.
      //  The highest cost is used for halting the distance expansion for the queue
      HashMap nodeCountInfo = new HashMap();
      
      // Repeatedly take the closest node and
      // update the distance for each of its children as needed
      boolean countMaxActive = true;
      
      while(!Q.isEmpty()){
        node = ((CostNode)Q.deleteMin()).getNode();

        // Follows links into the node rather than out of it, so costs grow from each node toward
        // the source. The parent of a node is the next node on its way to the source.
        nLinkVec = ((NodeImpl)node).getPrevLinkVector();

        // no previous links so drop out
        if( nLinkVec == null ){
           continue;
        }
        
        // test the goal node sets and if filled then set the bestCost equal to the max in the set
        if (maxCount != Integer.MAX_VALUE && countMaxActive == true &&  nodeCountInfo.size() >= maxCount) {
            double maxCost = Double.MIN_VALUE;
            for (Iterator iter = nodeCountInfo.values().iterator(); iter.hasNext();) {
                double aDist = ((Double) (iter.next())).doubleValue();
                if (aDist > maxCost) {
                    maxCost = aDist;
                } 
            }
            bestCost = maxCost;
            countMaxActive = false;
        }
        if( getPathCost(node,pathCostTable) > bestCost ){
            // beyond the cost bound, do not expand
            continue;
        }
        
        // Test for all links
        for( Iterator it2 = nLinkVec.iterator(); it2.hasNext(); ){
           Link aLink = (Link)it2.next();
           Node testNode = node == aLink.getStartNode() ? aLink.getEndNode() : aLink.getStartNode();
           boolean constraintBlock = false;
           // Test for all constraints
           if(constraints != null){
              l = null;
              NetworkConstraint constraint = null;
              Node pNode = (Node)parentNodeTable.get(node);
              if( constraints != null ){
                 l = pNode == null?null:(Link)parentLinkTable.get(node);
              }
              for( int i=0; i< constraints.length; i++ ){
                 constraint = constraints[i];
                 if( constraint == null ){
                    continue;
                 }
                 cost = getPathCost(node,pathCostTable) + aLink.getCost() + testNode.getCost();

                 currDepth = getDepth(node,sourceNode,parentNodeTable);
                 currDepth+=1;
                 
                 duration = getPathDuration(node,pathDurationTable)+aLink.getDuration() + testNode.getDuration();

                 currCost = getPathCost(node,pathCostTable);

                 currDepth = getDepth(node,sourceNode,parentNodeTable);

                 currDuration = getPathDuration(node,pathDurationTable);

                 AnalysisInfoImpl info;
                 // If the constraint requires passed in links etc then update
                 info = new AnalysisInfoImpl(sourceNode, node,
                    testNode, l, aLink, currDepth, currCost, null, null);

                 info.setCurrentDuration(currDuration);

                 if (constraint.requiresPathLinks() ) {

                    // path from the source to the current node
                    nLinkVec = getPathLinkVec(parentNodeTable,node,sourceNode);
                    nNodeVec = getPathNodeVec(parentNodeTable,node,sourceNode);

                    info.setPathLinkVec(nLinkVec);
                    info.setPathNodeVec(nNodeVec);
                 }

                 // If this constraint has been satisfied then keep going
                 // Otherwise do not expand this hood
                 if (!constraint.isSatisfied(info)) {
                    constraintBlock = true;
                    break;
                 }
                 else if( aLink != null && !aLink.getState() ){
                    constraintBlock = true;
                    break;

                 } else if (testNode != null && !testNode.getState() ) {
                    // Very important to test against a broken from node.
                    constraintBlock = true;
                    break;
                 }
              }
           }
           if( (aLink != null && !aLink.getState())
                   || (testNode != null && !testNode.getState()) ){
              constraintBlock = true;
           }

           if( constraintBlock ){
              continue;
           }
           
           double link_cost = 0.0;
           double node_cost = 0.0;
           double link_duration = 0.0;
           double node_duration = 0.0;
           
           link_cost = aLink.getCost();
           link_duration = aLink.getDuration();
           node_cost = testNode.getCost();
           node_duration = testNode.getDuration();
           cost = getPathCost(node,pathCostTable)  + link_cost + node_cost;
           duration = getPathDuration(node,pathDurationTable) + link_duration + node_duration;

           if (getPathCost(testNode,pathCostTable) > cost ){
              setPathCost(testNode,pathCostTable,cost);
              setPathDuration(testNode,pathDurationTable,duration);
              Q.insert(new CostNode(testNode,cost));
              // this nearest neighbor loop maintains the set of closest goal node costs
              if (maxCount != Integer.MAX_VALUE) {
                  if (goalNodeTest == null || goalNodeTest.isGoal(testNode)) {
                      nodeCountInfo.put(testNode, new Double(cost));
                  }
              }
              parentNodeTable.put(testNode,node);
              parentLinkTable.put(testNode,aLink);
           }
        } // for - links
      }

      // Populate the tables
      table.put("NODE",parentNodeTable);
      table.put("LINK",parentLinkTable);
      table.put("COST",pathCostTable);
      table.put("DURATION",pathDurationTable);

      return table;
  }

  private static void printNodeTable(Node node, Hashtable t){
    Set keys = t.keySet();
    System.out.println("StartNode:"+node.getID());
        for( Iterator it = keys.iterator(); it.hasNext(); ){
      	  Node child = (Node)it.next();
          Node p = (Node)t.get(child);
          System.out.println("Node: "+child.getID()+"-> P Node: "+
              p.getID());
        }
        System.out.println("\n");
     }

  private static void printLinkTable(Node node, Hashtable t){
     Set keys = t.keySet();
    System.out.println("StartNode:"+node.getID());
     for( Iterator it = keys.iterator(); it.hasNext(); ){
       Node child = (Node)it.next();
       Link p = (Link)t.get(child);
       System.out.println("Node: "+child.getID()+"-> P Link: "+
          p.getID());
       }
       System.out.println("\n");
     }

  // Hashtable t is a HashTable with <Node, Double> pair
  // The Double has the value of the distance of node from
  // this node.
  private static void printCostTable(Node node, Hashtable t){
     Set keys = t.keySet();
    System.out.println("StartNode:"+node.getID());
     for( Iterator it = keys.iterator(); it.hasNext(); ){
       Node child = (Node)it.next();
       Double dist = (Double)t.get(child);
       System.out.println("Node: "+child.getID()+"-> Cost: "+
       dist.doubleValue());
      }
     System.out.println("\n");
  }

  /*
   * @node: from node @node2: to node
   * Find out the depth of node from node2
   * based on the Hashtable p
   */
  private static int getDepth(Node node, Node node2, Hashtable p){
     int depth = 0;
     if( node == null || node2 == null || p== null ){
        return depth;
     }

     // Counts parent steps from node back to node2; parents C->B->A give a depth of 2 from C to A.
     // The chain from node must reach node2. A missing parent makes child null, and
     // Hashtable.get(null) throws NullPointerException.
     Node child = node;
     while( child!= node2 ){
     	  child = (Node)p.get(child);
          depth++;
      }
      
      return depth;
  }

  /*
   * @node: from node
   * Find out the dist of node from source node based on
   * the pathCostTable
   */
  private static double getPathCost(Node node, Hashtable pathCostTable){
     // A node missing from the table reads as 0, not INFINITY. The cost table holds every node the
     // network iterates, so only other nodes read this way.
     Double d = (Double)pathCostTable.get(node);
     if( d != null ){
        return d.doubleValue();
     }
     return 0;
  }

  /*
   * @node: from node
   * Store the duration of node from source node in
   * the pathDurationTable
   */
  private static void setPathDuration(Node node,
    Hashtable pathDurationTable, double duration ){

    // With no table, nothing is stored.
    if( pathDurationTable != null ){
     pathDurationTable.put(node, new Double(duration));
    }
  }

  /*
   * @node: from node
   * Store the dist of node from source node in
   * the pathCostTable
   */
  private static void setPathCost(Node node,
    Hashtable pathCostTable, double cost ){

    if( pathCostTable != null ){
     pathCostTable.put(node, new Double(cost));
    }
  }

  /*
   * @node: from node
   * Find out the duration of node from source node based on
   * the pathDurationTable
   */
  private static double getPathDuration(Node node, Hashtable pathDurationTable){
     Double d = (Double)pathDurationTable.get(node);

     // The duration table holds only the source and relaxed nodes, so any other node reads as 0.
     if( d != null ){
       return d.doubleValue();
     }
     return 0;
  }

  /*
   * Links along the path from node2 to aNode, picking the cheapest
   * active link between each pair of consecutive nodes
   */
  private static Vector getPathLinkVec(Hashtable parentNodeTable,
      Node aNode, Node node2){
    Vector pathLinkVec = null;
    Vector pathNodeVec = null;

    pathNodeVec = getPathNodeVec(parentNodeTable, aNode, node2);

    // convert to linkVec
    if( pathNodeVec != null && pathNodeVec.size() > 1 ){
      pathLinkVec= new Vector();
      Link link = null;
      Node sNode = null;
      Node eNode = null;
      double minCost = Double.MAX_VALUE;
      Link[] l = null;

       for( int i=0; i < pathNodeVec.size()-1; i++ ){
        sNode = (Node)pathNodeVec.elementAt(i);
        eNode = (Node)pathNodeVec.elementAt(i+1);
        // Need to be able to decide picking the link with
        // the minimum cost
        minCost = Double.MAX_VALUE;
        link = null;
        // Between each pair the cheapest active link is chosen, which need not be the link
        // recorded in the parent link table. A pair with links but none active adds null. A pair
        // for which findLinks returns null adds nothing, so the vector is then shorter than the
        // node list minus one.
        l = sNode.findLinks(eNode);
        if( l != null ){
          for(int j=0; j<l.length; j++ ){
            if( l[j].getState() && l[j].getCost() < minCost ) {
                link = l[j];
                minCost = link.getCost();
            }
          }
          pathLinkVec.add(link);
        }
      }
    }
    return pathLinkVec;
  }
   
  /*
   * Nodes along the path from cNode to aNode
   */
   
  private static Vector getPathNodeVec(Hashtable parentNodeTable,
          Node aNode, Node cNode){
    Vector pathNodeVec = null;
    // Returns null when aNode has no parent entry. Under nonnegative costs this includes the
    // source, so constraints asking for path links at the source get null vectors.
    if( parentNodeTable == null || aNode == null ||
      parentNodeTable.containsKey(aNode)==false){
         return pathNodeVec;
        }
    pathNodeVec = new Vector();
    Node node = null;
    Node node2 = aNode;

    // Trace the path starting here
    while( node2 != cNode ){
        node = node2;
        // The walk runs from aNode back to cNode, so each node goes to the front. Parents C->B->A
        // with cNode A give [A, B, C].
        pathNodeVec.insertElementAt(node2, 0);
        node2 = (Node)parentNodeTable.get(node);
    }
    pathNodeVec.insertElementAt(cNode, 0);


    return pathNodeVec;
  }

  /**
   * Creates an instance of <code>Path</code> describes the shortest path between two given nodes.
   * @param fromNodeID the path's start node ID
   * @param toNodeID  the path's end node ID
   */
  protected static Path shortestPath(Network network, int fromNodeID, int toNodeID) throws NetworkDataException {
      return shortestPath(network,fromNodeID,toNodeID,(NetworkConstraint)null);
  }

  /**
   * Computes the shortest path between two given nodes.
   * @param fromNode : the starting node.
   * @param toNode : the end node.
   */
  protected static Path shortestPath(Node fromNode, Node toNode) throws NetworkDataException {
      // Both nodes must belong to a network, and the search runs in fromNode's network.
      if( fromNode != null && toNode != null && fromNode.getNetwork() != null && toNode.getNetwork() != null ){
          return shortestPath(fromNode.getNetwork(), fromNode.getID(), toNode.getID());
      }
      return null;
  }

  /**
   * Computes the shortest path between two given nodes under the specified constraint.
   * @param fromNode : the starting node.
   * @param toNode : the end node.
   * @param constraint : the specified constraint.
   */
  protected static Path shortestPath(Node fromNode, Node toNode, NetworkConstraint constraint) throws NetworkDataException {
      if( fromNode != null && toNode != null && fromNode.getNetwork() != null && toNode.getNetwork() != null ){
          return shortestPath(fromNode.getNetwork(), fromNode.getID(), toNode.getID(), constraint);
      }
      return null;
  }

  /**
   * Computes the shortest path between two given nodes under the specified constraint.
   * @param network : the Network to search.
   * @param fromNodeID : the starting node ID.
   * @param toNodeID : the end node ID.
   * @param constraint : the specified constraint.
   */
  protected static Path shortestPath(Network network, int fromNodeID, int toNodeID, NetworkConstraint constraint) throws NetworkDataException
  {
      Hashtable table = findParentTable(network, fromNodeID, toNodeID, constraint);
      if( table == null ){
          return null;
      }

      Node fromNode = network.getNode(fromNodeID);
      Node toNode = network.getNode(toNodeID);
      
      Path path = tracePath(table, fromNode, toNode);
      if( path != null ){
          try{
              path.setID(network.getMaxPathID()+1);
          }
          catch(Exception e){
              e.printStackTrace();
          }
      }
      table = null;
      
      return path;
  }

  /**
   * Computes the shortest path between two given nodes under the specified constraints.
   * @param network : the Network to search.
   * @param fromNodeID : the starting node ID.
   * @param toNodeID : the end node ID.
   * @param constraints : the specified constraints.
   */
  protected static Path shortestPath(Network network, int fromNodeID, int toNodeID, NetworkConstraint[] constraints) throws NetworkDataException
  {
      Hashtable table = findParentTable(network, fromNodeID, toNodeID, constraints);
      if( table == null ){
          return null;
      }

      Node fromNode = network.getNode(fromNodeID);
      Node toNode = network.getNode(toNodeID);

      Path path = tracePath(table, fromNode, toNode);
      if( path != null ){
          try{
              path.setID(network.getMaxPathID()+1);
          }
          catch(Exception e){
              e.printStackTrace();
          }
      }
      table = null;

      return path;
  }

  /**
   * Find the shortest path from node n11 to node n22. A first link of the
   * path equal to lk2 or lk3 is replaced by lk1, a last link equal to lk5
   * or lk6 is replaced by lk4. Temporary end nodes are deleted afterwards.
   * @param cst : the restriction for the search.
   */
  protected static Path shortestPath(Network network,
         Node n11,
         Link lk1,
         Link lk2,
         Link lk3,
         Node n22,
         Link lk4,
         Link lk5,
         Link lk6,
         NetworkConstraint cst) throws NetworkDataException
    {
      Path path=null;

      int n1_netId = n11.getID();

      int n2_netId = n22.getID();

      Hashtable table =
          Dijkstra.findParentTable(network, n1_netId, n2_netId, cst);
      if( table == null ){
          return null;
      }

      Node fromNode = network.getNode(n1_netId);
      Node toNode = network.getNode(n2_netId);

      path = tracePath(table, fromNode, toNode);

      // Set path ID
      if( path != null ){
     try{
        path.setID(network.getMaxPathID()+1);
     }
     catch(Exception e){
        e.printStackTrace();
     }
      }
      
      if( path != null ){
         // tracePath returns null rather than an empty path, so a non-null path has at least one
         // link, and both index 0 and the last index exist. After removing lk2 the start node is
         // lk1's end node; after removing lk3 it is lk1's start node.
         if( path.getLinkAt(0) == lk2 ){
            ((PathImpl)path).removeLink(lk2);
            ((PathImpl)path).setStartNode(lk1.getEndNode());
            ((PathImpl)path).insertLink(lk1);
         }
         else if( path.getLinkAt(0) == lk3 ){
            ((PathImpl)path).removeLink(lk3);
            ((PathImpl)path).setStartNode(lk1.getStartNode());
            ((PathImpl)path).insertLink(lk1);
         }

         if( path.getLinkAt(path.getNoOfLinks()-1) == lk5 ){
            ((PathImpl)path).removeLink(lk5);
            ((PathImpl)path).setEndNode(lk4.getEndNode());
            ((PathImpl)path).appendLink(lk4);
         }
         else if( path.getLinkAt(path.getNoOfLinks()-1) == lk6 ){
            ((PathImpl)path).removeLink(lk6);
            ((PathImpl)path).setEndNode(lk4.getStartNode());
            ((PathImpl)path).appendLink(lk4);
         }
      }
      table = null;
      // Temporary end nodes are deleted after the search and the link swap, whether or not a path
      // was found.
      if( n11.isTemporary() ){
         network.deleteNode(n11.getID() );
      }

      if( n22.isTemporary() ){
         network.deleteNode(n22.getID());
      }
      
      return path;

   }

  /**
   * Computes the shortest paths from a node to many other nodes.
   * @param node : the source node.
   * @param nodes : the destination nodes of the path.
   * @param constraint : the restriction for the search.
   */
  protected static Path[] shortestPaths(Node node, Node nodes[],
     NetworkConstraint constraint) throws NetworkDataException {
    Path[] spaths = null;
    if( node == null ){
       return null;
    }

    // A null destination array means every reachable node.
    if( nodes == null ){
       return shortestPaths(node, constraint);
    }

    // Call Dijkstra algorithm and then call tracePath for each destination.
    Network network = node.getNetwork();
    Hashtable table = Dijkstra.findParentTable( network, node.getID(), constraint);
    if( table == null ){
       return null;
    }

    PriorityQueue Q = new PriorityQueue();
    Path path;
    Vector Vpaths = new Vector();
    for( int i=0; i<nodes.length; i++ ){
       path = tracePath(table, node, nodes[i]);
       if( path != null ){
           Q.insert(path);
       }
    }
    
    // Draining with deleteMin puts the paths in the queue's ascending order, which
    // farthestShortestPath relies on. The loop ends when deleteMin returns null. Destinations that
    // are unreached or equal to the source are absent.
    while( (path=(Path)Q.deleteMin())!= null ){
        Vpaths.addElement(path);
    }

    if( Vpaths.size() > 0 ){
        spaths = (Path[])Vpaths.toArray(new Path[0]);
        int maxID = network.getMaxPathID();
        for( int i=0; i<spaths.length; i++ ){
            try{
                // maxID advances only after a successful setID, so a failure leaves no gap. With a
                // maximum of 7, if the second path fails, the third takes 9.
                spaths[i].setID(maxID+1);
                maxID++;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    table = null;
    Q = null;
    Vpaths = null;
    return spaths;
  }

  // Find the path in the table
  private static Path tracePath(Hashtable table,
  Node fromNode, Node toNode){
     return tracePath( table,
      fromNode, toNode, (NetworkConstraint)null);
  }

  // Find the path in the table
  private static Path tracePath(Hashtable table,
  Node fromNode, Node toNode, NetworkConstraint cst){

     Network network;
     Hashtable parentNodeTable = (Hashtable)table.get("NODE");
     Hashtable parentLinkTable = (Hashtable)table.get("LINK");

     if(parentNodeTable == null || parentLinkTable == null){
        return null;
     }

     Path aPath = NetworkFactory.createPath(fromNode, toNode);
     Node node2 = toNode; // trace back starting at the end node

     if( fromNode == null || toNode == null ){
     return null;
     }

     // A node has no path to itself, so the source never appears among the results of
     // shortestPaths.
     if( fromNode == toNode  ){
        return null;
     }

     network = fromNode.getNetwork();
    Link l = null;
     // Walks from toNode back toward fromNode. An unreached node has no parent entry and yields
     // null.
     while( node2 != fromNode ){
        Node node = node2;
        node2 = (Node)parentNodeTable.get(node);

        if( node2 == null ){
           return null;
        }

        // A node recorded as its own parent would loop forever, so it ends the trace with null.
        if( node == node2 ){
           return null;
        }

     // Links are found end-first, so each one is inserted ahead of those already in the path
     // rather than appended.
     l = (Link)parentLinkTable.get(node);

     ((PathImpl)aPath).insertLink(l);
     }

     return aPath;

  }

  private static Path traceReachingPath(Hashtable table,
  Node fromNode, Node toNode){
     return traceReachingPath( table,
      fromNode, toNode, null);
  }

  private static Path traceReachingPath(Hashtable table,
         Node fromNode, Node toNode, NetworkConstraint cst){

     Network network;
     Hashtable parentNodeTable = (Hashtable)table.get("NODE");
     Hashtable parentLinkTable = (Hashtable)table.get("LINK");

     if(parentNodeTable == null || parentLinkTable == null){
        return null;
     }
     // The reaching path runs from the far node to the source.
     Path aPath = NetworkFactory.createPath(toNode, fromNode);

     Node node2 = toNode; // trace back starting at the far node

     if( fromNode == null || toNode == null ){
        return null;
     }

     if( fromNode == toNode  ){
        return null;
     }

     network = fromNode.getNetwork();
    Link l = null;
     while( node2 != fromNode ){
        Node node = node2;
        node2 = (Node)parentNodeTable.get(node);

      if( node2 == null ){
           return null;
        }

        if( node == node2 ){
           return null;
        }

     // Parents point toward the source, so the walk already runs in path order and links are
     // appended.
     l = (Link)parentLinkTable.get(node);

     ((PathImpl)aPath).appendLink(l);
     }

     return aPath;

  }

  /**
   * @return the farthest neighbor of a node among all shortest paths
   * from this node.
   * @param aNode a source node
   */
  protected static Path farthestShortestPath(Node aNode) throws NetworkDataException {
     return farthestShortestPath(aNode,(Node[])null);
  }

  /**
   * Compute the farthest neighbor of a node among all shortest paths
   * from this node (based on the data resulting from the Dijkstra
   * algorithm).
   * @param node a source node
   * @param nodes destination
   */
  protected static Path farthestShortestPath(Node node,
     Vector nodes) throws NetworkDataException {

     // call first the shortestPaths(node) and then select the farthest
     if( nodes == null ){
        return farthestShortestPath(node);
     }
     else{
        return farthestShortestPath(node, (Node[])nodes.toArray(new Node[0]));
     }

  }

  /**
   * Compute the farthest shortest path from a source node to many other nodes.
   * @param node : the source node.
   * @param nodes: the destination node of the path.
   * @return the farthest neighbor of a node among all shortest paths
   */
  protected static Path farthestShortestPath(Node node, Node[] nodes)
     throws NetworkDataException {

     Path[] paths;
     if( nodes != null ){
        paths = shortestPaths(node, nodes, (NetworkConstraint) null);
     }
     else{
         paths = shortestPaths(node);
     }

     if( paths == null ){
        return null;
     }

// Prints each candidate's end node and cost to standard output on every call.
System.out.println("\n\nFarthest Shortest Path: N["+
        node.getID()+"]:");

     for( int i=0; i<paths.length; i++ ){
         System.out.print("["+paths[i].getEndNode().getID()+"]: "+paths[i].getCost()+"  ");
     }

     // The last element is taken as the farthest, which depends on the array being in ascending
     // order.
     return paths[paths.length-1];
  }

  /**
   * Computes the shortest paths from a node to any other node.
   * @param network : the network to search.
   * @param userNodeID : the source node ID.
   */
  protected static Path[] shortestPaths(Network network, int userNodeID) throws NetworkDataException {
     return shortestPaths(network, userNodeID, (NetworkConstraint)null);
  }

  /**
   * Computes the shortest path from a node to any other node.
   * @param node : the source node.
   */
  protected static Path[] shortestPaths(Node node) throws NetworkDataException {
     Path[] paths = null;
     if( node != null && node.getNetwork() != null ){
         paths = shortestPaths(node.getNetwork(),node.getID());
     }
     return paths;
  }

  /**
   * Computes the shortest path from a node to any other node under the specified constraint.
   * @param node : the source node.
   * @param constraint : the specified constraint.
   */
  protected static Path[] shortestPaths(Node node,
     NetworkConstraint constraint) throws NetworkDataException {
     Path[] paths = null;
     if( node != null && node.getNetwork() != null ){
        paths = shortestPaths(node.getNetwork(), node.getID(), constraint);
     }
     return paths;
  }
  
  /**
   * Get a set of paths from a given node to all other nodes within a given
   * cost.
   * @param source the source (from node)
   * @param cost cost limit between the source to the destinations.
   */
  protected static Path[] withinCost(Node source,
      double cost) throws NetworkDataException {
     if( source == null){
         return null;
     }
     return withinCost(source.getNetwork(), source.getID(), cost);
  }

  protected static Path[] withinCost(Network network, int snodeID,
      double maxCost, NetworkConstraint startCst) throws NetworkDataException {
      NetworkConstraint[] cstRAr = null;
      // Without a caller constraint, only the system cost limit applies.
      if( startCst == null ){
          cstRAr = new NetworkConstraint[1];
         startCst = new SystemConstraint(network);
         ((SystemConstraint)startCst).setMaxCost(maxCost);
         cstRAr[0] = startCst;
      }
      else{
          // The caller's constraint goes first and so is tested first. The system cost limit is
          // always added after it.
          cstRAr = new NetworkConstraint[2];
          cstRAr[0] = startCst;
          startCst = new SystemConstraint(network);
          ((SystemConstraint)startCst).setMaxCost(maxCost);
          cstRAr[1] = startCst;
      }
      
      Path[] paths = shortestPaths(network, snodeID, cstRAr);
      if( paths == null || paths.length == 0){
          return null;
      }
      
      Vector resultPaths = new Vector();
      for( int i = 0; i< paths.length; i++) {
          // Paths are filtered again against maxCost, so no returned path exceeds it, whatever the
          // constraints let through. IDs are then reassigned over the filtered list from the
          // network's maximum.
          if( paths[i].getCost() <= maxCost ) {
              resultPaths.addElement(paths[i]);
          }
      }
      Path[] outputPaths = null;
      if( resultPaths.size() > 0 ){
          outputPaths = (Path[])resultPaths.toArray(new Path[0]);
          
          int maxID = network.getMaxPathID();
          for( int i=0; i<outputPaths.length; i++ ){
              try{
                  outputPaths[i].setID(maxID+i+1);
              }
              catch(Exception e){
                  e.printStackTrace();
              }
          }
          
      }
      
      return outputPaths;
  }
  protected static Path[] withinCost(Network network, int snodeID,
      double maxCost) throws NetworkDataException {
        NetworkConstraint startCst = null;
        return withinCost(network,snodeID,maxCost,startCst);
    }
  
  protected static Path[] withinReachingCost(Network network, int snodeID,
          double maxCost, NetworkConstraint startCst) throws NetworkDataException {
          NetworkConstraint[] cstRAr = null;
          if( startCst == null ){
              cstRAr = new NetworkConstraint[1];
             startCst = new SystemConstraint(network);
             ((SystemConstraint)startCst).setMaxCost(maxCost);
             cstRAr[0] = startCst;
          }
          else{
              cstRAr = new NetworkConstraint[2];
              cstRAr[0] = startCst;
              startCst = new SystemConstraint(network);
               ((SystemConstraint)startCst).setMaxCost(maxCost);
              cstRAr[1] = startCst;
          }
          
          Path[] paths = shortestReachingPaths(network, snodeID, cstRAr);
          if( paths == null || paths.length == 0){
              return null;
          }
          
          Vector resultPaths = new Vector();
          for( int i = 0; i< paths.length; i++) {
              if( paths[i].getCost() <= maxCost ) {
                  resultPaths.addElement(paths[i]);
              }
          }
          
          Path[] outputPaths = null;
          if( resultPaths.size() > 0 ){
              outputPaths = (Path[])resultPaths.toArray(new Path[0]);
              int maxID = network.getMaxPathID();
              for( int i=0; i<outputPaths.length; i++ ){
                  try{
                      outputPaths[i].setID(maxID+i+1);
                  }
                  catch(Exception e){
                      e.printStackTrace();
                  }
              }
          }
          return outputPaths;
    }
    
  protected static Path[] withinReachingCost(Network network, int snodeID,
       double maxCost)  throws NetworkDataException {
      NetworkConstraint startCst = null;     
      return withinReachingCost(network,snodeID,maxCost,startCst);
  }

  /**
   * Get a set of paths from a given node to all other nodes within a given
   * distance.
   * @param snodeID the source (from node) ID
   * @param distance distance limit between the source to the destinations.
   * @param userCons limit the paths from the source to the destinations.
   */
  protected static Path[] withinDistance(Network network, int snodeID,
      double distance, NetworkConstraint userCons) throws NetworkDataException {
      NetworkConstraint[] cstRAr = null;
      if( userCons == null ){
          cstRAr = new NetworkConstraint[1];
         userCons = new SystemConstraint(network);
         ((SystemConstraint)userCons).setMaxDistance(distance);
         cstRAr[0] = userCons;
      }
      else{
          cstRAr = new NetworkConstraint[2];
          cstRAr[0] = userCons;
          userCons = new SystemConstraint(network);
          ((SystemConstraint)userCons).setMaxDistance(distance);
          cstRAr[1] = userCons;
      }

      // No second filter is applied here, so the distance limit acts only through the constraint.
      return shortestPaths(network, snodeID, cstRAr);
  }
  protected static Path[] withinDistance(Network network, int snodeID,
      double distance)  throws NetworkDataException {
      NetworkConstraint userCons = null;
      return withinDistance(network,snodeID,distance,userCons);

  }
  
  /**
   * Get a set of paths from a given node to its nearest neighbors.
   * @param source the source (from node)
   * @param count the number of neighbors are returned.
   */
  protected static Path[] nearestNeighbors(Node source, int count) throws NetworkDataException {
     if( source == null ){
        return null;
     }
     return nearestNeighbors(source.getNetwork(),
       source.getID(), count);
  }
  
  /**
   * Get a set of paths from a given node to its nearest neighbors.
   * @param snodeID the source (from node) ID
   * @param count the number of neighbors are returned.
   * @param cst limit the paths from the source to the destinations.
   */
  protected static Path[] nearestNeighbors(Network network, int snodeID,
      int count, NetworkConstraint cst) throws NetworkDataException {
      return nearestNeighbors( network,  snodeID, count,  cst, (GoalNode)null);
  }
  protected static Path[] nearestNeighbors(Network network, int snodeID,
      int count, NetworkConstraint cst, GoalNode goalNodeTest) throws NetworkDataException {
     
     // cst may be null, because the count search skips null entries.
     NetworkConstraint[] csts = new NetworkConstraint[1];
     csts[0] = cst;
     
     return nearestNeighbors( network, snodeID, count, csts, goalNodeTest);
  }

  protected static Path[] nearestNeighbors(Network network, int snodeID,
      int count, NetworkConstraint[] csts, GoalNode goalNodeTest) throws NetworkDataException {
     // Passing count as maxCount bounds the search once count accepted nodes have costs. The loop
     // below still picks the count cheapest reached nodes.
     Hashtable table = Dijkstra.findParentTable( network, snodeID, csts, count, goalNodeTest);
     if( table == null ){
         return null;
     }
     Hashtable parentNodeTable = (Hashtable)table.get("NODE");
     Hashtable pathCostTable = (Hashtable)table.get("COST");
     if( parentNodeTable == null ) {
         return null;
     }
     
     Node sourceNode = network.getNode(snodeID);
     PriorityQueue costTree = new PriorityQueue();
     PriorityQueue  outputTree= new PriorityQueue();
     
     for (Iterator iter = parentNodeTable.keySet().iterator(); iter.hasNext();) {
         Node node = (Node)iter.next();
         // Every key of the parent table was relaxed and so has a cost entry; the cast and
         // unboxing rely on that.
         double aCost = ((Double)pathCostTable.get(node)).doubleValue();
         costTree.insert(new CostNode(node, aCost));
     }
     
     int outputCount = 0;
     CostNode costNode;
     Node node;
     // A count of zero or less selects nothing, so null is returned.
     while(  outputCount < count  && costTree.size() > 0 ){
         costNode = (CostNode) costTree.deleteMin();
         node = costNode.getNode();
         // the source is always shortest so skip that node
         if( node == sourceNode ){
             continue;
         }
         if (goalNodeTest != null) {
             if (goalNodeTest.isGoal(node) == false){
                 continue;
             }
         }
         Path path = tracePath(table, sourceNode, node );
         outputTree.insert(path);
         outputCount++;
     }
     
     if( outputTree.size() == 0 ){
         return null;
     }
     
     Vector outputVec = outputTree.toVector();

     // Release resources 
     costTree = null;
     outputTree = null;
     parentNodeTable = null;
     table = null;

     Path[] paths = null;
     if( outputVec.size() > 0 ){
         paths = (Path[])outputVec.toArray(new Path[0]);
         int maxID = network.getMaxPathID();
         for( int i=0; i<paths.length; i++ ){
             try{
                 paths[i].setID(maxID+1+i);
             }
             catch(Exception e){
                 e.printStackTrace();
             }
         }
     }
     outputVec = null;
     return paths;
  }
  protected static Path[] nearestNeighbors(Network network, int snodeID,
      int count) throws NetworkDataException {
      NetworkConstraint cst = null;
      return nearestNeighbors( network,  snodeID,
         count,  cst);
  }

  /**
   * Get the neariest neighbor path from this node to one of its nearest
   * neighbor.
   */
  protected static Path nearestNeighbor(Network network, int snodeID)
      throws NetworkDataException {
      Path[] paths = new Path[1];
      paths = nearestNeighbors(network, snodeID, 1);
      if( paths == null ){
          return null;
      }
      return paths[0];
  }

  /**
   * Get the neariest neighbor path from this node to one of its nearest
   * neighbor.
   */
  protected static Path nearestNeighbor(Node nodeA) throws NetworkDataException {
     if( nodeA == null ){
        return null;
     }
     return nearestNeighbor(nodeA.getNetwork(), nodeA.getID());
  }
  
  /**
   * Get a set of paths from a given node to its nearest reaching neighbors.
   * @param snodeID the source (from node) ID
   * @param count the number of neighbors are returned.
   */
  protected static Path[] nearestReachingNeighbors(Network network, int snodeID,
          int count) throws NetworkDataException {
      return nearestReachingNeighbors(network, snodeID, count, (GoalNode)null);
  }
  /**
  * Get a set of paths from a given node to its nearest reaching neighbors.
  * @param count the number of neighbors are returned.
  */
  protected static Path[] nearestReachingNeighbors(Network network, int snodeID,
         int count, NetworkConstraint cst, GoalNode goalNodeTest) throws NetworkDataException {
     
     // With no constraint the array stays null, and the search skips the constraint block.
     NetworkConstraint[] csts = null;
     if( cst != null ){
         csts = new NetworkConstraint[1];
         csts[0] = cst;
     }

     Hashtable table = Dijkstra.findReachingParentTable( network, snodeID, csts, count, goalNodeTest);
     if( table == null ){
        return null;
     }
     Hashtable parentNodeTable = (Hashtable)table.get("NODE");
     Hashtable  pathCostTable = (Hashtable)table.get("COST");

     if( parentNodeTable == null ){
        return null;
     }

     Node sourceNode = network.getNode(snodeID);
     PriorityQueue costTree = new PriorityQueue();
     PriorityQueue  outputTree= new PriorityQueue();
     
     for (Iterator iter = parentNodeTable.keySet().iterator(); iter.hasNext();) {
         Node node = (Node)iter.next();
         // A node missing from the cost table is ranked as cost 0.
         double aCost = getPathCost(node, pathCostTable);
         costTree.insert(new CostNode(node, aCost));
     }
     
     int outputCount = 0;
     CostNode costNode;
     Node node;
     while(  outputCount < count  && costTree.size() > 0 ){
         costNode = (CostNode) costTree.deleteMin();
         node = costNode.getNode();
         // the source is always shortest so skip that node
         if( node == sourceNode ){
             continue;
         }
         if (goalNodeTest != null) {
             if (goalNodeTest.isGoal(node) == false){
                 continue;
             }
         }
         Path path = traceReachingPath(table, sourceNode, node );
         outputTree.insert(path);
         outputCount++;
     }
     
     if( outputTree.size() == 0 ){
         return null;
     }
     Vector outputVec = outputTree.toVector();

     // Release resources 
     costTree = null;
     outputTree = null;
     parentNodeTable = null;
     table = null;

     Path[] paths = null;
     if( outputVec.size() > 0 ){
        paths = (Path[])outputVec.toArray(new Path[0]);
        int maxID = network.getMaxPathID();
        for( int i=0; i<paths.length; i++ ){
                try{
                        paths[i].setID(maxID+1+i);
                }
                catch(Exception e){
                        e.printStackTrace();
                }
        }
     }

     return paths;
  }
  protected static Path[] nearestReachingNeighbors(Network network, int snodeID,
          int count, GoalNode goalNodeTest) throws NetworkDataException {
      NetworkConstraint cst = null;
      return nearestReachingNeighbors( network,  snodeID,
         count,  cst, goalNodeTest);
  }

}
