/**
 * Holds Snapshot slots with a count and a capacity starting at 32, while slots starts null.
 */
public final class Pool {
	public Snapshot[] slots = null;
	public int count;
	public int capacity;

	public Pool() {
		this.capacity = 32;
	}
}
