/*
 * Drives a running game for the tests: start boots GameMIDlet in headless MicroEmulator and waits
 * for the main menu, key helpers press through the emulated display, and reflection helpers read,
 * write and call the game's private members through the MIDlet's class loader. Waits are polls
 * against a deadline, and frames counts about 100 ms a frame. A test calls start first and stop
 * last, so no old loop runs into the next.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone that a test plays on: MicroEmulator runs GameMIDlet through its own MIDlet class
 * loader, as a player's phone does, and keys go through the display to the canvas. The game's
 * classes are reached through that loader.
 */
final class Phone {
	/**
	 * A digit key's code is its character code, so UP is the 2 key and shares 50 with TWO; DOWN,
	 * LEFT and RIGHT are the 8, 4 and 6 keys.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, ONE = 49, THREE = 51, SEVEN = 55,
			NINE = 57, ZERO = 48, TWO = 50, HASH = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * start waits for a GameMIDlet other than this one, so the previous game is never taken for
	 * the new one.
	 */
	private static MIDlet last;
	/** Everything printed since the first start, so a test can see that nothing threw. */
	static final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
	final MIDlet midlet;
	final ClassLoader loader;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet as the phone does and waits for the main menu. */
	static Phone start(String... options) {
		// Only the first start wraps the streams, so one Tee never wraps another.
		if (last == null) {
			System.setErr(new java.io.PrintStream(new Tee(System.err), true));
			System.setOut(new java.io.PrintStream(new Tee(System.out), true));
		}
		// For options --rms file this builds five arguments: --appclasspath, target/classes,
		// --rms, file, GameMIDlet.
		String[] args = new String[options.length + 3];
		args[0] = "--appclasspath";
		args[1] = "target/classes";
		System.arraycopy(options, 0, args, 2, options.length);
		args[args.length - 1] = "GameMIDlet";
		Headless.main(args);
		long end = System.currentTimeMillis() + 20000;
		MIDlet midlet;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == last || !midlet.getClass().getName().equals("GameMIDlet")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			sleep(20);
		}
		last = midlet;
		Phone phone = new Phone(midlet);
		// menuEntry stays -1 until the menu's hud runs, so screen 0 alone isn't enough.
		phone.await("the main menu", () -> phone.screen() == 0 && phone.menuEntry() >= 0, 20);
		return phone;
	}

	/** Ends the game's loop, as exit does, so that no old loop runs beside the next test's. */
	void stop() {
		// Writing 3 to screenState ends the loop as exit does; this is skipped once the game has
		// exited or is no longer current.
		if (midlet == MIDletBridge.getCurrentMIDlet() && screen() != 3) {
			set("GameCanvas", "screenState", (byte) 3);
			await("the loop to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10);
		}
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** A press held long enough for a frame to latch it. */
	void press(int key) {
		// At about 100 ms a frame, 250 ms spans two frames; the 120 ms gap keeps repeated presses
		// of one key apart.
		hold(key, 250);
		sleep(120);
	}

	void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/** Holds a key while the condition is polled; true once it held. */
	boolean holdUntil(int key, java.util.function.BooleanSupplier condition, int seconds) {
		// The release sits in finally, so the key never stays down even when the condition throws;
		// the condition is polled every 10 ms.
		DisplayAccess display = display();
		display.keyPressed(key);
		try {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end) {
				if (condition.getAsBoolean()) {
					return true;
				}
				sleep(10);
			}
			return false;
		} finally {
			display.keyReleased(key);
		}
	}

	void hold(int key, long millis) {
		DisplayAccess display = display();
		display.keyPressed(key);
		sleep(millis);
		display.keyReleased(key);
	}

	/** What the phone's display shows, 176 by 208. */
	java.awt.image.BufferedImage shown() throws Exception {
		Object device = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
		// The emulator's painted image is reached through the device display's private context
		// field.
		org.microemu.EmulatorContext emulator = (org.microemu.EmulatorContext) read(find(device.getClass(), "context"), device);
		java.awt.Image shown = ((org.microemu.device.j2se.J2SEMutableImage) emulator.getDisplayComponent().getDisplayImage()).getImage();
		java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(176, 208, java.awt.image.BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}

	/** True when the display shows the colour of an image's top-left pixel somewhere. */
	boolean shows(Object image) throws Exception {
		java.awt.image.BufferedImage shown = shown();
		// Any one pixel of that colour, drawn by anything, makes this true.
		for (int y = 0; y < 208; y++) {
			for (int x = 0; x < 176; x++) {
				if ((shown.getRGB(x, y) & 0xFFFFFF) == colour(image)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The colour of an image's top-left pixel. */
	static int colour(Object image) {
		// A 1 by 1 region at 0,0 is read into the array; the mask drops alpha to match shown's RGB
		// values.
		int[] pixel = new int[1];
		((javax.microedition.lcdui.Image) image).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	int screen() {
		return ((Number) get("GameCanvas", "screenState")).intValue();
	}

	/** The menu label index (Sprite.menuLabels) of the entry that the menu shows, or -1. */
	int menuEntry() {
		Object script = get("Sprite", "menuScript");
		Object hud = get("GameCanvas", "hud");
		// Until menuScript and hud exist and the hud's action is 1, no menu counts as shown; then
		// menuScript's byte at menuIndex is the label. Example: the first main menu gives 0, new
		// game.
		if (script == null || hud == null || ((Number) field(hud, "action")).intValue() != 1) {
			return -1;
		}
		return Array.getByte(script, ((Number) get("Sprite", "menuIndex")).intValue());
	}

	/** New game on normal, the hall dialogue read, then play on stage 1-1. */
	void playFirstStage() {
		// FIVE takes new game, FIVE takes normal, which the difficulty list shows first, then
		// three presses read the hall's lines.
		press(FIVE, FIVE);
		press(FIVE, FIVE, FIVE);
		await("play on stage 1-1", () -> screen() == 2 && hero() != null && number(hero(), "state") == 0, 10);
	}

	/** Keys 1, 0, 2 and 9 on the menu, then back to its first entry. */
	void enableCheat() {
		// TWO also moves the menu up, from new game to exit; the DOWN undoes it.
		press(ONE, ZERO, TWO, NINE, DOWN);
	}

	/** Stage select (continue on the menu) with the stage unlocked as a saved record would. */
	void selectStage(int stage) {
		// Stage select opens on row 0, so DOWN goes stage times: selectStage(4) presses DOWN,
		// FIVE, four DOWNs, then FIVE.
		java.lang.reflect.Array.setByte(get("GameCanvas", "unlockedStages"), stage, (byte) 1);
		press(DOWN, FIVE);
		for (int i = 0; i < stage; i++) {
			press(DOWN);
		}
		press(FIVE);
		awaitPlay(stage);
	}

	void awaitPlay(int stage) {
		await("play on stage " + stage, () -> screen() == 2 && number("GameCanvas", "stage") == stage && hero() != null
				&& !(Boolean) field(hero(), "dead") && number("GameCanvas", "tick") > 1, 15);
	}

	/** Reads a dialogue in play line by line. */
	void readDialog(int set, int lines) {
		await("dialog " + set, () -> (Boolean) get("GameCanvas", "dialogActive") && number("GameCanvas", "dialogSet") == set, 30);
		for (int i = 0; i < lines; i++) {
			press(FIVE);
		}
		await("the dialog to close", () -> !(Boolean) get("GameCanvas", "dialogActive"), 3);
	}

	/** The stage-clear screen, then on to what follows it. */
	void leaveStageClear() {
		await("the stage-clear screen", () -> screen() == 4, 10);
		frames(6);
		press(FIVE);
	}

	/** The hall dialogue before a stage, read line by line. */
	void readHall() {
		await("the hall", () -> screen() == 11, 5);
		// Presses until the hall gives way, however many lines it has.
		while (screen() == 11) {
			press(FIVE);
		}
	}

	void killEnemies() {
		// Types 1 to 7 count as enemies here; sprites returns a new list, so kills don't disturb
		// the loop.
		for (int type = 1; type < 8; type++) {
			for (Object enemy : sprites(type)) {
				call(enemy, "kill");
			}
		}
	}

	/**
	 * Moves the hero to x with the camera, as if it had walked there: the camera stops short of
	 * the level's end and its segment is the one that it stands in.
	 */
	void moveHeroTo(int x) {
		// The camera sits 88 px, half the screen, left of the hero, kept within 0 and levelEnd;
		// segments are 176 px. Example: x 1440 with levelEnd at least 1352 gives camera 1352,
		// minCameraX 1294, segment 7.
		int camera = Math.max(0, Math.min(x - 88, number("GameCanvas", "levelEnd")));
		set("GameCanvas", "cameraX", camera);
		set("GameCanvas", "minCameraX", Math.max(0, camera - 58));
		set("GameCanvas", "segment", (byte) (camera / 176));
		// Positions hold pixels shifted left 8 bits; x() shifts them back.
		setField(hero(), "posX", x << 8);
	}

	/** Fights the boss with the hero's attacks until it dies and dialog 4 opens. */
	void defeatBoss(int type) {
		Object boss = sprites(type).get(0);
		// With one health point left, the boss is kept 40 px ahead of the hero on its line at each
		// poll while FIVE is held, until dialogue 4 opens.
		setField(boss, "health", (short) 1);
		boolean died = holdUntil(FIVE, () -> {
			setField(boss, "posX", number(hero(), "posX") + (40 << 8));
			setField(boss, "posY", number(hero(), "posY"));
			return (Boolean) get("GameCanvas", "dialogActive") && number("GameCanvas", "dialogSet") == 4;
		}, 30);
		if (!died) {
			throw new AssertionError("the boss did not die");
		}
		frames(2);
		readDialog(4, 2);
	}

	/** A sprite made the way the game's own scripts make one, placed in pixels. */
	Object spawn(int type, int x, int y) {
		// spawnSprite is static, so call invokes it on the class with no receiver.
		Object sprite = call(type("GameCanvas"), "spawnSprite", type);
		setField(sprite, "posX", x << 8);
		setField(sprite, "posY", y << 8);
		setField(sprite, "sortY", y << 8);
		return sprite;
	}

	int x(Object sprite) {
		return number(sprite, "posX") >> 8;
	}

	Object hero() {
		return get("Sprite", "hero");
	}

	Class<?> type(String name) {
		try {
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	Object get(String cls, String name) {
		return read(find(type(cls), name), null);
	}

	void set(String cls, String name, Object value) {
		write(find(type(cls), name), null, value);
	}

	Object field(Object target, String name) {
		return read(find(target.getClass(), name), target);
	}

	void setField(Object target, String name, Object value) {
		write(find(target.getClass(), name), target, value);
	}

	Object call(Object target, String name, Object... args) {
		// A Class target means a static method, invoked with null; only that class's declared
		// methods are searched, and the first with the name and argument count wins.
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** The live pool sprites of a type. */
	java.util.List<Object> sprites(int type) {
		java.util.List<Object> found = new java.util.ArrayList<Object>();
		Object[] pool = (Object[]) get("GameCanvas", "sprites");
		for (Object sprite : pool) {
			if (!(Boolean) field(sprite, "dead") && ((Number) field(sprite, "type")).intValue() == type) {
				found.add(sprite);
			}
		}
		return found;
	}

	int number(Object target, String name) {
		return ((Number) field(target, name)).intValue();
	}

	int number(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	void await(String what, java.util.function.BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Waits for the given number of frames to pass. */
	void frames(int count) {
		// frames(6) sleeps 630 ms.
		sleep(count * 100L + 30);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class<?> cls, String name) {
		// Climbs the superclass chain, so inherited fields are found too.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	private static Object read(Field field, Object target) {
		try {
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void write(Field field, Object target, Object value) {
		try {
			// Field.set unboxes and only widens, so callers box bytes and shorts to match the
			// game's fields.
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static final class Tee extends java.io.FilterOutputStream {
		Tee(java.io.OutputStream out) {
			super(out);
		}

		/**
		 * FilterOutputStream sends array writes through write(int), so every byte is copied; the
		 * lock on printed is the one StagesTest takes to reset it.
		 */
		public void write(int b) throws java.io.IOException {
			synchronized (printed) {
				printed.write(b);
			}
			out.write(b);
		}
	}
}
