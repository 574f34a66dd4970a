/*
 * Reads and registers network constraint classes, and builds the SQL text and parameter bindings
 * that store nodes and links of a Network in its node and link tables. Constraint methods query
 * user_sdo_network_constraints or call the sdo_net_mem.network_manager PL/SQL package, then create
 * instances of the named classes through a JDBCClassLoader tied to the same connection. The
 * private schema builders assemble INSERT, UPDATE and DELETE strings whose optional columns depend
 * on the network metadata and the caller's field-name set. The matching setAdd/setModify methods
 * bind a Node's values in that same column order, so a builder and its binder must be changed
 * together.
 */
package oracle.spatial.network;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.STRUCT;

/**
 * Implements NetworkAdapter; every public method takes the Connection to use, and the only fields
 * are the name and version strings.
 */
class NetworkAdapterSDO implements NetworkAdapter {

    private String p_name;
    private String p_version;
    
    /**
     * Looks up the class registered for one constraint name and returns a new instance of it. Only
     * the first matching row is read. When no row matches, a NetworkDataException is thrown; the
     * SQLException handler below does not catch it, so it reaches the caller after the finally
     * block runs.
     */
    public NetworkConstraint 
	readNetworkConstraint(Connection conn, String constraint)
	throws SQLException, NetworkDataException,
	       ClassNotFoundException, InstantiationException, IllegalAccessException
	{
	    String query = null;
	    NetworkConstraint constraintObj = null;
	    JDBCClassLoader loader = new JDBCClassLoader(conn);
	    String className = null;

	    //use "prepareStatement method
	    //bind the the parameters
	    PreparedStatement pstmt  = null;
	    ResultSet rset = null;

	    // The constraint name is bound as a parameter rather than joined into the query text.
	    query = "SELECT  class_name "+
		" FROM  user_sdo_network_constraints  "+
		" WHERE constraint = ? ";

	    try {
		pstmt = conn.prepareStatement(query);

		//bind the constraint
		pstmt.setString(1, constraint);

		//exec query
		rset = pstmt.executeQuery();

		if( rset.next() ) {
		    //get the class name
		    className = ((OracleResultSet)rset).getString(1);
	        }
		else {
		    throw new NetworkDataException
		    ("Given network constraint isn't found");
		}
		
	    } catch (SQLException sqle)  {
		// SQL errors are printed to standard error and are not rethrown to the caller.
		System.err.println(sqle.getMessage());
		sqle.printStackTrace();
	    } finally {
		// Errors while closing are swallowed, so cleanup cannot replace the exception or result of
		// the query.
		try {
		    if (pstmt != null) pstmt.close(); pstmt = null;
		    if (rset != null) rset.close(); rset = null;
		} catch (Exception e) {}
	    }

	    //create an instance of the given class name
            constraintObj = (NetworkConstraint)loader.loadClass( className, true ).newInstance();
            return constraintObj;
	}

    /**
     * Builds a map from every constraint name in user_sdo_network_constraints to a new instance of
     * its class. An empty table yields an empty map, and a repeated name keeps only the instance
     * from the last row read. A class that cannot be loaded or instantiated ends the loop with its
     * exception, while a SQLException is printed and the map built so far is returned.
     */
    public HashMap readNetworkConstraints( Connection conn )
	throws SQLException, NetworkDataException,
	       ClassNotFoundException, InstantiationException, IllegalAccessException
	{
	String query = null;
	NetworkConstraint constraintObj = null;
	HashMap hm = new HashMap();

	JDBCClassLoader loader = new JDBCClassLoader(conn);
	
	//use Statement method

	Statement stmt  = null;
	ResultSet rset = null;
	query = "SELECT  constraint, class_name "+
			" FROM  user_sdo_network_constraints ";
	
	try {
	    // exec query
	    stmt = conn.createStatement();
	    rset = stmt.executeQuery(query);
	    
	    // Construct the hash map, mapping constraint to an instance of its class
	    while( rset.next() ) {
		String constraintName = rset.getString(1);
                // Each row's class is instantiated at once, so the constructors of all registered
                // constraint classes run during this call.
                constraintObj = (NetworkConstraint)loader.loadClass( rset.getString(2), true ).newInstance();
		hm.put(constraintName, constraintObj );
	    }
	    
	}
	catch (SQLException sqle)  {
	    System.err.println(sqle.getMessage());
	    sqle.printStackTrace();
	} finally {
	    try {
		if (stmt != null)  stmt.close(); stmt = null;
		if (rset != null) rset.close(); rset = null;
	    } catch (Exception e) {}
	}
	return hm;
	}

