/*
 * Splits a network into a given number of partitions of similar total node cost with few links cut
 * between them, and builds coarser hierarchy levels on top of that split. The in-memory path runs
 * from createHierarchy to partitionNetworkMem and then partitionConnectedNetworkMem. That method
 * coarsens the network repeatedly with coarsenNetworkMem, splits the smallest level with
 * initPartitionMemGG, and carries the split back down one level at a time with refineNetworkMem.
 * In this path a fine node's partition ID holds the ID of its coarse node until refinement
 * replaces it with a partition number. A second set of methods does similar steps with SQL on
 * node, link and map tables registered in user_sdo_network_metadata. The size bounds, average and
 * thresholds in the fields are shared by all of these, set by the constructor and reset by
 * partitionNetworkMem.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;

/**
 * Keeps the size bounds, thresholds and issued names between calls, so several passes on one
 * instance share them.
 */
class PartitionMultilevel {
    /**
     * The bounds exactly as given to the constructor; initPartition merges partitions whose cost
     * falls below the lower one.
     */
    private int pActMinNumNode = 0;
    private int pActMaxNumNode = 0;
    /**
     * A band narrowed by a third of the gap from each side: bounds 30 and 90 give 50 and 70.
     * initPartition fills partitions up to the upper value, and refineNetwork keeps partitions
     * inside the band.
     */
    private int pMinNumNode = 0;
    private int pMaxNumNode = 0;
    /**
     * Node count of the network being partitioned; partitionNetworkMem overwrites it with the
     * count of its own argument.
     */
    private int pTotalNumNode = 0;
    private String pSrcNetName;
    private Connection pConnection = null;
    /**
     * When true, initNetwork sums the link cost column of parallel links; when false each directed
     * node pair counts 1.
     */
    private boolean pIsCost = false;
    /**
     * Target partition cost set by partitionNetworkMem; because node costs are reset to 1 there,
     * it is a node count, kept as a fraction: 9 nodes in 2 parts give 4.5.
     */
    private double pAvgCostPartition = 0;
    /**
     * Fraction of the average allowed either way: 0.2 makes 80% to 120% of the average the range
     * used to classify components and to balance partitions.
     */
    private double pCostPartitionRelaxFactor = 0.2;
    /**
     * Coarsening stops once a coarsening step reports a count no larger than this.
     */
    private int pInitNumNode = 0;
    /**
     * Names issued by getRandName and getRandNameMem, created on first use, so a name already
     * issued by this instance is drawn again.
     */
    private HashMap pNetNameMap = null;
    /**
     * Largest total cost a coarse node may reach when nodes are merged; a node whose cost alone
     * reaches it is never merged.
     */
    private double pNdCostThreshold = 0;
    /**
     * pDebug enables detailed traces, pCurDebug the level-by-level progress messages.
     */
    private static boolean pDebug = false;
    private static boolean pCurDebug = false;
    /**
     * Partition number whose nodes coarsenNetwork keeps as separate targets, and which it gives to
     * each lone target it creates.
     */
    private static int pToKeep = 1;
    /**
     * Rows per batch when initPartition writes partition IDs to the node table.
     */
    private static int pBatchSz = 30;

    PartitionMultilevel() {
    }

    /**
     * Derives the narrowed size band from the bounds and, given a connection, reads the network
     * metadata. The node table is counted only when numNodes is 0, so a count passed in is kept as
     * given.
     */
    PartitionMultilevel(
        Connection conn, 
        String netName,
        int partitionLowerBound, 
        int partitionUpperBound, 
        int numNodes,
        boolean isCost)
        throws SQLException, NetworkDataException
    {
        // Equal bounds are rejected as well, so the gap used below is at least 1.
        if( partitionLowerBound >= partitionUpperBound )
        {
            throw new NetworkDataException(
                "the given lower bound of network partition is larger than the " +
                "given upper bound of network partition");
        }
        pMinNumNode = partitionLowerBound + (partitionUpperBound-partitionLowerBound)/3;
        pMaxNumNode = partitionUpperBound - (partitionUpperBound-partitionLowerBound)/3;
        pActMaxNumNode = partitionUpperBound;
        pActMinNumNode = partitionLowerBound;
        pTotalNumNode = numNodes;
        // Without a connection no metadata is read and numNodes is used as it stands.
        String name;
        if( conn != null )
        {
            pConnection = conn;
            pSrcNetName = new String( netName );
            NetworkMetadata metadata = NetworkManager.readNetworkMetadata( pConnection, pSrcNetName );
            name = metadata.getNodeGeomMetadata().getTableName();
            if( pTotalNumNode == 0 )
                pTotalNumNode = getNumNodes( name );

        }
        // The division is done on ints before widening, so pMaxNumNode 71 gives 35.0, not 35.5.
        pNdCostThreshold = pMaxNumNode / 2; 
        // Roughly ten times the expected partition count: 1000 nodes with pMinNumNode 50 give 200.
        pInitNumNode = (pTotalNumNode / pMinNumNode ) * 10;
        //approximate
        pIsCost = isCost;

    }

    /**
     * Adds levelsNum levels above a one-level network. Each round partitions the current level in
     * memory into the requested number of parts and creates one parent node per part at the next
     * level. Parents are joined by links whose cost sums the child links crossing between them.
     * Each child node points to its parent and each crossing child link to its parent link, and
     * the parent level, copied into a fresh network, is the next round's input.
     */
    public void createHierarchy(Network srcNetwork, int levelsNum, int[] nodesNums)
        throws NetworkDataException
    {
        if( null == srcNetwork )
            throw new NetworkDataException( "The given network is null" );
        if( 1 != srcNetwork.getNoOfHierarchyLevels())
            throw new NetworkDataException( 
                "The system can not create a network hierarchy for a network " + 
                "whose number of hierarchy level is not 1");
        if( levelsNum <= 1 || levelsNum > srcNetwork.getNoOfNodes() )
            throw new NetworkDataException(
                "Given hierarchy number should be larger  than 1 and much less " + 
                "than the total number of network nodes");
        if( null == nodesNums )
            throw new NetworkDataException( "The given node number array is null" );
        if( nodesNums.length != levelsNum )
            throw new NetworkDataException(
                "The length of the given node number  array does not equal to the " + 
                "given hierarchy number" );
        //
        int[] parNodesNums = new int[ levelsNum + 2 ];
        // parNodesNums holds 0, the node count, then the requested counts, so entry i+1 is the
        // count for round i and each must be smaller than the one before: 1000 nodes with {50, 5}
        // give 0, 1000, 50, 5, making 50 parents in round 1 and 5 in round 2.
        parNodesNums[0] = 0;
        parNodesNums[1] = srcNetwork.getNoOfNodes();
        for(int i=0; i<levelsNum; i++)
        {
            parNodesNums[i+2] = nodesNums[i];
            if( parNodesNums[i+1] <= parNodesNums[i+2] )
                throw new NetworkDataException(
                    "The number of nodes at a lower  level should be " + 
                    "greather than the number of nodes at a higher level");

        }
        int netSRID = 0;
        int netDim = 0;
        // SRID and dimension are read from the node with the highest ID and used for every parent
        // point and link geometry.
        if( srcNetwork.isSpatial() )
        {
            Node node = srcNetwork.getNode( srcNetwork.getMaxNodeID() );
            netSRID = node.getGeometry().getSRID();
            netDim = node.getGeometry().getDimensions();
        }
        //
        Node[] nodeArray = null;
        HashMap partitionLinks = new HashMap();
        //nodes in a higher level set
        Node[] pNodes;
        //links in higher level set
        Link[] pLinks;
        //record new created links
        LinkedList newLinks = new LinkedList();
        //
        Network srcNet = initNetworkMem( srcNetwork );
        // srcNet starts as initNetworkMem's unit-cost clone; its nodes are matched to the source's
        // nodes by ID below.
        for(int i=1; i <= levelsNum; i++)
        {
            int noNodes = parNodesNums[i+1];
            //
            partitionNetworkMem( srcNet, noNodes );
            //
            int newNodeId = srcNetwork.getMaxNodeID()+1;
            // The working network's nodes carry the partition numbers just computed; the source
            // node with the same ID receives the parent.
            nodeArray = srcNet.getNodeArray();
            //
            pNodes = new Node[ noNodes ];
            for(int j=0; j<noNodes; j++)
            {
                // New parents take consecutive IDs above the current highest node ID, so they can
                // be found by arithmetic below.
                pNodes[j] = new NodeImpl( newNodeId++ );
                pNodes[j].setHierarchyLevel(i+1);
            }
            srcNetwork.addNodes( pNodes );
            // After adding noNodes nodes above the old highest ID, subtracting noNodes gives that
            // old ID back, so partition p maps to node parNodeId + p: with an old maximum of 1000
            // and 50 parts, partition 1 goes to node 1001 and partition 50 to node 1050.
            int parNodeId = srcNetwork.getMaxNodeID() - noNodes;
            //
            int[] geoCounterDim = null;
            if( srcNetwork.isSpatial() )
            {
                // geoCounterDim counts, per parent, the children already averaged into its
                // position, indexed by partition number minus 1.
                geoCounterDim = new int[ noNodes ];
                for(int k=0; k<geoCounterDim.length; k++)
                    geoCounterDim[k] = 0;
            }
            for(int j=0; j<nodeArray.length; j++)
            {
                Node childNode = nodeArray[j];
                //
                Node parNode = srcNetwork.getNode( 
                    parNodeId + childNode.getPartitionID() );
                //
                Node realChildNode = srcNetwork.getNode( childNode.getID() );
                realChildNode.setParentNode( parNode );
                //
                if( srcNetwork.isSpatial() && null != realChildNode.getMDPoint() )
                {
                    // Partition numbers run from 1, so the counter index is one less.
                    int parPart = childNode.getPartitionID()-1;
                    //
                    int childCost = geoCounterDim[parPart]++;
                    //
                    double childGeo[] = realChildNode.getOrd();
                    //
                    MDPoint parMDPoint = parNode.getMDPoint();
                    // The first child seeds the parent's point as a copy; its count is 0, so the
                    // average below leaves that point unchanged.
                    if( null == parMDPoint )
                    {
                        parMDPoint = new MDPointImpl(realChildNode.getMDPoint());
                        parNode.setMDPoint( parMDPoint );
                    }
                    //
                    double[] parGeo = parMDPoint.getOrd();
                    //
                    for(int k=0; k<childGeo.length; k++)
                    {
                        // A running mean of child positions: children at x 2, 4 and 9 give 2, then
                        // (2*1+4)/2 = 3, then (3*2+9)/3 = 5.
                        parNode.setOrd( k, (parGeo[k]*childCost + childGeo[k])/(childCost+1) );
                    }
                }
                //
                realChildNode.setPartitionID( 0 );
            }
            if( srcNetwork.isSpatial() )
            {
                for(int j=0; j<pNodes.length; j++)
                {
                    if( null == pNodes[j].getMDPoint() )
                        continue;
                    // A parent none of whose children had a point gets no geometry.
                    pNodes[j].setGeometry( pNodes[j].getMDPoint().toGeometry() );
                }
            
            }
            //
            int newLinkId = srcNetwork.getMaxLinkID()+1;
            // partitionLinks maps the smaller parent ID to a map from the larger parent ID to the
            // parent link, so each pair of parents gets a single link whatever the direction of
            // the child links.
            partitionLinks.clear();

            // The links at hierarchy level i: the source links in round 1, and in later rounds the
            // parent links created in the round before.
            pLinks = srcNetwork.getLinkArray( i );
            for(int j=0; j<pLinks.length; j++)
            {
                int srcPartId = ((NodeImpl)pLinks[j].getStartNode()).getParentNodeID();
                int dstPartId = ((NodeImpl)pLinks[j].getEndNode()).getParentNodeID();
                // Links whose ends share a parent get no parent link.
                if(  srcPartId != dstPartId )
                {
                    Link newLink = null;
                    if( srcPartId > dstPartId )
                    {
                        int tmpId = srcPartId;
                        srcPartId = dstPartId;
                        dstPartId = tmpId;
                    }
                    //
                    Integer srcKey = new Integer( srcPartId );
                    HashMap partLnkMap = (HashMap)partitionLinks.get(srcKey);
                    //
                    if( null == partLnkMap )
                    {
                        partLnkMap = new HashMap();
                        partitionLinks.put( srcKey, partLnkMap );
                    }
                    //
                    Integer dstKey = new Integer( dstPartId );
                    newLink = (Link)partLnkMap.get( dstKey );
                    //
                    if(null == newLink )
                    {
                        Node srcParNode = srcNetwork.getNode( srcPartId );
                        Node dstParNode = srcNetwork.getNode( dstPartId );
                        //
                        newLink = new LinkImpl( newLinkId++, null, 
                            srcParNode, dstParNode, true, 
                            pLinks[j].getCost(), i+1, null, null );
                        //
                        if(srcNetwork.isSpatial())
                        {
                            // parGeo holds the start parent's netDim ordinates followed by the end
                            // parent's, giving a straight two-point line.
                            double parGeo[] = new double[netDim*2];
                            double srcGeo[] = srcParNode.getMDPoint().toArray();
                            System.arraycopy( srcGeo, 0, parGeo, 0, netDim );
                            double dstGeo[] = dstParNode.getMDPoint().toArray();
                            System.arraycopy( dstGeo, 0, parGeo, netDim, netDim );
                            newLink.setGeometry(JGeometry.createLinearLineString(parGeo, netDim, netSRID));
                        }

                        srcNetwork.addLink( newLink );
                        newLinks.add( newLink );
                    }else{
                        // Each further crossing link adds its cost: child links of cost 2 and 3
                        // between the same two parents give one parent link of cost 5.
                        newLink.setCost(newLink.getCost() + 
                            pLinks[j].getCost());
                    }
                    partLnkMap.put( dstKey, newLink );
                    pLinks[j].setParentLink( newLink );

                }
            }
            //release connected network
            if( srcNet != srcNetwork )
                srcNet.clear();
            // Except after the last round, the parent nodes and new links are copied into a fresh
            // network with a random name, which becomes srcNet; newLinks is drained here so it
            // holds only the next round's links.
            if( i != levelsNum )
            {
                String netName = getRandNameMem( srcNetwork.getName() );
                if( !srcNetwork.isSpatial() )
                    srcNet = NetworkFactory.createLogicalNetwork( netName, 1, false );
                else
                    srcNet = NetworkFactory.createSDONetwork( netName, 1, false, netSRID, netDim );
                for(int j=0; j<pNodes.length; j++)
                {
                    srcNet.addNode( new NodeImpl( pNodes[j] ) );
                }
                while( newLinks.size() > 0 )
                {
                    Link tmpLink = (Link)newLinks.removeFirst();
                    srcNet.addLink( new LinkImpl( tmpLink, srcNet ) );
                }
            }
            //
        }
        // One level for the source plus one per round.
        srcNetwork.setNoOfHierarchyLevels(levelsNum+1);
        // The debug dump lists each level's nodes with parent IDs and links with parent link IDs;
        // the top level has no parents to print.
        if( pDebug )
        {
            for(int i=1; i<=srcNetwork.getNoOfHierarchyLevels(); i++)
            {
                System.out.println("**** Hierarchy "+i+" ****");
                System.out.println();
                nodeArray = srcNetwork.getNodeArray( i );
                System.out.println("Total number of nodes is "+nodeArray.length);

                for(int j=0; j<nodeArray.length; j++)
                {
                    System.out.print("Node id = "+nodeArray[j].getID() );
                    if( i!= srcNetwork.getNoOfHierarchyLevels() )
                    {
                        System.out.println( "  parent node id = "+
                            ((NodeImpl)nodeArray[j]).getParentNodeID());
                    }else{
                        System.out.println();
                    }
                }
                //
                Link[] linkArray = srcNetwork.getLinkArray( i );
                System.out.println("Total number of links is "+linkArray.length);
                for(int j=0; j<linkArray.length; j++)
                {
                    System.out.print("Link id = "+linkArray[j].getID());
                    if( i != srcNetwork.getNoOfHierarchyLevels() &&
                        ((LinkImpl)linkArray[j]).getParentLink() != null )
                    {
                        System.out.println( "  parent link id = "+
                            ((LinkImpl)linkArray[j]).getParentLinkID());
                    }else{
                        System.out.println();
                    }
                }
            }
        }
    }

