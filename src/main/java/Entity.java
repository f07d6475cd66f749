/**
 * This is a plain data holder, and its fields mean different things for different kinds.
 */
public class Entity {

	public int kind;
	
	public byte state;

	public int left;
	public int top;
	public int right;
	public int bottom;
	public int variant;
	public int width;
	public int height;
	public int depth;
}
