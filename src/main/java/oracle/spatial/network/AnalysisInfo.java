package oracle.spatial.network;

import java.util.Vector;

/**

The class represents the state of a network analysis at one step: the
node and link the analysis stands at, the node and link it is about to
add, and the depth, cost and duration so far. A NetworkConstraint is
asked with it whether the next node and link may be added.

@see NetworkConstraint

*/
public interface AnalysisInfo
{
    /**
    Returns the start node of the analysis.

    @return  the start node.
    */
    public Node getStartNode();

    /**
    Returns the node the analysis stands at.

    @return  the current node.
    */
    public Node getCurrentNode();

    /**
    Returns the node the analysis is about to add.

    @return  the next node.
    */
    public Node getNextNode();

    /**
    Returns the link by which the current node was reached.

    @return  the current link.
    */
    public Link getCurrentLink();

    /**
    Returns the link the analysis is about to add.

    @return  the next link.
    */
    public Link getNextLink();

    /**
    Returns the number of links from the start node to the current node.

    @return  the current depth.
    */
    public int getCurrentDepth();

    /**
    Returns the number of links from the start node to the next node.

    @return  the next depth.
    */
    public int getNextDepth();

    /**
    Returns the cost from the start node to the current node.

    @return  the current cost.
    */
    public double getCurrentCost();

    /**
    Returns the cost from the start node to the next node.

    @return  the next cost.
    */
    public double getNextCost();

    /**
    Returns the duration from the start node to the current node.

    @return  the current duration.
    */
    public double getCurrentDuration();

    /**
    Returns the duration from the start node to the next node.

    @return  the next duration.
    */
    public double getNextDuration();

    /**
    Returns the links from the start node to the current node.

    @return  the path links.
    */
    public Vector getPathLinkVec();

    /**
    Returns the nodes from the start node to the current node.

    @return  the path nodes.
    */
    public Vector getPathNodeVec();

    /**
    Returns the node order of a TSP tour.

    @return  the TSP node order.
    */
    public Node[] getTspNodeOrder();

    /**
    Returns the durations between the nodes of a TSP tour.

    @return  the TSP node durations.
    */
    public double[][] getTspNodeDuration();
}
