/*
 * Represents an axis-aligned bounding box in any number of dimensions as a low and a high corner
 * point. It supports containment, overlap, merging, intersection, growth, splitting and conversion
 * to geometry objects. Operations that produce a box mostly return new MBRImpl objects and leave
 * this one unchanged, though merge and extend(MDPoint) hand back this box itself when given null.
 * The per-index setters change the stored corners in place. Any method taking no tolerance uses
 * MBR_TOLERANCE.
 */
package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

class MBRImpl implements MBR
{

    /**
     * Count of axes that every loop here walks; setDimNo changes it without resizing the stored
     * corner points.
     */
    private int       p_dimNo;
    private MDPoint   p_low;
    private MDPoint   p_high;
    /**
     * Default slack added on both sides of each axis by the contains and interacts overloads that
     * take no tolerance.
     */
    private final static double MBR_TOLERANCE = 1e-5;

    public MBRImpl()
    {
        this(2);
    }

    public MBRImpl(int dimNo)
    {
        this.p_dimNo = dimNo;
        // One array feeds both corners; MDPointImpl(double[]) copies it, so the two points do not
        // share storage.
        double[] ord = new double[dimNo];
        for (int i = 0; i < dimNo; i++)
            ord[i] = 0.0;
        this.p_low = new MDPointImpl(ord);
        this.p_high = new MDPointImpl(ord);
    }

    public MBRImpl(JGeometry g)
    {
        // The indexing below expects all low ordinates first, then all high ones; for a 2D line
        // from (0,0) to (1,1) the array {0,0,1,1} gives low (0,0) and high (1,1).
        double[] ord = g.getMBR();
        int srid = g.getSRID();
        int noOfDims = g.getDimensions();
        double[] low = new double[noOfDims];
        double[] high = new double[noOfDims];
        for(int i=0;i<noOfDims;i++)
        {
          low[i] = ord[i];
          high[i] = ord[i+noOfDims];
        }
        this.p_dimNo = noOfDims;
        this.p_low = new MDPointImpl(low,srid);
        this.p_high = new MDPointImpl(high,srid);
    }

    public MBRImpl(MDPoint low)
    {
        // Builds a zero-size box with both corners at the given point; the copy keeps high
        // separate from low.
        this(low, new MDPointImpl(low));
    }

    public MBRImpl(MDPoint low, MDPoint high)
    {
        this(low.toArray(), high.toArray());
    }

    public MBRImpl(double[] low, double[] high)
    {
        // Orders each axis so low never exceeds high, e.g. low {3,1} and high {1,4} become low
        // {1,1} and high {3,4}; high must have at least low.length entries.
        double[] realLow = new double[low.length];
        for (int i = 0; i < low.length; i++)
            realLow[i] = (low[i] > high[i]) ? high[i] : low[i];
        double[] realHigh = new double[high.length];
        for (int i = 0; i < low.length; i++)
            realHigh[i] = (low[i] < high[i]) ? high[i] : low[i];

        this.p_dimNo = low.length;
        this.p_low = new MDPointImpl(realLow);
        this.p_high = new MDPointImpl(realHigh);
    }

    public int getNoOfDims()
    {
        return p_dimNo;
    }

    public void setDimNo(int dimNo)
    {
        this.p_dimNo = dimNo;
    }

    public MDPoint getLow()
    {
        // Returns a copy, so callers can edit the result without touching this box.
        return new MDPointImpl(p_low);
    }

    public double getLow(int i)
    {
        return (this.p_low.getOrd(i));
    }

    public void setLow(MDPoint low)
    {
        // Stores the passed object itself, so later edits through the caller's reference show up
        // in this box.
        this.p_low = low;
    }

    public void setLow(int i, double value)
    {
        // Edits in place with no reordering, so keeping low at or below high on that axis is up to
        // the caller.
        this.p_low.setOrd(i, value);
    }

