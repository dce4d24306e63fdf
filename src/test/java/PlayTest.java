/*
 * Plays stage 1-1 on an emulated phone and checks moves, combat, pickups, the camera, the stage's
 * end and the pause menu. Most tests start play through playFirstStage and then set up each case
 * directly: they spawn sprites beside the hero, write health, lives or slots, and hold keys until
 * a field shows the expected action or value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A new game and play on stage 1-1, as a player plays it. */
public class PlayTest {
	private Phone phone;

	@Before
	public void start() {
		phone = Phone.start();
	}

	@After
	public void stop() {
		phone.stop();
	}

	private void play() {
		phone.playFirstStage();
	}

	private int action(Object sprite) {
		return phone.number(sprite, "action");
	}

	private int health(Object sprite) {
		return phone.number(sprite, "health");
	}

	@Test
	public void newGamePicksDifficultyReadsTheHallAndStartsStageOne() throws Exception {
		phone.press(Phone.FIVE);
		// FIVE on new game opens the difficulty list on normal; DOWN then FIVE picks difficulty 2
		// and opens the hall.
		assertEquals("normal", 13, phone.menuEntry());
		phone.press(Phone.DOWN, Phone.FIVE);
		assertEquals(11, phone.screen());
		assertEquals(2, phone.number("GameCanvas", "difficulty"));
		for (int line = 0; line < 3; line++) {
			assertEquals(line, phone.number("GameCanvas", "dialogLine"));
			phone.press(Phone.FIVE);
		}
		phone.await("play", () -> phone.screen() == 2 && phone.hero() != null, 5);
		assertEquals(0, phone.number("GameCanvas", "stage"));
		assertTrue(phone.number(phone.hero(), "slot") >= 0);
		assertEquals(phone.hero(), phone.get("GameCanvas", "focusSprite"));
		assertEquals(100, health(phone.hero()));
		// the second front tile, at x 128, is drawn mirrored
		int mirrored = phone.shown().getRGB(128 + 32 - phone.number("GameCanvas", "cameraX"), 30 + 90 + 20) & 0xFFFFFF;
		assertEquals(Phone.colour(phone.get("GameCanvas", "frontLayer")), mirrored);
	}

	@Test
	public void heroWalksThenRunsAndTurns() {
		play();
		Object hero = phone.hero();
		int x = phone.x(hero);
		// Walking shows as action 2 and, with RIGHT held in a second hold, running as action 3;
		// flags[0] stays false while facing right.
		assertTrue("walks", phone.holdUntil(Phone.RIGHT, () -> action(hero) == 2 && phone.x(hero) > x, 2));
		assertTrue("runs once held", phone.holdUntil(Phone.RIGHT, () -> action(hero) == 3, 3));
		assertFalse((Boolean) ((boolean[]) phone.field(hero, "flags"))[0]);
		int right = phone.x(hero);
		assertTrue("walks back", phone.holdUntil(Phone.LEFT, () -> phone.x(hero) < right, 2));
		assertTrue("facing left", ((boolean[]) phone.field(hero, "flags"))[0]);
	}

	@Test
	public void comboEndsWithTheEquippedSkillAndTheEnemyDiesAndIsRemoved() {
		play();
		Object hero = phone.hero();
		Array.setByte(phone.get("GameCanvas", "equippedSkills"), 1, (byte) 2);
		phone.press(Phone.NINE);
		assertEquals(1, phone.number("Sprite", "selectedSlot"));
		// An enemy of type 1 stands 40 px ahead and 8 px further down, within the combo's reach.
		Object enemy = phone.spawn(1, phone.x(hero) + 40, (phone.number(hero, "posY") >> 8) + 8);
		int full = health(enemy);
		// Holding FIVE strings hits together; the test waits for action 28, the third hit with
		// slot 1's skill 2.
		assertTrue("the third hit is skill 2", phone.holdUntil(Phone.FIVE, () -> action(hero) == 28, 5));
		assertTrue(health(enemy) < full);
		phone.setField(enemy, "health", (short) 1);
		// At one health point the next hit kills it; sprites then finds no live type 1.
		assertTrue("dies and is removed", phone.holdUntil(Phone.FIVE, () -> (Boolean) phone.field(enemy, "dead"), 10));
		assertTrue(phone.sprites(1).isEmpty());
	}

