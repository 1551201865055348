/**
 * Each initializer places four cells as offsets from (x, y), and cell 0 is always at (0, 0).
 */
public final class Tetromino extends Handler {
	public Bitmap image;
	
	public Field board;

	// position and rotation of the piece
	public short x, y;
	public int rotation;
	public int[] xOffsets;
	public int[] yOffsets;
	public Tetromino next;
	public boolean visible;
	public boolean dropped;
	public byte type;

	// offsets for piece type 3
	private void initializeJ() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = -1;
		yOffsets[1] = 0;
		xOffsets[2] = 1;
		yOffsets[2] = 0;
		xOffsets[3] = -1;
		yOffsets[3] = -1;
	}

	// offsets for piece type 4
	private void initializeL() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = 1;
		yOffsets[1] = 0;
		xOffsets[2] = -1;
		yOffsets[2] = 0;
		xOffsets[3] = 1;
		yOffsets[3] = -1;
	}

	// initialize a square shaped tetromino
	private void initializeSquare() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = 1;
		yOffsets[1] = 0;
		xOffsets[2] = 0;
		yOffsets[2] = -1;
		xOffsets[3] = 1;
		yOffsets[3] = -1;
	}

	// offsets for piece type 6
	private void initializeS() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = 0;
		yOffsets[1] = -1;
		xOffsets[2] = -1;
		yOffsets[2] = 0;
		xOffsets[3] = 1;
		yOffsets[3] = -1;
	}

	// offsets for piece type 7 and any other type
	private void initializeZ() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = 0;
		yOffsets[1] = -1;
		xOffsets[2] = 1;
		yOffsets[2] = 0;
		xOffsets[3] = -1;
		yOffsets[3] = -1;
	}

	// initialize a line shaped tetromino
	private void initializeLine() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = 1;
		yOffsets[1] = 0;
		// The offsets run from -1 to 2, so the piece covers x-1 to x+2 on one row.
		xOffsets[2] = 2;
		yOffsets[2] = 0;
		xOffsets[3] = -1;
		yOffsets[3] = 0;
	}

	// initialize a t shaped tetromino
	private void initializeT() {
		xOffsets[0] = 0;
		yOffsets[0] = 0;
		xOffsets[1] = 0;
		yOffsets[1] = -1;
		xOffsets[2] = -1;
		yOffsets[2] = 0;
		xOffsets[3] = 1;
		yOffsets[3] = 0;
	}

	public final void handleInput(int time, int delta) {
		// Input is acted on only when the cursor is ready for code 28; both parameters are
		// ignored.
		if (Engine.isReady((byte) 28, Engine.host.cursor)) {
			Engine.update(this, Engine.host.cursor.selection);
			int nextState;
			// Flips the image between states 0 and 1; any state other than 0 goes back to 0.
			if (Engine.getState(this) == 0) {
				nextState = 1;
			} else {
				nextState = 0;
			}
			image = (Bitmap) Engine.get(nextState, Engine.getImageSet((byte) 28, false, Engine.host.cursor));
		}
	}

	public Tetromino(Field board, int type) {
		// Stored as a byte, so type values above 127 wrap around.
		this.type = (byte) type;
		// The initializers only write into xOffsets and yOffsets, so those arrays must already
		// hold four entries.
		switch (type) {
		// no offsets are set for type 0
		case 0:
			Engine.initPiece(board, this);
			break;
		// line tetromino
		case 1:
			Engine.initPiece(board, this);
			initializeLine();
			break;
		// t tetromino
		case 2:
			Engine.initPiece(board, this);
			initializeT();
			break;
		case 3:
			Engine.initPiece(board, this);
			initializeJ();
			break;
		case 4:
			Engine.initPiece(board, this);
			initializeL();
			break;
		// square tetromino
		case 5:
			Engine.initPiece(board, this);
			initializeSquare();
			break;
		case 6:
			Engine.initPiece(board, this);
			initializeS();
			break;
		// Type 7, negative types and anything above 6 all get the initializeZ shape.
		default:
			Engine.initPiece(board, this);
			initializeZ();
			break;
		}
	}
}
