/*
 * Java side of the stand-in database: the functions and procedures that stubs/oracle/jdbc/
 * standin.sql declares as H2 aliases (CREATE ALIAS ... FOR 'oracle.jdbc.StandInFunctions.x').
 * They stand in for the vendor database's geometry constructors and operators and its spatial
 * network package, written only from how this project's code calls them: the table builders
 * create the columns the project's readers and writers use, the geometry getters read them back.
 * Geometry values are oracle.sql.STRUCT objects with the attributes {Integer gtype, Integer srid,
 * double[] point x,y,z, int[] elemInfo, double[] ordinates}; a dimension element is a STRUCT
 * {String name, Double lower bound, Double upper bound, Double tolerance}. Parameters are boxed so
 * that SQL NULL reaches the method. More procedures are added as further public static methods
 * here plus one CREATE ALIAS line in the script.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.sql.STRUCT;

public final class StandInFunctions
{
  // a plain or schema-qualified SQL name; anything else is refused before it reaches DDL text
  private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w$#]*(\\.[A-Za-z_][\\w$#]*)?");

  private StandInFunctions()
  {
  }

  // ---------------------------------------------------------------- geometry constructors

  /** MDSYS.SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates). */
  public static STRUCT sdoGeometry(Integer gtype, Integer srid, Object point, Object elemInfo,
                                   Object ordinates)
  {
    return new STRUCT(new Object[] {gtype, srid, toDoubles(point), toInts(elemInfo),
                                    toDoubles(ordinates)});
  }

  /** MDSYS.SDO_POINT_TYPE(x, y, z): a NULL coordinate is kept as NaN. */
  public static Object sdoPointType(Double x, Double y, Double z)
  {
    return new double[] {nan(x), nan(y), nan(z)};
  }

  public static Object sdoElemInfoArray(Integer... values)
  {
    return toInts(values);
  }

  public static Object sdoOrdinateArray(Double... values)
  {
    return toDoubles(values);
  }

  public static Object sdoNumberArray(Double... values)
  {
    return toDoubles(values);
  }

  /** MDSYS.SDO_DIM_ARRAY(elements...): an SQL array of dimension elements. */
  public static Object[] sdoDimArray(Object... elements)
  {
    return (elements == null) ? new Object[0] : elements.clone();
  }

  public static STRUCT sdoDimElement(String name, Double lowerBound, Double upperBound,
                                     Double tolerance)
  {
    return new STRUCT(new Object[] {name, lowerBound, upperBound, tolerance});
  }

  /** geom.sdo_point.x / .y / .z; NULL when the geometry has no such point ordinate. */
  public static Double sdoPointOrd(STRUCT geometry, String axis)
  {
    if (geometry == null || axis == null || geometry.getAttributes().length < 3)
      return null;
    double[] point = toDoubles(geometry.getAttributes()[2]);
    int i = "XYZ".indexOf(axis.trim().toUpperCase());
    if (point == null || i < 0 || i >= point.length || Double.isNaN(point[i]))
      return null;
    return point[i];
  }

  /**
   * SDO_FILTER(geometry, window, params): 'TRUE' when the bounding boxes of the two geometries
   * meet (the primary filter of a window query), else 'FALSE'.
   */
  public static String sdoFilter(STRUCT geometry, STRUCT window, String params)
  {
    double[] a = mbr(geometry);
    double[] b = mbr(window);
    if (a == null || b == null)
      return "FALSE";
    boolean meet = a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    return meet ? "TRUE" : "FALSE";
  }

  /** EMPTY_BLOB(): a zero-length value for a BLOB column. */
  public static byte[] emptyBlob()
  {
    return new byte[0];
  }

  // ---------------------------------------------------------------- network tables

  /**
   * SDO_NET.CREATE_NODE_TABLE(table, geom_type, geom_column, cost_column, partition_column,
   * hierarchy_levels, is_simple). geom_type SDO_GEOMETRY adds the geometry column, LRS_GEOMETRY
   * adds GEOM_ID and MEASURE, TOPO_GEOMETRY adds TOPO_GEOMETRY; a network that is not simple also
   * gets EXT_NETWORK_ID and EXT_NODE_ID.
   */
  public static void createNodeTable(Connection conn, String table, String geomType,
                                     String geomColumn, String costColumn,
                                     String partitionColumn, Integer hierarchyLevels,
                                     Boolean isSimple) throws SQLException
  {
    List cols = new ArrayList(Arrays.asList(new String[] {
      "NODE_ID NUMBER NOT NULL PRIMARY KEY", "NODE_NAME VARCHAR2(200)",
      "NODE_TYPE VARCHAR2(200)", "ACTIVE VARCHAR2(1) DEFAULT 'Y'", "PARTITION_ID NUMBER"}));
    addGeometryColumns(cols, geomType, geomColumn, new String[] {"MEASURE"});
    addColumn(cols, costColumn, "NUMBER");
    addColumn(cols, partitionColumn, "NUMBER");
    addColumn(cols, "HIERARCHY_LEVEL", "NUMBER");
    addColumn(cols, "PARENT_NODE_ID", "NUMBER");
    if (isSimple != null && !isSimple.booleanValue())
    {
      addColumn(cols, "EXT_NETWORK_ID", "NUMBER");
      addColumn(cols, "EXT_NODE_ID", "NUMBER");
    }
    createTable(conn, table, cols);
  }

  /** SDO_NET.CREATE_LINK_TABLE(table, geom_type, geom_column, cost_column, hierarchy_levels). */
  public static void createLinkTable(Connection conn, String table, String geomType,
                                     String geomColumn, String costColumn,
                                     Integer hierarchyLevels) throws SQLException
  {
    List cols = new ArrayList(Arrays.asList(new String[] {
      "LINK_ID NUMBER NOT NULL PRIMARY KEY", "LINK_NAME VARCHAR2(200)", "START_NODE_ID NUMBER",
      "END_NODE_ID NUMBER", "LINK_TYPE VARCHAR2(200)", "ACTIVE VARCHAR2(1) DEFAULT 'Y'",
      "LINK_LEVEL NUMBER DEFAULT 1", "PARTITION_ID NUMBER"}));
    addGeometryColumns(cols, geomType, geomColumn, new String[] {"START_MEASURE", "END_MEASURE"});
    addColumn(cols, costColumn, "NUMBER");
    addColumn(cols, "PARENT_LINK_ID", "NUMBER");
    createTable(conn, table, cols);
  }

  /** SDO_NET.CREATE_LRS_TABLE(table, geom_column): the routes that LRS nodes and links refer to. */
  public static void createLRSTable(Connection conn, String table, String geomColumn)
    throws SQLException
  {
    List cols = new ArrayList();
    cols.add("GEOM_ID NUMBER NOT NULL PRIMARY KEY");
    addColumn(cols, geomColumn, "JAVA_OBJECT");
    createTable(conn, table, cols);
  }

  /** SDO_NET.CREATE_PATH_TABLE(table, geom_column); a NULL column gives no geometry column. */
  public static void createPathTable(Connection conn, String table, String geomColumn)
    throws SQLException
  {
    List cols = new ArrayList(Arrays.asList(new String[] {
      "PATH_ID NUMBER NOT NULL PRIMARY KEY", "PATH_NAME VARCHAR2(200)", "PATH_TYPE VARCHAR2(200)",
      "START_NODE_ID NUMBER", "END_NODE_ID NUMBER", "COST NUMBER",
      "SIMPLE VARCHAR2(1) DEFAULT 'Y'"}));
    addColumn(cols, geomColumn, "JAVA_OBJECT");
    createTable(conn, table, cols);
  }

  /** SDO_NET.CREATE_PATH_LINK_TABLE(table): the links of each path in order. */
  public static void createPathLinkTable(Connection conn, String table) throws SQLException
  {
    createTable(conn, table, Arrays.asList(new String[] {
      "PATH_ID NUMBER NOT NULL", "LINK_ID NUMBER NOT NULL", "SEQ_NO NUMBER"}));
  }

  /** SDO_NET.CREATE_PARTITION_TABLE(table): one serialized partition (BLOB) per row. */
  public static void createPartitionTable(Connection conn, String table) throws SQLException
  {
    createTable(conn, table, Arrays.asList(new String[] {
      "NETWORK VARCHAR2(128) NOT NULL", "PARTITION_ID NUMBER NOT NULL", "PARTITION BLOB",
      "NO_OF_NODES NUMBER", "NO_OF_LINKS NUMBER", "NO_OF_PATHS NUMBER", "MBR JAVA_OBJECT",
      "LAST_MODIFIED DATE", "PRIMARY KEY (NETWORK, PARTITION_ID)"}));
  }

  /**
   * SDO_NET.DROP_NETWORK(network): drops the node, link, path, path-link and partition tables the
   * metadata names (the LRS table holds the caller's routes and is kept), their geometry metadata
   * and the network metadata. An unknown network is left alone: the project's one caller
   * (NetworkCache.main) drops its network before creating it, also when it does not exist yet.
   */
  public static void dropNetwork(Connection conn, String network) throws SQLException
  {
    String[] tables = new String[5];
    PreparedStatement ps = conn.prepareStatement(
      "SELECT NODE_TABLE_NAME, LINK_TABLE_NAME, PATH_TABLE_NAME, PATH_LINK_TABLE_NAME, "
      + "PARTITION_TABLE_NAME FROM USER_SDO_NETWORK_METADATA WHERE UPPER(NETWORK) = UPPER(?)");
    try
    {
      ps.setString(1, network);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return;
      for (int i = 0; i < tables.length; i++)
        tables[i] = rs.getString(i + 1);
    }
    finally
    {
      ps.close();
    }
    Statement st = conn.createStatement();
    PreparedStatement geom = conn.prepareStatement(
      "DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = UPPER(?)");
    try
    {
      for (int i = 0; i < tables.length; i++)
      {
        if (tables[i] == null)
          continue;
        st.execute("DROP TABLE IF EXISTS " + name(tables[i]) + " CASCADE");   // with its ref constraints
        geom.setString(1, tables[i]);
        geom.executeUpdate();
      }
    }
    finally
    {
      st.close();
      geom.close();
    }
    ps = conn.prepareStatement("DELETE FROM USER_SDO_NETWORK_METADATA WHERE UPPER(NETWORK) = UPPER(?)");
    try
    {
      ps.setString(1, network);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  // ---------------------------------------------------------------- referential constraints

  /**
   * SDO_NET.CREATE_REF_CONSTRAINTS(network): foreign keys from the link table's START_NODE_ID and
   * END_NODE_ID to the node table and from the path-link table's LINK_ID to the link table, named
   * after their table (e.g. NET_LINK$_START_FK). The path-link table's PATH_ID gets none: the code
   * writes path-link rows before their path row and deletes path rows before their path-link rows,
   * and H2 cannot defer a check to the commit.
   */
  public static void createRefConstraints(Connection conn, String network) throws SQLException
  {
    String[] t = refTables(conn, network);
    String[][] fks = {{t[1], "START", "START_NODE_ID", t[0], "NODE_ID"},
                      {t[1], "END", "END_NODE_ID", t[0], "NODE_ID"},
                      {t[3], "LINK", "LINK_ID", t[1], "LINK_ID"}};
    for (int i = 0; i < fks.length; i++)
      if (fks[i][0] != null && fks[i][3] != null)
        execute(conn, "ALTER TABLE " + name(fks[i][0]) + " ADD CONSTRAINT " + fkName(fks[i][0], fks[i][1])
                + " FOREIGN KEY (" + fks[i][2] + ") REFERENCES " + name(fks[i][3]) + " (" + fks[i][4] + ")");
  }

  /** SDO_NET.ENABLE_REF_CONSTRAINTS(network): checks the link and path-link tables' keys again, rows already there included. */
  public static void enableRefConstraints(Connection conn, String network) throws SQLException
  {
    setRefConstraints(conn, network, "TRUE CHECK");
  }

  /** SDO_NET.DISABLE_REF_CONSTRAINTS(network): stops checking the link and path-link tables' keys. */
  public static void disableRefConstraints(Connection conn, String network) throws SQLException
  {
    setRefConstraints(conn, network, "FALSE");
  }

  /** SDO_NET.DROP_REF_CONSTRAINTS(network): drops the keys CREATE_REF_CONSTRAINTS adds (if there). */
  public static void dropRefConstraints(Connection conn, String network) throws SQLException
  {
    String[] t = refTables(conn, network);
    String[][] fks = {{t[1], "START"}, {t[1], "END"}, {t[3], "LINK"}};
    for (int i = 0; i < fks.length; i++)
      if (fks[i][0] != null)
        execute(conn, "ALTER TABLE " + name(fks[i][0]) + " DROP CONSTRAINT IF EXISTS " + fkName(fks[i][0], fks[i][1]));
  }

  private static void setRefConstraints(Connection conn, String network, String state)
    throws SQLException
  {
    String[] t = refTables(conn, network);
    for (int i = 1; i < t.length; i += 2)
      if (t[i] != null)
        execute(conn, "ALTER TABLE " + name(t[i]) + " SET REFERENTIAL_INTEGRITY " + state);
  }

  /** {NODE, LINK, PATH, PATH_LINK table} of a network; an unknown network is an error. */
  private static String[] refTables(Connection conn, String network) throws SQLException
  {
    Object[] row = single(conn, "SELECT NODE_TABLE_NAME, LINK_TABLE_NAME, PATH_TABLE_NAME, "
      + "PATH_LINK_TABLE_NAME FROM USER_SDO_NETWORK_METADATA WHERE UPPER(NETWORK) = UPPER(?)", network);
    if (row[0] == null)
      throw new SQLException("Network " + network + " does not exist", "42000");
    return new String[] {(String) row[0], (String) row[1], (String) row[2], (String) row[3]};
  }

  /** The key's name: the table's name without its schema, then "_" + what it refers to + "_FK". */
  private static String fkName(String table, String what) throws SQLException
  {
    String t = name(table);
    return t.substring(t.lastIndexOf('.') + 1) + "_" + what + "_FK";
  }

  private static void execute(Connection conn, String sql) throws SQLException
  {
    Statement st = conn.createStatement();
    try
    {
      st.execute(sql);
    }
    finally
    {
      st.close();
    }
  }

  // ---------------------------------------------------------------- network constraints

  /**
   * SDO_NET_MEM.NETWORK_MANAGER.REGISTER_CONSTRAINT(constraint, class_name, x, y): records the
   * constraint with its class name and the class's bytes, read from the class path (the thread's
   * context class loader, else this class's loader); the last two arguments are not used. A class
   * that cannot be found, or a name already registered, is an error.
   */
  public static void registerConstraint(Connection conn, String constraint, String className,
                                        String arg3, String arg4) throws SQLException
  {
    String resource = (className == null) ? null : className.trim().replace('.', '/') + ".class";
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    java.io.InputStream in = (loader == null || resource == null) ? null : loader.getResourceAsStream(resource);
    if (in == null && resource != null)
      in = StandInFunctions.class.getClassLoader().getResourceAsStream(resource);
    if (in == null)
      throw new SQLException("Class " + className + " not found", "42000");
    byte[] bytes;
    try
    {
      bytes = in.readAllBytes();
      in.close();
    }
    catch (java.io.IOException e)
    {
      throw new SQLException("Cannot read class " + className + ": " + e, e);
    }
    PreparedStatement ps = conn.prepareStatement("INSERT INTO USER_SDO_NETWORK_CONSTRAINTS "
                                                 + "(\"CONSTRAINT\", CLASS_NAME, CLASS) VALUES (?, ?, ?)");
    try
    {
      ps.setString(1, constraint);
      ps.setString(2, className.trim());
      ps.setBytes(3, bytes);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  /** SDO_NET_MEM.NETWORK_MANAGER.DEREGISTER_CONSTRAINT(constraint): removes its row. */
  public static void deregisterConstraint(Connection conn, String constraint) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(
      "DELETE FROM USER_SDO_NETWORK_CONSTRAINTS WHERE \"CONSTRAINT\" = ?");
    try
    {
      ps.setString(1, constraint);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  // ---------------------------------------------------------------- network geometries

  /**
   * SDO_NET.GET_NODE_GEOMETRY(network, node_id): the node's geometry column for an SDO network;
   * for an LRS network the point at the node's MEASURE on its route (GEOM_ID in the LRS table).
   * NULL for other networks or when nothing is found.
   */
  public static STRUCT getNodeGeometry(Connection conn, String network, Integer nodeId)
    throws SQLException
  {
    String[] md = metadata(conn, network);
    if (md == null || nodeId == null)
      return null;
    if ("SDO_GEOMETRY".equalsIgnoreCase(md[0]) && md[1] != null && md[2] != null)
      return (STRUCT) single(conn, "SELECT " + name(md[2]) + " FROM " + name(md[1])
                             + " WHERE NODE_ID = ?", nodeId)[0];
    if ("LRS_GEOMETRY".equalsIgnoreCase(md[0]) && md[1] != null)
    {
      Object[] row = single(conn, "SELECT GEOM_ID, MEASURE FROM " + name(md[1])
                            + " WHERE NODE_ID = ?", nodeId);
      STRUCT route = route(conn, md, row[0]);
      if (route == null || row[1] == null)
        return null;
      double[] point = Lrs.of(route).locate(((Number) row[1]).doubleValue());
      return new STRUCT(new Object[] {Integer.valueOf(2001), route.getAttributes()[1],
                                      new double[] {point[0], point[1], Double.NaN}, null, null});
    }
    return null;
  }

  /**
   * SDO_NET.GET_LINK_GEOMETRY(network, link_id): the link's geometry column for an SDO network;
   * for an LRS network the part of its route between START_MEASURE and END_MEASURE.
   */
  public static STRUCT getLinkGeometry(Connection conn, String network, Integer linkId)
    throws SQLException
  {
    String[] md = metadata(conn, network);
    if (md == null || linkId == null)
      return null;
    if ("SDO_GEOMETRY".equalsIgnoreCase(md[0]) && md[3] != null && md[4] != null)
      return (STRUCT) single(conn, "SELECT " + name(md[4]) + " FROM " + name(md[3])
                             + " WHERE LINK_ID = ?", linkId)[0];
    if ("LRS_GEOMETRY".equalsIgnoreCase(md[0]) && md[3] != null)
    {
      Object[] row = single(conn, "SELECT GEOM_ID, START_MEASURE, END_MEASURE FROM "
                            + name(md[3]) + " WHERE LINK_ID = ?", linkId);
      STRUCT route = route(conn, md, row[0]);
      if (route == null || row[1] == null || row[2] == null)
        return null;
      double[] ords = Lrs.of(route).clip(((Number) row[1]).doubleValue(),
                                         ((Number) row[2]).doubleValue());
      return new STRUCT(new Object[] {Integer.valueOf(2002), route.getAttributes()[1], null,
                                      new int[] {1, 2, 1}, ords});
    }
    return null;
  }

  // ---------------------------------------------------------------- helpers

  /** {GEOMETRY_TYPE, NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN,
   *  LRS_TABLE_NAME, LRS_GEOM_COLUMN} of a network, or null. */
  private static String[] metadata(Connection conn, String network) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(
      "SELECT GEOMETRY_TYPE, NODE_TABLE_NAME, NODE_GEOM_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN, "
      + "LRS_TABLE_NAME, LRS_GEOM_COLUMN FROM USER_SDO_NETWORK_METADATA WHERE UPPER(NETWORK) = UPPER(?)");
    try
    {
      ps.setString(1, network);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return null;
      String[] md = new String[7];
      for (int i = 0; i < md.length; i++)
        md[i] = rs.getString(i + 1);
      return md;
    }
    finally
    {
      ps.close();
    }
  }

  private static STRUCT route(Connection conn, String[] md, Object geomId) throws SQLException
  {
    if (geomId == null || md[5] == null || md[6] == null)
      return null;
    return (STRUCT) single(conn, "SELECT " + name(md[6]) + " FROM " + name(md[5])
                           + " WHERE GEOM_ID = ?", geomId)[0];
  }

  /** The first row of a one-parameter query, as many values as it has columns (NULLs if none). */
  private static Object[] single(Connection conn, String sql, Object param) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(sql);
    try
    {
      ps.setObject(1, param);
      ResultSet rs = ps.executeQuery();
      Object[] row = new Object[rs.getMetaData().getColumnCount()];
      if (rs.next())
        for (int i = 0; i < row.length; i++)
          row[i] = rs.getObject(i + 1);
      return row;
    }
    finally
    {
      ps.close();
    }
  }

  private static void addGeometryColumns(List cols, String geomType, String geomColumn,
                                         String[] measures)
  {
    String type = (geomType == null) ? "" : geomType.trim().toUpperCase();
    if (type.equals("SDO_GEOMETRY"))
      addColumn(cols, geomColumn, "JAVA_OBJECT");
    else if (type.equals("LRS_GEOMETRY"))
    {
      addColumn(cols, "GEOM_ID", "NUMBER");
      for (int i = 0; i < measures.length; i++)
        addColumn(cols, measures[i], "NUMBER");
    }
    else if (type.equals("TOPO_GEOMETRY"))
      addColumn(cols, "TOPO_GEOMETRY", "JAVA_OBJECT");
  }

  /** Adds "column type" unless the column is null, an expression or already listed. */
  private static void addColumn(List cols, String column, String type)
  {
    if (column == null || column.indexOf('(') >= 0)
      return;
    String upper = column.trim().toUpperCase();
    for (int i = 0; i < cols.size(); i++)
      if (((String) cols.get(i)).toUpperCase().startsWith(upper + " "))
        return;
    cols.add(upper + " " + type);
  }

  private static void createTable(Connection conn, String table, List cols) throws SQLException
  {
    for (int i = 0; i < cols.size(); i++)
    {
      String col = (String) cols.get(i);
      if (!col.startsWith("PRIMARY KEY"))
        name(col.substring(0, col.indexOf(' ')));
    }
    StringBuffer sql = new StringBuffer("CREATE TABLE ").append(name(table)).append(" (");
    for (int i = 0; i < cols.size(); i++)
      sql.append(i == 0 ? "" : ", ").append(cols.get(i));
    Statement st = conn.createStatement();
    try
    {
      st.execute(sql.append(")").toString());
    }
    finally
    {
      st.close();
    }
  }

  /** The name itself if it is a plain or schema-qualified SQL name, else an SQLException. */
  static String name(String name) throws SQLException
  {
    if (name == null || !NAME.matcher(name.trim()).matches())
      throw new SQLException("Invalid name: " + name, "42602");
    return name.trim();
  }

  private static double nan(Double d)
  {
    return (d == null) ? Double.NaN : d.doubleValue();
  }

  static double[] toDoubles(Object value)
  {
    if (value == null)
      return null;
    if (value instanceof double[])
      return (double[]) value;
    if (value instanceof int[])
    {
      int[] ints = (int[]) value;
      double[] result = new double[ints.length];
      for (int i = 0; i < ints.length; i++)
        result[i] = ints[i];
      return result;
    }
    Object[] values = (Object[]) value;
    double[] result = new double[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = (values[i] == null) ? Double.NaN : ((Number) values[i]).doubleValue();
    return result;
  }

  static int[] toInts(Object value)
  {
    if (value == null)
      return null;
    if (value instanceof int[])
      return (int[]) value;
    if (value instanceof double[])
    {
      double[] doubles = (double[]) value;
      int[] result = new int[doubles.length];
      for (int i = 0; i < doubles.length; i++)
        result[i] = (int) doubles[i];
      return result;
    }
    Object[] values = (Object[]) value;
    int[] result = new int[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = ((Number) values[i]).intValue();
    return result;
  }

  /** {minX, minY, maxX, maxY} of a geometry's point or ordinates, or null. */
  static double[] mbr(STRUCT geometry)
  {
    if (geometry == null || geometry.getAttributes().length < 5)
      return null;
    Object[] a = geometry.getAttributes();
    double[] point = toDoubles(a[2]);
    if (point != null && point.length >= 2 && !Double.isNaN(point[0]))
      return new double[] {point[0], point[1], point[0], point[1]};
    double[] ords = toDoubles(a[4]);
    int dims = (a[0] instanceof Number) ? ((Number) a[0]).intValue() / 1000 : 2;
    if (dims < 2)
      dims = 2;
    if (ords == null || ords.length < 2)
      return null;
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; i + 1 < ords.length; i += dims)
    {
      box[0] = Math.min(box[0], ords[i]);
      box[1] = Math.min(box[1], ords[i + 1]);
      box[2] = Math.max(box[2], ords[i]);
      box[3] = Math.max(box[3], ords[i + 1]);
    }
    return box;
  }

  /**
   * A route (line string) with a measure for each vertex: the measure dimension the gtype names
   * (its L digit), else the last of three or four dimensions, else the distance along the line.
   */
  static final class Lrs
  {
    private final double[] p_x, p_y, p_m;

    private Lrs(double[] x, double[] y, double[] m)
    {
      p_x = x;
      p_y = y;
      p_m = m;
    }

    static Lrs of(STRUCT route) throws SQLException
    {
      Object[] a = route.getAttributes();
      double[] ords = toDoubles(a[4]);
      int gtype = (a[0] instanceof Number) ? ((Number) a[0]).intValue() : 2002;
      int dims = Math.max(2, gtype / 1000);
      int lrsDim = (gtype / 100) % 10;
      if (lrsDim == 0 && dims >= 3)
        lrsDim = dims;
      if (ords == null || ords.length < 2 * dims)
        throw new SQLException("Route without line: gtype " + gtype);
      int n = ords.length / dims;
      double[] x = new double[n], y = new double[n], m = new double[n];
      for (int i = 0; i < n; i++)
      {
        x[i] = ords[i * dims];
        y[i] = ords[i * dims + 1];
        if (lrsDim > 0)
          m[i] = ords[i * dims + lrsDim - 1];
        else
          m[i] = (i == 0) ? 0 : m[i - 1] + Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
      }
      return new Lrs(x, y, m);
    }

    /** The point {x, y} at measure m (clamped to the route's ends). */
    double[] locate(double m)
    {
      int n = p_m.length;
      boolean up = p_m[n - 1] >= p_m[0];
      if (up ? m <= p_m[0] : m >= p_m[0])
        return new double[] {p_x[0], p_y[0]};
      for (int i = 1; i < n; i++)
      {
        if (up ? m <= p_m[i] : m >= p_m[i])
        {
          double span = p_m[i] - p_m[i - 1];
          double t = (span == 0) ? 0 : (m - p_m[i - 1]) / span;
          return new double[] {p_x[i - 1] + t * (p_x[i] - p_x[i - 1]),
                               p_y[i - 1] + t * (p_y[i] - p_y[i - 1])};
        }
      }
      return new double[] {p_x[n - 1], p_y[n - 1]};
    }

    /** The 2-D ordinates of the route from measure m1 to m2, in that direction. */
    double[] clip(double m1, double m2)
    {
      double lo = Math.min(m1, m2), hi = Math.max(m1, m2);
      List pts = new ArrayList();
      pts.add(locate(m1));
      for (int i = 0; i < p_m.length; i++)
        if (p_m[i] > lo && p_m[i] < hi)
          pts.add(new double[] {p_x[i], p_y[i]});
      // vertices come in route order; walk them backwards when m1 lies further along than m2
      boolean up = p_m[p_m.length - 1] >= p_m[0];
      if ((m1 > m2) == up && pts.size() > 1)
      {
        List inner = new ArrayList(pts.subList(1, pts.size()));
        java.util.Collections.reverse(inner);
        pts = new ArrayList(pts.subList(0, 1));
        pts.addAll(inner);
      }
      pts.add(locate(m2));
      double[] ords = new double[2 * pts.size()];
      for (int i = 0; i < pts.size(); i++)
      {
        ords[2 * i] = ((double[]) pts.get(i))[0];
        ords[2 * i + 1] = ((double[]) pts.get(i))[1];
      }
      return ords;
    }
  }
}