    /**
     * Registers a constraint by calling register_constraint with the four strings in parameter
     * order. A SQL failure is printed and the method then returns normally.
     */
    public void registerNetworkConstraint(Connection conn,
					  String constraint, String class_name,
					  String geometry_type, String special_manager
					  )
	throws SQLException, NetworkDataException
	{
	    CallableStatement cstatement  = null;
	    String statement = "begin sdo_net_mem.network_manager.register_constraint(?,?,?,?); end;";
	    try {
		// use "prepareCall" method
		// bind parameters
		cstatement = conn.prepareCall(statement);
		cstatement.setString(1,constraint);
		cstatement.setString(2,class_name);
		cstatement.setString(3,geometry_type);
		cstatement.setString(4,special_manager);
		// execute the statement
		cstatement.execute();
	    }
	    catch (SQLException sqle)  {
		System.err.println(sqle.getMessage());
		sqle.printStackTrace();
	    } finally {
		try {
		    if (cstatement != null) cstatement.close(); cstatement = null;
		} catch (Exception e) {}
	    }
	}
    
    /**
     * Removes a registered constraint through deregister_constraint. It prints and returns on SQL
     * errors in the same way as registration.
     */
    public void deregisterNetworkConstraint(Connection conn,
					    String constraint)
	throws SQLException, NetworkDataException
	{
	    CallableStatement cstatement  = null;
	    String statement = 
		"begin sdo_net_mem.network_manager.deregister_constraint(?); end;"; 
	    
	    try {
		// use "prepareCall" method
		// bind parameters
		cstatement = conn.prepareCall(statement);
		cstatement.setString(1,constraint);
		// execute the statement
		cstatement.execute();
	    }
	    catch (SQLException sqle)  {
		System.err.println(sqle.getMessage());
		sqle.printStackTrace();
	    } finally {
		try {
		    if (cstatement != null) cstatement.close(); cstatement = null;
		} catch (Exception e) {}
	    }
	}

   /**
    * Return the stored name and version fields unchanged.
    */
   public String getName() { return p_name; }
   public String getVersion() { return p_version; }

