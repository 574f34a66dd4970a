package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 *    Breadth-first search for reachability.
 *
 *    * "Reachable" nodes are those that can be reached from a start node
 *      going along the links' direction (NodeImpl.getNextLinkVector).
 *    * "Reaching" nodes are those that can reach a start node, found by
 *      going against the links' direction (NodeImpl.getPrevLinkVector).
 *
 *    Inactive links and nodes are never followed, as in Dfs and Dijkstra.
 *    The search can be bounded by
 *
 *    * a window: only nodes whose point lies inside the MBR are entered.
 *      A null MBR means no window. A node without a point cannot be
 *      placed, so the window never keeps it out.
 *    * a cost: the cost of a way is the start node's cost plus the costs
 *      of its links and of the nodes it enters, as in Dijkstra. Only nodes
 *      with a way costing at most maxCost are entered. Integer.MAX_VALUE
 *      means no bound.
 *    * a depth: only nodes at most maxDepth links away are entered. A
 *      negative depth, or Integer.MAX_VALUE, means no bound.
 *    * a constraint, asked before each step through an AnalysisInfoImpl
 *      built as Dijkstra builds it.
 *
 *    With a cost bound or a constraint, a node already found is visited
 *    again when a cheaper way to it turns up. The search goes level by
 *    level, so a later way is never shorter in links; it is kept only if
 *    it is cheaper. Every way that is the cheapest for its number of links
 *    is thus followed, and the cost and depth bounds together are exact.
 *
 *    The start node itself is never part of the result.
 */
class Bfs {

  /**
   * protected constructor
   */
  protected Bfs() {}

  /**
   * Tells whether a node can be reached from another node within a window
   * and a cost.
   * @param network the network to search
   * @param startNodeID the ID of the start node
   * @param endNodeID the ID of the node to reach
   * @param mbr the window of the search, or null for none
   * @param maxCost the maximum cost of the way, or Integer.MAX_VALUE for none
   * @return true if the end node can be reached; a node reaches itself
   * @throws NetworkDataException if the network has no node with one of
   * the IDs
   */
  static boolean isReachable(Network network, int startNodeID, int endNodeID,
                             MBR mbr, int maxCost)
                             throws NetworkDataException {
    if (network == null) {
      return false;
    }
    return isReachable(network.getNode(startNodeID), network.getNode(endNodeID),
                       mbr, maxCost, null, Integer.MAX_VALUE);
  }

  /**
   * Tells whether a node can be reached from another node under a constraint.
   * @param startNode the start node
   * @param endNode the node to reach
   * @param constraint the constraint, or null for none
   * @return true if the end node can be reached; a node reaches itself
   */
  static boolean isReachable(Node startNode, Node endNode,
                             NetworkConstraint constraint)
                             throws NetworkDataException {
    return isReachable(startNode, endNode, null, Integer.MAX_VALUE,
                       constraint, Integer.MAX_VALUE);
  }

  /**
   * Finds the nodes reachable from a node.
   * @param network the network to search
   * @param nodeID the ID of the start node
   * @return the reachable nodes in the order found, or null if the start
   * node is inactive
   * @throws NetworkDataException if the network has no node with that ID
   */
  static Node[] findReachableNodes(Network network, int nodeID)
                                   throws NetworkDataException {
    return findReachableNodes(network, nodeID, null, Integer.MAX_VALUE,
                              null, Integer.MAX_VALUE);
  }

  /**
   * Finds the nodes reachable from a node within a window and a cost.
   * @param network the network to search
   * @param nodeID the ID of the start node
   * @param mbr the window of the search, or null for none
   * @param maxCost the maximum cost, or Integer.MAX_VALUE for none
   * @return the reachable nodes in the order found, or null if the start
   * node is inactive
   * @throws NetworkDataException if the network has no node with that ID
   */
  static Node[] findReachableNodes(Network network, int nodeID, MBR mbr,
                                   int maxCost)
                                   throws NetworkDataException {
    return findReachableNodes(network, nodeID, mbr, maxCost, null,
                              Integer.MAX_VALUE);
  }

  /**
   * Finds the nodes reachable from a node within a window, a cost and a
   * number of links.
   * @param network the network to search
   * @param nodeID the ID of the start node
   * @param mbr the window of the search, or null for none
   * @param maxCost the maximum cost, or Integer.MAX_VALUE for none
   * @param maxDepth the maximum number of links, or a negative number for none
   * @return the reachable nodes in the order found, or null if the start
   * node is inactive
   * @throws NetworkDataException if the network has no node with that ID
   */
  static Node[] findReachableNodes(Network network, int nodeID, MBR mbr,
                                   int maxCost, int maxDepth)
                                   throws NetworkDataException {
    return findReachableNodes(network, nodeID, mbr, maxCost, null, maxDepth);
  }

