/*
 * Static helpers shared by the game. Strings are stored length-prefixed in UTF-8 and carry tables
 * written as ';'-ended rows of space-separated fields; readString feeds splitTable, which calls
 * findSeparators once for the rows and once per row for the fields. The drawing helpers draw
 * digits and marked-up wrapped text from sprite sheets, plus stat bars, frames and corner tiles,
 * and most of them reset the clip to the full 176x220 screen afterwards. Persistence keeps one
 * record per record store, and the binary array codecs use an int count where -1 means null. The
 * scratch fields buffer, digitBuffer, lineBounds and fieldBounds are shared, so each call
 * overwrites what the last one left there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {

	private GameUtils() {
	}

	/**
	 * Two off-screen images of the 176x220 size that every clip reset here uses; screenGraphics
	 * holds their Graphics in the same order.
	 */
	public static Image[] screenImages = {Image.createImage(176, 220), Image.createImage(176, 220)};
	public static Graphics[] screenGraphics = new Graphics[]{screenImages[0].getGraphics(), screenImages[1].getGraphics()};
	static {
		screenGraphics[0].setFont(Fonts.font);
		screenGraphics[1].setFont(Fonts.font);
	}

	/**
	 * readString decodes through this array, so a stored length above 15,360 makes readFully throw
	 * and readString return null.
	 */
	public static byte[] buffer = new byte[15_360];
	/**
	 * Replaced by each openResource call, which also sets currentResource to -1.
	 */
	public static DataInputStream resourceStream;
	public static int currentResource;

	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * The signed remainder lies strictly between -limit and limit, and abs folds it into 0 to
	 * limit - 1. A limit of zero throws ArithmeticException.
	 */
	public static int nextRandom(int limit) {
		return Math.abs(random.nextInt() % limit);
	}

	private static IntList lineBounds = new IntList(128);
	private static IntList fieldBounds = new IntList(128);
	/**
	 * Holds a number's digits least significant first for drawNumber and drawNumberWithFont.
	 */
	private static byte[] digitBuffer = new byte[9];

	/**
	 * output receives start - 1, each separator index, then end, so piece k runs from output[k] +
	 * 1 up to output[k + 1] and the return value is the piece count. Example: "a b" over 0 to 3
	 * gives -1, 1, 3 and returns 2. Only when splitting on spaces do double quotes switch
	 * separators off, so a quoted field can contain spaces.
	 */
	private static int findSeparators(String text, char separator, int start, int end, IntList output) {
		boolean ok = true;
		output.count = 0;
		output.add(start - 1);
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (separator == ' ') {
				if (c == '"') ok = !ok;
			}
			if (ok && c == separator) output.add(i);
		}
		output.add(end);
		return output.count - 1;
	}

	public static Object[] splitTable(String text, char lineSep, char fieldSep) {
		// The text is expected to end with lineSep, as writeStringTable writes it, so the empty
		// piece after the last separator is dropped. Example: "1 2;3;" gives bounds -1, 3, 5, 6,
		// which is three pieces and two rows.
		int lineCount = findSeparators(text, lineSep, 0, text.length(), lineBounds) - 1;
		Object[] result = new Object[lineCount];

		for (int line = 0; line < result.length; line++) {
			int fieldCount = findSeparators(text, fieldSep, lineBounds.get(line) + 1, lineBounds.get(line + 1), fieldBounds);
			String[] fields = new String[fieldCount];

			for (int field = 0; field < fields.length; field++) {
				int start = fieldBounds.get(field) + 1;
				// Drops one leading and one trailing double quote, so a field written as "a b"
				// yields a b.
				if (text.charAt(start) == '"') start++;
				int end = fieldBounds.get(field + 1);
				if (text.charAt(end - 1) == '"') end--;
				fields[field] = text.substring(start, end);
			}
			result[line] = fields;
		}

		return result;
	}

	public static String readString(DataInputStream in) {
		try {
			int length = in.readUnsignedByte();
			// A zero length byte is how writeString stores null or empty text, and it reads back
			// as null. End of stream or any other exception also gives null.
			if (length <= 0) return null;
			if (length == 255) {
				// long form: the 16-bit length follows in little-endian order
				length = in.readUnsignedShort();
				// readUnsignedShort is big-endian, so the swap gives the little-endian value.
				// Example: bytes 0x2C 0x01 read as 0x2C01 and become 0x012C = 300.
				length = length >> 8 | (length & 255) << 8;
			}
			in.readFully(buffer, 0, length);
			return new String(buffer, 0, length, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeString(DataOutputStream out, String text) {
		if (text != null && text.length() != 0) {
			try {
				byte[] data = text.getBytes("UTF-8");
				int length = data.length;
				// From 255 bytes on the length is written as a 255 marker, then the low byte, then
				// the high byte, which is the layout readString expects.
				if (length >= 255) {
					// Exactly 255 takes the long form as well, because a single byte 255 would be
					// read as the marker.
					out.writeByte(255);
					out.writeByte(length & 255);
					out.writeByte(length >> 8 & 255);
				} else {
					out.writeByte(length);
				}
				out.write(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				out.writeByte(0);
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null when the string is absent or empty, otherwise one String[] per row.
	 */
	public static Object[] readStringTable(DataInputStream in) {
		String text = readString(in);
		if (text != null && text.length() > 0) return splitTable(text, ';', ' ');
		return null;
	}

	/**
	 * Each row ends with ';', including the last, which matches splitTable dropping the final
	 * empty piece.
	 */
	private static void writeStringTable(DataOutputStream out, Object[] table) {
		String text = null;
		if (table != null && table.length != 0) {
			StringBuffer builder = new StringBuffer();
			for (int line = 0; line < table.length; line++) {
				String[] row = (String[]) table[line];
				for (int field = 0; field < row.length; field++) {
					builder.append(row[field]);
					if (field != row.length - 1) builder.append(' ');
				}
				builder.append(';');
			}
			text = builder.toString();
		}
		writeString(out, text);
	}

	/**
	 * Splits the text the same way as readStringTable and hands the array of rows to ItemList.
	 */
	public static ItemList readStringRecord(DataInputStream in) {
		String text = readString(in);
		if (text != null && text.length() > 0) {
			Object[] fields = splitTable(text, ';', ' ');
			return new ItemList(fields);
		}
		return null;
	}

	/**
	 * Only the first row is used. Each value is cast to short, so numbers outside -32768 to 32767
	 * wrap.
	 */
	public static short[] readShortArray(DataInputStream in) {
		Object[] table = readStringTable(in);
		if (table == null) return null;
		String[] fields = (String[]) table[0];
		short[] values = new short[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = (short) Integer.parseInt(fields[i]);
		}
		return values;
	}

	/**
	 * Writes a single row: {5, -3} becomes "5 -3;". Null or empty writes a zero byte, which reads
	 * back as null rather than as an empty array.
	 */
	public static void writeShortArray(DataOutputStream out, short[] values) {
		if (values != null && values.length != 0) {
			String[] fields = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				fields[i] = String.valueOf(values[i]);
			}
			writeStringTable(out, new Object[]{fields});
		} else {
			writeStringTable(out, null);
		}
	}

	/**
	 * Same as readShortArray, but keeps full int values.
	 */
	public static int[] readIntTable(DataInputStream in) {
		Object[] table = readStringTable(in);
		if (table == null) return null;
		String[] fields = (String[]) table[0];
		int[] values = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = Integer.parseInt(fields[i]);
		}
		return values;
	}

	/**
	 * The part of prefix before its first '.' becomes the folder and the id becomes the file name;
	 * the extension is .map if prefix contains "mapdata", .sce if it contains "scene", otherwise
	 * .png. Example: "mapdata.x" with id 12 opens "mapdata/12.map". With -1, prefix is used whole
	 * as the path. When an id is given, prefix must contain a '.'.
	 */
	public static void openResource(String prefix, int resourceId) {
		if (resourceId != -1) {
			StringBuffer path = new StringBuffer();
			path.ensureCapacity(79);
			path.append(prefix.substring(0, prefix.indexOf("."))).append('/').append(resourceId);
			if (prefix.indexOf("mapdata") > -1) {
				path.append(".map");
			} else if (prefix.indexOf("scene") > -1) {
				path.append(".sce");
			} else {
				path.append(".png");
			}
			String name = path.toString();
			resourceStream = new DataInputStream(GameUtils.class.getResourceAsStream(name));
			currentResource = -1;
		} else {
			String name = prefix;
			resourceStream = new DataInputStream(GameUtils.class.getResourceAsStream(name));
			currentResource = -1;
		}
	}

	/**
	 * Accumulates digits from the right with a rising power of ten and does not check them.
	 * Example: "x_-12" over 2 to 5 sees '-', then adds 2·1 + 1·10, giving -12.
	 */
	public static int parseIntRange(String text, int start, int end) {
		int sign = 1;
		if (text.charAt(start) == '-') {
			sign = -1;
			start++;
		}
		int result = 0;
		int power = 1;
		while (end-- > start) {
			result += (text.charAt(end) - 48) * power;
			power *= 10;
		}
		return result * sign;
	}

	/**
	 * Characters above 256 count as 16 pixels wide, all others as 8.
	 */
	private static int charWidth(char c) {
		if (c > 256) return 16;
		return 8;
	}

	public static int textWidth(String text) {
		if (text == null) return 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Skips the three characters that drawWrappedText treats as markup and never draws.
			if (c != '|' && c != ')' && c != '(') width += charWidth(c);
		}
		return width;
	}

	/**
	 * Digit d is drawn as tile d + 15, the same tile drawWrappedText uses for the character '0' +
	 * d, since it maps char c to tile c - 33. The sign is dropped. align 1 centres on x, align 2
	 * ends at x, and any other value starts at x. Example: 305 with align 2 at x 100 draws 3, 0, 5
	 * at 76, 84, 92. Nothing is drawn when there is no "ascii" sheet.
	 */
	public static void drawNumber(int value, boolean dummy, int align, Graphics g, int x, int y) {
		SpriteSheet font = Assets.getSprite("ascii");
		if (font == null) return;
		int n = Math.abs(value);
		int count = 0;
		if (n != 0) {
			while (n > 0) {
				digitBuffer[count++] = (byte) (n % 10);
				n /= 10;
			}
		} else {
			count++;
			digitBuffer[0] = 0;
		}
		int drawX = x;
		if (align == 1) {
			drawX = x - (count * 8) / 2;
		} else if (align == 2) {
			drawX = x - (count * 8);
		}
		for (int i = count - 1; i >= 0; i--) {
			font.drawTile(g, digitBuffer[i] + 15, drawX, y + 1);
			drawX += 8;
		}
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Like drawNumber, but the tile index is the digit itself, the step is the sheet's tile width,
	 * and y is not shifted.
	 */
	public static void drawNumberWithFont(int value, int align, SpriteSheet font, Graphics g, int x, int y) {
		int n = Math.abs(value);
		int count = 0;
		if (n != 0) {
			while (n > 0) {
				digitBuffer[count++] = (byte) (n % 10);
				n /= 10;
			}
		} else {
			count++;
			digitBuffer[0] = 0;
		}
		int size = font.getWidth();
		int drawX = x;
		if (align == 1) {
			drawX = x - (count * size) / 2;
		} else if (align == 2) {
			drawX = x - (count * size);
		}
		for (int i = count - 1; i >= 0; i--) {
			font.drawTile(g, digitBuffer[i], drawX, y);
			drawX += size;
		}
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * '|' forces a new line, '(' switches the colour to 0xFFF082 and ')' switches it back to
	 * white. Other characters wrap one at a time whenever the next one would pass startX + width.
	 * Lines before skip are counted but do not move drawY, and only lines skip to skip + maxLines
	 * - 1 are drawn, each 18 pixels below the last. A width or maxLines of 0 becomes 999. The
	 * return value counts every line, skipped ones included.
	 */
	public static int drawWrappedText(String text, int width, int skip, int maxLines, Graphics g, int x, int y) {
		SpriteSheet font = Assets.getSprite("ascii");
		int drawY = y;
		int line = 0;
		int startX = x;
		int drawX = startX;
		if (width == 0) width = 999;
		if (maxLines == 0) maxLines = 999;
		g.setColor(0xFFFFFF);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '|':
				drawX = startX;
				if (line >= skip) drawY += 18;
				line++;
				break;
			case '(':
				g.setColor(0xFFF082);
				break;
			case ')':
				g.setColor(0xFFFFFF);
				break;
			default:
				if (drawX + charWidth(c) > startX + width) {
					drawX = startX;
					if (line >= skip) drawY += 18;
					line++;
				}
				if (line >= skip && line <= ((skip + maxLines) - 1) && c != ' ') {
					// Characters above 255 use the Graphics font, and the rest use the sheet tile
					// c - 33.
					if (c > 255) {
						g.setClip(0, 0, 176, 220);
						g.drawChar(c, drawX, drawY, 0);
					} else {
						font.drawTile(g, c - 33, drawX, drawY + 1);
					}
				}
				drawX += charWidth(c);
				break;
			}
		}
		g.setClip(0, 0, 176, 220);
		return line + 1;
	}

	/**
	 * Clears the list and adds one Item per name. A null descriptions array gives "" and a null
	 * ids array gives target -1. Non-null arrays must be at least as long as names, and ids are
	 * cut to a byte.
	 */
	public static void fillItemList(Vector list, String[] names, String[] descriptions, int[] ids) {
		list.removeAllElements();
		for (int i = 0; i < names.length; i++) {
			Item entry = new Item(0, (byte) 0, names[i], descriptions == null ? "" : descriptions[i], (short) 0, null, null);
			entry.target = (byte)(ids == null ? -1 : ids[i]);
			list.addElement(entry);
		}
	}

	public static int sign(int value) {
		if (value > 0) return 1;
		if (value < 0) return -1;
		return 0;
	}

	/**
	 * Parses everything after the first '_': "item_42" gives 42. Text without '_' gives -1.
	 */
	public static int parseSuffixNumber(String text) {
		int sep = text.indexOf('_', 0);
		if (sep < 0) return -1;
		return parseIntRange(text, sep + 1, text.length());
	}

	/**
	 * 10·L·(L - 1) + 30: level 1 gives 30, level 2 gives 50, level 3 gives 90.
	 */
	public static int calcExperience(int level) {
		return (level * 10) * (level - 1) + 30;
	}

	public static int clamp(int value, int max) {
		if (value < 0) return 0;
		if (value > max) return max;
		return value;
	}

	/**
	 * Fills the padded area, then draws two outlines around it with no gap, since drawRect spans
	 * width + 1 pixels. Example: w 100 with pad 4 fills x - 4 to x + 103, and the first outline
	 * covers x - 5 to x + 104.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int pad) {
		int totalW = w + (pad << 1);
		int totalH = h + (pad << 1);

		g.setColor(0x490C23);
		g.fillRect(x - pad, y - pad, totalW, totalH);

		g.setColor(0x746F45);
		g.drawRect(x - pad - 1, y - pad - 1, totalW + 1, totalH + 1);

		g.setColor(0xC87039);
		g.drawRect(x - pad - 2, y - pad - 2, totalW + 3, totalH + 3);
	}

	/**
	 * Corner tiles 0 to 3 go top-left, top-right, bottom-left and bottom-right. Their outer edges
	 * line up with the outer outline that drawFrame draws for the same arguments.
	 */
	public static void drawCorners(Graphics g, int x, int y, int w, int h, int pad) {
		SpriteSheet border = Assets.getSprite("border");
		int tileW = border.getWidth();
		int tileH = border.getHeight();

		border.drawTile(g, 0, x - pad - 2, y - pad - 2);
		border.drawTile(g, 1, x + w + pad + 2 - tileW, y - pad - 2);
		border.drawTile(g, 2, x - pad - 2, y + h + 2 + pad - tileH);
		border.drawTile(g, 3, x + w + pad + 2 - tileW, y + h + 2 + pad - tileH);

		g.setClip(0, 0, 176, 220);
	}

	/**
	 * The fill is at least 1 pixel whenever value is non-zero. Example: value 1 of 100 on a
	 * 40-pixel bar computes 0, which becomes 1. With showNumbers the bar moves 7 pixels down,
	 * below the digits.
	 */
	public static void drawStatBar(Fighter unit, boolean hp, boolean showNumbers, boolean currentOnly, Graphics g, int x, int y, int maxWidth, int height) {
		int value;
		int maxValue;
		int emptyColor;
		int fillColor;

		if (hp) {
			value = unit == null ? 0 : unit.getStat(Fighter.STAT_HP, 0);
			maxValue = unit == null ? 0 : unit.getStat(Fighter.STAT_MAX_HP, 3);
			emptyColor = 0xFF0000;
			fillColor = 0xFFFFAD;
		} else {
			value = unit == null ? 0 : unit.getStat(Fighter.STAT_MP, 0);
			maxValue = unit == null ? 0 : unit.getStat(Fighter.STAT_MAX_MP, 3);
			emptyColor = 0x4545AE;
			fillColor = 0x28C6D1;
		}

		// Draws the flag tile (2 for HP, 3 for MP) and the current value at x + 8; unless
		// currentOnly is set, it also draws digit tile 10 at x + 29 and the maximum at x + 33.
		int offset = 0;
		if (showNumbers) {
			SpriteSheet digits = Assets.getSprite("statenum");
			SpriteSheet flags = Assets.getSprite("flag");

			if (hp) {
				flags.drawTile(g, 2, x - 2, y);
			} else {
				flags.drawTile(g, 3, x - 2, y);
			}
			drawNumberWithFont(value, 0, digits, g, x + 8, y);

			if (!currentOnly) {
				digits.drawTile(g, 10, x + 29, y);
				drawNumberWithFont(maxValue, 0, digits, g, x + 33, y);
			}
			offset = 7;
		}

		g.setClip(0, 0, 176, 220);

		g.setColor(0x370606);
		// A 4-pixel-tall outline around the 2-pixel bar, which is drawn first in the empty colour
		// and then overdrawn by the fill.
		g.drawRect(x - 1, y + offset, maxWidth + 1, 3);

		g.setColor(emptyColor);
		g.fillRect(x, y + offset + 1, maxWidth, 2);

		int fill = 0;
		if (unit == null || maxValue == 0) {
			fill = 0;
		} else {
			// Example: value 30 of 120 on a 40-pixel bar gives 30·40/120 = 10 pixels.
			fill = value * maxWidth / maxValue;
			if (fill < 1 && value != 0) fill = 1;
		}

		g.setColor(fillColor);
		g.fillRect(x, y + offset + 1, fill, 2);
	}

	/**
	 * The outline lines stop one pixel short of each corner, so the corners stay undrawn. The
	 * interior is filled in the current colour.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		int right = x + w;
		int bottom = y + h;
		g.drawLine(x + 1, y, right - 1, y);
		g.drawLine(x + 1, bottom, right - 1, bottom);
		g.drawLine(x, y + 1, x, bottom - 1);
		g.drawLine(right, y + 1, right, bottom - 1);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
	}

	/**
	 * Only kinds 10 to 19 get stars. params[2] holds the tile index in its tens and the star count
	 * in its units: 23 draws 3 stars of tile 2, placed leftward from x with 2-pixel gaps.
	 */
	public static void drawStars(Item entry, Graphics g, int x, int y) {
		byte kind = entry.kind;
		if (kind < 10 || kind >= 20) return;
		short value = entry.params[2];
		int n = value % 10;
		SpriteSheet stars = Assets.getSprite("star");
		int width = stars.getWidth();
		for (int i = 1; i <= n; i++) {
			stars.drawTile(g, value / 10, x - i * (width + 2), y + 3);
		}
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Any exception gives false, for example when the store does not exist.
	 */
	private static boolean deleteStore(String name) {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deleting first means the new store holds a single record, the first one in a fresh store,
	 * with id 1, which is the id loadRecord reads. rewrite selects AUTHMODE_ANY (1) rather than
	 * AUTHMODE_PRIVATE (0), with writable false, so other suites may only read the store. Only the
	 * first length bytes of data are stored.
	 */
	public static boolean saveRecord(String name, byte[] data, int length, boolean rewrite) {
		deleteStore(name);
		javax.microedition.rms.RecordStore store = null;
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(name, true,
					rewrite ? 1 : 0, false);
			store.addRecord(data, 0, length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception closeError) {
			}
			return false;
		}
	}

	/**
	 * Null on any failure, a missing store included.
	 */
	public static byte[] loadRecord(String name) {
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * owner and bucket are passed as the vendor and suite names of the store's owning suite.
	 */
	public static byte[] loadRecordFrom(String name, String owner, String bucket) {
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, owner, bucket);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static long timeBase;
	private static long timeOffset;

	/**
	 * getElapsedTime then returns base plus the milliseconds that have passed since this call.
	 */
	public static void setTimeBase(long base) {
		timeBase = base;
		timeOffset = System.currentTimeMillis();
	}

	public static long getElapsedTime() {
		return (System.currentTimeMillis() - timeOffset) + timeBase;
	}

	/**
	 * A count of -1 stands for null. An empty array writes 0 and reads back as an empty array,
	 * unlike the text form.
	 */
	public static void writeShortArrayBinary(DataOutputStream out, short[] data) throws java.io.IOException {
		if (data == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		for (int i = 0; i < data.length; i++) {
			out.writeShort(data[i]);
		}
	}

	/**
	 * Any negative count reads back as null.
	 */
	public static short[] readShortArrayBinary(DataInputStream in) throws java.io.IOException {
		int count = in.readInt();
		if (count < 0) return null;
		short[] data = new short[count];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readShort();
		}
		return data;
	}

	public static void writeIntArrayBinary(DataOutputStream out, int[] data) throws java.io.IOException {
		if (data == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		for (int i = 0; i < data.length; i++) {
			out.writeInt(data[i]);
		}
	}

	public static int[] readIntArrayBinary(DataInputStream in) throws java.io.IOException {
		int count = in.readInt();
		if (count < 0) return null;
		int[] data = new int[count];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readInt();
		}
		return data;
	}

	private static boolean[] identChars;
	static {
		// Marks ASCII letters and digits in a 256-entry lookup table.
		identChars = new boolean[256];
		// 97-122: a-z, 65-90: A-Z, 48-57: 0-9
		for (int i = 97; i <= 122; i++) identChars[i] = true;
		for (int i = 65; i <= 90; i++) identChars[i] = true;
		for (int i = 48; i <= 57; i++) identChars[i] = true;
	}

	/**
	 * Cells outside the grid are never walkable. Values below 7 count as walkable, the same limit
	 * GridWalker.canMoveTo uses, so a cell marked walkerTag + 10 by an actor blocks.
	 */
	public static boolean isWalkable(AnimState anim, int x, int y) {
		if (x < 0 || x > anim.width - 1 || y < 0 || y > anim.height - 1) return false;
		int index = y * anim.width + x;
		if (index >= 0 || index < anim.tiles.length) {
			if (anim.tiles[index] < 7) return true;
		}
		return false;
	}

	public static void saveUtf(String key, String value) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(value);
		} catch (Exception e) {
		}
		byte[] data = baos.toByteArray();
		GameUtils.saveRecord(key, data, data.length, false);
	}

	/**
	 * A missing record or one that cannot be read gives "".
	 */
	public static String loadUtf(String key) {
		String result = "";
		byte[] data = GameUtils.loadRecord(key);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			result = dis.readUTF();
		} catch (Exception e) {
		}
		return result;
	}

	public static void saveInt(String key, int value) {
		GameUtils.saveUtf(key, String.valueOf(value));
	}

	/**
	 * 0 when nothing is stored; stored text that is not a number throws NumberFormatException.
	 */
	public static int loadInt(String key) {
		String value = GameUtils.loadUtf(key);
		if (!value.equals("")) {
			return Integer.parseInt(value);
		}
		return 0;
	}

	/**
	 * Sends one text message to the address. Any failure, a missing messaging API included, gives
	 * false.
	 */
	public static boolean sendSms(String address, String text) {
		try {
			javax.wireless.messaging.MessageConnection connection = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector
					.open("sms://" + address);
			javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage) connection
					.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			connection.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Big-endian: {0x01, 0x02} gives 258. With more than 8 bytes, the leading bytes shift out.
	 */
	public static long bytesToLong(byte[] data, int offset, int length) {
		long result = 0;
		for (int i = offset; i < offset + length; i++) {
			result <<= 8;
			result += data[i] & 255;
		}
		return result;
	}

}
