/*
 * Groups the rings of a flat x,y coordinate array into polygons with holes. The build method cuts
 * the array into Ring views at the subpart offsets, then places each ring after the first against
 * a stack of open polygons, testing only the ring's first vertex with Ring's even-odd containment.
 * Adding a hole invalidates the cached vertex count.
 */
package DbMAP.utils.geom;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Class which represents a Oracle Polygon, is composed by an exterior ring and zero o more interior rings representing the holes.
 *
 */
public class Polygon {

	private Ring exterior;
	private ArrayList holes;
	/**
	 * Cached total vertex count over all rings; -1 means it must be recomputed.
	 */
	private int vertexSize;

	public Polygon(Ring exterior, Ring []holes){
		this.exterior = exterior;
		this.holes = new ArrayList();
		
		if(holes!=null){
			for(int i=0; i<holes.length; i++){
				this.holes.add(holes[i]);
			}
		}

		this.vertexSize = -1;
	}

	public Ring getExterior()
	{
		return exterior;
	}

	public Ring [] getHoles()
	{
		// Returns a new array, so callers cannot change the hole list through it.
		return (Ring [])holes.toArray(new Ring [holes.size()]);	
	}

	public int getVertexSize()
	{
		if(vertexSize == -1)
		{
			int count = ringVertexSize(exterior);
			for(int i=0; i<holes.size(); i++)
				count += ringVertexSize((Ring)holes.get(i));
			vertexSize = count;
		}
		return vertexSize;
	}

	public int getHolesSize(){
		return holes.size();
	}

	private int ringVertexSize(Ring ring){
		// Offsets count doubles, two per vertex, so offsets 0 to 10 give 5 vertices.
		return (ring.getEndOffset() - ring.getStartOffset()) / 2;
	}

	public void addHole(Ring hole){
		holes.add(hole);
		vertexSize = -1;
	}

	/**
	 * A point inside the exterior but also inside any hole counts as outside.
	 */
	public boolean contains(double anX, double anY){
		if(!exterior.contains(anX, anY))
			return false;
		for(int i=0;i< holes.size();i++){
			if(((Ring)holes.get(i)).contains(anX, anY)){
				return false;
			}	
		}
		return true;
	}

	public boolean isInAHole(double anX, double anY){
		if(!exterior.contains(anX, anY))
			return false;
		for(int i=0;i< holes.size();i++){
			if(((Ring)holes.get(i)).contains(anX, anY))
				return true;
		}
		return false;
	}

	/**
	 * subPartOffset holds point indices, which are doubled to index coords. A single offset makes
	 * the whole array one ring.
	 */
	public static Polygon [] build(double []coords,int [] subPartOffset){
		if(subPartOffset.length == 1)
			return new Polygon [] { new Polygon (new Ring(coords), null)};

		int startOffset = subPartOffset[0]*2;
		int endOffset = subPartOffset[1]*2;
		Ring currentRing = new Ring(coords, startOffset,endOffset);
		Polygon dummy = new Polygon(currentRing, null);

		Stack stack = new Stack();
		stack.push(dummy);

		ArrayList polygons = new ArrayList();
		polygons.add(dummy);

		for(int i=1;i< subPartOffset.length;i++){
			startOffset = subPartOffset[i]*2;
			// The last ring runs to the end of coords. For example, offsets {0,4,8} over 24
			// doubles give rings [0,8), [8,16) and [16,24).
			endOffset = i == subPartOffset.length-1 ? coords.length:subPartOffset[i+1]*2 ;
			currentRing = new Ring(coords, startOffset,endOffset);
			placeRing(stack, currentRing, polygons);
		}
		
		return (Polygon [])polygons.toArray(new Polygon [polygons.size()]);
	}

	/**
	 * Places a ring either as a hole of the polygon on top of the stack,
	 * as a new polygon nested in one of its holes, or as a new outer polygon.
	 * 
	 * @param stack
	 * @param currentRing
	 * @param polygons
	 */
	private static void placeRing(Stack stack, Ring currentRing, ArrayList polygons) {
		// Only the ring's first vertex is tested, so the ring is placed as if it lies entirely on
		// that vertex's side.
		Polygon dummy = (Polygon)stack.peek();
		int offset = currentRing.getStartOffset();
		double x = currentRing.getCoords()[offset];
		double y = currentRing.getCoords()[offset+1];
		
		// A vertex inside the top polygon and outside its holes makes the ring a hole. A vertex
		// inside one of its holes makes the ring a new island polygon, which is pushed so later
		// rings can become its holes.
		if (dummy.contains(x,y)) dummy.addHole(currentRing);
		else{
			if (dummy.isInAHole(x,y))
			{
				dummy = new Polygon (currentRing, null);
				polygons.add(dummy);
				stack.push(dummy);
			}
			else
			{
				stack.pop();
				// Outside the top polygon entirely: pop it and retry against the enclosing one.
				// With the stack emptied, the ring starts a new top-level polygon.
				if (stack.size() > 0) placeRing(stack, currentRing, polygons);
				else
				{
					dummy = new Polygon(currentRing, null);
					polygons.add(dummy);
					stack.push(dummy);
				}
			}
		}
	}
	
}
