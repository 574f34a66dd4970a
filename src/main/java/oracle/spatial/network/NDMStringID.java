package oracle.spatial.network;

/** Interface to get the string representation of a model
 * element ID.
 */
public interface NDMStringID {

  /** Requests the user to provide the string representation
   * of a node or link ID.
   */
  public String getStringID(Object id);

}
