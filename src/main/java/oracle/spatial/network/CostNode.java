package oracle.spatial.network;

/**
 * Pairs a node with a cost, so that nodes can be kept in a
 * <code>PriorityQueue</code> by cost. Entries are ordered by cost only,
 * lowest first: two entries with the same cost compare as equal, whatever
 * their nodes. A caller that wants the highest cost first can queue the
 * negated cost.
 */
class CostNode implements Comparable
{
  private Node p_node;
  private double p_cost;

  /**
   * Constructor.
   * @param node the node
   * @param cost the cost the entry is ordered by
   */
  public CostNode(Node node, double cost)
  {
    p_node = node;
    p_cost = cost;
  }

  /**
   * Gets the node of this entry.
   * @return the node
   */
  public Node getNode()
  {
    return p_node;
  }

  /**
   * Compares the costs of two entries. Throws ClassCastException for
   * anything but a CostNode.
   * @return a negative number, zero or a positive number as this cost is
   * lower than, equal to or higher than the other
   */
  public int compareTo(Object obj)
  {
    CostNode other = (CostNode)obj;
    if (p_cost < other.p_cost)
    {
      return -1;
    }
    else if (p_cost > other.p_cost)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }
}
