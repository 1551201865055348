/**
 * A widget of the screen tree: a box in its parent's coordinates. Interpolators target components.
 */
public abstract class Component extends Handler {
	public short x, y, width, height;
	public boolean visible = true;
	public Sprite parent;

	public abstract void paint(Canvas canvas);
}