	@Test
	public void dashMovesFiftyPixelsEitherWay() {
		play();
		Object hero = phone.hero();
		int x = phone.x(hero);
		// THREE dashes right and ONE dashes left, each 50 px, and a dash is over when state is
		// back to 0.
		phone.press(Phone.THREE);
		phone.await("the dash", () -> phone.number(hero, "state") == 0, 3);
		assertEquals(x + 50, phone.x(hero));
		phone.press(Phone.ONE);
		phone.await("the dash back", () -> phone.number(hero, "state") == 0, 3);
		assertEquals(x, phone.x(hero));
		assertTrue(((boolean[]) phone.field(hero, "flags"))[0]);
	}

	@Test
	public void crouchAndTheCrouchedAttackHit() {
		play();
		Object hero = phone.hero();
		phone.press(Phone.HASH);
		// HASH crouches, giving action 10 in state 2; FIVE from there gives the crouched attack,
		// action 12, and then action 10 again.
		phone.await("crouched", () -> action(hero) == 10, 3);
		assertEquals(2, phone.number(hero, "state"));
		Object enemy = phone.spawn(2, phone.x(hero) + 40, (phone.number(hero, "posY") >> 8) + 8);
		int full = health(enemy);
		assertTrue("the crouched attack hits", phone.holdUntil(Phone.FIVE, () -> action(hero) == 12, 2));
		phone.await("the hit", () -> health(enemy) < full, 3);
		phone.await("crouched again", () -> action(hero) == 10, 3);
	}

	@Test
	public void pickingUpItemsCountsGoldHealthAndSkillPoints() {
		play();
		Object hero = phone.hero();
		int y = (phone.number(hero, "posY") >> 8) - 10;
		// Item 0 gives 500 gold, item 3 takes health from 50 to 70, and item 6 makes skill points
		// 2.
		pickUp(0, y);
		assertEquals(500, phone.number("GameCanvas", "gold"));
		phone.setField(hero, "health", (short) 50);
		pickUp(3, y);
		assertEquals(70, health(hero));
		pickUp(6, y);
		assertEquals(2, phone.number("GameCanvas", "skillPoints"));
	}

	private void pickUp(int item, int y) {
		// A drop 20 px ahead, its item chosen by setAction; holding FIVE picks it up, and the hero
		// must be at rest before the next pickup.
		Object drop = phone.spawn(9, phone.x(phone.hero()) + 20, y);
		phone.call(drop, "setAction", item, false);
		assertTrue(phone.holdUntil(Phone.FIVE, () -> (Boolean) phone.field(drop, "dead"), 3));
		phone.await("the hero back at rest", () -> phone.number(phone.hero(), "state") == 0, 3);
	}

	@Test
	public void skillsSwitchOnlyOverEquippedSlots() {
		play();
		phone.press(Phone.NINE);
		// NINE finds no skill in slot 1 and stays on 0; after slot 1 gets skill 4 it moves there,
		// and two SEVEN presses end on slot 0.
		assertEquals("slot 1 is empty", 0, phone.number("Sprite", "selectedSlot"));
		Array.setByte(phone.get("GameCanvas", "equippedSkills"), 1, (byte) 4);
		phone.press(Phone.NINE);
		assertEquals(1, phone.number("Sprite", "selectedSlot"));
		phone.press(Phone.SEVEN, Phone.SEVEN);
		assertEquals(0, phone.number("Sprite", "selectedSlot"));
	}

	@Test
	public void walkerHitsTheHeroAndALifeGoesBelowZeroHealth() {
		play();
		Object hero = phone.hero();
		Object walker = phone.spawn(4, phone.x(hero) + 30, phone.number(hero, "posY") >> 8);
		phone.await("a hit", () -> alongside(walker, hero) && health(hero) < 100, 20);
		// A hit puts the hero in state 13 until it is back at rest.
		assertEquals(13, phone.number(hero, "state"));
		phone.await("the hero back at rest", () -> phone.number(hero, "state") == 0, 5);
		phone.setField(hero, "health", (short) 1);
		// With health at 1 the next hit costs a life, lives reads 1, and health starts over at
		// 100.
		phone.await("a life lost", () -> alongside(walker, hero) && phone.number("GameCanvas", "lives") == 1, 20);
		assertEquals(100, health(hero));
	}

