/*
 * Checks the ways out of the game: settings chosen on the title survive an exit into the next
 * start, the more-games entry prints the configured address before quitting, and the in-game
 * menu's quit asks first and can be cancelled. Each test ends in assertExited, and
 * GameDriver.start then launches a new game for the next test, since the loop is no longer
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** Jobs 10, 11 and 24: more games, exit from the title, and exit from the in-game menu. */
public class ExitTest {

	@Before
	public void toTitle() {
		GameDriver.start();
	}

	/** The loop thread ends once running is false, and the MIDlet is then destroyed. */
	private static void assertExited() {
		assertFalse(((Boolean) GameDriver.get(GameDriver.canvas, "running")).booleanValue());
		// The driver paused the loop, so it is resumed to reach its running check and end.
		GameDriver.canvas.showNotify();
		GameDriver.sleep(300);
	}

	@Test
	public void exitKeepsTheSettingsForTheNextStart() {
		GameDriver.chooseTitle(2);
		GameDriver.chooseTitle(1);
		GameDriver.chooseTitle(6);
		GameDriver.chooseTitle(1);
		GameDriver.chooseTitle(9);
		assertExited();
		byte[] config = GameUtils.loadRecord("config");
		assertEquals(1, config[0]);
		assertEquals(1, config[1]);
		// the next start's canvas reads them back
		GameCanvas.musicLevel = 2;
		GameCanvas.localMode = false;
		ServerClient.setLocalMode(false);
		new GameCanvas((engine.GameMIDlet) GameDriver.midlet);
		assertEquals(1, GameCanvas.musicLevel);
		assertTrue(GameCanvas.localMode);
		assertEquals(Boolean.TRUE, GameDriver.get(ServerClient.class, "useLocalHost"));
		// The volume read back is 33, not the default of 66.
		assertEquals(33, GameDriver.get(SoundManager.getInstance(), "volume"));
	}

	@Test
	public void moreGamesOpensTheConfiguredAddressAndExits() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printed output is captured, and the finally restores it even if the choice throws.
		System.setOut(new PrintStream(printed, true));
		try {
			GameDriver.chooseTitle(8);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().indexOf(GameConfig.moreGamesUrl) >= 0);
		assertExited();
	}

	@Test
	public void theMenusQuitAsksAndExits() {
		GameDriver.newGame();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		ScrollableMenu menu = (ScrollableMenu) GameDriver.get(GameDriver.state(1), "menu");
		while (menu.getItemIndex(0) != 6) GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		// Choosing row 6 opens a further list, number 8, instead of quitting at once.
		assertEquals(8, menu.getListIndex(menu.depth));
		// 取消 goes back
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		// Cancel brings the menu back to depth 0 without exiting.
		assertEquals(0, menu.depth);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		assertExited();
	}
}