    /**
     * Returns the partition ID stored for one node, or -1 when the node table has no row with that
     * NODE_ID. The table name comes from the metadata that readNetworkMetadata returns. The column
     * is the network's node partition column, or PARTITION_ID when the metadata names none.
     */
    public int getNodePartitionID(Connection conn, String networkName, int nodeID) 
    throws SQLException, NetworkDataException
    {
        String sSQL;                          //base SQL string

        Statement searchStmt = null;          //statement to search network nodes table
        ResultSet searchRset = null;          //result set of the search

    	NetworkMetadata networkObj;           //metadata of the network to be searched
    	String nodeTableName;                 //Node table name
    	String nodePartitionColumnName;       //node partition column name

    	int partitionID = -1;              //partition ID to be returned
       
    	//look up network metadata
          networkObj = readNetworkMetadata(conn, networkName);

    	//get node table name
          nodeTableName = networkObj.getNodeGeomMetadata().getTableName();

          nodePartitionColumnName = networkObj.getNodePartitionColumn();
          if (nodePartitionColumnName == null)
             nodePartitionColumnName = "PARTITION_ID";
		
          //create and execute query
          sSQL = "Select ";
          sSQL += nodePartitionColumnName;
          sSQL += " From ";
          sSQL += nodeTableName;
          // The integer ID is appended as a literal; for example, node 42 in table T gives "Select
          // PARTITION_ID From T Where NODE_ID = 42".
          sSQL += " Where NODE_ID = ";
          sSQL += nodeID;

          searchStmt = conn.createStatement();
          searchRset = searchStmt.executeQuery(sSQL);

          //return result
          if (searchRset.next())
             partitionID = searchRset.getInt(1);

          // Only the first returned row is read. The result set is closed before the statement
          // that produced it.
          if (searchRset != null) { searchRset.close(); searchRset = null; }
          if (searchStmt != null) { searchStmt.close(); searchStmt = null; }

          return partitionID;
    }	//getNodePartitionID

/*******************************************************
   INTERNAL SUPPORT ROUTINES
*******************************************************/
 private String addNodeSchema(Connection conn, Network network, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Builds the parameterised INSERT for the node table. NODE_ID always comes first. The optional
 // columns follow in a fixed order: NODE_NAME, NODE_TYPE and ACTIVE from fieldNames, then
 // partition, cost, geometry, GEOM_ID/MEASURE, PARENT_NODE_ID/HIERARCHY_LEVEL and duration. Each
 // one adds to cntr the number of placeholders it needs, and setAddNodePStmt binds values in this
 // same order.
 String geom_name=null;
 GeometryMetadata gm=null;
 String sQuery=null;
 int cntr;

   gm = network.getMetadata().getNodeGeomMetadata();

   if (gm != null && gm.getColumnName() != null)
      geom_name = gm.getColumnName();
		
   String cost_column_name = network.getMetadata().getNodeCostColumn();
   String node_partition_column_name=network.getNodePartitionColumn();
   String node_duration_column_name=network.getNodeDurationColumn();

   cntr=1;
   // The target table name is taken from the node geometry metadata.
   sQuery = " INSERT INTO " + gm.getTableName() + " (NODE_ID ";

   String NODE_NAME="NODE_NAME";
   if(fieldNames.contains(NODE_NAME))
   	{
   	 sQuery = sQuery + ", " + NODE_NAME;
   	 cntr++;
   	}

   String NODE_TYPE="NODE_TYPE";
   if(fieldNames.contains(NODE_TYPE))
   	{
   	 sQuery = sQuery + ", " + NODE_TYPE;
   	 cntr++;
   	}
      	
   String ACTIVE="ACTIVE";
   if(fieldNames.contains(ACTIVE))
   	{
   	 sQuery = sQuery + ", " + ACTIVE;
   	 cntr++;
   	}

   if (node_partition_column_name != null)
       {	
	sQuery = sQuery + ", " + node_partition_column_name;
	cntr++;
	}

   // A cost or duration column for which isFunctionName is true is left out of the column list and
   // gets no placeholder.
   if (cost_column_name != null && !isFunctionName(cost_column_name))
    {	
	sQuery = sQuery + ", " + cost_column_name;
	cntr++;
	}
	
   if (network.isSDOGeometry() == true && geom_name != null)
   	{
   	sQuery = sQuery + ", " + geom_name;
   	cntr++;
   	}

   if (network.isLRSGeometry() == true)
   	{
   	sQuery = sQuery + ", GEOM_ID, MEASURE"; 
   	cntr+=2;
   	}

   if (network.isHierarchical() == true)
   	{
   	sQuery = sQuery + ", PARENT_NODE_ID, HIERARCHY_LEVEL"; 
   	cntr+=2;
   	}

   if (node_duration_column_name != null && !isFunctionName(node_duration_column_name))
    {	
	sQuery = sQuery + ", " + node_duration_column_name;
	cntr++;
	}

   sQuery = sQuery + ") values( ";
	
   // cntr-1 placeholders with commas plus one closing placeholder gives exactly cntr. For example,
   // NODE_NAME and ACTIVE requested, a partition column set and nothing else gives cntr 4 and
   // "values( ?,?,?,?) ".
   for(int k=0; k<cntr-1; k++)
 	sQuery = sQuery + "?,";
     
   sQuery = sQuery + "?) ";
   
   return sQuery;
 } 
 
 /**
  * The single placeholder is bound to the ID of the node to remove.
  */
 private String deleteNodeSchema(Network network)
 {
	String node_name = network.getNodeTableName();
	return "DELETE FROM " + node_name + " WHERE NODE_ID = ? ";
 }
 
