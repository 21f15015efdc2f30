package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The start screen, shown once when the game starts: the about text from cfg.bin on black, then
 * the title menu once the timer reaches 28.
 */
public final class HomeScreen extends BaseScreen {
	private int timer;

	public HomeScreen(GameEngine engine) {
		super(engine);
	}

	public final void update() {
		if (timer == 28) engine.pushScript(new String[] { "stage", "0", "1" }, false);
		timer++;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (GameConfig.aboutText != null) {
			GameUtils.drawWrappedText(GameConfig.aboutText, 160, 0, 0, g, 56, 92);
		}
	}
}
