package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The message box of "say", "choose" and "info". While it is open it holds the script; key 4
 * shows the next page of a long text and closes it after the last. A "choose" box lists its
 * '|'-separated answers, moved with up and down, and leaves the chosen index in randomValue.
 */
public final class DialogBox {
	private GameEngine engine;
	private boolean open;
	private String name;
	private String text;
	private String[] choices;
	private boolean info;
	private int choice;
	private int page;
	private int lineCount;

	public DialogBox(GameEngine engine) {
		this.engine = engine;
	}

	public final void show(String name, String text, String choices, boolean info) {
		this.name = name;
		this.text = text;
		this.choices = choices == null ? null : (String[]) GameUtils.splitTable(choices + ";", ';', '|')[0];
		this.info = info;
		choice = 0;
		page = 0;
		lineCount = 0;
		// a box shown over an open one takes its place and holds the script once
		if (!open) engine.blackCount++;
		open = true;
		Input.clear();
	}

	public final boolean isOpen() {
		return open;
	}

	public final void tick() {
		if (!open) return;
		if (choices != null && (Input.isPressed(0) || Input.isPressed(2))) {
			choice = (choice + (Input.isPressed(0) ? choices.length - 1 : 1)) % choices.length;
			Input.clear();
		}
		if (Input.isPressed(4)) {
			Input.clear();
			if ((page + 1) * 3 < lineCount) {
				page++;
				return;
			}
			open = false;
			if (choices != null) engine.randomValue = choice;
			engine.blackCount--;
		}
	}

	public final void paint(Graphics g) {
		if (!open) return;
		g.setClip(0, 0, 176, 220);
		// info boxes sit in the middle of the screen, the others at the bottom with the speaker
		int top = info ? 78 : 158;
		GameUtils.drawFrame(g, 6, top, 164, 54, 2);
		if (name != null) {
			g.setColor(0xFFF082);
			g.drawString(name, 8, top - 20, 0);
		}
		lineCount = GameUtils.drawWrappedText(text, 160, page * 3, 3, g, 8, top);
		GameUtils.drawCorners(g, 6, top, 164, 54, 2);
		if (choices != null) {
			int width = 0;
			for (int i = 0; i < choices.length; i++) width = Math.max(width, GameUtils.textWidth(choices[i]));
			int left = 162 - width;
			int height = choices.length * 18;
			GameUtils.drawFrame(g, left, top - height - 8, width + 8, height, 2);
			for (int i = 0; i < choices.length; i++) {
				if (i == choice) {
					g.setColor(0x916C48);
					g.fillRect(left, top - height - 8 + i * 18, width + 8, 18);
				}
				GameUtils.drawWrappedText(choices[i], 0, 0, 0, g, left + 4, top - height - 8 + i * 18);
			}
			GameUtils.drawCorners(g, left, top - height - 8, width + 8, height, 2);
		}
	}
}
