/*
 * Holds the state of one step of a walk over a network: the start node, the current node and link,
 * the candidate next node and link, and the depth, cost and duration accumulated so far. Either
 * constructor seeds this state, and each add call then moves the next pair into the current slots
 * and appends the newly given pair to the path vectors. The next-step getters add the next link's
 * and next node's values to the current totals without changing any field. Alongside the walk it
 * keeps a node order array and a table of arrival and departure times, built from a nested map of
 * pairwise durations; toString prints both.
 */
package oracle.spatial.network;

import java.util.HashMap;
import java.util.Vector;

/**
 * AnalysisInfoImpl is the class for representing an analysis info (internal).
**
 ***/
class AnalysisInfoImpl implements AnalysisInfo
{
    /**
     * Set only by the long constructor or setStartNode; add never changes it.
     */
    private Node p_startNode;
    private Node p_currentNode;
    private Node p_nextNode;
    private Link p_currentLink;
    private Link p_nextLink;

    /**
     * Depth and cost start at zero under the two-argument constructor, and each add call advances
     * them by one step.
     */
    private int p_currentDepth;
    private double p_currentCost;
    /**
     * Changed only through setCurrentDuration, and getNextDuration builds on it.
     */
    private double p_currentDuration = 0;
    /**
     * The path vectors start null under the two-argument constructor and are created on the first
     * add. The long constructor stores the given vectors themselves, so later add calls append to
     * the caller's vectors.
     */
    private Vector p_pathLinkVec;
    private Vector p_pathNodeVec;
    private Node[] p_tspNodeOrder = null;
    /**
     * Holds one row per entry of p_tspNodeOrder as [arrival, departure] and is filled by
     * setTspNodeDuration.
     */
    private double[][] p_tspNodeDuration = null;
    
    
    AnalysisInfoImpl( Node currentNode, Link link )
    {
        p_currentNode = currentNode;
        p_nextLink = link;

        if( link != null )
        {
            // The next node is whichever end of the link is not the current node, compared by
            // reference; if the current node is neither end, the start node is picked.
            if( currentNode == link.getStartNode() )
            {
                p_nextNode = link.getEndNode();
            }
            else
            {
                p_nextNode = link.getStartNode();
            }
        }
    }

    AnalysisInfoImpl( Node startNode, Node currentNode,
                      Node nextNode, Link currentLink,
                      Link nextLink, int currentDepth,
                      double currentCost, Vector pathLinkVec,
                      Vector pathNodeVec )
    {
        p_startNode = startNode;
        p_currentNode = currentNode;
        p_nextNode = nextNode;
        p_currentLink = currentLink;
        p_nextLink = nextLink;
        p_currentDepth = currentDepth;
        p_currentCost = currentCost;
        p_pathLinkVec = pathLinkVec;
        p_pathNodeVec = pathNodeVec;
    }

    void add( Node nextNode, Link nextLink )
    {
        // The old next pair becomes current, so a caller passes only the following step. For
        // example, with depth 0, cost 5, next link cost 2 and next node cost 1, the state after
        // the call is depth 1 and cost 8.
        p_currentNode = p_nextNode;
        p_currentLink = p_nextLink;
        p_currentDepth += 1;
        // Cost grows by the pair just moved into current, which the next fields still hold here.
        // Duration is never updated here.
        p_currentCost = getNextCost();

        p_nextNode = nextNode;
        p_nextLink = nextLink;

        if( p_pathLinkVec == null )
        {
            p_pathLinkVec = new Vector();
        }

        // The vectors receive the newly given next pair, so each entry added here is a step that
        // has not yet moved into current.
        p_pathLinkVec.add( nextLink );


        if( p_pathNodeVec == null )
        {
            p_pathNodeVec = new Vector();
        }

        p_pathNodeVec.add( nextNode );
    }

    void setStartNode( Node startNode )
    {
        p_startNode = startNode;
    }

    void setCurrentNode( Node currentNode )
    {
        p_currentNode = currentNode;
    }

    void setNextNode( Node nextNode )
    {
        p_nextNode = nextNode;
    }

    void setCurrentLink( Link currentLink )
    {
        p_currentLink = currentLink;
    }

    void setNextLink( Link nextLink )
    {
        p_nextLink = nextLink;
    }

    void setCurrentDepth( int currentDepth )
    {
        p_currentDepth = currentDepth;
    }


