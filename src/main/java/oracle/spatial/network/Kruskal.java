package oracle.spatial.network;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class Kruskal
 {
  protected Kruskal() {
  }

  /**
   * Copies every node, then adds the chosen links rewired to the copied nodes. A failure while
   * adding is printed and that item is skipped.
   */
  protected static Network mcst(Network net) {
    List ml = mcstLinkList(net) ;
    if(ml == null)
      return null ;

    NDMTimer timer = new NDMTimer() ;

    //
    // create a network
    Network mspath = NetworkFactory.createNetwork(net) ;

    // add all nodes
    Node[] ns = net.getNodeArray(true) ;
    try {
      for(int i=0;i<ns.length;i++) {
        mspath.addNode(new NodeImpl(ns[i])) ;
      }
    } catch(Exception e) {e.printStackTrace() ; }


    // add link to
    java.util.Iterator ml_it = ml.iterator();
    while(ml_it.hasNext()) {
      Link l = (Link)ml_it.next() ;
      Node st = l.getStartNode();
      Node et = l.getEndNode();

      try {
        Node nodei = mspath.getNode(l.getStartNode().getID()) ;
        Node nodej = mspath.getNode(l.getEndNode().getID()) ;
        mspath.addLink(new LinkImpl(l, nodei, nodej)) ;
      }
      catch(Exception e) {
        e.printStackTrace() ;
      }
    }

    Object np = null ;

    return mspath ;
  }

  /**
   * Union-find lookup. A node with no entry in hm is its own root. The node is then remapped
   * straight to the root found, so later lookups skip the chain.
   */
  private static Node findNodeHead(Node n, HashMap hm) {
      Node rn = (Node)hm.get(n) ;

      if(rn == null) //root is not initlaized but always NOT null afterwards!
        return n ;

      while(hm.get(rn) != null) // not a root
        rn = (Node)hm.get(rn) ; // go up a level

      hm.put(n,rn) ; // Level up

      return rn ;
  }

  private static List mcstLinkList(Network net) {
    if(net == null)
      return null ;

    // Fewer than n - 1 links cannot connect n nodes, so no spanning tree is attempted.
    if(net.getNoOfLinks(true) < (net.getNoOfNodes(true)-1))
      return null ;

    Network newNet = NetworkFactory.createNetwork(net) ;

    // Hash Table to store top node
    HashMap hm = new HashMap() ;
    HashMap sz = new HashMap() ; // size

    // List Node
    List sl = new LinkedList() ;

    // Part I: Sort Links based on its Length
    PriorityQueue npq = new PriorityQueue() ;


    Link[] links = net.getLinkArray(true) ;
    Node[] nodes = net.getNodeArray(true) ;
    int no_of_nodes = net.getNoOfNodes(true) ;

    if(nodes == null || links == null)
      return null ; // possibly new node only, no links inserted yet

    // For directed links that have co-links, only the cheapest active one in the group is queued.
    // On equal cost, the link itself is kept.
    if(net.isDirected()  ) {
      for(int i=0;i<links.length;i++) {
        Link link = links[i] ;
	// look for its coLink, if any, set the link as cost material
	// Handling Dir and InDir. Also breaking a loop
	if(link.isActive() == false)
	  continue ;

        Link[] coll = link.getCoLinks() ;
	if(coll == null) { /* Pure Direct */
	  npq.insert(link) ;
	} else { /* bi-directed network */
	  Link minlink = link ;
	  for(int l=0; l<coll.length; l++) {
            if(coll[l].isActive() == false) // disabled deleted etc
	      continue ;

	    if(minlink.getCost() > coll[l].getCost()) {
		  minlink = coll[l] ;
	    }
	  }
	  npq.insert(minlink) ;
	}
      }
    } else { /* undirected */
      for(int i=0;i<links.length;i++) {
        Link link = links[i] ;
	// Handling Undirected
	if(link.isActive() == false)
	  continue ;

        npq.insert(link) ;

      }
    }

    // Part II: for n-1 iter, O(logV)
    int link_count = 0 ;
    // Stops after n - 1 accepted links or when the queue runs out. A disconnected network yields
    // fewer links.
    while(((sl.size()) < (no_of_nodes-1)) && (npq.size() != 0)) {
         Link minlink = (Link)npq.deleteMin() ; // O(log(E))
	 link_count++ ;

	 Node st = minlink.getStartNode() ;
	 Node et = minlink.getEndNode() ;
	 Node hi = null ;
	 Node hj = null ;


         if(st == et) {
	  continue ; // Degenerated Link
         }

         // Check whether a potential Cycle connects by top stream root node
	 // It is quick rather than do BFS or DFS Source->Dest tracking

         // Test [1]: Initialize with its own node
         hi = findNodeHead(st, hm) ;
	 hj = findNodeHead(et, hm) ;

	 // Same root means the endpoints are already joined, so this link would close a cycle.
	 if(hi == hj) {
           // Under the Same Root, it must be a Cycle
	   continue ;
	 } else {
	  Object flag = null ;
	 }

	 // Merge the two trees and record the combined size
	 int kh = 1 ; // Node Hi->Top
	 int kj = 1 ; // Node Hj->Top

	 // A root with no recorded size counts as size 1.
	 Integer ksz = (Integer)sz.get(hi) ;
	 if(ksz != null)
	   kh = ksz.intValue() ;

	 ksz = (Integer)sz.get(hj) ;
	 if(ksz != null)
	   kj = ksz.intValue() ;

	 if(kh > kj) {
	   hm.put(hi,et) ;
	   sz.put(hj, new Integer(kh+kj)) ;
	 } else {
	   hm.put(hj,st) ;
	   sz.put(hi, new Integer(kh+kj)) ;

	 }

	 // Part III: Acceptable Links
	 sl.add(minlink) ;
    }

    return sl ;
  }

  /**
   * Returns null when no link list could be built.
   */
  protected static Link[] mcstLinkArray(Network net) {
    List sl = mcstLinkList(net) ;
    if(sl == null)
      return null ;
    else
      return (Link[])sl.toArray(new Link[0]) ;
  }

}
