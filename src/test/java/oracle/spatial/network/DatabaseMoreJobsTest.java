/*
 * Exercises the database-backed NetworkManager jobs, with each test opening its own named
 * connection through open and checking the outcome with SQL on the stored tables. A typical test
 * builds a network in memory, often with chain, writes it, and then drives one feature. The
 * features are registering and loading constraint classes, managing referential constraints,
 * inserting geometry metadata, writing and reading partition blobs, and k-means partitioning of a
 * stored network. Several tests also check that a failing job leaves no partial rows and no work
 * table, and that auto-commit is switched back on.
 */
package oracle.spatial.network;

import static oracle.spatial.network.DatabaseJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * More database jobs through the stand-in driver: network constraints, referential constraints,
 * geometry metadata, stored partitions and partitioning a stored network.
 */
class DatabaseMoreJobsTest
{
  /** A registered constraint: forbids link 12. */
  public static class NoLink12 implements NetworkConstraint
  {
    /**
     * Only the next link is examined in isSatisfied, so the path links are not asked for.
     */
    public boolean requiresPathLinks() { return false; }
    public boolean isSatisfied(AnalysisInfo info)
    {
      // A null next link is accepted, and any link other than 12 is accepted.
      return info.getNextLink() == null || info.getNextLink().getID() != 12;
    }
  }

  @Test
  void networkConstraintsRegisterReadAndDeregister() throws Exception
  {
    Connection c = open("nc");
    Network net = chain(NetworkFactory.createLogicalNetwork("NC", 1, true), 3);
    // Link 13 is a direct hop from 1 to 3. The unconstrained search still prefers 11 and 12, so
    // only the constraint forces the route over 13.
    net.addLink(NetworkFactory.createLogicalLink(13, "L13", net.getNode(1), net.getNode(3), 5));
    NetworkManager.registerNetworkConstraint(c, "NOLINK12", NoLink12.class.getName(), null, null);
    // The stored row keeps the name, the binary class name (with $ for the nested class) and a
    // class body that is not empty.
    assertEquals(list("NOLINK12,oracle.spatial.network.DatabaseMoreJobsTest$NoLink12,true"),
                 rows(c, "SELECT \"CONSTRAINT\", CLASS_NAME, LENGTH(CLASS) > 0 FROM USER_SDO_NETWORK_CONSTRAINTS"));
    NetworkConstraint nc = NetworkManager.readNetworkConstraint(c, "NOLINK12");
    assertEquals(list("11", "12"), ids(NetworkManager.shortestPath(net, 1, 3).getLinkArray()));
    assertEquals(list("13"), ids(NetworkManager.shortestPath(net, 1, 3, nc).getLinkArray()));
    // the stored bytes alone define a working constraint class
    NetworkConstraint stored = (NetworkConstraint) new JDBCClassLoader(c).findClass(NoLink12.class.getName()).getDeclaredConstructor().newInstance();
    // A different Class object shows that the instance was defined from the stored bytes by the
    // JDBCClassLoader, not by the test's own loader.
    assertNotSame(NoLink12.class, stored.getClass());
    assertEquals(list("13"), ids(NetworkManager.shortestPath(net, 1, 3, stored).getLinkArray()));
    NetworkManager.registerNetworkConstraint(c, "MISSING", "no.such.Constraint", null, null);   // printed, not registered
    // Only NOLINK12 comes back, since the bad class name was never stored.
    HashMap all = NetworkManager.readNetworkConstraints(c);
    assertEquals(1, all.size());
    // The instanceof check holds, so the map's entry is of the test's own NoLink12 class, unlike
    // the instance built from bytes above.
    assertTrue(all.get("NOLINK12") instanceof NoLink12);
    // An unregistered name raises NetworkDataException rather than returning null.
    assertThrows(NetworkDataException.class, () -> NetworkManager.readNetworkConstraint(c, "OTHER"));
    NetworkManager.deregisterNetworkConstraint(c, "NOLINK12");
    // Deregistering removes the row, so the map is empty rather than null.
    assertEquals(0, NetworkManager.readNetworkConstraints(c).size());
  }

