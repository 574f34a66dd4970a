package oracle.spatial.network;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * <p>This class contains a collection of static method implementations of 
 * the AStar search algorithm for determining the best-first path between 
 * two AStarNodes.
 * 
 */
class AStar {

/*****************************************************************************
*
*							 Static A* SEARCH METHOD			
*
******************************************************************************/
  /**
	* <p>Searches for the shortest path from the specified start node to a 
	* goal node, that is a node whose isGoal() method returns true.
	*
  * @param  d_start		The start graph node
  * 
  * @return an AStarSolution that is the shortest path from the start node
  *   to the goal node, or null if no goal node is reached.
  */

  protected static AStarSolution search(AStarNode d_start)
  {
	  // In this search the counter grows only by the number of children each expansion returns,
	  // not by nodes taken off the queue. Only the statistics output reads it.
	  int						nodesVisited = 0;
	  Hashtable				expandTable	 = new Hashtable();
	  boolean					displayStats = false;
	  java.util.List	expandedList	 = new LinkedList();
	  
	  // err chk arguments
	  if (d_start == null)
		  return null;

	  AStarNode						s_node				= null;
	  AStarNode						marked				= null;
	  Vector							dv_newNodes;
	  double							cost;
	  PriorityQueue				statePQ 			= new PriorityQueue();
		
	  // put the root node on the OPEN LIST
	  statePQ.insert(d_start);
	  // Marking the start before the loop means a child that leads back to it is found by
	  // getMarkedNode. Such a child is queued again only when its new G cost is lower.
	  d_start.markNode(expandTable);
	  // Every later G cost is built from this zero by adding kCost one step at a time.
	  d_start.setGCost(0);
			
	  // The loop ends in one of two ways: it returns a path at the first goal taken off the queue,
	  // or the queue empties, which means no goal is reachable.
	  while (!statePQ.isEmpty())
	  {
		  // remove the next node on the OPEN list
		  s_node = (AStarNode) statePQ.deleteMin();
				
		  // expandedList only feeds the statistics output, which stays off while displayStats is
		  // false.
		  expandedList.add(s_node);
		
		  // if s_node is a goal, search is done
		  if (s_node.isGoal() == true)
		  {
		    // get solution found
		    Vector n_nodes	= new Vector();
		    AStarNode node	= s_node;
      	
		    // Follows parent pointers from the goal back to the start; each node on the way was
		    // given its parent when it was queued. Nodes are matched with equals. When the start
		    // is itself the goal, the loop stops at once and gives a one-node path.
		    while (true)
        {
		      if (node.equals(d_start) == true)
			       break;
						
           // Inserting at the front reverses the walk so the vector runs start to goal. For start
           // A, then B, then goal C, the walk adds C, then B in front of it, and A is added below,
           // giving [A, B, C].
           n_nodes.add(0, node);
           node = node.getParent();
        }
						
        // The walk stops before storing the start, so it is added here.
        node = d_start;
			  // add the start node to the nodes
			  n_nodes.add(0, node);
			  AStarSolution	dc_soln = new AStarSolution(n_nodes);
						
			  // show the statistics if we get here
			  if (displayStats == true)
        {
      		System.out.println(expandedList.size() + " Nodes Expanded...");
		  	  System.out.println(nodesVisited + " Nodes Visited...");
		  	  System.out.println(statePQ.size() + " Nodes in the OPEN List...");
        }
			  // clear tables; remove any cached nodes
			  statePQ 		= null;
			  expandTable = null;
	
			  return dc_soln;
		  }

		  // expand the current state one move forward.
      dv_newNodes = s_node.expandToVector();
				
      // if we have a list of children, look at each one
      if (dv_newNodes != null)
      {
        // keep track of nodes visited
        nodesVisited += dv_newNodes.size();					
        // process each child node
        for (int i = 0; i < dv_newNodes.size(); i++)
        {
          // Every element of the expanded vector must be an AStarNode, or the cast throws
          // ClassCastException.
          AStarNode child = (AStarNode) dv_newNodes.get(i);

          // determine if the current node has been visited yet
          marked	= child.getMarkedNode(expandTable);  
			 
          // The new G cost for the current node
          cost = s_node.gCost() + s_node.kCost(child);
					
          // A child not yet recorded in expandTable gets its parent and G cost, is queued and is
          // recorded. A child already recorded is handled again only if the new path to it costs
          // less.
          if (marked == null)
          {
            // set up back pointer on the child
            child.setParent(s_node);
            // set the G cost for the node.
            child.setGCost(cost);
            // put the child on the OPEN list
            statePQ.insert(child);
            // put the child on the close list.
            child.markNode(expandTable);
          }
          else if (marked.gCost() > cost)
          {
            // set up back pointer on the child
            child.setParent(s_node);
            // set the G cost for the node.
            child.setGCost(cost);
            // put the child on the close list.
            child.markNode(expandTable);

            // find the old reference
            int ind = statePQ.findElementIndex(marked);

            // The earlier, costlier entry is removed from the queue when findElementIndex returns
            // an index above zero; the cheaper node is then inserted below.
            if (ind > 0)
            {
              statePQ.deleteElementAt(ind);
            }
	    
            // put the child on the OPEN list
            statePQ.insert(child);
          }
        }
		  }
		
      s_node = null;
      dv_newNodes = null;
      marked = null;
	  }

	  s_node = null;
	  marked = null;
	  statePQ = null;
	
  	// Reached only when the queue empties without a goal.
  	return null;
	
  }
	
	
  /**
	* <p>Searches for the shortest path from the specified start node to the 
	* specified goal node.
	*
  * @param  d_start		The start graph node
  * @param  d_goal		The goal graph node
  * 
  * @return an AStarSolution that is the shortest path between the two nodes, 
  *   or null if the goal node is not reached.
  */

