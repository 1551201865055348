public class Handler {

	/**
	 * Both methods are empty, so subclasses override only the input paths they handle.
	 */
	public void handleInput(int direction, int pressCode) {
	}

	public void handleInputFlagged(int direction, boolean enabled, Interpolator interp) {
	}
}
