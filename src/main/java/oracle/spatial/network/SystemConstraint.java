package oracle.spatial.network;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A general constraint definition applicable to a network. This class may be
 * extended to implement more specific constraints if necessary. In which case,
 * requiresPathLinks() or isSatisfied() method should be implemented to match
 * the new implementation. SystemConstraint enables definition of different
 * constraints: nodes and links to avoid, maximum cost, distance, MBR, depth
 * and duration.
 */
public class SystemConstraint implements NetworkConstraint
{
  /**
   * Instance variable which holds the network for which the constraints are
   * defined.
   */
  private Network p_network = null;

  /**
   * The set of the nodes that must be avoided
   */
  private Vector p_mustAvoidNodes = null;

  /**
   * The set of the links that must be avoided
   */
  private Vector p_mustAvoidLinks = null;

  /**
   * The maximum cost allowed.
   */
  private double p_maxCost = Double.POSITIVE_INFINITY;
                                    
  /**
   * The maximum distance allowed between the startnode and nextnode.
   */
  private double p_maxDistance = Double.POSITIVE_INFINITY;

  /**
   * The maximum the rectangular area that is allowed.
   */
  private MBR p_maxMBR = null;

  /**
   * The maximum node depth allowed.
   */
  private int p_maxDepth = -1;

  /**
   * The maximum duration allowed
   */
  private double p_maxDuration = Double.POSITIVE_INFINITY;

  /**
   * Constructor
   * @param network network
   */
  public SystemConstraint(Network network)
  {
    p_network = network;
  }

  /**
   *
   * Constructor
   * @param network network
   * @param maxCost The cost constraint to be set
   */
  public SystemConstraint(Network network, double maxCost)
  {
    p_network = network;
    setMaxCost(maxCost);
  }

  /**
   *
   * Constructor
   * @param network network
   * @param mustAvoidNodes Nodes to avoid
   * @param mustAvoidLinks Links to avoid
   */
  public SystemConstraint(Network network,
                          Vector mustAvoidNodes,
                          Vector mustAvoidLinks)
  {
    p_network = network;
    p_mustAvoidNodes = mustAvoidNodes;
    p_mustAvoidLinks = mustAvoidLinks;
    // The links of the avoided nodes are appended to the very Vector the caller passed in, so the
    // caller sees that Vector grow.
    addMustAvoidLinks();
  }

  /**
   * Adds must avoid links of the nodes specified by the user to this links vector
   */
  private void addMustAvoidLinks()
  {
    // Set-up the must avoid nodes
    Link[] links = null;
    // Avoiding a node is enforced by also avoiding every link into and out of it. The element cast
    // to Node throws ClassCastException for any other element type.
    if (p_mustAvoidNodes != null)
    {
      Object nodeObj;

      Node node;
      for (Enumeration enu = p_mustAvoidNodes.elements(); enu.hasMoreElements();)
      {
        nodeObj = enu.nextElement();

        node = (Node)nodeObj;

        // Get in links
        links = node.getInLinks();

        if (links!=null)
        {
          // The vector is created only when a node actually has links, so it stays null when no
          // links were given and no node has any.
          if (p_mustAvoidLinks == null)
            p_mustAvoidLinks = new Vector();

          for (int i = 0; i < links.length; i++)
          {
            p_mustAvoidLinks.add(links[i]);
          }
        }

        // Get out links
        links = node.getOutLinks();

        if (links!=null)
        {
          if (p_mustAvoidLinks == null)
            p_mustAvoidLinks = new Vector();

          for (int i = 0; i < links.length; i++)
          {
            p_mustAvoidLinks.add(links[i]);
          }
        }
      }
    }
  }

  /**
   * Constructor
   *
   * @param network network
   * @param mustAvoidNodes Nodes to avoid
   */
  public SystemConstraint(Network network,
                          Vector mustAvoidNodes)
  {
     // The Vector overload is chosen by the type of mustAvoidNodes; the null links vector is
     // filled from the nodes' links.
     this(network, mustAvoidNodes, null);
  }

  /**
   * Constructor
   * @param network network
   * @param mustAvoidNodes node ids to avoid
   * @param mustAvoidLinks link ids to avoid
   */
  public SystemConstraint(Network network,
                          int[] mustAvoidNodes,
                          int[] mustAvoidLinks)
          throws NetworkDataException
  {
    p_network = network;

    // A null or empty id array leaves the field null, which isSatisfied treats as nothing to
    // avoid.
    if ((mustAvoidNodes!=null) && (mustAvoidNodes.length>0))
    {
      p_mustAvoidNodes = new Vector();

      for (int i=0; i<mustAvoidNodes.length; i++)
        p_mustAvoidNodes.add(p_network.getNode(mustAvoidNodes[i]));
    }

    if ((mustAvoidLinks!=null) && (mustAvoidLinks.length>0))
    {
      p_mustAvoidLinks = new Vector();

      for (int i=0; i<mustAvoidLinks.length; i++)
        p_mustAvoidLinks.add(p_network.getLink(mustAvoidLinks[i]));
    }

    addMustAvoidLinks();
  }

