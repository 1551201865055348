/**
 * Records a label with enabled and visible flags. The three-argument constructor builds a new
 * Label from the given one. The no-argument form uses "empty" and leaves both flags false.
 */
public final class Snapshot {
	public Label label;
	public boolean enabled;
	public boolean visible;

	public Snapshot(Label aLabel, boolean anEnabledState, boolean aVisibleState) {
		label = new Label(aLabel);
		enabled = anEnabledState;
		visible = aVisibleState;
	}

	public Snapshot() {
		label = new Label("empty");
	}
}
