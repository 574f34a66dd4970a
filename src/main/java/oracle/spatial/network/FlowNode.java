/*
 * Holds the push-relabel state for one node: its excess, its height and a current-neighbour
 * pointer into a fixed array of neighbour IDs. FlowNetwork.discharge moves the pointer forward and
 * resets it after a relabel.
 */
package oracle.spatial.network;

/**
* FlowNode is the node of the network object of the network flow operation
* 
*/
class FlowNode
{
	private long  pExcess;		
	private int	 pHeight;
	private Integer pNodeId;
	/**
	 * Index into pNeighborArray; it equals the array length once every neighbour has been tried.
	 */
	private int 	 pCurrentNeighbor;
	private int[]	  pNeighborArray;
	
	public FlowNode(Node node)
	{
		pExcess = 0;		
		pHeight = 0;
		pNodeId = new Integer(node.getID());
		pCurrentNeighbor = 0;		
		// Neighbour IDs are copied once here, so later changes to the node's adjacency are not
		// seen.
		Node[] neighborArray = node.getAdjacentNodeArray();
		pNeighborArray = new int[neighborArray.length];
		
		for ( int i=0; i<neighborArray.length; i++)
		{
			pNeighborArray[i] = neighborArray[i].getID();
		}
	}    
	
	public void addExcess(long delta){
		pExcess += delta; 
	}
	
	public int getCurrentNeighbor()
	{
		// Throws ArrayIndexOutOfBoundsException once the pointer has passed the end, so callers
		// test isMoreNeighbors first.
		return pNeighborArray[pCurrentNeighbor];	
	}
	
	public long getExcess(){
		return pExcess;
	}
	
	public int getHeight(){
		return pHeight;
	}
	
	public Integer getId(){
		return pNodeId;
	}
	
	public boolean isMoreNeighbors(){
		return pNeighborArray.length>pCurrentNeighbor;
	}
	
	public void nxtNeighbor(){
		pCurrentNeighbor++;
	}
	
	public void resetCurrentNeighbor()
	{
		pCurrentNeighbor = 0;	
	}
	
	public void setCurrentNeighbor(int currNeighbor)
	{
		pCurrentNeighbor = currNeighbor;	
	}	
	
	public void setHeight(int height)
	{
		pHeight = height;
	}
	
	public void setExcess(long excess){
		pExcess = excess;
	}
	
	public void reseteCurrentNeighbor()
	{
		pCurrentNeighbor = 0;
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("NodeId "+pNodeId+" [height: "+pHeight);
		buf.append(", excess: "+pExcess+"]\n");
		buf.append("currentNeighbor: "+pCurrentNeighbor+"\n");
		
		if (null != pNeighborArray)
		{
			buf.append("all neighbors: "); 			
			for (int i=0; i<pNeighborArray.length; i++)
			{
				buf.append("" + pNeighborArray[i] + ", ");				
			}

		}
		
		buf.append("\n");
		return buf.toString();
	}
}
