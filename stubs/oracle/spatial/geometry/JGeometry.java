/*
 * Stand-in for the geometry library's Java geometry class (oracle.spatial.geometry.JGeometry),
 * written only from how this project calls it. It holds one SDO_GEOMETRY value: the gtype
 * number (D00T: D dimensions, T 1 point, 2 line, 3 polygon), the SRID (0 for none), an optional
 * point, the element info triplets and the flat ordinates. load and store convert to and from
 * the database value (oracle.sql.STRUCT) with the same conventions.
 */
package oracle.spatial.geometry;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.STRUCT;

public class JGeometry implements Cloneable, Serializable
{
  private static final long serialVersionUID = 1L;

  /** Geometry type (the T digit of the gtype) of a single point. */
  public static final int GTYPE_POINT = 1;

  /** Geometry type of a line string. */
  public static final int GTYPE_CURVE = 2;

  /** Geometry type of a polygon, including a rectangle. */
  public static final int GTYPE_POLYGON = 3;

  private int p_gtype;
  private int p_srid;
  // x, y (and further ordinates) of a point geometry; null unless a point
  private double[] p_point;
  private int[] p_elemInfo;
  private double[] p_ordinates;

  private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
  {
    p_gtype = gtype;
    p_srid = srid;
    p_point = point;
    p_elemInfo = elemInfo;
    p_ordinates = ordinates;
  }

  /**
   * A 2-D rectangle (gtype 2003, elem info 1,1003,3) given by its lower-left and upper-right
   * corners.
   */
  public JGeometry(double lx, double ly, double hx, double hy, int srid)
  {
    this(2003, srid, null, new int[] {1, 1003, 3}, new double[] {lx, ly, hx, hy});
  }

  /** A point (gtype D001) from the first dims values of coords. */
  public static JGeometry createPoint(double[] coords, int dims, int srid)
  {
    if (coords == null || dims < 1 || coords.length < dims)
    {
      throw new IllegalArgumentException("createPoint needs " + dims + " coordinates");
    }
    return new JGeometry(dims * 1000 + GTYPE_POINT, srid, Arrays.copyOf(coords, dims), null, null);
  }

  /** A line string (gtype D002, elem info 1,2,1) through the points in ords. */
  public static JGeometry createLinearLineString(double[] ords, int dims, int srid)
  {
    if (ords == null || dims < 1 || ords.length < 2 * dims || ords.length % dims != 0)
    {
      throw new IllegalArgumentException("createLinearLineString needs at least two points of "
                                         + dims + " ordinates");
    }
    return new JGeometry(dims * 1000 + GTYPE_CURVE, srid, null, new int[] {1, 2, 1},
                         ords.clone());
  }

  /**
   * Reads an SDO_GEOMETRY value {gtype, srid, point x,y,z, elem info, ordinates}. A null value
   * loads as null. A point may come in the point attribute or as elem info 1,1,1 with ordinates.
   */
  public static JGeometry load(STRUCT struct) throws SQLException
  {
    if (struct == null)
    {
      return null;
    }
    Object[] attrs = struct.getAttributes();
    if (attrs == null || attrs.length < 5 || !(attrs[0] instanceof Number)
        || (attrs[2] != null && !(attrs[2] instanceof double[]))
        || (attrs[3] != null && !(attrs[3] instanceof int[]))
        || (attrs[4] != null && !(attrs[4] instanceof double[])))
    {
      throw new SQLException("not an SDO_GEOMETRY value");
    }
    int gtype = ((Number)attrs[0]).intValue();
    int srid = (attrs[1] instanceof Number) ? ((Number)attrs[1]).intValue() : 0;
    double[] sdoPoint = (double[])attrs[2];
    int[] elemInfo = (int[])attrs[3];
    double[] ordinates = (double[])attrs[4];
    int dims = gtype / 1000;

    if (gtype % 10 == GTYPE_POINT)
    {
      double[] point;
      if (sdoPoint != null)
      {
        if (dims < 2)
        {
          dims = (sdoPoint.length > 2 && !Double.isNaN(sdoPoint[2])) ? 3 : 2;
        }
        point = Arrays.copyOf(sdoPoint, Math.min(dims, sdoPoint.length));
      }
      else if (ordinates != null && ordinates.length >= 2)
      {
        if (dims < 2)
        {
          dims = 2;
        }
        point = Arrays.copyOf(ordinates, Math.min(dims, ordinates.length));
      }
      else
      {
        throw new SQLException("point geometry without coordinates");
      }
      return new JGeometry(point.length * 1000 + GTYPE_POINT, srid, point, null, null);
    }

    if (elemInfo == null || ordinates == null)
    {
      throw new SQLException("geometry of type " + gtype + " without elements");
    }
    if (dims < 2)
    {
      dims = 2;
      gtype = 2000 + gtype % 100;
    }
    return new JGeometry(gtype, srid, null, elemInfo.clone(), ordinates.clone());
  }

