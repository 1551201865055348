import javax.microedition.lcdui.Graphics;

/**
 * The surface handed down the screen tree while it paints: the phone's Graphics and the size of
 * its current clip.
 */
public final class Canvas {
	public Graphics graphics;
	public short clipWidth, clipHeight;

	public Canvas(Graphics g) {
		graphics = g;
		clipWidth = (short) g.getClipWidth();
		clipHeight = (short) g.getClipHeight();
	}
}
