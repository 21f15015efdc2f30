package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 1: GameMIDlet starts the canvas and the engine, the start screen shows once, then the title menu. */
public class StartTest {

	@Test
	public void startReachesTheTitleMenuWithTheEntriesOfCfgBin() {
		GameDriver.start();
		assertTrue(GameCanvas.started);
		MenuScreen title = (MenuScreen) GameDriver.routerScreen(GameDriver.engine());
		Vector entries = (Vector) GameDriver.get(title, "mainItems");
		assertEquals(GameConfig.menuNames.length, entries.size());
		assertEquals("新游戏", ((Item) entries.elementAt(0)).name);
		assertEquals("退出游戏", ((Item) entries.elementAt(entries.size() - 1)).name);
		assertEquals("0.mid", SoundManager.getInstance().currentBgm);
		assertTrue(GameConfig.isDemo);
	}
}
