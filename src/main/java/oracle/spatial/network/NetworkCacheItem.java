package oracle.spatial.network;

/**
 * This is an internal class used by NetworkCache.
 * See NetworkCache for details
 *
 */
class NetworkCacheItem {
  /**
   * Tag this cache item: 1 for adding, -1 for deleting, 0 for modifying
   */
  int p_flag;
  
  /**
   * This is the network object 
   */
  Object p_object;
  
  /**
   * Constructor
   */
  public NetworkCacheItem(int flag, Object obj) {
    // These first values are overwritten at once. Any flag other than 1, -1 or 0 makes all three
    // mode checks false, so such an item appears in no batch array.
    p_flag = 1;
    p_object = null;
    p_flag = flag;
    p_object = obj;
  }
  
  /**
   * Check the adding mode of this object
   */
  protected boolean isAddingMode()
  {
     if (p_flag == 1)
         return true;
     else 
         return false;
  }
  
  /**
   * Check the deleting mode of this object
   */
  protected boolean isDeletingMode()
  {
     if (p_flag == -1)
         return true;
     else 
         return false;
  }
  
  /**
   * Returns true if this is a node cache item
   */
  protected boolean isNode() {
    // A null object matches no type, so it never reaches any of NetworkCache's typed arrays.
    if (p_object != null && p_object instanceof Node)
      return true;
    else
      return false;
  }
        
  /**
   * Returns true if this is a link cache item
   */
  protected boolean isLink() {
    if (p_object != null && p_object instanceof Link)
      return true;
    else
      return false;
  }
        
  /**
   * Returns true if this is a path cache item
   */
  protected boolean isPath() {
    if (p_object != null && p_object instanceof Path)
      return true;
    else
    return false;
  }
        
  /**
   * Returns true if this is a metadata cache item
   */
  protected boolean isMetadata() {
    if (p_object != null && p_object instanceof NetworkMetadata) {
      return true;
    } else
    return false;
  }
        
  /**
   * Check the modifying mode of this object
   */
  protected boolean isModifyingMode()
  {
     if (p_flag == 0)
         return true;
     else 
         return false;
  }

  /**
   * Get the flag, which is one of 1 (add), -1 (delete)
   * or 0 (modify)
   */
  protected int getFlag()
  {
      return p_flag;
  }
  
  /**
   * Set the flag of this object
   */
  protected void setFlag(int flag)
  {
      // Changing the flag moves the item between the add, modify and delete arrays of
      // NetworkCache.
      p_flag = flag;
  }
  
  /**
   * Get the network object
   */
  protected Object getObject()
  {
      return p_object;
  }
  
  /**
   * Set this object
   */
  protected void setObject(Object obj)
  {
      p_object = obj;
  }
        
  /**
   * Return the description of this object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (isAddingMode()) 
      sb.append("CacheItem Added:" + this.p_object + "\n");
    else if (isDeletingMode()) 
      sb.append("CacheItem Deleted:" + this.p_object + "\n");
    else if (isModifyingMode()) 
      sb.append("CacheItem Modified:" + this.p_object + "\n");
    // The result is empty when the flag is not 1, -1 or 0.
    return sb.toString();
  }
}