	/** Keeps an idle enemy in line with the hero, where it attacks; true to go on polling. */
	private boolean alongside(Object enemy, Object hero) {
		// Only an enemy at action 0 or 1 is moved, so one already acting is left alone. It always
		// returns true: inside && it runs only for its effect, and after ! inside || it runs only
		// while the other side is false.
		if (action(enemy) <= 1) {
			phone.setField(enemy, "posX", phone.number(hero, "posX") + (30 << 8));
			phone.setField(enemy, "posY", phone.number(hero, "posY"));
		}
		return true;
	}

	@Test
	public void jumperThrowsAtTheHero() {
		play();
		Object hero = phone.hero();
		Object jumper = phone.spawn(3, phone.x(hero) + 100, phone.number(hero, "posY") >> 8);
		phone.await("a thrown shot", () -> {
			// kept in line and out of reach, where it throws
			phone.setField(jumper, "posX", phone.number(hero, "posX") + (100 << 8));
			phone.setField(jumper, "posY", phone.number(hero, "posY"));
			// Sprites of type 21 are the thrown shots; one hit costs 5 health, 100 to 95.
			return !phone.sprites(21).isEmpty();
		}, 60);
		phone.await("the hit", () -> health(hero) == 95, 5);
	}

	@Test
	public void jumperWithNoHealthLeftDiesAfterItsKnockback() {
		play();
		Object hero = phone.hero();
		Object jumper = phone.spawn(3, phone.x(hero) + 100, phone.number(hero, "posY") >> 8);
		phone.setField(jumper, "health", (short) 0);
		// Action 7 is the knockback; with no health left the jumper goes to action 8 and is then
		// marked dead.
		phone.call(jumper, "setAction", 7, false);
		phone.await("the knockback's end", () -> action(jumper) != 7, 3);
		assertEquals("the death action", 8, action(jumper));
		phone.await("removed", () -> (Boolean) phone.field(jumper, "dead"), 3);
	}

	@Test
	public void chaserGetsUpOverFiveTicks() {
		play();
		Object hero = phone.hero();
		Object chaser = phone.spawn(5, phone.x(hero) + 120, phone.number(hero, "posY") >> 8);
		// knocked down, as the hero's first skill does
		phone.call(chaser, "setAction", 8, false);
		// A one-element array lets the lambda keep the largest tick seen in action 9, which must
		// reach 4 before action 0 returns.
		int[] longest = { -1 };
		phone.await("up again", () -> {
			if (action(chaser) == 9) {
				longest[0] = Math.max(longest[0], phone.number(chaser, "tick"));
			}
			return action(chaser) == 0 && longest[0] >= 0;
		}, 5);
		assertTrue("ticks seen: " + longest[0], longest[0] >= 4);
	}

	@Test
	public void enemiesDropItemsWhereTheyDieOnTheFirstScreen() {
		play();
		Object hero = phone.hero();
		int y = phone.number(hero, "posY") >> 8;
		// minCameraX at 0 shows that the camera is still on the first screen.
		assertEquals(0, phone.number("GameCanvas", "minCameraX"));
		boolean dropped = false;
		// a roll decides each drop; nine in ten breakables drop one
		for (int i = 0; i < 10 && !dropped; i++) {
			phone.call(phone.spawn(8, phone.x(hero) + 40, y), "kill");
			for (Object drop : phone.sprites(9)) {
				// 2560 is 10 << 8, so a breakable's drop lands 10 px above the line it died on,
				// with an action of 0 or more.
				dropped |= phone.number(drop, "posY") == (y << 8) - 2560 && action(drop) >= 0;
			}
		}
		assertTrue(dropped);
		// a walker drops about one kill in ten, and a kill that drops nothing leaves no pickup
		for (int i = 0; i < 5; i++) {
			phone.call(phone.spawn(1, phone.x(hero) + 40, y), "kill");
		}
		// Whatever walker drops appear, each sits 10 px above; finding none also passes.
		for (Object drop : phone.sprites(9)) {
			assertEquals(y - 10, phone.number(drop, "posY") >> 8);
		}
	}

