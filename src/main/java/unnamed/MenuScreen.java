package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
	private Vector mainItems;
	private Vector archiveItems;
	private Vector extraItems;
	private Vector sizeItems;
	private Vector networkItems;
	private Item nullItem = new Item(0, (byte) 0, "无", "", (short) 0, null, null);
	private ScrollableMenu menu;
	private String title;
	private int scrollOffset;
	private int scrollDir;
	private int scrollTimer;
	private int flashTimer;
	private int[][] stars = new int[25][5];
	
	public MenuScreen(GameEngine game_engine) {
		super(game_engine);
		mainItems = new Vector();
		archiveItems = new Vector();
		extraItems = new Vector();
		sizeItems = new Vector();
		networkItems = new Vector();
		// List order matters: update treats 0 as main, 1 as archives, 2 as the text page, 3 as
		// sound, 4 as network.
		menu = new ScrollableMenu(new Vector[] { mainItems, archiveItems, extraItems, sizeItems, networkItems },
		        new short[][] { { 80, 3, 0, 1, 1, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 },
		                { 0, 1, 0, 0, 0, -1, -1 }, { 48, 4, 0, 1, 1, -1, -1 },
		                { 48, 2, 0, 1, 1, -1, -1 } });
		title = GameConfig.titleText;
		GameUtils.fillItemList(mainItems, GameConfig.stringTable, null, GameConfig.stringValues);
		GameUtils.fillItemList(archiveItems, new String[] { "存档一", "存档二", "存档三" }, null, null);
		// id -1 marks the single placeholder entry of the text-page list.
		nullItem.target = -1;
		extraItems.addElement(nullItem);
		GameUtils.fillItemList(sizeItems, new String[] { "关闭", "较小", "中等", "较大" }, null, null);
		GameUtils.fillItemList(networkItems, new String[] { "直连", "代理" }, null, null);
		menu.padding = 2;
	}
	
	@Override
	public final void setActive(boolean isActive) {
		int i;
		if (isActive) {
			Assets.loadImage("/other/3.png", "title");
			Assets.loadImage("/other/4.png", "circle");
			Assets.loadImage("/other/5.png", "stars", 5, 7);
			// Advancing seven frames ahead spreads the stars out before the first paint.
			for (i = 0; i < 7; i++) {
				moveStars();
			}
			SoundManager.getInstance().play("0.mid", -1);
			// If any save exists, the main cursor starts on item 1 instead of 0.
			if (GameUtils.loadRecord("record1") != null || GameUtils.loadRecord("record2") != null
			        || GameUtils.loadRecord("record3") != null)
				menu.setItemIndex(0, 1);
		} else {
			SoundManager.getInstance().stop();
			Assets.unload("title");
			Assets.unload("circle");
			Assets.unload("stars");
		}
	}
	
	// stars fly outwards from the centre; a star that leaves the screen is respawned
	private void moveStars() {
		// The first and last entries are never moved or respawned.
		for (int i = 1; i < stars.length - 1; i++) {
			int[] d;
			// d holds {tile, x, y, dx, dy}. A star is respawned once x leaves 1..175 or y passes
			// 220.
			if (!((d = stars[i])[1] > 0 && d[1] < 176 && d[2] <= 220)) {
				int start_x = i * 176 / stars.length;
				int end_x = i * 352 / stars.length - 88;
				// z is the distance from the middle index, scaled to 0..3: i=12 gives 0, i=6 gives
				// 48/25=1, i=0 gives 96/25=3.
				int z = (Math.abs(i - stars.length / 2) << 3) / stars.length;
				int v_y = 5 - z + GameUtils.nextRandom(4 - z);
				d[0] = GameUtils.nextRandom(4 - z);
				d[1] = start_x;
				d[2] = 90;
				// dx is chosen so the star reaches end_x at y=220. For i=5: start 35, end -18, v_y
				// 4 gives -53*4/130 = -1.
				d[3] = (end_x - start_x) * v_y / (220 - d[2]);
				d[4] = v_y;
			} else {
				d[1] += d[3];
				d[2] += d[4];
			}
		}
	}
	
	@Override
	public final void update() {
		moveStars();
		// Stars keep moving while a dialog is open, but the menu reads no input.
		if (engine.dialog.isOpen())
			return;
		int inputAction = menu.handleInput();
		int listIndex = menu.getListIndex(menu.depth);
		int itemIndex = menu.getItemIndex(menu.depth);
		switch (listIndex) {
			case 0:
				if (inputAction == 2) {
					// Main entries are dispatched by their entryCosts code, not by their position.
					switch (GameConfig.stringFlags[itemIndex]) {
						case 1:
							GameUtils.setTimeBase(0L);
							engine.pushScript(new String[] { "trigger", "0" }, false);
							break;
						case 8:
							break;
						case 10:
							engine.host.openPlatformUrl(GameConfig.appVersion);
							try {
								Thread.sleep(1000L);
							} catch (Exception e) {
							}
							engine.host.stop();
							break;
						case 9:
							flashTimer = 1;
							break;
						case 11:
							engine.host.stop();
							break;
						case 2:
							// timestamps[0] is used as a 1-based slot number; the cursor index is
							// 0-based.
							menu.setItemIndex(1, (int) engine.timestamps[0] - 1);
							break;
						case 3:
							menu.setItemIndex(3, GameCanvas.musicLevel);
							break;
						case 4:
							engine.pushScript(new String[] { "stage", "0", "7" }, false);
							break;
						case 5:
							engine.pushScript(new String[] { "stage", "0", "9" }, false);
							break;
						case 6:
							engine.pushScript(new String[] { "stage", "0", "10" }, false);
							break;
						case 7:
							menu.setItemIndex(4, GameCanvas.soundEnabled ? 1 : 0);
							break;
					}
					break;
				}
				break;
			case 1:
				if (inputAction == 2) {
					String error_msg;
					if ((error_msg = engine.loadGame(itemIndex + 1, null)) != null)
						engine.showMessage(-1, error_msg, null, true);
					break;
				}
				break;
			case 2:
				if (Input.isPressed(0) && scrollTimer == 0) {
					scrollDir = 1;
					scrollTimer = 3;
				} else if (Input.isPressed(2) && scrollTimer == 0) {
					scrollDir = -1;
					scrollTimer = 3;
				} else
					scrollDir = 0;
				if (scrollDir != 0) {
					scrollTimer++;
					// 2, not 1: paintMenu decrements it each paint, so the page is redrawn on the
					// next paint, after the scroll offset has changed.
					flashTimer = 2;
				} else {
					scrollTimer = 0;
				}
				if (inputAction == 2) {
					menu.pendingSteps = 1;
					break;
				}
				break;
			case 3:
				if (inputAction == 2) {
					// Levels 0..3 map to volume 0, 33, 66, 99.
					SoundManager.getInstance().setVolume(itemIndex * 33);
					SoundManager.getInstance().stop();
					SoundManager.getInstance().play("0.mid", -1);
					GameCanvas.musicLevel = itemIndex;
					menu.pendingSteps = 1;
					break;
				}
				break;
			case 4:
				if (inputAction == 2) {
					ServerClient.setLocalMode(GameCanvas.soundEnabled = itemIndex != 0);
					menu.pendingSteps = 1;
				}
				break;
		}
	}
	
	@Override
	public final void paint(Graphics g) {
		int i;
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		// The text page fills the whole screen, so the stars and title are skipped.
		if (menu.getListIndex(menu.depth) != 2) {
			SpriteSheet stars_sprit = Assets.getSprite("stars");
			for (i = 0; i < stars.length; i++) {
				int[] star = stars[i];
				stars_sprit.drawTile(g, star[0], star[1], star[2]);
			}
			Assets.getSprite("circle").drawAt(g, 0, 0);
			SpriteSheet title_icon = Assets.getSprite("title");
			title_icon.drawAt(g, (176 - title_icon.getWidth()) / 2, 15);
		}
		menu.paint(this, g);
	}
	
	@Override
	public final boolean paintMenu(Graphics g, int listIndex) {
		int n, m;
		Graphics gf;
		menu.itemY += 56;
		if (menu.getListIndex(listIndex) == 2) {
			int m_x;
			int track_h;
			int cursor_y;
			int cursor_h;
			// Example with padding 2: page height 212, track_h = 212/18 = 11.
			int subpixel_y = 216 - (menu.padding << 1);
			int cur_height = menu.padding + 2;
			m = 172 - (menu.padding << 1);
			m_x = menu.padding + 4;
			cursor_h = m_x + m - 4 + 1;
			track_h = subpixel_y / 18;
			gf = GameUtils.screenGraphics[0];
			// the text page is redrawn into the off-screen buffer only when it changed
			if (flashTimer == 1) {
				gf.setColor(0);
				gf.fillRect(0, 0, 176, 220);
				GameUtils.drawFrame(gf, m_x, cur_height, m, subpixel_y, menu.padding);
				n = GameUtils.drawWrappedText(title, m - 4, -scrollOffset, 11, gf, m_x, cur_height + 1);
				GameUtils.drawCorners(gf, m_x, cur_height, m, subpixel_y, menu.padding);
			} else {
				n = GameUtils.drawWrappedText(title, m - 4, 99, 11, gf, m_x, cur_height + 1);
			}
			if (scrollTimer > 3) {
				scrollOffset += scrollDir;
				// The offset stays within track_h-n..0; e.g. n=30 allows -19..0.
				if (scrollOffset < track_h - n)
					scrollOffset = track_h - n;
				if (scrollOffset > 0)
					scrollOffset = 0;
				scrollTimer = 1;
			}
			if (flashTimer == 1) {
				gf.setClip(0, 0, 176, 220);
				gf.setColor(6710886);
				gf.fillRect(cursor_h, cur_height, 3, subpixel_y);
				gf.setColor(11184810);
				// Thumb position and length are proportional. With n=30 and offset -19: y=134,
				// length 77. That ends within 2 px of 212, so it is stretched to 78.
				cursor_y = -scrollOffset * subpixel_y / n;
				m_x = track_h * subpixel_y / n;
				if (Math.abs(cursor_y + m_x - subpixel_y) < 2)
					m_x = subpixel_y - cursor_y;
				gf.fillRect(cursor_h, cur_height + cursor_y, 3, m_x);
			}
			if (flashTimer > 0)
				flashTimer--;
			g.drawImage(GameUtils.screenImages[0], 0, 0, 0);
			return true;
		}
		return false;
	}
	
	@Override
	public final void paintSlot(Graphics g, int listIndex, Object item, int itemIndex, int itemX, int itemY) {
		if (menu.getListIndex(listIndex) == 1) {
			// saved play time, shown as hours:minutes
			long f = engine.timestamps[itemIndex + 1] / 1000;
			// Capped at 99 to fit the two-digit display.
			int h = Math.min((int) (f / 3600), 99);
			int m = (int) (f % 3600 / 60);
			SpriteSheet ascii_icon = Assets.getSprite("ascii");
			itemX += 48;
			itemX += 24;
			GameUtils.drawNumber(h, false, 2, g, itemX, itemY);
			ascii_icon.drawTile(g, 25, itemX, itemY + 1);
			itemX += 24;
			GameUtils.drawNumber(m, false, 2, g, itemX, itemY);
		}
	}
	
	@Override
	public final boolean isSelected(int listIndex) {
		if (listIndex == menu.depth)
			return true;
		return false;
	}
}
