import java.util.Vector;

/**
 * The host's list of game modes. phase: 0 nothing is offered, 1 no game is under way, 2 a game is
 * under way in the mode that current names.
 */
public final class Board {
	public Vector labels = new Vector();
	public int labelCount;
	public int phase;
	public Label current = new Label();
}
