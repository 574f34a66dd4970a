/*
 * Holds per-dimension names, bounds and tolerances as parallel arrays, prints them for reading,
 * and renders them as an MDSYS.SDO_DIM_ARRAY constructor string for SQL.
 */
package oracle.spatial.network;

public class SDODimArray {
   	 String[] p_names;
 	 double[] p_lowerBounds; 
 	 double[] p_upperBounds;
 	 double[] p_tolerances;

	 /**
	  * Keeps the given arrays themselves, so later changes by the caller show through; all four
	  * arrays must have the length of names.
	  */
	 public SDODimArray (String[] names, double[] lBs, 
		             	double[] uBs, double[] t) {
		p_names = names; 
		p_lowerBounds = lBs; 
		p_upperBounds = uBs; 
		p_tolerances = t;
	}

	/**
	 * Gives every dimension the same bounds and tolerance; 2 to 4 dimensions are named X, Y, then
	 * Z and M, while other counts leave the names null.
	 */
	public SDODimArray (int numDim, double lb, double ub, double tol) {
		p_names = new String[numDim];
		p_lowerBounds = new double[numDim];
		p_upperBounds = new double[numDim];
		p_tolerances = new double[numDim];
		if (numDim == 2 || numDim == 3 || numDim == 4) {
			p_names[0] = "X";
			p_names[1] = "Y";
		}
		if (numDim == 3 || numDim == 4) {
			p_names[2] = "Z";
		}
		if (numDim == 4) {
			p_names[3] = "M";
		}
		for (int i = 0; i < numDim; i++) {
			p_lowerBounds[i] = lb;
			p_upperBounds[i] = ub;
			p_tolerances[i] = tol;
		}
	}

	public int getNoOfDims () {
		if (p_names == null) 
			return 0;
		else return p_names.length;
	}

	public String getDimName (int i) {
		return p_names[i];
	}
		
	public double getUpperBound (int i) {
		return p_upperBounds[i];
	}

	public double getLowerBound (int i) {
		return p_lowerBounds[i];
	}

	public String toString () {
		StringBuffer buf = new StringBuffer();
		if (p_names == null) 
			return "Null SDODimArray ...";
		for (int i = 0; i < p_names.length; i++) {
			buf.append("Dim[" + p_names[i] + "]: LB: " 
					   + p_lowerBounds[i] + " UB: " + p_upperBounds[i] +
					   " Tol.: " + p_tolerances[i] + "\n");
		}
		return buf.toString();
	}

	/**
	 * Each name must be non-null. Example: two dimensions over 0..100 with tolerance 0.05 give
	 * MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('X',0.0,100.0,0.05),MDSYS.SDO_DIM_ELEMENT('Y',0.0,100.0,0.05))
	 * plus a newline.
	 */
	public String toSQLString() {
		StringBuffer buf = new StringBuffer();
		buf.append("MDSYS.SDO_DIM_ARRAY(");
		for (int i = 0; i < p_names.length; i++) {
			buf.append("MDSYS.SDO_DIM_ELEMENT('" +  p_names[i].toUpperCase() + "'," 
					   + p_lowerBounds[i] + "," + p_upperBounds[i] +
					   "," + p_tolerances[i] + ")");
			if (i != p_names.length-1) {
				buf.append(",");
			}
		}
		buf.append(")\n");
		return buf.toString();
	}
}
