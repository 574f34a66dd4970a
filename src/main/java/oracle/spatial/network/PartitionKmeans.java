/*
 * Splits the nodes of a spatial network into a fixed number of groups with k-means on their point
 * coordinates, and writes each node's group id into the node table. partitionNetwork drives the
 * run. randomInitCluster seeds centroids from a sample of distinct node points. assignClusters is
 * then called repeatedly: each round moves every node to its nearest centroid through batched
 * updates on one prepared statement from updtPrepare, then recomputes the centroids in the shared
 * centerX/centerY arrays. The best assignment so far is kept in a temporary work table and copied
 * back when the distance sum stops falling, after which updtMetadata records the result.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

class PartitionKmeans {
	/**
	 * Number of groups k. Group ids run 1..p_numPartition, and arrays indexed by id have length
	 * p_numPartition + 1 with slot 0 unused.
	 */
	private int p_numPartition;

	private Connection p_connection;

	private String p_networkName;

	private NetworkMetadata p_metadata;

	/**
	 * How many changed node rows assignClusters queues on the prepared update before it runs the
	 * batch and commits.
	 */
	private static int p_batchNum = 50;

	/**
	 * When true, partitionNetwork and assignClusters print timings, distance sums, cut-link counts
	 * and progress dots.
	 */
	private static boolean p_debug = false;

	/**
	 * Rejects a null connection, a null name or a non-positive count before touching the database,
	 * then loads the metadata. Only SDO geometry networks pass, because the clustering reads each
	 * node's sdo_point x and y.
	 */
	public PartitionKmeans(Connection con, String name, int numOfPartitions)
			throws SQLException, NetworkDataException {

		p_connection = con;
		if (null == p_connection) {
			throw new NetworkDataException("connection is NULL");
		}
		p_networkName = name;
		if (null == p_networkName) {
			throw new NetworkDataException("Network Name is NULL");
		}
		p_numPartition = numOfPartitions;
		if (p_numPartition <= 0) {
			throw new NetworkDataException("Invalid Partition Number");
		}
		p_metadata = NetworkManager.readNetworkMetadata(con, p_networkName);
		if (false == p_metadata.isSDOGeometry()) {
			throw new NetworkDataException(
					"Can not partition non-spatial Networkwith K-Means Method");
		}
		// Partition ids go to the column the metadata names, PARTITION_ID when it names none.
		if (null == p_metadata.getNodePartitionColumn()) {
			p_metadata.setNodePartitionColumn("PARTITION_ID");
		}

	}

	/**
	 * Sums the link cost column when toComputeCost is true, otherwise counts links, taking only
	 * links whose two end nodes carry different partition ids. Returns 0 when no node has a
	 * partition id, or when an SQL error occurs (the error is only printed).
	 */
	public double getExternalCost(boolean toComputeCost) {
		double externalCost = 0;
		String costColumn = p_metadata.getLinkCostColumn();
		String linkTableName = p_metadata.getLinkGeomMetadata().getTableName();
		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();
		String partitionColumn = p_metadata.getNodePartitionColumn();

		Statement statQ = null;
		ResultSet rs = null;
		ResultSet rsp = null;

		try {
			statQ = p_connection.createStatement();

			// COUNT(DISTINCT) ignores nulls, so a partition column that is all null yields 0 and
			// the cost query is skipped.
			statQ.execute(new StringBuffer(
					"SELECT COUNT(DISTINCT ").append(partitionColumn).append(")   FROM ").append(
					nodeTableName).toString());
			rsp = statQ.getResultSet();
			if (rsp.next() && rsp.getInt(1) > 0) {

				if (toComputeCost) {
					// Each OR branch joins one orientation of the link and requires a's id to be
					// smaller than b's. A cut link therefore matches exactly one branch and is
					// counted once; links inside one partition, or with a null id at either end,
					// match neither.
					statQ
							.execute(new StringBuffer(
									"SELECT  SUM(l.").append(costColumn).append(
											")").append("  FROM ").append(
											linkTableName).append(" l, ")
									.append(nodeTableName).append(" a, ")
									.append(nodeTableName).append(" b")

									.append(
											"  WHERE (a.node_id = l.start_node_id AND ")
									.append(
											"         b.node_id = l.end_node_id AND ")
									.append("         a.").append(partitionColumn).append(" < b.")
									.append(partitionColumn).append(" ) OR ")
									.append(
											"        (a.node_id = l.end_node_id AND ")
									.append(
											"         b.node_id = l.start_node_id AND ")
									.append("         a.").append(partitionColumn).append(" < b.")
									.append(partitionColumn).append(") ")
									.toString());
				} else {
					statQ.execute(new StringBuffer(
							"SELECT  count(*)  FROM ").append(linkTableName)
							.append(" l, ").append(nodeTableName).append(" a, ")
							.append(nodeTableName).append(" b")

							.append(
									"  WHERE (a.node_id = l.start_node_id AND ")
							.append(
									"         b.node_id = l.end_node_id AND ")
							.append("         a.").append(partitionColumn).append(" < b.")
							.append(partitionColumn).append(" ) OR ")
							.append(
									"        (a.node_id = l.end_node_id AND ")
							.append(
									"         b.node_id = l.start_node_id AND ")
							.append("         a.").append(partitionColumn).append(" < b.")
							.append(partitionColumn).append(") ")
							.toString());
				}
				rs = statQ.getResultSet();
				if (rs.next()) {
					externalCost = rs.getDouble(1);
				}
			}

		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (rsp != null)
					rsp.close();
				if (statQ != null)
					statQ.close();
			} catch (SQLException ex) {
			}
		}
		return externalCost;
	}

	/**
	 * Returns the node table's row count, or 0 if the query fails.
	 */
	private int getNumNodes() {
		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();

		Statement statQ = null;
		ResultSet rs = null;
		int nodeNum = 0;

		try {
			statQ = p_connection.createStatement();

			statQ.execute(new StringBuffer(
					"SELECT count(*)   FROM ").append(nodeTableName)
					.toString());
			rs = statQ.getResultSet();
			if (rs.next()) {
				nodeNum = rs.getInt(1);
			}
		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (statQ != null)
					statQ.close();
			} catch (SQLException ex) {
			}
		}
		return nodeNum;
	}

	/**
	 * Builds a name from the prefix and a random number, retrying until the TAB dictionary view
	 * has no table with that name in upper case. The generator is seeded with the current time. If
	 * a query fails, the error is printed and the last candidate, or null, is returned.
	 */
	private String getRandTabName(String prefix) throws SQLException {
		Random rand = new Random(System.currentTimeMillis());
		int rnd = 0;
		String randTabName = null;
		int isExist = 0;
		int i = 1;

		Statement statQ = null;
		ResultSet rs = null;

		try {
			statQ = p_connection.createStatement();

			for (;;) {
				rnd = rand.nextInt();
				rnd = rnd > 0 ? rnd : -rnd;
				randTabName = new String(prefix.concat(Integer.toString(rnd)));
				statQ.execute(new StringBuffer(
						"SELECT count(*) FROM tab ").append(
						" WHERE tname = UPPER('").append(randTabName).append("')")
						.toString());
				rs = statQ.getResultSet();
				if (rs.next()) {
					isExist = rs.getInt(1);
				}
				if (isExist == 0) {
					break;
				}
				i++;
			}

		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (statQ != null)
					statQ.close();
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
		}
		return randTabName;
	}

	/**
	 * Returns the squared Euclidean distance without a square root, which ranks centroids the same
	 * way; e.g. (0,0) to (3,4) gives 25. These values are also summed as the k-means objective.
	 */
	private double calNodesDistance(double fromX, double fromY, double toX,
			double toY) {
		return (fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY);
	}

	/**
	 * Runs k-means on the node coordinates and stores ids 1..p_numPartition in the node table's
	 * partition column, then records the partition count and column in USER_SDO_NETWORK_METADATA.
	 * SQL errors are printed and thrown on.
	 */
	public void partitionNetwork() throws NetworkDataException, SQLException {
		NDMTimer timer = null;

		PreparedStatement ps = null;
		Statement statQ = null;

		/* centroid coordinates of partition I is center[I] */
		double[] centerX = new double[p_numPartition + 1]; /* 1 ... p_numPartition */
		double[] centerY = new double[p_numPartition + 1]; /* 1 ... p_numPartition */

		double lastSumDis = 0; /* last sum of distances */
		double newSumDis = 0; /* current sum of distances */
		double minSumDis = Double.MAX_VALUE;
		int numLoop = 0;
		int maxLoop = 1000;

		int i = 1; /* partition loop on partition id */
		int j = 1; /* node loop on node_id */
		boolean onlyOneChanged;

		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();
		String partitionColumn = p_metadata.getNodePartitionColumn();

		String mapTableName = null;
		boolean mapCreated = false;

		if (p_debug) {
			timer = new NDMTimer();
		}
		/* initialize the centroid of clusters, randomly */
		this.randomInitCluster(centerX, centerY);
		if (p_debug) {
			System.out.println("randomInitCluster Time "
					+ timer.deltaDuration());
		}

		try {
			// Autocommit is turned off for the run and pending work committed first. updtBatch
			// still commits after each batch, so node table changes land round by round.
			p_connection.setAutoCommit(false);

			p_connection.commit();

			mapTableName = getRandTabName("Map");

			statQ = p_connection.createStatement();

			// The work table holds node_id and the best partition_id found so far. mapCreated
			// tells the finally block whether it must still drop the table.
			statQ.execute(new StringBuffer("CREATE TABLE ").append(
					mapTableName).append(" (node_id NUMBER, partition_id NUMBER)")
					.toString());
			mapCreated = true;
			if (p_debug) {
				System.out.println("CREATE TABLE "
						+ mapTableName + " (node_id NUMBER, partition_id NUMBER)");
			}

			// Seeds one row per node with a null partition_id.
			statQ.execute(new StringBuffer("INSERT INTO ").append(mapTableName)
					.append("(node_id) ").append("  SELECT node_id FROM ")
					.append(nodeTableName).toString());

			// Prepared once, reused by every assignClusters round and closed in the finally block.
			ps = updtPrepare();
			/* iterate until the distance sum stops decreasing, at most maxLoop times */
			for (;;) {
				// Caps the iteration at maxLoop rounds.
				if (numLoop < maxLoop) {
					numLoop++;
				} else {
					break;
				}

				/* have original partition_id */
				lastSumDis = newSumDis;
				// assignClusters writes the new ids straight to the node table and moves the
				// centroids. The sum it returns is measured against the centroids it started from.
				newSumDis = assignClusters(centerX, centerY, ps);

				// Copies this round's ids from the node table into the work table when the
				// distance sum improved.
				if (minSumDis > newSumDis) {
					statQ.execute(new StringBuffer("UPDATE ").append(
							mapTableName).append(" a")
							.append("  SET a.partition_id = (SELECT b.").append(partitionColumn).append(" ")
							.append("                          FROM ").append(
									nodeTableName).append(" b")
							.append(
									"                          WHERE a.node_id = b.node_id)")
							.toString());
				}

				// Computed every round but used only for the debug output.
				double externalCost = getExternalCost(false);
				if (p_debug == true) {
					System.out.println(numLoop + "  assignClusters Time "
							+ timer.deltaDuration());
					System.out.println("\t the current distance sum is "
							+ newSumDis);
					System.out.println("\t External cost is " + externalCost);
				}

				// Stops at the first round whose sum is not lower than the best. E.g. sums 900,
				// 700, 700 keep 700 as best and stop in round three; that round's ids were already
				// written to the node table but were not copied to the work table.
				if (minSumDis > newSumDis) {
					minSumDis = newSumDis;
				} else {
					break;
				}
			}

			// After a stop on no improvement, the node table holds the last round's ids, so the
			// best ids are copied back from the work table. When the loop ends with numLoop equal
			// to maxLoop, this copy is skipped and the node table keeps the ids of the last round
			// run.
			if (numLoop < maxLoop) {
				statQ.execute(new StringBuffer("UPDATE ").append(
						nodeTableName).append(" a")
						.append("  SET a.").append(partitionColumn).append(" = (SELECT b.partition_id ")
						.append("                          FROM ").append(
								mapTableName).append(" b")
						.append(
								"                          WHERE a.node_id = b.node_id)")
						.toString());
			}
			/* Drop the temporary table */
			statQ.execute(new StringBuffer("DROP TABLE ").append(
					mapTableName).toString());
			mapCreated = false;

			// Throws unless exactly one metadata row matched the node table.
			updtMetadata();
			p_connection.commit();
			p_connection.setAutoCommit(true);

		} catch (SQLException ex) {
			System.err.print(ex.getMessage());
			ex.printStackTrace();
			// Rethrown after printing. The finally block drops the work table if it still exists,
			// restores autocommit and closes both statements.
			throw ex;
		} finally {
			try {
				if (mapCreated && statQ != null)
					statQ.execute(new StringBuffer("DROP TABLE ").append(
							mapTableName).toString());
			} catch (SQLException ex) {
			}
			try {
				p_connection.setAutoCommit(true);
			} catch (SQLException ex) {
			}
			try {
				if (statQ != null)
					statQ.close();
				if (ps != null)
					ps.close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Reads every node's id, current partition id and point, assigns each node to the nearest
	 * centroid and queues an update for each node whose id changed. It then replaces
	 * centerX/centerY in place with the mean point of each group. Returns the sum of squared
	 * distances to the centroids passed in. On an SQL error, it prints the error and returns the
	 * sum reached so far, with the centroids unchanged.
	 */
	private double assignClusters(double[] centerX, double[] centerY,
			PreparedStatement ps) throws NetworkDataException {
		double sumDis = 0;
		int nodeId;
		int oldPartitionId;
		int newPartitionId;
		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();
		String nodeColumnName = p_metadata.getNodeGeomMetadata()
				.getColumnName();
		Statement stat = null;
		Statement nodeStat = null;

		ResultSet rset = null;

		String queryString;

		double newDis;
		double distance = 0;
		double newCenterX = 0;
		double newCenterY = 0;
		int i = 1; /* partition loop for partition id */
		int j = 1; /* node loop for node_id */
		double[] sumX = new double[p_numPartition + 1];
		double[] sumY = new double[p_numPartition + 1];

		int[] partitionSize = new int[p_numPartition + 1];

		double curX = 0;
		double curY = 0;

		int nodeCnt = 0;
		int cnt = 0;

		queryString = new StringBuffer(
				"SELECT n.node_id, n.").append(p_metadata.getNodePartitionColumn())
				.append(", n.").append(nodeColumnName)
				.append(".sdo_point.x ,").append("n.").append(nodeColumnName)
				.append(".sdo_point.y").append("  FROM ")
				.append(nodeTableName).append(" n").toString();
		for (i = 1; i <= p_numPartition; i++) {
			sumY[i] = 0;
			sumX[i] = 0;
			partitionSize[i] = 0;
		}
		try {
			stat = p_connection.createStatement();
			nodeStat = p_connection.createStatement();

			stat.executeQuery(queryString);

			rset = stat.getResultSet();
			double oldSumDis = 0;
			double dis = 0;

			oldSumDis = 0;
			dis = 0;
			j = 1;
			nodeCnt = 0;
			cnt = 0;

			while (rset.next()) {
				nodeCnt++;
				if (p_debug == true) {
					if (nodeCnt % 100000 == 0) {
						System.out.print("." + nodeCnt);
					}
					if (nodeCnt % 1000000 == 0) {
						System.out.println();
					}
				}
				nodeId = rset.getInt(1);
				oldPartitionId = rset.getInt(2);
				// A null partition id becomes -1, which no group id matches, so every node without
				// an id gets an update.
				if (rset.wasNull()) {
					oldPartitionId = -1;
				}
				newPartitionId = oldPartitionId;

				curX = rset.getDouble(3);
				curY = rset.getDouble(4);

				newDis = Double.MAX_VALUE;
				// The strict < keeps the lowest id on a tie; e.g. a point equally far from
				// centroids 2 and 5 goes to 2.
				for (i = 1; i <= p_numPartition; i++) {
					distance = calNodesDistance(curX, curY, centerX[i],
							centerY[i]);
					if (distance < newDis) {
						newDis = distance;
						newPartitionId = i;
					}
				}
				oldSumDis = sumDis;
				sumDis = sumDis + newDis;
				/* have sum of X and sum of Y */
				sumX[newPartitionId] = sumX[newPartitionId] + curX;
				sumY[newPartitionId] = sumY[newPartitionId] + curY;
				partitionSize[newPartitionId]++;

				if (newPartitionId != oldPartitionId) {
					/*
					 * the information is written to the database if the node's
					 * cluster is changed
					 */
					updtPartitionId(nodeId, newPartitionId, ps);
					cnt++;
				}
				// Flushes after every p_batchNum queued updates, e.g. after the 50th. Because 0 %
				// p_batchNum is 0, it also flushes and commits on any row met while cnt is 0.
				if (cnt % p_batchNum == 0) {
					updtBatch(ps);
					cnt = 0;
				}
			}
			// Sends the updates left in the last partial batch.
			updtBatch(ps);

			/*
			 * from the sums of X and Y, compute the new centroid of each
			 * cluster
			 */
			for (i = 1; i <= p_numPartition; i++) {

				/*
				 * in order to avoid the bad partition. If some cluster is NULL,
				 * fault
				 */
				if (partitionSize[i] <= 0) {
					// The exception is not caught here or in partitionNetwork. It leaves this
					// round's ids in the node table, and partitionNetwork's finally block drops
					// the work table.
					throw new NetworkDataException("A cluster should not be empty");
				}
				// Each new centroid is the mean of its members, e.g. points (0,0) and (2,4) give
				// (1,2).
				newCenterX = sumX[i] / partitionSize[i];
				newCenterY = sumY[i] / partitionSize[i];

				centerX[i] = newCenterX;
				centerY[i] = newCenterY;

			}

		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stat != null)
					stat.close();
				if (nodeStat != null)
					nodeStat.close();
			} catch (SQLException ex) {
			}
		}

		return sumDis;

	}

	/**
	 * Fills slots 1..p_numPartition of centerX/centerY from a SAMPLE of distinct node points.
	 */
	private void randomInitCluster(double[] centerX, double[] centerY) {
		int nodeNum;
		double percent;
		String queryString;
		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();
		String nodeColumnName = p_metadata.getNodeGeomMetadata()
				.getColumnName();

		ResultSet rset = null;
		Statement stat = null;
		int i = 1; /* use for partition id */
		nodeNum = this.getNumNodes();
		// Samples about three times as many rows as groups: 10 groups over 1000 nodes gives 3
		// percent, about 30 rows. Values above 100 become 99; e.g. 5 groups over 10 nodes gives
		// 150, which becomes 99. With 0 nodes the division yields infinity, which also becomes 99.
		percent = (double) (p_numPartition) / nodeNum * 300;
		if (percent > 100) {
			percent = 99;
		}
		queryString = new StringBuffer("SELECT DISTINCT n.").append(nodeColumnName)
				.append(".sdo_point.x ,")
				.append("       n.")
				.append(nodeColumnName)
				.append(".sdo_point.y")
				.append("  FROM ")
				.append(nodeTableName)
				.append("  SAMPLE (").append(
						percent).append(") n").toString();
		try {
			stat = p_connection.createStatement();
			stat.executeQuery(queryString);
			rset = stat.getResultSet();
			// The first distinct sampled points become the initial centroids. If fewer come back than
			// there are partitions, the remaining centroids keep their array default of 0,0.
			for (i = 1; i <= p_numPartition; i++) {
				if (rset.next()) {
					centerX[i] = rset.getDouble(1);
					centerY[i] = rset.getDouble(2);
				}
			}
		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stat != null)
					stat.close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Sets the partition count and column on the metadata row whose NODE_TABLE_NAME matches. It
	 * throws NetworkDataException unless exactly one row was updated, which also covers an update
	 * that failed with a printed SQL error.
	 */
	private void updtMetadata() throws NetworkDataException {
		String sql = "";
		int n = 0;
		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();
		PreparedStatement ps = null;

		sql = "UPDATE USER_SDO_NETWORK_METADATA "
				+ "   SET NO_OF_PARTITIONS = ?, NODE_PARTITION_COLUMN = ? " + "   WHERE NODE_TABLE_NAME = ? ";

		try {
			ps = p_connection.prepareStatement(sql);
			ps.setInt(1, p_numPartition);
			ps.setString(2, p_metadata.getNodePartitionColumn());
			ps.setString(3, nodeTableName);
			
			n = ps.executeUpdate();
			
		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException ex) {
			}
		}
		if (n != 1) {
			throw new NetworkDataException("Partition Metadata Update Failed");
		}
	}

	/**
	 * Parameter 1 is the new partition id and parameter 2 the node id, the order updtPartitionId
	 * binds. The caller owns and closes the statement.
	 */
	private PreparedStatement updtPrepare() throws SQLException {
		String sql = "";
		String nodeTableName = p_metadata.getNodeGeomMetadata().getTableName();

		sql = new StringBuffer("UPDATE ").append(nodeTableName).append(
				"   SET ").append(p_metadata.getNodePartitionColumn()).append(" = ? ")
				.append("   WHERE NODE_ID = ? ")
				.toString();

		return p_connection.prepareStatement(sql);
	}

	/**
	 * Only queues the update; nothing reaches the database until updtBatch runs.
	 */
	private void updtPartitionId(int nodeId, int newPartitionId,
			PreparedStatement ps) throws NetworkDataException {
		try {
			ps.setInt(1, newPartitionId);
			ps.setInt(2, nodeId);
			ps.addBatch();
		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}

	}

	/**
	 * Runs the queued updates and commits. Errors are printed, not thrown, so a failed batch does
	 * not stop the round.
	 */
	private void updtBatch(PreparedStatement ps) {
		try {
			ps.executeBatch();
			p_connection.commit();
		} catch (SQLException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}
}
