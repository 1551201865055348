import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine the screens call. Its statics join the screen tree, the panels and their chain, the
 * data file, the keys, the board game, the sound and the record store. An instance is a game with
 * its one player (board, pieces, score), the settings with their records, or a record.
 */
public final class Engine {
	// the controller, under the names the screens read it by
	public static Engine host, display;
	public static GameContext globals;
	public static final int channelCount = 2;
	public static int[] scratch = new int[8];

	public static final int WIDTH = 240, HEIGHT = 320;
	// the options of the option list, entries 101 to 105
	private static final short[] OPTIONS = { 10, 12, 13, 15, 20 };
	// what up, down, left, right and fire are in the level
	private static final short[] ARROWS = { 0, 50, 56, 52, 54, 53 };
	private static final int[] LINE_SCORES = { 0, 40, 100, 300, 1200 };
	private static final int[] BACKGROUNDS = { 0x101828, 0x182810, 0x281018, 0x102828, 0x282010 };
	private static final int LOCK_DELAY = 500, EFFECT_TIME = 300, START_BONUS = 3000;
	private static final Random random = new Random();
	private static final Context[] cache = new Context[32];
	private static String data;
	private static GameState root;
	private static short states;

	public Cursor cursor;

	// a game, and its player
	public int gameMode;
	public Actor[] actors;
	public boolean timed;
	public int netMode;
	// 0 no game is under way, 1 it is
	public int state;
	public boolean active;
	public Field playfield;
	public Tetromino current, held;
	public boolean holdAllowed;
	public int clock;
	public int[] stats = new int[8];
	public int delay;
	// 2 falling, 3 landed, 4 locked, 5 the piece has filled rows, 6 the rows are cleared, 7 over
	public int status;
	public int pieceCount;
	public int bonusIndex = -1;
	// 1 the board is full, 4 the goal is reached
	public int outcome;
	public int lines, level, goal;
	public boolean softDrop;
	private Tetromino upcoming, shown, shownHeld;

	// the settings
	public boolean music = true, vibration = true, effects = true;
	public short option;
	public Engine[] records;
	public boolean[] newRecords = new boolean[6];

	// a record, or a game's own
	public Engine best;
	public int score, bonus, total;
	public String entry = "";

	// ---- resources

	public static Object get(int i, Context c) {
		return c != null && i >= 0 && i < c.items.length ? c.items[i] : null;
	}

	public static Object child(int i, Context c) {
		return get(i, c);
	}

	public static Object find(int i, Context c) {
		return get(i, c);
	}

	public static Object getResource(int i, Context c) {
		return get(i, c);
	}

	// a timer of the context, ticked from now on
	public static ScrollHandler scroller(Context c, int i) {
		ScrollHandler h = (ScrollHandler) get(i, c);
		addHandler(h, host.cursor.handlers);
		return h;
	}

	public static Context loadContext(byte id, boolean keep, Cursor c) {
		return parse(id, keep, new Context());
	}

	public static Tileset loadTileset(byte id, boolean keep, Cursor c) {
		return (Tileset) parse(id, keep, new Tileset());
	}

	public static Context getImageSet(byte id, boolean keep, Cursor c) {
		return loadContext(id, keep, c);
	}

	public static boolean isReady(byte id, Cursor c) {
		return cache[id] != null;
	}

	public static Frame loadFrame(Context c, byte i) {
		return (Frame) get(i + 1, c);
	}

	public static Frame getFrame(Context c, byte i) {
		return loadFrame(c, i);
	}

