/*
 * Accepts an analysis step only when the next link exists and its type matches the given type,
 * ignoring case; earlier path links are never consulted.
 */
package oracle.spatial.network;

class LinkTypeConstraint implements NetworkConstraint
{
  String p_type;
  
  public LinkTypeConstraint(String type)
  {
    p_type = type;
  }
  
  public boolean requiresPathLinks()
  {
    return false;
  }
  
  public boolean isSatisfied(AnalysisInfo info)
  {
    Link link = info.getNextLink();
    if ((link != null)&&
        (link.getType().equalsIgnoreCase(p_type)))
      return true;
    
    return false;
  }
}
