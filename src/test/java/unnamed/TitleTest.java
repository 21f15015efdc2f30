/*
 * Drives the title menu's rows through GameDriver and checks what each changes: loading a slot,
 * the music level, the network mode and the help page, plus the router's modes and pausing.
 * toTitle starts the game and keeps the title's ScrollableMenu, which choose steers. A restart
 * builds a new title, so the load test must fetch the menu again before using it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 6 and pause and resume: the title menu's load, sound, network and help entries. */
public class TitleTest {
	private ScrollableMenu title;

	@Before
	public void toTitle() {
		GameDriver.start();
		title = (ScrollableMenu) GameDriver.get(GameDriver.routerScreen(GameDriver.engine()), "menu");
	}

	private void choose(int row) {
		GameDriver.choose(title, row);
	}

	@Test
	public void loadBringsBackASavedSlotAndAnEmptySlotSaysSo() {
		GameDriver.newGame();
		// One step left from x 5 gives 4, and 23 added to 100 gives 123, the values the load must
		// bring back.
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.run("money 23");
		GameDriver.run("save 1");
		GameDriver.restart();
		title = (ScrollableMenu) GameDriver.get(GameDriver.routerScreen(GameDriver.engine()), "menu");
		// with a save, the cursor starts on load
		assertEquals(1, title.getItemIndex(0));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, title.getListIndex(title.depth));
		// The save wrote a play time for slot 1.
		assertTrue(GameDriver.engine().timestamps[1] >= 0);
		// Row 2 is the third slot, which was never saved.
		choose(2);
		assertEquals("无效存档", GameDriver.dialogText());
		GameDriver.closeDialogs();
		choose(0);
		GameDriver.step(2);
		GameEngine engine = GameDriver.engine();
		assertEquals(4, GameDriver.activeState());
		assertEquals(1, engine.sceneMap.mapId);
		assertEquals(4, GameDriver.hero().tileX);
		assertEquals(123, engine.money);
		assertEquals("亚伦", ((Fighter) engine.playersActive.elementAt(0)).name);
		assertEquals(3, Assets.getItem(1).count);
	}

	@Test
	public void soundOffPlaysNothing() {
		choose(2);
		// the cursor starts on the level in force
		assertEquals(GameCanvas.musicLevel, title.getItemIndex(title.depth));
		// Level 0 keeps the track name but creates no player.
		choose(0);
		assertEquals(0, GameCanvas.musicLevel);
		assertEquals("0.mid", SoundManager.getInstance().currentBgm);
		assertNull(GameDriver.get(SoundManager.getInstance(), "player"));
		choose(2);
		choose(3);
		assertEquals(3, GameCanvas.musicLevel);
		// Level 3 sets the volume to 99.
		assertEquals(99, GameDriver.get(SoundManager.getInstance(), "volume"));
	}

	@Test
	public void theNetworkSettingPicksTheInProcessServerOrHttp() {
		choose(6);
		// Row 1 turns local mode on; reopening the setting puts the cursor on row 1, the mode in
		// force.
		choose(1);
		assertTrue(GameCanvas.localMode);
		assertEquals(Boolean.TRUE, GameDriver.get(ServerClient.class, "useLocalHost"));
		choose(6);
		assertEquals(1, title.getItemIndex(title.depth));
		choose(0);
		assertEquals(Boolean.FALSE, GameDriver.get(ServerClient.class, "useLocalHost"));
	}

	@Test
	public void theHelpPageScrollsAndCloses() {
		choose(7);
		assertEquals(2, title.getListIndex(title.depth));
		// Holding DOWN for 12 frames drives scrollOffset below zero.
		GameDriver.hold(GameDriver.DOWN, 12);
		assertTrue(((Integer) GameDriver.get(GameDriver.routerScreen(GameDriver.engine()), "scrollOffset")).intValue() < 0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(1);
		assertEquals(0, title.depth);
	}

	@Test
	public void theRoutersThirdModeShowsNoScreenAndCanBeLeft() {
		// Mode 3 leaves the router in state 0 with no screen; mode 1 brings back the MenuScreen.
		GameDriver.run("stage 0 3");
		assertEquals(0, GameDriver.activeState());
		assertNull(GameDriver.routerScreen(GameDriver.engine()));
		GameDriver.run("stage 0 1");
		assertTrue(GameDriver.routerScreen(GameDriver.engine()) instanceof MenuScreen);
	}

	@Test
	public void pauseHoldsTheGameAndResumeGoesOnWithIt() {
		GameDriver.newGame();
		GameEngine engine = GameDriver.engine();
		SceneMap map = engine.sceneMap;
		// showNotify runs frames for 300 ms; after hideNotify and 200 ms to settle, mapTimer must
		// stay put for 300 ms more.
		GameDriver.canvas.showNotify();
		GameDriver.sleep(300);
		GameDriver.canvas.hideNotify();
		GameDriver.sleep(200);
		int timer = map.mapTimer;
		assertTrue(timer > 0);
		GameDriver.sleep(300);
		assertEquals(timer, map.mapTimer);
		GameDriver.canvas.showNotify();
		GameDriver.sleep(300);
		GameDriver.canvas.hideNotify();
		GameDriver.sleep(200);
		// A second showNotify advances the same engine, still on the map.
		assertTrue(map.mapTimer > timer);
		assertSame(engine, GameDriver.engine());
		assertEquals(4, GameDriver.activeState());
		assertNotNull(GameDriver.hero());
	}
}
