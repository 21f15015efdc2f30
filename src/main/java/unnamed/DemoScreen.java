package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Opened where a full version opens its shop: says that this shop is not in this version, and
 * goes back to the map on key 5.
 */
public final class DemoScreen extends TextScrollPanel {

	public DemoScreen(GameEngine engine) {
		super(engine);
	}

	public final void setActive(boolean on) {
		if (on) {
			text = new StringBuffer("这是(试玩版)，本商店在正式版中才能使用。||").append(rightSoftKeyLabel).append("退出").toString();
			scrollY = 0;
		}
	}

	public final void update() {
		if (Input.isPressed(5)) {
			Input.clear();
			engine.pushScript(new String[] { "stage", "4", "0" }, false);
		}
	}

	public final void paint(Graphics g) {
		updateKeys();
		drawContent(g, text);
	}
}
