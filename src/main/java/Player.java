/*
 * Simulates a chain of riders, for the player or for a ghost, moving along the polyline in
 * TrackData using fixed-point values where 4096 is 1.0. The constructor and reset place the riders
 * behind track point 8, seed a five-point breadcrumb trail and allocate the power-up arrays, so
 * reset must have run before update, tickPowerUps or activatePowerUp. update consumes elapsed time
 * in 20 ms ticks: the lead rider is steered, landed or crashed against its current segment,
 * followers are laid along the breadcrumbs, and score and effects go to the static Game and
 * Effects state. Power-ups temporarily change forces, gravity and landing limits, and paint draws
 * the player's speed trail and riders from the positions update left.
 */
import javax.microedition.lcdui.Graphics;

public final class Player {

	/**
	 * Set in state 4 once the kick button is seen released after the tilt swing has started; a
	 * later press then ends state 4.
	 */
	public boolean flipRequested = false;

	/**
	 * 0 until the first swing in state 4, then flips between +1 and -1 every 600 ms; the sign
	 * chooses whether the tilt rises or falls.
	 */
	private int flipState;

	private int tiltAngle;

	private int shownPoints;

	/**
	 * Forward force while accelerating on segments whose normalX is below -1500; brakeForce is the
	 * forward force on all other segments.
	 */
	private int pedalForce;

	private int brakeForce;

	/**
	 * Per-tick drag: each velocity component loses damping/1024 of itself.
	 */
	private int damping;

	/**
	 * Backward force while braking; multiplied by 35 on entering state 3 or 4 and read again from
	 * Tuning.table when state 4 ends.
	 */
	private int tiltRate;

	/**
	 * Negative thresholds on the landing closing speed (and, negated, on speed for a forward
	 * stall); -10240000 is low enough that no check fires.
	 */
	public int upperLimit;

	public int lowerLimit;

	/**
	 * Per-rider values; index 0 is the lead that the physics moves, the others are placed from the
	 * breadcrumb trail.
	 */
	public int[] pointX;

	public int[] pointY;

	public int[] pointAngle;

	public int[] pointSegment;

	public int velocityX;

	public int velocityY;

	/**
	 * Unit normal of the lead's segment in 4096 scale, computed as (dy, -dx)/length; (0, -4096)
	 * belongs to a flat segment running toward +x.
	 */
	private int normalX;

	private int normalY;

	public int speed;

	/**
	 * Impact measure: grows by a sixteenth of each negative closing speed on the ground and decays
	 * by a sixteenth per tick.
	 */
	private int stress;

	public boolean onGround;

	public boolean steep;

	/**
	 * Counts ticks spent more than 2000 above the segment line and is cleared on each ground tick,
	 * so stallCount * 20 is the air time in ms.
	 */
	private int stallCount;

	/**
	 * Set when the lead lands after over 500 ms of counted air time; the next closing-speed check
	 * consumes it.
	 */
	private boolean bounced;

	public int riderCount;

	/**
	 * riderCount at the start of the latest update, so getLostCount reports riders lost during
	 * that call.
	 */
	private int startRiders;

	/**
	 * Total simulated ms; update keeps ticking while frameBudget, the total ms received, is ahead
	 * of it.
	 */
	public int frameTime;

	private int frameBudget;

	public int state;

	private int stateTicks;

	private int lastProgress;

	public int bonusPoints;

	private int score;

	/**
	 * Penalty of 819200 queued when a hard landing costs one rider, subtracted on the next scoring
	 * tick.
	 */
	private int pendingBonus;

	public byte[] riderLives;

	public int lifePool;

	public int trackEnd;

	public int cameraX;

	public int cameraY;

	private int lastX;

	/**
	 * Largest x advance in one non-steep tick, starting at 122880 (30.0).
	 */
	private int maxJump;

	/**
	 * Rises while steep or while stress is above 500 and falls otherwise, clamped to 0..20.
	 */
	private int landingTimer;

	public boolean isGhost = false;

	private boolean wantsAccelerate = false;

	private boolean wantsBrake = false;

	public boolean leaning = false;

	/**
	 * Cleared by power-up 6 so player input is ignored during its launch; set again when it ends.
	 */
	private boolean allowPedal = true;

	private boolean allowBrake = true;

	private int invulnerableTicks = 0;

	public Effects view;

	/** Input method of the race: 0 keys, 1 touch, 2 tilt; GameController picks the hint from it. */
	public int controlType;

	/** Set once right has been held. */
	public boolean accelerated;

	public int difficulty;

	/**
	 * Raised by speed and air streaks; both fall back to 1 when multiplierTimer runs out or a
	 * penalty is applied.
	 */
	private int pointsMultiplier = 1;

	private int levelMultiplier = 1;

	/**
	 * Edge latches so each streak raises its multiplier once: wasHigh clears only when speed drops
	 * to Tuning.lowerThreshold, wasFast whenever the air-streak test fails.
	 */
	private boolean wasHigh = false;

	private boolean wasFast = false;

	/**
	 * Set when a penalty is applied; blocks the stress bonus until stress falls to 500 or below.
	 */
	private boolean hasBoosted = false;

	private int multiplierTimer = 0;

	/**
	 * Added to velocityY each tick; 896 normally, 448 under power-up 5.
	 */
	private int gravity;

	public boolean alive;

	/**
	 * Set in state 0 when the lead is past trackEnd - 6, or past trackEnd - 12 but not -6; both
	 * suppress the forward-stall crash.
	 */
	private boolean nearFinish;

	private boolean nearFinishSoon;

	public int startX;

	private int startY;

	private int trailIndex = 0;

	/**
	 * Five breadcrumbs, each {x, y, segment, floor y, -, vertical velocity}, used as a ring with
	 * trailIndex at the newest.
	 */
	private int[][] trail = new int[5][6];

	/**
	 * ms until the next tilt swing in state 4; starts at 1800, then 600 per swing.
	 */
	private int crashTimer;

	/**
	 * A y value taken from the lead when state 4 begins; riders are raised from it during the
	 * tilt.
	 */
	private int crashX;

	/**
	 * Square of 491520 (120.0) in FixedMath scale, used with 448, half the normal gravity, in the
	 * launch formula of activatePowerUp.
	 */
	private static final int MAX_SLOPE = FixedMath.multiply(491520, 491520);

	/**
	 * Power-ups that tickPowerUps expires by timer; type 6 is not, and ends on a long-air landing
	 * instead.
	 */
	private static final boolean[] timedPowerUps = { true, true, true, true, true, true, false, true };

	public int powerUpCount;

	public boolean[] powerUpActive;

