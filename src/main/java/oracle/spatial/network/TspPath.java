package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *    Routes through a given set of nodes (the travelling salesman problem).
 *
 *    * getCostDurationMap finds the shortest-path costs and durations
 *      between the nodes with Dijkstra.
 *    * initOrder builds a first order by nearest neighbour: from the start
 *      node, always go on to the cheapest node not yet visited.
 *    * refineOrder improves the order by 2-opt: reverse a stretch of the
 *      order whenever that makes the route cheaper, until nothing helps.
 *    * findPath chains the shortest paths between consecutive nodes of the
 *      order into one path.
 *
 *    A route is either closed (isSourceDest true), going back to its first
 *    node at the end, or open, from its first node to its last. The first
 *    node of a closed route, and both end nodes of an open route, stay in
 *    place.
 *
 *    The cost and duration maps map a Node to a HashMap from Node to
 *    Double: map.get(a).get(b) is the cost (or duration) of the shortest
 *    path from a to b. As in Dijkstra these include the costs (durations)
 *    of both end nodes. A pair with no path has no entry and counts as
 *    infinite. Costs are not assumed to be the same both ways.
 */
class TspPath {

  /**
   * Key of the pairwise shortest-path costs in the cost and duration map.
   * In the map filled by initOrder, key of the costs the order is built on.
   */
  static final String COST = "COST";

  /**
   * Key of the pairwise shortest-path durations in the cost and duration map.
   */
  static final String DURATION = "DURATION";

  /**
   * Key, in the map filled by initOrder, of the cost (a Double) of the
   * current order, summed over its legs.
   */
  static final String ORDER_COST = "ORDER_COST";

  /**
   * Limit on the number of improving passes of refineOrder.
   */
  private static final int MAX_PASSES = 1000;

  /**
   * Relative margin a change must gain to count as an improvement, so that
   * rounding cannot make refineOrder go round in circles.
   */
  private static final double EPSILON = 1.0e-12;

  /**
   * protected constructor
   */
  protected TspPath() {}

