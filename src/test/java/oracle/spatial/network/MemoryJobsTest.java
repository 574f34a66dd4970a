/*
 * Runs the in-memory network jobs on tiny hand-built networks whose answers can be worked out by
 * hand. The jobs covered are construction, editing and the change cache, queries and
 * nearest-element search, path editing, degrees, spatial and logical conversion, convex hulls, the
 * named-network cache and printing. The helper net builds each test network from a table of links
 * and optional coordinates, and directed and spatial give the two networks most tests start from.
 * ids turns element arrays into sorted IDs, and links looks links up by ID. The class-level
 * timeout runs each test on its own thread, so a search that never returns fails instead of
 * hanging the run.
 */
package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The in-memory jobs, run as a caller would on small networks with known answers. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a search may never end
class MemoryJobsTest
{
  /**
   * Nodes 1..n; each int[]{id, from, to, cost} is a link. Spatial: SDO network whose node i sits
   * at xy[i-1] and whose links get a straight line geometry.
   */
  static Network net(String kind, int n, int[][] links, double[][] xy) throws Exception
  {
    // Kind S gives an undirected SDO network in two dimensions. Any other kind is logical, and it
    // is directed only for D.
    Network net = kind.equals("S") ? NetworkFactory.createSDONetwork("S", 1, false, 0, 2)
                                   : NetworkFactory.createLogicalNetwork(kind, 1, kind.equals("D"));
    for (int i = 1; i <= n; i++)
      net.addNode(xy == null ? NetworkFactory.createNode(i) : NetworkFactory.createNode(i, xy[i-1][0], xy[i-1][1]));
    for (int[] l : links)
    {
      // The end nodes are given by ID within net, so all nodes are added before any link.
      Link link = NetworkFactory.createLink(l[0], net, l[1], l[2], l[3]);
      if (xy != null)
        link.setGeometry(JGeometry.createLinearLineString(new double[] {xy[l[1]-1][0], xy[l[1]-1][1], xy[l[2]-1][0], xy[l[2]-1][1]}, 2, 0));
      net.addLink(link);
    }
    return net;
  }