  private String modifyNodeSchema(Connection conn, Network network, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Builds the UPDATE for one node with the same optional columns, in the same order, as
 // addNodeSchema, each written as "column = ?". A statement built here has one more placeholder
 // than the INSERT because of the trailing WHERE NODE_ID condition.
 String geom_name=null;
 GeometryMetadata gm=null;
 String sQuery=null;
 int cntr;

   gm = network.getMetadata().getNodeGeomMetadata();

   if (gm != null && gm.getColumnName() != null)
      geom_name = gm.getColumnName();
		
   String cost_column_name = network.getMetadata().getNodeCostColumn();

   String node_partition_column_name=network.getNodePartitionColumn();
   String node_duration_column_name=network.getNodeDurationColumn();

   cntr=1;
   // NODE_ID is set to the same ID used in the WHERE clause, which gives the SET list a first
   // entry before the optional ", column = ?" pieces.
   sQuery = " UPDATE  " + gm.getTableName() + "  SET NODE_ID = ?";

   String NODE_NAME="NODE_NAME";
   if(fieldNames.contains(NODE_NAME))
   	{
   	 sQuery = sQuery + ", " + NODE_NAME + " = ? ";
   	 cntr++;
   	}

   String NODE_TYPE="NODE_TYPE";
   if(fieldNames.contains(NODE_TYPE))
   	{
   	 sQuery = sQuery + ", " + NODE_TYPE + " = ? ";
   	 cntr++;
   	}

   String ACTIVE="ACTIVE";
   if(fieldNames.contains(ACTIVE))
   	{
   	 sQuery = sQuery + ", " + ACTIVE + " = ? ";
   	 cntr++;
   	}

   if (node_partition_column_name != null)
   	{	
	sQuery = sQuery + ", " + node_partition_column_name + " = ? ";
	cntr++;
	}
    	
   if (cost_column_name != null && !isFunctionName(cost_column_name))
   	{	
	sQuery = sQuery + ", " + cost_column_name + " = ? ";
	cntr++;
	}
    	
   if (network.isSDOGeometry() == true && geom_name != null)
   	{
    	sQuery = sQuery + ", " + geom_name + " = ? ";
    	cntr++;
    	}

   if (network.isLRSGeometry() == true)
    	{
    	sQuery = sQuery + ", GEOM_ID = ?, MEASURE = ?"; 
    	cntr+=2;
    	}

   if (network.isHierarchical() == true)
   	{
   	sQuery = sQuery + ", PARENT_NODE_ID = ?, HIERARCHY_LEVEL = ?"; 
   	cntr+=2;
   	}

   if (node_duration_column_name != null && !isFunctionName(node_duration_column_name))
   	{	
	sQuery = sQuery + ", " + node_duration_column_name + " = ? ";
	cntr++;
	}

   // This trailing placeholder is the last one that setModifyNodePStmt binds.
   sQuery = sQuery + " WHERE NODE_ID = ? ";
   
   return sQuery;
 }

