package oracle.spatial.network;

/**

The interface that a caller implements to tell which nodes a nearest
neighbors analysis may return. A null GoalNode accepts every node.

@see NetworkManager

*/
public interface GoalNode
{
    /**
    Tells whether a node is a goal of the analysis.

    @param node  the node.
    @return  true if the node is a goal.
    */
    public boolean isGoal(Node node);
}
