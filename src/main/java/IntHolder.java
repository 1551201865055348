/**
 * A mutable int box; the public constructor starts it at zero.
 */
public final class IntHolder {
	public int value;
	private IntHolder(int v) {
		value = v;
	}

	public IntHolder() {
		this(0);
	}

}
