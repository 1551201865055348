import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.BeforeClass;

/**
 * Starts the MIDlet as the phone does, on MicroEmulator's headless device with its in-memory record
 * store, stops its frame loop and runs the frames by hand.
 */
public abstract class PhoneTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Tetris game;
	static Cursor cursor;

	@BeforeClass
	public static void phone() {
		if (Engine.globals == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Tetris" });
			Engine.globals.game.pauseApp();
		}
	}

	// a new start of the MIDlet; fresh: with an empty record store
	static void start(boolean fresh) throws RecordStoreException {
		if (fresh && RecordStore.listRecordStores() != null) {
			RecordStore.deleteRecordStore("settings");
		}
		game = new Tetris();
		game.startApp();
		game.pauseApp();
		cursor = Engine.host.cursor;
	}

	static void frames(int ms) {
		for (; ms > 0; ms -= 40) {
			game.view.tick(Math.min(ms, 40));
		}
	}

	static void key(int raw) {
		game.view.keyPressed(raw);
		game.view.keyReleased(raw);
	}

	// the line: cells from x-1 to x+2 on one row
	static Tetromino line(Engine g) {
		g.current = new Tetromino(g.playfield, 1);
		frames(40);
		return g.current;
	}

	// the bottom row full but for columns 3 to 6, where the line fits
	static void gap(Engine g) {
		for (int x = 0; x < 10; x++) {
			g.playfield.rows[39].cells[x] = (byte) (x < 3 || x > 6 ? 2 : 0);
		}
	}

	static Panel top() {
		return cursor.topPanel;
	}

	static String text(int label) {
		return string(((LabelView) Engine.get(label, top().context)).text);
	}

	static String string(Label l) {
		return new String(l.chars, 0, Engine.length(l.chars));
	}

	// a first start, through the intro and the option list to the menu
	static void toMenu() throws RecordStoreException {
		start(true);
		frames(13800);
		key(FIRE);
	}

	// from a first start through the game modes, the setup and the mode's intro into a level
	static Engine play(int mode) throws RecordStoreException {
		toMenu();
		return newGame(mode);
	}

	static Engine newGame(int mode) {
		intro(mode);
		key('5');
		frames(80);
		return cursor.session;
	}

	// from the menu through the game modes and the setup to the mode's intro
	static void intro(int mode) {
		key(FIRE);
		for (int i = 0; i < mode; i++) {
			key(RIGHT);
		}
		key(FIRE);
		key(DOWN);
		key(FIRE);
	}
}
