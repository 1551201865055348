import javax.microedition.lcdui.Graphics;

/**
 * A widget that holds others. A list keeps its entries either as children (select) or as items
 * (selectItem), which hang under its content sprite. Flag 0 is selected, flag 1 enabled.
 */
public class Sprite extends Component {
	public boolean attached;
	public int childCount;
	public Component[] children;
	public short commandId;
	public Sprite content;
	public byte flags;
	public int itemCount;
	public Sprite[] items = new Sprite[4];
	public Sprite nextArrow, prevArrow;
	public int selected, selectedIndex;
	// 2 a list, 3 a choice that shows only its selected child, 4 a row of items, 9 shows its value
	public byte type;
	public short value;

	public Sprite(int capacity) {
		children = new Component[capacity];
	}

	public void paint(Canvas canvas) {
		if (!visible) {
			return;
		}
		Graphics g = canvas.graphics;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.translate(x, y);
		g.clipRect(0, 0, width, height);
		canvas.clipWidth = (short) g.getClipWidth();
		canvas.clipHeight = (short) g.getClipHeight();
		if ((flags & 3) == 3) {
			g.setColor(0x2848a0);
			g.fillRect(0, 0, width, height);
			g.setColor(0x80a0ff);
			g.drawRect(0, 0, width - 1, height - 1);
		}
		for (int i = 0; i < childCount; i++) {
			Component c = children[i];
			if (c != null && c.visible && c.parent == this && (type != 3 || i == selected)) {
				c.paint(canvas);
			}
		}
		g.translate(-x, -y);
		g.setClip(cx, cy, cw, ch);
		canvas.clipWidth = (short) cw;
		canvas.clipHeight = (short) ch;
	}

	public void tick(int time, int delta) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] instanceof Sprite) {
				((Sprite) children[i]).tick(time, delta);
			}
		}
	}

	// an event this sprite does not take goes up to its parent
	public boolean handleEvent(Component source, int event, int data) {
		return parent != null && parent.handleEvent(source, event, data);
	}
}
