/*
 * A ring is a view of a coordinate array between two double offsets, with an even-odd ray-casting
 * test for whether a point lies inside it.
 */
package DbMAP.utils.geom;

public class Ring {
	private double []coords;
	private int startOffset;
	private int endOffset;
	
	public Ring(double []ring){
		this.coords = ring;
		this.startOffset = 0;
		this.endOffset = ring.length;
	}
	
	public Ring(double ring[], int startOffset, int endOffset){
		this.coords = ring;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}
	
	public boolean contains(double anX, double anY){
		boolean Internal = false;
		// The offsets are converted from doubles to vertex indices.
		int endOffset = this.endOffset/2;
		int startOffset = this.startOffset/2;
		int numOfPoints = endOffset - startOffset;
		
		int FirstIndex = startOffset*2;
		int iprev=startOffset*2;
		
		
		// Each pass checks the edge from vertex iprev to the next one, and the last vertex wraps
		// to the first, so the ring is closed even without a repeated end point.
		while( iprev/2 - startOffset < numOfPoints){
			
			int i = iprev+2;
			if( i/2 -startOffset >= numOfPoints)
				i = FirstIndex;
			
			// The edge counts when one end is below anY and the other is at or above it, so the y
			// values differ and the division is defined, and the edge crosses the line y = anY
			// right of anX. For example, edge (0,0)-(2,2) with point (0.5,1) crosses at x = 1 >
			// 0.5.
			if(!((coords[iprev] <= anX && coords[i] <= anX) || // segment to the left of anX
					(coords[iprev+1] >= anY && coords[i+1] >= anY) || // segment above anY
					(coords[iprev+1] < anY && coords[i+1] < anY)) && //segment below anY
					((anY - coords[iprev+1]) * (coords[i] - coords[iprev]) / (coords[i+1] - coords[iprev+1])) + coords[iprev] > anX )
			{
				// Each crossing flips the inside/outside parity.
				if(Internal)
					Internal = false;
				else
					Internal = true;
			}
			
			iprev += 2;
		}		
		return Internal;
	}
	
	public double []extractCoords(){
		// Copies only this ring's slice, whereas getCoords returns the whole shared array.
		double [] ret = new double[endOffset - startOffset];
		System.arraycopy(coords, startOffset, ret, 0, endOffset - startOffset);
		return ret;
	}
	
	public double []getCoords(){
		return coords;
	}

	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * @return Returns the endOffset.
	 */
	public int getEndOffset() {
		return endOffset;
	}

	public int getVertexSize() {
		return (endOffset - startOffset)/2;
	}
}