  @Test
  void refConstraintsRefuseDanglingLinksAndLetPathsBeWrittenAndDeleted() throws Exception
  {
    Connection c = open("ref");
    NetworkManager.writeNetwork(c, chain(NetworkFactory.createLogicalNetwork("REF", 1, true), 4));
    // Creating constraints for a network that has no tables fails with the SQL error.
    assertThrows(SQLException.class, () -> NetworkManager.createRefConstraints(c, "NOWHERE"));
    NetworkManager.createRefConstraints(c, "REF");
    // Node 42 does not exist, so this link row dangles once the constraints are on.
    String dangling = "INSERT INTO REF_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, COST) VALUES (?, ?, ?, ?)";
    assertThrows(SQLException.class, () -> exec(c, dangling, 99, 1, 42, 1));
    // This path-link row names path 100 and link 99, neither of which exists, so it is refused
    // too.
    assertThrows(SQLException.class, () -> exec(c, "INSERT INTO REF_PLINK$ VALUES (?, ?, ?)", 100, 99, 9));

    // sequential mode (a modify and a path add), then batch delete (node 4 takes link 13 and the paths)
    Network net = NetworkManager.readNetwork(c, "REF", true);
    net.getNode(2).setName("B");
    net.addPath(NetworkFactory.createPath(200, net.getNode(2), net.getNode(4), new Link[] {net.getLink(12), net.getLink(13)}));
    // The write sends the name change and the new path, and the path links are stored with
    // sequence numbers counting from 1.
    NetworkManager.writeNetwork(c, net);
    assertEquals(list("200,12,1", "200,13,2"), rows(c, "SELECT * FROM REF_PLINK$ WHERE PATH_ID = ? ORDER BY SEQ_NO", 200));
    // Deleting node 4 drops link 13 and path 200, which runs over it. With the constraints on, the
    // write can only succeed if the path rows go before link 13.
    net.deleteNode(4);
    NetworkManager.writeNetwork(c, net);
    assertEquals(list(), rows(c, "SELECT * FROM REF_PATH$"));
    assertEquals(list("11", "12"), rows(c, "SELECT LINK_ID FROM REF_LINK$ ORDER BY 1"));

    // While the constraints are disabled, a dangling row is accepted.
    NetworkManager.disableRefConstraints(c, "REF");
    exec(c, dangling, 99, 1, 42, 1);
    // Re-enabling checks the rows already stored, so it fails until link 99 is removed.
    assertThrows(SQLException.class, () -> NetworkManager.enableRefConstraints(c, "REF"));   // rows are checked
    exec(c, "DELETE FROM REF_LINK$ WHERE LINK_ID = ?", 99);
    NetworkManager.enableRefConstraints(c, "REF");
    assertThrows(SQLException.class, () -> exec(c, dangling, 98, 1, 42, 1));
    // Dropping the constraints lifts the check entirely.
    NetworkManager.dropRefConstraints(c, "REF");
    exec(c, dangling, 99, 1, 42, 1);
    exec(c, "DELETE FROM REF_LINK$ WHERE LINK_ID = ?", 99);
    // The constraints are recreated before dropNetwork, so the network is dropped with them in
    // place.
    NetworkManager.createRefConstraints(c, "REF");
    NetworkManager.dropNetwork(c, "REF");
    assertFalse(NetworkManager.networkExists(c, "REF"));
  }

  @Test
  void geometryMetadataIsInsertedAndReadBack() throws Exception
  {
    Connection c = open("geom");
    // Three dimensions, each with its own bounds and a tolerance of 0.05.
    SDODimArray dims = NetworkFactory.createSDODimArray(new String[] {"X", "Y", "Z"}, new double[] {-180, -90, 0},
                                                        new double[] {180, 90, 1000}, new double[] {0.05, 0.05, 0.05});
    // The lower-case names come back upper-cased in the row read below.
    NetworkManager.insertGeomMetadata(c, "roads", "shape", 8307, dims);
    NetworkManager.insertGeomMetadata(c, "ROADS", "SHAPE", 4326, dims);   // already there: kept
    // The same pair with a new SRID also keeps the first row, so a repeat never overwrites the
    // SRID.
    NetworkManager.insertGeomMetadata(c, "roads", "shape", 4326, dims);
    assertEquals(list("ROADS,SHAPE,8307"), rows(c, "SELECT TABLE_NAME, COLUMN_NAME, SRID FROM USER_SDO_GEOM_METADATA"));
    // Lookup ignores case and reports three dimensions. An unknown table yields zero dimensions
    // and SRID 0 instead of an error.
    assertEquals("ROADS[SHAPE ]:(DIM:3,SRID:8307)", new GeometryMetadata(c, "Roads", "Shape").toString());
    assertEquals("NONE[SHAPE ]:(DIM:0,SRID:0)", new GeometryMetadata(c, "NONE", "SHAPE").toString());
  }

