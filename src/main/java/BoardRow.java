/**
 * A row of the board: each cell holds 0 or the type of the piece that filled it.
 */
public final class BoardRow {
	public byte[] cells = new byte[10];
}
