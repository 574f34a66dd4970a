/*
 * Pairs a partition ID with a node cost and orders such pairs by cost alone, so sorting them puts
 * the lowest cost first and the partition ID plays no part in the comparison.
 */
package oracle.spatial.network;

class NodeCosts implements Comparable
{
    int partitionID;
    double ndCost;

    public NodeCosts(int paid, double cost)
    {
        this.partitionID = paid;
        this.ndCost = cost;
    }

    public int compareTo(Object aNdCosts)
    {
        NodeCosts anodeCosts = (NodeCosts)aNdCosts;
        // The comparison uses < and >, so a NaN cost compares equal to every cost, and 0.0 equals
        // -0.0.
        if (ndCost < anodeCosts.ndCost)
        {
             return (-1);
        }
        else if (ndCost > anodeCosts.ndCost)
        {
             return (1);
         }
        else
        {
          return (0);
        }
    }


     public String toString()
    {
        return("Partition ID = "+partitionID + " node cost = " + ndCost);
    }

    int getPartitionID()
    {
    	return partitionID;
    }
    
    double getNdCost()
    {
    	return ndCost;
    }
    
}
