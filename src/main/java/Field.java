/**
 * A board of 40 rows of 10 cells; rows 20 to 39 are shown.
 */
public final class Field {
	public boolean changed;
	public Renderer2[] layers = new Renderer2[40];

	public Field() {
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Renderer2();
		}
	}
}
