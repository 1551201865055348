/**
 * A piece of art. The art is missing, so a frame is a plain rectangle of one colour.
 */
public final class Frame {
	public int colour;

	public Frame(int colour) {
		this.colour = colour;
	}
}