    /**
     * Draws names of at most the first five prefix characters plus 0..9999 until neither a network
     * nor a table carries the name and this instance has not issued it before. On SQLException the
     * error is printed and the last name tried, or null, is returned.
     */
    private String getRandName( String netPrefix )
        throws SQLException
    {
        if( null == pNetNameMap )
            pNetNameMap = new HashMap();
        // A clock seed makes two calls within one millisecond draw the same numbers; the
        // pNetNameMap test pushes the second call past the first call's name.
        Random random = new Random( System.currentTimeMillis() );
        int ranNum = 0;
        String randName = null;
        int retVal = 0;
        int j=0;
        Statement stmt = null;
        ResultSet rSet = null;
        try{
            stmt = pConnection.createStatement();
            do{
                ranNum = random.nextInt();
                j=0;
                // Negative draws are negated so the suffix is taken from a non-negative number.
                if( ranNum > 0 )
                    j = ranNum;
                else
                    j = -ranNum;
                // A longer prefix keeps only its first five characters, so a name has at most five
                // characters plus four digits.
                if( netPrefix.length() > 5 )
                    netPrefix = netPrefix.substring( 0,5 );
                randName = new String( netPrefix.concat( Integer.toString( (j%10000) ) ) );
                stmt.execute("SELECT count(*)"+
                    " FROM user_sdo_network_metadata"+
                    "  WHERE network = '"+randName+"'");
                rSet = stmt.getResultSet();
                retVal=0;
                if( rSet.next() )
                    retVal = rSet.getInt(1);
                stmt.execute("SELECT count(*) FROM tab "+
                    " WHERE tname = UPPER('"+randName+"')");
                rSet = stmt.getResultSet();
                if( rSet.next() )
                    retVal += rSet.getInt(1);
            }while( retVal != 0 || null != pNetNameMap.get( randName ) );
            // The name is recorded although nothing is created here, so later calls on this
            // instance skip it.
            pNetNameMap.put( randName, new Integer(0) );

        }catch( SQLException ex ){
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }finally{
            try{
                if( stmt != null )
                    stmt.close();
                if( rSet != null )
                    rSet.close();
            }catch( SQLException ex ){}
        }
        return randName;
    }

    /**
     * Same draw as getRandName without any database check: only names this instance issued are
     * avoided. The remainder keeps the sign of nextInt, so suffixes run from -9999 to 9999: a draw
     * of -123456 gives the suffix -3456. Prefixes longer than five characters are cut to five.
     */
    private String getRandNameMem(String netPrefix)
    {
        if( null == pNetNameMap )
            pNetNameMap = new HashMap();
        Random random = new Random( System.currentTimeMillis() ); 
        String randName = null;
        int ranNum = 0;
        while(true)
        {
            ranNum = random.nextInt();
            if( netPrefix.length() > 5 )
                netPrefix = netPrefix.substring( 0,5 );
            randName = new String( netPrefix.concat( Integer.toString( (ranNum%10000) ) ) );
            if(null == pNetNameMap.get( randName ) )
            {
                pNetNameMap.put(randName, new Integer(0));
                break;
            }
        }
        return randName;
    }

    /**
     * Measures the cut of a partitioned network held in tables: with isCost the sum of the link
     * cost column over links whose ends lie in different partitions, otherwise the number of such
     * links. Returns 0 when the node table has no partition IDs, and also when a query fails,
     * after printing the error.
     */
    public double getExternalCost( boolean isCost, String networkName )
        throws SQLException, NetworkDataException
    {
        double retVal = 0;
        //
        NetworkMetadata metadata = NetworkManager.readNetworkMetadata(
            pConnection, networkName );
        String costColName = metadata.getLinkCostColumn();
        String linkTable = metadata.getLinkGeomMetadata().getTableName();
        String nodeTable = metadata.getNodeGeomMetadata().getTableName();
        Statement stmt = null;
        ResultSet dbRs = null;
        ResultSet rs = null;
        try{
            stmt = pConnection.createStatement();
            //
            stmt.execute(
                "SELECT COUNT(DISTINCT partition_id)"+
                "   FROM "+nodeTable);
            // COUNT(DISTINCT) ignores nulls, so a partition column holding only nulls gives 0 and
            // the sum is skipped.
            rs = stmt.getResultSet();
            if( rs.next() )
            {
                if( rs.getInt(1) > 0 )
                {
                    if( isCost )
                    {
                        // Each crossing link satisfies exactly one branch, the one where a is the
                        // end in the lower partition, so it counts once: links of cost 3 and 4
                        // between partitions 1 and 2 give 7, or 2 without isCost. An end with a
                        // null partition satisfies neither branch.
                        stmt.execute(
                            "SELECT  SUM(l."+costColName+")"+
                            "  FROM "+linkTable+" l, "+
                                nodeTable+" a, "+
                                nodeTable+" b"+
                            "  WHERE (a.node_id = l.start_node_id AND"+
                            "         b.node_id = l.end_node_id AND"+
                            "         a.partition_id < b.partition_id ) OR "+
                            "        (a.node_id = l.end_node_id AND"+
                            "         b.node_id = l.start_node_id AND"+
                            "         a.partition_id < b.partition_id) ");


                    }else{
                        stmt.execute(
                            "SELECT  count(*) "+
                            " FROM "+linkTable+" l, "+
                            nodeTable+" a, "+
                            nodeTable+" b "+
                            " WHERE (a.node_id = l.start_node_id AND "+
                            "        b.node_id = l.end_node_id AND "+
                            "        a.partition_id < b.partition_id ) OR "+
                            "       (a.node_id = l.end_node_id AND "+
                            "        b.node_id = l.start_node_id AND "+
                            "        a.partition_id < b.partition_id) ");


                    }
                    dbRs = stmt.getResultSet();
                    if( dbRs.next() )
                        retVal = dbRs.getDouble( 1 );

                }
            }
        }catch( SQLException ex){
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }finally{
            try{
                if( dbRs != null )
                    dbRs.close();
                if( rs != null )
                    rs.close();
                if( stmt != null )
                    stmt.close();
            }catch( SQLException ex ){}
        }

        return retVal;
    }

    /**
     * Builds a node for a coarser level; coarsenNetworkMem passes -1 as partition so the node
     * counts as unassigned at the next coarsening.
     */
    private Node createNode( int nodeId, double cost, int partId, int hierarchyLevel ){
        Node retNode = new NodeImpl(nodeId);
        retNode.setCost(cost);
        retNode.setPartitionID(partId);
        retNode.setHierarchyLevel(hierarchyLevel);
        return retNode;
    }

    /**
     * Sums the costs of links whose ends have different partition IDs, each link once whatever its
     * direction; a null link array gives 0.
     */
    private double getExternalCost( Network network )
    {
        Link[] linkArray = network.getLinkArray();
        double retVal = 0;
        if( null==linkArray )
            return retVal;
        for(int i=0; i<linkArray.length; i++)
        {
            Link link = linkArray[i];
            Node startNode = link.getStartNode();
            Node endNode = link.getEndNode();
            if( startNode.getPartitionID() != endNode.getPartitionID() )
            {
                retVal = retVal + link.getCost();
            }
        }
        return retVal;
    }


    /**
     * Row count of the table; 0 when the table is empty or the query fails, the failure being
     * printed.
     */
    private int getNumNodes( String tableName)
    {
        int retVal = 0;
        Statement stmt = null;
        ResultSet dbRs = null;
        try{
            stmt = pConnection.createStatement();
            stmt.execute(
                "SELECT count(*) "+
                "  FROM "+tableName);
            dbRs = stmt.getResultSet();
            if( dbRs.next() )
            {
                retVal = dbRs.getInt( 1 );
            }
        }catch( SQLException ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
        }finally{
            try{
                if( dbRs != null )
                    dbRs.close();
                if( stmt != null )
                    stmt.close();
            }catch(SQLException ex){}
        }
        return retVal;
    }

    /**
     * Moves node into node2's partition and shifts node's cost between the two entries of
     * partitionArray, which is indexed by partition number. The costs are adjusted while node
     * still reports its old partition: moving a node of cost 2 from partition 1 (cost 10) to
     * partition 3 (cost 7) leaves 8 and 9.
     */
    void moveNode( Node node, Node node2, double[] partitionArray )
        throws NetworkDataException
    {
        partitionArray[ node.getPartitionID() ] = 
            partitionArray[ node.getPartitionID() ] - node.getCost();
        //
        partitionArray[ node2.getPartitionID() ] = 
            partitionArray[ node2.getPartitionID() ] + node.getCost();
        //
        node.setPartitionID( node2.getPartitionID() );
        //
    }

    /**
     * Copies each node's partition ID onto the node with the same ID in origNet; every node of
     * network must exist there.
     */
    private void populatePartition( Network network, Network origNet )
        throws NetworkDataException
    {
        Node[] nodeArray = network.getNodeArray();
        for(int i=0; i<nodeArray.length; i++)
        {
            Node node = nodeArray[i];
            origNet.getNode( node.getID() ).
                setPartitionID( node.getPartitionID() );
        }
    }

