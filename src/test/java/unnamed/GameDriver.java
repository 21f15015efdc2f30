package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does (MicroEmulator runs engine.GameMIDlet), lets its own loop
 * reach the title menu, then pauses that loop (hideNotify) so a test runs the frames itself: keys
 * go in through GameCanvas.keyPressed/keyReleased and each frame is the engine's update then render,
 * as in GameCanvas.run and paint.
 */
final class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas canvas;
	static MIDlet midlet;
	private static Graphics screen;

	static GameEngine engine() {
		return (GameEngine) get(canvas, "engine");
	}

	/**
	 * Starts the MIDlet once per test JVM and returns at the title menu with the loop paused.
	 */
	static void start() {
		// a game that was exited is started anew, as the phone would
		if (canvas != null && !((Boolean) get(canvas, "running")).booleanValue()) canvas = null;
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Thread host = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "engine.GameMIDlet"});
				}
			});
			host.setDaemon(true);
			host.start();
			long end = System.currentTimeMillis() + 30000;
			MIDlet old = midlet;
			while (canvas == null && System.currentTimeMillis() < end) {
				MIDlet current = MIDletBridge.getCurrentMIDlet();
				if (current instanceof engine.GameMIDlet && current != old) {
					midlet = current;
					canvas = (GameCanvas) get(midlet, "canvas");
				}
				sleep(50);
			}
			// the host shows the canvas (showNotify) when its event thread gets to it; only after
			// that does a pause hold
			while (!canvas.isShown() && System.currentTimeMillis() < end) sleep(50);
			sleep(300);
			screen = Image.createImage(176, 220).getGraphics();
			waitFor(MenuScreen.class);
			pause();
		} else {
			restart();
		}
	}

	/**
	 * Lets the game's own loop run until the title router shows a screen of that class.
	 */
	static void waitFor(Class screenClass) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			GameEngine engine = engine();
			if (engine != null && screenClass.isInstance(routerScreen(engine))) return;
			sleep(20);
		}
		throw new AssertionError("no " + screenClass.getName());
	}

	/**
	 * Back at the title of a fresh engine, as "reset" does it.
	 */
	static void restart() {
		Input.clear();
		canvas.unloadGame();
		toTitle();
	}

	/** Lets the game's own loop run to the title menu, then pauses it. */
	static void toTitle() {
		canvas.showNotify();
		sleep(200);
		waitFor(MenuScreen.class);
		pause();
	}

	/**
	 * Pauses the game's own loop; the host may still be showing the canvas, so this waits until the
	 * pause holds.
	 */
	static void pause() {
		do {
			canvas.hideNotify();
			sleep(500);
		} while (!((Boolean) get(canvas, "paused")).booleanValue());
	}

	/** Chooses the title menu's row with key 4. */
	static void chooseTitle(int row) {
		choose((ScrollableMenu) get(routerScreen(engine()), "menu"), row);
	}

	/** Moves the cursor of the menu's open list to the row and chooses it with key 4. */
	static void choose(ScrollableMenu menu, int row) {
		for (int i = 0; i < 20 && menu.getItemIndex(menu.depth) != row; i++) {
			press(menu.getItemIndex(menu.depth) < row ? DOWN : UP);
		}
		if (menu.getItemIndex(menu.depth) != row) throw new AssertionError("no row " + row);
		press(FIRE);
	}

	static Object routerScreen(GameEngine engine) {
		BaseScreen router = ((BaseScreen[]) get(engine, "states"))[0];
		return router.active ? get(router, "currentScreen") : null;
	}

	static BaseScreen state(int index) {
		return ((BaseScreen[]) get(engine(), "states"))[index];
	}

	static int activeState() {
		return ((Integer) get(engine(), "activeState")).intValue();
	}

	/** One frame: update, then render, as the canvas loop and paint do. */
	static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			GameEngine engine = engine();
			engine.update();
			// after a "reset" the canvas paints its loading text, not the old engine
			if (engine() != engine) continue;
			screen.setClip(0, 0, 176, 220);
			engine.render(screen);
		}
	}

	/** Presses a key for two frames, then lets go for two. */
	static void press(int keyCode) {
		hold(keyCode, 2);
		step(2);
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) press(keyCode);
	}

	static void hold(int keyCode, int frames) {
		canvas.keyPressed(keyCode);
		step(frames);
		canvas.keyReleased(keyCode);
	}

	/** Starts a new game from the title (its first entry) and returns on the first map. */
	static SceneMap newGame() {
		chooseTitle(0);
		step(10);
		SceneMap map = engine().sceneMap;
		while (engine().dialog.isOpen()) press(FIRE);
		return map;
	}

	/** Runs one script row at once, as an event would. */
	static void run(String row) {
		engine().pushScript(split(row), false);
		step(1);
	}

	static String[] split(String row) {
		return (String[]) GameUtils.splitTable(row + ";", ';', ' ')[0];
	}

	static String dialogText() {
		return engine().dialog.isOpen() ? (String) get(engine().dialog, "text") : null;
	}

	static AnimState hero() {
		return engine().sceneMap.getSprite(0);
	}

	/** One press of an arrow: the hero turns that way and walks a tile if he can. */
	static void walk(int keyCode) {
		hold(keyCode, 1);
		step(6);
	}

	static void walk(int keyCode, int tiles) {
		for (int i = 0; i < tiles; i++) walk(keyCode);
	}

	/** Key 4 on the map, then the frames the event's script takes to reach its first line. */
	static void talk() {
		press(FIRE);
		step(2);
	}

	/** Closes the open dialogs with key 4, at most ten of them. */
	static void closeDialogs() {
		for (int i = 0; i < 10 && engine().dialog.isOpen(); i++) press(FIRE);
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The named field of the object (or of the class, for a static one), looked up the class chain. */
	private static Field field(Object owner, String name) throws NoSuchFieldException {
		for (Class type = owner instanceof Class ? (Class) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
