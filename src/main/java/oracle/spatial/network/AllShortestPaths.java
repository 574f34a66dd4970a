package oracle.spatial.network;

import java.util.HashMap;

/**
 * <p>
 * This class contains the static method called by a Network to find the shortest
 * paths between all possible start and end node pairs of a Network.
 * </p>
 * 
 */
class AllShortestPaths 
{

/*****************************************************************************
*
* 								STATIC UTILITY METHODS
*
*****************************************************************************/

	/**
	 * Computes the shortest paths between all possible start and end nodes of
	 * a network. The input to the methods is a Network.
	 *
	 * @param   network		   A network which contains all the nodes
	 * 
	 * @return  a map from each start node to a map of end nodes and the minimum
   *          cost of the shortest path between them.
   *          It returns null if the input network does not contain any node
	 */
	static HashMap allPairsShortestPath(Network network)
	{
    // A null network or a missing node array gives null; an empty array goes on and returns an
    // empty map.
    if ((network == null) || (network.getNodeArray(true) == null) ) return null;

    HashMap costMap = new HashMap();

    Node [] nodes = network.getNodeArray(true);
    int numNodes = nodes.length;

    NDMTimer timer = new NDMTimer();

    // set the initial cost of each directly linked node pair;
    // pairs that are not linked are left out (infinite cost)
    for (int i=0; i<numNodes; i++)
    {
      // Each row holds only finite costs; nodeCost reads a missing entry back as infinity.
      HashMap nodeCostMap = new HashMap();
      for (int j=0; j<numNodes; j++)
      {
        double cost = nodesCost(network, nodes[i], nodes[j]);
         
        if (!Double.isInfinite(cost))
          nodeCostMap.put(nodes[j], new Double(cost));  
      }
       
      costMap.put(nodes[i], nodeCostMap);
    }
    
    boolean hasNodeCost = network.hasNodeCost(); 

    // find the shortest path between all pairs of nodes
    // when enter a new node, the cost for all paths that go throught this node
    // may be updated    
    for (int k=0; k<numNodes; k++)
    {
      for (int i=0; i<numNodes; i++)
      {
        double cost1 = nodeCost(costMap, nodes[i], nodes[k]);

        if (Double.isInfinite(cost1))
          continue;
        else
        {
          HashMap nodeCostMap = (HashMap)costMap.get(nodes[i]);

          for (int j=0; j<numNodes; j++)
          {
            double costij = nodeCost(costMap, nodes[i], nodes[j]);
            double cost2  = nodeCost(costMap, nodes[k], nodes[j]);

            // k as an end of the pair adds nothing, and would take k's node cost off again
            if (Double.isInfinite(cost2) || k == i || k == j)
              continue;
            
            double costikj = cost1+cost2;
            // Each direct cost already includes both end nodes' costs, so joining i-k and k-j
            // counts k twice. Links of 2 and 3 with node costs of 1 give 4 and 5, and 4 + 5 - 1 =
            // 8, which is 2 + 3 plus three node costs.
            if (hasNodeCost)
              costikj = costikj - nodes[k].getCost();

            if (costij > costikj)
              nodeCostMap.put(nodes[j], new Double(costikj));  // update the cost for node[i]->[j]
          }   
        }
      }
    }

    return costMap;
	}

  private static double nodesCost(Network network, Node start, Node end)
  {
    double cost = Double.POSITIVE_INFINITY;
   
    // The same object costs zero, with no node cost added.
    if (start == end)
      return 0;

    boolean hasNodeCost = network.hasNodeCost(); 
    // start must be a NodeImpl, or the cast throws ClassCastException.
    Link [] nextLinks = ((NodeImpl)start).getNextLinks();
    if (nextLinks != null)
    {
      for(int i=0; i<nextLinks.length; i++)
      {
        Link link = nextLinks[i];
        if (link.isActive())
        {
          // Matches an active link in either direction, so every active link counts as two-way
          // here.
          if ((link.getStartNode() == start && link.getEndNode() == end) ||
              (link.getStartNode() == end && link.getEndNode() == start))
          {
            if (cost > link.getCost())
              cost = link.getCost();
          }
        }
      }      
      // add the node costs once, to the cheapest link
      if (hasNodeCost)
      {
        // With no matching link the cost stays infinite, since adding finite node costs to
        // infinity leaves it infinite.
        cost += start.getCost() + end.getCost();
      }
    }

    return cost;
  }

  private static double nodeCost(HashMap costMap, Node start, Node end)
  {
    HashMap nodeCostMap = (HashMap)costMap.get(start);

    if (nodeCostMap == null)
      return Double.POSITIVE_INFINITY;

    Double costD = (Double)nodeCostMap.get(end);
    if (costD == null)
      return Double.POSITIVE_INFINITY;

    return costD.doubleValue();
  }


  static void printCostMatrix(Network network, HashMap costMap)
  {
    Node [] nodes = network.getNodeArray(true);
    for(int i=0; i< nodes.length; i++)
    {
      Node node = nodes[i];
      System.out.println("\n Node[" + node.getID() + "]:" );

      for (int j=0; j<nodes.length; j++)
      {
        double cost = Double.POSITIVE_INFINITY;

        HashMap subMap = (HashMap)costMap.get(node);
        if (subMap != null)
        {
          Double costD = (Double)subMap.get(nodes[j]);
          if (costD != null)
          {
            cost = costD.doubleValue();

            System.out.print("-> N[" + nodes[j].getID() + "]: " + cost + ") ");

            // Breaks the line after every tenth column when there are more than ten nodes; only a
            // printed entry can trigger the break.
            if (nodes.length > 10 && (j+1)%10 == 0) 
              System.out.println();
          }
        }
      }
    }  
  }
}