  /**
   * Finds the nodes reachable from a node within a window, a cost and a
   * number of links, under a constraint.
   * @param network the network to search
   * @param nodeID the ID of the start node
   * @param mbr the window of the search, or null for none
   * @param maxCost the maximum cost, or Integer.MAX_VALUE for none
   * @param constraint the constraint, or null for none
   * @param maxDepth the maximum number of links, or a negative number for none
   * @return the reachable nodes in the order found, or null if the start
   * node is inactive
   * @throws NetworkDataException if the network has no node with that ID
   */
  static Node[] findReachableNodes(Network network, int nodeID, MBR mbr,
                                   int maxCost, NetworkConstraint constraint,
                                   int maxDepth)
                                   throws NetworkDataException {
    if (network == null) {
      return null;
    }
    return toArray(search(network.getNode(nodeID), null, true, mbr, maxCost,
                          constraint, maxDepth));
  }

  /**
   * Finds the nodes reachable from a node under a constraint.
   * @param node the start node
   * @param constraint the constraint, or null for none
   * @return the reachable nodes in the order found, or null if the start
   * node is null or inactive
   */
  static Node[] findReachableNodes(Node node, NetworkConstraint constraint)
                                   throws NetworkDataException {
    return toArray(search(node, null, true, null, Integer.MAX_VALUE,
                          constraint, Integer.MAX_VALUE));
  }

  /**
   * Finds the nodes that can reach a node within a window and a cost.
   * @param network the network to search
   * @param nodeID the ID of the node to be reached
   * @param mbr the window of the search, or null for none
   * @param maxCost the maximum cost, or Integer.MAX_VALUE for none
   * @return the reaching nodes in the order found, or null if the node is
   * inactive
   * @throws NetworkDataException if the network has no node with that ID
   */
  static Node[] findReachingNodes(Network network, int nodeID, MBR mbr,
                                  int maxCost)
                                  throws NetworkDataException {
    if (network == null) {
      return null;
    }
    return findReachingNodes(network.getNode(nodeID), mbr, maxCost, null,
                             Integer.MAX_VALUE);
  }

  /**
   * Finds the nodes that can reach a node within a window, a cost and a
   * number of links, under a constraint.
   * @param node the node to be reached
   * @param mbr the window of the search, or null for none
   * @param maxCost the maximum cost, or Integer.MAX_VALUE for none
   * @param constraint the constraint, or null for none
   * @param maxDepth the maximum number of links, or a negative number for none
   * @return the reaching nodes in the order found, or null if the node is
   * null or inactive
   */
  static Node[] findReachingNodes(Node node, MBR mbr, int maxCost,
                                  NetworkConstraint constraint, int maxDepth)
                                  throws NetworkDataException {
    return toArray(search(node, null, false, mbr, maxCost, constraint,
                          maxDepth));
  }

  /**
   * Finds the nodes that can reach a node under a constraint.
   * @param node the node to be reached
   * @param constraint the constraint, or null for none
   * @return the reaching nodes in the order found, or null if the node is
   * null or inactive
   */
  static Node[] findReachingNodes(Node node, NetworkConstraint constraint)
                                  throws NetworkDataException {
    return toArray(search(node, null, false, null, Integer.MAX_VALUE,
                          constraint, Integer.MAX_VALUE));
  }

  /**
   * Tells whether endNode can be reached from startNode under the given
   * bounds. The search stops as soon as the end node is found.
   */
  private static boolean isReachable(Node startNode, Node endNode, MBR mbr,
                                     int maxCost, NetworkConstraint constraint,
                                     int maxDepth) {
    if (startNode == null || endNode == null || !endNode.getState()) {
      return false;
    }
    if (startNode == endNode) {
      // the empty way: the node only has to be one the search may start at
      return canStart(startNode, mbr, maxCost);
    }
    Vector reached = search(startNode, endNode, true, mbr, maxCost,
                            constraint, maxDepth);
    return reached != null && reached.size() > 0
           && reached.lastElement() == endNode;
  }

  /**
   * Tells whether a search may start at a node: it must be active, inside
   * the window and not cost more than the bound on its own.
   */
  private static boolean canStart(Node node, MBR mbr, int maxCost) {
    return node.getState() && insideWindow(node, mbr)
           && node.getCost() <= costBound(maxCost);
  }