  /**
   * Finds the minimum bounding rectangle of the points of the given nodes,
   * widened by the padding on every side. Null entries and nodes without a
   * point are left out. The rectangle has as many dimensions as the point
   * with the fewest.
   * @param nodes the nodes
   * @param padding the distance each side is moved out by
   * @return the rectangle, or null if no node has a point
   */
  static MBR findMBR(Node[] nodes, double padding) {
    if (nodes == null) {
      return null;
    }
    double[] low = null;
    double[] high = null;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == null || nodes[i].getMDPoint() == null) {
        continue;
      }
      double[] ord = nodes[i].getMDPoint().getOrd();
      if (ord == null || ord.length == 0) {
        continue;
      }
      if (low == null) {
        low = ord.clone();
        high = ord.clone();
        continue;
      }
      if (ord.length < low.length) {
        double[] tmp = new double[ord.length];
        System.arraycopy(low, 0, tmp, 0, ord.length);
        low = tmp;
        tmp = new double[ord.length];
        System.arraycopy(high, 0, tmp, 0, ord.length);
        high = tmp;
      }
      for (int d = 0; d < low.length; d++) {
        if (ord[d] < low[d]) {
          low[d] = ord[d];
        }
        if (ord[d] > high[d]) {
          high[d] = ord[d];
        }
      }
    }
    if (low == null) {
      return null;
    }
    for (int d = 0; d < low.length; d++) {
      low[d] -= padding;
      high[d] += padding;
    }
    return NetworkFactory.createMBR(low, high);
  }

  /**
   * Finds the shortest-path costs and durations between the given nodes,
   * under the constraint. Each node is searched from once, with Dijkstra
   * stopping when all the other nodes are settled.
   * <p>
   * When isTSPPath is true, every ordered pair is computed, so that the
   * order of the nodes can be chosen. When it is false, the nodes are to be
   * visited in the given order, and only the legs of that order are
   * computed: from each node to the next, and from the last to the first.
   * The order built on such a map is the given one.
   * @param nodes the nodes to visit; null entries are left out
   * @param isTSPPath true to compute all pairs, false for the legs of the
   * given order only
   * @param constraint the constraint of the searches, or null
   * @return a map, never null, with the key "COST" for the cost map and the
   * key "DURATION" for the duration map
   */
  static HashMap getCostDurationMap(Node[] nodes, boolean isTSPPath,
                                    NetworkConstraint constraint)
                                    throws NetworkDataException {
    HashMap costMap = new HashMap();
    HashMap durationMap = new HashMap();
    HashMap result = new HashMap();
    result.put(COST, costMap);
    result.put(DURATION, durationMap);
    if (nodes == null) {
      return result;
    }

    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      if (node == null || node.getNetwork() == null
          || costMap.containsKey(node)) {
        continue;
      }
      // the nodes whose costs from this node are wanted
      Node[] goals;
      if (isTSPPath) {
        goals = nodes;
      }
      else {
        goals = legEnds(nodes, node);
      }
      // Dijkstra stops once every goal is settled, so the goals are the
      // other nodes, each once; the start node itself is never settled.
      HashSet goalIDSet = new HashSet();
      for (int j = 0; j < goals.length; j++) {
        if (goals[j] != null && goals[j] != node) {
          goalIDSet.add(new Integer(goals[j].getID()));
        }
      }
      int[] goalIDs = new int[goalIDSet.size()];
      int g = 0;
      for (Iterator it = goalIDSet.iterator(); it.hasNext();) {
        goalIDs[g++] = ((Integer) it.next()).intValue();
      }

      Hashtable table = Dijkstra.findParentTable(node.getNetwork(),
                            node.getID(), goalIDs, constraint);
      Hashtable pathCostTable = (table == null) ? null
                                  : (Hashtable) table.get("COST");
      Hashtable pathDurationTable = (table == null) ? null
                                  : (Hashtable) table.get("DURATION");
      HashMap costs = new HashMap();
      HashMap durations = new HashMap();
      costMap.put(node, costs);
      durationMap.put(node, durations);
      if (pathCostTable == null || pathDurationTable == null) {
        continue;
      }
      for (int j = 0; j < goals.length; j++) {
        Node goal = goals[j];
        if (goal == null || goal == node) {
          continue;
        }
        Double cost = (Double) pathCostTable.get(goal);
        Double duration = (Double) pathDurationTable.get(goal);
        // An unreached node has an infinite cost and no duration.
        if (cost == null || duration == null
            || cost.doubleValue() == Double.POSITIVE_INFINITY) {
          continue;
        }
        costs.put(goal, cost);
        durations.put(goal, duration);
      }
    }
    return result;
  }

  /**
   * Builds a first order of the nodes by nearest neighbour, on the costs in
   * costOrig. The first node stays first; for an open route the last node
   * also stays last. If nearest neighbour gets stuck, the given order is
   * tried instead.
   * <p>
   * costCur receives the costs the order is built on, under "COST" (a copy
   * of those of costOrig), and the cost of the order, under "ORDER_COST".
   * @param nodes the nodes to visit
   * @param isSourceDest true for a closed route, false for an open one
   * @param costOrig the map from getCostDurationMap
   * @param costCur a map to fill for refineOrder
   * @param constraint the constraint the costs were computed under; the
   * costs already include it
   * @return the order, or null if no node is null and no order of finite
   * cost was found
   */
  static Node[] initOrder(Node[] nodes, boolean isSourceDest,
                          HashMap costOrig, HashMap costCur,
                          NetworkConstraint constraint) {
    if (nodes == null || nodes.length == 0 || costOrig == null) {
      return null;
    }
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == null) {
        return null;
      }
    }
    HashMap costs = copyCostMap((HashMap) costOrig.get(COST));
    if (costCur != null) {
      costCur.put(COST, costs);
    }

    int n = nodes.length;
    Node[] order = new Node[n];
    boolean[] used = new boolean[n];
    order[0] = nodes[0];
    used[0] = true;
    // the last node of an open route is placed at the end, not chosen
    int free = n;
    if (!isSourceDest && n > 1) {
      order[n - 1] = nodes[n - 1];
      used[n - 1] = true;
      free = n - 1;
    }

    boolean stuck = false;
    for (int k = 1; k < free; k++) {
      int best = -1;
      double bestCost = Double.POSITIVE_INFINITY;
      for (int j = 0; j < n; j++) {
        if (used[j]) {
          continue;
        }
        double c = cost(costs, order[k - 1], nodes[j]);
        if (c < bestCost) {
          bestCost = c;
          best = j;
        }
      }
      if (best < 0) {
        stuck = true;
        break;
      }
      order[k] = nodes[best];
      used[best] = true;
    }

    double orderCost = stuck ? Double.POSITIVE_INFINITY
                             : orderCost(costs, order, isSourceDest);
    if (orderCost == Double.POSITIVE_INFINITY) {
      order = nodes.clone();
      orderCost = orderCost(costs, order, isSourceDest);
      if (orderCost == Double.POSITIVE_INFINITY) {
        return null;
      }
    }
    if (costCur != null) {
      costCur.put(ORDER_COST, new Double(orderCost));
    }
    return order;
  }

  /**
   * Improves an order by 2-opt: reverses a stretch of the order whenever
   * that lowers the cost of the route, until no reversal does. For a closed
   * route the node with the start node ID is first moved to the front
   * (keeping the cyclic order) and stays there; for an open route the
   * first and last nodes stay where they are.
   * @param order the order to improve; it is not changed
   * @param isSourceDest true for a closed route, false for an open one
   * @param costOrig the map from getCostDurationMap
   * @param costCur the map filled by initOrder; its costs are used when
   * there, and its "ORDER_COST" is updated
   * @param constraint the constraint the costs were computed under; the
   * costs already include it
   * @param startNodeID the ID of the node a closed route starts at
   * @return the improved order, or null if the order is null
   */
  static Node[] refineOrder(Node[] order, boolean isSourceDest,
                            HashMap costOrig, HashMap costCur,
                            NetworkConstraint constraint, int startNodeID) {
    if (order == null) {
      return null;
    }
    HashMap costs = null;
    if (costCur != null) {
      costs = (HashMap) costCur.get(COST);
    }
    if (costs == null && costOrig != null) {
      costs = (HashMap) costOrig.get(COST);
    }
    if (costs == null) {
      costs = new HashMap();
    }

    int n = order.length;
    Node[] tour = order.clone();
    if (isSourceDest) {
      // rotate so that the start node comes first
      int s = -1;
      for (int i = 0; i < n; i++) {
        if (tour[i] != null && tour[i].getID() == startNodeID) {
          s = i;
          break;
        }
      }
      if (s > 0) {
        Node[] rotated = new Node[n];
        for (int i = 0; i < n; i++) {
          rotated[i] = tour[(s + i) % n];
        }
        tour = rotated;
      }
    }

    // Positions first..last may move. A closed route has a leg back from
    // position n-1 to 0; an open route keeps its last node.
    int first = 1;
    int last = isSourceDest ? n - 1 : n - 2;
    boolean improved = true;
    for (int pass = 0; improved && pass < MAX_PASSES; pass++) {
      improved = false;
      for (int i = first; i < last; i++) {
        for (int j = i + 1; j <= last; j++) {
          Node before = tour[i - 1];
          Node after = tour[(j + 1) % n];
          // cost of before -> tour[i] .. tour[j] -> after, as it is and
          // with the stretch reversed
          double oldCost = cost(costs, before, tour[i])
                           + cost(costs, tour[j], after);
          double newCost = cost(costs, before, tour[j])
                           + cost(costs, tour[i], after);
          for (int k = i; k < j; k++) {
            oldCost += cost(costs, tour[k], tour[k + 1]);
            newCost += cost(costs, tour[k + 1], tour[k]);
          }
          if (newCost < oldCost - EPSILON * Math.abs(oldCost)) {
            for (int a = i, b = j; a < b; a++, b--) {
              Node tmp = tour[a];
              tour[a] = tour[b];
              tour[b] = tmp;
            }
            improved = true;
          }
        }
      }
    }

    if (costCur != null) {
      costCur.put(ORDER_COST, new Double(orderCost(costs, tour, isSourceDest)));
    }
    return tour;
  }

  /**
   * Chains the shortest paths between consecutive nodes of the order, and
   * from the last node back to the first for a closed route, into one path.
   * Consecutive equal nodes add nothing.
   * @param order the nodes in the order to visit them
   * @param isSourceDest true for a closed route, false for an open one
   * @param constraint the constraint of the searches, or null
   * @return the path, or null if the order is empty, a leg has no path, or
   * the path would have no link
   */
  static Path findPath(Node[] order, boolean isSourceDest,
                       NetworkConstraint constraint)
                       throws NetworkDataException {
    if (order == null || order.length == 0) {
      return null;
    }
    for (int i = 0; i < order.length; i++) {
      if (order[i] == null) {
        return null;
      }
    }
    Node startNode = order[0];
    Node endNode = isSourceDest ? order[0] : order[order.length - 1];
    Path path = NetworkFactory.createPath(startNode, endNode);

    int legs = isSourceDest ? order.length : order.length - 1;
    for (int i = 0; i < legs; i++) {
      Node from = order[i];
      Node to = order[(i + 1) % order.length];
      if (from == to) {
        continue;
      }
      Path leg = Dijkstra.shortestPath(from, to, constraint);
      if (leg == null) {
        return null;
      }
      Link[] links = leg.getLinkArray();
      if (links == null) {
        continue;
      }
      for (int j = 0; j < links.length; j++) {
        path.appendLink(links[j]);
      }
    }
    if (path.getNoOfLinks() == 0) {
      return null;
    }
    return path;
  }

  /**
   * The nodes whose costs from node are wanted when only the legs of the
   * given order count: those that follow node in the order, the first
   * following the last.
   */
  private static Node[] legEnds(Node[] nodes, Node node) {
    Node[] ends = new Node[nodes.length];
    int count = 0;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == node) {
        ends[count++] = nodes[(i + 1) % nodes.length];
      }
    }
    Node[] result = new Node[count];
    System.arraycopy(ends, 0, result, 0, count);
    return result;
  }

  /**
   * The cost from a to b in the cost map; infinite when there is none.
   * A node costs nothing to itself.
   */
  private static double cost(HashMap costs, Node a, Node b) {
    if (a == b) {
      return 0;
    }
    HashMap row = (HashMap) costs.get(a);
    if (row == null) {
      return Double.POSITIVE_INFINITY;
    }
    Double c = (Double) row.get(b);
    if (c == null) {
      return Double.POSITIVE_INFINITY;
    }
    return c.doubleValue();
  }

  /**
   * The cost of a route in the given order: the sum of its legs, with the
   * leg back to the first node for a closed route.
   */
  private static double orderCost(HashMap costs, Node[] order,
                                  boolean isSourceDest) {
    double sum = 0;
    for (int i = 0; i + 1 < order.length; i++) {
      sum += cost(costs, order[i], order[i + 1]);
    }
    if (isSourceDest && order.length > 1) {
      sum += cost(costs, order[order.length - 1], order[0]);
    }
    return sum;
  }

  /**
   * Copies a cost map two levels deep, so that changes to the copy do not
   * reach the original. A null map gives an empty one.
   */
  private static HashMap copyCostMap(HashMap costs) {
    HashMap copy = new HashMap();
    if (costs == null) {
      return copy;
    }
    for (Iterator it = costs.keySet().iterator(); it.hasNext();) {
      Object key = it.next();
      HashMap row = (HashMap) costs.get(key);
      copy.put(key, (row == null) ? new HashMap() : new HashMap(row));
    }
    return copy;
  }
}
