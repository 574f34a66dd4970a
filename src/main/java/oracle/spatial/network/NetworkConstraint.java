package oracle.spatial.network;

/**

The interface of a constraint on a network analysis. The analysis asks
the constraint, before it adds a node and a link, whether it may.

@see AnalysisInfo
@see SystemConstraint

*/
public interface NetworkConstraint
{
    /**
    Tells whether the analysis must record the links and nodes of the
    path so far in the AnalysisInfo it hands to isSatisfied.

    @return  true if the path links are required.
    */
    public boolean requiresPathLinks();

    /**
    Tells whether the next node and link of the given analysis
    information may be added.

    @param info  the analysis information.
    @return  true if the next node and link may be added.
    */
    public boolean isSatisfied(AnalysisInfo info);
}
