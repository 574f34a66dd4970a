package oracle.spatial.network;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>This interface is implemented by nodes that can be searched with
 * the AStar search methods.
 * 
 */
interface AStarNode 
	extends Comparable
{

/*****************************************************************************
*
* 							 MISCELLANEOUS METHODS
*
*****************************************************************************/
		
	/**
	 *  Returns true if this state is considered a goal state.
	 *  
	 *  @return true if this is a goal node
	 */
	public boolean	isGoal();
	
	/**
	 *  Returns true if this state is the specified goal state.
	 *  
	 *  @return true if this is a goal node to the specified goal
	 */
	public boolean	isGoal(AStarNode s_goal);

	/**
	 *  Returns an array of search nodes that are connected to this node.
	 *  
	 *  @return an array of search nodes that are connected to this node
	 */
	public AStarNode[] expand();

	/**
	 *  Returns an vector of search nodes that are connected to this node.
	 *  
	 *  @return a vector of search nodes that are connected to this node
	 */
	public Vector expandToVector();


	/**
	 *  Returns a pointer to the parent node of this node.
	 *  
	 *  @return a pointer to the parent node of this node
	 */
	public AStarNode getParent();

	/**
	 * Each search sets this on every child it queues. A solution is rebuilt by following getParent
	 * from the goal until it reaches a node equal to the start.
	 */
	public void setParent(AStarNode mf_node);

	/**
	 *  Returns the total cost of getting from the start node to 
	 *	   this node expanded.
	 *
	 *  @return the total cost of getting from the start node to 
	 *				this node expanded.
	 */				
	public double gCost();
	
	/**
	 *  Sets the total cost of getting to this node from the start
	 *	   node.
	 *
	 *  @param d_gCost		cost of getting to this node from the start
	 *								node.
	 */				
	public void setGCost(double d_gCost);

	/**
	 *  Sets the total cost of getting to this node from the start
	 *	   node.
	 *
	 *  @param d_gCost		cost of getting to this node from the start
	 *								node.
	 *  @param s_goal			the goal node that will have its H cost calculated
	 */				
	public void setGCost( double d_gCost, AStarNode s_goal);
	
	/**
	 *  Sets the total cost of getting to this node from the start
	 *	   node.
	 *
	 *  @param d_gCost		cost of getting to this node from the start
	 *								node.
	 *  @param s_goal			the goal node that will have its H cost calculated.
   *  @param f_eval     the evaluation function used to compute f(state).
   *  @param d_weight   the weight to be given to the h(state)
	 */				
	public void setGCost( double d_gCost, 
                        AStarNode s_goal, 
                        AStarCostFunction f_eval, 
                        double d_weight);

	/**
	 *  Returns the cost of moving from this node to the specified node
	 *
	 *  @return the cost of moving from this node to the specified node
	 */				
	public double kCost(AStarNode d_node);
	
	/**
	 *  Returns the estimated cost of getting from this state to a goal
	 *
	 *  @return the estimated cost of this node to expanded
	 */				
	public double hCost();
	
	/**
	 *  Returns the estimated cost of getting from this state to a goal
	 *
	 *  @return the estimated cost of this node to expanded
	 */				
	public double hCost(AStarNode d_node);

	/**
	 *  Returns the estimated cost of getting from this state to a goal
	 *
	 *  @return the estimated cost of this node to expanded
	 */				
	public double hCost(AStarNode d_node, AStarCostFunction fx, double h_weight);
	
	/**
	 *  Returns the 'F Hat' cost, given this heuristic function:
	 *		F Hat = G Hat + H Hat
	 *
	 *  @return the estimated cost of this node to expanded
	 */				
  public double getCost();

	/**
	 * The single-path searches record here each node they queue, using one new table per call.
	 */
	public void markNode(Hashtable h);

	public boolean isMarked(Hashtable h);
	
	/**
	 * A null return is taken to mean the node has not been reached in this search. Otherwise its
	 * gCost is compared with the new path cost to decide whether to queue it again.
	 */
	public AStarNode getMarkedNode(Hashtable h);

	public Object getNodeObject();
}
