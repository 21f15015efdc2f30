package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The font every screen draws with, and the text tables loaded with property.bin: job names and,
 * per hero id, the spells learned by level as (level, item id) pairs.
 */
public final class Fonts {
	public static Font font;
	public static String[] jobNames;
	public static short[][] levelSkills;

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	private Fonts() {
	}
}
