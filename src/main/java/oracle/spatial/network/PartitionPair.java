package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Partitions a network stored in the database into a given number of
 * parts, as <code>PartitionKmeans</code> does. It only adds a way to ask
 * for the external cost without arguments.
 */
class PartitionPair extends PartitionKmeans {

	/**
	 * Same requirements as the <code>PartitionKmeans</code> constructor.
	 * @param con the database connection
	 * @param name the name of the network
	 * @param numOfPartitions the number of partitions
	 */
	public PartitionPair(Connection con, String name, int numOfPartitions)
			throws SQLException, NetworkDataException {
		super(con, name, numOfPartitions);
	}

	/**
	 * Returns the summed cost of the links whose end nodes lie in different
	 * partitions, as the node table's partition ids stand now.
	 * @return the external cost, as getExternalCost(true) gives it
	 */
	public double getExternalCost() {
		return getExternalCost(true);
	}
}
