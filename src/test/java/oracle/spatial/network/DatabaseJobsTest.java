/*
 * Tests NetworkManager's database jobs against an in-memory H2 database, which is opened through
 * the Oracle driver class and URL. Each test opens its own named database with open, builds
 * networks with chain and NetworkFactory, and writes or reads them through NetworkManager. It then
 * checks the stored rows as comma-joined strings with rows, or checks the read-back objects
 * through the sorted ID lists of ids. The only state the tests share is the system property set in
 * open, which each call overwrites and which must be set before a connection is requested.
 */
package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/**
 * The database jobs, run through the stand-in driver against an in-memory stand-in database:
 * writing, reading, metadata, validating and dropping networks, and the error paths.
 */
class DatabaseJobsTest
{
  /** A connection of the stand-in driver to a fresh in-memory database. */
  static Connection open(String db) throws Exception
  {
    // The property must be set before getConnection so this call reaches the named H2 database.
    // DB_CLOSE_DELAY=-1 keeps that database alive between connections, so a later DriverManager
    // call without open, as in the locked-table test, reaches the same data.
    System.setProperty("oracle.standin.url", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
    // Loading the driver class lets its static registration with DriverManager run before the
    // connection is requested.
    Class.forName("oracle.jdbc.OracleDriver");
    return DriverManager.getConnection("jdbc:oracle:thin:@nohost:1521:orcl", "scott", "tiger");
  }

  /** The rows of a query, each as its values joined by ",", numbers without trailing zeros. */
  static List<String> rows(Connection c, String sql, Object... params) throws Exception
  {
    List<String> rows = new ArrayList<String>();
    try (PreparedStatement ps = c.prepareStatement(sql))
    {
      // JDBC parameters are 1-based, so params[0] binds to the first "?".
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        StringBuilder row = new StringBuilder();
        // Columns are also 1-based; the column count is read from the metadata on every pass
        // rather than cached.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
          Object v = rs.getObject(i);
          // NUMBER columns come back as BigDecimal; stripping trailing zeros and printing plainly
          // turns a value such as 20.000 into "20", which is what strings like "2,7,20" expect.
          if (v instanceof BigDecimal)
            v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
          // Geometry columns are loaded into a JGeometry and printed as their ordinate array, e.g.
          // a point at (10,0) becomes "[10.0, 0.0]".
          if (v instanceof STRUCT)
            v = Arrays.toString(JGeometry.load((STRUCT) v).getOrdinatesArray());
          // A comma goes only between columns. A SQL NULL is appended as "null", which the
          // hierarchy test relies on in "1,null".
          row.append(i > 1 ? "," : "").append(v);
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /**
   * Binds parameters the same way rows does and returns the update count. Tests use it to change
   * stored rows between a write and a read.
   */
  static int exec(Connection c, String sql, Object... params) throws Exception
  {
    try (PreparedStatement ps = c.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      return ps.executeUpdate();
    }
  }

  /**
   * Gives a List whose equals compares element by element, so it matches the ArrayList built by
   * rows or ids.
   */
  static List<String> list(String... rows)
  {
    return Arrays.asList(rows);
  }

  /** Nodes 1..n (at (10i, 0) when spatial), links 10+i from i to i+1 with cost i, path 100 over them. */
  static Network chain(Network net, int n) throws Exception
  {
    // Node i lies at x = 10i, so n = 3 gives nodes at 10, 20 and 30. An LRS node instead records
    // measure 10i on route 7, with a point at (10i, 0).
    for (int i = 1; i <= n; i++)
      net.addNode(net.isLogical() ? NetworkFactory.createLogicalNode(i, "N" + i)
                  : net.isSDOGeometry() ? NetworkFactory.createSDONode(i, "N" + i, 10 * i, 0)
                  : NetworkFactory.createLRSNode(i, "N" + i, 7, 10 * i,
                                                  JGeometry.createPoint(new double[] {10 * i, 0}, 2, 0)));
    // There are n - 1 links, so n must be at least 1; with 0 the array size is negative and Java
    // throws NegativeArraySizeException.
    Link[] links = new Link[n - 1];
    // For n = 3 this makes link 11 (1→2, cost 1) and link 12 (2→3, cost 2). An SDO link spans x
    // from 10i to 10i+10, and an LRS link spans measures 10i to 10i+10 on route 7 with no geometry
    // of its own.
    for (int i = 1; i < n; i++)
      net.addLink(links[i - 1] = net.isLogical()
        ? NetworkFactory.createLogicalLink(10 + i, "L" + i, net.getNode(i), net.getNode(i + 1), i)
        : net.isSDOGeometry()
        ? NetworkFactory.createSDOLink(10 + i, "L" + i, net.getNode(i), net.getNode(i + 1), i,
                                       new double[] {10 * i, 0, 10 * i + 10, 0}, 2, 0)
        : NetworkFactory.createLRSLink(10 + i, "L" + i, net.getNode(i), net.getNode(i + 1), i, 7,
                                       10 * i, 10 * i + 10, null));
    // The path runs from node 1 to node n over every link in order. For n = 3 its stored cost is 1
    // + 2 = 3, as the first test asserts.
    net.addPath(NetworkFactory.createPath(100, net.getNode(1), net.getNode(n), links));
    return net;
  }

  @Test
  void writeNetworkCreatesTablesAndRowsThenModifiesAndDeletes() throws Exception
  {
    Connection c = open("write");
    NetworkManager.writeNetwork(c, chain(NetworkFactory.createLogicalNetwork("Log", 1, true), 3));
    // The mixed-case name "Log" is stored upper-cased. Every table name is derived from it as
    // LOG_NODE$, LOG_LINK$, LOG_PATH$ and LOG_PLINK$, and COST is the cost column.
    assertEquals(list("LOG,LOGICAL,LOG_NODE$,LOG_LINK$,COST,LOG_PATH$,LOG_PLINK$"),
                 rows(c, "SELECT NETWORK, NETWORK_CATEGORY, NODE_TABLE_NAME, LINK_TABLE_NAME, "
                      + "LINK_COST_COLUMN, PATH_TABLE_NAME, PATH_LINK_TABLE_NAME FROM USER_SDO_NETWORK_METADATA"));
    assertEquals(list("1,N1,Y", "2,N2,Y", "3,N3,Y"), rows(c, "SELECT NODE_ID, NODE_NAME, ACTIVE FROM LOG_NODE$ ORDER BY 1"));
    assertEquals(list("11,1,2,1,N", "12,2,3,2,N"),
                 rows(c, "SELECT LINK_ID, START_NODE_ID, END_NODE_ID, COST, BIDIRECTED FROM LOG_LINK$ ORDER BY 1"));
    assertEquals(list("100,1,3,3,Y"), rows(c, "SELECT PATH_ID, START_NODE_ID, END_NODE_ID, COST, SIMPLE FROM LOG_PATH$"));
    // Each path-link row holds the path ID, the link ID and the link's sequence number, here 1 and
    // 2 for links 11 and 12.
    assertEquals(list("100,11,1", "100,12,2"), rows(c, "SELECT * FROM LOG_PLINK$ ORDER BY SEQ_NO"));

    NetworkManager.writeNetwork(c, chain(NetworkFactory.createSDONetwork("SDO", 1, false, 0, 2), 3));
    // Node 2 is excluded through a bound parameter, which leaves the endpoints at x = 10 and x =
    // 30.
    assertEquals(list("1,[10.0, 0.0]", "3,[30.0, 0.0]"), rows(c, "SELECT NODE_ID, GEOMETRY FROM SDO_NODE$ WHERE NODE_ID <> ? ORDER BY 1", 2));
    assertEquals(list("12,[20.0, 0.0, 30.0, 0.0]"), rows(c, "SELECT LINK_ID, GEOMETRY FROM SDO_LINK$ WHERE LINK_ID = ?", 12));

    // an LRS network over a route table, written with a user data writer
    NetworkFactory.createLRSTable(c, "ROUTES", "GEOMETRY");
    // Route 7 is a 3-dimensional line from (0,0) to (100,0) whose third value runs 0 to 100.
    // Measure 20 therefore locates at (20,0), as checked below.
    exec(c, "INSERT INTO ROUTES VALUES (?, ?)", 7,
         JGeometry.store(JGeometry.createLinearLineString(new double[] {0, 0, 0, 100, 0, 100}, 3, 0), c));
    // A one-element array lets the anonymous writer increment a counter that the test can read
    // afterwards.
    final int[] calls = {0};
    UserDataIO io = new UserDataIO()
    {
      public void readUserData(Connection conn, Network network) {}
      public void writeUserData(Connection conn, Network network) { calls[0]++; }
    };
    NetworkManager.writeNetwork(c, chain(NetworkFactory.createLRSNetwork("LRS", 1, true, 0, 2, "ROUTES", "GEOMETRY"), 3), io);
    // One writeNetwork call invoked writeUserData exactly once.
    assertEquals(1, calls[0]);
    // Node 2 stores route 7 and measure 20 instead of a geometry; link 12 stores measures 20 to
    // 30.
    assertEquals(list("2,7,20"), rows(c, "SELECT NODE_ID, GEOM_ID, MEASURE FROM LRS_NODE$ WHERE NODE_ID = ?", 2));
    assertEquals(list("12,7,20,30"), rows(c, "SELECT LINK_ID, GEOM_ID, START_MEASURE, END_MEASURE FROM LRS_LINK$ WHERE LINK_ID = ?", 12));
    Network lrs = NetworkManager.readNetwork(c, "LRS");   // geometries located on the route
    assertArrayEquals(new double[] {20, 0}, lrs.getNode(2).getGeometry().getPoint());
    assertArrayEquals(new double[] {20, 0, 30, 0}, lrs.getLink(12).getGeometry().getOrdinatesArray());
    // Node 3 lies outside the node filter, yet link 12 is still returned with its geometry located
    // on the route.
    lrs = NetworkManager.readNetwork(c, "LRS", false, null, "n.node_id <= 2", null, null, false);   // link 12 has one end in it
    assertArrayEquals(new double[] {20, 0, 30, 0}, lrs.getLink(12).getGeometry().getOrdinatesArray());

    // modify, then delete (node 3 takes link 12 and path 100 with it), then add
    Network net = NetworkManager.readNetwork(c, "log", true);
    net.getNode(2).setName("B");
    net.getLink(11).setCost(9);
    net.getPath(100).setName("P");
    // Rewriting a network that has been read updates the changed node, link and path rows in
    // place.
    NetworkManager.writeNetwork(c, net);
    assertEquals(list("100,P"), rows(c, "SELECT PATH_ID, PATH_NAME FROM LOG_PATH$"));
    net.deleteNode(3);
    NetworkManager.writeNetwork(c, net);
    net.addNode(NetworkFactory.createLogicalNode(4, "N4"));
    net.addLink(NetworkFactory.createLogicalLink(13, "L3", net.getNode(2), net.getNode(4), 4));
    NetworkManager.writeNetwork(c, net);
    assertEquals(list("1,N1", "2,B", "4,N4"), rows(c, "SELECT NODE_ID, NODE_NAME FROM LOG_NODE$ ORDER BY 1"));
    // Link 11 keeps its new cost 9, link 12 left with node 3, and the new link 13 has cost 4.
    assertEquals(list("11,9", "13,4"), rows(c, "SELECT LINK_ID, COST FROM LOG_LINK$ ORDER BY 1"));
    assertEquals(list(), rows(c, "SELECT * FROM LOG_PATH$"));
    assertEquals(list(), rows(c, "SELECT * FROM LOG_PLINK$"));
  }

  @Test
  void readNetworkReturnsWhatWasWritten() throws Exception
  {
    Connection c = open("read");
    NetworkManager.writeNetwork(c, chain(NetworkFactory.createSDONetwork("RD", 1, true, 0, 2), 5));
    Network net = NetworkManager.readNetwork(c, "RD");
    // Without an update flag the network comes back read-only.
    assertTrue(net.isReadOnly() && net.isSDOGeometry());
    assertEquals(5, net.getNoOfNodes());
    Link l = net.getLink(13);
    // Link 13 is the third chain link, so its cost is 3 and it runs from node 3 to node 4.
    assertEquals(3.0, l.getCost());
    assertEquals(3, l.getStartNode().getID());
    assertEquals(4, l.getEndNode().getID());
    assertArrayEquals(new double[] {30, 0, 40, 0}, l.getGeometry().getOrdinatesArray());
    assertArrayEquals(new double[] {50, 0}, net.getNode(5).getGeometry().getPoint());
    Path p = net.getPath(100);
    assertEquals(5, p.getEndNode().getID());
    // ids sorts the IDs as strings; these are all two digits long, so the order is numeric too.
    assertEquals(list("11", "12", "13", "14"), ids(p.getLinkArray()));

    assertFalse(NetworkManager.readNetwork(c, "RD", true).isReadOnly());
    // The window covers x from 5 to 25. It holds nodes 1 (x=10) and 2 (x=20) and link 11 (10 to
    // 20), but not link 12, which reaches x = 30.
    Network window = NetworkManager.readNetwork(c, "RD", NetworkFactory.createMBR(new double[] {5, -1}, new double[] {25, 1}), false);
    assertEquals(list("1", "2"), ids(window.getNodeArray()));
    assertEquals(list("11"), ids(window.getLinkArray()));

    // link level 2 for link 14 only: level 2 reads its ends and itself
    exec(c, "UPDATE RD_LINK$ SET LINK_LEVEL = ? WHERE LINK_ID = ?", 2, 14);
    // Asking for level 2 returns only link 14 and its two end nodes.
    Network level = NetworkManager.readNetwork(c, "RD", 2, false);
    assertEquals(list("4", "5"), ids(level.getNodeArray()));
    assertEquals(list("14"), ids(level.getLinkArray()));

    // filters: node filter, link filter, path filter
    assertEquals(list("1", "2", "3"), ids(NetworkManager.readNetwork(c, "RD", false, null, "n.node_id <= 3", null, null).getNodeArray()));
    // With both filters the result is link 12's ends, 2 and 3, not nodes 1 and 2 from the node
    // filter alone.
    assertEquals(list("2", "3"), ids(NetworkManager.readNetwork(c, "RD", false, null, "n.node_id <= 2", "l.link_id = 12", null, false).getNodeArray()));
    // The cost filter keeps links 13 (cost 3) and 14 (cost 4); the nodes returned are their ends,
    // 3, 4 and 5.
    Network byLink = NetworkManager.readNetwork(c, "RD", false, null, null, "l.cost >= 3", null);
    assertEquals(list("13", "14"), ids(byLink.getLinkArray()));
    assertEquals(list("3", "4", "5"), ids(byLink.getNodeArray()));
    // The path filter excludes path 100, the only path.
    assertEquals(0, NetworkManager.readNetwork(c, "RD", false, null, null, null, "path_id <> 100").getNoOfPaths());

    // partitions: nodes 1-3 in partition 1, 4-5 in 2; links 11-12 in 1, 13-14 in 2
    exec(c, "UPDATE RD_NODE$ SET PARTITION_ID = CASE WHEN NODE_ID <= ? THEN 1 ELSE 2 END", 3);
    exec(c, "UPDATE RD_LINK$ SET PARTITION_ID = CASE WHEN LINK_ID <= ? THEN 1 ELSE 2 END", 12);
    Network part = NetworkManager.readNetworkByNodePartition(c, "RD", 2, false, null);
    // Partition 2 holds only nodes 4 and 5. Node 3 also appears because it is the start of link
    // 13, which leads into that partition.
    assertEquals(list("3", "4", "5"), ids(part.getNodeArray()));
    assertEquals(2, part.getPartitionID());
    assertEquals(list("11", "12"), ids(NetworkManager.readNetworkByLinkPartition(c, "RD", 1, false, null).getLinkArray()));
    // a cached partition comes back only for the same update flag and user data reader
    assertSame(part, NetworkManager.readNetworkByNodePartition(c, "RD", 2, false, null));
    // A different update flag bypasses the cache and yields an updatable network.
    assertFalse(NetworkManager.readNetworkByNodePartition(c, "RD", 2, true, null).isReadOnly());
    assertFalse(NetworkManager.readNetworkByLinkPartition(c, "RD", 1, true, null).isReadOnly());
    final int[] calls = {0};
    // A different user data reader also bypasses the cache, and its readUserData runs once.
    NetworkManager.readNetworkByNodePartition(c, "RD", 2, false, new UserDataIO()
    {
      public void readUserData(Connection conn, Network network) { calls[0]++; }
      public void writeUserData(Connection conn, Network network) {}
    });
    assertEquals(1, calls[0]);
  }

  @Test
  void partitionReadsTakeTheirOwnNodesLinksAndColumns() throws Exception
  {
    Connection c = open("partread");
    // nodes 1-2 in partition 1, 3-4 and the linkless node 6 in 2; link 11 in 2, links 12-13 in 1;
    // durations in TRAVEL_TIME and costs through a function
    Network net = chain(NetworkFactory.createLogicalNetwork("PR", 1, true), 4);
    // Node 6 has no links, so it can only be read as a member of its own partition.
    net.addNode(NetworkFactory.createLogicalNode(6, "N6"));
    net.getMetadata().setLinkDurationColumn("TRAVEL_TIME");
    net.getLink(11).setDuration(1300);
    NetworkManager.writeNetwork(c, net);
    exec(c, "UPDATE PR_NODE$ SET PARTITION_ID = CASE WHEN NODE_ID <= ? THEN 1 ELSE 2 END", 2);
    // Link 11 alone goes to partition 2, and all stored costs become negative. The metadata change
    // below then reads the cost through ABS(COST), so the costs come back positive.
    exec(c, "UPDATE PR_LINK$ SET PARTITION_ID = CASE WHEN LINK_ID = ? THEN 2 ELSE 1 END, COST = -COST", 11);
    exec(c, "UPDATE USER_SDO_NETWORK_METADATA SET LINK_COST_COLUMN = ? WHERE NETWORK = ?", "ABS(COST)", "PR");
    Network byNode = NetworkManager.readNetworkByNodePartition(c, "PR", 2, false, null);
    // Partition 2 holds nodes 3, 4 and 6; node 2 joins because link 12 connects it to node 3.
    assertEquals(list("2", "3", "4", "6"), ids(byNode.getNodeArray()));
    // Link 13 is stored with cost -3, and ABS(COST) reads it as 3.
    assertEquals(3.0, byNode.getLink(13).getCost());
    Network byLink = NetworkManager.readNetworkByLinkPartition(c, "PR", 2, false, null);
    assertEquals(list("11"), ids(byLink.getLinkArray()));
    assertEquals(2, byLink.getLink(11).getPartitionID());
    // The duration comes from the TRAVEL_TIME column named in the metadata.
    assertEquals(1300.0, byLink.getLink(11).getDuration());
    // Link 11 runs 1→2, both in partition 1, so the node-partition read of 1 also returns it with
    // its duration.
    assertEquals(1300.0, NetworkManager.readNetworkByNodePartition(c, "PR", 1, false, null).getLink(11).getDuration());
    assertEquals(2.0, NetworkManager.readNetworkByLinkPartition(c, "PR", 1, false, null).getLink(12).getCost());

    // an LRS network whose link table has no PARTITION_ID, with function costs and a linkless node 6
    NetworkFactory.createLRSTable(c, "ROUTES", "GEOMETRY");
    exec(c, "INSERT INTO ROUTES VALUES (?, ?)", 7,
         JGeometry.store(JGeometry.createLinearLineString(new double[] {0, 0, 0, 100, 0, 100}, 3, 0), c));
    net = chain(NetworkFactory.createLRSNetwork("PRL", 1, true, 0, 2, "ROUTES", "GEOMETRY"), 3);
    net.addNode(NetworkFactory.createLRSNode(6, "N6", 7, 60, null));
    NetworkManager.writeNetwork(c, net);
    // Without PARTITION_ID in the link table, the link-partition read below still has to return
    // the LRS links with located geometries and function costs.
    c.createStatement().execute("ALTER TABLE PRL_LINK$ DROP COLUMN PARTITION_ID");
    exec(c, "UPDATE PRL_NODE$ SET PARTITION_ID = ?", 1);
    exec(c, "UPDATE USER_SDO_NETWORK_METADATA SET LINK_COST_COLUMN = ?, NODE_COST_COLUMN = ? WHERE NETWORK = ?",
         "ABS(COST)", "ABS(MEASURE)", "PRL");
    Network lrs = NetworkManager.readNetworkByLinkPartition(c, "PRL", 1, false, null);
    assertArrayEquals(new double[] {20, 0, 30, 0}, lrs.getLink(12).getGeometry().getOrdinatesArray());
    assertEquals(2.0, lrs.getLink(12).getCost());
    for (Network n : new Network[] {lrs, NetworkManager.readNetworkByNodePartition(c, "PRL", 1, false, null)})
    {
      // Node 6 has measure 60 on route 7, so it is located at (60,0), and ABS(MEASURE) gives it
      // cost 60. Both partition readers must agree on this.
      assertArrayEquals(new double[] {60, 0}, n.getNode(6).getGeometry().getPoint());
      assertEquals(60.0, n.getNode(6).getCost());
    }
  }

  @Test
  void wholeNetworkReadsTakeTheMetadataColumnsAndFilters() throws Exception
  {
    Connection c = open("columns");
    Network net = chain(NetworkFactory.createLogicalNetwork("MC", 1, true), 3);
    // Custom partition and duration column names are set before writing, so the node and link
    // tables are created with those columns.
    net.getMetadata().setNodePartitionColumn("NPART");
    net.getMetadata().setLinkPartitionColumn("LPART");
    net.getMetadata().setNodeDurationColumn("NDUR");
    net.getNode(3).setPartitionID(2);
    net.getNode(3).setDuration(7);
    net.getLink(12).setPartitionID(2);
    NetworkManager.writeNetwork(c, net);
    // Dropping the default PARTITION_ID columns means the partition IDs below can only come from
    // NPART and LPART.
    c.createStatement().execute("ALTER TABLE MC_NODE$ DROP COLUMN PARTITION_ID");
    c.createStatement().execute("ALTER TABLE MC_LINK$ DROP COLUMN PARTITION_ID");
    // the window, level and filtered readers (a blank path filter is no filter)
    for (Network n : new Network[] {NetworkManager.readNetwork(c, "MC", true), NetworkManager.readNetwork(c, "MC", 1, false),
                                    NetworkManager.readNetwork(c, "MC", false, null, null, null, " ")})
    {
      // Node 3 was given partition 2 and duration 7, and link 12 partition 2, before writing. The
      // updatable, level and filtered readers must all return these values and the one path.
      assertEquals(2, n.getNode(3).getPartitionID());
      assertEquals(7.0, n.getNode(3).getDuration());
      assertEquals(2, n.getLink(12).getPartitionID());
      assertEquals(1, n.getNoOfPaths());
    }
    // the partition readers, each kind's partition ID from its own column
    for (Network n : new Network[] {NetworkManager.readNetworkByNodePartition(c, "MC", 2, false, null),
                                    NetworkManager.readNetworkByLinkPartition(c, "MC", 2, false, null)})
    {
      assertEquals(7.0, n.getNode(3).getDuration());
      assertEquals(2, n.getNode(3).getPartitionID());
      assertEquals(2, n.getLink(12).getPartitionID());
    }
    // link and node cost functions, read whole, through a node filter, through a link filter and
    // through a node filter that takes the links with one end in it
    exec(c, "UPDATE MC_LINK$ SET COST = -COST");
    exec(c, "UPDATE USER_SDO_NETWORK_METADATA SET LINK_COST_COLUMN = ?, NODE_COST_COLUMN = ? WHERE NETWORK = ?",
         "ABS(COST)", "ABS(NDUR)", "MC");
    // Each row holds a node filter, a link filter and the final flag as text, which
    // Boolean.parseBoolean turns into the boolean argument.
    for (String[] f : new String[][] {{null, null, "true"}, {"n.node_id >= 2", null, "true"}, {null, "l.link_id = 12", "true"},
                                      {"n.node_id <= 2", null, "false"}})
    {
      Network n = NetworkManager.readNetwork(c, "MC", false, null, f[0], f[1], null, Boolean.parseBoolean(f[2]));
      assertEquals(2.0, n.getLink(12).getCost());
      // The node cost is ABS(NDUR), so node 3's duration of 7 becomes its cost of 7.
      assertEquals(7.0, n.getNode(3).getCost());
    }
  }

  /**
   * Collects node or link IDs as sorted strings. A null array gives an empty list, and any element
   * that is not a Node is cast to Link.
   */
  static List<String> ids(Object[] elements)
  {
    List<String> ids = new ArrayList<String>();
    for (int i = 0; elements != null && i < elements.length; i++)
      ids.add(String.valueOf(elements[i] instanceof Node ? ((Node) elements[i]).getID() : ((Link) elements[i]).getID()));
    // The sort is by string, so IDs 2 and 11 would come out as "11", "2"; the assertions here
    // compare IDs of equal length.
    java.util.Collections.sort(ids);
    return ids;
  }

  @Test
  void metadataNamesAndIDs() throws Exception
  {
    Connection c = open("meta");
    Network a = NetworkFactory.createLogicalNetwork("Alpha", 1, true);
    // Two partitions and a node partition column are what make ALPHA partitioned by node below.
    a.getMetadata().setNoOfPartitions(2);
    a.getMetadata().setNodePartitionColumn("PARTITION_ID");
    NetworkManager.writeNetwork(c, chain(a, 2));
    // Only the metadata of BETA is written; no network tables are created for it.
    NetworkManager.writeNetworkMetadata(c, NetworkFactory.createSDONetwork("Beta", 1, false, 8307, 2).getMetadata());
    assertTrue(NetworkManager.networkExists(c, "Alpha"));
    // Name lookups ignore case: "Alpha", "BETA" and "beta" all match.
    assertTrue(NetworkManager.networkExists(c, "BETA"));
    assertFalse(NetworkManager.networkExists(c, "GAMMA"));
    int beta = NetworkManager.getNetworkIDFromName(c, "beta");
    assertEquals("BETA", NetworkManager.getNetworkNameFromID(c, beta));
    assertEquals(beta, ((Integer) NetworkManager.getNetworkNames(c).get("BETA")).intValue());
    assertEquals("ALPHA", NetworkManager.getNetworkIDs(c).get(NetworkManager.getNetworkIDFromName(c, "ALPHA")));
    // The metadata map's keys are sorted through a TreeSet so the comparison does not depend on
    // map order.
    assertEquals(list("ALPHA", "BETA"), new ArrayList<Object>(new java.util.TreeSet<Object>(NetworkManager.readNetworkMetadata(c).keySet())));
    assertEquals("BETA_NODE$", NetworkManager.readNetworkMetadata(c, beta).getNodeGeomMetadata().getTableName());
    assertTrue(NetworkManager.readNetworkMetadata(c, "Beta").isSDOGeometry());
    // An unknown network ID gives null rather than an exception.
    assertNull(NetworkManager.readNetworkMetadata(c, 999));
    assertTrue(NetworkManager.isNetworkPartitioned(c, "ALPHA") && NetworkManager.isPartitionedByNode(c, "ALPHA"));
    assertFalse(NetworkManager.isNetworkPartitioned(c, "BETA"));
    assertEquals("10.2.0.0.0", NetworkManager.getVersion());

    // Registers geometry metadata for BETA's node table, which the network metadata then reports
    // as SRID 8307 with two dimensions, one per dimension element.
    NetworkManager.insertGeomMetadata(c, "BETA_NODE$", "GEOMETRY", 8307,
      NetworkFactory.createSDODimArray(new String[] {"X", "Y"}, new double[] {-180, -90}, new double[] {180, 90}, new double[] {0.05, 0.05}));
    GeometryMetadata gm = NetworkManager.readNetworkMetadata(c, "BETA").getNodeGeomMetadata();
    assertEquals(8307, gm.getSrid());
    assertEquals(2, gm.getNoOfDims());
  }

  @Test
  void validateAndDropNetwork() throws Exception
  {
    Connection c = open("validate");
    NetworkManager.writeNetwork(c, chain(NetworkFactory.createLogicalNetwork("VAL", 1, true), 3));
    // An intact schema validates to the string "TRUE"; every problem is reported as its own
    // message line ending in "\n".
    assertEquals("TRUE", NetworkManager.validateNetworkSchema(c, "VAL"));
    assertEquals("Network Name is NULL!\n", NetworkManager.validateNetworkSchema(c, null));
    assertEquals("Metadata not found!\n", NetworkManager.validateNetworkSchema(c, "NOWHERE"));
    c.createStatement().execute("ALTER TABLE VAL_PATH$ DROP COLUMN COST");
    assertEquals("Path Table Column: COST missing!\n", NetworkManager.validateNetworkSchema(c, "VAL"));
    c.createStatement().execute("DROP TABLE VAL_LINK$");
    // Only the start is checked, because further messages may follow the one for the dropped link
    // table.
    assertTrue(NetworkManager.validateNetworkSchema(c, "VAL").startsWith("Link Table: VAL_LINK$ Doesn't exist!\n"));

    // Dropping removes both the metadata and every VAL table, as the query below confirms.
    NetworkManager.dropNetwork(c, "VAL");
    assertFalse(NetworkManager.networkExists(c, "VAL"));
    assertEquals(list(), rows(c, "SELECT TABLE_NAME FROM ALL_TABLES WHERE TABLE_NAME LIKE ?", "VAL%"));

    // The null path and path-link table names give a network without path tables.
    Network noPaths = NetworkFactory.createLogicalNetwork("NOP", 1, true, "NOP_NODE$", null, "NOP_LINK$", "COST", null, null);
    noPaths.addNode(NetworkFactory.createLogicalNode(1, "N1"));
    NetworkManager.writeNetwork(c, noPaths);
    assertEquals("TRUE", NetworkManager.validateNetworkSchema(c, "NOP"));   // path tables are optional
    c.close();
    // On a closed connection validation cannot run any checks and returns something other than
    // "TRUE".
    assertNotEquals("TRUE", NetworkManager.validateNetworkSchema(c, "NOP"));   // nothing could be checked
  }

  @Test
  void failedWritesAreReportedAndRolledBack() throws Exception
  {
    Connection c = open("failed");
    // A null network is reported as NetworkDataException.
    assertThrows(NetworkDataException.class, () -> NetworkManager.writeNetwork(c, null));
    final int[] calls = {0};
    // The first call throws an unchecked exception and every later call a checked one, so both
    // failure paths are tested on one writer.
    UserDataIO failing = new UserDataIO()   // fails unchecked, then checked
    {
      public void readUserData(Connection conn, Network network) {}
      public void writeUserData(Connection conn, Network network) throws NetworkDataException
      {
        if (calls[0]++ == 0) throw new IllegalStateException("unchecked");
        throw new NetworkDataException("checked");
      }
    };
    Network net = chain(NetworkFactory.createLogicalNetwork("FAIL", 1, true), 2);
    // The unchecked exception reaches the caller unwrapped.
    assertThrows(IllegalStateException.class, () -> NetworkManager.writeNetwork(c, net, failing));
    // After the failure auto-commit is on again and the network is not marked persistent. The
    // table exists but holds no nodes, so the node rows were rolled back.
    assertTrue(c.getAutoCommit() && !net.isPersistent());
    assertEquals(list(), rows(c, "SELECT NODE_ID FROM FAIL_NODE$"));
    // The checked exception from the second call arrives as NetworkDataException, with auto-commit
    // again restored.
    assertThrows(NetworkDataException.class, () -> NetworkManager.writeNetwork(c, net, failing));
    assertTrue(c.getAutoCommit());
  }

  @Test
  void complexHierarchicalAndGeometrylessNetworksAreWritten() throws Exception
  {
    Connection c = open("kinds");
    NetworkManager.writeNetwork(c, chain(NetworkFactory.createLogicalNetwork("CX", 1, true, true), 2));
    assertEquals(2, NetworkManager.readNetwork(c, "CX").getNoOfNodes());

    // SDO nodes and a path with no node or path geometry column
    Network sdo = chain(NetworkFactory.createSDONetwork("NOGEOM", 1, true, 0, 2, "NOGEOM_NODE$", null, null,
      "NOGEOM_LINK$", "GEOMETRY", "COST", "NOGEOM_PATH$", null, "NOGEOM_PLINK$"), 3);
    NetworkManager.writeNetwork(c, sdo);
    sdo.getNode(2).setName("B");
    sdo.getPath(100).setName("P");
    NetworkManager.writeNetwork(c, sdo);
    assertEquals(list("1,N1", "2,B", "3,N3"), rows(c, "SELECT NODE_ID, NODE_NAME FROM NOGEOM_NODE$ ORDER BY 1"));
    assertEquals(list("100,P"), rows(c, "SELECT PATH_ID, PATH_NAME FROM NOGEOM_PATH$"));

    // two levels: nodes 1, 2, 3 under 10, 20, 40; links 11, 12 under 30 (10-20), 50 (20-40)
    Network h = chain(NetworkFactory.createLogicalNetwork("HIER", 2, true), 3);
    for (int[] u : new int[][] {{1, 10}, {2, 20}, {3, 40}})
    {
      Node p = NetworkFactory.createLogicalNode(u[1], "P" + u[1]);
      p.setHierarchyLevel(2);
      h.addNode(p);
      h.getNode(u[0]).setParentNode(p);
    }
    for (int[] u : new int[][] {{11, 30, 10, 20}, {12, 50, 20, 40}})
    {
      Link p = NetworkFactory.createLogicalLink(u[1], "P" + u[1], h.getNode(u[2]), h.getNode(u[3]), 1);
      p.setLinkLevel(2);
      h.addLink(p);
      h.getLink(u[0]).setParentLink(p);
    }
    NetworkManager.writeNetwork(c, h);
    // Reading level 2 with updates on gives the parent nodes and links, which are then deleted in
    // two separate writes.
    Network top = NetworkManager.readNetwork(c, "HIER", 2, true);
    top.deleteNode(10);   // batch delete, link 30 with it
    NetworkManager.writeNetwork(c, top);
    top.getNode(40).setName("X");
    top.deleteNode(20);   // sequential, link 50 with it
    NetworkManager.writeNetwork(c, top);
    // Deleting parents 10 and 20 clears the parent IDs of nodes 1 and 2, while node 3 keeps parent
    // 40. Links 30 and 50 went with their nodes, so links 11 and 12 lose their parents.
    assertEquals(list("1,null", "2,null", "3,40", "40,null"), rows(c, "SELECT NODE_ID, PARENT_NODE_ID FROM HIER_NODE$ ORDER BY 1"));
    assertEquals(list("11,null", "12,null"), rows(c, "SELECT LINK_ID, PARENT_LINK_ID FROM HIER_LINK$ ORDER BY 1"));
  }

  @Test
  void missingNetworkAndLockedTablesRaiseNetworkDataException() throws Exception
  {
    Connection c = open("errors");
    // Reading a network with no metadata raises NetworkDataException.
    assertThrows(NetworkDataException.class, () -> NetworkManager.readNetwork(c, "NOWHERE"));

    NetworkManager.writeNetwork(c, chain(NetworkFactory.createLogicalNetwork("LOCKED", 1, true), 2));
    // The system property still names the "errors" database, so this second connection sees
    // LOCKED_NODE$.
    Connection other = DriverManager.getConnection("jdbc:oracle:thin:@nohost:1521:orcl", "scott", "tiger");
    other.setAutoCommit(false);
    // With auto-commit off, FOR UPDATE holds the row locks until rollback; next() fetches the row.
    other.createStatement().executeQuery("SELECT * FROM LOCKED_NODE$ FOR UPDATE").next();
    // An updatable read of the locked table fails with a message containing "Table Locked".
    NetworkDataException e = assertThrows(NetworkDataException.class, () -> NetworkManager.readNetwork(c, "LOCKED", true));
    assertTrue(e.getMessage().contains("Table Locked"), e.getMessage());
    other.rollback();
    // After the rollback releases the locks, the same updatable read succeeds.
    assertEquals(2, NetworkManager.readNetwork(c, "LOCKED", true).getNoOfNodes());
  }
}
