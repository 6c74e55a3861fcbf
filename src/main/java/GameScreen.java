/*
 * Drives the program's menus and game screens through integer state codes that the caller passes
 * in. On each tick, handleKey advances the active state and returns a transition code, and
 * paintScreen draws that same state. onAction and onEvent send key and pointer input to that
 * state's handler, while configureMenu fills a menu as it opens and runCommand applies the item
 * chosen. Per-state sub-screens live in the screens array, which createScreens builds in steps and
 * disposeScreens releases. The active profile's progress is written to the "gamedata" record and
 * language and vibration to the "settings" record. Shared static fields of GameMode,
 * GameController, Tuning, ResultScreen and SeriesScreen link these handlers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callback target for a state-driven menu framework. Most methods switch on the same state or menu
 * codes, so one code has to be kept consistent across handleKey, paintScreen, onAction, onEvent,
 * configureMenu and runCommand when it is added or changed.
 */
public final class GameScreen extends GameHelper
{
	private DCRoller roller;
	private GameMode race;
	private Sprite animation;
	private ScrollBackground overlay;
	/**
	 * Milliseconds left on the timed intro state 43, starting at 3000. configureMenu resets it to
	 * 5000 on entry, and a confirm key or a pointer press in states 42 and 43 sets it to 0 so
	 * handleKey ends the state early.
	 */
	private int timeLeft = 3000;
	private Image logo;
	private Sprite banner;
	private Menu currentMenu;
	private ScrollBackground pendingScreen;
	/**
	 * One-shot request for paintOverlay to repaint pendingScreen. paintOverlay clears it after
	 * painting, so the earlier menu is drawn only once behind the new one.
	 */
	private boolean needsRedraw;
	private boolean menuActive;
	private boolean firstFrame;
	/**
	 * Holds the music id that configureMenu last started, not a menu selection. When the new id
	 * equals this value, playback continues without a restart. Resetting it to -1 in onEnter,
	 * setPaused and handleKey forces the next musical menu to start its track again.
	 */
	private int lastSelection = -1;
	/**
	 * Selected language index, with -1 meaning none chosen yet. While it is -1, queryFlag(68)
	 * reports true and isMenuEnabled leaves menu 8 enabled.
	 */
	private int language = -1;
	/**
	 * Seven mapped key values that onAction compares, oldest first, against the last seven keys
	 * pressed in state 0.
	 */
	private static final int[] secretSequence = new int[] { 50, 54, 50, 55, 56, 51, 55 };
	/**
	 * Set once the key sequence matches, and never cleared here. From then on saveGame writes
	 * nothing.
	 */
	private boolean sequenceMatched;
	/**
	 * Ring buffer of the last keys pressed in state 0. It is sized to secretSequence and allocated
	 * on the first press.
	 */
	private int[] sequenceHistory;
	/**
	 * Count of keys recorded so far. Taken modulo the buffer length, it gives the slot for the
	 * next key.
	 */
	private int sequenceIndex;
	private Menu popup;
	/**
	 * Milliseconds before the popup closes. handleKey counts it down and closes and drops the
	 * popup once it reaches zero or below.
	 */
	private int popupTimer;
	/**
	 * True when the options profile is 4. While true, getLabel swaps the first item of menu 3 to
	 * text 27.
	 */
	private boolean compactLayout = false;
	private TrialController options;
	private SensorManager sensors;
	/**
	 * Result of options.handleCommand(2), taken during step 0 of createScreens state 3. It gates
	 * menu building in step 1 and is reported by queryFlag(69).
	 */
	private boolean levelUnlocked;
	/**
	 * Result of sensors.setSensorFromKey(2), taken during step 5 of createScreens state 3. It is
	 * reported by queryFlag(85).
	 */
	private boolean extraUnlocked;
	/**
	 * Set by requestBack. The next handleKey call consumes it before anything else and returns 0.
	 */
	private boolean backRequested;
	/**
	 * Set by requestPause. It stays pending until canPause allows the current menu type; handleKey
	 * then clears it and returns 1.
	 */
	private boolean pauseRequested;
	private ShadowedFont font;
	private BaseScreen[] screens;
	/**
	 * True when the cell under the profile cursor already has a score above zero. isActionAllowed
	 * then hides action 0 of menu 21.
	 */
	private boolean locked;
	/**
	 * GridScreen selection remembered by onUpdate while state 63 is current. configureMenu(63)
	 * uses it once in place of the live selection and then resets it to -1.
	 */
	private static int pendingChoice = -1;
	/**
	 * Nine string ids, one per row of the list built for menu type 65536. Row i takes its label
	 * from entry i.
	 */
	private static int[] labelIds = new int[]{153, 154, 155, 156, 157, 158, 159, 160, 161};
	private Sprite resultsMeter;
	private String[][] paragraphs;
	private String subtitle;
	private String caption;
	private boolean showResults = false;
	private int listHeight;
	private int lineCount;
	/**
	 * Index of the tip chosen for the results screen, or -1 for none. getNextState resets it on
	 * every call, and paintResults only lays out tip text when it is above -1.
	 */
	private static int tipIndex = -1;
	/**
	 * Rounds in one series, at least 2. runCommand(47) sets it to the chosen item plus 2 and
	 * reallocates the SeriesScreen arrays to match.
	 */
	static int seriesLength = 2;
	/**
	 * String ids of the ten tips. loadTips lays out all ten from this table whatever the game
	 * mode.
	 */
	private static final int[] ENTRY_IDS_NORMAL = new int[]{223, 224, 225, 226, 227, 228, 229, 230, 231, 232};
	/**
	 * Same ten slots as ENTRY_IDS_NORMAL, with -1 marking tips that getNextState must skip when
	 * GameMode.gameMode is not 0. Four slots (2, 3, 4 and 7) stay valid, so the random pick can
	 * always end.
	 */
	private static final int[] ENTRY_IDS_ALT = new int[]{-1, -1, 225, 226, 227, -1, -1, 230, -1, -1};
	
	/**
	 * Loads the saved profile and settings and prepares the shared entity pool. The settings
	 * record is read after the language default is chosen, so a saved language always wins over
	 * the application property or the single-language default.
	 */
	public GameScreen(DCRoller roller, ShadowedFont largeFont, ShadowedFont mediumFont, ShadowedFont smallFont)
	{
		this.roller = roller;
		this.race = new GameMode();
		this.initFonts(largeFont, mediumFont, smallFont);
		this.options = Assets.getMenuScreen();
		// Only the enabled flag of the options controller decides the profile, 4 when enabled and
		// 2 otherwise, and compactLayout follows from it.
		int getProfile = this.options.enabled ? 4 : 2;
		this.compactLayout = getProfile == 4;
		this.sensors = Assets.getSensors();
		
		// If the font throws IOException, font stays null, and prepareMenu passes that null to
		// menus 7 and 8.
		try {
			this.font = new ShadowedFont(Font.getFont(32, 0, 8), 0, -1);
		}
		catch (IOException ioEx) {
		}
		
		// resetGhostData works on GameHelper.currentProfile, so the current value is saved here,
		// forced to 0 for the load, and restored once the loop ends.
		int savedProfile = GameHelper.currentProfile;
		
		// Runs once, so only profile slot 0 is read, from the record "gamedata0".
		for (int i = 0; i < 1; ++i) {
			GameProgress[] progress = GameScreen.profiles;
			GameProgress progressObj = new GameProgress();
			progress[0] = progressObj;
			byte[] s;
			if ((s = Assets.readRecord("gamedata" + 0)) != null) {
				try {
					ByteArrayInputStream readStream = new ByteArrayInputStream(s);
					DataInputStream dataStream = new DataInputStream(readStream);
					// Skips the leading byte that saveGame writes before the profile data. An
					// IOException leaves the profile partly loaded and is ignored.
					dataStream.read();
					progress[0].load(dataStream);
				}
				catch (IOException ioEx) {
				}
			} else {
				// With no saved record, the fresh profile is reset and saved at once, so later
				// starts find a record.
				GameHelper.currentProfile = 0;
				this.resetGhostData();
			}
		}
		
		GameHelper.currentProfile = savedProfile;
		this.lastSelection = -1;
		// If application property 7 exists, Assets chooses the language. Otherwise a build with
		// exactly one language selects it, and with several, language stays -1 so the language
		// menu appears.
		if (Assets.getAppProperty(7) != null) {
			this.language = Assets.getLanguageIndex();
		} else {
			int languageCount = Assets.getLanguages().length;
			if (languageCount == 1) {
				this.language = 0;
			}
		}
		
		byte[] settings;
		if ((settings = Assets.readRecord("settings")) != null) {
			// Byte 0 holds the language and byte 2 the vibration flag, the same layout
			// saveSettings writes. A stored language is applied to the roller immediately.
			this.language = settings[0];
			this.roller.setLanguage(this.language);
			Assets.setVibrate(settings[2] == 1);
		}
		
		Tuning.init();
		// Empties the 30-slot entity pool. Head and tail of -1 mean an empty linked list, which
		// handleKey walks from head through each entry's next.
		EntityPool.entries = new Widget[30];
		EntityPool.tail = -1;
		EntityPool.head = -1;
		EntityPool.count = 0;
	}
	
	/**
	 * Arms the one-time branch at the top of the next handleKey call and forgets the current
	 * music, so the next menu restarts it.
	 */
	public final void onEnter() {
		this.firstFrame = true;
		this.lastSelection = -1;
	}
	
	/**
	 * GameHelper.pressedKeys holds the current menu type, which configureMenu stores there. Only
	 * two outcomes exist: the options states 47, 48, 49, 52 and 53 rebuild the options menus, and
	 * state 63 remembers the GridScreen selection in pendingChoice. The cast assumes screens[1] is
	 * the GridScreen created by createScreens(0).
	 */
	public final void onUpdate() {
		if (GameHelper.pressedKeys == 43) {
			return;
		}
		
		if (GameHelper.pressedKeys == 44 || GameHelper.pressedKeys == 54 || GameHelper.pressedKeys == 51) {
			return;
		}
		
		if (GameHelper.pressedKeys == 45 || GameHelper.pressedKeys == 46) {
			return;
		}
		
		if (GameHelper.pressedKeys != 49 && GameHelper.pressedKeys != 47 && GameHelper.pressedKeys != 52 && GameHelper.pressedKeys != 53 && GameHelper.pressedKeys != 48) {
			if (GameHelper.pressedKeys == 63) {
				pendingChoice = ((GridScreen)this.screens[1]).selectedIndex;
			}
		} else {
			this.options.buildMenus();
		}
	}
	
