/*
 * Shared globals: current and pending state, input, menu, display, host, game, level, and a queue
 * that grows in steps of 32.
 */
import java.util.Vector;

public final class GameContext
{
	public GameState state;
	public GameState pendingState;
	public Input input;
	public Menu menu;
	public Viewport display;
	public Cursor host;
	public Tetris game;
	public int level;
	public Vector queue = new Vector(0, 32);
}