	/**
	 * Active power-ups in activation order, activeCount entries followed by -1 padding; types 2
	 * and 7 never enter it.
	 */
	public int[] powerUpOrder;

	public int activeCount;

	public int startCounter;

	public int[] powerUpTimers;

	/**
	 * Multiplies stress and air points; Tuning.pointsScale while power-up 2 is active, else 1.
	 */
	private int pointsScale;

	private int exitIndex;

	public boolean hitCheckpoint;

	/**
	 * While set, or while pendingTime is non-negative, an effect is spawned every 200 ms behind
	 * the last rider.
	 */
	private boolean showBanner;

	private int trailTimer;

	public int pendingTime;

	/**
	 * Ring of 50 rail positions and angles of the lead, head at historyHead, drawn as the speed
	 * trail; allocated only for the player.
	 */
	private int[] historyX;

	private int[] historyY;

	private int[] historyAngle;

	private int historyHead;

	private int trailLength;

	/**
	 * Extra white stripes in the trail, 0 to 4 from speed.
	 */
	private int trailBoost;

	/**
	 * Colours of the five outer stripes per side; paint indexes them 0..4 after the trailBoost
	 * white stripes.
	 */
	private static int[] TRAIL_COLORS = { 16448433, 15791140, 16501248, 16684800, 16678144 };

	public int mode;

	/**
	 * Sprite anchor of each rider, offset from its point; sized for three riders.
	 */
	private int[] railX = new int[3];

	private int[] railY = new int[3];

	public Player(int riderCount, int lifePool, int seed, boolean isGhost) {
		this.isGhost = isGhost;
		// Riders start at track point 8, and trackEnd stops 8 points before the last, leaving room
		// for lookups at pointSegment + 1 and the finish checks.
		int startTile = 8;
		int startTileY = TrackData.ys[startTile];
		trackEnd = TrackData.pointCount - 8;
		this.lifePool = lifePool;
		int livesLeft = lifePool;
		state = 0;
		stateTicks = 0;
		maxJump = 122880;
		// At least two riders are kept, so every per-rider array has two or more slots.
		if (riderCount < 2) {
			riderCount = 2;
		}
		frameBudget = 0;
		frameTime = 0;
		riderLives = new byte[riderCount];

		pointX = new int[riderCount];
		pointY = new int[riderCount];
		pointAngle = new int[riderCount];
		velocityX = 0;
		velocityY = 0;
		pointSegment = new int[riderCount];
		normalX = 0;
		normalY = -4096;
		speed = 0;
		onGround = true;
		steep = false;
		stallCount = 0;
		bounced = false;
		landingTimer = 0;
		// Each rider gets min(2, remaining) lives from a pool that starts at lifePool. With
		// lifePool 3 and three riders, they get 2, 1 and 0. Riders start 245760 apart, behind
		// tile 8.
		for (int r = 0; r < riderCount; r++) {
			int max = Math.min(2, livesLeft);
			livesLeft -= 2;
			max = Math.max(0, max);
			riderLives[r] = (byte) max;
			pointX[r] = -r * 245760 + TrackData.xs[startTile];
			pointY[r] = startTileY;
			pointAngle[r] = 0;
			pointSegment[r] = startTile;
		}
		lastX = pointX[0];
		// initialize trail (fixed length 5)
		final int trailLen = trail.length;
		for (int i = 0; i < trailLen; i++) {
			trail[i][0] = (i - trailLen + 1) * 245760 + TrackData.xs[startTile]; // x
			trail[i][1] = startTileY; // y
			trail[i][2] = 0; // segment
			trail[i][3] = startTileY; // lowest allowed y
			trail[i][5] = 0; // vertical velocity
		}
		// The last crumb, which sits exactly at tile 8, is the newest.
		trailIndex = trailLen - 1;

		this.riderCount = riderCount;
		startRiders = riderCount;
		syncCamera();
		// Difficulty must be set before the tuning lookups and restoreLimits below.
		if (this.isGhost) {
			difficulty = GameController.ghostDifficulty;
		} else {
			difficulty = GameController.playerDifficulty;
		}
		pedalForce = Tuning.table[difficulty][0];
		brakeForce = Tuning.table[difficulty][1];
		damping = Tuning.table[difficulty][2];
		tiltRate = Tuning.table[difficulty][3];
		restoreLimits();
		// reset repositions everything again and allocates the power-up arrays that update relies
		// on.
		reset();
	}

	/** Sets the landing limits for this difficulty and game state. */
	private void restoreLimits() {
		// Table values are scaled by 1024 and then by 1.75: a table value of -10 gives -10 * 1024
		// * 175 / 100 = -17920. Config.noLimit disables both, Game.state 4 uses row 2 whatever the
		// difficulty, and Game.state 2 disables only the lower limit.
		if (Config.noLimit) {
			upperLimit = -10240000;
			lowerLimit = -10240000;
		} else {
			if (Game.state == 4) {
				upperLimit = 175 * (Tuning.table[2][4] << 10) / 100;
				lowerLimit = 175 * (Tuning.table[2][5] << 10) / 100;
			} else {
				upperLimit = 175 * (Tuning.table[difficulty][4] << 10) / 100;
				if (Game.state == 2) {
					lowerLimit = -10240000;
				} else {
					lowerLimit = 175 * (Tuning.table[difficulty][5] << 10) / 100;
				}
			}
		}
	}

	public void reset() {
		int startTile = 8;
		int startTileY = TrackData.ys[startTile];
		trackEnd = TrackData.pointCount - 8;
		state = 0;
		maxJump = 122880;
		stateTicks = 0;
		frameBudget = 0;
		frameTime = 0;
		velocityX = 0;
		velocityY = 0;
		normalX = 0;
		normalY = -4096;
		speed = 0;
		onGround = true;
		steep = false;
		stallCount = 0;
		bounced = false;
		landingTimer = 0;
		for (int r = 0; r < riderCount; r++) {
			pointX[r] = -r * 245760 + TrackData.xs[startTile];
			pointY[r] = startTileY;
			pointAngle[r] = 0;
			pointSegment[r] = startTile;
		}
		lastX = pointX[0];
		syncCamera();
		// Unlike the constructor, every segment index restarts at 0; update's forward scan then
		// walks the lead's segment up to its position, and followers take theirs from the trail.
		for (int r = 0; r < riderCount; r++) {
			pointSegment[r] = 0;
		}
		// initialize trail (fixed length 5)
		final int trailLen = trail.length;
		for (int i = 0; i < trailLen; i++) {
			trail[i][0] = (i - trailLen + 1) * 245760 + TrackData.xs[startTile]; // x
			trail[i][1] = startTileY; // y
			trail[i][2] = 0; // segment
			trail[i][3] = startTileY; // lowest allowed y
			trail[i][5] = 0; // vertical velocity
		}
		trailIndex = trailLen - 1;

		shownPoints = 0;
		score = 0;
		// Fresh arrays drop any active power-up without running deactivatePowerUp.
		powerUpActive = new boolean[8];
		powerUpOrder = new int[8];
		powerUpTimers = new int[8];
		activeCount = 0;
		for (int i = 0; i < 8; i++) {
			powerUpOrder[i] = -1;
		}
		pointsScale = 1;

		powerUpCount = 0;
		showBanner = false;
		pendingTime = -1;
		hitCheckpoint = false;
		if (!isGhost) {
			// The history arrays exist only for the player, not the ghost. Every use of them is
			// guarded by !isGhost.
			if (historyX == null) {
				// Allocated once and reused across resets.
				historyX = new int[50];
				historyY = new int[50];
				historyAngle = new int[50];
			}
			historyHead = 0;
			mode = 0;
		}
		gravity = 896;
		alive = true;
	}