	/**
	 * Reads context id from the data file, or takes the kept one. A line "= id target slot0 slot1
	 * left right" starts a context; each line after it is "index type values": S x y w h parent type
	 * flags value (a sprite), E the same but an item of list parent, T x y w h parent flags font text,
	 * R x y w h parent flags colour (a frame), L text, I number, H speed (a timer), F colour, C kind
	 * (a font), B labels... (a set), G (a game state). Parent 0 is the screen. A text is taken in the
	 * chosen option's language.
	 */
	private static Context parse(byte id, boolean keep, Context into) {
		if (keep && cache[id] != null) {
			return cache[id];
		}
		if (data == null) {
			data = read("/screens.txt");
		}
		int at = data.indexOf("\n= " + id + " ");
		int end = data.indexOf("\n=", at + 1);
		String[] lines = split(data.substring(at + 1, end < 0 ? data.length() : end), '\n');
		String[] head = split(lines[0], ' ');
		into.head = new short[5];
		for (int i = 0; i < 5 && i + 2 < head.length; i++) {
			into.head[i] = Short.parseShort(head[i + 2]);
		}
		String[][] values = new String[lines.length][];
		int size = 0;
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].length() > 0 && lines[i].charAt(0) != '#') {
				values[i] = split(lines[i], ' ');
				size = Math.max(size, Integer.parseInt(values[i][0]) + 1);
			}
		}
		into.items = new Object[size];
		into.root = new Sprite(8);
		Vector parents = new Vector();
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i], v[] = values[i];
			if (v == null) {
				continue;
			}
			int n = Integer.parseInt(v[0]);
			char type = v[1].charAt(0);
			Object o;
			switch (type) {
			case 'S':
			case 'E': {
				Sprite s = new Sprite(4);
				setBounds(rect(v), s);
				s.type = (byte) Integer.parseInt(v[7]);
				s.flags = (byte) Integer.parseInt(v[8]);
				s.value = (short) Integer.parseInt(v[9]);
				o = s;
				break;
			}
			case 'T':
			case 'R': {
				boolean text = type == 'T';
				short[] r = rect(v);
				LabelView l = new LabelView(null, new Typeface(text ? Integer.parseInt(v[8]) : 0),
						text ? new Label(language(rest(line, 9))) : null, r[0], r[1], r[2], r[3], (byte) Integer.parseInt(v[7]), 0);
				if (!text) {
					l.frame = new Frame(Integer.parseInt(v[8], 16));
				}
				o = l;
				break;
			}
			case 'L':
				o = new Label(language(rest(line, 2)));
				break;
			case 'I':
				o = new Integer(Integer.parseInt(v[2]));
				break;
			case 'H': {
				ScrollHandler h = new ScrollHandler(0);
				h.speed = Integer.parseInt(v[2]);
				o = h;
				break;
			}
			case 'F':
				o = new Frame(Integer.parseInt(v[2], 16));
				break;
			case 'C':
				o = new Typeface(Integer.parseInt(v[2]));
				break;
			case 'B': {
				Bitmap b = new Bitmap();
				b.count = v.length - 2;
				b.labels = new int[b.count];
				for (int k = 0; k < b.count; k++) {
					b.labels[k] = Integer.parseInt(v[k + 2]);
				}
				o = b;
				break;
			}
			default:
				o = new GameState(3);
				break;
			}
			into.items[n] = o;
			if (o instanceof Component) {
				parents.addElement(new Object[] { o, new Integer(Integer.parseInt(v[6])), v[1] });
			}
		}
		for (int i = 0; i < parents.size(); i++) {
			Object[] p = (Object[]) parents.elementAt(i);
			Component c = (Component) p[0];
			int parent = ((Integer) p[1]).intValue();
			if (p[2].equals("E")) {
				Sprite list = (Sprite) into.items[parent];
				insertItem(list, (Sprite) c, list.itemCount);
			} else {
				setParent(parent == 0 ? into.root : (Sprite) into.items[parent], c);
			}
		}
		// a text's pose is where the screen lays it out
		for (int i = 0; i < parents.size(); i++) {
			Object o = ((Object[]) parents.elementAt(i))[0];
			if (o instanceof LabelView) {
				((LabelView) o).pose = new short[] { screenX((LabelView) o), screenY((LabelView) o) };
			}
		}
		if (keep) {
			cache[id] = into;
		}
		return into;
	}

	// the text of the chosen option: a text is one per option, in the option list's order, split by
	// '~'; a text alone stands for all
	private static String language(String text) {
		String[] t = split(text, '~');
		return t[Math.min(optionIndex(host.cursor.settings.option), t.length - 1)];
	}

	private static short[] rect(String[] v) {
		return new short[] { Short.parseShort(v[2]), Short.parseShort(v[3]), Short.parseShort(v[4]), Short.parseShort(v[5]) };
	}

	// the text from the given field of a line on
	private static String rest(String line, int field) {
		int at = 0;
		for (int i = 0; i < field && at >= 0; i++) {
			at = line.indexOf(' ', at);
			at = at < 0 ? at : at + 1;
		}
		return at < 0 ? "" : line.substring(at);
	}

	private static String[] split(String s, char by) {
		Vector v = new Vector();
		int at = 0;
		for (int i = s.indexOf(by); i >= 0; i = s.indexOf(by, at)) {
			v.addElement(s.substring(at, i).trim());
			at = i + 1;
		}
		v.addElement(s.substring(at).trim());
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	private static String read(String name) {
		try {
			InputStream in = Engine.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(name);
		}
	}

	// ---- the screen tree

	public static Component getChild(int i, Sprite s) {
		return i < s.children.length ? s.children[i] : null;
	}

	public static Component childOf(int i, Sprite s) {
		return getChild(i, s);
	}

	public static Sprite itemAt(int i, Sprite s) {
		return (Sprite) getChild(i, s);
	}

	// an entry of a list; the entries are not the list's children
	public static Sprite getItem(int i, Sprite s) {
		return i >= 0 && i < s.itemCount ? s.items[i] : null;
	}

	public static int childCount(Sprite s) {
		return s.childCount;
	}

	// moves c under p, or takes it out of the tree with a null p; a panel taken out is freed
	public static void setParent(Sprite p, Component c) {
		Sprite old = c.parent;
		if (old != null) {
			for (int i = 0; i < old.childCount; i++) {
				if (old.children[i] == c) {
					System.arraycopy(old.children, i + 1, old.children, i, old.childCount - i - 1);
					old.children[--old.childCount] = null;
					break;
				}
			}
		}
		c.parent = p;
		if (p != null) {
			if (p.childCount == p.children.length) {
				Component[] a = new Component[p.childCount * 2 + 2];
				System.arraycopy(p.children, 0, a, 0, p.childCount);
				p.children = a;
			}
			p.children[p.childCount++] = c;
		} else if (old != null && c instanceof Panel) {
			((Panel) c).free();
		}
	}

	public static void addChild(Sprite p, Component c) {
		setParent(p, c);
	}

	public static void attach(Sprite p, Component c) {
		setParent(p, c);
	}

	public static void clear(Component c) {
		Sprite s = (Sprite) c;
		while (s.childCount > 0) {
			Component k = s.children[s.childCount - 1];
			if (k != null && k.parent == s) {
				setParent(null, k);
			} else {
				s.children[--s.childCount] = null;
			}
		}
	}

	public static void setPosition(int x, int y, Component c) {
		c.x = (short) x;
		c.y = (short) y;
	}

	public static void placeAt(int x, int y, Component c) {
		setPosition(x, y, c);
	}

	public static void moveTo(int x, int y, Sprite s) {
		setPosition(x, y, s);
	}

	public static void setSize(int w, int h, Component c) {
		c.width = (short) w;
		c.height = (short) h;
	}

	public static void setBounds(short[] r, Component c) {
		setPosition(r[0], r[1], c);
		setSize(r[2], r[3], c);
	}

	public static short[] getPosition(Component c) {
		return new short[] { c.x, c.y };
	}

	public static short[] boundsOf(Component c) {
		return new short[] { c.x, c.y, c.width, c.height };
	}

	public static short[] bounds(Component c) {
		return boundsOf(c);
	}

	public static Component frameOf(Component c) {
		return c;
	}

	public static Component imageOf(Component c) {
		return c;
	}

	public static short[] copyRect(short[] r) {
		short[] a = new short[r.length];
		System.arraycopy(r, 0, a, 0, r.length);
		return a;
	}

	public static short screenX(Component c) {
		int x = 0;
		for (Component k = c; k != null; k = k.parent) {
			x += k.x;
		}
		return (short) x;
	}

	public static short screenY(Component c) {
		int y = 0;
		for (Component k = c; k != null; k = k.parent) {
			y += k.y;
		}
		return (short) y;
	}

	public static short xOf(Component c) {
		return screenX(c);
	}

	public static short yOf(Component c) {
		return screenY(c);
	}

	public static boolean contains(int x, int y, int w, int h, int px, int py) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	// moves what the sprite holds
	public static void moveBy(Sprite s, int dx, int dy) {
		for (int i = 0; i < s.childCount; i++) {
			Component c = s.children[i];
			c.x += dx;
			c.y += dy;
		}
	}

	// how far what the sprite holds has moved left
	public static int getOffset(Sprite s) {
		int left = 0;
		for (int i = 0; i < s.childCount; i++) {
			left = Math.min(left, s.children[i].x);
		}
		return -left;
	}

	// stacks the shown children one under another
	public static void layout(Sprite s) {
		int y = 0;
		for (int i = 0; i < s.childCount; i++) {
			Component c = s.children[i];
			if (c != null && c.parent == s && c.visible) {
				c.y = (short) y;
				y += c.height;
			}
		}
	}

	public static void updateBounds(Sprite s) {
		int h = 0;
		for (int i = 0; i < s.childCount; i++) {
			Component c = s.children[i];
			if (c != null && c.parent == s && c.visible) {
				h = Math.max(h, c.y + c.height);
			}
		}
		s.height = (short) h;
	}

	public static void setVisible(boolean on, Component c) {
		c.visible = on;
	}

	public static void showAnim(boolean on, LabelView l) {
		setVisible(on, l);
	}

	public static boolean hasFlag(byte flags, byte bit) {
		return (flags >> bit & 1) != 0;
	}

	private static byte flag(byte flags, int bit, boolean on) {
		return (byte) (on ? flags | 1 << bit : flags & ~(1 << bit));
	}

	public static void setSelected(boolean on, boolean animate, Sprite s) {
		s.flags = flag(s.flags, 0, on);
	}

	public static void setItemState(boolean on, boolean animate, Sprite s) {
		setSelected(on, animate, s);
	}

	public static void setEnabled(boolean on, Sprite s) {
		s.flags = flag(s.flags, 1, on);
	}

	public static void setHighlighted(boolean on, LabelView l) {
		l.flags = flag(l.flags, 2, on);
	}

	private static boolean choosable(Sprite s, int i) {
		Component c = s.children[i];
		return s.type == 3 ? c != null : c instanceof Sprite && hasFlag(((Sprite) c).flags, (byte) 1);
	}

	// selects the first child from i on that can be chosen, and tells the screen (-128)
	public static void select(int i, boolean animate, Sprite s) {
		int n = s.childCount;
		for (int k = 0; k < n && !choosable(s, i % n); k++) {
			i++;
		}
		s.selected = n == 0 ? i : i % n;
		for (int k = 0; k < n; k++) {
			if (s.children[k] instanceof Sprite) {
				setSelected(k == s.selected, animate, (Sprite) s.children[k]);
			}
		}
		if (getChild(s.selected, s) instanceof Sprite) {
			tell(s, s.children[s.selected], -128);
		}
	}

	// selects entry i of a list, and tells the screen (-127)
	public static void selectItem(int i, boolean animate, Sprite s) {
		s.selectedIndex = i;
		refresh(s);
		if (getItem(i, s) != null) {
			tell(s, s.items[i], -127);
		}
	}

	// hands an event from a part of the screen to the screen itself
	private static void tell(Sprite s, Component source, int event) {
		Component p = s;
		while (p != null && !(p instanceof Panel)) {
			p = p.parent;
		}
		if (p != null) {
			((Panel) p).handleEvent(source, event, 1);
		}
	}

	public static void insertItem(Sprite list, Sprite item, int at) {
		if (list.itemCount == list.items.length) {
			Sprite[] a = new Sprite[list.itemCount * 2];
			System.arraycopy(list.items, 0, a, 0, list.itemCount);
			list.items = a;
		}
		System.arraycopy(list.items, at, list.items, at + 1, list.itemCount - at);
		list.items[at] = item;
		list.itemCount++;
		item.attached = true;
	}

	public static void removeItem(Sprite list, int at) {
		Sprite item = list.items[at];
		System.arraycopy(list.items, at + 1, list.items, at, list.itemCount - at - 1);
		list.items[--list.itemCount] = null;
		item.attached = false;
		if (item.parent != null) {
			setParent(null, item);
		}
	}

	/**
	 * A piece display shows its piece; a list marks its selected entry, hangs its entries under its
	 * content (one under another in a plain list) and brings the selected one into view.
	 */
	public static void refresh(Sprite s) {
		if (s instanceof RowSprite) {
			showPiece((RowSprite) s);
			return;
		}
		Sprite c = s.content;
		for (int i = 0; i < s.itemCount; i++) {
			Sprite it = s.items[i];
			setSelected(i == s.selectedIndex, false, it);
			if (c != null && s.type == 2) {
				if (it.parent != c) {
					setParent(c, it);
				}
				it.y = (short) (i * it.height);
			}
		}
		Sprite it = getItem(s.selectedIndex, s);
		if (c != null && it != null && it.parent == c) {
			moveBy(c, it.x < 0 ? -it.x : Math.min(0, c.width - it.x - it.width),
					it.y < 0 ? -it.y : Math.min(0, c.height - it.y - it.height));
		}
	}

	// lists mark their selected child; a sprite of type 9 shows its value
	public static void render(Sprite s) {
		for (int i = 0; i < s.childCount; i++) {
			if (s.children[i] instanceof Sprite && s.children[i].parent == s) {
				Sprite c = (Sprite) s.children[i];
				if (s.type == 2 || s.type == 3) {
					setSelected(i == s.selected, false, c);
				}
				if (c.type == 9) {
					setText(new Label(c.value), (LabelView) childOf(0, c));
				}
				render(c);
			}
		}
	}

	public static void setFocus(Component c, Cursor h) {
		h.selection = c;
	}

	public static void repaint(Component c) {
		if (globals.display != null) {
			globals.display.repaint();
		}
	}

	public static void invalidate(Component c, Cursor h) {
		repaint(c);
	}

	public static short clipX(Canvas c) {
		return (short) c.graphics.getClipX();
	}

	public static short clipY(Canvas c) {
		return (short) c.graphics.getClipY();
	}

	// the art is missing: a frame is a plain rectangle of its colour
	public static void drawFrame(int mode, Canvas c, int x, int y, int w, int h, boolean flipX, boolean flipY, Frame f) {
		Graphics g = c.graphics;
		g.setColor(f.colour);
		g.fillRect(x, y, w, h);
	}

	// ---- texts

	public static Font fontOf(Typeface c) {
		return c != null && c.kind == 1 ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
				: Font.getDefaultFont();
	}

	public static int length(char[] c) {
		int n = 0;
		while (n < c.length && c[n] != 0) {
			n++;
		}
		return n;
	}

	public static Label label(String s) {
		return new Label(s);
	}

	// the widths of the lines, which '|' breaks
	private static short[] widths(Label l, Font f) {
		char[] c = l.chars;
		int n = length(c), count = 1;
		for (int i = 0; i < n; i++) {
			if (c[i] == '|') {
				count++;
			}
		}
		short[] w = new short[count];
		for (int start = 0, line = 0, i = 0; i <= n; i++) {
			if (i == n || c[i] == '|') {
				w[line++] = (short) f.charsWidth(c, start, i - start);
				start = i + 1;
			}
		}
		return w;
	}

	public static void setText(Label l, LabelView t) {
		t.text = l;
		t.lineWidths = l == null ? new short[1] : widths(l, fontOf(t.font));
		t.lineCount = l == null ? 0 : t.lineWidths.length;
	}

	public static int textWidth(Label l, Typeface c) {
		short[] w = widths(l, fontOf(c));
		int max = 0;
		for (int i = 0; i < w.length; i++) {
			max = Math.max(max, w[i]);
		}
		return max;
	}

	public static void setFrame(Frame f, LabelView l) {
		l.frame = f;
	}

	public static void copy(Label from, Label to) {
		to.chars = new Label(from).chars;
	}

	public static void assignLabel(Label from, Label to) {
		copy(from, to);
	}

	public static void copyAnim(Label from, Label to) {
		copy(from, to);
	}

	public static void append(char[] c, Label to) {
		int n = length(to.chars), m = length(c);
		char[] a = new char[n + m + 1];
		System.arraycopy(to.chars, 0, a, 0, n);
		System.arraycopy(c, 0, a, n, m);
		to.chars = a;
	}

	public static void delete(int at, int count, Label l) {
		int n = length(l.chars);
		System.arraycopy(l.chars, at + count, l.chars, at, n - at - count);
		for (int i = n - count; i < n; i++) {
			l.chars[i] = 0;
		}
	}

	// drops the last word
	public static void shorten(Label l) {
		char[] c = l.chars;
		int n = length(c);
		while (n > 0 && c[n - 1] == ' ') {
			n--;
		}
		while (n > 0 && c[n - 1] != ' ') {
			n--;
		}
		while (n > 0 && c[n - 1] == ' ') {
			n--;
		}
		for (int i = n; i < c.length; i++) {
			c[i] = 0;
		}
	}

	// trims the spaces at both ends
	public static void prepareText(Label l) {
		int n = length(l.chars), start = 0;
		while (n > 0 && l.chars[n - 1] == ' ') {
			n--;
		}
		while (start < n && l.chars[start] == ' ') {
			start++;
		}
		l.chars = new Label(l, start, n - start).chars;
	}

	public static void prepareAnim(Label l) {
		prepareText(l);
	}

	// the art is missing: an animation shows as its text, in one frame
	public static void play(Label anim, LabelView l) {
		l.anim = anim;
		l.frameCount = 1;
		setText(anim, l);
		l.visible = true;
	}

	public static short[] offsetOf(int anchor, short[] pose) {
		return new short[] { (short) (pose[0] + (anchor >> 16)), (short) (pose[1] + (short) anchor) };
	}

	// ---- panels

	public static void init(byte id, Panel p) {
		Context c = loadContext(id, false, host.cursor);
		p.context = c;
		setSize(WIDTH, HEIGHT, p);
		while (c.root.childCount > 0) {
			setParent(p, c.root.children[0]);
		}
		short[] h = c.head;
		p.target = (Component) get(h[0], c);
		p.slots = new Sprite[] { (Sprite) get(h[1], c), (Sprite) get(h[2], c) };
		p.leftPanel = (Sprite) get(h[3], c);
		p.rightPanel = (Sprite) get(h[4], c);
	}

	public static void init(byte id, int x, int y, int w, int h, int dx, int dy, boolean wrap, int value1, int value2,
			int value3, int value4, Panel p) {
		init(id, x, y, w, h, dx, dy, wrap, value1, value2, value3, value4, 0, p);
	}

	/**
	 * A screen with values: the level and slot numbers, the labels shown for no text and no number,
	 * the two choice labels, primed, the selected choice, the score, the rank, the kind, the weight.
	 */
	public static void init(byte id, int x, int y, int w, int h, int dx, int dy, boolean wrap, int value1, int value2,
			int value3, int value4, int value5, Panel p) {
		init(id, p);
		p.level = x;
		p.slot = y;
		p.bonus = w;
		p.limit = h;
		p.phase = dx;
		p.width = dy;
		p.primed = wrap;
		p.delay = value1;
		p.score = value2;
		p.rank = value3;
		p.kind = (byte) value4;
		p.weight = value5;
	}

	public static void prepare(Panel p) {
		p.tier = 1;
	}

	public static void free(Panel p) {
		p.tier = 7;
	}

	// the life stage: 2 opening, 3 on top, 6 closing
	public static void tick(int time, int delta, Panel p) {
		if (p.tier == 2) {
			p.tier = 3;
		}
		if (p.done && p.tier < 6) {
			p.tier = 6;
		}
	}

	public static void setPhase(int phase, Panel p) {
		p.phase = phase;
	}

	public static Bitmap getChoices(byte type, Panel p) {
		return (Bitmap) get(40 + type, p.context);
	}

	public static void resetView(Panel p) {
		host.cursor.scrollOffset = 0;
		setPosition(0, 0, p);
	}

	// soft key i shows text and sends value; no text hides it
	public static void assignSlot(int i, Label text, int value, Panel p) {
		Sprite s = p.slots[i];
		if (s == null) {
			return;
		}
		s.visible = text != null;
		s.value = (short) value;
		if (text != null) {
			setText(new Label(text), (LabelView) childOf(0, s));
		}
	}

	// the level is shown: from now on the game can be continued
	public static void setupContinue(int slot, Label text, int value, Panel p) {
		session().state = 1;
		host.cursor.board.phase = 2;
	}

	// a pointer press goes to onHold, a release to onTap
	public static boolean handleEvent(Component source, int event, int data, Panel p) {
		if (event != -116 && event != -117) {
			return false;
		}
		short x = (short) (data >> 18 & 0x3fff), y = (short) (data >> 4 & 0x3fff);
		if (event == -116) {
			p.onHold(x, y);
		} else {
			p.onTap(x, y);
		}
		return true;
	}

	// a panel with a panel after it hands the message on
	public static void handleMessage(Component source, int event, int data, Panel p) {
		post(source, event, data, p.next);
	}

	public static void dismiss(Panel p) {
		navigate(4, host.cursor);
	}

	public static void post(Component source, int event, int data, Component to) {
		globals.queue.addElement(new Object[] { source, new Integer(event), new Integer(data), to });
	}

	public static void postCommand(int command, Cursor h) {
		post(null, command, 0, h);
	}

	// hands on the posted messages, and writes the store when something has changed
	public static void flush(Cursor h) {
		Vector q = globals.queue;
		while (!q.isEmpty()) {
			Object[] m = (Object[]) q.elementAt(0);
			q.removeElementAt(0);
			Component source = (Component) m[0];
			int event = ((Integer) m[1]).intValue(), data = ((Integer) m[2]).intValue();
			if (m[3] instanceof Panel) {
				Panel p = (Panel) m[3];
				if (!p.handleMessage(source, event, data)) {
					p.handleEvent(source, event, data);
				}
			} else {
				onCommand(event, h.topPanel);
			}
		}
		if (h.dirty) {
			h.dirty = false;
			save(h);
		}
	}

	// a new screen is on top
	public static void signalState(int s) {
		Cursor h = host.cursor;
		clearRange(h.keyDown, 0, h.keyDown.length);
		h.keyTicks = 0;
		repaint(h);
	}

	public static void syncInput() {
		host.cursor.keyTicks = 0;
	}

	private static Panel open(int id) {
		Engine g = host.cursor.session;
		switch (id) {
		case 1:
			return new Panel((byte) 1, 0);
		case 4:
			return new Panel((byte) 4, 0, 0, 0, 0, 0, 0, false, 0, 0, 0, 1);
		case 5:
			return new Panel((byte) 5, g.state != 0, 2);
		case 6:
			return new BoardScreen((byte) 6);
		case 7:
			return new Panel((byte) 7, 9);
		case 8:
			return new Panel((byte) 8, 3);
		case 9:
			return new LevelScreen((byte) 9, g);
		case 10: {
			Panel p = new Panel((byte) 10, g.level, g.lines, 20, 21, 22, 23, true, 0, g.score, 0, 0, 0, false, 7);
			boolean won = g.gameMode == 2 && g.outcome == 4;
			p.origin = new Label((Label) get(won ? 27 : 24 + g.gameMode, p.context));
			if (won) {
				append(label(" " + g.entry).chars, p.origin);
			}
			p.offset = g.score > 0 ? new Label(g.score) : new Label();
			return p;
		}
		case 25:
			return new Panel(6);
		default:
			return new Panel((byte) id, 8);
		}
	}

	/**
	 * Opens screen id: it is prepared and shown over the top panel, then made the top through the
	 * panel chain (-108), which takes the panels before it out.
	 */
	public static void navigate(int id, Cursor h) {
		Panel p = open(id);
		p.prepare();
		p.activate();
		p.render();
		setParent(h, p);
		p.tier = 2;
		if (h.topPanel == null) {
			h.topPanel = p;
			return;
		}
		Panel last = h.topPanel;
		while (last.next != null) {
			last = last.next;
		}
		last.next = p;
		post(null, -108, 0, p);
	}

	// ---- keys and commands

	public static void sendKey(int code, boolean released, Cursor h) {
		if (code < 0 || code >= h.keyDown.length) {
			return;
		}
		h.keyDown[code] = !released;
		int key = h.marker[0] == 1 && h.keyMap[code] != 0 ? h.keyMap[code] : code;
		h.topPanel.handleKey(key, released);
	}

	public static void enableKeys(byte count, Cursor h) {
		for (int i = 1; i <= count && i < ARROWS.length; i++) {
			h.keyMap[i] = ARROWS[i];
		}
	}

	public static void setMarker(int value, int[] marker) {
		marker[0] = value;
	}

	public static void clearRange(boolean[] a, int from, int to) {
		for (int i = from; i < to; i++) {
			a[i] = false;
		}
	}

	/**
	 * Up and down walk the screen's list, left and right turn the choice of its selected entry (the
	 * shown game mode on the board screen), fire and the left soft key choose, the right soft key
	 * sends its command, 6 pauses.
	 */
	public static boolean onKey(int key, boolean pressed, Panel p) {
		if (!pressed) {
			return false;
		}
		Sprite list = (Sprite) p.target;
		switch (key) {
		case 1:
		case 2:
			if (list == null) {
				return false;
			}
			int dir = key == 1 ? -1 : 1;
			if (list.itemCount > 0) {
				selectItem((list.selectedIndex + dir + list.itemCount) % list.itemCount, false, list);
			} else if (list.childCount > 0) {
				int n = list.childCount, i = list.selected;
				do {
					i = (i + dir + n) % n;
				} while (!choosable(list, i) && i != list.selected);
				select(i, false, list);
			}
			return true;
		case 3:
		case 4:
			return turn(p, key == 3 ? -1 : 1);
		case 5:
			return choose(p);
		case 13:
			return p.slots[0] != null && p.slots[0].visible && p.slots[0].value != 0 ? p.onCommand(p.slots[0].value) : choose(p);
		case 14:
			return p.slots[1] != null && p.slots[1].visible && p.slots[1].value != 0 && p.onCommand(p.slots[1].value);
		case 6:
			return p.onCommand(24);
		default:
			return false;
		}
	}

	private static boolean turn(Panel p, int dir) {
		if (p instanceof BoardScreen) {
			Sprite b = ((BoardScreen) p).board;
			selectItem((b.selectedIndex + dir + b.itemCount) % b.itemCount, false, b);
			return true;
		}
		Sprite list = (Sprite) p.target, entry = null, choice = list;
		if (list != null && list.type != 3) {
			entry = itemAt(list.selected, list);
			choice = entry != null && childOf(1, entry) instanceof Sprite ? (Sprite) childOf(1, entry) : null;
		}
		if (choice == null) {
			return false;
		}
		Bitmap b = choice.type == 3 ? null : getChoices(choice.type, p);
		int n = choice.type == 3 ? choice.childCount : b == null ? 0 : b.count;
		if (n == 0) {
			return false;
		}
		select((choice.selected + dir + n) % n, false, choice);
		if (entry != null) {
			p.onCommand(entry.value);
		}
		return true;
	}

	// the selected entry's command
	private static boolean choose(Panel p) {
		Sprite list = (Sprite) p.target;
		if (list == null) {
			return false;
		}
		Component c = list.itemCount > 0 ? getItem(list.selectedIndex, list) : getChild(list.selected, list);
		if (!(c instanceof Sprite)) {
			return false;
		}
		Sprite e = (Sprite) c;
		int command = e.commandId != 0 ? e.commandId : e.value;
		return command != 0 && p.onCommand(command);
	}

	/**
	 * The commands a screen leaves to the engine: 3 the intro is over, 24 pause, 33 and 36 into the
	 * level, 40 the level is over, 48 the setup is done, 50 menu, 51 game modes, 52 settings, 53
	 * high scores, 54 leave; from the board screen 'c' continue, 'd' drop the game and start anew, 'N'
	 * a new game.
	 */
	public static boolean onCommand(int command, Panel p) {
		Cursor h = host.cursor;
		Engine set = h.settings;
		switch (command) {
		case 3:
			navigate(set.option == 0 ? 25 : 4, h);
			return true;
		case 24:
		case 50:
			navigate(4, h);
			return true;
		case 51:
			navigate(6, h);
			return true;
		case 52:
			navigate(5, h);
			return true;
		case 53:
			navigate(11 + set.gameMode, h);
			return true;
		case 54:
			globals.game.destroyApp(true);
			globals.game.notifyDestroyed();
			return true;
		case 33:
		case 36:
		case 'c':
			navigate(9, h);
			return true;
		case 40:
			finish(h);
			navigate(10, h);
			return true;
		case 48: {
			Sprite bar = (Sprite) childOf(1, p.pieces[p.delay]);
			Bitmap b = getChoices(bar.type, p);
			begin(h, b == null ? 1 : b.labels[bar.selected]);
			navigate(8, h);
			return true;
		}
		case 'd':
			h.session.state = 0;
			h.board.phase = 1;
			// and on as a new game
		case 'N':
			set.gameMode = h.board.current.chars[0] - '0';
			navigate(7, h);
			return true;
		default:
			return false;
		}
	}

	// ---- the host's board of game modes

	public static CellSlot findSlot(CellSlot[] cells, int count, Label position, BoardScreen s) {
		for (int i = 0; i < count; i++) {
			if (cells[i] != null && same(cells[i].position, position)) {
				return cells[i];
			}
		}
		return null;
	}

	private static boolean same(Label a, Label b) {
		int n = length(a.chars);
		if (n != length(b.chars)) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (a.chars[i] != b.chars[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPlayable(Board b) {
		return b.phase == 2;
	}

	// the game under way is in this mode and can go on
	public static boolean isPrimaryMatch(Label position, Board b) {
		return same(position, b.current) && session().state != 0;
	}

	// the game under way is in this mode
	public static boolean isSecondaryMatch(Label position, Board b) {
		return same(position, b.current);
	}

	public static void signal() {
		playSound((byte) 1, soundTrack());
	}

	// ---- the game

	public static Engine session() {
		return host.cursor.session;
	}

	private static void begin(Cursor h, int choice) {
		Engine g = new Engine();
		g.gameMode = h.settings.gameMode;
		g.timed = g.gameMode == 2;
		Actor a = new Actor();
		a.control = 1;
		a.engine = g;
		g.actors = new Actor[] { a };
		g.playfield = new Field();
		g.level = g.gameMode == 0 ? choice : 1;
		g.goal = g.gameMode == 2 ? choice : 0;
		g.upcoming = new Tetromino(g.playfield, 1 + random.nextInt(7));
		g.current = nextPiece(g);
		g.status = 2;
		g.holdAllowed = true;
		g.delay = gravity(g);
		h.session = g;
	}

	// the game has ended: its records, and a new best kept
	private static void finish(Cursor h) {
		Engine g = h.session, set = h.settings, best = set.records[g.gameMode].best;
		for (int i = 0; i < set.newRecords.length; i++) {
			set.newRecords[i] = false;
		}
		g.state = 0;
		h.board.phase = 1;
		g.total = g.gameMode == 0 ? g.score + g.bonus : g.lines;
		g.entry = g.clock / 60000 + ":" + (g.clock / 10000 % 6) + (g.clock / 1000 % 10);
		boolean better = g.gameMode == 2 ? g.outcome == 4 && (best.bonus < 0 || g.clock < best.bonus)
				: g.gameMode == 0 ? g.total > best.total : g.score > best.score;
		if (better) {
			set.newRecords[g.gameMode == 0 ? 0 : g.gameMode == 1 ? 3 : 5] = true;
			best.score = g.score;
			best.bonus = g.gameMode == 2 ? g.clock : g.bonus;
			best.total = g.total;
			best.entry = g.entry;
			h.dirty = true;
		}
	}

	private static int gravity(Engine g) {
		return Math.max(60, 800 - (g.level - 1) * 60);
	}

	public static int actorCount() {
		return session().actors.length;
	}

	public static boolean bonusEnabled(Engine g) {
		return g.gameMode == 0;
	}

	// a piece starts at column 4, row 19, unturned, with room for its four cells
	public static void initPiece(Field board, Tetromino t) {
		t.board = board;
		t.xOffsets = new int[4];
		t.yOffsets = new int[4];
		t.x = 4;
		t.y = 19;
		t.rotation = 0;
	}

	// cell i of a piece turned a quarter clockwise rotation times; the square does not turn
	private static int cell(Tetromino t, int i, int rotation, boolean wantY) {
		int x = t.xOffsets[i], y = t.yOffsets[i];
		for (int r = t.type == 5 ? 0 : rotation & 3; r > 0; r--) {
			int k = x;
			x = -y;
			y = k;
		}
		return wantY ? y : x;
	}

	private static int cellX(Tetromino t, int i, int rotation) {
		return cell(t, i, rotation, false);
	}

	private static int cellY(Tetromino t, int i, int rotation) {
		return cell(t, i, rotation, true);
	}

	private static boolean fits(Tetromino t, int x, int y, int rotation) {
		for (int i = 0; i < 4; i++) {
			int cx = x + cellX(t, i, rotation), cy = y + cellY(t, i, rotation);
			if (cx < 0 || cx > 9 || cy < 0 || cy > 39 || t.board.rows[cy].cells[cx] != 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean canFall(Tetromino t) {
		return fits(t, t.x, t.y + 1, t.rotation);
	}

	// 0 left, 1 right, 2 down, where there is room
	public static void step(int dir, Engine p) {
		Tetromino t = p.current;
		int dx = dir == 0 ? -1 : dir == 1 ? 1 : 0, dy = dir == 2 ? 1 : 0;
		if (fits(t, t.x + dx, t.y + dy, t.rotation)) {
			t.x += dx;
			t.y += dy;
		}
	}

	// 0 left, 1 right, 2 turn, 3 turn back; a piece that has no room stays
	public static void act(int action, Engine p) {
		Tetromino t = p.current;
		if (action < 2) {
			step(action, p);
		} else if (fits(t, t.x, t.y, t.rotation + (action == 2 ? 1 : 3))) {
			t.rotation = (t.rotation + (action == 2 ? 1 : 3)) & 3;
		}
	}

	// a landed piece moved over a gap falls again
	public static void onMoved(Actor u) {
		Engine p = u.engine;
		if (p.status == 3 && canFall(p.current)) {
			p.status = 2;
		}
	}

	public static void onRotated(Actor u) {
		onMoved(u);
	}

	public static void setSoftDrop(boolean on, Engine p) {
		p.softDrop = on;
		if (on) {
			p.delay = Math.min(p.delay, 40);
		}
	}

	public static Tetromino nextPiece(Engine p) {
		Tetromino t = p.upcoming;
		p.upcoming = new Tetromino(p.playfield, 1 + random.nextInt(7));
		t.next = p.upcoming;
		return t;
	}

	// the piece that shows where the current one would land
	public static Tetromino previewPiece(Actor u) {
		Tetromino c = u.engine.current, t = new Tetromino(c.board, c.type);
		t.next = c;
		return t;
	}

	public static void record(int code, int clock, int[] stats) {
		stats[code]++;
		stats[0] = clock;
	}

	public static void advance(int elapsed, Engine g) {
		for (int i = 0; i < g.actors.length; i++) {
			advanceActor(elapsed, g.actors[i]);
		}
	}

	private static int fullRows(Field f) {
		int n = 0;
		for (int y = 20; y < 40; y++) {
			if (full(f.rows[y])) {
				n++;
			}
		}
		return n;
	}

	private static boolean full(BoardRow row) {
		for (int i = 0; i < 10; i++) {
			if (row.cells[i] == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One step of a player: the piece falls at the pace of the level (faster in soft drop), waits
	 * LOCK_DELAY once landed, then locks; full rows show, then clear and score; then the next piece
	 * comes in, or the game is over when it has no room.
	 */
	public static void advanceActor(int elapsed, Actor u) {
		Engine p = u.engine;
		boolean[] ev = u.events;
		if (p.status > 6) {
			return;
		}
		p.clock += elapsed;
		if (p.current != p.shown) {
			p.shown = p.current;
			ev[1] = true;
		}
		if (p.held != p.shownHeld) {
			p.shownHeld = p.held;
			ev[3] = true;
		}
		p.delay -= elapsed;
		Tetromino t = p.current;
		switch (p.status) {
		case 2:
			if (!canFall(t)) {
				p.status = 3;
				p.delay = LOCK_DELAY;
				ev[9] = ev[8] = true;
			} else if (p.delay <= 0) {
				step(2, p);
				p.delay = p.softDrop ? 40 : gravity(p);
			}
			break;
		case 3:
			if (canFall(t)) {
				p.status = 2;
			} else if (p.delay <= 0) {
				for (int i = 0; i < 4; i++) {
					t.board.rows[t.y + cellY(t, i, t.rotation)].cells[t.x + cellX(t, i, t.rotation)] = t.type;
				}
				t.visible = true;
				record(2, p.clock, p.stats);
				p.pieceCount++;
				ev[2] = true;
				p.status = 4;
			}
			break;
		case 4:
			p.delay = EFFECT_TIME;
			if (fullRows(p.playfield) > 0) {
				p.status = 5;
			} else {
				enter(p, ev);
			}
			break;
		case 5:
			if (p.delay <= 0) {
				clearRows(p, ev);
			}
			break;
		default:
			if (p.delay <= 0) {
				enter(p, ev);
			}
			break;
		}
	}

	private static void clearRows(Engine p, boolean[] ev) {
		BoardRow[] rows = p.playfield.rows;
		int n = 0;
		for (int y = 39; y >= 0; y--) {
			if (full(rows[y])) {
				for (int k = y; k > 0; k--) {
					rows[k].cells = rows[k - 1].cells;
				}
				rows[0].cells = new byte[10];
				n++;
				y++;
			}
		}
		p.score += LINE_SCORES[n] * p.level;
		if ((p.lines + n) / 10 > p.lines / 10 && p.gameMode == 0) {
			p.level++;
			ev[8] = true;
		}
		p.lines += n;
		p.bonusIndex = n - 1;
		ev[11] = true;
		p.status = 6;
		p.delay = EFFECT_TIME;
		if (p.goal > 0 && p.lines >= p.goal) {
			p.outcome = 4;
			p.status = 7;
			ev[13] = true;
		}
	}

	// the next piece comes in, or the game is over
	private static void enter(Engine p, boolean[] ev) {
		if (p.status == 6) {
			p.pieceCount = 0;
		}
		p.current = nextPiece(p);
		p.holdAllowed = true;
		p.softDrop = false;
		p.delay = gravity(p);
		p.status = 2;
		if (!fits(p.current, p.current.x, p.current.y, 0)) {
			p.outcome = 1;
			p.status = 7;
			ev[13] = true;
		}
	}

	// ---- the board on screen

	// the board display follows its board from now on
	public static void attach(RowSprite board) {
		startAnimation(board);
	}

	public static void dispose(RowSprite board) {
		board.reset();
		Vector v = host.cursor.handlers;
		for (int i = v.size() - 1; i >= 0; i--) {
			if (v.elementAt(i) instanceof Interpolator && ((Interpolator) v.elementAt(i)).target == board) {
				v.removeElementAt(i);
			}
		}
	}

	// the frame cell i of a board row shows: the piece's, or filled (7) in a full row
	private static Frame tileOf(RowSprite row, int i) {
		return getFrame(row.tileset, full(row.boardRow) ? 7 : row.boardRow.cells[i]);
	}

	/**
	 * Redraws the board display from its board; full rows show as filled cells, which is the effect
	 * of a clearing row.
	 */
	public static void startAnimation(RowSprite r) {
		for (int t = 0; t < 20; t++) {
			RowSprite row = r.rows[t];
			for (int i = 0; i < 10; i++) {
				row.occupied[i] = row.boardRow.cells[i] != 0;
				row.tiles[i] = tileOf(row, i);
			}
		}
	}

	// the display differs from the board: rows to redraw
	public static boolean hasLines(RowSprite r) {
		for (int t = 0; t < 20; t++) {
			RowSprite row = r.rows[t];
			for (int i = 0; i < 10; i++) {
				if (row.occupied[i] != (row.boardRow.cells[i] != 0) || row.occupied[i] && row.tiles[i] != tileOf(row, i)) {
					return true;
				}
			}
		}
		return false;
	}

	// the locked piece filled rows
	public static boolean affectsNeighbors(RowSprite r) {
		return fullRows(r.grid) > 0;
	}

	/**
	 * A piece display: four cells of the tile set. A height below 0 shows a piece on its own (held,
	 * next); otherwise the display covers the board and follows the piece on it.
	 */
	public static void loadSprite(Context tiles, int height, Frame frame, RowSprite s) {
		s.tileset = tiles;
		s.step = ((Integer) get(0, tiles)).intValue();
		s.rowHeight = (short) height;
		s.sprites = new Renderer[4];
		for (int i = 0; i < 4; i++) {
			s.sprites[i] = new Renderer(tiles);
			if (frame != null) {
				s.sprites[i].resource = frame;
			}
			setParent(s, s.sprites[i]);
		}
		setSize(height < 0 ? 4 * s.step : 10 * s.step + 12, height < 0 ? 4 * s.step : 20 * s.step + 12, s);
		s.visible = false;
	}

	// a ghost display shows the piece where the one it follows would land
	public static void setPiece(Tetromino t, boolean ghost, RowSprite s) {
		s.piece = t;
		s.marked = ghost;
		if (t != null) {
			for (int i = 0; i < 4; i++) {
				s.sprites[i].resource = getFrame(s.tileset, ghost ? 0 : t.type);
			}
		}
		showPiece(s);
	}

	private static void showPiece(RowSprite s) {
		Tetromino t = s.piece;
		s.visible = t != null;
		if (t == null) {
			return;
		}
		int x = t.x, y = t.y, rotation = t.rotation;
		if (s.marked && t.next != null) {
			Tetromino c = t.next;
			x = c.x;
			y = c.y;
			rotation = c.rotation;
			while (fits(c, x, y + 1, rotation)) {
				y++;
			}
		}
		int left = 0, top = 0;
		for (int i = 0; i < 4 && s.rowHeight < 0; i++) {
			left = Math.min(left, cellX(t, i, rotation));
			top = Math.min(top, cellY(t, i, rotation));
		}
		for (int i = 0; i < 4; i++) {
			Renderer r = s.sprites[i];
			int cx = cellX(t, i, rotation), cy = cellY(t, i, rotation);
			if (s.rowHeight < 0) {
				setPosition((cx - left) * s.step, (cy - top) * s.step, r);
			} else {
				setPosition(6 + (x + cx) * s.step, 6 + (y + cy - 20) * s.step, r);
				r.visible = y + cy >= 20;
			}
		}
	}

	public static void rotateDisplay(RowSprite s) {
		showPiece(s);
	}

	public static void update(Tetromino t, Component selection) {
		if (selection instanceof RowSprite && ((RowSprite) selection).piece == t) {
			showPiece((RowSprite) selection);
		}
	}

	public static int getState(Tetromino t) {
		return t.image != null && t.image == get(1, getImageSet((byte) 28, true, host.cursor)) ? 1 : 0;
	}

	// the pieces to come, in the next-piece row l
	public static void showNext(byte l, LevelScreen s) {
		Tetromino t = s.game.actors[l].engine.upcoming;
		for (int k = 0; k < s.nextDisplays[l].length; k++, t = t.next) {
			setPiece(t, false, s.nextDisplays[l][k]);
		}
	}

	// the score slot k shows label code as its title; its value label is returned
	public static LabelView addSlot(int k, int code, LevelScreen s) {
		Sprite slot = (Sprite) find(21 + k, s.context);
		setText(new Label((Label) find(code, s.context)), (LabelView) childOf(0, slot));
		return (LabelView) childOf(1, slot);
	}

	public static void refreshScores(LevelScreen s) {
		Engine g = s.game;
		if (s.firstSlot != null) {
			setText(new Label(g.score), s.firstSlot);
		}
		if (s.bonusSlot != null) {
			setText(new Label(g.bonus), s.bonusSlot);
		}
	}

	public static void refreshPlayer(byte player, LevelScreen s) {
		Engine g = s.game.actors[player].engine;
		setText(new Label(g.lines), s.mainSlot);
		if (s.extraSlot != null) {
			setText(new Label(g.level), s.extraSlot);
		}
	}

	// the board's background: the colour of the level, or a flash when a piece touches down
	public static void refreshBackground(LevelScreen s) {
		LabelView back = (LabelView) childOf(0, (Sprite) find(1, s.context));
		back.frame = new Frame(s.flashing ? 0x505868 : BACKGROUNDS[s.game.level % BACKGROUNDS.length]);
	}

	public static void endFlash(LevelScreen s) {
		refreshBackground(s);
	}

	// the time bonus: 10 points less each second
	public static void updateBonus(LevelScreen s) {
		Engine g = s.game;
		g.bonus = Math.max(0, START_BONUS - g.clock / 1000 * 10);
		setText(new Label(g.bonus), s.bonusSlot);
	}

	// 1 the game-over banner, which timer 16 holds up; 3 the row bonus banner, held up by timer 57
	public static void setBanner(byte banner, LevelScreen s) {
		if (banner == 1) {
			s.timeBar.position = 0;
			addHandler(s.timeBar, host.cursor.handlers);
		} else {
			s.gauge.position = 0;
			setVisible(true, (LabelView) find(68, s.context));
		}
	}

	// 1 and 3 take a banner down; 2 fills the board from the bottom, as the game ends
	public static void playEffect(byte effect, LevelScreen s) {
		if (effect == 2) {
			short now = (short) (host.cursor.panelTicks >> 4);
			Interpolator a = new Interpolator(0);
			a.params = new short[] { 2, 1, 0, 0, 4, 1, 0, 0, now, (short) (now + 125), 0, 199 };
			a.target = s.tracks[0];
			a.slot = 101;
			addHandler(a, host.cursor.handlers);
		} else if (effect == 1) {
			release(s.timeBar, host.cursor.handlers);
		} else {
			s.gauge.speed = 0;
			s.gauge.position = 0;
			setVisible(false, (LabelView) find(67, s.context));
			setVisible(false, (LabelView) find(68, s.context));
		}
	}

	// ---- handlers

	public static void registerHandler(ScrollHandler h) {
		h.listeners = new Vector();
		h.ranges = new short[0];
		h.speed = 65536;
	}

	public static void addHandler(Handler h, Vector handlers) {
		if (!handlers.contains(h)) {
			handlers.addElement(h);
		}
	}

	public static void removeHandler(Handler h, Vector handlers) {
		handlers.removeElement(h);
	}

	public static void release(Handler h, Vector handlers) {
		removeHandler(h, handlers);
	}

	public static void attachAction(Sprite target, DelayedAction a) {
		a.target = target;
		if (target == null) {
			removeHandler(a, host.cursor.handlers);
		} else {
			addHandler(a, host.cursor.handlers);
		}
	}

	public static void applyScroll(int position, int increment, ScrollHandler h) {
		for (int i = 0; i < h.listeners.size(); i++) {
			((Handler) h.listeners.elementAt(i)).handleInput(position, increment);
		}
	}

	// a timer of speed 0 stands still
	public static boolean isPaused(ScrollHandler h) {
		return h.speed == 0;
	}

	// held by the user's hand
	public static boolean isActive(ScrollHandler h) {
		return h.active;
	}

	public static boolean isScrolling(ScrollHandler h) {
		return h.active && h.speed != 0;
	}

	public static int getValue(Interpolator a) {
		return a.values[0];
	}

	// a time line: params[0] keys, [1] values a key, [4] time shift, [6] length (0 runs once), the
	// key times from [8], then each key's values

	public static int findKey(int time, short[] ip) {
		int k = 0;
		while (k + 1 < ip[0] && ip[9 + k] << ip[4] <= time) {
			k++;
		}
		return k;
	}

	public static int keyIndex(int key, short[] ip) {
		return ip[6] != 0 ? key % ip[0] : Math.min(key, ip[0] - 1);
	}

	public static void readKey(int key, int[] values, int at, short[] ip) {
		int k = keyIndex(key, ip);
		for (int i = 0; i < ip[1]; i++) {
			values[at + i] = ip[8 + ip[0] + k * ip[1] + i];
		}
	}

	// ---- states

	public static short registerState(GameState s) {
		if (s.kind == 0) {
			root = s;
		}
		return states++;
	}

	public static GameState rootState() {
		return root;
	}

	public static void registerHolder(StateHolder h) {
		h.states[0] = h.initial;
		h.depth = 1;
		h.current = globals.state;
	}

	// ---- sound

	// the sound is missing: a track is a silent loop, an effect a short tone
	private static void start(SoundChannel c, int frequency, int ms, int loops) {
		stop(c);
		int n = 8000 * ms / 1000;
		byte[] w = new byte[44 + n];
		int[] head = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, n };
		for (int i = 0; i < head.length; i++) {
			for (int b = 0; b < 4; b++) {
				w[i * 4 + b] = (byte) (head[i] >> 8 * b);
			}
		}
		for (int i = 0; i < n; i++) {
			w[44 + i] = (byte) (frequency == 0 || i * frequency * 2 / 8000 % 2 == 0 ? 128 : 176);
		}
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(w), "audio/x-wav");
			if (p != null) {
				p.setLoopCount(loops);
				p.start();
				c.player = p;
			}
		} catch (MediaException e) {
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
			// the emulator's player throws this where the machine has no sound line
		}
	}

	public static void play(byte track, Channel ch) {
		if (host.cursor.settings.music) {
			ch.track.name = String.valueOf(track);
			start(ch.track, 0, 1000, -1);
		}
	}

	public static void playSound(byte sound, SoundChannel c) {
		if (host.cursor.settings.effects) {
			start(c, 440 + 220 * sound, 150, 1);
		}
	}

	public static void stop(SoundChannel c) {
		if (c.player != null) {
			c.player.close();
			c.player = null;
		}
	}

	public static SoundChannel soundTrack() {
		return host.cursor.sound;
	}

	// the music channel follows the setting
	public static void sync(Channel ch) {
		if (!host.cursor.settings.music) {
			stop(ch.track);
		}
	}

	public static void vibrate(int ms) {
		if (host.cursor.settings.vibration) {
			Display.getDisplay(globals.game).vibrate(ms);
		}
	}

	// ---- settings and records

	public static int getOption(Engine s) {
		return s.option;
	}

	public static void setOption(short option, Engine s) {
		s.option = option;
	}

	public static int optionIndex(int option) {
		for (int i = 0; i < OPTIONS.length; i++) {
			if (OPTIONS[i] == option) {
				return i;
			}
		}
		return 0;
	}

	public static short optionAt(int i) {
		return OPTIONS[i];
	}

	// the values, the last in label 7 and each before it one label up
	public static void showScores(Label[] items, int count, Panel p) {
		for (int i = 0; i < count; i++) {
			setText(items[i], (LabelView) child(6 + count - i, p.context));
		}
	}

	/**
	 * Reads the settings and the best record of each game mode from the record store; option 0 means
	 * none has been chosen yet.
	 */
	public static void load(Cursor h) {
		Engine s = h.settings;
		s.records = new Engine[3];
		for (int i = 0; i < 3; i++) {
			s.records[i] = new Engine();
			s.records[i].best = new Engine();
			s.records[i].best.bonus = i == 2 ? -1 : 0;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				s.option = in.readShort();
				s.music = in.readBoolean();
				s.vibration = in.readBoolean();
				s.effects = in.readBoolean();
				for (int i = 0; i < 3; i++) {
					Engine b = s.records[i].best;
					b.score = in.readInt();
					b.bonus = in.readInt();
					b.total = in.readInt();
					b.entry = in.readUTF();
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}

	public static void save(Cursor h) {
		Engine s = h.settings;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(s.option);
			out.writeBoolean(s.music);
			out.writeBoolean(s.vibration);
			out.writeBoolean(s.effects);
			for (int i = 0; i < 3; i++) {
				Engine b = s.records[i].best;
				out.writeInt(b.score);
				out.writeInt(b.bonus);
				out.writeInt(b.total);
				out.writeUTF(b.entry);
			}
			byte[] a = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(a, 0, a.length);
			} else {
				rs.setRecord(1, a, 0, a.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}
}