    /**
     * Gives the nodes of network partition numbers 1 to partitionNo and returns the cut on
     * network's own link costs. The work runs on a unit-cost copy. A connected copy goes whole to
     * the multilevel partitioner; otherwise each component is kept as one partition, split into
     * several, or packed with others, depending on its size against the average, and the numbers
     * are copied back.
     */
    double partitionNetworkMem( Network network, int partitionNo )
        throws NetworkDataException
    {
        // partitionNo must lie between 2 and the node count: 10 nodes allow 2 to 10 parts.
        if( partitionNo < 2 || partitionNo > network.getNoOfNodes() )
            throw new NetworkDataException( 
                partitionNo + " is not valid partition number" );
        //
        pTotalNumNode = network.getNoOfNodes();
        // The average is not truncated: 9 nodes in 2 parts give 4.5.
        // The threshold and coarsening stop size set from the constructor are replaced here.
        pAvgCostPartition = (double)pTotalNumNode/partitionNo;
        //
        pNdCostThreshold = pAvgCostPartition/2;
        //
        pInitNumNode = partitionNo*10;
        // Coarsening stops near ten nodes per partition but at most 3000: 50 parts give 500, 400
        // parts give 3000 rather than 4000.
        if( pInitNumNode > 3000 )
            pInitNumNode = 3000;
        //
        Network network1 = initNetworkMem( network );
        // findConnectedComponents numbers each node's component, read back below through
        // getComponentNo, and returns the count used to size the lists.
        int numComponents = NetworkManager.findConnectedComponents( network1 );
        if( pDebug )
            System.out.println( "numComponents = "+numComponents );
        if( numComponents == 1 )
        {
            // The partition numbers left on network1's nodes are copied back by node ID.
            partitionConnectedNetworkMem( network1, partitionNo );
            //
            populatePartition( network1, network );
            //
            return getExternalCost( network );
        }
        //
        HashMap componentMap = new HashMap();
        // Component numbers are used as indexes 0..numComponents, so one more list and counter
        // than numComponents are made. Components are numbered from 1, so list 0 stays empty.
        for(int i=0; i<=numComponents; i++)
        {
            componentMap.put( new Integer( i ), new LinkedList() );
        }
        Node[] nodeArray = network1.getNodeArray();
        //
        int[] countSizes = new int[numComponents+1];
        for(int i=0; i<=numComponents; i++)
            countSizes[i]=0;
        // countSizes is filled only for the debug print.
        if( pDebug )
        {
            for(int i=0; i<nodeArray.length; i++)
            {
                countSizes[nodeArray[i].getComponentNo()]++;
            }
        
            for(int i=0; i<=numComponents; i++)
                System.out.println(" component "+i+" has "+countSizes[i]+" nodes ");

        }
        //group the nodes by component no
        int compNo;
        for(int i=0; i<nodeArray.length; i++)
        {
            compNo = nodeArray[i].getComponentNo();
            LinkedList nodeArrayList = (LinkedList)componentMap.get(new Integer(compNo));
            nodeArrayList.addLast( nodeArray[i] );
        }
        //
        LinkedList smallNodeArrayList = new LinkedList();
        LinkedList largeNodeArrayList = new LinkedList();
        LinkedList mediumNodeArrayList = new LinkedList();
        // With an average of 100 and relax factor 0.2, a component of up to 80 nodes is small, one
        // above 80 up to 120 is medium, and one above 120 is large.
        for(int i=1; i<=numComponents; i++)
        {
            LinkedList nodeArrayList = (LinkedList)componentMap.get( new Integer(i) );
            // small amount nodes
            if( nodeArrayList.size() <= 
                pAvgCostPartition*( 1-pCostPartitionRelaxFactor) )
            {
                smallNodeArrayList.addLast( nodeArrayList );
            }else if( nodeArrayList.size() <= 
            pAvgCostPartition*( 1+pCostPartitionRelaxFactor) ){
                //medium amount nodes
                mediumNodeArrayList.addLast( nodeArrayList );
            }else{
                // large amount nodes
                largeNodeArrayList.addLast( nodeArrayList );
            }
        }
        //
        int partNo = 1;
        //
        LinkedList tempNodeArrayList = null;
        //
        Node tmpNode = null;
        //
        while( mediumNodeArrayList.size() > 0  )
        {
            // Each medium component becomes one partition as it stands, numbered from 1. Once all
            // partitions are used, the rest are placed like small components.
            tempNodeArrayList = (LinkedList)mediumNodeArrayList.removeFirst();
            if( partNo > partitionNo )
            {
                smallNodeArrayList.addLast( tempNodeArrayList );
                continue;
            }
            while( tempNodeArrayList.size() > 0 )
            {
                tmpNode = (Node)tempNodeArrayList.removeFirst();
                tmpNode.setPartitionID( partNo );
            }
            partNo++;
        }
        //
        int noPartToUse;
        Network pNetwork = null;
        while( largeNodeArrayList.size() > 0 )
        {
            // A large component gets floor(size / average) partitions of its own: 250 nodes with
            // an average of 100 give 2. It is rebuilt as a separate unit-cost network from copies
            // of its nodes and all their incident links, which never leave the component. It gets
            // no more than the partitions left, and with none left it is placed like a small one.
            tempNodeArrayList = (LinkedList)largeNodeArrayList.removeFirst();
            //
            noPartToUse = ( int )(tempNodeArrayList.size() / pAvgCostPartition );
            if( noPartToUse > partitionNo - partNo + 1 )
                noPartToUse = partitionNo - partNo + 1;
            if( noPartToUse < 1 )
            {
                smallNodeArrayList.addLast( tempNodeArrayList );
                continue;
            }
            //
            pNetwork = NetworkFactory.createLogicalNetwork(
                getRandNameMem( network1.getName() ), 1, false );
            HashSet linkSet = new HashSet();
            ListIterator listIterator = tempNodeArrayList.listIterator();
            while( listIterator.hasNext() )
            {
                tmpNode = (Node)listIterator.next();
                Node pNode = new NodeImpl( tmpNode.getID() );
                // Copies start unassigned at partition -1 with cost 1, the state coarsenNetworkMem
                // expects.
                pNode.setPartitionID( -1 );
                pNode.setCost( 1 );
                pNetwork.addNode( pNode );
                //
                Link[] linkArray = tmpNode.getIncidentLinks();
                for(int i=0; i<linkArray.length; i++)
                {
                    linkSet.add( linkArray[i] );
                }
            }
            Iterator linkIterator = linkSet.iterator();
            while( linkIterator.hasNext() )
            {
                Link tLink = (Link)linkIterator.next();
                Node sNode = pNetwork.getNode( tLink.getStartNode().getID() );
                Node eNode = pNetwork.getNode( tLink.getEndNode().getID() );
                // Links are rebuilt between the copies, looked up by ID in pNetwork; linkSet drops
                // the second sighting each link gets from being incident to both of its ends.
                pNetwork.addLink( new LinkImpl( tLink.getID(), sNode, eNode, tLink.getCost() ) );
            }
            partitionConnectedNetworkMem( pNetwork, noPartToUse );
            // The component's partitions 1..noPartToUse are renumbered from partNo on.
            Node[] partNodes = pNetwork.getNodeArray();
            for(int i=0; i<partNodes.length; i++)
                partNodes[i].setPartitionID( partNodes[i].getPartitionID()+partNo-1 );
            // The shifted numbers are written onto network1's nodes by ID.
            populatePartition( pNetwork, network1 );
            partNo += noPartToUse;
        }
        //rest of components
        if( partNo > partitionNo )
            partNo = partitionNo;
        // restComponentsPart is the first partition open to small components; partNo was capped
        // first so that, with every partition used, small components still share the last one.
        // assignedNodes[k] counts only the nodes placed into partition restComponentsPart + k from
        // here on.
        int restComponentsPart = partNo;
        LinkedList[] restComponentsCol = new LinkedList[ smallNodeArrayList.size() ];
        int index = 0;
        //putting small components into restComponentsCol
        while( smallNodeArrayList.size() > 0 )
        {
            tempNodeArrayList = (LinkedList)smallNodeArrayList.removeFirst();
            restComponentsCol[index++] = tempNodeArrayList;
        }
        // ListLengthComparator sets the order in which small components are packed.
        Arrays.sort( restComponentsCol, new ListLengthComparator() );
        int[] assignedNodes = new int[ partitionNo - restComponentsPart +1 ];
        for(int i=0; i<assignedNodes.length; i++)
            assignedNodes[i]=0;
        double dCnt = 0;
        double tCnt = 0;
        int restIndex = 0;
        //
        while( restIndex < restComponentsCol.length )
        {
            tempNodeArrayList = restComponentsCol[restIndex];
            // A component that would push the current partition past the average goes where it
            // misses the average by less: with an average of 100 and 70 placed, one of 40
            // overshoots by 10, less than the 30 left, so it joins and the partition closes; one
            // of 80 overshoots by 50 and starts the next partition instead.
            if( tempNodeArrayList.size() + assignedNodes[partNo-restComponentsPart]
                > pAvgCostPartition )
            {
                dCnt = tempNodeArrayList.size() + assignedNodes[ partNo-restComponentsPart]
                    - pAvgCostPartition;
                tCnt = pAvgCostPartition - assignedNodes[partNo - restComponentsPart];
                if( dCnt < tCnt )
                {
                    assignedNodes[partNo - restComponentsPart]+=tempNodeArrayList.size();
                    //
                    while( tempNodeArrayList.size() > 0 )
                    {
                        tmpNode = (Node)tempNodeArrayList.removeFirst();
                        tmpNode.setPartitionID( partNo );
                    }
                    //
                    partNo++;
                    restIndex++;
                    // Once the last partition is closed, the loop ends and the remaining
                    // components go to the least-filled partitions below.
                    if( partNo <= partitionNo )
                        continue;
                    else
                        break;
                }else{
                    partNo++;
                    if( partNo <= partitionNo )
                    {
                        assignedNodes[ partNo - restComponentsPart ] += 
                            tempNodeArrayList.size();
                        //
                        while( tempNodeArrayList.size() > 0 )
                        {
                            tmpNode = (Node)tempNodeArrayList.removeFirst();
                            tmpNode.setPartitionID( partNo );
                        }
                        //
                        restIndex++;
                        continue;
                    }else
                        break;
                }
            }else{
                // A component that fits keeps the current partition open for more.
                assignedNodes[ partNo-restComponentsPart] += tempNodeArrayList.size();
                //
                while( tempNodeArrayList.size() > 0 )
                {
                    tmpNode = (Node)tempNodeArrayList.removeFirst();
                    tmpNode.setPartitionID( partNo );
                }
                //
                restIndex++;
            }
        }
        //put the remaining components into the least filled partitions
        while( restIndex < restComponentsCol.length )
        {
            // On equal counts the lowest partition wins, since only a strictly smaller count
            // replaces the choice.
            double min = Double.MAX_VALUE;
            int useIndex=0;
            for(int i=0; i<(partitionNo-restComponentsPart+1); i++)
            {
                if( assignedNodes[i] < min )
                {
                    useIndex=i;
                    min = assignedNodes[i];
                }
            }
            tempNodeArrayList = restComponentsCol[restIndex];
            restIndex++;
            assignedNodes[useIndex]+=tempNodeArrayList.size();
            while( tempNodeArrayList.size() > 0 )
            {
                tmpNode = (Node)tempNodeArrayList.removeFirst();
                tmpNode.setPartitionID( useIndex + restComponentsPart );
            }
        }
        // The cut is measured on the caller's network with its own link costs, as in the
        // connected case.
        populatePartition( network1, network );
        return getExternalCost( network );
    }

    /**
     * Multilevel partitioning of a connected network. coarsenNetworkMem runs at least once and
     * repeats, pushing each level's input on the front of netList, until the returned count is no
     * more than pInitNumNode. initPartitionMemGG splits the coarsest level; then levels are popped
     * with the input network last, and refineNetworkMem carries the split down one level at a time
     * and improves it. The input's nodes end holding partition numbers.
     */
    void partitionConnectedNetworkMem( Network network, int partitionNo )
        throws NetworkDataException
    {
        int level = 2;
        Network retNet = network;
        Network pNetwork = null;
        LinkedList netList = new LinkedList();
        while(true)
        {
            pNetwork = NetworkFactory.createLogicalNetwork(
                getRandNameMem(network.getName()), 1, false );
            // nodeNum is the number of coarse nodes created plus one: 200 new nodes report 201.
            int nodeNum = coarsenNetworkMem( retNet, pNetwork, level );
            // addFirst makes the list run from the last input back to the network passed in, the
            // order in which refinement needs them.
            netList.addFirst( retNet );
            retNet = pNetwork;
            level++;
            // stop coarsening once the network is small enough
            if( nodeNum <= pInitNumNode )
                break;
        }
        double curExternalCost = initPartitionMemGG( retNet, partitionNo );
        if( pCurDebug )
        {
            System.out.println("The cost of the network "+retNet.getName()+" is "+curExternalCost);
        }
        double nxtExternalCost = 0;
        if( pCurDebug )
            System.out.println( "Dequeue: The content of net list is "+retNet.getName()+"  ");
        while( netList.size() != 0 )
        {
            pNetwork = (Network)netList.removeFirst();
            if( pCurDebug )
                System.out.println(pNetwork.getName()+"  ");
            // The finer network's nodes still hold their coarse node's ID as partition ID;
            // refineNetworkMem replaces it with that coarse node's partition number before moving
            // nodes.
            nxtExternalCost = refineNetworkMem( retNet, pNetwork, curExternalCost, 
                partitionNo );
            //
            if( pCurDebug )
                System.out.println("curCost = "+curExternalCost+" nxtCost = "+nxtExternalCost);
            curExternalCost = nxtExternalCost;
            retNet = pNetwork;
            //
        }
    }

