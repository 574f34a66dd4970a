/*
 * Generates random test networks and stores them in a database. createTree builds a random
 * spanning tree, and createGraph adds extra random links to that tree. main times one build and
 * writes the result through NetworkManager. Node and link types are each set to Type1 or Type2 by
 * a coin flip. The tree builder keeps nodes in one array whose prefix holds the nodes already
 * joined, and randomNodeID and swapNodes maintain that split.
 */
package oracle.spatial.network;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

class RandomGraph {

  /**
   * These parts make up the JDBC URL that main assembles as
   * jdbc:oracle:<mode>:@<host>:<port>:<SID>.
   */
  private static String databaseHost = "dbhost.example";
  private static String databasePort = "1521";
  private static String databaseSID = "dev";
  private static String jdbcDriverMode = "thin";

  private static String databaseUser = "<db_user>";
  private static String databasePassword = "<db_password>";

  private static String resultFileName =
                "/scratch/user/view_storage/dev/sdo/jsrc/spatial/network/ResultGraphGeneration";

  /**
   * Builds a network whose links form a random spanning tree: each step joins one unattached node
   * to a random attached one, so nodeNum nodes receive nodeNum-1 links with IDs 1 to nodeNum-1.
   * Logical links get a random cost, while spatial nodes get random coordinates in [0, widthLimit)
   * x [0, heightLimit) and their links cost the distance between their ends.
   */
  static Network createTree (String networkName, int nodeNum, int linkNum,
                             int degreeLimit, double widthLimit, double heightLimit,
                             boolean isDirected, boolean isLogical) {
    Node[] nodeList = new Node[nodeNum];
    Node node1, node2;
    Link link;
    int nv1, nv2, linkID = 0;
    Vector incidentLinks1 = new Vector (), incidentLinks2 = new Vector ();

    // A tree needs nodeNum-1 links, so linkNum is raised to at least that before the link array is
    // allocated.
    if (linkNum < nodeNum - 1)
      linkNum = nodeNum - 1;

	int inputDegree, degreelimit = Integer.MAX_VALUE;	//default

    for (int j = 0; j < nodeNum; j ++) {
      if (isLogical)
        nodeList [j] = NetworkFactory.createLogicalNode (j + 1, null);
      else
        nodeList [j] = NetworkFactory.createSDONode (j + 1, null, Math.random()*widthLimit,
                                               Math.random()*heightLimit);
	  if (Math.random() <= 0.5) {
		  nodeList[j].setType("Type1");
	  } else {
		  nodeList[j].setType("Type2");
	  }
	}

    Link[] linkList = new Link[linkNum];
	// degree of each node within the tree built so far
	Hashtable tableNodeID =new Hashtable();
	for(int j=0;j<nodeNum;j++) {
		tableNodeID.put(nodeList[j],new Integer(0));
	}

    // Picks any node as the root and swaps it to index 0; from here on, indices below
    // currentTreeNode are the tree and the rest are still unattached.
    int currentTreeNode = 0;
    nv2 = RandomGraph.randomNodeID (nodeList, currentTreeNode, false);
    swapNodes (nodeList, nv2, currentTreeNode);
    currentTreeNode ++;
    // Example with four nodes: after the root, node1 comes from index 0 and nv2 from 1..3; nv2 is
    // swapped into index 1 and currentTreeNode becomes 2, so the next step draws node1 from 0..1.
    while (currentTreeNode < nodeNum) {
        do {
          node1 = nodeList[randomNodeID (nodeList, currentTreeNode, true)];
		  inputDegree = ((Integer)tableNodeID.get(node1)).intValue();
		} while(inputDegree >= degreelimit);
        nv2 = randomNodeID (nodeList, currentTreeNode, false);
        node2 = nodeList [nv2];
        if (node1 == node2)
          continue;
        double cQ=Math.random();
        if (isLogical) {
          link = NetworkFactory.createLogicalLink (linkID + 1, null, node1, node2, cQ);
        }
        else {
          link = NetworkFactory.createSDOLink (linkID + 1, null, node1, node2,
                                               node1.distance(node2), null);
		}

		if (Math.random() <= 0.5) {
			link.setType("Type1");
		} else {
			link.setType("Type2");
		}

        linkList[linkID] = link;
        linkID ++;
        // Moves the newly attached node to the boundary position, so advancing currentTreeNode
        // counts it as part of the tree.
        swapNodes (nodeList, nv2, currentTreeNode);
		int tempdegree = ((Integer)tableNodeID.get(node1)).intValue();
		tableNodeID.put(node1, new Integer(tempdegree+1));
		tempdegree = ((Integer)tableNodeID.get(node2)).intValue();
		tableNodeID.put(node2, new Integer(tempdegree+1));
		currentTreeNode ++;
	}

    // Construction failures are printed rather than thrown, so the caller may receive a partly
    // filled network or null.
    Network network = null;
    try {
      int dim = 1;
      if (isLogical) {
        network = NetworkFactory.createLogicalNetwork (networkName, dim, isDirected);
      }
      else {
        network = NetworkFactory.createSDONetwork (networkName, dim, isDirected,
                                                   0,
                                                   2);
      }

      for (int j = 0; j < nodeList.length; j ++) {
        network.addNode (nodeList [j]);
      }

      for (int j = 0; j < linkList.length; j ++) {
        network.addLink (linkList [j]);
      }
    }
	catch (Exception ex) {
      ex.printStackTrace ();
    }
    return network;
  }

