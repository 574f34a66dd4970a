/*
 * Checks that a network written to XML by NetworkManager.writeNetworkToXML and read back with
 * readNetworkFromXML keeps its name, kind, nodes, links, paths, geometries and partition settings.
 * It also checks that documents with a non-numeric id or without a category element raise
 * XMLParseException. Shared helpers build a directed logical chain network, serialize it to a
 * string, and compare links field by field. The last test runs XMLAdapter.main on a temporary file
 * and captures what it prints.
 */
package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import oracle.xml.parser.v2.XMLParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML jobs: writing a network to XML, reading it back, rejecting invalid documents. */
class XMLJobsTest
{
  /**
   * Writes into a StringWriter so each round trip stays in memory and needs no file.
   */
  static String toXML(Network net) throws Exception
  {
    StringWriter w = new StringWriter();
    NetworkManager.writeNetworkToXML(net, w);
    return w.toString();
  }

  /**
   * Chains nodes 1 to 4 with links 11, 12 and 13, whose costs are i * 1.25, that is 1.25, 2.5 and
   * 3.75. Simple path 7 runs over all three links from node 1 to node 4.
   */
  static Network logical() throws Exception
  {
    Network net = NetworkFactory.createLogicalNetwork("roads", 1, true);
    for (int i = 1; i <= 4; i++)
      net.addNode(NetworkFactory.createLogicalNode(i, "N" + i));
    for (int i = 1; i <= 3; i++)
      net.addLink(NetworkFactory.createLogicalLink(10 + i, "L" + i, net.getNode(i), net.getNode(i + 1), i * 1.25));
    net.addPath(NetworkFactory.createSimplePath(7, net.getNode(1), net.getNode(4),
                                                new Link[] {net.getLink(11), net.getLink(12), net.getLink(13)}));
    return net;
  }

  /**
   * Checking the count first catches extra links in b. Looking up each link by ID makes the result
   * independent of the order getLinkArray returns.
   */
  static void assertSameLinks(Network a, Network b) throws Exception
  {
    assertEquals(a.getNoOfLinks(), b.getNoOfLinks());
    for (Link l : a.getLinkArray())
    {
      Link r = b.getLink(l.getID());
      assertEquals(l.getName(), r.getName());
      assertEquals(l.getCost(), r.getCost());
      assertEquals(l.getStartNode().getID(), r.getStartNode().getID());
      assertEquals(l.getEndNode().getID(), r.getEndNode().getID());
    }
  }

  @Test
  void logicalDirectedNetworkWithPathsRoundTrips() throws Exception
  {
    Network net = logical();
    Network back = NetworkManager.readNetworkFromXML(new StringReader(toXML(net)));
    // The network was created as "roads", but the name read back is upper case.
    assertEquals("ROADS", back.getName());
    assertTrue(back.isLogical() && back.isDirected());
    assertEquals(4, back.getNoOfNodes());
    assertEquals("N3", back.getNode(3).getName());
    assertSameLinks(net, back);
    assertEquals(1, back.getNoOfPaths());
    Link[] links = back.getPath(7).getLinkArray();
    // Path links must come back in their original order.
    assertArrayEquals(new int[] {11, 12, 13}, new int[] {links[0].getID(), links[1].getID(), links[2].getID()});
    assertEquals(1, back.getPath(7).getStartNode().getID());
  }

  @Test
  void sdoNetworkWithPointAndLineGeometriesRoundTrips() throws Exception
  {
    Network net = NetworkFactory.createSDONetwork("grid", 1, false, 8307, 2);
    net.addNode(NetworkFactory.createSDONode(1, "A", 1.5, 2.5));
    // Only node B passes an SRID explicitly, yet the node geometry metadata must still report 8307
    // after reading.
    net.addNode(NetworkFactory.createSDONode(2, "B", -3.0, 4.0E-7, 8307));
    net.addLink(NetworkFactory.createSDOLink(5, "AB", net.getNode(1), net.getNode(2), 0.1,
                                             new double[] {1.5, 2.5, 0, 1, -3.0, 4.0E-7}, 2, 8307));
    Network back = NetworkManager.readNetworkFromXML(new StringReader(toXML(net)));
    assertEquals("GRID", back.getName());
    assertTrue(back.isSpatial() && back.isSDOGeometry() && back.isUndirected());
    assertEquals(2, back.getNoOfNodes());
    assertSameLinks(net, back);
    // The value 4.0E-7 checks that a small coordinate survives the text form exactly.
    assertArrayEquals(new double[] {-3.0, 4.0E-7}, back.getNode(2).getGeometry().getPoint());
    assertArrayEquals(new double[] {1.5, 2.5, 0, 1, -3.0, 4.0E-7}, back.getLink(5).getGeometry().getOrdinatesArray());
    assertEquals(8307, back.getMetadata().getNodeGeomMetadata().getSrid());
    assertEquals(8307, back.getNode(2).getGeometry().getSRID());
    assertEquals(8307, back.getLink(5).getGeometry().getSRID());
  }

  @Test
  void complexPathAndPartitionsRoundTrip() throws Exception
  {
    Network net = logical();
    // Path 8 lists its links as 13, 11, 12; the test only checks that it stays complex after
    // reading.
    net.addPath(NetworkFactory.createComplexPath(8, net.getNode(1), net.getNode(4),
                                                 new Link[] {net.getLink(13), net.getLink(11), net.getLink(12)}));
    net.getMetadata().setNoOfPartitions(3);
    net.setPartitionTableName("XP_PART$");
    Network back = NetworkManager.readNetworkFromXML(new StringReader(toXML(net)));
    assertTrue(back.getPath(7).isSimple());
    assertFalse(back.getPath(8).isSimple());
    assertEquals(3, back.getNoOfPartitions());
    assertEquals("XP_PART$", back.getPartitionTableName());
  }

  @Test
  void invalidDocumentRaisesXMLParseException() throws Exception
  {
    String xml = toXML(logical());
    // Turns node 2's id into the text "two", which is not a number.
    assertThrows(XMLParseException.class, () ->
      NetworkManager.readNetworkFromXML(new StringReader(xml.replace("<ndm:id>2</ndm:id>", "<ndm:id>two</ndm:id>"))));
    // The greedy .* does not cross line breaks, so this removes everything from the first category
    // start tag to the last category end tag on that line.
    assertThrows(XMLParseException.class, () ->
      NetworkManager.readNetworkFromXML(new StringReader(xml.replaceFirst("<ndm:category>.*</ndm:category>", ""))));
  }

  @Test
  void mainReadsANetworkFile(@TempDir java.nio.file.Path dir) throws Exception
  {
    java.nio.file.Path file = dir.resolve("roads.xml");
    Files.writeString(file, toXML(logical()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is restored in finally, so a failure inside main cannot leave later tests
    // printing into the buffer.
    PrintStream saved = System.out;
    System.setOut(new PrintStream(out, true));
    try
    {
      XMLAdapter.main(new String[] {"-read", file.toString()});
    }
    finally
    {
      System.setOut(saved);
    }
    // trim drops the line separator printed after the message.
    assertEquals("Successfully read in network 'ROADS'.", out.toString().trim());
  }
}