	public final int getProgressDelta() {
		// The change in shownPoints during the last physics tick, since lastProgress is saved at
		// the start of each one.
		return shownPoints - lastProgress;
	}

	public final int getDistance() {
		return shownPoints >> 12;
	}

	/** Speed in display units (speed * 30 >> 12), the scale the trail and the finish brake use. */
	public final int getSpeed() {
		// Example: speed 40960 (10.0) gives 300.
		return speed * 30 >> 12;
	}

	public final int getScore() {
		return score;
	}

	public final int getLostCount() {
		return startRiders - riderCount;
	}

	public final void addHeight(int value) {
		bonusPoints += value * 100 / 100;
	}

	public final void addScore(int value) {
		// view must be set before this is called.
		view.addScore(value);
		score += value;
	}

	public final boolean isCrashed() {
		// Dead (state 3), or in state 1 or 2 for more than 1500 ms, which is from the 76th tick
		// on.
		if (isDead()) {
			return true;
		}
		if (state != 0 && state != 4 && stateTicks * 20 > 1500) {
			return true;
		}
		return false;
	}

	public final void setProgress() {
		shownPoints = bonusPoints;
	}

	public final boolean isDead() {
		if (state == 3) {
			return true;
		}
		return false;
	}

	public final boolean isAirborne() {
		if (state == 1 || state == 2) {
			return true;
		}
		return false;
	}

	public final void syncCamera() {
		// The camera holds still in states 1 and 2 and catches up on the first tick outside them.
		if (!isAirborne()) {
			cameraX = pointX[0];
			cameraY = pointY[0];
		}
	}

