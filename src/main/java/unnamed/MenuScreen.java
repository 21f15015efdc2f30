/*
 * Drives the title menu, a ScrollableMenu over five lists, with animated stars behind it. The
 * lists are main entries, three save slots, a one-item text page, four volume levels and two
 * network modes. Activation loads the title images, primes the stars, starts music and moves list
 * 0's cursor to item 1 when any save record exists; deactivation stops music and unloads the
 * images. update acts on the confirmed entry of the current list, and the menu calls back
 * paintMenu, paintSlot and isSelected while painting. The text page is drawn into off-screen
 * buffer 0 and copied to the screen.
 */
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
	private String helpPage;
	private int scrollOffset;
	/**
	 * +1 after key 0, -1 after key 2, 0 when no new step starts.
	 */
	private int scrollDir;
	private int scrollTimer;
	/**
	 * The text page is redrawn into the buffer only while this is 1. Entry code 9 sets it to 1; a
	 * scroll step sets it to 2, so the redraw happens one paint later, after the offset has moved.
	 */
	private int flashTimer;
	/**
	 * Each row is {tile, x, y, dx, dy}; moveStars changes only rows 1 to 23.
	 */
	private int[][] stars = new int[25][5];
	
	public MenuScreen(GameEngine engine) {
		super(engine);
		mainItems = new Vector();
		archiveItems = new Vector();
		extraItems = new Vector();
		sizeItems = new Vector();
		networkItems = new Vector();
		menu = new ScrollableMenu(new Vector[] { mainItems, archiveItems, extraItems, sizeItems, networkItems },
		        new short[][] { { 80, 3, 0, 1, 1, -1, -1 }, { 104, 3, 0, 1, 0, -1, -1 },
		                { 0, 1, 0, 0, 0, -1, -1 }, { 48, 4, 0, 1, 1, -1, -1 },
		                { 48, 2, 0, 1, 1, -1, -1 } });
		helpPage = GameConfig.helpPageText;
		GameUtils.fillItemList(mainItems, GameConfig.menuNames, null, GameConfig.menuLists);
		GameUtils.fillItemList(archiveItems, new String[] { "存档一", "存档二", "存档三" }, null, null);
		// target -1 marks the single placeholder entry of the text-page list.
		nullItem.target = -1;
		extraItems.addElement(nullItem);
		GameUtils.fillItemList(sizeItems, new String[] { "关闭", "较小", "中等", "较大" }, null, null);
		GameUtils.fillItemList(networkItems, new String[] { "直连", "代理" }, null, null);
		menu.padding = 2;
	}
	
	@Override
	public final void setActive(boolean on) {
		int i;
		if (on) {
			Assets.loadImage("/other/3.png", "title");
			Assets.loadImage("/other/4.png", "circle");
			Assets.loadImage("/other/5.png", "stars", 5, 7);
			for (i = 0; i < 7; i++) {
				// Seven moves before the first frame, so the stars are already spread out when the
				// screen appears.
				moveStars();
			}
			SoundManager.getInstance().play("0.mid", -1);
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
		for (int i = 1; i < stars.length - 1; i++) {
			int[] d;
			// A star respawns unless x is strictly between 0 and 176 and y is at most 220. A
			// zero-filled row counts as off-screen, so the first call spawns every moving star.
			if (!((d = stars[i])[1] > 0 && d[1] < 176 && d[2] <= 220)) {
				int startX = i * 176 / stars.length;
				int endX = i * 352 / stars.length - 88;
				// z is 0 for the middle rows and 3 for rows 1 and 23 ((11<<3)/25). Outer stars
				// therefore get a smaller random speed range and tile range.
				int z = (Math.abs(i - stars.length / 2) << 3) / stars.length;
				int speedY = 5 - z + GameUtils.nextRandom(4 - z);
				d[0] = GameUtils.nextRandom(4 - z);
				d[1] = startX;
				d[2] = 90;
				// dx is chosen so the star reaches endX at y=220. For i=5: start 35, end -18,
				// speedY 4 gives -53*4/130 = -1.
				d[3] = (endX - startX) * speedY / (220 - d[2]);
				d[4] = speedY;
			} else {
				d[1] += d[3];
				d[2] += d[4];
			}
		}
	}
	
	@Override
	public final void update() {
		moveStars();
		// Stars keep moving, but menu input waits while the engine dialog is open.
		if (engine.dialog.isOpen())
			return;
		int inputAction = menu.handleInput();
		int listIndex = menu.getListIndex(menu.depth);
		int itemIndex = menu.getItemIndex(menu.depth);
		switch (listIndex) {
			case 0:
				if (inputAction == 2) {
					// Main entries are dispatched by their code in menuCodes, not by their position.
					switch (GameConfig.menuCodes[itemIndex]) {
						case 1:
							GameUtils.setTimeBase(0L);
							engine.pushScript(new String[] { "trigger", "0" }, false);
							break;
						case 8:
							break;
						case 10:
							engine.host.openPlatformUrl(GameConfig.moreGamesUrl);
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
							// The slot cursor is set to engine.timestamps[0] minus one, so a
							// stored 1 selects the first slot.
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
							menu.setItemIndex(4, GameCanvas.localMode ? 1 : 0);
							break;
					}
					break;
				}
				break;
			case 1:
				if (inputAction == 2) {
					String error;
					// loadGame returns null on success; any returned string is shown as a message.
					if ((error = engine.loadGame(itemIndex + 1, null)) != null)
						engine.showMessage(-1, error, null, true);
					break;
				}
				break;
			case 2:
				// A step starts only when scrollTimer is 0. It is set to 3 and raised to 4, so the
				// next paintMenu applies one step and sets it to 1. The next frame without a new
				// step then clears it to 0.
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
					// Item indices 0..3 give volumes 0, 33, 66 and 99, and the music restarts so
					// the change applies at once.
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
					// Item 0 clears local mode and item 1 sets it; the flag is stored in both
					// GameCanvas and ServerClient.
					ServerClient.setLocalMode(GameCanvas.localMode = itemIndex != 0);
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
		// The backdrop is skipped for the text page, which covers the whole screen from the
		// buffer.
		if (menu.getListIndex(menu.depth) != 2) {
			SpriteSheet starSheet = Assets.getSprite("stars");
			for (i = 0; i < stars.length; i++) {
				int[] star = stars[i];
				starSheet.drawTile(g, star[0], star[1], star[2]);
			}
			Assets.getSprite("circle").drawAt(g, 0, 0);
			SpriteSheet titleImage = Assets.getSprite("title");
			titleImage.drawAt(g, (176 - titleImage.getWidth()) / 2, 15);
		}
		menu.paint(this, g);
	}
	
	@Override
	public final boolean paintMenu(Graphics g, int listIndex) {
		int textHeight, pageWidth;
		Graphics buffer;
		// Each call moves the menu rows 56 px down, below the title image.
		menu.itemY += 56;
		if (menu.getListIndex(listIndex) == 2) {
			int pageX;
			int thumbUnit;
			int thumbY;
			int trackX;
			// Example with padding 2: page height 212, thumbUnit = 212/18 = 11.
			int pageHeight = 216 - (menu.padding << 1);
			int pageY = menu.padding + 2;
			pageWidth = 172 - (menu.padding << 1);
			pageX = menu.padding + 4;
			trackX = pageX + pageWidth - 4 + 1;
			thumbUnit = pageHeight / 18;
			buffer = GameUtils.screenGraphics[0];
			// the text page is redrawn into the off-screen buffer only when it changed
			if (flashTimer == 1) {
				buffer.setColor(0);
				buffer.fillRect(0, 0, 176, 220);
				GameUtils.drawFrame(buffer, pageX, pageY, pageWidth, pageHeight, menu.padding);
				textHeight = GameUtils.drawWrappedText(helpPage, pageWidth - 4, -scrollOffset, 11, buffer, pageX, pageY + 1);
				GameUtils.drawCorners(buffer, pageX, pageY, pageWidth, pageHeight, menu.padding);
			} else {
				// The buffer is left unchanged here, but the returned height is still needed for
				// the scroll clamp and the thumb.
				textHeight = GameUtils.drawWrappedText(helpPage, pageWidth - 4, 99, 11, buffer, pageX, pageY + 1);
			}
			if (scrollTimer > 3) {
				scrollOffset += scrollDir;
				// The offset stays within thumbUnit-textHeight..0; e.g. textHeight 30 allows -19..0.
				if (scrollOffset < thumbUnit - textHeight)
					scrollOffset = thumbUnit - textHeight;
				if (scrollOffset > 0)
					scrollOffset = 0;
				scrollTimer = 1;
			}
			if (flashTimer == 1) {
				buffer.setClip(0, 0, 176, 220);
				buffer.setColor(0x666666);
				buffer.fillRect(trackX, pageY, 3, pageHeight);
				buffer.setColor(0xAAAAAA);
				// Thumb position and length are proportional. With textHeight 30 and offset -19:
				// y=134, length 77. That ends within 2 px of 212, so it is stretched to 78.
				thumbY = -scrollOffset * pageHeight / textHeight;
				int thumbHeight = thumbUnit * pageHeight / textHeight;
				if (Math.abs(thumbY + thumbHeight - pageHeight) < 2)
					thumbHeight = pageHeight - thumbY;
				buffer.fillRect(trackX, pageY + thumbY, 3, thumbHeight);
			}
			if (flashTimer > 0)
				flashTimer--;
			// The finished page is copied from buffer 0. Returning true is only done for the text
			// page; the other lists return false.
			g.drawImage(GameUtils.screenImages[0], 0, 0, 0);
			return true;
		}
		return false;
	}
	
	@Override
	public final void paintSlot(Graphics g, int listIndex, Object item, int itemIndex, int itemX, int itemY) {
		if (menu.getListIndex(listIndex) == 1) {
			// saved play time, shown as hours:minutes
			long seconds = engine.timestamps[itemIndex + 1] / 1000;
			// Hours are capped at 99 to fit two digits. Unlike ArchiveScreen, a zero time is still
			// drawn, as 00 and 00.
			int hours = Math.min((int) (seconds / 3600), 99);
			int minutes = (int) (seconds % 3600 / 60);
			SpriteSheet ascii = Assets.getSprite("ascii");
			itemX += 48;
			itemX += 24;
			GameUtils.drawNumber(hours, false, 2, g, itemX, itemY);
			ascii.drawTile(g, 25, itemX, itemY + 1);
			itemX += 24;
			GameUtils.drawNumber(minutes, false, 2, g, itemX, itemY);
		}
	}
	
	@Override
	public final boolean isSelected(int listIndex) {
		// Only the list at the menu's current depth counts as selected.
		if (listIndex == menu.depth)
			return true;
		return false;
	}
}
