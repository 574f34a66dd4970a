package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The PartitionManager class provides methods for 
 * putting, getting and removing NetworkPartition on/from the cache.
 *
 */
class PartitionManager {
    
    private static int maxCacheSize = 20;
    
    /**
     * Only static members are used, so the constructor is private.
     */
    private PartitionManager() {

    };

    // ----------------------------------------------------------------------
    // SECTION 1: Static data
    // ----------------------------------------------------------------------    
    
    
    private static Cache partitionCache = new Cache(maxCacheSize);
    
    /**
     * Also changes the limit of the existing cache. The field's starting value of 20 only sizes
     * the cache created when the class loads.
     */
    static void setMaxCacheSize(int size) {
        maxCacheSize = size;
        partitionCache.setSizeLimit(size);
    }        
    
    static Network getNetworkPartition(String name, int id) {
        // Keys are "NAME:ID" in upper case, so names match regardless of case. Example: "roads"
        // and 3 give "ROADS:3".
        String key = new StringBuffer().append(name).append(":").append(id).toString();
        return (Network)partitionCache.get(key.toUpperCase());
    }
    
    /**
     * Returns the network partition with the specified name and id.  
     * If the relevant network partition is not found from the cache,
     * it is loaded from database.
     * 
     * @param con
     *            database connection
     * @param name
     *            name of the network
     * @param id
     *            partition id
     * @return the network
     */
    static Network getNetworkPartition(Connection con, String name, int id) 
                                                                throws SQLException, NetworkDataException {
        
        Network network;
        // On a miss, the partition is read from the database and cached before it is returned.
        if (!containsKey(name,id)) {
            network = NetworkPartition.readNetworkPartition(con, name, id);
            putNetworkPartition(name, id, network);
            return network;
        } else {
            return getNetworkPartition(name, id);
        }
    }    
    
    /**
     * Adds NetworkPartition to the cache
     * 
     * @param name
     *            name of the network partition
     * @param n
     *            the NetworkPartition
     */
    static void putNetworkPartition(String name, int id, Network n) {
        String key = new StringBuffer().append(name).append(":").append(id).toString(); 
        partitionCache.put(key.toUpperCase(), n);
        
    }    
    
    
    /**
     * Loads the network partition from database using specified connection,
     * adds the loaded partition to cache.
     * 
     * @param con
     *            database connection
     * @param name
     *            name of the network
     * @param id
     *            partition id to load
     */
    static void putNetworkPartition(Connection con, String name, int id)
        throws SQLException, NetworkDataException {
        
        // Reads from the database even when the key is already cached.
        putNetworkPartition(name, id, NetworkPartition.readNetworkPartition(con,name, id));   
        
    }    
    
    static boolean containsKey(String name, int id) {
        String key = new StringBuffer().append(name).append(":").append(id).toString();
        return partitionCache.containsKey(key.toUpperCase());
    }
    
    static Set partitionKeySet(String name) {
        Set keySet = partitionCache.keySet();
        // Keys are copied into a new set, so callers can remove them from the cache while
        // iterating, as removeNetworkPartitions does.
        Set partitionKeys = new HashSet();
        Iterator i = keySet.iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            // The prefix includes the colon, so network "ROAD" does not match the keys of "ROADS".
            if (key != null && key.toUpperCase().startsWith(new StringBuffer().append(name).append(":").toString().toUpperCase()))    
                partitionKeys.add(key);            
        }
        return partitionKeys;
    }
    
    static int size() {
        return partitionCache.size();
    }
    
    static int size(String name) {        
        return partitionKeySet(name).size();
    }
    
    static void removeNetworkPartition(String name, int id) {
        String key = new StringBuffer().append(name).append(":").append(id).toString();
        partitionCache.remove(key.toUpperCase());
    }
    
    static void removeNetworkPartitions(String name) {
        Iterator i = partitionKeySet(name).iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            // Keys are used as stored in the cache, where this class always puts them in upper
            // case.
            partitionCache.remove(key);
        }
    }
    
    static void clearCache() {
        partitionCache.clear();
    }
    

    static void setLogginEnabled(boolean enabled) {
        partitionCache.setLoggingEnabled(enabled);
    }
    
    static String toLoggingString() {
        return partitionCache.toString();
    } 
    
}
