/*
 * Defines one pooled game entity whose integer `type` selects its health, depth size, animation
 * tables and behaviour, covering the hero, enemies, drops, projectiles, obstacles, floating text
 * and the menu cursor. Positions and velocities are fixed point with 8 fractional bits, and
 * `tick()` integrates motion and then runs the behaviour for the type, while `draw()` renders the
 * current frame from tile parts and advances the animation. Sprites reach each other through the
 * static `hero`, the 30-slot `GameCanvas.sprites` pool and shared static flags such as
 * `waveSpawned`, `bossSpawned` and `cooldown`, so one sprite's update can change another's health,
 * action or velocity. `allocate` must run before `loadAnimations`, and `loadTiles` must load
 * before anything is drawn. A pooled sprite is set up with `setType`, positioned, then started
 * with `activate` or `setAction(..., true)`, and `kill`/`reset` return it to the pool marked dead.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Index into `GameCanvas.equippedSkills` chosen by the hero's skill keys; `updatePlayer` keeps
	 * it within 0..7, and `applyState` reads it to pick the third combo action.
	 */
	public static byte selectedSlot = 0;

	/**
	 * The type-0 sprite that `activate` registered with a slot of 0 or more; most behaviours read
	 * its position, action and step, so it must be activated before other sprites tick.
	 */
	public static Sprite hero;
	/**
	 * Fixed point with 8 fractional bits: 256 units is one pixel, so 2560 is 10 pixels and 35840
	 * is 140 pixels.
	 */
	public int posX;
	public int posY;
	/**
	 * Depth key used by `depthGap` and the blocking checks; most behaviours refresh it from `posY`
	 * each tick through `saveSortY`.
	 */
	public int sortY;
	/**
	 * [0] mirrors the sprite horizontally and gives `facingSign` -1, [1] negates vertical velocity
	 * and acceleration in `computeVelocity`, [2] only round-trips through the state bytes, and [3]
	 * is set by `setVerticalFlag(true)` and cleared on kill.
	 */
	public boolean[] flags;
	/**
	 * Column index for `healthTable`, `sizeTable` and `typeOffsets`, and first index of every
	 * loaded animation table.
	 */
	public int type;

	/**
	 * -1 after `setType`; a value of 0 or more is required for a type-0 sprite to become the hero
	 * and for `kill` to call `GameCanvas.releaseObject`.
	 */
	public int slot;

	/**
	 * A type-13 companion sprite claimed by `spawnChild` and repositioned each tick by
	 * `updateChild`; it stays null when the pool had no free slot.
	 */
	public Sprite child = null;
	/**
	 * Rows are `GameCanvas.difficulty` (0..2, set from menu codes 12..14), columns are sprite
	 * types; column 0 is the hero's maximum, used to refill and to cap pickups. At difficulty 1,
	 * for example, the hero gets 100 and type 7 gets 800.
	 */
	public static final short[][] healthTable = { { 100, 40, 30, 30, 100, 200, 300, 600, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, 20, 100, -1, -1, -1 },
			{ 100, 80, 60, 60, 200, 300, 400, 800, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, 20, 200, -1, -1, -1 },
			{ 100, 120, 90, 90, 300, 300, 400, 1000, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, 20, 200, -1, -1, -1 } };

	/**
	 * Damage is added as a negative amount in `reactTo`; some paths treat below 0 as dead and
	 * others 0 or below, so a sprite at exactly 0 behaves differently per behaviour.
	 */
	public short health;
	public boolean dead;

	/**
	 * While true, `draw` stops advancing animations, and `tick` returns early for every type
	 * except the menu (23) once `GameCanvas.sceneReady` is also set.
	 */
	public static boolean paused = false;
	/**
	 * Per-tick deltas in the same fixed point as the position; `tick` adds the acceleration to the
	 * velocity, then the velocity to the position.
	 */
	public int velX;
	private int velY;
	private int accelX;
	private int accelY;

	/**
	 * Up to 15 bytes copied from a state record by `readState`; `reset` fills them with -1.
	 */
	private byte[] bounds;
	/**
	 * For the hero this is the top-level mode `updatePlayer` switches on (0 free, 1 dash, 2
	 * alternate stance, 3 scripted walk, 4 combo, 5 pickup, 6 counter, 13 hurt); a drop uses 1 to
	 * mean collected, and -1 means unset.
	 */
	public int state;

	/**
	 * Animation index within the type's tables, which also serves as the behaviour phase; -1 after
	 * `reset`.
	 */
	public int action;

	/**
	 * Frame index into `frameParts`/`frameData` for the current step, or -1 when there is nothing
	 * to draw.
	 */
	private int frame;
	/**
	 * Position within the current action's (frame, duration) pairs.
	 */
	private int step;

	/**
	 * Ticks spent on the current step; a negative value freezes `advanceFrame`.
	 */
	private byte tick;
	/**
	 * When set, reaching the end holds on the last step instead of wrapping to step 0.
	 */
	private boolean loopEnd;
	/**
	 * Set once the animation runs past its last step and cleared by `setAction`, so behaviours use
	 * it to chain actions.
	 */
	public boolean finished;

	/**
	 * Four signed pixel offsets from the position, left, top, right, bottom, mirrored while flag 0
	 * is set; it is allocated once and reused.
	 */
	private byte[] boxCache;

	private byte lastSpawn;

	/**
	 * Depth size per type; `depthGap` treats two sprites as the same depth band while their depth
	 * difference is at most 3 times the larger size, in pixels.
	 */
	private static final byte[] sizeTable = { 1, 4, 4, 4, 4, 3, 3, 3, 4, 4, 4, 4, 4, 8, 3, 12, 8, 100, 4, 12, 4, 10, 8, 1, 1 };

	/**
	 * Both counters are incremented by `tick`, and `stateTicks` is zeroed by `setState`.
	 */
	private int lifeTicks;
	private int stateTicks;
	/**
	 * Remaining life in ticks for floating text (type 24); `setState` also zeroes it.
	 */
	private int countdown;

	/**
	 * Set by `scanNearby` when a combo hit lands on an enemy, drop-carrying obstacle or boss type;
	 * read and reset when the combo action ends.
	 */
	private static boolean comboHit;
	/**
	 * Position in the hero's attack chain; it advances only when the previous attack hit and the
	 * next starts within 10 ticks (see `stepTimer`).
	 */
	private static byte comboStep;
	/**
	 * Counts consecutive frames the key bit is held, resetting to 0 on release; more than 6
	 * switches movement from action 2 to the faster action 3.
	 */
	private static int fireHeld;
	private static int leftHeld;
	private static int rightHeld;

	/**
	 * Menu labels indexed by the codes stored in the menu sequences below.
	 */
	private static final String[] menuLabels = { "新游戏", "对战模式", "音效 开", "音效 关", "震动 开", "震动 关", "高分榜", "退出", "主菜单", "继续", "帮助", "关于", "简单", "普通", "困难", "普通模式", "记时模式", "技能系统" };

	/**
	 * Cursor position in `menuScript`, wrapped by `GameCanvas.wrapIndex`.
	 */
	private static int menuIndex = 0;
	/**
	 * The active screen's label codes, built by `applyPalette` so the sound entry shows its
	 * current setting.
	 */
	private static byte[] menuScript = null;
	/**
	 * Menu screen this class has loaded (0 main, 1 options, 2 game over, 3 pause sequence); it is
	 * separate from `GameCanvas.screenState`.
	 */
	public static int screenState = 0;

	/**
	 * Each sequence lists label codes in display order; `handleInput` switches on the code under
	 * the cursor, not on the position.
	 */
	private static final byte[] mainMenuSeq = { 0, 9, 6, 10, 11, 7 };
	private static final byte[] pauseMenuSeq = { 8, 15, 16, 1 };
	private static final byte[] gameOverSeq = { 9, 8, 10, 7, 17 };
	private static final byte[] optionsSeq = { 12, 13, 14, 8 };

	/**
	 * Text drawn instead of a frame when `type` is 24.
	 */
	private String label;

	/**
	 * Per image sheet, four shorts per tile: source x, y, width and height.
	 */
	private static short[][] tileSheet;
	/**
	 * Nine bytes per frame: the low 6 flag bits, a left/top/right/bottom box at bytes 1..4, and a
	 * second box at bytes 5..8.
	 */
	private static byte[][] frameData;
	/**
	 * Per type and frame, four bytes per drawn part: tile index, sheet and flip bits, x offset, y
	 * offset.
	 */
	private static byte[][][] frameParts;
	/**
	 * Per type and action, (frame, duration) byte pairs, one pair per step.
	 */
	private static byte[][][] animFrames;
	/**
	 * Number of steps in each action.
	 */
	private static byte[][] animLength;
	/**
	 * Bit mask choosing which of the action's four `animOffsets` slots apply: 1 velX, 2 velY, 4
	 * accelX, 8 accelY.
	 */
	private static byte[][] animFlags;
	/**
	 * Four shorts per action, in the order velX, velY, accelX, accelY.
	 */
	private static short[][] animOffsets;

	/**
	 * Width used to mirror boxes and part offsets when a sprite is flipped; types beyond 7 use 0.
	 */
	public static byte[] typeOffsets = { 40, 35, 35, 35, 35, 40, 40, 40, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };

	/**
	 * Shared pacing counter for type 14; wrapped to 0 above 1000 so the modulo tests keep firing.
	 */
	private static int idleCounter = 0;
	/**
	 * Mirrors whether the hero is in state 2; type 14 stays idle while it is true.
	 */
	private static boolean engaged = false;

	/**
	 * Torches lit so far; reaching 3 sets `GameCanvas.confirmed`.
	 */
	static byte torchCount = 0;
	public static boolean messageShown = false;
	/**
	 * Counts finished idle loops; between 21 and 39 the hero plays action 1 instead of action 0.
	 */
	private static byte idleTicks = 0;
	/**
	 * Hero tick count used to space stage 1 projectile spawns every 60 ticks.
	 */
	public static int frameCounter = 0;
	/**
	 * While false in stage 9 the hero is held in scripted state 3; once true, enemies and shields
	 * spawn.
	 */
	public static boolean bossPhase = false;
	/**
	 * Ticks since the last combo hit; above 10 the combo restarts from step 0.
	 */
	private static int stepTimer = 0;
	/**
	 * Stage 9 spawn clock, wrapped to 0 after 150.
	 */
	private static int spawnTimer = 0;
	/**
	 * One-shot guard shared by several stage triggers so each dialog opens only once.
	 */
	public static boolean bossSpawned = false;

	/**
	 * One-shot guard for scripted groups of spawns; type 14 clears it when it leaves the screen.
	 */
	public static boolean waveSpawned = false;
	/**
	 * Static, so every walker and jumper shares one timer: negative values count up to 0 as an
	 * idle wait, positive values count down while moving.
	 */
	public static int cooldown = -1;

	/**
	 * Last axis an enemy moved on (0 horizontal, 1 vertical); it biases the next choice toward the
	 * other axis.
	 */
	private int lastSide = 0;
	/**
	 * Ticks spent lying down before a knocked-down enemy gets up (20 for walkers and jumpers, 17
	 * for types 5..7).
	 */
	private int waitTicks = 0;
	/**
	 * Shared pacing counter for types 5..7, stepped once per update of each such sprite and
	 * wrapped above 100 to -5 or -3.
	 */
	public static int menuTimer = -5;
	/**
	 * Set when the hero comes within reach; while set and the animation has finished, the sprite
	 * picks an attack.
	 */
	public boolean aimed = false;
	/**
	 * Ticks spent in an attack action; after 3 or 4 it clears `aimed` again.
	 */
	public int hitStreak = 0;

	/**
	 * Cycles 0..3 in type 6's action 15; a shot is fired only when it wraps to 0.
	 */
	public int fireCount = 0;

	/**
	 * Starts with no action data (state -1) and a zeroed type; `setType` and `setAction` or
	 * `activate` must follow before the sprite can tick or draw.
	 */
	public Sprite() {
		flags = new boolean[4];
		lifeTicks = 0;
		state = -1;
		stateTicks = 0;
		label = null;
		lastSpawn = 0;
		bounds = new byte[15];
	}

	/**
	 * Leaves `frame`, the velocities and the step untouched, so the caller must follow with
	 * `setAction(..., true)` or `activate` to load the animation for the new type.
	 */
	public final void setType(int type) {
		slot = -1;
		this.type = type;
		action = 0;
		setVerticalFlag(true);
	}

	/**
	 * Record layout from `idx`: 2 unused bytes, then type, action, flag bits, bound length, x and
	 * y as 16-bit pixel values at offsets 6..9, 8 more bytes skipped, then the bounds.
	 */
	public final void readState(byte[] bytes, int idx) {
		// Skips the two leading bytes of the record.
		idx += 2;
		type = bytes[idx++];
		action = bytes[idx++];
		byte flagBits = bytes[idx++];
		flags[0] = (flagBits & 1) != 0;
		flags[1] = (flagBits & 2) != 0;
		flags[2] = (flagBits & 4) != 0;
		flags[3] = (flagBits & 8) != 0;
		// Flag bit 3 therefore ends up set after every read, whatever the stored bit was.
		if (!flags[3]) {
			flags[3] = true;
		}
		byte boundLen = bytes[idx++];
		// Whole pixels are shifted into fixed point; the fractional part starts at 0.
		posX = GameCanvas.readShort(bytes, idx) << 8;
		idx += 2;
		posY = GameCanvas.readShort(bytes, idx) << 8;
		idx += 2;
		// Moves past the 8 bytes that follow the coordinates so that `idx` is at offset 18, where
		// the bounds begin.
		idx += 8;
		// `bounds` holds 15 bytes, so the stored length must not exceed 15.
		if (boundLen > 0) {
			System.arraycopy(bytes, idx, bounds, 0, boundLen);
		}
	}

	/**
	 * Writes action, flags and position into the same offsets `readState` reads (3, 4, 6..9),
	 * leaving the bytes before and the bound-length byte untouched.
	 */
	public final void writeState(byte[] bytes, int idx) {
		idx += 3;
		bytes[idx++] = (byte) action;
		byte flagBits = 0;
		if (flags[0]) {
			flagBits = 1;
		}
		if (flags[1]) {
			flagBits += 2;
		}
		if (flags[2]) {
			flagBits += 4;
		}
		if (flags[3]) {
			flagBits += 8;
		}
		bytes[idx++] = flagBits;
		// Offset 5 (bound length) is skipped, so the existing value is kept.
		idx++;
		// Drops the fractional part and stores the pixel value big-endian in 16 bits; values
		// outside the short range are truncated.
		int px = posX >> 8;
		bytes[idx++] = (byte) (px >> 8);
		bytes[idx++] = (byte) px;
		int py = posY >> 8;
		bytes[idx++] = (byte) (py >> 8);
		bytes[idx] = (byte) py;
	}

	/**
	 * Restarting resets the step, tick, `finished`, the box and the velocities, so any speed a
	 * behaviour sets must be assigned after this call. Passing the current action does nothing
	 * unless `force` is true, and -1 is ignored.
	 */
	public final void setAction(int newAction, boolean force) {
		if (newAction == -1 || newAction == action && !force) {
			return;
		}
		lifeTicks = 0;
		finished = false;
		action = newAction;
		step = 0;
		tick = 0;
		// Loads the frame for step 0 before `getBounds` so the box matches the new animation.
		frame = getAnimFrame(action, step, type);
		loopEnd = false;
		getBounds();
		computeVelocity();
		int lastIndex = animLength[type][action] - 1;
		// a zero duration on the last frame means the animation holds there
		if (animFrames[type][action][lastIndex * 2 + 1] == 0) {
			loopEnd = true;
		}
	}

	/**
	 * Each mask bit copies one offset slot; flag 0 negates the horizontal parts and flag 1 the
	 * vertical ones. For example, mask 5 on a mirrored sprite gives velX = -slot0, accelX =
	 * -slot2, and zero for both vertical components.
	 */
	private final void computeVelocity() {
		byte mask = animFlags[type][action];
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
		if ((mask & 1) != 0) {
			velX = animOffsets[type][action * 4 + 0];
			if (flags[0]) {
				velX = -velX;
			}
		}
		if ((mask & 2) != 0) {
			velY = animOffsets[type][action * 4 + 1];
			if (flags[1]) {
				velY = -velY;
			}
		}
		if ((mask & 4) != 0) {
			accelX = animOffsets[type][action * 4 + 2];
			if (flags[0]) {
				accelX = -accelX;
			}
		}
		if ((mask & 8) != 0) {
			accelY = animOffsets[type][action * 4 + 3];
			if (flags[1]) {
				accelY = -accelY;
			}
		}
	}

	/**
	 * Called from drawing rather than from `tick`, so animation speed follows draw calls. Once
	 * `tick` reaches the step's duration, the step advances, the frame and box are refreshed and
	 * the tick restarts.
	 */
	private final void advanceFrame() {
		// Returns when there is no frame or the tick counter is frozen below 0.
		if (frame == -1) {
			return;
		}
		if (tick < 0) {
			return;
		}
		tick = (byte) (tick + 1);
		byte duration = animFrames[type][action][step * 2 + 1];
		// The loop runs once only; `break` keeps the table's duration, otherwise one of the
		// hard-coded durations below replaces it. For example, type 0 action 17 takes 3 ticks per
		// step whatever its table says.
		do {
			int idx;
			if (type == 0 && (action == 28 || action == 29) && step >= 5 || (action == 30 || action == 31 || action == 32) && step >= 4 || action == 33 && (step == 1 || step == 4 || step == 6 || step == 10)) {
				idx = 2;
			} else if (type == 0 && action == 17) {
				idx = 3;
			} else if (type == 0 && action == 19) {
				idx = 5;
			} else if ((type == 1 || type == 2 || type == 4) && action == 9) {
				idx = 3;
			} else if ((type == 1 || type == 2 || type == 4) && action == 12) {
				idx = 5;
			} else if (type == 3 && action == 6) {
				idx = 3;
			} else if (type == 3 && action == 9) {
				idx = 5;
			} else if ((type == 5 || type == 6 || type == 7) && action == 7) {
				idx = 3;
			} else if ((type == 5 || type == 6 || type == 7) && action == 9) {
				idx = 5;
			} else if (type == 5 && (action == 14 || action == 15) && step > 0) {
				idx = 3;
			} else if (type == 6 && step > 0 && (action == 12 || action == 13 || action == 14) || type == 17 && (action == 1 || action == 2) && step > 0) {
				idx = 2;
			} else {
				break;
			}
			duration = (byte) idx;
		} while (false);
		// A table duration of 0 still advances on the next tick, since the tick is already at
		// least 1 here.
		if (tick < duration) {
			return;
		}
		step++;
		int lastIndex = animLength[type][action] - 1;
		// Past the last step the animation wraps to 0, or holds on the last step when `loopEnd` is
		// set; either way `finished` becomes true and stays set until the next `setAction`.
		if (step > lastIndex) {
			int newStep;
			if (loopEnd) {
				newStep = lastIndex;
			} else {
				newStep = 0;
			}
			step = newStep;
			finished = true;
		}
		frame = getAnimFrame(action, step, type);
		getBounds();
		tick = 0;
	}

	/**
	 * `lowered` shifts the drawing 30 pixels down. Any exception during drawing or advancing is
	 * printed and the call returns normally.
	 */
	public final void draw(int cameraX, int cameraY, boolean lowered) {
		try {
			// Floating text is drawn at its raw pixel position with no camera offset, and its
			// animation is not advanced.
			if (type == 24) {
				GameCanvas.drawText(label, posX >> 8, (posY >> 8) + 24, GameCanvas.graphics, 2, 255, 255, 255, 0, 208, false, true);
				return;
			}
			drawSprite((posX >> 8) - cameraX, (posY >> 8) - cameraY, flags[0], false, frame, lowered, type);
			// Animation advances only after the frame is drawn, so the new frame shows on the next
			// call.
			if (!paused) {
				advanceFrame();
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Same as `draw`, but advances even while `paused` and has no text case.
	 */
	public final void drawFrame(int cameraX, int cameraY, boolean lowered) {
		try {
			drawSprite((posX >> 8) - cameraX, (posY >> 8) - cameraY, flags[0], false, frame, lowered, type);
			advanceFrame();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Copies the current frame's first box (bytes 1..4) into the cache, mirroring it when flag 0
	 * is set. For example, with offset 40 and a box from 5 to 20, the mirrored box runs from 20 to
	 * 35. With no frame or no data the previous values are returned unchanged.
	 */
	private byte[] getBounds() {
		if (boxCache == null) {
			boxCache = new byte[4];
		}
		try {
			byte[] frameBytes = frameData[type];
			// A frame that had no box in its data keeps zeros, which `hitTest` treats as an empty
			// box.
			if (frame != -1 && frameBytes != null && frameBytes.length != 0) {
				boxCache[1] = frameBytes[frame * 9 + 1 + 1];
				boxCache[3] = frameBytes[frame * 9 + 1 + 3];
				// Mirroring swaps left and right: new left = offset - old right, new right =
				// offset - old left.
				if (flags[0]) {
					boxCache[0] = (byte) (-frameBytes[frame * 9 + 1 + 2] + typeOffsets[type]);
					boxCache[2] = (byte) (-frameBytes[frame * 9 + 1 + 0] + typeOffsets[type]);
				} else {
					boxCache[0] = frameBytes[frame * 9 + 1 + 0];
					boxCache[2] = frameBytes[frame * 9 + 1 + 2];
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return boxCache;
	}

	/**
	 * Recomputes the box only when facing actually changes.
	 */
	private void setFacing(boolean left) {
		if (flags[0] != left) {
			flags[0] = left;
			getBounds();
		}
	}

	/**
	 * Two sprites overlap only when they share a depth band and their boxes intersect with no
	 * extra margin.
	 */
	private final boolean overlaps(Sprite other) {
		if (depthGap(other, false) == 0 && hitTest(other.posX, other.posY, other.getBounds(), 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the other box, placed at (x, y), with this sprite's box widened by `margin` pixels
	 * on every side.
	 */
	private final boolean hitTest(int x, int y, byte[] box, int margin) {
		// A box whose left equals its right, such as the all-zero box of a frame without a box,
		// never hits.
		if (box[0] == box[2]) {
			return false;
		}
		byte[] myBox = getBounds();
		// Subtraction binds tighter than the shift, so the difference is taken in fixed point and
		// then converted to pixels.
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		// Both boxes are inclusive on their edges, so touching edges count as a hit.
		if (dx + box[0] <= myBox[2] + margin && dy + box[1] <= myBox[3] + margin) {
			if (dx + box[2] >= myBox[0] - margin && dy + box[3] >= myBox[1] - margin) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restarts the current action, snapshots depth and loads health for the current difficulty. A
	 * type-0 sprite with a slot then becomes the hero and camera focus; types 1..7 gain a
	 * companion; type 8 picks its starting action by stage.
	 */
	public final void activate() {
		setAction(action, true);
		saveSortY();
		// A -1 entry in the table leaves the sprite at -1 health.
		health = healthTable[GameCanvas.difficulty][type];
		switch (type) {
			case 0:
				// A type-0 sprite without a slot skips this setup and keeps its default behaviour.
				if (slot >= 0) {
					hero = this;
					GameCanvas.focusSprite = this;
					spawnChild();
					resetHealth();
					return;
				}
				break;
			case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				spawnChild();
				return;
			// Stage 3 gives action 2 and stage 6 gives action 4, otherwise 0; `reactTo` maps 0, 2
			// and 4 to their next actions 1, 3 and 5.
			case 8:
				int idx;
				if (GameCanvas.stage == 3) {
					idx = 2;
				} else if (GameCanvas.stage == 6) {
					idx = 4;
				} else {
					idx = 0;
				}
				setAction(idx, false);
				break;
			default:
				return;
		}
	}

	/**
	 * Refills to the hero maximum and re-enters state 0, which for the hero also switches to
	 * action 0 through `applyState`.
	 */
	private final void resetHealth() {
		health = healthTable[GameCanvas.difficulty][0];
		setState(0);
		lastSpawn = 0;
	}

	/**
	 * A hero with a slot is only refilled and never released. Any other sprite kills its companion
	 * first, may drop an item, is released to the pool if it has a slot, and ends up reset and
	 * marked dead.
	 */
	private void kill() {
		// The companion is killed before this sprite's own reset clears the `child` reference.
		if (child != null && type != 0) {
			child.kill();
			child = null;
		}
		switch (type) {
			case 0:
				if (slot >= 0) {
					resetHealth();
					return;
				}
				break;
			default:
				break;
		}
		// Must run before `reset`, which clears the type and position the drop is based on.
		spawnEffects();
		setVerticalFlag(false);
		if (slot >= 0) {
			GameCanvas.releaseObject(this);
		}
		reset();
	}

	/**
	 * Drops appear only while the dying sprite is no more than 176 pixels right of
	 * `GameCanvas.minCameraX`; the drop is placed 10 pixels (2560) above the sprite and sorted at
	 * its depth.
	 */
	private final void spawnEffects() {
		// Addition binds before the shift, so the bound is (minCameraX + 176) pixels converted to
		// fixed point.
		if (posX > GameCanvas.minCameraX + 176 << 8) {
			return;
		}
		// For types 1..4 a roll under 5 drops action 0; otherwise a second roll above 95 drops
		// action 1, and any other outcome kills the spawned drop again.
		if (type == 1 || type == 2 || type == 3 || type == 4) {
			Sprite other = GameCanvas.spawnSprite(9);
			int idx;
			// Returns without a drop when `GameCanvas.spawnSprite` gave null.
			if (GameCanvas.randomRange(0, 100) < 5) {
				if (other != null) {
					idx = 0;
				} else
					return;
			} else {
				if (GameCanvas.randomRange(0, 100) <= 95 || other == null) {
					if (other != null) {
						other.kill();
					}
					return;
				}
				idx = 1;
			}
			// `setAction` runs before the position is set, so the drop's box is computed from its
			// frame, not its location.
			other.setAction(idx, false);
			other.posX = posX;
			other.posY = posY - 2560;
			other.sortY = posY;
		}
		// For types 8 and 19 a roll under 30 drops action 2; otherwise a second roll above 60
		// drops action 4; otherwise two more rolls must be above 40 and below 60 to drop action 6.
		if (type == 8 || type == 19) {
			int idx;
			Sprite other = GameCanvas.spawnSprite(9);
			if (GameCanvas.randomRange(0, 100) < 30) {
				if (other != null) {
					idx = 2;
				} else return;
			} else if (GameCanvas.randomRange(0, 100) > 60) {
				if (other != null) {
					idx = 4;
				} else return;
			} else {
				if (GameCanvas.randomRange(0, 100) <= 40 || GameCanvas.randomRange(0, 100) >= 60 || other == null) {
					if (other != null) {
						other.kill();
					}
					return;
				}
				idx = 6;
			}
			other.setAction(idx, false);
			other.posX = posX;
			other.posY = posY - 2560;
			other.sortY = posY;
		}
	}

	/**
	 * Claims the first free pool slot for a type-13 companion; with a full pool the sprite simply
	 * has none.
	 */
	private final void spawnChild() {
		int freeIndex;
		if ((freeIndex = GameCanvas.findFreeSprite()) >= 0) {
			child = GameCanvas.sprites[freeIndex];
			child.setType(13);
			child.setAction(0, true);
		}
	}

	/**
	 * Keeps the companion at this sprite's x and 7 pixels (1792) above its depth, then shifts it
	 * sideways.
	 */
	private final void updateChild() {
		if (child == null) {
			return;
		}
		child.posX = posX;
		// The companion's depth and y are both set, so it sorts just behind its owner.
		child.sortY = sortY - 1792;
		child.posY = child.sortY;
		int newX;
		int baseX;
		int speed;
		// Hero action 16 uses companion action 1 and a 20-pixel (5120) shift.
		if (type == 0 && action == 16) {
			child.setAction(1, false);
			// The facing sign cancels across both branches: unflagged adds speed * 1, flagged
			// subtracts speed * -1, so the shift is always toward positive x.
			if (!flags[0]) {
				newX = child.posX + 5120 * facingSign();
			} else {
				baseX = child.posX;
				speed = 5120;
				newX = baseX - speed * facingSign();
			}
		} else if (!flags[0]) {
			child.setAction(0, false);
			if (type != 0 && type != 4 && type != 5 && type != 6 && type != 7) {
				child.setAction(0, false);
				newX = child.posX + 2560 * facingSign();
			} else {
				child.setAction(1, false);
				newX = child.posX + 5120 * facingSign();
			}
		} else {
			if (type != 0 && type != 4 && type != 5 && type != 6 && type != 7) {
				child.setAction(0, false);
				baseX = child.posX;
				speed = 3840;
			} else {
				child.setAction(1, false);
				baseX = child.posX;
				speed = 5120;
			}
			newX = baseX - speed * facingSign();
		}
		child.posX = newX;
	}

	/**
	 * True clears vertical inversion and sets flag 3; false does the reverse, which `kill` uses
	 * just before reset.
	 */
	private final void setVerticalFlag(boolean flag) {
		if (flag) {
			flags[1] = false;
			flags[3] = true;
		} else {
			flags[1] = true;
			flags[3] = false;
		}
	}

	/**
	 * Advances one game step: counters, then the clamps in `updateMotion`, then integration, then
	 * the behaviour for the type.
	 */
	public final void tick() {
		// While the scene is ready and paused, only the menu sprite keeps updating.
		if (GameCanvas.sceneReady && paused && type != 23) {
			return;
		}
		lifeTicks = lifeTicks + 1;
		stateTicks = stateTicks + 1;
		// Clamps run before integration, so a velocity heading out of bounds is zeroed before it
		// can move the sprite this tick.
		updateMotion();
		// Acceleration is added first, so a new acceleration takes effect in the same tick.
		velX += accelX;
		velY += accelY;
		posX += velX;
		posY += velY;
		// Behaviours usually set a velocity that moves the sprite at the next tick's integration.
		switch (type) {
			case 0:
				updatePlayer();
				return;
			case 1:
				updateWalker();
				return;
			case 2:
				updateWalker();
				return;
			case 3:
				updateJumper();
				return;
			case 4:
				updateWalker();
				return;
			case 5:
				updateChaser();
				return;
			case 6:
				updateChaser();
				return;
			case 7:
				updateSniper();
				return;
			case 8:
				updateSlider();
				return;
			case 9:
				collectItem();
				return;
			case 10:
				return;
			case 11:
				updateArrow();
				return;
			case 12:
				updateShield();
				return;
			case 14:
				updateFlyer();
				return;
			case 15:
				updateTorchMode();
				return;
			case 16:
				updateTrap();
				return;
			case 17:
				updateStalker();
				return;
			case 18:
				updateRunner();
				return;
			case 19:
				updateBoss();
				return;
			case 20:
				moveNearby();
				return;
			case 21:
				updateHover();
				return;
			case 22:
				updateChase();
				return;
			case 23:
				updateMenu();
				return;
			case 24:
				updateCountdown();
				return;
			default:
				return;
		}
	}

	/**
	 * The enemy's strike: if the hero can be hit and overlaps, the hero enters hurt state 13 and
	 * takes the type's damage through `reactTo`. Otherwise a walker (types 1, 2, 4) gives up and
	 * idles for 10 ticks.
	 */
	private final void attackPlayer() {
		// `reactTo` moves the hero into a hurt action that `isTargetable` rejects, so repeated
		// calls during one attack step land only once.
		if (hero.isTargetable() && overlaps(hero)) {
			switch (type) {
				case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				case 10: case 11: case 12: case 14: case 15: case 16: case 17:
				case 19: case 21: case 22:
					int damage = 0;
					// State 13 maps to no action in `applyState`, so the hurt animation is picked
					// by `reactTo`.
					if (hero.state != 13) {
						hero.setState(13);
					}
					// Always true here, since the state was just set.
					if (hero.state == 13) {
						switch (type) {
							case 1:
								damage = 10;
								setAction(2, false);
								break;
							case 2:
								damage = 10;
								setAction(2, false);
								break;
							case 3:
								damage = 5;
								break;
							case 4:
								damage = 10;
								setAction(2, false);
								break;
							// Types 5 and 6 deal damage only from actions 12..15 and then switch
							// to action 12 or 13 on an even roll; from other actions the damage is
							// 0.
							case 5: case 6:
								if (action == 14 || action == 15) {
									damage = 15;
								} else if (action == 12 || action == 13) {
									damage = 10;
								}
								if (GameCanvas.randomRange(0, 100) < 50) {
									setAction(12, false);
								} else {
									setAction(13, false);
								}
								break;
							case 7:
								if (action == 14 || action == 15) {
									damage = 15;
								} else if (action == 12 || action == 13) {
									damage = 10;
								}
								break;
							case 11:
								damage = 10;
								break;
							case 14:
								damage = 10;
								break;
							case 16:
								damage = 5;
								break;
							case 17: case 19: case 21:
								damage = 5;
								break;
							case 22:
								damage = 5;
								break;
							default:
								break;
						}
						// Damage is passed negated because `reactTo` adds the amount to health.
						hero.reactTo(-damage, this);
						return;
					}
					break;
				default:
					return;
			}
		} else {
			if (type == 1 || type == 2 || type == 4) {
				setAction(0, false);
				cooldown = -10;
			}
		}
	}

	/**
	 * Only the hero turns a state into an action (through `applyState`); other types just record
	 * it. The countdown is zeroed, so floating text must set its countdown after any state change.
	 */
	private final void setState(int newState) {
		stateTicks = 0;
		state = newState;
		countdown = 0;
		switch (type) {
			case 0:
				applyState();
				break;
			default:
				break;
		}
	}

	/**
	 * Moves by `delta` but stops 30 pixels inside `GameCanvas.minCameraX` on the left and 30
	 * pixels inside the right view edge at `cameraX` + 146. A move that would cross a limit snaps
	 * exactly to it, and one already past a limit does nothing.
	 */
	private final void moveClamped(int delta) {
		// Addition binds before the shift, so the limit is the pixel sum converted to fixed point.
		if (delta < 0 && posX < GameCanvas.minCameraX + 30 << 8) {
			return;
		}
		if (delta > 0 && posX > GameCanvas.cameraX + 176 - 30 << 8) {
			return;
		}
		// Example: with `minCameraX` at 0 and posX at 35 pixels, a delta of -10 pixels snaps posX
		// to 30 pixels.
		if (delta < 0 && posX + delta < GameCanvas.minCameraX + 30 << 8) {
			posX = GameCanvas.minCameraX + 30 << 8;
			return;
		}
		if (delta > 0 && posX + delta > GameCanvas.cameraX + 176 - 30 << 8) {
			posX = GameCanvas.cameraX + 176 - 30 << 8;
			return;
		}
		posX = posX + delta;
	}

	/**
	 * Maps the hero's state to an action: 0 to 0, 1 to 24, 2 to 8, 3 to 2, 5 to 5, 6 to 23, and 4
	 * to a combo action. States 13, -1 and any other value change nothing.
	 */
	private final void applyState() {
		int value;
		switch (state) {
			case 0:
				value = 0;
				break;
			case 1:
				value = 24;
				break;
			case 2:
				value = 8;
				break;
			case 3:
				value = 2;
				break;
			case 4:
				comboHit = false;
				if (comboStep == 0) {
					value = 20;
				} else if (comboStep == 1) {
					value = 20;
				} else if (comboStep == 2) {
					// The third link adds the equipped skill to 26; for example, skill 3 gives
					// action 29. State 4 in `updatePlayer` handles actions 26..33.
					value = 26 + GameCanvas.equippedSkills[selectedSlot];
				} else {
					value = 20;
				}
				break;
			case 5:
				value = 5;
				break;
			case 6:
				value = 23;
				break;
			// Hurt actions are chosen by `reactTo`, so state 13 leaves the action alone.
			case 13:
				return;
			default:
				return;
		}
		setAction(value, false);
	}

	/**
	 * Applies `amount` (negative for damage) to health and picks a reaction from this sprite's
	 * type and the attacker's type. For the hero, the attacker's action and step decide how hard
	 * the reaction is. Cases that `break` share the final `setAction(value)`, while early returns
	 * have already set the action.
	 */
	private void reactTo(int amount, Sprite other) {
		int chance = GameCanvas.randomRange(0, 100);
		// Health is a short, so very large totals wrap.
		health += amount;
		int otherType = other.type;
		int dx = horizontalDistance(hero);
		int value;
		switch (type) {
			// The hero enters hurt state 13 and picks a hurt action by the attacker's type,
			// knocked back 30 pixels (7680) or 20 pixels (5120) along its facing sign.
			case 0:
				if (state != 13) {
					setState(13);
				}
				// Against types 1..7 the hero first turns by the attacker's side, so the knockback
				// below uses the new facing.
				if (otherType > 0 && otherType < 8) {
					boolean flag;
					if (other.posX <= posX) {
						flag = true;
					} else {
						flag = false;
					}
					setFacing(flag);
				}
				// Projectile types 21 and 22 are removed on contact.
				if (otherType == 21) {
					setAction(14, false);
					other.kill();
					return;
				}
				if (otherType == 22) {
					setAction(14, false);
					other.kill();
					return;
				}
				if (otherType == 17) {
					System.out.println("222222222222222");
					setAction(16, false);
					posX -= 7680 * facingSign();
					return;
				}
				// Type 11 also switches to its action 1 and pushes the hero the other way, since
				// it adds rather than subtracts.
				if (otherType == 14 || otherType == 16 || otherType == 19) {
					setAction(15, false);
					posX -= 7680 * facingSign();
					return;
				}
				if (otherType == 11) {
					setAction(16, false);
					other.setAction(1, false);
					posX += 7680 * facingSign();
					return;
				}
				if (otherType == 12) {
					value = 16;
					break;
				}
				// Any other attacker gives action 14 on a roll under 70, otherwise action 16, each
				// with a 20-pixel knockback.
				if (GameCanvas.randomRange(0, 100) < 70) {
					setAction(14, false);
					posX -= 5120 * facingSign();
					return;
				}
				setAction(16, false);
				posX -= 5120 * facingSign();
				return;
			// Walkers are pushed 28 pixels (7168) when within 40 pixels of the hero, then react to
			// the hero's current attack action and step.
			case 1: case 2: case 4:
				// `dx` is measured to the hero even when another sprite dealt the blow.
				if (Math.abs(dx) < 40) {
					posX += 7168 * facingSign();
				}
				if (otherType == 0) {
					// A dash strike (action 21 or 13) gives action 5 on a roll above 30, otherwise
					// action 4.
					if (hero.action == 21 || hero.action == 13) {
						if (chance > 30) {
							value = 5;
							break;
						}
						value = 4;
						break;
					}
					// Combo actions stagger only on their hitting steps, matching the steps at
					// which `updatePlayer` calls `scanNearby`, for example steps 1 and 6 of
					// actions 28 and 29.
					if (hero.action == 23) {
						if (hero.step == 3) {
							setAction(10, false);
							posX += 2560 * facingSign();
						}
					} else if (hero.action == 24) {
						if (hero.step > 0) {
							setAction(10, false);
							posX += 2560 * facingSign();
						}
					} else {
						// Actions 26 and 27 knock harder, 25 pixels (6400).
						if (hero.action == 26 || hero.action == 27) {
							setAction(8, false);
							posX += 6400 * facingSign();
							return;
						}
						if (hero.action == 28 || hero.action == 29) {
							if (hero.step == 1) {
								setAction(6, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(8, false);
								posX += 2560 * facingSign();
							}
						} else if (hero.action == 30 || hero.action == 31 || hero.action == 32) {
							if (hero.step == 2) {
								setAction(8, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(10, false);
								posX += 2560 * facingSign();
							}
						} else if (hero.action == 33) {
							if (hero.step == 1) {
								setAction(6, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(8, false);
								posX += 5120 * facingSign();
							} else if (hero.step == 10) {
								setAction(10, false);
								posX += 2560 * facingSign();
							}
						}
					}
				} else {
					// Hazard types 14, 16 and 19 use action 13, and types 17 and 11 use action 8.
					if (otherType == 14 || otherType == 16 || otherType == 19) {
						setAction(13, false);
						posX += 2560 * facingSign();
						return;
					} else if (otherType == 17) {
						setAction(8, false);
						posX += 2560 * facingSign();
						return;
					} else if (otherType == 11) {
						setAction(8, false);
						posX += 2560 * facingSign();
						return;
					}
				}
				// Type 12 reaches this only when the attacker is not the hero.
				if (otherType == 12) {
					setAction(8, false);
					posX += 2560 * facingSign();
					return;
				}
				return;
			case 3:
				if (Math.abs(dx) < 40) {
					posX += 7168 * facingSign();
				}
				if (otherType == 0) {
					if (hero.action == 21 || hero.action == 13) {
						value = 3;
						break;
					}
					if (hero.action == 24) {
						if (hero.step > 0) {
							setAction(7, false);
							posX += 2560 * facingSign();
						}
					} else if (hero.action == 23) {
						if (hero.step == 3) {
							setAction(7, false);
							posX += 2560 * facingSign();
						}
					} else {
						if (hero.action == 26 || hero.action == 27) {
							setAction(5, false);
							posX += 6400 * facingSign();
							return;
						}
						if (hero.action == 28 || hero.action == 29) {
							if (hero.step == 1) {
								setAction(4, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(5, false);
								posX += 2560 * facingSign();
							}
						} else if (hero.action == 30 || hero.action == 31 || hero.action == 32) {
							if (hero.step == 2) {
								setAction(5, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(7, false);
								posX += 2560 * facingSign();
							}
						} else if (hero.action == 33) {
							if (hero.step == 1) {
								setAction(4, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(5, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 10) {
								setAction(7, false);
								posX += 2560 * facingSign();
							}
						}
					}
				} else {
					if (otherType == 14 || otherType == 16 || otherType == 19) {
						setAction(10, false);
						posX += 2560 * facingSign();
						return;
					} else if (otherType == 17) {
						setAction(5, false);
						posX += 2560 * facingSign();
						return;
					} else if (otherType == 11) {
						setAction(5, false);
						posX += 2560 * facingSign();
						return;
					}
				}
				if (otherType == 12) {
					setAction(5, false);
					posX += 2560 * facingSign();
					return;
				}
				return;
			// Types 5..7 use the same step table, but the action 26/27 knockback goes through
			// `moveClamped`, so it cannot push them out of view.
			case 5: case 6: case 7:
				if (Math.abs(dx) < 40) {
					posX += 6400 * facingSign();
				}
				if (otherType == 0) {
					if (hero.action == 21 || hero.action == 13) {
						if (chance > 50) {
							value = 3;
							break;
						}
						value = 2;
						break;
					} else if (hero.action == 23) {
						if (hero.step == 3) {
							setAction(8, false);
							posX += 2560 * facingSign();
						}
					} else if (hero.action == 24) {
						if (hero.step > 0) {
							setAction(8, false);
							posX += 2560 * facingSign();
						}
					} else {
						// Uses `moveClamped`, so the 25-pixel push stops 30 pixels inside the view
						// edges.
						if (hero.action == 26 || hero.action == 27) {
							setAction(8, false);
							moveClamped(facingSign() * 6400);
							return;
						}
						if (hero.action == 28 || hero.action == 29) {
							if (hero.step == 1) {
								setAction(4, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(6, false);
								posX += 2560 * facingSign();
							}
						} else if (hero.action == 30 || hero.action == 31 || hero.action == 32) {
							if (hero.step == 2) {
								setAction(6, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(8, false);
								posX += 2560 * facingSign();
							}
						} else if (hero.action == 33) {
							if (hero.step == 1) {
								setAction(4, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 6) {
								setAction(6, false);
								posX += 2560 * facingSign();
							} else if (hero.step == 10) {
								setAction(8, false);
								posX += 2560 * facingSign();
							}
						}
					}
				} else if (otherType == 17) {
					setAction(6, false);
					posX += 2560 * facingSign();
					return;
				} else if (otherType == 14 || otherType == 16 || otherType == 19) {
					setAction(5, false);
					posX += 2560 * facingSign();
					return;
				}
				return;
			// Breakable obstacles move from their intact action (0, 2 or 4) to the matching broken
			// one (1, 3 or 5); `updateSlider` removes them once that finishes.
			case 8:
				if (action == 0) {
					value = 1;
					break;
				}
				if (action == 2) {
					value = 3;
					break;
				}
				if (action == 4) {
					value = 5;
					break;
				}
				return;
			case 9:
				return;
			// Type 14 reacts only while the hero is in state 2, and takes its action 1 once.
			case 14:
				if (hero.state == 2 && action != 1) {
					setAction(1, false);
					engaged = true;
					return;
				}
				return;
			// Lighting a torch counts it and lets `updateTorchMode` show the message again.
			case 15:
				if (action == 0) {
					setAction(1, false);
					messageShown = false;
					torchCount++;
					return;
				}
				return;
			case 18:
				value = 1;
				break;
			case 19:
				value = 2;
				break;
			default:
				return;
		}
		setAction(value, false);
	}

	/**
	 * Returns false while the sprite is in one of its type's hurt, down or recovery actions, so it
	 * cannot be hit again until it recovers. Type 8 instead checks state 2, and every type not
	 * listed is always targetable.
	 */
	private final boolean isTargetable() {
		boolean flag = true;
		switch (type) {
			case 0:
				// Hero actions 13..17 are invulnerable; this includes dash action 13 as well as
				// the hurt chain.
				flag = action != 13 && action != 14 && action != 15 && action != 16 && action != 17;
				break;
			case 1: case 2: case 4:
				flag = action != 9 && action != 11 && action != 12 && action != 13;
				break;
			case 3:
				flag = action != 6 && action != 8 && action != 9 && action != 10;
				break;
			case 5: case 6: case 7:
				flag = action != 5 && action != 7 && action != 9;
				break;
			case 8:
				// Type 8 uses `state`, not its action.
				flag = state != 2;
				break;
			case 9: case 10: case 11: case 12: case 13: case 14:
			case 15: case 16: case 17: case 18: case 21:
				flag = true;
				break;
			default:
				break;
		}
		return flag;
	}

	/**
	 * The hero is only clamped horizontally; types 1..7 are clamped on both axes. Other types move
	 * freely.
	 */
	private final void updateMotion() {
		switch (type) {
			case 0:
				clampHorizontal();
				return;
			case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				updateStatus();
				break;
			default:
				break;
		}
	}

	/**
	 * Used by the hero's attack scan: another live, non-hero sprite whose action allows hits and
	 * that overlaps.
	 */
	private final boolean canBeStruckBy(Sprite other) {
		if (!dead && this != other && this != hero && type != 0 && isTargetable() && overlaps(other)) {
			return true;
		}
		return false;
	}

	/**
	 * Same as `canBeStruckBy` but ignores targetability; used for counters and threat detection.
	 */
	private final boolean canTouch(Sprite other) {
		if (!dead && this != other && this != hero && type != 0 && overlaps(other)) {
			return true;
		}
		return false;
	}

	/**
	 * The hero's strike: for each of the 30 pool slots on the hero's facing side (equal x counts
	 * on both sides), applies `amount` damage through `reactTo` and records combo hits. The result
	 * is always false.
	 */
	private final boolean scanNearby(int amount) {
		for (int idx = 0; idx < 30; idx++) {
			Sprite other = GameCanvas.sprites[idx];
			// With facing sign -1 the target must not be right of the hero, and with +1 it must
			// not be left of it.
			if ((hero.facingSign() >= 0 || hero.posX >= other.posX) && (hero.facingSign() <= 0 || hero.posX <= other.posX)) {
				// The counter (action 23) also hits any touching sprite within 20 pixels even if
				// it is not targetable.
				if (action == 23 && other.canTouch(this) && other.horizontalDistance(hero) < 20) {
					other.reactTo(-amount, this);
				}
				// Companions (type 13) are never damaged.
				if (other.canBeStruckBy(this) && other.type != 13) {
					if (action == 20) {
						setAction(21, false);
					} else if (action == 12) {
						setAction(13, false);
					}
					other.reactTo(-amount, this);
					// Combo hits are counted only against types 1..7, 18 and 19.
					if (other.type > 0 && other.type < 8 || other.type == 18 || other.type == 19) {
						comboHit = true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Damages every targetable sprite this one overlaps, including the hero, on every call;
	 * callers invoke it each tick while the harmful action lasts.
	 */
	private final void pushNearby(int amount) {
		for (int idx = 0; idx < 30; idx++) {
			Sprite other = GameCanvas.sprites[idx];
			if (!dead && this != other && other.isTargetable() && overlaps(other)) {
				other.reactTo(-amount, this);
			}
		}
	}

	/**
	 * Returns 0 when the two sprites are in the same depth band, otherwise the signed fixed-point
	 * difference. For example, depths 100 and 110 pixels with sizes 1 and 4 give a 10-pixel gap
	 * against a limit of 12, so 0. A null other also gives 0.
	 */
	private final int depthGap(Sprite other, boolean otherSizeOnly) {
		if (other == null) {
			return 0;
		}
		// The comparison shifts the absolute difference to pixels, while the returned value stays
		// in fixed point.
		int dz = sortY - other.sortY;
		int range = sizeTable[other.type];
		if (!otherSizeOnly) {
			range = Math.max(sizeTable[type], sizeTable[other.type]);
		}
		// The band limit uses the larger size of the pair unless `otherSizeOnly` is set.
		if (Math.abs(dz) >> 8 > 3 * range) {
			return dz;
		}
		return 0;
	}

	/**
	 * Returns the sprite to an empty pooled state marked dead. `finished`, `type`, `slot` and
	 * position are left as they were.
	 */
	public final void reset() {
		for (int idx = 0; idx < 4; idx++) {
			flags[idx] = false;
		}
		for (int idx = 0; idx < 15; idx++) {
			bounds[idx] = -1;
		}
		label = null;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		health = -1;
		// Runs while `action` is still the old value; state -1 makes `applyState` change nothing
		// for the hero.
		setState(-1);
		action = -1;
		lifeTicks = 0;
		state = -1;
		lastSpawn = 0;
		dead = true;
		child = null;
	}

	/**
	 * -1 while flag 0 is set, otherwise 1; used to orient every offset and velocity.
	 */
	private final int facingSign() {
		if (isFacingLeft()) {
			return -1;
		}
		return 1;
	}

	/**
	 * Sets flag 0 when the other sprite is to the right and clears it when it is to the left. The
	 * 5 here is in fixed point (5/256 of a pixel), so the dead zone is tiny.
	 */
	private final void faceToward(Sprite other) {
		boolean flag;
		// `other.posX <= posX + 5` here can only hold at exactly `posX + 5`, leaving the facing
		// unchanged.
		if (other.posX < posX + 5) {
			flag = false;
		} else {
			if (other.posX <= posX + 5) {
				return;
			}
			flag = true;
		}
		setFacing(flag);
	}

	private final void saveSortY() {
		sortY = posY;
	}

	/**
	 * Absolute distance in whole pixels.
	 */
	private final int horizontalDistance(Sprite other) {
		return Math.abs(posX - other.posX) >> 8;
	}

	/**
	 * Signed pixel difference; subtraction binds before the shift, so a positive result means this
	 * sprite is lower.
	 */
	private final int verticalDistance(Sprite other) {
		return posY - other.posY >> 8;
	}

	private final boolean isFacingLeft() {
		return flags[0];
	}

	/**
	 * Stops vertical motion once the sprite moves below `GameCanvas.viewWidth` or above
	 * `GameCanvas.levelHeight`, in pixels; stage 1 resets both values as the hero walks.
	 */
	private final void clampVertical() {
		// Only motion heading further out is stopped, so a sprite past a limit can still move
		// back.
		if (velY > 0 && posY >> 8 > GameCanvas.viewWidth || velY < 0 && posY >> 8 < GameCanvas.levelHeight) {
			velY = 0;
			accelY = 0;
		}
	}

	/**
	 * Stops horizontal motion 22 pixels inside either edge of the 176-pixel view.
	 */
	private final void clampHorizontal() {
		if (velX > 0 && posX >> 8 > GameCanvas.cameraX + 176 - 22 || velX < 0 && posX >> 8 < GameCanvas.cameraX + 22) {
			velX = 0;
			accelX = 0;
		}
	}

	/**
	 * Drop behaviour: removed when off-screen, and applies its reward once `hasStompTarget` has
	 * set state 1.
	 */
	private final void collectItem() {
		saveSortY();
		// Bounds run from `minCameraX` to the right view edge, converted to fixed point after the
		// addition.
		if (posX < GameCanvas.minCameraX << 8 || posX > GameCanvas.cameraX + 176 << 8) {
			kill();
			return;
		}
		// State 1 is set by the hero's pickup check in `hasStompTarget`.
		if (state == 1) {
			if (type == 9) {
				switch (action) {
					case 0:
						GameCanvas.gold += 500;
						break;
					case 1:
						GameCanvas.gold += 800;
						break;
					case 2:
						GameCanvas.gold += 1000;
						break;
					case 3:
						hero.health += 20;
						break;
					case 4:
						hero.health += 20;
						break;
					case 5:
						hero.health += 40;
						break;
					case 6:
						GameCanvas.skillPoints++;
						break;
					default:
						break;
				}
			}
			// Caps the hero at the difficulty maximum after any heal.
			if (hero.health > healthTable[GameCanvas.difficulty][0]) {
				hero.health = healthTable[GameCanvas.difficulty][0];
			}
			kill();
		}
	}

	/**
	 * Projectile that damages overlapping sprites while in action 0, lands at 140 pixels (35840),
	 * plays action 1 and is removed when that ends.
	 */
	private final void updateArrow() {
		saveSortY();
		if (action == 0) {
			pushNearby(10);
		}
		// `velY` is zeroed after `setAction`, which had already reset it.
		if (posY > 35840) {
			setAction(1, false);
			velY = 0;
		}
		if (action == 1 && finished) {
			kill();
		}
	}

	/**
	 * In action 0 this acts as a wall for types below 8; in action 1 it damages overlapping
	 * sprites and ends screen shaking when it finishes.
	 */
	private final void updateShield() {
		saveSortY();
		if (action == 0) {
			for (int idx = 0; idx < 30; idx++) {
				Sprite other;
				// Types below 8 are the hero and enemies, whose velocity this wall can block.
				if ((other = GameCanvas.sprites[idx]).type < 8) {
					int savedX = other.posX;
					int savedY = other.posY;
					int savedSortY = other.sortY;
					// Tests where the mover would be after one more tick, then restores its
					// original position.
					other.posX += other.velX;
					other.posY += other.velY;
					// A margin of -40 accepts movers whose foot line is up to 40 pixels above this
					// sprite's bottom edge.
					if (inRange(other, -40)) {
						// Only the velocity component heading toward this sprite is cancelled, so
						// movers can still slide along or away.
						if (other.posX > posX && other.velX < 0 || other.posX < posX && other.velX > 0) {
							other.velX = 0;
						}
						if (other.sortY > sortY && other.velY < 0 || other.sortY < sortY && other.velY > 0) {
							other.velY = 0;
						}
					}
					// Restoring leaves only the velocity change in effect.
					other.posX = savedX;
					other.posY = savedY;
					other.sortY = savedSortY;
				}
			}
			return;
		}
		// Action 1 ends with shaking off and the sprite killed.
		if (action == 1) {
			pushNearby(10);
			if (finished) {
				GameCanvas.shaking = false;
				kill();
			}
		}
	}

	/**
	 * Type 14 sprite that waits for the hero to come within 80 pixels, then alternates between a
	 * windup (action 2) and a strike (action 3). The strike damages fighters in a band ahead of it
	 * and calls in two type-1 helpers once. It leaves when scrolled off the left edge.
	 */
	private final void updateFlyer() {
		saveSortY();
		if (idleCounter > 1000) {
			idleCounter = 0;
		}
		int dx = horizontalDistance(hero);
		if (posX < GameCanvas.minCameraX << 8) {
			engaged = false;
			waveSpawned = false;
			kill();
			return;
		}
		// Re-read every tick, so leaving hero state 2 lets it resume.
		engaged = hero.state == 2;
		if (action == 0) {
			// Moves to the windup on every 20th counter value while the hero is close.
			if (dx < 80 && !engaged) {
				idleCounter++;
				if (idleCounter % 20 == 0) {
					setAction(2, false);
				}
				return;
			}
		} else {
			if (action == 1) {
				return;
			}
			// The strike begins on every 40th counter value.
			if (action == 2) {
				idleCounter++;
				if (idleCounter % 40 == 0) {
					setAction(3, false);
					return;
				}
			} else if (action == 3) {
				if (step < 2 && step < 2) {
					for (int idx = 0; idx < 30; idx++) {
						Sprite other;
						if ((other = GameCanvas.sprites[idx]).type == 0 || other.type == 5 || other.type == 6 || other.type == 7 || other.type == 1 || other.type == 2 || other.type == 3 || other.type == 4) {
							if (other.type == 1 || other.type == 2 || other.type == 3 || other.type == 4) {
								if (!dead && other.isTargetable() && inRange(other, -5)) {
									if (other.posX + 12800 > posX - 22016 && other.posX + 12800 < posX - 2560) {
										other.reactTo(-10, this);
									}
								}
							} else {
								if (!dead && other.isTargetable() && inRange(other, -5)) {
									if (other.posX + 15872 > posX - 22016 && other.posX + 15872 < posX - 2560) {
										other.reactTo(-10, this);
									}
								}
							}
						}
					}
				}
				// Helpers appear 50 and 60 pixels to its right, once per `waveSpawned` cycle.
				if (!waveSpawned) {
					Sprite other;
					(other = GameCanvas.spawnSprite(1)).setAction(0, false);
					other.posX = posX + 12800;
					other.posY = posY;
					other.sortY = posY;
					Sprite other1;
					(other1 = GameCanvas.spawnSprite(1)).setAction(0, false);
					other1.posX = posX + 15360;
					other1.posY = posY;
					other1.sortY = posY;
					waveSpawned = true;
				}
				// Returns to the windup only when the counter hits a multiple of 40 on a tick
				// where the strike animation has finished.
				idleCounter++;
				if (idleCounter % 40 == 0 && finished) {
					setAction(2, false);
					return;
				}
			}
		}
	}

	/**
	 * Torch that shows a count message once after being lit and sets `GameCanvas.confirmed` when 3
	 * have been lit; it is removed when scrolled off the left.
	 */
	private final void updateTorchMode() {
		saveSortY();
		if (posX < GameCanvas.minCameraX << 8) {
			kill();
			return;
		}
		// `messageShown` is shared, so one message appears per lighting; `reactTo` clears it.
		if (action == 1 && !messageShown) {
			StringBuffer append = new StringBuffer().append("已经点燃");
			int i = torchCount;
			spawnText(append.append(i).append("个火把").toString(), 20, 50, 30);
			messageShown = true;
		}
		// Stays set for as long as any torch sprite keeps updating.
		if (torchCount == 3) {
			GameCanvas.confirmed = true;
		}
	}

	/**
	 * Hazard that deals 10 damage every tick to any targetable sprite of type 0..7 whose foot line
	 * is within 10 pixels above its bottom edge.
	 */
	private final void updateTrap() {
		saveSortY();
		if (posX < GameCanvas.minCameraX << 8) {
			kill();
			return;
		}
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).type == 0 || other.type == 5 || other.type == 6 || other.type == 7 || other.type == 1 || other.type == 2 || other.type == 3 || other.type == 4) {
				if (other.type == 1 || other.type == 2 || other.type == 3 || other.type == 4) {
					// Damage stops only when the victim's hurt action makes it untargetable.
					if (!dead && other.isTargetable() && inRange(other, -10)) {
						other.reactTo(-10, this);
					}
				} else {
					if (!dead && other.isTargetable() && inRange(other, -10)) {
						other.reactTo(-10, this);
					}
				}
			}
		}
	}

	/**
	 * Waits until the hero is within 20 pixels, then plays a damaging action 1 and a closing
	 * action 2, after which it is removed.
	 */
	private final void updateStalker() {
		int dx = horizontalDistance(hero);
		if (posX < GameCanvas.minCameraX << 8) {
			kill();
			return;
		}
		// Uses horizontal distance only, so depth does not matter for the trigger.
		if (action == 0) {
			if (dx < 20) {
				setAction(1, false);
				return;
			}
		} else if (action == 1) {
			pushNearby(10);
			if (finished) {
				setAction(2, false);
				return;
			}
		} else if (action == 2 && finished) {
			kill();
			return;
		}
	}

	/**
	 * Obstacle that blocks movers (margin -16), returns from action 1 to 0, and is removed once
	 * its health drops below 0, off the left edge, or (when `GameCanvas.playMode` is negative)
	 * more than 58 pixels right of the view.
	 */
	private final void updateRunner() {
		if (posX < GameCanvas.minCameraX << 8) {
			kill();
			return;
		}
		// The right-edge bound is the view edge plus 58 pixels, converted to fixed point.
		if (GameCanvas.playMode < 0 && posX > GameCanvas.cameraX + 176 + 58 << 8) {
			kill();
			return;
		}
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).type < 8) {
				int savedX = other.posX;
				int savedY = other.posY;
				int savedSortY = other.sortY;
				other.posX += other.velX;
				other.posY += other.velY;
				if (inRange(other, -16)) {
					if (other.posX > posX && other.velX < 0 || other.posX < posX && other.velX > 0) {
						other.velX = 0;
					}
					if (other.sortY > sortY && other.velY < 0 || other.sortY < sortY && other.velY > 0) {
						other.velY = 0;
					}
				}
				other.posX = savedX;
				other.posY = savedY;
				other.sortY = savedSortY;
			}
		}
		// Action 2 is set and removed in the same tick, so it is never drawn.
		if (health < 0) {
			setAction(2, false);
		} else if (action == 1 && finished) {
			setAction(0, false);
		}
		if (action == 2) {
			kill();
			return;
		}
	}

	/**
	 * Boss-like obstacle that blocks movers (margin -14), occasionally strikes, and is removed
	 * after its health drops below 0. It shares the left and right removal bounds used by type 18.
	 */
	private final void updateBoss() {
		if (posX < GameCanvas.minCameraX << 8) {
			kill();
			return;
		}
		if (GameCanvas.playMode < 0 && posX > GameCanvas.cameraX + 176 + 58 << 8) {
			kill();
			return;
		}
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).type < 8) {
				int savedX = other.posX;
				int savedY = other.posY;
				int savedSortY = other.sortY;
				other.posX += other.velX;
				other.posY += other.velY;
				// The margin of -14 accepts movers whose foot line is up to 14 pixels above its
				// bottom edge.
				if (inRange(other, -14)) {
					if (other.posX > posX && other.velX < 0 || other.posX < posX && other.velX > 0) {
						other.velX = 0;
					}
					if (other.sortY > sortY && other.velY < 0 || other.sortY < sortY && other.velY > 0) {
						other.velY = 0;
					}
				}
				other.posX = savedX;
				other.posY = savedY;
				other.sortY = savedSortY;
			}
		}
		// Rolled every tick; a roll under 5 starts a strike from idle.
		int roll = GameCanvas.randomRange(0, 100);
		if (health < 0) {
			setAction(3, false);
		} else {
			if (action == 0) {
				// With `randomRange(0, 100)`, values 0..4 start the strike, about once every 20
				// idle ticks.
				if (roll < 5) {
					setAction(1, false);
				}
			} else if (action == 1) {
				for (int idx2 = 0; idx2 < 30; idx2++) {
					Sprite other2;
					if ((other2 = GameCanvas.sprites[idx2]).type == 0 || other2.type == 5 || other2.type == 6 || other2.type == 7 || other2.type == 1 || other2.type == 2 || other2.type == 3 || other2.type == 4) {
						if (other2.type == 1 || other2.type == 2 || other2.type == 3 || other2.type == 4) {
							// A fighter is hit while its x plus 50 pixels (62 for types 0 and
							// 5..7) lies between 122 and 40 pixels left of the boss.
							if (!dead && other2.isTargetable() && inRange(other2, -10) && other2.posX + 12800 > posX - 31232 && other2.posX + 12800 < posX - 10240) {
								other2.reactTo(-10, this);
							}
						} else if (!dead && other2.isTargetable() && inRange(other2, -10) && other2.posX + 15872 > posX - 31232 && other2.posX + 15872 < posX - 10240) {
							other2.reactTo(-10, this);
						}
					}
				}
				// Each strike is one pass of action 1, after which it idles again.
				if (finished) {
					setAction(0, false);
				}
			}
			if (action == 2 && finished) {
				setAction(0, false);
			}
		}
		if (action == 3) {
			kill();
			return;
		}
	}

	/**
	 * Static blocker (type 20) with the same look-ahead test as the other walls, at margin -16.
	 */
	private final void moveNearby() {
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).type < 8) {
				int savedX = other.posX;
				int savedY = other.posY;
				int savedSortY = other.sortY;
				other.posX += other.velX;
				other.posY += other.velY;
				if (inRange(other, -16)) {
					if (other.posX > posX && other.velX < 0 || other.posX < posX && other.velX > 0) {
						other.velX = 0;
					}
					if (other.sortY > sortY && other.velY < 0 || other.sortY < sortY && other.velY > 0) {
						other.velY = 0;
					}
				}
				other.posX = savedX;
				other.posY = savedY;
				other.sortY = savedSortY;
			}
		}
	}

	/**
	 * Breakable obstacle: blocks movers and is removed once a broken action (1, 3 or 5) finishes,
	 * or when it leaves the left or (when `playMode` is negative) right bounds.
	 */
	private final void updateSlider() {
		saveSortY();
		if (posX < GameCanvas.minCameraX << 8) {
			kill();
			return;
		}
		if (GameCanvas.playMode < 0 && posX > GameCanvas.cameraX + 176 + 58 << 8) {
			kill();
			return;
		}
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).type < 8) {
				int savedX = other.posX;
				int savedY = other.posY;
				int savedSortY = other.sortY;
				other.posX += other.velX;
				other.posY += other.velY;
				if (inRange(other, -16)) {
					if (other.posX > posX && other.velX < 0 || other.posX < posX && other.velX > 0) {
						other.velX = 0;
					}
					if (other.sortY > sortY && other.velY < 0 || other.sortY < sortY && other.velY > 0) {
						other.velY = 0;
					}
				}
				other.posX = savedX;
				other.posY = savedY;
				other.sortY = savedSortY;
			}
		}
		// Broken actions come from `reactTo` case 8.
		if ((action == 1 || action == 3 || action == 5) && finished) {
			kill();
		}
	}

	/**
	 * True when the other sprite lines up horizontally and its foot line is within a depth strip
	 * at this sprite's bottom edge. A negative `margin` widens the strip upward; with -10, the
	 * other's bottom must lie from 10 pixels above this bottom down to the bottom itself.
	 */
	private final boolean inRange(Sprite other, int margin) {
		byte[] otherBox = other.getBounds();
		byte[] box = getBounds();
		// Horizontal overlap counts if the other's left edge, right edge or origin lies inside
		// this box's span; an other wide enough to contain this box entirely but with its origin
		// outside is missed.
		if ((other.posX >> 8) + otherBox[0] >= (posX >> 8) + box[0] && (other.posX >> 8) + otherBox[0] <= (posX >> 8) + box[2] || (other.posX >> 8) + otherBox[2] >= (posX >> 8) + box[0] && (other.posX >> 8) + otherBox[2] <= (posX >> 8) + box[2] || other.posX >> 8 >= (posX >> 8) + box[0] && other.posX >> 8 <= (posX >> 8) + box[2]) {
			// The strip is closed at this sprite's bottom, so anything whose foot line is lower
			// does not count.
			if ((other.posY >> 8) + otherBox[3] >= (posY >> 8) + box[3] + margin && (other.posY >> 8) + otherBox[3] <= (posY >> 8) + box[3]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hero update: clamps to the view, runs stage scripts, reads input counts, then drives its
	 * state machine. Every state ends by keeping the companion in step; only an open dialog
	 * returns early.
	 */
	private final void updatePlayer() {
		saveSortY();
		stepTimer++;
		// Allowed range is 40 pixels left of `cameraX` to 10 pixels before the right view edge.
		if (posX >> 8 < GameCanvas.cameraX - 40) {
			posX = GameCanvas.cameraX - 40 << 8;
		}
		if (posX >> 8 > GameCanvas.cameraX + 176 - 10) {
			posX = GameCanvas.cameraX + 176 - 10 << 8;
		}
		// While a dialog is shown the hero idles and nothing below runs, including the companion
		// update.
		if (GameCanvas.dialogActive) {
			setAction(0, false);
			return;
		}
		frameCounter++;
		// Stage 1 script: one wave of a type 1 and a type 2 at 380 pixels when the hero passes
		// 430, projectiles every 60 ticks past 612 and 800, a narrower walking band between 516
		// and 680, and two exit routes past 1436.
		if (GameCanvas.stage == 1) {
			// The helpers are placed at depths 100 and 140 pixels (25600 and 35840).
			if (!waveSpawned && hero.posX >> 8 > 430) {
				Sprite other;
				(other = GameCanvas.spawnSprite(1)).posX = 97280;
				other.posY = 25600;
				Sprite other1;
				(other1 = GameCanvas.spawnSprite(2)).posX = 97280;
				other1.posY = 35840;
				waveSpawned = true;
			}
			// Projectiles spawn at x 730 pixels, y 72, falling 3 pixels per tick (768).
			if (hero.posX >> 8 > 612 && frameCounter % 60 == 0) {
				Sprite other;
				(other = GameCanvas.spawnSprite(11)).posX = 186880;
				other.posY = 18432;
				other.velY = 768;
				other.setAction(0, false);
			}
			if (hero.posX >> 8 > 800 && frameCounter % 60 == 0) {
				Sprite other;
				(other = GameCanvas.spawnSprite(11)).posX = 217600;
				other.posY = 18432;
				other.velY = 768;
				other.setAction(0, false);
			}
			int viewWidth;
			// Inside this span the band is 90..130 pixels instead of 88..160; `clampVertical` and
			// the hero's vertical keys read these limits.
			if (hero.posX >> 8 > 516 && hero.posX >> 8 < 680) {
				GameCanvas.levelHeight = 90;
				viewWidth = 130;
			} else {
				GameCanvas.levelHeight = 88;
				viewWidth = 160;
			}
			GameCanvas.viewWidth = viewWidth;
			boolean confirmed;
			// Past 1436 pixels, y below 108 chooses exit step 1 and y above 138 chooses step 2;
			// between them `confirmed` stays false.
			if (hero.posX >> 8 > 1436 && hero.posY >> 8 < 108) {
				GameCanvas.nextStageStep = 1;
				confirmed = true;
			} else if (hero.posX >> 8 > 1436 && hero.posY >> 8 > 138) {
				GameCanvas.nextStageStep = 2;
				confirmed = true;
			} else {
				confirmed = false;
			}
			GameCanvas.confirmed = confirmed;
		}
		// In stage 4, passing 80 pixels opens dialog 6 once.
		if (GameCanvas.stage == 4 && hero.posX >> 8 > 80 && !bossSpawned) {
			bossSpawned = true;
			GameCanvas.dialogSet = 6;
			GameCanvas.tick = 0;
			GameCanvas.dialogActive = true;
			return;
		}
		// Stage 9 holds the hero in scripted state 3 until `bossPhase`, then keeps three enemies
		// on the field and drops shields.
		if (GameCanvas.stage == 9) {
			spawnTimer++;
			if (spawnTimer > 150) {
				spawnTimer = 0;
			}
			// `setState(3)` runs every tick until `bossPhase`, which restarts the state's action
			// each time.
			if (!bossPhase) {
				setState(3);
			} else {
				// Counts live types 1..4; when none remain, a type 1, 2 and 3 are placed at 160,
				// 170 and 200 pixels.
				int count = 0;
				for (int idx1 = 0; idx1 < 30; idx1++) {
					Sprite other;
					if (!(other = GameCanvas.sprites[idx1]).dead && other.type > 0 && other.type < 5) {
						count++;
					}
				}
				if (count == 0) {
					Sprite other;
					(other = GameCanvas.spawnSprite(1)).posX = 40960;
					other.posY = 38400;
					Sprite other1;
					(other1 = GameCanvas.spawnSprite(2)).posX = 43520;
					other1.posY = 35840;
					Sprite other2;
					(other2 = GameCanvas.spawnSprite(3)).posX = 51200;
					other2.posY = 33280;
				}
				Sprite other;
				// The 60-tick test runs first, so 0 and 120 drop at x 102 pixels and 70 and 140
				// drop at x 338 pixels, each 100 pixels down with shaking.
				if (spawnTimer % 60 == 0) {
					GameCanvas.shaking = true;
					(other = GameCanvas.spawnSprite(12)).setAction(1, false);
					other.posX = 26112;
					other.posY = 25600;
				} else if (spawnTimer % 70 == 0) {
					GameCanvas.shaking = true;
					(other = GameCanvas.spawnSprite(12)).setAction(1, false);
					other.posX = 86528;
					other.posY = 25600;
				}
			}
		}
		// Each counter counts frames its key bit has been held and drops to 0 on release.
		fireHeld = (GameCanvas.heldKeys & 32) != 0 ? fireHeld + 1 : 0;
		rightHeld = (GameCanvas.heldKeys & 1) != 0 ? rightHeld + 1 : 0;
		leftHeld = (GameCanvas.heldKeys & 2) != 0 ? leftHeld + 1 : 0;
		int idx;
		switch (state) {
			case 0:
				// Key bit 1 turns the hero with flag 0 set, and key bit 2 with it clear; after
				// more than 6 held frames the walk action 2 switches to the faster action 3.
				if ((GameCanvas.heldKeys & 1) != 0) {
					setFacing(true);
					int value;
					// For example, on the seventh held frame the action changes to 3 and
					// `setAction` zeroes the velocity, so the velocity below is reloaded at 4
					// pixels per tick (1024) instead of 2 (512).
					if (rightHeld > 6) {
						value = 3;
					} else {
						value = 2;
					}
					setAction(value, false);
					if ((GameCanvas.pressedKeys & 32) != 0) {
						setAction(4, false);
					} else if (velX == 0) {
						// Set only when zero, so the speed picked when the action changed holds
						// while the key stays down.
						velX = (action == 2 ? 512 : 1024) * facingSign();
						velY = 0;
					}
				} else if ((GameCanvas.heldKeys & 2) != 0) {
					setFacing(false);
					int value;
					if (leftHeld > 6) {
						value = 3;
					} else {
						value = 2;
					}
					setAction(value, false);
					if ((GameCanvas.pressedKeys & 32) != 0) {
						setAction(4, false);
					} else if (velX == 0) {
						velX = (action == 2 ? 512 : 1024) * facingSign();
						velY = 0;
					}
				} else {
					// The moving strike (action 4) hits on step 1 and, when finished, steps back
					// 18 pixels (4608).
					if (action == 4) {
						if (step == 1) {
							scanNearby(5);
						}
						if (finished) {
							setAction(0, false);
							// Uses the facing at the end of the strike.
							this.posX += -4608 * facingSign();
						}
					}
					// Vertical keys move 2 pixels per tick within the walk band; the attack key
					// cancels to idle instead.
					if ((GameCanvas.heldKeys & 4) != 0) {
						if ((GameCanvas.pressedKeys & 32) != 0) {
							setAction(0, false);
						} else {
							setAction(2, false);
							// `levelHeight` is the upper limit of the band, so the hero moves up
							// only while still below it.
							if (posY >> 8 > GameCanvas.levelHeight) {
								velY = -512;
								velX = 0;
							} else {
								velY = 0;
							}
						}
					} else if ((GameCanvas.heldKeys & 8) != 0) {
						if ((GameCanvas.pressedKeys & 32) != 0) {
							setAction(0, false);
						} else {
							setAction(2, false);
							if (posY >> 8 < GameCanvas.viewWidth) {
								velY = 512;
								velX = 0;
							} else
								velY = 0;
						}
					} else if ((GameCanvas.heldKeys & 32) != 0) {
						// The attack key picks up an overlapping drop (state 5), counters a nearby
						// winding-up enemy (state 6), or starts a combo attack (state 4), in that
						// order.
						velY = 0;
						if (hasStompTarget()) {
							idx = 5;
							setState(idx);
						} else {
							// Checked only when no drop is underfoot.
							if (hasNearbyThreat()) {
								idx = 6;
							} else {
								idx = 4;
							}
							setState(idx);
						}
					} else if ((GameCanvas.pressedKeys & 64) != 0) {
						selectedSlot--;
						if (selectedSlot < 0) {
							selectedSlot = 0;
						}
					} else if ((GameCanvas.pressedKeys & 4096) != 0) {
						selectedSlot++;
						if (selectedSlot > 7) {
							selectedSlot = 7;
						}
						if (GameCanvas.equippedSkills[selectedSlot] == -1) {
							selectedSlot--;
						}
					} else if ((GameCanvas.pressedKeys & 512) != 0) {
						setFacing(false);
						idx = 1;
						setState(idx);
					} else if ((GameCanvas.pressedKeys & 16) != 0) {
						setFacing(true);
						idx = 1;
						setState(idx);
					} else if ((GameCanvas.heldKeys & 128) != 0) {
						GameCanvas.clearInput();
						idx = 2;
						setState(idx);
					} else {
						// Idle count rises only on ticks where the idle loop has just finished, so
						// 20 loops pass before action 1 plays.
						if (action == 0 || action == 1) {
							if (finished) {
								idleTicks = (byte) (idleTicks + 1);
							}
						} else {
							idleTicks = 0;
						}
						// Action 1 plays for counts 21..39; at 40 the count restarts and action 0
						// returns.
						if (idleTicks > 20 && idleTicks < 40) {
							setAction(1, false);
						} else {
							if (idleTicks >= 40) {
								idleTicks = 0;
							}
							setAction(0, false);
						}
					}
				}
				break;
			case 1:
				// The dash (action 24) hits on step 2 and, when finished, moves the hero 50 pixels
				// (12800) forward before returning to state 0.
				if (action == 24 && finished) {
					posX += 12800 * facingSign();
					idx = 0;
					setState(idx);
				} else if (action == 24 && step == 2) {
					scanNearby(10);
				} else if (action != 24) {
					idx = 0;
					setState(idx);
				}
				break;
			// State 2: action 8 leads into the stance idle 10; key 128 leaves; the attack key
			// plays strike 12, which hits on step 1; direction keys move with action 11.
			case 2:
				if (action == 8 & finished) {
					setAction(10, false);
					break;
				}
				if ((GameCanvas.heldKeys & 128) != 0) {
					idx = 0;
					setState(idx);
					break;
				}
				if ((GameCanvas.heldKeys & 32) != 0) {
					setAction(12, false);
					break;
				}
				// Action 12 ends back at 10; `finished` stays true until the next `setAction`.
				if (action == 12) {
					if (step == 1) {
						scanNearby(10);
					}
					if (finished) {
						setAction(10, false);
					}
					break;
				}
				if (action == 13) {
					if (finished) {
						setAction(10, false);
					}
					break;
				}
				// The velocity is computed from the facing before `setFacing` changes it.
				if ((GameCanvas.heldKeys & 1) != 0) {
					setAction(11, false);
					velX = 512 * facingSign();
					velY = 0;
					setFacing(true);
				} else if ((GameCanvas.heldKeys & 2) != 0) {
					setAction(11, false);
					velX = 512 * facingSign();
					velY = 0;
					setFacing(false);
				} else if ((GameCanvas.heldKeys & 4) != 0) {
					setAction(11, false);
					if (posY >> 8 > GameCanvas.levelHeight) {
						velY = -512;
						velX = 0;
					} else {
						velY = 0;
					}
				} else if ((GameCanvas.heldKeys & 8) != 0) {
					setAction(11, false);
					if (posY >> 8 < GameCanvas.viewWidth) {
						velY = 512;
						velX = 0;
					} else {
						velY = 0;
					}
				} else if (action == 11 && finished) {
					setAction(10, false);
				}
				break;
			// Scripted stage 9 walk: action 2 moves 2 pixels per tick until x reaches 180 pixels
			// (46080), then the hero stops.
			case 3:
				if (bossPhase) {
					idx = 0;
					setState(idx);
					break;
				}
				if (action == 2) {
					// Compares raw fixed-point x against 180 pixels.
					if (hero.posX < 46080) {
						velX = 512 * facingSign();
					} else {
						setAction(0, false);
						velX = 0;
						// Any x of at least 180 pixels also exceeds 160, so dialog 11 opens on the
						// first stopped tick; the shields follow on later ticks.
						if (hero.posX >> 8 > 160 && !bossSpawned) {
							bossSpawned = true;
							GameCanvas.dialogSet = 11;
							GameCanvas.tick = 0;
							GameCanvas.dialogActive = true;
							return;
						}
						// Places three shields at x 50 pixels and three at 400 pixels, at y 160,
						// 135 and 110.
						if (!waveSpawned) {
							for (int idx1 = 0; idx1 < 3; idx1++) {
								Sprite other1;
								(other1 = GameCanvas.spawnSprite(12)).setAction(0, false);
								other1.posX = 12800;
								// 25 * idx1 is subtracted before the shift, so this is (160 - 25 *
								// idx1) pixels.
								other1.posY = 160 - 25 * idx1 << 8;
							}
							for (int idx1 = 0; idx1 < 3; idx1++) {
								Sprite other1;
								(other1 = GameCanvas.spawnSprite(12)).setAction(0, false);
								other1.posX = 102400;
								other1.posY = 160 - 25 * idx1 << 8;
							}
							waveSpawned = true;
						}
					}
				}
				break;
			// Each combo action hits on its listed steps with its own damage and, when finished,
			// moves the hero forward by its own distance: 26/27 by 50 pixels, 28/29 by 18, 30..32
			// by 30, and 33 by 50.
			case 4:
				switch (action) {
					case 20:
						if (step == 1) {
							scanNearby(5);
						}
						break;
					case 26: case 27:
						if (step == 2) {
							scanNearby(10);
						}
						if (finished) {
							setAction(0, false);
							posX += 12800 * facingSign();
						}
						break;
					case 28: case 29:
						if (step == 1 || step == 6) {
							scanNearby(15);
						}
						if (finished) {
							setAction(0, false);
							posX += 4608 * facingSign();
						}
						break;
					case 30: case 31: case 32:
						if (step == 2 || step == 6) {
							scanNearby(15);
						}
						if (finished) {
							setAction(0, false);
							posX += 7680 * facingSign();
						}
						break;
					case 33:
						if (step == 1 || step == 6 || step == 10) {
							scanNearby(20);
						}
						if (finished) {
							setAction(0, false);
							posX += 12800 * facingSign();
						}
						break;
					default:
						break;
				}
				// The chain continues only if this attack hit something. Example: a hit within 10
				// ticks of the last moves `comboStep` from 1 to 2, so the next attack uses the
				// equipped skill; a miss drops it to 0.
				if (finished) {
					if (stepTimer > 10) {
						comboStep = 0;
					}
					byte next;
					// A hit restarts the 10-tick window for the next attack.
					if (comboHit) {
						stepTimer = 0;
						next = (byte) (comboStep + 1);
					} else {
						next = 0;
					}
					comboStep = next;
					idx = 0;
					setState(idx);
				}
				break;
			case 5:
				if (action == 5 && finished) {
					idx = 0;
					setState(idx);
				}
				break;
			case 6:
				if (action == 23) {
					if (step == 3) {
						scanNearby(10);
					}
					if (finished) {
						idx = 0;
						setState(idx);
					}
				}
				break;
			// Hurt chain: 14 recovers to state 0 unless health is below 0; 15/16 fall to 17 then
			// 19 and back to 0; death routes to 18, which costs a life and refills health.
			case 13:
				if (action == 14) {
					if (health < 0) {
						if (finished) {
							setAction(16, false);
						}
					} else if (finished) {
						setAction(0, false);
						idx = 0;
						setState(idx);
					}
				} else if (action == 16 || action == 15) {
					if (health < 0) {
						if (finished) {
							setAction(18, false);
						}
					} else if (finished) {
						setAction(17, false);
					}
				} else if (action == 17) {
					if (finished) {
						setAction(19, false);
					}
				} else {
					// Action 18 takes effect on the first tick it is seen, without waiting for the
					// animation to finish.
					if (action == 18) {
						GameCanvas.lives--;
						health = healthTable[GameCanvas.difficulty][0];
					} else if (action == 19 && finished) {
						setAction(0, false);
					} else
						break;
					idx = 0;
					setState(idx);
				}
				break;
			default:
				break;
		}
		// Runs after every state so the companion follows the final position.
		updateChild();
	}

	/**
	 * Finds the first drop (type 9) the hero could strike and marks it collected (state 1) so that
	 * `collectItem` pays out on its next update.
	 */
	private final boolean hasStompTarget() {
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).type == 9 && other.canBeStruckBy(this)) {
				other.setState(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * True when some touching sprite within 20 pixels of the hero is in its windup action: 9 for
	 * types 1, 2 and 4, 6 for type 3, or 7 for types above 4.
	 */
	private final boolean hasNearbyThreat() {
		for (int idx = 0; idx < 30; idx++) {
			Sprite other;
			if ((other = GameCanvas.sprites[idx]).canTouch(this) && other.horizontalDistance(hero) < 20 && ((other.type == 1 || other.type == 2 || other.type == 4) && other.action == 9 || other.type > 4 && type < 8 && other.action == 7 || other.type == 3 && other.action == 6)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Melee enemy AI for types 1, 2 and 4: waits, then either strikes when lined up with the hero
	 * or wanders on one axis for a few ticks, using the shared `cooldown`. After that it runs its
	 * hurt and down chain.
	 */
	private final void updateWalker() {
		int dx = horizontalDistance(hero);
		int dy = verticalDistance(hero);
		// One roll per tick drives every choice below through different moduli.
		int roll = Math.abs(GameCanvas.random.nextInt());
		saveSortY();
		if (posX >> 8 < GameCanvas.cameraX - 40) {
			posX = GameCanvas.cameraX - 40 << 8;
		}
		if (posX >> 8 > GameCanvas.cameraX + 176 - 10) {
			posX = GameCanvas.cameraX + 176 - 10 << 8;
		}
		// Stage 9 keeps walkers between 75 and 375 pixels, moving one that passes 375 back to 325
		// (83200).
		if (GameCanvas.stage == 9) {
			if (posX >> 8 < 75) {
				posX = 19200;
			} else if (posX >> 8 > 375) {
				posX = 83200;
			}
		}
		switch (action) {
			case 0:
				faceToward(hero);
				velX = 0;
				velY = 0;
				// A negative cooldown counts up to 0 before the next decision.
				if (cooldown < 0) {
					cooldown++;
				} else if (cooldown == 0) {
					// Strikes when within 5 pixels of the hero's y and 70 pixels of its x, and
					// only after the current animation has finished.
					if (dy >= -5 && dy <= 5 && dx <= 70 & finished) {
						setAction(3, false);
					} else if (roll % 5 == 4) {
						cooldown = -3;
					} else if (roll % 5 < (lastSide == 0 ? 1 : 3)) {
						lastSide = 0;
						setAction(1, false);
						int value;
						if (roll % 100 < 15) {
							value = 256;
						} else {
							value = -256;
						}
						velX = value * facingSign();
						// Wanders for 5..14 ticks (`roll % 10 + 5`).
						cooldown = roll % 10 + 5;
						velY = 0;
					} else {
						lastSide = 1;
						setAction(1, false);
						// With 15% chance it moves away from the hero's y, otherwise toward it, at
						// 1 pixel per tick.
						if (roll % 100 < 15) {
							velY = posY < hero.posY ? -256 : 256;
						} else
							velY = posY < hero.posY ? 256 : -256;
						cooldown = roll % 10 + 5;
						velX = 0;
					}
				}
				break;
			case 1:
				faceToward(hero);
				// Stops early once it is lined up within 5 pixels vertically and 20 horizontally.
				cooldown--;
				// Setting 0 here means the next idle tick may strike at once.
				if (dy >= -5 && dy <= 5 && dx <= 20) {
					cooldown = 0;
				}
				if (cooldown <= 0) {
					cooldown = 0;
					setAction(0, false);
				}
				break;
			case 2:
				// Action 2 follows a landed strike and idles 10 ticks afterwards.
				if (finished) {
					setAction(0, false);
					cooldown = -10;
				}
				break;
			case 3:
				// `attackPlayer` runs on every tick of step 2, but only the first hit lands
				// because the hero's hurt action makes it untargetable.
				if (step == 2) {
					attackPlayer();
				}
				break;
			case 4:
				if (finished) {
					setAction(0, false);
					cooldown = -3;
				}
				break;
			case 5:
				if (finished) {
					if (health <= 0) {
						setAction(8, false);
						break;
					}
					setAction(0, false);
					cooldown = -3;
				}
				break;
			case 6:
				if (finished) {
					setAction(0, false);
					cooldown = -3;
				}
				break;
			// A knockdown (8) leads to death (11) when health is at most 0, otherwise to lying
			// (9), which after 20 ticks gets up through action 12.
			case 8:
				if (finished) {
					if (health <= 0) {
						setAction(11, false);
						break;
					}
					setAction(9, false);
				}
				break;
			// `waitTicks` is per sprite, so each downed enemy lies for its own 20 ticks.
			case 9:
				waitTicks++;
				if (waitTicks >= 20) {
					waitTicks = 0;
					setAction(12, false);
				}
				break;
			case 10:
				if (finished) {
					if (health <= 0) {
						setAction(11, false);
						break;
					}
					setAction(9, false);
				}
				break;
			case 11:
				if (finished) {
					kill();
				}
				// falls through
			case 12:
				if (finished) {
					setAction(0, false);
					cooldown = -3;
				}
				break;
			case 13:
				if (finished) {
					if (health <= 0) {
						setAction(11, false);
						break;
					}
					setAction(12, false);
				}
				break;
			default:
				break;
		}
		updateChild();
	}

	/**
	 * Ranged variant of the walker for type 3: same wandering, but lined-up enemies more than 50
	 * pixels away may throw a type-21 projectile, and wander spells last longer.
	 */
	private final void updateJumper() {
		int dx = horizontalDistance(hero);
		int dy = verticalDistance(hero);
		int roll = Math.abs(GameCanvas.random.nextInt());
		saveSortY();
		if (posX >> 8 < GameCanvas.cameraX - 40) {
			posX = GameCanvas.cameraX - 40 << 8;
		}
		if (posX >> 8 > GameCanvas.cameraX + 176 - 10) {
			posX = GameCanvas.cameraX + 176 - 10 << 8;
		}
		if (GameCanvas.stage == 9) {
			if (posX >> 8 < 75) {
				posX = 19200;
			} else if (posX >> 8 > 375) {
				posX = 83200;
			}
		}
		switch (action) {
			case 0:
				faceToward(hero);
				velX = 0;
				velY = 0;
				if (cooldown < 0) {
					cooldown++;
				} else if (cooldown == 0) {
					// Throws only in 1 of 8 rolls, when at least 50 pixels away and within 5
					// pixels of the hero's y.
					if (dy >= -5 && dy <= 5 && dx > 50 && roll % 8 == 4 && finished) {
						setAction(2, false);
					} else if (roll % 5 == 4) {
						cooldown = -3;
					} else if (roll % 5 < (lastSide == 0 ? 1 : 3)) {
						lastSide = 0;
						setAction(1, false);
						int value;
						if (roll % 100 < 15) {
							value = 256;
						} else {
							value = -256;
						}
						velX = value * facingSign();
						// Horizontal moves last 10..19 ticks and vertical moves 20..29.
						cooldown = roll % 10 + 10;
						velY = 0;
					} else {
						lastSide = 1;
						setAction(1, false);
						if (roll % 100 < 15) {
							velY = posY < hero.posY ? -256 : 256;
						} else
							velY = posY < hero.posY ? 256 : -256;
						cooldown = roll % 10 + 20;
						velX = 0;
					}
				}
				break;
			case 1:
				faceToward(hero);
				cooldown--;
				if (dy >= -5 && dy <= 5 && dx <= 20) {
					cooldown = 0;
				}
				if (cooldown <= 0) {
					cooldown = 0;
					setAction(0, false);
				}
				break;
			case 2:
				// releases a projectile on the first tick of step 3
				if (step == 3 && tick == 0) {
					Sprite target;
					(target = GameCanvas.spawnSprite(21)).setFacing(isFacingLeft());
					// The projectile starts 30 pixels against the facing sign and 30 pixels up,
					// and its depth matches its own y.
					target.posX = posX + facingSign() * -7680;
					target.posY = posY - 7680;
					target.sortY = target.posY;
				}
				if (finished) {
					setAction(0, false);
					cooldown = -10;
				}
				break;
			case 3:
				if (finished) {
					if (health <= 0) {
						setAction(5, false);
						break;
					}
					setAction(0, false);
					cooldown = -3;
				}
				break;
			case 4:
				if (finished) {
					setAction(0, false);
					cooldown = -3;
				}
				break;
			case 5:
				if (finished) {
					if (health <= 0) {
						setAction(8, false);
						break;
					}
					setAction(6, false);
				}
				break;
			case 6:
				waitTicks++;
				if (waitTicks >= 20) {
					waitTicks = 0;
					setAction(9, false);
				}
				break;
			case 7:
				if (finished) {
					if (health <= 0) {
						setAction(8, false);
						break;
					}
					setAction(9, false);
				}
				break;
			case 8:
				if (finished) {
					kill();
				}
				// falls through
			case 9:
				if (finished) {
					setAction(0, false);
					cooldown = -3;
				}
				break;
			case 10:
				if (finished) {
					if (health <= 0) {
						setAction(8, false);
						break;
					}
					setAction(9, false);
				}
				break;
			default:
				break;
		}
		updateChild();
	}

	/**
	 * Mid-boss AI for types 5 and 6: opens stage dialogs once, patrols toward the hero's depth,
	 * and picks an attack while `aimed`. On death it opens dialog 4 and confirms the stage. It
	 * does nothing while the hero is knocked down.
	 */
	private final void updateChaser() {
		// Keeps the sprite at least 50 pixels left of the level's right end.
		if ((posX >> 8) + 50 > GameCanvas.levelWidth) {
			posX = GameCanvas.levelWidth - 50 << 8;
		}
		int dx = horizontalDistance(hero);
		int roll = Math.abs(GameCanvas.random.nextInt());
		// Stage 2 opens dialog 2 and stage 3 dialog 3, each once through the shared `bossSpawned`
		// guard.
		if (GameCanvas.stage == 2 && !bossSpawned) {
			bossSpawned = true;
			GameCanvas.dialogSet = 2;
			GameCanvas.tick = 0;
			GameCanvas.dialogActive = true;
			return;
		}
		if (GameCanvas.stage == 3 && !bossSpawned) {
			bossSpawned = true;
			GameCanvas.dialogSet = 3;
			GameCanvas.tick = 0;
			GameCanvas.dialogActive = true;
			return;
		}
		if (GameCanvas.stage == 3 && !bossSpawned) {
			bossSpawned = true;
			GameCanvas.dialogSet = 7;
			GameCanvas.tick = 0;
			GameCanvas.dialogActive = true;
			return;
		}
		saveSortY();
		// The counter is shared, so each boss on screen steps it once per tick.
		menuTimer++;
		if (menuTimer > 100) {
			menuTimer = -5;
		}
		// Nothing moves during a dialog, but the counter above still runs.
		if (GameCanvas.dialogActive) {
			return;
		}
		// While the hero is in actions 16, 17 or 19, the whole switch and the companion update are
		// skipped.
		if (hero.action != 16 && hero.action != 17 && hero.action != 19) {
			switch (action) {
				case 0:
					// Leaves idle only when the shared counter passes exactly 0, 5 ticks after a
					// reset to -5 with one boss present.
					if (menuTimer == 0) {
						setAction(1, false);
					}
					break;
				case 1:
					{
						faceToward(hero);
						if (!flags[0]) {
							setAction(1, false);
							// Patrol at 1 pixel per tick against the facing sign, turning when
							// within 10 pixels of the left view edge or 45 pixels of the right.
							velX = -256 * facingSign();
							if (velX < 0 && posX >> 8 < GameCanvas.cameraX + 10) {
								setFacing(true);
							}
						} else {
							setAction(1, false);
							velX = -256 * facingSign();
							if (velX > 0 && posX >> 8 > GameCanvas.cameraX + 176 - 45) {
								setFacing(false);
							}
						}
						// Between 100 and 140 pixels deep it follows the hero's y; at or beyond
						// either limit it heads back inside.
						if (posY > 25600 && posY < 35840) {
							velY = posY < hero.posY ? 256 : -256;
						} else {
							if (posY <= 25600) {
								velY = 256;
							} else if (posY >= 35840) {
								velY = -256;
							}
						}
						if (!flags[0]) {
							// Reach is 75 pixels with flag 0 clear and 50 with it set, on a
							// 1-in-10 roll.
							if (Math.abs(dx) <= 75 && roll % 10 == 4) {
								aimed = true;
							}
							// Type 6 may charge (action 15) from more than 100 pixels away.
							if (type == 6 && Math.abs(dx) > 100 && roll % 10 == 4) {
								setAction(15, false);
								break;
							}
						} else if (flags[0]) {
							if (Math.abs(dx) <= 50 && roll % 10 == 4) {
								aimed = true;
							}
							if (type == 6 && Math.abs(dx) > 100 && roll % 10 == 4) {
								setAction(15, false);
								break;
							}
						}
						// Remainder 4 picks action 14, 3 picks 15 (rest in stage 8), 2 picks 11,
						// and anything else rests with the counter reset to -5.
						if (aimed & finished) {
							if (roll % 5 == 4 & finished) {
								setAction(14, false);
							} else if (roll % 5 == 3 & finished) {
								if (GameCanvas.stage != 8) {
									setAction(15, false);
								} else {
									setAction(0, false);
									menuTimer = -5;
								}
							} else if (roll % 5 == 2) {
								setAction(11, false);
							} else {
								setAction(0, false);
								menuTimer = -5;
							}
						}
						break;
					}
				case 2:
					if (finished) {
						setAction(0, false);
						menuTimer = -5;
					}
					break;
				case 3:
					if (finished) {
						if (health <= 0) {
							setAction(6, false);
							break;
						}
						setAction(0, false);
						menuTimer = -5;
					}
					break;
				case 4:
					if (finished) {
						setAction(0, false);
						menuTimer = -5;
					}
					break;
				case 5:
					// When a hurt action ends with health above 0 it lies down (7); otherwise the
					// boss is beaten and the stage is confirmed.
					if (finished) {
						if (health > 0) {
							setAction(7, false);
							break;
						}
						// Sets the shared guard so no later stage trigger fires again.
						bossSpawned = true;
						GameCanvas.dialogSet = 4;
						GameCanvas.tick = 0;
						GameCanvas.dialogActive = true;
						GameCanvas.confirmed = true;
					}
					break;
				case 6:
					if (finished) {
						if (health > 0) {
							setAction(7, false);
							break;
						}
						bossSpawned = true;
						GameCanvas.dialogSet = 4;
						GameCanvas.tick = 0;
						GameCanvas.dialogActive = true;
						GameCanvas.confirmed = true;
					}
					break;
				case 7:
					waitTicks++;
					if (waitTicks >= 17) {
						waitTicks = 0;
						setAction(9, false);
					}
					break;
				case 8:
					if (finished) {
						if (health > 0) {
							setAction(9, false);
							break;
						}
						bossSpawned = true;
						GameCanvas.dialogSet = 4;
						GameCanvas.tick = 0;
						GameCanvas.dialogActive = true;
						GameCanvas.confirmed = true;
					}
					break;
				case 9:
					if (finished) {
						setAction(0, false);
						menuTimer = -5;
					}
					break;
				case 11:
					if (step == 1) {
						attackPlayer();
					}
					// Clears `aimed` after a few ticks so the boss returns to patrolling.
					if (hitStreak > 1) {
						hitStreak = 0;
						aimed = false;
					} else {
						hitStreak++;
					}
					if (finished) {
						setAction(1, false);
						velX = 256 * facingSign();
					}
					break;
				case 12: case 13:
					if (!(hitStreak > 2)) {
						hitStreak++;
					} else {
						hitStreak = 0;
						aimed = false;
					}
					if (finished) {
						setAction(1, false);
						velX = 256 * facingSign();
					}
					break;
				case 14: case 15:
					if (hitStreak > 2) {
						hitStreak = 0;
						aimed = false;
					} else {
						hitStreak++;
					}
					// Type 5 hits from step 2 on; its action 15 adds -5 pixels per tick (1280)
					// times the facing sign to velX on every tick, so the speed builds up.
					if (type == 5) {
						if (step > 1) {
							attackPlayer();
						}
						if (action == 15) {
							// Integration in `tick` applies this accumulated velocity.
							velX += -1280 * facingSign();
						}
					} else if (type == 6) {
						// Type 6's action 14 hits from step 2; its action 15 fires shots instead
						// of touching.
						if (action == 14 && step > 1) {
							attackPlayer();
						} else if (action == 15) {
							// fires on every fourth pass over steps 2, 5 and 8
							if (step == 2) {
								fireCount++;
								if (fireCount > 3) {
									fireCount = 0;
								}
								if (fireCount == 0) {
									Sprite shot;
									(shot = GameCanvas.spawnSprite(22)).setFacing(isFacingLeft());
									int value;
									if (!flags[0]) {
										value = posX - 2560;
									} else {
										// The shot starts 10 pixels back with flag 0 clear, or 65
										// pixels (16640) ahead with it set, and 30 pixels up.
										value = posX + 16640;
									}
									shot.posX = value;
									shot.posY = posY - 7680;
								}
								// Leaves before the finished check below, so the action cannot end
								// on steps 2, 5 or 8.
								break;
							} else if (step == 5) {
								fireCount++;
								if (fireCount > 3) {
									fireCount = 0;
								}
								if (fireCount == 0) {
									Sprite shot;
									(shot = GameCanvas.spawnSprite(22)).setFacing(isFacingLeft());
									int value;
									if (!flags[0]) {
										value = posX - 2560;
									} else {
										value = posX + 16640;
									}
									shot.posX = value;
									shot.posY = posY - 7680;
								}
								break;
							} else if (step == 8) {
								fireCount++;
								if (fireCount > 3) {
									fireCount = 0;
								}
								if (fireCount == 0) {
									Sprite shot;
									(shot = GameCanvas.spawnSprite(22)).setFacing(isFacingLeft());
									int value;
									if (!flags[0]) {
										value = posX - 2560;
									} else {
										value = posX + 16640;
									}
									shot.posX = value;
									shot.posY = posY - 7680;
								}
								break;
							}
						}
					}
					if (finished) {
						setAction(0, false);
						menuTimer = -5;
					}
					break;
				default:
					break;
			}
			updateChild();
			return;
		}
	}

	/**
	 * Type 7 variant of the boss AI: opens dialog 10 in stage 11, holds action 10 during dialogs,
	 * picks one of four attacks by `roll % 5`, and uses -3 as its reset value for the shared
	 * counter.
	 */
	private final void updateSniper() {
		if ((posX >> 8) + 50 > GameCanvas.levelWidth) {
			posX = GameCanvas.levelWidth - 50 << 8;
		}
		int dx = horizontalDistance(hero);
		int roll = Math.abs(GameCanvas.random.nextInt());
		if (GameCanvas.stage == 11 && !bossSpawned) {
			bossSpawned = true;
			GameCanvas.dialogSet = 10;
			GameCanvas.tick = 0;
			GameCanvas.dialogActive = true;
			return;
		}
		saveSortY();
		menuTimer++;
		if (menuTimer > 100) {
			menuTimer = -3;
		}
		// Unlike types 5 and 6, it is forced into action 10 while a dialog is open.
		if (GameCanvas.dialogActive) {
			setAction(10, false);
			return;
		}
		if (hero.action != 16 && hero.action != 17 && hero.action != 19) {
			switch (action) {
				case 0:
					// Starts patrolling only on a multiple of 10 of the shared counter and once
					// its animation has finished.
					if (menuTimer % 10 == 0 & finished) {
						setAction(1, false);
					}
					break;
				case 1:
					{
						faceToward(hero);
						if (!flags[0]) {
							setAction(1, false);
							velX = -256 * facingSign();
							if (velX < 0 && posX >> 8 < GameCanvas.cameraX + 10) {
								setFacing(true);
							}
						} else {
							setAction(1, false);
							velX = -256 * facingSign();
							if (velX > 0 && posX >> 8 > GameCanvas.cameraX + 176 - 45) {
								setFacing(false);
							}
						}
						if (posY > 25600 && posY < 35840) {
							velY = posY < hero.posY ? 256 : -256;
						} else {
							if (posY <= 25600) {
								velY = 256;
							} else if (posY >= 35840) {
								velY = -256;
							}
						}
						// Same reach test as `updateChaser`: 75 pixels with flag 0 clear, 50 with
						// it set, on a 1-in-10 roll.
						if (!flags[0] ? Math.abs(dx) <= 75 && roll % 10 == 4 : flags[0] && Math.abs(dx) <= 50 && roll % 10 == 4) {
							aimed = true;
						}
						// Remainders 3, 2, 1, 0 pick actions 14, 15, 13, 12; 4 rests.
						if (aimed & finished) {
							System.out.println(new StringBuffer().append("rand===").append(roll % 5).toString());
							if (roll % 5 == 3) {
								setAction(14, false);
							} else if (roll % 5 == 2) {
								setAction(15, false);
							} else if (roll % 5 == 1) {
								setAction(13, false);
							} else if (roll % 5 == 0) {
								setAction(12, false);
							} else {
								setAction(0, false);
								menuTimer = -3;
							}
						}
						break;
					}
				case 2:
					if (finished) {
						setAction(0, false);
						menuTimer = -3;
					}
					break;
				case 3:
					if (finished) {
						if (health <= 0) {
							setAction(6, false);
							break;
						}
						setAction(0, false);
						menuTimer = -3;
					}
					break;
				case 4:
					if (finished) {
						setAction(0, false);
						menuTimer = -3;
					}
					break;
				case 5:
					if (finished) {
						if (health > 0) {
							setAction(7, false);
							break;
						}
						bossSpawned = true;
						GameCanvas.dialogSet = 4;
						GameCanvas.tick = 0;
						GameCanvas.dialogActive = true;
						GameCanvas.confirmed = true;
					}
					break;
				case 6:
					if (finished) {
						if (health > 0) {
							setAction(7, false);
							break;
						}
						bossSpawned = true;
						GameCanvas.dialogSet = 4;
						GameCanvas.tick = 0;
						GameCanvas.dialogActive = true;
						GameCanvas.confirmed = true;
					}
					break;
				case 7:
					waitTicks++;
					if (waitTicks >= 17) {
						waitTicks = 0;
						setAction(9, false);
					}
					break;
				case 8:
					if (finished) {
						if (health > 0) {
							setAction(9, false);
							break;
						}
						bossSpawned = true;
						GameCanvas.dialogSet = 4;
						GameCanvas.tick = 0;
						GameCanvas.dialogActive = true;
						GameCanvas.confirmed = true;
					}
					break;
				case 9:
					if (finished) {
						setAction(0, false);
						menuTimer = -3;
					}
					break;
				case 10:
					if (finished) {
						setAction(0, false);
						menuTimer = -3;
					}
					break;
				case 12: case 13:
					if (step == 1) {
						attackPlayer();
					}
					if (hitStreak > 2) {
						hitStreak = 0;
						aimed = false;
					} else {
						hitStreak++;
					}
					if (finished) {
						setAction(1, false);
						velX = 256 * facingSign();
					}
					break;
				case 14: case 15:
					if (step == 1) {
						attackPlayer();
					}
					if (hitStreak > 2) {
						hitStreak = 0;
						aimed = false;
					} else {
						hitStreak++;
					}
					if (finished) {
						setAction(0, false);
						menuTimer = -3;
					}
					break;
				default:
					break;
			}
			updateChild();
			return;
		}
	}

	/**
	 * Clamps enemy motion to the view and walk band before `tick` integrates it.
	 */
	private final void updateStatus() {
		clampHorizontal();
		clampVertical();
	}

	/**
	 * Menu cursor (type 23). In action 0 it waits for a menu to open, and in action 1 it moves the
	 * cursor and acts on confirm. It runs even while `paused`.
	 */
	private final void updateMenu() {
		switch (action) {
			case 0:
				// `GameCanvas.screenState` 0 opens the main sequence with input cleared.
				if (GameCanvas.screenState == 0) {
					GameCanvas.clearInput();
					screenState = 0;
					loadScreen(true);
					action = 1;
				} else if (GameCanvas.screenState == 2 && (GameCanvas.pressedKeys & 2048) != 0 && !GameCanvas.sceneReady) {
					screenState = 2;
					loadScreen(true);
					action = 1;
					GameCanvas.sceneReady = true;
					paused = true;
				}
				return;
			case 1:
				// Confirm takes priority over up and down on the same frame.
				if (GameCanvas.confirmPressed()) {
					handleInput();
					return;
				}
				int idx;
				int len;
				int step;
				if (GameCanvas.upPressed()) {
					idx = menuIndex;
					len = menuScript.length;
					step = -1;
				} else {
					if (!GameCanvas.downPressed()) {
						return;
					}
					idx = menuIndex;
					len = menuScript.length;
					step = 1;
				}
				// Example: with 6 entries and the cursor at 0, an up press should wrap to the last
				// entry through `wrapIndex`.
				menuIndex = GameCanvas.wrapIndex(idx, len, step);
				return;
			default:
		}
	}

	/**
	 * Rebuilds `menuScript` as a copy of a sequence in which code 2 becomes 3 when music is off,
	 * so the label shows the current setting.
	 */
	private static void applyPalette(byte[] src) {
		menuScript = null;
		System.gc();
		// The old array is dropped and collected before allocating, keeping peak memory low.
		menuScript = new byte[src.length];
		for (int idx = 0; idx < src.length; idx++) {
			byte[] dst;
			int outIdx;
			byte value;
			// entry 2 is the sound toggle; show its current on/off label
			if (src[idx] == 2) {
				if (GameCanvas.musicOn) {
					dst = menuScript;
					outIdx = idx;
					value = 2;
				} else {
					dst = menuScript;
					outIdx = idx;
					value = 3;
				}
			} else {
				dst = menuScript;
				outIdx = idx;
				value = src[idx];
			}
			dst[outIdx] = value;
		}
	}

	/**
	 * Picks the sequence for this class's `screenState` and rebuilds `menuScript`; an unknown
	 * state returns with the old script kept.
	 */
	public final void loadScreen(boolean resetIndex) {
		GameCanvas.sceneReady = false;
		if (resetIndex) {
			// A new menu starts on entry 1 when records are loaded, otherwise on entry 0.
			menuIndex = GameCanvas.recordsLoaded ? 1 : 0;
		}
		// Screens 1 and 2 always start on entry 1, overriding the value above.
		if (screenState == 1) {
			menuIndex = 1;
		}
		if (screenState == 2) {
			menuIndex = 1;
		}
		byte[] bytes;
		switch (screenState) {
			case 0:
				bytes = mainMenuSeq;
				break;
			case 1:
				bytes = optionsSeq;
				break;
			case 2:
				// Only the game-over sequence leaves `sceneReady` set after the reset at the top.
				GameCanvas.sceneReady = true;
				bytes = gameOverSeq;
				break;
			case 3:
				bytes = pauseMenuSeq;
				break;
			default:
				return;
		}
		applyPalette(bytes);
	}

	/**
	 * Acts on the label code under the cursor, not its position. Codes that `break` share the
	 * final `setScreen` call; the others return after their own changes.
	 */
	private final void handleInput() {
		GameCanvas canvas;
		byte code;
		// Codes 0, 1, 15 and 16 all open the options sequence (`screenState` 1) and return the
		// cursor to action 1.
		switch (menuScript[menuIndex]) {
			case 0:
				screenState = 1;
				loadScreen(false);
				clearInputState();
				action = 1;
				return;
			// Both cases do the same work for different labels.
			case 1: case 15: case 16:
				screenState = 1;
				loadScreen(false);
				clearInputState();
				action = 1;
				return;
			// Toggles music and rebuilds the sequence so the entry flips between codes 2 and 3,
			// keeping the cursor where it was.
			case 2: case 3:
				GameCanvas.musicOn = !GameCanvas.musicOn;
				loadScreen(false);
				return;
			case 6:
				canvas = GameCanvas.instance;
				code = 10;
				break;
			// Sets the canvas's own screen state to 3 without touching this menu.
			case 7:
				GameCanvas.screenState = 3;
				return;
			// Returns to screen 0; outside the game-over flow it also reloads the main sequence
			// and unpauses.
			case 8:
				GameCanvas.instance.setScreen((byte) 0);
				if (GameCanvas.screenState == 2) {
					clearInputState();
				} else {
					screenState = 0;
					paused = false;
					loadScreen(true);
				}
				return;
			// Code 9 switches to screen 9 only when the canvas is on screen state 0; elsewhere it
			// just clears the menu input state.
			case 9:
				clearInputState();
				if (GameCanvas.screenState == 0) {
					canvas = GameCanvas.instance;
					code = 9;
					break;
				}
				return;
			case 10:
				GameCanvas.instance.setScreen((byte) 7);
				if (GameCanvas.screenState != 0 && GameCanvas.screenState != 2) {
					return;
				}
				clearInputState();
				return;
			case 11:
				clearInputState();
				canvas = GameCanvas.instance;
				code = 8;
				break;
			// Codes 12..14 become difficulty 0..2, which `healthTable` rows use, and start the
			// game on screen 11.
			case 12: case 13: case 14:
				clearInputState();
				action = 0;
				// For example, code 13 gives difficulty 1.
				GameCanvas.difficulty = (byte) (menuScript[menuIndex] - 12);
				GameCanvas.startGame();
				canvas = GameCanvas.instance;
				code = 11;
				break;
			case 17:
				canvas = GameCanvas.instance;
				code = 13;
				break;
			default:
				return;
		}
		canvas.setScreen(code);
	}

	/**
	 * Returns the cursor to waiting (action 0) and unpauses the scene.
	 */
	private final void clearInputState() {
		action = 0;
		GameCanvas.sceneReady = false;
		paused = false;
	}

	/**
	 * Draws the selected label only while the cursor is active; the two branches differ only in
	 * the last offset, 88 for the game-over screen and 57 for screens 0, 1 and 3.
	 */
	public final void paint() {
		if (action == 1) {
			Graphics g;
			int x;
			int y;
			int w;
			String text;
			int style;
			int textY;
			int textW;
			int textH;
			// The clip covers the full 176 by 208 screen before drawing.
			if (screenState != 0 && screenState != 1 && screenState != 3) {
				GameCanvas.graphics.setClip(0, 0, 176, 208);
				g = GameCanvas.graphics;
				x = 127;
				y = 172;
				w = 253;
				text = menuLabels[menuScript[menuIndex]];
				style = 1;
				textY = 41;
				textW = 190;
				textH = 88;
			} else {
				GameCanvas.graphics.setClip(0, 0, 176, 208);
				g = GameCanvas.graphics;
				x = 127;
				y = 172;
				w = 253;
				text = menuLabels[menuScript[menuIndex]];
				style = 1;
				textY = 41;
				textW = 190;
				textH = 57;
			}
			GameCanvas.drawOutlinedText(g, x, y, w, text, style, textY, textW, textH, 170, 17, GameCanvas.smallFont);
		}
	}

	/**
	 * Claims a free slot for floating text at pixel (x, y) that lives `countdown` ticks; returns
	 * null when the pool is full.
	 */
	private static Sprite spawnText(String text, int countdown, int x, int y) {
		int freeIndex;
		if ((freeIndex = GameCanvas.findFreeSprite()) >= 0) {
			Sprite other;
			(other = GameCanvas.sprites[freeIndex]).setType(24);
			// The countdown is set after `setType`, which would otherwise leave it untouched, and
			// no `setState` follows to zero it.
			other.label = text;
			other.countdown = countdown;
			other.posX = x << 8;
			other.posY = y << 8;
			return other;
		}
		return null;
	}

	/**
	 * Example: a countdown of 20 reaches -1 on the 21st tick, and the text is removed then.
	 */
	private final void updateCountdown() {
		countdown--;
		if (countdown < 0) {
			kill();
		}
	}

	/**
	 * Type 21 projectile: removed outside the view, hits the hero on contact, and flies 6 pixels
	 * per tick (1536) against its facing sign until its animation finishes.
	 */
	private final void updateHover() {
		if (posX < GameCanvas.minCameraX << 8 || posX > GameCanvas.cameraX + 176 << 8) {
			kill();
			return;
		}
		attackPlayer();
		// Reassigned every tick because `setAction` elsewhere may zero the velocity.
		velX = -1536 * facingSign();
		if (finished) {
			kill();
		}
	}

	/**
	 * Type 22 shot: removed once more than 200 pixels (51200) from the hero horizontally,
	 * otherwise it hits on contact and keeps flying 6 pixels per tick.
	 */
	private final void updateChase() {
		if (hero.posX - posX > 51200 || posX - hero.posX > 51200) {
			kill();
		}
		attackPlayer();
		velX = -1536 * facingSign();
	}

	/**
	 * Sizes every per-type animation table for `count` types; must run before any
	 * `loadAnimations`, and discards earlier loads.
	 */
	public static final void allocate(int count) {
		frameData = new byte[count][];
		frameParts = new byte[count][][];
		animFrames = new byte[count][][];
		animLength = new byte[count][];
		animFlags = new byte[count][];
		animOffsets = new short[count][];
	}

	/**
	 * Stream format: a sheet count byte, then per sheet an entry count short and entries of x, y
	 * (shorts) and w, h (bytes). The stream is closed on success; on an error the partly filled
	 * table is kept and the stream is left open.
	 */
	public static final void loadTiles(DataInputStream stream) {
		try {
			byte count;
			tileSheet = new short[count = stream.readByte()][];
			for (int idx = 0; idx < count; idx++) {
				short entries = stream.readShort();
				tileSheet[idx] = new short[entries * 4];
				for (int idx1 = 0; idx1 < entries; idx1++) {
					tileSheet[idx][4 * idx1] = stream.readShort();
					tileSheet[idx][4 * idx1 + 1] = stream.readShort();
					// Width and height are read as signed bytes first and masked below, so for
					// example a stored byte of -56 becomes 200.
					tileSheet[idx][4 * idx1 + 2] = stream.readByte();
					tileSheet[idx][4 * idx1 + 3] = stream.readByte();
					tileSheet[idx][4 * idx1 + 2] = (short) (tileSheet[idx][4 * idx1 + 2] & 255);
					tileSheet[idx][4 * idx1 + 3] = (short) (tileSheet[idx][4 * idx1 + 3] & 255);
				}
			}
			// The caller's stream is closed here, so it cannot be reused.
			stream.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Reads one type's frames, then its actions, into the tables made by `allocate`. Errors are
	 * printed and leave the type partly loaded, and a collection is requested either way.
	 */
	public static final void loadAnimations(DataInputStream stream, int type) {
		try {
			short frameCount = stream.readShort();
			frameData[type] = new byte[frameCount * 9];
			frameParts[type] = new byte[frameCount][];
			for (int idx = 0; idx < frameCount; idx++) {
				// The first byte of each frame record is read and discarded.
				stream.readByte();
				byte flagsByte = stream.readByte();
				byte partCount = stream.readByte();
				frameParts[type][idx] = new byte[partCount * 4];
				stream.readFully(frameParts[type][idx], 0, partCount * 4);
				// Only the low 6 flag bits are kept; bits 7 and 6 only signal which boxes follow.
				frameData[type][idx * 9] = (byte) (flagsByte & 63);
				// Bit 128 means the hit box follows; without it bytes 1..4 stay zero, and
				// `hitTest` treats that box as empty.
				if ((flagsByte & 128) != 0) {
					stream.readFully(frameData[type], idx * 9 + 1, 4);
				}
				// Bit 64 brings a second box into bytes 5..8.
				if ((flagsByte & 64) != 0) {
					stream.readFully(frameData[type], idx * 9 + 5, 4);
				}
			}
			short animCount = stream.readShort();
			animLength[type] = new byte[animCount];
			animFrames[type] = new byte[animCount][];
			animFlags[type] = new byte[animCount];
			animOffsets[type] = new short[animCount * 4];
			for (int idx = 0; idx < animCount; idx++) {
				byte total = stream.readByte();
				byte frames = stream.readByte();
				animLength[type][idx] = (byte) frames;
				animFrames[type][idx] = new byte[frames * 2];
				stream.readFully(animFrames[type][idx], 0, frames * 2);
				animFlags[type][idx] = (byte) stream.readUnsignedByte();
				// Remaining shorts fill the action's offset slots in order; for example, total 12
				// with 3 frames gives (12 - 6 - 2) / 2 = 2 shorts, the velX and velY slots.
				int extra = (total - frames * 2 - 2) / 2;
				for (int idx3 = 0; idx3 < extra; idx3++) {
					animOffsets[type][idx * 4 + idx3] = stream.readShort();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs whether or not loading succeeded.
		System.gc();
	}

	/**
	 * Returns the frame index stored for step `frame` of action `anim`.
	 */
	private static final int getAnimFrame(int anim, int frame, int type) {
		int value;
		// Stored as a byte, so negative values are turned back into 128..255; for example, -56
		// becomes 200.
		if ((value = animFrames[type][anim][frame * 2]) < 0) {
			value += 256;
		}
		return value;
	}

	/**
	 * `lowered` draws the sprite 30 pixels lower.
	 */
	private static void drawSprite(int x, int y, boolean flipX, boolean flipY, int frame, boolean lowered, int type) {
		if (lowered) {
			y += 30;
		}
		drawParts(x, y, flipX, flipY, frame, type);
	}

	/**
	 * Draws each 4-byte part of the frame as a tile from its sheet, flipped or rotated as the part
	 * and sprite require, and clipped to the tile's rectangle at its screen position.
	 */
	private static final void drawParts(int x, int y, boolean flipX, boolean flipY, int frame, int type) {
		byte[] parts = frameParts[type][frame];
		for (int part = 0; part < parts.length; part += 4) {
			// Each tile takes four shorts in the sheet table, so the index is multiplied by 4.
			int tile = (parts[part] & 255) * 4;
			int flagsByte;
			// Bits 3..7 choose the sheet; bit 0 toggles x-flip, bit 1 toggles y-flip, bit 2 swaps
			// the axes.
			int sheet = ((flagsByte = parts[part + 1] & 255) & 248) >> 3;
			short srcX = tileSheet[sheet][tile];
			short srcY = tileSheet[sheet][tile + 1];
			short srcW = tileSheet[sheet][tile + 2];
			short srcH = tileSheet[sheet][tile + 3];
			boolean flipXp;
			if ((flagsByte & 1) != 0) {
				flipXp = !flipX;
			} else {
				flipXp = flipX;
			}
			boolean flipYp;
			if ((flagsByte & 2) != 0) {
				flipYp = !flipY;
			} else {
				flipYp = flipY;
			}
			int baseX = x;
			int baseY = y;
			// A mirrored part is placed at x - (offset - typeOffsets[type]), matching the box
			// mirroring in `getBounds`.
			int drawX = flipX ? baseX - (parts[part + 2] - typeOffsets[type]) : baseX + parts[part + 2];
			int drawY = flipY ? baseY - parts[part + 3] : baseY + parts[part + 3];
			Image image = GameCanvas.images[sheet];
			boolean swapAxes;
			short dstW;
			short dstH;
			// A 90-degree rotation swaps the drawn width and height.
			if (swapAxes = (flagsByte & 4) != 0) {
				dstW = srcH;
				dstH = srcW;
			} else {
				dstW = srcW;
				dstH = srcH;
			}
			short clipH = dstH;
			// Flipping or swapping makes the drawn rectangle grow leftward or upward from the part
			// position, so the corner is shifted back by its size.
			int dx0 = drawX - (swapAxes ^ flipXp ? dstW : 0);
			int dy0 = drawY - (flipYp ? clipH : 0);
			int baseTransform;
			int transformBits;
			// Builds a `drawRegion` transform by XOR of the MIDP constants: mirror (2), rotate 180
			// (3), rotate 90 (5). For example, x-flip alone gives 2, both flips give 3, and swap
			// alone gives 5.
			int transform = (transformBits = (baseTransform = 0 ^ (flipXp ^ flipYp ? 2 : 0)) ^ (!flipXp && !flipYp || !swapAxes && !flipYp || swapAxes && !flipXp ? 0 : 3)) ^ (swapAxes ? 5 : 0);
			// Parts wholly above the screen are skipped.
			if (dy0 + srcH >= 0) {
				Graphics g;
				int clipX;
				int clipY;
				short clipW;
				int clipHeight;
				// A part partly above the screen has its clip start at y 0 and its height
				// shortened to what remains.
				if (dy0 >= 0) {
					g = GameCanvas.graphics;
					clipX = dx0;
					clipY = dy0;
					clipW = dstW;
					clipHeight = clipH;
				} else {
					g = GameCanvas.graphics;
					clipX = dx0;
					clipY = 0;
					clipW = dstW;
					clipHeight = dy0 + srcH;
				}
				g.setClip(clipX, clipY, clipW, clipHeight);
				// Untransformed parts draw the whole sheet offset by the tile's source position,
				// anchored top-left (20), and the clip shows only the tile.
				if (transform == 0) {
					GameCanvas.graphics.drawImage(image, dx0 - srcX, dy0 - srcY, 20);
				} else {
					GameCanvas.graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx0, dy0, 20);
				}
			}
		}
	}
}