	public final void update(int elapsed) {
		// Runs whole 20 ms ticks until frameTime reaches frameBudget. With both at 0 and elapsed
		// 50, ticks start at 0, 20 and 40, leaving frameTime at 60; a following call with elapsed
		// 10 brings frameBudget to 60 and runs none.
		frameBudget += elapsed;
		// Snapshots taken once per call for getLostCount, getTravelled and getVerticalDrop.
		startRiders = riderCount;
		startX = pointX[0];
		startY = pointY[0];

		// Ends up as the number of physics ticks run in this call.
		Effects.frameCounter = 0;
		while (frameBudget > frameTime) {
			if (!isGhost) {
				Game.saveInputFlags();
			}

			// State 4 holds the chain still and rocks it: after crashTimer first runs out (1800
			// ms), the tilt swings every 600 ms between 0 and 45 degrees. Leaving needs the kick
			// button seen released after the first swing, then pressed.
			if (state == 4) {
				speed = 0;
				crashTimer -= 20;
				boolean kickPressed = isGhost && Game.isHeldB() || !isGhost && Game.isPressedB();
				if (!kickPressed && flipState != 0) {
					flipRequested = true;
				}
				if (!kickPressed || !flipRequested) {
					wantsAccelerate = false;
					wantsBrake = true;
					if (!isGhost) {
						Effects.sfx.pulse(20);
					}
					if (crashTimer < 0) {
						if (flipState == 0) {
							flipState = 1;
						} else {
							flipState = -flipState;
						}
						crashTimer = 600;
					}
					// phase grows 0..600 on a positive swing and shrinks on a negative one; phase
					// 300 gives tiltAngle 22 and rider angle 17.
					int phase = 600 - crashTimer;
					if (flipState < 0) {
						phase = crashTimer;
					}
					tiltAngle = 0;
					if (flipState != 0) {
						tiltAngle = phase * 45 / 600;
						for (int r = 0; r < riderCount; r++) {
							pointAngle[r] = (tiltAngle << 3) / 10;
							// Riders further forward are lifted more, by 15 * sin * (riderCount -
							// r).
							pointY[r] = crashX - 15 * (Geometry.sin(tiltAngle) * (riderCount - r));
						}
						if (!isGhost) {
							Effects.sfx.setPitch(3 + tiltAngle / 10);
						}
					}
				} else {
					// The kick returns to state 0 with tiltRate restored and launches at
					// Tuning.kickSpeed, the upward part growing with the lead's angle over 45; the
					// physics below runs in this same tick.
					state = 0;
					stateTicks = 0;
					tiltRate = Tuning.table[difficulty][3];
					Effects.beginRun(isGhost ? 1 : 0);
					velocityX = Tuning.kickSpeed;
					velocityY = -Tuning.kickSpeed * pointAngle[0] / 45;
					mode = 2;
					Game.view.bannerAnim.setFrame(0);
					Game.view.startX = pointX[0];
					Game.view.startY = pointY[0];
					Game.view.ready = true;
				}
			} else {
				if (isGhost) {
					// The ghost is driven by held buttons; the player by pressed ones, each gated
					// by allowPedal or allowBrake.
					wantsAccelerate = Game.isHeldB();
					wantsBrake = Game.isHeldA();
				} else {
					wantsAccelerate = allowPedal && Game.isPressedB();
					wantsBrake = allowBrake && Game.isPressedA();
				}
			}
			if (state != 4) {
				Effects.frameCounter++;
				stateTicks++;
				lastProgress = shownPoints;
				// State 1 is free fall: every rider shares one velocity and each angle turns one
				// degree per tick, wrapping above 360.
				if (state == 1) {
					velocityY += gravity;
					velocityX -= (damping * velocityX) >> 10;
					velocityY -= (damping * velocityY) >> 10;
					updateSpeed();
					for (int r = 0; r < riderCount; r++) {
						pointX[r] += velocityX;
						pointY[r] += velocityY;
						int tmp = pointAngle[r];
						tmp++;
						while (tmp > 360) {
							tmp -= 360;
						}
						pointAngle[r] = tmp;
					}
				} else if (state != 2) {
					// Advances the lead's segment while the next track point lies behind it: dot
					// projects the offset to that point on the segment direction, or uses x alone
					// when steep on an upward-facing segment. Offsets are shifted down by 2 before
					// the 4096-scale products to stay in int range, and each step recomputes the
					// normal.
					while (true) {
						int nextIndex = pointSegment[0] + 1;
						// Stores Tuning.bridgeHoldTime in TrackData.sums for the upcoming point,
						// separately for player (key 0) and ghost (key 1), when the entry is 0 and
						// TrackData.isSelected accepts it.
						int visitKey = isGhost ? 1 : 0;
						if (TrackData.sums[visitKey][nextIndex] == 0 && TrackData.isSelected(this, nextIndex)) {
							TrackData.sums[visitKey][nextIndex] = Tuning.bridgeHoldTime;
						}
						int t1 = (TrackData.xs[nextIndex] - pointX[0]) >> 2;
						int t2 = (TrackData.ys[nextIndex] - pointY[0]) >> 2;
						int dot = 0;
						if (!steep || normalY >= 0) {
							dot = -((t1 * normalY) >> 12) + ((t2 * normalX) >> 12);
						} else {
							dot = t1;
						}
						if (!(dot < 0)) {
							break;
						}
						pointSegment[0]++;
						int idx = pointSegment[0];
						int dx = TrackData.xs[idx + 1] - TrackData.xs[idx];
						int dy = TrackData.ys[idx + 1] - TrackData.ys[idx];
						int len = Geometry.distance(dx, dy);
						normalX = FixedMath.divide(dy, len);
						normalY = FixedMath.divide(-dx, len);
					}

					int effectiveGravity = gravity;
					// Power-up 3 cancels gravity on downward-facing segments (normalY > 0).
					if (powerUpActive[3] && normalY > 0) {
						effectiveGravity = 0;
					}
					velocityY += effectiveGravity;

					int idx = pointSegment[0];
					// Signed distance from the segment line along the normal, shifted down by 4;
					// zero or negative counts as ground contact, and power-up 3 always does.
					int dx = (pointX[0] - TrackData.xs[idx]) >> 4;
					int dy = (pointY[0] - TrackData.ys[idx]) >> 4;
					int dot = ((dx * normalX) >> 12) + ((dy * normalY) >> 12);
					onGround = powerUpActive[3] || dot <= 0;
					if (!onGround) {
						if (dot > 2000) {
							stallCount++;
						}
						// Falling off: on a segment whose normal does not point toward +x, facing
						// down or with the lead below the segment start, after over 300 ms of
						// counted air time.
						if (normalX <= 0 && (normalY >= 0 || (normalY < 0 && pointY[0] > TrackData.ys[idx])) && stallCount * 20 > 300) {
							alive = false;
							fall(true);
						}
					} else {
						// Landing on a flagged segment ends the run. Otherwise trailing riders on
						// segments both flagged and selected are removed from the back, stopping
						// at the first one that is not.
						if (state != 1 && TrackData.isFlagged(this, idx)) {
							alive = false;
							fall(true);
							onGround = false;
						} else if (riderCount > 1) {
							int dropped = 0;
							for (int r = riderCount - 1; r > 0 && TrackData.isFlagged(this, pointSegment[r])
									&& TrackData.isSelected(this, pointSegment[r]); r--) {
								removeRider(r, true);
								if (!isGhost) {
									dropped++;
								}
							}
							if (dropped > 0) {
								Assets.vibrate(200);
							}
						}
						// A landing after over 500 ms in the air arms the closing-speed check
						// below, clears the banner, re-enables input under power-up 5 and ends
						// power-up 6.
						if (stallCount * 20 > 500) {
							bounced = true;
							invulnerableTicks = 300;
							if (showBanner) {
								showBanner = false;
							}

							if (powerUpActive[5]) {
								allowPedal = true;
								allowBrake = true;
								gravity = 448;
							}
							if (powerUpActive[6]) {
								deactivatePowerUp(6);
							}
						}

						stallCount = 0;
					}
					leaning = false;
					// Steep means more than 1200 above the segment line, or power-up 6; forces and
					// the heading blend are then skipped.
					steep = dot > 1200 || powerUpActive[6];
					if (!steep) {
						int force = 0;
						if (wantsAccelerate) {
							// Braking applies only on upward-facing segments and sets leaning.
							force = normalX < -1500 ? pedalForce : brakeForce;
						} else if (wantsBrake && normalY < 0) {
							force = -tiltRate;
							leaning = true;
						}
						// Velocity along the segment direction is zero or backward on an
						// upward-facing segment. If speed is above -upperLimit and the finish is
						// not near, every rider is dropped and the chain goes to state 2; either
						// way the lead stops, and only a forward force moves it off again.
						if (-normalY * velocityX + normalX * velocityY <= 0 && normalY < 0) {
							if (TrackData.isFlagged(this, idx)) {
								alive = false;
								fall(false);
							} else {
								if (speed > -upperLimit && !nearFinishSoon && !nearFinish) {
									if (!isGhost) {
										Assets.vibrate(200);
									}
									if (!isGhost) {
										Assets.playShort(131075);
									}
									while (riderCount > 0) {
										riderCount--;
										dropRider(riderCount, true);
									}
									markCrashed();
								}
								velocityX = 0;
								velocityY = 0;
								speed = 0;
								if (force > 0) {
									velocityX -= (force * normalY) >> 5;
									velocityY += (force * normalX) >> 5;
									updateSpeed();
								}
							}
						} else {
							// Force acts along the segment direction: on a flat segment, normal
							// (0, -4096), velocityX grows by force * 128. A brake that brings
							// speed under 5120 stops the lead outright.
							velocityX -= (force * normalY) >> 5;
							velocityY += (force * normalX) >> 5;
							updateSpeed();
							if (speed < 5120 && force < 0) {
								velocityX = 0;
								velocityY = 0;
								speed = 0;
							}
						}
						// On the ground the angle moves a quarter of the way (1024/4096) toward
						// the next point's heading each tick; when steep, a sixteenth toward the
						// velocity direction.
						pointAngle[0] = blendAngle(TrackData.headings[pointSegment[0] + 1], pointAngle[0], 1024);
					} else {
						pointAngle[0] = blendAngle(computeAngle(velocityX, velocityY, pointAngle[0]), pointAngle[0], 256);
					}

					int slideAccelX = 0;
					int slideAccelY = 0;
					if (onGround) {
						// closingSpeed is the velocity along the normal, negative when moving into
						// the surface. After a long-air landing, below lowerLimit drops all riders
						// and crashes; below upperLimit with more than one rider drops the last
						// and queues a penalty.
						int closingSpeed = ((velocityX * normalX) >> 12) + ((velocityY * normalY) >> 12);
						if (bounced) {
							if (closingSpeed < lowerLimit) {
								if (!isGhost) {
									Assets.vibrate(400);
								}
								if (!isGhost) {
									Assets.playShort(131075);
								}
								while (riderCount > 0) {
									riderCount--;
									dropRider(riderCount, true);
								}
								markCrashed();
							} else if (closingSpeed < upperLimit && riderCount > 1) {
								if (!isGhost) {
									Assets.vibrate(200);
								}
								if (!isGhost) {
									Assets.playShort(131075);
								}
								pendingBonus = 819200;
								riderCount--;
								dropRider(riderCount, true);
							}
							bounced = false;
						}
						stress -= closingSpeed < 0 ? closingSpeed >> 4 : 0;
						// Below 1024, a correction pulls the normal velocity toward 640, added
						// after this tick's move. Example: closingSpeed -2000 gives adj -2640,
						// adding 2640 along the normal.
						if (closingSpeed < 1024) {
							int adj = closingSpeed - 640;
							slideAccelX = 0 - ((adj * normalX) >> 12);
							slideAccelY = 0 - ((adj * normalY) >> 12);
						}
					}
					stress -= stress >> 4;
					// Power-up 5 removes drag while in the air.
					if (!powerUpActive[5] || onGround) {
						velocityX -= (damping * velocityX) >> 10;
						velocityY -= (damping * velocityY) >> 10;
					}
					updateSpeed();
					pointX[0] += velocityX;
					pointY[0] += velocityY;
					velocityX += slideAccelX;
					velocityY += slideAccelY;

					// Power-up 3 turns backward motion on upward-facing segments into forward
					// motion.
					if (powerUpActive[3] && normalY < 0 && velocityX < 0) {
						velocityX = -velocityX;
					}
					// Keeps the lead on the track. On upward-facing segments it is placed on the
					// line through points idx-1 and idx, solved along x when that piece is wider
					// than tall and the lead is not moving backward, else along y. Otherwise a
					// negative normal offset is cancelled, or under power-up 3 rightward motion
					// stops and the lead is snapped to that line.
					if (onGround) {
						idx = pointSegment[0];
						int rx = pointX[0] - TrackData.xs[idx];
						int ry = pointY[0] - TrackData.ys[idx];
						if (normalY < 0) {
							int sx = TrackData.xs[idx] - TrackData.xs[idx - 1];
							int sy = TrackData.ys[idx] - TrackData.ys[idx - 1];
							int t = 0;
							if (Math.abs(sx) > Math.abs(sy) && velocityX >= 0) {
								if (sx != 0) {
									t = FixedMath.divide(rx, sx);
								}
								pointY[0] = TrackData.ys[idx] + FixedMath.multiply(t, sy);
							} else {
								if (sy != 0) {
									t = FixedMath.divide(ry, sy);
								}
								if (powerUpActive[3] && FixedMath.multiply(t, sx) < 0) {
									dot = ((rx * normalX) >> 12) + ((ry * normalY) >> 12);
									pointX[0] -= (dot * normalX) >> 12;
									pointY[0] -= (dot * normalY) >> 12;
								} else {
									pointX[0] = TrackData.xs[idx] + FixedMath.multiply(t, sx);
								}
							}
						} else {
							int clampDot = ((rx * normalX) >> 12) + ((ry * normalY) >> 12);
							if (clampDot < 0) {
								pointX[0] -= (clampDot * normalX) >> 12;
								pointY[0] -= (clampDot * normalY) >> 12;
							} else if (powerUpActive[3]) {
								if (velocityX > 0) {
									velocityX = 0;
								}
								int ux = TrackData.xs[idx - 1] - TrackData.xs[idx];
								int uy = TrackData.ys[idx - 1] - TrackData.ys[idx];
								int u = 0;
								if (Math.abs(ux) > Math.abs(uy) && velocityX <= 0) {
									if (ux != 0) {
										u = FixedMath.divide(rx, ux);
									}
									pointY[0] = TrackData.ys[idx] + FixedMath.multiply(u, uy);
								} else {
									if (uy != 0) {
										u = FixedMath.divide(ry, uy);
									}
									pointX[0] = TrackData.xs[idx] + FixedMath.multiply(u, ux);
								}
							}
						}
					}

					// A new breadcrumb is laid once the lead is more than 245760 from the newest
					// in this distance scale, placed toward the lead at t = 245760 / (dist >> 12)
					// of the way in 4096 scale; the leftover distance is kept.
					int trailDX = (pointX[0] - trail[trailIndex][0]) >> 6;
					int trailDY = (pointY[0] - trail[trailIndex][1]) >> 6;
					int dist = Geometry.sqrt(trailDX * trailDX + trailDY * trailDY);
					if (dist > 245760) {
						int oldX = trail[trailIndex][0] >> 12;
						int oldY = trail[trailIndex][1] >> 12;
						trailIndex = (trailIndex + 1) % trail.length;
						int t = 245760 / (dist >> 12);
						int s = 4096 - t;
						trail[trailIndex][0] = (pointX[0] >> 12) * t + oldX * s;
						trail[trailIndex][1] = (pointY[0] >> 12) * t + oldY * s;
						trail[trailIndex][2] = pointSegment[0];
						trail[trailIndex][5] = 0;
						int floorY;
						if (steep) {
							// ground height below the new trail point; near-vertical segments give a far-off limit
							int seg = pointSegment[0];
							int segY = TrackData.ys[seg];
							int segX = TrackData.xs[seg];
							int nextY = TrackData.ys[seg + 1];
							int run = (TrackData.xs[seg + 1] - segX) >> 6;
							floorY = run < 64 ? (run == 0 ? -16777216 : 16777216)
									: (((nextY - segY) * ((trail[trailIndex][0] - segX) / run)) >> 6) + segY;
						} else {
							floorY = trail[trailIndex][1];
						}
						// The floor is never less than the crumb's own y.
						trail[trailIndex][3] = floorY;
						if (trail[trailIndex][3] < trail[trailIndex][1]) {
							trail[trailIndex][3] = trail[trailIndex][1];
						}
						dist -= 245760;
					}
					// t is the lead's progress past the newest crumb as a 4096 fraction: dist
					// 122880 gives t 2048. Rider r sits between crumbs r and r-1 back from the
					// newest, with weights s and t.
					int t = dist / 60;
					int s = 4096 - t;

					int newX = 0;
					int newY = 0;
					int headIdx = trailIndex;
					int prevDX = trail[headIdx][0] >> 12;
					int prevDY = trail[headIdx][1] >> 12;
					for (int r = 1; r < riderCount; r++) {
						headIdx--;
						if (headIdx < 0) {
							headIdx = trail.length - 1;
						}
						newX = trail[headIdx][0] >> 12;
						newY = trail[headIdx][1] >> 12;
						pointX[r] = newX * s + prevDX * t;
						pointY[r] = newY * s + prevDY * t;
						pointSegment[r] = trail[headIdx][2];
						prevDX = newX;
						prevDY = newY;
					}
					// Each follower faces the rider ahead; vectors shorter than 0.5 keep the old
					// angle.
					for (int r = 1; r < riderCount; r++) {
						pointAngle[r] = computeAngle(pointX[r - 1] - pointX[r], pointY[r - 1] - pointY[r], pointAngle[r]);
					}
					// Crumbs fall under gravity, half of it while the lead is off the ground, and
					// stop at their floor; skipped on downward-facing segments under power-up 3.
					if (normalY <= 0 || !powerUpActive[3]) {
						for (int c = 0; c < trail.length; c++) {
							trail[c][5] += onGround ? gravity : gravity >> 1;
							trail[c][1] += trail[c][5];
							trail[c][1] = Math.min(trail[c][3], trail[c][1]);
						}
					}
					// Scoring runs only for the player, not while GameController waits for input
					// and not while GameHelper.pressedKeys is 58.
					if (!isGhost && !GameController.isWaitingInput() && GameHelper.pressedKeys != 58) {
						if (!isGhost && stress > Game.maxStress) {
							Game.maxStress = stress;
						}
						if (multiplierTimer > 0) {
							multiplierTimer -= 20;
							if (multiplierTimer <= 0) {
								pointsMultiplier = 1;
								levelMultiplier = 1;
							}
						}
						if (pendingBonus > 0) {
							addHeight(-pendingBonus);
							pendingBonus = 0;
							hasBoosted = true;
							pointsMultiplier = 1;
							levelMultiplier = 1;
							if (bonusPoints < 0) {
								bonusPoints = 0;
							}
						} else {
							// Crossing Tuning.upperThreshold raises pointsMultiplier once; it
							// rearms only after speed falls to Tuning.lowerThreshold.
							if (speed >= Tuning.upperThreshold) {
								if (!wasHigh) {
									pointsMultiplier++;
									multiplierTimer = 5000;
									wasHigh = true;
								}
							} else if (speed <= Tuning.lowerThreshold) {
								wasHigh = false;
							}
							// At least 2000 ms in the air above speed 2048 raises levelMultiplier
							// once per streak.
							if (!onGround && stallCount * 20 >= 2000 && speed > 2048) {
								if (!wasFast) {
									levelMultiplier++;
									multiplierTimer = 5000;
									wasFast = true;
								}
							} else {
								wasFast = false;
							}
							// Added every tick that stress is above 500 unless a penalty set
							// hasBoosted, scaled by lifePool and pointsScale.
							if (stress > 500) {
								if (!hasBoosted) {
									addHeight(stress * Tuning.stressPoints * (lifePool * pointsScale));
								}
							} else {
								hasBoosted = false;
							}
							if (stallCount > 0) {
								addHeight(20 * (Tuning.airPoints << 12) / Tuning.airPointsDivisor * (lifePool * pointsScale));
							}
						}
						if (bonusPoints != shownPoints) {
							int diff = bonusPoints - shownPoints;
							// shownPoints closes a quarter of the gap per tick, with a step of at
							// least 1. A gap of 100 moves by 25, then by 18.
							int step = Math.max(1, Math.abs(diff) >> 2);
							if (diff > 0) {
								shownPoints += step;
							} else {
								shownPoints -= step;
							}
						}
					}
					// Records the largest single-tick x advance and, for the player, its length in
					// TrackData.scaleUnit into Game.longestJump.
					if (!steep) {
						int tmpX = pointX[0];
						int delta = tmpX - lastX;
						lastX = tmpX;
						if (delta > maxJump) {
							maxJump = delta;
							if (!isGhost) {
								int maxJumpDistance = FixedMath.multiply(maxJump, TrackData.scaleUnit);
								if (maxJumpDistance > Game.longestJump) {
									Game.longestJump = maxJumpDistance;
								}
							}
						}
					}
					landingTimer += !steep && stress <= 500 ? -1 : +1;
					landingTimer = Math.min(landingTimer, 20);
					landingTimer = Math.max(landingTimer, 0);
					// Only in state 0. Passing the flag, at or past Effects.flagIndex - 5 and
					// within Effects.flagRange, starts state 4 with an 1800 ms wait; passing
					// trackEnd - 6 enters state 3, which isDead reports. tiltRate grows 35 times
					// either way.
					if (state == 0) {
						nearFinish = pointSegment[0] > trackEnd - 6;
						nearFinishSoon = !nearFinish && pointSegment[0] > trackEnd - 12;
						boolean passed = Effects.flagIndex > -1 && !Effects.flagged[isGhost ? 1 : 0] && pointSegment[0] >= Effects.flagIndex - 6 + 1
								&& Effects.flagX - pointY[0] <= Effects.flagRange;
						if (nearFinish || passed) {
							stateTicks = 0;
							tiltRate *= 35;
							if (nearFinish) {
								state = 3;
							} else {
								state = 4;
								if (!isGhost) {
									Effects.flagHeld = false;
								}
								crashTimer = 1800;
								crashX = pointY[0] + (Effects.flagRange >> 12) * 3 / 10;
							}
						} else if (nearFinishSoon) {
							// Approaching the finish, velocityX loses speed30/40 percent per tick:
							// at display speed 200 it keeps 95%.
							int brake = 100 - ((speed * 30) >> 12) / 40;
							velocityX = velocityX * brake / 100;
						}
						int tilt = ((speed * 30) >> 12);
						// A near-vertical angle (85 to 95) at display speed over 100 plays a sound
						// and vibrates.
						if (!isGhost && pointAngle[0] >= 85 && pointAngle[0] <= 95 && tilt > 100) {
							Assets.playShort(131073);
							Assets.vibrate(200);
						}
					}
				}
			}
			syncCamera();
			if (!isGhost) {
				view.tick(20);
			}
			// Time accounting runs after every tick, state 4 included.
			frameTime += 20;
			invulnerableTicks -= 20;
			if (showBanner || pendingTime >= 0) {
				trailTimer -= 20;
				if (pendingTime >= 0) {
					pendingTime -= 20;
				}
				// Spawns effect 1 every 200 ms, 30 units (122880) behind the last rider along its
				// angle.
				if (trailTimer < 0 && riderCount > 0) {
					trailTimer = 200;
					int riderIdx = riderCount - 1;
					int nx = pointX[riderIdx] - FixedMath.multiply(Geometry.cos(pointAngle[riderIdx]), 122880);
					int ny = pointY[riderIdx] + FixedMath.multiply(Geometry.sin(pointAngle[riderIdx]), 122880);
					Effects.spawn(1, nx, ny, 4);
				}
			}
			if (!isGhost && riderCount > 0) {
				for (int r = 0; r < riderCount; r++) {
					int sx = Geometry.sin(pointAngle[r]);
					int cx = Geometry.cos(pointAngle[r]);
					// Rail points sit 24 units back along the rider's angle and 16 across it;
					// paint draws riders there and the lead's feeds the trail history.
					railX[r] = pointX[r] - 24 * cx - (sx << 4);
					railY[r] = pointY[r] + 24 * sx - (cx << 4);
				}
				int speed30 = (speed * 30) >> 12;
				// Display speed 150 to 300 gives trailBoost 0 to 4, keeping TRAIL_COLORS indexes
				// in range; below 150 no trail is drawn and mode 2, set by the kick, reverts to 0.
				if (speed30 >= 150) {
					if (speed30 > 300) {
						speed30 = 300;
					}
					trailBoost = (speed30 - 150) / 37;
					trailLength = 10 + trailBoost;
				} else {
					trailLength = 0;
					if (mode == 2) {
						mode = 0;
					}
				}
				int newHeadX = railX[0];
				int newHeadY = railY[0];
				int newHeadAngle = pointAngle[0];
				if (!isGhost) {
					// A new slot opens only when the lead's angle changes; otherwise the head
					// slot's position is overwritten, so a straight run stays one entry.
					if (historyAngle[historyHead] != newHeadAngle) {
						historyHead = (historyHead + 1) % 50;
						historyAngle[historyHead] = newHeadAngle;
					}
					historyX[historyHead] = newHeadX;
					historyY[historyHead] = newHeadY;
				}
			}
			int spd30 = (speed * 30) >> 12;
			// Effect 7 spawns at the lead's rail point each tick once it has moved over 10 units
			// right in this call at display speed 150 or more.
			if (pointX[0] - startX > 40960 && spd30 >= 150) {
				int sx = Geometry.sin(pointAngle[0]);
				int cx = Geometry.cos(pointAngle[0]);
				Effects.spawn(7, pointX[0] - 24 * cx - (sx << 4), pointY[0] + 24 * sx - (cx << 4), 0);
			}
		}
	}

