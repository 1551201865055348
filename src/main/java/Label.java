/**
 * A text, or a sequence of frames, as characters ended by 0 ('|' breaks a line).
 */
public final class Label {
	public char[] chars;

	public Label() {
		chars = new char[1];
	}

	public Label(String text) {
		chars = new char[text.length() + 1];
		text.getChars(0, text.length(), chars, 0);
	}

	public Label(Label label) {
		this(label, 0, Engine.length(label.chars));
	}

	// the digits of a number
	public Label(int number) {
		this(String.valueOf(number));
	}

	public Label(Label label, int first, int count) {
		chars = new char[count + 1];
		System.arraycopy(label.chars, first, chars, 0, count);
	}
}
