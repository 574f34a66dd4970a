/*
 * Computes 2D screen positions for network nodes. initNodeLocation scatters the nodes at random
 * around a centre. forceDirect then repeatedly moves each node, pushed away from earlier nodes in
 * the array and pulled toward its adjacent nodes by logarithmic springs. Nodes move in place, so
 * later nodes in a pass already see the new positions of earlier ones. setNodeLocation writes each
 * position to both the node's MDPoint and its point geometry. mapNodeLocation rescales MDPoint
 * positions into a target rectangle, and linkIntersect with area2 tests link pairs for proper
 * crossings.
 */
package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;

class GraphLayout
{

    /**
     * Nodes are processed in array order for `times` passes. Each node gets repulsion only from
     * nodes with a smaller index, because the inner loop stops at j == i. It also gets spring
     * attraction from its distinct neighbours, and is moved by the combined force scaled by step
     * 0.1.
     */
    static void forceDirect(Node nodes[], Link links[], double x, double y, double width, double height, int times)
    {
        if(nodes == null)
            return;
        // The adjacency map is built once before iterating, so link changes made during the layout
        // are not seen.
        HashMap neighbors = getNodeNeighbors(nodes);
        double springStrength = 30D;
        double springLength = 30D;
        double repulsion = 200D;
        double step = 0.1D;
        double scale = 1.0D;
        double coords[] = new double[2];
        for(int iter = 1; iter <= times; iter++)
        {
            for(int i = 0; i < nodes.length; i++)
            {
                double attractX = 0.0D;
                double repelX = 0.0D;
                double attractY = 0.0D;
                double repelY = 0.0D;
                double extraX = 0.0D;
                double extraY = 0.0D;
                Node node = nodes[i];
                double offsetX = 0.0D;
                double offsetY = 0.0D;
                double nodex = node.getOrd(0);
                double nodey = node.getOrd(1);
                // repulsion from the nodes preceding this one
                int j = 0;
                // Each earlier node adds a push of size repulsion/dist along the unit vector away
                // from it; two nodes 10 apart on the x axis give 200/10 = 20 in +x.
                do
                {
                    if(j == i)
                        break;
                    Node other;
                    if(j < nodes.length)
                        other = nodes[j];
                    else
                        break;
                    double deltax = nodex - other.getOrd(0);
                    double deltay = nodey - other.getOrd(1);
                    double dist = Math.sqrt(deltax * deltax + deltay * deltay);
                    // Coincident nodes get a tiny distance to avoid dividing by zero; the
                    // direction term deltax/dist is then 0, so they exert no push on each other.
                    if(dist == 0.0D)
                        dist = 0.001D;
                    repelX += (repulsion / dist) * (deltax / dist);
                    repelY += (repulsion / dist) * (deltay / dist);
                    j++;
                } while(true);
                // spring attraction towards adjacent nodes
                HashSet adjacent = (HashSet)neighbors.get(node);
                // A null set means the node has no neighbours other than itself (see
                // getAdjNodeSet).
                if(adjacent != null)
                    if(adjacent.size() > 0)
                    {
                        for(Iterator iterator = adjacent.iterator(); iterator.hasNext();)
                        {
                            Node neighbor = (Node)iterator.next();
                            double deltax = nodex - neighbor.getOrd(0);
                            double deltay = nodey - neighbor.getOrd(1);
                            double dist = Math.sqrt(deltax * deltax + deltay * deltay);
                            if(dist == 0.0D)
                                dist = 0.001D;
                            // The spring force is 30·ln(dist/30). It is zero at dist 30, pulls
                            // together when the nodes are farther apart and pushes apart when
                            // closer; at dist 60 it is about 20.8.
                            attractX += springStrength * Math.log(dist / springLength) * (deltax / dist);
                            attractY += springStrength * Math.log(dist / springLength) * (deltay / dist);
                        }

                    }
                // The move is the negated net force times step. With attractX 20.8 and repelX 20,
                // moveX = -(0.8)·0.1 = -0.08, toward the neighbour. offsetX stays 0.
                double moveX = offsetX - (attractX - repelX) * step;
                double moveY = offsetY - (attractY - repelY) * step;
                setNodeLocation(node, nodex + moveX, nodey + moveY);
            }

        }

    }

