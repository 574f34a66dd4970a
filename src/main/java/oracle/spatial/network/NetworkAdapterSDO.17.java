/*
 * Builds the SQL text for writing network links, paths, path-link rows and network metadata rows,
 * and binds the matching JDBC PreparedStatement parameters. Each kind of row has a schema method
 * and one or two bind methods. The schema method builds an INSERT, UPDATE or DELETE string, adding
 * optional columns according to the column-name set cols and settings read from the Network. The
 * bind method fills the placeholders by walking the same optional columns, under the same
 * conditions and in the same order. The methods share no fields, so a bind method must be given
 * the same Network and cols that built its statement, or the parameter positions drift apart.
 * Geometries are bound as STRUCT values from geometryToSTRUCT, and the path-link binders call
 * executeUpdate themselves, once per link.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import oracle.sql.STRUCT;

/**
 * (SDO network) This class implements NetworkAdapter interface for the SDO_NETWORK
 * type of network.
 *
 */

class NetworkAdapterSDO implements NetworkAdapter
{
    /**
     * Builds an UPDATE that always sets LINK_ID, START_NODE_ID and END_NODE_ID. It then adds "col
     * = ?" for each optional column in a fixed order: LINK_NAME, LINK_TYPE, ACTIVE and LINK_LEVEL,
     * then the partition column, cost column, geometry column, the three LRS columns,
     * PARENT_LINK_ID, the duration column and BIDIRECTED. It ends with WHERE LINK_ID = ?, which is
     * why setModifyLinkPStmt binds the link ID both first and last.
     */
    private String modifyLinkSchema(Connection conn, Network network, HashSet cols)
        throws NetworkDataException, SQLException
    {
        // Each optional column name stays null unless the Network or its geometry metadata
        // supplies one, and a null name keeps that column out of the SET list.
        String linkGeomColumn = null; // optional columns
        String linkCostColumn = null; // optional columns
        String linkDurationColumn   = null; // optional columns
        String linkPartitionColumn   = null; // optional columns

        // The table named in the UPDATE comes from this link geometry metadata, while its column
        // name is used only for SDO geometry networks.
        GeometryMetadata gmd = network.getMetadata().getLinkGeomMetadata();

        if ((gmd != null) && (gmd.getColumnName() != null))
            linkGeomColumn = gmd.getColumnName();
        if (network.getLinkCostColumn() != null)
            linkCostColumn     = network.getLinkCostColumn();
        if (network.getLinkDurationColumn() != null)
            linkDurationColumn     = network.getLinkDurationColumn();
        if (network.getLinkPartitionColumn() != null)
            linkPartitionColumn     = network.getLinkPartitionColumn();

       // The three fixed assignments come first, so positions 1 to 3 are always the link ID, start
       // node ID and end node ID.
       String sql = new StringBuffer().append(" UPDATE ").append(gmd.getTableName())
                                      .append(" SET LINK_ID = ?, ")
                                      .append(" START_NODE_ID = ?, ")
                                      .append("END_NODE_ID = ? ").toString();

        int paramCnt = 3;
        String member = null;

        // These four columns are added only when cols holds the exact name; HashSet.contains uses
        // equals, so the entries must match these uppercase strings.
        member = "LINK_NAME";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        member = "LINK_TYPE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        member = "ACTIVE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        member = "LINK_LEVEL";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCnt++;
        }

