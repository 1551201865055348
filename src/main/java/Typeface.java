/**
 * Typeface holding a frame, byte data, two short tables and a next link. The constructor stores
 * type as a byte, and type 3 sets firstTable and data to null.
 */
public final class Typeface {
	public Frame resource;
	public byte[] data;
	public short[] firstTable;
	public short[] secondTable;
	public Typeface next;
	public byte kind;

	public Typeface(int type) {
		kind = (byte) type;
		switch (type) {
		case 3:
			this.firstTable = null;
			this.data = null;
			break;
		}

	}
}