  /**
   * With forTree set, returns an index in [0, currentTreeNode), which is an attached node;
   * otherwise it returns an index in [currentTreeNode, nodeList.length). Passing nodeList.length
   * as the boundary with forTree set draws from the whole array, which createGraph relies on.
   */
  static private int randomNodeID (Node[] nodeList, int currentTreeNode, boolean forTree) {
    int rand = -1;
    if (forTree) {
      rand =(int)(Math.random () * currentTreeNode);
    }
    else {
      rand = currentTreeNode + (int)(Math.random () * (nodeList.length - currentTreeNode));
    }
    return rand;
  }

  static private void swapNodes (Node[] nodes, int v1, int v2) {
    Node node = nodes [v1];
    nodes [v1] = nodes [v2];
    nodes [v2] = node;
  }

  /**
   * Starts from the random tree and adds random links, each between two distinct nodes that are
   * not already neighbours, until the link counter reaches linkNum. New link IDs start at nodeNum,
   * so they do not collide with the tree's IDs 1 to nodeNum-1.
   */
  static Network createGraph (String networkName, int nodeNum, int linkNum,
                             int degreeLimit, double widthLimit, double heightLimit,
                             boolean isDirected, boolean isLogical) {
    Network network = createTree (networkName, nodeNum, linkNum, degreeLimit,
                                  widthLimit, heightLimit, isDirected, isLogical);
    Node[] nodeList = network.getNodeArray ();

	// The tree already holds nodeNum-1 links, so the counter starts there and nothing is added
	// when linkNum does not exceed it.
	int linkId = nodeList.length - 1;
    if (linkNum <= linkId)
      return network;

    Set connectedNodes = new HashSet ();

	// Rounds linkNum/nodeNum up: 480000 links over 160000 nodes give 3, and 10 links over 4 nodes
	// give 3.
	int averageDegree = linkNum/nodeNum;
    if (linkNum%nodeNum != 0) 
		averageDegree++;
	int tempDegree = degreeLimit;
	if (tempDegree < averageDegree) 
		tempDegree = averageDegree + 1;
	int degreelimit = Integer.MAX_VALUE;
    while (linkId < linkNum) {
      Node node1 = nodeList[randomNodeID (nodeList, nodeList.length, true)];

      connectedNodes.clear ();
      // Neighbours of node1, in either link direction, are gathered so node2 can be checked
      // against them.
      Link[] incidentLinks = node1.getIncidentLinks ();
      if (incidentLinks != null && incidentLinks.length >= degreelimit)
        continue;
      if (incidentLinks != null) {
        for (int m = 0; m < incidentLinks.length; m ++) {
          if (node1 == incidentLinks [m].getStartNode ())
            connectedNodes.add (incidentLinks [m].getEndNode ());
          else
            connectedNodes.add (incidentLinks [m].getStartNode ());
        }
      }
      // pick a second node that is distinct and not yet adjacent to node1
      Node node2 = null;
      // Keeps drawing until node2 differs from node1 and is not already linked to it, which
      // requires node1 to have at least one non-neighbour.
      while (node2 == null) {
        node2 = nodeList [randomNodeID (nodeList, nodeList.length, true)];
        if (node1 == node2) {
          node2 = null;
          continue;
        }

	    incidentLinks = node2.getIncidentLinks ();
        if (incidentLinks != null && incidentLinks.length >= degreelimit) {
          node2 = null;
          continue;
        }

      if (connectedNodes.contains (node2))
        node2 = null;
      }

      double cQ = Math.random ();
      Link link = null;
      if (isLogical)
        link = NetworkFactory.createLogicalLink (linkId + 1, null, node1, node2, cQ);
      else
        link = NetworkFactory.createSDOLink (linkId + 1, null, node1, node2, node1.distance(node2), null);

	  if (Math.random() <= 0.5) {
			link.setType("Type1");
	  } else {
		  link.setType("Type2");
	  }
      linkId ++;
      try {
        network.addLink (link);
      }
      catch (Exception ex) {
        ex.printStackTrace ();
      }
    }
    return network;
  }

