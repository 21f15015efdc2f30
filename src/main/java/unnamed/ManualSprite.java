package unnamed;

/**
 * The hero's walker: a held direction walks one tile, key 4 talks to the sprite in front or
 * examines the tile there, and entering a tile runs its trigger. Nothing is read while a dialog or
 * a black screen holds the script.
 */
public final class ManualSprite extends GridWalker {
	private static final int[] stepX = {0, 1, 0, -1};
	private static final int[] stepY = {-1, 0, 1, 0};

	public ManualSprite(GameEngine listener) {
		super(listener);
	}

	public void onFinished(AnimState anim) {
		if (anim.halted) {
			// "backward": one step back, still facing the same way
			anim.halted = false;
			anim.direction = (byte) ((anim.facing + 2) % 4);
			anim.stepsLeft = 1;
			return;
		}
		int dir = listener.blackCount > 0 ? -1 : Input.getDirection();
		if (dir >= 0) {
			anim.setFacing(dir);
			anim.setState((byte) 1);
			anim.direction = (byte) dir;
			anim.stepsLeft = 1;
			return;
		}
		anim.setState((byte) 0);
		if (listener.blackCount == 0 && Input.isPressed(4)) {
			Input.clear();
			int x = anim.tileX + stepX[anim.facing];
			int y = anim.tileY + stepY[anim.facing];
			if (x < 0 || x >= anim.width || y < 0 || y >= anim.height) return;
			int tile = anim.tiles[y * anim.width + x];
			if (tile >= 10) {
				// the sprite turns to face the hero
				listener.triggerAction(tile - 10, (anim.facing + 2) % 4);
			} else {
				listener.runTrigger(1, y * anim.width + x);
			}
		}
	}

	/**
	 * Only a step that moved enters a tile; a bump into a wall does not.
	 */
	public void onStepEnd(AnimState anim) {
		if (anim.moveDx != 0 || anim.moveDy != 0) {
			listener.runTrigger(0, anim.tileY * anim.width + anim.tileX);
		}
	}
}
