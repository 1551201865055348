import javax.microedition.lcdui.Graphics;

/**
 * The full-screen phone canvas. Its frame loop ticks the top panel and the controller's handlers
 * with the time and the delta, hands on the posted messages, then repaints the screen tree. It
 * turns keys and pointer events into the engine's codes.
 */
public final class Viewport extends javax.microedition.lcdui.Canvas implements Runnable {
	public volatile boolean running;
	private final Cursor cursor;

	public Viewport(Cursor cursor) {
		this.cursor = cursor;
		setFullScreenMode(true);
	}

	public void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			if (running) {
				synchronized (cursor) {
					tick((int) Math.min(now - last, 100));
				}
				repaint();
				serviceRepaints();
			}
			last = now;
		}
	}

	// one frame of delta milliseconds
	public void tick(int delta) {
		Cursor c = cursor;
		c.panelTicks += delta;
		c.topPanel.tick(c.panelTicks, delta);
		Object[] handlers = new Object[c.handlers.size()];
		c.handlers.copyInto(handlers);
		for (int i = 0; i < handlers.length; i++) {
			if (c.handlers.contains(handlers[i])) {
				((Handler) handlers[i]).handleInput(c.panelTicks, delta);
			}
		}
		Engine.flush(c);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		synchronized (cursor) {
			cursor.paint(new Canvas(g));
		}
	}

	// up, down, left, right and fire are 1 to 5, the soft keys 13 and 14; digits, * and # stay
	private static int code(int key) {
		if (key >= -5 && key <= -1) {
			return -key;
		}
		return key == -6 || key == -7 ? 7 - key : key;
	}

	protected void keyPressed(int key) {
		synchronized (cursor) {
			Engine.sendKey(code(key), false, cursor);
			Engine.flush(cursor);
		}
	}

	protected void keyReleased(int key) {
		synchronized (cursor) {
			Engine.sendKey(code(key), true, cursor);
			Engine.flush(cursor);
		}
	}

	private void pointer(int event, int x, int y) {
		synchronized (cursor) {
			cursor.topPanel.handleEvent(cursor.topPanel, event, x << 18 | y << 4);
			Engine.flush(cursor);
		}
	}

	protected void pointerPressed(int x, int y) {
		pointer(-116, x, y);
	}

	protected void pointerReleased(int x, int y) {
		pointer(-117, x, y);
	}

	protected void pointerDragged(int x, int y) {
		pointer(-115, x, y);
	}

	protected void showNotify() {
		cursor.surface = 1;
	}

	protected void hideNotify() {
		cursor.surface = 0;
	}
}
