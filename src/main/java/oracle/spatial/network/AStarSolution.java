package oracle.spatial.network;

import java.util.Vector;

/**
 * <p>This class contains the data and methods used to store and access 
 * a solution to an A* search
 * 
 */
class AStarSolution 
{
	
  /**
   * Holds the path from start to goal as AStar builds it. It is null when constructed from a null
   * or empty vector, and every getter checks for that.
   */
  private Vector	p_nodeVec = null;

/*****************************************************************************
*
*							 CONSTRUCTOR & INIT	
*
******************************************************************************/

  /**
	*		Constructor method for AStarSolution
	*
  *		@param Vector nodeVec
	*   A vector of AStarNodes that make up the search solution.
	*
	*/
  AStarSolution(Vector nodeVec)
  {
	  if (nodeVec == null || nodeVec.size() == 0)
		  return;
		
	  // The caller's vector is kept, not copied, so later changes to it show in this solution.
	  p_nodeVec = nodeVec;
  }


/*****************************************************************************
*
*			 						GET METHODS
*																	
*****************************************************************************/

  /**
    * Get the number of nodes in the search solution.
		* @return The number of nodes in the solution.
    */
  protected int getNoOfNodes()
  {
	  if (p_nodeVec == null)
	    return 0;
	  else
	    return p_nodeVec.size();
  }


  /**
		* Get the nodes of the search solution.
		*
    * @return The array of AStarNodes included in this solution
    */
  protected AStarNode[] getNodeArray()
  {
  	// A new array is built on each call.
  	if (p_nodeVec == null)
	  	return null;
	  else
	    return (AStarNode[]) p_nodeVec.toArray(new AStarNode[0]);
  }

  /**
		* Get the start node for this search solution.
		*
    * @return The start node
    */
  protected AStarNode getStartNode()
  {
	  if (p_nodeVec == null)
		  return null;
	  else
		  return (AStarNode) p_nodeVec.elementAt(0);
  }

  /**
		* Get the goal node for this search solution.
		*
    * @return The goal node for this search solution
    */
  protected AStarNode getGoalNode()
  {
	  if (p_nodeVec == null)
		  return null;
	  else
		  return (AStarNode) p_nodeVec.elementAt(p_nodeVec.size()-1);
  }


/*****************************************************************************
*
*								 OTHER AStarSolution METHODS
*
******************************************************************************/

  /**
    * Get the string representation of this solution.
    *
		* @return	A string representation of this search solution.
    */
  public String toString()
  {
	  if (p_nodeVec == null || p_nodeVec.size() == 0)
		  return "A* Search Failed...";
	
	  int i;
	  StringBuffer buf = new StringBuffer();
	
	  buf.append("A* Search Solution: \n");
	  for (i = 0; i < p_nodeVec.size(); i++)
		  buf.append(((AStarNode) p_nodeVec.elementAt(i)).toString());
	
	  buf.append("\n\n");
	  return buf.toString();
  }

  /**
		* Get the total cost of this solution.
    *
		* @return	The total cost of this search solution.
    */
  public double getCost()
  {
	  if (p_nodeVec == null)
		  return 0;
	  else
	    return (getGoalNode()).getCost();
  }
}