    static void forceDirect(Network network, double width, double height, int times)
    {
        if(network == null)
        {
            return;
        } else
        {
            // The centre of the area is passed as width/2, height/2.
            forceDirect(network.getNodeArray(), network.getLinkArray(), width / 2D, height / 2D, width, height, times);
            return;
        }
    }

    /**
     * Each coordinate is the centre plus a uniform random offset in [-0.25, 0.25) of the extent.
     * With width 100 and x 0, nodes land between -25 and 25, the central half of the area.
     */
    static void initNodeLocation(Node nodes[], double x, double y, double width, double height, boolean round)
    {
        if(nodes == null)
            return;
        HashMap locations = new HashMap();
        for(int i = 0; i < nodes.length; i++)
        {
            Node node = nodes[i];
            double nodex = (Math.random() - 0.5D) * 0.5D * width + x;
            double nodey = (Math.random() - 0.5D) * 0.5D * height + y;
            if(round)
            {
                nodex = Math.round(nodex);
                nodey = Math.round(nodey);
            }
            setNodeLocation(node, nodex, nodey);
        }

    }

    static void initNodeLocation(Network network, double width, double height)
    {
        double originX = 0.0D;
        double originY = 0.0D;
        // Centres the scatter on the origin rather than the middle of the area.
        initNodeLocation(network.getNodeArray(), originX, originY, width, height, false);
    }

    static void initNodeLocation(Node nodes[], double x, double y, double width, double height)
    {
        initNodeLocation(nodes, x, y, width, height, false);
    }

    /**
     * Returns the mean length of all links that are not self-loops. Links of lengths 3 and 5 plus
     * one loop give 4. A null array, or no non-loop links, gives 0.
     */
    static double averageLinkLength(Link links[])
    {
        double total = 0.0D;
        int count = 0;
        if(links == null)
            return total;
        for(int i = 0; i < links.length; i++)
        {
            Link link = links[i];
            Node start = links[i].getStartNode();
            Node end = links[i].getEndNode();
            if(start == end)
                continue;
            total += start.distance(end);
            count++;
        }

        if(count == 0)
        {
            return 0.0D;
        } else
        {
            total /= count;
            return total;
        }
    }

    /**
     * Maps each node to its neighbour set, or to null when the node has no neighbour other than
     * itself.
     */
    static HashMap getNodeNeighbors(Node nodes[])
    {
        HashMap neighbors = new HashMap();
        if(nodes == null)
            return neighbors;
        int i = 0;
        do
        {
            if(i >= nodes.length)
                break;
            Node node = nodes[i];
            Set set = getAdjNodeSet(node);
            neighbors.put(node, set);
            i++;
        } while(true);
        return neighbors;
    }

    static double attForce(double k, double dist, double restLength, double scale, double weight)
    {
        // Linear spring: dist 50, restLength 30 and scale 2 give 10.
        return (dist - restLength) / scale;
    }

    static double repForce(double k, double dist, double length, double constant)
    {
        // Cut off to 0 beyond twice the length; otherwise it is negative and falls off as 1/dist.
        // With k 1, constant 1, length 10 and dist 5 it gives -20.
        if(dist > 2D * length)
            return 0.0D;
        else
            return (-k * constant * length * length) / dist;
    }

    /**
     * Keeps the node's MDPoint and its 2D point geometry (SRID 0) in step at the same x and y.
     */
    static void setNodeLocation(Node node, double x, double y)
    {
        int dims = 2;
        int srid = 0;
        double coords[] = new double[2];
        coords[0] = x;
        coords[1] = y;
        JGeometry point = JGeometry.createPoint(coords, dims, srid);
        node.setMDPoint(NetworkFactory.createMDPoint(x, y));
        node.setGeometry(point);
    }

    /**
     * Self-loops are skipped, and the HashSet collapses parallel links to one neighbour. An empty
     * result is returned as null, not as an empty set.
     */
    static Set getAdjNodeSet(Node node)
    {
        Link links[] = node.getIncidentLinks();
        HashSet adjacent = new HashSet();
        for(int i = 0; i < links.length; i++)
        {
            Link link = links[i];
            Node start = link.getStartNode();
            Node end = link.getEndNode();
            if(start == end)
                continue;
            if(start == node)
                adjacent.add(end);
            if(end == node)
                adjacent.add(start);
        }

        if(adjacent.size() == 0)
            return null;
        else
            return adjacent;
    }

