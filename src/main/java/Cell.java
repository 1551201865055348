public final class Cell {
	public Frame resource;
	public byte[] data;
	public short[] firstTable;
	public short[] secondTable;
	public Cell next;
	public byte kind;

	public Cell(int type) {
		kind = (byte) type;
		// Only kind 3 has a case, and it leaves data and firstTable null.
		switch (type) {
		case (byte) 3:
			this.firstTable = null;
			this.data = null;
			break;
		}

	}
}
