/*
 * Defines classes from bytes stored in the class BLOB column of user_sdo_network_constraints,
 * keyed by class name and read over the given connection. loadClass first returns an
 * already-loaded class, then tries system classes, and only then calls findClass, which fetches
 * the bytes and defines the class.
 */
package oracle.spatial.network;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleResultSet;

class JDBCClassLoader extends ClassLoader
{

     JDBCClassLoader(Connection con)
    {
        mConnection = con;
    }

    /**
     * Returns the bytes from the first matching row. It returns null when no row matches or a
     * SQLException occurs, and findClass turns that null into ClassNotFoundException.
     */
    private byte[] loadClassData(String name)
    {
        byte data[] = null;
        Blob b = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String sql = "SELECT  class   FROM  user_sdo_network_constraints   WHERE class_name = ? ";
        try
        {
            pstmt = mConnection.prepareStatement(sql);
            pstmt.setString(1, name);
            rset = pstmt.executeQuery();
            if(rset.next())
            {
                b = ((OracleResultSet)rset).getBlob(1);
                // Blob positions start at 1, and the length is cast to int for getBytes.
                data = b.getBytes(1L, (int)b.length());
            }
        }
        catch(SQLException sqle)
        {
            System.err.println(sqle.getMessage());
            sqle.printStackTrace();
        }
        finally
        {
            try
            {
                if(pstmt != null)
                    pstmt.close();
                if(rset != null)
                    rset.close();
            }
            catch(SQLException sqle)
            {
            }
        }
        
        return data;
    }

    protected Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        byte data[] = null;
        Class c = findLoadedClass(name);
        if(null == c)
            try
            {
                // Any failure here is swallowed so that lookup falls through to the database.
                c = findSystemClass(name);
            }
            catch(Exception ex) { }
        if(c == null)
            c = findClass(name);
        if(resolve)
            resolveClass(c);
        return c;
    }

    protected Class findClass(String name)
        throws ClassNotFoundException
    {
        byte data[] = null;
        Class c = null;
        data = loadClassData(name);
        if(null == data)
            throw new ClassNotFoundException(name);
        c = defineClass(name, data, 0, data.length);
        if(null == c)
            throw new ClassNotFoundException((new StringBuffer()).append(name).append(" error in defineClass()").toString());
        else
            return c;
    }

    /**
     * Shared by every lookup through this loader; the loader never closes it.
     */
    private Connection mConnection;
}
