/*
 * Checks the start and the main menu on an emulated phone: each test boots a fresh game, presses
 * keys through Phone and reads the game's private fields to see what was loaded, where the menu
 * cursor went and which screen opened; stop ends the loop afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu and the screens that it opens without a stage. */
public class MenuTest {
	private Phone phone;

	@Before
	public void start() {
		phone = Phone.start();
	}

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void startShowsTheMenuWithEverythingLoaded() {
		// menuEntry gives the label index that the menu shows; 0 is new game.
		assertEquals("new game", 0, phone.menuEntry());
		for (Object image : (Object[]) phone.get("GameCanvas", "images")) {
			assertNotNull(image);
		}
		assertNotNull(phone.get("GameCanvas", "menuImage"));
		assertNotNull(phone.get("GameCanvas", "hudImage"));
		Object[] animations = (Object[]) phone.get("Sprite", "animFrames");
		assertEquals(23, animations.length);
		for (Object type : animations) {
			assertNotNull(type);
		}
		// printed holds all output since the first start, so the trace of any thrown exception
		// shows up in it.
		assertFalse(phone.printed.toString(), phone.printed.toString().contains("Exception"));
	}

	@Test
	public void eachSoundClipGivesAPlayer() {
		Object[] sounds = (Object[]) phone.get("SoundBank", "sounds");
		assertEquals(3, sounds.length);
		for (Object player : sounds) {
			assertTrue(player instanceof javax.microedition.media.Player);
		}
	}

	@Test
	public void menuMovesWithWrapAround() {
		// The ring is new game, continue, best scores, help, about, exit; two UPs from continue
		// pass new game to reach exit.
		phone.press(Phone.DOWN);
		assertEquals("continue", 9, phone.menuEntry());
		phone.press(Phone.UP, Phone.UP);
		assertEquals("exit", 7, phone.menuEntry());
		phone.press(Phone.RIGHT);
		assertEquals("new game", 0, phone.menuEntry());
		phone.press(Phone.LEFT);
		assertEquals("exit", 7, phone.menuEntry());
	}

	@Test
	public void bestScoresListTwelveStagesAndGoBack() {
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertEquals(10, phone.screen());
		phone.press(Phone.UP);
		// UP from row 0 wraps to row 11, so there are twelve rows.
		assertEquals("the last of twelve rows", 11, phone.number("GameCanvas", "menuCursor"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.number("GameCanvas", "menuCursor"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.screen());
	}

	@Test
	public void helpHasFivePagesWithWrapAround() {
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertEquals(7, phone.screen());
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(4, phone.number("GameCanvas", "menuCursor"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.number("GameCanvas", "menuCursor"));
		phone.press(Phone.UP);
		assertEquals(4, phone.number("GameCanvas", "menuCursor"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.screen());
	}

	@Test
	public void aboutGoesBack() {
		phone.press(Phone.UP, Phone.UP, Phone.FIVE);
		assertEquals(8, phone.screen());
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.screen());
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMIDlet() {
		phone.press(Phone.UP, Phone.FIVE);
		// Exit destroys the MIDlet, so another becomes current, and it leaves screenState at 3.
		phone.await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5);
		assertEquals(3, phone.screen());
	}

	@Test
	public void cheatSequenceTurnsTheCheatOnAndAWrongKeyStartsItOver() {
		// THREE breaks the sequence, so the 2 and 9 after it finish nothing; TWO has UP's key
		// code, so it also moves the menu.
		phone.press(Phone.ONE, Phone.ZERO, Phone.THREE, Phone.TWO, Phone.NINE);
		assertFalse((Boolean) phone.get("GameCanvas", "cheatEnabled"));
		phone.press(Phone.ONE, Phone.ZERO, Phone.TWO, Phone.NINE);
		assertTrue((Boolean) phone.get("GameCanvas", "cheatEnabled"));
	}
}
