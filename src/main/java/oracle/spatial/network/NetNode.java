package oracle.spatial.network;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The NetNode class implements the AStarNode interface and 
 * is used to store information in the nodes during A* traversal.
 * This class is used by some network analysis methods such as best_first_search. 
 * An object of this class is generated internally in the best_first_search method, 
 * and the user does not need to instantly create one.
 *
 */

class NetNode implements AStarNode
{
    /**
     * Used in partitioned networks. 
     * Contains the starting node of partition that contains this instance. 
     * Required because AnalysisInfo object may be null during network analysis.
     */
    private Node p_startNode;

    /**
     * Used for AStarNode implementation to determine order of 
     * traversal during best_first_search
     */
    private double p_cost;

    /**
     * Cost from starting node to current node
     */
    private double p_gCost;

    /**
     * Previous NetNode visited 
     */  
    private NetNode p_parent;

    /** 
     * Current Node
     */  
    private Node p_node;

    /** 
     * Connecting link between node and parent
     */  
    private Link p_link;

    /** 
     * Constraints that must be met in the network analysis method
     */  
    private NetworkConstraint[] p_constraints;

    /** 
     * Required for partitions. Null otherwise.
     * A NetNode that is more than one level deep will lose its AnalysisInfo
     * data as well as its constraints so it needs to be reassigned from 
     * its root parent. This root parent is usually the first parent.
     * This also keeps information about the MDC partition.
     */  
    private AnalysisInfo p_info;

    /**
     * Required for spatial operators which process each path and its links separately.
     * Contains depth of this node relative to source node in partition.
     * Required because AnalysisInfo object may be null during network analysis.
     */  
    private int p_depth;
    
    /**
     * Duration of the path from root to this current node
     */
    private double p_duration;

    /**
      * Constructor
      * @param node Current node
      */
    public NetNode(Node node)
    {
      // Casting null to NetworkConstraint picks the single-constraint constructor, whose null
      // check leaves p_constraints null, so expandToVector skips constraint checks for this node.
      this(node, (Node) null, (NetworkConstraint) null);
    }
    
    /**
      * Constructor
      * @param node Current node
      * @param startNode source node
      */
    public NetNode(Node node, Node startNode)
    {
      this(node, startNode, (NetworkConstraint) null);
    }

    /**
      * Constructor
      * @param node Current node
      * @param startNode source node
      * @param constraints network constraints
      */
    public NetNode(Node node, Node startNode, NetworkConstraint[] constraints)
    {
      p_node = node;
      p_startNode = node;
      p_constraints = constraints;
      
      // With a null node the duration stays 0.
      if (p_node != null)  
        p_duration = p_node.getDuration();
    }

    /**
      * Constructor
      * @param node Current node
      * @param startNode source node
      * @param constraint network constraint
      */
    public NetNode(Node node, Node startNode, NetworkConstraint constraint)
    {
      p_node = node;
      p_startNode = node;

      // A null constraint leaves p_constraints null rather than a one-element array holding null.
      if (constraint != null)
      {
        p_constraints = new NetworkConstraint[1];
        p_constraints[0] = constraint;
      }
    
      if (p_node != null)  
        p_duration = p_node.getDuration();
    }

    /**
      * Constructor
      * @param node Current node
      * @param startNode source node
      * @param constraints network constraints
      * @param info analysis information
      */
    public NetNode(Node node, Node startNode, NetworkConstraint[] constraints, AnalysisInfo info)
    {
      p_node = node;
      p_startNode = node;
      p_constraints = constraints;
      // The info is kept only on nodes built with it; children inherit it from the parent.
      p_info = info;

      if (p_node != null)  
        p_duration = p_node.getDuration();
    }

    /**
      * Constructor
      * @param node Current node
      * @param constraint network constraint
      */
    public NetNode(Node node, NetworkConstraint constraint)
    {
      this(node, (Node) null, constraint);
    }

    /**
      * Constructor
      * @param node Current node
      * @param constraints network constraints
      */
    public NetNode(Node node, NetworkConstraint[] constraints)
    {
      this(node, (Node) null, constraints);
    }

