package oracle.spatial.network;

import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.OracleConnection;

/**
 * This class implements algorithms to compute 
 * shortest paths with or without constraints on Node-Based Networks.
 * A single shortest path is found with the A* algorithm; the <I>k</I>
 * shortest paths are found by deviating from the paths already found.
 * 
 * For finding a shortest path between two Nodes, a <code>NetworkConstraint</code> can be 
 * supplied. If no valid path can be found, null will be returned.
 * If an AStarCostFunction is given, it is used as the heuristic for the search.
 */

class ShortestPathAStar
{

    /**
     * Dividing a double by zero gives positive infinity rather than throwing.
     */
    private static final double INFINITY = 1.0 / 0.0; 


    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
      Node startNode, 
      Node endNode, 
      NetworkConstraint[] netCons,
      AStarCostFunction func,
      double maxGoalDist,
      AnalysisInfo analysisInfo)
    {

       // Both ends are needed to build the NetNodes.
       if(startNode == null || endNode == null) return null;
       //create corresponding NetNode for each Node
       NetNode startNetNode = new NetNode(
                                      startNode,
                                      netCons,
                                      analysisInfo);
       NetNode endNetNode = new NetNode(
                                      endNode,
                                      netCons,
                                      analysisInfo);

       AStarSolution solution = null;
       if(func != null)
       {
       solution = AStar.search(startNetNode, endNetNode, func, maxGoalDist);
       }
       else
       {
         solution = AStar.search(startNetNode, endNetNode);
       }

       if(solution == null) return null;

       Path path = NetworkFactory.createPath(startNode, endNode);
       NetNode goalNetNode = (NetNode)solution.getGoalNode();
       AStarNode[] solutionNodes = solution.getNodeArray();
       // Element 0 is skipped. Each later element contributes the link from getLink, in order from
       // start to goal.
       for(int cntr = 1; cntr< solutionNodes.length; cntr++)
       {
         NetNode solnNetNode = (NetNode)solutionNodes[cntr];
         Link link = solnNetNode.getLink();
         ((PathImpl)path).appendLink(link);
       }

       Network network = startNode.getNetwork();
       if(network != null)
       {
         try 
          {
            // The new ID is one above the network's current maximum at call time. If this fails,
            // the error is printed and the path is still returned.
            int iMaxId = network.getMaxPathID();
           path.setID(iMaxId+1);
          }catch(Exception e)
          {
            e.printStackTrace();
          }
       }
       
       return path;
    }

    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
                 Node startNode, 
                 Node endNode, 
                 NetworkConstraint cons)
    {
      NetworkConstraint[] netCons = null;
      if(cons != null)
      {
        netCons = new NetworkConstraint[1];
        netCons[0] = cons;
      }
      // Since func is null, the search without a heuristic runs, and the goal distance 1.0 has no
      // effect.
      return shortestPath(startNode, endNode, netCons, null, 1.0, null);
    }

    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
                 Node startNode, 
                 Node endNode, 
                 NetworkConstraint[] netCons)
    {
      return shortestPath(startNode, endNode, netCons, null, 1.0, null);
    }
    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
                 Node startNode, 
                 Node endNode, 
                 NetworkConstraint[] netCons,
                 AnalysisInfo info)
    {
      return shortestPath(startNode, endNode, netCons, null, 1.0, info);
    }

    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
                 Node startNode, 
                 Node endNode)
    {
      // The cast selects the single-constraint overload, because a bare null would match both the
      // array and the single-constraint parameter.
      return shortestPath(startNode, endNode, (NetworkConstraint)null);
    }

    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
          Network network, 
          int startNodeId, 
          int goalNodeId, 
          NetworkConstraint cons) throws NetworkDataException
    {
        if(network == null ) return null;

        // If either lookup yields null, the core overload returns null.
        Node startNode = network.getNode(startNodeId);
        Node goalNode = network.getNode(goalNodeId);
        
        return shortestPath(startNode, goalNode, cons);
    }

    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
          Network network, 
          int startNodeId, 
          int goalNodeId, 
          NetworkConstraint cons,
          AStarCostFunction func, 
          double gf) throws NetworkDataException
    {
        if(network == null ) return null;

        Node startNode = network.getNode(startNodeId);
        Node goalNode = network.getNode(goalNodeId);

        NetworkConstraint[] netCons = null;
        if(cons != null)
        {
          netCons = new NetworkConstraint[1];
          netCons[0] = cons;
        }
        
        return shortestPath(startNode, goalNode, netCons, func, gf, null);
    }

    /**
    * This method finds the shortest path between the specified start Node and a
    * goal Node. The shortest is computed based on the distance (cost) along all
    * the Links of a Path.
    */
    protected static Path shortestPath(
          Network network, 
          int startNodeId, 
          int goalNodeId) throws NetworkDataException
    {
        if(network == null ) return null;

        Node startNode = network.getNode(startNodeId);
        Node goalNode = network.getNode(goalNodeId);
        
        return shortestPath(startNode, goalNode);
    }



    /* 
        This method will find all paths from the start Node to the end Node,
        limited by a SystemConstraint built from the max length and max cost.
        The max number of paths returned are set in the input parameter.
     */
    protected static Path[] allPaths(
                 Network network, 
                 int startNodeId, 
                 int endNodeId,
                 int maxLength,
                 double maxCost,
                 int maxPaths) throws NetworkDataException
    {
      SystemConstraint syCons = new SystemConstraint(network);
      syCons.setMaxCost(maxCost);
      syCons.setMaxDepth(maxLength);
      return allPaths(network,startNodeId, endNodeId, syCons, maxPaths);
    }
    /* 
        This method will find all paths from the start Node to the end Node.
        The max number of paths returned are set in the input parameter.

        Algorithm follows the following steps:
        1. Find the shortest path between startNode and endNode and put it
           into the heap B.
        2. Take the cheapest path from B. For each node of it, starting at the
           deviation index, compute a shortest path from the neighbour reached
           through a link not yet used at that sub path, and join it with the
           sub path into a new candidate path in B.
        3. Repeat 2 until K paths have been found or B is empty.
     */
    protected static Path[] allPaths(
      Network network, 
      int startNodeId, 
      int endNodeId, 
      NetworkConstraint inCons,
      int maxPaths) throws NetworkDataException
    {
      AnalysisInfo analysisInfo = null;
        Node startNode = network.getNode(startNodeId);
        Node endNode = network.getNode(endNodeId);
        NetworkConstraint cons = inCons;

        // The first path and the deviation sub-searches use the A* overload without a heuristic.
        Path shortestPath = shortestPath(startNode, endNode, cons);
        if(shortestPath == null) return null;
        // For maxPaths 0 or less, the loop below never runs and null is returned.
        if(maxPaths == 1)
        {
          Path[] paths = new Path[1];
          paths[0] = shortestPath;
          return paths;
        }
        int curK = 1;
        Path minPath = null;
        // pathSet1 holds candidate paths. pathSet2 holds only their costs and is pruned to derive
        // curMinLength.
        PriorityQueue pathSet1 = new PriorityQueue();
        PriorityQueue pathSet2 =  new PriorityQueue();
        Vector finalPaths = new Vector();
        HashMap minPathCost = new HashMap();
        pathSet1.insert(shortestPath);
        pathSet2.insert(new Double(shortestPath.getCost()));
        HashSet AK = new HashSet();
        AK.add(getPathKey(shortestPath));
        int  curPEndIndx =0;
        // SubPathstreeMap contains A[i] - Sets SP[i] in table
        HashMap spTree = new HashMap();
        Node nearestCommonParent = null;
        HashMap incomplPathPool = new HashMap();
        Vector AkCurPPath = new Vector();
        Vector pathLinks = null;
        Vector pathNodes = null;
        
        HashMap vertexSet = new HashMap();
        int statsNoOfPathCalls = 0;
        int statsNoOfPtsAdded = 0;
        int statsNoOfPathsCreated = 0;
        int statsNoFromShortPathCalc = 0;
        int statsNoFromBoundSpawnRestrict = 0;
        int statsNoFromSatisfiedConstraints = 0;
        int statsNoFromMaxFromRestrict = 0;
        int statsNoFromMaxMTCRestrict = 0;
        double prevMaxFromNode = -1;
        boolean ignoreBoundsContraints = false;
        boolean ignoreSpawnPathContraints = false;
        
        double[] stat = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0};
        // No bound applies until pathSet2 first holds maxPaths costs.
        double curMinLength = Double.MAX_VALUE;
        int curLevel = 0;
        Vector minPathInfo = new Vector();
        Path spawnedPath = null;
        while(finalPaths.size() < maxPaths)
        {
          // get min from B
          if(pathSet1.size() <= 0) 
          {
            break;
          }
          
          minPath = (Path) pathSet1.deleteMin();
          if(minPath == null) continue;
          // A path is final as soon as it is taken from pathSet1, before its deviations are
          // spawned.
          finalPaths.add(minPath);          
          addMinPathCost(vertexSet,minPath, true);
          String AkCurPMinPathString = getPathKey(minPath);

          Node[] curPathNodes = minPath.getNodeArray();
          Link[] curPathLinks = minPath.getLinkArray();
          if((curPathNodes == null) || ( curPathLinks == null)) continue;
          Node curNodeH1 = null;
          String AKCurPMinPathNodeLinkString = null;
          double ffl = 0.0;
          for(int cntrl = 0; cntrl < curPathLinks.length; cntrl++)
            {
              Node curN = curPathNodes[cntrl];
              Link curL = curPathLinks[cntrl];
          
              // This records in spTree, for each prefix of minPath and the node ending it, the
              // link IDs that leave that node. For links 4, 9, 2 the prefix keys are "", "4:" and
              // "4:9:".
              if( AKCurPMinPathNodeLinkString == null)
              {
                AKCurPMinPathNodeLinkString = getRootPathKey(curPathNodes, curPathLinks, cntrl);                
              }
              else
              {
                AKCurPMinPathNodeLinkString += curPathLinks[cntrl-1].getID()+":";
              }
                HashMap curKKey = (HashMap)spTree.get(AKCurPMinPathNodeLinkString);
                HashSet spSet = null;
                if(curKKey == null)
                {
                  curKKey = new HashMap();                  
                }
                else
                {	
                spSet = (HashSet)curKKey.get(curN);
              	}
                if(spSet == null)
                { 
                spSet = new HashSet();
                }
                
                if(!( spSet == null))
                {
                  spSet.add ( new Integer(curL.getID()));
                }
                curKKey.put(curN, spSet);
                spTree.put(AKCurPMinPathNodeLinkString, curKKey);
              
          }
          
          int start_i = 0;
          // The deviation index is found before this path's own key is added, so the path cannot
          // match itself.
          start_i = findDeviationNodeIndex(AkCurPPath, curPathNodes, curPathLinks);
          AkCurPPath.add(AkCurPMinPathString);
          // SPTree stores path corr to the n level nodes    
          String AkSubString = null;
          Link AkNrstComLink = null;
          double tempfl = 0.0;
          tempfl = Double.MAX_VALUE;
          Vector AkCurNLinks = null;
          
          for(int cntr = start_i; cntr < curPathNodes.length - 1; cntr++)
          {
            //Simply go fwd to get the sub path .. ShPath Calc
            Node curN = curPathNodes[cntr];
            Link curL = curPathLinks[cntr];
            
            if (curN == null) continue;
            // Cost and duration of the sub path up to and including curN
            ffl = 0.0;
            double fflDur = 0.0;
            for(int cntrl = 0; cntrl < cntr; cntrl++)
            {
              ffl += curPathLinks[cntrl].getCost() + 
                       curPathNodes[cntrl].getCost();
              fflDur += curPathLinks[cntrl].getDuration() + 
                       curPathNodes[cntrl].getDuration();
            }
            ffl += curN.getCost();
            fflDur += curN.getDuration();
            pathLinks = null;
            pathNodes = null;
            if(cons != null)
            {
              if (cons.requiresPathLinks() == true)
              {
                pathNodes = new Vector();
                pathLinks = new Vector();
                // pathNodes holds nodes 0 to cntr inclusive and pathLinks holds links 0 to cntr-1,
                // so there is always one more node than link.
                for(int lCntr=0;lCntr<= cntr;lCntr++)
                {
                  pathNodes.add(curPathNodes[lCntr]);
                }
                
                for(int lCntr=0;lCntr < cntr;lCntr++)
                {
                  pathLinks.add(curPathLinks[lCntr]);
                }
              }
            }
              
            // The key is extended by one link per iteration. This relies on cntr starting at
            // start_i and rising by one.
            if (AkSubString == null) 
            {
              AkSubString = getRootPathKey(curPathNodes, curPathLinks, cntr);
            }
            else
            {
              AkSubString += curPathLinks[cntr-1].getID()+":";
            }

            HashMap curKKey = (HashMap)spTree.get(AkSubString);
                HashSet spSet = null;
                      
            if(curKKey != null)
            {
              spSet = (HashSet)curKKey.get(curN);        
            }
                  
                if(spSet == null)
                {
                  spSet = new HashSet();
                }
          
            if(spSet == null) spSet = new HashSet();
            
            Vector nxtLinkVec = ((NodeImpl)curN).getNextLinkVector();
            if(nxtLinkVec == null) continue;
            
            Link prevLink = null;
            // prevLink is the link entering curN, or null when curN is the start node.
            if(cntr > 0)
            {
              prevLink = curPathLinks[cntr-1];
            }
            

            // usedNodeSet holds the IDs of nodes 0 to cntr. A neighbour already on the sub path is
            // rejected.
            HashSet usedNodeSet = new HashSet();
            for(int uCntr = 0; uCntr <= cntr; uCntr++)
            {
              usedNodeSet.add(new Integer(curPathNodes[uCntr].getID()));
            }
            
            for(Iterator c = nxtLinkVec.iterator(); c.hasNext(); )
            {                      
              Link link = (Link)c.next();          
              
              if(link != null)
              {
                  // Links that already left curN after this same prefix in a found path are
                  // skipped, so the same deviation is not spawned twice.
                  if(spSet.contains(new Integer(link.getID())))
                  {
                    continue;
                    
                  }
                  if(link.getID() == curL.getID())
                  {
                    continue;
                  }
                  
                  // Links may be walked in either direction. The neighbour is whichever end is not
                  // curN.
                  Node curNextNode = link.getStartNode() == curN 
                              ? link.getEndNode() : link.getStartNode();
                  if(usedNodeSet.contains(new Integer(curNextNode.getID())) == true)  continue;
                  // vertexSet maps a node ID to the lowest remaining cost recorded from a found
                  // path. A deviation is skipped when the sub-path cost, the link and that
                  // remaining cost together exceed curMinLength.
                  Double maxAttainGoal = (Double)vertexSet.get(new Integer(curNextNode.getID()));
                  if(!(vertexSet == null) && !(maxAttainGoal == null))
                  {
                    if((ffl + maxAttainGoal.doubleValue() + link.getCost()) > curMinLength)
                    {
                      statsNoFromBoundSpawnRestrict += 1;
                      continue;
                    }
                  }                
                  
                  if(cons == null)
                  {
                    analysisInfo = null;
                  }
                  else
                  {              
                    // This describes the step from curN to curNextNode at depth cntr with cost
                    // ffl. The sub-search is given the totals reached at curNextNode below.
                    analysisInfo = new AnalysisInfoImpl(
                            startNode, 
                            curN,
                            curNextNode,
                            prevLink, 
                            link,
                            cntr,
                            ffl,  
                            null,
                            null);    
                    ((AnalysisInfoImpl)analysisInfo).setCurrentDuration(fflDur); 
                    if (inCons.requiresPathLinks() == true)
                    {
                     ((AnalysisInfoImpl)analysisInfo).setPathLinkVec(pathLinks);
                     ((AnalysisInfoImpl)analysisInfo).setPathNodeVec(pathNodes);
                    }
                  if(cons.isSatisfied(analysisInfo) == false ||
                      ((link != null && 
                      (link.getState() == false)) || 
                      ((curNextNode != null) &&
                        (curNextNode.getState() == false))
                      ))
                  {
                    continue;
                  }
                  
                  // The sub-search starts from the totals reached at curNextNode, link included.
                  AnalysisInfoImpl subInfo = new AnalysisInfoImpl(startNode, curNextNode, null, link, null,
                            cntr + 1, analysisInfo.getNextCost(),
                            (pathLinks == null) ? null : new Vector(pathLinks), pathNodes);
                  subInfo.setCurrentDuration(analysisInfo.getNextDuration());
                  if (pathLinks != null) subInfo.getPathLinkVec().add(link);
                  analysisInfo = subInfo;
                  }
                  if(((link != null && (link.getState() == false)) || 
                            ((curNextNode != null) && 
                              (curNextNode.getState() == false))))
                  {
                    continue;
                  }
                                   
                  NetworkConstraint[] netCons = new NetworkConstraint[1];
                  netCons[0] = cons;
                    // The nodes of the sub path up to and including curN, and the link the current
                    // path takes from curN, are switched off for the sub-search. The search from
                    // curNextNode therefore cannot return through the sub path or reuse that link,
                    // which keeps the spawned path free of repeated nodes.
                    for(int pCntr = 0; pCntr <= cntr; pCntr++)
                    {
                      curPathNodes[pCntr].setState(false);
                    }
                  Link tempLink = curPathLinks[cntr];
                  tempLink.setState(false);
                  
                  Path shPath = shortestPath(curNextNode, 
                                endNode, 
                                netCons,
                                analysisInfo);                  
                  
                  if(shPath != null)
                  {                                       
                    addMinPathCost(vertexSet,shPath, true);
                  }
                // States are restored before the shPath null check, so every continue below runs
                // with the network back in its previous state.
                for(int pCntr = 0; pCntr <= cntr; pCntr++)
                {
                  curPathNodes[pCntr].setState(true);
                }
                 
                 tempLink.setState(true);
                  
                  if (shPath == null) 
                  {
                    statsNoFromMaxMTCRestrict += 1;
                    continue;
                  }
                  statsNoFromShortPathCalc += 1;
                  if(shPath == null) continue;
                  if(cons != null && !isSatisfied(cons, shPath))
                  {
                    continue;
                  }
                   Link incomplPathLink = link;

                  // A spawned path is skipped when its cost is above the current bound. The bound
                  // stays at Double.MAX_VALUE until maxPaths costs have been seen.
                  if(ffl + incomplPathLink.getCost() + shPath.getCost() >
                    curMinLength)
                  {
                    statsNoFromBoundSpawnRestrict += 1;
                    continue;
                  }

                  // The spawned path is made of the first cntr links of minPath, then the
                  // deviation link, then the links of shPath.
                  spawnedPath = createNextShortestPath(
                                  minPath, 
                                  curN,
                                  cntr,
                                  incomplPathLink, 
                                  shPath);

                  statsNoOfPathsCreated += 1;
                  if(cons != null)
                  {
                    if(!isSatisfied(cons, spawnedPath))
                    {
                      continue;
                    }
                  }
                    
                  // A spawned path whose key is in AK is not queued; a queued path's key is added
                  // to AK, so the same path spawned from another deviation is queued once.
                  if (spawnedPath != null && AK.contains(getPathKey(spawnedPath)) == false)
                    {
						           pathSet1.insert(spawnedPath);
                       pathSet2.insert(new Double(spawnedPath.getCost()));
                       AK.add(getPathKey(spawnedPath));
                    }
                            
                 if( pathSet1.isEmpty())
                  {
                    break;
                  }
                
                 // Once pathSet2 holds at least maxPaths costs, only the maxPaths lowest are kept,
                 // and the highest of those can only lower curMinLength. For example, with
                 // maxPaths 3 and costs 5, 7, 9 and 12, it keeps 5, 7 and 9 and sets curMinLength
                 // to 9 if that is lower.
                 int pSz = maxPaths;
                  if (pathSet2 != null)  
                  {
                    if(pathSet2.size() >= pSz)
                   {
                 // keep only the pSz lowest costs; the highest of them bounds later paths
                 PriorityQueue tmpH = new PriorityQueue();                
                 for(int hCntr=1;hCntr<=pSz;hCntr++)
                 {
                   double pathCost = ((Double)pathSet2.deleteMin()).doubleValue();
                   if(hCntr == pSz)
                   {
                     if(curMinLength > pathCost)
                     {
                      curMinLength = pathCost;
                     }
                   }
                   tmpH.insert(new Double(pathCost));
                 }
                 pathSet2.clear();
                 pathSet2 = tmpH;
                    }
                 }
                } 
              } 
          } 
          AkCurNLinks = null;
        }
        if ( finalPaths.size() > 0)
            {
              Path[] pathArray = new Path[finalPaths.size()];
              for(int i = 0; i < finalPaths.size(); i++)
              {
                 pathArray[i]= (Path)finalPaths.elementAt(i);
                  
              }
              
              // IDs are assigned consecutively above the network's maximum, in the order the paths
              // were found. An ID that fails to set is printed and skipped.
              int iMaxId = network.getMaxPathID();
              for(int i = 0; i < pathArray.length; i++)
              {
                 try 
                  {
                   pathArray[i].setID(iMaxId + 1 + i);
                  }catch(Exception e)
                  {
                    e.printStackTrace();
                  }
              }
            
              return pathArray;
            }
            
             
            return null;
    }

    /* This function checks whether the path given in existing in the vector of paths */
    private static boolean  pathExists(Vector paths, Path path)
    {
      if (paths == null) return false;
      for(int i = 0; i < paths.size(); i++)
      {
        if (samePaths(path, (Path)paths.elementAt(i)) == true)
        {
          return true;
        }
      }
      return false;
      
    }
    
    /* This function does a cursory check on the path to see if it satisfies the given constraint,
     * using the last link of the path as the current link.
     * */

    private static boolean isSatisfied(NetworkConstraint aConstraint, Path path)
    {
      if (aConstraint == null) 
      {
        return true;
      }
      
      if (path == null) 
      {
        return false;
      }
      
      // The check is made as if standing at the path's end node with no next node or link. The
      // state checks below therefore never change the result.
      Node curNode = path.getEndNode();
      
      AnalysisInfoImpl aI;
      
      Link lastLink = null;
      Node nextNode = null;
      Link nextLink = null;
      // A path with no links passes without consulting the constraint.
      if(path.getNoOfLinks() == 0) return true;
        lastLink = path.getLinkAt(path.getNoOfLinks() - 1);

      double cost = path.getCost();
        int currIndex = path.getNoOfLinks();
        aI = new AnalysisInfoImpl(path.getStartNode(),path.getEndNode(), 
                                  nextNode, lastLink, nextLink, 
                                  currIndex,
                                  cost,
                                  null,
                                  null);
        aI.setCurrentDuration(path.getDuration());
        if (aConstraint.requiresPathLinks() == true)
        { 
           aI.setPathLinkVec(((PathImpl)path).toLinkVector());
           aI.setPathNodeVec(((PathImpl)path).toNodeVector());
        }
        
        boolean bOn = aConstraint.isSatisfied(aI);
        
        if(nextLink != null)
        {
          if(nextLink.getState() == false) bOn = false;
        }
        if(nextNode != null)        
        {
          if(nextNode.getState() == false) bOn = false;
        }
        return bOn;
    }
    /**
    * This method checks whether two path objects represent the same
    * set of links between in the same sequence.
    */
    protected static boolean samePaths(Path p1, Path p2)
    {
      // Two nulls count as the same path, and one null does not.
      if(p1 == null || p2 == null)
      {
        return (p1 == p2);
      }

      // Paths with equal link counts have link arrays of equal length, so the loop below stays in
      // bounds.
      if(p1.getNoOfLinks() != p2.getNoOfLinks()) return false;
      if((p1.getStartNode().getID() != p2.getStartNode().getID())
          || (p1.getEndNode().getID() != p2.getEndNode().getID()))
        return false;

      //check for link ids
      Link[] p1Links = p1.getLinkArray();
      Link[] p2Links = p2.getLinkArray();

      for(int cntr =0; cntr < p1Links.length; cntr++)
      {
        if(p1Links[cntr].getID() != p2Links[cntr].getID()) return false;
      }
    return true;
    }

    /* This method builds a key from the IDs of the first noOfTimes links, each followed by ':' */
    protected static String getRootPathKey(Node[] pn,Link[] pl, int noOfTimes)
    {
        // The format is each link ID followed by ':', for example "4:9:". A count of 0 gives an
        // empty key. The trailing ':' prevents "4:" from matching as a prefix of "41:".
        StringBuffer sb = new StringBuffer();
        for( int cntr=0;cntr<noOfTimes;cntr++)
        {
          sb.append(pl[cntr].getID()+":");
        }
   
        return sb.toString();
    } 

    /* This method finds the Path key for the specified path; this is used in the entry in AkCurPMinPath */
    protected static String getPathKey(Path path)
    {
        Node[] pn = path.getNodeArray();
        Link[] pl = path.getLinkArray();
        return getRootPathKey(pn, pl, pl.length);
    }

    /**
      Builds a path from the links of prevI before the deviation index,
      the deviation link and the links of restOfPathInp.
    */
    protected static Path createNextShortestPath(Path prevI, 
                                                 Node deviationNode,
                                                 int deviationNodeIndx,
                                                 Link deviationLink,
                                                 Path restOfPathInp)
    {
      Path restOfPath = restOfPathInp;
      Path prevPath = prevI;

      if(prevPath == null) return null;
      if(deviationNode == null) return null;

      //create the path
      PathImpl  path = new PathImpl(prevPath.getStartNode(), prevPath.getEndNode());


      Link[] linkArray = prevPath.getLinkArray();
      for(int cntr =0; cntr < deviationNodeIndx; cntr++)
      {
        Link headLink = linkArray[cntr];
        path.appendLink(headLink);

      }
      //add the deviation Link
      path.appendLink(deviationLink);


      if(restOfPath != null)
      {
        Link[] restOfLinkArray = restOfPath.getLinkArray();
        if( restOfLinkArray != null)
        {
          for(int cntr2 = 0; cntr2 < restOfLinkArray.length; cntr2++)
          {
            Link link = restOfLinkArray[cntr2];
            path.appendLink(link);
          }
        }
      }
      return path;
    }

    /*
    * This method returns sub path from fromIndex to toIndex(exclusive) in the 
    * link array of this path. If the start or end Node are included in the 
    * computation or not, depends on the start and end indexes given. Hence,
    * if partialPath(0,index) means that start Node is included and end 
    * Node is probably excluded.
    */  
    protected static Path partialPath(Path mrgPath, int fromIndex, int toIndex)
    {
        Path partPath = null;
        if( mrgPath == null ) return partPath;
        Link[] linkArray = mrgPath.getLinkArray();

        // The indexes are clamped to the link array. The ends of the sub path are the nodes at
        // fromIndex and toIndex.
        if(fromIndex < 0) fromIndex =0;
        if(toIndex > linkArray.length) toIndex = linkArray.length;

        //Path should be constructed
        partPath = new PathImpl(mrgPath.getNodeAt(fromIndex), mrgPath.getNodeAt(toIndex));
        for(int cntr = fromIndex; cntr < toIndex; cntr++)
        {
          Link link = linkArray[cntr];
          ((PathImpl)partPath).appendLink(link);
        }
        return partPath;
    }

    /**
      Checks if the specified path is an elementary path, meaning no 
      repetition of links and nodes.
      */
     private static boolean isElementaryPath(Path pathInfo) 
     {
        Node[] nodeArray = pathInfo.getNodeArray();
        Link[] linkArray = pathInfo.getLinkArray();
        //TempSet - used to test for duplicate occurances of objects in list
        Set tempSet = new java.util.HashSet();
        // A duplicate shows up as the set failing to grow by one.
        for (int i = 0; i < nodeArray.length; i++) 
        {
            tempSet.add(nodeArray[i]);
            if (tempSet.size() != i + 1) 
            {
                return false;
            }
        }

        //do the same check on Links
        tempSet.clear();
        for (int j = 0; j < linkArray.length; j++) 
        {
            tempSet.add(linkArray[j]);
            
            if (tempSet.size() != j + 1) 
            {
                return false;
            }
        }

        return true;
    }        
    
    /**
      Find the maximum common substring between path1 and path2
      */
    private static String maxCommonSubString(String p1, String p2)
    {
      String str = p2;
      if(p1 == null || p2 == null) return null;
       if(p2.startsWith(p1)) return p1;
       str = p1;
       int lastIndx = 0;
       while(lastIndx != -1)
       {
         // 58 is the character code of ':'. Starting the search at length minus 2 skips the
         // trailing separator, so one link is cut at a time.
         lastIndx = str.lastIndexOf(58, str.length()-2);
         if(lastIndx == -1)
         {
           break;
         }
         
         if(p2.startsWith(str) == true) return str;
         str = str.substring(0, lastIndx);
       }
       return null;
    }
    
    /**
      returns the index of the deviation node, based on the keys of the paths
      already found
      */
    private static int findDeviationNodeIndex(Vector afMinPaths, 
                                        Node[] nPa, Link[] lPa)
    {
      if(afMinPaths.size() == 0) return 0;
      int nI=0;      
      // The key covers every link but the last and is cut back one link at a time. The result is
      // the link count of the longest prefix that begins an earlier path key. For example, an
      // earlier key "4:9:2:" and links 4, 9, 7, 5 give 2. No earlier paths, or no shared prefix,
      // gives 0.
      String nKey = getRootPathKey(nPa, lPa, lPa.length-1);
      for( int cCntr=lPa.length-1;cCntr > 0;cCntr--)
      {
        for(int cntr0 = 0; cntr0 < afMinPaths.size(); cntr0++)
        {
          String kStr = (String)afMinPaths.elementAt(cntr0);
          if(kStr.startsWith(nKey) == true)
          {
            return cCntr;
          } 
        }
        int sepIndx = nKey.lastIndexOf(58,nKey.length()-2);
        if(sepIndx != -1)
        {
          nKey = nKey.substring(0,sepIndx+1);
        } 
        else
        {
          break;
        }
      }
      return 0;
    }    
    
    /*
      Adds the cost of the vertex to the min cost in the map corresponding to
      the vertex SP[i] 
    */
    private static void addMinPathCost(HashMap map, 
                             Path minPath, boolean addToAll)
    {
      if(map == null || minPath == null) return ;      
      double mpc = minPath.getCost();      
      if(addToAll == false)
      {
        Integer vX = new Integer(minPath.getStartNode().getID());
        Double anS = (Double)map.get(vX);
        if(anS == null)
        {
          map.put(vX, new Double(mpc));
        } 
        else
        {
          if(anS.doubleValue() > mpc)
          {
            map.put(vX, new Double(mpc));
          }
        }
      } 
      else 
      {
        // Each node except the last stores the path cost left after subtracting its own cost and
        // its outgoing link, keeping the smallest value per node ID. For example, a path A-B-C
        // with cost 10, link costs 3 and 7 and node costs 0 stores 7 for A and 0 for B. C is never
        // stored.
        Node[] pND = minPath.getNodeArray();
        Link[] pLk = minPath.getLinkArray();
        if(pND == null || pLk == null) return;
        for(int cntr = 0; cntr < pND.length-1; cntr++)
        {
          Node curN = pND[cntr];
          Integer vX = new Integer(curN.getID());
          mpc -= (curN.getCost()+pLk[cntr].getCost());
          Double anS = (Double)map.get(vX);          
          if(anS == null)
          {
            map.put(vX, new Double(mpc));
          } 
          else
          {
            if(anS.doubleValue() > mpc)
            {
              map.put(vX, new Double(mpc));
            }
          }
        }
      }
    }
    
    /**
      Adds the path to the list of its start node, sorted on the cost of the
      path, and prints the costs.
      */
    private static void addToSubPathTree(HashMap sPTree, Path minPath)
    {
      if(minPath == null) return;
      Node startNode = minPath.getStartNode();
      Integer nWID = new Integer(startNode.getID());
      List spForStartNode = (List)sPTree.get(nWID);
      if(spForStartNode == null)
      {       
        spForStartNode = new LinkedList();
      }
      spForStartNode.add(minPath);
      if(spForStartNode.size() > 1)
      {
        // Sorting needs the Path elements to be mutually comparable.
        Collections.sort(spForStartNode);
      }                
      for(int i=0; i< spForStartNode.size(); i++)
      {
        System.out.print("pc: "+((Path) spForStartNode.get(i)).getCost() + " ");
      }
        System.out.println("\n");
      sPTree.put(nWID, spForStartNode);
    }
    
    /*
      Returns the list of sub paths stored for the specified vertexInfo
    */
    private static List getSubPathList(HashMap sPTree, Node vertexInfo)
    { 
      int vWID = vertexInfo.getID();
      List spList = null;
      spList = (List)sPTree.get(new Integer(vWID));
      return spList;
    }

    /*
      Returns the sub path stored for the specified vertexInfo
    */
    private static Path getSubPath(HashMap sPTree, Node vertexInfo)
    {   
      int vWID = vertexInfo.getID();
      if(sPTree.containsKey(new Integer(vWID)) == false) return null;
      return (Path)sPTree.get(new Integer(vWID));
    }
    
    /////////////  Tests    ////////////////////////
    
     private static String dbUrl = "jdbc:oracle:thin:@db.example:1521:linux";
     private static String user = "netuser";
     private static String password = "<password>";
     
     public static void main(String args[]) 
     {
        try
        {
          OracleConnection theConn = null;
          Class.forName("oracle.jdbc.OracleDriver");
    theConn = (OracleConnection) DriverManager.getConnection(dbUrl, user, password);      
    
          NetworkManager nm = null;
          long start = System.currentTimeMillis();
          Network nw = 
          NetworkManager.readNetwork(theConn, "SF_NET");
          
          OraTst.print(("Loading Network takes "+(System.currentTimeMillis()-start)/1000d +" sec\n"));
         
         long fd = 0;
         long td = 0;
         int chFd = 48519488;
         int chTd = 48530441;
         long stS = System.currentTimeMillis();
         Path[] testPaths = null;
       // With a null constraint, up to 10 paths are requested.
       testPaths = NetworkManager.allPaths(nw, chFd, chTd, null, 10);
       OraTst.print(("AllPaths Test takes "+(System.currentTimeMillis()-stS)/1000d +" sec\n"));         
    if(testPaths != null)
    {    
         OraTst.print(("All Paths: " + testPaths.length + "\n"));
         for(int pIdx = 0; pIdx< testPaths.length; pIdx++)
         {
            System.out.println("["+testPaths[pIdx].getID()+
             "]: (" + testPaths[pIdx].getStartNode().getID() + 
             "->" + testPaths[pIdx].getEndNode().getID() + ") (" +
             testPaths[pIdx].getNoOfLinks()+" Links, Cost: "+ 
               testPaths[pIdx].getCost()+")");
         }
    }
    else
    {
      OraTst.print(("NO Path Found..."));
    }
    theConn.close();
        } catch(Exception sqe)
        {
            sqe.printStackTrace();
        }
    }
}
