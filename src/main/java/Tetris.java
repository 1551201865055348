import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start joins the game context, the controller (Cursor) and the canvas
 * (Viewport), sets the engine's statics, the sound channels, the game modes and the settings, and
 * opens the intro.
 */
public final class Tetris extends MIDlet {
	public Viewport view;

	protected void startApp() {
		if (view == null) {
			GameContext g = new GameContext();
			Engine.globals = g;
			g.game = this;
			Cursor c = new Cursor();
			g.host = c;
			Engine.host = Engine.display = new Engine();
			Engine.host.cursor = c;
			view = new Viewport(c);
			g.display = view;
			Engine.setSize(Engine.WIDTH, Engine.HEIGHT, c);

			GameState root = new GameState(0);
			for (int i = 0; i < Engine.channelCount; i++) {
				root.store.sounds[i] = new GameState(2).sound;
			}
			c.channel.track = root.store.sounds[0];
			c.sound = root.store.sounds[1];
			g.state = new StateHolder().current;

			for (int i = 0; i < 3; i++) {
				c.board.labels.addElement(new Label(i));
			}
			c.board.labelCount = 3;
			c.board.phase = 1;
			Engine.load(c);
			Engine.navigate(1, c);
		}
		Display.getDisplay(this).setCurrent(view);
		view.start();
	}

	protected void pauseApp() {
		view.running = false;
	}

	protected void destroyApp(boolean unconditional) {
		view.running = false;
	}
}
