/*
 * Draws a widget's optional frame, then its text one line at a time, splitting at '|' and stepping
 * down one font height per line. The constructor hands bounds, text and parent to the engine.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A widget that shows a text in a font, or a frame. Flag 0 centres the lines, flag 2 highlights,
 * flag 3 centres the label in its row.
 */
public final class LabelView extends Component {
	public int anchor;
	public Label anim;
	public byte flags;
	public Typeface font;
	public Frame frame;
	public int frameCount;
	public int[] frames;
	public boolean hasEnd;
	public int lineCount;
	public short[] lineWidths;
	public short[] pose;
	public boolean ranged;
	public Label text;

	public LabelView(Sprite parent, Typeface font, Label text, int x, int y, int w, int h, byte flags, int anchor) {
		this.font = font;
		this.flags = flags;
		this.anchor = anchor;
		Engine.setBounds(new short[] { (short) x, (short) y, (short) w, (short) h }, this);
		pose = Engine.getPosition(this);
		Engine.setText(text, this);
		if (parent != null) {
			Engine.setParent(parent, this);
		}
	}

	public void paint(Canvas canvas) {
		if (frame != null) {
			Engine.drawFrame(0, canvas, x, y, width, height, false, false, frame);
		}
		// The frame is still drawn when there is no text.
		if (text == null) {
			return;
		}
		Graphics g = canvas.graphics;
		Font f = Engine.fontOf(font);
		g.setFont(f);
		g.setColor(Engine.hasFlag(flags, (byte) 2) ? 0xffd000 : 0xffffff);
		char[] c = text.chars;
		int n = Engine.length(c);
		int line = 0;
		for (int start = 0, i = 0; i <= n; i++) {
			if (i == n || c[i] == '|') {
				// Flag 0 shifts a line by half the spare width: width 100 and a line width of 60
				// give left 20.
				int left = Engine.hasFlag(flags, (byte) 0) ? (width - lineWidths[line]) / 2 : 0;
				g.drawChars(c, start, i - start, x + left, y + line * f.getHeight(), Graphics.TOP | Graphics.LEFT);
				line++;
				start = i + 1;
			}
		}
	}
}
