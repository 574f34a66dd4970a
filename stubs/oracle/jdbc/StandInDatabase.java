/*
 * The stand-in database behind the stand-in driver (oracle.jdbc.driver.OracleDriver): embedded
 * H2 in its Oracle compatibility mode, written only from how this project's code uses the vendor
 * database and driver. The system property oracle.standin.url names the H2 database to open
 * (default jdbc:h2:./standin-db/network, a file database under the working directory, so separate
 * runs share it; tests use e.g. jdbc:h2:mem:test;DB_CLOSE_DELAY=-1). MODE=Oracle and
 * NON_KEYWORDS=CONSTRAINT are appended when the URL does not set them. The first time a JVM
 * opens a database it runs the set-up script oracle/jdbc/standin.sql from the class path
 * (dictionary tables and views, and the network package as Java aliases, see StandInFunctions),
 * and again whenever the database lacks the dictionary.
 *
 * Connections, statements and result sets are H2's, wrapped with java.lang.reflect.Proxy so that
 * they implement the driver's interfaces (OracleConnection, OraclePreparedStatement,
 * OracleResultSet) and adapt what the project's SQL needs (see rewrite):
 * - "begin x(args); end;" becomes "CALL x(args)"; a three-part name a.b.c becomes the alias a.b_c;
 * - "TABLE (SELECT a.diminfo FROM ...)" becomes "UNNEST((SELECT a.diminfo FROM ...))";
 * - "geom.sdo_point.x" becomes "MDSYS.SDO_POINT_ORD(geom, 'X')" (also y, z);
 * - "FROM t SAMPLE (p)" becomes a derived table keeping about p percent of t's rows;
 * - "dbms_random.value" becomes RAND().
 * setExecuteBatch/sendBatch are accepted, each executeUpdate runs at once. getBlob returns an
 * oracle.sql.BLOB; setBlob/setObject take one (and oracle.sql.ARRAY). A lock conflict (H2 error
 * 50200, e.g. on FOR UPDATE NOWAIT) is reported with the vendor's text ORA-00054.
 */
package oracle.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;

public final class StandInDatabase
{
  /** System property naming the H2 database (a jdbc:h2: URL) that the driver opens. */
  public static final String URL_PROPERTY = "oracle.standin.url";

  /** Used when the property is not set: a file database in ./standin-db of the working directory. */
  public static final String DEFAULT_URL = "jdbc:h2:./standin-db/network";

  /** The set-up script, a resource next to this class. */
  public static final String SCRIPT = "standin.sql";

  private static final Set p_initialized = new HashSet();

  private StandInDatabase()
  {
  }

  /** The H2 URL to open: the property's value (or the default) with the mode settings added. */
  public static String url()
  {
    String url = System.getProperty(URL_PROPERTY);
    if (url == null || url.trim().length() == 0)
      url = DEFAULT_URL;
    url = url.trim();
    String upper = url.toUpperCase();
    if (upper.indexOf(";MODE=") < 0)
      url += ";MODE=Oracle";
    if (upper.indexOf(";NON_KEYWORDS=") < 0)
      url += ";NON_KEYWORDS=CONSTRAINT";
    return url;
  }