	/**
	 * Per-tick update for the given state, with elapsed in milliseconds. A return of -1 means stay
	 * in the current state; any other value goes back to the framework as a transition code. Back
	 * requests take precedence over pause requests, and both take precedence over the normal
	 * update.
	 */
	public final int handleKey(int state, int elapsed) {
		// Handle pending back request
		if (this.backRequested) {
			this.backRequested = false;
			return 0;
		}
		
		// Handle pending pause request
		if (this.pauseRequested && this.canPause(GameHelper.pressedKeys)) {
			this.pauseRequested = false;
			return 1;
		}
		
		// On the first tick after onEnter, state 50 either flags a pending select and stays when
		// Game.state is 2, or returns 13 at once. Other states only reset the music id and request
		// an overlay repaint.
		if (this.firstFrame) {
			this.firstFrame = false;
			if (state == 50) {
				if (Game.state == 2) {
					GameController.selectRequested = true;
					return -1;
				}
				
				return 13;
			}
			
			this.lastSelection = -1;
			this.needsRedraw = true;
		}
		
		switch (state) {
			case 42:
				// The splash ends once the animation finishes or input has zeroed timeLeft.
				this.animation.advance(elapsed);
				if (!this.animation.isFinished() && this.timeLeft != 0) {
					break;
				}
				
				return -2;
			case 43:
				if (this.overlay != null) {
					this.overlay.advance(elapsed);
				}
				
				// timeLeft must drop below zero, not just reach it. From 5000 at 50 ms per tick,
				// the 100th tick leaves exactly 0 and the 101st returns -2. A confirm that zeroes
				// timeLeft ends the state on the very next tick.
				this.timeLeft -= elapsed;
				if (this.timeLeft < 0) {
					return -2;
				}
				break;
			case 44:
			case 45:
			case 46:
			case 51:
			case 54:
			case 65:
			case 66:
			case 67:
				// These states stay for no tick: state 65 returns -2 and the rest return -3.
				if (state == 65) {
					return -2;
				}
				
				return -3;
			case 47:
			case 48:
			case 49:
			case 52:
			case 53: {
				int result;
				// A nonzero result from the options controller ends the state. compactLayout is
				// refreshed from it first, so profile 4 takes effect on the next labels.
				if ((result = this.options.update(elapsed)) != 0) {
					this.compactLayout = result == 4;
					if (state == 49) {
						return -3;
					}
					
					return -2;
				}
				break;
			}
			case 50: {
				// Maps the race result: 1 becomes 13 and 2 becomes -2, while any other nonzero
				// result is returned unchanged.
				int result = this.race.update(elapsed);
				if (result == 1) {
					return 13;
				}
				
				if (result == 2) {
					return -2;
				}
				
				if (result != 0) {
					return result;
				}
				break;
			}
			case 55:
			case 57:
			case 59:
			case 60:
			case 64: {
				int result;
				// A -3 from the sub-screen asks for a save, not a transition, so the state stays
				// and the profile is written.
				if ((result = this.screens[0].update(elapsed)) != 0) {
					if (result == -3) {
						this.saveGame();
						break;
					}
					
					return result;
				}
				break;
			}
			case 56:
			case 58: {
				if (state == 58) {
					// State 58 keeps the race running behind the sub-screen, matching paintScreen,
					// which draws the race under screens[1] in that state.
					this.race.update(elapsed);
				}
				
				int result;
				if ((result = this.screens[1].update(elapsed)) != 0) {
					if (result == -3) {
						this.saveGame();
						break;
					}
					
					return result;
				}
				break;
			}
			case 61: {
				int result;
				if ((result = this.screens[1].update(elapsed)) != 0) {
					return result;
				}
				break;
			}
			case 62:
				// State 62 returns here in every case, so the popup timer and the entity updates
				// below do not run while it is current.
				if (GameController.update(elapsed) == 2) {
					return -2;
				}
				
				return -1;
			case 63: {
				int result;
				if ((result = this.screens[2].update(elapsed)) != 0) {
					return result;
				}
				break;
			}
			default:
				break;
		}
		
		// The popup is opened in onAction with a 2000 ms timer. It closes on the first tick that
		// brings the timer to zero or below.
		if (this.popupTimer > 0) {
			this.popupTimer -= elapsed;
			if (this.popupTimer <= 0 && this.popup != null) {
				this.popup.close();
				this.popup = null;
			}
		}
		
		// Walks the pool's linked list and updates only active entities on layer 0, the same layer
		// paintScreen draws.
		for (int node = EntityPool.head; node != -1; node = EntityPool.entries[node].next) {
			if (EntityPool.entries[node].active && EntityPool.entries[node].layer == 0) {
				EntityPool.entries[node].applyState(elapsed);
			}
		}
		
		return -1;
	}
	