    public MDPoint getHigh()
    {
        return new MDPointImpl(p_high);
    }

    public double getHigh(int i)
    {
        return p_high.getOrd(i);
    }

    public void setHigh(MDPoint high)
    {
        this.p_high = high;
    }

    public void setHigh(int i, double value)
    {
        this.p_high.setOrd(i, value);
    }

    public MDPoint getLength()
    {
        double[] length = new double[p_dimNo];
        for (int i = 0; i < p_dimNo; i++)
            length[i] = Math.abs(p_high.getOrd(i)-p_low.getOrd(i));
        return new MDPointImpl(length);
    }

    public double getLength(int i)
    {
        return Math.abs(this.p_high.getOrd(i) - this.p_low.getOrd(i));
    }

    // gets the number of corner points of the MBR. the number is 4 if there
    // are 2-dimensions or 8 otherwise
    public int getNoOfCornerPts()
    {
        // Any dimension count other than 2 is treated as the 3D case.
        if (p_dimNo == 2)
            return 4;
        else return 8;
    }

    /**
     * get one of the corner points of this MBR
     * @param i id of corner point (0 .. <number of corner points> - 1).
     *          The points are represented in the
     *          following order:
     *		<p> 2D case:
     *		<p>  pt 0 - low point of MBR
     *		<p>  pt 1 - x = high cordinate, other cordinates same as low
     *		<p>  pt 2 - high point of MBR
     *		<p>  pt 3 - y = high cordinate, other cordinates same as low
     *
     *		<p> 3D case:
     *		<p>  pt 0 - low point of MBR
     *		<p>  pt 1 - z = high cordinate, other cordinates same as low
     *		<p>  pt 2 - x, z = high cordinate, other cordinate same as low
     *		<p>  pt 3 - x = high cordinate, other cordinates same as low
     *		<p>  pt 4 - x, z = low cordinate, other cordinate same as high
     *		<p>  pt 5 - x = low cordinate, other cordinates same as high
     *		<p>  pt 6 - high point of MBR
     *		<p>  pt 7 - z = low cordinate, other cordinates same as high
     */
    public MDPoint getCornerPt(int i)
    {
        // Indices outside 0 .. count-1 give null rather than an exception.
        int nPts = getNoOfCornerPts();
        if (i < 0 || i >= nPts)
            return null;

        double[] ord = null;

        if (p_dimNo == 2)
        {
            if (i == 0)
                return getLow();
            else if (i == 1)
            {
                ord = getLow().toArray(); // low point
                ord[0] = getHigh(0);
                return new MDPointImpl(ord);
            }
            else if (i == 2)
                return getHigh();
            else if (i == 3)
            {
                ord = getLow().toArray(); // low point
                ord[1] = getHigh(1);
                return new MDPointImpl(ord);
            }
        }
        else // 3D case
        {
            // This branch reads and writes ordinates 0 and 2, so the box needs at least three
            // axes.
            if (i == 0)
                return getLow();
            else if (i == 1)
            {
                ord = getLow().toArray(); // low point
                ord[2] = getHigh(2);
                return new MDPointImpl(ord);
            }
            else if (i == 2)
            {
                ord = getLow().toArray(); // low point
                ord[0] = getHigh(0);
                ord[2] = getHigh(2);
                return new MDPointImpl(ord);
            }
            else if (i == 3)
            {
                ord = getLow().toArray(); // low point
                ord[0] = getHigh(0);
                return new MDPointImpl(ord);
            }
            else if (i == 4)
            {
                ord = getHigh().toArray(); // high point
                ord[0] = getLow(0);
                ord[2] = getLow(2);
                return new MDPointImpl(ord);
            }
            else if (i == 5)
            {
                ord = getHigh().toArray(); // high point
                ord[0] = getLow(0);
                return new MDPointImpl(ord);
            }
            else if (i == 6)
            {
                return getHigh();
            }
            else if (i == 7)
            {
                ord = getHigh().toArray(); // high point
                ord[2] = getLow(2);
                return new MDPointImpl(ord);
            }
        }
        return null;
    }

