package oracle.spatial.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * Provides network-related helper methods.
 * For internal use only.
 */
class NetworkUtility {

  // prevents instantiating of this class
  private NetworkUtility() {
  }

  /** This method can be used for length calculation or distance computation
   * using the same spatial reference system.
   * Assume spherical earth and ignore ellipsoidal effects.
   */
  static double geodeticDistanceInMeters(double xStart,
                          double yStart,
                          double xEnd,
                          double yEnd) {
    // y is latitude, x is longitude
    //turn to radians from decimal degrees
    double degToRadians = 0.017453292519943295769236907684886;
    // Mean earth radius in metres. The result is the great-circle distance by the spherical law of
    // cosines: two equator points one degree apart give 0.0174533 rad × 6371200 ≈ 111,198 m.
    double earthRadius = 6.3712e6; //m
    double startLat = yStart * degToRadians;
    double startLon = xStart * degToRadians;
    double endLat   = yEnd *   degToRadians;
    double endLon   = xEnd *   degToRadians;
    // This is the cosine of the central angle between the two points; acos below turns it into
    // radians.
    double cos_c = Math.sin(startLat) * Math.sin(endLat) +
      Math.cos(startLat) * Math.cos(endLat) *
      Math.cos((endLon - startLon));

    return earthRadius * Math.acos(cos_c);
  }

  /**
   * Split linestring geometry into two segments at specified ratio.
   *
   * @param line         the linestring geometry
   * @param ratio        the ratio at which line is split
   */
  static JGeometry[] splitGeometry(JGeometry line, double ratio) {
    // first make sure it is a linestring
    if (!isLineStringGeometry(line)) {
      return null;
    }
    
    // splitting
    JGeometry[] geoms = new JGeometry[2];
    // Both parts share the point at ratio. A ratio of 0.0 makes the first part null and 1.0 makes
    // the second null, because clipGeometry returns null when start equals end.
    geoms[0] = clipGeometry(line, 0.0, ratio);  // first part
    geoms[1] = clipGeometry(line, ratio, 1.0);  // second part
    
    return geoms;
  }

  /* Clip the linestring from start ratio to end ratio.
   *
   * @param line      the jgeometry to clip
   * @param start     start ratio between 0.0 - 1.0
   * @param end       end ratio between 0.0 - 1.0
   */
  static JGeometry clipGeometry(JGeometry line, 
                                double start, 
                                double end) {
    // make sure it is a line
    if (!isLineStringGeometry(line)) {
      return null;
    }

    // nothing to clip?
    if (start == end) {
      return null;
    }

    // Only the outer bounds are clamped; start and end are otherwise used as given.
    if (start < 0) {
      start = 0.0;
    }
    if (end > 1.0) {
      end = 1.0;
    }

    int    i0 = -1;         // segment where the start point is located
    int    i1 = -1;         // segment where the end point is located
    double r0 = start;      // ratio where start point is located
    double r1 = end;        // ratio where end point is located
    double   len = 0.0;

    int srid = line.getSRID(); 
    int dim  = line.getDimensions();
    double[] geom = line.getOrdinatesArray();

    // finding total length
    int n = line.getNumPoints();
    // Lengths are planar and use x and y only; any extra ordinates do not add to the length.
    double[] segLen  = new double[n];
    segLen[0] = 0.0;  // length up to here
  
    for (int i = 0; i < n-1; i++) {
      double x0 = geom[dim*i];
      double y0 = geom[dim*i+1];

      double x1 = geom[dim*(i+1)];
      double y1 = geom[dim*(i+1)+1];

      segLen[i+1] = Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
      len += segLen[i+1];
    }
    // After this loop segLen[i] is the length from the first vertex to vertex i. For
    // (0,0),(3,4),(3,10) the segment lengths [0,5,6] become [0,5,11], and len is 11.
    for (int i = 1; i < n; i++) {
      segLen[i] = segLen[i] + segLen[i-1];  // length up to here
    }

    // find segment where start and end is located
    r0 = start * len; // ratio in terms of distance
    r1 = end * len;

    int sp=0;
    // Turns the start distance into a start segment sp and an offset r0 inside it. With start 0.5
    // on the example above, r0 = 5.5 lies between 5 and 11, so sp = 1 and r0 = 0.5. A start that
    // falls exactly on a vertex begins at that vertex with offset 0.
    if (start != 0) {
      for (int i = 0; i <= (n-1); i++) {
        if (r0 == segLen[i]) {
          r0 = 0.0;
          sp = i;
          break;
        }
        else if (r0 < segLen[i]) {
          r0 = r0-segLen[i-1];
          sp = i-1;
          break;
        }
      }
    }
    else {
      r0 = 0.0;
    }

    // The end search starts at sp, because the end cannot lie before the start segment. If the end
    // falls exactly on vertex i, the clip ends on segment i-1, and r1 = -1 marks "at the far end
    // of that segment".
    if (end != 1) {
      for (int i = sp; i <= (n-1); i++) {
        if (r1 == segLen[i]) {
          r1 = -1.0;
          i1 = i-1;
          break;
        }
        else if (r1 < segLen[i]) {
          r1 = r1-segLen[i-1];
          i1 = i-1;
          break;
        }
      }
    }
    else {
      // An end of 1.0 skips the search and ends at the last vertex, so the result does not depend
      // on r1 exactly matching the summed length.
      i1 = n-2;
      r1 = -1.0;
    }

    // first of first segment, 2 points per segment
    int m = i1-sp+2;
    double[] ords = new double[m*dim];

    // copies all points except first and last
    for (int i = sp+1; i <= i1; i++) {
      int j;
      for (j = 0; j < dim; j++) {
        ords[(i-sp)*dim+j] = geom[i*dim+j];
      }
    }

    double x0 = geom[sp*dim];
    double y0 = geom[sp*dim+1];

    double x1 = geom[(sp+1)*dim];
    double y1 = geom[(sp+1)*dim+1];
    
    double segdis  = Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
    // Only x and y of the interpolated start point are set here, and the same holds for the end
    // point below. With more than two dimensions, their other ordinates stay 0.
    ords[0] = x0 + (x1-x0)*r0/segdis;
    ords[1] = y0 + (y1-y0)*r0/segdis;

    int k = i1;
    x0 = geom[k*dim];
    y0 = geom[k*dim+1];

    x1 = geom[(k+1)*dim];
    y1 = geom[(k+1)*dim+1];
    
    segdis  = Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
    // The -1 sentinel from the end search becomes the full segment length, which puts the end
    // point exactly on vertex i1+1.
    if (r1 < 0) {
      r1 = segdis;
    }
    ords[(m-1)*dim]   =  x0 + (x1-x0) * r1/segdis;
    ords[(m-1)*dim+1] =  y0 + (y1-y0) * r1/segdis;
    
    // SID is already included
    return JGeometry.createLinearLineString(ords, dim, srid);
  }