	@Test
	public void cameraMovesOnOnlyWithNoEnemyBehind() {
		play();
		Object hero = phone.hero();
		phone.spawn(2, phone.x(hero) - 50, phone.number(hero, "posY") >> 8);
		// The condition is never true, so RIGHT is held the full 5 s; with a type-2 enemy 50 px
		// behind, the camera keeps to segment 0 and within 176.
		phone.holdUntil(Phone.RIGHT, () -> false, 5);
		assertEquals(0, phone.number("GameCanvas", "segment"));
		assertTrue(phone.number("GameCanvas", "cameraX") <= 176);
		phone.killEnemies();
		assertTrue("next segment", phone.holdUntil(Phone.RIGHT, () -> phone.number("GameCanvas", "segment") == 1, 5));
		assertTrue("past the first screen", phone.holdUntil(Phone.RIGHT, () -> phone.number("GameCanvas", "cameraX") > 176, 5));
	}

	@Test
	public void stageOneEndsAtSegmentSevenAndIsSaved() throws Exception {
		play();
		pickUp(0, (phone.number(phone.hero(), "posY") >> 8) - 10);
		phone.killEnemies();
		phone.set("GameCanvas", "segment", (byte) 7);
		// A tick above 52 is the five seconds of play that the prompt needs.
		phone.await("the prompt after five seconds", () -> phone.number("GameCanvas", "tick") > 52, 8);
		phone.press(Phone.FIVE);
		// FIVE at the prompt shows stage clear with stage already 1, two skill points, the 500
		// gold as stage 0's best and stages 0 and 1 unlocked.
		assertEquals(4, phone.screen());
		assertEquals(1, phone.number("GameCanvas", "stage"));
		assertEquals(2, phone.number("GameCanvas", "skillPoints"));
		assertEquals(500, Array.getInt(phone.get("GameCanvas", "bestScores"), 0));
		byte[] unlocked = (byte[]) phone.get("GameCanvas", "unlockedStages");
		assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, unlocked);
		byte[] record = MIDletBridge.getRecordStoreManager().openRecordStore("TM-SHADES", false).getRecord(1);
		// Bytes 1 and 13 of the store's record 1 are checked against fixed values.
		assertEquals(1, record[1]);
		assertEquals((byte) 0xF4, record[13]);
		phone.frames(6);
		phone.press(Phone.FIVE);
		// Screen 1 or 2 shows that stage 1-2 is under way, either loading or already in play.
		phone.await("stage 1-2 loading", () -> phone.screen() == 1 || phone.screen() == 2, 3);
		phone.await("play on stage 1-2", () -> phone.screen() == 2, 5);
		assertEquals(1, phone.number("GameCanvas", "stage"));
	}

	@Test
	public void noLivesLeftGivesTheDefeatScreenThenTheMenu() {
		play();
		Object hero = phone.hero();
		// With no lives left, the next death ends the game.
		phone.set("GameCanvas", "lives", 0);
		phone.setField(hero, "health", (short) 1);
		Object walker = phone.spawn(1, phone.x(hero) + 30, phone.number(hero, "posY") >> 8);
		// alongside runs only while the defeat screen is not shown.
		phone.await("the defeat screen", () -> phone.screen() == 5 || !alongside(walker, hero), 20);
		phone.frames(6);
		phone.press(Phone.FIVE);
		assertEquals(0, phone.screen());
	}

	@Test
	public void pauseMenuContinuesHelpsOpensSkillsAndGoesToTheMenu() {
		play();
		// SOFT_RIGHT opens the pause menu on main menu, with continue one UP above it.
		phone.press(Phone.SOFT_RIGHT);
		assertTrue((Boolean) phone.get("Sprite", "paused"));
		assertEquals("main menu", 8, phone.menuEntry());
		phone.press(Phone.UP, Phone.FIVE);
		assertFalse((Boolean) phone.get("Sprite", "paused"));
		assertEquals(2, phone.screen());
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN);
		assertEquals("help", 10, phone.menuEntry());
		phone.press(Phone.FIVE);
		assertEquals(7, phone.screen());
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.screen());
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals("skill system", 17, phone.menuEntry());
		phone.press(Phone.FIVE);
		assertEquals(13, phone.screen());
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.screen());
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertEquals(0, phone.screen());
		assertEquals("new game", 0, phone.menuEntry());
	}

	@Test
	public void pauseMenuExitEndsTheGame() {
		play();
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN);
		// Two DOWNs from main menu reach exit, which destroys the MIDlet here as it does from the
		// main menu.
		assertEquals("exit", 7, phone.menuEntry());
		phone.press(Phone.FIVE);
		phone.await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5);
	}

	@Test
	public void skillSystemPreviewsAndLearnsOnlyWhatIsAllowed() {
		play();
		Object hero = phone.hero();
		int x = phone.number(hero, "posX");
		// Pause, three DOWNs and FIVE open the skill system; the cursor then moves to skill 1.
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertEquals(13, phone.screen());
		phone.press(Phone.DOWN);
		assertEquals(1, phone.number("GameCanvas", "skillCursor"));
		phone.press(Phone.FIVE);
		// Learning is refused while skillTier is below 2; ZERO opens the panel, and the hero shows
		// the preview action 27.
		assertEquals("stage tier 0 is below 2", 0, Array.getByte(phone.get("GameCanvas", "skillLearned"), 1));
		phone.press(Phone.ZERO);
		assertTrue((Boolean) phone.get("GameCanvas", "panelOpen"));
		assertEquals(27, action(hero));
		// With tier 2 and 3 points, FIVE learns skill 1 for 2 points, puts it in slot 1 and makes
		// skill 2 available.
		phone.set("GameCanvas", "skillTier", (byte) 2);
		phone.set("GameCanvas", "skillPoints", (byte) 3);
		phone.press(Phone.FIVE);
		assertEquals(1, Array.getByte(phone.get("GameCanvas", "skillLearned"), 1));
		assertEquals(1, Array.getByte(phone.get("GameCanvas", "equippedSkills"), 1));
		assertEquals(1, phone.number("GameCanvas", "skillPoints"));
		assertEquals(1, Array.getByte(phone.get("GameCanvas", "skillAvailable"), 2));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.screen());
		// The preview leaves the hero where it stood.
		assertEquals(x, phone.number(hero, "posX"));
	}

	@Test
	public void cheatKeepsHealthFullAndHoldingNineSkipsTheStage() {
		phone.press(Phone.ONE, Phone.ZERO, Phone.TWO, Phone.NINE);
		// TWO shares UP's code, so the cheat left the menu on exit; five UPs go round to new game.
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals("new game", 0, phone.menuEntry());
		play();
		phone.setField(phone.hero(), "health", (short) 40);
		phone.frames(2);
		// Within two frames the cheat has put health back to 100; holding NINE for 1.2 s clears
		// the stage.
		assertEquals(100, health(phone.hero()));
		phone.hold(Phone.NINE, 1200);
		assertEquals(4, phone.screen());
		assertEquals(1, phone.number("GameCanvas", "stage"));
	}

	@Test
	public void hidingTheCanvasInPlayOpensThePauseMenu() {
		play();
		Display display = Display.getDisplay(phone.midlet);
		Object canvas = display.getCurrent();
		// Showing a Form hides the canvas, which opens the pause menu; the menu stays open once
		// the canvas is back.
		display.setCurrent(new Form("call"));
		phone.await("the pause menu", () -> (Boolean) phone.get("Sprite", "paused"), 3);
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
		phone.frames(3);
		assertTrue((Boolean) phone.get("Sprite", "paused"));
		// Sprite keeps its own screenState, still 2 for play.
		assertEquals(2, phone.number("Sprite", "screenState"));
		assertEquals(8, phone.menuEntry());
	}
}