    /**
     * Rebuilds each node's point geometry from its current ordinates, without touching the
     * MDPoint.
     */
    static void setNodeLocation(Node nodes[])
    {
        if(nodes == null)
            return;
        int dims = 2;
        int srid = 0;
        for(int i = 0; i < nodes.length; i++)
        {
            Node node = nodes[i];
            double coords[] = new double[2];
            coords[0] = node.getOrd(0);
            coords[1] = node.getOrd(1);
            node.setGeometry(JGeometry.createPoint(coords, dims, srid));
        }

    }

    /**
     * Each unordered pair is tested once because j starts after i, and the total is printed to
     * standard output.
     */
    static void findCrossLinks(Link links[])
    {
        int crossings = 0;
        for(int i = 0; i < links.length; i++)
        {
            Link link = links[i];
            for(int j = i + 1; j < links.length; j++)
                if(linkIntersect(link, links[j]))
                    crossings++;

        }

        System.out.println((new StringBuffer()).append(crossings).append(" Edge Crossing...").toString());
    }

    static boolean linkIntersect(Link one, Link two)
    {
        Node start1 = one.getStartNode();
        Node end1 = one.getEndNode();
        Node start2 = two.getStartNode();
        Node end2 = two.getEndNode();
        // A proper crossing requires each segment's endpoints to lie strictly on opposite sides of
        // the other's line. Shared endpoints, touching or collinear links make a product 0 and
        // give false.
        if(area2(start1, end1, start2) * area2(start1, end1, end2) < 0.0D && area2(start2, end2, start1) * area2(start2, end2, end1) < 0.0D)
            return true;
        else
            return false;
    }

    static double area2(Node a, Node b, Node c)
    {
        // Twice the signed area of triangle a, b, c, positive when the points turn
        // counter-clockwise. For (0,0), (1,0), (0,1) it gives 1.
        return a.getOrd(0) * b.getOrd(1) - a.getOrd(1) * b.getOrd(0) + a.getOrd(1) * c.getOrd(0) - a.getOrd(0) * c.getOrd(1) + b.getOrd(0) * c.getOrd(1) - c.getOrd(0) * b.getOrd(1);
    }

    /**
     * Takes height before width. Finds the bounding box of the MDPoints, widens one span to the
     * target aspect ratio, and then scales the box so it fills width by height centred on centerX,
     * centerY.
     */
    static void mapNodeLocation(Node nodes[], double centerX, double centerY, double height, double width)
    {
        if(nodes == null)
            return;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for(int i = 0; i < nodes.length; i++)
        {
            Node node = nodes[i];
            MDPoint point = node.getMDPoint();
            if(point.getOrd(0) > maxX)
                maxX = point.getOrd(0);
            if(point.getOrd(0) < minX)
                minX = point.getOrd(0);
            if(point.getOrd(1) > maxY)
                maxY = point.getOrd(1);
            if(point.getOrd(1) < minY)
                minY = point.getOrd(1);
        }

        double midX = 0.5D * (minX + maxX);
        double midY = 0.5D * (minY + maxY);
        double spanX = maxX - minX;
        double spanY = maxY - minY;
        double fitY = spanY;
        double fitX = spanX;
        // keep the aspect ratio of the target area
        if(spanY / spanX < height / width)
            fitY = height * spanX / width;
        else
            fitX = width * spanY / height;
        double halfWidth = 0.5D * width;
        double halfHeight = 0.5D * height;
        double scaleX = width / fitX;
        double scaleY = height / fitY;
        for(int i = 0; i < nodes.length; i++)
        {
            MDPoint point = nodes[i].getMDPoint();
            double x = point.getOrd(0);
            double y = point.getOrd(1);
            double dx = x - midX;
            double dy = y - midY;
            x = dx * scaleX + centerX;
            y = dy * scaleY + centerY;
            // Results go through setOrd, not setNodeLocation.
            nodes[i].setOrd(0, x);
            nodes[i].setOrd(1, y);
        }

    }

}
