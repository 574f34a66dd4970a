package oracle.spatial.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 *        A key/value cache that approximates LRU replacement with two
 *        generations. New entries go into the new map; when the new map
 *        grows beyond the size limit, the old map is dropped and the new map
 *        becomes the old one. Entries found in the old map are moved back
 *        into the new map.
 */
class Cache {
  /**
   * Two generations: newMap holds recently used entries, oldMap the previous generation. A key
   * sits in at most one of them, so together they hold up to about twice sizeLimit entries.
   */
  private HashMap oldMap, newMap;
  private int sizeLimit;
  private StringBuffer log = new StringBuffer();
  private boolean isLogging = false;

  private Cache() {

  }

  /**
   * constructor
   * @param size -  the size of the cache is twice of the given value
   */
  public Cache(final int size) {
    oldMap = new HashMap();
    newMap = new HashMap();
    sizeLimit = size;
  }

  /**
   * set logging enabled
   */
  public void setLoggingEnabled(final boolean enabled) {
    isLogging = enabled;
  }

  /**
   * return true if the new map holds exactly sizeLimit entries
   */
  public boolean isFull() {
    // Only equality counts here. A get that promotes a key can leave newMap at sizeLimit + 1, and
    // then this returns false.
    return newMap.size() == sizeLimit ? true : false;
  }

  /**
   * return the number of object currently in the cache
   * @return int
   */
  public int size() {
    return newMap.size() + oldMap.size();
  }

  /**
   * clear the cache
   */
  public void clear() {
    oldMap.clear();
    newMap.clear();
    if (isLogging) {
      log.append("Clear cache...\n");
    }
  }

  /**
   *    return the object corresponding to the key in the cache
   * @param key - the key associated with the value
   */
  public synchronized Object get(Object key) {
    // Null values cannot be told apart from missing keys, since both return null and lead on to
    // oldMap.
    Object value = newMap.get(key);
    if (isLogging) {
      log.append("Get (" + key + ") from the cache...");
      if (value != null) {
        log.append("(exists in newMap...)\n");
      }
    }
    if (value != null) {
      return value;
    }
    Object oldMapValue = oldMap.get(key);
    if (oldMapValue != null) {
      // Rotate before promoting, so the promoted entry lands in the fresh generation. The test is
      // strictly greater, so newMap may reach sizeLimit + 1 here.
      if (newMap.size() > sizeLimit) {
        oldMap.clear();
        HashMap tmpMap = oldMap; // move contents and clear map
        oldMap = newMap;
        newMap = tmpMap; // swap pointers to two hash maps
      }
      // Removing from oldMap keeps each key in one generation, so size() and keySet() never count
      // it twice.
      oldMap.remove(key);
      newMap.put(key, oldMapValue);
    }
    if (isLogging) {
      if (oldMapValue != null) {
        log.append("(exists in oldMap...)\n");
      }
      else {
        log.append("(does not exist ...)\n");
      }
    }
    return oldMapValue;
  }

  /**
   *   put <key,value> into the cache
   *   @param key - the key of the association
   *   @param value - the value of the object
   */
  public synchronized void put(Object key, Object value) {
    if (isLogging) {
      log.append("Put (" + key + ") in the cache...");
    }
    // Logging is switched off around the nested get so it adds no log lines of its own. That get
    // also moves an oldMap hit into newMap, so after this put the key lives only in newMap.
    boolean state = isLogging;
    isLogging = false;
    Object existingValue = get(key);
    isLogging = state;
    if (isLogging) {
      if (existingValue != null) {
        log.append("(exists already...)\n");
      }
      else {
        log.append("(does not exist yet...)\n");
      }
    }
    newMap.put(key, value);
    // For example, with sizeLimit 20 the 21st distinct key drops the old generation. newMap's 21
    // entries become oldMap, and newMap starts empty.
    if (newMap.size() > sizeLimit) {
      if (isLogging) {
        log.append("Cache is full, remove LRU items (oldMap)...\n");
      }
      oldMap.clear();
      HashMap tmpMap = oldMap; // move contents and clear map
      oldMap = newMap;
      newMap = tmpMap; // swap pointers to two hash maps
    }
  }

  /**
   * Remove the object from the cache
   * @parameter key - the associated key to the object
   */
  public synchronized void remove(Object key) {
    if (isLogging) {
      log.append("Remove (" + key + ") from the Ccache ---> ");
      if (containsKey(key)) {
        log.append("\tobject in the cache removed...\n");
      }
      else {
        log.append("\tobject not in the Cache...\n");
      }
    }
    newMap.remove(key);
    oldMap.remove(key);
  }

  /**
   * clcearLog - clear the log
   */
  public void clcearLog() {
    log.delete(0, log.length());
  }

  /**
   * The keySet method returns a Set containing all keys in the cache.
   * @return set
   */
  public Set keySet() {
    Set keySet = new HashSet(newMap.keySet());
    keySet.addAll(oldMap.keySet());
    return keySet;
  }

  /**
   *   containsKey method tests whether any key in the cache is equal
   *   to key.
   *   @param key - the key
   */
  public boolean containsKey(Object key) {
    // This goes through get, so a hit in oldMap is promoted and may rotate the generations. A key
    // mapped to null reports false.
    if (get(key) != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  The containsValue method Returns true if the current cache has one or
   *  more keys that map to value.
   */
  public boolean containsValue(Object value) {
    if (newMap.containsValue(value) || oldMap.containsValue(value)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Get the size of cache
   * @return int
   */
  public int getSizeLimit() {
    return sizeLimit;
  }

  /**
   * Set the size of cache
   * @param sz - the size
   */
  public void setSizeLimit(final int sz) {
    sizeLimit = sz;
  }

  /**
   * Log to String
   */
  public String toString() {
    return log.toString();
  }

  /**
   * Exercises the cache with random puts and gets and prints the log.
   */
  public static void main(String[] args) {
    int cacheSize = 20;
    Cache cache = new Cache(cacheSize);
    cache.setLoggingEnabled(true);
    int ops = 100;
    int k1, k2, v;
    int keyBound = 50, valueBound = 100;
    for (int i = 1; i <= ops; i++) {
      k1 = (int) (Math.random() * keyBound);
      v = k1;
      cache.put(new Integer(k1), new Integer(v));
      k2 = (int) (Math.random() * valueBound);
      Object value = cache.get(new Integer(k2));
      if (value == null) {
        cache.put(new Integer(k2), new Integer(k2));
      }
    }
    System.out.println("Cache Log: \n" + cache.toString());
  }
}
