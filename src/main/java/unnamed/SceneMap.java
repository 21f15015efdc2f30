package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map (state 4): a grid of 16-pixel tiles and the sprites that walk on it, sprite 0 being the
 * hero. A scene file holds {width, height, tile image, canSave}, the drawn tiles, the walk grid
 * (7 and above block), the tiles where saving is refused as x,y pairs, the entry script, and the
 * triggers: {type, x, y} and a script each, type 0 when the hero steps on the tile and 1 when he
 * examines it.
 */
public final class SceneMap extends BaseScreen {
	public Vector sprites = new Vector();
	public Vector spriteNames = new Vector();
	// the walk grid, its width and its height
	public byte[] walkGrid;
	public int gridWidth;
	public int gridHeight;
	public short[] mapTiles;
	public int mapId = -1;
	public int mapTimer;
	public boolean canSave;
	public short[] blockedTiles = new short[0];
	public Object[] pendingLoad;
	public AnimState center;
	private String tileImage;
	private int[] triggerKeys = new int[0];
	private Object[][] triggerScripts = new Object[0][];
	private boolean frozen;
	private int loads;
	// the screen area the map is drawn in, and the fixed point the camera pans to without a center
	private int viewX, viewY, viewW = 176, viewH = 220;
	private int pointX, pointY, targetX, targetY, panSpeed;
	private int cameraX, cameraY;

	public SceneMap(GameEngine engine) {
		super(engine);
	}