	public final int getTravelled() {
		// Positive when the lead moved toward smaller x since the start of the latest update.
		return startX - pointX[0];
	}

	public final int getVerticalDrop() {
		return startY - pointY[0];
	}

	private static int computeAngle(int dx, int dy, int fallback) {
		// Geometry.angle's 4096-scaled result is turned into degrees by 360 * a >> 12, offset by
		// 270 and wrapped once above 360; vectors shorter than FixedMath.fraction(5, 10) return
		// fallback.
		int length = Geometry.distance(dx, dy);
		if (length < FixedMath.fraction(5, 10)) {
			return fallback;
		}
		int angle = (270 + ((360 * Geometry.angle(FixedMath.divide(dx, length), FixedMath.divide(dy, length), false)) >> 12));
		if (angle > 360) {
			angle -= 360;
		}
		return angle;
	}

	private static int blendAngle(int target, int current, int weight) {
		// Moves current toward target by weight/4096 the shorter way round. Example: current 350,
		// target 10, weight 1024: current becomes -10 and the result is (-30720 + 10240) >> 12 =
		// -5, so results can be negative.
		int blend = 4096 - weight;
		if (Math.abs(current - target) > 180) {
			if (current > target) {
				current -= 360;
			} else {
				target -= 360;
			}
		}
		return (current * blend + target * weight) >> 12;
	}