  /**
   * Opens a connection to the stand-in database (the host, user and password of the caller's
   * URL are not used: H2 is opened as user SA unless the H2 URL names a USER).
   */
  public static OracleConnection connect() throws SQLException
  {
    String url = url();
    if (!url.regionMatches(true, 0, "jdbc:h2:", 0, 8))
      throw new SQLException(URL_PROPERTY + " must be a jdbc:h2: URL, not " + url, "08001");
    Properties info = new Properties();
    if (url.toUpperCase().indexOf(";USER=") < 0)
    {
      info.setProperty("user", "SA");
      info.setProperty("password", "");
    }
    Connection h2 = org.h2.Driver.load().connect(url, info);
    setUp(url, h2);
    return (OracleConnection) Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(),
      new Class[] {OracleConnection.class}, new Handler(h2, null));
  }

  /**
   * Runs the set-up script once per database URL and JVM, and again whenever the database has no
   * dictionary (e.g. an in-memory database that was closed and is opened anew).
   */
  private static void setUp(String url, Connection h2) throws SQLException
  {
    synchronized (p_initialized)
    {
      if (p_initialized.contains(url) && hasDictionary(h2))
        return;
      InputStream in = StandInDatabase.class.getResourceAsStream(SCRIPT);
      if (in == null)
        throw new SQLException("Set-up script oracle/jdbc/" + SCRIPT + " not on the class path");
      Statement st = h2.createStatement();
      try
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuffer sql = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null)
        {
          if (line.trim().startsWith("--"))
            continue;
          sql.append(line).append('\n');
          if (line.trim().endsWith(";"))
          {
            String text = sql.toString().trim();
            st.execute(text.substring(0, text.length() - 1));
            sql.setLength(0);
          }
        }
        reader.close();
      }
      catch (IOException e)
      {
        throw new SQLException("Cannot read the set-up script: " + e, e);
      }
      finally
      {
        st.close();
      }
      p_initialized.add(url);
    }
  }

  private static boolean hasDictionary(Connection h2) throws SQLException
  {
    Statement st = h2.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE "
        + "TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = 'USER_SDO_NETWORK_METADATA'");
      return rs.next() && rs.getInt(1) > 0;
    }
    finally
    {
      st.close();
    }
  }

  // ------------------------------------------------------------------ SQL rewriting

  private static final Pattern BLOCK =
    Pattern.compile("(?is)^\\s*begin\\s+(.*?)\\s*;\\s*end\\s*;?\\s*$");
  private static final Pattern CALL =
    Pattern.compile("(?is)^([a-z_][\\w$#]*(?:\\.[a-z_][\\w$#]*){0,2})\\s*(\\(.*\\))?$");
  private static final Pattern DIMINFO =
    Pattern.compile("(?is)\\bTABLE\\s*\\(\\s*(SELECT\\s+(?:[a-z_]\\w*\\.)?DIMINFO\\s+FROM\\s[^()]*)\\)");
  private static final Pattern SDO_POINT =
    Pattern.compile("(?i)\\b((?:[a-z_][\\w$#]*\\.)?[a-z_][\\w$#]*)\\.SDO_POINT\\.([XYZ])\\b");
  private static final Pattern SAMPLE =
    Pattern.compile("(?i)\\bFROM\\s+([a-z_][\\w$#]*(?:\\.[a-z_][\\w$#]*)?)\\s+SAMPLE\\s*\\(\\s*([0-9.Ee+-]+)\\s*\\)");
  private static final Pattern RANDOM = Pattern.compile("(?i)\\bDBMS_RANDOM\\.VALUE\\b(?!\\s*\\()");

  /** The SQL text H2 runs for the project's SQL text (unchanged when nothing applies). */
  public static String rewrite(String sql)
  {
    if (sql == null)
      return null;
    Matcher m = BLOCK.matcher(sql);
    if (m.matches() && m.group(1).indexOf(';') < 0)
    {
      Matcher call = CALL.matcher(m.group(1).trim());
      if (call.matches())
      {
        String[] parts = call.group(1).split("\\.");
        String name = (parts.length == 3) ? parts[0] + "." + parts[1] + "_" + parts[2] : call.group(1);
        String args = (call.group(2) == null) ? "()" : call.group(2);
        return "CALL " + name + args;
      }
    }
    String upper = sql.toUpperCase();
    if (upper.indexOf("DIMINFO") >= 0)
      sql = DIMINFO.matcher(sql).replaceAll("UNNEST(($1))");
    if (upper.indexOf("SDO_POINT") >= 0)
    {
      m = SDO_POINT.matcher(sql);
      StringBuffer sb = new StringBuffer();
      while (m.find())
        m.appendReplacement(sb, Matcher.quoteReplacement(
          "MDSYS.SDO_POINT_ORD(" + m.group(1) + ", '" + m.group(2).toUpperCase() + "')"));
      sql = m.appendTail(sb).toString();
    }
    if (upper.indexOf("SAMPLE") >= 0)
      sql = SAMPLE.matcher(sql).replaceAll("FROM (SELECT * FROM $1 WHERE RAND() * 100 < $2)");
    if (upper.indexOf("DBMS_RANDOM") >= 0)
      sql = RANDOM.matcher(sql).replaceAll("RAND()");
    return sql;
  }

  /** A lock conflict carries the vendor's ORA-00054 text, which the project's code looks for. */
  static Throwable translate(Throwable t)
  {
    if (t instanceof SQLException)
    {
      SQLException e = (SQLException) t;
      if (e.getErrorCode() == 50200 && e.getMessage().indexOf("ORA-00054") < 0)
        return new SQLException("ORA-00054: resource busy and acquire with NOWAIT specified or "
                                + "timeout expired (" + e.getMessage() + ")", e.getSQLState(),
                                e.getErrorCode(), e);
    }
    return t;
  }

  // ------------------------------------------------------------------ wrappers

  /**
   * One handler class for connections, statements and result sets: target is the H2 object,
   * owner the proxy that created this one (the connection of a statement, the statement of a
   * result set).
   */
  private static final class Handler implements InvocationHandler
  {
    private final Object p_target;
    private final Object p_owner;
    private int p_executeBatch = 1;

    Handler(Object target, Object owner)
    {
      p_target = target;
      p_owner = owner;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      int n = (args == null) ? 0 : args.length;

      // Object methods, wrapper methods and the batching extension
      if (name.equals("equals") && n == 1)
        return Boolean.valueOf(proxy == args[0]);
      if (name.equals("hashCode") && n == 0)
        return Integer.valueOf(System.identityHashCode(proxy));
      if (name.equals("toString") && n == 0)
        return "stand-in " + p_target;
      if (name.equals("unwrap") && ((Class) args[0]).isInstance(proxy))
        return proxy;
      if (name.equals("isWrapperFor") && ((Class) args[0]).isInstance(proxy))
        return Boolean.TRUE;
      if (name.equals("setExecuteBatch"))
      {
        p_executeBatch = ((Integer) args[0]).intValue();
        return null;
      }
      if (name.equals("getExecuteBatch"))
        return Integer.valueOf(p_executeBatch);
      if (name.equals("sendBatch"))
        return Integer.valueOf(0);
      if ((name.equals("getConnection") || name.equals("getStatement")) && n == 0
          && p_owner != null)
        return p_owner;

      // SQL text and driver values going in
      if (n > 0 && args[0] instanceof String
          && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
              || name.equals("nativeSQL")))
        args[0] = rewrite((String) args[0]);
      if (n == 2 && args[1] instanceof BLOB && (name.equals("setBlob") || name.equals("setObject")))
        return call(PreparedStatement.class.getMethod("setBytes", new Class[] {int.class, byte[].class}),
                    new Object[] {args[0], ((BLOB) args[1]).toBytes()});
      if (n == 2 && args[1] instanceof ARRAY && (name.equals("setArray") || name.equals("setObject")))
        return call(PreparedStatement.class.getMethod("setObject", new Class[] {int.class, Object.class}),
                    new Object[] {args[0], ((ARRAY) args[1]).getArray()});

      Object result = call(method, args);

      // JDBC objects and driver values coming out
      if (result instanceof CallableStatement)
        return wrap(result, proxy, new Class[] {CallableStatement.class, OraclePreparedStatement.class});
      if (result instanceof PreparedStatement)
        return wrap(result, proxy, new Class[] {OraclePreparedStatement.class});
      if (result instanceof Statement)
        return wrap(result, proxy, new Class[] {Statement.class});
      if (result instanceof ResultSet)
        return wrap(result, proxy, new Class[] {OracleResultSet.class});
      if (result instanceof Blob && name.equals("getBlob"))
      {
        Blob blob = (Blob) result;
        return new BLOB(blob.getBytes(1, (int) blob.length()));
      }
      return result;
    }

    private Object call(Method method, Object[] args) throws Throwable
    {
      try
      {
        return method.invoke(p_target, args);
      }
      catch (InvocationTargetException e)
      {
        throw translate(e.getCause());
      }
    }

    private static Object wrap(Object target, Object owner, Class[] interfaces)
    {
      return Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), interfaces,
                                    new Handler(target, owner));
    }
  }
}
