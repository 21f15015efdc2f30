package unnamed;

/**
 * A sprite on the map. Its walker (controller) moves it a tile at a time over the map's tile
 * grid, where the tile it stands on holds walkerTag + 10; its frame set animates it by animKey,
 * facing * 100 + state.
 */
public final class AnimState {
	public int id;
	public String name;
	public int tileX;
	public int tileY;
	public short startTileX;
	public short startTileY;
	public int lastTileX;
	public int lastTileY;
	public int pixelX;
	public int pixelY;
	public byte[] tiles;
	public int width;
	public int height;
	public int walkerTag;
	public short savedTile;

	public GridWalker controller;
	public boolean moving;
	public short stepTimer;
	public short moveDx;
	public short moveDy;
	public byte direction;
	public byte stepsLeft;
	public byte speed;
	public byte range;
	public boolean ignoreTiles;
	public boolean halted;
	public boolean reached;
	public boolean finished;
	public boolean autoMode;
	public ItemList serial;
	public byte overAction;

	public Object[] scriptArgs;
	public boolean pendingSync;
	public int pendingArg;
	public int pendingDir = -1;

	public FrameSet frames;
	public String spriteName;
	public IntKey animKey;
	public byte facing;
	public byte state;
	public byte frameDelay;
	public int tickCounter;
	public byte frameIndex;
	public byte frameStep = 1;
	public boolean visible = true;

	/**
	 * x and y are tiles. speed is pixels per update and must divide 16.
	 */
	public AnimState(int id, String name, int x, int y, byte facing, byte speed, byte frameDelay, byte range,
			FrameSet frames, String spriteName, GridWalker controller, ItemList serial, byte overAction,
			Object[] scriptArgs) {
		this.id = id;
		this.walkerTag = id;
		this.name = name;
		this.tileX = x;
		this.tileY = y;
		this.facing = facing;
		this.direction = facing;
		this.speed = speed;
		this.frameDelay = frameDelay;
		this.range = range;
		this.frames = frames;
		this.spriteName = spriteName;
		this.controller = controller;
		this.serial = serial;
		this.overAction = overAction;
		this.scriptArgs = scriptArgs;
		this.animKey = new IntKey(facing * 100);
	}

	/**
	 * Places the sprite on the map's tile grid; its walker then takes the tile.
	 */
	public final void init(byte[] tiles, int width, int height) {
		this.tiles = tiles;
		this.width = width;
		this.height = height;
		this.pixelX = tileX << 4;
		this.pixelY = tileY << 4;
		controller.resetActor(this);
	}

	/**
	 * Values outside 0..3 are ignored.
	 */
	public final void setFacing(int facing) {
		if (facing < 0 || facing > 3) return;
		this.facing = (byte) facing;
		setAnimKey();
	}

	/**
	 * 0 stands, 1 walks.
	 */
	public final void setState(byte state) {
		this.state = state;
		setAnimKey();
	}

	private void setAnimKey() {
		int key = facing * 100 + state;
		if (animKey.value != key) {
			animKey.value = key;
			frameIndex = 0;
			tickCounter = 0;
			frameStep = 1;
		}
	}

	/**
	 * Jumps to the tile at once, facing dir.
	 */
	public final void moveTo(int x, int y, int dir) {
		destroy();
		tileX = lastTileX = x;
		tileY = lastTileY = y;
		pixelX = x << 4;
		pixelY = y << 4;
		moving = false;
		moveDx = 0;
		moveDy = 0;
		int index = y * width + x;
		savedTile = tiles[index];
		tiles[index] = (byte) (walkerTag + 10);
		setFacing(dir);
	}

	/**
	 * Gives back the tile the sprite stands on.
	 */
	public final void destroy() {
		tiles[tileY * width + tileX] = (byte) savedTile;
	}

	public final void setController(GridWalker controller) {
		this.controller = controller;
		stepsLeft = 0;
	}

	public final void setSerial(ItemList serial) {
		this.serial = serial;
		finished = false;
		stepsLeft = 0;
	}

	public final void setAnimation(FrameSet frames) {
		this.frames = frames;
		frameIndex = 0;
		tickCounter = 0;
	}

	/**
	 * The walker runs the action script when the sprite is next idle, facing dir meanwhile.
	 */
	public final void startAction(int dir) {
		pendingArg = dir;
		pendingSync = true;
	}

	public final boolean equals(Object obj) {
		return obj instanceof AnimState && ((AnimState) obj).id == id;
	}

	public final int hashCode() {
		return id;
	}
}