        // The partition column is added whenever the network names one, without consulting cols.
        if (linkPartitionColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkPartitionColumn).append(" = ? ").toString();
            paramCnt++;
        }

        // A cost column for which isFunctionName is true is left out, and both link binders apply
        // the same test, so no placeholder is created or filled for it.
        if (linkCostColumn != null && !isFunctionName(linkCostColumn))
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkCostColumn).append(" = ? ").toString();
            paramCnt++;
        }

        // Both conditions must hold: the network must use SDO geometry and a geometry column name
        // must be known.
        if (network.isSDOGeometry() && linkGeomColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkGeomColumn).append(" = ? ").toString();
            paramCnt++;
        }

        // check the linear reference geometric data
        if (network.isLRSGeometry())
        {
            // Adds three placeholders in one step, for GEOM_ID, START_MEASURE and END_MEASURE.
            // Example: a directed LRS network with a cost column and cols {LINK_NAME, BIDIRECTED}
            // gives SET LINK_ID, START_NODE_ID, END_NODE_ID, LINK_NAME, cost, GEOM_ID,
            // START_MEASURE, END_MEASURE, BIDIRECTED, which is nine placeholders before the WHERE
            // one.
            sql = new StringBuffer().append(sql).append(", GEOM_ID = ?,")
                                    .append("START_MEASURE = ?,")
                                    .append("END_MEASURE = ?")
                                    .toString();
            paramCnt+=3;
        }

        // Only hierarchical networks store a parent link, so only they get this placeholder.
        if (network.isHierarchical())
        {
            sql = new StringBuffer().append(sql)
                                    .append(", PARENT_LINK_ID = ?")
                                    .toString();
            paramCnt++;
        }

        // The duration column follows the same isFunctionName rule as the cost column, but it
        // comes after PARENT_LINK_ID in the order.
        if (linkDurationColumn != null && !isFunctionName(linkDurationColumn))
        {
            sql = new StringBuffer().append(sql).append(", ").append(linkDurationColumn).append(" = ? ").toString();
            paramCnt++;
        }

        String bidirectStr = "BIDIRECTED";
        // BIDIRECTED is written only for directed networks whose table has that column.
        if (network.isDirected() && cols.contains(bidirectStr))
        {
            sql = new StringBuffer().append(sql).append(", ").append(bidirectStr).append(" = ?").toString();
            paramCnt++;
        }

        // The WHERE placeholder must stay last, because the modify binder fills it after every SET
        // value.
        sql = new StringBuffer().append(sql).append(" WHERE LINK_ID = ? ").toString();
        return sql;
    }


    /**
     * Binds a link's values one parameter per column, in the same order and under the same
     * conditions as modifyLinkSchema's SET list. It binds no trailing WHERE value, so the
     * statement's placeholders must be exactly that column list. Every branch advances paramCount
     * exactly once per placeholder, even when it binds NULL, so later columns keep their
     * positions.
     */
    private void setAddLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Link link, HashSet cols) 
       throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        STRUCT struct = null;
        String member = null;

        stmt.setInt(paramCount++, link.getID());

        // A link without a start node binds a NUMERIC NULL instead of failing, and the position
        // still advances.
        if (link.getStartNode() != null)
            stmt.setInt(paramCount++, link.getStartNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        if (link.getEndNode()!= null)
            stmt.setInt(paramCount++, link.getEndNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        // A null name or type is stored as a VARCHAR NULL.
        member = "LINK_NAME";
        if (cols.contains(member))
        {
            if (link.getName() != null)
                stmt.setString(paramCount++, link.getName());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        member = "LINK_TYPE";
        if (cols.contains(member))
        {
            if (link.getType() != null)
                stmt.setString(paramCount++, link.getType());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        // getState is stored as "Y" when true and "N" when false, never as NULL.
        member = "ACTIVE";
        if (cols.contains(member))
        {
            if (link.getState())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }

        member = "LINK_LEVEL";
        if (cols.contains(member))
        {
            stmt.setInt(paramCount++, link.getLinkLevel());
        }

        // The partition ID is bound whenever the network names a partition column, matching the
        // schema condition.
        if (network.getLinkPartitionColumn() != null)
        {
            stmt.setInt(paramCount++, link.getPartitionID());
        }

        // Repeats the isFunctionName test from modifyLinkSchema so the cost value is bound only
        // when a placeholder exists for it.
        if (network.getLinkCostColumn() != null && !isFunctionName(network.getLinkCostColumn()))
        {
            stmt.setDouble(paramCount++, link.getCost());
        }

        // A null geometry binds a NULL typed as MDSYS.SDO_GEOMETRY; this three-argument setNull
        // form gives JDBC the type name that object-typed parameters need.
        if (network.isSDOGeometry() && network.getLinkGeomColumn() != null)
        {
            if (link.getGeometry() != null)
            {
                struct = geometryToSTRUCT(conn, link.getGeometry());
                stmt.setObject(paramCount++, struct);
            }
            else
            {
                stmt.setNull(paramCount++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
        }

        // check the linear reference geometric data
        if (network.isLRSGeometry())
        {
            // The LRS values fill three consecutive positions: geometry ID, then start measure,
            // then end measure.
            stmt.setInt(paramCount++,link.getGeomID());
            stmt.setDouble(paramCount++, link.getStartMeasure());
            stmt.setDouble(paramCount++, link.getEndMeasure());
        }

        if (network.isHierarchical())
        {
            // A link with no parent stores an INTEGER NULL as its parent link ID.
            if (link.getParentLink() == null)
                stmt.setNull(paramCount++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramCount++, link.getParentLink().getID());
        }

        if (network.getLinkDurationColumn() != null && !isFunctionName(network.getLinkDurationColumn()))
            stmt.setDouble(paramCount++, link.getDuration());

        // BIDIRECTED is bound as "Y" or "N" only when the network is directed and the column
        // exists, mirroring the schema.
        String bidirectStr = "BIDIRECTED";
        if (network.isDirected() && cols.contains(bidirectStr))
        {
            if (link.isBidirected())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }
    }

    /**
     * Uses the same binding sequence as setAddLinkPStmt, then binds the link ID once more for the
     * WHERE LINK_ID = ? that closes modifyLinkSchema. Example: with no optional columns the
     * statement has four placeholders: 1 is the link ID, 2 the start node, 3 the end node and 4
     * the link ID again.
     */
    private void setModifyLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Link link, HashSet cols)
        throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        STRUCT struct = null;
        String member = null;

        // The SET list writes this same ID back, and the final WHERE value matches the same link,
        // so the row keeps its LINK_ID.
        stmt.setInt(paramCount++, link.getID());

        if (link.getStartNode() != null)
            stmt.setInt(paramCount++, link.getStartNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        if (link.getEndNode()!= null)
            stmt.setInt(paramCount++, link.getEndNode().getID());
        else
            stmt.setNull(paramCount++, java.sql.Types.NUMERIC);

        member = "LINK_NAME";
        if (cols.contains(member))
        {
            if (link.getName() != null)
                stmt.setString(paramCount++, link.getName());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        member = "LINK_TYPE";
        if (cols.contains(member))
        {
            if (link.getType() != null)
                stmt.setString(paramCount++, link.getType());
            else
                stmt.setNull(paramCount++, java.sql.Types.VARCHAR);
        }

        member = "ACTIVE";
        if (cols.contains(member))
        {
            if (link.getState())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }

        member = "LINK_LEVEL";
        if (cols.contains(member))
        {
            stmt.setInt(paramCount++, link.getLinkLevel());
        }

        if (network.getLinkPartitionColumn() != null)
        {
            stmt.setInt(paramCount++, link.getPartitionID());
        }

        if (network.getLinkCostColumn() != null && !isFunctionName(network.getLinkCostColumn()))
        {
            stmt.setDouble(paramCount++, link.getCost());
        }

        if (network.isSDOGeometry() && network.getLinkGeomColumn() != null)
        {
            if (link.getGeometry() != null)
            {
                // The geometry is converted on the same connection the statement uses.
                struct = geometryToSTRUCT(conn, link.getGeometry());
                stmt.setObject(paramCount++, struct);
            }
            else
            {
                stmt.setNull(paramCount++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
        }

        // check the linear reference geometric data
        if (network.isLRSGeometry())
        {
            stmt.setInt(paramCount++,link.getGeomID());
            stmt.setDouble(paramCount++, link.getStartMeasure());
            stmt.setDouble(paramCount++, link.getEndMeasure());
        }

        if (network.isHierarchical())
        {
            if (link.getParentLink() == null)
                stmt.setNull(paramCount++, java.sql.Types.INTEGER);
            else
                stmt.setInt(paramCount++, link.getParentLink().getID());
        }

        if (network.getLinkDurationColumn() != null && !isFunctionName(network.getLinkDurationColumn()))
            stmt.setDouble(paramCount++, link.getDuration());

        String bidirectStr = "BIDIRECTED";
        if (network.isDirected() && cols.contains(bidirectStr))
        {
            if (link.isBidirected())
                stmt.setString(paramCount++, "Y");
            else
                stmt.setString(paramCount++, "N");
        }

        // we are updating, so we need the ID for the where clause
        stmt.setInt(paramCount++, link.getID());
    }

    /**
     * Builds an INSERT into the path table with PATH_ID, START_NODE_ID and END_NODE_ID. It adds
     * PATH_NAME, PATH_TYPE, COST and SIMPLE when cols holds them, and the path geometry column
     * when the network is not logical and names one. paramCount counts the listed columns so that
     * the VALUES list gets one placeholder for each.
     */
    private String addPathSchema(Connection conn, Network network, HashSet cols)
        throws NetworkDataException, SQLException
    {
        String sql          = null;
        int paramCount      = 3; // PATH_ID, START_NODE_ID, END_NODE_ID
        String member       = null;

        String pathGeomColumn = network.getPathGeomColumn();

        sql = new StringBuffer().append(" INSERT INTO ").append(network.getPathTableName())
              .append("(PATH_ID, START_NODE_ID, END_NODE_ID  ").toString();

        member = "PATH_NAME";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }
        member = "PATH_TYPE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }

        member = "COST";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }

        member = "SIMPLE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).toString();
            paramCount++;
        }

        if (!network.isLogical() && pathGeomColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(pathGeomColumn).toString();
            paramCount++;
        }

        sql = new StringBuffer().append(sql).append(" ) values (").toString();

        // Writes paramCount-1 "?," followed by a final "?)". Example: with PATH_NAME and COST
        // present, paramCount is 5 and the result is values (?,?,?,?,?).
        for (int i = 0; i < paramCount-1; i++)
            sql = new StringBuffer().append(sql).append("?,").toString();
        sql = new StringBuffer().append(sql).append("?)").toString();

        return sql;
    }

    /**
     * Deletes one path row; the single placeholder takes the path ID.
     */
    private String deletePathSchema(Network network)
    {
      // Delete from Path table
      String pathTable = network.getPathTableName();
      String sql = new StringBuffer().append("DELETE FROM ").append(pathTable)
                                     .append(" WHERE PATH_ID = ? ").toString();
      return sql;
    }

    // -- Path update schema --

    private String modifyPathSchema(Connection conn, Network network, HashSet cols)
        throws NetworkDataException, SQLException
    {
        // Builds the UPDATE form of addPathSchema, with the same optional columns in the same
        // order, each written as col = ?. It ends with WHERE PATH_ID = ?, which setModifyPathPStmt
        // fills last.
        String sql = null;
        int paramCount = 3;
        String member = null;

        String pathGeomColumn = network.getPathGeomColumn();

        sql = new StringBuffer().append("UPDATE  ").append(network.getPathTableName())
                                .append(" SET  PATH_ID = ?, ")
                                .append("START_NODE_ID = ?, ")
                                .append("END_NODE_ID = ?  ").toString();

        member = "PATH_NAME";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        member = "PATH_TYPE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        member = "COST";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        member = "SIMPLE";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
            paramCount++;
        }

        // The geometry column is set only for networks that are not logical and that name a path
        // geometry column.
        if (!network.isLogical() && pathGeomColumn != null)
        {
            sql = new StringBuffer().append(sql).append(", ").append(pathGeomColumn).append(" = ? ").toString();
            paramCount++;
        }

        sql = new StringBuffer().append(sql).append(" WHERE PATH_ID = ? ").toString();

        return sql;
    }

    /**
     * Chooses a two- or three-column INSERT into the path-link table, depending on whether the
     * metadata reports a SEQ_NO column. The metadata must be a NetworkMetadataImpl, or the cast
     * throws ClassCastException.
     */
    private String addPathLinkSchema(Connection conn, Network network)
       throws NetworkDataException, SQLException
    {
        String sql = null;

        NetworkMetadata md = network.getMetadata();

        if (!((NetworkMetadataImpl)md).hasPathSeqNo())
        {
            sql = new StringBuffer().append(" INSERT INTO ").append(network.getPathLinkTableName())
                                      .append("(PATH_ID, LINK_ID) ")
                                      .append(" Values (?,?)")
                                      .toString();
        }
        else
        {
           sql = new StringBuffer().append(" INSERT INTO ").append(network.getPathLinkTableName())
                                      .append("(PATH_ID, LINK_ID, SEQ_NO) ")
                                      .append(" Values (?,?,?)")
                                      .toString();
        }

        return sql;
    }

    /**
     * Builds the path-link UPDATE, with or without SEQ_NO by the same test as addPathLinkSchema.
     * Rows are matched by PATH_ID alone, and setModifyPathLinkPStmt binds that ID as the last
     * parameter.
     */
    private String modifyPathLinkSchema(Network network)
    {
        String sql = null;

        NetworkMetadata md = network.getMetadata();
        if (!((NetworkMetadataImpl)md).hasPathSeqNo())
        {
             sql = new StringBuffer().append(" UPDATE ").append(network.getPathLinkTableName())
                                                       .append(" SET PATH_ID = ?, LINK_ID = ? ")
                                                       .toString();
        }
        else
        {
             sql = new StringBuffer().append(" UPDATE ").append(network.getPathLinkTableName())
                                                       .append(" SET PATH_ID = ?, LINK_ID = ? , SEQ_NO = ? ")
                                                       .toString();
        }

        sql = new StringBuffer().append(sql).append(" WHERE PATH_ID = ? ").toString();

        return sql;
    }

    /**
     * Removes all path-link rows of one path with a single PATH_ID parameter; the same ID is given
     * to deletePathSchema's statement.
     */
    private String deletePathLinkSchema(Network network)
    {
      // Delete from Path Link table
      String pathLinkTable = network.getPathLinkTableName();
      String sql = new StringBuffer().append("DELETE FROM ").append(pathLinkTable)
                                     .append(" WHERE PATH_ID = ? ").toString();
      return sql;
    }

    /**
     * Binds a path's values in addPathSchema's column order. The start and end nodes are
     * dereferenced without a check, so both must be non-null or a NullPointerException is thrown.
     */
    private void setAddPathPStmt(Network network, Connection conn, PreparedStatement stmt,  Path path, HashSet cols)
       throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        String member = null;

        stmt.setInt(paramCount++, path.getID());
        stmt.setInt(paramCount++, path.getStartNode().getID());
        stmt.setInt(paramCount++, path.getEndNode().getID());

        // A null name or type binds a VARCHAR NULL, so the position count is unchanged either way.
        member = "PATH_NAME";
        if (cols.contains(member))
        {
            if (path.getName() == null)
                stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
            else
                stmt.setString(paramCount++, path.getName());
        }

        member = "PATH_TYPE";
        if (cols.contains(member))
        {
           if (path.getType() == null)
              stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
           else
              stmt.setString(paramCount++, path.getType());
        }

        member = "COST";
        if (cols.contains(member))
        {
            stmt.setDouble(paramCount++, path.getCost());
        }

        // SIMPLE is stored as "Y" or "N", taken from isSimple.
        member = "SIMPLE";
        if (cols.contains(member))
        {
            stmt.setString(paramCount++, (path.isSimple() ? "Y" : "N"));
        }

        // The geometry parameter is bound whenever the network is not logical. A null geometry, or
        // a null STRUCT from the conversion, binds a NULL typed as MDSYS.SDO_GEOMETRY.
        if (!network.isLogical())
        {
            STRUCT struct      = null;

            if (path.getGeometry() != null)
              struct = geometryToSTRUCT(conn, path.getGeometry());

            if (struct == null)
               stmt.setNull((paramCount++), java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            else
               stmt.setObject(paramCount++, struct);
        }
    }

    /**
     * Follows setAddPathPStmt's order and then binds the path ID once more for the trailing WHERE
     * PATH_ID = ?. Example: with only COST in cols and a logical network, positions 1 to 3 are the
     * ID and the two nodes, 4 is the cost and 5 is the ID again.
     */
    private void setModifyPathPStmt(Network network, Connection conn, PreparedStatement stmt, Path path, HashSet cols)
       throws NetworkDataException, SQLException
    {
        int paramCount = 1;
        String member = null;

        stmt.setInt(paramCount++, path.getID());
        stmt.setInt(paramCount++, path.getStartNode().getID());
        stmt.setInt(paramCount++, path.getEndNode().getID());

        member = "PATH_NAME";
        if (cols.contains(member))
        {
            if (path.getName() == null)
                stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
            else
                stmt.setString(paramCount++, path.getName());
        }

        member = "PATH_TYPE";
        if (cols.contains(member))
        {
           if (path.getType() == null)
              stmt.setNull((paramCount++), java.sql.Types.VARCHAR);
           else
              stmt.setString(paramCount++, path.getType());
        }

        member = "COST";
        if (cols.contains(member))
        {
            stmt.setDouble(paramCount++, path.getCost());
        }

        member = "SIMPLE";
        if (cols.contains(member))
        {
            stmt.setString(paramCount++, (path.isSimple() ? "Y" : "N"));
        }

        if (!network.isLogical())
        {
            STRUCT struct      = null;

            if (path.getGeometry() != null)
              struct = geometryToSTRUCT(conn, path.getGeometry());

            if (struct == null)
               stmt.setNull((paramCount++), java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            else
               stmt.setObject(paramCount++, struct);
        }
        // place the where clause value last
        stmt.setInt(paramCount++, path.getID());
    }

    /**
     * Reuses one statement and executes it once for each entry in the path's link array, binding
     * the path ID at 1, the link ID at 2 and, when SEQ_NO exists, the 1-based position at 3.
     * Example: path 3 with links 7 and 9 and a SEQ_NO column runs (3,7,1) and then (3,9,2). A null
     * or empty array executes nothing.
     */
    private void setAddPathLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Path path)
       throws SQLException
    {
        NetworkMetadata md = network.getMetadata();

        int linkId;
        // paramCount stays 0 throughout and serves only as the base offset for the fixed
        // positions.
        int paramCount = 0;
        Link[] links = path.getLinkArray();
        // Read before the loop so the metadata cast is done once; it must agree with the column
        // list addPathLinkSchema chose.
        boolean wantSeqNo = ((NetworkMetadataImpl)md).hasPathSeqNo();

        if (links != null)
        {
            for (int i= 0; i < links.length; i++)
            {
              linkId = (links[i]).getID();
              stmt.setInt((paramCount+1), path.getID());
              stmt.setInt((paramCount+2), linkId);
              if (wantSeqNo)
                stmt.setInt((paramCount+3), (i+1));    // start from 1 instead of 0
              // Each link is written by its own executeUpdate, and parameters bound for the
              // previous link are overwritten on the next pass.
              stmt.executeUpdate();
            }
        }
    }

    /**
     * Executes modifyPathLinkSchema's UPDATE once for each link in the path, binding the path ID,
     * the link ID, the optional 1-based SEQ_NO and finally the path ID for the WHERE clause. The
     * WHERE value sits at position 4 when SEQ_NO exists and at 3 otherwise, matching the
     * statement's placeholder count.
     */
    private void setModifyPathLinkPStmt(Network network, Connection conn, PreparedStatement stmt, Path path)
        throws SQLException
    {
        NetworkMetadata md = network.getMetadata();

        int linkId;
        int paramCount = 0;
        Link[] links = path.getLinkArray();

        if (links != null)
        {
            // The SEQ_NO check is made only when the path has links, so a path with a null link
            // array never touches the metadata cast.
            boolean wantSeqNo = ((NetworkMetadataImpl)md).hasPathSeqNo();

            for (int i= 0; i < links.length; i++)
            {
              linkId = (links[i]).getID();
              stmt.setInt((paramCount+1), path.getID());
              stmt.setInt((paramCount+2), linkId);

              if (wantSeqNo)
              {
                stmt.setInt((paramCount+3), (i+1));
                stmt.setInt((paramCount+4), path.getID());
              }
              else
              {
                 stmt.setInt((paramCount+3), path.getID());
              }
              stmt.executeUpdate();
            }
        }
    }

    // -- Metadata update schema --

    private String addMetadataSchema(Connection conn, HashSet cols)
        throws NetworkDataException, SQLException
    {
        // Builds an INSERT into USER_SDO_NETWORK_METADATA with the fixed columns from NETWORK
        // through PARTITION_TABLE_NAME. It also adds each of the four partition and duration
        // columns that appear in cols, in a fixed order that the binder must follow.
        String sql = null;
        String member = null;
        // 19 is the number of fixed columns listed below; adding or removing one there without
        // changing this count leaves the VALUES list a different length from the column list.
        int paramCount = 19;

        sql = new StringBuffer()
                  .append("INSERT INTO ").append("USER_SDO_NETWORK_METADATA")
                  .append(" (NETWORK")
                  .append(", NETWORK_CATEGORY")
                  .append(", GEOMETRY_TYPE")
                  .append(", NETWORK_TYPE")
                  .append(", NO_OF_HIERARCHY_LEVELS")
                  .append(", NO_OF_PARTITIONS")
                  .append(",  LRS_TABLE_NAME")
                  .append(",  LRS_GEOM_COLUMN")

                 // Node Table
                  .append(",  NODE_TABLE_NAME")
                  .append(", NODE_GEOM_COLUMN")

                  // Link Table
                  .append(", LINK_TABLE_NAME")
                  .append(", LINK_GEOM_COLUMN")
                  .append(", LINK_DIRECTION")
                  .append(",  LINK_COST_COLUMN")
                  .append(", NODE_COST_COLUMN")

                  // Path Table
                  .append(",  PATH_TABLE_NAME")
                  .append(", PATH_GEOM_COLUMN")
                  .append(", PATH_LINK_TABLE_NAME")

                  // Partition Table
                  .append(",  PARTITION_TABLE_NAME ").toString();

        // These optional metadata columns are checked in the same order as in
        // modifyMetadataSchema, so both statements place them identically after the fixed columns.
        member = "NODE_PARTITION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
            paramCount++;
        }

        member = "LINK_PARTITION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
           paramCount++;
        }

        member = "NODE_DURATION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
            paramCount++;
        }

        member = "LINK_DURATION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" ").toString();
           paramCount++;
        }

        sql =  new StringBuffer().append(sql).append(") values (").toString();
        // Writes paramCount-1 "?," and then "?)". Example: cols holding LINK_PARTITION_COLUMN and
        // LINK_DURATION_COLUMN make paramCount 21, giving 21 placeholders.
        for (int j=1; j<paramCount; j++)
        {
              sql = new StringBuffer().append(sql).append("?,").toString();
        }
        sql = new StringBuffer().append(sql).append("?)").toString();
        return sql;
    }

    // Modify metadata
    private String modifyMetadataSchema(Connection conn, HashSet cols)
    {
        // Builds the UPDATE counterpart of addMetadataSchema, with the same 19 fixed columns and
        // the same four optional columns in the same order, each as col = ?. The last placeholder
        // is the NETWORK value that selects the row, so a SET position count from the insert
        // layout is one short of this statement's total.
        String sql = null;
        String member = null;

        sql = new StringBuffer()
                  .append("UPDATE ").append("USER_SDO_NETWORK_METADATA")
                  .append(" ")
                  .append("  SET NETWORK = ?")
                  .append(", NETWORK_CATEGORY = ?")
                  .append(", GEOMETRY_TYPE = ?")
                  .append(", NETWORK_TYPE = ?")
                  .append(", NO_OF_HIERARCHY_LEVELS = ?")
                  .append(", NO_OF_PARTITIONS = ?")
                  .append(",  LRS_TABLE_NAME = ?")
                  .append(",  LRS_GEOM_COLUMN = ?")

                  // Node Table
                  .append(",  NODE_TABLE_NAME = ?")
                  .append(", NODE_GEOM_COLUMN = ?")

                  // Link Table
                  .append(", LINK_TABLE_NAME = ?")
                  .append(", LINK_GEOM_COLUMN = ?")
                  .append(", LINK_DIRECTION = ?")
                  .append(",  LINK_COST_COLUMN = ?")
                  .append(", NODE_COST_COLUMN = ?")

                  // Path Table
                  .append(",  PATH_TABLE_NAME = ?")
                  .append(", PATH_GEOM_COLUMN = ?")
                  .append(", PATH_LINK_TABLE_NAME = ?")

                  // Partition Table
                  .append(",  PARTITION_TABLE_NAME = ? ").toString();

        member = "NODE_PARTITION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        member = "LINK_PARTITION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        member = "NODE_DURATION_COLUMN";
        if (cols.contains(member))
        {
            sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        member = "LINK_DURATION_COLUMN";
        if (cols.contains(member))
        {
           sql = new StringBuffer().append(sql).append(", ").append(member).append(" = ? ").toString();
        }

        // Rows are matched by network name, and the SET list can also rewrite NETWORK itself.
        sql = new StringBuffer().append(sql).append(" WHERE NETWORK = ?").toString();
        return sql;
    }


    /**
     * Deletes one metadata row by network name from the view name the Network reports, rather than
     * the fixed USER_SDO_NETWORK_METADATA name used by the insert and update builders.
     */
    private String deleteMetadataSchema(Network network)
    {
      // Delete from the network metadata view
      String sql = new StringBuffer().append("DELETE FROM ").append(network.getMetadataViewName())
                                     .append(" WHERE NETWORK = ? ").toString();
      return sql;
    }
}
