/*
 * Serves as the single full-screen game canvas and as a static hub that the rest of the game calls
 * for input, resources, sound and storage. The system key callbacks only record codes in small
 * queues and a held-key list; flushInput later delivers them to midlet.handleKey, while pointer
 * events and updateAxes are forwarded at once. A resource id carries a bundle number in its high
 * 16 bits and an entry number in its low 16 bits: binary entries come from bundles r<n> and
 * strings from l<language>_<n>, with one bundle kept in memory at a time and results cached.
 * setMidlet must run first, because every static method reaches the canvas through instance.
 * initResources must run next, since it builds the caches, language table, override table and
 * sound maps the other methods read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one canvas is ever created, by setMidlet, and all static state below is shared by that
 * single instance.
 */
public final class Assets extends GameCanvas implements PlayerListener {
	private static MidletApp midlet;

	private static boolean switchPending;
	/**
	 * Set by showCanvas so that the showNotify caused by its own setCurrent call does not run
	 * midlet.startApp; showNotify clears it the first time it sees it.
	 */
	private static boolean skipShowNotify;

	/**
	 * Two command slots used by placeCommand: leftCommand takes a command at once, rightCommand holds a
	 * deferred one, and -1 means the slot is empty. flushInput turns presses of -6 and -7 into
	 * events carrying these ids.
	 */
	private static int leftCommand;
	private static int leftCommandLevel;
	private static int rightCommand;
	private static int rightCommandLevel;
	/**
	 * Keys put a tag in the top byte over a command id: tag 0x00 holds the text id, 0x01 the
	 * resolved string and 0x03 the priority level.
	 */
	private static Hashtable commandProps;

	/**
	 * Both stay zero until the first refreshScreen, which is how that method tells its first call
	 * from a size change.
	 */
	private static int lastWidth;
	private static int lastHeight;
	/**
	 * paint draws only while this is true, so only repaints driven by refreshScreen reach
	 * midlet.paint.
	 */
	private static boolean repainting;
	private static Assets instance;

	/**
	 * Each event queue pairs an array with a count holding the index of the last filled slot, so
	 * -1 means empty; the matching Pending flag tells flushInput there is something to deliver.
	 */
	private static int[] heldKeys;
	private static int heldKeyCount;
	private static int[] pressedKeys;
	private static boolean pressedPending = false;
	private static int pressedKeyCount;
	private static int[] releasedKeys;
	private static boolean releasedPending = false;
	private static int releasedKeyCount;
	private static int[] repeatedKeys;
	private static boolean repeatedPending = false;
	private static int repeatedKeyCount;

	private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
	/**
	 * Indexed in parallel with mimeTypes.
	 */
	private static final String[] mimeExtensions = { ".mid", ".wav", ".amr", ".mp3" };

	private static Hashtable shortPlayers;
	private static Hashtable longPlayers;
	/**
	 * Ids of music players that stopReadyPlayers stopped while they were running, kept so
	 * setMusicState can start them again.
	 */
	private static Vector pendingPlayers;
	private static int sfxState;
	private static int musicState;
	/**
	 * -1 makes music loop without end under Player.setLoopCount, while 1 plays effects once.
	 */
	private static int longLoopCount = -1;
	private static int shortLoopCount = 1;

	private static boolean vibrateEnabled;
	/**
	 * Only one bundle is held at a time: loadedPath names it and resourceBytes holds its bytes, or
	 * null after a failed load.
	 */
	private static String loadedPath;
	private static byte[] resourceBytes;
	/**
	 * loadBinary stores raw entry bytes here, keyed by the final id after any override.
	 */
	private static Hashtable imageCache;
	private static Hashtable stringCache;
	private static int languageIndex;
	/**
	 * Each row is [string 0, string 3, string 1] of a language bundle; column 2 is the code
	 * matched against the locale. After locale filtering this can be a subset of allLanguages.
	 */
	private static String[][] languages;
	private static String[] appProperties;
	/**
	 * Maps a language code joined with a decimal id to a replacement id; null when the table
	 * begins with "void".
	 */
	private static Hashtable overrideIds;
	private static String[][] allLanguages;
	private static String locale;
	private static boolean recordBlocked;
	private static char[][][] keypadChars;
	private static TrialController menu;
	private static Renderer renderer;

	/**
	 * Indexed by -(axisBase + code), so the synthetic codes -1000 to -1003 use slots 0 to 3.
	 */
	private static boolean[] axisHeld;
	private static int axisBase = 1000;

	public Assets() {
		// Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated; every
		// count starts at -1, meaning empty.
		super(false);
		setFullScreenMode(true);
		heldKeys = new int[5];
		pressedKeys = new int[5];
		releasedKeys = new int[5];
		repeatedKeys = new int[5];
		heldKeyCount = -1;
		pressedKeyCount = -1;
		releasedKeyCount = -1;
		repeatedKeyCount = -1;
	}

	/**
	 * Drags are forwarded with action 2, while presses use 0 and releases 1.
	 */
	public final void pointerDragged(int x, int y) {
		try {
			midlet.handlePointer(x, y, 2);
		} catch (Exception e) {
		}
	}

