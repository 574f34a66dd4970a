/*
 * Holds the table name, column name, SRID and dimension count that describe one geometry column.
 * The short constructors take the values as given, upper-casing the names. The connection
 * constructor fills in SRID and dimension count by querying ALL_SDO_GEOM_METADATA. Custom
 * serialization writes the four fields in a fixed order, and readObject must read them back in
 * that same order.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GeometryMetadata implements Cloneable, Serializable
{
    private String p_tableName;
    private String p_columnName;
    private int    p_srid;
    private int    p_noOfDims;

    /**
     * Leaves column name null and SRID and dimension count at 0, so only the table is identified.
     */
    public GeometryMetadata(String tableName)
    {
        this(tableName, null, 0, 0);
    }

    public GeometryMetadata(String tableName, String columnName, int srid, int noOfDims)
    {
        if(tableName != null)
            p_tableName = tableName.toUpperCase();
        if(columnName != null)
            p_columnName = columnName.toUpperCase();
        p_srid = srid;
        p_noOfDims = noOfDims;
    }

    public GeometryMetadata(Connection con, String tableName, String columnName)
    {
        PreparedStatement stmt = null;
        ResultSet result = null;
        String schemaName = null;
        try
        {
            p_tableName = null;
            p_columnName = null;
            // When getSchemaName yields null, the connection's user becomes the owner for both
            // queries.
            schemaName = NetworkUtility.getSchemaName(tableName);
            if(schemaName == null)
                schemaName = NetworkUtility.getUser(con);
            if(tableName != null)
                p_tableName = tableName.toUpperCase();
            if(columnName != null)
                p_columnName = columnName.toUpperCase();
            // With either name missing, no query runs and SRID and dimension count keep their
            // default of 0.
            if(p_tableName == null || p_columnName == null)
            {
                try
                {
                    if(result != null)
                        result.close();
                    if(stmt != null)
                        stmt.close();
                }
                catch(SQLException sqleIgnore) { }
                return;
            }
            stmt = con.prepareStatement("SELECT SRID FROM ALL_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ? AND OWNER = ?");
            // The bound table name is what NetworkUtility.getTableName returns for the stored
            // name, upper-cased like the owner.
            stmt.setString(1, NetworkUtility.getTableName(p_tableName).toUpperCase());
            stmt.setString(2, p_columnName);
            stmt.setString(3, schemaName.toUpperCase());
            result = stmt.executeQuery();
            // If no metadata row matches, p_srid stays 0.
            if(result.next())
                p_srid = result.getInt(1);
            if(result != null)
                result.close();
            stmt.close();
            // TABLE() unnests the DIMINFO array and gives one row per dimension element, so
            // COUNT(*) is the number of dimensions, for example 2 for an X/Y layer.
            stmt = con.prepareStatement("SELECT COUNT(*) FROM  TABLE  (SELECT a.diminfo FROM ALL_SDO_GEOM_METADATA a WHERE TABLE_NAME = ? AND COLUMN_NAME = ? AND OWNER = ?)");
            stmt.setString(1, NetworkUtility.getTableName(p_tableName).toUpperCase());
            stmt.setString(2, p_columnName);
            stmt.setString(3, schemaName.toUpperCase());
            result = stmt.executeQuery();
            if(result.next())
                p_noOfDims = result.getInt(1);
            if(result != null)
                result.close();
        }
        catch(Exception other)
        {
            // Any failure is printed and swallowed, so the constructor never throws and may leave
            // the names set with SRID and dimension count still 0.
            other.printStackTrace();
        }
        finally
        {
            try
            {
                if(result != null)
                    result.close();
                if(stmt != null)
                    stmt.close();
            }
            catch(SQLException sqle) { }
        }
    }

    public String getTableName()
    {
        return p_tableName;
    }

    /**
     * Stores the name exactly as given, without the upper-casing that the constructors apply.
     */
    public void setTableName(String p_tableName)
    {
        this.p_tableName = p_tableName;
    }

    public String getColumnName()
    {
        return p_columnName;
    }

    public void setColumnName(String p_columnName)
    {
        this.p_columnName = p_columnName;
    }

    public int getSrid()
    {
        return p_srid;
    }

    public void setSrid(int p_srid)
    {
        this.p_srid = p_srid;
    }

    public int getNoOfDims()
    {
        return p_noOfDims;
    }

    public void setNoOfDims(int p_noOfDims)
    {
        this.p_noOfDims = p_noOfDims;
    }

    public String toString()
    {
        // Only when both names are null; otherwise table "T", column "G", 2 dims and SRID 0 give
        // "T[G ]:(DIM:2,SRID:0)".
        if(p_tableName == null && p_columnName == null)
            return "NULL GeometryMetadata";
        else
            return p_tableName + "[" + p_columnName + " ]:(DIM:" + p_noOfDims + ",SRID:" + p_srid + ")";
    }

    /**
     * Writes the two names as objects and then the two ints, and readObject mirrors this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(p_tableName);
        out.writeObject(p_columnName);
        out.writeInt(p_srid);
        out.writeInt(p_noOfDims);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        p_tableName = (String)in.readObject();
        p_columnName = (String)in.readObject();
        p_srid = in.readInt();
        p_noOfDims = in.readInt();
    }
}
