/*
 * Keeps the race session as static state: the players, the input recording, the saved ghost runs
 * and the combo and distance figures. Each tick, saveInputFlags records the live left/right keys
 * into cellData as 2-bit entries, or plays them back from it, and reads the ghost's keys from
 * replayData. update then advances the players and view and returns 0 to keep going, 1 or 2 to end
 * the run. saveLevel run-length packs a recording into one of 99 slots, persistLevelData stores
 * the slots under record "g", and loadLevelData reads them back. changeMode(…, 1, …) must create
 * view before startLevel, setupPlayers, restartLevel, update or paint run, since they all use it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Game {
	
	/** the main screen */
	public static Effects view;

	/**
	 * Replaced with a new Player by startLevel, setupPlayers and restartLevel, each built from
	 * riderCount, lifePool and TrackData.ys[0].
	 */
	public static Player player;
	/**
	 * Built with the true flag from the ghost counts; left null whenever the bonus conditions in
	 * setupPlayers or restartLevel fail.
	 */
	private static Player ghost;
	public static int levelId;

	/** current state */
	public static int state = 0;
	
	/** number of ticks spent in the current state */
	private static int stateTicks = 0;

	/** recorded input, 2 bits per tick */
	private static byte[] cellData = new byte[2250];
	
	/** Position in cell data, counted in 2-bit entries */
	private static int cellPos;
	
	/**
	 * Counts 2-bit entries into replayData, with the same packing as cellData; resetState sets it
	 * back to 0.
	 */
	private static int replayPos;
	/**
	 * Replaced by a decoded slot in changeMode mode 4, or by a copy of the unpacked recording in
	 * saveLevel.
	 */
	private static byte[] replayData = new byte[2250];
	/**
	 * One packed recording per slot; null means the slot is empty.
	 */
	private static byte[][] levelData = new byte[99][];
	/**
	 * Per slot: [0] rider count, [1] life pool, [3] difficulty. Byte [2] is only loaded and
	 * persisted as it is.
	 */
	private static byte[][] levelInfo = new byte[99][4];
	private static boolean inputA;
	private static boolean inputB;
	private static boolean ghostInputB;
	private static boolean ghostInputA;
	
	/**
	 * Cleared by startLevel; in state 2 with the active effect flag set, playback reads cellData
	 * only while this is true.
	 */
	public static boolean levelEdited;
	/**
	 * Set to 3 by changeMode mode 0 or by setRiderCount; it seeds every new player and is saved as
	 * levelInfo[..][0].
	 */
	private static int riderCount;
	private static int ghostRiderCount;
	private static int lifePool;
	private static int ghostLifePool;
	
	/**
	 * One entry, where -1 means unset; an airborne crash in state 1 of game mode 0 stores
	 * player.pointSegment[0] here.
	 */
	public static int[] lastSignal = new int[1];
	
	/** whether a recorded run is replayed alongside the player */
	public static boolean hasBonus = false;
	
	/**
	 * When true, saveLevel leaves the slots alone and changeMode mode 4 does not decode a ghost.
	 */
	public static boolean bonusLocked = false;
	
	/**
	 * Set when the player crashes in game mode 0 while the ghost is still running; restartLevel
	 * clears it.
	 */
	public static boolean bonusUsed = false;
	
	/** track area width */
	private static int screenW;
	
	/** track area height */
	private static int screenH;
	
	
	
	/** combo state */
	private static int comboState = 0;
	
	/** combo timer */
	private static int comboTimer = 0;
	
	/** base of combo bonus */
	private static int comboBase = 0;
	
	/** combo bonus score */
	private static int comboScore = 0;
	
	/** ticks spent running */
	public static int raceTime;
	
	/** distance covered, updated while the player is not steep */
	public static int lastDistance;
	
	/** number of ticks spent while steep */
	private static int stillTicks;
	
	/** accumulated lost count */
	public static int lostRiders;
	
	public static int maxStress;
	
	public static int topSpeed;
	
	public static int longestJump;
	
	/** highest scaled speed reached */
	public static int topScaledSpeed;
	
	/**
	 * Reads the layout that persistLevelData writes: a short length and that many bytes for each
	 * of the 99 slots, then 4 info bytes per slot. An IOException stops reading and keeps what was
	 * read so far. resetLastSignal runs even when no record exists.
	 */
	public static void loadLevelData() {
		byte[] saved;
		if ((saved = Assets.readRecord("g")) != null) {
			try {
				ByteArrayInputStream bytes = new ByteArrayInputStream(saved);
				DataInputStream in = new DataInputStream(bytes);
				for (int idx = 0; idx < levelData.length; ++idx) {
					short size;
					// A length of 0 or less leaves the slot null, so an empty slot saved as length
					// 0 loads back as null.
					if ((size = in.readShort()) > 0) {
						levelData[idx] = new byte[size];
						for (int pos = 0; pos < size; ++pos) {
							levelData[idx][pos] = in.readByte();
						}
					}
				}

				for (int idx = 0; idx < levelInfo.length; ++idx) {
					for (int pos = 0; pos < levelInfo[idx].length; ++pos) {
						levelInfo[idx][pos] = in.readByte();
					}
				}
			} catch (IOException ex) {
			}
		}

		resetLastSignal();
	}

	public static final void resetLastSignal() {
		for (int idx = 0; idx < 1; ++idx) {
			lastSignal[idx] = -1;
		}

	}

	public static final boolean isPlaying() {
		if (state == 1) {
			return true;
		}
		return false;
	}

    /**
     * While the player is airborne the progress counts as 0.
     */
    public static final int getProgress() {
		if (!player.isAirborne()) {
			return player.getDistance();
		}
		return 0;
    }

    /**
     * In game mode 0 an airborne player scores 0; in any other case the player's own score is
     * returned.
     */
    public static final int getResult() {
		if (player.isAirborne() && GameMode.gameMode == 0) {
			return 0;
		}
		return player.getScore();
	}
	
	/*
	 * append 2 bits of input to the recording buffer
	 */
	private static final void pushInput(byte bits) {
		// cellPos >> 2 picks the byte and & 3 picks one of its four 2-bit slots, with entry k at
		// bits 2k and 2k+1. For example, cellPos 6 goes to byte 1, bits 4 and 5.
		int index = cellPos >> 2;
		int shift = cellPos & 3;
		// Bits are ORed in, so the buffer must be cleared first. Once all 2250 bytes (9000
		// entries) are used, input is dropped and cellPos stops.
		if (index < cellData.length) {
			cellData[index] |= (byte) (bits << (shift << 1));
			++cellPos;
		}

	}
	
	/*
	 * read the next 2 bits of input from the replay or the recording buffer
	 */
	private static final byte pullInput(boolean fromReplay) {
		byte[] buffer;
		int pos;
		if (fromReplay) {
			buffer = replayData;
			pos = replayPos;
		} else {
			buffer = cellData;
			pos = cellPos;
		}

		int index = pos >> 2;
		int shift = pos & 3;
		if (index < buffer.length) {
			++pos;
			// The byte is signed, so the shift sign-extends; the & 3 below keeps just the two
			// wanted bits.
			int packed = buffer[index] >> (shift << 1);
			if (fromReplay) {
				replayPos = pos;
			} else {
				cellPos = pos;
			}

			int bits = packed & 3;
			return (byte) bits;
		} else {
			// Past the end, 1 (A only) is returned and the position does not move.
			return 1;
		}
	}
	
	/**
	 * Records or replays the input bits for the current tick.
	 */
	public static final void saveInputFlags() {
		// Bit 0 is left (A) and bit 1 is right (B). Each record or playback step moves cellPos by
		// one entry, so one call per tick keeps playback in step with what was recorded.
		byte bits;
		if (state == 1) {
			boolean left = GameController.leftHeld;
			boolean right = GameController.rightHeld;
			int held = 0;
			if (left) {
				held = 1;
			}

			if (right) {
				held |= 2;
			}

			pushInput((byte) held);
			inputA = left;
			inputB = right;
			if (hasBonus) {
				bits = pullInput(true);
				ghostInputA = (bits & 1) != 0;
				ghostInputB = (bits & 2) != 0;
			}

			
		} else if (state == 2) {
			// If the active effect flag is set and levelEdited is false, nothing is read and the
			// inputs keep their last values.
			if (Effects.activeFlags[Effects.activeIndex] && levelEdited) {
				bits = pullInput(false);
				inputA = (bits & 1) != 0;
				inputB = (bits & 2) != 0;
				view.playbackActive = true;
			} else if (!Effects.activeFlags[Effects.activeIndex]) {
				bits = pullInput(false);
				inputA = (bits & 1) != 0;
				inputB = (bits & 2) != 0;
			}
			
		} else if (state == 4) {
			bits = pullInput(false);
			inputA = (bits & 1) != 0;
			inputB = (bits & 2) != 0;
			
		} else if (state == 3) {
			// Records A held for every dying tick, which keeps the recording aligned with the
			// ticks that pass.
			pushInput((byte) 1);
			inputA = true;
			inputB = false;
		} else {
			inputA = false;
			inputB = false;
		}
	}

    public static final boolean isPressedA() {
		return inputA;
	}

	public static final boolean isHeldA() {
		return ghostInputA;
	}

	public static final boolean isPressedB() {
		return inputB;
	}

	public static final boolean isHeldB() {
		return ghostInputB;
	}

    /**
     * Every call first clears view.focusIndex. Modes: 0 resets the race counters, 1 creates view
     * once, 2 sets levelId if index is in range and loads the track, 4 loads a ghost, 5 clears the
     * recording. A mode m from 6 to 11 calls view.handleAction(m - 6).
     */
    public static final void changeMode( int index, int mode, int extra1, int extra2 ) {
		if ( view != null ) {
			view.focusIndex = -1;
		}

		byte[] unpacked;
        byte[] packed;
        int runValue;
		switch (mode) {
		case 0:
			riderCount = 3;
			lifePool = 6;
			raceTime = 0;
			stillTicks = 0;
			lastDistance = 0;
			lostRiders = 0;
            return;
		case 1:
			
			if ( view == null ) {
				view = new Effects();
            }
            return;
		case 2:
			if ( index < RouteTables.segmentLengths.length ) {
				levelId = RouteTables.segmentLengths[ index ];
			}

			TrackData.load( index );
            return;
		case 3:
			
			return;
		case 4:
			// If the bonus is off or locked, the ghost data stays as it was.
			if ( hasBonus && !bonusLocked ) {
				// decode the run-length encoded recording, -1 marks a run
				packed = levelData[index];
				unpacked = new byte[2250];
				int src = 0;
				int dst = 0;

				while (true) {
					while (src < packed.length) {
						int value = packed[src];
						++src;
						if (value == -1) {
							// Lengths are stored as count - 128 and restored here. For example, a
							// run of 4 is stored as -124, and -124 + 128 gives 4 copies of the
							// next byte.
							int runLength = packed[src] + 128;
							++src;
							runValue = packed[src];
							++src;

							for (int n = 0; n < runLength; ++n) {
								unpacked[dst] = (byte) runValue;
								++dst;
							}
						} else {
							unpacked[dst] = (byte) value;
							++dst;
						}
					}

					replayData = unpacked;
					replayPos = 0;
					// The ghost starts with the rider count, life pool and difficulty saved in the
					// slot.
					ghostRiderCount = levelInfo[index][0];
					ghostLifePool = levelInfo[index][1];
					GameController.ghostDifficulty = levelInfo[index][3];
					return;
				}
			}
			break;
		case 5:
			state = 0;
			stateTicks = 0;
			cellPos = 0;
			clearCellData();
			resetCombo();
            return;
		default:
			if ((mode -= 6) < 6) {
				view.handleAction(mode);
			}
            return;
		}

		
	}

    public static final void refreshScreen() {
		view.refresh();
	}

	private static final void clearCellData() {
		for (int idx = 0; idx < cellData.length; ++idx) {
			cellData[idx] = 0;
		}

	}

    /**
     * -86 is binary 10101010, so each 2-bit entry becomes 2, which plays back as right only.
     * Setting state 4 before startLevel keeps startLevel from switching to state 2.
     */
    public static final void beginEdit() {
		for (int idx = 0; idx < cellData.length; ++idx) {
			cellData[idx] = -86;
		}
		state = 4;
		startLevel();
		view.updateEffects( 0 );
	}

	/**
	 * Starts playback of the recording from entry 0 without a ghost, in state 2 unless state 4 is
	 * already set.
	 */
	public static final void startLevel() {
		cellPos = 0;
		if (state != 4) {
			state = 2;
		}

		levelEdited = false;
		stateTicks = 0;
		player = new Player( riderCount, lifePool, TrackData.ys[ 0 ], false );
		view.setPlayers(player, null);
	}

    /**
     * A ghost is made either when the bonus is unlocked in game mode 0, or when it is locked,
     * attemptCount is above 1 and the game mode is not 2.
     */
    public static final void setupPlayers() {
		player = new Player(riderCount, lifePool, TrackData.ys[0], false);
		if (hasBonus && !bonusLocked && GameMode.gameMode == 0
				|| hasBonus && bonusLocked && GameController.attemptCount > 1 && GameMode.gameMode != 2) {
			ghost = new Player(ghostRiderCount, ghostLifePool, TrackData.ys[0], true);
		} else {
			ghost = null;
		}

		view.setPlayers(player, ghost);
		
	}
	
	public static final void resetState() {
		cellPos = 0;
		stillTicks = 0;
		lastDistance = 0;
		raceTime = 0;
		lostRiders = 0;
		replayPos = 0;
		clearCellData();
		state = 0;
		stateTicks = 0;
	}

	/**
	 * Unlike setupPlayers, this makes a ghost whenever hasBonus is set. replayPos was reset just
	 * above, so the ghost replays from its start.
	 */
	public static final void restartLevel() {
		resetState();
		player = new Player(riderCount, lifePool, TrackData.ys[0], false);
		if (hasBonus) {
			ghost = new Player(ghostRiderCount, ghostLifePool, TrackData.ys[0], true);
			bonusUsed = false;
		} else {
			ghost = null;
		}

		view.setPlayers(player, ghost);
		resetCombo();
	}

	private static final void resetCombo() {
		comboState = 0;
		comboTimer = 0;
	}

	/**
	 * Returns 2 on an airborne crash. Returns 1 on a crash in state 2 or 4, when state 2 has used
	 * up cellData, or when state 3 has passed 2500 ticks with the fade done. Returns 0 otherwise.
	 */
	public static int update( int ticks ) {
		stateTicks += ticks;
		int elapsed;
		int signal;
		if (state == 3 || state == 1 || state == 2 || state == 4) {
			// bonusValue follows the player only while no bonus animation runs (bonusAnimState
			// -1).
			if (view.bonusAnimState == -1) {
				view.bonusValue = player.bonusPoints;
			}

			player.update(ticks);
			if (state == 1) {
				raceTime += ticks;
				if (GameMode.gameMode == 0) {
					elapsed = ticks;
					if (!player.steep) {
						// Frozen while the player is steep; stillTicks then counts how long this
						// lasts.
						lastDistance = FixedMath.divide(Math.abs(Geometry.distance(player.getTravelled(), player.getVerticalDrop())), TrackData.scaleUnit);
						stillTicks = 0;
					} else {
						stillTicks += elapsed;
					}

					int scaledSpeed;
					// For example, a speed of 4096 gives 4096 * 30 >> 12 = 30.
					if ((scaledSpeed = player.speed * 30 >> 12) > topScaledSpeed) {
						topScaledSpeed = scaledSpeed;
					}

					int lost;
					if ((lost = player.getLostCount()) > 0) {
						lostRiders += lost;
					}
					
				}

				// The ghost moves only in state 1 and stops updating once it crashes.
				if ( hasBonus && ghost != null && !ghost.isCrashed() ) {
					ghost.update(ticks);
				}
			}
		}

		view.setRunning(true);
		view.tick(ticks);
		view.updateEffects(ticks);
		if (state != 4) {
			view.updateScroll(ticks);
		}

		if (state == 1) {
			elapsed = ticks;
			// The combo goes from 0 to 1 when progress starts, with comboBase set to the current
			// distance. It goes from 1 to 2 when progress stops, and from 2 back to 0 after more
			// than 500 ticks.
			switch (comboState) {
			case 0:
				if (player.getProgressDelta() > 0) {
					comboState = 1;
					comboTimer = 0;
					comboBase = player.getDistance();
				}
				break;
			case 1:
				if (player.getProgressDelta() <= 0) {
					comboState = 2;
					comboTimer = 0;
				}
				break;
			case 2:
				if (comboTimer > 500) {
					comboState = 0;
					comboTimer = 0;
				}
			}

			comboTimer += elapsed;
			// This adds on every state-1 tick, whatever the combo state. For example, a distance
			// 156 past the base with elapsed 16 adds (100 + 156) * 16 >> 8 = 16.
			comboScore += (100 + player.getDistance() - comboBase) * elapsed >> 8;
		}

		if (player.isCrashed()) {
			if (player.isAirborne()) {
				if (state == 1 && GameMode.gameMode == 0) {
					signal = player.pointSegment[0];
					lastSignal[0] = signal;
				}

				Effects.clearAll();
				return 2;
			}

			if (state == 2 || state == 4) {
				Effects.clearAll();
				return 1;
			}

			if (GameMode.gameMode == 0 && ghost != null && !ghost.isCrashed() && !bonusUsed) {
				bonusUsed = true;
			}
		}

		// State 2 ends once cellPos reaches 2250 * 4 entries.
		if (state == 2 && cellPos >> 2 >= cellData.length) {
			return 1;
		}

		
		// State 0 waits for the live right key. State 1 moves to 3 on death and starts a 2500-tick
		// fade. In game mode 0 with more than one rider, a flying effect toward the right panel
		// plays once, until ResultScreen.hasRightBonus is cleared.
		switch (state) {
		case 0:
			if (GameController.rightHeld) {
				state = 1;
				stateTicks = 0;
			}
			break;
		case 1:
			if (player.isDead()) {
				state = 3;
				Effects.clearAll();
				view.startFade(2500);
				if (GameMode.gameMode == 0 && !ResultScreen.hasRightBonus && player.riderCount > 1) {
					int targetX = GameHelper.getRightPanelX() + view.hudOffsetX;
					int targetY = view.hudY;
					int effect = Effects.spawn(4, view.getCenterX(), view.getCenterY(), 4);
					Effects.flyTo(effect, targetX, targetY, 1000);
					ResultScreen.hasRightBonus = true;
				}

				stateTicks = 0;
			}
			break;
		case 3:
			if (stateTicks > 2500 && view.fadeDone) {
				// Progress is stored before update returns 1 to end the run.
				player.setProgress();
				stateTicks = 0;
				return 1;
			}
		}

		return 0;
    }
    
	/**
	 * Unless the ghost is locked, stores rider count, life pool, difficulty and the compressed recording in the slot,
	 * cast to byte. With it locked, only the in-memory ghost start changes. levelInfo[index][2] is
	 * never written here.
	 */
	public static final void saveLevel( int index ) {
		// A private copy is taken, so the packing below and replayData do not share the live
		// cellData array.
		byte[] src = new byte[cellData.length];
		System.arraycopy(cellData, 0, src, 0, cellData.length);
		
		if ( !bonusLocked ) {
			levelInfo[index][0] = (byte) riderCount;
			levelInfo[index][1] = (byte) lifePool;
			levelInfo[index][3] = (byte) GameController.playerDifficulty;
			byte[][] levels = levelData;

			byte[] data = src;
			int oldLength = src.length;
			int length = oldLength;

			// Trailing zero bytes are dropped. An all-zero recording packs to an empty slot, which
			// loads back as null.
			for (int idx = data.length - 1; idx >= 0 && data[idx] == 0; --idx) {
				--length;
			}

			// run-length encode the recording, runs longer than 3 become -1, length, value
			byte[] cleaned = new byte[length * 3];
			// Runs of 4 to 255 equal bytes, and every run of -1 bytes, become -1, count - 128,
			// value; other short runs are copied as they are, so a -1 read back always marks a
			// run. The 255 cap keeps count - 128 within a byte (255 gives 127).
			int count = 1;
			int idx = 0;
			byte current = data[0];
			// Tells whether the last byte still needs writing after the loop. For example,
			// [5,5,7]: at i = 2 the run 5,5 is closed and copied, special is set, and 7 is added
			// after, giving 5,5,7.
			boolean special = length == 1;
			for (int i = 1; i < length; ++i) {
				boolean finalize = false;
				boolean isLast = false;
				if (i == length - 1) {
					isLast = true;
					finalize = true;
				}

				// Closing a run at 255 keeps count - 128 within a byte.
				if (current != data[i] || count >= 255) {
					finalize = true;
					if (isLast) {
						special = true;
					}
				} else {
					++count;
				}

				if (finalize) {
					if (count > 3 || current == -1) {
						cleaned[idx] = -1;// run marker
						cleaned[++idx] = (byte) (count - 128);// run length
						cleaned[++idx] = current;// run value
						++idx;

					} else {
						for (int j = 0; j < count; ++j) {
							cleaned[idx] = current;
							++idx;
						}
					}

					count = 1;
				}
				current = data[i];
			}

			if (special) {
				// A lone trailing -1 must still be escaped. It becomes -1, -127 (a count of 1),
				// then the value -1.
				if (data[length - 1] == -1) {
					cleaned[idx] = -1;// a run of one
					cleaned[++idx] = -127;
					++idx;
				}
				cleaned[idx] = data[length - 1];// trailing
												// value
				++idx;
			}

			byte[] trimmed = new byte[idx];
			System.arraycopy(cleaned, 0, trimmed, 0, trimmed.length);
			levels[index] = trimmed;
			persistLevelData();
		} else {
			// With the bonus locked, the ghost takes on the player's current counts and
			// difficulty, and nothing is saved to the slots.
			ghostLifePool = lifePool;
			ghostRiderCount = riderCount;
			GameController.ghostDifficulty = GameController.playerDifficulty;
		}
		
		if (hasBonus) {
			replayData = src;
		}
	}

	/**
	 * Writes the layout that loadLevelData reads: a short length (0 for null) and the bytes for
	 * each slot, then all info bytes. Nothing is stored while Config.readOnly is set.
	 */
	private static void persistLevelData() {
		if (!Config.readOnly) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				for (int idx = 0; idx < levelData.length; ++idx) {
					if (levelData[idx] == null) {
						out.writeShort(0);
					} else {
						out.writeShort(levelData[idx].length);
						out.write(levelData[idx]);
					}
				}

				for (int idx = 0; idx < levelInfo.length; ++idx) {
					for (int pos = 0; pos < levelInfo[idx].length; ++pos) {
						out.write(levelInfo[idx][pos]);
					}
				}
			} catch (IOException ex) {
			}

			Assets.saveRecord("g", bytes.toByteArray());
		}
	}

	/**
	 * Empties all 99 slots and info entries, then stores the empty set at once.
	 */
	public static final void clearLevels() {
		levelData = new byte[99][];
		levelInfo = new byte[99][4];
		persistLevelData();
	}

	public static final boolean hasLevelData( int index ) {
		if ( levelData[ index ] != null ) {
			return true;
		}
		return false;
	}

	/**
	 * In states 2 and 4, black bars of height/8 each cover the top and bottom of the track width;
	 * for example, a height of 320 gives 40-pixel bars. In state 2 with pressedKeys 50, "R" shows
	 * during the upper half of each 1024 ms cycle.
	 */
	public static void paint( Graphics graphics ) {
		int width = GameHelper.getRightPanelX();
		int height = Assets.getScreenHeight();
		if ( state != 1 && state != 0 && state != 3 ) {
			int barHeight = height >> 3;
			view.paint( graphics );
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, width, barHeight );
			graphics.fillRect( 0, height - barHeight, width, barHeight );

			if ( state == 2 && GameHelper.pressedKeys == 50 && ( System.currentTimeMillis() & 1023L ) > 511L ) {
				int inset = width >> 5;
				GameHelper.mediumFont.drawString( graphics, "R", inset, inset, 20 );
			}
		} else {

			view.paint( graphics );
			// Caches the track area size and clips to it so the overlay cannot paint over the
			// right panel.
			screenW = GameHelper.getRightPanelX();
			screenH = Assets.getScreenHeight();
			graphics.setClip( 0, 0, screenW, screenH );
			view.paintOverlay( graphics );
			// Effect layer 4 is skipped while pressedKeys is 58.
			if ( GameHelper.pressedKeys != 58 ) {
				Effects.paintLayer( graphics, 4 );
			}
		}
	}
	
	public static boolean isComboActive() {
		if (comboState != 0) {
			return true;
		}

		return false;
	}

    public static void setRiderCount( int count ) {
        riderCount = count;
    }

    public static void setLifePool( int pool ) {
        lifePool = pool;
    }
}