  protected static AStarSolution search(AStarNode d_start, 
				   								  AStarNode d_goal)
  {
	  // Here the counter grows once per node taken off the queue, and again by the number of
	  // children each expansion returns.
	  int						nodesVisited = 0;
	
	  Hashtable				expandTable	 = new Hashtable();
	  Hashtable				closeTable	 = new Hashtable();
	  boolean					displayStats = false;
	  java.util.List 	expandedList   = new LinkedList();
	  
	  // err chk arguments
	  if (d_start == null || d_goal == null)
		  return null;

	  AStarNode						s_node				= null;
	  Vector							dv_newNodes;
	  AStarNode						marked				= null;
	  double							cost;
	  PriorityQueue				statePQ 			= new PriorityQueue();
		
	  // put the root node on the OPEN LIST
	  statePQ.insert(d_start);
	  d_start.markNode(expandTable);
	  // Passing d_goal gives the node the goal its H cost is worked out against, per AStarNode.
	  // Every child below is set the same way.
	  d_start.setGCost(0, d_goal);
			
	  while (!statePQ.isEmpty())
	  {
		  // remove the next node on the OPEN list
		  s_node = (AStarNode) statePQ.deleteMin();

      nodesVisited++;

		  expandedList.add(s_node);
		
		  // if s_node is a goal, search is done
		  if (s_node.isGoal(d_goal) == true)
		  {
		    // get solution found
		    Vector n_nodes	= new Vector();
		    AStarNode node	= s_node;
        while (true)
        {
		      if (node.equals(d_start) == true)
			      break;
           n_nodes.add(0, node);
           node = node.getParent();
        }
				node = d_start;
        // add the start node to the nodes
        n_nodes.add(0, node);
        AStarSolution	dc_soln = new AStarSolution(n_nodes);
        // show the statistics if we get here
			  if (displayStats == true)
        {
      		System.out.println(expandedList.size() + " Nodes Expanded...");
		  	  System.out.println(nodesVisited + " Nodes Visited...");
		  	  System.out.println(statePQ.size() + " Nodes in the OPEN List...");
        }
			  // clear tables; remove any cached nodes
			  statePQ = null;
			  expandTable = null;
			  closeTable = null;
				return dc_soln;
		  }
      // expand the current state one move forward.
      dv_newNodes = s_node.expandToVector();
			
      // if we have a list of children, look at each one
      if (dv_newNodes != null)
      {
        // keep track of nodes visited
        nodesVisited += dv_newNodes.size();
				
				// process each child node
				for (int i = 0; i < dv_newNodes.size(); i++)
				{
				  AStarNode child = (AStarNode) dv_newNodes.get(i);

					// determine if the current node has been visited yet
					marked	= child.getMarkedNode(expandTable);     
					// The new G cost for the current node
					cost = s_node.gCost() + s_node.kCost(child);
					// Same rule as the first search, except that a cheaper path does not take the
					// earlier entry out of the queue; the cheaper node is simply inserted as well.
					if (marked == null)
					{
						// set up back pointer on the child
						child.setParent(s_node);
						// set the G cost for the node.
						child.setGCost(cost, d_goal);
						// put the child on the OPEN list
						statePQ.insert(child);
						// put the child on the close list.
						child.markNode(expandTable);
					}
					else if (marked.gCost() > cost)
					{
						// set up back pointer on the child
						child.setParent(s_node);
						// set the G cost for the node.
						child.setGCost(cost, d_goal);
						// put the child on the close list.
						child.markNode(expandTable);
						// put the child on the OPEN list
						statePQ.insert(child);
					}
					marked = null;
					child = null;
				}
		  }
      s_node = null;
      dv_newNodes = null;
    }
	
		s_node = null;
		marked = null;
		statePQ = null;
		
  	return null;
	
  }

	
  /**
	* <p>Searches for the shortest path from the specified start node to the 
	* specified goal node, using the specified evaluation function and
	* heuristic weight for the node costs.
	*
  * @param  d_start		The start graph node
  * @param  d_goal		The goal graph node
  * @param  f_eval		The evaluation function used for the node costs
  * @param  h_weight	The weight given to the heuristic cost
  * 
  * @return an AStarSolution that is the shortest path between the two nodes, 
  *   or null if the goal node is not reached.
  */

