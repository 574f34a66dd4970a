/*
 * Static helpers that write nodes, links, paths, cache items, metadata and networks to standard
 * output. Single objects print either as a compact tag with their ID or, in verbose mode, through
 * their own toString. Array printers first reorder their elements with sortByID, which pushes each
 * element's boxed ID into a PriorityQueue and keeps a HashMap from ID back to the element, then
 * rebuilds the array in the order deleteMin returns IDs. No state is kept between calls.
 */
package oracle.spatial.network;

import java.util.HashMap;

public class OraTst
{
    public static void print(String str)
    {
        System.out.print(str);        
    }
    
    public static void print(MBR mbr)
    {
        System.out.print(mbr);
    }

    /**
     * Prints only the ID tag; a null node prints nothing.
     */
    public static void print(Node node)
    {
        if (node != null)
        {
            String str = " Node[" + node.getID() + "]";
            System.out.print(str);
        }
    }

    /**
     * Verbose output relies on the node's toString; otherwise this delegates to the compact form.
     */
    public static void print(Node node, boolean isVerbose)
    {
        if (isVerbose)
        {
            if (node != null)
                System.out.print(node);
        }
        else
            OraTst.print(node);
    }


    /**
     * Prints a count header, then the compact tags separated by tabs, with a newline after every
     * fifth element; for 7 nodes, tags 1 to 5 fill one line and 6 to 7 the next. With exactly 5
     * nodes, the last tag gets no tab, but the modulo check still adds a newline, so the final
     * print leaves an empty line.
     */
    public static void print(Node[] nodeArray)
    {
        if (nodeArray != null)
        {
            // The count comes from the input array before sorting.
            String str = "\n- No Of Nodes: ("+ nodeArray.length + ")\n";
            System.out.print(str);
            // The cast holds because sortByID builds a Node[] when the first element is a Node,
            // and it returns the input array itself when that array is empty.
            Node[] nodes = (Node[])sortByID(nodeArray);
            for (int i =0; i < nodes.length; i++)
            {
                OraTst.print(nodes[i]);
                if (i != nodes.length-1)
                    System.out.print(" \t");
                  if ((i+1)%5 ==0)
                    System.out.print("\n");
            }
            System.out.print("\n");
        }
    }

    /**
     * In verbose mode each node's toString is printed back to back, with no separator added
     * between elements.
     */
    public static void print(Node[] nodeArray, boolean isVerbose)
    {
        if (isVerbose)
        {
            if (nodeArray != null)
            {
                String str = "\n- No Of Nodes: ("+ nodeArray.length + ")\n";
                System.out.print(str);
                Node[] nodes = (Node[])sortByID(nodeArray);
                for (int i =0; i < nodes.length; i++)
                    OraTst.print(nodes[i], isVerbose);
            }
        }
        else
            OraTst.print(nodeArray);
    }


    public static void print(Link link)
    {
        if (link != null)
        {
            String str = " Link[" + link.getID() + "]";
            System.out.print(str);
        }
    }

    public static void print(Link link, boolean isVerbose)
    {
        if (isVerbose)
        {
            if (link != null)
                System.out.print(link);
        }
        else
            OraTst.print(link);
    }


    public static void print(Link[] linkArray)
    {
        if (linkArray != null)
        {
            String str = "\n- No Of Links: ("+ linkArray.length + ")\n";
            System.out.print(str);
            Link[] links =(Link[])sortByID(linkArray);
            for (int i =0; i < links.length; i++)
            {
                OraTst.print(links[i]);
                if (i != links.length-1)
                    System.out.print(" \t");
                if ((i+1)%5 ==0)
                    System.out.print("\n");
            }
            System.out.print("\n");
        }
    }

    public static void print(Link[] linkArray, boolean isVerbose)
    {
        if (isVerbose)
        {
            if (linkArray != null)
            {
                String str = "\n- No Of Links: ("+ linkArray.length + ")\n";
                System.out.print(str);

                Link[] links =(Link[])sortByID(linkArray);
                for (int i =0; i < links.length; i++)
                    OraTst.print(links[i], isVerbose);
            }
        }
        else
            OraTst.print(linkArray);
    }

    /**
     * Shows ID, start and end node IDs, and cost, and marks non-simple paths with "[Complex]". The
     * start and end nodes are dereferenced directly, so both must be non-null.
     */
    public static void print(Path path)
    {
        if (path != null)
        {
            String str = " Path[" + path.getID() + "] ";
            str += "( Node[" + path.getStartNode().getID() + "]-> ";
            str += "Node[" + path.getEndNode().getID() + "], ";
            str += "Cost: " + path.getCost()+"";
            if (!path.isSimple())
                str += " [Complex]";

            str += "):\n";
            System.out.print(str);

        }
    }

