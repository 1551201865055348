/*
 * Drives a level through the shared phone harness. Each test starts a game from a fresh record
 * store, edits the engine's playfield or current piece directly, then feeds keys, pointer events
 * and frames of up to 40 ms. It then checks both the engine state and the level screen that
 * mirrors it. Engine rows 20 to 39 are drawn as the 20 rows of the screen's first track, so engine
 * row y shows on screen row y-20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest extends PhoneTest {

	@Test
	public void aPieceFallsAndLocksAndAFullRowClearsAndScores() throws Exception {
		Engine g = play(0);
		LevelScreen level = (LevelScreen) top();
		// The bottom row is full except columns 3 to 6, and one cell of row 38 holds 5, so after
		// the clear that 5 must have moved down to row 39.
		gap(g);
		g.playfield.rows[38].cells[0] = 5;
		Tetromino t = line(g);
		assertSame(t, level.pieceDisplay.piece);
		// Two seconds of gravity must carry the piece below row 19, into the drawn half of the
		// playfield.
		frames(2000);
		assertTrue(t.y > 19);
		key('2');
		frames(80);
		assertTrue(t.visible);
		// assertSame checks identity, so the bottom-left screen cell must hold the very frame
		// object returned for tileset 30, frame 7.
		Frame filled = Engine.getFrame(Engine.loadTileset((byte) 30, true, cursor), (byte) 7);
		assertSame(filled, level.tracks[0].rows[19].tiles[0]);
		frames(1000);
		// One cleared row scores 40 at the starting level, and label 106 shows the same number.
		assertEquals(5, g.playfield.rows[39].cells[0]);
		for (int y = 20; y < 40; y++) {
			for (int x = 0; x < 10; x++) {
				assertEquals(g.playfield.rows[y].cells[x] != 0, level.tracks[0].rows[y - 20].occupied[x]);
			}
		}
		Sprite banner = (Sprite) Engine.get(58, level.context);
		assertEquals(60, banner.y);
		assertEquals(4, banner.x);
		assertEquals(1, g.lines);
		assertEquals(40, g.score);
		assertEquals("40", text(106));
		// Locking the line must have brought in a new current piece.
		assertNotSame(t, g.current);
	}

	@Test
	public void piecesStopAtTheWallsAndTheFloorAndDoNotTurnIntoCells() throws Exception {
		Engine g = play(0);
		Tetromino t = line(g);
		// The line spans x-1 to x+2, so six presses left stop at x 1 (cells 0 to 3) and nine
		// presses right stop at x 7 (cells 6 to 9).
		for (int i = 0; i < 6; i++) {
			key('4');
		}
		assertEquals(1, t.x);
		for (int i = 0; i < 9; i++) {
			key(RIGHT);
		}
		assertEquals(7, t.x);
		t.x = 4;
		t.y = 30;
		// With cell (4, 31) filled, keys '5' and '1' leave the rotation at 0. Once the cell is
		// empty, '#' turns the line to rotation 1.
		g.playfield.rows[31].cells[4] = 3;
		key('5');
		key('1');
		assertEquals(0, t.rotation);
		g.playfield.rows[31].cells[4] = 0;
		key('#');
		assertEquals(1, t.rotation);
		key(UP);
		assertEquals(37, t.y);
		assertEquals(3, g.status);
	}

	@Test
	public void aPieceIsHeldOnceUntilTheNextComesIn() throws Exception {
		Engine g = play(0);
		LevelScreen level = (LevelScreen) top();
		Tetromino first = g.current;
		// A second hold before the next piece comes in changes neither the held nor the current
		// piece.
		key('0');
		Tetromino second = g.current;
		assertSame(first, g.held);
		assertNotSame(first, second);
		key('0');
		assertSame(first, g.held);
		assertSame(second, g.current);
		frames(40);
		assertSame(first, level.heldDisplay.piece);
		assertTrue(level.buttons[1].visible);
		// Once the second piece locks and a third comes in, hold works again and swaps the first
		// piece back in at y 19.
		key('2');
		frames(1000);
		Tetromino third = g.current;
		assertNotSame(second, third);
		key('0');
		assertSame(third, g.held);
		assertSame(first, g.current);
		assertEquals(19, first.y);
	}

	@Test
	public void aHeldKeyRepeatsAfter300msEvery30msAndBothHeldCancel() throws Exception {
		Engine g = play(0);
		Tetromino t = line(g);
		t.x = 1;
		// keyPressed alone leaves the key down. The piece moves one step at once, then no further
		// for 290 ms, then one step at 300 ms and one per 30 ms after that: 3, then 5 after
		// another 60 ms.
		game.view.keyPressed('6');
		assertEquals(2, t.x);
		for (int i = 0; i < 29; i++) {
			game.view.tick(10);
		}
		assertEquals(2, t.x);
		game.view.tick(10);
		assertEquals(3, t.x);
		for (int i = 0; i < 6; i++) {
			game.view.tick(10);
		}
		assertEquals(5, t.x);
		// With '4' also down the two directions cancel for 400 ms. After '4' is released, '6'
		// steps again within 30 ms.
		game.view.keyPressed('4');
		for (int i = 0; i < 40; i++) {
			game.view.tick(10);
		}
		assertEquals(5, t.x);
		game.view.keyReleased('4');
		for (int i = 0; i < 3; i++) {
			game.view.tick(10);
		}
		assertEquals(6, t.x);
	}

	@Test
	public void tenRowsRaiseTheLevelAndThePaceInClassicOnly() throws Exception {
		// Mode 0 goes from 9 to 10 rows and reaches level 2 with delay 740. Mode 1 stays at level
		// 1 with delay 800.
		for (int mode = 0; mode < 2; mode++) {
			Engine g = play(mode);
			g.lines = 9;
			gap(g);
			Tetromino t = line(g);
			key('2');
			while (g.current == t) {
				frames(40);
			}
			assertEquals(10, g.lines);
			assertEquals(2 - mode, g.level);
			assertEquals(mode == 0 ? 740 : 800, g.delay);
		}
	}

	@Test
	public void pauseTakesAHoldThenATapAndContinueGoesBackToTheSameGame() throws Exception {
		Engine g = play(0);
		// A release alone at (218, 310) keeps the level. A press and a release there open the
		// panel of mode 1, and FIRE returns to a level with the same engine.
		game.view.pointerReleased(218, 310);
		assertTrue(top() instanceof LevelScreen);
		game.view.pointerPressed(218, 310);
		game.view.pointerReleased(218, 310);
		assertEquals(1, top().mode);
		key(FIRE);
		assertSame(g, ((LevelScreen) top()).game);
	}

	@Test
	public void whenANewPieceHasNoRoomTheGameEndsAndTheLevelClosesAfter3s() throws Exception {
		Engine g = play(0);
		LevelScreen level = (LevelScreen) top();
		// Columns 1 to 9 of rows 1 to 39 are filled, so the next piece has no room.
		for (int y = 1; y < 40; y++) {
			for (int x = 1; x < 10; x++) {
				g.playfield.rows[y].cells[x] = 2;
			}
		}
		while (level.state != 6) {
			frames(40);
		}
		assertEquals(1, g.outcome);
		assertTrue(level.effectSlot.visible);
		assertEquals("GAME OVER", text(39));
		// The top-left screen cell is still empty when state 6 is reached and is filled 2.4 s
		// later.
		assertTrue(!level.tracks[0].rows[0].occupied[0]);
		frames(2400);
		assertTrue(level.tracks[0].rows[0].occupied[0]);
		// Counting on from 2400 ms, the level must close within 40 ms of 3000 ms, drop its first
		// track and give way to the panel of mode 7.
		int ms = 2400;
		while (top() == level) {
			frames(40);
			ms += 40;
		}
		assertEquals(3000, ms, 40);
		assertTrue(level.tracks[0] == null);
		assertEquals(7, top().mode);
	}
}