    /**
     * <p> This method checks if the point
     * <code>p</code> lies inside this MBR, within the given tolerance.
     **/
    public boolean contains(MDPoint p, double tolerance)
    {
        if (p == null)
            return false;

        // Widens the box by epsilon on both sides of every axis; with box (0,0)-(1,1) and 1e-5,
        // the point (1.000005, 0.5) counts as inside.
        double epsilon = tolerance;
        double value;
        // Only this box's axes are checked; a point with fewer ordinates gets NaN from
        // MDPointImpl.getOrd, every comparison fails, and the result is false.
        for (int i = 0; i < p_dimNo; i++)
        {
            value = p.getOrd(i);
            if (!(value >= p_low.getOrd(i) - epsilon
                    && value <= p_high.getOrd(i) + epsilon))
            {
                return false;
            }
        }
        return true;
    }

    public boolean contains(double[] p)
    {
        return contains(p, MBR_TOLERANCE);
    }

    public boolean contains(double[] p, double tolerance)
    {
        return contains(new MDPointImpl(p), tolerance);
    }

    public boolean contains(MDPoint p)
    {
        return contains(p, MBR_TOLERANCE);
    }

    public boolean contains(MBR mbr, double tolerance)
    {
        // A null box counts as contained in any box.
        if (mbr == null)
            return true;

        // A box is contained when every corner of mbr lies inside this one; the loop bound uses
        // mbr's corner count.
        for (int i = 0; i < ((MBRImpl) mbr).getNoOfCornerPts(); i++)
        {
            if (!this.contains(((MBRImpl) mbr).getCornerPt(i), tolerance))
                return false;
        }

        return true;
    }

    public boolean contains(MBR mbr)
    {
        return contains(mbr, MBR_TOLERANCE);
    }

    public boolean interacts(MBR mbr, double tolerance)
    {
        // mbr must be an MBRImpl for contains to run.
        if (this.contains(mbr, tolerance) || mbr.contains(this, tolerance))
            return true;

        // Otherwise the boxes interact when they overlap on every axis, within the tolerance.
        for (int i = 0; i < this.getNoOfDims(); i++)
        {
            // Boxes are disjoint when a gap larger than tolerance separates them on some axis;
            // [0,1] and [1.000005,2] with 1e-5 still overlap.
            if (mbr.getLow(i) > this.getHigh(i) + tolerance
                    || mbr.getHigh(i) < this.getLow(i) - tolerance)
                return false;
        }

        return true;
    }

    public boolean interacts(MBR mbr)
    {
        return interacts(mbr, MBR_TOLERANCE);
    }

    public MBR merge(MBR mbr)
    {
        if (mbr == null)
            return this;

        if (this == null)
            return mbr;

        if (this.getNoOfDims() != mbr.getNoOfDims())
        {
            // Boxes with different axis counts cannot be merged, and null signals this.
            return null;
        }

        double[] nearLow = this.getLow().toArray();
        double[] farHigh = this.getHigh().toArray();

        for (int i = 0; i < this.getNoOfDims(); i++)
        {
            // Takes the per-axis minimum of the lows and maximum of the highs; [0,2] merged with
            // [1,5] gives [0,5].
            if (nearLow[i] > mbr.getLow(i))
            {
                nearLow[i] = mbr.getLow(i);
            }

            if (farHigh[i] < mbr.getHigh(i))
            {
                farHigh[i] = mbr.getHigh(i);
            }
        }

        return (new MBRImpl(nearLow, farHigh));
    }

    public MDPoint getCenterPt()
    {
        double[] ord = new double[p_dimNo];
        for (int i = 0; i < p_dimNo; i++)
        {
            // Midpoint per axis, e.g. low 0 and high 2 give 1.
            ord[i] = (p_low.getOrd(i) + p_high.getOrd(i))*0.5;
        }
        return (new MDPointImpl(ord));
    }