  /** Nodes as id@x,y/partition and links as id:start>end=cost, sorted. */
  static List<String> shape(Network n)
  {
    List<String> s = new ArrayList<String>();
    for (Node x : n.getNodeArray())
      s.add(x.getID() + "@" + x.getMDPoint().getOrd(0) + "," + x.getMDPoint().getOrd(1) + "/" + x.getPartitionID());
    for (Link l : n.getLinkArray())
      s.add(l.getID() + ":" + l.getStartNode().getID() + ">" + l.getEndNode().getID() + "=" + l.getCost());
    // Sorting makes the comparison independent of the order the network returns its arrays.
    Collections.sort(s);
    return s;
  }

  @Test
  void storedPartitionsComeBackAsWritten() throws Exception
  {
    Connection c = open("part");
    Network net = chain(NetworkFactory.createSDONetwork("PN", 1, true, 0, 2), 6);   // nodes at x = 10..60
    for (int i = 1; i <= 6; i++)
      net.getNode(i).setPartitionID(i <= 3 ? 1 : 2);
    net.getMetadata().setNoOfPartitions(2);
    net.getMetadata().setNodePartitionColumn("PARTITION_ID");
    net.getMetadata().setPartitionTableName("PN_PART$");
    NetworkManager.writeNetwork(c, net);
    NetworkManager.createNetworkPartitionTable(c, "PN_PART$");
    NetworkManager.writeNetworkPartition(c, net, "PN_PART$");   // as a blob: partition 0 is the whole network
    // There is one row per partition. Row 0 is the whole network of six nodes and five links. Rows
    // 1 and 2 each hold their three nodes plus the neighbour across link 13, giving four nodes and
    // three links. Row -1 is the partition-level network of two nodes and one link.
    assertEquals(list("-1,2,1", "0,6,5", "1,4,3", "2,4,3"),
                 rows(c, "SELECT PARTITION_ID, NO_OF_NODES, NO_OF_LINKS FROM PN_PART$ WHERE NETWORK = ? ORDER BY 1", "PN"));
    // Both the blob network and the partition-table read rebuild the network exactly, coordinates
    // and partition IDs included.
    assertEquals(shape(net), shape(NetworkManager.readBlobNetwork(c, "PN")));
    assertEquals(shape(net), shape(NetworkManager.readNetworkPartition(c, "PN", "PN_PART$")));
    Network p1 = NetworkManager.readNetworkPartition(c, "PN", "PN_PART$", 1);
    assertEquals(list("1", "2", "3", "4"), ids(p1.getNodeArray()));
    assertEquals(list("11", "12", "13"), ids(p1.getLinkArray()));
    // The overload without a table name still returns partition 2's nodes, with node 3 as the
    // neighbour across the cut.
    assertEquals(list("3", "4", "5", "6"), ids(NetworkManager.readNetworkPartition(c, "PN", 2).getNodeArray()));
    int[] pids = NetworkManager.getPartitionIDArray(c, "PN");
    // The IDs are sorted first, so the comparison does not depend on the order returned.
    Arrays.sort(pids);
    assertArrayEquals(new int[] {1, 2}, pids);
    assertEquals(2, NetworkManager.getNodePartitionID(c, "PN", 5));

    // partition level: a node per partition at its centroid, carrying its size; links count the cut links
    List<String> level = list("1:1>2=1.0", "1@20.0,0.0/3", "2@50.0,0.0/3");
    assertEquals(level, shape(NetworkFactory.createPartitionNetwork(net, "PN_P")));
    assertEquals(level, shape(NetworkFactory.createPartitionNetwork(c, "PN", "PN_P")));
    // Writing partitions from the stored network leaves rows -1, 1 and 2, with no row 0 this time.
    NetworkManager.writeNetworkPartition(c, "PN", "PN_PART$");
    assertEquals(list("-1", "1", "2"), rows(c, "SELECT PARTITION_ID FROM PN_PART$ ORDER BY 1"));
    assertEquals(level, shape(NetworkManager.readNetworkPartition(c, "PN", "PN_PART$", -1)));
    assertEquals(list("13", "14", "15"), ids(NetworkManager.readNetworkPartition(c, "PN", "PN_PART$", 2).getLinkArray()));

    assertThrows(NetworkDataException.class, () -> NetworkManager.readNetworkPartition(c, "PN", "NO_TABLE", 1));
    assertThrows(NetworkDataException.class, () -> NetworkManager.getNodePartitionID(c, "PN", 99));

    exec(c, "ALTER TABLE PN_PART$ ADD CONSTRAINT PN_CK CHECK (PARTITION_ID <> 0)");   // partition 0 cannot be stored
    // Partition 0 is the row the check refuses, so the whole write fails.
    assertThrows(SQLException.class, () -> NetworkManager.writeNetworkPartition(c, net, "PN_PART$"));
    assertEquals(list(), rows(c, "SELECT PARTITION_ID FROM PN_PART$"));   // the partitions before it are rolled back
  }