  /**
   * getting geometry ords
   */
  private static String geomOrds(JGeometry geom) {
    int i;
    double[] ords = null;

    if (geom == null) {
      return "Null geometry...";
    }

    if (geom.isPoint()) {
      ords = geom.getPoint();
    }
    else {
      ords = geom.getOrdinatesArray();
    }
    StringBuffer buffer = new StringBuffer(); 
    buffer.append(geom+":  ");
    for (i=0; i <= ords.length/2-1; i++) {
      buffer.append("(" + ords[i*2] + "," + ords[i*2+1] + ") ");
    }
    return buffer.toString();
  }

  /**
   * Locate a point given a ratio along a line.
   * 
   * @param line    the line geometry to locate from
   * @param ratio   the ratio between 0.0 and 1.0, inclusive; 0.0 the point is
   *                  at the begin node; 1.0 the point is at the end node  
   * @return        point geometry, or null when the ratio is out of range
   *                  or no point is found
   */
  static JGeometry locatePoint(JGeometry line, double ratio) {
    if (!isLineStringGeometry(line)) {
      return null;
    }
    if (ratio < 0.0 || ratio > 1.0) {
      return null;
    }
    
    // The end ratios return the exact end vertices, with the line's own dimensions and SRID,
    // without interpolating.
    if (ratio == 0.0) {
      return JGeometry.createPoint(line.getFirstPoint(), 
                                   line.getDimensions(), line.getSRID());
    } else if (ratio == 1.0) {
      return JGeometry.createPoint(line.getLastPoint(), 
                                   line.getDimensions(), line.getSRID());
    }
    
    double[] pts = line.getOrdinatesArray();
    int dim = line.getDimensions();
    int numPts = pts.length / dim;
    double[] pt = null;
    
    double totalLen = geometryLength(line);
    double lenSoFar = 0.0;
    // This is the distance along the line to the wanted point. For (0,0),(3,4),(3,10) and ratio
    // 0.5, targetLen is 5.5. The first segment ends at 5, so the point falls 0.5 into the second
    // segment, at (3, 4.5).
    double targetLen = totalLen * ratio;
    
    for (int i = 0; i < (numPts - 1); i++) {
      double x0 = pts[dim*i];
      double y0 = pts[dim*i + 1];
      double x1 = pts[dim*(i+1)];
      double y1 = pts[dim*(i+1) + 1];
      
      double len = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
      
      // Both bounds are inclusive, so a target exactly on a vertex is taken from the earlier
      // segment.
      if (targetLen >= lenSoFar && 
          targetLen <= (lenSoFar + len)) { // target location found
        // retrieve the target coordinates:
        double ratio2 = (targetLen - lenSoFar) / len;
        double x = (x1 - x0) * ratio2 + x0; 
        double y = (y1 - y0) * ratio2 + y0;
        
        pt = new double[] { 0.0, 0.0 };
        pt[0] = x; 
        pt[1] = y;
        
        // create the new geometry
        return JGeometry.createPoint(pt, 2, line.getSRID());
      }

      // increment length
      lenSoFar += len;
    }
    
    return null;
  }
  
  /**
   * Create a reversed linear geometry.
   *
   * @param  line     the JGeometry for linear geometry
   * @return reversed linear geometry
   */
  static JGeometry reverseGeometry(JGeometry line) {
    // not a line, return
    if (!isLineStringGeometry(line)) {
      // A non-linestring is returned unchanged rather than as null.
      return line;
    }
   
    double[] dOrdinate = line.getOrdinatesArray();
    double   dOrdinateTransform[] = new double[dOrdinate.length];

    int dim = line.getDimensions();
    int SID = line.getSRID();
    int numPoints = line.getNumPoints();
    // All ordinates of a vertex move together, so any third or fourth ordinate stays with its
    // vertex.
    for (int i = 0; i <= numPoints -1; i++) {
      // reverse start with end and so on..
      for (int j = 0; j < dim; j++) {
        dOrdinateTransform[i*dim+j]= dOrdinate[(numPoints-1-i)*dim+j];
      }
    }

    return JGeometry.createLinearLineString(
            dOrdinateTransform, dim, SID);
  }

  /** Concatenate two line geometries.
   * 
   *  @param  line1   line geometry
   *  @param  line2   line geometry
   *  @param  tol     tolerance 
   *  @return concatenated geometry
   */
  static JGeometry concatenateGeometry(JGeometry line1, JGeometry line2, double tol) {
    JGeometry line = null;
    if (!isLineStringGeometry(line1) || !isLineStringGeometry(line2)) {
      return line;
    }
    
    int connect = connectFlag(line1, line2, tol);
    boolean reverse = false;
    
    // 1 means line1's last point meets line2's first; -1 means it meets line2's last, so line2 is
    // reversed first. If line2 touches only line1's first point, the result is null.
    if (connect == 0) {
      return line;  // null
    } else if (connect == 1) {
      reverse = false;
    } else {
      reverse = true;
    }
    
    double[] dOrdinatesIn1 = line1.getOrdinatesArray();
    double[] dOrdinatesIn2 = line2.getOrdinatesArray();
    // The dimension and SRID of line1 are used for the whole result, so both lines are expected to
    // share them.
    int dim = line1.getDimensions();
    // The joined line has one point fewer than the two inputs together, because the meeting point
    // is kept only once.
    double[] dOrdinatesOut = new double[(line1.getNumPoints() + 
                                     line2.getNumPoints() - 1) * dim];
    
    if (reverse) { // reverse line2
      double[] dOrdinatesRev = new double[dOrdinatesIn2.length];
      int numPoints = dOrdinatesIn2.length / dim;
      for (int i = 0; i < numPoints; i++) {
        // reverse start with end and so on..
        for (int j = 0; j < dim; j++) {
          dOrdinatesRev[(numPoints-1-i)*dim+j] = dOrdinatesIn2[i*dim+j];
        }
      }
     
      System.arraycopy(dOrdinatesIn1, 0, dOrdinatesOut, 0, dOrdinatesIn1.length);
      // Copying starts at offset dim to skip line2's first point, which duplicates line1's last.
      // Example: line1 (0,0),(1,0) and line2 (2,0),(1,0) meet tail to tail. line2 becomes
      // (1,0),(2,0), and the result is (0,0),(1,0),(2,0).
      System.arraycopy(dOrdinatesRev, dim, dOrdinatesOut, dOrdinatesIn1.length, 
                       (dOrdinatesRev.length - dim));
    } else {
      System.arraycopy(dOrdinatesIn1, 0, dOrdinatesOut, 0, dOrdinatesIn1.length);
      System.arraycopy(dOrdinatesIn2, dim, dOrdinatesOut, dOrdinatesIn1.length, 
                       (dOrdinatesIn2.length - dim));
    }

    line = JGeometry.createLinearLineString(dOrdinatesOut, dim, line1.getSRID());
        
    return line;
  }

  // connection status between line1 and line2
  // 0: unconnected, 1: head-tail connected, -1: tail-tail connected
  private static int connectFlag(JGeometry line1, JGeometry line2, double tol) {
    int connect = 0;
    double[] p1 = line1.getLastPoint();
    double[] p2 = line2.getFirstPoint();
    // Only x and y are compared, each against tol on its own, so the match region is a square of
    // side 2*tol. Head-to-tail is tested first and wins when both ends of line2 are within
    // tolerance.
    if (Math.abs(p1[0] - p2[0]) <= tol && Math.abs(p1[1] - p2[1]) <= tol) {
      connect = 1;
    } else {
      p2 = line2.getLastPoint();
      if (Math.abs(p1[0] - p2[0]) <= tol && Math.abs(p1[1] - p2[1]) <= tol) {
        connect = -1;
      }
    }
    
    return connect;
  }
  
