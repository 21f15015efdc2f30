package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameConfig;

/**
 * Starts the game: loads cfg.bin, shows the canvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas != null) return;
		try {
			GameConfig.loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
