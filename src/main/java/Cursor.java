import java.util.Vector;

/**
 * The controller and the root of the screen tree: the top panel and what lies over it, the keys,
 * the handlers ticked each frame, the settings, the game under way and the sound channels.
 */
public final class Cursor extends Sprite {
	public Board board = new Board();
	// the settings or a record have changed and are to be written to the store
	public boolean dirty;
	public boolean[] keyDown = new boolean[150];
	// while marker[0] is 1, a key code is handed on as keyMap[code]
	public short[] keyMap = new short[150];
	public int keyTicks;
	public int[] marker = new int[1];
	public Component overlay;
	public int panelTicks;
	public int scrollOffset;
	public Engine session = new Engine();
	public Engine settings = new Engine();
	public SoundChannel sound;
	// 1 while the canvas is shown
	public int surface;
	public Panel topPanel;
	public Channel channel = new Channel();
	public Vector handlers = new Vector();
	public Component selection;

	public Cursor() {
		super(4);
	}
}
