package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The asset store: loaded images by name, frame sets and walkers by name, and the game data that
 * "init" reads (events, fighters, battle animations, items). Items are shared objects: their
 * counts are the party's stock.
 */
public final class Assets {

	private static Hashtable sheets = new Hashtable();
	private static Hashtable frameSets = new Hashtable();
	private static Hashtable controllers = new Hashtable();
	private static Object[][] events;
	private static FighterTemplate[] templates;
	// per battle animation: {mode, pos}; per step: the value and the 5-byte effect records
	private static int[][] animHeads;
	private static int[][] animValues;
	private static byte[][][] animFrames;
	private static String[] battleSheets;
	private static Item[] items = new Item[0];
	private static Object[][] directories;
	private static Object[][] goods;
	// names of extra goods given back by a restore, applied by clearAll
	private static Vector restored = new Vector();

	// account ids and channel for the registration text built in GameEngine.updateVerify
	public static String primaryId;
	public static String secondaryId;
	public static boolean customFormat;
	public static boolean appendTag;
	public static boolean appendChannel;
	public static String channel;
	public static String tag;

	private Assets() {
	}

	// ============================================================
	// images
	// ============================================================

	public static void loadImage(String path, String name) {
		loadImage(path, name, 0, 0);
	}

	/**
	 * A path ending in ".bin" names a folder, and the number after '_' in the name picks the file:
	 * ("/sprite.bin", "sprite_3") reads /sprite/3.png. Any other path is the file itself. A name
	 * already loaded is kept as it is.
	 */
	public static void loadImage(String path, String name, int tileW, int tileH) {
		if (sheets.get(name) != null) return;
		if (path.endsWith(".bin")) {
			GameUtils.openResource(path, GameUtils.parseSuffixNumber(name));
		} else {
			GameUtils.openResource(path, -1);
		}
		byte[] data = readAll(GameUtils.resourceStream);
		GameUtils.resourceStream = null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (tileW > 0) {
			sheets.put(name, new SpriteSheet(in, data.length, tileW, tileH));
		} else {
			sheets.put(name, new SpriteSheet(in, data.length));
		}
	}

	/**
	 * Reads a whole resource: a single read on a jar stream may return only part of it.
	 */
	private static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		byte[] chunk = new byte[1024];
		try {
			int n;
			while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		return out.toByteArray();
	}

	public static SpriteSheet getSprite(String name) {
		return (SpriteSheet) sheets.get(name);
	}

	/**
	 * The battle sheets that property.bin lists, by their place in that list.
	 */
	public static SpriteSheet getSpriteById(int id) {
		return getSprite(battleSheets[id]);
	}

	public static void unload(String name) {
		sheets.remove(name);
	}

	public static void registerFrameSet(String name, FrameSet frames) {
		frameSets.put(name, frames);
	}

	public static FrameSet getFrameSet(String name) {
		return (FrameSet) frameSets.get(name);
	}

	public static void registerController(String name, GridWalker controller) {
		controllers.put(name, controller);
	}

	public static GridWalker getController(String name) {
		return (GridWalker) controllers.get(name);
	}

	/**
	 * Drops everything; the next engine's "init" loads it again.
	 */
	public static void release() {
		sheets.clear();
		frameSets.clear();
		controllers.clear();
		events = null;
		templates = null;
		animHeads = null;
		animValues = null;
		animFrames = null;
		battleSheets = null;
		items = new Item[0];
		directories = null;
		goods = null;
		restored.removeAllElements();
	}

	// ============================================================
	// game data
	// ============================================================