	/**
	 * Draws the given state, then layer-0 entity sprites on top. Any exception during drawing is
	 * printed and swallowed, so one bad frame does not end the paint cycle.
	 */
	public final void paintScreen(int state, Graphics g) {
		try {
			switch (state) {
				case 42:
					g.setColor(16777215);
					g.fillRect(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
					this.animation.draw(g, Assets.getScreenWidth() >> 1, Assets.getScreenHeight() >> 1);
					break;
				case 43: {
					// Assumes overlay was created by createScreens(10). The clip is reset
					// afterwards so the banner and logo are not cut to the overlay's area.
					this.overlay.paint(g);
					g.setClip(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
					int y;
					int x;
					if (this.banner != null) {
						// The banner is drawn at the bottom edge, shifted right of center by an
						// eighth of the logo width, and the logo moves up by a quarter of its
						// height plus 10. For a 160x80 logo on a 240x320 screen, the banner sits
						// at x 140, y 320 and the logo centers at y 130. Anchor 3 combines HCENTER
						// and VCENTER in the Graphics API.
						x = Assets.getScreenWidth() >> 1;
						x += this.logo.getWidth() >> 3;
						y = Assets.getScreenHeight();
						this.banner.draw(g, x, y);
					}
					
					x = Assets.getScreenWidth() >> 1;
					y = Assets.getScreenHeight() >> 1;
					if (this.banner != null) {
						y -= (this.logo.getHeight() >> 2) + 10;
					}
					
					g.drawImage(this.logo, x, y, 3);
					break;
				}
				case 44:
				case 45:
				case 46:
				case 51:
				case 54:
				case 65:
				case 66:
				case 67:
					clearBackground(g);
					break;
				case 47:
				case 48:
				case 49:
				case 52:
				case 53: {
					clearBackground(g);
					// The options menu is drawn only while its controller is enabled and has a
					// current menu.
					TrialController drawStats = this.options;
					if (drawStats.enabled && drawStats.currentMenu != null) {
						drawStats.currentMenu.paint(g);
					}
					break;
				}
				case 50:
					GameMode.paint(g);
					break;
				case 55:
				case 59:
				case 60:
				case 64:
					this.screens[0].paint(g);
					break;
				case 56:
				case 58:
					if (state == 58) {
						GameMode.paint(g);
					}
					
					this.screens[1].paint(g);
					break;
				case 57:
					Game.view.paint(g);
					this.screens[0].paint(g);
					break;
				case 61:
					this.screens[1].paint(g);
					break;
				case 62:
					GameController.render(g);
					break;
				case 63:
					this.screens[2].paint(g);
					break;
				default:
					break;
			}
			
			EntityPool.renderSprites(g, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Called as a menu opens, with menuType as the new state. It fills or positions the menu,
	 * picks music, and then records the menu as currentMenu and its type in
	 * GameHelper.pressedKeys, which onUpdate, paintOverlay, canPause and runCommand(48) read back.
	 * Until those closing assignments, currentMenu still refers to the menu being left.
	 */
	public final void configureMenu(int menuId, int menuType, Menu menuInstance) {
		if (menuId == 0) {
			((ScrollBackground)this.currentMenu).headerImage = null;
		}
		
		switch (menuType) {
			case 0:
				((ScrollBackground)menuInstance).headerImage = Assets.loadImage(0);
				((ScrollBackground)menuInstance).resize(menuInstance.width, menuInstance.height, false);
				break;
			case 13:
				// Adds an extra item only while cell [1][0] of the profile is still unfilled. The
				// selection is read before the insert and restored afterwards, so the highlight
				// stays on the same index.
				if (!profiles[GameScreen.currentProfile].cellFilled[1][0]) {
					Sprite rankIcon = new Sprite(ImageCache.getTiles(new int[]{196657, 196657, 196657}, true), false);
					int selectedItem = menuInstance.getSelected();
					menuInstance.addItem(2, 0, Assets.getString(80), rankIcon, 6);
					menuInstance.resize(menuInstance.width, menuInstance.height, false);
					menuInstance.setSelected(selectedItem);
				}
				
				this.pendingScreen = null;
				break;
			case 21:
				GameController.clearWaiting();
				break;
			case 22:
				this.showHighScores(menuInstance);
				break;
			case 24:
				// Reached from the race, whose load released the menu background layers.
				ScrollBackground.loadSprites();
				// The toggle mirrors Config.noLimit, and runCommand(32) reads toggle 7 back to set
				// it again.
				menuInstance.toggles[7] = Config.noLimit ? 1 : 0;
				break;
			case 26: {
				Sprite durationIcon = menuInstance.icons[0];
				String durationLabel = menuInstance.labels[0][0];
				// Menu types 26 to 35 and 40 show Tuning values as editable text. runCommand cases
				// 35 to 44 read the same item indices back with Integer.parseInt, so each field
				// must hold a decimal integer when applied. 26 pairs with 35, 27 with 36, 28 with
				// 37, 29 with 38, 30 with 41, 32 with 39, 33 with 40, 34 with 42, 35 with 43, and
				// 40 with 44.
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.powerUpDurations[0], durationLabel, durationIcon, null, 7, 0);
				Sprite pedalIcon = menuInstance.icons[1];
				String pedalLabel = menuInstance.labels[1][0];
				this.addMenuItem(menuInstance, 1, 3, "" + Tuning.pedalPercent, pedalLabel, pedalIcon, null, 3, 0);
				Sprite brakeIcon = menuInstance.icons[2];
				String brakeLabel = menuInstance.labels[2][0];
				this.addMenuItem(menuInstance, 2, 3, "" + Tuning.brakePercent, brakeLabel, brakeIcon, null, 3, 0);
				Sprite dampingIcon = menuInstance.icons[3];
				String dampingLabel = menuInstance.labels[3][0];
				this.addMenuItem(menuInstance, 3, 3, "" + Tuning.dampingPercent, dampingLabel, dampingIcon, null, 3, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 27: {
				Sprite durationIcon = menuInstance.icons[0];
				String durationLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.powerUpDurations[2], durationLabel, durationIcon, null, 7, 0);
				Sprite pointsScaleIcon = menuInstance.icons[1];
				String pointsScaleLabel = menuInstance.labels[1][0];
				this.addMenuItem(menuInstance, 1, 3, "" + Tuning.pointsScale, pointsScaleLabel, pointsScaleIcon, null, 2, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 28: {
				Sprite durationIcon = menuInstance.icons[0];
				String durationLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.powerUpDurations[3], durationLabel, durationIcon, null, 7, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 29: {
				Sprite durationIcon = menuInstance.icons[0];
				String durationLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.powerUpDurations[4], durationLabel, durationIcon, null, 7, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 30: {
				Sprite jumpCutIcon = menuInstance.icons[0];
				String jumpCutLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.jumpCutPercent, jumpCutLabel, jumpCutIcon, null, 7, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 32: {
				Sprite upperIcon = menuInstance.icons[0];
				String upperLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.upperThreshold, upperLabel, upperIcon, null, 7, 0);
				Sprite lowerIcon = menuInstance.icons[1];
				String lowerLabel = menuInstance.labels[1][0];
				this.addMenuItem(menuInstance, 1, 3, "" + Tuning.lowerThreshold, lowerLabel, lowerIcon, null, 8, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 33: {
				Sprite kickIcon = menuInstance.icons[0];
				String kickLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.kickSpeed, kickLabel, kickIcon, null, 7, 0);
				menuInstance.toggles[1] = Config.reservedFlag ? 1 : 0;
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 34: {
				menuInstance.toggles[0] = Config.spareFlag ? 1 : 0;
				Sprite holdIcon = menuInstance.icons[1];
				String holdLabel = menuInstance.labels[1][0];
				this.addMenuItem(menuInstance, 1, 3, "" + Tuning.bridgeHoldTime, holdLabel, holdIcon, null, 7, 0);
				Sprite segmentIcon = menuInstance.icons[2];
				String segmentLabel = menuInstance.labels[2][0];
				// The segment table has 11 entries per world, so world 2, column 3 gives index 25.
				// runCommand(42) writes back to the same index.
				int skillIndex = 11 * GameController.worldIndex + GameController.levelColumn;
				this.addMenuItem(menuInstance, 2, 3, "" + RouteTables.segmentLengths[skillIndex], segmentLabel, segmentIcon, null, 3, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 35: {
				Sprite stressIcon = menuInstance.icons[0];
				String stressLabel = menuInstance.labels[0][0];
				this.addMenuItem(menuInstance, 0, 3, "" + Tuning.stressPoints, stressLabel, stressIcon, null, 7, 0);
				Sprite airIcon = menuInstance.icons[1];
				String airLabel = menuInstance.labels[1][0];
				this.addMenuItem(menuInstance, 1, 3, "" + Tuning.airPoints, airLabel, airIcon, null, 7, 0);
				Sprite airDivisorIcon = menuInstance.icons[2];
				String airDivisorLabel = menuInstance.labels[2][0];
				this.addMenuItem(menuInstance, 2, 3, "" + Tuning.airPointsDivisor, airDivisorLabel, airDivisorIcon, null, 7, 0);
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			}
			case 37:
				if (!profiles[GameScreen.currentProfile].cellFilled[1][0]) {
					Sprite rankIcon = new Sprite(ImageCache.getTiles(new int[]{196657, 196657, 196657}, true), false);
					int selectedItem = menuInstance.getSelected();
					menuInstance.addItem(1, 0, Assets.getString(130), rankIcon, 49);
					this.layoutMenu(menuInstance);
					menuInstance.resize(menuInstance.width, menuInstance.height, false);
					menuInstance.setSelected(selectedItem);
				}
				
				this.pendingScreen = null;
				break;
			case 40:
				// Lists all 40 level indices. Each label has the entry index appended, so editable
				// rows can be told apart.
				for (int index = 0; index < 40; ++index) {
					String itemName = new StringBuffer().append("").append(Checkpoint.levelIndices[index]).toString();
					String itemLabel = new StringBuffer().append(menuInstance.labels[index][0]).append(" ").append(index).toString();
					this.addMenuItem(menuInstance, index, 3, itemName, itemLabel, menuInstance.icons[index], null, 3, 0);
				}
				
				this.layoutMenu(menuInstance);
				menuInstance.setSelected(0);
				break;
			case 42:
				GameMode.startGame();
				break;
			case 43:
				this.timeLeft = 5000;
				break;
			case 50:
				// Effects.refresh is set for every source menu except 10 before GameController
				// switches mode.
				if (menuId != 10) {
					Effects.refresh = true;
				}
				
				GameController.setMode(menuId, menuType);
				break;
			case 55:
				((LevelScreen)this.screens[0]).resetSelection();
				this.screens[0].refresh();
				break;
			case 56: {
				GameProgress gameData = profiles[GameScreen.currentProfile];
				// Arriving from menu 55 on the row last played puts the column cursor on the last
				// column played. Flags is then told whether the source was 55, reset, prepared and
				// refreshed in that order.
				if (menuId == 55 && gameData.cursorRow == gameData.lastRow) {
					gameData.cursorCol = gameData.lastCol;
				}
				
				((Flags)this.screens[1]).show(menuId == 55);
				((Flags)this.screens[1]).reset();
				((Flags)this.screens[1]).prepare();
				this.screens[1].refresh();
				break;
			}
			case 62:
				// Falls through into case 57 after enabling the results screen. Only a real type
				// 57 refreshes the StageScreen, and both types refresh effects and switch mode.
				this.showResults = true;
			case 57:
				if (menuType == 57) {
					((StageScreen)this.screens[0]).refresh();
				}
				
				Effects.refresh = true;
				GameController.setMode(menuId, menuType);
				break;
			case 58:
				((ResultScreen)this.screens[1]).reset();
				((ResultScreen)this.screens[1]).updateLevelLabel();
				((ResultScreen)this.screens[1]).refresh();
				break;
			case 61:
				this.screens[1].refresh();
				break;
			case 63: {
				// A selection remembered by onUpdate wins over the grid's current one and is
				// cleared, so it applies to one opening only.
				int bossIndex = ((GridScreen)this.screens[1]).selectedIndex;
				if (pendingChoice > -1) {
					bossIndex = pendingChoice;
					pendingChoice = -1;
				}
				
				((MenuScreen)this.screens[2]).selectItem(bossIndex);
				break;
			}
			case 64:
				this.screens[0].refresh();
				break;
			case 83:
			case 84:
				// Keeps the menu being left, since currentMenu is reassigned only at the end of
				// this method, so paintOverlay can repaint it once behind the new menu.
				this.pendingScreen = (ScrollBackground)this.currentMenu;
				this.needsRedraw = true;
				break;
			case 65536: {
				Menu mainMenu = menuInstance;
				Sprite menuItemImage = new Sprite(ImageCache.getTiles(new int[]{196612, 196612, 196619}, true), false);
				
				// One row per menu item, labelled through labelIds. Rows the profile has not
				// claimed get string 28 appended in parentheses. The selection then moves to the
				// profile's row cursor.
				for (int option = 0; option < mainMenu.itemCount; ++option) {
					String itemName;
					if (profiles[GameScreen.currentProfile].rowClaimed[option]) {
						itemName = Assets.getString(labelIds[option]);
						mainMenu.addItem(option, 0, itemName, menuItemImage, mainMenu.actions[option]);
					} else {
						itemName = new StringBuffer().append(Assets.getString(labelIds[option])).append(" (").append(Assets.getString(28)).append(")").toString();
						mainMenu.addItem(option, 0, itemName, menuItemImage, mainMenu.actions[option]);
					}
				}
				
				mainMenu.resize(Assets.getScreenWidth(), Assets.getScreenHeight(), false);
				menuInstance.setTitle(Assets.getString(85).toUpperCase(), (Image)null, 3);
				menuInstance.resize(Assets.getScreenWidth(), Assets.getScreenHeight(), false);
				menuInstance.setSelected(profiles[GameScreen.currentProfile].cursorRow);
				break;
			}
			case 65537:
				fillSlots(menuInstance, menuId == 65543);
				break;
			case 65538: {
				if (GameMode.gameMode != 0) {
					menuInstance.addItem(0, 1, Assets.getString(164), (Sprite)null, -1);
				} else {
					menuInstance.addItem(0, 1, Assets.getString(163), (Sprite)null, -1);
				}
				
				menuInstance.setStyle(4);
				// Centers a single-line dialog 16 pixels in from each side, above the bottom
				// panel. On a 240x320 screen with a 40-pixel panel and a measured height of 100,
				// the box is 208 wide at x 16 and y 90.
				int width = Assets.getScreenWidth() - 32;
				menuInstance.setBounds(16, 0, width, Assets.getScreenHeight());
				int height = menuInstance.measureHeight(width, Assets.getScreenHeight() - GameHelper.getPanelY());
				menuInstance.setBounds(16, (Assets.getScreenHeight() - GameHelper.getPanelY() - height) / 2, width, height);
				break;
			}
			case 65539: {
				if (GameMode.gameMode == 0) {
					((ScrollBackground)menuInstance).addItem(0, 1, Assets.getString(151), (Image[])null, -1);
				} else {
					((ScrollBackground)menuInstance).addItem(0, 1, Assets.getString(152), (Image[])null, -1);
				}
				
				int width = Assets.getScreenWidth() - 32;
				menuInstance.setBounds(16, 0, width, Assets.getScreenHeight());
				int height = ((ScrollBackground)menuInstance).measureHeight(width, Assets.getScreenHeight() - GameHelper.getPanelY());
				int top = (Assets.getScreenHeight() - GameHelper.getPanelY() - height) / 2;
				((ScrollBackground)menuInstance).setBounds(16, top, width, height);
				break;
			}
			case 65543:
			case 65544:
				GameHelper.clearTouchButtons();
				this.pendingScreen = (ScrollBackground)this.currentMenu;
				this.needsRedraw = true;
				break;
			default:
				break;
		}
		
		// Pick the background music for the new menu
		int music = -1;
		// Menu types listed here share music 65541, which createScreens(3) loads in step 4. Type
		// 20 is silent, and types 72, 78 and 79 return early, leaving the music and lastSelection
		// as they were.
		switch (menuType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 23:
			case 36:
			case 37:
			case 38:
			case 39:
			case 43:
			case 55:
			case 56:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 83:
			case 84:
			case 65536:
			case 65537:
				music = 65541;
				break;
			case 20:
				music = -1;
				break;
			case 50:
			case 57:
				switch (GameController.coinCount) {
					case 0:
						music = -1;
						break;
					case 1:
						music = -1;
						break;
					case 2:
						music = -1;
						break;
					default:
						break;
				}
				break;
			case 72:
			case 78:
			case 79:
				this.currentMenu = menuInstance;
				GameHelper.pressedKeys = menuType;
				this.menuActive = true;
				return;
			default:
				break;
		}
		
		// A -1 stops long sounds, the same id as before keeps playing without a restart, and a new
		// id starts with loop count -1.
		if (music == -1) {
			Assets.stopLongPlayers();
		} else if (music != this.lastSelection) {
			Assets.playLongWithLoops(music, -1);
		}
		
		this.lastSelection = music;
		this.currentMenu = menuInstance;
		GameHelper.pressedKeys = menuType;
		this.menuActive = true;
	}
	
	/**
	 * Routes a key event to the handler of the given state. The key is mapped first, and a confirm
	 * is either a press of mapped key 53 or action 3 on a key whose command level is 0.
	 */
	public final void onAction(int button, int keyCode, int action) {
		int key = Assets.mapKey(keyCode);
		boolean confirm = action == 0 && key == 53 || action == 3 && Assets.getCommandLevel(keyCode) == 0;
		
		switch (button) {
			case 0:
				// Runs only on key presses and only when application property 16 exists. The new
				// key goes into slot sequenceIndex mod 7, and the check then reads from the slot
				// after it, the oldest, around to the newest. After the seventh key (index 6),
				// slots 0 to 6 are compared in order. Empty slots hold 0, which is not in the
				// sequence, so fewer than seven keys never match.
				if (action == 0 && Assets.getAppProperty(16) != null) {
					// Track the last keys pressed and compare them with the secret sequence
					if (this.sequenceHistory == null) {
						this.sequenceHistory = new int[secretSequence.length];
					}
					
					this.sequenceHistory[this.sequenceIndex % secretSequence.length] = key;
					boolean mismatch = false;
					
					for (int i = 0; i < secretSequence.length && !mismatch; ++i) {
						if (this.sequenceHistory[(this.sequenceIndex + i + 1) % secretSequence.length] != secretSequence[i]) {
							mismatch = true;
						}
					}
					
					if (!mismatch) {
						// A match stops all later saves through sequenceMatched, sets
						// Config.readOnly, enables sound, and shows a popup for 2000 ms. The popup
						// is three quarters of the screen, centered above the panel: on 240x320
						// with a 40-pixel panel it is 180x200 at x 30, y 60.
						this.sequenceMatched = true;
						Config.readOnly = true;
						GameMode.enableSound();
						int popupWidth = Assets.getScreenWidth() - (Assets.getScreenWidth() >> 2);
						int popupHeight = Assets.getScreenHeight() - (Assets.getScreenHeight() >> 2) - GameHelper.getPanelY();
						int popupX = Assets.getScreenWidth() - popupWidth >> 1;
						int popupY = Assets.getScreenHeight() - popupHeight >> 1;
						this.popupTimer = 2000;
						this.popup = new Menu();
						this.popup.init(1, 1, 3);
						this.popup.addItem(0, 1, Assets.getString(29), (Image[])null, -1);
						this.popup.toggles[0] = 1;
						this.popup.setStyle(4);
						this.popup.setBounds(popupX, popupY, popupWidth, popupHeight);
					}
					
					++this.sequenceIndex;
					return;
				}
				break;
			case 7:
				return;
			case 8:
				// Mapped keys 50 and 56 move the highlight in the language list, so the header is
				// updated to column 1 of the highlighted language's entry.
				if (action == 0 && (key == 50 || key == 56)) {
					int selected = this.currentMenu.getSelected();
					Assets.setHeaderText(Assets.getLanguages()[selected][1]);
					return;
				}
				break;
			case 42:
			case 43:
				if (confirm) {
					this.timeLeft = 0;
					return;
				}
				break;
			case 44:
			case 45:
			case 46:
			case 51:
			case 54:
			case 65:
			case 66:
			case 67:
				return;
			case 47:
			case 48:
			case 49:
			case 52:
			case 53: {
				TrialController infoIcon = this.options;
				// Input reaches the options menu only while the controller is enabled and not
				// finished. It is consumed in either case.
				if (infoIcon.enabled && !infoIcon.finished) {
					if (infoIcon.currentMenu != null) {
						infoIcon.currentMenu.handleKey(keyCode, action);
					}
				}
				
				return;
			}
			case 50:
				this.race.onKey(keyCode, action);
				return;
			case 55:
			case 57:
			case 59:
			case 60:
			case 64:
				// The null checks cover input that arrives before createScreens has built the
				// sub-screens for this state.
				if (this.screens != null && this.screens[0] != null) {
					this.screens[0].keyEvent(keyCode, action);
					return;
				}
				break;
			case 56:
			case 58:
				if (this.screens != null && this.screens[1] != null) {
					this.screens[1].keyEvent(keyCode, action);
					return;
				}
				break;
			case 61:
				if (this.screens != null && this.screens[0] != null) {
					this.screens[1].keyEvent(keyCode, action);
					return;
				}
				break;
			case 62:
				GameController.handleKey(keyCode, action);
				return;
			case 63:
				if (this.screens != null && this.screens[2] != null) {
					this.screens[2].keyEvent(keyCode, action);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Pointer counterpart of onAction, routed by the same state codes. In states 42 and 43 any
	 * press skips the timer, with no key filter.
	 */
	public final void onEvent(int button, int x, int y, int action) {
		switch (button) {
			case 8:
				if (action == 0) {
					int selected = this.currentMenu.getSelected();
					Assets.setHeaderText(Assets.getLanguages()[selected][1]);
					return;
				}
				break;
			case 42:
			case 43:
				if (action == 0) {
					this.timeLeft = 0;
					return;
				}
				break;
			case 44:
			case 45:
			case 46:
			case 51:
			case 54:
			case 65:
			case 66:
			case 67:
				return;
			case 47:
			case 48:
			case 49:
			case 52:
			case 53: {
				TrialController infoIcon = this.options;
				if (infoIcon.enabled && !infoIcon.finished) {
					if (infoIcon.currentMenu != null) {
						infoIcon.currentMenu.handlePointer(x, y, action);
					}
				}
				
				return;
			}
			case 50:
				GameMode.dispatch(x, y, action);
				return;
			case 55:
			case 57:
			case 59:
			case 60:
			case 64:
				if (this.screens != null && this.screens[0] != null) {
					this.screens[0].pointerEvent(x, y, action);
					return;
				}
				break;
			case 56:
			case 58:
				if (this.screens != null && this.screens[1] != null) {
					this.screens[1].pointerEvent(x, y, action);
					return;
				}
				break;
			case 61:
				if (this.screens != null && this.screens[0] != null) {
					this.screens[1].pointerEvent(x, y, action);
					return;
				}
				break;
			case 63:
				if (this.screens != null && this.screens[2] != null) {
					this.screens[2].pointerEvent(x, y, action);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Answers a condition for the menu framework keyed by code, such as whether an item shows or
	 * which branch to take. Unknown codes answer false.
	 */
	public final boolean queryFlag(int state) {
		switch (state) {
			case 68:
				if (this.language == -1) {
					return true;
				} else {
					return false;
				}
			case 69:
				return this.levelUnlocked;
			case 70:
				return true;
			case 71:
				return false;
			case 72:
				return this.options.handleCommand(3);
			case 73:
				return this.options.handleCommand(5);
			case 74: {
				boolean needsSave;
				// Consumes the profile's first-run flag: the first query returns true and saves
				// the cleared flag, and every later query returns false.
				if (needsSave = profiles[GameScreen.currentProfile].firstRun) {
					profiles[GameScreen.currentProfile].firstRun = false;
					this.saveGame();
				}
				
				return needsSave;
			}
			case 75:
				if (GameMode.gameMode == 1) {
					return true;
				} else {
					return false;
				}
			case 76:
				if (GameMode.gameMode == 2) {
					return true;
				} else {
					return false;
				}
			case 77:
				// Tells whether the series continues. With subType 0 it does while rounds remain
				// below seriesLength, and otherwise while fewer than five cycles have run.
				if (GameMode.subType == 0) {
					if (seriesLength > SeriesScreen.round) {
						return true;
					} else {
						return false;
					}
				} else if (SeriesScreen.cycle < 5) {
					return true;
				} else {
					return false;
				}
			case 78:
			case 79:
				return GameMode.fireHeld;
			case 80:
				return profiles[GameScreen.currentProfile].musicOn;
			case 81:
				if (GameMode.subType == 1) {
					return true;
				} else {
					return false;
				}
			case 82:
				return false;
			case 83:
				if (profiles[GameScreen.currentProfile].cellFilled[1][0]) {
					return true;
				} else {
					return false;
				}
			case 84:
				if (profiles[GameScreen.currentProfile].cellFilled[1][0]) {
					return true;
				} else {
					return false;
				}
			case 85:
				return this.extraUnlocked;
			case 86:
				if (GameMode.subType == 1) {
					return true;
				} else {
					return false;
				}
			case 87:
				return false;
			case 65543:
				// True while the row under the profile cursor is not yet claimed.
				if (!profiles[GameScreen.currentProfile].rowClaimed[profiles[GameScreen.currentProfile].cursorRow]) {
					return true;
				} else {
					return false;
				}
			case 65544:
				return profiles[GameScreen.currentProfile].cellFilled[profiles[GameScreen.currentProfile].cursorRow][profiles[GameScreen.currentProfile].cursorCol];
			default:
				return false;
		}
	}
	
	/**
	 * Paints the background for a menu and then the menu itself. Panel styles 4 and 5 draw over
	 * existing content, while other styles clear the screen first, and selection 7 also fills the
	 * bottom panel strip. The popup is drawn only for selection 0.
	 */
	public final void paintOverlay(int selection, Graphics g, ScrollBackground overlay) {
		if (!isPanelVisible(overlay)) {
			clearBackground(g);
			if (selection == 7) {
				g.setColor(9486550);
				g.fillRect(0, Assets.getScreenHeight() - GameHelper.getPanelY(), Assets.getScreenWidth(), GameHelper.getPanelY());
			}
		}
		
		// While states 10, 11, 20 or 21 have an active menu, the race is drawn beneath it.
		// Otherwise a remembered previous menu is repainted once.
		if (!(GameHelper.pressedKeys != 10 && GameHelper.pressedKeys != 11 && GameHelper.pressedKeys != 20 && GameHelper.pressedKeys != 21) && this.menuActive) {
			GameMode.paint(g);
		} else if (this.pendingScreen != null && this.needsRedraw) {
			this.pendingScreen.paint(g);
			this.needsRedraw = false;
		}
		
		if (isPanelVisible(overlay) || (GameHelper.pressedKeys == 10 || GameHelper.pressedKeys == 11 || GameHelper.pressedKeys == 20 || GameHelper.pressedKeys == 21) && this.menuActive) {
			// Whenever the menu sits over other content, the renderer is resized and the whole
			// screen marked dirty, so the full frame is redrawn.
			Assets.getRenderer().resize(Assets.getScreenWidth(), Assets.getScreenHeight());
			Assets.getRenderer().clearDirty();
			Assets.getRenderer().markDirty(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
		}
		
		overlay.paint(g);
		if (selection == 0 && this.popup != null) {
			this.popup.paint(g);
		}
	}
	
	private static void clearBackground(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
	}
	
	/**
	 * Applies the command tied to the chosen menu item, by command id. Most cases change the
	 * active profile or shared static game state, and several then save.
	 */
	public final void runCommand(int menuId) {
		switch (menuId) {
			case -257:
				// Column choice: it updates the column cursor and recomputes locked from that
				// cell's score.
				profiles[GameScreen.currentProfile].cursorCol = this.currentMenu.getSelected();
				this.locked = profiles[GameScreen.currentProfile].cellScores[profiles[GameScreen.currentProfile].cursorRow][profiles[GameScreen.currentProfile].cursorCol] > 0;
				return;
			case -256:
				// The modulo keeps the row cursor within the nine rows.
				profiles[GameScreen.currentProfile].cursorRow = this.currentMenu.getSelected() % 9;
				return;
			case 3: {
				GameMode.subType = -1;
				GameMode.gameMode = 0;
				this.race.resetKeyState();
				boolean allUnlocked = true;
				
				// Stops at the first unfilled cell. A fully filled 9x11 grid sends the cursor to
				// row 0, and any gap sends it to the last row played.
				for (int world = 0; world < 9; ++world) {
					for (int stage = 0; stage < 11; ++stage) {
						if (!profiles[GameScreen.currentProfile].cellFilled[world][stage]) {
							allUnlocked = false;
							break;
						}
					}
					
					if (!allUnlocked) {
						break;
					}
				}
				
				if (allUnlocked) {
					profiles[GameScreen.currentProfile].cursorRow = 0;
				} else {
					profiles[GameScreen.currentProfile].cursorRow = profiles[GameScreen.currentProfile].lastRow;
				}
				return;
			}
			case 4:
				MidletApp.instance.quitRequested = true;
				return;
			case 5:
			case 6:
				GameMode.subType = -1;
				// The selected item index becomes the game mode. Command 6 also zeroes both
				// ResultScreen2 totals before a new run.
				GameMode.gameMode = this.currentMenu.getSelected();
				if (menuId == 6) {
					ResultScreen2.secondScore = 0;
					ResultScreen2.firstScore = 0;
				}
				
				this.race.resetKeyState();
				return;
			case 9:
				this.locked = profiles[GameScreen.currentProfile].cellScores[profiles[GameScreen.currentProfile].cursorRow][profiles[GameScreen.currentProfile].cursorCol] > 0;
				return;
			case 15: {
				Game.view.visible = false;
				Effects.refresh = false;
				GameProgress g = profiles[GameScreen.currentProfile];
				g.scoreTotal += Game.getResult();
				// A run with fireHeld set is not scored: medals and score are cleared. Lost riders
				// and play time are still added and the profile is saved either way.
				if (!GameMode.fireHeld) {
					if (!GameController.wasLeftPressed && !g.cellMarked[g.cursorRow][g.cursorCol]) {
						g.cellMarked[g.cursorRow][g.cursorCol] = true;
					}
					
					++g.cellScores[g.cursorRow][g.cursorCol];
					++g.raceCount;
					// Points are scaled by 100 for the score, and the hasCenterBonus check divides by
					// 100 again to compare against levelId.
					int p = Game.getResult() * 100;
					ResultScreen.bestScore = g.cellCounts[g.cursorRow][g.cursorCol];
					if (p > ResultScreen.bestScore) {
						g.cellCounts[g.cursorRow][g.cursorCol] = p;
						ResultScreen.bestScore = p;
					}
					
					ResultScreen.score = p;
					ResultScreen.totalPoints = g.getTotalScore();
					ResultScreen.levelIndex = GameController.levelIndex;
					// Medal bits: 2 is set by hasLeftBonus and 1 by hasRightBonus. Bit 4 is granted
					// only when both other medals are earned in the same run and the points reach
					// levelId. Bits are only ever set, never cleared.
					if (ResultScreen.hasLeftBonus && (g.cellData[ResultScreen.levelIndex] & 2) == 0) {
						g.cellData[ResultScreen.levelIndex] |= 2;
					}
					
					if (ResultScreen.hasRightBonus && (g.cellData[ResultScreen.levelIndex] & 1) == 0) {
						g.cellData[ResultScreen.levelIndex] |= 1;
					}
					
					ResultScreen.hasCenterBonus = ResultScreen.hasRightBonus && ResultScreen.hasLeftBonus && Game.levelId <= p / 100;
					if ((g.cellData[ResultScreen.levelIndex] & 4) == 0 && ResultScreen.hasCenterBonus) {
						g.cellData[ResultScreen.levelIndex] |= 4;
					}
					
					ResultScreen.topSpeed = Game.topScaledSpeed;
					g.advanceCell();
					// Run pickups are moved into the profile totals and the Checkpoint counters
					// zeroed, so a later run does not add them again.
					g.type3Pickups += Checkpoint.type3Pickups;
					g.type0Pickups += Checkpoint.type0Pickups;
					g.type2Pickups += Checkpoint.type2Pickups;
					g.type5Pickups += Checkpoint.type5Pickups;
					g.type4Pickups += Checkpoint.type4Pickups;
					Checkpoint.type3Pickups = 0;
					Checkpoint.type0Pickups = 0;
					Checkpoint.type2Pickups = 0;
					Checkpoint.type5Pickups = 0;
					Checkpoint.type4Pickups = 0;
					Game.resetLastSignal();
				} else {
					ResultScreen.hasRightBonus = false;
					ResultScreen.hasLeftBonus = false;
					ResultScreen.hasCenterBonus = false;
					ResultScreen.score = 0;
				}
				
				g.lostRiders += Game.lostRiders;
				g.playTime += Game.raceTime;
				this.saveGame();
				return;
			}
			case 17:
				if (GameMode.fireHeld) {
					// Finish times are capped at 599990, and a run with fireHeld set is recorded
					// at that cap.
					SeriesScreen.times[SeriesScreen.round] = 599990;
				} else {
					if (Game.raceTime > 599990) {
						Game.raceTime = 599990;
					}
					
					SeriesScreen.times[SeriesScreen.round] = Game.raceTime;
				}
				
				SeriesScreen.scores[SeriesScreen.round] += Game.getResult() * 100;
				// Short-circuit order matters: cycle is incremented only when the round count
				// reaches seriesLength in subType 1. If fewer than five cycles have then run, the
				// round resets and a random unlocked level is chosen. A random value of 25 gives
				// row 25 / 11 % 9 = 2 and column 25 - 22 = 3.
				if (++SeriesScreen.round == seriesLength && GameMode.subType == 1 && ++SeriesScreen.cycle < 5) {
					SeriesScreen.round = 0;
					int randomLevel;
					int world = (randomLevel = Geometry.random(GameController.unlockedCount)) / 11 % 9;
					profiles[GameScreen.currentProfile].cursorRow = world;
					profiles[GameScreen.currentProfile].cursorCol = randomLevel - world * 11;
				}
				
				GameController.advanceAttempt();
				return;
			case 18:
				ResultScreen2.firstScore += Game.getResult() * 100;
				if (!GameMode.fireHeld) {
					++ResultScreen2.secondScore;
				}
				
				return;
			case 19:
				this.race.requestRefresh();
				return;
			case 20:
			case 53: {
				// Command 53 reads toggle 0 and command 20 reads toggle 1, the toggles prepareMenu
				// fills for menus 4 and 10. The same state is applied to both music and effects,
				// and long sound 65542 then plays with loop count 1.
				int toggleIndex = menuId == 53 ? 0 : 1;
				boolean enabled = this.currentMenu.toggles[toggleIndex] != 0;
				setSound(enabled);
				Assets.playLongWithLoops(65542, 1);
				return;
			}
			case 21:
			case 23:
			case 54:
			case 55: {
				// Command 55 reads toggle 2 and the others toggle 4, matching prepareMenu's
				// vibration toggles for menus 4 and 10. A 200 ms vibration follows and the setting
				// is saved.
				int toggleIndex = menuId == 55 ? 2 : 4;
				boolean enabled = this.currentMenu.toggles[toggleIndex] != 0;
				Assets.setVibrate(enabled);
				Assets.vibrate(200);
				this.saveSettings();
				return;
			}
			case 22:
			case 56: {
				// Toggle 3 off requests sensor mode 5, and on requests mode 4.
				int request = this.currentMenu.toggles[3] == 0 ? 5 : 4;
				this.sensors.setSensorFromKey(request);
				return;
			}
			case 24: {
				GameController.selectNextLevel();
				if (this.screens[1] != null) {
					((ResultScreen)this.screens[1]).prepare();
				}
				
				int levelIndex;
				// The row and column cursors come from the flat level index at 11 levels per row.
				// Index 25 gives row 2, column 3.
				int world = (levelIndex = GameController.levelIndex) / 11 % 9;
				GameProgress profile = profiles[GameScreen.currentProfile];
				profile.cursorRow = world;
				profile.cursorCol = levelIndex - world * 11;
				Effects.refresh = true;
				this.menuActive = false;
				return;
			}
			case 25:
			case 31:
				Game.resetLastSignal();
				GameController.saveProgress();
				this.saveGame();
				return;
			case 26:
				GameController.dialogActive = false;
				return;
			case 27:
				GameController.saveProgress();
				this.saveGame();
				return;
			case 28:
				profiles[GameScreen.currentProfile].cursorRow = profiles[GameScreen.currentProfile].lastRow;
				profiles[GameScreen.currentProfile].cursorCol = profiles[GameScreen.currentProfile].lastCol;
				return;
			case 29:
				profiles[GameScreen.currentProfile].cursorRow = GameController.levelIndex / 11 % 9;
				profiles[GameScreen.currentProfile].cursorCol = GameController.levelColumn;
				return;
			case 30:
				GameController.startIntro();
				return;
			case 32:
				// Toggle 2 claims every row and fills all 99 cells, sets unlockedCount to 99, and
				// moves the last-played cursor to the final cell (8, 10).
				if (this.currentMenu.toggles[2] == 1) {
					GameProgress profileData = profiles[GameScreen.currentProfile];
					profileData.unlockedCount = 0;
					
					for (int i = 0; i < 9; ++i) {
						profileData.rowClaimed[i] = true;
						
						for (int j = 0; j < 11; ++j) {
							profileData.cellFilled[i][j] = true;
							++profileData.unlockedCount;
						}
					}
					
					profileData.lastRow = 8;
					profileData.lastCol = 10;
				}
				
				if (this.currentMenu.toggles[3] == 1) {
					GameProgress profile = profiles[GameScreen.currentProfile];
					profile.messageFlags |= 2;
					profile.messageFlags |= 4;
				}
				
				// Toggle 7 both sets Config.noLimit and chooses the limits. With it off, the
				// difficulty's table values are restored shifted left by 10, so 5 becomes 5120.
				if (Config.noLimit = this.currentMenu.toggles[7] == 1) {
					Game.player.upperLimit = -10240000;
					Game.player.lowerLimit = -10240000;
				} else {
					Game.player.upperLimit = Tuning.table[Game.player.difficulty][4] << 10;
					Game.player.lowerLimit = Tuning.table[Game.player.difficulty][5] << 10;
				}
				
				return;
			case 33:
				Tuning.init();
				return;
			case 34: {
				GameProgress progressData = profiles[GameScreen.currentProfile];
				
				for (int i = 0; i < 11; ++i) {
					// Fills all eleven cells of the row under the cursor.
					progressData.cellFilled[progressData.cursorRow][i] = true;
				}
				return;
			}
			case 35:
				Tuning.powerUpDurations[0] = Integer.parseInt(this.currentMenu.getInput(0));
				Tuning.pedalPercent = Integer.parseInt(this.currentMenu.getInput(1));
				Tuning.brakePercent = Integer.parseInt(this.currentMenu.getInput(2));
				Tuning.dampingPercent = Integer.parseInt(this.currentMenu.getInput(3));
				return;
			case 36:
				Tuning.powerUpDurations[2] = Integer.parseInt(this.currentMenu.getInput(0));
				Tuning.pointsScale = Integer.parseInt(this.currentMenu.getInput(1));
				return;
			case 37:
				Tuning.powerUpDurations[3] = Integer.parseInt(this.currentMenu.getInput(0));
				return;
			case 38:
				Tuning.powerUpDurations[4] = Integer.parseInt(this.currentMenu.getInput(0));
				return;
			case 39:
				Tuning.upperThreshold = Integer.parseInt(this.currentMenu.getInput(0));
				Tuning.lowerThreshold = Integer.parseInt(this.currentMenu.getInput(1));
				return;
			case 40:
				Config.reservedFlag = this.currentMenu.toggles[1] == 1;
				Tuning.kickSpeed = Integer.parseInt(this.currentMenu.getInput(0));
				return;
			case 41:
				Tuning.jumpCutPercent = Integer.parseInt(this.currentMenu.getInput(0));
				return;
			case 42: {
				Tuning.bridgeHoldTime = Integer.parseInt(this.currentMenu.getInput(1));
				int levelSlot = 11 * GameController.worldIndex + GameController.levelColumn;
				RouteTables.segmentLengths[levelSlot] = Integer.parseInt(this.currentMenu.getInput(2));
				Config.spareFlag = this.currentMenu.toggles[0] == 1;
				return;
			}
			case 43:
				Tuning.stressPoints = Integer.parseInt(this.currentMenu.getInput(0));
				Tuning.airPoints = Integer.parseInt(this.currentMenu.getInput(1));
				Tuning.airPointsDivisor = Integer.parseInt(this.currentMenu.getInput(2));
				return;
			case 44:
				for (int i = 0; i < 40; ++i) {
					Checkpoint.levelIndices[i] = Integer.parseInt(this.currentMenu.getInput(i));
				}
				return;
			case 45:
				if (GameMode.gameMode == 1) {
					SeriesScreen.round = 0;
					SeriesScreen.times = new int[seriesLength];
				}
				return;
			case 47:
				// The selection plus 2 gives the series length, so item 1 gives three rounds. Both
				// arrays are reallocated, and the round and cycle counters restart.
				SeriesScreen.times = new int[seriesLength = this.currentMenu.getSelected() + 2];
				SeriesScreen.scores = new int[seriesLength];
				SeriesScreen.round = 0;
				SeriesScreen.cycle = 0;
				return;
			case 48:
				// GameHelper.pressedKeys holds the current menu type here. From menu 37 the series
				// uses subType 0 and starts at row 0, and from any other menu subType 1.
				if (GameHelper.pressedKeys == 37) {
					GameMode.subType = 0;
					profiles[GameScreen.currentProfile].cursorRow = 0;
				} else {
					GameMode.subType = 1;
				}
				return;
			case 51:
				this.screens[1].refresh();
				return;
			case 57:
				this.language = this.currentMenu.getSelected();
				// Command 57 changes the language only when it differs from the current one, and
				// then saves it and relays out the tips. Command 62 does this unconditionally and
				// also rebuilds the options menus.
				if (this.language != Assets.getLanguageIndex()) {
					this.roller.setLanguage(this.language);
					this.saveSettings();
					this.loadTips();
				}
				return;
			case 58:
				// Resets all progress, rebuilds the stats screen, and reloads the third sub-screen
				// at step 3. The cast expects the screens built by createScreens(0).
				this.resetGhostData();
				((StatsScreen)this.screens[0]).reset();
				((StatsScreen)this.screens[0]).prepare();
				this.screens[2].load(3);
				return;
			case 60:
				setSound(true);
				return;
			case 61:
				setSound(false);
				return;
			case 62:
				this.language = this.currentMenu.getSelected();
				this.roller.setLanguage(this.language);
				this.saveSettings();
				this.options.buildMenus();
				this.loadTips();
				return;
			default:
				break;
		}
	}
	
	/**
	 * Returns the text for a menu item, overriding the string id in a few cases. Menu 0 items 4
	 * and 12 get null, and item 0 gets the options controller's link text. Every other case looks
	 * textId up through Assets.
	 */
	public final String getLabel(int menuId, int textId, int itemIndex) {
		if (menuId == 3) {
			if (itemIndex == 0 && this.compactLayout) {
				textId = 27;
			}
		} else if (textId == 110 && menuId == 5) {
			// When sensors are supported, string 111 is appended to string 110 for menu 5.
			if (SensorManager.isSupported()) {
				return new StringBuffer().append(Assets.getString(110)).append(Assets.getString(111)).toString();
			}
		} else if (menuId == 0) {
			if (itemIndex == 0) {
				return this.options.getLink();
			}
			
			if (itemIndex == 12) {
				return null;
			}
			
			if (itemIndex == 4) {
				return null;
			}
		} else if (textId == 31 && (menuId == 4 && itemIndex == 3 || menuId == 10 && itemIndex == 3)) {
			return SensorManager.getSensorName();
		}
		
		return Assets.getString(textId);
	}
	
	/**
	 * Phase 1 gives menus 7 and 8 the font made in the constructor. Phase 2 copies the current
	 * sound, vibration and sensor state into the toggle slots that runCommand later reads back.
	 * Phase 0 does nothing.
	 */
	public final void prepareMenu(int menuId, Menu menuObj, int phase) {
		if (phase != 0) {
			if (phase == 1) {
				switch (menuId) {
					case 7:
						menuObj.setFonts(null, this.font, this.font);
						break;
					case 8:
						menuObj.setFonts(null, this.font, this.font);
						return;
					default:
						break;
				}
				return;
			}
			
			if (phase == 2) {
				int soundOn;
				if (Assets.getMusicState() == 0) {
					soundOn = 0;
				} else {
					soundOn = 1;
				}
				
				switch (menuId) {
					case 4:
						menuObj.toggles[0] = soundOn;
						menuObj.toggles[2] = Assets.isVibrateEnabled() ? 1 : 0;
						menuObj.toggles[3] = this.sensors.isSensorActive() ? 1 : 0;
						break;
					case 10:
						menuObj.toggles[1] = soundOn;
						menuObj.toggles[4] = Assets.isVibrateEnabled() ? 1 : 0;
						menuObj.toggles[3] = this.sensors.isSensorActive() ? 1 : 0;
						return;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The language menus 8 and 9 are disabled when only one language exists, and menu 8 also once
	 * a language has been chosen.
	 */
	public final boolean isMenuEnabled(int keyState) {
		if (keyState != 8 && keyState != 9) {
			return true;
		} else if (keyState == 8 && this.language != -1) {
			return false;
		} else if (Assets.getLanguages().length == 1) {
			return false;
		} else {
			return true;
		}
	}
	
	public final boolean isFixedItem(int option, int optionId) {
		if (option != 0) {
			return false;
		} else if (optionId == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns a value for the given mode and resets tipIndex on every call. Mode 2 also turns on
	 * the results screen and draws a tip. It needs loadTips to have run first, since the
	 * paragraphs array is read.
	 */
	public final int getNextState(int mode) {
		tipIndex = -1;
		switch (mode) {
			case 0:
				return 6;
			case 2: {
				// Pick a random tip that exists for the current game type
				int entry;
				this.showResults = true;
				// Draws random slots until one has a tip id for the current mode and laid-out
				// text. lineCount and listHeight then size the block paintResults draws.
				do {
					tipIndex = Geometry.random(10);
					if (GameMode.gameMode == 0) {
						entry = ENTRY_IDS_NORMAL[tipIndex];
					} else {
						entry = ENTRY_IDS_ALT[tipIndex];
					}
				} while (entry == -1 || this.paragraphs[tipIndex] == null);
				
				this.lineCount = this.paragraphs[tipIndex].length;
				this.listHeight = smallFont.getHeight() * this.lineCount;
				return GameController.getPointsFor(mode);
			}
			case 3:
				return 6;
			case 5:
				return 20;
			case 6:
				return 6;
			case 7:
				return 3;
			case 9:
				return GameController.getPointsFor(mode);
			case 10:
				return 1;
			default:
				return 0;
		}
	}
	
	/**
	 * Builds the sub-screens for a state in numbered steps, with the caller raising step on each
	 * call. Step 0 allocates the screens, and every step is forwarded to each screen's load so
	 * work is spread over calls. Exceptions are printed and swallowed, which can leave the array
	 * partly built.
	 */
	public final void createScreens(int onScreen, int step) {
		try {
			switch (onScreen) {
				case 0:
					if (step == 0) {
						this.screens = new BaseScreen[3];
						this.screens[0] = new StatsScreen(profiles[GameScreen.currentProfile]);
						this.screens[1] = new GridScreen(this.largeFont, this.mediumFont, this.smallFont, profiles[GameScreen.currentProfile]);
						this.screens[2] = new MenuScreen(this.largeFont, this.mediumFont, this.smallFont, profiles[GameScreen.currentProfile]);
					}
					
					if (this.screens != null) {
						this.screens[0].load(step);
						if (this.screens[1] != null) {
							this.screens[1].load(step);
						}
						
						if (this.screens[2] != null) {
							this.screens[2].load(step);
							return;
						}
					}
					break;
				case 2:
					// Once the race screens load, the scroll background's sprites are released.
					// configureMenu(24) and disposeScreens(2) reload them through loadSprites.
					GameMode.handleEvent(onScreen, step);
					if (step == 0) {
						this.screens = new BaseScreen[2];
						this.screens[0] = new StageScreen(this.largeFont, this.mediumFont, this.smallFont, profiles[GameScreen.currentProfile]);
						if (GameMode.gameMode == 0) {
							this.screens[1] = new ResultScreen(this.largeFont, this.mediumFont, this.smallFont, profiles[GameScreen.currentProfile]);
							((ResultScreen)this.screens[1]).prepare();
						}
					}
					
					// In this state, screens[1] exists only in game mode 0, so the null check is
					// needed.
					this.screens[0].load(step);
					if (this.screens[1] != null) {
						this.screens[1].load(step);
					}
					
					if (ScrollBackground.emptySprite != null) {
						ScrollBackground.emptySprite.dispose();
						ScrollBackground.emptySprite = null;
					}
					
					if (ScrollBackground.layerSprites != null) {
						int layerCount = ScrollBackground.layerSprites.length;
						
						for (int i = 0; i < layerCount; ++i) {
							ScrollBackground.layerSprites[i].dispose();
							ScrollBackground.layerSprites[i] = null;
						}
					}
					
					ScrollBackground.layerSprites = null;
					return;
				case 3:
					if (step == 0) {
						// Step 0 reads the options unlock and lays out the tips. Step 1 builds the
						// options menus only when unlocked, step 4 loads the menu music and a
						// short sound, and step 5 reads the sensor flag.
						this.levelUnlocked = this.options.handleCommand(2);
						this.loadTips();
						return;
					}
					
					if (step == 1) {
						if (this.levelUnlocked) {
							this.options.buildMenus();
							return;
						}
						break;
					}
					
					if (step != 2 && step != 3) {
						if (step == 4) {
							Assets.loadLongSound(65541);
							Assets.loadShortSound(196608);
							return;
						}
						
						if (step == 5) {
							this.extraUnlocked = this.sensors.setSensorFromKey(2);
							return;
						}
						
						if (step == 6 && this.extraUnlocked) {
							return;
						}
					}
					break;
				case 5:
					if (step == 0) {
						this.animation = new Sprite(ImageCache.getTiles(new int[]{196919}, true), false);
						ScrollBackground.loadSprites();
						return;
					}
					break;
				case 6:
					if (step == 0) {
						this.screens = new BaseScreen[2];
						this.screens[0] = new LevelScreen(this.largeFont, this.mediumFont, this.smallFont, profiles[GameScreen.currentProfile]);
					}
					
					if (this.screens[0] != null) {
						this.screens[0].load(step);
					}
					
					if (step == 0) {
						this.screens[1] = new Flags(this.largeFont, this.mediumFont, this.smallFont, profiles[GameScreen.currentProfile]);
					}
					
					if (this.screens[1] != null) {
						this.screens[1].load(step);
					}
					break;
				case 7:
					if (step == 0) {
						this.screens = new BaseScreen[1];
						// Builds a SeriesScreen only after the last round of a series in mode 1,
						// and a ResultScreen2 in mode 2. Otherwise the slot stays null and nothing
						// is loaded.
						if (GameMode.gameMode == 1 && SeriesScreen.round == seriesLength) {
							this.screens[0] = new SeriesScreen(this.largeFont, this.mediumFont, this.smallFont);
						} else if (GameMode.gameMode == 2) {
							this.screens[0] = new ResultScreen2(this.largeFont, this.mediumFont, this.smallFont);
						}
					}
					
					if (this.screens[0] != null) {
						this.screens[0].load(step);
						return;
					}
					break;
				case 9:
					GameMode.handleEvent(onScreen, step);
					return;
				case 10:
					if (step == 0) {
						// The logo is loaded once and kept. The banner is made only when twice the
						// logo height still fits in the screen height.
						if (this.logo == null) {
							this.logo = Assets.loadImage(0);
							if (this.logo.getHeight() << 1 < Assets.getScreenHeight()) {
								this.banner = new Sprite(ImageCache.getTiles(new int[]{196927}, true), false);
							}
						}
						
						this.overlay = new ScrollBackground();
						this.overlay.init(0, 0, 0);
						this.overlay.resize(Assets.getScreenWidth(), Assets.getScreenHeight(), false);
						return;
					}
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Releases what createScreens built for the state. State 2 first reloads the scroll background
	 * sprites that createScreens(2) released, then falls through to dispose every sub-screen.
	 * GameMode is told of the change in every case.
	 */
	public final void disposeScreens(int state, int step) {
		switch (state) {
			case 2:
				ScrollBackground.loadSprites();
			case 6:
			case 7:
				if (this.screens != null) {
					for (int i = 0; i < this.screens.length; ++i) {
						if (this.screens[i] != null) {
							this.screens[i].dispose();
							this.screens[i] = null;
						}
					}
					
					this.screens = null;
				}
				break;
			case 5:
				this.animation = null;
				this.logo = null;
				break;
			default:
				break;
		}
		
		GameMode.onScreenChange(state);
	}
	
	/**
	 * States 44, 45, 46 and 49 get a 100 ms transition delay, and all others none.
	 */
	public final int getTransitionDelay(int button) {
		switch (button) {
			case 44:
			case 45:
			case 46:
			case 49:
				return 100;
			default:
				return 0;
		}
	}
	
	/**
	 * Pausing stops all audio and forgets the current music, so the next menu restarts it.
	 * Resuming hands control to the application instance.
	 */
	public final void setPaused(boolean paused) {
		if (paused) {
			Assets.stopLongPlayers();
			Assets.stopAll();
			this.lastSelection = -1;
			return;
		}
		
		MidletApp.instance.resumeApp();
	}
	
	/**
	 * In states 44, 45, 46 and 49, action 1 runs options command 4 and rebuilds the options menus.
	 * In state 66 it requests sensor mode 3.
	 */
	public final void onKeyConfirm(int button, int action) {
		switch (button) {
			case 44:
			case 45:
			case 46:
			case 49:
				if (action == 1) {
					this.options.handleCommand(4);
					this.options.buildMenus();
					return;
				}
				break;
			case 66:
				if (action == 1) {
					this.sensors.setSensorFromKey(3);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * On sets both effects and music to level 3, and off sets both to 0.
	 */
	private static void setSound(boolean state) {
		int level;
		if (state) {
			level = 3;
		} else {
			level = 0;
		}
		
		Assets.setSfxState(level);
		Assets.setMusicState(level);
	}
	
	/**
	 * Four bytes: byte 0 the language, cast to byte so -1 is kept, and byte 2 the vibration flag.
	 * The constructor reads this layout back.
	 */
	private void saveSettings() {
		byte[] status = new byte[4];
		status[0] = (byte)this.language;
		status[2] = Assets.isVibrateEnabled() ? (byte)1 : (byte)0;
		Assets.saveRecord("settings", status, 1);
	}
	
	/**
	 * Writes one leading zero byte, which the constructor skips, then the profile, under
	 * "gamedata" plus the profile index. Nothing is written once the key sequence has matched, and
	 * an IOException drops the save silently.
	 */
	private void saveGame() {
		if (!this.sequenceMatched) {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			
			try {
				dataOut.write(0);
				profiles[GameScreen.currentProfile].save(dataOut).close();
				Assets.saveRecord("gamedata" + GameScreen.currentProfile, byteOut.toByteArray(), 0);
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Resets and saves controller progress, resets the current profile, and clears levels before
	 * saving the profile, so the stored record holds the empty state.
	 */
	private void resetGhostData() {
		GameController.resetProgress();
		GameController.saveProgress();
		profiles[GameScreen.currentProfile].reset();
		System.out.println("resetGhostData");
		Game.clearLevels();
		this.saveGame();
	}
	
	public final void requestBack() {
		this.backRequested = true;
	}
	
	public final void requestPause() {
		this.pauseRequested = true;
	}
	
	/**
	 * Styles 4 and 5 are panel styles, drawn over other content at a measured size. Any other
	 * style fills the screen.
	 */
	private static boolean isPanelVisible(Menu overlay) {
		if (overlay.getStyle() != 4 && overlay.getStyle() != 5) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Tells whether item action may appear in menu mode. Cases and actions not listed allow it.
	 * Menu 21's action 0 is hidden when the cell is locked, fire is held, or the cursor is on the
	 * final cell (8, 10).
	 */
	private boolean isActionAllowed(int mode, int action) {
		switch (mode) {
			case 0:
				if (action == 8) {
					return false;
				}
				
				if (action == 1) {
					return false;
				}
				
				if (action == 7) {
					return false;
				}
				
				if (action == 4) {
					return false;
				}
				
				if (action == 0) {
					// Menu 0's action 0 appears only when the options controller has link text,
					// matching getLabel, which uses that text as its label.
					if (this.options.getLink() != null) {
						return true;
					}
					
					return false;
				}
				
				if (action == 12) {
					return false;
				}
				
				if (action == 5) {
					return false;
				}
				
				if (action == 2) {
					return true;
				}
				
				if (action == 3) {
					return false;
				}
				
				if (action == 10) {
					return false;
				}
				
				if (action == 5) {
					return false;
				}
				break;
			case 2:
				if (action == 4) {
					return true;
				}
				
				if (action == 7) {
					return true;
				}
				
				if (action == 5) {
					return true;
				}
				
				if (action == 3) {
					return true;
				}
				break;
			case 4:
				if (action == 0) {
					return true;
				}
				
				if (action == 1) {
					return false;
				}
				
				if (action == 2) {
					return true;
				}
				
				if (action == 4) {
					if (Assets.getLanguages().length > 1) {
						return true;
					}
					
					return false;
				}
				
				if (action == 3) {
					if (SensorManager.getSensorName() != null) {
						return true;
					}
					
					return false;
				}
				break;
			case 10:
				if (action == 1) {
					return true;
				}
				
				if (action == 2) {
					return false;
				}
				
				if (action == 4) {
					return true;
				}
				
				if (action == 3) {
					if (SensorManager.getSensorName() != null) {
						return true;
					}
					
					return false;
				}
				
				if (action == 5) {
					if (GameMode.gameMode == 0) {
						return true;
					}
					
					return false;
				}
				break;
			case 13:
				if (action == 5) {
					return true;
				}
				
				if (action == 1) {
					return true;
				}
				
				if (action == 4) {
					return true;
				}
				
				if (action == 3) {
					return true;
				}
				break;
			case 21:
				if (action == 0) {
					if (!this.locked && !GameMode.fireHeld && (profiles[GameScreen.currentProfile].cursorRow != 8 || profiles[GameScreen.currentProfile].cursorCol != 10)) {
						return true;
					}
					
					return false;
				}
				break;
			default:
				break;
		}
		
		return true;
	}
	
	/**
	 * Language menus 8 and 9 are filled with one item per language here, ignoring the given item
	 * count. Menu 8 items trigger command 62 and menu 9 items command 57.
	 */
	public final void addOption(int mode, Menu menu, int count, int index, int totalCount) {
		if (mode != 8 && mode != 9) {
			menu.init(count, index, totalCount);
		} else {
			String[][] levels = Assets.getLanguages();
			menu.init(count, levels.length, totalCount);
			int levelId = mode == 8 ? 62 : 57;
			
			for (int i = 0; i < levels.length; ++i) {
				menu.addItem(i, 0, levels[i][0], (Image[])null, levelId);
			}
		}
	}
	
	public final void addSpriteItem(Menu menuObj, String itemName, Sprite itemSprite, int animType) {
		// Text is used as the title only when no sprite is given.
		menuObj.setTitle(itemSprite == null ? itemName : null, itemSprite, animType);
	}
	
	public final void addImageLabel(Menu menuObj, String labelText, Image labelImage, int type) {
		menuObj.setTitle(labelImage == null ? labelText : null, labelImage, type);
	}
	
	public final void setMenuIndex(Menu menuObj, int indexType, int selectedIndex) {
		// An index type of zero leaves the toggle unchanged.
		if (indexType != 0) {
			menuObj.toggles[selectedIndex] = indexType;
		}
	}
	
	public final void addLabeledItem(int action, Menu menuObj, int rowCount, int colCount, String labelText, Sprite rankIcon, Image[] rankImage, int rankLevel) {
		// Each item passes through isActionAllowed with its row index as the action, so hidden
		// items never reach the menu.
		if (this.isActionAllowed(action, rowCount)) {
			if (rankIcon != null) {
				menuObj.addItem(rowCount, colCount, labelText, rankIcon, rankLevel);
			} else {
				menuObj.addItem(rowCount, colCount, labelText, rankImage, rankLevel);
			}
		}
	}
	
	public final void addTextOption(int state, Menu menu, int labelId, String text, Sprite icon, Image[] iconFrames, String[] bgText, 
			Sprite rankIcon, Image[] rankImage, int rankLevel) {
		if (this.isActionAllowed(state, labelId)) {
			// The sprite form is used when either sprite is present, and the image-array form
			// otherwise.
			if (icon != null || rankIcon != null) {
				menu.addChoice(labelId, text, icon, bgText, rankIcon, rankLevel);
			} else {
				menu.addChoice(labelId, text, iconFrames, bgText, rankImage, rankLevel);
			}
		}
	}
	
	public final void checkAction(int option, int actionType) {
		this.isActionAllowed(option, actionType);
	}
	
	public final void addMenuItem(Menu subMenu, int itemWidth, int itemHeight, String value, String label, Sprite subIcon, Image[] iconImages, int rank, int xOffset) {
		// A sprite icon takes precedence over the image array.
		if (subIcon != null) {
			subMenu.addEntry(itemWidth, itemHeight, value, label, subIcon, rank, xOffset);
		} else {
			subMenu.addEntry(itemWidth, itemHeight, value, label, iconImages, rank, xOffset);
		}
	}
	
	public final void setMenuStyle(Menu menu, int style) {
		menu.setStyle(style);
	}
	
	/**
	 * Full-screen styles fill the whole screen. Panel styles are measured and centered above the
	 * bottom panel: a 180x100 menu on 240x320 with a 40-pixel panel lands at x 30, y 90.
	 */
	public final void layoutMenu(Menu menu) {
		int width = Assets.getScreenWidth();
		int height = Assets.getScreenHeight();
		int offsetX = 0;
		int offsetY = 0;
		if (isPanelVisible(menu)) {
			int availableWidth = Assets.getScreenWidth();
			int availableHeight = Assets.getScreenHeight() - GameHelper.getPanelY();
			width = menu.getContentWidth(availableWidth);
			height = menu.measureHeight(width, availableHeight);
			offsetX = availableWidth - width >> 1;
			offsetY = availableHeight - height >> 1;
		}
		
		((ScrollBackground)menu).setBounds(offsetX, offsetY, width, height);
	}
	
	/**
	 * handleKey passes the current menu type here. A pending pause waits while that type is 7, 8,
	 * 42 or 43.
	 */
	public final boolean canPause(int state) {
		switch (state) {
			case 7:
			case 8:
			case 42:
			case 43:
				return false;
			default:
				return true;
		}
	}
	
	/**
	 * Without the results flag, the plain loading screen is drawn. Otherwise a meter is drawn with
	 * frame 1 clipped to the progress share of frame 0's width, so a 120-pixel meter at 50 percent
	 * shows 60 pixels.
	 */
	public final void paintResults(Graphics g, int progress) {
		int canvasWidth = Assets.getScreenWidth();
		int canvasHeight = Assets.getScreenHeight();
		if (!this.showResults) {
			DCRoller.paintLoading(g, progress);
			return;
		}
		
		Menu.fillBox(g, 0, 0, canvasWidth, canvasHeight, 1141255, 6988587, 3);
		int panelHeight = GameHelper.getPanelY();
		boolean hasCharHead = tipIndex > -1;
		int animStartY = canvasHeight / 2;
		if (!hasCharHead) {
			animStartY = 0;
		}
		
		this.resultsMeter.select(0, 0, false);
		int headHeight;
		int textTop = (headHeight = this.resultsMeter.getHeight()) + 10 + mediumFont.getHeight();
		// Not enough room for the tip text: center the meter instead
		if (hasCharHead && canvasHeight - (animStartY + textTop + panelHeight + 30) < 10 + smallFont.getHeight() * 3) {
			hasCharHead = false;
			animStartY = 0;
		}
		
		int animStartX = canvasWidth / 2;
		animStartY += 30;
		if (!hasCharHead) {
			animStartY = (canvasHeight - textTop) / 2 - mediumFont.getHeight();
		}
		
		int defaultAnimOffset = this.resultsMeter.getWidth();
		this.resultsMeter.draw(g, animStartX, animStartY);
		int clipWidth = defaultAnimOffset * progress / 100;
		g.setClip(animStartX - this.resultsMeter.getOffsetX(), animStartY, clipWidth, headHeight);
		this.resultsMeter.select(1, 0, false);
		this.resultsMeter.draw(g, animStartX, animStartY);
		if (hasCharHead) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			this.resultsMeter.select(2, 0, false);
			this.resultsMeter.draw(g, canvasWidth / 2 + this.resultsMeter.getWidth() / 5, canvasHeight / 2 + 30);
		}
		
		g.setClip(0, 0, canvasWidth, canvasHeight);
		int captionTop = animStartY + (headHeight + 10);
		// The caption shows only once the meter is full and a tip is chosen, and the subtitle
		// until then. Tip lines are drawn only when the whole block fits above the panel.
		if (clipWidth >= defaultAnimOffset && tipIndex != -1) {
			TextBox.drawWrapped(g, this.caption, mediumFont, 8, captionTop, canvasWidth - 20, panelHeight);
		} else {
			int subtitleX = (canvasWidth - mediumFont.stringWidth(this.subtitle)) / 2;
			mediumFont.drawString(g, this.subtitle, subtitleX, captionTop, 20);
		}
		
		int lineTop = captionTop + mediumFont.getHeight();
		if (tipIndex > -1 && lineTop + this.listHeight < canvasHeight - panelHeight) {
			for (int line = 0; line < this.lineCount; ++line) {
				int lineX = (canvasWidth - smallFont.stringWidth(this.paragraphs[tipIndex][line])) / 2;
				smallFont.drawString(g, this.paragraphs[tipIndex][line], lineX, lineTop, 20);
				lineTop += smallFont.getHeight() + 1;
			}
		}
	}
	
	/**
	 * Lists the 11 levels of the cursor row, marking unfilled ones with string 28 in parentheses.
	 * With updateSelection, the column cursor goes to the last played column when that row is the
	 * last played and has a filled cell, and to 0 otherwise. In game mode 1 it is always 0.
	 */
	private static void fillSlots(Menu menu, boolean updateSelection) {
		GameProgress profile = profiles[GameScreen.currentProfile];
		Sprite slotIcon = new Sprite(ImageCache.getTiles(new int[]{196612, 196612, 196619}, true), false);
		
		for (int i = 0; i < 11; ++i) {
			String slotLabel;
			if (profile.cellFilled[profile.cursorRow][i]) {
				slotLabel = new StringBuffer().append(Assets.getString(162)).append(" ").append(i + 1).toString();
			} else {
				slotLabel = new StringBuffer().append(Assets.getString(162)).append(" ").append(i + 1).append(" (").append(Assets.getString(28)).append(")").toString();
			}
			
			menu.addItem(i, 0, slotLabel, slotIcon, menu.actions[i]);
			menu.toggles[i] = 0;
		}
		
		int width = Assets.getScreenWidth();
		int height = Assets.getScreenHeight();
		menu.resize(width, height, false);
		if (updateSelection) {
			int firstUnlocked;
			// Stops at the first filled cell of the row. A value of 11 means the row has none.
			for (firstUnlocked = 0; firstUnlocked < 11 && !profile.cellFilled[profile.cursorRow][firstUnlocked]; ++firstUnlocked) {
			}
			
			if (GameMode.gameMode == 1) {
				profile.cursorCol = 0;
			} else if (profile.cursorRow == profile.lastRow && firstUnlocked != 11) {
				profile.cursorCol = 0;
				if (profile.cursorRow == profile.lastRow) {
					profile.cursorCol = profile.lastCol;
				}
			} else {
				profile.cursorCol = 0;
			}
		}
		
		menu.setSelected(profile.cursorCol);
	}
	
	/**
	 * Makes the meter sprite and lays out all ten tips to the screen width minus 16, so it must
	 * run again after a language change.
	 */
	private void loadTips() {
		this.resultsMeter = new Sprite(ImageCache.getTiles(new int[]{196752, 196744, 196927}, true), false);
		this.paragraphs = new String[10][];
		
		for (int i = 0; i < 10; ++i) {
			int width = Assets.getScreenWidth() - 16;
			this.paragraphs[i] = Menu.layoutText(Assets.getString(ENTRY_IDS_NORMAL[i]), smallFont, width);
		}
		
		this.caption = Assets.getString(234);
		this.subtitle = Assets.getString(233);
	}
	
	/**
	 * Loads three short sounds by id, and passes -1 to loadLongSound three times.
	 */
	public static final void clearGameData() {
		Assets.loadShortSound(131073);
		Assets.loadShortSound(131074);
		Assets.loadShortSound(131075);
		Assets.loadLongSound(-1);
		Assets.loadLongSound(-1);
		Assets.loadLongSound(-1);
	}
}
