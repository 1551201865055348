/*
 * Checks the first screens after a MIDlet start: the intro with its music track, the option list
 * shown only on a first start, and the main menu, with the chosen option kept in the record store
 * across restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PhoneTest {

	@Test
	public void introGoesOnAfter13700msOrOnAKeyAfter7200ms() throws Exception {
		start(true);
		assertEquals("2", cursor.channel.track.name);
		// A key at 7000 ms is ignored and one at 7400 ms moves on to mode 6. With no key, the
		// intro is still up at 13720 ms and gone by 13800 ms.
		frames(7000);
		key('5');
		assertEquals(0, top().mode);
		frames(400);
		key('5');
		assertEquals(6, top().mode);

		start(true);
		frames(13720);
		assertEquals(0, top().mode);
		frames(80);
		assertEquals(6, top().mode);
	}

	@Test
	public void theChosenOptionIsKeptAndLaterStartsGoToTheMenu() throws Exception {
		start(true);
		frames(13800);
		// DOWN selects option 12, whose texts are French. A second start with the kept store goes
		// straight to the menu in mode 1.
		key(DOWN);
		assertEquals("Choisissez la langue", text(5));
		key(FIRE);
		assertEquals(1, top().mode);
		assertEquals(20, top().kind);
		assertEquals(12, cursor.settings.option);
		assertEquals("Jouer", text(30));
		assertEquals("Choisir", text(40));

		start(false);
		assertEquals(12, cursor.settings.option);
		frames(13800);
		assertEquals(1, top().mode);
		assertEquals("Jouer", text(30));
	}

	@Test
	public void theMenuWalksWrapsAndChooses() throws Exception {
		toMenu();
		Sprite list = (Sprite) top().target;
		// childCount is 9 while children[9] exists and is hidden. UP from Play wraps to Exit, and
		// two DOWNs from there wrap through Play to Settings, which opens mode 2.
		assertEquals(9, list.childCount);
		assertFalse(list.children[9].visible);
		assertEquals("Play", entry(list));
		key(DOWN);
		assertEquals("Settings", entry(list));
		key(UP);
		key(UP);
		assertEquals("Exit", entry(list));
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(2, top().mode);
		key(SOFT_RIGHT);
		key(SOFT_LEFT);
		assertTrue(top() instanceof BoardScreen);
	}

	private static String entry(Sprite list) {
		// Reads the label in the first child of the selected entry.
		return string(((LabelView) Engine.childOf(0, (Sprite) list.children[list.selected])).text);
	}
}
