package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * Minimum bounding rectangle abstraction.
 */
public interface MBR extends Cloneable, Serializable
{
   /**
    * Returns the number of dimensions of this MBR.
    *
    * @return number of dimensions
    */
   int getNoOfDims();

   /**
    * Returns the lower left point of this MBR.
    *
    * @return lower left point
    */
   MDPoint getLow();

   /**
    * Returns corner value with given dimension.
    * 
    * @param dim the given dimension
    * @return corner value
    */
   double getLow(int dim);

   /**
    * Returns the upper right point of this MBR.
    *
    * @return upper right point
    */
   MDPoint getHigh();

   /**
    * Returns corner value with given dimension.
    *
    * @param dim the given dimension
    * @return corner value
    */
   double getHigh(int dim);

   /**
    * Returns the length of this MBR in all dimensions.
    *
    * @return length of this MBR in all dimensions
    */
   MDPoint getLength();

   /**
    * Returns the length of this MBR in a given dimension.
    *
    * @param dim the specified dimension
    * @return length the length in this dimension
    */
   double getLength(int dim);
   
   /**
    * Sets the lower left point of this MBR.
    *
    * @param p lower left point
    */
   void setLow(MDPoint p);

   /**
    * Sets corner value in given dimension.
    * 
    * @param dim the given dimension
    * @param low corner coordinate value
    */
   void setLow(int dim, double low);

   /**
    * Sets the upper right point of this MBR.
    *
    * @param p upper right point
    */
   void setHigh(MDPoint p);

   /**
    * Sets corner value in given dimension.
    * 
    * @param dim the given dimension
    * @param high corner coordinate value
    */
   void setHigh(int dim, double high);

   /**
    * Returns true if this MBR contains mbr2.
    *
    * @param mbr2 MBR of the child element
    * @param epsilon the tolerance
    * @return true if this MBR contains mbr2, or false
    */
   boolean contains(MBR mbr2, double epsilon);

   /**
    * Returns true if this MBR contains mbr2.
    *
    * @param mbr2 MBR of the child element
    * @return true if this MBR contains mbr2, or false
    */
   boolean contains(MBR mbr2);

   /**
    * Returns true if this MBR contains p.
    *
    * @param p a point
    * @param epsilon the tolerance
    * @return true if this MBR contains p
    */
   boolean contains(MDPoint p, double epsilon);
   
   /**
    * Returns true if this MBR contains p.
    *
    * @param p a point
    * @return true if this MBR contains p
    */
   boolean contains(MDPoint p);
   
   /**
    * Returns true if this MBR contains p.
    *
    * @param p a point
    * @param epsilon the tolerance
    * @return true if this MBR contains p
    */
   boolean contains(double[] p, double epsilon);
   
   /**
    * Returns true if this MBR contains p.
    *
    * @param p a point
    * @return true if this MBR contains p
    */
   boolean contains(double[] p);

   /**
    * Returns true if this MBR interacts with mbr2.
    *
    * @param mbr2 MBR of the other element
    * @param epsilon tolerance
    * @return true if two MBRs interact, or false
    */
   boolean interacts(MBR mbr2, double epsilon);

   /**
    * Returns true if this MBR interacts with mbr2.
    *
    * @param mbr2 MBR of the other element
    * @return true if two MBRs interact, or false
    */
   boolean interacts(MBR mbr2);

   /**
    * Returns the intersection of two MBRs. Both MBRs should have the
    * same dimension and a non-empty intersection.
    * 
    * @param mbr2 MBR of the other element
    * @return the intersection of two MBRs
    */
   MBR intersect(MBR mbr2);

   /**
    * Returns the MBR in the form of SDO_GEOMETRY literal.
    *
    * @param srid SRID of this MBR
    * @return MBR in SDO_GEOMETRY form
    */
   String toSDOGeometry(int srid);

   /**
    * Returns the JGeometry version of this MBR.
    *
    * @param srid SRID of this MBR
    * @return MBR as a JGeometry
    */
   JGeometry toGeometry(int srid);
}