    /**
     * Builds the whole listing in one string and prints it once. The mode checks run in the order
     * add, delete, modify, so only the first true one sets the tag. An item whose object is a
     * Node, Link, Path or NetworkMetadata gets an ID or name line.
     */
    public static void print(NetworkCache cache)
    {
        if (cache != null)
        {
            String str = "Cache Items:( \n";
            for (int m = 0; m < cache.size(); m++)
            {
                NetworkCacheItem item = cache.getCacheItem(m);
                Object ob = item.getObject();
                if (item.isAddingMode())
                    str +=" ( [Add]: ";
                else if (item.isDeletingMode())
                    str +=" ( [Del]: ";
                else if (item.isModifyingMode())
                    str +=" ( [Mod]: ";

                if (ob instanceof oracle.spatial.network.Node)
                    str +="Node[" + ((Node)ob).getID() + "] )\n";
                else if (ob instanceof oracle.spatial.network.Link)
                    str +="Link[" + ((Link)ob).getID() + "] )\n";
                else if (ob instanceof oracle.spatial.network.Path)
                    str +="Path[" + ((Path)ob).getID() + "] )\n";
                else if (ob instanceof oracle.spatial.network.NetworkMetadata)
                    str +="Meta[" + ((NetworkMetadata)ob).getName() + "] )\n";

            }
            str +="\n)";
            System.out.print(str);
        }
    }


    /**
     * Paths carry no separator other than the newline that each path line ends with.
     */
    public static void print(Path[] pathArray)
    {
        if (pathArray != null)
        {
            String str = "\n- No Of Paths: ("+ pathArray.length + ")\n";
            System.out.print(str);
            Path[] paths =(Path[])sortByID(pathArray);
            for (int i =0; i < paths.length; i++)
                OraTst.print(paths[i]);

            System.out.print("\n");
        }
    }

    public static void print(NetworkMetadata metadata)
    {
        System.out.print(metadata);
    }

    public static void print(NetworkMetadata[] metaArray)
    {
        if (metaArray != null)
        {
            for (int i =0; i < metaArray.length; i++)
            {
                System.out.print(metaArray[i]);
                System.out.print("\n");
            }
        }
    }


    /**
     * Prints only the metadata and the node, link and path counts, not the elements themselves.
     */
    public static void print(Network network)
    {
        if (network != null)
        {
            System.out.print("- Network:\n");
            System.out.print("-  Metadata:\n");
            System.out.print(network.getMetadata());

            String str = "-  No Of Nodes: "+ network.getNoOfNodes() + "\n";
            System.out.print(str);
            str = "-  No Of Links: "+ network.getNoOfLinks() + "\n";
            System.out.print(str);
            str = "-  No Of Paths: "+ network.getNoOfPaths() + "\n";
            System.out.print(str);
        }
    }

    public static void print(Network network, boolean isVerbose)
    {
        OraTst.print(network);
    }

    public static void print(Network[] netArray)
    {
        if (netArray != null)
        {
            for (int i =0; i < netArray.length; i++)
            {
                OraTst.print(netArray[i]);
                System.out.print("\n");
            }
        }
    }
    /**
     * The first element decides the branch and the runtime array type of the result, so callers
     * can cast back to Node[], Link[] or Path[]. Every later element is cast to that same type and
     * must match it. A null or unsupported first element yields null.
     */
    public static Object[] sortByID(Object[] obs)
    {
        if (obs == null) return null;
        // nothing to sort; the array keeps its element type for the caller's cast
        if (obs.length == 0) return obs;
        Object[] sortedObs;
        if (obs[0] instanceof oracle.spatial.network.Node)
        {
            sortedObs = new Node[obs.length];
            // The queue holds only IDs, and the map turns each ID back into its element. If two
            // elements share an ID, the later put replaces the earlier one, so every lookup for
            // that ID returns the later element.
            PriorityQueue queue= new PriorityQueue();
            HashMap map = new HashMap();
            for (int i =0; i < obs.length; i++)
            {
                Node node = (Node)obs[i];
                // Boxing the ID lets it serve as a map key, and equal IDs give equal keys.
                Integer nodeID = new Integer(node.getID());
                queue.insert(nodeID);
                map.put(nodeID, node);
            }
            // Runs one deleteMin per inserted ID, so the output has exactly as many slots filled
            // as the input.
            for (int i =0; i < obs.length; i++)
            {
                sortedObs[i] = (Node)map.get(queue.deleteMin());
            }
        }
        else if (obs[0] instanceof oracle.spatial.network.Link)
        {
            // Same scheme as the node branch, keyed on link IDs.
            sortedObs = new Link[obs.length];
            PriorityQueue queue= new PriorityQueue();
            HashMap map = new HashMap();
            for (int i =0; i < obs.length; i++)
            {
                Link link = (Link)obs[i];
                Integer linkID = new Integer(link.getID());
                queue.insert(linkID);
                map.put(linkID, link);
            }
            for (int i =0; i < obs.length; i++)
            {
                sortedObs[i] = (Link)map.get(queue.deleteMin());
            }
        }
        else if (obs[0] instanceof oracle.spatial.network.Path)
        {
            // Same scheme as the node branch, keyed on path IDs.
            sortedObs = new Path[obs.length];
            PriorityQueue queue= new PriorityQueue();
            HashMap map = new HashMap();
            for (int i =0; i < obs.length; i++)
            {
                Path path = (Path)obs[i];
                Integer pathID = new Integer(path.getID());
                queue.insert(pathID);
                map.put(pathID, path);
            }
            for (int i =0; i < obs.length; i++)
            {
                sortedObs[i] = (Path)map.get(queue.deleteMin());
            }
        }
        else
            return null;
        return sortedObs;
    }
}