  @Test
  void partitionBlobsKeepWhatTheNetworkHas() throws Exception
  {
    Connection c = open("blobs");
    Network net = chain(NetworkFactory.createSDONetwork("PB", 1, true, 0, 2), 6);   // directed; link 11 two-way
    net.getLink(11).setBidirected(true);
    net.getMetadata().setNodePartitionColumn("PART");
    // The network is split into three partitions in memory, and the metadata names PART as the
    // node partition column.
    NetworkManager.partitionNetwork(net, 3);
    NetworkManager.writeNetwork(c, net);
    NetworkManager.createNetworkPartitionTable(c, "PB_PART$");
    NetworkManager.writeNetworkPartition(c, net, "PB_PART$");
    exec(c, "UPDATE USER_SDO_NETWORK_METADATA SET NO_OF_PARTITIONS = ? WHERE NETWORK = ?", 1, "PB");   // short of the stored 3
    // Even though the metadata now claims a single partition, the read still rebuilds the whole
    // network.
    assertEquals(shape(net), shape(NetworkManager.readNetworkPartition(c, "PB", "PB_PART$")));
    assertEquals(shape(NetworkFactory.createPartitionNetwork(net, "PB_P")), shape(NetworkFactory.createPartitionNetwork(c, "PB", "PB_P")));
    Network whole = NetworkManager.readNetworkPartition(c, "PB", "PB_PART$", 0);
    // Partition 0 keeps link 11's two-way flag, so in this directed network the path from 2 to 1
    // runs back along it.
    assertEquals(list("11"), ids(NetworkManager.shortestPath(whole, 2, 1).getLinkArray()));
    whole.addPath(NetworkFactory.createPath(200, whole.getNode(1), whole.getNode(3), new Link[] {whole.getLink(11), whole.getLink(12)}));
    NetworkManager.writeNetwork(c, whole);
    // A network read from the partition table can be written back, and its new path is stored with
    // its links in order.
    assertEquals(list("200,11,1", "200,12,2"), rows(c, "SELECT * FROM PB_PLINK$ WHERE PATH_ID = ? ORDER BY SEQ_NO", 200));
  }

