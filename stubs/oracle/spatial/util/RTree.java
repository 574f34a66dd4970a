/*
 * Stand-in for the geometry library's in-memory R-tree (oracle.spatial.util.RTree), written only
 * from how NetworkImpl calls it for nearestNode and nearestLink. Boxes are 2-D, given as
 * {{minx, maxx}, {miny, maxy}}. The index work is done by a JTS Quadtree; because that returns
 * only candidates, search keeps the entries whose closed box meets the query box.
 */
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class RTree
{
  // One stored object with its box; compared by identity, so equal objects stay distinct entries.
  private static class Entry
  {
    final double[][] box;
    final Object obj;

    Entry(double[][] box, Object obj)
    {
      this.box = box;
      this.obj = obj;
    }
  }

  private Quadtree p_index = new Quadtree();
  // box around all entries; recomputed lazily after a removal
  private double[][] p_mbh = null;
  private boolean p_mbhStale = false;

  /**
   * Only two dimensions are supported. The fan-out and the third argument tune the vendor tree
   * and are not needed here.
   */
  public RTree(int dims, int fanout, int third)
  {
    if (dims != 2)
    {
      throw new IllegalArgumentException("RTree supports 2 dimensions, not " + dims);
    }
  }

  /** Replaces the contents with the given entries; entries with a null box are skipped. */
  public void packTree(double[][][] mbrs, Object[] objs)
  {
    if (mbrs == null || objs == null || mbrs.length != objs.length)
    {
      throw new IllegalArgumentException("packTree needs as many boxes as objects");
    }
    p_index = new Quadtree();
    p_mbh = null;
    p_mbhStale = false;
    for (int i = 0; i < mbrs.length; i++)
    {
      addEntry(mbrs[i], objs[i]);
    }
  }

  /** Adds an object with its box; a null box is ignored. */
  public void addEntry(double[][] mbr, Object obj)
  {
    if (mbr == null)
    {
      return;
    }
    double[][] box = new double[][] {{mbr[0][0], mbr[0][1]}, {mbr[1][0], mbr[1][1]}};
    p_index.insert(toEnvelope(box), new Entry(box, obj));
    if (!p_mbhStale)
    {
      p_mbh = union(p_mbh, box);
    }
  }

  /**
   * Removes one entry holding this very object with this box; a null box, or an entry not found,
   * is ignored.
   */
  public void removeEntry(double[][] mbr, Object obj)
  {
    if (mbr == null)
    {
      return;
    }
    Envelope env = toEnvelope(mbr);
    for (Object o : p_index.query(env))
    {
      Entry e = (Entry)o;
      if (e.obj == obj && e.box[0][0] == mbr[0][0] && e.box[0][1] == mbr[0][1]
          && e.box[1][0] == mbr[1][0] && e.box[1][1] == mbr[1][1])
      {
        if (p_index.remove(env, e))
        {
          p_mbhStale = true;
        }
        return;
      }
    }
  }

  public int getEntryCount()
  {
    return p_index.size();
  }

  /** The box around all entries, {{minx, maxx}, {miny, maxy}}, or null when empty. */
  public double[][] getMBH()
  {
    if (p_mbhStale)
    {
      p_mbh = null;
      for (Object o : p_index.queryAll())
      {
        p_mbh = union(p_mbh, ((Entry)o).box);
      }
      p_mbhStale = false;
    }
    if (p_mbh == null)
    {
      return null;
    }
    return new double[][] {{p_mbh[0][0], p_mbh[0][1]}, {p_mbh[1][0], p_mbh[1][1]}};
  }

  /**
   * Appends to out every stored object whose closed box meets the query box, so boxes touching
   * its border (zero-size ones included) are found.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void search(double[][] query, ArrayList out)
  {
    if (query == null)
    {
      return;
    }
    List<?> candidates = p_index.query(toEnvelope(query));
    for (Object o : candidates)
    {
      Entry e = (Entry)o;
      if (e.box[0][0] <= query[0][1] && query[0][0] <= e.box[0][1]
          && e.box[1][0] <= query[1][1] && query[1][0] <= e.box[1][1])
      {
        out.add(e.obj);
      }
    }
  }

  private static Envelope toEnvelope(double[][] box)
  {
    return new Envelope(box[0][0], box[0][1], box[1][0], box[1][1]);
  }

  private static double[][] union(double[][] a, double[][] b)
  {
    if (a == null)
    {
      return new double[][] {{b[0][0], b[0][1]}, {b[1][0], b[1][1]}};
    }
    return new double[][] {{Math.min(a[0][0], b[0][0]), Math.max(a[0][1], b[0][1])},
                           {Math.min(a[1][0], b[1][0]), Math.max(a[1][1], b[1][1])}};
  }
}