	private final void updateSpeed() {
		// Octagonal estimate: the larger component plus 13/32 of the smaller. vx = vy = 4096 gives
		// 5760 against a true 5793.
		int absVX = Math.abs(velocityX);
		int absVY = Math.abs(velocityY);
		int maxVel = absVX;
		int minVel = absVY;
		if (maxVel < minVel) {
			maxVel = absVY;
			minVel = absVX;
		}
		speed = maxVel + ((13 * minVel) >> 5);
		if (!isGhost && speed > Game.topSpeed) {
			Game.topSpeed = speed;
		}
	}

	public final int getPointX(int rider) {
		return pointX[rider];
	}

	public final int getPointY(int rider) {
		return pointY[rider];
	}

	public final boolean isStunting() {
		if (leaning && state != 4 && !isDead()) {
			return true;
		}
		return false;
	}

	private void fall(boolean deepFall) {
		// Removing the last rider makes removeRider call fall again; that nested call finds no
		// riders and only repeats the state change and feedback.
		state = 1;
		stateTicks = 0;
		while (riderCount > 0) {
			removeRider(riderCount - 1, deepFall);
		}
		if (!isGhost) {
			Assets.vibrate(400);
		}
		if (!isGhost) {
			Assets.playShort(131075);
		}
	}

	public final void removeRider(int rider, boolean inAir) {
		// riderCount drops before dropRider, so callers pass the index being removed, working from
		// the back.
		riderCount--;
		dropRider(rider, inAir);

		if (riderCount == 0) {
			fall(inAir);
		}
	}