    /**
      * Constructor
      * @param node Current node
      * @param constraints network constraints
      * @param info analysis information
      */
    public NetNode(Node node, NetworkConstraint[] constraints, AnalysisInfo info)
    {
      this(node, (Node) null, constraints, info);
    }
    
    /**
      * Constructor
      * @param parent This nodes parent
      * @param link connecting link between parent and this node
      */
    public NetNode(NetNode parent, Link link)
    {
      // Takes the far end of the link from the parent, so a link is followed whichever way it is
      // stored. The test is by object identity, so the parent's node must be the same Node
      // instance the link holds.
      Node node = (link.getEndNode() == parent.p_node) ?
                   link.getStartNode() : link.getEndNode();

      p_node = node;
      p_link = link;
      p_parent = parent;

      // The constraint array and AnalysisInfo are shared by reference with the parent, so every
      // node in one search tree sees the same objects.
      p_constraints = parent.p_constraints;
      p_info = parent.p_info;
      if (parent != null)
      {
        p_startNode = parent.getStartNode();
        // The root has depth 0 and each child is one deeper; partition offsets from AnalysisInfo
        // are added only in expandToVector.
        p_depth = parent.getDepth() + 1;
        // Duration accumulates along the chain as parent + link + node. For example, a root of
        // duration 2, a link of 5 and a node of 1 give 8.
        p_duration = parent.getDuration();
      }
      if (link != null)
        p_duration += link.getDuration();
      
      if (node != null)
        p_duration += node.getDuration(); 

    }

    /**
      * Constructor
      * @param parent This nodes parent
      * @param link connecting link between parent and this node
      * @param node This node
      */
    public NetNode(NetNode parent, Link link, Node node)
    {
      p_node = node;
      p_link = link;
      p_parent = parent;

      p_constraints = parent.p_constraints;
      p_info = parent.p_info;
      if (parent != null)
      {
        p_startNode = parent.getStartNode();
        p_depth = parent.getDepth() + 1;
        p_duration = parent.getDuration();
      }
      if (link != null)
        p_duration += link.getDuration();
      
      if (p_node != null)  
        p_duration += p_node.getDuration();
    }
    
    //--------------------------------------------------------------------------
    // implements AStarNode
    /**
      * Sets the parent node.
      * @param parent parent node
      * @see AStarNode#setParent
      */
    public void setParent(AStarNode parent)
    {
      p_parent = (NetNode) parent;
    }

    /**
      * @return parent node
      * @see AStarNode#getParent
      */
    public AStarNode getParent()
    {
      return p_parent;
    }

    /**
      * @return whether this node is goal
      * @see AStarNode#isGoal
      */
    public boolean isGoal()
    {
      // Always false; goal tests go through isGoal(AStarNode).
      return false;
    }

    /**
      * @param node other node
      * @return whether node is equal to this node
      * @see AStarNode#isGoal
      */
    public boolean isGoal(AStarNode node)
    {
      // Compares nodes by ID, not by reference. A node that is not a NetNode throws
      // ClassCastException.
      if (p_node.getID() != ((NetNode) node).getNode().getID())
        return false;
      else
        return true;
    }


    /**
      * @return Cost for this node (f = g + h)
      * @see AStarNode#getCost
      */
    public double getCost()
    {
      // This is 0 until one of the setGCost methods is called.
      return p_cost;
    }

