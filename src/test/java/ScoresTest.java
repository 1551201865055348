/*
 * Plays games to their end through the shared harness and checks the result panel, the score table
 * and what the record store keeps across a restart. gameOver fills the board so that the level
 * closes. ended chains a return to the menu with a new game set to a chosen score. The last test
 * builds a result panel directly to check how a headline is shortened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoresTest extends PhoneTest {

	// the board fills but for column 0, the next piece has no room, and the level closes after 3 s
	private static void gameOver(Engine g) {
		// Rows 1 to 39 are filled except column 0. Frames then run until the panel of mode 7 is on
		// top.
		for (int y = 1; y < 40; y++) {
			for (int x = 1; x < 10; x++) {
				g.playfield.rows[y].cells[x] = 2;
			}
		}
		while (top().mode != 7) {
			frames(40);
		}
	}

	// from a result to the menu, and a game of the mode that ends with the score
	private static Engine ended(int mode, int score) {
		key(RIGHT);
		key(FIRE);
		Engine g = newGame(mode);
		// The score is set after the game has started, so the result is judged on this value
		// alone.
		g.score = score;
		gameOver(g);
		return g;
	}

	private static boolean highlighted(int label) {
		// A label counts as highlighted when flag 2 is set in its flags.
		return Engine.hasFlag(((LabelView) Engine.get(label, top().context)).flags, (byte) 2);
	}

	@Test
	public void settingsTakeEffectAndAreReadBackAtTheNextStart() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		// RIGHT, LEFT, RIGHT leaves music off, and LEFT on that row starts track "0". The next two
		// rows get one RIGHT each and the fourth row two, which makes option 13. SOFT_RIGHT leaves
		// the list.
		key(RIGHT);
		assertFalse(cursor.settings.music);
		key(LEFT);
		assertEquals("0", cursor.channel.track.name);
		key(RIGHT);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		assertEquals(13, cursor.settings.option);
		key(SOFT_RIGHT);

		// The restart reads back the kept settings: music, vibration and effects are off, the
		// option is 13, and rows 2 and 4 of the list show choices 1 and 2.
		start(false);
		Engine s = cursor.settings;
		assertFalse(s.music || s.vibration || s.effects);
		assertEquals(13, s.option);
		frames(13800);
		key(DOWN);
		key(FIRE);
		Sprite rows = (Sprite) top().target;
		assertEquals(1, ((Sprite) Engine.childOf(1, Engine.itemAt(2, rows))).selected);
		assertEquals(2, ((Sprite) Engine.childOf(1, Engine.itemAt(4, rows))).selected);
	}

	@Test
	public void theResultShowsTheGameThenTheNewBestHighlightedAndKept() throws Exception {
		Engine g = play(0);
		g.score = 1234;
		gameOver(g);
		Panel result = top();
		assertEquals("Classic game over", text(5));
		assertEquals("1234", text(7));
		assertEquals("1", text(101));
		assertEquals("See the scores", text(10));
		Sprite left = (Sprite) Engine.get(13, result.context), right = (Sprite) Engine.get(12, result.context);
		// The sum left.x + 21 + right.x must be 168, give or take 1.
		assertEquals(168, left.x + 21 + right.x, 1);
		// FIRE opens the scores panel of mode 8, where 1234 is highlighted as the new best and
		// label 7 shows 1234 plus the bonus.
		key(FIRE);
		assertEquals(8, top().mode);
		assertEquals("1234", text(9));
		assertEquals(String.valueOf(1234 + g.bonus), text(7));
		assertTrue(highlighted(9));

		// After a restart the best is still 1234 but is no longer highlighted.
		start(false);
		frames(13800);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals("1234", text(9));
		assertFalse(highlighted(9));
	}

	@Test
	public void onlyABetterGameIsANewRecord() throws Exception {
		Engine g = play(1);
		g.score = 500;
		gameOver(g);
		assertTrue(cursor.settings.newRecords[3]);
		// A later 400 clears newRecords[3] and leaves 500 as the best for mode 1.
		ended(1, 400);
		assertFalse(cursor.settings.newRecords[3]);
		assertEquals(500, cursor.settings.records[1].best.score);
		// In mode 2 a score of 900 alone is no record. A game won at goal 1 (outcome 4) is one,
		// and its clock is kept as the best bonus.
		ended(2, 900);
		assertFalse(cursor.settings.newRecords[5]);
		key(RIGHT);
		key(FIRE);
		g = newGame(2);
		g.goal = 1;
		gap(g);
		line(g);
		key('2');
		while (top().mode != 7) {
			frames(40);
		}
		assertEquals(4, g.outcome);
		assertTrue(cursor.settings.newRecords[5]);
		assertEquals(g.clock, cursor.settings.records[2].best.bonus);
		key(FIRE);
		// The clock is shown as "0:0" plus whole seconds, which assumes the game ended in under 10
		// s.
		assertEquals("0:0" + g.clock / 1000, text(7));
	}

	@Test
	public void aLongResultTextIsShortenedWithADotUntilItFits() throws Exception {
		toMenu();
		// The shortened headline ends with '.', starts the way the full text does, is no longer
		// than the text cut after "in" plus a dot, and fits the label's width.
		String text = "Race won, all rows cleared in 12:34";
		LabelView headline = result(text);
		String shown = string(headline.text);
		assertTrue(shown.endsWith("."));
		assertTrue(text.startsWith(shown.substring(0, shown.length() - 1)));
		assertTrue(shown.length() <= "Race won, all rows cleared in.".length());
		assertTrue(Engine.textWidth(headline.text, headline.font) <= headline.width);
		// A word too wide to cut leaves a blank first char. An empty text falls back to "Game
		// over". Padding spaces leave the nine chars of "Race over".
		assertEquals(" ", new String(result("Unshortenablewordthatisfarwiderthanthelabel").text.chars, 0, 1));
		assertEquals("Game over", new String(result("").text.chars, 0, 9));
		assertEquals(9, Engine.length(result("  Race over  ").text.chars));
	}

	// the headline of a result screen for a text
	private static LabelView result(String origin) {
		// The panel is built and rendered directly rather than through the screen stack, and label
		// 5 of its context is returned.
		Panel p = new Panel((byte) 10, 1, 0, 20, 21, 22, 23, false, 0, 0, 0, 0, 0, false, 7);
		p.origin = new Label(origin);
		p.offset = new Label();
		p.render();
		return (LabelView) Engine.get(5, p.context);
	}
}