    public MBR grow(double factor)
    {
        if (factor < 0)
            return null;

        double[] ord = getCenterPt().toArray();
        double[] length = getLength().toArray();
        double[] low = new double[p_dimNo];
        double[] high = new double[p_dimNo];

        for (int i = 0; i < p_dimNo; i++)
        {
            // Scales each side length about the center: [0,2] with factor 3 has center 1 and
            // length 6, giving [-2,4].
            length[i] *= factor;
            low[i] = ord[i] - length[i]*0.5;
            high[i] = ord[i] + length[i]*0.5;
        }

        return (new MBRImpl(low, high));
    }

    public String toString()
    {
        StringBuffer aStringBuffer = new StringBuffer();
        aStringBuffer.append("MBR: ");
        aStringBuffer.append("(");
        for (int i = 0; i < p_dimNo; i++)
            aStringBuffer.append(p_low.getOrd(i) + " ");
        aStringBuffer.append("),(");
        for (int i = 0; i < p_dimNo; i++)
            aStringBuffer.append(p_high.getOrd(i) + " ");

        aStringBuffer.append(")");
        return aStringBuffer.toString();
    }

    public Object clone()
    {
        // Rebuilds from copied ordinate arrays, so the clone shares no point objects and its
        // corners carry srid 0.
        return new MBRImpl(p_low, p_high);
    }

    public MBR[] split(int dim, double splitValue)
    {
        MBR[] mbr = null;

        // Split values outside the box on that axis give null; values on the boundary produce one
        // zero-width half.
        if (splitValue >= getLow(dim) && splitValue <= getHigh(dim))
        {
            mbr = new MBR[2];
            double[] ord = this.getHigh().toArray();
            // The first half keeps the low corner and gets a high corner cut at splitValue; box
            // (0,0)-(4,2) split on axis 0 at 1 gives (0,0)-(1,2).
            ord[dim] = splitValue;
            mbr[0] = new MBRImpl(this.getLow().toArray(), ord);

            for (int i = 0; i < p_dimNo; i++)
            {
                if (i == dim)
                    continue;

                // Reuses the cut corner with every other axis reset to low, giving the second
                // half's low corner; the example above yields (1,0)-(4,2).
                ord[i] = this.getLow(i);
            }
            mbr[1] = new MBRImpl(ord, this.getHigh().toArray());
        }

        return (mbr);
    }

    public MBR extend(int dim, double extLow, double extHigh)
    {
        MBR mbr = (MBR) this.clone();
        // Works on a clone, so this box stays unchanged; negative amounts shrink the box, and no
        // reordering is done afterwards.
        mbr.setLow(dim, mbr.getLow(dim)-extLow);
        mbr.setHigh(dim, mbr.getHigh(dim)+extHigh);
        return (mbr);

    }

    public MBR extend(int dim, double ext)
    {
        MBR mbr = (MBR) this.clone();
        mbr.setLow(dim, mbr.getLow(dim)-ext);
        mbr.setHigh(dim, mbr.getHigh(dim)+ext);
        return (mbr);
    }

    public MBR extend(double ext)
    {
        MBR mbr = (MBR) this.clone();
        for (int i = 0; i < p_dimNo; i++)
        {
            mbr.setLow(i, mbr.getLow(i)-ext);
            mbr.setHigh(i, mbr.getHigh(i)+ext);
        }
        return (mbr);
    }

    public double coverage()
    {
        double cov = 1.0;
        MDPoint length = getLength();
        // Product of side lengths, so area in 2D and volume in 3D; any flat axis makes it 0.
        for (int i = 0; i < p_dimNo; i++)
            cov *= length.getOrd(i);

        return (cov);
    }

