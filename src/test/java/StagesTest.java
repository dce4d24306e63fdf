/*
 * Plays stages 1-2 through 4-2 and the ending on an emulated phone, with the cheat turned on in
 * @Before. Stages are reached with selectStage or by clearing the one before, and each end
 * condition is met by moving the hero or setting a field. After each load the screen is checked
 * for the stage's tile art and the printed output for exceptions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Stages 1-2 to 4-2, each ending by its own rule, then the ending; the cheat keeps the hero alive. */
public class StagesTest {
	private Phone phone;

	@Before
	public void start() {
		phone = Phone.start();
		phone.enableCheat();
	}

	@After
	public void stop() {
		phone.stop();
	}

	private int stage() {
		return phone.number("GameCanvas", "stage");
	}

	private Object level(String name) {
		return phone.get("GameCanvas", name);
	}

	/** The loaded stage's tiles drawn from its art, and nothing thrown while it loaded. */
	private void assertLoaded(boolean backLayer) throws Exception {
		// Each layer image counts as drawn when its top-left colour appears anywhere on screen; a
		// stage without a back layer must have none.
		assertTrue(phone.shows(level("frontLayer")));
		assertEquals(backLayer, level("backLayer") != null);
		assertTrue(!backLayer || phone.shows(level("backLayer")));
		assertFalse(Phone.printed.toString(), Phone.printed.toString().contains("Exception"));
	}

	/** Forgets what was printed, so that the next stage's loading is judged alone. */
	private void leaveStageClear() {
		phone.leaveStageClear();
		// Reset under the lock that Tee writes with.
		synchronized (Phone.printed) {
			Phone.printed.reset();
		}
	}

	/** The colour of sheet 3, the one that stages 1-3 and 3-3 repaint. */
	private int sheetThreeColour() {
		return Phone.colour(((Object[]) level("images"))[3]);
	}

	private void holdUntil(int key, java.util.function.BooleanSupplier condition, int seconds) {
		assertTrue(phone.holdUntil(key, condition, seconds));
	}

	/** The stage-end prompt once no enemy is left behind and five seconds have been played. */
	private void awaitPrompt(java.util.function.BooleanSupplier rule) {
		phone.await("the prompt", () -> {
			// Enemies are killed at every poll, as the prompt needs none left behind; a tick above
			// 52 is the five seconds.
			phone.killEnemies();
			return rule.getAsBoolean() && phone.number("GameCanvas", "tick") > 52;
		}, 10);
	}

	@Test
	public void chapterOneAndTwo() throws Exception {
		// Sheet 3's colour before 1-3 repaints it, kept to compare with 1-4.
		int sheet = sheetThreeColour();
		phone.selectStage(1);
		assertLoaded(true);
		// 1-2: past x 1436 above y 108 goes on to 1-3
		phone.moveHeroTo(1440);
		holdUntil(Phone.UP, () -> (phone.number(phone.hero(), "posY") >> 8) < 108, 5);
		awaitPrompt(() -> (Boolean) level("confirmed"));
		phone.press(Phone.FIVE);
		assertEquals(2, stage());
		leaveStageClear();
		// 1-3: sheet 3 in the palette of l.bin; the boss opens dialog 2 and its death dialog 4
		phone.awaitPlay(2);
		assertLoaded(true);
		assertEquals(0xFFFFFF, sheetThreeColour());
		assertTrue(sheet != 0xFFFFFF);
		phone.readDialog(2, 2);
		phone.defeatBoss(5);
		assertEquals(3, stage());
		leaveStageClear();
		// 1-4: dialog 3, the breakable at action 2, sheet 3 as it was
		phone.awaitPlay(3);
		assertLoaded(true);
		assertEquals(sheet, sheetThreeColour());
		// The first live breakable, of type 8, starts at action 2 on this stage.
		assertEquals(2, phone.number(phone.sprites(8).get(0), "action"));
		phone.readDialog(3, 3);
		phone.defeatBoss(6);
		assertEquals(4, stage());
		leaveStageClear();
		// 2-1: the hall, dialog 6, the watcher's alarm, three torches, then on by 1-2's step
		phone.readHall();
		phone.awaitPlay(4);
		assertLoaded(true);
		// Walking right brings up dialogue 6.
		holdUntil(Phone.RIGHT, () -> (Boolean) level("dialogActive"), 10);
		phone.readDialog(6, 2);
		lightTorch(300);
		phone.moveHeroTo(420);
		// Sprite type 14 is the watcher, and its action 2 is the alarm.
		phone.await("the watcher", () -> !phone.sprites(14).isEmpty(), 3);
		Object watcher = phone.sprites(14).get(0);
		phone.await("the alarm", () -> phone.number(watcher, "action") == 2, 10);
		lightTorch(600);
		lightTorch(900);
		awaitPrompt(() -> (Boolean) level("confirmed"));
		phone.press(Phone.FIVE);
		assertEquals(5, stage());
		leaveStageClear();
		// 2-2: the boss's death and dialog 4
		phone.awaitPlay(5);
		assertLoaded(true);
		phone.defeatBoss(7);
		assertEquals(6, stage());
		leaveStageClear();
		phone.await("the hall before 3-1", () -> phone.screen() == 11, 5);
	}

	@Test
	public void stageTwoOnePlayedAgainCountsItsOwnTorchesAndGoesOnToTwoTwo() {
		playTwoOneToItsDialog();
		lightTorch(300);
		// SOFT_RIGHT then FIVE leaves through the pause menu to the main menu, dropping the torch
		// already lit.
		phone.press(Phone.SOFT_RIGHT, Phone.FIVE);
		assertEquals("the main menu", 0, phone.screen());
		playTwoOneToItsDialog();
		lightTorch(300);
		lightTorch(600);
		// Two torches on the new play aren't enough, so the count restarted with it.
		assertFalse((Boolean) level("confirmed"));
		lightTorch(900);
		awaitPrompt(() -> (Boolean) level("confirmed"));
		phone.press(Phone.FIVE);
		assertEquals(5, stage());
	}