  /**
   * Constructor
   * @param network network
   * @param mustAvoidNodes node ids to avoid
   */
  public SystemConstraint(Network network,
                          int[] mustAvoidNodes)
          throws NetworkDataException
  {
     this(network, mustAvoidNodes, null);
  }

  /**
   * Sets the nodes that must be avoided
   * @param nodes The nodes to be avoided
   */
  public void setMustAvoidNodes(Vector nodes)
  {
    p_mustAvoidNodes = nodes;
    // Calling this again appends every in- and out-link of the nodes once more, so the links
    // vector can hold duplicates; contains() in isSatisfied still works with them. Call
    // setMustAvoidLinks before this method, because setMustAvoidLinks replaces the vector and
    // drops the links taken from the nodes.
    addMustAvoidLinks();
  }

  /**
   * Sets the links that must be avoided
   * @param links The links to be avoided
   */
  public void setMustAvoidLinks(Vector links)
  {
    // Replaces the vector as given, including the links added earlier from must-avoid nodes.
    p_mustAvoidLinks = links;
  }

  /**
   * Set's the maximum depth allowed during the analysis.
   * @param maxDepth The maximum depth allowed
   */
  public void setMaxDepth(int maxDepth)
  {
    // Values of zero or below are ignored and keep the current depth; the default of -1 means no
    // depth limit.
    if(maxDepth > 0)
    {
      p_maxDepth = maxDepth;
    }
  }

  /**
   * Sets the maximum cost allowed while analyzing the network
   * @param maxCost The maximum cost
   */
  public void setMaxCost(double maxCost)
  {
    // Any value is accepted. Either infinity means no cost limit, because maxCostExists() tests
    // isInfinite. A NaN counts as set but never rejects, since comparisons with NaN are false.
    p_maxCost = maxCost;
  }

  /**
   * Sets the maximum distance value
   * @param maxDist The maximum distance
   */
  public void setMaxDistance(double maxDist)
  {
    // Non-positive distances are ignored, so the limit cannot be cleared once set.
    if(maxDist <= 0)
    {
       return;
    }

    p_maxDistance = maxDist;

  }     

  /**
   * Sets the maximum MBR shape
   * @param maxMBR The maximum MBR
   */
  public void setMaxMBR(MBR maxMBR)
  {
    p_maxMBR = maxMBR;
  }

  /**
   * Returns the network for which the constraints are specified
   * @return The network
   */
  public Network getNetwork()
  {
    return p_network;
  }

  /**
   * Returns the nodes that must be avoided
   * @return The nodes that must be avoided
   */
  public Vector getMustAvoidNodes()
  {
    return p_mustAvoidNodes;
  }

  /**
   * Returns the links that must be avoided
   * @return The links that must be avoided
   */
  public Vector getMustAvoidLinks()
  {
    return p_mustAvoidLinks;
  }

  /**
   * Returns whether the maxCost exists in constraints
   * @return true if defined in constraints
   */
  public boolean maxCostExists()
  {
    // Negative infinity also reads as no constraint.
    return !(Double.isInfinite(p_maxCost));
  }

  /**
   * Returns whether the maxDuration exists in constraints
   * @return true if defined in constraints
   */
  public boolean maxDurationExists()
  {
    return !(Double.isInfinite(p_maxDuration));
  }

  /**
   * Returns whether the maxDistance exists in constraints
   * @return true if defined in constraints
   */
  public boolean maxDistanceExists()
  {
    return !(Double.isInfinite(p_maxDistance));
  }

  /**
   * Returns whether the maxMBR exists in constraints
   * @return true if defined in constraints
   */
  public boolean maxMBRExists()
  {
    return (p_maxMBR != null);

  }

  /**
   * Returns whether the maxDepth exists in constraints
   * @return true if defined in constraints
   */
  public boolean maxDepthExists()
  {
    return (p_maxDepth > 0);

  }

  /**
   * Returns the maxCostValue
   * @return max cost
   */
  public double getMaxCost()
  {
    return p_maxCost;
  }

  /**
   * Returns the maxDistanceValue
   * @return max distance
   */
  public double getMaxDistance()
  {
    return p_maxDistance;
  }

  /**
   * Returns the MBRValue
   * @return max MBR
   */
  public MBR getMaxMBR()
  {
    return p_maxMBR;
  }

  /**
   * Returns the maxDepth value
   * @return max depth
   */
  public int getMaxDepth()
  {
    return p_maxDepth;
  }