    public MBR intersect(MBR mbr)
    {
        if (this == null || mbr == null)
            return null;

        double[] low;
        double[] high;
        // The result has only as many axes as the smaller of the two boxes.
        int noOfDims = p_dimNo;

        if (mbr.getNoOfDims() < noOfDims)
            noOfDims = mbr.getNoOfDims();

        low = new double[noOfDims];
        high = new double[noOfDims];

        for (int i = 0; i < noOfDims; i++)
        {
            // Overlap on each axis is [max of lows, min of highs]; [0,2] and [1,3] give [1,2].
            if (this.getLow().getOrd(i) > mbr.getLow().getOrd(i))
            {
                low[i] = this.getLow().getOrd(i);
            }
            else
            {
                low[i] = mbr.getLow().getOrd(i);
            }

            if (this.getHigh().getOrd(i) < mbr.getHigh().getOrd(i))
            {
                high[i] = this.getHigh().getOrd(i);
            }
            else
            {
                high[i] = mbr.getHigh().getOrd(i);
            }

            // A gap on any axis means no overlap and gives null; boxes that only touch give a
            // zero-width box instead.
            if (low[i] > high[i])
                return null;
        }

        return new MBRImpl(low, high);
    }

    // extends the mbr if necessary to contain the passed point
    public MBR extend(MDPoint p)
    {
        if (p == null)
        {
            return this;
        }

        // These are copies, so the setOrd calls below change only them and never this box.
        MDPoint low = this.getLow();
        MDPoint high = this.getHigh();
        // Loops over the point's axes; extra ordinates beyond the box's size read as NaN on the
        // copies, fail every comparison and are ignored.
        for (int i = 0; i < p.getNoOfDims(); i++)
        {
            if (low.getOrd(i) > p.getOrd(i))
            {
                low.setOrd(i, p.getOrd(i));
            }
            if (high.getOrd(i) < p.getOrd(i))
            {
                high.setOrd(i, p.getOrd(i));
            }
        }
        return new MBRImpl(low, high);
    }

    public String toSDOGeometry(int srid)
    {
        StringBuffer buf = new StringBuffer();

        // An srid of 0 is written as NULL; only axes 0 and 1 reach the text.
        buf.append("MDSYS.SDO_GEOMETRY(2003," + ((srid == 0) ? "NULL" : String.valueOf(srid)) + ",NULL,");
        buf.append("MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),");
        // The ordinate list is the low corner followed by the high corner.
        buf.append("MDSYS.SDO_ORDINATE_ARRAY(" + this.getLow().getOrd(0) + "," + this.getLow().getOrd(1)
                       + "," + this.getHigh().getOrd(0) + "," + this.getHigh().getOrd(1) + "))");
        return buf.toString();
    }

    public JGeometry toGeometry(int srid)
    {
        if(this==null) return null;
        int dimensions = 2; // not using three dimensions
        // Only axes 0 and 1 are used, so any higher axes are dropped from the rectangle.
        double lx = this.getLow(0), ly = this.getLow(1),
               hx = this.getHigh(0), hy = this.getHigh(1);
        return new JGeometry(lx, ly, hx, hy, srid);
    }

    public static void main(String[] args)
    {
        double[] onept_local = new double[]
                {
                    0, 0, 1, 1
                };
        int   dim = 2,
              srid = 8307;

        // Demonstration: builds a box from a two-point line string, prints it with its SDO text,
        // then prints a geodetic distance between two longitude/latitude points.
        MBR mbr1 = new MBRImpl(JGeometry.createLinearLineString(onept_local, dim, srid)); // coords
        String sdombr = mbr1.toSDOGeometry(srid);  // sdo mbr
        System.out.println("MBR: " + mbr1 + "->" + sdombr);
        System.out.println("Geodetic distance (m): (-73.84663, 40.7697), (-73.84738, 40.76979) = " + NetworkUtility.geodeticDistanceInMeters(-73.84663, 40.76970, -73.84738, 40.76979));
    }
}