    /**
     * Reads a network of fixed name, coarsens it in memory under database-checked random names
     * until the returned count is at most pInitNumNode, and partitions the coarsest level with
     * initPartition, which writes the result into that level's node table. On SQLException the
     * message is printed, and the catch block drops the _link$, _node$ and _map$ tables that tab
     * lists for the levels held in netList.
     */
    void partitionNetwork()
        throws SQLException, NetworkDataException
        {
        Statement stmt = null;
        ResultSet rSet = null;
        Network pNetwork = null;
        LinkedList netList = new LinkedList();
        try{
            stmt = pConnection.createStatement();
            String initNetworkName = new String("INITNET4001");
            int level = 2;
            //
            pNetwork = NetworkManager.readNetwork(
                pConnection, initNetworkName, true );
            if( pCurDebug )
                System.out.println("Enque: The content of net list is "+pNetwork.getName()+"  ");
            //
            while(true){
                Network nxtNetwork = NetworkFactory.createLogicalNetwork(
                    getRandName(pSrcNetName), 1, false );
                int nodeNum = coarsenNetworkMem( pNetwork, nxtNetwork, level );
                //
                netList.addFirst( pNetwork );
                //
                pNetwork = nxtNetwork;
                level++;
                // stop coarsening once the network is small enough
                if( nodeNum <= pInitNumNode )
                    break;
            }
            // The coarsest network is pushed too, so netList holds every level with the coarsest
            // first.
            netList.addFirst( pNetwork );
            //
            double curExternalCost = initPartition(pNetwork);
            if( pCurDebug )
            {
                System.out.println("The cost of the network "+
                    pNetwork.getName()+" is "+curExternalCost);
            }
        }catch( SQLException ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
            //Remove all temporary tables
            while( netList.size() > 1 )
            {
                String name = (String)netList.removeFirst();
                String linkTableName = new String( name.concat( "_link$" ) );
                stmt.execute("SELECT count(*) from tab where tname = '"+linkTableName+"'");
                rSet = stmt.getResultSet();
                if( rSet.next() & rSet.getInt(1) > 0 )
                    stmt.execute("DROP TABLE "+linkTableName );
                //
                String nodeTableName = new String( name.concat( "_node$" ) );
                stmt.execute("SELECT count(*) from tab where tname = '"+nodeTableName+"'");
                rSet = stmt.getResultSet();
                if( rSet.next() & rSet.getInt(1) > 0 )
                    stmt.execute("DROP TABLE "+nodeTableName );
                //
                String mapTableName = new String( name.concat( "_map$" ) );
                stmt.execute("SELECT count(*) from tab where tname = '"+mapTableName+"'");
                rSet = stmt.getResultSet();
                if( rSet.next() & rSet.getInt(1) > 0 )
                    stmt.execute("DROP TABLE "+mapTableName );
            }
            if( 1 == netList.size() )
            {
                pNetwork = (Network)netList.removeFirst();
                String linkTableName = pNetwork.getMetadata().getLinkGeomMetadata().getTableName();
                stmt.execute("SELECT count(*) from tab where tname = '"+linkTableName+"'");
                rSet = stmt.getResultSet();
                if( rSet.next() & rSet.getInt(1) > 0 )
                    stmt.execute("DROP TABLE "+linkTableName );
            }
        }finally{
            try{
                if( null != stmt )
                    stmt.close();
                if( null != rSet )
                    rSet.close();
            }catch( SQLException ex ){}
        }
    }
    /**
     * Builds an undirected link table for the source network and registers it as a new network
     * sharing the source node table. Parallel links in one direction are merged first. A pair of
     * opposite links then becomes one row, oriented from the smaller to the larger node ID, with
     * their costs added. For example, 3 to 7 with cost 2 and 7 to 3 with cost 5 become 3 to 7 with
     * cost 7. Without pIsCost each direction counts 1, so that pair gets cost 2. Returns the new
     * name; an SQLException from a statement is printed and thrown on.
     */
    String initNetwork()
        throws SQLException, NetworkDataException
    {
        //create unique network name
        Statement stmt = null;
        String srcName = new String( pSrcNetName );
        // Five names come from getRandName, each checked against existing tables and networks and
        // recorded so this instance does not issue it again.
        String tempLnkTable = getRandName(srcName);
        String tempRcsTable = getRandName( srcName );
        String temp2LnkTable = getRandName( srcName );
        String linkTableName = getRandName( srcName.concat("Lnk") );
        String networkName = getRandName("InitNet");
        NetworkMetadata metadata = null;
        metadata = NetworkManager.readNetworkMetadata( pConnection, pSrcNetName );
        String nodeTableName = metadata.getNodeGeomMetadata().getTableName();
        String linkName = metadata.getLinkGeomMetadata().getTableName();
        //
        String costDec = null;
        if( pIsCost ) 
            costDec = "SUM("+metadata.getLinkCostColumn()+")";
        else
            costDec = "1";
        try{
            stmt = pConnection.createStatement();

            // One row per directed node pair, with parallel links merged by the GROUP BY.
            stmt.execute( "CREATE TABLE "+tempLnkTable+
                " AS "+
                "  SELECT start_node_id, end_node_id, "+costDec+
                " cost"+
                "    FROM "+linkName+
                "    GROUP BY start_node_id, end_node_id ");

            // Directed pairs whose reverse pair also exists; a link from a node to itself matches
            // itself here.
            stmt.execute( "CREATE TABLE "+tempRcsTable+
                " AS "+
                "  SELECT l1.start_node_id, l1.end_node_id, l1.cost "+
                "    FROM "+tempLnkTable+" l1, "+tempLnkTable+" l2"+
                "   WHERE (l1.start_node_id = l2.end_node_id AND"+
                "          l1.end_node_id = l2.start_node_id) ");

            // Each opposite pair is summed into one row; start < start keeps only the orientation
            // from the smaller ID and leaves out self-links, whose two sides are equal. A
            // self-link is therefore removed by MINUS and not added back.
            stmt.execute( "CREATE TABLE "+temp2LnkTable+
                " AS "+
                "  SELECT l1.start_node_id, l1.end_node_id, l1.cost + l2.cost cost "+
                "    FROM "+tempRcsTable+" l1, "+tempRcsTable+" l2"+
                "    WHERE (l1.start_node_id = l2.end_node_id AND "+
                "           l1.end_node_id = l2.start_node_id AND"+
                "           l1.start_node_id < l2.start_node_id) ");

            // The set operators apply left to right: reversed pairs are removed from tempLnk, then
            // the merged rows are appended.
            stmt.execute( "CREATE TABLE "+linkTableName+" AS "+
                "  (SELECT * FROM "+tempLnkTable+
                "     MINUS "+
                "   SELECT * FROM "+tempRcsTable+
                "     UNION ALL "+
                "   SELECT * FROM "+temp2LnkTable+" )");
            stmt.execute("ALTER TABLE "+linkTableName+" ADD (link_id NUMBER)");
            // rownum numbers the rows 1 to n in the order the update visits them.
            stmt.execute("UPDATE "+linkTableName+" SET link_id = rownum ");

            stmt.execute("DROP TABLE "+tempLnkTable);
            stmt.execute("DROP TABLE "+tempRcsTable );
            stmt.execute("DROP TABLE "+temp2LnkTable);

            //
            String partitionCol = metadata.getNodePartitionColumn(); 
            // Every node starts unpartitioned at -1; a missing partition column is added as
            // partition_id and recorded in the source network's metadata.
            if( null!=partitionCol )
            {
                stmt.execute( "UPDATE "+nodeTableName+" SET "+partitionCol+" = -1 " );
            }else{
                stmt.execute( "ALTER TABLE "+nodeTableName+" ADD (partition_id NUMBER) " );
                stmt.execute( "UPDATE "+nodeTableName+" SET partition_Id = -1" );
                stmt.execute( "UPDATE user_sdo_network_metadata"+
                "   SET NODE_PARTITION_COLUMN = 'partition_id'"+
                "   WHERE network = '"+pSrcNetName+"'" );
            }


            String netCategory = null;
            if( metadata.getCategory() == 0 )
                netCategory = new String( "LOGICAL" );
            else
                netCategory = new String( "SPATIAL" );
            // A null column name stays a Java null, which concatenates to the text null and so
            // inserts SQL NULL; a present name is quoted.
            String costCol = null;
            if( null != metadata.getNodeCostColumn() )
            {
                costCol = new String();
                costCol = "'"+metadata.getNodeCostColumn()+"'";
            }
            String geomCol = null;
            if( null != metadata.getNodeGeomMetadata().getColumnName() )
            {
                geomCol = new String();
                geomCol = "'"+metadata.getNodeGeomMetadata().getColumnName()+"'";
            }
            // The new network shares the source node table, starts with zero partitions, and has
            // the cost column COST with undirected links.
            stmt.execute(
                "INSERT INTO user_sdo_network_metadata"+
                "   (NETWORK,"+
                "    NETWORK_CATEGORY,"+
                "    NO_OF_PARTITIONS,"+
                "    NODE_TABLE_NAME,"+
                "    NODE_GEOM_COLUMN,"+
                "    NODE_COST_COLUMN,"+
                "    NODE_PARTITION_COLUMN,"+
                "    LINK_TABLE_NAME,"+
                "LINK_GEOM_COLUMN,"+
                "LINK_COST_COLUMN,"+
                "LINK_DIRECTION)"+
                "VALUES( '"+networkName+"', '"+netCategory+"', 0, '"+nodeTableName+"',"+
                geomCol+","+costCol+",'PARTITION_ID','"+linkTableName+"',"+
                " NULL, 'COST', 'UNDIRECTED')");

            pConnection.commit();

        }catch( SQLException ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
            throw ex;
        }finally{
            try{
                if( null != stmt )
                    stmt.close();
            }catch( SQLException ex ){}
        }
        return networkName;
    }

    /**
     * Returns a clone of network in which every link and node costs 1, every node is active at
     * partition -1, and links joining the same two nodes in either direction are merged into one
     * whose cost counts them: two links between nodes 3 and 7 become one of cost 2.
     */
    Network initNetworkMem( Network network )
        {
        Network retNet = (Network)network.clone();
        //
        Link[] linkArray = null;
        //
        Iterator linkIterator = retNet.getLinks();
        // Costs are reset before merging so that a merged link's cost is the number of links it
        // replaces.
        while( linkIterator.hasNext() )
        {
            Link link = (Link)linkIterator.next();
            link.setCost( 1 );
            link.setState( true );
        }
        //
        Iterator nodeIterator = retNet.getNodes();
        //
        while( nodeIterator.hasNext() )
        {
            Node node1 = (Node)nodeIterator.next();
            node1.setState( true );
            node1.setCost( 1 );
            node1.setPartitionID( -1 );
            //
            linkArray = node1.getIncidentLinks();
            if( null==linkArray )
                continue;
            for(int i=0; i<linkArray.length; i++)
            {
                // A link already merged away is marked false and skipped, both in this scan and
                // when it is reached again from its other end.
                if(linkArray[i].getState() == false )
                    continue;
                //
                int sourceNodeId1 = linkArray[i].getStartNode().getID();
                int endNodeId1 = linkArray[i].getEndNode().getID();
                //
                for(int j=i+1; j<linkArray.length; j++)
                {
                    if( linkArray[j].getState() == false )
                        continue;
                    //
                    int sourceNodeId2 = linkArray[j].getStartNode().getID();
                    int endNodeId2 = linkArray[j].getEndNode().getID();
                    //
                    if( ( sourceNodeId1 == sourceNodeId2 && endNodeId1 == endNodeId2 ) ||
                        ( sourceNodeId1 == endNodeId2 && endNodeId1 == sourceNodeId2 ) )
                    {
                        // The surviving link absorbs the cost of its twin before the twin is
                        // deleted.
                        linkArray[i].setCost(linkArray[i].getCost()+linkArray[j].getCost());
                        linkArray[j].setState( false );
                        retNet.deleteLink( linkArray[j] );
                    }
                }
            }
        }
        return retNet;
    }