  /** Directed 1->2->3->4 costs 1, 2, 3, plus 1->3 cost 5. */
  static Network directed() throws Exception
  {
    return net("D", 4, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 2}, {3, 3, 4, 3}, {4, 1, 3, 5}}, null);
  }

  /** Square 1(0,0) 2(10,0) 3(10,10) 4(0,10), sides 1..4 of cost 10, filled after construction. */
  static Network spatial() throws Exception
  {
    return net("S", 4, new int[][] {{1, 1, 2, 10}, {2, 2, 3, 10}, {3, 3, 4, 10}, {4, 4, 1, 10}},
               new double[][] {{0, 0}, {10, 0}, {10, 10}, {0, 10}});
  }

  /**
   * Maps nodes and links to their IDs and sorts them, so tests compare contents rather than order.
   * Anything that is not a Node is cast to Link, and a null array stays null.
   */
  static int[] ids(Object[] elements)
  {
    if (elements == null)
      return null;
    return Arrays.stream(elements).mapToInt(e -> e instanceof Node ? ((Node)e).getID() : ((Link)e).getID()).sorted().toArray();
  }

  /**
   * IDs are looked up in the order given, and that order is the path order the callers rely on.
   */
  static Link[] links(Network net, int... ids) throws Exception
  {
    Link[] links = new Link[ids.length];
    for (int i = 0; i < ids.length; i++)
      links[i] = net.getLink(ids[i]);
    return links;
  }

  // Job 1
  @Test
  void buildsNetworksElementsAndValues() throws Exception
  {
    assertTrue(NetworkFactory.createDirectedNetwork().isDirected());
    Network lrs = NetworkFactory.createLRSNetwork("R", 1, true, 0, 2, "ROUTES", "GEOM");
    assertTrue(lrs.isSpatial() && lrs.isLRSGeometry() && lrs.isDirected());
    Network sdo = NetworkFactory.createSDONetwork("S", 2, false, 8307, 2, true);
    assertTrue(sdo.isSDOGeometry() && sdo.isUndirected() && sdo.isHierarchical() && !sdo.isSimple());
    assertEquals(8307, sdo.getMetadata().getLinkGeomMetadata().getSrid());
    // The copy takes the name and table names but no nodes.
    Network copy = NetworkFactory.createNetwork(sdo);
    assertEquals("S", copy.getName());
    assertEquals(0, copy.getNoOfNodes());
    assertEquals("S_LINK$", copy.getLinkTableName());

    Network d = directed();
    Path simple = NetworkFactory.createSimplePath(1, d.getNode(1), d.getNode(4), links(d, 1, 2, 3));
    // The cost is 1 + 2 + 3 = 6.
    assertEquals(6.0, simple.getCost());
    assertArrayEquals(new int[] {1, 2, 3, 4}, Arrays.stream(simple.getNodeArray()).mapToInt(Node::getID).toArray());
    Path complex = NetworkFactory.createComplexPath(2, d.getNode(1), d.getNode(3), links(d, 4, 1, 2));
    assertFalse(complex.isSimple());
    // The cost sums links 4, 1 and 2: 5 + 1 + 2 = 8.
    assertEquals(8.0, complex.getCost());
    // Without an ID, size counts the two links.
    assertEquals(2, NetworkFactory.createPath(d.getNode(1), d.getNode(3), links(d, 1, 2)).size());
    assertThrows(NetworkDataException.class,
                 () -> NetworkFactory.createSimplePath(3, d.getNode(1), d.getNode(4), links(d, 1, 3)));
    assertThrows(NetworkDataException.class,
                 () -> NetworkFactory.createComplexPath(3, d.getNode(1), d.getNode(4), links(d, 1, 2)));

    MBR mbr = NetworkFactory.createMBR(new double[] {0, 0}, new double[] {4, 3});
    assertTrue(mbr.contains(NetworkFactory.createMDPoint(4, 3)));
    assertFalse(mbr.contains(new double[] {5, 1}));
    // The y range 1 to 50 reaches above 0 to 3, so the box is not contained.
    assertFalse(mbr.contains(NetworkFactory.createMBR(new double[] {1, 1, 1}, new double[] {2, 50, 2})));   // far above
    assertTrue(NetworkFactory.createMBR(new double[] {0, 4}, new double[] {10, 6})   // a plus shape
               .interacts(NetworkFactory.createMBR(new double[] {4, 0}, new double[] {6, 10})));
    // A 3-4-5 right triangle gives a distance of 5.
    assertEquals(5.0, NetworkFactory.createMDPoint(0, 0).distance(NetworkFactory.createMDPoint(3, 4)));
    SDODimArray dims = NetworkFactory.createSDODimArray(true, 0, 0, 0.05);
    // With true, the second dimension is named LAT and has a lower bound of -90.
    assertEquals("LAT", dims.getDimName(1));
    assertEquals(-90.0, dims.getLowerBound(1));
  }

  // Job 2
  @Test
  void editsElementsCostsStatesGeometriesAndTheChangeCache() throws Exception
  {
    Network d = directed();
    d.addPath(NetworkFactory.createSimplePath(7, d.getNode(1), d.getNode(4), links(d, 1, 2, 3)));
    // The cache is cleared after building, so only the edits below are recorded.
    d.getNetworkCache().clear();
    assertFalse(d.isModified());
    d.getNode(3).setState(false);   // recorded, as is a change to link 4 that ends there
    d.getLink(4).setCost(9);
    d.getNode(2).setCost(3);
    // Link 4's cost change is the only link entry, while the state and cost edits list nodes 2 and
    // 3.
    assertArrayEquals(new int[] {4}, ids(d.getNetworkCache().getModifyLinkArray()));
    assertArrayEquals(new int[] {2, 3}, ids(d.getNetworkCache().getModifyNodeArray()));
    d.getNetworkCache().clear();
    d.getMetadata().setLinkDurationColumn("DURATION");
    // Metadata changes also mark the network modified, and each one is checked on a freshly
    // cleared cache.
    assertTrue(d.isModified());
    d.getNetworkCache().clear();
    d.getMetadata().setNodeDurationColumn("DURATION");
    assertTrue(d.isModified());

    // a deleted node takes its links and the paths through them along
    d.deleteNode(2);
    assertEquals(3, d.getNoOfNodes());
    // Removing node 2 takes links 1 and 2, and with them path 7, which was built on them.
    assertArrayEquals(new int[] {3, 4}, ids(d.getLinkArray()));
    assertEquals(0, d.getNoOfPaths());
    assertArrayEquals(new int[] {2}, ids(d.getNetworkCache().getDeleteNodeArray()));
    // Re-adding an existing node ID fails.
    assertThrows(NetworkDataException.class, () -> d.addNode(NetworkFactory.createNode(3)));
    // Link 1 left with node 2, so deleting it again fails.
    assertThrows(NetworkDataException.class, () -> d.deleteLink(1));

    // found where they went: the left side, redrawn out to x=50, node 1, moved to (50,0), and
    // the bottom side, left without geometry, that follows node 1
    Network s = spatial();
    // The left side now bulges out through (50,5).
    s.getLink(4).setGeometry(JGeometry.createLinearLineString(new double[] {0, 10, 50, 5, 0, 0}, 2, 0));
    assertArrayEquals(new int[] {4}, ids(s.nearestLink(48, 5)));
    s.getLink(1).setGeometry(null);
    s.getNode(1).setGeometry(JGeometry.createPoint(new double[] {50, 0}, 2, 0));
    // Moving node 1's geometry to (50,0) widens the MBR to x = 50.
    assertEquals(50.0, s.getMBR().getHigh(0));
    assertArrayEquals(new int[] {1}, ids(s.nearestNode(48, -1)));
    assertArrayEquals(new int[] {1}, ids(s.nearestLink(48, 1)));
    s.deleteLink(1);
    // With link 1 gone, the bulging side, link 4, is the nearest link.
    assertArrayEquals(new int[] {4}, ids(s.nearestLink(48, 1)));
  }

  // Job 2
  @Test
  void temporaryNodesSplitALinkAndGoAway() throws Exception
  {
    Network s = spatial();
    s.getNetworkCache().clear();
    // A ratio of 0.3 along the 10-long bottom side puts the node at x = 3, splitting the side into
    // parts of cost 3 and 7.
    Node t = s.addTemporaryNode(s.getLink(1), 0.3);
    assertEquals(3.0, t.getOrd(0), 1e-9);
    // The count goes from four links to six, so link 1 stays alongside its two halves.
    assertEquals(6, s.getNoOfLinks());
    // The outgoing half runs from the new point to node 2 at (10,0).
    assertArrayEquals(new double[] {3, 0, 10, 0}, t.getOutLinks()[0].getGeometry().getOrdinatesArray(), 1e-9);
    assertArrayEquals(new double[] {3.0, 7.0},
                      Arrays.stream(t.getIncidentLinks()).mapToDouble(Link::getCost).sorted().toArray(), 1e-9);
    assertEquals(t, s.nearestNode(3, 1)[0]);
    // With false the node is permanent, and it sits midway up the right side at y = 5.
    Node kept = s.addNode(s.getLink(2), 0.5, false);
    assertEquals(5.0, kept.getOrd(1), 1e-9);
    Node t2 = s.addNode(s.getLink(3), 0.5, true);
    assertTrue(t2.isTemporary());
    assertEquals(2, s.getTemporaryNodeArray().length);
    // Only the permanent node reaches the change cache.
    assertArrayEquals(new int[] {kept.getID()}, ids(s.getNetworkCache().getAddNodeArray()));
    // Removing the temporary elements drops t and t2 and their split links, leaving five nodes and
    // six links. Nearest search then finds node 1 again.
    s.deleteTemporaryElements();
    assertEquals(5, s.getNoOfNodes());
    assertEquals(6, s.getNoOfLinks());
    assertNull(s.getTemporaryLinkArray());
    assertArrayEquals(new int[] {1}, ids(s.nearestNode(3, 1)));
  }

  // Job 2
  @Test
  void combinesClonesAndIndexesNetworksByStringID() throws Exception
  {
    Network d = directed();
    Network part = net("D", 3, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 2}}, null);
    // The intersection keeps the nodes 1 to 3 and the links 1 and 2 that both networks share.
    Network both = d.intersectNetwork(part);
    assertArrayEquals(new int[] {1, 2, 3}, ids(both.getNodeArray()));
    assertArrayEquals(new int[] {1, 2}, ids(both.getLinkArray()));

    Network copy = (Network)d.clone();
    // Deleting part's nodes from a clone leaves node 4 with no links, while d itself is untouched.
    copy.deleteNetwork(part);
    assertArrayEquals(new int[] {4}, ids(copy.getNodeArray()));
    assertEquals(0, copy.getNoOfLinks());
    assertEquals(4, d.getNoOfNodes());
    copy.addNetwork(d);
    assertEquals(4, copy.getNoOfLinks());
    // addNetwork brings d's elements in as new objects rather than sharing them.
    assertNotSame(d.getNode(1), copy.getNode(1));
    // A network with a different name cannot be added.
    assertThrows(NetworkDataException.class, () -> copy.addNetwork(net("X", 1, new int[0][], null)));
    Network unnamed = NetworkFactory.createDirectedNetwork();   // two unnamed networks combine
    Network other = NetworkFactory.createDirectedNetwork();
    unnamed.addNode(NetworkFactory.createNode(1));
    other.addNode(NetworkFactory.createNode(2));
    other.addNode(NetworkFactory.createNode(3));
    other.addLink(NetworkFactory.createLink(2, other, 2, 3, 1));
    unnamed.addNetwork(other);
    assertArrayEquals(new int[] {1, 2, 3}, ids(unnamed.getNodeArray()));
    assertArrayEquals(new int[] {2}, ids(unnamed.getLinkArray()));

    // Before the index is built, lookup by name fails.
    assertThrows(NetworkDataException.class, () -> d.getNode("N1"));
    for (Node n : d.getNodeArray())
      n.setName("N" + n.getID());
    for (Link l : d.getLinkArray())
      l.setName("L" + l.getID());
    d.setStringIDIndex();
    assertEquals(3, d.getNode("N3").getID());
    d.getNode(3).setName("C");
    // Renaming updates the index, so the new name resolves and the old one no longer does.
    assertEquals(3, d.getNode("C").getID());
    assertThrows(NetworkDataException.class, () -> d.getNode("N3"));
    d.deleteLink("L4");
    assertFalse(d.containsLink(4));
    Node twin = NetworkFactory.createNode(5);
    twin.setName("N1");
    // A node whose name is already indexed is refused and is not added.
    assertThrows(NetworkDataException.class, () -> d.addNode(twin));
    assertFalse(d.containsNode(5));
  }

  // Job 2: copies (clone, intersection, spanning tree) keep their own metadata, two-way links and
  // nodes without a point
  @Test
  void copiesKeepOwnMetadataLinkFlagsAndNoPoint() throws Exception
  {
    Network d = directed();
    d.getLink(1).setBidirected(true);
    d.getLink(1).setDuration(4);
    d.getLink(1).setPartitionID(2);
    d.getNode(2).setDuration(30);
    // Both the clone and the tree from mcst are checked for the same kept values.
    Network copy = (Network)d.clone(), tree = NetworkManager.mcst(d);
    for (Network n : new Network[] {copy, tree})
    {
      // A cost of 1 from node 2 to node 1 shows that link 1's two-way flag survived the copy.
      assertEquals(1.0, NetworkManager.shortestPath(n, 2, 1).getCost());
      assertTrue(n.getLink(1).getDuration() == 4 && n.getLink(1).getPartitionID() == 2);
      assertEquals(30.0, n.getNode(2).getDuration());
    }
    // Written by XMLJobsTest.toXML and read back, the tree is still logical and has links 1 to 3.
    Network back = NetworkManager.readNetworkFromXML(new java.io.StringReader(XMLJobsTest.toXML(tree)));
    assertTrue(back.isLogical());
    assertArrayEquals(new int[] {1, 2, 3}, ids(back.getLinkArray()));
    Network s = spatial();
    s.addPath(NetworkFactory.createSimplePath(7, s.getNode(4), s.getNode(1), links(s, 3, 2, 1)));
    // Calling makeLogical on a clone must leave s's own metadata alone.
    NetworkManager.makeLogical((Network)s.clone());
    assertEquals("GEOMETRY", s.getMetadata().getNodeGeomMetadata().getColumnName());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new java.io.ObjectOutputStream(bytes).writeObject(s);
    Network read = (Network)new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
    // The network comes back through Java serialization, and a new node at (20,20) is added to it.
    read.addNode(NetworkFactory.createNode(read.getMaxNodeID() + 1, 20, 20));
    assertEquals(0.0, read.getMBR().getLow(0));
    // The MBR still starts at 0 and nearest search still works.
    assertArrayEquals(new int[] {3}, ids(read.nearestNode(9, 8)));
    assertEquals(s.getPath(7), read.getPath(7));
    NetworkManager.makeSpatial(copy, null, "G", "G");
    NetworkManager.makeSpatial(d.intersectNetwork(directed()), null, "G", "G");
    // Making the copy or an intersection spatial leaves d logical.
    assertTrue(d.isLogical());
  }

  // Job 3
  @Test
  void queriesCountsArraysAndElements() throws Exception
  {
    Network d = directed();
    d.getLink(4).setState(false);
    d.getNode(4).setPartitionID(2);
    assertEquals(4, d.getNoOfLinks());
    // With false, only the inactive link 4 is returned.
    assertArrayEquals(new int[] {4}, ids(d.getLinkArray(false)));
    // Active links only: 4 - 1 = 3.
    assertEquals(3, d.getNoOfLinks(true));
    assertEquals(4, d.getNoOfNodes(1));
    assertEquals(0, d.getNoOfNodes(2));
    assertArrayEquals(new int[] {4}, ids(d.getNodesByPartitionID(2).toArray()));
    // Node 4's partition pulls in link 3, which ends there.
    assertArrayEquals(new int[] {3}, ids(d.getLinksByPartitionID(2).toArray()));
    assertTrue(d.isLogical() && !d.isSpatial() && d.isDirected() && !d.isHierarchical());
    // A logical network has no MBR.
    assertNull(d.getMBR());
    assertEquals(4, d.getLink(1, 3).getID());
    // In the directed network there is no link from 2 to 1.
    assertThrows(NetworkDataException.class, () -> d.getLink(2, 1));
    assertThrows(NetworkDataException.class, () -> d.getNode(99));
    assertThrows(NetworkDataException.class, () -> d.getPath(99));
    Node n3 = d.getNode(3);
    assertArrayEquals(new int[] {2, 3, 4}, ids(n3.getIncidentLinks()));
    assertEquals(1, n3.getInDegree());
    assertEquals(2, n3.getDegree());
    // Node 3 meets links 2 and 4 coming in and link 3 going out. Link 4 is inactive, so the
    // in-degree is 1 and the degree 2, yet node 1 still counts as adjacent.
    assertArrayEquals(new int[] {1, 2, 4}, ids(n3.getAdjacentNodeArray()));

    Network s = spatial();
    assertEquals(0.0, s.getMBR().getLow(0));
    assertEquals(10.0, s.getMBR().getHigh(1));
    // The diagonal of the 10 by 10 square is sqrt(200).
    assertEquals(Math.sqrt(200), s.getNode(1).distance(s.getNode(3)), 1e-9);
    Link l1 = s.getLink(1);
    assertEquals(4.0, l1.nearestPoint(4, 3)[0].getOrd(0), 1e-9);
    assertEquals(4.0, l1.locatePoint(0.4).getOrd(0), 1e-9);
    // The point (4,3) projects onto the bottom side at x = 4, which is 0.4 of its length of 10.
    // locatePoint maps 0.4 back to x = 4.
    assertEquals(0.4, l1.computeDistanceRatio(4, 3)[0], 1e-9);
    // A logical link has no geometry to locate a point on.
    assertThrows(NetworkDataException.class, () -> d.getLink(1).locatePoint(0.5));
  }

  // Job 3
  @Test
  void findsNearestElementsConnectivityAndSubNetworks() throws Exception
  {
    Network s = spatial();
    assertArrayEquals(new int[] {3}, ids(s.nearestNode(9, 8)));
    // The centre is the same distance from all four corners, so all four tie.
    assertArrayEquals(new int[] {1, 2, 3, 4}, ids(s.nearestNode(5, 5)));
    assertArrayEquals(new int[] {2}, ids(s.nearestLink(9, 5)));
    s.deleteNode(3);
    assertArrayEquals(new int[] {1, 2, 4}, ids(s.nearestNode(5, 5)));
    assertArrayEquals(new int[] {4}, ids(s.nearestLink(1, 9)));
    // A logical network yields null from nearest search.
    assertNull(directed().nearestNode(0, 0));
    // the first window to hold a candidate holds node 1 and link 1 (70.7 off) in its corner, but
    // not node 6 and link 2 (62 off) just outside it
    Network far = net("S", 6, new int[][] {{1, 1, 2, 1}, {2, 3, 4, 1}},
                      new double[][] {{50, 50}, {51, 51}, {62, -60}, {62, 50}, {-48, -60}, {62, 0}});
    assertArrayEquals(new int[] {6}, ids(far.nearestNode(0, 0)));
    assertArrayEquals(new int[] {2}, ids(far.nearestLink(0, 0)));
    // the distance found, 32.1, rounds to just short of node 1 and link 1
    Network edge = net("S", 3, new int[][] {{1, 1, 2, 1}}, new double[][] {{-43.4, -31.3}, {0, -31.3}, {0, 0}});
    assertArrayEquals(new int[] {1}, ids(edge.nearestNode(-43.4, -63.4)));
    assertArrayEquals(new int[] {1}, ids(edge.nearestLink(-20, -63.4)));

    // the bottom side: its two nodes, its link and the path on it alone
    Network whole = spatial();
    whole.addPath(NetworkFactory.createSimplePath(1, whole.getNode(1), whole.getNode(2), links(whole, 1)));
    whole.addPath(NetworkFactory.createSimplePath(2, whole.getNode(1), whole.getNode(3), links(whole, 1, 2)));
    // The box around the bottom side holds nodes 1 and 2 and link 1. Path 2 also needs link 2, so
    // it is left out.
    Network sub = whole.getSubNetwork(NetworkFactory.createMBR(new double[] {-1, -1}, new double[] {11, 1}));
    assertArrayEquals(new int[] {1, 2}, ids(sub.getNodeArray()));
    assertArrayEquals(new int[] {1}, ids(sub.getLinkArray()));
    assertEquals(1, sub.getPathArray()[0].getID());
    // The sub-network's elements point to it, while whole keeps its four nodes.
    assertSame(sub, sub.getLink(1).getStartNode().getNetwork());
    assertEquals(4, whole.getNoOfNodes());
    assertArrayEquals(new int[] {1}, ids(sub.nearestNode(1, 1)));

    Network u = net("U", 4, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 1}, {3, 4, 3, 1}}, null);
    // Three links join four nodes without a cycle. Turning off link 3 strands node 4, so the
    // network is then neither connected nor a tree.
    assertTrue(u.isConnected() && u.isTree());
    u.getLink(3).setState(false);
    assertFalse(u.isConnected() || u.isTree());
  }

  // Job 3
  @Test
  void splitsAHierarchicalNetworkByLevel() throws Exception
  {
    Network h = NetworkFactory.createLogicalNetwork("H", 2, false);
    for (int i = 1; i <= 4; i++)
    {
      Node n = NetworkFactory.createNode(i);
      n.setHierarchyLevel(i <= 3 ? 1 : 2);
      h.addNode(n);
    }
    h.addLink(NetworkFactory.createLink(1, h, 1, 2, 1));
    h.addLink(NetworkFactory.createLink(2, h, 2, 3, 1));
    Network level1 = h.getNetworkAt(1), level2 = h.getNetworkAt(2);
    assertArrayEquals(new int[] {1, 2, 3}, ids(level1.getNodeArray()));
    assertEquals(2, level1.getNoOfLinks());
    assertArrayEquals(new int[] {4}, ids(level2.getNodeArray()));
    assertEquals(0, level2.getNoOfLinks());
    Network flat = directed();
    // A network without levels returns itself.
    assertSame(flat, flat.getNetworkAt(2));
  }

  // Job 4
  @Test
  void editsAndCombinesPaths() throws Exception
  {
    Network d = directed();
    Path p = NetworkFactory.createPath(d.getNode(1), d.getNode(4));
    p.appendLink(d.getLink(2));
    p.appendLink(d.getLink(3));
    // insertLink puts link 1 at the front, giving links 1, 2, 3 with cost 6 and an empty
    // validation message.
    p.insertLink(d.getLink(1));
    assertEquals(6.0, p.getCost());
    assertEquals("", p.validate());
    Path[] halves = p.split(d.getNode(2));
    assertArrayEquals(new int[] {1}, ids(halves[0].getLinkArray()));
    assertArrayEquals(new int[] {2, 3}, ids(halves[1].getLinkArray()));
    // A node from a clone is not on p, so clip gives null.
    assertNull(p.clip(((Network)d.clone()).getNode(2), d.getNode(4)));
    Path whole = halves[0].concatenate(halves[1]);
    assertEquals(p.toLinkIDVector(), whole.toLinkIDVector());
    // Node positions 1 to 2 are nodes 2 and 3, so the clip holds link 2, and equal positions give
    // null.
    assertArrayEquals(new int[] {2}, ids(p.clip(1, 2).getLinkArray()));
    assertNull(p.clip(2, 2));
    p.removeLink(d.getLink(2));
    p.removeLink(d.getLink(4));   // not on the path
    // Removing link 2 leaves links 1 and 3 at cost 1 + 3 = 4. Removing link 4 changes nothing.
    assertEquals(4.0, p.getCost());
    p.setPathLinks(p.getPathLinksVector());
    // The gap between link 1 and link 3 is reported.
    assertTrue(p.validate().contains("not connected"));
    assertFalse(p.isClosed());
    assertTrue(p.isSimple());

    Path analysed = NetworkManager.shortestPath(d, 1, 4);
    assertEquals(6.0, analysed.getCost());
    assertEquals("", analysed.validate());

    Network u = net("U", 3, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 2}, {3, 3, 1, 4}}, null);
    Path loop = NetworkFactory.createSimplePath(1, u.getNode(1), u.getNode(1), links(u, 1, 2, 3));
    assertTrue(loop.isClosed());
    // The triangle 1-2-3-1 starts and ends at node 1, so it is closed and valid.
    assertEquals("", loop.validate());
    Network w = net("U", 3, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 2}, {3, 3, 2, 4}}, null);
    Path detour = NetworkFactory.createSimplePath(1, w.getNode(1), w.getNode(2), links(w, 1, 2, 3));
    detour.replace(1, 3, NetworkFactory.createPath(w.getNode(2), w.getNode(2)));   // cut the loop 2-3-2
    assertArrayEquals(new int[] {1}, ids(detour.getLinkArray()));
    assertEquals(1.0, detour.getCost());
  }

  // Job 4: with node costs each node on a path is charged once, however the path is edited
  @Test
  void chargesNodeCostsOnPaths() throws Exception
  {
    Network d = directed();
    d.getMetadata().setNodeCostColumn("COST");
    for (int i = 1; i <= 4; i++)
      d.getNode(i).setCost(Math.pow(10, 4 - i));
    Path p = NetworkFactory.createPath(d.getNode(1), d.getNode(4));
    p.appendLink(d.getLink(2));
    p.appendLink(d.getLink(3));
    p.addLinkAt(0, d.getLink(1));
    // Links 1 + 2 + 3 = 6, plus all four nodes at 1111, gives 1117.
    assertEquals(1117.0, p.getCost());
    assertEquals("", p.validate());
    d.addPath(p);
    d.getLink(1).setCost(11);
    // Raising link 1 from 1 to 11 adds 10 to the path's cost.
    assertEquals(1127.0, p.getCost());
    p.removeLink(d.getLink(3));
    // Removing link 3 drops its cost of 3 and node 4's cost of 1: 1127 - 4 = 1123.
    assertEquals(1123.0, p.getCost());

    d.addLink(NetworkFactory.createLink(5, d, 3, 2, 1));
    d.addLink(NetworkFactory.createLink(6, d, 2, 4, 1));
    Path twice = NetworkFactory.createPath(8, d.getNode(1), d.getNode(4), links(d, 1, 2, 5, 6));
    // Links 1, 2, 5 and 6 run 1>2>3>2>4 and visit node 2 twice, and validate reports this.
    assertEquals("Redundant Node: 2 appears 2 times in Path...\n", twice.validate());
    d.addPath(twice);
    // Changing the ID of a path the network holds is refused, so it stays under ID 8.
    assertThrows(NetworkDataException.class, () -> twice.setID(0));
    assertSame(twice, d.getPath(8));
  }

  // Job 4
  @Test
  void reversesAndBuildsGeometryOfPaths() throws Exception
  {
    // Links 3 and 4 run opposite to links 1 and 2.
    Network d = net("D", 3, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 2}, {3, 2, 1, 1}, {4, 3, 2, 2}}, null);
    Path p = NetworkFactory.createSimplePath(1, d.getNode(1), d.getNode(3), links(d, 1, 2));
    Path back = p.reverse();
    assertEquals(3, back.getStartNode().getID());
    // Reversing picks link 4 (3>2) and then link 3 (2>1).
    assertArrayEquals(new int[] {4, 3}, Arrays.stream(back.getLinkArray()).mapToInt(Link::getID).toArray());
    assertEquals("", back.validate());
    Network one = directed();
    // With no link back from node 3, the directed path cannot be reversed and the result is null.
    assertNull(NetworkFactory.createSimplePath(1, one.getNode(1), one.getNode(3), links(one, 1, 2)).reverse());
    Network u = net("U", 3, new int[][] {{1, 1, 2, 1}, {2, 2, 3, 2}}, null);
    Path uBack = NetworkFactory.createSimplePath(1, u.getNode(1), u.getNode(3), links(u, 1, 2)).reverse();
    // Undirected links are walked backwards, giving nodes 3, 2, 1.
    assertArrayEquals(new int[] {3, 2, 1}, Arrays.stream(uBack.getNodeArray()).mapToInt(Node::getID).toArray());

    Network s = spatial();
    Path q = NetworkFactory.createSimplePath(1, s.getNode(2), s.getNode(4), links(s, 2, 3));
    q.computeGeometry(1e-6);
    // The geometry joins the two sides, listing their shared corner (10,10) once.
    assertArrayEquals(new double[] {10, 0, 10, 10, 0, 10}, q.getGeometry().getOrdinatesArray(), 1e-9);
  }

  // Job 17
  @Test
  void findsNodeDegreesAndValidatesReferences() throws Exception
  {
    Network d = directed();
    assertArrayEquals(new int[] {1, 2, 3}, ids(NetworkManager.findNodesWithinDegreeBounds(d, 1, 1, 2)));
    assertArrayEquals(new int[] {3}, ids(NetworkManager.findNodesWithinDegreeBounds(d, 0, 3, 3)));
    assertEquals(2, NetworkManager.findMaxNodeDegree(d, -1));
    assertEquals(1, NetworkManager.findMinNodeDegree(d, 0));
    // A lower bound above the upper bound gives null, not an empty array.
    assertNull(NetworkManager.findNodesWithinDegreeBounds(d, 0, 2, 1));
    d.getLink(4).setState(false);
    // With link 4 off, the maximum drops from 2 to 1.
    assertEquals(1, NetworkManager.findMaxNodeDegree(d, -1));
    assertTrue(NetworkManager.validateNetwork(d).endsWith("Reference OK!"));
    ((LinkImpl)d.getLink(2)).setNetwork(directed());
    // Pointing link 2 at another network breaks its back-reference, and validateNetwork names it.
    assertTrue(NetworkManager.validateNetwork(d).contains("(Link:2 Link-Network Ref. ?)"));
  }

  // Job 18
  @Test
  void makesALogicalNetworkSpatialAndBack() throws Exception
  {
    Network m = net("L", 2, new int[][] {{1, 1, 2, 1}}, new double[][] {{0, 0}, {4, 3}});
    // Coordinates alone do not enable nearest search while the network is logical.
    assertNull(m.nearestNode(1, 1));
    NetworkManager.makeSpatial(m, null, "NODE_GEOM", "LINK_GEOM");
    assertTrue(m.isSpatial() && m.isSDOGeometry());
    assertEquals("NODE_GEOM", m.getNodeGeomColumn());
    assertEquals("LINK_GEOM", m.getLinkGeomColumn());
    // The MBR reaches node 2 at (4,3).
    assertEquals(4.0, m.getMBR().getHigh(0));
    assertArrayEquals(new int[] {1}, ids(m.nearestNode(1, 1)));
    NetworkManager.makeLogical(m);
    assertTrue(m.isLogical());
    assertNull(m.getNodeGeomColumn());
    assertNull(m.nearestNode(1, 1));
    m.addNode(NetworkFactory.createNode(3, -50, -20));
    NetworkManager.makeSpatial(m, null, "NODE_GEOM", "LINK_GEOM");
    // A node added while the network is logical is counted in the MBR on the next conversion.
    assertEquals(-50.0, m.getMBR().getLow(0));
  }

  // Job 19: a square around its centre, given as points, as a line string and as a network
  @Test
  void wrapsGeometriesPointsAndNetworksInAConvexHull() throws Exception
  {
    // The centre point (5,5) lies inside the square and must not appear in the hull.
    double[] ords = {0, 0, 10, 0, 5, 5, 10, 10, 0, 10};
    MDPoint[] points = new MDPoint[5];
    for (int i = 0; i < 5; i++)
      points[i] = NetworkFactory.createMDPoint(ords[2*i], ords[2*i+1]);
    double[][] corners = {{0, 0}, {0, 10}, {10, 0}, {10, 10}};
    assertArrayEquals(corners, sorted(NetworkFactory.createConvexHull(points)));
    assertArrayEquals(corners, sorted(NetworkFactory.createConvexHull(JGeometry.createLinearLineString(ords, 2, 0))));
    // closed rings, whose last point repeats the first: the lowest corner, and the corner the walk ends on
    for (double[] ring : new double[][] {{10, 0, 10, 10, 0, 10, 0, 0, 10, 0}, {0, 0, 10, 0, 10, 10, 0, 10, 0, 0}})
      assertArrayEquals(corners, sorted(NetworkFactory.createConvexHull(JGeometry.createLinearLineString(ring, 2, 0))));
    Network s = spatial();
    s.addNode(NetworkFactory.createNode(5, 5, 5));
    assertArrayEquals(corners, sorted(NetworkFactory.createConvexHull(s)));
  }

  static double[][] sorted(MDPoint[] hull)
  {
    // Drops a repeated closing point and sorts by x, then by y, so hulls compare equal whatever
    // their start or winding.
    return Arrays.stream(hull).map(p -> new double[] {p.getOrd(0), p.getOrd(1)}).distinct()
                 .sorted((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]))
                 .toArray(double[][]::new);
  }

  // Job 21
  @Test
  void keepsNamedNetworksInTheCache() throws Exception
  {
    // The network cache is shared, so it is cleared first in case another test left D in it.
    NetworkManager.clearNetworkCache();
    Network d = directed();
    assertFalse(NetworkManager.isNetworkInCache("D"));
    NetworkManager.addNetworkToCache("D", d);
    assertTrue(NetworkManager.isNetworkInCache("D"));
    assertSame(d, NetworkManager.getNetworkFromCache("D"));
    assertEquals(1, NetworkManager.getNetworkCacheMap().size());
    NetworkManager.removeNetworkFromCache("D");
    assertNull(NetworkManager.getNetworkFromCache("D"));
    NetworkManager.addNetworkToCache("D", d);
    NetworkManager.clearNetworkCache();
    assertTrue(NetworkManager.getNetworkCacheMap().isEmpty());
  }

  // Job 22
  @Test
  void printsElementsNetworksMetadataAndTheChangeCache() throws Exception
  {
    Network d = directed();
    Path p = NetworkFactory.createSimplePath(7, d.getNode(1), d.getNode(4), links(d, 1, 2, 3));
    d.addPath(p);
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // System.out is swapped for a buffer so the printed text can be checked, and the finally block
    // restores it even on failure.
    System.setOut(new PrintStream(buf, true));
    try
    {
      OraTst.print(d.getNode(3));
      OraTst.print(d.getLink(4));
      OraTst.print(p);
      OraTst.print(d.getNodeArray());
      OraTst.print(d.getLinkArray());
      OraTst.print(new Path[] {p});
      OraTst.print(d.getMetadata());
      OraTst.print(d.getNetworkCache());
      OraTst.print(d);
    }
    finally
    {
      System.setOut(out);
    }
    String text = buf.toString();
    // Each fragment ties to one printed object, such as path 7's cost of 6 or the metadata add
    // recorded in the change cache.
    for (String s : new String[] {" Node[3]", " Link[4]", " Path[7] ( Node[1]-> Node[4], Cost: 6.0):",
                                  "- No Of Nodes: (4)", " Link[1] \t Link[2]", "Network Name:   [D]",
                                  "[Add]: Meta[D]", "[Add]: Path[7]", "-  No Of Links: 4"})
      assertTrue(text.contains(s), s);
  }
}
