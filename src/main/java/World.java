import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the MIDlet shows and the state of the game: the states (2 title, 4 play, 7 system,
 * 9 a menu opened from play or the system, 13 load from the title, 16 map change, 20 ending),
 * the current map with its actors, the switches and quests, and the save slots. GameThread
 * calls updateFrame, drawFrame, processInput, syncFrame and tickTimers once a frame.
 */
public final class World extends Canvas {

	public static Hero2 hero;
	public static Actor[] heroes = new Actor[1];
	public static Actor[] actors = new Actor[64];
	public static short[] matchIndex = new short[64];
	public static int actorCount;
	/**
	 * Per actor kind: 1 can be hit by the hero, 2 can be taken by the clone, 4 cannot, 98 a
	 * trigger zone. Kinds: 0 hero, 1 companion, 2 archer, 3 drop, 4 turret, 5 boss, 6 strike,
	 * 7 jumping boss, 8 box, 9 NPC, 10 camera zone, 11 trigger zone.
	 */
	public static final byte[] typeFlags = { 0, 0, 3, 0, 3, 5, 0, 5, 1, 0, 0, 98 };
	/**
	 * The animation set each kind starts with.
	 */
	public static final short[] kindSprites = { 1, 3, 4, 0, 6, 7, 8, 9, 10, 27, -1, -1 };
	public static Actor[] monsters = new Actor[16];
	public static Sprite2[] sprites = new Sprite2[28];
	public static Image effectImage;
	public static int menuOffset, effectTimer;
	public static Graphics bufferGraphics;
	/**
	 * This is milliseconds per frame for syncFrame; 80 gives about 12.5 frames a second.
	 */
	public static int frameTime = 80;
	public static byte state, lastState;
	/**
	 * A mapId of -1 means no map is loaded, and drawBackground then fills the screen black.
	 */
	public static int mapId = -1, prevMapId = -1, nextMapId, nextFacing;
	public static short nextX, nextY;
	public static boolean[] slotUsed = new boolean[2];
	public static int[] switches = new int[128];
	public static int phase;
	public static boolean toggled;
	public static final String[] questTexts = { "\u6e05\u9664\u6d1e\u7a9f", "\u6253\u8d25\u6d1e\u7a9f\u91cc\u7684\u5f13\u7bad\u624b\uff0c\u7136\u540e\u56de\u6765\u627e\u6751\u957f\u3002" };
	public static int[] questStates = new int[1];

	/**
	 * Sets 0 to 3 are the shared ones (drops and shots, the hero, its rage form, the companion);
	 * the others are read for the map that uses them and released when it is left.
	 */
	private static final int SHARED_SETS = 4;
	/**
	 * Once progress reaches the limit passed to tickTimers, the MIDlet ends; the title's exit
	 * entry sets it to 100.
	 */
	private static int progress, mode, cursor, endingLine, deadTicks;
	private static Image buffer;
	private static String[] slotLabels = { "", "" };
	private static int areaName, endSwitch = -1, ending;
	private static short[][] quests;
	private static byte[] initialSkills;
	private static final String[] titleEntries = { "\u65b0\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u79bb\u5f00" };
	private static final String[] systemEntries = { "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u8fd4\u56de\u6807\u9898", "\u7ee7\u7eed\u6e38\u620f" };

	public World() {
		// All drawing goes to this 240x320 buffer, and paint only copies it.
		setFullScreenMode(true);
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
		effectImage = Image.createImage(25, 15);
		Graphics g = effectImage.getGraphics();
		g.setColor(0x9fd8ff);
		g.fillRect(0, 0, 12, 15);
		g.setColor(0xff7020);
		g.fillRect(12, 0, 13, 15);
		// The sets load in index order, so a variant can name a lower set as its base. loadMap
		// never releases these.
		for (int i = 0; i < SHARED_SETS; i++) {
			sprites[i] = Sprite2.load(i, sprites);
		}
		// This copy of the starting skill levels is taken before any play, so newGame can restore
		// them.
		initialSkills = new byte[Skills.data.length];
		System.arraycopy(Skills.data, 0, initialSkills, 0, initialSkills.length);
		state = 2;
		// The thread starts last, once every field above is set.
		new GameThread().start();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int code) {
		Input.keyPressed(Input.keyBit(code, action(code)));
	}

