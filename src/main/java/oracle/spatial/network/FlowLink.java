package oracle.spatial.network;

/**
 * Class FlowLink is a class that associates a flow with a
 * link.
 */

class FlowLink
{
    /** capacity. */
    private long pCapacity;

    /** current value of the flow on the link. */
    private long pFlow;

    /** associated link. */
    private Link pLink;

    /** residual capacity. */
    private long pResidualCapacity;

    /** flag indicating if it is an imaginative link. */
    private boolean pImaginative;

    /**
     * Constructor.
     * @param aLink  associated link
     * @param aCapacity capacity
     * @param aImaginative flag indicating if it is an imaginative link
     */
    public FlowLink (Link aLink, long aCapacity, boolean aImaginative)
    {
	pLink = aLink;
	pCapacity = aCapacity;
	pFlow = 0;
	// Rule kept by the constructor, addFlow and setFlow: residual = capacity - flow.
	pResidualCapacity = pCapacity;
	pImaginative = aImaginative;
    }

    /**
     * Adds a flow to the existing flow.
     * @param aFlow the value of flow to be added
     */
    public void addFlow (long aFlow)
    {
	// No bounds check is made. For example, capacity 10 with addFlow(4) gives flow 4 and residual
	// 6. addFlow(-4) undoes it, and addFlow(12) leaves residual -2.
	pFlow += aFlow;
	pResidualCapacity -= aFlow;
    }

    /**
     * Returns the capacity.
     * @return capacity
     */
    long getCapacity()
    {
	return pCapacity;
    }

    /**
     * Returns the flow.
     * @return the flow
     */
    long getFlow()
    {
	return pFlow;
    }

    /**
     * Returns the associated link.
     * @return associated link
     */
    Link getLink()
    {
	return pLink;
    }

    /**
     * Returns the residual capacity.
     * @return residual capacity
     */
    long getResidualCapacity()
    {
	return pResidualCapacity;
    }

    /**
     * Returns true if it is an imaginative link.
     * @return true      if imaginative link
     *         false     if not
     */
    public boolean isImaginative()
    {
	return pImaginative;
    }

    /**
     * Returns true if the link has residual capacity.
     * @return true      if link has residual capacity
     *         false     if not
     */
    public boolean isResidualLink()
    {
	// True only for strictly positive residual; zero or negative means the link is saturated for
	// this check.
	return ((pResidualCapacity > 0) ? true : false);
    }

    /**
     * Sets the current value of the flow on the link.
     * @param aFlow  flow
     */
    public void setFlow (long aFlow)
    {
	pFlow = aFlow;
	pResidualCapacity = pCapacity - pFlow;
    }

    /**
     * Sets the residual capacity.
     * @param aResidual  residual capacity
     */
    public void setResidualCapacity (long aResidual)
    {
	// Sets the residual on its own, so capacity - flow need no longer equal it until setFlow is
	// called.
	pResidualCapacity = aResidual;
    }

    /**
     * Returns the string representation of the object.
     * @return string representation of the object
     */
    public String toString ()
    {
	StringBuffer buffer;

	buffer = new StringBuffer ();
	buffer.append ("Link: " + pLink + " [capacity: " + pCapacity);
	buffer.append (", flow: " + pFlow);
	buffer.append (", residual capacity: " + pResidualCapacity + "]\n");
	return (buffer.toString());
    }

}
//end of class FlowLink