	// Stops every playing music player and remembers it so it can be resumed later.
	public static void stopReadyPlayers() {
		Enumeration ids = longPlayers.keys();
		while (ids.hasMoreElements()) {
			Integer id = (Integer) ids.nextElement();
			Player player = (Player) longPlayers.get(id);
			// 400 is Player.STARTED, so only players that are actually running are stopped and
			// queued for setMusicState to restart.
			if (player.getState() == 400) {
				try {
					stopPlayer(player);
					pendingPlayers.addElement(id);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Removes the released code from heldKeys by compacting in place: shift counts the matches
	 * seen so far, and each slot is pulled forward by that amount. For example, held [3,4,7] with
	 * 4 released becomes [3,7] with a count of 1. The release is also queued, so flushInput
	 * repeats the removal and reports it as action 1.
	 */
	protected final void keyReleased(int key) {
		int shift = 0;
		for (int i = 0; i <= heldKeyCount; i++) {
			if (heldKeys[i] == key) {
				shift++;
			}
			if (i + shift <= heldKeyCount) {
				heldKeys[i] = heldKeys[i + shift];
			}
		}
		heldKeyCount -= shift;

		if (releasedKeyCount < 4) {
			releasedKeys[++releasedKeyCount] = key;
		}
		releasedPending = true;
	}

	/**
	 * Pauses the midlet when the canvas is hidden; throwables are swallowed so the system callback
	 * never throws.
	 */
	protected final void hideNotify() {
		try {
			midlet.pauseApp();
		} catch (Throwable t) {
		}
	}

	/**
	 * -1 means no resource. An override is looked up first under the language code plus the
	 * decimal id, for example "en" and 65541 give "en65541"; a mapped value of -1 also returns
	 * null. The id then splits into bundle id>>>16 and entry id&0xFFFF, so 65541 reads entry 5 of
	 * bundle r1, and the bytes are cached under that id.
	 */
	public static byte[] loadBinary(int id) {
		if (id == -1) {
			return null;
		}
		if (overrideIds != null) {
			Integer mapped = (Integer) overrideIds.get(getLanguageCode() + id);
			if (mapped != null) {
				id = mapped.intValue();
				if (id == -1) {
					return null;
				}
			}
		}
		byte[] data = (byte[]) imageCache.get(new Integer(id));
		if (data == null) {
			int bundleIndex = id >>> 16;
			int entryIndex = id & 0xFFFF;
			String name = "r" + bundleIndex;
			loadBundle(name);
			data = readBundleEntry(entryIndex);
			imageCache.put(new Integer(id), data);
		}
		return data;
	}

	protected final void keyRepeated(int key) {
		// Repeats of -6 and -7 are dropped here, while presses of those codes become command-slot
		// events in flushInput.
		if (key == -6 || key == -7) {
			return;
		}
		if (repeatedKeyCount < 4) {
			repeatedKeys[++repeatedKeyCount] = key;
		}
		repeatedPending = true;
	}

	/**
	 * Asking for the name already loaded returns true at once. Otherwise the old bundle is dropped
	 * before reading, so a missing resource or an I/O error leaves loadedPath and resourceBytes
	 * null and returns false.
	 */
	private static boolean loadBundle(String name) {
		boolean ok = false;
		if (name.equals(loadedPath)) {
			ok = true;
		} else {
			MidletApp.loading = true;
			loadedPath = null;
			resourceBytes = null;
			try {
				resourceBytes = new byte[4];
				InputStream in = instance.getClass().getResourceAsStream(name);
				if (in != null) {
					// The first four bytes hold the total bundle length.
					in.read(resourceBytes, 0, 4);
					// The stored length covers the whole file, including these four bytes, so
					// reading into the new array resumes at offset 4; bytes 0 to 3 of the new
					// array stay zero, and readBundleEntry uses the array length instead.
					int length = readIntAt(0);
					int offset = 4;
					resourceBytes = new byte[length];
					while (offset < length) {
						offset += in.read(resourceBytes, offset, length - offset);
					}
					in.close();
					loadedPath = name;
					ok = true;
				}
			} catch (Exception e) {
			}
		}
		return ok;
	}

	public static void setHeaderText(String text) {
		// Uses the bare 0x01000000 key, the same slot in which registerCommand keeps the text of
		// command 0.
		commandProps.put(new Integer(0x01000000), text);
		// The touch button of command 0 shows the new label.
		for (int i = EntityPool.head; i != -1; i = EntityPool.entries[i].next) {
			if (EntityPool.entries[i].command == 0) {
				EntityPool.entries[i].text = text;
			}
		}
	}

	public static int getCommandLevel(int id) {
		// Returns the level stored by registerCommand; unboxing throws a NullPointerException for an
		// id that was never registered.
		return ((Integer) commandProps.get(new Integer(0x03000000 | id))).intValue();
	}

	private static void setVolume(Player player) {
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			// A fixed level of 50 on the 0-100 scale is applied, whatever the sfx or music state;
			// players without a VolumeControl are left as they are.
			volume.setLevel(50);
		}
	}

	public static void stopAll() {
		stopShortPlayers();
	}

	public static void showCanvas(boolean force) {
		instance.setFullScreenMode(true);
		switchPending = false;
		// Must be set before setCurrent so the showNotify that follows is skipped and does not
		// call midlet.startApp.
		skipShowNotify = true;
		Display.getDisplay(MidletApp.app).setCurrent(instance);
	}

	public static void setMidlet(MidletApp app) {
		// Repeated calls keep the same canvas and only replace midlet.
		if (instance == null) {
			instance = new Assets();
		}
		midlet = app;
	}

	public static int getScreenWidth() {
		return instance.getWidth();
	}

	public static int getScreenHeight() {
		return instance.getHeight();
	}

	public static void initResources() {
		MidletApp.loading = true;
		appProperties = new String[25];
		try {
			// Resource "p" holds pairs of a one-byte 1-based index and a UTF string; EOFException
			// marks the normal end of the pairs.
			InputStream in = instance.getClass().getResourceAsStream("p");
			if (in != null) {
				DataInputStream stream = new DataInputStream(in);
				try {
					for (;;) {
						byte index = stream.readByte();
						appProperties[index - 1] = stream.readUTF();
					}
				} catch (EOFException ignored) {
					stream.close();
				}
			}
		} catch (Exception e) {
		}
		// Descriptor attributes DCHOC-1 to DCHOC-25 override the file values, with attribute n
		// stored in slot n-1.
		for (int index = 1; index <= 25; ++index) {
			String value = MidletApp.app.getAppProperty("DCHOC-" + index);
			if (value != null) {
				appProperties[index - 1] = value;
			}
		}

		// The caches must exist before the setLanguage and getString calls below.
		imageCache = new Hashtable();
		stringCache = new Hashtable();

		int langCount = 0;
		Vector metadata = new Vector();
		// Probes languages by index. For example, with l0_0 and l1_0 present, strings 0, 1 and 3
		// are read for language 0, l1_0 loads, language 1 is read, and the failed l2_0 ends the
		// loop with langCount 2.
		do {
			setLanguage(langCount);
			metadata.addElement(getString(0));
			metadata.addElement(getString(1));
			metadata.addElement(getString(3));
		} while (loadBundle("l" + ++langCount + "_0"));

		languages = new String[langCount][3];
		allLanguages = new String[langCount][3];

		int metaPos = 0;
		int defaultIndex = 0;
		// Metadata comes back in the order it was stored: string 0 into column 0, string 1 into
		// column 2, and string 3 into column 1. Property 7 names the default language code.
		for (int i = 0; i < langCount; ++i) {
			languages[i][0] = (String) metadata.elementAt(metaPos++);
			languages[i][2] = (String) metadata.elementAt(metaPos++);
			if (languages[i][2].equals(appProperties[6])) {
				defaultIndex = i;
			}
			languages[i][1] = (String) metadata.elementAt(metaPos++);
		}
		// allLanguages keeps the full list, while languages may be narrowed below; mapLanguage
		// turns positions in the narrowed list back into bundle numbers.
		allLanguages = languages;
		setLanguage(defaultIndex);

		try {
			// With no such property, toLowerCase throws and locale stays null, which skips the
			// filtering below.
			locale = System.getProperty("microedition.locale");
			locale = locale.toLowerCase();
		} catch (Throwable ignored) {
		}

		if (locale != null) {
			Vector selected = new Vector();
			// Any zh locale offers both zh and zs codes; otherwise the first two letters are used,
			// so "de-de" matches code "de".
			if (locale.startsWith("zh")) {
				selected.addElement("zh");
				selected.addElement("zs");
			} else {
				selected.addElement(locale.substring(0, 2));
			}
			Vector filtered = new Vector();
			for (int i = 0; i < selected.size(); ++i) {
				String code = (String) selected.elementAt(i);
				for (int j = 0; j < languages.length; ++j) {
					if (code.compareTo(languages[j][2]) == 0) {
						filtered.addElement(new Integer(j));
					}
				}
			}
			// Without a match the list narrows to the "en" entry, or stays whole if there is none.
			// Either way, setLanguage(0) then replaces the default chosen from property 7.
			if (filtered.size() == 0) {
				int fallback = -1;
				for (int i = 0; i < languages.length; ++i) {
					if (languages[i][2].compareTo("en") == 0) {
						fallback = i;
						break;
					}
				}
				if (fallback >= 0) {
					String[][] reduced = new String[1][3];
					reduced[0] = languages[fallback];
					languages = reduced;
				}
			} else {
				String[][] reduced = new String[filtered.size()][3];
				for (int i = 0; i < filtered.size(); ++i) {
					int idx = ((Integer) filtered.elementAt(i)).intValue();
					reduced[i] = languages[idx];
				}
				languages = reduced;
			}
			setLanguage(0);
		}

		overrideIds = new Hashtable();
		try {
			// Id 196949 splits into bundle r3, entry 341. Each record is a UTF string, an int and
			// a replacement id, joined into the same code-plus-id key that loadBinary and
			// loadImage look up; "void" discards the whole table.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadBinary(196949)));
			try {
				for (;;) {
					String key = stream.readUTF();
					if ("void".equals(key)) {
						overrideIds = null;
						break;
					}
					int lang = stream.readInt();
					int id = stream.readInt();
					overrideIds.put(key + lang, new Integer(id));
				}
			} catch (EOFException ignored) {
			}
			stream.close();
		} catch (Exception ignored) {
		}

		// Both command slots start empty; the player maps and resume queue are created last.
		commandProps = new Hashtable();
		leftCommand = -1;
		rightCommand = -1;
		Font.getFont(32, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
		shortPlayers = new Hashtable();
		longPlayers = new Hashtable();
		pendingPlayers = new Vector();
	}

	public static String[][] getLanguages() {
		return languages;
	}

	/**
	 * Zero rewinds every music player. Any other value stops a running track into pendingPlayers,
	 * then starts queued players that are in state 300 (Player.PREFETCHED) and removes them from
	 * the queue, so a running track restarts under the new state.
	 */
	public static void setMusicState(int state) {
		musicState = state;

		Enumeration players = longPlayers.elements();
		while (players.hasMoreElements()) {
			Player player = (Player) players.nextElement();
			setVolume(player);
		}

		if (musicState == 0) {
			stopLongPlayers();
			return;
		}

		stopReadyPlayers();
		int removed = 0;
		for (int i = 0; i < pendingPlayers.size() + removed; ++i) {
			// i - removed is the position once earlier removals are taken into account.
			Integer id = (Integer) pendingPlayers.elementAt(i - removed);
			Player player = (Player) longPlayers.get(id);
			if (player.getState() == 300) {
				startIfEnabled(player);
				pendingPlayers.removeElementAt(i - removed);
				removed++;
			}
		}
	}

	protected final void keyPressed(int key) {
		// heldKeys grows by one slot whenever it is full, so any number of held keys can be
		// tracked. The press queue only accepts a key while it holds fewer than 5, yet
		// pressedPending is set either way.
		++heldKeyCount;
		if (heldKeyCount >= heldKeys.length) {
			int[] grown = new int[heldKeys.length + 1];
			System.arraycopy(heldKeys, 0, grown, 0, heldKeys.length);
			heldKeys = grown;
		}
		heldKeys[heldKeyCount] = key;

		if (pressedKeyCount < 4) {
			pressedKeys[++pressedKeyCount] = key;
		}
		pressedPending = true;
	}

	public static void setSfxState(int state) {
		// Unlike setMusicState, a non-zero value does not resume anything; zero rewinds every
		// effect player.
		sfxState = state;

		Enumeration players = shortPlayers.elements();
		while (players.hasMoreElements()) {
			Player player = (Player) players.nextElement();
			setVolume(player);
		}

		if (sfxState == 0) {
			stopShortPlayers();
		}
	}

	private static void rewindPlayer(Player player) {
		if (player == null) {
			return;
		}
		try {
			// Stopping and then seeking to 0 makes the next start play from the beginning; a null
			// player is ignored.
			player.stop();
			player.setMediaTime(0);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Events reach the midlet only when this runs, never from the system callbacks. Presses go out
	 * first as action 0, then releases as action 1, then repeats as action 2, and each queue is
	 * emptied after delivery.
	 */
	public static void flushInput() {
		if (pressedPending) {
			for (int i = 0; i <= pressedKeyCount; ++i) {
				releaseHeldKeys(3);
				int key = pressedKeys[i];
				// A press of -6 or -7 is not passed on as a key: it sends the id in leftCommand or
				// rightCommand with action 3, or nothing when that slot is -1.
				if (key == -6) {
					if (leftCommand != -1) {
						midlet.handleKey(leftCommand, 3);
					}
				} else if (key == -7) {
					if (rightCommand != -1) {
						midlet.handleKey(rightCommand, 3);
					}
				} else {
					midlet.handleKey(key, 0);
				}
			}
			pressedPending = false;
			pressedKeyCount = -1;
		}
		if (releasedPending) {
			for (int i = 0; i <= releasedKeyCount; ++i) {
				int key = releasedKeys[i];
				int shift = 0;
				for (int j = 0; j <= heldKeyCount; ++j) {
					if (heldKeys[j] == key) {
						shift++;
					}
					if (j + shift <= heldKeyCount) {
						heldKeys[j] = heldKeys[j + shift];
					}
				}
				heldKeyCount -= shift;
				// Releases of -6 and -7 still leave the held list, but the midlet is not told
				// about them.
				if (key != -6 && key != -7) {
					midlet.handleKey(key, 1);
				}
			}
			releasedPending = false;
			releasedKeyCount = -1;
		}
		if (repeatedPending) {
			for (int i = 0; i <= repeatedKeyCount; ++i) {
				int key = repeatedKeys[i];
				midlet.handleKey(key, 2);
			}
			repeatedPending = false;
			repeatedKeyCount = -1;
		}
	}

	/**
	 * With one part the first %U is replaced; with several, %0U, %1U and so on are each replaced
	 * at their first occurrence. For example, "Hi %0U and %1U" with {"A","B"} gives "Hi A and B".
	 * A null parts array throws inside the try, so the template comes back unchanged.
	 */
	public static String formatMessage(String template, String[] parts) {
		try {
			if (parts.length == 1) {
				template = replaceFirst(template, "%U", parts[0]);
			} else {
				for (int i = 0; i < parts.length; ++i) {
					template = replaceFirst(template, "%" + i + "U", parts[i]);
				}
			}
		} catch (Exception ignored) {
		}
		return template;
	}

	/**
	 * -1 gives null and -2 the empty string, with no lookup. Otherwise the id splits like
	 * loadBinary, so 65538 reads entry 2 of l<n>_1, where n is mapLanguage of the current index,
	 * and each entry holds one readUTF string. A failure returns null and is not cached, so it is
	 * retried on the next call.
	 */
	public static String getString(int id) {
		DataInputStream stream = null;
		if (id == -1) {
			return null;
		}
		if (id == -2) {
			return "";
		}
		String value = (String) stringCache.get(new Integer(id));
		if (value == null) {
			try {
				int bundleIndex = id >>> 16;
				int entryIndex = id & 0xFFFF;
				String name = "l" + mapLanguage(languageIndex) + "_" + bundleIndex;
				loadBundle(name);
				byte[] data = readBundleEntry(entryIndex);
				stream = new DataInputStream(new ByteArrayInputStream(data));
				value = stream.readUTF();
				stream.close();
			} catch (Exception e) {
			}
			if (value != null) {
				stringCache.put(new Integer(id), value);
			}
		}
		return value;
	}

	public static void playShort(int id) {
		// Does nothing while effects are off; the player must already be loaded by loadShortSound.
		if (sfxState == 0 || id == -1) {
			return;
		}
		Player player = (Player) shortPlayers.get(new Integer(id));
		if (shortLoopCount != 1) {
			setLoops(player, 1);
		}
		startPlayer(player);
		if (shortLoopCount != 1) {
			setLoops(player, shortLoopCount);
		}
	}

	/**
	 * The store is deleted and recreated, so the data is always record 1, which is what readRecord
	 * reads. Mode 1 still writes after blockRecordStore, and null data only deletes the store.
	 */
	public static void saveRecord(String name, byte[] data, int mode) {
		MidletApp.loading = true;
		if (recordBlocked && mode != 1) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ignored) {
		}
		if (data == null) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
		} catch (Exception ignored) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Files id into the immediate slot or the deferred slot. Priority 1 forces the immediate slot,
	 * and any value other than 0 or 1 the deferred one; priority 0 decides from the level
	 * registered with registerCommand.
	 */
	public static void placeCommand(int id, int priority) {
		commandProps.get(new Integer(0x01000000 | id));
		int priorityLevel = ((Integer) commandProps.get(new Integer(0x03000000 | id))).intValue();

		boolean playNow = true;
		int stopId = -1;

		// For example, with id 5 at level 1 in the immediate slot and id 6 arriving at level 0:
		// since 0 < 1, both slots are cleared, 5 is refiled as deferred through priority 3, and 6
		// takes the immediate slot.
		if (priority == 0) {
			if (priorityLevel == 0 || priorityLevel == 1) {
				if (leftCommand != -1) {
					if (priorityLevel < leftCommandLevel) {
						stopId = leftCommand;
					} else {
						playNow = false;
					}
				}
			} else if (rightCommand == -1) {
				playNow = false;
			} else if (priorityLevel > rightCommandLevel) {
				stopId = rightCommand;
				playNow = false;
			}

			if (stopId != -1) {
				clearCommands();
				if (playNow) {
					placeCommand(stopId, 3);
				} else {
					placeCommand(stopId, 1);
				}
			}
		} else if (priority != 1) {
			playNow = false;
		}

		if (playNow) {
			leftCommand = id;
			leftCommandLevel = priorityLevel;
		} else {
			rightCommand = id;
			rightCommandLevel = priorityLevel;
		}
	}

	private static void startIfEnabled(Player player) {
		// Used for music, so nothing starts while music is off.
		if (musicState == 0 || player == null) {
			return;
		}
		try {
			player.start();
		} catch (Exception ignored) {
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		try {
			// Stops a player while the audio device is taken away and restarts it when the device
			// returns, if music is on; state 0 is Player.CLOSED, which is skipped.
			if (event == "deviceUnavailable" && player.getState() != 0) {
				stopPlayer(player);
			}
			if (event == "deviceAvailable" && player.getState() != 0 && musicState != 0) {
				startIfEnabled(player);
			}
		} catch (Exception ignored) {
		}
	}

	public static void loadShortSound(int id) {
		if (id == -1) {
			return;
		}
		// Players are created and prefetched ahead of time so playShort only has to start them; a
		// failed creation leaves no map entry.
		Player player = createPlayer(id);
		if (player != null) {
			setVolume(player);
			player.setLoopCount(shortLoopCount);
			shortPlayers.put(new Integer(id), player);
		}
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	public static String getLanguageCode() {
		// Reads column 2 of the current row, which lies in the list as possibly narrowed by
		// locale.
		return languages[languageIndex][2];
	}

	/**
	 * index is 1-based. Property 5 is split on "!.!", and segment i is replaced by the descriptor
	 * attribute DCHOC-GMG-i when that is non-empty. An override equal to property 25 counts as
	 * "none", and if every segment is "none" the result is null. For example, raw "a!.!b" with
	 * DCHOC-GMG-1 set to "c" gives "a!.!c".
	 */
	public static String getAppProperty(int index) {
		String value = appProperties[index - 1];
		if (index == 5) {
			String raw = value;
			value = null;
			if (raw != null) {
				String base = appProperties[24];
				boolean allDash = true;
				int segCount = 0;
				// First pass only counts segments: "a!.!b" finds the separator at 1, jumps to 4,
				// finds none, and ends with segCount 2.
				for (int offset = 0; offset < raw.length();) {
					++segCount;
					offset = raw.indexOf("!.!", offset);
					if (offset == -1) {
						offset = raw.length();
					}
					offset += "!.!".length();
				}
				String[] segments = new String[segCount];
				int offset = 0;
				for (int i = 0; i < segments.length; ++i) {
					int end = raw.indexOf("!.!", offset);
					if (end == -1) {
						end = raw.length();
					}
					String part = raw.substring(offset, end);
					String key = "DCHOC-GMG-" + i;
					String override = MidletApp.app.getAppProperty(key);
					if (override != null && !override.equals("")) {
						if (override.equals(base)) {
							override = "none";
						}
						part = override;
					}
					if (!part.equals("none") && allDash) {
						allDash = false;
					}
					segments[i] = part;
					offset = end + "!.!".length();
				}
				if (!allDash) {
					value = segments[0];
					for (int i = 1; i < segments.length; ++i) {
						value = value + "!.!" + segments[i];
					}
				}
			}
		}
		return value;
	}

	private static void setLoops(Player player, int loops) {
		// Negative counts are not passed on to the player; a sound that failed to load has none.
		if (loops >= 0 && player != null) {
			player.setLoopCount(loops);
		}
	}

	public static void vibrate(int duration) {
		// Does nothing while vibration is disabled; duration is in milliseconds, as
		// Display.vibrate takes it.
		if (vibrateEnabled) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}

	public final void pointerPressed(int x, int y) {
		try {
			releaseHeldKeys(3);
			instance.getWidth();
			instance.getWidth();
			// Presses are forwarded with action 0.
			midlet.handlePointer(x, y, 0);
		} catch (Exception e) {
		}
	}

	private static void stopShortPlayers() {
		Enumeration players = shortPlayers.elements();
		while (players.hasMoreElements()) {
			try {
				// Each player is handled in its own try, so one failure does not stop the rest
				// from being rewound.
				rewindPlayer((Player) players.nextElement());
			} catch (Throwable t) {
			}
		}
	}

	private static Player createPlayer(int id) {
		try {
			// Any failure, including a missing entry, makes this method return null.
			ByteArrayInputStream stream = new ByteArrayInputStream(loadBinary(id));
			int extIndex = 1;
			// The MIME type defaults to index 1, audio/wav; only id 65541 uses index 3,
			// audio/mpeg.
			switch (id) {
			case 65541:
				extIndex = 3;
				break;
			}
			Player player = Manager.createPlayer(stream, mimeTypes[extIndex]);
			// Realizing and prefetching now means a later start only has to begin playback; the
			// canvas listens for device events on every player.
			player.realize();
			player.prefetch();
			player.addPlayerListener(instance);
			return player;
		} catch (Throwable t) {
		}
		return null;
	}

	public static void stopLongPlayers() {
		// Rewinds every music player to its start.
		Enumeration players = longPlayers.elements();
		while (players.hasMoreElements()) {
			rewindPlayer((Player) players.nextElement());
		}
	}

	public static void releaseHeldKeys(int priority) {
		// Only priority 0 acts: it sends a release (action 1) for each held key and empties the
		// list, while other values leave held keys as they are.
		if (priority == 0) {
			for (int i = 0; i <= heldKeyCount; ++i) {
				midlet.handleKey(heldKeys[i], 1);
			}
			heldKeyCount = -1;
		}
	}

	/**
	 * Clears both slots without stopping any player.
	 */
	public static void clearCommands() {
		leftCommand = -1;
		rightCommand = -1;
	}

	public static DataInputStream openStream(int id) {
		if (id != -1) {
			return new DataInputStream(new ByteArrayInputStream(loadBinary(id)));
		}
		return null;
	}

	public final void pointerReleased(int x, int y) {
		try {
			midlet.handlePointer(x, y, 1);
		} catch (Exception e) {
		}
	}

	public static boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	public static void playLongWithLoops(int id, int loopCount) {
		// All music is rewound first, so only this track runs. A loopCount that differs from
		// longLoopCount is set for this start, and longLoopCount is then passed back through
		// setLoops.
		if (musicState == 0 || id == -1) {
			return;
		}
		stopLongPlayers();
		Player player = (Player) longPlayers.get(new Integer(id));
		if (longLoopCount != loopCount) {
			setLoops(player, loopCount);
		}
		startPlayer(player);
		if (longLoopCount != loopCount) {
			setLoops(player, longLoopCount);
		}
	}

	/**
	 * Reads a big-endian 32-bit value; & 255 undoes sign extension, so bytes 00 00 01 2C give 300.
	 */
	private static int readIntAt(int offset) {
		return (resourceBytes[offset] & 255) << 24 | (resourceBytes[offset + 1] & 255) << 16
				| (resourceBytes[offset + 2] & 255) << 8 | resourceBytes[offset + 3] & 255;
	}

	public static int mapKey(int code) {
		// Synthetic codes become keypad characters; for example, -1002 from updateAxes for left
		// becomes 52, which is '4'.
		if (code <= -1000 && code >= -1007) {
			switch (code) {
			case -1007:
				return 48;
			case -1006:
				return 35;
			case -1005:
				return 42;
			case -1004:
				return 53;
			case -1003:
				return 54;
			case -1002:
				return 52;
			case -1001:
				return 56;
			case -1000:
				return 50;
			}
			return -100;
		}
		// Digits 48 to 57, '*' (42) and '#' (35) pass through unchanged.
		if ((code >= 48 && code <= 57) || code == 42 || code == 35) {
			return code;
		}
		int action = 0;
		try {
			action = instance.getGameAction(code);
		} catch (Exception ignored) {
		}
		if (action == 0) {
			return 0;
		}
		// Game actions map to keypad digits: FIRE (8) to '5', UP (1) to '2', DOWN (6) to '8', LEFT
		// (2) to '4' and RIGHT (5) to '6'; any other action gives 0.
		if (action == 8) {
			action = 53;
		} else if (action == 1) {
			action = 50;
		} else if (action == 6) {
			action = 56;
		} else if (action == 2) {
			action = 52;
		} else if (action == 5) {
			action = 54;
		} else {
			action = 0;
		}
		return action;
	}

	public static void refreshScreen() {
		// The first call only records the size. A later change records the new size, calls
		// midlet.setState(4) and skips this frame's repaint.
		if (lastWidth == 0 && lastHeight == 0) {
			lastWidth = instance.getWidth();
			lastHeight = instance.getHeight();
		} else if (lastWidth != instance.getWidth() || lastHeight != instance.getHeight()) {
			lastWidth = instance.getWidth();
			lastHeight = instance.getHeight();
			midlet.setState(4);
			return;
		}
		// serviceRepaints blocks until paint has run, so repainting is true exactly while paint is
		// called from here.
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}

	private static void startPlayer(Player player) {
		try {
			// Any exception, including one from a null player, is ignored.
			player.start();
		} catch (Exception ignored) {
		}
	}

	public static void blockRecordStore() {
		// After this call only saveRecord with mode 1 still writes.
		recordBlocked = true;
	}

	public static byte[] readRecord(String name) {
		MidletApp.loading = true;
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Record 1 is read because both saveRecord methods recreate the store with a single
			// record; a missing store gives null.
			data = store.getRecord(1);
		} catch (Exception ignored) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
		return data;
	}

	public static void registerCommand(int id, int textId, int priority) {
		commandProps.put(new Integer(0x00000000 | id), new Integer(textId));
		// The text is resolved in the language current at registration and is not refreshed by
		// setLanguage.
		commandProps.put(new Integer(0x01000000 | id), getString(textId));
		commandProps.put(new Integer(0x03000000 | id), new Integer(priority));
	}

	// Bundle layout: total length, entry count, then one start offset per entry.
	private static byte[] readBundleEntry(int index) {
		int total = resourceBytes.length;
		// Offsets are absolute positions in the bundle. For example, with count 2, offsets 16 and
		// 40 and a 60-byte bundle, entry 0 spans 24 bytes and entry 1 spans 20, because the last
		// entry runs to the end of the array.
		int count = readIntAt(4);
		int offset = readIntAt(8 + (index << 2));
		int length;
		if (index == count - 1) {
			length = total - offset;
		} else {
			length = readIntAt(8 + (index << 2) + 4) - offset;
		}
		byte[] data = new byte[length];
		System.arraycopy(resourceBytes, offset, data, 0, length);
		return data;
	}

	public final void paint(Graphics g) {
		// Repaints the system triggers on its own draw nothing; only refreshScreen's window
		// reaches midlet.paint.
		if (repainting) {
			midlet.paint(g);
		}
	}

	public static void saveRecord(String name, byte[] data) {
		// Mode 0: a blocked store is never written here.
		saveRecord(name, data, 0);
	}

	public static int getMusicState() {
		return musicState;
	}

	public static void setLanguage(int index) {
		// index is a position in languages. Only cached strings are dropped, since cached binaries
		// are keyed by the final id after overrides.
		languageIndex = index;
		stringCache.clear();
	}

	/**
	 * Before languages and locale are both set, this returns languageIndex unchanged. Otherwise it
	 * finds the row of allLanguages with the same code, and the last match wins. For example, if
	 * allLanguages has codes en, de, fr and the locale is de, narrowed index 0 maps to 1, so
	 * strings come from l1_<n>.
	 */
	private static int mapLanguage(int index) {
		int result = languageIndex;
		if (languages != null && locale != null) {
			for (int i = 0; i < allLanguages.length; ++i) {
				if (allLanguages[i][2].compareTo(languages[index][2]) == 0) {
					result = i;
				}
			}
			return result;
		}
		return languageIndex;
	}

	/**
	 * Applies the same override as loadBinary, then loads /<id>.png; the Image is not put into
	 * imageCache here, and a load failure returns null.
	 */
	public static Image loadImage(int id) {
		Image image = null;
		if (id != -1) {
			if (overrideIds != null) {
				Integer mapped = (Integer) overrideIds.get(getLanguageCode() + id);
				if (mapped != null) {
					id = mapped.intValue();
					if (id == -1) {
						return null;
					}
				}
			}
			image = (Image) imageCache.get(new Integer(id));
			if (image == null) {
				try {
					image = Image.createImage("/" + id + ".png");
				} catch (Exception ignored) {
				}
			}
		}
		return image;
	}

	/**
	 * Turns analog x and y values into synthetic key events with a threshold of 200. A press
	 * (action 0) is sent once, when a value passes the threshold, and a release (action 1) when it
	 * comes back inside; a value of exactly 200 or -200 changes nothing. For example, x = -350
	 * presses -1002, and a later x = -100 releases it.
	 */
	public static void updateAxes(int x, int y) {
		if (axisHeld == null) {
			axisHeld = new boolean[8];
		}
		MidletApp app = MidletApp.app;
		if (!axisHeld[-(axisBase + -1002)] || !(x > -200)) {
			if (!axisHeld[-(axisBase + -1002)] && x < -200) {
				app.handleKey(-1002, 0);
				axisHeld[-(axisBase + -1002)] = true;
			}
		} else {
			app.handleKey(-1002, 1);
			axisHeld[-(axisBase + -1002)] = false;
		}
		if (!axisHeld[-(axisBase + -1003)] || !(x < 200)) {
			if (!axisHeld[-(axisBase + -1003)] && x > 200) {
				app.handleKey(-1003, 0);
				axisHeld[-(axisBase + -1003)] = true;
			}
		} else {
			app.handleKey(-1003, 1);
			axisHeld[-(axisBase + -1003)] = false;
		}
		if (!axisHeld[-(axisBase + -1000)] || !(y < 200)) {
			if (!axisHeld[-(axisBase + -1000)] && y > 200) {
				app.handleKey(-1000, 0);
				axisHeld[-(axisBase + -1000)] = true;
			}
		} else {
			app.handleKey(-1000, 1);
			axisHeld[-(axisBase + -1000)] = false;
		}
		if (!axisHeld[-(axisBase + -1001)] || !(y > -200)) {
			if (!axisHeld[-(axisBase + -1001)] && y < -200) {
				app.handleKey(-1001, 0);
				axisHeld[-(axisBase + -1001)] = true;
			}
		} else {
			app.handleKey(-1001, 1);
			axisHeld[-(axisBase + -1001)] = false;
		}
	}

	private static void stopPlayer(Player player) {
		// Stops without rewinding, so a later start resumes from the same position.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ignored) {
			}
		}
	}

	private static String replaceFirst(String text, String token, String replacement) {
		// Only the first occurrence is replaced; a null replacement is inserted as the text "null"
		// by string concatenation.
		int index = text.indexOf(token);
		if (index >= 0) {
			return text.substring(0, index) + replacement + text.substring(index + token.length());
		}
		return text;
	}

	public static void loadLongSound(int id) {
		if (id == -1) {
			return;
		}
		Player player = createPlayer(id);
		if (player != null) {
			setVolume(player);
			// longLoopCount -1 keeps music looping until it is stopped.
			player.setLoopCount(longLoopCount);
			longPlayers.put(new Integer(id), player);
		}
	}

	protected final void showNotify() {
		// Skipped once after showCanvas; any other show resumes the midlet through startApp.
		if (skipShowNotify) {
			skipShowNotify = false;
			return;
		}
		try {
			midlet.startApp();
		} catch (Throwable ignored) {
		}
	}

	public static void setVibrate(boolean enabled) {
		// Disabling calls vibrate(0), which stops any vibration in progress under MIDP.
		if (!enabled) {
			Display.getDisplay(midlet).vibrate(0);
		}
		vibrateEnabled = enabled;
	}

	/**
	 * index is a key code from '0' to '9' (48 to 57), and any other code returns null. Tables are
	 * built on first use of each mode: modes 0 and 1 share the letter groups, mode 0 gives '1' an
	 * underscore, mode 1 adds a space on '0' and punctuation on '1', and modes 2 and 3 hold digits
	 * only. For example, key 50 in mode 0 gives A, B, C, 2.
	 */
	public static char[] getKeypadChars(int index, int mode) {
		if (keypadChars == null) {
			keypadChars = new char[5][][];
		}
		if (keypadChars[mode] == null) {
			if (mode == 0) {
				keypadChars[0] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
				keypadChars[0][1] = new char[] { '1', '_' };
			} else if (mode == 1) {
				keypadChars[1] = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
				keypadChars[1][0] = new char[] { '0', ' ' };
				keypadChars[1][1] = new char[] { '1', '.', ',', '?', '!', '\'', '-', '(', ')', ':', ';' };
			} else if (mode == 2) {
				keypadChars[2] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' } };
			} else if (mode == 3) {
				keypadChars[3] = new char[][] { { '0' }, { '1' }, { '2' }, { '3' }, { '4' }, { '5' }, { '6' }, { '7' }, { '8' }, { '9' } };
			}
		}
		if (index >= 48 && index <= 57) {
			return keypadChars[mode][index - 48];
		}
		return null;
	}

	public static TrialController getMenuScreen() {
		// Created on first request and reused afterwards.
		if (menu == null) {
			menu = new TrialController();
		}
		return menu;
	}

	public static SensorManager getSensors() {
		return SensorManager.getInstance();
	}

	/**
	 * Files a touch button's command: a left button (side -1) into the immediate slot that -6
	 * fires, a right one (side 1) into the deferred slot that -7 fires; any other side (2, a
	 * command without a place) lets its registered level decide. A command not yet registered is
	 * registered first, with an empty label, since placeCommand needs its level.
	 */
	public static void placeTouchCommand(int cmd, int side) {
		if (commandProps.get(new Integer(0x03000000 | cmd)) == null) {
			registerCommand(cmd, -2, side < 0 ? 1 : 2);
		}
		placeCommand(cmd, side < 0 ? 1 : side == 1 ? 2 : 0);
	}

	public static int getBaseX() {
		return getScreenWidth() - 170;
	}

	public static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}

	public static void pause() {
		stopReadyPlayers();
	}

	/**
	 * Restarts the music that pause stopped.
	 */
	public static void resume() {
		setMusicState(getMusicState());
	}

	/**
	 * The sensor manager when an accelerometer is supported, otherwise null.
	 */
	public static SensorManager getAccelerometer() {
		SensorManager sensors = getSensors();
		return SensorManager.isSupported() ? sensors : null;
	}

	public static Renderer getRenderer() {
		// Created on first request and reused afterwards.
		if (renderer == null) {
			renderer = new Renderer();
		}
		return renderer;
	}
}