	protected void keyReleased(int code) {
		Input.keyReleased(Input.keyBit(code, action(code)));
	}

	/**
	 * getGameAction throws IllegalArgumentException for an invalid key code, which is read here as
	 * no action.
	 */
	private int action(int code) {
		try {
			return getGameAction(code);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public static void drawSprite(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor,
			int flip) {
		// flip 1 mirrors the region horizontally (MIDP transform 2).
		g.drawRegion(img, sx, sy, w, h, flip == 1 ? 2 : 0, x, y, anchor);
	}

	public static int getProgress() {
		return progress;
	}

	public static int getMode() {
		return mode;
	}

	public static void resetMode() {
		mode = 0;
	}

	/**
	 * Changes the state; the state a menu is shown in is not remembered as the one to go back to.
	 */
	public static void setState(byte s) {
		if (state != 9) {
			lastState = state;
		}
		state = s;
		// Every state change resets the cursor to the first entry and clears Input.
		cursor = 0;
		Input.clear();
	}

	public static Actor findActor(int id) {
		return id < 0 || id >= actors.length ? null : actors[id];
	}

	public static int findFreeSlot() {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] == null) {
				return i;
			}
		}
		return -1;
	}

	public static void updateFrame(Graphics g, int time) {
		switch (state) {
		case 2:
			int entry = menuKey(titleEntries.length);
			if (entry == 0) {
				newGame();
			} else if (entry == 1) {
				SaveData.pushMenu(13);
				setState((byte) 13);
			} else if (entry == 2) {
				progress = 100;
			}
			break;
		case 4:
			updatePlay();
			break;
		case 7:
			int chosen = menuKey(systemEntries.length);
			if (chosen == 0 || chosen == 1) {
				SaveData.pushMenu(chosen == 0 ? 111 : 13);
				setState((byte) 9);
			} else if (chosen == 2) {
				setState((byte) 2);
			} else if (chosen == 3 || Input.isPressed(8192)) {
				setState((byte) 4);
			}
			break;
		case 9:
		case 13:
			if (SaveData.active) {
				SaveData.update();
			} else {
				SaveData.updateMenu();
			}
			break;
		case 16:
			// Position and facing are set before loadMap, which keeps the existing hero on a map
			// change; placeHero then marks the new cell.
			hero.setPosition(nextX, nextY);
			hero.setDirection((short) nextFacing);
			loadMap(nextMapId, false);
			placeHero();
			setState((byte) 4);
			break;
		case 20:
			if (Input.isPressed(20480 | 8192)) {
				// Each press shows one more line, and after the last one the game goes back to the
				// title.
				if (++endingLine >= UiText.endingTexts[ending].length) {
					setState((byte) 2);
				}
			}
			break;
		}
	}

	/**
	 * Moves the cursor of a list with up and down; the entry chosen this frame, or -1.
	 */
	private static int menuKey(int n) {
		if (Input.isPressed(1)) {
			// Adding n - 1 instead of subtracting 1 keeps the result non-negative: cursor 0 with 3
			// entries gives 2.
			cursor = (cursor + n - 1) % n;
		} else if (Input.isPressed(2)) {
			cursor = (cursor + 1) % n;
		}
		return Input.isPressed(20480) ? cursor : -1;
	}

	private static void updatePlay() {
		if (Input.isPressed(4096)) {
			SaveData.pushMenu(9);
			setState((byte) 9);
			return;
		}
		if (Input.isPressed(8192)) {
			SaveData.pushMenu(8);
			setState((byte) 9);
			return;
		}
		// A successful talk ends this frame's update before any movement.
		if (Input.isPressed(16384) && talk()) {
			return;
		}
		hero.updateMovement();
		// The hero moves first. The list is rebuilt each frame from the slots that are not null
		// and lack flag 256.
		actorCount = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i] != hero && !actors[i].hasFlag(256)) {
				matchIndex[actorCount++] = (short) i;
			}
		}
		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[matchIndex[i]];
			// The same test runs again because an earlier update may clear or flag an actor in
			// this list.
			if (a != null && !a.hasFlag(256)) {
				a.updateMovement();
			}
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] != null) {
				monsters[i].updateMovement();
			}
		}
		Projectile.updateAll();
		Camera.panStep(false);
		TileMap.updateView(Camera.getViewX(), Camera.getViewY(), false);
		checkEvents();
	}

	/**
	 * Fire next to an NPC (the one at most a tile across) uses it: params[16] 1 sells weapons,
	 * 2 potions, 3 teleports, 4 takes in the quests it was given and sets switch params[17].
	 */
	private static boolean talk() {
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			// params[8] is the x position. The first NPC in slot order within 16 pixels across is
			// used.
			if (a instanceof FacingActor && a.params[16] > 0 && a.isNear(hero) && Math.abs(a.params[8] - hero.params[8]) <= 16) {
				switch (a.params[16]) {
				case 1:
				case 2:
					SaveData.setShopMode((byte) (a.params[16] - 1));
					SaveData.setPlayer(hero);
					SaveData.pushMenu(12);
					break;
				case 3:
					SaveData.pushMenu(16);
					break;
				default:
					for (int q = 0; q < quests.length; q++) {
						// A quest row holds the quest id, start switch, done switch and NPC id.
						// Only a quest at 99 is handed in, becoming 100.
						if (quests[q][3] == a.params[1] && questStates[quests[q][0]] == 99) {
							questStates[quests[q][0]] = 100;
						}
					}
					if (a.params[17] >= 0) {
						switches[a.params[17]] = 1;
					}
					// Handing in opens no menu and keeps the state.
					return true;
				}
				setState((byte) 9);
				return true;
			}
		}
		return false;
	}

	/**
	 * The map's quest rules (a switch starts a quest, another marks it done), the ending switch,
	 * the reached map cells and the fall of the hero.
	 */
	private static void checkEvents() {
		for (int q = 0; q < quests.length; q++) {
			int id = quests[q][0];
			// Quest states: 0 not started, 1 to 98 active, 99 done, 100 handed in. A switch counts
			// as set only when above 0; newGame fills them with -1.
			if (questStates[id] == 0 && switches[quests[q][1]] > 0) {
				questStates[id] = 1;
			}
			if (questStates[id] > 0 && questStates[id] < 99 && switches[quests[q][2]] > 0) {
				questStates[id] = 99;
			}
		}
		if (endSwitch >= 0 && switches[endSwitch] > 0) {
			// The switch is cleared first, so the ending shows once.
			switches[endSwitch] = 0;
			endingLine = 0;
			setState((byte) 20);
			return;
		}
		// After 41 frames in which the hero has params[3] = 8 and its animation is done, the game
		// returns to the title. Any other frame resets the count.
		if (hero.params[3] == 8 && hero.isAnimDone()) {
			if (++deadTicks > 40) {
				setState((byte) 2);
			}
		} else {
			deadTicks = 0;
		}
	}

	public static int[] getActiveQuests() {
		return questsIn(1, 100);
	}

	public static int[] getCompletedQuests() {
		return questsIn(100, 101);
	}

	/**
	 * Covers states from `from` up to but not including `to`. It counts first so the array is
	 * exactly sized, and the ids come out in ascending order.
	 */
	private static int[] questsIn(int from, int to) {
		int n = 0;
		for (int i = 0; i < questStates.length; i++) {
			if (questStates[i] >= from && questStates[i] < to) {
				n++;
			}
		}
		int[] ids = new int[n];
		n = 0;
		for (int i = 0; i < questStates.length; i++) {
			if (questStates[i] >= from && questStates[i] < to) {
				ids[n++] = i;
			}
		}
		return ids;
	}

	private static void newGame() {
		hero = null;
		for (int i = 0; i < switches.length; i++) {
			switches[i] = -1;
		}
		// questTexts holds two strings per quest.
		questStates = new int[questTexts.length / 2];
		for (int i = 0; i < SaveData.unlockFlags.length; i++) {
			SaveData.unlockFlags[i] = -1;
		}
		System.arraycopy(initialSkills, 0, Skills.data, 0, initialSkills.length);
		loadMap(0, true);
		placeHero();
		setState((byte) 4);
	}

	/**
	 * Reads map id: its tiles, then one record a line: "A kind id x y i=v ..." an actor (the
	 * params it sets), "N n" the area name, "E switch ending" the ending, "Q quest start done
	 * npc" a quest. The hero is created from its record on a new game and kept otherwise.
	 */
	static void loadMap(int id, boolean newGame) {
		String[] records = TileMap.load(id);
		mapId = id;
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < monsters.length; i++) {
			monsters[i] = null;
		}
		// Per-map camera, zone and projectile state is reset before any actor is spawned.
		Camera.setBounds((short) 0, (short) 0, (short) 240, (short) 320);
		Camera.setDefaultBounds(0, 0, TileMap.getWidth(), TileMap.getHeight());
		Camera.follow(null, false);
		TriggerZone.setDefaultBounds(0, 0, TileMap.getWidth(), TileMap.getHeight());
		TriggerZone.clearActive();
		Projectile.clearPool();
		endSwitch = -1;
		int q = 0;
		// The Q records are counted first so quests is exactly sized.
		for (int r = 0; r < records.length; r++) {
			if (records[r].startsWith("Q")) {
				q++;
			}
		}
		quests = new short[q][];
		q = 0;
		// v[2] is an actor's animation set, and a negative value means none.
		boolean[] used = new boolean[sprites.length];
		for (int r = 0; r < records.length; r++) {
			short[] v = numbers(records[r]);
			switch (records[r].charAt(0)) {
			case 'N':
				areaName = v[0];
				break;
			case 'E':
				endSwitch = v[0];
				ending = v[1];
				break;
			case 'Q':
				quests[q++] = v;
				break;
			case 'A':
				if (v[2] >= 0) {
					used[v[2]] = true;
				}
				break;
			}
		}
		// Sets from SHARED_SETS up are released if unused and loaded if newly needed; sets still
		// in use are kept. Ascending order means a variant's base must have the lower index.
		for (int i = SHARED_SETS; i < sprites.length; i++) {
			if (sprites[i] != null && !used[i]) {
				sprites[i].release();
				sprites[i] = null;
			} else if (sprites[i] == null && used[i]) {
				sprites[i] = Sprite2.load(i, sprites);
			}
		}
		// Actors spawn only after their sets are loaded.
		for (int r = 0; r < records.length; r++) {
			if (records[r].charAt(0) == 'A') {
				spawn(records[r], newGame);
			}
		}
		heroes[0] = hero;
		// The hero's slot was cleared above, so it is put back even when its record was skipped.
		actors[hero.params[1]] = hero;
		if (hero.vars[25] != -1) {
			Hero.linkTo(hero.vars[35], hero);
		}
		int cell = getMapCell();
		if (cell >= 0) {
			// Entering a map sets its world-map cell from -1 to 0.
			SaveData.unlockFlags[cell] = 0;
		}
		mode = 1;
	}

	private static void spawn(String record, boolean newGame) {
		short[] v = numbers(record);
		// Each i=v pair writes params[i] directly, so i must be below 60.
		short[] p = new short[60];
		p[0] = v[0];
		p[1] = v[1];
		p[6] = v[2];
		p[8] = v[3];
		p[9] = v[4];
		// The pairs start at the sixth number, and an unpaired trailing number is ignored.
		for (int i = 5; i + 1 < v.length; i += 2) {
			p[v[i]] = v[i + 1];
		}
		Actor a;
		switch (p[0]) {
		case 0:
			// On a map change the existing hero is kept and its record is skipped.
			if (!newGame && hero != null) {
				return;
			}
			a = hero = new Hero2();
			SaveData.setPlayer(hero);
			break;
		case 1:
			a = new Hero();
			break;
		case 2:
			a = new Archer();
			break;
		case 4:
			a = new Patroller();
			break;
		case 5:
			a = new Enemy();
			break;
		case 6:
			a = new Effect();
			break;
		case 7:
			a = new Player();
			break;
		case 8:
			a = new Tower(p[18]);
			break;
		case 9:
			a = new FacingActor();
			break;
		case 10:
			a = new Camera();
			break;
		default:
			a = new TriggerZone();
			break;
		}
		// p[1] is the actor's slot, so a later record with the same id replaces an earlier one.
		actors[p[1]] = a;
		a.restoreState(p);
		// Actors with flag 16 hold their cell in layer 1 under their id.
		if (a.hasFlag(16)) {
			TileMap.setCell(1, p[8], p[9], p[1]);
		}
		if (a == hero) {
			Hero2.initSlotRects();
		}
	}

	/**
	 * The numbers of a record line after its letter; "i=v" gives i and v.
	 */
	private static short[] numbers(String line) {
		// A line holds at most 64 numbers; more throws.
		short[] v = new short[64];
		int n = 0;
		int start = -1;
		for (int i = 1; i <= line.length(); i++) {
			// Index 0, the record letter, is skipped, and the trailing space flushes the last
			// number.
			char c = i < line.length() ? line.charAt(i) : ' ';
			// '-' starts a number and any other character ends one, so "A 2 5 3 40 80 12=-1" gives
			// 2, 5, 3, 40, 80, 12, -1. A lone '-' throws.
			if (c == '-' || c >= '0' && c <= '9') {
				if (start < 0) {
					start = i;
				}
			} else if (start >= 0) {
				v[n++] = (short) Integer.parseInt(line.substring(start, i));
				start = -1;
			}
		}
		short[] r = new short[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	/**
	 * Marks the hero's cell and gives it the view.
	 */
	private static void placeHero() {
		TileMap.setCell(1, hero.params[8], hero.params[9], hero.params[1]);
		Camera.setTarget(hero, true);
		TileMap.updateView(Camera.getViewX(), Camera.getViewY(), true);
	}

	public static void scrollTo(int x, int y) {
		Camera.setViewPosition((short) x, (short) y);
	}

	/**
	 * The world-map cell whose scenes hold the current map, or -1.
	 */
	public static int getMapCell() {
		for (int i = 0; i < UiText.sceneTable.length; i++) {
			for (int j = 0; j < UiText.sceneTable[i].length; j++) {
				if (UiText.sceneTable[i][j] == mapId) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void resumeGame() {
		loadMap(mapId, false);
		Hero2.initSlotRects();
		placeHero();
		hero.setState((short) 0);
		setState((byte) 4);
	}

	public static boolean saveGame(String name, int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The label is written first, so loadSlotInfo can read it without the rest.
			out.writeUTF(UiText.nameTable[areaName] + " Lv" + hero.vars[0]);
			out.writeInt(mapId);
			MathUtil.writeInts(switches, out);
			MathUtil.writeInts(questStates, out);
			MathUtil.writeBytes(SaveData.unlockFlags, out);
			hero.save(out);
			Hero2.saveSlots(out);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// RMS record ids start at 1, and empty records are added until slots 1 and 2 exist for
			// setRecord.
			while (rs.getNumRecords() < 2) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(slot, data, 0, data.length);
			rs.closeRecordStore();
			slotLabels[slot - 1] = UiText.nameTable[areaName] + " Lv" + hero.vars[0];
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean loadGame(String name, int slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(slot);
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The read order must match saveGame's write order; the label is skipped.
			in.readUTF();
			int map = in.readInt();
			int[] s = MathUtil.readInts(in);
			int[] q = MathUtil.readInts(in);
			byte[] cells = MathUtil.readBytes(in);
			// Switches, quests and cells change only after the whole record is read, but an
			// existing hero is loaded into in place.
			Hero2 h = hero != null ? hero : new Hero2();
			h.load(in);
			h.loadSlots(in);
			mapId = map;
			// Only as many switches as were saved are overwritten, and the rest keep their values.
			System.arraycopy(s, 0, switches, 0, s.length);
			questStates = q;
			System.arraycopy(cells, 0, SaveData.unlockFlags, 0, cells.length);
			hero = h;
			SaveData.setPlayer(hero);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void refreshSlots() {
		loadSlotInfo(1);
		loadSlotInfo(2);
	}

	/**
	 * Reads the label of slot (1 or 2); an empty slot has none.
	 */
	public static void loadSlotInfo(int slot) {
		slotUsed[slot - 1] = false;
		// The slot stays empty unless a non-empty record is read; errors, such as a missing store,
		// leave it so.
		slotLabels[slot - 1] = "\u7a7a";
		try {
			RecordStore rs = RecordStore.openRecordStore("smarpg_Name", false);
			byte[] data = rs.getRecord(slot);
			rs.closeRecordStore();
			if (data != null && data.length > 0) {
				slotLabels[slot - 1] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
				slotUsed[slot - 1] = true;
			}
		} catch (Exception e) {
		}
	}

	public static String[] getSlotLabels() {
		return slotLabels;
	}

	/**
	 * The map with its actors, drops, shots and the hero's hit flash.
	 */
	public static void drawBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (mapId < 0 || hero == null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		TileMap.draw(g);
		int vx = Camera.getViewX(), vy = Camera.getViewY();
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			// Actors with flag 256 are neither updated nor drawn.
			if (a != null && !a.hasFlag(256)) {
				a.paint(g, a.params[8] - vx, a.params[9] - vy);
			}
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] != null) {
				monsters[i].paint(g, monsters[i].params[8] - vx, monsters[i].params[9] - vy);
			}
		}
		Projectile.tickMarks();
		TileMap.drawMarks(g);
		if (effectTimer > 0) {
			g.setColor(0xffffff);
			// At timer 5 the outline spans (5, 5) to (234, 314), and it moves out to the screen
			// edge as the timer counts down.
			g.drawRect(effectTimer, effectTimer, 239 - 2 * effectTimer, 319 - 2 * effectTimer);
		}
	}

	public static void drawFrame(Graphics g) {
		g.setFont(UiText.defaultFont);
		switch (state) {
		case 2:
			g.setColor(0x101828);
			g.fillRect(0, 0, 240, 320);
			drawList(g, titleEntries, 150);
			break;
		case 4:
			drawBackground(g);
			SaveData.drawHud(g);
			break;
		case 7:
			drawBackground(g);
			drawList(g, systemEntries, 110);
			break;
		case 9:
		case 13:
			SaveData.drawMenu(g);
			if (SaveData.active) {
				SaveData.drawPopup(g);
			}
			break;
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			String[] text = UiText.endingTexts[ending];
			int y = 40;
			// Lines up to endingLine are shown, each placed below the last at its wrapped height
			// plus 6.
			for (int i = 0; i <= endingLine && i < text.length; i++) {
				g.setFont(i == 0 ? UiText.titleFont : UiText.defaultFont);
				y += TextRenderer.drawWrappedText(g, text[i], 0, 20, y, 200, 260, Graphics.TOP | Graphics.LEFT,
						0xffffff, -1) + 6;
			}
			break;
		}
	}

	private static void drawList(Graphics g, String[] entries, int top) {
		// With 3 entries the panel is 3 * 24 + 16 = 88 pixels high.
		MathUtil.fillPanel(g, 60, top - 10, 120, entries.length * 24 + 16, 0x203040);
		for (int i = 0; i < entries.length; i++) {
			MathUtil.drawOutlinedText(g, entries[i], 120, top + i * 24, Graphics.TOP | Graphics.HCENTER,
					i == cursor ? 0xffe040 : 0xffffff, 0);
		}
	}

	public static void processInput(Graphics g) {
		Input.update();
	}

	private static long frameStart;

	/**
	 * Shows the frame and waits out the rest of frameTime, at most max milliseconds.
	 */
	public static void syncFrame(int max) {
		if (CMIDlet.canvas != null) {
			CMIDlet.canvas.repaint();
			CMIDlet.canvas.serviceRepaints();
		}
		// With 80 ms per frame and 30 ms of work, this sleeps 50 ms, capped at max. frameStart
		// starts at 0, so the first frame does not sleep.
		long wait = frameTime - (System.currentTimeMillis() - frameStart);
		try {
			if (wait > 0) {
				Thread.sleep(Math.min(wait, max));
			}
		} catch (InterruptedException e) {
		}
		// Timing restarts after the sleep, so the next wait measures only the next frame's work.
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Counts the screen effects down and ends the MIDlet once the player has left.
	 */
	public static void tickTimers(int max) {
		if (effectTimer > 0) {
			effectTimer--;
		}
		// This cycles 0 to 3, one step a frame.
		menuOffset = (menuOffset + 1) % 4;
		if (progress >= max && CMIDlet.midlet != null) {
			CMIDlet.midlet.destroyApp(true);
		}
	}
}