  @Test
  void partitionStoredNetworkByKmeans() throws Exception
  {
    Connection c = open("kmeans");
    Network net = NetworkFactory.createSDONetwork("KM", 1, true, 0, 2);
    double[] xs = {0, 0, 2, 100, 101, 102};   // two groups, nodes 1 and 2 at one point; links cost 1..5
    for (int i = 1; i <= 6; i++)
      net.addNode(NetworkFactory.createSDONode(i, "N" + i, xs[i - 1], 0));
    for (int i = 1; i < 6; i++)
      net.addLink(NetworkFactory.createSDOLink(10 + i, "L" + i, net.getNode(i), net.getNode(i + 1), i,
                                               new double[] {xs[i - 1], 0, xs[i], 0}, 2, 0));
    NetworkManager.writeNetwork(c, net);
    // Asking for a single partition is refused with NetworkDataException.
    assertThrows(NetworkDataException.class, () -> NetworkManager.partitionNetwork(c, "KM", 1));
    NetworkManager.readNetworkByNodePartition(c, "KM", 1, false, null);   // cached before partitioning
    // The returned 3.0 is the cost of link 13 (i = 3). It is the one link cut between the groups
    // {1,2,3} at x = 0..2 and {4,5,6} at x = 100..102.
    assertEquals(3.0, NetworkManager.partitionNetwork(c, "KM", 2));   // link 13 is cut
    assertEquals(list("1,1", "2,1", "3,1", "4,2", "5,2", "6,2"), rows(c, "SELECT NODE_ID, PARTITION_ID FROM KM_NODE$ ORDER BY 1"));
    // The metadata records the partition count and PARTITION_ID as the node partition column.
    assertEquals(list("2,PARTITION_ID"), rows(c, "SELECT NO_OF_PARTITIONS, NODE_PARTITION_COLUMN FROM USER_SDO_NETWORK_METADATA WHERE NETWORK = ?", "KM"));
    assertEquals(list(), rows(c, "SELECT TNAME FROM TAB WHERE TNAME LIKE ?", "MAP%"));   // work table dropped
    // Auto-commit is on again once the job has finished.
    assertTrue(c.getAutoCommit());
    assertEquals(list("1", "2", "3", "4"), ids(NetworkManager.readNetworkByNodePartition(c, "KM", 1, false, null).getNodeArray()));   // not the cached one
    // Writing to a missing partition table fails with NetworkDataException, for both the in-memory
    // form and the stored form.
    assertThrows(NetworkDataException.class, () -> NetworkManager.writeNetworkPartition(c, net, "NO_TABLE"));
    assertThrows(NetworkDataException.class, () -> NetworkManager.writeNetworkPartition(c, "KM", "NO_TABLE"));
    exec(c, "ALTER TABLE KM_NODE$ ADD MY_PART NUMBER");
    exec(c, "UPDATE KM_NODE$ SET PARTITION_ID = NULL");   // the MY_PART run starts from nothing
    // Once the metadata names MY_PART, the next run writes its partitions into that user column
    // instead.
    exec(c, "UPDATE USER_SDO_NETWORK_METADATA SET NODE_PARTITION_COLUMN = ? WHERE NETWORK = ?", "MY_PART", "KM");
    assertEquals(3.0, NetworkManager.partitionNetwork(c, "KM", 2));
    assertEquals(list("1,1", "2,1", "3,1", "4,2", "5,2", "6,2"), rows(c, "SELECT NODE_ID, MY_PART FROM KM_NODE$ ORDER BY 1"));

    NetworkManager.writeNetworkMetadata(c, NetworkFactory.createLogicalNetwork("KL", 1, true).getMetadata());
    assertThrows(NetworkDataException.class, () -> NetworkManager.partitionNetwork(c, "KL", 2));   // k-means needs points

    // four near nodes and a far one: once the rounds settle, node 3 is alone
    Network ks = NetworkFactory.createSDONetwork("KS", 1, true, 0, 2);
    // Node 3 at (10,1) is far from the other four, which all lie within about two units of one
    // another.
    double[][] pts = {{1, 2}, {2, 2}, {10, 1}, {0, 3}, {0, 2}};
    for (int i = 1; i <= 5; i++)
      ks.addNode(NetworkFactory.createSDONode(i, "N" + i, pts[i - 1][0], pts[i - 1][1]));
    NetworkManager.writeNetwork(c, ks);
    NetworkManager.partitionNetwork(c, "KS", 2);
    // Node 3's partition holds only node 3.
    assertEquals(list("3"), rows(c, "SELECT NODE_ID FROM KS_NODE$ WHERE PARTITION_ID = (SELECT PARTITION_ID FROM KS_NODE$ WHERE NODE_ID = ?)", 3));
    // a centre without nodes (six centres, five points) and a missing partition column both fail;
    // the work table is dropped and auto-commit is back on
    assertThrows(NetworkDataException.class, () -> NetworkManager.partitionNetwork(c, "KM", 6));
    exec(c, "UPDATE USER_SDO_NETWORK_METADATA SET NODE_PARTITION_COLUMN = ? WHERE NETWORK = ?", "NO_PART", "KM");
    // A partition column missing from the table surfaces as an SQLException.
    assertThrows(SQLException.class, () -> NetworkManager.partitionNetwork(c, "KM", 2));
    assertEquals(list(), rows(c, "SELECT TNAME FROM TAB WHERE TNAME LIKE ?", "MAP%"));
    assertTrue(c.getAutoCommit());
  }
}
