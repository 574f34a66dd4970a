package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * Implementation of <code>MDPoint</code> interface.
 */
class MDPointImpl implements MDPoint 
{
    /**
     * Stays null when the MDPoint or JGeometry constructor gets null or a geometry without a
     * point. getNoOfDims then reports 0, getOrd gives NaN and setOrd does nothing.
     */
    private double[] p_ord;
    /**
     * Stays 0 unless a constructor or setSrid sets it.
     */
    private int p_srid=0;

    /**
     * Default constructor. Gets a 2-dimensional point with both coordinates set to 0.
     */      
    public MDPointImpl() 
    {
        p_ord = new double[2];
        p_ord[0] = p_ord[1] = 0.0;
    }
    
    /**
     * Gets a new <code>MDPoint</code> object representing a point with
     * coordinates lying in the range [<code>min</code> - <code>max</code>]
     * defined by the 2nd and 3rd parameters.
     * The number of dimensions is defined by the
     * 1st parameter
     * 
     * @param dims Number of dimensions of the point.
     * @param min, max The range of coordinates of the points (along every axe).
     */
    public MDPointImpl(int dims, double min, double max) 
    {
      p_ord = new double[dims];
      
      // Each ordinate is drawn uniformly from [min, max) with Math.random, so every call gives a
      // different point.
      for (int i = 0; i < dims; i++)
          p_ord[i] = min + Math.random()*(max - min);
    }
    
    /**
     * 
     * @param ord The ordinates that define the point.
     */
    public MDPointImpl(double[] ord) 
    {
        // Copies ord, so later changes to the caller's array do not affect this point.
        p_ord = new double[ord.length];
        System.arraycopy(ord, 0, p_ord, 0, ord.length);
    }

    public MDPointImpl(double[] ord, int srid) 
    {
        p_ord = new double[ord.length];
        System.arraycopy(ord, 0, p_ord, 0, ord.length);
        p_srid = srid;
    }
        
    /**
     * Gets a new one-dimension point.
     * @param x
     */
    public MDPointImpl(double x) 
    {
        p_ord = new double[1];
        p_ord[0] = x;
    }
    
    /**
     * Gets a new object representing a two-dimension
     * point with the coordinates passed by parameter.
     * 
     * @param x, y The coordinates of the new point.
     */    
    public MDPointImpl(double x, double y) 
    {
        p_ord = new double[2];
        p_ord[0] = x;
        p_ord[1] = y;
    }
    
    public MDPointImpl(double x, double y, double z) 
    {
        p_ord = new double[3];
        p_ord[0] = x;
        p_ord[1] = y;
        p_ord[2] = z;
    }

    public MDPointImpl(MDPoint p) 
    {
        if (p == null)
            return;

        p_ord = new double[p.getNoOfDims()];
        System.arraycopy(p.toArray(), 0, p_ord, 0, p.getNoOfDims());
        p_srid = p.getSrid();
    }
    
    public void setSrid(int srid) 
    {
        p_srid = srid;
    }
    
    public int getSrid()
    {
        return p_srid;
    }
    
    public MDPointImpl(JGeometry point) 
    {
        if (point == null)
            return;
        
        double[] ord = point.getPoint();
        if (ord != null)
        {
          p_ord = new double[ord.length];
          System.arraycopy(ord, 0, p_ord, 0, ord.length);        
          p_srid = point.getSRID();
        }
    }
    
    public JGeometry toGeometry() 
    {
      if (p_ord == null)
        return null;

      return JGeometry.createPoint(p_ord, p_ord.length, p_srid);
    }
    
    public int getNoOfDims()
    {
        if (p_ord == null)
            return 0;
        
        return p_ord.length;
    }
    
    public double[] getOrd() 
    {
        // Returns the internal array, not a copy, so writes to it change this point; toArray gives
        // a copy.
        return p_ord;
    }
    
    public double getOrd(int i) 
    {
        // An index out of range gives NaN rather than an exception, so any comparison with the
        // result is false.
        if (p_ord == null || i < 0 || i >= p_ord.length)
            return Double.NaN;
        
        return p_ord[i];
    }
    
    /**
     * Euclidean distance over the axes both points have, ignoring the rest. For example, (0,0,5)
     * to (3,4) is 5.
     */
    public double distance(MDPoint pt) 
    {
        int dims;
        if (getNoOfDims() > pt.getNoOfDims())
            dims = pt.getNoOfDims();
        else
            dims = getNoOfDims();
              
        double distance = 0.0;      
        for (int i = 0; i < dims; i++){
            double tmp = getOrd(i) - pt.getOrd(i);
            distance += tmp*tmp;
        }
        
        distance = Math.sqrt(distance);
        return distance;
    }
    
    // treats the first two ordinates as longitude and latitude
    public double geodeticDistanceInMeters(MDPoint pt) 
    {
        // A null point gives 0 meters rather than an error.
        if(pt == null)
          return 0.0;
      
        return NetworkUtility.geodeticDistanceInMeters(getOrd(0), getOrd(1), pt.getOrd(0), pt.getOrd(1));
    }
    
    /**
     * Both bounds are inclusive and there is no tolerance. low and high need at least as many
     * ordinates as this point.
     */
    public boolean inside(MDPoint low, MDPoint high) 
    {
        for (int i = 0; i < this.getNoOfDims(); i++) 
        {
            if (getOrd(i) < low.getOrd(i) ||getOrd(i) > high.getOrd(i))
                return false;
        }
        return true;
    }

    public boolean inside(MDPoint p, double tolerance)
    {
      // Here tolerance is a Euclidean distance to p, not a margin per axis.
      return (this.distance(p) <= tolerance);
    }
    
    public double[] toArray()
    {
        if (p_ord == null)
            return new double[0];

        double[] ord = new double[p_ord.length];
        System.arraycopy(p_ord, 0, ord, 0, p_ord.length);
        return ord;
    }
    
    public void setOrd(int i, double value) 
    {
        // An index out of range is ignored without an error.
        if (p_ord == null || i < 0 || i >= p_ord.length)
          return;
        
        p_ord[i] = value;
    }
    
    public String toString() 
    {
        StringBuffer buffer = new StringBuffer();
        
        if (p_ord == null)
            return "()";

        buffer.append("(");
        for (int i = 0; i < p_ord.length; i++)
        {
            if (i != p_ord.length - 1)
                buffer.append(p_ord[i] + ", ");
            else
                buffer.append(p_ord[i]);
        }
        buffer.append(")");
        
        return buffer.toString();
        
    }

    public String toSDOGeometry(int srid) 
    {
        StringBuffer buf = new StringBuffer();
        
        // Writes only the first two ordinates. Unlike MBRImpl.toSDOGeometry, SRID 0 is written as
        // 0 rather than NULL.
        buf.append("MDSYS.SDO_GEOMETRY(2001,"+srid+",NULL,");
        buf.append("MDSYS.SDO_ELEM_INFO_ARRAY(1,1,1),");
        buf.append("MDSYS.SDO_ORDINATE_ARRAY("+this.getOrd(0)+","+this.getOrd(1)+"))");
        return buf.toString();
    }
	
}
