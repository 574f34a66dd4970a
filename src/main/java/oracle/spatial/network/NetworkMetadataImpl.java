/*
 * Holds the description of one network: owner, name, category, geometry type, link direction, the
 * geometry metadata of its node, link, LRS and path tables, and its cost, duration and partition
 * columns with hierarchy and partition counts. Values arrive by one of four routes: explicit
 * constructor arguments, a copy of another NetworkMetadata, a query of USER_SDO_NETWORK_METADATA
 * through a JDBC Connection, or Java deserialization. Once setNetwork attaches an owning Network,
 * most setters report each change by calling modifyElement on it as a NetworkImpl, so attachment
 * must come before edits the network should see. Predicates such as isHierarchical, isPartitioned
 * and isComplex are derived from the stored fields rather than kept as separate flags.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

class NetworkMetadataImpl 
    implements NetworkMetadata
{
    private String                      p_user;
    private String                      p_name;
    private GeometryMetadata            p_nodeGeomMetadata;
    private GeometryMetadata            p_linkGeomMetadata;
    private GeometryMetadata            p_lrsGeomMetadata;
    private GeometryMetadata            p_pathGeomMetadata;
    private String                      p_pathLinkTableName;
    /**
     * Holds CATEGORY_LOGICAL or CATEGORY_SPATIAL as set by the constructors; setCategory refuses
     * any other code.
     */
    private int                         p_category;
    /**
     * Null means a simple network; isSimple compares this against Network.NETWORK_COMPLEX ignoring
     * case.
     */
    private String 		        p_type;
    private int                         p_linkDirection;
    private String                      p_linkCostColumn; 
    private String                      p_nodeCostColumn; 
    private String                      p_nodePartitionColumn; 
    /**
     * Defaults to 1, which isHierarchical reads as not hierarchical; it is true only above 1.
     */
    private int                         p_noOfHierarchyLevels = 1; 
    /**
     * May be stored as 0, but getNoOfPartitions reports 0 as 1.
     */
    private int                         p_noOfPartitions=1; 
    /**
     * Only the (category, direction) constructor leaves this default in place; the others set it
     * from their geometry-type input.
     */
    private int                         p_geometryType = NetworkMetadata.GEOMETRY_TYPE_SDO;
    private String                      p_partitionTableName;

    /**
     * A single untyped slot, separate from the keyed entries kept in p_data.
     */
    private Object		        p_userData=null;
    /**
     * Stays true unless the connection-based constructor finds no SEQ_NO column on the path-link
     * table.
     */
    private boolean                     p_hasPathSeqNo = true;

    /**
     * Stays 0 unless a NETWORK_ID column is read from the metadata view or copied or deserialized.
     */
    private int                         p_networkID=0;
    /**
     * The owner notified by setters; while null, setters only store their value.
     */
    private Network                     p_network=null;


    private String p_nodeDurationColumn;
    private String p_linkDurationColumn;
    private String p_linkPartitionColumn;
    private String p_topology;
    /**
     * Created on the first keyed setUserData call, so it is null until then.
     */
    private HashMap p_data=null;

    /**
     * Sets only category and link direction; every other field keeps its declared default, so
     * hierarchy levels and partitions are 1 and the geometry type is GEOMETRY_TYPE_SDO even when
     * the category given is logical.
     */
    public NetworkMetadataImpl(int p_category, int p_linkDirection){

	this.p_category = p_category;
	this.p_linkDirection = p_linkDirection;
    }

    /**
     * Creates a NetworkMetadata Object
     * 
     * @param p_user        User who owns the network
     * @param p_name        Name of the network
     * @param geometry_type specifies the geometry type of the network (null for
     *        LOGICAL networks, SDO_GEOMETRY, LRS_GEOMETRY or TOPO_GEOMETRY for SPATIAL networks)
     * @param p_noOfHierarchyLevels specifies the number of hierarchy levels
     * @param directed specifies the direction of the links (TRUE for 
     *        DIRECTED and FALSE for UNDIRECTED)
     * @param p_nodeGeomMetadata for storing the nodes of the network
     * @param p_linkGeomMetadata for storing the links of the network
     * @param p_lrsGeomMetadata for storing the  lrs geometry 
     * @param p_pathGeomMetadata for storing the paths of the network
     * @param p_pathLinkTableName name of the table for storing path-links
     * @param p_linkCostColumn specifies the column used as link cost
     * @param p_nodeCostColumn specifies the column used as node cost
     * @param p_nodePartitionColumn specifies the partition column used in case of partitioned networks
     * @param p_noOfPartitions specifies the number of partitions
     * @param p_partitionTableName specifies the name of the partition table
     * @param complex specifies whether the network is a complex network
     */
    public NetworkMetadataImpl( String p_user,
                                String p_name, 
                                String geometry_type,
                                int p_noOfHierarchyLevels,
                                boolean directed,
                                GeometryMetadata p_nodeGeomMetadata,
                                GeometryMetadata p_linkGeomMetadata,
                                GeometryMetadata p_lrsGeomMetadata,
                                GeometryMetadata p_pathGeomMetadata,
                                String p_pathLinkTableName,
                                String p_linkCostColumn,
                                String p_nodeCostColumn,
				String p_nodePartitionColumn,
				int p_noOfPartitions,
                                String p_partitionTableName,
				boolean complex) {

	// Names are upper-cased the same way the connection-based constructor upper-cases the name it
	// queries with, e.g. "roads" becomes "ROADS"; null arguments stay null.
	if(p_user != null)p_user=p_user.toUpperCase();
	if(p_name != null)p_name=p_name.toUpperCase();
	if(p_pathLinkTableName != null)p_pathLinkTableName=p_pathLinkTableName.toUpperCase();
	if(p_linkCostColumn != null)p_linkCostColumn=p_linkCostColumn.toUpperCase();
	if(p_nodeCostColumn != null)p_nodeCostColumn=p_nodeCostColumn.toUpperCase();
	if(p_nodePartitionColumn != null)p_nodePartitionColumn=p_nodePartitionColumn.toUpperCase();
	if(p_partitionTableName != null)p_partitionTableName=p_partitionTableName.toUpperCase();

	this.p_user = p_user;
	this.p_name = p_name;
	this.p_nodeGeomMetadata = p_nodeGeomMetadata;
	this.p_linkGeomMetadata = p_linkGeomMetadata;
	this.p_lrsGeomMetadata = p_lrsGeomMetadata;
        this.p_pathGeomMetadata = p_pathGeomMetadata;
        this.p_pathLinkTableName = p_pathLinkTableName;
	// A null geometry type makes the network logical; a recognised name, matched ignoring case,
	// makes it spatial with that type, and any other string, such as "POINT", falls back to
	// logical with GEOMETRY_TYPE_NULL.
	if(geometry_type == null){
	    this.p_category = NetworkMetadata.CATEGORY_LOGICAL;
	    this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_NULL;
	}else{
	    this.p_category = NetworkMetadata.CATEGORY_SPATIAL;
	    if (geometry_type.equalsIgnoreCase("SDO_GEOMETRY")) {
		this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_SDO;
	    } else 
	    if (geometry_type.equalsIgnoreCase("LRS_GEOMETRY")) {
		this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_LRS;
	    } else 
		if (geometry_type.equalsIgnoreCase("TOPO_GEOMETRY")) {
		this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_TOPO;
	    } else {
		this.p_category = NetworkMetadata.CATEGORY_LOGICAL;
		this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_NULL;
	    }
	}
	// The boolean maps only to DIRECTED or UNDIRECTED; this constructor never produces
	// DIRECTION_TYPE_WEIGHTED_UNDIRECTED.
	if(directed){
	    this.p_linkDirection = NetworkMetadata.DIRECTION_TYPE_DIRECTED;
	}else{
	    this.p_linkDirection = NetworkMetadata.DIRECTION_TYPE_UNDIRECTED;
	}
	this.p_linkCostColumn = p_linkCostColumn;
	this.p_nodeCostColumn = p_nodeCostColumn;
	this.p_nodePartitionColumn = p_nodePartitionColumn;
	this.p_noOfPartitions = p_noOfPartitions;
	this.p_noOfHierarchyLevels = p_noOfHierarchyLevels;
	this.p_partitionTableName = p_partitionTableName;
	// p_type is set only for complex networks; otherwise it stays null, which isSimple reads as
	// simple.
	if(complex)//NETWORK_TYPE
	    this.p_type = Network.NETWORK_COMPLEX;
    }

    /**
     * Creates a NetworkMetadata Object without a node partition column
     */
    public NetworkMetadataImpl( String p_user,
                                String p_name, 
                                String geometry_type,
                                int p_noOfHierarchyLevels,
                                boolean directed,
                                GeometryMetadata p_nodeGeomMetadata,
                                GeometryMetadata p_linkGeomMetadata,
                                GeometryMetadata p_lrsGeomMetadata,
                                GeometryMetadata p_pathGeomMetadata,
                                String p_pathLinkTableName,
                                String p_linkCostColumn,
                                String p_nodeCostColumn,
				int p_noOfPartitions,
                                String p_partitionTableName,
				boolean complex) {

	// Delegates with null in place of the node partition column, so that field stays null.
	this(p_user,p_name,geometry_type,p_noOfHierarchyLevels,directed,
	     p_nodeGeomMetadata,p_linkGeomMetadata,p_lrsGeomMetadata,p_pathGeomMetadata,
	     p_pathLinkTableName,p_linkCostColumn,p_nodeCostColumn,null,
	     p_noOfPartitions,p_partitionTableName,complex);
    }

    /**
     * Creates a simple NetworkMetadata Object without a node partition column
     */
    public NetworkMetadataImpl( String p_user, 
                                String p_name, 
                                String geometry_type,
                                int p_noOfHierarchyLevels,
                                boolean directed,
                                GeometryMetadata p_nodeGeomMetadata,
                                GeometryMetadata p_linkGeomMetadata,
                                GeometryMetadata p_lrsGeomMetadata,
                                GeometryMetadata p_pathGeomMetadata,
                                String p_pathLinkTableName,
                                String p_linkCostColumn,
                                String p_nodeCostColumn,
				int p_noOfPartitions,
                                String p_partitionTableName){

	// Delegates with complex set to false, so p_type stays null and the network counts as simple.
	this(p_user,p_name,geometry_type,p_noOfHierarchyLevels,directed,
	     p_nodeGeomMetadata,p_linkGeomMetadata,p_lrsGeomMetadata,p_pathGeomMetadata,
	     p_pathLinkTableName,p_linkCostColumn,p_nodeCostColumn,
	     p_noOfPartitions,p_partitionTableName,false);
	
    }

    /**
     * Copies field by field, each GeometryMetadata into an object of the copy's own. The copy has
     * no owning network, topology or keyed user data.
     */
    public NetworkMetadataImpl(NetworkMetadata ms){
	
	// Strings and ints are copied as values; p_userData further down is assigned by reference, so
	// both objects then share the same user-data object.
	this.p_user = ms.getUser();
	this.p_name= ms.getName();
	this.p_nodeGeomMetadata= copy(ms.getNodeGeomMetadata());
	this.p_linkGeomMetadata= copy(ms.getLinkGeomMetadata());
	this.p_lrsGeomMetadata= copy(ms.getLRSGeomMetadata());
        this.p_pathGeomMetadata= copy(ms.getPathGeomMetadata());
        this.p_pathLinkTableName= ms.getPathLinkTableName();
        this.p_category= ms.getCategory();
        this.p_type= ms.getType();
        this.p_linkDirection= ms.getLinkDirection();
        this.p_linkCostColumn= ms.getLinkCostColumn();
        this.p_nodeCostColumn= ms.getNodeCostColumn();
        this.p_nodePartitionColumn= ms.getNodePartitionColumn();
        this.p_noOfHierarchyLevels= ms.getNoOfHierarchyLevels();
        this.p_noOfPartitions=ms.getNoOfPartitions();
        this.p_geometryType= ms.getGeometryType();
        this.p_partitionTableName= ms.getPartitionTableName();

	// The argument must be a NetworkMetadataImpl at run time, because hasPathSeqNo is reached
	// through a cast; any other implementation raises ClassCastException here.
	this.p_hasPathSeqNo= ((NetworkMetadataImpl)ms).hasPathSeqNo();
	this.p_userData= ms.getUserData();
	// The network ID is carried over even though the owning Network reference is not.
	this.p_networkID= ms.getNetworkID();
	this.p_nodeDurationColumn= ms.getNodeDurationColumn();
	this.p_linkDurationColumn= ms.getLinkDurationColumn();
	this.p_linkPartitionColumn= ms.getLinkPartitionColumn();
    }

    // The same table, column, SRID and dimensions in a new object; null stays null.
    private static GeometryMetadata copy(GeometryMetadata gm){
	if(gm==null)return null;
	// The copy is built from SRID and dimensions with a null table and column, then given both
	// names, so copying needs no database connection.
	GeometryMetadata copy=new GeometryMetadata(null,null,gm.getSrid(),gm.getNoOfDims());
	copy.setTableName(gm.getTableName());
	copy.setColumnName(gm.getColumnName());
	return copy;
    }

    /**
     * Reads the metadata row for the named network, as seen by the connection's current user, from
     * USER_SDO_NETWORK_METADATA. It throws NetworkDataException when no row matches and passes
     * SQLException on; the statement and result set are closed in the finally block whatever the
     * outcome.
     */
    public NetworkMetadataImpl( Connection conn,
                                String p_name )
        throws SQLException, NetworkDataException {

        Statement stmt = null;
        ResultSet rset = null;
        
        try {
            
	    // A null name throws NullPointerException here, before any statement is created.
	    p_name=p_name.toUpperCase();
            this.p_name = p_name;

            // escape quotes for use inside an SQL string literal
            String quotedName = p_name.replace("'", "''");

            stmt = conn.createStatement();

            // The owner comes from the JDBC connection metadata rather than from a column of the
            // view.
            this.p_user = conn.getMetaData().getUserName();

	    // Counting first lets a missing network fail with NetworkDataException instead of leaving
	    // an object whose fields were never filled in.
	    rset = stmt.executeQuery(
	     "SELECT COUNT(*) " +
	     "FROM USER_SDO_NETWORK_METADATA " +
	     " WHERE NETWORK = '" + quotedName + "'");
	    
	    int countTmp = 0;

		if (rset.next()) {
                   countTmp = rset.getInt(1);
		}

	    // The count result set is closed before rset is reassigned, so it is not left open while
	    // the second query runs on the same Statement.
	    if (rset != null) {
		rset.close();
	    }

	    if (countTmp == 0) {
		throw new NetworkDataException("\nMetadata not found!");
	    }
            
            rset = stmt.executeQuery("SELECT * " +
             "FROM USER_SDO_NETWORK_METADATA " +
             "WHERE NETWORK ='"+quotedName+"'");

	    /* now lets check if network_id is present in tables or not */
	    HashSet columnNames=NetworkUtility.getColumnNames(rset);
	    // Each flag starts true and is cleared when its column is absent; reading a column label
	    // that is not in the result set would raise SQLException.
	    boolean has_netID=true;
	    boolean has_nodepartition=true;
	    boolean has_linkpartition=true;
	    boolean has_node_durationcolumn=true;
	    boolean has_link_durationcolumn=true;
            boolean has_topology=true;
            
	    // When NETWORK_ID is absent, p_networkID keeps its default of 0.
	    if(!columnNames.contains("NETWORK_ID"))
		has_netID=false;

	    /* the partition, duration and topology columns are optional
	     * and are only read when present
	     */
	    if(!columnNames.contains("NODE_PARTITION_COLUMN"))
		has_nodepartition=false;

	    if(!columnNames.contains("LINK_PARTITION_COLUMN"))
		has_linkpartition=false;

	    if(!columnNames.contains("NODE_DURATION_COLUMN"))
		has_node_durationcolumn=false;

	    if(!columnNames.contains("LINK_DURATION_COLUMN"))
		has_link_durationcolumn=false;

	    if(!columnNames.contains("TOPOLOGY"))
		has_topology=false;


	    // Each matching row overwrites the same fields, so if several rows come back the values of
	    // the last one remain.
	    while (rset.next()) {
                
                String lookUpTableName = rset.getString("LRS_TABLE_NAME");
                String columnName = rset.getString("LRS_GEOM_COLUMN");
                
                // LRS metadata is dropped when either table or column is null, whereas the node,
                // link and path blocks below drop theirs only when both are null and otherwise
                // pass a possibly null part on to GeometryMetadata.
                if((lookUpTableName==null) || (columnName==null)){        
                    p_lrsGeomMetadata = null;
                }
                else{
                    p_lrsGeomMetadata = new GeometryMetadata(
                     conn,
                     lookUpTableName, 
                     columnName);
                }
                
                lookUpTableName = rset.getString("NODE_TABLE_NAME");
                columnName = rset.getString("NODE_GEOM_COLUMN");
                
                if((lookUpTableName==null) && (columnName==null)){  
                    p_nodeGeomMetadata = null;
                }
                else{
                    p_nodeGeomMetadata = new GeometryMetadata(
                     conn,
                     lookUpTableName,
                     columnName);
                }
                
                lookUpTableName = rset.getString("LINK_TABLE_NAME");
                columnName=rset.getString("LINK_GEOM_COLUMN");
                
                if((lookUpTableName==null) && (columnName==null)){
                    p_linkGeomMetadata = null;
                }else{
                    p_linkGeomMetadata = new GeometryMetadata(
                     conn,
                     lookUpTableName,
                     columnName);
                }
                
                lookUpTableName=rset.getString("PATH_TABLE_NAME");
                columnName=rset.getString("PATH_GEOM_COLUMN");
            
                if((lookUpTableName==null) && (columnName==null)){    
                    p_pathGeomMetadata = null;
                }else{
                    p_pathGeomMetadata = new GeometryMetadata(
                     conn,
                     lookUpTableName,
                     columnName);
                }
                
                lookUpTableName = rset.getString("PATH_LINK_TABLE_NAME");
                // The name is stored as returned, without upper-casing, and the same value is used
                // for the SEQ_NO check.
                this.p_pathLinkTableName = lookUpTableName;
		// the path-link table may not have a SEQ_NO column
		this.p_hasPathSeqNo = NetworkUtility.columnExists
		   (conn,lookUpTableName,"SEQ_NO");
                
                String category = rset.getString("NETWORK_CATEGORY");
                
                // A null category or "LOGICAL" in any case gives a logical network; any other
                // value, e.g. "SPATIAL", gives a spatial one.
                if(category==null || category.equalsIgnoreCase("LOGICAL"))
                    this.p_category = NetworkMetadata.CATEGORY_LOGICAL;
                else
                    this.p_category = NetworkMetadata.CATEGORY_SPATIAL;
                
		// A logical network gets GEOMETRY_TYPE_NULL whatever the GEOMETRY_TYPE column holds.
		if(this.p_category == NetworkMetadata.CATEGORY_LOGICAL)
		    this.p_geometryType =  NetworkMetadata.GEOMETRY_TYPE_NULL;
		else{
		    String geometry_type = rset.getString("GEOMETRY_TYPE");
		    // A spatial network with a null GEOMETRY_TYPE keeps its spatial category but gets
		    // GEOMETRY_TYPE_NULL.
		    if(geometry_type == null)
                        this.p_geometryType =  NetworkMetadata.GEOMETRY_TYPE_NULL;
                    else if (geometry_type.equalsIgnoreCase("SDO_GEOMETRY")) 
                        this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_SDO;
                    else if (geometry_type.equalsIgnoreCase("LRS_GEOMETRY")) 
                        this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_LRS;
                    else this.p_geometryType = NetworkMetadata.GEOMETRY_TYPE_TOPO;
                        // none of the above means it is topo geometry type.
                        // so we dont require to check against TOPO.
		}
                
                String linkDirection = rset.getString("LINK_DIRECTION");
                
                // A null direction defaults to directed; any other value besides "DIRECTED",
                // "UNDIRECTED" included, gives undirected, and the weighted undirected code is
                // never produced here.
                if(linkDirection==null || linkDirection.equalsIgnoreCase("DIRECTED"))
                    this.p_linkDirection = NetworkMetadata.DIRECTION_TYPE_DIRECTED;
                else 
                    this.p_linkDirection = NetworkMetadata.DIRECTION_TYPE_UNDIRECTED;

                // NETWORK_TYPE is stored verbatim, not upper-cased; isSimple compares it ignoring
                // case.
                this.p_type			= rset.getString("NETWORK_TYPE");
                this.p_linkCostColumn	= rset.getString("LINK_COST_COLUMN");
                this.p_nodeCostColumn	= rset.getString("NODE_COST_COLUMN");

		if(has_nodepartition)
		    this.p_nodePartitionColumn= rset.getString("NODE_PARTITION_COLUMN");
		if(has_linkpartition)
		    this.p_linkPartitionColumn= rset.getString("LINK_PARTITION_COLUMN");

                // JDBC getInt returns 0 for SQL NULL, so a null count arrives here as 0.
                this.p_noOfHierarchyLevels	= rset.getInt("NO_OF_HIERARCHY_LEVELS");
                this.p_partitionTableName	= rset.getString("PARTITION_TABLE_NAME");
                this.p_noOfPartitions	= rset.getInt("NO_OF_PARTITIONS");
		// A level count of 0, e.g. from a NULL column, becomes 1 so the network is
		// non-hierarchical; partitions keep 0 and are reported as 1 by the getter instead.
		if(this.p_noOfHierarchyLevels == 0)this.p_noOfHierarchyLevels=1;
		if(has_netID)this.p_networkID = rset.getInt("NETWORK_ID");

		if(has_node_durationcolumn)
		    this.p_nodeDurationColumn	= rset.getString("NODE_DURATION_COLUMN");
		if(has_link_durationcolumn)
		    this.p_linkDurationColumn	= rset.getString("LINK_DURATION_COLUMN");
                
                
		if(has_nodepartition)
                    this.p_nodePartitionColumn	= rset.getString("NODE_PARTITION_COLUMN");
		if(has_linkpartition)
                    this.p_linkPartitionColumn	= rset.getString("LINK_PARTITION_COLUMN");

		// This is the only place p_topology is set; it has no setter and is not copied or
		// serialized.
		if(has_topology) this.p_topology = rset.getString("TOPOLOGY");
            }     
            
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    public String getUser(){
        return p_user;
    }

    public String getName(){
        return p_name;
    }

    public int getCategory(){
        return p_category;
    }

    public String getType(){
        return p_type;
    }

    public int getLinkDirection(){
        return p_linkDirection;
    }

    public int getGeometryType(){
	return p_geometryType;
    }

    /**
     * Returns the single untyped slot; keyed values live apart in p_data and are read by
     * getUserData(String).
     */
    public Object getUserData(){
        return p_userData;
    }
    public void setUserData(Object obj){
	p_userData = obj;	
    }

    public GeometryMetadata getNodeGeomMetadata(){
        return p_nodeGeomMetadata;
    }

    public GeometryMetadata getLinkGeomMetadata(){
        return p_linkGeomMetadata;
    }

    public GeometryMetadata getLRSGeomMetadata(){
        return p_lrsGeomMetadata;
    }

    public GeometryMetadata getPathGeomMetadata(){
        return p_pathGeomMetadata;
    }

    public String getLinkCostColumn(){
        return p_linkCostColumn;
    }

    public String getNodeCostColumn(){
        return p_nodeCostColumn;
    }

    public String getNodePartitionColumn(){
        return p_nodePartitionColumn;
    }

    public String getLinkPartitionColumn(){
        return p_linkPartitionColumn;
    }

    public String getPartitionTableName(){
        return p_partitionTableName;
    }

    /**
     * Returns number of hierarchy levels in the network
     */
    public int getNoOfHierarchyLevels(){
        return p_noOfHierarchyLevels;
    }

    /**
     * A stored 0, e.g. from a NULL NO_OF_PARTITIONS, is reported as 1, so callers never see 0
     * partitions.
     */
    public int getNoOfPartitions(){
	return (p_noOfPartitions==0) ? 1 : p_noOfPartitions;
    }

    public String getPathLinkTableName(){
        return p_pathLinkTableName;
    }

    /**
     * True only above one level; the default of 1, and any 0 read from the view, give false.
     */
    public boolean isHierarchical(){
        return getNoOfHierarchyLevels()>1;
    }

    /**
     * Lists the main fields one per line; partition, duration, network ID and type fields are left
     * out. Geometry lines use GeometryMetadata.toString, and null metadata prints as "null".
     */
    public String toString() {       
        StringBuffer strOutput = new StringBuffer("");
        
        strOutput.append("User    Name:   ["+p_user+"]\n");
        strOutput.append("Network Name:   ["+p_name+"]\n");
        // The helpers turn the int codes into labels; an unrecognised geometry or direction code
        // prints as empty brackets.
        strOutput.append("Network Category:   ["+toNetworkCategory(p_category)+"]\n");
        strOutput.append("Geometry Type:  ["+toGeometryType(p_geometryType)+"]\n");
        strOutput.append("No. Of Hierarchy Levels: ["+p_noOfHierarchyLevels+"]\n");
        strOutput.append("Link    Dir.  :   ["+toLinkDirection(p_linkDirection)+"]\n");
        strOutput.append("Node    Table :  "+p_nodeGeomMetadata+"\n");
        strOutput.append("Link    Table :  "+p_linkGeomMetadata+"\n");
        strOutput.append("LRS     Table :  "+p_lrsGeomMetadata+"\n");
        strOutput.append("Path    Table :  "+p_pathGeomMetadata+"\n");
        strOutput.append("Path-Link Table: "+p_pathLinkTableName+"\n");
        strOutput.append("Link Cost Column: ["+p_linkCostColumn+"]\n");
        strOutput.append("Node Cost Column: ["+p_nodeCostColumn+"]\n");
        
        return strOutput.toString();
    }
    
    public boolean isSpatial(){
	if(p_category==CATEGORY_SPATIAL)return true;
	return false;
    }


    /**
     * Like isSpatial, this compares the stored code exactly; a code that is neither gives false
     * from both.
     */
    public boolean isLogical(){
	if(p_category==CATEGORY_LOGICAL)return true;
	return false;
    }

    /**
     * The complement of isUndirected, so any code other than the two undirected ones, unrecognised
     * ones included, counts as directed.
     */
    public boolean isDirected(){
	return !isUndirected();
    }
    
    /**
     * Both the plain and the weighted undirected codes count as undirected.
     */
    public boolean isUndirected(){
	if(p_linkDirection==DIRECTION_TYPE_UNDIRECTED ||
	   p_linkDirection==DIRECTION_TYPE_WEIGHTED_UNDIRECTED)return true;
	return false;
    }

    /**
     * As in every setter that follows this pattern, the field is changed first and the attached
     * network is then passed this object, so modifyElement sees the new value; with no network
     * attached the value is only stored.
     */
    public void setNoOfHierarchyLevels(int levels){
	this.p_noOfHierarchyLevels = levels;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }

    public void setNoOfPartitions(int partitions){
	this.p_noOfPartitions = partitions;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }

    public void setPartitionTableName(String partitionNames){
	this.p_partitionTableName = partitionNames;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }

    public boolean isSDOGeometry(){
        return p_geometryType == GEOMETRY_TYPE_SDO;
    }

    public boolean isLRSGeometry(){
        return p_geometryType == GEOMETRY_TYPE_LRS;
    }

    public boolean isTopoGeometry(){
        return p_geometryType == GEOMETRY_TYPE_TOPO;
    }

    /**
     * Writes the custom stream form: 22 values in a fixed order that readObject must mirror
     * exactly, so a new field needs a write here and a read at the same position there.
     * p_noOfPartitions is written raw, so a 0 survives the round trip and is still reported as 1.
     */
    private void writeObject(ObjectOutputStream s) throws IOException{

	s.writeObject(this.p_user);
	s.writeObject(this.p_name);
	s.writeObject(this.p_lrsGeomMetadata);
	s.writeObject(this.p_nodeGeomMetadata);
	s.writeObject(this.p_linkGeomMetadata);
	s.writeObject(this.p_pathGeomMetadata);
	s.writeInt(this.p_category);
	s.writeObject(this.p_type);
	s.writeInt(this.p_linkDirection);
	s.writeObject(this.p_linkCostColumn);
	s.writeObject(this.p_nodeCostColumn);
	s.writeObject(this.p_linkDurationColumn);
	s.writeObject(this.p_nodeDurationColumn);
	s.writeObject(this.p_nodePartitionColumn);
	s.writeObject(this.p_linkPartitionColumn);
	s.writeInt(this.p_noOfHierarchyLevels);
	s.writeInt(this.p_noOfPartitions);
	s.writeInt(this.p_geometryType);
	s.writeObject(this.p_partitionTableName);
        s.writeInt(this.p_networkID);
	s.writeObject(this.p_pathLinkTableName);
	s.writeBoolean(this.p_hasPathSeqNo);
    }

    /**
     * Fields must be read in exactly the order writeObject writes them. p_userData, p_topology,
     * p_data and p_network are not part of this stream and are not restored here.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException{
        this.p_user =		(String)s.readObject();
        this.p_name = 		(String)s.readObject();
        this.p_lrsGeomMetadata =(GeometryMetadata)s.readObject();
        this.p_nodeGeomMetadata =(GeometryMetadata)s.readObject();
        this.p_linkGeomMetadata =(GeometryMetadata)s.readObject();
        this.p_pathGeomMetadata =(GeometryMetadata)s.readObject();
        this.p_category = 	s.readInt();
        this.p_type = 		(String)s.readObject();
        this.p_linkDirection = 	s.readInt();
        this.p_linkCostColumn = (String)s.readObject();
        this.p_nodeCostColumn = (String)s.readObject();
        this.p_linkDurationColumn = (String)s.readObject();
        this.p_nodeDurationColumn = (String)s.readObject();
        this.p_nodePartitionColumn= (String)s.readObject();
        this.p_linkPartitionColumn= (String)s.readObject();
        this.p_noOfHierarchyLevels = s.readInt();
        this.p_noOfPartitions =     s.readInt();
        this.p_geometryType = 	s.readInt();
        this.p_partitionTableName = (String)s.readObject();
        this.p_networkID = 	s.readInt();
        this.p_pathLinkTableName = (String)s.readObject();
        this.p_hasPathSeqNo = s.readBoolean();
    }

    
    /**
     * Any code other than CATEGORY_LOGICAL is labelled SPATIAL.
     */
    private String toNetworkCategory(int category) {
        
        String category_str = "";
        
        switch(category){
            case NetworkMetadata.CATEGORY_LOGICAL: 
                category_str = "LOGICAL";
                break;
            default:
                category_str = "SPATIAL";
        }
        
        return category_str;
    }
    
    /**
     * GEOMETRY_TYPE_NULL and unknown codes leave the empty string, so a logical network prints
     * "Geometry Type:  []".
     */
    private String toGeometryType(int geometryType) {
        
        String geometryType_str = "";
        
        switch(geometryType) {
            case   NetworkMetadata.GEOMETRY_TYPE_SDO: 
                geometryType_str = "SDO_GEOMETRY";
                break;
            case NetworkMetadata.GEOMETRY_TYPE_LRS:
                geometryType_str = "LRS_GEOMETRY";
                break;
            case NetworkMetadata.GEOMETRY_TYPE_TOPO:
		geometryType_str = "TOPO_GEOMETRY";
        }
        
        return geometryType_str;
    }
    
    /**
     * Both undirected codes print as UNDIRECTED; an unknown code gives the empty string.
     */
    private String toLinkDirection(int linkDirection) {
        
        String linkDirection_str = "";
        
        switch(linkDirection) {
            case   NetworkMetadata.DIRECTION_TYPE_UNDIRECTED: 
                linkDirection_str = "UNDIRECTED";
                break;
            case NetworkMetadata.DIRECTION_TYPE_WEIGHTED_UNDIRECTED:
                linkDirection_str = "UNDIRECTED";
                break;
            case NetworkMetadata.DIRECTION_TYPE_DIRECTED: 
                linkDirection_str = "DIRECTED";
                break;
        }
        
        return linkDirection_str;
    }
    

    /**
     * Codes other than the two categories are ignored without storing or notifying. Changing the
     * category does not alter the stored geometry type.
     */
    public void setCategory(int category){
	if(!(category==CATEGORY_LOGICAL || category==CATEGORY_SPATIAL))return;
	this.p_category = category;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }

    /**
     * The copy constructor reads this through a cast, since it is not part of the calls it makes
     * on NetworkMetadata.
     */
    public boolean hasPathSeqNo(){return this.p_hasPathSeqNo;}

    /**
     * The returned copy comes from the copy constructor, so it leaves out the same fields.
     */
    public Object clone(){
	try{
	    super.clone();
	}catch(Exception e){};
	return new NetworkMetadataImpl(this);
    }

    public int getNetworkID(){
	return this.p_networkID;
    }

    public Network getNetwork(){
	return this.p_network;
    }

    /**
     * Only stores the reference and does not notify; passing null detaches the owner so later
     * setters stop calling modifyElement.
     */
    public void setNetwork(Network n){
	this.p_network=n;
    }

    public void setNodeGeomMetadata(GeometryMetadata n_gm){
	this.p_nodeGeomMetadata = n_gm;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setLinkGeomMetadata(GeometryMetadata l_gm){
	this.p_linkGeomMetadata = l_gm;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setPathGeomMetadata(GeometryMetadata p_gm){
	this.p_pathGeomMetadata = p_gm;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setLRSGeomMetadata(GeometryMetadata lr_gm){
	this.p_lrsGeomMetadata = lr_gm;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setLinkCostColumn(String lc){
	this.p_linkCostColumn = lc;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setNodeCostColumn(String nc){
	this.p_nodeCostColumn = nc;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setNodePartitionColumn(String np){
	this.p_nodePartitionColumn = np;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setLinkPartitionColumn(String lp){
	this.p_linkPartitionColumn = lp;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setType(String nt){
	this.p_type = nt;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    /**
     * Only the three direction codes are accepted; any other value is ignored without storing or
     * notifying.
     */
    public void setLinkDirection(int ld){
	if(!(ld==DIRECTION_TYPE_WEIGHTED_UNDIRECTED ||
	     ld==DIRECTION_TYPE_UNDIRECTED ||
	     ld==DIRECTION_TYPE_DIRECTED))return;
	this.p_linkDirection = ld;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setGeometryType(int gt){
	// On a logical network any requested type becomes GEOMETRY_TYPE_NULL and the method returns
	// without notifying, so setCategory(CATEGORY_SPATIAL) must come first for the requested type
	// to be kept.
	if(isLogical()){this.p_geometryType=GEOMETRY_TYPE_NULL;return;}
	this.p_geometryType = gt;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }

    /**
     * A type equal to Network.NETWORK_COMPLEX, ignoring case, is complex; null or any other string
     * is simple.
     */
    public boolean isSimple(){
	if(this.p_type==null)
	    return true;/**default is simple */
	if(this.p_type.equalsIgnoreCase(Network.NETWORK_COMPLEX))
	    return false;
	return true;
    }

    public boolean isComplex(){
	return !isSimple();
    }

    public void setNodeDurationColumn(String nd){
	this.p_nodeDurationColumn = nd;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public void setLinkDurationColumn(String ld){
	this.p_linkDurationColumn = ld;
	if(p_network!=null)((NetworkImpl)p_network).modifyElement(this);
    }
    public String getNodeDurationColumn(){
	return this.p_nodeDurationColumn;
    }

    public String getLinkDurationColumn(){
	return this.p_linkDurationColumn;
    }

    /**
     * 0 and 1 stored partitions both give false, because the getter reports 0 as 1.
     */
    public boolean isPartitioned(){
	return getNoOfPartitions()>1;
    }


    /**
     * Non-null only after the connection-based constructor read a TOPOLOGY column; copies and
     * deserialized objects return null.
     */
    public String getTopology(){return this.p_topology;}
    /**
     * The map is created on first use; a repeated key replaces its earlier value, and this map is
     * independent of the single slot set by setUserData(Object).
     */
    public void setUserData(String key, Object value){
	if(p_data==null)
	    p_data=new HashMap();
	p_data.put(key,value);
    }
    /**
     * Returns null both when no keyed value was ever stored and when the key is simply absent; the
     * two cases cannot be told apart.
     */
    public Object getUserData(String key){
	if(p_data==null)
	    return null;
	return p_data.get(key);
    }

}