  /**
   * Builds the SDO_GEOMETRY value for a geometry; a null geometry stores as null. The connection
   * is not needed by this stand-in.
   */
  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException
  {
    if (geom == null)
    {
      return null;
    }
    Integer srid = (geom.p_srid == 0) ? null : Integer.valueOf(geom.p_srid);
    if (geom.p_point != null)
    {
      if (geom.p_point.length <= 3)
      {
        double[] xyz = new double[] {Double.NaN, Double.NaN, Double.NaN};
        System.arraycopy(geom.p_point, 0, xyz, 0, geom.p_point.length);
        return new STRUCT(new Object[] {Integer.valueOf(geom.p_gtype), srid, xyz, null, null});
      }
      return new STRUCT(new Object[] {Integer.valueOf(geom.p_gtype), srid, null,
                                      new int[] {1, 1, 1}, geom.p_point.clone()});
    }
    return new STRUCT(new Object[] {Integer.valueOf(geom.p_gtype), srid, null,
                                    geom.p_elemInfo.clone(), geom.p_ordinates.clone()});
  }

  /** The T digit of the gtype: GTYPE_POINT, GTYPE_CURVE or GTYPE_POLYGON. */
  public int getType()
  {
    return p_gtype % 10;
  }

  public int getDimensions()
  {
    return p_gtype / 1000;
  }

  public int getSRID()
  {
    return p_srid;
  }

  public void setSRID(int srid)
  {
    p_srid = srid;
  }

  public boolean isPoint()
  {
    return p_point != null;
  }

  /** A copy of the point's coordinates (one per dimension), or null unless a point. */
  public double[] getPoint()
  {
    return (p_point == null) ? null : p_point.clone();
  }

  /** A copy of the flat ordinates; a point gives its coordinates. */
  public double[] getOrdinatesArray()
  {
    if (p_point != null)
    {
      return p_point.clone();
    }
    return (p_ordinates == null) ? null : p_ordinates.clone();
  }

  public int getNumPoints()
  {
    if (p_point != null)
    {
      return 1;
    }
    return (p_ordinates == null) ? 0 : p_ordinates.length / getDimensions();
  }

  /** The coordinates of the first point, or null when there is none. */
  public double[] getFirstPoint()
  {
    return pointAt(0);
  }

  /** The coordinates of the last point, or null when there is none. */
  public double[] getLastPoint()
  {
    return pointAt(getNumPoints() - 1);
  }

  private double[] pointAt(int i)
  {
    if (i < 0 || i >= getNumPoints())
    {
      return null;
    }
    double[] ords = (p_point != null) ? p_point : p_ordinates;
    int dims = getDimensions();
    return Arrays.copyOfRange(ords, i * dims, (i + 1) * dims);
  }

  /**
   * The box around all points, {min1..minD, max1..maxD}; a point gives a zero-size box. Null
   * when there are no coordinates.
   */
  public double[] getMBR()
  {
    double[] ords = (p_point != null) ? p_point : p_ordinates;
    int dims = getDimensions();
    int n = getNumPoints();
    if (ords == null || n == 0)
    {
      return null;
    }
    double[] mbr = new double[2 * dims];
    for (int d = 0; d < dims; d++)
    {
      mbr[d] = Double.POSITIVE_INFINITY;
      mbr[d + dims] = Double.NEGATIVE_INFINITY;
    }
    for (int i = 0; i < n; i++)
    {
      for (int d = 0; d < dims; d++)
      {
        double v = ords[i * dims + d];
        mbr[d] = Math.min(mbr[d], v);
        mbr[d + dims] = Math.max(mbr[d + dims], v);
      }
    }
    return mbr;
  }

  /**
   * True when an element is made of circular arcs: a line or ring with interpretation 2, or a
   * circle (ring interpretation 4).
   */
  public boolean hasCircularArcs()
  {
    if (p_elemInfo == null)
    {
      return false;
    }
    for (int i = 0; i + 2 < p_elemInfo.length; i += 3)
    {
      int etype = p_elemInfo[i + 1] % 1000;
      int interp = p_elemInfo[i + 2];
      if ((etype == 2 && interp == 2) || (etype == 3 && (interp == 2 || interp == 4)))
      {
        return true;
      }
    }
    return false;
  }

  /** A deep copy. */
  public Object clone()
  {
    return new JGeometry(p_gtype, p_srid,
                         (p_point == null) ? null : p_point.clone(),
                         (p_elemInfo == null) ? null : p_elemInfo.clone(),
                         (p_ordinates == null) ? null : p_ordinates.clone());
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("JGeometry(gtype=").append(p_gtype).append(", srid=").append(p_srid);
    if (p_point != null)
    {
      buf.append(", point=").append(Arrays.toString(p_point));
    }
    else
    {
      buf.append(", elemInfo=").append(Arrays.toString(p_elemInfo));
      buf.append(", ordinates=").append(Arrays.toString(p_ordinates));
    }
    return buf.append(")").toString();
  }
}
