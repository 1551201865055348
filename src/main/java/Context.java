/**
 * A set of numbered resources read from the data file: components, texts, numbers, timers, frames.
 * head holds a screen's target list, its two soft keys and its two arrows (-1 for none); root
 * holds the components that go straight on the screen, in the file's order.
 */
public class Context {
	public Object[] items;
	public short[] head;
	public Sprite root;
}