    /**
      * Expands this node to all possible children
      * @return Vector containing all children of the current node
      * @see NetNode#expand
      */
    public Vector expandToVector()
    {
      Vector linkVec = null;
      linkVec = ((NodeImpl)p_node).getNextLinkVector();
      if (linkVec == null)
          return null;
      Vector nodeVec = new Vector();

      Node nextNode = null;
      AStarNode node = null;
      Node currNode = p_node;
      Link inLink = null;
      inLink = p_link;
      Node parentNode = null;
      if (this.getParent() != null)
        parentNode = ((NetNode)this.getParent()).getNode();
      Link nextLink;
      for (int i=0; i<linkVec.size(); i++)
      {
        // traverse each link for next paths..
        nextLink = (Link)linkVec.get(i);
        if (nextLink.getStartNode().getID() == p_node.getID())
          nextNode = nextLink.getEndNode();
        else
          nextNode = nextLink.getStartNode();

        // A candidate is rejected if it is a self-loop back to this node, re-uses the link that
        // led here, or steps straight back onto the parent. Longer cycles are not excluded here.
        if ((p_node == null || nextNode.getID() != p_node.getID()) && // does not go back to the source node
            (p_link == null || p_link.getID() != nextLink.getID()) && // does not go back to the link which caused the
                                                                        //current node
            (parentNode == null || nextNode.getID() != parentNode.getID())) // does not go back to its parent
        {
          boolean constraintSatisfied = true;
          if (p_constraints != null)
          {
            NetworkConstraint constraint = null;

            Node startNode = getStartNode();
            int depth = getDepth() + 1;
            double currCost = gCost() + nextLink.getCost() + nextNode.getCost();
            double currDuration =  nextLink.getDuration() + nextNode.getDuration();
            // The path values describe the path up to this node and exclude nextLink, because
            // constraints judge whether the step onto nextLink may be taken.
            double pathCost = gCost();
            int pathDepth = getDepth();
            double pathDuration = getDuration();
            // In partitioned runs, p_info carries totals already accumulated before this
            // partition, so path values become relative to the overall start. For example, a
            // current cost of 10 plus gCost 3 gives pathCost 13.
            if (p_info != null)
            {
                startNode = p_info.getStartNode();
                currCost += p_info.getCurrentCost();
                depth += p_info.getCurrentDepth();
                currDuration += p_info.getCurrentDuration();
                pathCost += p_info.getCurrentCost();
                pathDepth += p_info.getCurrentDepth();
                pathDuration += p_info.getCurrentDuration();
            }
            // One info object is built per candidate link and passed to every constraint in turn.
            AnalysisInfoImpl info = new AnalysisInfoImpl(
                                startNode, p_node,
                                nextNode, (p_link == null && p_info != null) ? p_info.getCurrentLink() : p_link, nextLink, 
                                pathDepth, pathCost,
                                null, null);
            info.setCurrentDuration(pathDuration);
            
            Vector linksInPath;
            Vector nodesInPath;

            for (int j=0; j<p_constraints.length; j++)
            {
              constraint = p_constraints[j];
              if (constraint != null)
              {
                if (constraint.requiresPathLinks())
                {
                  // The links and nodes of this node's own chain are appended after those held by
                  // p_info, so the earlier partition's path comes first.
                  if (p_info != null)
                  {
                    // This node has passed at least one constraint
                    linksInPath = new Vector(p_info.getPathLinkVec());
                    nodesInPath = new Vector(p_info.getPathNodeVec());
                  }
                  else
                  {
                    linksInPath = new Vector();
                    nodesInPath = new Vector();
                  }

                  NetNode currentNode = this;
                  
                  // getPathLinkVec stops before the root, so the root contributes no link and
                  // nextLink is not yet included.
                  linksInPath.addAll(getPathLinkVec(currentNode));
                  nodesInPath.addAll(getPathNodeVec(currentNode));

				  info.setPathLinkVec(linksInPath);
                  info.setPathNodeVec(nodesInPath);
                }
                
                // The first unsatisfied constraint rejects the candidate, and the remaining
                // constraints are not evaluated.
                if (!constraint.isSatisfied(info))
                {
                  constraintSatisfied = false;
                  break;
                }

                if ((nextLink != null) && !nextLink.getState())
                {
                  constraintSatisfied = false;
                  break;
                }

                if ((nextNode != null) && !nextNode.getState())
                {
                  constraintSatisfied = false;
                  break;
                }
              }
            } // for j
          } // check constraints

          // A link or node whose state is false is rejected even when there are no constraints.
          if (((nextLink != null) && !nextLink.getState()) ||
             ((nextNode != null) && !nextNode.getState()))
            constraintSatisfied = false;

          if (constraintSatisfied)
          {
            // All is fine, add it to list
            node = new NetNode(this, nextLink, nextNode);
            if (p_info != null)
              ((NetNode)node).setInfo(p_info);
            nodeVec.addElement(node);
          }
        } // check parent, source etc.
    } // for i

    // The vector is empty when every link was rejected; null is returned only when the node has no
    // link vector.
    return nodeVec;
  }

