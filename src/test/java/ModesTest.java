/*
 * Checks the board of game modes and the setup panel that follows it, each reached from a fresh
 * start through the shared harness. actions reads the command ids of the list with id 12 as one
 * character each, so a test can compare the offered actions as a short string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest extends PhoneTest {

	/**
	 * An empty list gives "", and each command id is cast to a single char.
	 */
	private static String actions(BoardScreen b) {
		Sprite list = (Sprite) Engine.get(12, b.context);
		String s = "";
		for (int i = 0; i < list.itemCount; i++) {
			s += (char) list.items[i].commandId;
		}
		return s;
	}

	@Test
	public void theBoardShowsOneModeAtATimeAndItsNewGameOpensItsSetup() throws Exception {
		toMenu();
		key(FIRE);
		BoardScreen b = (BoardScreen) top();
		assertEquals("Classic", text(10));
		// RIGHT moves the board to index 1, whose only action is 'N'. FIRE then opens the setup in
		// mode 9 with gameMode set to 1.
		key(RIGHT);
		assertEquals(1, b.board.selectedIndex);
		assertEquals("Endless", text(10));
		assertEquals("The pace stays where it is:|clear rows for as long|as you can", text(11));
		assertEquals("N", actions(b));
		key(FIRE);
		assertEquals(9, top().mode);
		assertEquals(1, cursor.settings.gameMode);
		assertEquals("Endless", text(6));
	}

	@Test
	public void theSetupsChoiceBarGivesTheGameItsStartLevel() throws Exception {
		toMenu();
		key(FIRE);
		key(FIRE);
		Panel setup = top();
		// The second child of the first piece is the choice bar. Its first two entries read '1'
		// and '5', so picking the second starts the game at level 5.
		Sprite bar = (Sprite) Engine.childOf(1, setup.pieces[0]);
		assertEquals('1', ((LabelView) Engine.childOf(0, (Sprite) bar.children[0])).text.chars[0]);
		assertEquals('5', ((LabelView) Engine.childOf(0, (Sprite) bar.children[1])).text.chars[0]);
		assertTrue(!setup.pieces[1].visible && !setup.pieces[2].visible);
		key(RIGHT);
		assertEquals(1, bar.selected);
		assertTrue(setup.primed);
		key(DOWN);
		key(FIRE);
		assertEquals(3, top().mode);
		assertEquals("Classic", text(8));
		assertEquals(5, cursor.session.level);
	}

	@Test
	public void theModesIntroCountsDown4500msOrGivesWayToATap() throws Exception {
		// A mode 2 game is timed, and its preview display is marked and holds a piece.
		Engine race = play(2);
		assertTrue(race.timed);
		LevelScreen level = (LevelScreen) top();
		assertTrue(level.previewDisplay.marked && level.previewDisplay.piece != null);

		toMenu();
		intro(0);
		Sprite hint = (Sprite) Engine.get(9, top().context);
		// Left alone, the intro is still in mode 3 after 4400 ms with the hint moved off to the
		// left, and a level is up 200 ms later. A tap at (120, 40) skips the wait.
		frames(4400);
		assertEquals(3, top().mode);
		assertTrue(hint.children[0].x < 0);
		frames(200);
		assertTrue(top() instanceof LevelScreen);

		toMenu();
		intro(0);
		game.view.pointerPressed(120, 40);
		game.view.pointerReleased(120, 40);
		assertTrue(top() instanceof LevelScreen);
	}

	@Test
	public void theActionsFollowThePhaseAndTheGameUnderWay() throws Exception {
		Engine g = play(0);
		key(SOFT_LEFT);
		key(DOWN);
		key(FIRE);
		BoardScreen b = (BoardScreen) top();
		// The first mode offers "cd" and shows slot 0 while a game runs; the second mode offers
		// nothing and hides the slot.
		assertEquals("cd", actions(b));
		assertTrue(b.slots[0].visible);
		key(RIGHT);
		assertEquals("", actions(b));
		assertTrue(!b.slots[0].visible);
		key(LEFT);
		// With state 0 the first mode offers only 'd'. Phase 1 gives the second mode 'N', and
		// phase 0 leaves the first mode with no actions.
		g.state = 0;
		Engine.selectItem(0, false, b.board);
		assertEquals("d", actions(b));
		cursor.board.phase = 1;
		key(RIGHT);
		assertEquals("N", actions(b));
		cursor.board.phase = 0;
		key(LEFT);
		assertEquals("", actions(b));

		// With phase 2 and state 1, SOFT_LEFT returns to a level holding the same engine.
		cursor.board.phase = 2;
		g.state = 1;
		key(RIGHT);
		key(LEFT);
		key(SOFT_LEFT);
		assertSame(g, ((LevelScreen) top()).game);
	}
}
