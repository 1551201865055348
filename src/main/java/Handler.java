/**
 * Base hooks for input and apply that do nothing unless a subclass overrides them.
 */
public class Handler {

	public void handleInput(int time, int delta) {
	}

	public void apply(int slot, boolean changed, Interpolator interp) {
	}
}