    void setCurrentCost( double currentCost )
    {
        p_currentCost = currentCost;
    }

    void setPathLinkVec( Vector pathLinkVec )
    {
        p_pathLinkVec = pathLinkVec;
    }

    void setPathNodeVec( Vector pathNodeVec )
    {
        p_pathNodeVec = pathNodeVec;
    }

    public Node getStartNode()
    {
        return p_startNode;
    }

    public Node getCurrentNode()
    {
        return p_currentNode;
    }

    public Node getNextNode()
    {
        return p_nextNode;
    }

    public Link getCurrentLink()
    {
        return p_currentLink;
    }

    public Link getNextLink()
    {
        return p_nextLink;
    }

    /**
     * Get the path depth up to the current node.
     */
    public int getCurrentDepth()
    {
        return p_currentDepth;
    }

    /**
     * Get the path depth up to the next node.
     */
    public int getNextDepth()
    {
        // Only a next link adds one more step.
        if(p_nextLink != null)
        {
            return (p_currentDepth + 1);
        }
        else
        {
            // return the current depth so far.
            return p_currentDepth;
        }
    }

    /**
     * Get the path cost up to the current node.
     */
    public double getCurrentCost()
    {
        return p_currentCost;
    }

    /**
     * Get the path cost up to the next node.
     */
    public double getNextCost()
    {
        // Adds the next link's cost, then the next node's cost, so a node's cost is counted when
        // the walk enters it. A missing link or node adds nothing, and with both null the result
        // equals the current cost.
        double cost = p_currentCost;

        if(p_nextLink != null)
        {
            cost += p_nextLink.getCost();
        }

        if(p_nextNode != null)
        {
            cost += p_nextNode.getCost();
        }

        return cost;
    }

    /**
     * Get a vector of path links
     */
    public Vector getPathLinkVec()
    {
        return p_pathLinkVec;
    }

    /**
     * Get a vector of path nodes
     */
    public Vector getPathNodeVec()
    {
        return p_pathNodeVec;
    }

    public String toString()
    {
        Object obj;
        StringBuffer strBufObj = new StringBuffer();

         // Prints every node and link by its id, or as the word null. The next totals come from
         // the getters, so they reflect the state at the moment of the call.
         strBufObj.append( "\nAnalysis Info:" +
                           "\n\tStart Node:" );

        if( p_startNode != null )
        {
            strBufObj.append( p_startNode.getID() );
        }
        else
        {
            strBufObj.append( "null" );
        }

        strBufObj.append( "\n\tCurrent Node:" );

        if( p_currentNode != null )
        {
            strBufObj.append( p_currentNode.getID() );
        }
        else
        {
            strBufObj.append( "null" );
        }


        strBufObj.append( "\n\tNext Node:" );

        if( p_nextNode != null )
        {
            strBufObj.append( p_nextNode.getID() );
        }
        else
        {
            strBufObj.append( "null" );
        }


        strBufObj.append( "\n\tCurrent Link:" );

        if( p_currentLink != null )
        {
            strBufObj.append( p_currentLink.getID() );
        }
        else
        {
            strBufObj.append( "null" );
        }


        strBufObj.append( "\n\tNext Link:" );

        if( p_nextLink != null )
        {
            strBufObj.append( p_nextLink.getID() );
        }
        else
        {
            strBufObj.append( "null" );
        }

        strBufObj.append( "\n\tCurrent Cost: "+
                          p_currentCost );

        strBufObj.append( "\n\tCurrent Depth: "+
                          p_currentDepth );
        strBufObj.append( "\n\tCurrent Duration: "+
                          p_currentDuration );

        strBufObj.append( "\n\tNext Cost: "+
                          this.getNextCost() );
        strBufObj.append( "\n\tNext Depth: "+
                          this.getNextDepth() );
        strBufObj.append( "\n\tNext Duration: "+
                          this.getNextDuration() );

        obj = null;
        Vector nodeVec = this.getPathNodeVec();
        strBufObj.append( "\n\tPath Node:(" );
        
        if( nodeVec != null )
        {
            // Elements are cast to Node here and to Link below, so the path vectors must hold only
            // those types.
            for( int i = 0; i < nodeVec.size(); i++ )
            {
                obj = nodeVec.elementAt( i );

                Node node = (Node)obj;
                strBufObj.append( node.getID()+" " );
            }
        }

        strBufObj.append( ")" );

        obj = null;
        Vector linkVec = this.getPathLinkVec();
        strBufObj.append( "\n\tPath Link:(" );
        
        if( linkVec != null )
        {
            for( int i = 0; i < linkVec.size(); i++ )
            {
                obj = linkVec.elementAt( i );

                Link link = (Link)obj;
                strBufObj.append( link.getID()+" " );
            }
        }

        strBufObj.append( ")" );
        
        // The table section prints only when both the order and the times are set, and row i of
        // the times is read for order entry i.
        if(p_tspNodeOrder != null && p_tspNodeDuration != null){
                for(int i=0;i< p_tspNodeOrder.length;i++){
                    strBufObj.append( "\n\tTsp Node: " +
                          p_tspNodeOrder[i].getID()+"["+
                                  p_tspNodeDuration[i][0]+","+
                                  p_tspNodeDuration[i][1]+"]\n");
                }
        }
        
        strBufObj.append( "\n" );

        return strBufObj.toString();
    }
    
    
    public void setCurrentDuration( double currentDuration )
    {
        p_currentDuration = currentDuration;
    }
    public double getCurrentDuration()
    {
        return p_currentDuration;
    }
        
