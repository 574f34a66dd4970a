/*
 * Computes a maximum flow from a source node to a sink node with the push-relabel method, then
 * writes the result back onto the original network's links. The constructor copies the source's
 * connected component into a directed logical network and merges parallel links. initializePreflow
 * turns each logical link into a FlowLink keyed by start and end node IDs, adds a reverse entry
 * for every pair, and saturates the source's outlinks. getMaxFlow discharges active nodes until
 * none remain, spreads the logical flows back over the merged original links, and reads the answer
 * as the sink's excess. Every step reads and changes the shared pFlowMap, pNodeMap and
 * pActiveNdList.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.OracleDriver;

class FlowNetwork
{
    /**
     * Logical network built by the constructor: one directed link per ordered node pair, covering
     * only the source's component.
     */
    private Network pNetwork;
    /**
     * Caller's network; its links receive the final flows in updtOrigNetwork.
     */
    private Network pOrigNetwork;
    private int     pSourceId;
    /**
     * Operation counters, plus the limit that relabel enforces on pNumRelabel.
     */
    private long    pNumDischarge, pNumRelabel, pNumPush, pRelabelBound;
    private int     pSinkId;
    /**
     * pFlowMap maps a start node ID to an inner map from end node ID to FlowLink; pNodeMap maps a
     * node ID to its FlowNode.
     */
    private HashMap pFlowMap, pNodeMap;
    /**
     * Maps each logical Link to the LinkedList of original links merged into it, in the order they
     * were met.
     */
    private HashMap pLinkMap;

    /**
     * Nodes holding positive excess that still need discharging; the source and the sink are never
     * put here.
     */
    private LinkedList pActiveNdList;

    public FlowNetwork(Network network,int sourceId,int sinkId)
    throws NetworkDataException
    {
        // With the same node at both ends there is no flow to measure, so construction fails at
        // once.
        if(sourceId==sinkId)
            throw new NetworkDataException("The Source Node ID equals to the Sink Node ID!  Maximum Flow Analysis is not feasible.");
        // An unreachable sink would give a flow of zero, so this case is rejected up front as
        // well.
        if(!NetworkManager.isReachable(network,sourceId,sinkId))
            throw new NetworkDataException("Node ID "+sourceId+" can not "+
                                        " reach Node ID "+sinkId+" ! Maximum Flow "+
                                        " Analysis is not feasible.");
        
        pOrigNetwork = network;
        pSourceId = sourceId;
        pSinkId = sinkId;
        //initialize the data structures
        pNodeMap = new HashMap();
        pFlowMap = new HashMap();
        pLinkMap = new HashMap();
        
        pActiveNdList = new LinkedList();
        //Create a logical network named after the original network in which
        //each link is directed and there is only one logical link between any pair of
        //start-end nodes.  The cost on this logical link is the sum of all physical
        //link costs.

        Random randomNo = new Random(System.currentTimeMillis());
        // The suffix keeps the logical network's name apart from the original's; the remainder can
        // be negative, e.g. -123456 % 10000 gives the suffix "-3456".
        int no = randomNo.nextInt();
        pNetwork = NetworkFactory.createLogicalNetwork(new String(
        pOrigNetwork.getName().concat(Integer.toString(no%10000))),
        1,true,false);
        
        // Assigns the component numbers that the node and link filters below compare against, so
        // it must run before getComponentNo.
        NetworkManager.findConnectedComponents(pOrigNetwork);
        int componentNo=pOrigNetwork.getNode(sourceId).getComponentNo();

        Iterator nodes = pOrigNetwork.getNodes();        
        while( nodes.hasNext() )
        {
            Node node = (Node)nodes.next();
            // Only nodes in the source's component are copied; the others cannot carry any flow
            // from it.
            if( componentNo==node.getComponentNo())
            {
            	pNetwork.addNode(new NodeImpl(node));
            }
        }

        int linkId = 1;        
        Iterator links = pOrigNetwork.getLinks();        
        Link l;
        Node start, end;        

        while( links.hasNext() )
        {
            l = (Link)links.next();
            // Clears old flow on every original link, including links outside the component, so
            // getMaxFlow only reports flows from this run.
            l.setFlow(0);
            if(componentNo==l.getStartNode().getComponentNo() &&
            componentNo==l.getEndNode().getComponentNo())
            {
                start = pNetwork.getNode(l.getStartNode().getID());
                end = pNetwork.getNode(l.getEndNode().getID());
                // addLink returns the next free logical link ID, so IDs stay unique across both
                // directions.
                linkId = addLink(start, end, l, linkId);

                // An undirected network, or a bidirected link in a directed one, can carry flow
                // both ways, so it also gets a reverse logical link.
                if ((pOrigNetwork.isDirected() && l.isBidirected()) ||
                    (!pOrigNetwork.isDirected()))
                {
                    linkId = addLink(end, start, l, linkId);
                }
            }
        }

        long nodeNum = pNetwork.getNoOfNodes();
        // Limit on the total number of relabels, e.g. 100 nodes give 2*100*100 = 20000; exceeding
        // it makes relabel throw.
        pRelabelBound = 2*nodeNum*nodeNum;
    }

    /**
     * Creates or extends the single logical link from start to end for one original link, and
     * returns the next unused ID.
     */
    private int addLink(Node start, Node end, Link realLink,
                        int linkId)
    throws NetworkDataException
    {
        Link[] links = start.findLinks(end);

        // No link in this direction yet: a new logical link takes the original's cost and starts
        // its list of merged originals.
        if (null == links)
        {
            Link l = new LinkImpl(linkId++, start, end, realLink.getCost());
            l.setFlow(0);
            pNetwork.addLink(l);
            LinkedList linkList = new LinkedList();
            linkList.add(realLink);
            pLinkMap.put(l, linkList);
        }
        else if(links.length>1)
        {
            throw new NetworkDataException("Only one link can exists at one direction between two particular nodes");
        }
        else
        {//if there is one link in the same direction,
         //then the pseudo link has already been created, we only
         //need to calculate and reset the cost of the pseudolink
            Link l = links[0];
            // Parallel originals add their costs, e.g. two links A to B with costs 3 and 5 give
            // one logical link of cost 8 listing both.
            l.setCost(l.getCost()+realLink.getCost());
            LinkedList linkList = (LinkedList)pLinkMap.get(l);
            linkList.add(realLink);            
        }

        return linkId;
    }

    /**
     * Checks three rules over pFlowMap: no FlowLink carries more flow than its capacity, each
     * pair's flows cancel out, and no node except the source takes in a negative amount.
     */
    private void checkPreflowInvariant()
    throws NetworkDataException
    { //check capacity constraints
        Set entries = pFlowMap.entrySet();
        Iterator iter = entries.iterator();
        while(iter.hasNext())
        {
            Map.Entry elem = (Map.Entry) iter.next();
            HashMap   pLinks = (HashMap)elem.getValue();
            int       ndID = ((Integer)elem.getKey()).intValue();
            FlowLink   pFlowLink;
            long sumFlow = 0;
            Set entries2 = pLinks.entrySet();
            Iterator iter2 = entries2.iterator();
            while (iter2.hasNext())
            {
                Map.Entry elem2 = (Map.Entry)iter2.next();
                pFlowLink = (FlowLink)elem2.getValue();
                int endNdId=((Integer)elem2.getKey()).intValue();
                if(pFlowLink.getCapacity()<pFlowLink.getFlow())
                {
                    String s = "Link "+pFlowLink.getLink().getID()+" has "+
                                    "Capacity "+pFlowLink.getCapacity()+" and "+
                                    "Flow "+pFlowLink.getFlow();
                    throw new NetworkDataException(s);
                }
                
                //check Symmetry Constraint
                FlowLink rvsLink =
                (FlowLink)((HashMap)pFlowMap.get( new Integer(endNdId)) ).get(
                 new Integer(ndID));

                // Skew symmetry: the flow from u to v must be the exact negation of the flow from
                // v to u, e.g. 4 and -4.
                if(0!=(rvsLink.getFlow()+pFlowLink.getFlow()))
                {
                    String s = "Link "+pFlowLink.getLink().getID()+" has "+
                                        " Flow "+pFlowLink.getFlow()+" and Link "+
                                        rvsLink.getLink().getID()+ " has Flow "+
                                        rvsLink.getFlow()+", and this doesn't "+
                                        "satisfy Symmetry Constraint";
                    throw new NetworkDataException(s);
                }

                // A reverse entry's flow is the flow coming into ndID from endNdId, so this adds
                // up the node's net inflow.
                sumFlow += rvsLink.getFlow();

            }

            // The source pushes its flow out, so a negative total is expected there and is not
            // checked.
            if(ndID!=pSourceId)
            {
                if(0>sumFlow)
                {
                    String s = "Node "+ndID+ "has negative incoming"+
                               " flow -"+sumFlow;
                    throw new NetworkDataException(s);
                }
            }
        }
    }

    public void clear()
    {
        pNodeMap.clear();
        pNodeMap = null;
        pLinkMap = null;
        pLinkMap = null;        
        pFlowMap.clear();
        pFlowMap = null;
        pActiveNdList.clear();
        pActiveNdList = null;
        
        pNetwork.clear();
        pNetwork = null;
    }

    /**
     * Works through one node's neighbours, starting from its current neighbour pointer, until its
     * excess reaches zero. It pushes along each admissible link and skips the others; when the
     * neighbours run out, it relabels the node and starts the scan again from the first neighbour.
     */
    private void discharge(FlowNode ndFlow)
    throws NetworkDataException
    {
        pNumDischarge += 1;
        Integer ndId = ndFlow.getId();
        HashMap links = (HashMap)pFlowMap.get(ndId);

        while(0<ndFlow.getExcess())
        {
            if(!ndFlow.isMoreNeighbors()){ 
                relabel(ndFlow);
                ndFlow.resetCurrentNeighbor();
            }
            else{
                //check Admissibility Constraint
                Integer endNode = new Integer(ndFlow.getCurrentNeighbor());
                FlowLink pFlowLink =
                (FlowLink)links.get(endNode);
                FlowNode endNodeFlow =
                 (FlowNode)pNodeMap.get(endNode);
                int endHeight = endNodeFlow.getHeight();
                // Admissible means the link has residual capacity and the neighbour sits exactly
                // one level lower; any other link is passed over.
                if((0<pFlowLink.getResidualCapacity())&&(
                    ndFlow.getHeight()==endHeight+1)){
                    push(ndFlow, endNodeFlow, pFlowLink);
                }
                else{
                    ndFlow.nxtNeighbor();
                }
            }
        }
    }

    /**
     * Raises the node to one more than its lowest neighbour reachable by a residual link, e.g.
     * residual neighbours at heights 2 and 5 give the node height 3.
     */
    private void relabel(FlowNode ndFlow)
    throws NetworkDataException
    {
        pNumRelabel += 1;
        //verify the the number of relabeled operations does not pass the bound
        if( pNumRelabel>pRelabelBound )
        {
            throw new NetworkDataException("The number of relabels exceeds its theoretical bound "+pRelabelBound);
        }
        Integer ndID = ndFlow.getId();
        // Starts at Integer.MAX_VALUE so the first residual neighbour's height always becomes the
        // minimum.
        int height = Integer.MAX_VALUE;
        HashMap links = (HashMap)pFlowMap.get(ndID);

        Set entries = links.entrySet();
        Iterator iter = entries.iterator();
        boolean hasNoOutlink = true;
        while(iter.hasNext())
        {
            Map.Entry elem = (Map.Entry) iter.next();
            //if it is a residual link
            FlowLink pFlowLink = (FlowLink)elem.getValue();
            if(pFlowLink.isResidualLink())
            {
                Integer nxtNd = (Integer)elem.getKey();
                int nxtHeight = ((FlowNode)pNodeMap.get(nxtNd)).getHeight();
                height = (height<nxtHeight)?height:nxtHeight;
                hasNoOutlink = false;
            }
        }
       //if there is no outlink from the node, then an exception should be thrown.
       if(hasNoOutlink)
       {
           // Without any residual outlink there is no height to take, and the excess could never
           // leave the node.
           throw new NetworkDataException("Relabeled node "+ndFlow.toString()+" has no outlink");
       }
        ndFlow.setHeight(height+1);
    }

    /**
     * Sends as much excess as the link's residual capacity allows, updates the link and its
     * reverse entry, and keeps the active list in step.
     */
    private void push(FlowNode ndFlow,  FlowNode endFlow,  FlowLink pFlowLink)
    {
        pNumPush += 1;
        long pushFlow = 0;
        long excess = ndFlow.getExcess();
        long residCap = pFlowLink.getResidualCapacity();
        // Takes the smaller of the two, e.g. excess 7 with residual 4 pushes 4 and leaves 3 on the
        // node.
        pushFlow =(excess>residCap)?residCap:excess;

        Integer startId = ndFlow.getId();
        Integer endId = endFlow.getId();
        FlowLink rvs =(FlowLink)( (HashMap)pFlowMap.get(endId)).get(startId );
        pFlowLink.addFlow(pushFlow);
        // The reverse entry takes the negated amount, which keeps the symmetry rule checked in
        // checkPreflowInvariant.
        rvs.addFlow(-pushFlow);

        ndFlow.addExcess(-pushFlow);
        if(ndFlow.getExcess()<0)
        {
            int i=1;
        }
        //if startFlow is not engaged in flow anymore then it should be release from ActiveNodeSet
        if(0==ndFlow.getExcess())
            pActiveNdList.remove(ndFlow);
        endFlow.addExcess(pushFlow);
        if(endFlow.getExcess()<0)
        {
            int i=1;
        }
        //add the end flow node into the ActiveSet
        //endFlow must not already be in the ActiveSet, nor be the sink
        //or the source node
        if( (-1 == pActiveNdList.indexOf(endFlow)) &&
            (pSinkId != endFlow.getId().intValue()) &&
            (pSourceId!= endFlow.getId().intValue()) )
                pActiveNdList.addFirst(endFlow);
    }

    /**
     * For each logical link with positive flow, walks its original links in list order and fills
     * each up to its cost. For example, flow 6 over originals with costs 4 and 5 sets 4 on the
     * first and 2 on the second. Once the rest fits, the logical link's flow is set to 0.
     */
    private void updtOrigNetwork()
    {
        //this is to update the flow on the original link
        //flow is distributed to the original network and it will cost
        //O(|E|) time
        Iterator iter = pFlowMap.values().iterator();
        while(iter.hasNext())
        {
            HashMap subList = (HashMap)iter.next();
            Iterator iter2 = subList.values().iterator();
            while(iter2.hasNext())
            {
                FlowLink l = (FlowLink)iter2.next();
                if(0<l.getFlow())
                {//there is flow on a logical link, get the original links
                    Link imagL = l.getLink();
                    LinkedList listLink=(LinkedList)pLinkMap.get(imagL);
                    Iterator iter3 = listLink.listIterator();
                    double rest = l.getFlow();
                    while(iter3.hasNext())
                    {
                        Link  realLink = (Link)iter3.next();
                        //set the flow to realLink
                        if(realLink.getCost()>=rest)
                        {
                            realLink.setFlow(rest);
                            l.setFlow(0);
                            break;
                        }
                        else
                        {
                            realLink.setFlow(realLink.getCost());
                            rest -= realLink.getCost();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a FlowNode for every logical node and the two-level pFlowMap, then saturates every
     * outlink of the source to form the starting preflow.
     */
    private void initializePreflow()
    throws NetworkDataException{
        //This method is to create a preflow
        Node[] nodes = pNetwork.getNodeArray();
        for(int i=0;i<nodes.length;i++){
            Node node = nodes[i];
            node.getIncidentLinks();
            FlowNode ndFlow = new FlowNode(node);
            Integer ndId = new Integer(node.getID());
            //initialize pNodeMap
            pNodeMap.put(ndId, ndFlow);
        }

        Iterator iter = pNetwork.getLinks();
        //initialize pFlowMap
        while(iter.hasNext())
        {
            Link link = (Link)iter.next();
            Integer startId = new Integer(link.getStartNode().getID());
            Integer endId = new Integer(link.getEndNode().getID());
            HashMap links = (HashMap)pFlowMap.get(startId);
            // A link's cost, cast to long, is its capacity, so any fractional part is dropped,
            // e.g. 2.9 becomes 2.
            long cost = (long)(link.getCost());
            FlowLink pFlowLink =
            new FlowLink(link, cost, false);
            if (null == links)
            {
                links = new HashMap();
                pFlowMap.put(startId, links);
            }
            else if(null != links.get(endId)){
                FlowLink flink = (FlowLink)links.get(endId);
                // A placeholder created earlier as another link's reverse entry gives way to the
                // real link, but two real links in one direction are an error.
                if(!flink.isImaginative()){
                    String s = "At least two links "+flink.getLink().getID()+" and "+
                    link.getID()+" exist from node "
                            + startId.intValue() + " to node "+endId.intValue();
                    throw new NetworkDataException(s);
                }
                else{
                    links.remove(endId);
                }
            }
            links.put(endId, pFlowLink);
            //check whether the imaginatively blackLink exists
            HashMap linkFlow = (HashMap)pFlowMap.get(endId);
            // Each real link needs a reverse entry so that push and checkPreflowInvariant can
            // always look one up; when none exists yet, a zero-capacity placeholder is used.
            FlowLink blackLink = new FlowLink(null, 0L, true);
            if(null==linkFlow){
                linkFlow = new HashMap();
                linkFlow.put(startId, blackLink);
                pFlowMap.put(endId, linkFlow);
            }
            else{
                if(null==linkFlow.get(startId)){
                    linkFlow.put(startId,  blackLink);
                }
            }
        }        
        //create the preflow
        //push the source node a height of number of nodes
        FlowNode ndFlow = (FlowNode)pNodeMap.get(new Integer(pSourceId));
        // Starting the source at the node count keeps it above every other node, so flow that
        // cannot reach the sink can still go back to it.
        ndFlow.setHeight(nodes.length);
        //set the flow on each of the outlinks from the source node
        Node[] neighbors = pNetwork.getNode(pSourceId).getAdjacentNodeArray();

        for(int i=0;i<neighbors.length;i++){
            int endNdId = neighbors[i].getID();
            FlowLink pFlowLink = (FlowLink)((HashMap)pFlowMap.get(new Integer(pSourceId)) ).get(new Integer(endNdId));
            long cap = pFlowLink.getCapacity();
            // Every source outlink is filled to capacity, and the excess moves from the source to
            // each neighbour.
            pFlowLink.setFlow(cap);
            //set the reverse link flow
            FlowLink rvsLink = (FlowLink)((HashMap)pFlowMap.get(new Integer(endNdId))).get(new Integer(pSourceId));
            rvsLink.setFlow(-cap);
            //add the flow node to ActiveNdSet
            FlowNode endNdFlow = (FlowNode)pNodeMap.get(new Integer(endNdId));
            ndFlow.addExcess(-cap);
            endNdFlow.addExcess(cap);
            //set end node height to be 1, thus the normal push can be performed
            //rather than initial push
            if(0!=cap)
            {
            	// Lifting a neighbour to height 1 puts it one level above the sink at 0, so its
            	// first regular push meets the admissibility test.
            	endNdFlow.setHeight(endNdFlow.getHeight()+1);
            	// the sink keeps what reaches it, as in push
            	if (pSinkId != endNdId)
            	    pActiveNdList.add(endNdFlow);
            }
        }
    }

    /**
     * Runs the whole computation once: preflow, discharge loop, then write-back. It appends to
     * results each original link with positive flow, without clearing the vector first, and
     * returns the sink's excess as the maximum flow.
     */
    public long getMaxFlow(Vector results)
    throws NetworkDataException, IOException
    {
        Link link = null;
        initializePreflow();

        // Always takes the head of the list, and discharge keeps going until that node is drained
        // and removed by push, so the loop ends when no node holds excess.
        while(!pActiveNdList.isEmpty()){
            FlowNode ndFlow = (FlowNode)pActiveNdList.getFirst();
            discharge(ndFlow);
        }
        //update the flow on the original link 
        //flow is distributed to the original network and it will cost
        //O(|E|) time
        updtOrigNetwork();

        Link[] links = pOrigNetwork.getLinkArray();
        for(int i = 0; i < links.length; i++)
        {
            link = links[i];
            if (0.0 < link.getFlow())
            {
            	results.add(link);
            }
        }

        Integer ndId = new Integer(pSinkId);
        FlowNode ndFlow = (FlowNode)pNodeMap.get(ndId);
        // Once no node is active, all flow that can arrive has collected at the sink, so its
        // excess is the flow value.
        long max_flow = ndFlow.getExcess();
        pNetwork.clear();
        return max_flow;
    }

  	/**
  	 * Replaces the named table with one row per non-placeholder FlowLink, holding the logical link
  	 * ID and its current flow, inserted as one batch.
  	 */
  	private void writeFlowNetwork(Connection con, String tableName)
	{
		String findTableSql = "SELECT count(*) FROM tab WHERE tname = '"+tableName+"'";
		String dropSql = "DROP TABLE "+tableName;
		String createSql="CREATE TABLE "+tableName+"  (LINK_ID  NUMBER, FLOW NUMBER) ";
		String insertSql = "INSERT INTO "+tableName+"  VALUES(?, ?) ";

		Statement stmt = null;
		PreparedStatement p=null;
		ResultSet rset = null;

		try
		{
			// Turns auto-commit off so the batch runs as one transaction, which is committed after
			// auto-commit is switched back on.
			con.setAutoCommit(false);
  			con.commit();
  			stmt  = con.createStatement();

			rset = stmt.executeQuery(findTableSql);

			// Queries the tab view by table name, and drops an existing table before creating a
			// new one.
			if (rset.next() && rset.getInt(1) > 0)
			{
				stmt.execute(dropSql);
			}

			stmt.execute(createSql);
			stmt.close(); stmt = null;

			p = con.prepareStatement(insertSql);

			Iterator iter = pFlowMap.values().iterator();
			while(iter.hasNext())
			{
            	HashMap subList = (HashMap)iter.next();
            	Iterator iter2 = subList.values().iterator();
            	while(iter2.hasNext())
            	{
                	FlowLink l = (FlowLink)iter2.next();
					if (!l.isImaginative())
					{
						p.setInt(1, l.getLink().getID());
						p.setDouble(2, l.getFlow());
						p.addBatch();
					}
			   	}
			}

			p.executeBatch();   		
 			con.setAutoCommit(true);
  			con.commit();
  			
   		}
  		catch (SQLException e)
  		{
  			// SQL errors are printed rather than thrown, so the caller cannot tell whether the
  			// table was written.
  			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		finally
  		{
	  		try
			{
			    if (null != rset)
	    	   	{
   		      	rset.close();
					rset=null;
	    	   	}

			    if (null != stmt)
	    	   	{
   		      	stmt.close();
					stmt = null;
	    	   	}

			    if (null != p)
	    	   	{
   		      	p.close();
					p = null;
	    	   	}
			 }
			 catch (SQLException e)
      	{
 			}
		}

	}
    
	/**
	 * Lists only nodes with nonzero excess and FlowLinks with nonzero flow, which keeps the dump
	 * focused on where flow actually is.
	 */
	public String toString()
	{
    	StringBuffer buf = null;
     	buf = new StringBuffer();
	    buf.append("Flow Node Information \n");
		
    	Collection flowNodes = pNodeMap.values();
	    Iterator iter = flowNodes.iterator();
    	while(iter.hasNext())
	    {
			FlowNode flowNode = (FlowNode)iter.next();

			if( 0 != flowNode.getExcess() )
			{
				buf.append(flowNode.toString());
			}
	    }
		
    	buf.append("\nFlow Link Information \n");
    	Iterator iter1 = pFlowMap.values().iterator();
    	while(iter1.hasNext())
    	{
        	HashMap subList = (HashMap)iter1.next();
         	Iterator iter2 = subList.values().iterator();
        	while(iter2.hasNext())
        	{
            	FlowLink l = (FlowLink)iter2.next();
				if( 0 != l.getFlow() )
				{
					buf.append(l.toString());
				}
        	}
    	}
		
    	buf.append("\n");
	
    	return buf.toString();
	}

    /**
     * Reads a stored network over an Oracle JDBC connection, then solves several source and sink
     * pairs in turn. Each run is timed and printed, and clear() is called after each.
     */
    public static void main(String args[])
    throws IOException, NetworkDataException
    	{
        FlowNetwork net = null;
        Connection conn = null;
	    try
    	    	{
	        DriverManager.registerDriver (new OracleDriver());
    	      	conn= DriverManager.getConnection("jdbc:oracle:thin:@db.example:1521:netdb",
                                            "<username>", "<password>");

    	      	Network net1 = NetworkManager.readNetwork(conn, "NYC_NET");
        	// The same vector is passed to every getMaxFlow call below, so it builds up links from
        	// all runs.
        	Vector flowLinks = new Vector();
    	
    	    	System.out.println("creating the flow network ...");
        	NDMTimer timer = new NDMTimer();

        	net = new FlowNetwork(net1, 39803926, 40129158);
        	long flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());
        	timer.reset();
		
        	net = new FlowNetwork(net1, 39748657, 39781164);
        	flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());

        	net = new FlowNetwork(net1, 39795713, 40138071);
        	timer.reset();
        	flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());

        	net = new FlowNetwork(net1, 39778960, 39782060);
        	timer.reset();
        	flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());

        	net = new FlowNetwork(net1, 40306883, 39973959);
        	timer.reset();
        	flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());

        	net = new FlowNetwork(net1, 39817774, 39816886);
        	timer.reset();
        	flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());

        	net = new FlowNetwork(net1, 40136045, 39821042);
        	timer.reset();
        	flow = net.getMaxFlow(flowLinks);
        	net.clear();
        	System.out.println("max flow is " + flow + "Processing time is " + timer.duration());

        	System.out.println("The Max Flow is " + flow);
    	    	}
	    catch (Exception e) 
	    {
	    	System.err.println(e.getMessage());
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	if (null != conn)
	    	{
	    		try
	    		{
	    			conn.close();
	    		}
	    		catch (SQLException e)
	    		{
	    		}
	    	}
	    }
    }
}
