/**
 * A board of 40 rows of 10 cells; rows 20 to 39 are shown.
 */
public final class Field {
	public boolean changed;
	public BoardRow[] rows = new BoardRow[40];

	public Field() {
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new BoardRow();
		}
	}
}