    /**
     * Coarsens actNetworkName into networkName using tables, and returns the new node count. A map
     * table names a target node for each source node. Unmatched source nodes are picked one at a
     * time and merged with a neighbour while the target's cost stays within pNdCostThreshold, or
     * else made targets of their own. Nodes without neighbours share target 0, which is split into
     * groups when its cost is too large. The link and node tables are then built from the map and
     * the network is registered.
     */
    int coarsenNetwork( String actNetworkName, String networkName, boolean onlyDatabase )
        throws SQLException, NetworkDataException
        {
        //
        Statement stmt = null;
        PreparedStatement pStmt1=null;
        PreparedStatement pStmt2=null;
        PreparedStatement pStmt3=null;
        PreparedStatement pStmt4=null;
        PreparedStatement pStmt5=null;
        PreparedStatement pStmt6=null;
        PreparedStatement pStmt7=null;
        ResultSet rSet = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        //
        String nodeTableName = null;
        String linkTableName = null;
        String mapTableName = null;
        //
        String retNodeTableName = new String( networkName.concat("_node$") );
        String retLinkTableName = new String( networkName.concat("_link$") );
        String retMapTableName = new String( networkName.concat("_map$") );  
        String selectRandNodeId = null;
        String selectNeighborId = null;
        String selectCostId = null;
        String updateTarget = null;
        String updateCost = null;
        String updateNodeId = null;
        //
        String srcCost = null;
        //
        int retVal = 0;
        try{
            NetworkMetadata metadata = 
                NetworkManager.readNetworkMetadata( pConnection, actNetworkName);
            // A network named with the InitNet prefix, as initNetwork names them, is read through
            // its metadata and counts each source node as 1; other names are earlier coarse levels
            // read by table suffix with their node_cost.
            if( actNetworkName.startsWith("InitNet") )
            {
                nodeTableName = metadata.getNodeGeomMetadata().getTableName();
                linkTableName = metadata.getLinkGeomMetadata().getTableName();
                srcCost = new String( "1 as source_node_cost, " );
            }else{
                nodeTableName = new String( actNetworkName.concat("_node$"));
                linkTableName = new String( actNetworkName.concat("_link$"));
                mapTableName = new String( actNetworkName.concat("_map$"));
                srcCost = new String( " a.node_cost as source_node_cost, " );
            }
            if( pDebug )
            {
                System.out.println("Source node table is "+nodeTableName );
                System.out.println("Source link table is "+linkTableName );
                System.out.println("Source map table is "+mapTableName);
                System.out.println("Target node table is "+retNodeTableName );
                System.out.println("Target link table is "+retLinkTableName );
                System.out.println("Target map table is "+retMapTableName );
                System.out.println();
            }
            //target node id shared by the trivial nodes
            int initNodeId = 0;
            //next free target node id
            int nxtNodeId = initNodeId + 1;
            // initialize source_node_id mapping table
            stmt = pConnection.createStatement();
            // Map rows start with target -1, meaning unmatched, and a target cost of 0.
            stmt.execute( "CREATE TABLE "+retMapTableName+" AS"+
                "   SELECT -1 as node_id, "+
                "          0  as node_cost, "+
                "          a.node_id as source_node_id, "+
                srcCost+
                "          a.partition_id as partition_id "+
                "     FROM "+nodeTableName+" a" );
            //
            stmt.execute( "SELECT source_node_id "+
                "  FROM "+retMapTableName+
                "  WHERE partition_id = "+pToKeep );
            // Target IDs start at 1 because 0 is kept for nodes with no neighbours.
            rSet = stmt.getResultSet();
            pStmt7 = pConnection.prepareStatement( 
                "UPDATE "+retMapTableName+
                "  SET   node_id = ?"+
                "  WHERE source_node_id = ?" );
            // each node of the kept partition gets its own target node
            while( rSet.next() )
            {
                pStmt7.setInt( 1, nxtNodeId++ );
                pStmt7.setInt( 2, rSet.getInt(1) );
                pStmt7.executeUpdate();
            }
            rSet.close();
            rSet = null;
            // pStmt1 fetches one row still at target -1; the debug form has no random ordering.
            if( pDebug )
            {
                selectRandNodeId = new String(
                    "SELECT source_node_id, source_node_cost "+
                    "  FROM "+retMapTableName+
                    "  WHERE node_id  = ? AND "+
                    " rownum < 2 "+
                    "  ORDER BY source_node_id ");
                pStmt1 = pConnection.prepareStatement( selectRandNodeId );
            }else{
                selectRandNodeId = new String(
                    "SELECT source_node_id, source_node_cost "+
                    "  FROM "+retMapTableName+
                    "  WHERE node_id  = ?  AND "+
                    " rownum < 2 "+
                    "  ORDER BY dbms_random.value" );
                pStmt1 = pConnection.prepareStatement( selectRandNodeId );
            }
            //
            selectNeighborId = new String(
                "SELECT node_id, cost "+
                " FROM "+
                "  (SELECT start_node_id as node_id, cost "+
                "     FROM  "+linkTableName+
                "     WHERE end_node_id = ? "+
                "    UNION "+
                "    SELECT end_node_id as node_id, cost"+
                "     FROM  "+linkTableName+
                "     WHERE start_node_id = ?)" +
                "  ORDER BY cost DESC" );
            // Neighbours come from links in both directions, heaviest link first; UNION drops rows
            // repeating the same neighbour with the same cost.
            pStmt2 = pConnection.prepareStatement( selectNeighborId );
            //
            selectCostId = new String( 
                "SELECT source_node_cost, node_id, node_cost "+
                "  FROM "+retMapTableName+
                "  WHERE source_node_id = ?" );
            // pStmt3 reads a neighbour's target and that target's summed cost.
            pStmt3 = pConnection.prepareStatement( selectCostId );
            //
            updateCost = new String(
                "UPDATE "+retMapTableName+
                "   SET node_cost = "+
                "       (SELECT sum(source_node_cost) "+
                "          FROM "+retMapTableName+
                "          WHERE node_id = ?)"+
                "   WHERE node_id = ?" );
            // pStmt4 sets every row of a target to the sum of its members' source costs.
            pStmt4 = pConnection.prepareStatement( updateCost );
            //
            updateTarget = new String(
                "UPDATE "+retMapTableName+
                "   SET node_id = ? "+
                "       ,node_cost = ? "+
                "       ,partition_id = ? "+
                "   WHERE source_node_id = ? " );
            // pStmt5 makes a source node a target of its own with a given cost and partition.
            pStmt5 = pConnection.prepareStatement( updateTarget );
            //
            updateNodeId = new String(
                "UPDATE "+retMapTableName+
                "  SET   node_id = ?"+
                "  WHERE source_node_id = ?" ); 
            // pStmt6 moves one source node to a given target.
            pStmt6 = pConnection.prepareStatement( updateNodeId );
            //
            int curNodeId;
            int curNodeCost;
            int curNbrNodeId;
            double curNbrLinkCost;
            int curNbrTargetId;
            //
            while( true )
            {
                //
                pStmt1.setInt(1,-1);
                pStmt1.execute();
                rSet = pStmt1.getResultSet();
                //
                if( rSet.next() )
                {
                    curNodeId = rSet.getInt( 1 );
                    curNodeCost = rSet.getInt( 2 );
                    //
                    pStmt2.setInt( 1, curNodeId );
                    pStmt2.setInt( 2, curNodeId );
                    rs1 = pStmt2.executeQuery();
                    if( rs1.next() )
                    {
                        // An unmatched neighbour's target cost reads 0, so for it only the current
                        // node's cost meets the threshold. A matched neighbour that fits is
                        // remembered and the scan goes on. An unmatched one that fits is taken if
                        // its link is as heavy as the last one remembered; if lighter, the scan
                        // stops and keeps the earlier choice.
                        curNbrNodeId = 0;
                        curNbrTargetId = 0;
                        curNbrLinkCost = rs1.getDouble(2);
                        //
                        while( true )
                        {
                            int mNbrNodeId = rs1.getInt( 1 );
                            double mNbrLinkCost = rs1.getDouble( 2 );
                            //
                            pStmt3.setInt( 1, mNbrNodeId );
                            rs2 = pStmt3.executeQuery();
                            int mNbrTargetId = 0;
                            int mNbrTargetCost = 0;
                            if( rs2.next() )
                            {
                                mNbrTargetId = rs2.getInt( 2 );
                                mNbrTargetCost = rs2.getInt( 3 );
                            }else{
                                throw new NetworkDataException( "Node has no cost" );
                            }
                            //
                            if( ( curNodeCost + mNbrTargetCost ) <= pNdCostThreshold )
                            {
                                if( -1 == mNbrTargetId && 
                                    mNbrLinkCost != curNbrLinkCost )
                                {
                                    //neighbors come in descending link cost order
                                    if( mNbrLinkCost < curNbrLinkCost )
                                        break;
                                }else{
                                    curNbrNodeId = mNbrNodeId;
                                    curNbrTargetId = mNbrTargetId;
                                    curNbrLinkCost = mNbrLinkCost;
                                    //Found
                                    if( -1 == mNbrTargetId )
                                        break;
                                }
                            }
                            if( !rs1.next() )
                                break;
                        }//while( true)
                        // A neighbour ID of 0 stands for no neighbour chosen, so the current node
                        // becomes a target alone in partition pToKeep.
                        if( 0 == curNbrNodeId )
                        {
                            //Create a new target node for the current node only
                            pStmt5.setInt( 1, nxtNodeId++ );
                            pStmt5.setInt( 2, curNodeCost );
                            pStmt5.setInt( 3, pToKeep );
                            pStmt5.setInt( 4, curNodeId );
                            pStmt5.executeUpdate();
                        }else{
                            int newNodeId = curNbrTargetId;
                            if( -1 == curNbrTargetId )
                            {
                                //Create a new target node for the chosen neighbor
                                newNodeId = nxtNodeId++;
                                //
                                pStmt6.setInt( 1, newNodeId );
                                pStmt6.setInt( 2, curNbrNodeId );
                                pStmt6.executeUpdate();
                            }
                            //Move current node into chosen neighbor partition
                            pStmt6.setInt( 1, newNodeId );
                            pStmt6.setInt( 2, curNodeId );
                            pStmt6.executeUpdate();
                            //Update new source node cost
                            pStmt4.setInt( 1, newNodeId );
                            pStmt4.setInt( 2, newNodeId );
                            pStmt4.executeUpdate();
                        }
                        //
                    }else{
                        //add trivial node
                        pStmt6.setInt(1, initNodeId);
                        pStmt6.setInt(2, curNodeId);
                        pStmt6.executeUpdate();
                    }
                    // Each step commits, so the next pick no longer sees this node as unmatched.
                    pConnection.commit();
                }else{
                    break;//!rSet.next()
                }
            }
            //
            //split the trivial nodes when their total cost is too large
            pStmt4.setInt( 1, initNodeId );
            pStmt4.setInt( 2, initNodeId );
            pStmt4.executeUpdate();
            stmt.execute( "SELECT node_cost, source_node_id, source_node_cost "+
                "  FROM "+retMapTableName+
                " WHERE node_id = "+initNodeId );
            rs2 = stmt.getResultSet();
            if( rs2.next() )
            {
                // Members of target 0 are regrouped while its remaining cost exceeds the
                // threshold: with threshold 10 and five members of cost 5, the first two fill
                // group A to 10; the third would make 15, so A's cost is summed and group B starts
                // with 5; the remaining 10 is no longer above 10, so the last two stay on target
                // 0.
                int trivialCost = rs2.getInt( 1 );
                if( trivialCost > pNdCostThreshold )
                {
                    int groupCost = 0;
                    int groupNodeId = nxtNodeId++;
                    do{
                        int srcNodeId = rs2.getInt( 2 );
                        int srcNodeCost = rs2.getInt( 3 );
                        groupCost += srcNodeCost;
                        if( groupCost > pNdCostThreshold )
                        {
                            pStmt4.setInt( 1, groupNodeId );
                            pStmt4.setInt( 2, groupNodeId );
                            pStmt4.executeUpdate();
                            groupNodeId = nxtNodeId++;
                            groupCost = srcNodeCost;
                        }
                        pStmt6.setInt( 1, groupNodeId );
                        pStmt6.setInt( 2, srcNodeId );
                        pStmt6.executeUpdate();
                        trivialCost -= srcNodeCost;
                    }while( trivialCost > pNdCostThreshold && rs2.next() );
                }
            }

            // Each source link maps to its two targets; s1 < s2 keeps each crossing once, oriented
            // from the lower target ID, and drops links inside one target. Costs between the same
            // targets add up: two links of cost 1 between targets 4 and 9 become one of cost 2.
            stmt.execute( "CREATE TABLE "+retLinkTableName+" AS"+
                "  SELECT rownum as link_id, start_node_id, end_node_id, cost "+
                "    FROM ( "+
                "           SELECT start_node_id, end_node_id, SUM(cost) cost " +
                "             FROM ( "+
                "                   SELECT s1.node_id as start_node_id, "+
                "                          s2.node_id as end_node_id, l.cost as cost "+
                "                     FROM "+retMapTableName+" s1, "+retMapTableName+
                "                          s2, "+
                                    linkTableName+" l"+
                "                     WHERE s1.node_id < s2.node_id AND "+
                "                           ((s1.source_node_id = l.start_node_id AND "+
                "                             s2.source_node_id = l.end_node_id) OR "+
                "                            (s1.source_node_id = l.end_node_id AND "+
                "                             s2.source_node_id = l.start_node_id))) "+
                "             GROUP BY start_node_id, end_node_id)" );

            // DISTINCT gives one row per target as long as its members agree on cost and
            // partition.
            stmt.execute("CREATE TABLE "+retNodeTableName+" AS "+
                "  SELECT DISTINCT node_id, node_cost, partition_id  "+
                "    FROM "+retMapTableName);

            //
            int netCategory = metadata.getCategory();
            //
            String netGeoCol = null;
            //
            String categoryName;
            // The new network is spatial only when the source is and onlyDatabase is set; only
            // then is the node geometry column recorded.
            if( netCategory == 0 || !onlyDatabase )
                categoryName = new String( "LOGICAL" );
            else
                categoryName = new String( "SPATIAL" );
            //
            if( null != metadata.getNodeGeomMetadata().getColumnName() && onlyDatabase )
            {
                netGeoCol = new String();
                netGeoCol = "'"+metadata.getNodeGeomMetadata().getColumnName()+"'";
            }
            stmt.execute(
                "INSERT INTO user_sdo_network_metadata"+
                "   (NETWORK,"+
                "    NETWORK_CATEGORY,"+
                "    NO_OF_PARTITIONS,"+
                "    NODE_TABLE_NAME,"+
                "    NODE_GEOM_COLUMN,"+
                "    NODE_COST_COLUMN,"+
                "    NODE_PARTITION_COLUMN,"+
                "    LINK_TABLE_NAME,"+
                "LINK_GEOM_COLUMN,"+
                "LINK_COST_COLUMN,"+
                "LINK_DIRECTION)"+
                "VALUES( '"+networkName+"', '"+categoryName+"', 0, '"+retNodeTableName+
                "',"+netGeoCol+
                ",'NODE_COST', 'PARTITION_ID', '"+retLinkTableName+
                "', NULL, 'COST', 'UNDIRECTED')");
            pConnection.commit();
            //
            stmt.execute( "SELECT COUNT(*) FROM "+retNodeTableName );
            rs2 = stmt.getResultSet();
            if( rs2.next() )
                retVal = rs2.getInt( 1 );

        }catch( SQLException ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
            // The caught exception is printed and replaced by a new one with a fixed message.
            throw new SQLException( "error occurs at  PartitionMultilevel.coarsentNetwork(...)" );
        }finally{
            try{
                if( null != stmt )
                    stmt.close();
                if( null != pStmt1 )
                    pStmt1.close();
                if( null != pStmt2 )
                    pStmt2.close();
                if( null != pStmt3 )
                    pStmt3.close();
                if( null != pStmt4 )
                    pStmt4.close();
                if( null != pStmt5 )
                    pStmt5.close();
                if( null != pStmt6 )
                    pStmt6.close();
                if( null != pStmt7 )
                    pStmt7.close();
                if( null != rSet )
                    rSet.close();
                if( null != rs1 )
                    rs1.close();
                if( null != rs2 )
                    rs2.close();
            }catch( SQLException ex ){}
        }
        return retVal;
    }

    /**
     * Coarsens network into pNetwork in memory. Each unassigned node joins a neighbour's coarse
     * node or gets one of its own, and its partition ID is set to that coarse node's ID. Coarse
     * nodes take IDs above network's highest ID and costs that sum their members. Coarse links
     * join distinct coarse nodes with the summed cost of the links between their members, and
     * validateNetworkRelation then checks the two levels agree. Returns the number of coarse nodes
     * plus one.
     */
    int coarsenNetworkMem( Network network, Network pNetwork, int level )
        throws NetworkDataException
    {
        int maxNodeId = network.getMaxNodeID()+1;
        int maxLinkId = network.getMaxLinkID()+1;
        if( pCurDebug )
            System.out.println("Abstract "+
                network.getName()+" node no: "+
                network.getNoOfNodes()+" link no: "+
                network.getNoOfLinks()+" to "+
                pNetwork.getName() );
        Node[] nodeArray = network.getNodeArray();
        Link[] adjcntLnks;
        // Nodes are visited from the end of the node array; a node already grouped as someone's
        // neighbour is skipped.
        for(int i=nodeArray.length-1; i>=0; i--)
        {
            Node node = nodeArray[i];
            if(pDebug )
                if( 4 > node.getAdjacentNodeArray().length )
                    System.out.println("Node "+ node.getID()+" degree is "+node.getAdjacentNodeArray().length);
            if(-1 == node.getPartitionID())
            {
                Node ndToJoin = null;
                int prtToJoin = 0;
                double maxLstCst = 0;
                double tLstCst;
                double uLstCst;
                // A node whose cost alone reaches the threshold stays by itself.
                if( node.getCost() >= pNdCostThreshold )
                {
                    //create a new node in the next abstract level network
                    pNetwork.addNode( createNode(maxNodeId, node.getCost(), -1, level) );
                    //
                    node.setPartitionID( maxNodeId++ );
                    continue;
                }

                adjcntLnks =        
                    node.getIncidentLinks();
                // The scan starts at the last link after sorting with linkComparator, and
                // maxLstCst is that link's cost; the first neighbour that fits over a link of any
                // other cost ends the scan without being chosen.
                Arrays.sort(adjcntLnks, new linkComparator());
                maxLstCst = adjcntLnks[adjcntLnks.length-1].getCost();
                //
                for(int j=adjcntLnks.length-1; j>=0; j--)
                {
                    Node cNode = null;
                    if( adjcntLnks[j].getStartNode() == node )
                        cNode = adjcntLnks[j].getEndNode();
                    else
                        cNode = adjcntLnks[j].getStartNode();
                    if(pDebug )
                        System.out.println("Adjcnt Nd: "+cNode.getID()+" degree "+cNode.getAdjacentNodeArray().length);
                    if( cNode.getCost() >= pNdCostThreshold )
                        continue;
                    tLstCst = adjcntLnks[j].getCost();
                    uLstCst = cNode.getCost();
                    double uLstCst2 = 0;
                    int uLstPrtId = cNode.getPartitionID();
                    // A grouped neighbour is judged by its coarse node's total cost, a free one by
                    // its own: with threshold 5 and a node of cost 2, a neighbour whose coarse
                    // node costs 4 gives 6 and is passed over.
                    if( -1 != uLstPrtId )
                    {
                        uLstCst2 = pNetwork.getNode(uLstPrtId).getCost();
                    }else{
                        uLstCst2 = uLstCst;
                    }
                    if( uLstCst2 + node.getCost() <= pNdCostThreshold )
                    {
                        //only neighbors over the most expensive links are considered
                        if( tLstCst != maxLstCst )
                            break;
                        // A grouped neighbour is remembered, but the scan goes on looking for a
                        // free one over an equally heavy link.
                        ndToJoin = cNode;
                        prtToJoin = uLstPrtId;
                        if( -1 == uLstPrtId )
                            break;
                    }
                }
                if( null == ndToJoin )
                {
                    //create a new node in the next abstract level network
                    pNetwork.addNode(
                        createNode(maxNodeId, node.getCost(), -1, level));
                    //
                    node.setPartitionID( maxNodeId++ );
                }else{
                    //
                    if( -1 == prtToJoin )
                    {
                        // A free neighbour first becomes a coarse node of its own cost, then the
                        // current node's cost is added: costs 3 and 2 give a coarse node of cost
                        // 5.
                        prtToJoin = maxNodeId;
                        pNetwork.addNode(
                            createNode(maxNodeId++, ndToJoin.getCost(), -1, level ) );
                        //
                        ndToJoin.setPartitionID( prtToJoin );
                    }
                    node.setPartitionID( prtToJoin );
                    Node pNode = pNetwork.getNode( prtToJoin );
                    pNode.setCost( pNode.getCost() + node.getCost());
                }
            }
        }
        // linkMap maps the smaller coarse ID to a map from the larger to the summed cost, so links
        // in both directions add up: links of cost 1 from 4 to 9 and from 9 to 4 give one coarse
        // link of cost 2. Links inside a coarse node are dropped.
        HashMap linkMap = new HashMap();
        Link[] linkArray = network.getLinkArray();
        for(int i=0; i<linkArray.length; i++)
        {
            Link link = linkArray[i];
            int startNdId = link.getStartNode().getPartitionID();
            int endNdId = link.getEndNode().getPartitionID();
            int tmpId = 0;
            if( startNdId != endNdId )
            {
                if( startNdId > endNdId )
                {
                    tmpId = startNdId;
                    startNdId = endNdId;
                    endNdId = tmpId;
                }
                Integer startNdIdIntObj = new Integer( startNdId );
                HashMap linkNdMap = (HashMap)linkMap.get(startNdIdIntObj);
                if( null == linkNdMap )
                {
                    linkNdMap = new HashMap();
                    linkMap.put( startNdIdIntObj, linkNdMap );
                }
                Integer endNdIdIntObj = new Integer(endNdId);
                Double dObj = (Double)linkNdMap.get(endNdIdIntObj );
                Double val;
                if( null == dObj )
                    val = new Double( link.getCost() );
                else
                    val = new Double( dObj.doubleValue() + link.getCost() );
                //
                linkNdMap.put( endNdIdIntObj, val );
            }
        }
        Iterator iterator1 = linkMap.entrySet().iterator();
        Map.Entry iEntry;
        Map.Entry jEntry;
        while( iterator1.hasNext() )
        {
            iEntry = (Map.Entry)iterator1.next();
            int startNdId = ((Integer)(iEntry.getKey())).intValue();
            HashMap linkNdMap = (HashMap)iEntry.getValue();
            Iterator iterator2 = linkNdMap.entrySet().iterator();
            while( iterator2.hasNext() )
            {
                jEntry = (Map.Entry)iterator2.next();
                int endNdId = ((Integer)(jEntry.getKey())).intValue();
                double val = ((Double)(jEntry.getValue())).doubleValue();
                //
                Node pStNode = pNetwork.getNode(startNdId);
                Node pEndNode = pNetwork.getNode(endNdId);
                // Coarse links take new IDs above network's highest link ID and carry the given
                // level.
                pNetwork.addLink( new LinkImpl( maxLinkId++, null, 
                    pStNode, pEndNode, true, val, level, null, null ) );
            }
        }
        validateNetworkRelation( network, pNetwork );
        //
        return maxNodeId-network.getMaxNodeID();
    }