  protected static AStarSolution search(AStarNode d_start, 
                                        AStarNode d_goal,
                                        AStarCostFunction f_eval,
                                        double h_weight)
  {
	  // Counts queue removals plus generated children, as in the two-node search.
	  int						nodesVisited = 0;	
	
	  Hashtable				expandTable	 = new Hashtable();
	  boolean					displayStats = false;
	  java.util.List	expandedList	 = new LinkedList();
	  
	  // err chk arguments
	  if (d_start == null || d_goal == null)
		  return null;

	  AStarNode						s_node				= null;
	  Vector							dv_newNodes;
	  AStarNode						marked				= null;
	  double							cost;
	  PriorityQueue				statePQ 			= new PriorityQueue();
		
	  // put the root node on the OPEN LIST
	  statePQ.insert(d_start);
	  d_start.markNode(expandTable);
	  // f_eval and h_weight go to every setGCost call, for the start and for each child, so all
	  // queued nodes are costed the same way.
	  d_start.setGCost(0, d_goal, f_eval, h_weight);
			
	  while (!statePQ.isEmpty())
	  {
		  // remove the next node on the OPEN list
		  s_node = (AStarNode) statePQ.deleteMin();

      nodesVisited++;

		  expandedList.add(s_node);
		
		  // if s_node is a goal, search is done
		  if (s_node.isGoal(d_goal) == true)
		  {
		    // get solution found
		    Vector n_nodes	= new Vector();
		    AStarNode node	= s_node;
        while (true)
        {
		      if (node.equals(d_start) == true)
            break;
          n_nodes.add(0, node);
          node = node.getParent();
        }
				node = d_start;
				// add the start node to the nodes
			  n_nodes.add(0, node);
			  AStarSolution	dc_soln = new AStarSolution(n_nodes);
				// show the statistics if we get here
			  if (displayStats == true)
        {
      		System.out.println(expandedList.size() + " Nodes Expanded...");
		  	  System.out.println(nodesVisited + " Nodes Visited...");
      	  System.out.println(statePQ.size() + " Nodes in the OPEN List...");
        }
	
			  // clear tables; remove any cached nodes
			  statePQ = null;
			  expandTable = null;
		
			  return dc_soln;
		  }

      // expand the current state one move forward.
      dv_newNodes = s_node.expandToVector();
			
      // if we have a list of children, look at each one
      if (dv_newNodes != null)
      {
        // keep track of nodes visited
        nodesVisited += dv_newNodes.size();					
				// process each child node
        for (int i = 0; i < dv_newNodes.size(); i++)
        {
          AStarNode child = (AStarNode) dv_newNodes.get(i);
          // determine if the current node has been visited yet
          marked	= child.getMarkedNode(expandTable);     
          // The new G cost for the current node
          cost = s_node.gCost() + s_node.kCost(child);
          // Same marking rule as the two-node search; a cheaper path also leaves the earlier queue
          // entry in place.
          if (marked == null)
          {
            // set up back pointer on the child
            child.setParent(s_node);
            // set the G cost for the node.
						child.setGCost(cost, d_goal, f_eval, h_weight);
            // put the child on the OPEN list
            statePQ.insert(child);
            // put the child on the close list.
            child.markNode(expandTable);
          }
          else if (marked.gCost() > cost)
          {
            // set up back pointer on the child
            child.setParent(s_node);
            // set the G cost for the node.
						child.setGCost(cost, d_goal, f_eval, h_weight);
            // put the child on the close list.
            child.markNode(expandTable);
            // put the child on the OPEN list
            statePQ.insert(child);
          }
          marked = null;
          child = null;
        }
      }
      s_node = null;
      dv_newNodes = null;
		}
	
		s_node = null;
		marked = null;
		statePQ = null;
	
  	return null;
	
  }


/*****************************************************************************
*
*			 		Static A* SEARCH ALL SOLUTIONS METHODS			
*
******************************************************************************/