  /**
   * Expands this node to all possible children
   * @return set of children of the current node
   * @see AStarNode#expand
   */
  public AStarNode[] expand()
  {
    Vector nodeVec = expandToVector();
    AStarNode[] nodeArray = null;

    // Returns null both when there are no links and when no child survives, and never returns an
    // empty array.
    if (nodeVec != null && nodeVec.size() > 0)
    {
      // A NetNode[] is assignable to AStarNode[], so the cast holds.
      nodeArray = (AStarNode[]) nodeVec.toArray(new NetNode[0]);
      nodeVec = null;
    }
    return nodeArray;
  }

  /**
   * @return Cost for doing this operation using the heuristic - h (ie. zero)
   */
  public double hCost()
  {
      // A zero heuristic makes f equal g.
      return 0;
  }

  /**
   * Cost of this node to goal node, by for example the euclidean distance
   * @param goal
   * @return Cost for doing this operation using the heuristic - h
   * @see AStarNode#hCost
   */
  public double hCost(AStarNode goal)
  {
    // The weight is fixed at 1 here; use the three-argument hCost to change it.
    double h = 1.0;
    double hCost = 0;

    // The heuristic is 0 unless the network is spatial and has a link cost column. On logical
    // networks the search is ordered by g alone.
    Network network = p_node.getNetwork();

    //only use h function when network is spatial and has a link cost column
    if (network.isSpatial() && network.getLinkCostColumn() != null)
    {
      // use euclidean distance
      hCost = p_node.distance(((NetNode) goal).getNode());
    }

    return h * hCost;
  }

  /**
   * Cost of this node to goal node, by for example the euclidean distance
   * @param goal
   * @param costFunc used for custom actions in calculation of heuristic costs
   *                 if not null
   * @param h weight of this heuristic function which should be roughly in the interval
   *          [0,1]. Default is 1.
   * @return Cost for doing this operation using the heuristic - h
   * @see AStarNode#hCost
   */
  public double hCost(AStarNode goal, AStarCostFunction costFunc, double h)
  {
    double hCost = 0;

    // A custom cost function takes precedence over Euclidean distance. The weight h scales either
    // result; for example, h = 0.5 with a distance of 100 gives 50.
    if (costFunc != null)
    {
        hCost = h * costFunc.getHeuristicCost(getNodeObject(), ((NetNode)goal).getNodeObject());
    }
    else
    {
        Network network = p_node.getNetwork();

        //only use h function when network is spatial and has a link cost column
        if (network.isSpatial() && network.getLinkCostColumn() != null)
        {
            // use euclidean distance
            hCost = h * p_node.distance(((NetNode) goal).getNode());
        }
    }

    return hCost;
  }

  /**
   * @return The cost for performing this operation (for example step cost)
   * @see AStarNode#gCost
   */
  public double gCost()
  {
    return p_gCost;
  }

  /**
   * Compute f = g + h and store in the node
   * @param gCost g
   */
  public void setGCost(double gCost)
  {
    p_gCost = gCost;
    // f = g + h with the zero heuristic, so p_cost equals gCost.
    p_cost = p_gCost + hCost();
  }

  /**
   * Compute f = g + h using default heuristic function and store in the node
   * @param gCost g
   * @param goal goal node
   */
  public void setGCost(double gCost, AStarNode goal)
  {
    p_gCost = gCost;
    p_cost = p_gCost + hCost(goal);
  }

  /**
   * Compute f = g + h using h function as specified and store in the node
   * @param gCost g
   * @param goal goal node
   * @param costFunc used for custom actions in calculation of heuristic costs
   *                 if not null
   * @param h weight of this heuristic function
   */
  public void setGCost(double gCost, AStarNode goal, AStarCostFunction costFunc, double h)
  {
    p_gCost = gCost;
    p_cost = p_gCost + hCost(goal, costFunc, h);
  }