  /** Checks whether the geometry is a linestring.
   * 
   * @return true if the geometry is a linestring; otherwise false
   */
  static boolean isLineStringGeometry(JGeometry line) {
    // The other helpers treat each pair of vertices as a straight segment, which holds only for a
    // curve without circular arcs.
    if ((line == null) || (line.getType() != JGeometry.GTYPE_CURVE)) {
      return false;
    }
    if (line.hasCircularArcs()) {
      return false;
    }
    return true;
  }

  /** Parse out schema name given a full table name.
   * 
   * @param table  table name, either with or without schema name.
   * @return schema name. null when no schema name is found.
   */
  static String getSchemaName(String table) {
    if (table == null) {
      return null;
    }
    // The name is split at the first dot, so "a.b.c" gives schema "a" and table "b.c". The schema
    // is trimmed; the table name is not.
    int pos = table.indexOf(".");
    String schemaName = null;
    if (pos >= 0) {
      schemaName = table.substring(0, pos);  
    }
    if (schemaName != null) {
      schemaName = schemaName.trim();  
    }
    return schemaName;
  }

  /** Parse out table name given a full table name.
   * 
   * @param table  table name, either with or without schema name.
   * @return table name
   */
  static String getTableName(String table) {
    if (table == null) {
      return null;
    }
    int pos = table.indexOf(".");

    // With no dot pos is -1, so the whole string is returned.
    return table.substring(pos + 1);
  }