  /**
   * Builds one random network of 160000 nodes and 480000 links, logs its creation time to the
   * result file, then stores it in the database. The degree argument passed to createGraph is the
   * average degree, 2*3=6.
   */
  public static void main (String[] args) throws IOException {
    int nodeNumber = 160000;
    int linkMulOfNode =3;
	int linkNumber = nodeNumber * linkMulOfNode;
	int averageDegree = 2 * linkMulOfNode;
	int degreeLimit = 20;
	NDMTimer timer = new NDMTimer();
    Network network = null;
	LinkTypeConstraint constraint = new LinkTypeConstraint("Type2");

    PrintWriter out = new PrintWriter (new FileWriter (resultFileName), true);
    // The switch covers undirected and directed variants of logical and spatial networks; the loop
    // bounds run only case 1, the directed logical one.
    for (int i = 1; i <= 1; i++) {
        timer.deltaDuration();
      switch(i) {
      case 0:
        network = RandomGraph.createGraph ("logNoDrc160K", nodeNumber, linkNumber,
                                          averageDegree, 100, 100, false, true);
        break;
      case 1:
        network = RandomGraph.createGraph ("logDrct160K", nodeNumber, linkNumber,
                                          averageDegree, 100, 100, true, true);
        break;
      case 2:
        network = RandomGraph.createGraph ("spatNonDrct", nodeNumber, linkNumber,
                                           averageDegree, 100, 100, false, false);
        break;
      case 3:
        network = RandomGraph.createGraph ("spatDrct", nodeNumber, linkNumber,
                                           averageDegree, 100, 100, true, false);
        break;
      }
      out.println("Network " + network.getName() + " creation takes " + timer.deltaDuration() + " sec...");

        try {
          DriverManager.registerDriver (new OracleDriver ());
          Connection dbaseConn = DriverManager.getConnection ("jdbc:oracle:"
                                 + jdbcDriverMode + ":@"
                                 + databaseHost + ":"
                                 + databasePort + ":"
                                 + databaseSID, databaseUser, databasePassword);
          try {
            NetworkManager.writeNetwork (dbaseConn, network);
            out.println("Finish Storing the Network" + network.getName() + "into Database!");
          }
          finally {
            dbaseConn.close();
          }
        }
        catch (Exception ex) {
          System.err.println(ex.getMessage());
          ex.printStackTrace();
        }
    }
  }
}