  /**
   * Breadth-first search from startNode.
   * @param startNode the node the search starts at
   * @param targetNode a node at which to stop, or null to search all
   * @param forward true to go along the links' direction, false against it
   * @return the nodes found, other than the start node, in the order found,
   * ending with targetNode if it was found; null if the start node is
   * null or inactive
   */
  private static Vector search(Node startNode, Node targetNode,
                               boolean forward, MBR mbr, int maxCost,
                               NetworkConstraint constraint, int maxDepth) {
    if (startNode == null || !startNode.getState()) {
      return null;
    }
    Vector reached = new Vector();
    if (!canStart(startNode, mbr, maxCost)) {
      return reached;
    }

    double costBound = costBound(maxCost);
    int depthBound = (maxDepth < 0) ? Integer.MAX_VALUE : maxDepth;
    // Without a cost bound or a constraint the first way found to a node,
    // the one with the fewest links, is all that matters.
    boolean revisit = (costBound != Double.POSITIVE_INFINITY)
                      || (constraint != null);

    Set reachedSet = new HashSet();
    // the last label queued for each node; its cost is the lowest so far
    HashMap lastLabel = new HashMap();
    LinkedList queue = new LinkedList();

    Label label = new Label(startNode, null, null, 0, startNode.getCost(),
                            startNode.getDuration());
    lastLabel.put(startNode, label);
    queue.addLast(label);

    while (queue.size() > 0) {
      label = (Label) queue.removeFirst();
      Node node = label.p_node;

      // A cheaper label of the same depth makes this one useless.
      Label last = (Label) lastLabel.get(node);
      if (last != label && last.p_depth == label.p_depth
          && last.p_cost < label.p_cost) {
        continue;
      }
      if (label.p_depth >= depthBound) {
        continue;
      }

      Vector links = forward ? ((NodeImpl) node).getNextLinkVector()
                             : ((NodeImpl) node).getPrevLinkVector();
      if (links == null) {
        continue;
      }
      for (int i = 0; i < links.size(); i++) {
        Link link = (Link) links.elementAt(i);
        if (link == null || !link.getState()) {
          continue;
        }
        // A link can be listed at either end, so the far node is whichever
        // end is not the current node.
        Node nextNode = (node == link.getStartNode()) ? link.getEndNode()
                                                      : link.getStartNode();
        if (nextNode == null || !nextNode.getState()
            || !insideWindow(nextNode, mbr)) {
          continue;
        }
        double cost = label.p_cost + link.getCost() + nextNode.getCost();
        if (cost > costBound) {
          continue;
        }
        Label old = (Label) lastLabel.get(nextNode);
        if (old != null && (!revisit || cost >= old.p_cost)) {
          continue;
        }
        if (constraint != null
            && !isSatisfied(constraint, startNode, label, nextNode, link)) {
          continue;
        }

        Label nextLabel = new Label(nextNode, label, link, label.p_depth + 1,
                                    cost, label.p_duration
                                          + link.getDuration()
                                          + nextNode.getDuration());
        lastLabel.put(nextNode, nextLabel);
        queue.addLast(nextLabel);
        if (nextNode != startNode && !reachedSet.contains(nextNode)) {
          reachedSet.add(nextNode);
          reached.addElement(nextNode);
          if (nextNode == targetNode) {
            return reached;
          }
        }
      }
    }
    return reached;
  }

  /**
   * Asks the constraint whether the step from the label's node over the
   * link to nextNode may be taken.
   */
  private static boolean isSatisfied(NetworkConstraint constraint,
                                     Node startNode, Label label,
                                     Node nextNode, Link link) {
    AnalysisInfoImpl info = new AnalysisInfoImpl(startNode, label.p_node,
        nextNode, label.p_link, link, label.p_depth, label.p_cost, null, null);
    info.setCurrentDuration(label.p_duration);
    if (constraint.requiresPathLinks()) {
      // path from the start node to the current node
      info.setPathLinkVec(label.getLinkVector());
      info.setPathNodeVec(label.getNodeVector());
    }
    return constraint.isSatisfied(info);
  }

  /**
   * Tells whether a node may be entered under the window. Nodes without a
   * point are never kept out.
   */
  private static boolean insideWindow(Node node, MBR mbr) {
    if (mbr == null) {
      return true;
    }
    MDPoint point = node.getMDPoint();
    if (point == null) {
      return true;
    }
    return mbr.contains(point);
  }

  private static double costBound(int maxCost) {
    return (maxCost == Integer.MAX_VALUE) ? Double.POSITIVE_INFINITY : maxCost;
  }

  private static Node[] toArray(Vector nodes) {
    if (nodes == null) {
      return null;
    }
    return (Node[]) nodes.toArray(new Node[0]);
  }

  /**
   * One way found to a node: the node, the label it was reached from, the
   * link taken, and the number of links, cost and duration of the way.
   */
  private static class Label {
    private Node p_node;
    private Label p_parent;
    private Link p_link;
    private int p_depth;
    private double p_cost;
    private double p_duration;

    Label(Node node, Label parent, Link link, int depth, double cost,
          double duration) {
      p_node = node;
      p_parent = parent;
      p_link = link;
      p_depth = depth;
      p_cost = cost;
      p_duration = duration;
    }

    /**
     * The links of the way, from the start node on.
     */
    Vector getLinkVector() {
      Vector vec = new Vector();
      for (Label l = this; l.p_parent != null; l = l.p_parent) {
        vec.insertElementAt(l.p_link, 0);
      }
      return vec;
    }

    /**
     * The nodes of the way, the start node first.
     */
    Vector getNodeVector() {
      Vector vec = new Vector();
      for (Label l = this; l != null; l = l.p_parent) {
        vec.insertElementAt(l.p_node, 0);
      }
      return vec;
    }
  }
}