    /**
     * Checks coarse network2 against fine network1 using clones. For each fine link between
     * different coarse nodes, findLinks must return exactly one coarse link, whose cost in the
     * clone is reduced by the fine link's cost; any other count throws NetworkDataException.
     * Coarse links left with positive cost are printed to standard error.
     */
    void validateNetworkRelation( Network network1, Network network2 )
        throws NetworkDataException
    {
        Network actNet1 = (Network)network1.clone();
        Network actNet2 = (Network)network2.clone();
        Link[] linkArray = actNet1.getLinkArray();
        Node startNode = null;
        Node endNode = null;
        Node startNode2 = null;
        Node endNode2 = null;
        for(int i=0; i<linkArray.length; i++)
        {
            startNode = linkArray[i].getStartNode();
            endNode = linkArray[i].getEndNode();
            startNode2 = actNet2.getNode( startNode.getPartitionID() );
            endNode2 = actNet2.getNode( endNode.getPartitionID() );
            if( startNode2 == endNode2 )
                continue;
            Link[] links = startNode2.findLinks( endNode2 );
            if( links.length > 1 )
            {
                System.err.println( "False links between "+startNode2.getID()+
                    " and "+endNode2.getID() );
                for(int j=0; j < links.length; j++ )
                {
                    System.err.println( "Link Id "+links[j].getID()+
                        " Cost = " +links[j].getCost()+" Start Node Id "+
                        links[j].getStartNode().getID()+" End Node Id "+
                        links[j].getEndNode().getID());
                }
                throw new NetworkDataException(
                    "link number "+links.length+" which is larger than 1" );
            }else if( links.length < 1 ){
                throw new NetworkDataException(
                    "link doesn't exist between "+startNode2.getID()+" and "
                    );
            }else{
                // A coarse link of cost 5 standing for fine links of 2 and 3 ends at 0 and is not
                // reported below.
                links[0].setCost(
                    links[0].getCost() - linkArray[i].getCost() );
            }
        }
        linkArray = actNet2.getLinkArray();
        for(int i=0; i<linkArray.length; i++)
        {
            if( linkArray[i].getCost() > 0 )
            {
                System.err.println("Link Id "+linkArray[i].getID()+
                    " cost "+linkArray[i].getCost() );
            }
        }
    }

    /**
     * Partitions a network in memory and writes the result to its node table. Nodes are grown
     * breadth first into partitions whose cost stays below pMaxNumNode, and nodes without links
     * are packed into shared partitions. Partitions below pActMinNumNode are merged into
     * neighbours, and the remaining partitions are renumbered from 1. Returns the cut, or 0 when a
     * statement fails, after printing the error.
     */
    double initPartition( Network network )
        throws SQLException, NetworkDataException
    {
        //
        PreparedStatement stmt1 = null;
        int[] capacity = null;
        double ret = 0;
        try{
            NetworkMetadata metadata = network.getMetadata();
            String nTable = metadata.getNodeGeomMetadata().getTableName();
            //
            int StartPartId = 1;
            // Nodes without links start in partition 1 and grown partitions from 2; capacity is
            // indexed by partition number and sized by the node count.
            int partId = 2;
            Node node = null;
            Node[] nodes = null;
            Link[] incidentLinks = null;
            nodes = network.getNodeArray();
            for(int i=0; i<nodes.length; i++)
                nodes[i].setState(true);
            //
            capacity = new int[nodes.length];
            for(int i=0; i<nodes.length; i++)
            {
                capacity[i]=0;
            }
            // partition the network
            for(int i=0; i<nodes.length; i++)
            {
                node = nodes[i];
                //
                if( false == node.getState() )
                    continue;
                // Node is an island, add it to one of the partitions
                incidentLinks = node.getIncidentLinks();
                if( 0 == incidentLinks.length )
                {
                    // A node without links joins the current bucket if the total stays within
                    // pMaxNumNode: with pMaxNumNode 70, a bucket of 60 takes a node of cost 10 but
                    // not one of 11.
                    int pcnt = capacity[StartPartId]+(int)node.getCost();
                    if( pMaxNumNode >= pcnt )
                    {
                        node.setPartitionID( StartPartId );
                        node.setState( false );
                        capacity[StartPartId] = pcnt;
                    }else if( capacity[StartPartId] > node.getCost() ){
                        //the current partition is full and not empty
                        capacity[partId] = (int)node.getCost();
                        // The node gets a partition to itself without becoming the new bucket, so
                        // later nodes without links still go to StartPartId.
                        node.setPartitionID( partId++ );
                    }else{
                        //start a new partition for islands
                        StartPartId = partId++;
                        node.setPartitionID( StartPartId );
                        capacity[StartPartId] = (int)node.getCost();
                    }
                    continue;
                }
                // Node is not an island (as far as active links are concerned)

                // BFS traverse the graph
                LinkedList queue = new LinkedList();
                queue.add( node );
                while(queue.size() > 0 )
                {
                    Node curNode = (Node)queue.removeFirst();
                    if( false == curNode.getState() )
                        continue;
                    // If the capacity is full, skip
                    int pcnt = (int)curNode.getCost()+capacity[partId];
                    // A node that would bring the partition to pMaxNumNode or beyond is skipped
                    // and stays active, so a later seed may start from it: with pMaxNumNode 70 and
                    // 68 placed, a node of cost 2 is skipped.
                    if( pMaxNumNode <= pcnt )
                        continue;
                    // assign the current node to the partition
                    curNode.setPartitionID( partId );
                    curNode.setState( false );
                    capacity[partId] = pcnt;
                    //
                    //Traverse the links and add active nodes to queue
                    incidentLinks = curNode.getIncidentLinks();
                    for(int j=0; j<incidentLinks.length; j++)
                    {
                        Node startNode = 
                            incidentLinks[j].getStartNode();
                        Node endNode = 
                            incidentLinks[j].getEndNode();
                        Node retrievedNode = null;
                        if( startNode == curNode )
                            retrievedNode = endNode;
                        else
                            retrievedNode = startNode;
                        // Neighbours are queued when isActive() reports them so; nodes already
                        // assigned are dropped by the state check when dequeued.
                        if( retrievedNode.isActive() )
                            queue.addLast( retrievedNode );
                    }
                }
                // partId advances after every seed, even when the seed could not be placed,
                // leaving gaps that the renumbering below closes.
                partId++;
            }
            //
            //Check if there are partitions that are too small and try to bind them.
            int numParts=partId;
            HashSet set = new HashSet();
            int prtId;
            for(int i=0; i<numParts; i++)
            {
                if( pCurDebug )
                    System.out.println("Partition ID "+i+"  capacity "+capacity[i]);
                // Partitions under pActMinNumNode that hold some cost are marked for merging.
                if( capacity[i] < pActMinNumNode && capacity[i] > 0 )
                    set.add( new Integer(i) );
            }
            LinkedList listToCombine = new LinkedList();
            for(int i=0; i<nodes.length; i++)
            {
                prtId = nodes[i].getPartitionID();
                if( set.contains(new Integer(prtId))) 
                {
                    listToCombine.add(nodes[i]);
                    if( pDebug )
                        System.out.println("tiny node is "+
                            nodes[i].getID()+" its partition id is "+prtId );
                }
            }
            boolean bC;
            int minCap;
            int minPrtId;
            // Each node of a small partition moves to the least-filled neighbouring partition that
            // is not itself small; passes repeat while any node moves, nodes with no such
            // neighbour stay, and the target's size is not checked.
            bC=true;
            //
            while(bC)
            {
                bC=false;
                ListIterator listIterator = listToCombine.listIterator( 0 );
                while( listIterator.hasNext() )
                {
                    node = (Node)listIterator.next();
                    incidentLinks = node.getIncidentLinks();
                    if( null==incidentLinks )
                        continue;
                    minCap = Integer.MAX_VALUE;
                    minPrtId = -1;
                    for(int i=0; i<incidentLinks.length; i++)
                    {
                        Node startNode = incidentLinks[i].getStartNode();
                        Node endNode = incidentLinks[i].getEndNode();
                        Node tempNode = null;
                        if( startNode == node )
                            tempNode = endNode;
                        else
                            tempNode = startNode;
                        //
                        prtId = tempNode.getPartitionID();
                        if( set.contains(new Integer(prtId)) )
                            continue;
                        if( capacity[prtId] < minCap )
                        {
                            minCap = capacity[prtId];
                            minPrtId = prtId;
                        }
                    }
                    if( -1 != minPrtId )
                    {   
                        bC = true;
                        listIterator.remove();
                        //
                        capacity[ node.getPartitionID() ] -= (int)node.getCost();
                        node.setPartitionID( minPrtId );
                        capacity[ minPrtId ] 
                            = capacity[ minPrtId ]+(int)node.getCost();
                    }
                }
            }
            //resort partition id adjust the order of partitionID 
            int[] sortArray1 = new int[numParts];
            // Non-empty partitions are renumbered in ascending order: capacities 0, 0, 40, 0, 25
            // for partitions 0 to 4 map partition 2 to 1 and partition 4 to 2.
            int sortValue = 1;
            for(int i=0; i<numParts; i++)
                if(capacity[i] > 0 )
                    sortArray1[i] = sortValue++;
            for(int i=0; i<nodes.length; i++)
            {
                prtId = nodes[i].getPartitionID();
                nodes[i].setPartitionID( sortArray1[prtId] );
            }
            //
            pConnection.setAutoCommit(false);
            // With autocommit off, the batched updates form one transaction, committed when
            // autocommit is switched back on.
            pConnection.commit();
            stmt1 = pConnection.prepareStatement( "UPDATE "+nTable+
                "   SET  partition_id = ? "+
                "  WHERE node_id = ? " );
            int partitionId;
            for(int i=0; i<nodes.length; i++)
            {
                int ndId = nodes[i].getID();
                partitionId = nodes[i].getPartitionID();
                stmt1.setInt(1,  partitionId );
                stmt1.setInt(2, ndId );
                stmt1.addBatch();
                // The first row is sent alone at i = 0, then every pBatchSz rows; the call after
                // the loop sends the rest.
                if( i%pBatchSz == 0 )
                {
                    stmt1.executeBatch();
                }
            }
            stmt1.executeBatch();
            pConnection.setAutoCommit(true);
            pConnection.commit();
            //
            incidentLinks = network.getLinkArray();
            Node startNode,endNode; 
            //
            ret = 0;
            // The cut is taken on the renumbered in-memory partitions.
            for(int i=0; i<incidentLinks.length; i++)
            {
                Link link = incidentLinks[i];
                startNode = link.getStartNode();
                endNode = link.getEndNode();
                if( startNode.getPartitionID() != 
                    endNode.getPartitionID() )
                {
                    ret = ret+link.getCost();
                }
            }
        }catch( SQLException ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
        }finally{
            try{
                if( null != stmt1 )
                    stmt1.close();
            }catch( SQLException ex ){}
        }
        return ret;
    }