	/**
   * <p>Searches for up to <i>k</i> paths from the specified start node to the 
   * goal node, using a SystemConstraint built from the specified maximum
   * cost and maximum depth.<p>
   *
   * @param  d_start		The start graph node
   * @param  d_goal		The goal graph node
   * @param	 i_maxDepth			Maximum solution depth for the search.
   * @param	 d_maxCost			Maximum solution cost for the search.
   * @param  i_k			    The maximum number of paths to return in solution.
	 *
   * @return An array of AStarSolution that contains the paths found between the 
   * 	two nodes, or null if none is found.
   */
  protected static AStarSolution[] searchAll( AStarNode d_start, 
										                          AStarNode d_goal,
										                          int i_maxDepth,
									 	                          double d_maxCost,
                                              int i_k)

  {
	  // Wraps the depth and cost limits in a SystemConstraint and hands it to the constraint-based
	  // searchAll; i_k passes through unchanged.
	  SystemConstraint c;
		c = new SystemConstraint(null);
		c.setMaxCost(d_maxCost);
		c.setMaxDepth(i_maxDepth);
		return searchAll(d_start, d_goal, c, i_k);
  }
	
	
  /**
	* <p>Searches for up to <i>k</i> paths from the specified start node to the 
	* goal node, in order of their estimated cost. A path is not expanded any
	* further once it reaches a node that is already on it.<p>
	*
	* @param  d_start		The start graph node
	* @param  d_goal		The goal graph node
	* @param  c			    The network constraint for the search.
	* @param  i_k			    The maximum number of paths to return in solution.
	*
	* @return An array of AStarSolution that contains the paths found between the 
	* 	two nodes, or null if none is found.
	*/
  protected static AStarSolution[] searchAll( AStarNode d_start, 
										                          AStarNode d_goal,
									 	                          NetworkConstraint c,
                                              int i_k)