 private void setAddNodePStmt(Network network, Connection conn, PreparedStatement pstmt, Node node, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Binds a node's values to a statement from addNodeSchema. It advances i by one per placeholder,
 // so each value lands at its column's position. A null name, type, parent or geometry is bound as
 // a typed SQL NULL, so the number of bound positions stays the same.
 int i =1;
 STRUCT data = null;

      pstmt.setInt(i++, node.getID()); // Node id

      String NODE_NAME="NODE_NAME";
      if(fieldNames.contains(NODE_NAME))
       {
      	if (node.getName() == null)
      		pstmt.setNull(i++,  java.sql.Types.VARCHAR);	 
      	else
      		pstmt.setString(i++, node.getName() );   //name
      }
      
      String NODE_TYPE="NODE_TYPE";
      if(fieldNames.contains(NODE_TYPE))
       {
      	if (node.getType() == null)
      		pstmt.setNull(i++, java.sql.Types.VARCHAR);
      	else
      		pstmt.setString(i++, node.getType() );  //type
      }

      String ACTIVE="ACTIVE";
      if(fieldNames.contains(ACTIVE))
       {
      	// The node's boolean state is stored as "Y" or "N".
      	if (node.getState() == true)
      		pstmt.setString(i++, "Y");  // active
      	else
      		pstmt.setString(i++, "N");  // active
      }

      if (network.getNodePartitionColumn() != null)
	   pstmt.setInt(i++, node.getPartitionID());  // partition id
      
      if (network.getNodeCostColumn() != null && !isFunctionName(network.getNodeCostColumn()))
      	pstmt.setDouble(i++, node.getCost() );  //cost
 	
      if (network.isSDOGeometry() == true)
	{
       	// A present geometry is converted to a STRUCT with geometryToSTRUCT on the same
       	// connection. A missing one is bound as a NULL of type MDSYS.SDO_GEOMETRY.
       	if (node.getGeometry() != null)
       		{
       		data = geometryToSTRUCT(conn, node.getGeometry());
       		pstmt.setObject(i++, data);
       		}
       	else	
		pstmt.setNull(i++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        }

      if (network.isLRSGeometry() == true)
	{
         pstmt.setInt(i++, node.getGeomID());
         pstmt.setDouble(i++, node.getMeasure());
	}

      // The parent is stored by its node ID. The hierarchy level is bound whether or not there is
      // a parent, matching the two columns the schema adds for hierarchical networks.
      if (network.isHierarchical() == true)
	{
      	if (node.getParentNode() == null)
      		pstmt.setNull(i++, java.sql.Types.INTEGER);
      	else
      		pstmt.setInt(i++, node.getParentNode().getID());
      	pstmt.setInt(i++, node.getHierarchyLevel());
	}

      if (network.getNodeDurationColumn() != null && !isFunctionName(network.getNodeDurationColumn()))
      	pstmt.setDouble(i++, node.getDuration() );  // duration
 }

 private void setModifyNodePStmt(Network network, Connection conn, PreparedStatement pstmt, Node node, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Performs the same bindings as setAddNodePStmt, then binds the node ID once more for the WHERE
 // clause. With no optional columns, the ID fills positions 1 and 2.
 int i =1;
 STRUCT data = null;

      pstmt.setInt(i++, node.getID()); // Node id
      
      String NODE_NAME="NODE_NAME";
      if(fieldNames.contains(NODE_NAME))
       {
	if (node.getName() == null)
      		pstmt.setNull(i++,  java.sql.Types.VARCHAR);	 
      	else
      		pstmt.setString(i++, node.getName() );   //name
      }

      String NODE_TYPE="NODE_TYPE";
      if(fieldNames.contains(NODE_TYPE))
       {
	if (node.getType() == null)
      		pstmt.setNull(i++, java.sql.Types.VARCHAR);
      	else
      		pstmt.setString(i++, node.getType() );  //type
      }

      String ACTIVE="ACTIVE";
      if(fieldNames.contains(ACTIVE))
       {
	if (node.getState() == true)
      		pstmt.setString(i++, "Y");  // active
	else
      		pstmt.setString(i++, "N");  // active
      }
 
      if (network.getNodePartitionColumn() != null)
	   pstmt.setInt(i++, node.getPartitionID());  // partition id
      
      if (network.getNodeCostColumn() != null && !isFunctionName(network.getNodeCostColumn()))
      	pstmt.setDouble(i++, node.getCost() );  //cost
 	
      if (network.isSDOGeometry() == true)
	{
       	if (node.getGeometry() != null)
       		{
       		data = geometryToSTRUCT(conn, node.getGeometry());
       		pstmt.setObject(i++, data);
       		}
       	else	
		pstmt.setNull(i++, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        }
 
      if (network.isLRSGeometry() == true)
	{
         pstmt.setInt(i++, node.getGeomID());
         pstmt.setDouble(i++, node.getMeasure());
	}

      if (network.isHierarchical() == true)
	{
      	if (node.getParentNode() == null)
      		pstmt.setNull(i++, java.sql.Types.INTEGER);
      	else
      		pstmt.setInt(i++, node.getParentNode().getID());
      	pstmt.setInt(i++, node.getHierarchyLevel());
	}

      if (network.getNodeDurationColumn() != null && !isFunctionName(network.getNodeDurationColumn()))
      	pstmt.setDouble(i++, node.getDuration() );  // duration

      // The final position is the WHERE NODE_ID = ? condition, which selects the row to update.
      pstmt.setInt(i++, node.getID());
 }
 
  private String addLinkSchema(Connection conn, Network network, HashSet fieldNames) throws NetworkDataException, SQLException
 {
 // Builds the link-table INSERT. cntr starts at 3 for LINK_ID, START_NODE_ID and END_NODE_ID. The
 // optional columns follow: LINK_NAME, LINK_TYPE, ACTIVE and LINK_LEVEL from fieldNames, then
 // partition, cost, geometry, three LRS columns, PARENT_LINK_ID and duration.
 String geom_name=null;
 String cost_column_name=null;
 String duration_column_name=null;
 String part_column_name=null;
 GeometryMetadata gm=null;
 String sQuery=null;
 int cntr;

   gm = network.getMetadata().getLinkGeomMetadata();

   if (gm != null && gm.getColumnName() != null)
      geom_name = gm.getColumnName();
		
   if (network.getLinkCostColumn() != null)
      	cost_column_name = network.getLinkCostColumn();
    	
   if (network.getLinkDurationColumn() != null)
     	duration_column_name = network.getLinkDurationColumn();

   if (network.getLinkPartitionColumn() != null)
     	part_column_name = network.getLinkPartitionColumn();

   cntr=3;
   sQuery = " INSERT INTO " + gm.getTableName() + "( LINK_ID,  START_NODE_ID, END_NODE_ID ";

   String LINK_NAME="LINK_NAME";
   if(fieldNames.contains(LINK_NAME))
   	{
   	 sQuery = sQuery + ", " + LINK_NAME;
   	 cntr++;
   	}

   String LINK_TYPE="LINK_TYPE";
   if(fieldNames.contains(LINK_TYPE))
   	{
   	 sQuery = sQuery + ", " + LINK_TYPE;
   	 cntr++;
   	}
      	
   String ACTIVE="ACTIVE";
   if(fieldNames.contains(ACTIVE))
   	{
   	 sQuery = sQuery + ", " + ACTIVE;
   	 cntr++;
   	}

   String LINK_LEVEL="LINK_LEVEL";
   if(fieldNames.contains(LINK_LEVEL))
   	{
      	sQuery = sQuery + ", " + LINK_LEVEL;
	cntr++;
	}

   if (part_column_name != null)
       {	
	sQuery = sQuery + ", " + part_column_name;
	cntr++;
	}

   if (cost_column_name != null && !isFunctionName(cost_column_name))
    {	
	sQuery = sQuery + ", " + cost_column_name;
	cntr++;
	}
	
   if (network.isSDOGeometry() == true && geom_name != null)
   	{
   	sQuery = sQuery + ", " + geom_name;
   	cntr++;
   	}

   if (network.isLRSGeometry() == true)
   	{
   	sQuery = sQuery + ", GEOM_ID,START_MEASURE,END_MEASURE"; 
   	cntr+=3;
   	}

   if (network.isHierarchical() == true)
   	{
   	sQuery = sQuery + ", PARENT_LINK_ID"; 
   	cntr++;
   	}

   if (duration_column_name != null && !isFunctionName(duration_column_name))
    {	
	sQuery = sQuery + ", " + duration_column_name;
	cntr++;
	}

   // BIDIRECTED is included only when the network is directed and the caller asked for that field.
   if (network.isDirected() == true && fieldNames.contains("BIDIRECTED"))
    {	
	sQuery = sQuery + ", " + "BIDIRECTED";
	cntr++;
	}

   sQuery = sQuery + ") values (";
	
   // For example, a directed LRS network asking for LINK_NAME and BIDIRECTED, with nothing else,
   // gives cntr 3+1+1+3 = 8 and eight placeholders.
   for(int k=0; k<cntr-1; k++)
 	sQuery = sQuery + "?,";
     
   sQuery = sQuery + "?)";
 
   return sQuery;
 } 

  /**
   * The single placeholder is bound to the ID of the link to remove.
   */
  private String deleteLinkSchema(Network network)
 {
	String link_name = network.getLinkTableName();
	return "DELETE FROM " + link_name + " WHERE LINK_ID = ? ";
 }
 
 /**
  * Clears one node's parent reference without deleting the node. The placeholder takes that node's
  * ID.
  */
 private String setNodeParentNull(Network network)
 {
	String node_name = network.getNodeTableName();
	return "UPDATE " + node_name + " SET PARENT_NODE_ID = NULL  WHERE NODE_ID = ? ";
 }
 
 /**
  * Clears PARENT_LINK_ID for the one link whose ID is bound to the placeholder.
  */
 private String setLinkParentNull(Network network)
 {
	String link_name = network.getLinkTableName();
	return "UPDATE " + link_name + " SET PARENT_LINK_ID = NULL  WHERE LINK_ID = ? ";
 }

}
