package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**

The class represents a multi-dimensional (MD) point: a point with
any number of ordinates and a spatial reference ID (SRID).

@see MBR
@see Node

*/
public interface MDPoint extends Serializable
{
    /**
    Returns the ordinates of this point.

    @return  the ordinates of this point.
    */
    public double[] getOrd();

    /**
    Returns the i-th ordinate of this point.

    @param i  index of the ordinate, starting at 0.
    @return  the i-th ordinate of this point.
    */
    public double getOrd(int i);

    /**
    Sets the i-th ordinate of this point.

    @param i  index of the ordinate, starting at 0.
    @param value  new value of the ordinate.
    */
    public void setOrd(int i, double value);

    /**
    Returns the number of dimensions of this point.

    @return  the number of dimensions of this point.
    */
    public int getNoOfDims();

    /**
    Returns the SRID of this point.

    @return  the SRID of this point.
    */
    public int getSrid();

    /**
    Sets the SRID of this point.

    @param srid  the new SRID.
    */
    public void setSrid(int srid);

    /**
    Returns a copy of the ordinates of this point.

    @return  a copy of the ordinates of this point.
    */
    public double[] toArray();

    /**
    Returns this point as a point geometry.

    @return  the point geometry.
    */
    public JGeometry toGeometry();

    /**
    Returns the Euclidean distance between this point and another one.

    @param p  the other point.
    @return  the distance.
    */
    public double distance(MDPoint p);

    /**
    Returns the geodetic distance in meters between this point and another
    one, taking the first two ordinates as longitude and latitude.

    @param p  the other point.
    @return  the distance in meters.
    */
    public double geodeticDistanceInMeters(MDPoint p);

    /**
    Tells whether this point lies in the box given by two corners.

    @param lowerLeft  the lower corner.
    @param upperRight  the upper corner.
    @return  true if the point is inside the box.
    */
    public boolean inside(MDPoint lowerLeft, MDPoint upperRight);

    /**
    Tells whether this point lies within a distance of another point.

    @param center  the other point.
    @param radius  the distance.
    @return  true if the point is within the distance.
    */
    public boolean inside(MDPoint center, double radius);

    /**
    Returns this point as the text of an SDO_GEOMETRY constructor.

    @param srid  the SRID to write.
    @return  the SDO_GEOMETRY text.
    */
    public String toSDOGeometry(int srid);
}
