package oracle.spatial.network;

import java.util.Comparator;

/**
 * Orders nodes by the summed cost of their incident links, lowest first,
 * so that after sorting the last node is the one with the costliest
 * links. A node without links counts as 0. Every incident link counts,
 * active or not, and a link from a node to itself counts once.
 */
class nodeIncLnkCostComparator implements Comparator
{
  /**
   * Compares two nodes by the summed cost of their incident links. Throws
   * ClassCastException for anything but a Node.
   */
  public int compare(Object o1, Object o2)
  {
    double c1 = incidentLinkCost((Node)o1);
    double c2 = incidentLinkCost((Node)o2);
    if (c1 < c2)
    {
      return -1;
    }
    else if (c1 > c2)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Sums the costs of the links incident to a node.
   */
  private static double incidentLinkCost(Node node)
  {
    double cost = 0;
    Link[] links = node.getIncidentLinks();
    if (links != null)
    {
      for (int i = 0; i < links.length; i++)
      {
        cost += links[i].getCost();
      }
    }
    return cost;
  }
}