   {
	// err chk arguments
    if (d_start == null || d_goal == null)
  	  return null;	

		// the initial cost of the search
		double							lowerBound;
		AStarSolution		lowerBoundPath;
		Vector							paths = new Vector();

    AStarNode						s_node				= null;
    Vector							dv_newNodes;

    // keep track of nodes visited
    int							nodesVisited = 0;	
    Hashtable				expandTable	 = new Hashtable();
	  boolean					displayStats = false;
    java.util.List 	expandedList   = new Vector();
		
	  // get the lower bound cost of the system
  	lowerBoundPath = search(d_start, d_goal);
  	if (lowerBoundPath == null)
  		return null;
	  		
  	// give a little room for searching all solutions
  	lowerBound = lowerBoundPath.getCost() * 1.2;
		
    // create a new priority queue for the search
    PriorityQueue statePQ	= new PriorityQueue();
	
	  // put the root node on the OPEN LIST
	  statePQ.insert(d_start);

    // set the G cost of the start node
    d_start.setGCost(0, d_goal);

    // continue till the queue is exhausted.
    while (!statePQ.isEmpty())
    {
  	  // remove the next s_node on the OPEN list
  	  s_node = (AStarNode) statePQ.deleteMin();
      nodesVisited++;

  	  expandedList.add(s_node);
  			
  	  // We have a goal state. queue the solution path.
  	  if (((NetNode)s_node).equals(d_goal))
  	  {
			  Vector n_nodes	= new Vector();
   	 		AStarNode node	= s_node;		
  	    while (true)
  	  	{
  	      if ( node.equals(d_start) == true)
  				  break;
  			 n_nodes.add(0, node);
  	     node = node.getParent();
  	    }

      	node = d_start;
			// add the start s_node to the path
  			n_nodes.add(0, node);
  			AStarSolution dc_soln = new AStarSolution(n_nodes);

  			// show the statistics if we get here
  			if (displayStats == true)
  			{
  				System.out.println(expandedList.size() + " Nodes Expanded...");
  				System.out.println(nodesVisited + " Nodes Visited...");
  				System.out.println(statePQ.size() + " Nodes in the OPEN List...");
  			}

  			paths.add(dc_soln);
  				
  			// The count is checked after adding, so at least one path is kept even when i_k is
  			// zero or negative.
  			if (paths.size() >= i_k)
  			{
  				break;
  			}
  		}
			
  		else
  		{
  			// count the number of nodes (steps) back to the root node,
  			// and check whether this node is already on its own path.
  			int stepsBackToRoot = 1;

  			// The ancestor walk compares s_node with its grandparent and every node above it. A
  			// path that comes back to a node already on it is dropped without expansion, which
  			// keeps cycles from being queued without end.
  			AStarNode backwardsStep	= s_node;		
  			boolean backtrack	= false;
  			while (backwardsStep.getParent() != null)
  			{
          stepsBackToRoot++;
  			  backwardsStep = backwardsStep.getParent();

  				// this will check to see if a node was on a path and is now being checked again
  				if (s_node.equals(backwardsStep.getParent()))
  				{
  					backtrack = true;
  					break;
  				}
  			}

  			if (backtrack == true)
  			{
  				// A dropped node has still been counted in nodesVisited and expandedList.
  				continue;
  			}

  			// expand the current state one move forward.
  			dv_newNodes = s_node.expandToVector();

  			double							cost;

  			// if we have a list of children, look at each one
  			if (dv_newNodes != null)
  			{
  				// keep track of nodes visited
  				nodesVisited += dv_newNodes.size();
				
  				// There is no expandTable check here. Every child that c allows is queued with s_node
  				// as its parent, so a node can be on the queue once for each path that reaches it. The
  				// search ends only when i_k paths are found or the queue empties.
  				AStarNode child;
  				// process each child node
  				for (int i = 0; i < dv_newNodes.size(); i++)
  				{
  					child = (AStarNode) dv_newNodes.get(i);

  					// The new G cost for the current node
  					cost = s_node.gCost() + s_node.kCost(child);

					  if (!isSatisfied(c, d_start, s_node, child, stepsBackToRoot - 1))
					    continue;
					  // set up back pointer on the child
					  child.setParent(s_node);		
  					// set the G cost for the node.
  					child.setGCost(cost, d_goal);
  					// put the child on the OPEN list
  					statePQ.insert(child);
  				}
  			}
  		}
    }
	
    // Free up cache structures
	  s_node 	= null;
		
    // No path gives null, not an empty array. Otherwise the paths appear in the order their goal
    // nodes came off the queue.
    if (paths.size() == 0 ) 
  	  return null;
    else
    {
			return (AStarSolution [])paths.toArray(new AStarSolution[0]);
    }
  }

  /**
	* <p>Searches for up to <i>k</i> paths from the specified start node to the 
	* goal node, using the specified evaluation function and heuristic weight
	* for the node costs. A path is not expanded any further once it reaches
	* a node that is already on it.<p>
	*
	* @param  d_start		The start graph node
	* @param  d_goal		The goal graph node
	* @param  c			    The network constraint for the search.
	* @param  i_k			    The maximum number of paths to return in solution.
	* @param  f_eval		The evaluation function used for the node costs
	* @param  h_weight	The weight given to the heuristic cost
	*
	* @return An array of AStarSolution that contains the paths found between the 
	* 	two nodes, or null if none is found.
	*/
  protected static AStarSolution[] searchAll( AStarNode d_start, 
										                          AStarNode d_goal,
									 	                          NetworkConstraint c,
                                              int i_k,
                                              AStarCostFunction f_eval,
                                              double h_weight)

