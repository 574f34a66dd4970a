package oracle.spatial.network;

/**

The interface that a caller implements to give the A* search its
estimate of the cost from a node to the goal.

@see NetworkManager

*/
public interface AStarCostFunction
{
    /**
    Returns the estimated cost from a node to the goal.

    @param node  the node.
    @param goal  the goal node.
    @return  the estimated cost.
    */
    public double getHeuristicCost(Object node, Object goal);
}