  /**
   * @param next Node attempting to step onto from current node
   * @return The cost of taking this step (eg. step cost)
   * @see AStarNode#kCost
   */
  public double kCost(AStarNode next)
  {
    // The step cost comes from the incoming link of next. A root has no link and costs 0. Node
    // cost is added only when the network reports hasNodeCost; for example, link 4 plus node 1
    // gives 5.
    Link link = ((NetNode)next).getLink();

    if (link == null)
      return 0;
    
    Network net = link.getNetwork();
    
    if (net != null && net.hasNodeCost())
    {
        Node currNode = ((NetNode)next).getNode();
        return link.getCost() + currNode.getCost();
    }
    else
        return link.getCost();
  }

  /**
    * Two nodes are equal if they have the same primary key ID
    * @param obj Other NetNode to compare to
    * @return true if this node is equal to obj
    * @see NetNode#compareTo
    */
  public boolean equals(Object obj)
  {
    // Equality is by node ID and matches hashCode. Two NetNodes reaching the same node by
    // different paths are equal.
    if (!(obj instanceof NetNode))
      return false;

    Node node = ((NetNode)obj).getNode();

    if (p_node.getID()== node.getID())
      return true;
    else
      return false;

  }

  /**
   * @return Node belonging to this NetNode
   */
  public Node getNode()
  {
    return p_node;
  }

  /**
   * @return Link belonging to this NetNode
   */
  public Link getLink()
  {
    return p_link;
  }

  /**
   * @return The goal, may be null if no goal is implicit, use isGoal(node)
   */
  public Node getGoal()
  {
    // do not utilize hard coded goal in NetNode, rather use A* strategy
    return null;
  }

  /**
   * Required for partitioned networks.
   * NetNode only keeps info class within its root parent when performing A* method
   * because its AnalysisInfo data can be null for partitioned networks (Node lies
   * at the edge of the partition not in the search area).
   * This is because, in partitioned networks, a NetNode at the edge of the partition
   * has no parent.
   * @return start node of current partition
   */
  public Node getStartNode()
  {
    return p_startNode;
  }

  /**
    * Required for partitioned networks.
    * As per Start Node, this is contained in the AnalysisInfo object
    * which can be null for partition networks.
    * @return depth of current node in current partition
    */
  public int getDepth()
  {
      return p_depth;
  }

  /**
  * Returns the duration of the path from the root to current node
  * For the root, it is the duration of the root node, 
  * @return double duration of path from root to current node
  */
  public double getDuration() {
    return p_duration;
  }

  /**
   * Returns a Vector containing all nodes traversed in the given NetNode
   * @param node ultimate NetNode
   * @return vector containing nodes traversed from start to given NetNode's goal
   */
  public Vector getPathNodeVec(NetNode node)
  {
    if (node == null)
      return null;

    Vector nodeVec = new Vector();

    // Walks parents back to the root. The root's node is added only if at least one step was
    // taken, so a root alone yields an empty vector. For example, A to B to C gives [A, B, C].
    while (node != null  && node.getParent() != null)
    {
      nodeVec.add(0, node.getNode());
      node = (NetNode) node.getParent();
    }

    if (nodeVec.size() > 0)
      nodeVec.add(0, node.getNode()); //add start node

    return nodeVec;
  }

  /**
   * Returns a Vector containing all links traversed in the given NetNode
   * @param node ultimate NetNode
   * @return vector containing links traversed from start to given NetNode's goal
   */
  public Vector getPathLinkVec(NetNode node)
  {
    if (node == null)
      return null;

    Vector linkVec = new Vector();

    while (node != null  && node.getParent() != null)
    {
      // The root carries no link, so the result has one entry fewer than getPathNodeVec; for A to
      // B to C it gives [AB, BC].
      linkVec.add(0, node.getLink());
      node = (NetNode) node.getParent();
    }

    return linkVec;
  }


  /**
   * Determines whether the Node node is in the path
   * from the start node to the current node
   * @param node node to be checked
   * @return whether node is in the path from the start to the current node
   */

  public boolean nodeInPath(Node node)
  {
    Vector pathVec = new Vector();

    // For a root this path is empty, so nodeInPath returns false even for the root's own node.
    pathVec = getPathNodeVec(this);

    if (pathVec.contains(node))
      return true;

    return false;
  }