   {
    // err chk arguments
    if (d_start == null || d_goal == null)
  	  return null;
				
    // Unlike the constraint-only searchAll, no single-path search runs first, so an unreachable
    // goal is known only once the queue empties.
    AStarNode						s_node				= null;
    AStarNode						child					= null;
    Vector							dv_newNodes;
    Vector							paths 				= new Vector();
	

    // keep track of nodes visited
    int							nodesVisited = 0;	
    Hashtable				expandTable	 = new Hashtable();
	  boolean					displayStats = false;
    Vector	 	expandedList   = new Vector();
	  		
    // create a new priority queue for the search
    PriorityQueue statePQ	= new PriorityQueue();
	
	  // put the root node on the OPEN LIST
	  statePQ.insert(d_start);

    // set the G cost of the start node
    d_start.setGCost(0, d_goal, f_eval, h_weight);

    // continue till the queue is exhausted.
    while (!statePQ.isEmpty())
    {
  	  // remove the next s_node on the OPEN list
  	  s_node = (AStarNode) statePQ.deleteMin();
      nodesVisited++;
  	  expandedList.add(s_node);

      // We have a goal state. queue the solution path.
      if (((NetNode)s_node).equals(d_goal))
      {
			  Vector n_nodes	= new Vector();
    	  AStarNode node		= s_node;		
        while (true)
        {
      	  if (node.equals(d_start) == true)
      		  break;
    		  n_nodes.add(0, node);
    		  node = node.getParent();
    	  }
				
      	node = d_start;
			  // add the start s_node to the path
			  n_nodes.add(0, node);
			  AStarSolution dc_soln = new AStarSolution(n_nodes);

			  // show the statistics if we get here
			  if (displayStats == true)
			  {
				  System.out.println(expandedList.size() + " Nodes Expanded...");
				  System.out.println(nodesVisited + " Nodes Visited...");
				  System.out.println(statePQ.size() + " Nodes in the OPEN List...");
			  }

			  paths.add(dc_soln);
      	
      	// Checked after adding, so at least one path is returned even when i_k is zero or
      	// negative.
      	if (paths.size() >= i_k)
      	{
        	break;
        }
      }
      else
      {
  			// count the number of nodes (steps) back to the root node,
  			// and check whether this node is already on its own path.
  			int stepsBackToRoot = 1;

  			AStarNode backwardsStep	= s_node;		
  			boolean backtrack	= false;

  			// Same cycle rule as the other searchAll: a node equal to its grandparent or any
  			// higher ancestor is not expanded.
  			while (backwardsStep.getParent() != null)
  			{
          stepsBackToRoot++;
    	 		backwardsStep = backwardsStep.getParent();

  				// this will check to see if a node was on a path and is now
  				// being checked again
  				if (s_node.equals(backwardsStep.getParent()))
          {
  				  backtrack = true;
  					break;
          }
  			}

  			if (backtrack == true)
  			{
          continue;
  			}

        // expand the current state one move forward.
        dv_newNodes = s_node.expandToVector();

        // if we have a list of children, look at each one
        if (dv_newNodes != null)
        {
      	  // keep track of nodes visited
    	    nodesVisited += dv_newNodes.size();
      	  double  cost;
      	  // process each child node
      	  for (int i = 0; i < dv_newNodes.size(); i++)
      	  {
        		// Every child that c allows is queued without a visited check, so a node recurs once
        		// per path reaching it.
        		child = (AStarNode) dv_newNodes.get(i);

        		// The new G cost for the current node
        		cost = s_node.gCost() + s_node.kCost(child);
        				
        		if (!isSatisfied(c, d_start, s_node, child, stepsBackToRoot - 1))
        		  continue;
        		// set up back pointer on the child
        		child.setParent(s_node);
        		// set the G cost for the node.
        		child.setGCost(cost, d_goal, f_eval, h_weight);
      	    // put the child on the OPEN list
      	    statePQ.insert(child);
        	}
        }
      }
		}

    expandTable  = null;
    statePQ 		 = null;
    s_node 			 = null;

		// no path to the node has been found
    if (paths.size() == 0) 
  		return null;
			
    else
    {
			  // Paths come in the order their goal nodes left the queue.
			  return (AStarSolution [])paths.toArray(new AStarSolution[0]);
    }
  }

  /**
	* <p>Checks the step from a node on the search's path to one of its
	* children against the constraint of a search for all paths.<p>
	*
	* @param  c			    The network constraint for the search, or null.
	* @param  d_start		The start graph node
	* @param  s_node		The node being expanded
	* @param  child		  The child of s_node
	* @param  i_depth	  The number of links on the path from d_start to s_node
	*
	* @return true if there is no constraint or the constraint allows the step.
	*/
  private static boolean isSatisfied( NetworkConstraint c,
                                      AStarNode d_start,
                                      AStarNode s_node,
                                      AStarNode child,
                                      int i_depth)
  {
    return c == null || c.isSatisfied(new AnalysisInfoImpl(((NetNode)d_start).getNode(),
                          ((NetNode)s_node).getNode(), ((NetNode)child).getNode(),
                          ((NetNode)s_node).getLink(), ((NetNode)child).getLink(),
                          i_depth, s_node.gCost(), null, null));
  }

}