	public final void activatePowerUp(int type) {
		// Types 2 and 7 never enter powerUpOrder; other types are appended only while inactive.
		// Every call refreshes the timer.
		if (type == 7 || type == 2) {
		} else if (!powerUpActive[type]) {
			powerUpOrder[activeCount] = type;
			activeCount++;
			powerUpCount++;
		}
		powerUpActive[type] = true;
		powerUpTimers[type] = Tuning.powerUpDurations[type];
		switch (type) {
		case 0:
			// Deactivation reads the unscaled table values back.
			pedalForce = Tuning.table[difficulty][0] * Tuning.pedalPercent / 100;
			brakeForce = Tuning.table[difficulty][1] * Tuning.brakePercent / 100;
			damping = Tuning.table[difficulty][2] * Tuning.dampingPercent / 100;
			mode = 1;
			break;
		case 2:
			pointsScale = Tuning.pointsScale;
			break;
		case 3:
			// Types 3 and 4 disable both landing limits until deactivation calls restoreLimits.
			upperLimit = -10240000;
			lowerLimit = -10240000;
			break;
		case 4:
			upperLimit = -10240000;
			lowerLimit = -10240000;
			break;
		case 5:
		case 6:
			if (type == 6) {
				allowPedal = false;
				allowBrake = false;
				int rightEdge = TrackData.pointCount;
				int rem = pointSegment[0];
				exitIndex = pointSegment[0];
				// Looks for the next run of flagged segments. exitStart is the segment just before
				// the run, and exitEnd is the first unflagged segment after it. If either search
				// reaches the last track point, the power-up is deactivated immediately.
				while (exitIndex < rightEdge && !TrackData.isFlagged(this, exitIndex)) {
					exitIndex++;
				}
				if (exitIndex == rightEdge) {
					deactivatePowerUp(type);
					return;
				} else {
					int exitStart = exitIndex - 1;
					while (exitIndex < rightEdge && TrackData.isFlagged(this, exitIndex)) {
						exitIndex++;
					}
					if (exitIndex == rightEdge) {
						deactivatePowerUp(type);
						return;
					} else {
						int exitEnd = exitIndex;
						// h is the height from the point before the flagged run to the first point
						// after it, less 229376 (56 units), and for type 6 less a further
						// Tuning.jumpCutPercent of that margin. velocityY has the shape (h - 448 *
						// T * T) / T with T = 491520 (120.0), so gravity of 896 per tick brings
						// the vertical offset to about h after 120 ticks.
						int h = TrackData.getY(exitEnd) - TrackData.getY(exitStart) - 229376;
						if (type == 6) {
							h -= Tuning.jumpCutPercent * 229376 / 100;
						}
						velocityY = FixedMath.divide(h - FixedMath.multiply(448, MAX_SLOPE), 491520);
						if (type == 5) {
							int w = TrackData.xs[exitIndex] - TrackData.xs[rem] + 229376;
							velocityX = FixedMath.divide(w, 491520);
						} else {
							addHeight(409600 * riderCount);
						}
					}
				}
				// No drag during the launch; deactivation restores it.
				damping = 0;
			} else {
				gravity = 448;
			}
			// A failed search returns earlier, so the banner shows only after a launch or for type
			// 5.
			showBanner = true;
			break;
		}
	}

