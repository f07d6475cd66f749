/**
 * Holds an object's kind, solid state, bounding box, velocity, range and index.
 */
public class Entity {

	public int type;
	
	public byte solid;

	public int left;
	public int top;
	public int right;
	public int bottom;
	public int velocity;
	public int rangeStart;
	public int rangeEnd;
	public int index;
}
