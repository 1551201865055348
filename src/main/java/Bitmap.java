/**
 * A numbered set: the choices of a setup bar, or an image of a piece.
 */
public final class Bitmap {
	public int count;
	public int[] labels;
}