    /**
     * Seeds up to numPartitions partitions by breadth-first growth, places leftover nodes beside
     * partitioned neighbours, then moves nodes between partitions to bring each into the relaxed
     * range around pAvgCostPartition where moves allow. partitionCosts and partitionNodes track
     * cost and members per partition number from 1, with entry 0 unused. Returns the cut.
     */
    public double initPartitionMemGG( Network network, int numPartitions )
        throws NetworkDataException
    {
        //create partitions
        double[] partitionCosts = new double[numPartitions+1];
        HashMap partitionNodes = new HashMap();
        for(int i=1; i<=numPartitions; i++)
        {
            partitionCosts[i] = 0;
            partitionNodes.put( new Integer(i), new LinkedList() );
        }
        //create a dummy partition which is still active but to be removed
        partitionCosts[0] = -1;
        // partitions in_activated
        boolean[] partitionStates = new boolean[numPartitions+1];
        //
        int partId=1;
        //
        Node node;
        Node curNode = null;
        //
        LinkedList queue = null;
        //

        nodeIncLnkCostComparator costComparator = new nodeIncLnkCostComparator();

        // Seeds and queued neighbours are taken from the end of arrays sorted with
        // nodeIncLnkCostComparator.
        Node[] nodeArray = network.getNodeArray();
        //
        Arrays.sort( nodeArray, costComparator );
        //
        for(int i=nodeArray.length-1; i>=0; i--)
        {
            node = nodeArray[i];
            if(-1 == node.getPartitionID())
            {
                //all partitions have been seeded
                if( partId > numPartitions )
                    break;

                // BFS traverse the graph
                queue = new LinkedList();
                queue.add( node );

                while(queue.size() > 0 )
                {
                    curNode = (Node)queue.removeFirst();

                    // skip nodes that already belong to a partition
                    if( -1 != curNode.getPartitionID() )
                        continue;
                    // Taking a node that overshoots the average ends this partition's growth and
                    // discards the rest of the queue; a node that would leave it further from the
                    // average is skipped and growth goes on. With an average of 10 and 8 placed, a
                    // node of 3 is taken and closes the partition, while one of 5 is skipped.
                    double curNodeCost = curNode.getCost();
                    //
                    if( ( curNodeCost + partitionCosts[partId]) > pAvgCostPartition )
                    {
                        //take the node only if the partition gets closer to the average cost
                        if( ( curNodeCost + partitionCosts[partId] - pAvgCostPartition ) < 
                            ( pAvgCostPartition - partitionCosts[partId] ) )
                        {
                            partitionCosts[partId] += curNodeCost;
                            //
                            curNode.setPartitionID( partId );
                            //
                            LinkedList nodeList = (LinkedList)partitionNodes.get( new Integer(partId) );
                            nodeList.addLast(curNode);
                            break;
                        }
                        continue;
                    }
                    // assign the current node to the partition
                    partitionCosts[partId] += curNodeCost;
                    //
                    curNode.setPartitionID( partId );
                    //
                    LinkedList nodeList = (LinkedList)partitionNodes.get( new Integer(partId) );
                    nodeList.addLast(curNode);
                    //Traverse the adjacent nodes and add nodes to queue (no loops)
                    Node[] adjacentNodesArray = curNode.getAdjacentNodeArray();
                    //
                    Arrays.sort( adjacentNodesArray, costComparator );
                    //
                    for(int j=adjacentNodesArray.length-1; j>=0; j--)
                    {
                        if( -1 == adjacentNodesArray[j].getPartitionID() )
                            queue.addLast( adjacentNodesArray[j] );

                    }
                }
                // A new seed is taken only while partition numbers remain.
                partId++;
            }
        }
        //
        LinkedList residualNodes = new LinkedList();
        for(int i=0; i<nodeArray.length; i++)
        {
            if( -1 == nodeArray[i].getPartitionID() )
                residualNodes.addLast( nodeArray[i] );
        }
        if( residualNodes.size() > 0 )
        {
            while( residualNodes.size() > 0 )
            {
                int minPartId=0;
                double minCost = Double.MAX_VALUE;
                node = (Node)residualNodes.removeFirst();
                Node[] aDNodes = node.getAdjacentNodeArray();
                Arrays.sort( aDNodes, costComparator );
                for(int i=0; i<aDNodes.length; i++)
                {
                    // A leftover node joins the first partitioned neighbour, in sorted order,
                    // whose partition stays strictly under 120% of the average; failing that, the
                    // neighbouring partition with the least cost. A node with no partitioned
                    // neighbour returns to the end of the list to wait for its neighbours.
                    if( -1 != aDNodes[i].getPartitionID() )
                    {
                        partId = aDNodes[i].getPartitionID();
                        //
                        if( ( node.getCost() + partitionCosts[partId] ) < 
                            ( 1 + pCostPartitionRelaxFactor ) * pAvgCostPartition )
                        {
                            minPartId = partId;
                            break;
                        }
                        //
                        if( partitionCosts[partId] < minCost )
                        {
                            minCost = partitionCosts[partId];
                            minPartId = partId;
                        }
                    }
                }
                //
                if( 0 != minPartId )
                {
                    partitionCosts[minPartId] += node.getCost();
                    //
                    node.setPartitionID( minPartId );
                    //
                    LinkedList nodeList = (LinkedList)partitionNodes.get( new Integer(minPartId) );
                    nodeList.addLast(node);
                }else{
                    residualNodes.addLast(node);
                }
            }
        }
        //
        NodeCosts[] costArray = new NodeCosts[numPartitions];
        // costArray pairs partition numbers with costs; its order after sorting comes from
        // NodeCosts, and partitions are processed from its end.
        for(int i=0; i<numPartitions; i++)
        {
            costArray[i] = new NodeCosts(i+1,partitionCosts[i+1]);
            partitionStates[i] = false;
        }
        partitionStates[numPartitions] = false;
        //
        Arrays.sort( costArray );
        //
        Node moveNode = new NodeImpl( network.getMaxNodeID()+1 );
        boolean found=false;
        for(int i=numPartitions-1; i >= 0; i--)
        {
            partId = costArray[i].getPartitionID();
            double partitionCost = costArray[i].getNdCost();
            // A partition is marked when it is processed, and heavy partitions never push nodes
            // into marked ones, so they give only to partitions still waiting.
            partitionStates[ partId ] = true;
            nodeArray = network.getNodeArray();
            if( partitionCost > 
                pAvgCostPartition*(1+pCostPartitionRelaxFactor ) )
            {
                //Put unimportant nodes into moving node list
                LinkedList unimptLst = (LinkedList)partitionNodes.get( new Integer(partId) );
                unimptLst.addLast( moveNode );
                // With an average of 100, a partition above 120 gives nodes away while it is above
                // 80, holding back any node whose removal would take it under 80: at 125, a node
                // of cost 50 is kept.
                while( unimptLst.size() > 0 && 
                    partitionCosts[partId] > pAvgCostPartition*(1-pCostPartitionRelaxFactor) )
                {
                    node = (Node)unimptLst.removeFirst();
                    if( network.getMaxNodeID()+1 != node.getID() )
                    {
                        //
                        if( ( partitionCosts[partId] - node.getCost() ) < 
                            ( pAvgCostPartition*( 1-pCostPartitionRelaxFactor ) ) )
                        {
                            unimptLst.addLast( node );
                            continue;
                        }
                        //
                        Node[] adjcntNodArry = node.getAdjacentNodeArray(); 
                        double leastCost = Double.MAX_VALUE;
                        int moveToIndex = -1;
                        for(int mIndx=0; mIndx < adjcntNodArry.length; mIndx++)
                        {
                            int adjPartId = adjcntNodArry[mIndx].getPartitionID();
                            if( adjPartId == partId )
                                continue;
                            if( partitionStates[ adjPartId ] )
                            {
                                continue;
                            }
                            // Among neighbouring partitions still waiting, the cheapest receives
                            // the node.
                            double pCost = partitionCosts[adjPartId];
                            //
                            if( pCost < leastCost )
                            {
                                leastCost = pCost;
                                moveToIndex = adjPartId;
                            }
                        }
                        if( -1 != moveToIndex )
                        {
                            found = true;
                            // put node into moveToIndex partition
                            LinkedList tNodeList = (LinkedList)partitionNodes.get( new Integer(moveToIndex) );
                            tNodeList.addLast( node );
                            node.setPartitionID( moveToIndex );
                            partitionCosts[moveToIndex] = partitionCosts[moveToIndex]+node.getCost();
                            //
                            //Take the node cost off the original partition
                            partitionCosts[partId] = partitionCosts[partId] - node.getCost();
                        }else{
                            unimptLst.addLast(node);
                        }
                        continue;
                    }else{
                        if( found )
                        {
                            found = false;
                            unimptLst.addLast(node);
                        }else{
                            break;
                        }
                    }
                }
            }else if( partitionCost < pAvgCostPartition*(1-pCostPartitionRelaxFactor)){
                // A partition under 80% of the average pulls neighbouring nodes whose own
                // partitions stay at or above 80% without them, most costly first, until it
                // reaches 80%. Pulled nodes join its list so their neighbours are looked at later;
                // donor partitions need not be waiting.
                LinkedList adjcntLst = (LinkedList)partitionNodes.get( new Integer(partId) );
                //

                adjcntLst.add(moveNode);
                while( adjcntLst.size() > 0 && 
                    partitionCosts[partId] <= pAvgCostPartition*(1-pCostPartitionRelaxFactor) )
                {
                    HashSet nodeSet = new HashSet();

                    node = (Node)adjcntLst.removeFirst();
                    adjcntLst.addLast(node);

                    if( network.getMaxNodeID()+1 != node.getID() )
                    {
                        Node[] nodeArrayList = node.getAdjacentNodeArray();
                        for(int nIdx=0; nIdx<nodeArrayList.length; nIdx++)
                        {
                            //
                            if( partId == nodeArrayList[nIdx].getPartitionID() )
                                continue;
                            Node ttNode = nodeArrayList[nIdx];
                            //
                            if( ( partitionCosts[ttNode.getPartitionID()] - ttNode.getCost() ) >= 
                                pAvgCostPartition*(1-pCostPartitionRelaxFactor) )
                                nodeSet.add( nodeArrayList[nIdx] );
                        }
                        //
                        while( partitionCosts[partId] < 
                            pAvgCostPartition*(1-pCostPartitionRelaxFactor) && 
                            nodeSet.size() > 0 )
                        {
                            Node ttNode = null;
                            Node tNode = null;
                            Iterator iterator = nodeSet.iterator();
                            // Double.MIN_VALUE is the smallest positive double, so a candidate
                            // must have positive cost to be picked.
                            double tCurCost = Double.MIN_VALUE;
                            while( iterator.hasNext() )
                            {
                                ttNode = (Node)iterator.next();
                                //
                                if( ( partitionCosts[ttNode.getPartitionID()] - ttNode.getCost() ) < 
                                    pAvgCostPartition*(1-pCostPartitionRelaxFactor) )
                                {
                                    iterator.remove();
                                    continue;
                                }
                                if( ttNode.getCost() > tCurCost )
                                {
                                    tNode = ttNode;
                                    tCurCost = ttNode.getCost();
                                }
                            }
                            if( null !=tNode )
                            {
                                //
                                partitionCosts[tNode.getPartitionID()] -= tCurCost;
                                //
                                LinkedList tLst =  (LinkedList)partitionNodes.get( new Integer(tNode.getPartitionID()) );
                                tLst.remove( tNode );
                                nodeSet.remove( tNode );
                                //
                                partitionCosts[partId] += tCurCost;

                                tNode.setPartitionID( partId );
                                adjcntLst.addLast( tNode );
                                found = true;
                            }
                        }

                    }else{
                        //
                        if( found )
                        {
                            found = false;
                            adjcntLst.addLast( node );
                        }else{
                            break;
                        }
                    }
                }
            }
        }
        if( pCurDebug )
        {
            // costDiff compares the summed partition costs with the average times the partition
            // count.
            double costDiff = 0;
            for(int i=1; i<=numPartitions; i++)
            {
                System.out.println("Partition "+i+" has cost "+partitionCosts[i]);
                costDiff += partitionCosts[i];
            }
            costDiff = costDiff - pAvgCostPartition*numPartitions;
            System.out.println("The overall cost difference is "+costDiff );
            Node[] tmArray = network.getNodeArray();
            for(int i=0; i<tmArray.length; i++)
            {
                partId = tmArray[i].getPartitionID();
                // Nodes left outside partitions 1 to numPartitions are reported.
                if( partId<1 || partId > numPartitions )
                {
                    System.out.println("Node "+tmArray[i].getID()+" has partition id "+partId);
                }
            }
        }

        //
        return getExternalCost( network );
    }


    /**
     * Gain in cut cost from moving node out of partId1 into partId2: its links into partId2, which
     * stop being cut, minus its links into partId1, which start being cut. Links to other
     * partitions stay cut either way and are ignored. Links of cost 2 to its own side and 5 to the
     * target give 3.
     */
    double calMovingCost( Node node, int partId1, int partId2 )
    {
        Link[] linkArray = node.getIncidentLinks();
        double costIn = 0;
        double costOut = 0;
        for(int i=0; i<linkArray.length; i++)
        {
            Node nd = null;
            if( node.getID() == linkArray[i].getStartNode().getID() )
                nd = linkArray[i].getEndNode();
            else
                nd = linkArray[i].getStartNode();
            //
            if( partId1 == nd.getPartitionID() )
                costIn = costIn + linkArray[i].getCost();
            else if ( partId2 == nd.getPartitionID() )
                costOut = costOut+linkArray[i].getCost();
        }
        return costOut - costIn;
    }