  /**
   * Gets current user name.
   * @param conn the database connection
   * @return user name. null if no user is found
   */
  static String getUser(Connection conn) {

    if (conn == null) {
      return null;
    }

    Statement st = null;
    ResultSet rst = null;
    String user = null;

    try {
      st = conn.createStatement();
      // Returns the session user; any failure is printed and null is returned.
      rst = st.executeQuery("SELECT USER FROM DUAL");
      if (rst.next()) {
        user = rst.getString(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (rst != null) {
          rst.close();
          rst = null;
        }
        if (st != null) {
          st.close();
          st = null;
        }
      } catch (SQLException ex) {

      }
    }
    return user;
  }

  /**
   * Checks whether the given table exists.
   * This works for both table and view.
   * @param table the full table name
   * @param conn the database connection
   * @return true if table exists; otherwise false;
   */
  static boolean tableExists(Connection conn, String table) {
    boolean exists = false;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sql = null;
    String user = null;
    int count;

    if (table == null || conn == null) {
      return exists;
    }

    try {
      user = getSchemaName(table);
      if (user == null) {
        // Without a schema prefix, the lookup uses the current user's schema.
        user = getUser(conn);
      }
      sql = "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = ?" +
             " AND OWNER = ?";
      stmt = conn.prepareStatement(sql);
      // The data dictionary holds unquoted names in upper case, so the name is upper-cased before
      // comparing.
      stmt.setString(1, getTableName(table).toUpperCase());
      // If no user can be found, toUpperCase throws; the exception is caught and false is
      // returned.
      stmt.setString(2, user.toUpperCase());
      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt(1);
        if (count != 0) {
          exists = true;
        }
      }
      // Closing it again in finally is harmless, because closing an already closed JDBC ResultSet
      // has no effect.
      rs.close();
     //check if it is view
      if (!exists) {
        // The first statement is closed before the variable is reused; otherwise only the second
        // would be closed in finally.
        stmt.close();
        sql = "SELECT COUNT(*) FROM ALL_VIEWS WHERE VIEW_NAME = ?" +
              " AND OWNER = ?";
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, getTableName(table).toUpperCase());
        stmt.setString(2, user.toUpperCase());
        rs = stmt.executeQuery();
        if (rs.next()) {
          count = rs.getInt(1);
          if (count != 0) {
            exists = true;
          }
        }
        rs.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
      } catch (SQLException ex) {

      }
    }
    return exists;
  }

  /**
   * Gets type of the given table or view.
   * This works for both table and view.
   * 
   * @param table the full table name
   * @param conn the database connection
   * @return the type the table or view, null when dataset doesn't exist
   */
  static String tableType(Connection conn, String table) {
    
    // The result is "TABLE" or "VIEW", and dropTable puts it straight into the DROP statement.
    String tableType = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    String user = null;
    int count;

    // nothing to look up?
    if (conn == null || table == null) {
      return tableType;
    }

    try {
      user = getSchemaName(table);
      if (user == null) {
        user = getUser(conn);
      }
      sql = "SELECT COUNT(*) FROM ALL_TABLES WHERE TABLE_NAME = ?" +
             " AND OWNER = ?";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, getTableName(table).toUpperCase());
      stmt.setString(2, user.toUpperCase());
      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt(1);
        if (count != 0) {
          tableType = "TABLE";
        }
      }
      rs.close();

      if (tableType == null) {
        stmt.close();
        sql = "SELECT COUNT(*) FROM ALL_VIEWS WHERE VIEW_NAME = ?" +
              " AND OWNER = ?";
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, getTableName(table).toUpperCase());
        stmt.setString(2, user.toUpperCase());
        rs = stmt.executeQuery();
        if (rs.next()) {
          count = rs.getInt(1);
          if (count != 0) {
            tableType = "VIEW";
          }
        }
        rs.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (SQLException ex) {
      }
    }
    
    return tableType;
  }

  /**
   * Drops a table or view.
   * @param table the full table name
   * @param conn the database connection
   */
  static void dropTable(Connection conn, String table) {
    Statement stmt = null;

    if (!tableExists(conn, table)) {
      return;
    }

    try {
      stmt = conn.createStatement();
      String type = tableType(conn, table);
      if (type != null) {
        // Builds "DROP TABLE name" or "DROP VIEW name", using the name as passed, including any
        // schema prefix.
        String sql = "DROP " + type + " " + table;
        stmt.execute(sql);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
      } catch (SQLException ex) {

      }
    }
  }

  /**
   * Returns a list of column names.
   * @param rs the  result
   * @return a list of the column names
   */
  static HashSet getColumnNames(ResultSet rs) {
    HashSet columns = new HashSet();
    
    if (rs == null) {
      return columns;
    }

    try {
      ResultSetMetaData rsmd = rs.getMetaData();
      String colName;
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        colName = rsmd.getColumnName(i);
        // Names are stored in upper case, so lookups in the returned set must be upper case too.
        // On an error it is printed and the names gathered so far are returned.
        columns.add(colName.toUpperCase());
       
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return columns;
  }

  /**
   * Checks whether the column exists in the table.
   * @param conn the database connection
   * @param table the full table name
   * @param column the column name
   * @return true if the column exists; otherwise false;
   */
  static boolean columnExists(Connection conn, String table, String column) {
    boolean exists = false;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      if (!tableExists(conn, table)) {
        return false;
      }
      // The query is run only to read its column metadata. Any failure, including a missing table,
      // yields false.
      String sql = "SELECT * from " + table;
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      exists = columnExists(rs, column);
      if ( rs != null) {
        rs.close();
        rs = null;
      }
      if (stmt != null ) {
        stmt.close();
        stmt = null;
      }
    } catch (Exception ex) {
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException ex) {
      }
    }

    return exists;
  }

  /** Insert geometry metadata information. 
   * 
   * @param conn the database connection
   * @param table the table containing the geometry column
   * @param column the geometry column
   * @param srid SRID for the geometry column
   * @param dima the dimension information
   */
  static void insertGeomMetadata(Connection conn, String table, 
                          String column, int srid, 
                          SDODimArray dima) throws SQLException {
    // Does nothing when an entry for this table and column already exists.
    if (geomMetadataExists(conn, table, column)) {
      return;
    }

    if (table == null || column == null || dima == null) {
      return;
    }

    // The dimension array and SRID are written into the SQL text. Only the table and column names
    // are bound, and both are upper-cased.
    String insertGeom = "Insert into user_sdo_geom_metadata values( ?," +
                        "?," +
                        dima.toSQLString() + "," +
                        srid + ")";
                        
    PreparedStatement stmt = conn.prepareStatement(insertGeom);
    try {
      stmt.setString(1, table.toUpperCase());
      stmt.setString(2, column.toUpperCase());
      stmt.executeUpdate();
    } finally {
      if (stmt != null) { stmt.close(); } stmt = null;
    }
   
  }

  /**
   * Adds a column to the table.
   * @param  conn the database connection
   * @param  table  the full table name
   * @param  column the column name
   * @param  type   the column type
   */
  static boolean addColumn(Connection conn, String table, 
                    String column, String type) {
    Statement stmt = null;
    String sql;
    try {
      if (!tableExists(conn, table)) {
        return false;
      }
            
      if (columnExists(conn, table, column)) {
        return false;  
      }

      // Returns false when the table is missing, the column already exists or the ALTER fails. It
      // returns true only after the column has been added.
      sql = "Alter Table " + table + " add (" + column + " " + type + " )";
      stmt = conn.createStatement();
      stmt.execute(sql);

      if (stmt != null) {
        stmt.close();
        stmt = null;
      }

      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
      } catch (SQLException ex) {
      }
    }

    return false;
  }

  /**
   * Checks whether the column exists in the result set.
   * @param rs the  result
   * @param column the column name
   * @return true if the column exists; otherwise false
   */
  static boolean columnExists(ResultSet rs, String column) {
    boolean exists = false;
    
    try {
      HashSet columns = new HashSet();
      ResultSetMetaData rsmd = rs.getMetaData();
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        // The match is case-insensitive. A null result set or a metadata error yields false.
        if (rsmd.getColumnName(i).equalsIgnoreCase(column)) {
          return true;  
        }
      }
      if (columns.contains(column.toUpperCase())) {
        exists = true;
      }
    } catch (Exception ex) {
    }

    return exists;
  }

  /**
   * Checks whether the metadata for geometry features exists in 
   * geometry metadata table
   * @param  conn the database connection
   * @param  table  the full table name
   * @param  column the column name
   * @return true if the metadata exists; otherwise false
   */
  static boolean geomMetadataExists(Connection conn, String table, String column) 
                 throws SQLException {
    // Unlike the table helpers above, SQL errors here propagate to the caller.
    if (table == null || column == null) {
      return false;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    int count = 0;

    String user = getSchemaName(table);
    if (user == null) {
      user = getUser(conn);
    }

    sql = "select count(*) from all_sdo_geom_metadata where " +
          " table_name  = ? and " +
          " column_name = ?" + 
          " and owner = ?";
    stmt = conn.prepareStatement(sql);
    stmt.setString(1, getTableName(table).toUpperCase());
    stmt.setString(2, column.toUpperCase());
    stmt.setString(3, user.toUpperCase());

    rs = stmt.executeQuery();
    if (rs.next()) {
      count = rs.getInt(1);
    }

    if (rs != null) { rs.close(); } rs = null;
    if (stmt != null) { stmt.close(); } stmt = null;

    if (count != 0) {
      return true;
    }

    return false;
  }


  /**
   * Checks whether the given SRID is a geodetic coordinate system.
   * @param  conn the database connection
   * @param  srid the SRID to check
   * @return true if the SRID is geodetic; otherwise false
   */
  static boolean isGeodetic(Connection conn, int srid) 
                 throws SQLException {
  
    Statement stmt = null;
    ResultSet rs = null;
    String sql = null;
    int count = 0;

    stmt = conn.createStatement();
    // Well-known text starting with GEOGCS describes a geographic latitude/longitude system.
    sql = " select count(*) from mdsys.cs_srs a where  a.srid = " + srid +  
          " and a.wktext like 'GEOGCS%' "; 
    rs = stmt.executeQuery(sql);
    if (rs.next()) {
      count = rs.getInt(1);
    }

    if (rs != null) { rs.close(); } rs = null;
    if (stmt != null) { stmt.close(); } stmt = null;

    if (count != 0) {
      return true;
    }

    return false;
  }


  /** 
   Generate geometry for a given link
   @param  link the given network link
   @return link geometry
  */
  static JGeometry linkGeometry(Link link) {
    // Logical links carry no coordinates, so they have no geometry. Otherwise the result is a
    // two-point straight line from the start node to the end node, in the start node's SRID.
    if (link == null || link.isLogical()) {
      return null;
    }
    Node startNode = link.getStartNode();
    Node endNode   = link.getEndNode();

    double[] ords = new double[4];
    ords[0] = startNode.getOrd(0);
    ords[1] = startNode.getOrd(1);
    ords[2] = endNode.getOrd(0);
    ords[3] = endNode.getOrd(1);

    return JGeometry.createLinearLineString(ords, 2, startNode.getSrid());
  }

  /** 
   Get nodes with the same partition id
   @param  network the given network 
   @param number the given partition id
   @return array of nodes
  */
  static Node[] getNodeArrayByNo(Network network, 
                                 boolean usePartition,
                                 int number) {
    Node[] nodes = null;
    if (network == null) {
      return null;
    }

    nodes = network.getNodeArray();
    Vector connectedNodes = new Vector();

    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      int partitionID = node.getPartitionID();
      
      // With usePartition false, nodes are grouped by component number instead of partition ID.
      if (!usePartition) {
        partitionID = node.getComponentNo();
      }

      if (partitionID == number) {
        connectedNodes.add(node);
      }
    }

    // Returns null, not an empty array, when no node matches.
    if (connectedNodes.size() > 0) {
      return (Node[])connectedNodes.toArray(new Node[0]);
    }

    return null; 
  }

  /** 
   Get the links whose start and end nodes have the same partition id
   @param  network the given network 
   @param number the given partition id
   @return array of links
  */
  static Link[] getLinkArrayByNo(Network network, 
                                 boolean usePartition,
                                 int number) {
    Link[] links = null;
    if (network == null) {
      return null;
    }

    links = network.getLinkArray();
    Vector connectedLinks = new Vector();
    
    for (int i = 0; i < links.length; i++) {
      Link link = links[i];
      int partitionId1 = link.getStartNode().getPartitionID();
      int partitionId2 = link.getEndNode().getPartitionID(); 
      
      if (!usePartition) {
        partitionId1 = link.getStartNode().getComponentNo();
        partitionId2 = link.getEndNode().getComponentNo(); 
      }

      // Both end nodes must carry the number, so links between groups are left out. Returns null
      // when nothing matches.
      if (partitionId1 == number && partitionId2 == number) {
         connectedLinks.add(link);
      }
    }

    if (connectedLinks.size() > 0) {
      return (Link[]) connectedLinks.toArray(new Link[0]);
    }

    return null; 
  }

  /**
   create partition network
   @param network the given network
   @param usePartition true to group nodes by partition id, false by component number
   @param width the partition usage width
   @param height the partition usage height
   @return partition layout network
  */
  static Network getPartitionNetwork(Network network, 
                                     boolean usePartition, 
                                     double width, double height) {
    if (network == null) {
      return null;
    }
    
    Network partitionNetwork = NetworkFactory.createSDONetwork("P_LAYOUT", 1,
                                                  true, 0, 2);
    int noOfPartitions = NetworkManager.findConnectedComponents(network); 
    // Group numbers run from 1 to the component count. Each group becomes one node at a random
    // spot within width × height, sized by the square root of its node count; 16 nodes give size
    // 4. Errors from addNode are ignored.
    for (int i = 1; i <= noOfPartitions; i++) {
      Node[] nodes = getNodeArrayByNo(network, usePartition, i);
      Node node = NetworkFactory.createSDONode(i, null,
                                             Math.random()*width, Math.random()*height);
      ((NodeImpl)node).setSize(Math.sqrt(nodes == null ? 0 : nodes.length));
      try {
        partitionNetwork.addNode(node);
      } catch (Exception ex) {
      }
    }
  
    return partitionNetwork;
  }

  /**
   Read graph data from a local file. 
   @param fileName the name of graph data
  */
  static Network readGraph(File fileName) {

    String readString, name;
    String nodeName;
    double cost;
    int    noOfNodes, noOfLinks, nodeId, linkId;
    double x, y;
    int startNodeId, endNodeId;
    Node node;
    StringTokenizer token, token1;
    Network network = null;
    BufferedReader br = null;

    try {
      br = new BufferedReader(new FileReader(fileName));
      String graphName = null;
      String category1 = "LOGICAL";
      String type = "DIRECTED";
      
      int logicalCategory = 1; // default is logical
      boolean isDirected = true;

      // The header line holds the name, then an optional category and an optional direction. The
      // category defaults to LOGICAL; any other value builds a spatial network. The direction
      // defaults to DIRECTED; any other value makes the network undirected. Tokens are split on
      // spaces, commas and tabs.
      readString = readLine(br);
      token = new StringTokenizer(readString, " ,\t");
      int noOfTokens = token.countTokens();
      if (noOfTokens >= 1) {
        graphName = token.nextToken();
      }
      if (noOfTokens >= 2) {
        category1 = token.nextToken(); // category
      }

      if (category1.compareToIgnoreCase("LOGICAL")==0) { 
        logicalCategory = 1;
      } else {
        logicalCategory = 0;
      }

      if (noOfTokens >= 3) {
        type = token.nextToken(); // direction
      }

      if (type.compareToIgnoreCase("DIRECTED")==0) { 
        isDirected = true;
      } else {
        isDirected = false;
      }
       
      if (logicalCategory != 0) {
        network = NetworkFactory.createLogicalNetwork(graphName, 1, isDirected);
      } else {
        network = NetworkFactory.createSDONetwork(graphName, 1, isDirected,
                                                  0, 2);       
      }
      int i, j;
      HashMap hTable = new HashMap();

      // In the logical body each line is "start end [linkName [cost]]". Node names get IDs 1, 2,
      // ... in order of first appearance. Link IDs count up from 1, the default link name is its
      // ID, and the default cost is 1.0. Lines with fewer than two tokens are skipped. Example: "a
      // b" then "b c road 2.5" give nodes a=1, b=2, c=3, link 1 named "1" with cost 1.0, and link
      // 2 named "road" with cost 2.5.
      if (logicalCategory != 0) {
        linkId   = 1;
        int tmpNodeId = 1;
        while ((readString = readLine(br)) != null) {
          StringTokenizer token3 = new StringTokenizer(readString, " ,\t");
          noOfTokens = token3.countTokens();
          String startNodeName1 = null;
          String endNodeName1 = null;
          String linkName = null;
          int fromNodeId = -1;
          int toNodeId   = -1;
          double linkCost = 0.0;
    
          if (noOfTokens < 2) {
            continue;
          }
          startNodeName1 = token3.nextToken();
          endNodeName1   = token3.nextToken();
          
          if (hTable.containsKey(startNodeName1)){
            fromNodeId = ((Integer) hTable.get(startNodeName1)).intValue();
          } else {
            fromNodeId = tmpNodeId;
            hTable.put(startNodeName1, new Integer(fromNodeId));
            node = NetworkFactory.createLogicalNode(tmpNodeId, startNodeName1);
            network.addNode(node);
            tmpNodeId++;
          }
          if (hTable.containsKey(endNodeName1) ){
            toNodeId = ((Integer) hTable.get(endNodeName1)).intValue();
          } else {
            toNodeId = tmpNodeId;
            hTable.put(endNodeName1, new Integer(toNodeId));
            node = NetworkFactory.createLogicalNode(tmpNodeId, endNodeName1);
            network.addNode(node);
            tmpNodeId++;
          }
          if (noOfTokens >= 3) {
            linkName = token3.nextToken();
          } else {
            linkName = Integer.toString(linkId);
          }
          if (noOfTokens >= 4) {
            linkCost = Double.parseDouble(token3.nextToken());
          } else {
            linkCost = 1.0;
          }

          Node node1 = network.getNode(fromNodeId);
          Node node2 = network.getNode(toNodeId);

          if (node1 != null && node2 != null) {
           
            Link link = NetworkFactory.createLogicalLink(linkId, linkName, node1, 
                                                         node2, linkCost);
            network.addLink(link);
            linkId = linkId + 1;
          }
        }
      } else {
        // The spatial body starts with a line "nodeCount linkCount". Then come that many node
        // lines "id x y [name]" and then link lines "id start end [cost [name]]". A line with
        // fewer than three tokens still uses up one count.
        readString = readLine(br);
        token1 = new StringTokenizer(readString, " ,\t");
        noOfTokens = 0;
        noOfNodes = 0;
        noOfLinks = 0;
        noOfNodes = Integer.parseInt(token1.nextToken());
        noOfLinks = Integer.parseInt(token1.nextToken());
        
        nodeId = 0;
        x = 0.0;
        y = 0.0;
        nodeName = null;
        
        for (i = 1; i <= noOfNodes; i++) {
          nodeName = null;
          readString = readLine(br);
          token = new StringTokenizer(readString, " ,\t");
          noOfTokens = token.countTokens();
          if (noOfTokens > 2) {
            if (noOfTokens >= 3) {
              nodeId = Integer.parseInt(token.nextToken());
              x = Double.parseDouble(token.nextToken());
              y = Double.parseDouble(token.nextToken());
            }
            if (noOfTokens >= 4) {
              nodeName = token.nextToken();
            }
            
            node = NetworkFactory.createSDONode(nodeId, nodeName, x, y);
            network.addNode(node);
          }
        }
        
        for (j = 1; j <= noOfLinks; j++) {
          noOfTokens = 0;
          name = null;
          cost = 1.0;
          linkId = 0;
          startNodeId = -1;
          endNodeId = -1;
          
          readString = readLine(br);
          token = new StringTokenizer(readString, " ,\t");
          noOfTokens = token.countTokens();
          
          if (noOfTokens > 2) {
            if (noOfTokens >= 3) {
              linkId = Integer.parseInt(token.nextToken());
              startNodeId = Integer.parseInt(token.nextToken());
              endNodeId = Integer.parseInt(token.nextToken());
            }
            
            if (noOfTokens >= 4) {
              cost = Double.parseDouble(token.nextToken());
            }
            
            if (noOfTokens >= 5) {
              name = token.nextToken();  
            }
            Node startNode = network.getNode(startNodeId);
            Node endNode   = network.getNode(endNodeId);

            // A link whose start or end ID was not read as a node is skipped.
            if (startNode != null && endNode != null) {
            Link link = NetworkFactory.createSDOLink(linkId, name, startNode, 
                                                     endNode, cost, null);
          
            network.addLink(link);
            }
          }
        }
      }

      System.out.println("NoOfNodes: "+network.getNoOfNodes()+" , NoOfLinks: "+network.getNoOfLinks());
    }
    catch (Exception _e) {
      // Any error, such as a bad number or an empty file, is printed, and the network built so far
      // is returned. The result is null if the header could not be read.
      _e.printStackTrace();
    } finally {
      // close the BufferedReader object
      if (br != null) {
        try {
          br.close();
          br = null;
        } catch (Exception ex) { }
      }
    }
    return network;
  }

 /**
   Read Pajek graph data from a local file. 
   @param fileName the name of pajek graph data
  */
  static Network readPajekNetwork(File fileName) {

    String readString, name;
    String nodeName;
    double cost;
    int    noOfNodes, noOfLinks, nodeId, linkId;
    double x, y;
    int startNodeId, endNodeId;
    Node node;
    StringTokenizer token, token1;
    Network network = null;
    BufferedReader br = null;

    try {
      br = new BufferedReader(new FileReader(fileName));
      String graphName = null;
      String category1 = "LOGICAL";
      String type = "DIRECTED";
      
      int logicalCategory = 1; // default is logical
      boolean isDirected = true;

      // The parsing below follows the same layout as readGraph; the format notes there apply.
      readString = readLine(br);
      token = new StringTokenizer(readString, " ,\t");
      int noOfTokens = token.countTokens();
      if (noOfTokens >= 1) {
        graphName = token.nextToken();
      }
      if (noOfTokens >= 2) {
        category1 = token.nextToken(); // category
      }

      if (category1.compareToIgnoreCase("LOGICAL")==0) { 
        logicalCategory = 1;
      } else {
        logicalCategory = 0;
      }

      if (noOfTokens >= 3) {
        type = token.nextToken(); // direction
      }

      if (type.compareToIgnoreCase("DIRECTED")==0) { 
        isDirected = true;
      } else {
        isDirected = false;
      }
       
      if (logicalCategory != 0) {
        network = NetworkFactory.createLogicalNetwork(graphName, 1, isDirected);
      } else {
        network = NetworkFactory.createSDONetwork(graphName, 1, isDirected,
                                                  0, 2);       
      }
      int i, j;
      HashMap hTable = new HashMap();

      if (logicalCategory != 0) {
        linkId   = 1;
        int tmpNodeId = 1;
        while ((readString = readLine(br)) != null) {
          StringTokenizer token3 = new StringTokenizer(readString, " ,\t");
          noOfTokens = token3.countTokens();
          String startNodeName1 = null;
          String endNodeName1 = null;
          String linkName = null;
          int fromNodeId = -1;
          int toNodeId   = -1;
          double linkCost = 0.0;
    
          if (noOfTokens < 2) {
            continue;
          }
          startNodeName1 = token3.nextToken();
          endNodeName1   = token3.nextToken();
          
          if (hTable.containsKey(startNodeName1)){
            fromNodeId = ((Integer) hTable.get(startNodeName1)).intValue();
          } else {
            fromNodeId = tmpNodeId;
            hTable.put(startNodeName1, new Integer(fromNodeId));
            node = NetworkFactory.createLogicalNode(tmpNodeId, startNodeName1);
            network.addNode(node);
            tmpNodeId++;
          }
          if (hTable.containsKey(endNodeName1) ){
            toNodeId = ((Integer) hTable.get(endNodeName1)).intValue();
          } else {
            toNodeId = tmpNodeId;
            hTable.put(endNodeName1, new Integer(toNodeId));
            node = NetworkFactory.createLogicalNode(tmpNodeId, endNodeName1);
            network.addNode(node);
            tmpNodeId++;
          }
          if (noOfTokens >= 3) {
            linkName = token3.nextToken();
          } else {
            linkName = Integer.toString(linkId);
          }
          if (noOfTokens >= 4) {
            linkCost = Double.parseDouble(token3.nextToken());
          } else {
            linkCost = 1.0;
          }

          Node node1 = network.getNode(fromNodeId);
          Node node2 = network.getNode(toNodeId);

          if (node1 != null && node2 != null) {
           
            Link link = NetworkFactory.createLogicalLink(linkId, linkName, node1, 
                                                         node2, linkCost);
            network.addLink(link);
            linkId = linkId + 1;
          }
        }
      } else {
        readString = readLine(br);
        token1 = new StringTokenizer(readString, " ,\t");
        noOfTokens = 0;
        noOfNodes = 0;
        noOfLinks = 0;
        noOfNodes = Integer.parseInt(token1.nextToken());
        noOfLinks = Integer.parseInt(token1.nextToken());
        
        nodeId = 0;
        x = 0.0;
        y = 0.0;
        nodeName = null;
        
        for (i = 1; i <= noOfNodes; i++) {
          nodeName = null;
          readString = readLine(br);
          token = new StringTokenizer(readString, " ,\t");
          noOfTokens = token.countTokens();
          if (noOfTokens > 2) {
            if (noOfTokens >= 3) {
              nodeId = Integer.parseInt(token.nextToken());
              x = Double.parseDouble(token.nextToken());
              y = Double.parseDouble(token.nextToken());
            }
            if (noOfTokens >= 4) {
              nodeName = token.nextToken();
            }
            
            node = NetworkFactory.createSDONode(nodeId, nodeName, x, y);
            network.addNode(node);
          }
        }
        
        for (j = 1; j <= noOfLinks; j++) {
          noOfTokens = 0;
          name = null;
          cost = 1.0;
          linkId = 0;
          startNodeId = -1;
          endNodeId = -1;
          
          readString = readLine(br);
          token = new StringTokenizer(readString, " ,\t");
          noOfTokens = token.countTokens();
          
          if (noOfTokens > 2) {
            if (noOfTokens >= 3) {
              linkId = Integer.parseInt(token.nextToken());
              startNodeId = Integer.parseInt(token.nextToken());
              endNodeId = Integer.parseInt(token.nextToken());
            }
            
            if (noOfTokens >= 4) {
              cost = Double.parseDouble(token.nextToken());
            }
            
            if (noOfTokens >= 5) {
              name = token.nextToken();  
            }
            Node startNode = network.getNode(startNodeId);
            Node endNode   = network.getNode(endNodeId);

            if (startNode != null && endNode != null) {
            Link link = NetworkFactory.createSDOLink(linkId, name, startNode, 
                                                     endNode, cost, null);
          
            network.addLink(link);
            }
          }
        }
      }

      System.out.println("NoOfNodes: "+network.getNoOfNodes()+" , NoOfLinks: "+network.getNoOfLinks());
    }
    catch (Exception _e) {
      _e.printStackTrace();
    } finally {
      // close the BufferedReader object
      if (br != null) {
        try {
          br.close();
          br = null;
        } catch (Exception ex) { }
      }
    }
    return network;
  }


  // reads the next non-empty line, skipping '#' comments; null at end of input
  private static String readLine(BufferedReader br) {
    String readLine = null;

    while (readLine == null) {
      try {
         readLine = br.readLine();
      } catch (Exception ex) {} 
      // A read error leaves readLine null and is treated as end of input.
      if (readLine == null) {
        return null;      
      }
      // The line is trimmed before the test, so indented comment lines are skipped too.
      readLine = readLine.trim();
      if (readLine.startsWith("#")) {
        readLine = null;
        continue;
      }
      int i = readLine.indexOf('#');
      if (i == 0) {
        readLine = null;
        continue;
      }
      if (i != -1) {
        // Text from '#' on is cut off. The remainder is not trimmed again, which the callers'
        // tokenizers absorb because they split on spaces.
        readLine = readLine.substring(0, i);
      }
      if (readLine == null || readLine.length() == 0) {
        readLine = null;
        continue;
      } 
    }

    return readLine;
  }

  /** Make a network SDO network
   * @param network the given network
   * @param N_GEOM_COL node geometry column
   * @param L_GEOM_COL link geometry column
   * @param J_COL path geometry column
   */
   static void makeSpatial(Network network, 
                           String N_GEOM_COL,
                           String L_GEOM_COL,
                           String J_COL) {
    NetworkMetadata meta = network.getMetadata();
    GeometryMetadata nodeGeom = meta.getNodeGeomMetadata();
    GeometryMetadata linkGeom = meta.getLinkGeomMetadata();
    GeometryMetadata pathGeom = meta.getPathGeomMetadata();
    
    meta.setCategory(NetworkMetadata.CATEGORY_SPATIAL);
    meta.setGeometryType(NetworkMetadata.GEOMETRY_TYPE_SDO);
    // A null column name or missing geometry metadata leaves that entry unchanged.
    if (N_GEOM_COL != null && nodeGeom != null) {
      nodeGeom.setColumnName(N_GEOM_COL);
      meta.setNodeGeomMetadata(nodeGeom);
    }
    if (L_GEOM_COL != null && linkGeom != null) {
      linkGeom.setColumnName(L_GEOM_COL);
      meta.setLinkGeomMetadata(linkGeom);
    }
    if (J_COL != null && pathGeom != null) {
      pathGeom.setColumnName(J_COL);
      meta.setPathGeomMetadata(pathGeom);
    }
  }

  /** Make a network LOGICAL network
   * @param network the given network
   */
  static void makeLogical(Network network) {
    NetworkMetadata metadata = network.getMetadata();
    metadata.setCategory(NetworkMetadata.CATEGORY_LOGICAL);
    GeometryMetadata nodeGeom = metadata.getNodeGeomMetadata();
    GeometryMetadata linkGeom  = metadata.getLinkGeomMetadata();
    GeometryMetadata pathGeom  = metadata.getPathGeomMetadata();
    // Clears the geometry column names; missing metadata entries are skipped.
    if (nodeGeom != null) {
      nodeGeom.setColumnName(null);
    }
    if (linkGeom != null) {
      linkGeom.setColumnName(null);
    }
    if (pathGeom != null) {
      pathGeom.setColumnName(null);
    }
  }

  /** Get schema information for the given network.
   * @param conn the database connection
   * @param network the given network
   * @param type the type table
   */
  static HashSet getNDMSchemaInfo(Connection conn, Network network, String type) 
                 throws NetworkDataException, SQLException {
    HashSet columns = null;
    String table = null;

    if (conn == null || type == null || (network == null && !type.equalsIgnoreCase("METADATA"))) {
      return columns;
    }
    // The type name is matched case-insensitively, and any other type gives null. Column names
    // come back in upper case, as from getColumnNames.
    if (type.equalsIgnoreCase("NODE")) {
      table = network.getNodeTableName();
    } else if (type.equalsIgnoreCase("LINK")) {
      table = network.getLinkTableName();
    } else if (type.equalsIgnoreCase("PATH")) {
      table = network.getPathTableName();
    } else if (type.equalsIgnoreCase("PLINK")) {
      table = network.getPathLinkTableName();
    } else if (type.equalsIgnoreCase("METADATA")) {
      table = "USER_SDO_NETWORK_METADATA";
    }
    
    if (table == null) {
     return columns;
    }
    Statement stmt = conn.createStatement();
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery("SELECT * from " + table);
      columns = getColumnNames(rs);
    } finally {
      if (rs != null) { rs.close(); rs = null; }
      if (stmt != null) { stmt.close(); stmt = null; }
    }
    
    return columns;
  }

  /** Find distance between a point and line
   * @param ords the given linestring geometry
   */
  static double ptLinstringDistance(JGeometry ords, double[] pt, 
                             double x, double y) {
    if (ords == null) {
      return Double.MAX_VALUE;
    }

    double[] dOrdinate = ords.getOrdinatesArray();
    int dim = ords.getDimensions();
    int numPoints = dOrdinate.length/dim;
    double minDis = Double.MAX_VALUE;
    double[][] line  = { { 0.0, 0.0 }, { 0.0, 0.0 } };
    double[] p = {0.0, 0.0};

    // pt receives the nearest point. If the line has fewer than two points, pt is left untouched
    // and Double.MAX_VALUE is returned. On equal distances the earlier segment is kept.
    for (int i = 0; i < numPoints-1; i++) {
      line[0][0] = dOrdinate[dim*i];
      line[0][1] = dOrdinate[dim*i+1];

      line[1][0] = dOrdinate[dim*(i+1)];
      line[1][1] = dOrdinate[dim*(i+1)+1];

      double dis = ptLineDistance(line, p, x, y);

      if (dis < minDis) {
        minDis = dis;
        pt[0] = p[0];
        pt[1] = p[1];
      }  
    }  

    return minDis;
  }

  /** 
   * Compute nearest point on line and distance between a point 
   * and a linesegment
   */
  static double ptLineDistance(double[][] end, double[] pt, 
                             double x, double y) {

    double a, b, r, c, d, d1, d2, dis, s;

    a = end[0][0];
    b = end[0][1];
    d1 = x - a;
    d2 = y - b;
    c = end[1][0] - a;
    d = end[1][1] - b;

    // s is the projection of the point onto the segment as a fraction of its length: s =
    // ((P-A)·(B-A)) / |B-A|². For A(0,0), B(4,0), P(1,3), s = 4/16 = 0.25, the foot is (1,0), and
    // the distance is 3.
    r = d1 * c + d2 * d;
    s = r / (c*c + d*d);

    // Outside [0,1] the foot lies off the segment, so the nearer end point is used instead. A
    // zero-length segment gives s = NaN, which also takes the else branch.
    if (s >= 0.0 && s <= 1.0) {
      pt[0] = a + c * s;
      pt[1] = b + d * s;
      dis = (x-pt[0]) * (x-pt[0]) + (y-pt[1]) * (y-pt[1]);
      return Math.sqrt(dis);
    } else {
      double dis1 = Math.sqrt((x-a)*(x-a) + (y-b)*(y-b));
      double dis2 = Math.sqrt((x-end[1][0]) * (x-end[1][0]) + 
          (y-end[1][1]) * (y-end[1][1]));
      // On a tie the second end point is chosen.
      if (dis2 > dis1) {
        pt[0] = a;
        pt[1] = b;
        dis = dis1;
        return dis1;
      } else {
        pt[0] = end[1][0];
        pt[1] = end[1][1];
        dis = dis2;
        return dis2;
      }
    }
  }

  /** Find length of a linestring geometry
   * @param ords the given linestring geometry
   */
  static double geometryLength(JGeometry ords) {
    double len = 0.0;

    if (ords == null) {
      return len;
    }
    if (!isLineStringGeometry(ords)) {
      return len;
    }

    double[] dOrdinate = ords.getOrdinatesArray();
    int dim = ords.getDimensions();
    int numPoints = dOrdinate.length/dim;
    
    // This is a planar sum in coordinate units using x and y only. It is not converted to metres
    // for geodetic data. Null or non-linestring input gives 0.
    for (int i = 0; i < numPoints-1; i++) {
      double x0 = dOrdinate[dim*i];
      double y0 = dOrdinate[dim*i+1];

      double x1 = dOrdinate[dim*(i+1)];
      double y1 = dOrdinate[dim*(i+1)+1];

      len += Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
    }

    return len;
  }

  /** Find nearest point on a linestring geometry
   * @param ords the given linestring geometry
   */
  static MDPoint[] nearestPoint(JGeometry ords, double xx, double yy) {
    MDPoint[] pts = null;

    if (ords == null) {
      return pts;
    }
    if (!isLineStringGeometry(ords)) {
      return pts;
    }

    double[] dOrdinate = ords.getOrdinatesArray();
    int dim = ords.getDimensions();
    int numPoints = dOrdinate.length/dim;
    double minDis = Double.MAX_VALUE;
    Vector vec = new Vector();
    double[] p = {0.0, 0.0};
    double[][] line  = { { 0.0, 0.0 }, { 0.0, 0.0 } };
    double dis;
    int i;
    int SID = ords.getSRID();
    
    for (i = 0; i < numPoints-1; i++) {
      line[0][0] = dOrdinate[dim*i];
      line[0][1] = dOrdinate[dim*i+1];

      line[1][0] = dOrdinate[dim*(i+1)];
      line[1][1] = dOrdinate[dim*(i+1)+1];

      dis = ptLineDistance(line, p, xx, yy);

      // Every point at the minimum distance is kept. A vertex shared by two segments is found from
      // both, so it can appear twice.
      if (dis < minDis) {
        MDPoint pt = null;
        minDis = dis;
        vec.clear();
        pt = new MDPointImpl(p[0], p[1]); 
        pt.setSrid(SID);
        vec.add(pt); 
      }  else if ((dis == minDis)) {
        MDPoint pt = null;
        pt = new MDPointImpl(p[0], p[1]); 
        pt.setSrid(SID);
        vec.add(pt); 
      }
    }  

    // Returns null, not an empty array, when the line has fewer than two points.
    if (vec == null || vec.size() == 0) {
      return pts;
    }
    pts = (MDPoint[]) vec.toArray(new MDPoint[0]);

    return pts;
  }

  /** Find point ratios on a linestring geometry
   * @param ords the given linestring geometry
   */
  static double[] computeDistanceRatio(JGeometry ords, 
                                       double xx, 
                                       double yy) {
    if (ords == null) {
      return null;
    }
    if (!isLineStringGeometry(ords)) {
      return null;
    }

    double[] dOrdinate = ords.getOrdinatesArray();
    int dim = ords.getDimensions();
    int numPoints = dOrdinate.length/dim;
    double minDis = Double.MAX_VALUE;
    Vector vec = new Vector();
    double[] p = {0.0, 0.0};
    double[][] line  = { { 0.0, 0.0 }, { 0.0, 0.0 } };
    double dis;
    int i;
    int SID = ords.getSRID();
    double totDis = 0.0;
    
    for (i = 0; i < numPoints-1; i++) {
      line[0][0] = dOrdinate[dim*i];
      line[0][1] = dOrdinate[dim*i+1];

      line[1][0] = dOrdinate[dim*(i+1)];
      line[1][1] = dOrdinate[dim*(i+1)+1];

      dis = ptLineDistance(line, p, xx, yy);

      if (dis < minDis) {
        minDis = dis;
        vec.clear();
        new MDPointImpl(p[0], p[1]); 
        // totDis is the length up to the start of the current segment, because it is increased
        // only after this test. Example: for (0,0),(3,4),(3,10) and the point (5,6), the second
        // segment gives the nearest point (3,6) at distance 2. The distance along the line is 5 +
        // 2 = 7, so the ratio is 7/11 ≈ 0.636.
        double d = Math.sqrt((p[0]-line[0][0])*(p[0]-line[0][0]) +
                             (p[1]-line[0][1])*(p[1]-line[0][1])) + totDis;
        vec.add(new Double(d)); 
      }  else if ((dis == minDis)) {
        double d = Math.sqrt((p[0]-line[0][0])*(p[0]-line[0][0]) +
                             (p[1]-line[0][1])*(p[1]-line[0][1])) + totDis;
        vec.add(new Double(d)); 
      }
      totDis += Math.sqrt((line[1][0]-line[0][0])*(line[1][0]-line[0][0]) +
                             (line[1][1]-line[0][1])*(line[1][1]-line[0][1]));
    }  

    double geomLen = geometryLength(ords);
    if (vec == null || vec.size() == 0) {
      return null;
    }
    double[] ratios = new double[vec.size()];

    for (i = 0; i < vec.size(); i++) {
      // Each entry is the distance along the line divided by the total length, so it lies between
      // 0 and 1.
      ratios[i] = ((Double)vec.elementAt(i)).doubleValue()/geomLen;
    }

    return ratios;
  }
}