    public double getNextDuration()
    {
        // Uses the same scheme as getNextCost but over durations, starting from the value last set
        // by setCurrentDuration.
        double duration = p_currentDuration;

        if(p_nextLink != null)
        {
            duration += p_nextLink.getDuration();
        }

        if(p_nextNode != null)
        {
            duration += p_nextNode.getDuration();
        }

        return duration;
    }
    
    
    /**
     * Set the node order of tsp problem.
     */
    public void setTspNodeOrder( Node[] tspNodeOrder )
    {
        // Stores the given array itself, and toString pairs it by index with the times table.
        p_tspNodeOrder = tspNodeOrder;
    }
    

    /**
     * Get the node order of tsp problem.
     */
    public Node[] getTspNodeOrder()
    {
        return p_tspNodeOrder;
    }
    
    
    /**
     * Set the arrival and departure of tsp nodes.
     */
    public void setTspNodeDuration(Node[] nodeOrder, HashMap pathPairs)
    {   if ((nodeOrder == null)||pathPairs==null){
            // With a null argument the call returns before the reset below, so a previously
            // computed table stays in place.
            return;
        }
        // Cleared first so that an exception during the computation leaves null rather than an
        // earlier table.
        p_tspNodeDuration = null;
        // arrival departure
        double duration[][] = new double[nodeOrder.length][2];
       
        //the first node
         duration[0][0] = 0;
        
        // The first node arrives at time 0 and departs after its own duration.
        duration[0][1] = duration[0][0]+ nodeOrder[0].getDuration();
        
    
        for(int i=1;i<=nodeOrder.length-1;i++){
            // starts from the arrival time of the previous node
            double time = duration[i-1][0] ;
            Node sNode = nodeOrder[i-1];
            Node tNode = nodeOrder[i];
            // Arrival is the previous arrival plus the pair duration minus the arriving node's own
            // duration, and departure adds that duration back, so departure equals previous
            // arrival plus the pair duration. For example, a first node of duration 2, a second of
            // duration 3 and a pair duration of 10 give rows [0, 2] and [7, 10]. A pair missing
            // from the map yields infinity, and because each row builds on the previous one, every
            // later row is infinite too.
            time += getDuration(pathPairs, sNode, tNode);
            time -= tNode.getDuration();
            duration[i][0] = time;
            duration[i][1] = duration[i][0]+ tNode.getDuration();
        }
        p_tspNodeDuration = duration;
    }

    
    public double[][] getTspNodeDuration()
    {
        return p_tspNodeDuration;
    }
    
    
    /**
     * Looks up the nested map by source node, then by target node. It returns positive infinity
     * when the source has no entry, its inner map is null, or the target is absent.
     */
    double getDuration(HashMap pathPairs, Node sNode, Node tNode){
        double d = Double.POSITIVE_INFINITY;
        if (!pathPairs.containsKey(sNode)){
            return d;
        }
        HashMap pMap = (HashMap) pathPairs.get(sNode);
        if (pMap!=null&&pMap.containsKey(tNode)){
            d = (Double) pMap.get(tNode);
            return d;
        }else{
            return d;
        }
    }
}
