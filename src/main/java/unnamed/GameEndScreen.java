/*
 * Shows the end screen. Activation records whether the first active fighter is down. paint then
 * draws the matching caption centred on black, and update pushes a reset script on the frame where
 * timer reaches 28.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameEndScreen extends BaseScreen {
	private int result;
	private int timer;
	
	public GameEndScreen(GameEngine engine) {
		super(engine);
	}
	
	@Override
	public final void setActive(boolean on) {
		if (on) {
			Fighter lead;
			// Only the first active fighter decides the result: 0 (game over) if it is down, 1
			// if not.
			if ((lead = (Fighter) engine.playersActive.elementAt(0)).isDown) {
				result = 0;
			}
			if (!lead.isDown) {
				result = 1;
			}
		}
	}
	
	@Override
	public final void update() {
		if (result == 0 && timer == 28)
			engine.pushScript(new String[] { "reset" }, true);
		if (result == 1 && timer == 28)
			engine.pushScript(new String[] { "reset" }, true);
		// Counts frames since the screen was shown; the reset is pushed only on the frame when it
		// equals 28.
		timer++;
	}
	
	@Override
	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if (result == 0) {
			g.setColor(0xffffff);
			String str;
			// Centred by measured text width on the 176-px screen.
			g.drawString(str = "游戏结束", (176 - GameUtils.textWidth(str)) / 2, 102, 0);
		}
		if (result == 1) {
			g.setColor(0xffffff);
			String str;
			g.drawString(str = "游戏通关", (176 - GameUtils.textWidth(str)) / 2, 102, 0);
		}
	}
}