  /**
   * Returns string representation of the constraint
   * @return string representation
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("Network Constraints: \n");

    if (p_mustAvoidNodes != null)
    {
      sb.append("\nMust Avoid Nodes["+p_mustAvoidNodes.size()+"]: ");

      for (int i = 0 ; i < p_mustAvoidNodes.size(); i++)
      {
        sb.append(((Node)p_mustAvoidNodes.elementAt(i)).getID()+" ");
      }
    }

    if (p_mustAvoidLinks != null)
    {

      sb.append("\nMust Avoid Links["+p_mustAvoidLinks.size()+"]: ");

      for (int i = 0 ; i < p_mustAvoidLinks.size(); i++)
      {
        sb.append(((Link)p_mustAvoidLinks.elementAt(i)).getID()+" ");
      }
    }

    if(maxCostExists())
    {
      sb.append("\nMax. Cost: "+p_maxCost+"\n");
    }
    else
    {
      sb.append("\nNo Max. Cost Constraint\n");
    }

    if(maxDistanceExists())
    {
      sb.append("\nMax. Distance: "+p_maxDistance+"\n");
    }
    else
    {
      sb.append("\nNo Max. Distance Constraint\n");
    }

    if(maxMBRExists())
    {
      sb.append("\nMax. MBR: "+p_maxMBR+"\n");
    }
    else
    {
      sb.append("\nNo Max. MBR Constraint\n");
    }

    sb.append("\n");

    return sb.toString();
  }

  /**
   * Sets the maximum duration allowed during the analysis.
   * @param duration maximum duration.
   */
  public void setMaxDuration(double duration)
  {
     // As with cost, passing an infinity removes the duration limit.
     p_maxDuration = duration;
  }

  /**
   * Returns the maximum duration.
   * @return maximum duration
   */
  public double getMaxDuration()
  {
     return p_maxDuration;
  }

  /**
   * Check if any of this constraint requires adding the links to the analysis
   * state
   * @return true  if at least one constraint of this requires adding analysis
   * state.
   */
  public boolean requiresPathLinks()
  {
      return false;
  }

  /**
   * This method is used to determine whether a next link may be created,
   * using the given analysis information. SystemConstraint defines constraint
   * attribute to specify different types of constraints allowed for analysis.
   * The implemetation of isSatisfied method determines whether the constraints
   * specified are satisfied using the AnalysisInfo. Different constraints are
   * specifed based on the attribute set.
   * <p>
   * This method should be overriden in the extended implementation of
   * SystemConstraint class if customized implementation is required.
   *
   * @param info the network analysis information
   *
   * @return true if the nextNode and nextLink may be created using the given
   * analysis information.
   */
  public boolean isSatisfied(AnalysisInfo info)
  {
      //if node/link is in must avoid sets
      //then return false
      if(! requiresPathLinks())
      {
        // These checks run only while requiresPathLinks() is false. A subclass that returns true
        // there gets no checks from this method and always true.
        Vector nodes = getMustAvoidNodes();
        if(nodes != null)
        {
          if(nodes.contains(info.getNextNode()))
          {
            return false;
          }
        }

        Vector links = getMustAvoidLinks();
        if(links != null)
        {
          if(links.contains(info.getNextLink()))
          {
            return false;
          }
        }

        // check for mbr constraint; it applies only when there is a next link
        if(maxMBRExists() && info.getNextLink() != null)
        {
          MBR maxmbr = getMaxMBR();
          // Both ends of the next link must lie inside the MBR; a link missing either end node is
          // rejected.
          Node startNode = (info.getNextLink()).getStartNode();
          Node endNode = (info.getNextLink()).getEndNode();
          if(startNode != null && endNode != null)
          {
            if(maxmbr.contains(startNode) && maxmbr.contains(endNode))
            {
              //do nothing
            }
            else
            {
              return false;
            }
          }
          else
          {
            return false;
          }
        }

        // check for depth constraint
        if(maxDepthExists())
        {
          // The comparison is strict, so equal values pass: with max depth 3, a next depth of 3 is
          // allowed and 4 is rejected.
          if(getMaxDepth() < info.getNextDepth())
          {
            return false;
          }
        }

        // check for cost constraint
        if(maxCostExists())
        {
          // A next cost equal to the limit passes: max cost 10 allows 10 and rejects 10.5.
          if(getMaxCost() < info.getNextCost())
          {
            return false;
          }
        }

        // check for distance constraint
        if(maxDistanceExists())
        {
          double distance = getMaxDistance();
          Node startNode = info.getStartNode();
          Node endNode = info.getNextNode();
          // This limit measures Node.distance from the analysis start node to the next node, not
          // the length of the path travelled.
          if(startNode.distance(endNode) > distance)
          {
            return false;
          }
        }

        //check for duration constraint
        if (maxDurationExists()) {
          if (getMaxDuration () < info.getNextDuration()) {
             return false;
          }
        }
    }
      // Reached only when no active limit rejected the step, or when the checks were skipped.
      return true;
  }

}
