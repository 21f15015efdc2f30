package unnamed;

/**
 * Values the "serial" walker's cspeed and aspeed commands pick by index: pixels moved per update
 * (each divides the 16-pixel tile) and updates each animation frame is held.
 */
public final class SpeedTables {
	public static final byte[] speedTable = {1, 2, 4, 8, 16};
	public static final byte[] turnTable = {1, 2, 3, 4, 6, 8};

	private SpeedTables() {
	}
}
