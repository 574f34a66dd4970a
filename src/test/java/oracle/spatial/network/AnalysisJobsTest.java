/*
 * Each test builds a fresh small network with build, six or connectedLadder, so no state carries
 * over between tests. Some tests first change it through setState, setType, setCost or deleteLink.
 * Each then runs one job of NetworkManager and checks the result. The helpers ids, costs, ends and
 * linkIDs turn the returned paths, nodes and links into arrays or sets that can be compared
 * directly. The expected values are traced by hand from the link tables described in the comments
 * on build and six.
 */
package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The in-memory analysis jobs (jobs 5 to 16), run through NetworkManager on small networks. */
class AnalysisJobsTest
{
  /**
   * directed(): logical, directed; 1->2 (1), 2->3 (1), 1->3 (3), 3->4 (1), 2->4 (4), 4->5 (2) as
   * links 101..106, and node 6 without links.
   * ladder(): spatial, undirected, unit links; 1(0,0)-2(1,0)-3(2,0) and 4(0,1)-5(1,1)-6(2,1)
   * joined by 1-4, 2-5, 3-6 (links 201..207), and far off 7(10,10)-8(11,10), 7-9(10,11) (208, 209).
   */
  static Network build(boolean spatial) throws Exception
  {
    // The boolean argument is false for the spatial ladder and true for the directed network; the
    // class comment on build gives the first as undirected and the second as directed.
    Network net = spatial ? NetworkFactory.createSDONetwork("ladder", 1, false, 0, 2)
                          : NetworkFactory.createLogicalNetwork("directed", 1, true);
    // Row i-1 holds the x and y of node i. Only the spatial branch reads it, so the six logical
    // nodes ignore the nine rows.
    double[][] pts = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}, {10, 10}, {11, 10}, {10, 11}};
    // Each row is {from, to, cost}. The link ID is the row index plus 201 or 101, so row 4 becomes
    // link 205 (1-4) in the ladder and link 105 (2->4) in directed().
    int[][] links = spatial
      ? new int[][] {{1, 2, 1}, {2, 3, 1}, {4, 5, 1}, {5, 6, 1}, {1, 4, 1}, {2, 5, 1}, {3, 6, 1}, {7, 8, 1}, {7, 9, 1}}
      : new int[][] {{1, 2, 1}, {2, 3, 1}, {1, 3, 3}, {3, 4, 1}, {2, 4, 4}, {4, 5, 2}};
    // The nodes must exist before the links are added, because link looks up both ends by ID
    // through net.getNode.
    for (int i = 1; i <= (spatial ? 9 : 6); i++)
      net.addNode(spatial ? NetworkFactory.createSDONode(i, "N" + i, pts[i - 1][0], pts[i - 1][1])
                          : NetworkFactory.createLogicalNode(i, "N" + i));
    // For example, i = 5 in directed() adds link 106 from node 4 to node 5 with cost 2.
    for (int i = 0; i < links.length; i++)
      link(net, (spatial ? 201 : 101) + i, links[i][0], links[i][1], links[i][2]);
    return net;
  }

  static Network directed() throws Exception { return build(false); }
  static Network ladder() throws Exception { return build(true); }

  /**
   * Creates a logical link, or for a spatial network a link whose geometry is the straight segment
   * between the points of its two end nodes. Both IDs must already be nodes of net.
   */
  static void link(Network net, int id, int from, int to, double cost) throws Exception
  {
    Node a = net.getNode(from), b = net.getNode(to);
    if (!net.isSpatial())
    {
      net.addLink(NetworkFactory.createLogicalLink(id, "L" + id, a, b, cost));
      return;
    }
    // The geometry is start x, start y, end x, end y. Link 205 from 1 (0,0) to 4 (0,1) gets {0, 0,
    // 0, 1}.
    double[] p = a.getMDPoint().getOrd(), q = b.getMDPoint().getOrd();
    net.addLink(NetworkFactory.createSDOLink(id, "L" + id, a, b, cost, new double[] {p[0], p[1], q[0], q[1]}, 2, 0));
  }

  /**
   * Forbids only the step from link from directly onto link to. requiresPathLinks is false because
   * the check reads just the current and next link, not the path so far.
   */
  static NetworkConstraint noTurn(final int from, final int to)
  {
    return new NetworkConstraint()
    {
      public boolean requiresPathLinks() { return false; }
      public boolean isSatisfied(AnalysisInfo info)
      {
        // A step with no current or no next link, at either end of a search, always passes. With
        // noTurn(101, 105), arriving at node 2 over 101 and leaving over 105 is rejected, which
        // removes 1->2->4.
        return info.getCurrentLink() == null || info.getNextLink() == null
               || info.getCurrentLink().getID() != from || info.getNextLink().getID() != to;
      }
    };
  }

  /**
   * Node IDs in path order, for paths whose node sequence matters.
   */
  static int[] ids(Path p)
  {
    return Arrays.stream(p.getNodeArray()).mapToInt(Node::getID).toArray();
  }

  /**
   * A set, for results such as reachable nodes, where order is not checked.
   */
  static Set<Integer> ids(Node[] nodes)
  {
    return Arrays.stream(nodes).map(Node::getID).collect(Collectors.toSet());
  }

  /** Costs of the paths, and their far ends (end nodes, or start nodes when reaching). */
  static double[] costs(Path[] ps)
  {
    return Arrays.stream(ps).mapToDouble(Path::getCost).toArray();
  }

  /**
   * Paths from a reaching search end at the query node, so their far end is the start node.
   */
  static int[] ends(Path[] ps, boolean reaching)
  {
    return Arrays.stream(ps).mapToInt(p -> (reaching ? p.getStartNode() : p.getEndNode()).getID()).toArray();
  }

  static Set<Integer> linkIDs(Link[] links)
  {
    return Arrays.stream(links).map(Link::getID).collect(Collectors.toSet());
  }

  /**
   * Used as the link-avoiding constraint: the tests below expect no path to use the listed links,
   * such as 1,3,4 instead of 1,2,3,4 when 102 is avoided.
   */
  static SystemConstraint avoid(Network net, int... linkIDs) throws Exception
  {
    return new SystemConstraint(net, null, linkIDs);
  }

  // ---- the rules the jobs rest on ----

  @Test
  void unknownNodeIDIsRejected() throws Exception
  {
    // Node 99 is not in directed(), which has nodes 1 to 6. Each job throws for an unknown ID
    // instead of returning null.
    Network net = directed();
    assertThrows(NetworkDataException.class, () -> NetworkManager.shortestPath(net, 1, 99));
    assertThrows(NetworkDataException.class, () -> NetworkManager.shortestPathAStar(net, 99, 1));
    assertThrows(NetworkDataException.class, () -> NetworkManager.allPaths(net, 1, 99, 2, 100, 5));
    assertThrows(NetworkDataException.class, () -> NetworkManager.isReachable(net, 1, 99));
    assertThrows(NetworkDataException.class, () -> NetworkManager.tspPath(net, new int[] {1, 99, 3}, null));
  }

  @Test
  void unreachableGoalGivesNoResult() throws Exception
  {
    // No link in directed() enters node 1, node 5 has no outgoing link and node 6 has no links at
    // all. Most jobs then return null. findReachingNodes returns an empty array, and getMaxFlow
    // throws.
    Network net = directed();
    assertNull(NetworkManager.shortestPath(net, 4, 1));
    assertNull(NetworkManager.shortestPathAStar(net, 4, 1));
    assertNull(NetworkManager.allPaths(net, 5, 1, 2, 100, 5));
    assertNull(NetworkManager.withinCost(net, 5, 10));
    assertNull(NetworkManager.nearestNeighbors(net, 6, 2));
    assertEquals(0, NetworkManager.findReachingNodes(net, 1).length);
    assertNull(NetworkManager.tspPath(net, new int[] {1, 5, 3}, null));
    assertThrows(NetworkDataException.class, () -> NetworkManager.getMaxFlow(net, 5, 1, new Vector()));
  }

  @Test
  void inactiveLinkIsNeverTaken() throws Exception
  {
    Network net = directed();
    // Link 102 is 2->3. Without it, 1->3->4 costs 3+1 = 4 and beats 1->2->4 at 1+4 = 5. Only these
    // two paths remain for allPaths. Node 2 leaves only by 105 to 4, so it cannot reach 3. The
    // spanning tree takes 103 in place of 102.
    net.getLink(102).setState(false);
    assertArrayEquals(new int[] {1, 3, 4}, ids(NetworkManager.shortestPath(net, 1, 4)));
    assertArrayEquals(new int[] {1, 3, 4}, ids(NetworkManager.shortestPathAStar(net, 1, 4)));
    assertArrayEquals(new double[] {4, 5}, costs(NetworkManager.allPaths(net, 1, 4, 3, 100, 10)));
    assertFalse(NetworkManager.isReachable(net, 2, 3));
    assertEquals(Set.of(101, 103, 104, 106), linkIDs(NetworkManager.mcstLinkArray(net)));
    assertNull(((HashMap)NetworkManager.allPairsShortestPath(net).get(net.getNode(2))).get(net.getNode(3)));
  }

  @Test
  void linkTypeConstraintForbidsOtherLinks() throws Exception
  {
    Network net = directed();
    // Only 102 becomes a ferry. Under the road constraint, withinCost from 1 with bound 3 finds 2
    // at 1 and 3 at 3 over 103. Node 4 would cost 4, so it is left out. The bound includes 3.
    for (Link l : net.getLinkArray())
      l.setType(l.getID() == 102 ? "ferry" : "road");
    NetworkConstraint road = new LinkTypeConstraint("road");
    assertArrayEquals(new int[] {1, 3, 4}, ids(NetworkManager.shortestPath(net, 1, 4, road)));
    assertArrayEquals(new int[] {1, 3, 4}, ids(NetworkManager.shortestPathAStar(net, 1, 4, road)));
    assertArrayEquals(new int[] {2, 3}, ends(NetworkManager.withinCost(net, 1, 3, road), false));
    assertFalse(NetworkManager.isReachable(net, 2, 3, road));
    assertEquals(Set.of(4, 5), ids(NetworkManager.findReachableNodes(net, 2, road)));
    assertEquals(Set.of(1), ids(NetworkManager.findReachingNodes(net, 3, road)));
  }

  // ---- job 5: shortest path ----

  @Test
  void shortestPathByDijkstraAndAStarWithAndWithoutConstraint() throws Exception
  {
    // 1-2-3-4 costs 1+1+1 = 3, against 4 for 1-3-4 and 5 for 1-2-4, so all three searches agree.
    Network net = directed();
    SystemConstraint no102 = avoid(net, 102);
    for (Path p : new Path[] {NetworkManager.shortestPath(net, 1, 4), NetworkManager.shortestPathDijkstra(net, 1, 4),
                              NetworkManager.shortestPathAStar(net, 1, 4)})
    {
      assertArrayEquals(new int[] {1, 2, 3, 4}, ids(p));
      assertEquals(3.0, p.getCost());
    }
    for (Path p : new Path[] {NetworkManager.shortestPath(net, 1, 4, no102), NetworkManager.shortestPathDijkstra(net, 1, 4, no102),
                              NetworkManager.shortestPathAStar(net, 1, 4, no102)})
      assertArrayEquals(new int[] {1, 3, 4}, ids(p));

    // a complex path is replaced by a shortest path between its ends; a simple one comes back as it is
    Path complex = NetworkFactory.createComplexPath(1, net.getNode(1), net.getNode(4),
                                                    new Link[] {net.getLink(105), net.getLink(101)});
    // The complex path 105 then 101 runs from 1 to 4; the result is a shortest path between those
    // ends, not the given links.
    assertArrayEquals(new int[] {1, 2, 3, 4}, ids(NetworkManager.shortestPath(complex, null)));
    assertArrayEquals(new int[] {1, 3, 4}, ids(NetworkManager.shortestPathDijkstra(complex, no102)));
    Path simple = NetworkFactory.createSimplePath(2, net.getNode(1), net.getNode(3),
                                                  new Link[] {net.getLink(103)});
    // A simple path comes back as the very same object, so assertSame is used.
    assertSame(simple, NetworkManager.shortestPath(simple, null));
  }

  @Test
  void aStarAsksTheCallersCostFunction() throws Exception
  {
    Network net = ladder();
    int[] calls = {0};
    // Straight-line distance on this unit grid never exceeds the true cost, so A* still returns
    // the cheapest path. The counter shows the callback is used.
    AStarCostFunction f = (node, goal) -> { calls[0]++; return ((Node)node).distance((Node)goal); };
    Path p = NetworkManager.shortestPathAStar(net, 1, 6, null, f, 1.0);
    assertEquals(3.0, p.getCost());
    assertTrue(calls[0] > 0);
    // With 204 (5-6) avoided, the other cost-3 ways 1-4-5-6 and 1-2-5-6 are gone, leaving only
    // 1-2-3-6.
    assertArrayEquals(new int[] {1, 2, 3, 6}, ids(NetworkManager.shortestPathAStar(net, 1, 6, avoid(net, 204), f, 1.0)));
  }

  // ---- job 6: shortest-path tree ----

  @Test
  void shortestPathsReachEveryNodeCheapestFirst() throws Exception
  {
    Network net = directed();
    // The ends come cheapest first: 2 at 1, 3 at 2, 4 at 3 and 5 at 5. Node 6 is never reached and
    // has no path.
    Path[] ps = NetworkManager.shortestPaths(net, 1);
    assertArrayEquals(new int[] {2, 3, 4, 5}, ends(ps, false));
    assertArrayEquals(new double[] {1, 2, 3, 5}, costs(ps));
    // Avoiding 102 reaches 3 over 103 at 3, then 4 at 4 and 5 at 6.
    assertArrayEquals(new double[] {1, 3, 4, 6}, costs(NetworkManager.shortestPaths(net, 1, avoid(net, 102))));
  }

  // ---- job 7: within cost ----

  @Test
  void withinCostFromAndToANode() throws Exception
  {
    Network net = directed();
    // The bound is inclusive: node 4 at exactly 3 is kept.
    Path[] from = NetworkManager.withinCost(net, 1, 3);
    assertArrayEquals(new int[] {2, 3, 4}, ends(from, false));
    assertArrayEquals(new double[] {1, 2, 3}, costs(from));
    // The nodes that reach 4 within 2 are 3 (3->4, cost 1) and 2 (2->3->4, cost 2), cheapest
    // first. Each path still ends at 4.
    Path[] to = NetworkManager.withinReachingCost(net, 4, 2);
    assertArrayEquals(new int[] {3, 2}, ends(to, true));
    assertEquals(4, to[1].getEndNode().getID());
    // With 102 and 103 gone, node 3 cannot be entered, and 4 over 105 costs 5, so only node 2
    // remains.
    assertArrayEquals(new int[] {2}, ends(NetworkManager.withinCost(net, 1, 3, avoid(net, 102, 103)), false));
  }

  // ---- job 8: nearest neighbours ----

  @Test
  void nearestNeighborsWithGoalAndConstraint() throws Exception
  {
    Network net = directed();
    // The goal nodes are 1, 3 and 5. The start node 1 is never its own neighbour, so the two found
    // are 3 at 2 and 5 at 5.
    GoalNode odd = node -> node.getID() % 2 == 1;
    assertArrayEquals(new int[] {2, 3}, ends(NetworkManager.nearestNeighbors(net, 1, 2), false));
    assertArrayEquals(new int[] {3, 5}, ends(NetworkManager.nearestNeighbors(net, 1, 2, null, odd), false));
    assertArrayEquals(new int[] {3, 2}, ends(NetworkManager.nearestReachingNeighbors(net, 4, 2), true));
    // Node 5 is reached from 4 at 2, 3 at 3, 2 at 4 and 1 at 5. The odd ones are 3 and then 1.
    assertArrayEquals(new int[] {3, 1}, ends(NetworkManager.nearestReachingNeighbors(net, 5, 2, odd), true));
    // the constraint reaches the search: without link 104, node 4 is reached first from 2 over 105
    Path[] ps = NetworkManager.nearestReachingNeighbors(net, 4, 1, avoid(net, 104), null);
    // Without 104, the only way into 4 is 105 from node 2, at cost 4.
    assertArrayEquals(new int[] {2, 4}, ids(ps[0]));
    // node 3, reached first over 1->3 and then cheaper over 2, is one goal: 5 is still found
    net.getLink(104).setCost(2);
    // Node 3 is first queued at 3 over 103 and again at 2 over node 2; the PriorityQueue keeps
    // both entries. If both counted as goals, the answer would be 3 twice instead of 3 and 5.
    assertArrayEquals(new int[] {3, 5}, ends(NetworkManager.nearestNeighbors(net, 1, 2, null, odd), false));
  }

  // ---- job 9: k paths ----

  @Test
  void allPathsHonourCountDepthAndCost() throws Exception
  {
    Network net = directed();
    // The arguments after the node IDs are the count, the maximum cost and the maximum number of
    // links. The three paths into 4 cost 3, 4 and 5.
    assertArrayEquals(new double[] {3, 4, 5}, costs(NetworkManager.allPaths(net, 1, 4, 3, 100, 10)));
    assertEquals(2, NetworkManager.allPaths(net, 1, 4, 2, 100, 10).length);
    // a turn rule at a deviation node, and at the first step of the search that follows it
    assertArrayEquals(new double[] {3, 4}, costs(NetworkManager.allPaths(net, 1, 4, noTurn(101, 105), 10)));
    // Forbidding 101 onto 105 drops 1-2-4 (5); forbidding 103 onto 104 drops 1-3-4 (4).
    assertArrayEquals(new double[] {3, 5}, costs(NetworkManager.allPaths(net, 1, 4, noTurn(103, 104), 10)));
    // at most two links: 1-2-3-4 is left out
    Path[] shallow = NetworkManager.allPaths(net, 1, 4, 5, 100, 2);
    // Only 1-3-4 and 1-2-4 have at most two links. In the ladder, the three cost-3 ways from 1 to
    // 6 fit under 3.5. From 2 to 6 the ways are 2-3-6 and 2-5-6 at 2, and 2-1-4-5-6 at 4.
    assertEquals(2, shallow.length);
    for (Path p : shallow)
      assertEquals(2, p.getNoOfLinks());
    // at most cost 3.5: the five-link way round the ladder is left out
    assertArrayEquals(new double[] {3, 3, 3}, costs(NetworkManager.allPaths(ladder(), 1, 6, 10, 3.5, 10)));
    // each of the three ways from 2 to 6 comes once, though two deviations spawn the last
    assertArrayEquals(new double[] {2, 2, 4}, costs(NetworkManager.allPaths(ladder(), 2, 6, 10, 100, 10)));
    // the A* search for all paths keeps to its depth and cost limits and to its constraint
    assertEquals(2, AStar.searchAll(new NetNode(net.getNode(1)), new NetNode(net.getNode(4)), 2, 100, 10).length);
    // With a cost limit of 4, the paths costing 3 and 4 remain. Avoiding 104 leaves only 1-2-4 at
    // 5.
    assertEquals(2, AStar.searchAll(new NetNode(net.getNode(1)), new NetNode(net.getNode(4)), 10, 4, 10).length);
    AStarSolution[] open = AStar.searchAll(new NetNode(net.getNode(1)), new NetNode(net.getNode(4)), avoid(net, 104), 10,
                                           (AStarCostFunction)null, 1);
    assertEquals(1, open.length);
    assertEquals(5.0, open[0].getCost());
  }

  /** Undirected, spatial; 1-2:7, 1-3:9, 1-6:14, 2-3:10, 2-4:15, 3-4:11, 3-6:2, 4-5:6, 5-6:9 (links 301..309). */
  static Network six() throws Exception
  {
    Network net = NetworkFactory.createSDONetwork("six", 1, false, 0, 2);
    // Node i is placed at (i % 3, i / 3) with integer division, so node 1 is at (1,0) and node 6
    // at (0,2).
    for (int i = 1; i <= 6; i++)
      net.addNode(NetworkFactory.createSDONode(i, "N" + i, i % 3, i / 3));
    int[][] links = {{1, 2, 7}, {1, 3, 9}, {1, 6, 14}, {2, 3, 10}, {2, 4, 15}, {3, 4, 11}, {3, 6, 2}, {4, 5, 6}, {5, 6, 9}};
    for (int i = 0; i < links.length; i++)
      link(net, 301 + i, links[i][0], links[i][1], links[i][2]);
    return net;
  }

  @Test
  void allPathsUnderDepthPathLinkAndMBRLimits() throws Exception
  {
    Network net = six();
    // 1-6-5 (14+9 = 23) is the only path into 5 with two links.
    Path[] two = NetworkManager.allPaths(net, 1, 5, 10, 100, 2);
    assertEquals(1, two.length);
    assertArrayEquals(new int[] {1, 6, 5}, ids(two[0]));
    Path[] three = NetworkManager.allPaths(net, 1, 5, 10, 100, 3);
    // With three links: 1-3-6-5 costs 9+2+9 = 20, 1-6-5 costs 23, 1-3-4-5 costs 9+11+6 = 26 and
    // 1-2-4-5 costs 7+15+6 = 28.
    assertArrayEquals(new double[] {20, 23, 26, 28}, costs(three));
    assertArrayEquals(new int[] {1, 2, 4, 5}, ids(three[3]));
    // the caller's own limit of three links, on the path links it is handed
    NetworkConstraint threeLinks = new NetworkConstraint()
    {
      public boolean requiresPathLinks() { return true; }
      // The links already on the path plus the proposed next one must number at most three. This
      // gives the same four paths as the depth limit of 3.
      public boolean isSatisfied(AnalysisInfo info) { return info.getPathLinkVec().size() + (info.getNextLink() == null ? 0 : 1) <= 3; }
    };
    assertArrayEquals(new double[] {20, 23, 26, 28}, costs(NetworkManager.allPaths(net, 1, 5, threeLinks, 10)));
    // a max MBR round every node: the end-of-path check has no next link
    SystemConstraint box = new SystemConstraint(net);
    // Padded by 1 around every node, the box excludes nothing. The depth of 5 adds 1-2-3-6-5,
    // which costs 7+10+2+9 = 28.
    box.setMaxMBR(NetworkManager.findMBR(net.getNodeArray(), 1));
    assertArrayEquals(new double[] {20, 23, 26, 28, 28}, costs(NetworkManager.allPaths(net, 1, 5, box, 5)));
  }

  // ---- job 10: reachability ----

  @Test
  void reachabilityFollowsLinkDirection() throws Exception
  {
    Network net = directed();
    // Node 1 reaches 5 along 1-2-3-4-5. No link leaves 5, so 5 reaches nothing.
    assertTrue(NetworkManager.isReachable(net, 1, 5));
    assertFalse(NetworkManager.isReachable(net, 5, 1));
    assertEquals(Set.of(3, 4, 5), ids(NetworkManager.findReachableNodes(net, 2)));
    assertEquals(Set.of(1, 2, 3), ids(NetworkManager.findReachingNodes(net, 4)));
  }

  // ---- job 11: connected components ----

  @Test
  void connectedComponentsIgnoreDirection() throws Exception
  {
    Network net = directed();
    // Ignoring direction, nodes 1 to 5 form one component and lone node 6 a second.
    assertEquals(2, NetworkManager.findConnectedComponents(net));
    Vector comps = NetworkManager.findConnectedComponentVector(net);
    Set<Integer> sizes = new HashSet<>();
    for (Object c : comps)
      sizes.add(((Set)c).size());
    assertEquals(Set.of(5, 1), sizes);
  }

  // ---- job 12: minimum cost spanning tree ----

  @Test
  void minimumCostSpanningTree() throws Exception
  {
    Network net = directed();
    // The cheapest links 101, 102 and 104 (cost 1 each) and then 106 (cost 2) join nodes 1 to 5.
    // 103 and 105 would close cycles.
    assertEquals(Set.of(101, 102, 104, 106), linkIDs(NetworkManager.mcstLinkArray(net)));
    Network tree = NetworkManager.mcst(net);
    // The tree network keeps all six nodes, including node 6, which has no link.
    assertEquals(6, tree.getNoOfNodes());
    assertEquals(Set.of(101, 102, 104, 106), linkIDs(tree.getLinkArray()));
  }

  // ---- job 13: TSP tour and findMBR ----

  @Test
  void tspToursClosedAndOpen() throws Exception
  {
    Network net = ladder();
    Path closed = NetworkManager.tspPath(net, new int[] {1, 6, 3, 4}, null);
    // The cheapest closed tour is 1-3-6-4-1, at 2+1+2+1 = 6.
    assertEquals(6.0, closed.getCost());
    Node[] order = closed.getTspNodeOrder();
    // The node order repeats the start node at the end, so four stops give five entries.
    assertEquals(5, order.length);
    assertEquals(1, order[0].getID());
    assertEquals(1, order[4].getID());
    assertEquals(Set.of(1, 3, 4, 6), ids(order));
    Path open = NetworkManager.tspPath(net, new int[] {1, 6, 3, 4}, false, true, null);
    // The two tours from consecutive calls carry IDs 1 and 2.
    assertEquals(1, closed.getID());   // one id per tour
    assertEquals(2, open.getID());
    // The open route keeps 1 first and 4 last: 1-3-6-4 costs 2+1+2 = 5, against 3+1+3 = 7 for
    // 1-6-3-4.
    assertEquals(5.0, open.getCost());
    assertArrayEquals(new int[] {1, 3, 6, 4}, Arrays.stream(open.getTspNodeOrder()).mapToInt(Node::getID).toArray());

    MBR mbr = NetworkManager.findMBR(new Node[] {net.getNode(1), net.getNode(6), net.getNode(8)}, 0.5);
    // Nodes 1 (0,0), 6 (2,1) and 8 (11,10) span 0..11 by 0..10; padding by 0.5 gives these bounds.
    assertArrayEquals(new double[] {-0.5, -0.5, 11.5, 10.5},
                      new double[] {mbr.getLow(0), mbr.getLow(1), mbr.getHigh(0), mbr.getHigh(1)});
  }

  // ---- job 14: max flow ----

  @Test
  void maxFlowMeetsTheMinimumCut() throws Exception
  {
    Network net = directed();
    Vector flows = new Vector();
    // link costs are the capacities; the cut {1->2, 3->4} holds 2
    assertEquals(2, NetworkManager.getMaxFlow(net, 1, 4, flows));
    // Link costs act as capacities. The cut of 101 and 104 carries 1+1 = 2, less than 101 with 103
    // (4) or 104 with 105 (5). 104 carries flow.
    assertTrue(flows.contains(net.getLink(104)));
    double into4 = net.getLink(104).getFlow() + net.getLink(105).getFlow();
    double outOf1 = net.getLink(101).getFlow() + net.getLink(103).getFlow();
    assertEquals(2.0, into4);
    assertEquals(2.0, outOf1);

    // parallel links with fractional costs share their flow, which the sum of theirs matches
    for (double[] c : new double[][] {{4.5, 4}, {4.5, 4.5}})
    {
      // Two parallel links 1->2 with fractional capacities. The long result must equal the flows
      // the two links report, summed.
      Network par = NetworkFactory.createLogicalNetwork("par", 1, true);
      par.addNode(NetworkFactory.createLogicalNode(1, "N1"));
      par.addNode(NetworkFactory.createLogicalNode(2, "N2"));
      link(par, 11, 1, 2, c[0]);
      link(par, 12, 1, 2, c[1]);
      long flow = NetworkManager.getMaxFlow(par, 1, 2, new Vector());
      assertEquals((double)flow, par.getLink(11).getFlow() + par.getLink(12).getFlow());
    }
  }

  // ---- job 15: all-pairs shortest path costs ----

  @Test
  void allPairsShortestPathCosts() throws Exception
  {
    Network net = directed();
    HashMap costs = NetworkManager.allPairsShortestPath(net);
    HashMap from1 = (HashMap)costs.get(net.getNode(1));
    // The costs agree with shortestPath: 3 for 1->4 and 5 for 1->5. No entry exists for 4->1.
    assertEquals(3.0, from1.get(net.getNode(4)));
    assertEquals(5.0, from1.get(net.getNode(5)));
    assertNull(((HashMap)costs.get(net.getNode(4))).get(net.getNode(1)));
    // with node costs: 0 on the diagonal, and the costs shortestPath gives
    net.getMetadata().setNodeCostColumn("COST");
    // With node costs set, the diagonal stays 0. Every other entry must equal the cost that
    // shortestPath reports, node costs included.
    for (Node n : net.getNodeArray())
      n.setCost(1);
    from1 = (HashMap)NetworkManager.allPairsShortestPath(net).get(net.getNode(1));
    assertEquals(0.0, from1.get(net.getNode(1)));
    for (int j = 2; j <= 5; j++)
      assertEquals(NetworkManager.shortestPath(net, 1, j).getCost(), from1.get(net.getNode(j)));
  }

  // ---- job 16: partitioning and clustering ----

  /** The ladder joined to its far part by 6-7, so that it is connected. */
  static Network connectedLadder() throws Exception
  {
    Network net = ladder();
    // Link 210 joins 6 at (2,1) to 7 at (10,10), so all nine nodes form one component.
    link(net, 210, 6, 7, 1);
    return net;
  }

  static int crossingLinks(Network net)
  {
    // Counts the links whose two end nodes lie in different partitions.
    int n = 0;
    for (Link l : net.getLinkArray())
      if (l.getStartNode().getPartitionID() != l.getEndNode().getPartitionID())
        n++;
    return n;
  }

  /** Node IDs by partition ID. */
  static Map<Integer, Set<Integer>> parts(Network net)
  {
    // Maps each partition ID to the set of IDs of the nodes in that partition.
    Map<Integer, Set<Integer>> m = new HashMap<>();
    for (Node n : net.getNodeArray())
      m.computeIfAbsent(n.getPartitionID(), k -> new HashSet<>()).add(n.getID());
    return m;
  }

  @Test
  void partitionConnectedNetwork() throws Exception
  {
    Network net = connectedLadder();
    // With every link at cost 2, the returned cut weight must be twice the number of crossing
    // links.
    for (Link l : net.getLinkArray())
      l.setCost(2);
    double cut = NetworkManager.partitionNetwork(net, 3);
    assertEquals(Set.of(1, 2, 3), parts(net).keySet());
    assertEquals(2 * crossingLinks(net), cut);
    assertEquals(3, net.getNoOfPartitions());
  }

  @Test
  void partitionDisconnectedNetworkKeepsComponentsApart() throws Exception
  {
    // eight linked nodes and node 9 without links, in two parts
    Network net = connectedLadder();
    // Deleting 7-9 leaves node 9 alone. The eight linked nodes fill one part and 9 the other, so
    // no link crosses and the cut is 0.
    net.deleteLink(209);
    assertEquals(0.0, NetworkManager.partitionNetwork(net, 2));
    assertEquals(Set.of(Set.of(1, 2, 3, 4, 5, 6, 7, 8), Set.of(9)), new HashSet<>(parts(net).values()));
    // the ladder and its far part in three parts: the far part takes one, the ladder the other two
    net = ladder();
    // The far part 7, 8, 9 fills one part and the ladder is split into two. With unit costs, the
    // cut equals the number of crossing links.
    double cut = NetworkManager.partitionNetwork(net, 3);
    assertEquals(Set.of(1, 2, 3), parts(net).keySet());
    assertTrue(parts(net).containsValue(Set.of(7, 8, 9)));
    assertEquals(crossingLinks(net), cut);
    // no links at all
    net = directed();
    // With every link deleted, nodes are still spread over the partition IDs 1 and 2.
    for (int id = 101; id <= 106; id++)
      net.deleteLink(id);
    assertEquals(0.0, NetworkManager.partitionNetwork(net, 2));
    assertEquals(Set.of(1, 2), parts(net).keySet());
    // six lone nodes in five parts: each part takes one, and one of them a second
    assertEquals(0.0, NetworkManager.partitionNetwork(net, 5));
    // All five partition IDs are used by the six lone nodes.
    assertEquals(Set.of(1, 2, 3, 4, 5), parts(net).keySet());
    // three rows of three and a lone node in three parts: the rows take all three, the lone node joins one
    net = ladder();
    // Removing the rungs 1-4, 2-5 and 3-6 leaves the rows 1-2-3, 4-5-6 and 7-8-9. Node 10 is added
    // with no links.
    for (int id = 205; id <= 207; id++)
      net.deleteLink(id);
    net.addNode(NetworkFactory.createSDONode(10, "N10", 20, 20));
    assertEquals(0.0, NetworkManager.partitionNetwork(net, 3));
    assertEquals(Set.of(1, 2, 3), parts(net).keySet());
  }

  @Test
  void networkHierarchyAddsParentLevels() throws Exception
  {
    Network net = connectedLadder();
    NetworkManager.createNetworkHiearchy(net, 2, new int[] {3, 2});
    // The levels are the original network and two parent levels of 3 and 2 nodes.
    assertEquals(3, net.getNoOfHierarchyLevels());
    assertEquals(3, net.getNodeArray(2).length);
    assertEquals(2, net.getNodeArray(3).length);
    for (Node n : net.getNodeArray(1))
      assertEquals(2, n.getParentNode().getHierarchyLevel());
    // each level-2 link is listed once at each of its ends
    int ends = 0;
    // Summing incident links over the level-2 nodes counts each link once at each end, hence twice
    // the link count.
    for (Node n : net.getNodeArray(2))
      ends += n.getIncidentLinks().length;
    assertEquals(2 * net.getLinkArray(2).length, ends);
    // the ladder and its far part leave one of four parts empty: its parent has no point
    net = ladder();
    // Four parts over the two components of the ladder still build three levels.
    NetworkManager.createNetworkHiearchy(net, 2, new int[] {4, 2});
    assertEquals(3, net.getNoOfHierarchyLevels());
  }

  @Test
  void spatialClusterGroupsNearNodes() throws Exception
  {
    Network net = ladder();
    // The ladder lies within 0..2 by 0..1 and the far part near (10,10), so two clusters divide
    // exactly along that line.
    assertEquals(2, NetworkManager.spatialCluster(net, 2).length);
    assertEquals(Set.of(Set.of(1, 2, 3, 4, 5, 6), Set.of(7, 8, 9)), new HashSet<>(parts(net).values()));
    assertEquals(2, net.getNoOfPartitions());
  }
}