  /**
   * Sets all the network constraints that need to be met
   * during expansion of this node. Each of the NetworkConstraint
   * objects must be serializable
   * @param constraint network constraint to be added 
   */
  public void setConstraint(NetworkConstraint constraint)
  {
    // A null argument is ignored and the previous constraints are kept. Otherwise any existing
    // array is replaced by a one-element array.
    if (constraint != null)
    {
      p_constraints = new NetworkConstraint[1];
      p_constraints[0] = constraint;
    }
  }

  /**
   * Sets all the network constraints that need to be met
   * during expansion of this node. Each of the NetworkConstraint
   * objects must be serializable
   * @param constraints the network constraints to be added
   */
  public void setConstraints(NetworkConstraint[] constraints)
  {
    // A null argument is ignored; the array is stored by reference, not copied.
    if (constraints != null)
    {
      p_constraints = constraints;
    }
  }

  /**
   * Gets all the network constraints that need to be met
   * during expansion of this node. Each of the NetworkConstraint
   * objects must be serializable
   * @return list of network constraints
   */
  public NetworkConstraint[] getConstraints()
  {
    return p_constraints;
  }

  /**
    * Returns the key of the current NetNode. Required to allow use of nodes in hash tables
    * @return key of NetNode
    */
  public int hashCode()
  {
    // The hash is the node ID, consistent with equals.
    return p_node.getID();
  }

  /**
   * @param o Object to compare the current object to
   * @return -1 if this node's cost is less than o's, 1 if greater, 0 if equal
   */
  public int compareTo(Object o)
  {
    // Orders by f cost in ascending order and returns 0 on ties. A non-NetNode argument throws
    // ClassCastException.
    NetNode node = (NetNode) o;
    if (getCost() < node.getCost())
      return -1;
    else if (getCost() > node.getCost())
      return 1;

    return 0;
  }


  //=========================================
  //             Misc Functions             
  //=========================================

  /**
   * Output to stdout in text format
   * The NetNode class implements a custom toString() function which prints
   * the node ID, link ID into the current node and costs.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(((p_link == null) ? " " :
                ("E[ " + p_link.getID() + "] ")) +
                " V[" + p_node.getID() + "] ");
    // The h shown comes from hCost(), which is always 0, so with a goal heuristic the Cost can
    // exceed the g + h shown.
    buf.append("  Cost : " + getCost() + " (g: " + gCost() +
                             ", h: " + hCost() + ")\n");
    return buf.toString();
  }

  /**
   * Marks the current node as being used by the algorithm. The marking is used to ensure that the node is not
   * re-added to the SearchTree
   * The Hashtable given to this function is used to contain the nodes that
   * have been used during search and is updated by this function.
   * @param markedNodes All nodes that have been used during search
   * @see NetNode#isMarked
   */
  public void markNode(Hashtable markedNodes)
  {
    // Keyed by node ID, so marking a second NetNode for the same node replaces the first.
    markedNodes.put(new Integer(getNode().getID()), this);
  }

  /**
   * Determines whether the current node is in the list of marked nodes.
   * Marked nodes are nodes that have been used during search and 
   * need to be excluded from the list.
   * The Hashtable given to this function is used to contain the nodes that
   * have been used during search.
   * @param markedNodes All nodes that have been used during search
   * @see NetNode#markNode
   */
  public boolean isMarked(Hashtable markedNodes)
  {
    return markedNodes.containsKey(new Integer(getNode().getID()));
  }

  /**
   * Gets the marked version of the node. This check is 
   * done in order to update the values of some of the 
   * instance variables of the NetNode such as p_cost, 
   * p_parent.
   * @param markedNodes All nodes that have been used during search
   * @see NetNode#markNode
   */
  public AStarNode getMarkedNode(Hashtable markedNodes)
  {
    // Returns the NetNode stored under this node's ID, whose parent and cost may differ from this
    // one's, or null if the node is unmarked.
    return (AStarNode) markedNodes.get(new Integer(getNode().getID()));
  }

  public Object getNodeObject()
  {
    // The Node is exposed as Object for AStarCostFunction.getHeuristicCost.
    return p_node;
  }
  
  /**
   * Sets the analysis info in the NetNode.
   */
  public void setInfo(AnalysisInfo info)
  {
    // Replaces the info; null is accepted.
    p_info = info;
  }
    
}