    /**
     * Refines a partition stored in tables. Each finer node takes the partition of the coarse node
     * mapped to it. Boundary nodes are then moved, in a temporary column, to higher-numbered
     * neighbouring partitions, and a move is kept only when the recomputed cut falls and both
     * partitions stay within pMinNumNode and pMaxNumNode. Passes repeat while one lowers the cut,
     * and the temporary column is dropped at the end, or on failure before rethrowing. Returns the
     * lowest cut found.
     */
    double refineNetwork( String actNetworkName, String networkName, double curCost )
        throws SQLException, NetworkDataException
    {
        String nodeTableName1 = new String( actNetworkName.concat("_node$"));
        String mapTableName1 = new String( actNetworkName.concat("_map$"));
        String nodeTableName2 = null;
        String linkTableName2 = null;
        double newCost = curCost;
        double temCost = 0;
        //
        if( networkName.startsWith("InitNet") )
        {
            NetworkMetadata metadata = 
                NetworkManager.readNetworkMetadata( pConnection, networkName);
            nodeTableName2 = metadata.getNodeGeomMetadata().getTableName();
            linkTableName2 = metadata.getLinkGeomMetadata().getTableName();
        }else{
            linkTableName2 = new String( networkName.concat("_link$") );
            nodeTableName2 = new String( networkName.concat("_node$") );
        }
        PreparedStatement pStmt = null;
        PreparedStatement pStmt1 = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        try{
            stmt = pConnection.createStatement();
            stmt1 = pConnection.createStatement();
            //
            if( pDebug )
            {
                System.out.println(
                    "UPDATE "+nodeTableName2+" t"+
                    "   SET "+
                    "t.partition_id = "+
                    "           (SELECT s.partition_id  "+
                    "              FROM "+nodeTableName1+" s, "+mapTableName1+" m"+
                    "              WHERE m.node_id = s.node_id "+
                    "                AND m.source_node_id = t.node_id)");
            }
            // The mapping goes through the coarse level's map table: a finer node takes the
            // partition of the coarse node whose map row lists it as source.
            stmt.executeUpdate(
                "UPDATE "+nodeTableName2+" t"+
                "   SET "+
                "t.partition_id = "+
                "           (SELECT s.partition_id  "+
                "              FROM "+nodeTableName1+" s, "+mapTableName1+" m"+
                "              WHERE m.node_id = s.node_id "+
                "                AND m.source_node_id = t.node_id)");
            //
            if( pDebug )
            {
                System.out.println(
                    "ALTER TABLE "+nodeTableName2+" ADD (temp_partition_id number)");
            }
            stmt.execute(
                "ALTER TABLE "+nodeTableName2+
                " ADD (temp_partition_id number)");
            //
            stmt.execute("UPDATE "+nodeTableName2+" SET temp_partition_id = partition_id");
            //
            pStmt = pConnection.prepareStatement(
                "UPDATE "+nodeTableName2+
                "   SET temp_partition_id = ? "+
                "   WHERE node_id = ?" );
            //
            if( networkName.startsWith("InitNet") )
            {
                // Partition weight counts rows at InitNet levels, where each node costs 1, and
                // sums node_cost otherwise; it reads partition_id, which changes only after an
                // improving pass.
                pStmt1 = pConnection.prepareStatement(
                    "SELECT count(*)  "+
                    " FROM "+nodeTableName2+
                    "  WHERE partition_id = ?");
            }else{
                pStmt1 = pConnection.prepareStatement(
                    "SELECT sum(node_cost)  "+
                    " FROM "+nodeTableName2+
                    "  WHERE partition_id = ?");
            }

            // temCost starts at 0, so a first pass runs whenever curCost is positive; an improving
            // pass resets temCost to 0 to force another.
            while( newCost > temCost )
            {
                temCost = newCost;
                //retrieve net node cost
                String costDec = null;
                // Only the lower-numbered end of each cut link is listed, so a node is only tried
                // in partitions numbered above its own.
                if( networkName.startsWith("InitNet") )
                {
                    costDec = new String( "1" );
                }else{
                    costDec = new String( "a.node_cost" );
                }
                //nodes with a neighbor in a higher partition
                stmt1.execute(
                    "SELECT a.node_id, "+costDec+
                    "       , a.temp_partition_id,b.temp_partition_id"+
                    "  FROM "+nodeTableName2+" a, "+
                    nodeTableName2+" b, "+linkTableName2+" l"+
                    "  WHERE (a.node_id = l.start_node_id AND "+
                    "         b.node_id = l.end_node_id AND "+
                    "         a.temp_partition_id < b.temp_partition_id ) OR "+
                    "        (a.node_id = l.end_node_id AND "+
                    "         b.node_id = l.start_node_id AND "+
                    "         a.temp_partition_id < b.temp_partition_id) "+
                    "    ORDER BY a.node_id"
                    );
                // Rows come sorted by node ID, one per neighbour in a higher partition. A node's
                // rows are collected into set and tried when the next node's rows begin, or after
                // the last row.
                int prevNdId = -1;
                int curNdId = 0;
                int tPartId1 = 0;
                int tPartId2 = 0;
                int curNdCost = 0;
                int prevNdCost = 0;
                int prevPartId1 = 0;
                int neighbor1Cost = 0;
                int neighbor2Cost = 0;
                HashSet set = new HashSet();
                boolean hasRow = true;
                rs = stmt1.getResultSet();
                while( hasRow )
                {
                    hasRow = rs.next();
                    if( hasRow )
                    {
                        curNdId = rs.getInt( 1 );
                        curNdCost = rs.getInt( 2 );
                        tPartId1 = rs.getInt( 3 );
                        tPartId2 = rs.getInt( 4 );
                    }
                    //
                    if( -1 == prevNdId )
                        prevNdId = curNdId;
                    //
                    if( hasRow && prevNdId == curNdId )
                    {
                        //collect partition ids
                        set.add( new Integer( tPartId2 ) );
                        prevNdCost = curNdCost;
                        prevPartId1 = tPartId1;
                    }else{
                        //check if the node could be moved to another partition
                        int rowNdId = curNdId;
                        int rowNdCost = curNdCost;
                        int rowPartId1 = tPartId1;
                        int rowPartId2 = tPartId2;
                        curNdId = prevNdId;
                        curNdCost = prevNdCost;
                        tPartId1 = prevPartId1;
                        Iterator iterator = set.iterator();
                        while( iterator.hasNext() )
                        {
                            tPartId2 = ((Integer)iterator.next()).intValue();
                            //
                            pStmt1.setInt( 1, tPartId2 );
                            pStmt1.execute();
                            rs2 = pStmt1.getResultSet();
                            if( !rs2.next() )
                            {
                                throw new NetworkDataException( 
                                    "this partition doesn't have node cost" );
                            }
                            neighbor2Cost = rs2.getInt( 1 ) + curNdCost;
                            //
                            pStmt1.setInt( 1, tPartId1 );
                            pStmt1.execute();
                            rs1 = pStmt1.getResultSet();
                            if( !rs1.next() )
                            {
                                throw new NetworkDataException( 
                                    "this partition doesn't have node weight" );
                            }
                            neighbor1Cost = rs1.getInt(1) - curNdCost;
                            // With pMinNumNode 50 and pMaxNumNode 70, a node of cost 3 may leave a
                            // partition of 55 for one of 66, leaving 52 and 69; from a partition
                            // of 52 it may not, as 49 is under 50.
                            if( pMinNumNode <= neighbor1Cost &&
                                pMaxNumNode >= neighbor2Cost )
                            {
                                //Move current node into chosen neighbor partition
                                pStmt.setInt( 1, tPartId2 );
                                pStmt.setInt( 2, curNdId );
                                pStmt.executeUpdate();
                                pConnection.commit(); 
                                //
                                stmt.execute("SELECT SUM(l.cost)  "+
                                    " FROM "+linkTableName2+" l, "+
                                    "       (SELECT node_id, temp_partition_id "+
                                    "          FROM "+nodeTableName2+") a, "+
                                    "       (SELECT node_id, temp_partition_id "+
                                    "          FROM "+nodeTableName2+") b "+
                                    "  WHERE (a.node_id = l.start_node_id AND "+
                                    "         b.node_id = l.end_node_id AND "+
                                    "         a.temp_partition_id < b.temp_partition_id ) OR "+
                                    "        (a.node_id = l.end_node_id AND "+
                                    "         b.node_id = l.start_node_id AND "+
                                    "         a.temp_partition_id < b.temp_partition_id) ");
                                //
                                rs1 = stmt.getResultSet();
                                // The cut is recomputed in full over temp_partition_id after each
                                // trial move; a move that does not bring it below temCost is
                                // undone, otherwise temCost drops to the new cut.
                                rs1.next();
                                double tmpCst = rs1.getDouble( 1 );

                                //
                                if( temCost <= tmpCst )
                                {
                                    //no gain, move the node back
                                    pStmt.setInt( 1, tPartId1 );
                                    pStmt.setInt( 2, curNdId );
                                    pStmt.executeUpdate();
                                    pConnection.commit();
                                    continue;
                                }
                                temCost = tmpCst;
                            }
                        }
                        // The row that closed the previous node's group starts the next node's
                        // set.
                        prevNdId = rowNdId;
                        prevNdCost = rowNdCost;
                        prevPartId1 = rowPartId1;
                        set.clear();
                        set.add( new Integer( rowPartId2 ) );
                    }
                }
                // An improving pass copies the trial assignment into partition_id, which the
                // balance checks read.
                if( temCost < newCost )
                {
                    newCost = temCost;
                    temCost = 0;
                    //
                    stmt.execute( "UPDATE "+nodeTableName2+" SET partition_id = temp_partition_id" );
                }
            }

            if( pDebug )
            {
                System.out.println(
                    "ALTER TABLE "+nodeTableName2+" DROP COLUMN temp_partition_id");
            }
            // The temporary column is removed once no pass improves.
            stmt.execute(
                "ALTER TABLE "+nodeTableName2+
                " DROP COLUMN temp_partition_id");

        }catch( SQLException ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
            try{
                if( null != stmt )
                    stmt.execute(
                        "ALTER TABLE "+nodeTableName2+
                        " DROP COLUMN temp_partition_id");
            }catch( SQLException ex2 ){}
            throw ex;
        }finally{
            try{
                if( null != pStmt )
                    pStmt.close();
                if( null != pStmt1 )
                    pStmt1.close();
                if( null != stmt )
                    stmt.close();
                if( null != stmt1 )
                    stmt1.close();
                if( null != rs )
                    rs.close();
                if( null != rs1 )
                    rs1.close();
                if( null != rs2 )
                    rs2.close();
            }catch( SQLException ex ){}
        }
        //
        return newCost;
    }

    /**
     * Carries the partition of coarse network1 down to finer network2 and improves it by moving
     * single nodes across cut links. Each finer node's partition ID, holding its coarse node's ID,
     * becomes that coarse node's partition number, and partitionCosts sums node costs per
     * partition. curExtCost starts as the coarse cut, which equals the projected cut when coarse
     * link costs sum the fine links they replace. Returns the cut after the last improving pass.
     */
    double refineNetworkMem( Network network1, Network network2, double curExtCost, int numPartitions )
        throws NetworkDataException
    {
        if( pCurDebug )
            System.out.println( "Refine "+network1.getName()+" to "+network2.getName() );
        double[] partitionCosts = new double[numPartitions+1];
        for(int i=0; i<=numPartitions; i++)
            partitionCosts[i] = 0;
        Node[] nodeArray = network2.getNodeArray();
        
        Node node = null;
        for(int i=0; i<nodeArray.length; i++)
        {
            node = nodeArray[i];
            // Coarse nodes must already hold partition numbers in 1 to numPartitions, as
            // partitionCosts is indexed by them.
            int partId = network1.getNode(node.getPartitionID()).getPartitionID();
            node.setPartitionID( partId );
            //
            partitionCosts[partId] += node.getCost();
        }
        //
        double curExternalCost = 0;
        Node node1,node2;
        int pId1,pId2;
        double pCost1,pCost2;
        double gainVal1 = 0;
        double gainVal2 = 0;
        while( curExtCost > curExternalCost )
        {
            curExternalCost = curExtCost;
            Link[] linkArray = network2.getLinkArray();
            for(int i=0; i<linkArray.length; i++)
            {
                Link link = linkArray[i];
                node1 = link.getStartNode();
                node2 = link.getEndNode();
                //
                pId1 = node1.getPartitionID();
                pId2 = node2.getPartitionID();
                if( pId1 != pId2 )
                {
                    pCost1 = partitionCosts[pId1];
                    pCost2 = partitionCosts[pId2];
                    //
                    gainVal1 = 0;
                    // Gains reset to 0 for each link; only a positive gain is acted on, the larger
                    // of the two winning and node1 winning a tie.
                    gainVal2 = 0;
                    // A move is allowed only if the losing partition keeps at least half the
                    // average and the gaining one stays within twice it: with an average of 100, a
                    // partition of 140 may give a node of 30 to one of 150, leaving 110 and 180.
                    if( ( pCost1 - node1.getCost() ) >= pAvgCostPartition/2 &&
                        ( pCost2 + node1.getCost() ) <= 2*pAvgCostPartition )
                    {
                        //moving node1 to node2's partition
                        gainVal1 = calMovingCost( node1, pId1, pId2 );
                    }
                    if( ( pCost2 - node2.getCost() ) >= pAvgCostPartition/2 &&
                        ( pCost1 + node2.getCost() ) <= 2*pAvgCostPartition )
                    {
                        //moving node2 to node1's partition
                        gainVal2 = calMovingCost( node2, pId2, pId1 );
                    }
                    //
                    if( gainVal1 >= gainVal2 && gainVal1 > 0 )
                    {
                        //
                        curExternalCost -= gainVal1;
                        //
                        moveNode( node1, node2, partitionCosts );
                    }else if( gainVal2 >= gainVal1 && gainVal2 > 0 ){
                        //
                        curExternalCost -= gainVal2;
                        //
                        moveNode( node2, node1, partitionCosts );
                    }
                }
            }
            //renew 
            if( curExternalCost < curExtCost )
            {
                // curExternalCost is the running estimate lowered by each gain; an improving pass
                // makes it the new best and resets it to 0 so another pass runs.
                curExtCost = curExternalCost;
                curExternalCost = 0;
            }
        }
        return curExtCost;
    }

    /**
     * Manual check: reads a network, prints the links its highest-ID node has to itself, adds a
     * link from that node to itself with cost 1 at level 1, and prints those links again.
     */
    public static void main( String[] args )
    {
        try{
            String url = "jdbc:oracle:thin:@db.example:1521:dev";
            String user = "<user>";
            String password = "<password>";
            String networkName = "BI_TEST";

            System.out.println("Creating Network Hierarchy");
            DriverManager.registerDriver(new OracleDriver());
            Connection conn = null;
            conn = DriverManager.getConnection(url, user, password);

            Network network = 
                NetworkManager.readNetwork(conn, networkName, true);
            //
            Node node = network.getNode( 
                network.getMaxNodeID() );
            // Passing a node its own instance lists the links that start and end at it.
            Link[] links = node.findLinks( node );
            for(int j=0; j<links.length; j++)
            {
                System.out.println("Link "+links[j].getID()+" - " + "start node "+
                    links[j].getStartNode().getID()+" - "+
                    "end node "+links[j].getEndNode().getID());
            }
            // The new self-link takes the next free link ID.
            network.addLink(new LinkImpl(network.getMaxLinkID()+1,
                null,
                node,
                node,
                true,
                1,
                1,
                null,
                null) );
            System.out.println();
            System.out.println("--- New Results ---");
            
            Link[] links1 = node.findLinks( node );
            for(int j=0; j<links1.length; j++)
            {
                System.out.println("Link "+links1[j].getID()+" - " + "start node "+
                    links1[j].getStartNode().getID()+" - "+
                    "end node "+links1[j].getEndNode().getID());
            }
            conn.close();
        }catch( Exception ex ){
            System.err.println( ex.getMessage() );
            ex.printStackTrace();
        }
    }
}
