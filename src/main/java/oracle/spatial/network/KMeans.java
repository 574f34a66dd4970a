package oracle.spatial.network;

/**
 * Partition a network into k clusters (sub-networks).
 *
 */

class KMeans {

/**
 * Removes the k - 1 costliest links of the min-cost spanning tree, so its connected components
 * form the clusters. Returns null when k exceeds the node count.
 */
static java.util.Set[] topologicalCluster(Network net, int k) {
     if(net == null || k > net.getNoOfNodes(true))
       return null ;

     Network NewNet = NetworkManager.mcst(net) ;

     // Sort Links based on its *NEGATIVE COST*

     PriorityQueue pq = new PriorityQueue() ;

     Link[] array = NewNet.getLinkArray() ;
     for(int i=0;i<array.length;i++) {
        Link link = array[i] ;
	 // Costs are negated so that deleteMin yields the largest original cost first. These links
	 // keep the negated cost afterwards.
	 link.setCost(-link.getCost()) ;  // invert cost
	 pq.insert(link) ;
     }

     for(int i=1; i<=k-1; i++) {
         Link minlink = (Link)pq.deleteMin() ;
         System.out.println("Delete Link["+minlink.getID()+"]: "+minlink.getCost()) ;
	 NewNet.deleteLink(minlink) ;
     }

     int comps = NetworkManager.findConnectedComponents(NewNet) ;
     System.out.println("No Of Connected Components: "+comps) ;

     // Create HashSet to store groups
     java.util.Set[] clusters = new java.util.HashSet[Math.max(k, comps)] ;
     for(int i=0;i<clusters.length;i++) {
       clusters[i] = new java.util.HashSet() ;
     }

     // Arrange Nodes
     Node[] nodes = NewNet.getNodeArray() ;
     for(int i=0;i<nodes.length;i++) {
       Node n = nodes[i] ;
       // Component numbers start at 1, so component 1 goes into clusters[0].
       clusters[n.getComponentNo()-1].add(n) ;
     }

     // Output
     for(int i=0;i<k;i++) {
       System.out.println("Cluster["+(i+1)+"]: "+clusters[i].size()) ;
     }

     return clusters ;
   }

  /**
   * Iterative k-means on the first two ordinates, for at most 1000 passes. Returns null for a null
   * or logical network, or when there are fewer nodes than k.
   */
  static java.util.Set[] spatialCluster(Network net, int k) {
    if(net == null)
      return null	;

    if(net.isLogical() == true)
      return null	;

    int maxIT = 1000	;

    Node[] nodes = net.getNodeArray(true) ;
    if(nodes == null) {
      return null ;
    }

    if(nodes.length < k) {
      return null ;
    }

    // Initilize Centriods
    MDPoint[] pts = new MDPoint[k] ;

    // Initialize Set Groups
    java.util.Set[] clusters = new java.util.HashSet[k] ;
    for(int i=0;i<clusters.length;i++) {
      clusters[i] = new java.util.HashSet() ;
    }

    // Randomly select k nodes as the center point
    java.util.Set iSet = new java.util.HashSet() ; // rand variable set
    // Collects distinct indices, so k different nodes seed the centres. The size check above
    // guarantees this loop ends.
    while(iSet.size()<k) {
      int ri = (int) (Math.random()*nodes.length) ;
      iSet.add(new Integer(ri)) ;
    }

    int count = 0 ;  // index
    java.util.Iterator it = iSet.iterator() ;
    while(it.hasNext())
      pts[count++] = nodes[((Integer)it.next()).intValue()].getMDPoint() ;

    double prev_total = Double.MAX_VALUE ;

    // Loop for MxIT
    for(int it_count=1; it_count<=maxIT; it_count++) {
      double total = 0 ;
      // Assignment: Assign a point to centroid
      for(int i=0;i<nodes.length;i++) {
        // get a node
	Node node = nodes[i] ;
	MDPoint npt = node.getMDPoint() ;
	double min = Double.MAX_VALUE ;
        double x0 = npt.getOrd(0) ;
        double y0 = npt.getOrd(1) ;
	int which = -1 ;
	// Calculate its distance
	for(int p=0; p<pts.length; p++) {
          double x1 = pts[p].getOrd(0) ;
          double y1 = pts[p].getOrd(1) ;
	  double dis = nodesDistance2(npt, pts[p]) ;
	  if(min > dis) { min = dis ; which  = p ; }
	}
	clusters[which].add(node) ;

	// for total
	total +=min ;
      }

      // Stops as soon as the total squared distance fails to decrease. Partition IDs below are set
      // once the loop ends.
      if(prev_total > total) {
        prev_total = total ;
      }
      else {
        break ;
      }

      // Modify its Centroid
      if(it_count != maxIT) {

	for(int i=0;i<k;i++) {
	  // Calculate its X, Y Centriods
	  pts[i] = setCenter(clusters[i]) ;

	  // Clear its item
	  clusters[i].clear() ;
	}


      }
    }

    if(clusters.length > 0) {
      for(int i=0;i<clusters.length;i++) {
	int cno = i+1 ;
	java.util.Iterator ci = clusters[i].iterator() ;
	while(ci.hasNext())
	  ((Node)ci.next()).setPartitionID(cno) ;
      }
      ((NetworkImpl)net).setType("NDM:COMPLEX") ;
      ((NetworkImpl)net).setNoOfPartitions(clusters.length) ;
    }
    return clusters ;
 }

 private static double nodesDistance(MDPoint ptA, MDPoint ptB) {
    if(ptA == null || ptB == null)
      return Double.POSITIVE_INFINITY ;

    return ptA.distance(ptB) ;
 }

 /**
  * Squared distance, enough for choosing the nearest centre without a square root. (0,0) and (3,4)
  * give 25.
  */
 private static double nodesDistance2(MDPoint ptA, MDPoint ptB) {
    if(ptA == null || ptB == null)
      return Double.POSITIVE_INFINITY ;


    double x0 = ptA.getOrd(0);
    double y0 = ptA.getOrd(1);
    double x1 = ptB.getOrd(0);
    double y1 = ptB.getOrd(1);

    double xdiff = (x0-x1) ;
    double ydiff = (y0-y1) ;


    return (xdiff*xdiff + ydiff*ydiff) ;
 }


private static MDPoint setCenter(java.util.Set s) {
  double X = 0.0 ;
  double Y = 0.0 ;
  java.util.Iterator it = s.iterator() ;
  while(it.hasNext()) {
    Node p = (Node)it.next() ;
    X += p.getOrd(0) ;
    Y += p.getOrd(1) ;
  }

  // Mean position of the members. An empty set gives 0/0, which is NaN in each ordinate.
  return NetworkFactory.createMDPoint(X/s.size(),Y/s.size()) ;
}

}
