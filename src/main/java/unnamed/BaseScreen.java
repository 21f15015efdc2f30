package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every engine state and sub-screen. The engine switches it on and off through onSwitch,
 * updates and paints it while active; ScrollableMenu asks it through the four menu callbacks.
 */
public class BaseScreen {
	public GameEngine engine;
	public boolean active;
	public int mode;
	public boolean pauseHost = true;
	public int screenType;

	public BaseScreen(GameEngine engine) {
		this.engine = engine;
	}

	public void onSwitch(boolean on, int mode) {
		this.active = on;
		setActive(on);
	}

	/**
	 * The activation hook, called with true when the screen is entered and false when it is left.
	 */
	public void setActive(boolean on) {
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	/**
	 * Whether the menu level is drawn at all.
	 */
	public boolean isSelected(int level) {
		return true;
	}

	/**
	 * Returns true when the screen drew the level itself, so the menu draws nothing more.
	 */
	public boolean paintMenu(Graphics g, int level) {
		return false;
	}

	/**
	 * Returns true when the screen drew the row itself.
	 */
	public boolean paintEntry(Graphics g, int level, Object e, int i, int x, int y) {
		return false;
	}

	/**
	 * Drawn over each row after the row itself.
	 */
	public void paintSlot(Graphics g, int level, Object e, int i, int x, int y) {
	}
}
