/*
 * Checks stage select and the progress saved in the record store: one test shows that only
 * unlocked stages start, and the other clears a stage with a file-backed store and reads the
 * result back at a second start.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/** Stage select, and the progress that the record store keeps from one start to the next. */
public class ProgressTest {
	private Phone phone;

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void continueStartsOnlyAnUnlockedStage() {
		phone = Phone.start();
		phone.press(Phone.DOWN, Phone.FIVE);
		assertEquals(9, phone.screen());
		phone.press(Phone.DOWN, Phone.FIVE);
		assertEquals("1-2 is locked", 9, phone.screen());
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.screen());
		phone.press(Phone.DOWN, Phone.FIVE);
		phone.press(Phone.FIVE);
		phone.awaitPlay(0);
	}

	@Test
	public void clearedStageBestScoreAndDifficultyAreReadBackAtTheNextStart() {
		// Deleting the emulator's saved files first means that the first start finds no record.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		phone = Phone.start("--rms", "file");
		phone.enableCheat();
		phone.press(Phone.FIVE, Phone.DOWN, Phone.FIVE);
		phone.press(Phone.FIVE, Phone.FIVE, Phone.FIVE);
		phone.awaitPlay(0);
		Object drop = phone.spawn(9, phone.x(phone.hero()) + 20, (phone.number(phone.hero(), "posY") >> 8) - 10);
		phone.call(drop, "setAction", 1, false);
		phone.hold(Phone.FIVE, 400);
		assertEquals(800, phone.number("GameCanvas", "gold"));
		// Item 1 gave 800 gold; holding NINE with the cheat on clears stage 0, which saves it.
		phone.hold(Phone.NINE, 1200);
		assertEquals(4, phone.screen());
		phone.stop();

		phone = Phone.start("--rms", "file");
		assertEquals("continue comes first", 9, phone.menuEntry());
		assertEquals(2, phone.number("GameCanvas", "difficulty"));
		assertEquals(800, Array.getInt(phone.get("GameCanvas", "bestScores"), 0));
		phone.press(Phone.FIVE, Phone.DOWN, Phone.FIVE);
		phone.awaitPlay(1);
	}

	/**
	 * Children go first, since a non-empty directory can't be deleted; listFiles is null for a
	 * plain file.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