	private void playTwoOneToItsDialog() {
		phone.selectStage(4);
		holdUntil(Phone.RIGHT, () -> (Boolean) level("dialogActive"), 10);
		phone.readDialog(6, 2);
	}

	private void lightTorch(int x) {
		// The hero stands 40 px left of the torch, and torchCount must rise while FIVE is held.
		phone.moveHeroTo(x - 40);
		phone.await("the torch", () -> !phone.sprites(15).isEmpty(), 3);
		int lit = phone.number("Sprite", "torchCount");
		holdUntil(Phone.FIVE, () -> phone.number("Sprite", "torchCount") > lit, 5);
	}

	@Test
	public void stageOneTwoBelowGoesToOneFour() {
		phone.selectStage(1);
		phone.moveHeroTo(1440);
		// DOWN past y 138 at x 1440 takes 1-2's lower way, to stage 3, which is 1-4.
		holdUntil(Phone.DOWN, () -> (phone.number(phone.hero(), "posY") >> 8) > 138, 5);
		awaitPrompt(() -> (Boolean) level("confirmed"));
		phone.press(Phone.FIVE);
		assertEquals(3, stage());
	}

	@Test
	public void chapterThreeAndFourThenTheEndingRefused() throws Exception {
		phone.selectStage(6);
		assertLoaded(true);
		// 3-1: the breakable at action 4; the hero runs past x 1300
		assertEquals(4, phone.number(phone.sprites(8).get(0), "action"));
		holdUntil(Phone.RIGHT, () -> phone.x(phone.hero()) > 1300, 60);
		awaitPrompt(() -> true);
		phone.press(Phone.FIVE);
		assertEquals(7, stage());
		leaveStageClear();
		// 3-2: the camera reaches segment 2 within three minutes: 2000 gold
		phone.awaitPlay(7);
		assertLoaded(true);
		holdUntil(Phone.RIGHT, () -> phone.number("GameCanvas", "segment") == 2, 30);
		awaitPrompt(() -> true);
		phone.press(Phone.FIVE);
		assertEquals(8, stage());
		assertEquals(2000, phone.number("GameCanvas", "gold"));
		leaveStageClear();
		// 3-3: sheet 3 in the palette of l.bin, the boss's death and dialog 4
		phone.awaitPlay(8);
		assertLoaded(true);
		assertEquals(0xFFFFFF, sheetThreeColour());
		phone.defeatBoss(5);
		assertEquals(9, stage());
		leaveStageClear();
		// 3-4: the walk-in, dialog 11, the camera's slide back, the arena, 120 s of boss time
		phone.awaitPlay(9);
		// 3-4 has no back layer.
		assertLoaded(false);
		phone.readDialog(11, 4);
		// The walk-in leaves the hero at x 180 or more.
		assertTrue(phone.x(phone.hero()) >= 180);
		phone.await("the boss phase", () -> (Boolean) phone.get("Sprite", "bossPhase"), 5);
		// After the slide the camera is back near 0.
		assertTrue(phone.number("GameCanvas", "cameraX") < 5);
		phone.await("the arena's wave", () -> !phone.sprites(3).isEmpty(), 5);
		// usedMillis at 120000 spends the 120 s of boss time, so FIVE clears the stage.
		phone.set("GameCanvas", "usedMillis", 120000L);
		phone.frames(2);
		phone.press(Phone.FIVE);
		assertEquals(10, stage());
		leaveStageClear();
		// 4-1: the hall, then past x 1340
		phone.readHall();
		phone.awaitPlay(10);
		assertLoaded(true);
		// RIGHT is held until type 19 appears, and then the hero jumps to x 1345, past 1340.
		holdUntil(Phone.RIGHT, () -> !phone.sprites(19).isEmpty(), 10);
		phone.moveHeroTo(1345);
		awaitPrompt(() -> true);
		phone.press(Phone.FIVE);
		assertEquals(11, stage());
		leaveStageClear();
		// 4-2: dialog 10, the boss's death, stage 12, then the ending's three offers refused
		phone.awaitPlay(11);
		assertLoaded(true);
		phone.readDialog(10, 3);
		phone.defeatBoss(7);
		assertEquals(12, stage());
		leaveStageClear();
		assertEquals(100, phone.screen());
		// Each SOFT_LEFT refuses an offer; after three, choiceIndex is 4.
		phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		assertEquals(4, phone.number("GameCanvas", "choiceIndex"));
		// The epilogue may take up to 40 s to scroll back to the main menu.
		phone.await("the epilogue to scroll out", () -> phone.screen() == 0, 40);
		// A tick below 5 shows that the menu's count started over.
		assertTrue(phone.number("GameCanvas", "tick") < 5);
	}

	@Test
	public void acceptingAnOfferInTheEndingLeadsToDefeat() {
		phone.selectStage(11);
		// selectStage(11) starts 4-2 directly; dialogue 10 has three lines.
		phone.readDialog(10, 3);
		phone.defeatBoss(7);
		leaveStageClear();
		assertEquals(100, phone.screen());
		// SOFT_LEFT refuses the first offer and SOFT_RIGHT accepts the second, leaving choiceIndex
		// at 3; after 20 frames FIVE gives the defeat screen.
		phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertEquals(3, phone.number("GameCanvas", "choiceIndex"));
		phone.frames(20);
		phone.press(Phone.FIVE);
		assertEquals(5, phone.screen());
		phone.frames(6);
		phone.press(Phone.FIVE);
		assertEquals(0, phone.screen());
	}
}
