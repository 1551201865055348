/**
 * A player of a game: who controls it, its board and pieces (engine), and the events of the last
 * advance.
 */
public final class Actor {
	public int control;
	public Engine engine;
	public boolean[] events = new boolean[15];
}
