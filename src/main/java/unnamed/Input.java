package unnamed;

/**
 * Key state, written by GameCanvas and read by the game during update. Game keys: 0 up, 1 right,
 * 2 down, 3 left, 4 confirm, 5 cancel, 6 '*', 7 '0', 8 '#'. A key stays pressed while it is held
 * and until clear() forgets it.
 */
public final class Input {
	private static boolean[] keys = new boolean[9];

	private Input() {
	}

	/**
	 * Maps a MIDP key code to its game key: arrows and 2/6/8/4 move, FIRE, the left soft key and 5
	 * confirm, the right soft key cancels.
	 */
	private static int gameKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			return 0;
		case -4:
		case 54:
			return 1;
		case -2:
		case 56:
			return 2;
		case -3:
		case 52:
			return 3;
		case -5:
		case -6:
		case 53:
			return 4;
		case -7:
			return 5;
		case 42:
			return 6;
		case 48:
			return 7;
		case 35:
			return 8;
		}
		return -1;
	}

	public static void setKey(boolean down, int keyCode) {
		int key = gameKey(keyCode);
		if (key >= 0) keys[key] = down;
	}

	public static boolean isPressed(int key) {
		return keys[key];
	}

	public static void clear() {
		for (int i = 0; i < keys.length; i++) keys[i] = false;
	}

	/**
	 * The first held direction, 0..3, or -1 when none is held.
	 */
	public static int getDirection() {
		for (int i = 0; i < 4; i++) {
			if (keys[i]) return i;
		}
		return -1;
	}
}