	/**
	 * event.bin: an int count, then one script table per event.
	 */
	public static void loadEvents(DataInputStream in) {
		try {
			events = new Object[in.readInt()][];
			for (int i = 0; i < events.length; i++) events[i] = GameUtils.readStringTable(in);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static Object[] getEvent(int id) {
		return events[id];
	}

	/**
	 * property.bin: fighter templates (name, data, skills, drops), the job names, the spells each
	 * hero learns by level, the battle animations, and the battle sheets to load.
	 */
	public static void loadProperties(DataInputStream in) {
		try {
			templates = new FighterTemplate[in.readInt()];
			for (int i = 0; i < templates.length; i++) {
				FighterTemplate template = new FighterTemplate();
				template.name = GameUtils.readString(in);
				template.data = GameUtils.readIntTable(in);
				template.skills = GameUtils.readShortArray(in);
				template.dropTable = GameUtils.readShortArray(in);
				templates[i] = template;
			}
			Fonts.jobNames = (String[]) GameUtils.readStringTable(in)[0];
			Fonts.levelSkills = new short[in.readInt()][];
			for (int i = 0; i < Fonts.levelSkills.length; i++) {
				short[] pairs = GameUtils.readShortArray(in);
				Fonts.levelSkills[i] = pairs == null ? new short[0] : pairs;
			}
			int count = in.readInt();
			animHeads = new int[count][];
			animValues = new int[count][];
			animFrames = new byte[count][][];
			for (int i = 0; i < count; i++) {
				// row 0: mode and position; each later row: the step value, then its records
				Object[] rows = GameUtils.readStringTable(in);
				String[] head = (String[]) rows[0];
				animHeads[i] = new int[] {Integer.parseInt(head[0]), Integer.parseInt(head[1])};
				animValues[i] = new int[rows.length - 1];
				animFrames[i] = new byte[rows.length - 1][];
				for (int step = 1; step < rows.length; step++) {
					String[] fields = (String[]) rows[step];
					animValues[i][step - 1] = Integer.parseInt(fields[0]);
					if (fields.length > 1) {
						byte[] records = new byte[fields.length - 1];
						for (int f = 1; f < fields.length; f++) records[f - 1] = (byte) Integer.parseInt(fields[f]);
						animFrames[i][step - 1] = records;
					}
				}
			}
			battleSheets = new String[in.readInt()];
			for (int i = 0; i < battleSheets.length; i++) {
				// path, name, tile width and height (0 for an untiled image)
				String[] row = (String[]) GameUtils.readStringTable(in)[0];
				battleSheets[i] = row[1];
				loadImage(row[0], row[1], Integer.parseInt(row[2]), Integer.parseInt(row[3]));
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static FighterTemplate getFighterTemplate(int id) {
		return templates[id];
	}

	public static int getStepCount(int animation) {
		return animValues[animation].length;
	}

	public static int getEffectMode(int animation) {
		return animHeads[animation][0];
	}

	public static int getEffectPos(int animation) {
		return animHeads[animation][1];
	}

	public static byte[] getEffectFrames(int animation, int step) {
		return animFrames[animation][step];
	}

	public static int getEffectValue(int animation, int step) {
		return animValues[animation][step];
	}

	/**
	 * item.bin: an int count, then that many item records.
	 */
	public static void loadItems(DataInputStream in) {
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) putItem(readItem(in));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * item2.bin: the directories of extra goods (id, name, description), then the goods, each a
	 * directory id and an item record. The goods join the item table.
	 */
	public static void loadExtraItems(DataInputStream in) {
		try {
			directories = new Object[in.readInt()][];
			for (int i = 0; i < directories.length; i++) {
				directories[i] = new Object[] {GameUtils.readString(in), GameUtils.readString(in), GameUtils.readString(in)};
			}
			goods = new Object[in.readInt()][];
			for (int i = 0; i < goods.length; i++) {
				String directory = GameUtils.readString(in);
				Item item = readItem(in);
				putItem(item);
				goods[i] = new Object[] {directory, item.name, item.description, item};
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static Object[][] getDirectories() {
		return directories;
	}

	public static Object[][] getGoods() {
		return goods;
	}

	/**
	 * Item record: {id, kind, price}, name, description, params, buffData.
	 */
	private static Item readItem(DataInputStream in) {
		short[] head = GameUtils.readShortArray(in);
		String name = GameUtils.readString(in);
		String description = GameUtils.readString(in);
		return new Item(head[0], (byte) head[1], name, description == null ? "" : description, head[2],
				GameUtils.readShortArray(in), GameUtils.readShortArray(in));
	}

	public static void writeItem(DataOutputStream out, Item item) {
		GameUtils.writeShortArray(out, new short[] {(short) item.id, item.kind, item.price});
		GameUtils.writeString(out, item.name);
		GameUtils.writeString(out, item.description);
		GameUtils.writeShortArray(out, item.params);
		GameUtils.writeShortArray(out, item.buffData);
	}

	private static void putItem(Item item) {
		if (item.id >= items.length) {
			Item[] grown = new Item[item.id + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[item.id] = item;
	}

	/**
	 * The shared item of that id, or null for an id no item has.
	 */
	public static Item getItem(int id) {
		return id >= 0 && id < items.length ? items[id] : null;
	}

	/**
	 * Owned counts stay within 0..9.
	 */
	public static void addItem(int id, int delta) {
		Item item = items[id];
		item.count = (byte) GameUtils.clamp(item.count + delta, 9);
	}

	/**
	 * Lists the owned items of the given kinds, kind by kind, as IntKey ids, and marks each with the
	 * menu list that choosing it opens.
	 */
	public static void collectItems(short[] kinds, Vector out, int target) {
		out.removeAllElements();
		for (int k = 0; k < kinds.length; k++) {
			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				if (item != null && item.kind == kinds[k] && item.count > 0) {
					item.target = (byte) target;
					out.addElement(new IntKey(item.id));
				}
			}
		}
	}

	/**
	 * Lists a fighter's skills (empty slots hold 0) as IntKey ids, marked like collectItems.
	 */
	public static void collectSkills(short[] ids, Vector out, int target) {
		out.removeAllElements();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] > 0) {
				items[ids[i]].target = (byte) target;
				out.addElement(new IntKey(ids[i]));
			}
		}
	}

	/**
	 * Forgets the menu lists that collectItems and collectSkills marked on the items.
	 */
	public static void clearCache() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) items[i].target = -1;
		}
	}

	// ============================================================
	// saved state: item counts and worn counts
	// ============================================================

	/**
	 * The owned count of every item. chapter tells a chapter save (a caller's stream) from a slot
	 * record; both use this layout.
	 */
	public static void writeAssets(DataOutputStream out, boolean chapter) throws IOException {
		writeCounts(out, false);
	}

	public static void readAssets(DataInputStream in, boolean chapter) throws IOException {
		readCounts(in, false);
	}

	/**
	 * The worn count of every item.
	 */
	public static void writeExtra(DataOutputStream out) throws IOException {
		writeCounts(out, true);
	}

	public static void readExtra(DataInputStream in, boolean chapter) throws IOException {
		readCounts(in, true);
	}

	private static void writeCounts(DataOutputStream out, boolean worn) throws IOException {
		out.writeInt(items.length);
		for (int i = 0; i < items.length; i++) {
			out.writeByte(items[i] == null ? 0 : worn ? items[i].usedCount : items[i].count);
		}
	}

	private static void readCounts(DataInputStream in, boolean worn) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			byte value = in.readByte();
			if (i < items.length && items[i] != null) {
				if (worn) items[i].usedCount = value;
				else items[i].count = value;
			}
		}
	}

	// ============================================================
	// restore replies: names of extra goods given back
	// ============================================================

	public static String readName(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	public static void restore(String name) {
		restored.addElement(name);
	}

	/**
	 * Gives one of each extra good that the restore named, then clears the list.
	 */
	public static void clearAll() {
		for (int i = 0; i < restored.size(); i++) {
			for (int k = 0; goods != null && k < goods.length; k++) {
				Item item = (Item) goods[k][3];
				if (item.name.equals(restored.elementAt(i))) addItem(item.id, 1);
			}
		}
		restored.removeAllElements();
	}
}
