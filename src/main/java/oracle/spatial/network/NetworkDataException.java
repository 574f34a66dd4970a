package oracle.spatial.network;

/**
 * This is the basic exception class used for all the packages of NDM
 */
public class NetworkDataException extends Exception {
	
  /**
   * Constructor for the default exception
   */
  public NetworkDataException() {
    super("Oracle NDM Exception:");
  }
  
  /**
   * Constructor with a customized message
   */
  public NetworkDataException(String message) {
    super(message);
  }
  
  /**
   * Utility method that prefixes the message with the header
   * unless the message already starts with it, so the header
   * is not repeated.
   */
  private String removeRedundantHeader(String message) {
    String nDMExceptionHeader = "\n[Oracle Network Data Model Exception:]\n";
    // A null message throws NullPointerException here. A message already starting with the header
    // comes back unchanged, so repeated calls add only one header.
    if (message.startsWith(nDMExceptionHeader)) {
      return message;
    } else {
      return nDMExceptionHeader + message;
    }
  }
}
