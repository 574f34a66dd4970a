package oracle.spatial.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The paths of the main() programs that the other tests do not reach. */
class ProgramsTest
{
  /** FlowNetwork.main: a sink next to the source keeps the flow pushed to it at the start. */
  @Test
  void maxFlowIntoASinkNextToTheSource() throws Exception
  {
    Network net = NetworkFactory.createLogicalNetwork("FLOW", 1, false, "FLOW_NODE$", "COST",
      "FLOW_LINK$", "COST", "FLOW_PATH$", "FLOW_PLINK$");
    for (int i = 1; i <= 4; i++)
      net.addNode(NetworkFactory.createLogicalNode(i, "N" + i));
    int[][] links = {{1, 2, 3}, {1, 3, 4}, {3, 4, 5}, {2, 4, 2}};
    for (int i = 0; i < links.length; i++)
      net.addLink(NetworkFactory.createLogicalLink(10 + i, "L" + i, net.getNode(links[i][0]),
                                                   net.getNode(links[i][1]), links[i][2]));
    // 3 on the direct link plus 2 over 1-3-4-2
    assertEquals(5, NetworkManager.getMaxFlow(net, 1, 2, new Vector()));
  }
}