	private void deactivatePowerUp(int type) {
		int segment;
		int i;
		if (type == 7 || type == 2) {
		} else {
			// Clears the type's entries, then one pass shifts later entries left into the hole:
			// [3, -1, 5, -1, ...] becomes [3, 5, -1, ...].
			for (i = 0; i < 8; i++) {
				if (powerUpOrder[i] == type) {
					powerUpOrder[i] = -1;
					activeCount--;
				}
			}
			// The entries after the removed slot move one place left.
			for (i = 0; i < 7; i++) {
				if (powerUpOrder[i] == -1) {
					powerUpOrder[i] = powerUpOrder[i + 1];
					powerUpOrder[i + 1] = -1;
				}
			}
			powerUpOrder[7] = -1;
			powerUpCount--;
		}

		powerUpActive[type] = false;
		switch (type) {
		case 0:
			pedalForce = Tuning.table[difficulty][0];
			brakeForce = Tuning.table[difficulty][1];
			damping = Tuning.table[difficulty][2];
			mode = 0;
			break;

		case 2:
			pointsScale = 1;
			break;

		case 3:
			// Ending power-up 3 puts the lead back on its segment's start point before the limits
			// return.
			segment = pointSegment[0];
			pointX[0] = TrackData.xs[segment];
			pointY[0] = TrackData.ys[segment];
			restoreLimits();
			break;

		case 4:
			restoreLimits();
			break;

		case 5:
		case 6:
			// Type 5 only restores gravity; type 6 re-enables input and drag.
			if (type == 5) {
				gravity = 896;
				return;
			}
			allowPedal = true;
			allowBrake = true;
			damping = Tuning.table[difficulty][2];
			break;
		}
	}

	public final void tickPowerUps(int elapsed) {
		// Ends each active power-up marked in timedPowerUps once its timer reaches 0 or below.
		for (int i = 0; i < 8; i++) {
			if (!powerUpActive[i] || !timedPowerUps[i]) {
				continue;
			}
			powerUpTimers[i] -= elapsed;
			if (powerUpTimers[i] <= 0) {
				deactivatePowerUp(i);
			}
		}
	}

	private void markCrashed() {
		// State 2 freezes all riders, since update moves them only in states 0, 1 and 3.
		stallCount = 0;
		stateTicks = 0;
		mode = 0;
		state = 2;
	}

	private void dropRider(int rider, boolean burst) {
		view.placeRider(pointX[rider], pointY[rider], riderLives[rider], burst, rider, isGhost);
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		// Player only. Draws the trail from the newest history entry backward, at most 50,
		// stopping once the previous point's screen x is -10 or less. Each entry joins the
		// previous with 5 + trailBoost lines per side, one pixel further across per stripe; the
		// inner trailBoost are white, the rest use TRAIL_COLORS, each doubled one pixel lower.
		// Riders are then drawn at their rail points.
		if (!isGhost) {
			if (trailLength > 0) {
				int prevX = 0;
				int prevY = 0;
				for (int i = 0; i < 50 && prevX > -10; i++) {
					// Walks backward from historyHead, wrapping below 0 to the end of the ring.
					int idx = historyHead - i;
					if (idx < 0) {
						idx += 50;
					} else {
						idx = idx % 50;
					}

					int x = viewX + ((historyX[idx] - cameraX) >> 12);
					int y = viewY + ((historyY[idx] - cameraY) >> 12);

					int sx = Geometry.sin(historyAngle[idx]);
					int cx = Geometry.cos(historyAngle[idx]);
					if (i == 0) {
						prevX = x;
						prevY = y;
					}

					int segments = 5 + trailBoost;
					for (int side = 0; side < 2; side++) {
						for (int seg = 0; seg < segments; seg++) {
							int dx = sx * seg >> 12;
							int dy = cx * seg >> 12;

							if (side == 0) {
								dx = -dx;
								dy = -dy;
							}
							if (seg < trailBoost) {
								g.setColor(0xffffff);
							} else {
								int ci = seg - trailBoost;
								g.setColor(TRAIL_COLORS[ci]);
							}
							int a1 = x + dx;
							int a2 = y + dy;
							int b1 = prevX + dx;
							int b2 = prevY + dy;
							g.drawLine(a1, a2, b1, b2);
							g.drawLine(a1, a2 + 1, b1, b2 + 1);
						}
					}
					prevX = x;
					prevY = y;
				}
			}
			for (int i = 0; i < riderCount; i++) {
				int x = viewX + ((railX[i] - cameraX) >> 12);
				int y = viewY + ((railY[i] - cameraY) >> 12);
				Effects.riderSprite.configure(0, -1, false);
				Effects.riderSprite.setIndex(view.flipIndex);
				Effects.riderSprite.render(g, x, y);
			}
		}
	}
}