	/**
	 * Reads a scene and puts the hero, sprite 0, on (heroX, heroY) facing the given way, with the
	 * engine's hero image and frame set and the "manual" walker. The entry script is left in
	 * pendingLoad for the engine to run.
	 */
	public final void loadMap(DataInputStream in, int mapIndex, int heroX, int heroY, int facing) {
		try {
			for (int i = 0; i < spriteNames.size(); i++) Assets.unload((String) spriteNames.elementAt(i));
			spriteNames.removeAllElements();
			sprites.removeAllElements();
			if (tileImage != null) Assets.unload(tileImage);
			loads++;
			mapId = mapIndex;
			short[] head = GameUtils.readShortArray(in);
			gridWidth = head[0];
			gridHeight = head[1];
			canSave = head[3] != 0;
			mapTiles = GameUtils.readShortArray(in);
			short[] walk = GameUtils.readShortArray(in);
			walkGrid = new byte[walk.length];
			for (int i = 0; i < walk.length; i++) walkGrid[i] = (byte) walk[i];
			short[] blocked = GameUtils.readShortArray(in);
			blockedTiles = blocked == null ? new short[0] : blocked;
			pendingLoad = GameUtils.readStringTable(in);
			int count = in.readInt();
			triggerKeys = new int[count * 2];
			triggerScripts = new Object[count][];
			for (int i = 0; i < count; i++) {
				short[] key = GameUtils.readShortArray(in);
				triggerKeys[i * 2] = key[0];
				triggerKeys[i * 2 + 1] = key[2] * gridWidth + key[1];
				triggerScripts[i] = GameUtils.readStringTable(in);
			}
			tileImage = "tile_" + head[2];
			Assets.loadImage("/tile.bin", tileImage, 16, 16);
			Assets.loadImage("/sprite.bin", engine.spriteName, 16, 24);
			spriteNames.addElement(engine.spriteName);
			String heroName = engine.playersActive.size() > 0 ? ((Fighter) engine.playersActive.elementAt(0)).name : null;
			AnimState hero = new AnimState(0, heroName, heroX, heroY, (byte) facing, (byte) 4, (byte) 2, (byte) 0,
					Assets.getFrameSet(engine.lastSprite), engine.spriteName, Assets.getController("manual"), null, (byte) 0, null);
			hero.init(walkGrid, gridWidth, gridHeight);
			sprites.addElement(hero);
			center = hero;
			mapTimer = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The script of the trigger of that type on tile index param (y * width + x), or null.
	 */
	public final Object[] getTriggerAt(int type, int param) {
		for (int i = 0; i < triggerScripts.length; i++) {
			if (triggerKeys[i * 2] == type && triggerKeys[i * 2 + 1] == param) return triggerScripts[i];
		}
		return null;
	}

	public final AnimState getSprite(int id) {
		for (int i = 0; i < sprites.size(); i++) {
			AnimState sprite = (AnimState) sprites.elementAt(i);
			if (sprite.id == id) return sprite;
		}
		return null;
	}

	/**
	 * The screen rectangle the map is drawn in.
	 */
	public final void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
	}

	/**
	 * Pans the camera to a point on the map, speed pixels per update (0 goes there at once), and
	 * leaves it there until a sprite is centered again.
	 */
	public final void placeAt(int x, int y, int speed) {
		if (center != null) {
			pointX = center.pixelX + 8;
			pointY = center.pixelY + 8;
		}
		center = null;
		targetX = x;
		targetY = y;
		panSpeed = speed;
		if (speed == 0) {
			pointX = x;
			pointY = y;
		}
	}

	/**
	 * Also the black curtain: false freezes the sprites, true lets them go on.
	 */
	public final void setActive(boolean on) {
		frozen = !on;
	}

	public final void update() {
		mapTimer++;
		if (!frozen && !engine.dialog.isOpen()) {
			AnimState[] list = new AnimState[sprites.size()];
			sprites.copyInto(list);
			int load = loads;
			for (int i = 0; i < list.length && load == loads; i++) {
				list[i].controller.stepActor(list[i]);
				if (list[i].frames != null) list[i].frames.advance(list[i]);
			}
		}
		if (center == null) {
			pointX += GameUtils.sign(targetX - pointX) * Math.min(panSpeed, Math.abs(targetX - pointX));
			pointY += GameUtils.sign(targetY - pointY) * Math.min(panSpeed, Math.abs(targetY - pointY));
		}
		if (!frozen && engine.blackCount == 0 && Input.isPressed(5)) {
			Input.clear();
			engine.switchState(1, 0);
		}
	}

	public final void paint(Graphics g) {
		int x = center != null ? center.pixelX + 8 : pointX;
		int y = center != null ? center.pixelY + 8 : pointY;
		// The camera keeps to the map; a map smaller than the view is centered in it.
		int mapW = gridWidth << 4;
		int mapH = gridHeight << 4;
		cameraX = mapW <= viewW ? (mapW - viewW) / 2 : Math.max(0, Math.min(x - viewW / 2, mapW - viewW));
		cameraY = mapH <= viewH ? (mapH - viewH) / 2 : Math.max(0, Math.min(y - viewH / 2, mapH - viewH));
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		SpriteSheet tileSheet = Assets.getSprite(tileImage);
		if (mapTiles == null || tileSheet == null) return;
		for (int row = 0; row < gridHeight; row++) {
			int top = viewY + (row << 4) - cameraY;
			if (top <= -16 || top >= viewY + viewH) continue;
			for (int col = 0; col < gridWidth; col++) {
				int left = viewX + (col << 4) - cameraX;
				if (left > -16 && left < viewX + viewW) tileSheet.drawTile(g, mapTiles[row * gridWidth + col], left, top);
			}
		}
		g.setClip(0, 0, 176, 220);
		// Sprites lower on the map are drawn later, over the ones behind them.
		AnimState[] list = new AnimState[sprites.size()];
		sprites.copyInto(list);
		for (int i = 1; i < list.length; i++) {
			AnimState sprite = list[i];
			int j = i - 1;
			while (j >= 0 && list[j].pixelY > sprite.pixelY) {
				list[j + 1] = list[j];
				j--;
			}
			list[j + 1] = sprite;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].visible && list[i].frames != null) {
				list[i].frames.draw(g, viewX + list[i].pixelX - cameraX, viewY + list[i].pixelY - cameraY, list[i]);
			}
		}
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, viewY);
		g.fillRect(0, viewY + viewH, 176, 220 - viewY - viewH);
		g.fillRect(0, 0, viewX, 220);
		g.fillRect(viewX + viewW, 0, 176 - viewX - viewW, 220);
	}
}
