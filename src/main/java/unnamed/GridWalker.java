/*
 * Moves an actor one tile at a time over the byte grid in its AnimState. The actor marks the cell
 * it occupies with walkerTag + 10 and restores the cell's saved value when it leaves. resetActor
 * places the actor from its pixel position; stepActor then runs once per frame, adding moveDx and
 * moveDy to the pixel position and picking the next step when stepTimer runs out. onFinished,
 * canPass and onStepEnd are empty hooks for subclasses. waiting and blockingTile are shared by
 * every actor stepped through one walker.
 */
package unnamed;

public class GridWalker {

	public GameEngine listener;
	private boolean waiting;
	private int blockingTile;

	public GridWalker(GameEngine listener) {
		this.listener = listener;
	}

	/**
	 * Pixel 40 becomes tile 2. The cell's value goes to savedTile before the marker overwrites it,
	 * and the method always returns false.
	 */
	public boolean resetActor(AnimState anim) {
		anim.startTileX = (short)(anim.pixelX / 16);
		anim.startTileY = (short)(anim.pixelY / 16);
		anim.tileY = anim.startTileY;
		anim.tileX = anim.startTileX;
		anim.lastTileY = anim.startTileY;
		anim.lastTileX = anim.startTileX;
		anim.moving = false;
		anim.pendingDir = -1;
		int index = anim.tileY * anim.width + anim.tileX;
		anim.savedTile = anim.tiles[index];
		anim.tiles[index] = (byte)(anim.walkerTag + 10);
		return false;
	}

	public final boolean stepActor(AnimState anim) {
		if (anim.moving && --anim.stepTimer < 0) {
			anim.moving = false;
			onStepEnd(anim);
		}

		if (!anim.moving) {
			// The current direction is kept in pendingDir so that the next idle call restores it.
			// This call pushes scriptArgs and returns without moving.
			if (anim.pendingSync) {
				anim.pendingDir = anim.direction;
				anim.setFacing(anim.pendingArg);
				this.listener.pushScript(anim.scriptArgs, false);
				anim.pendingSync = false;
				return false;
			}
			if (anim.pendingDir != -1) {
				anim.setFacing(anim.pendingDir);
				anim.pendingDir = -1;
			}
			anim.moveDy = 0;
			anim.moveDx = 0;
			blockingTile = -1;
			if (anim.stepsLeft <= 0) {
				onFinished(anim);
				waiting = false;
			}
			if (anim.stepsLeft > 0) {
				anim.moving = true;
				// Example: speed 4 sets the timer to 3. The actor moves 4 pixels now and on the
				// next three calls, 16 pixels in all, then stops when the timer drops below zero.
				anim.stepTimer = (short)(16 / anim.speed - 1);
				switch (anim.direction) {
				case 0:
					if (canMoveTo(anim, anim.tileX, anim.tileY - 1)) {
						anim.tileY--;
						anim.moveDy = (short)(-anim.speed);
					}
					break;
				case 1:
					if (canMoveTo(anim, anim.tileX + 1, anim.tileY)) {
						anim.tileX++;
						anim.moveDx = anim.speed;
					}
					break;
				case 2:
					if (canMoveTo(anim, anim.tileX, anim.tileY + 1)) {
						anim.tileY++;
						anim.moveDy = anim.speed;
					}
					break;
				case 3:
					if (canMoveTo(anim, anim.tileX - 1, anim.tileY)) {
						anim.tileX--;
						anim.moveDx = (short)(-anim.speed);
					}
					break;
				}
				// A blocked move, or a direction of 4 or more, still sets moving, so the actor
				// waits out the timer. The step is used up unless canPass accepts the blocker; the
				// default canPass always refuses. blockingTile stays -1 when the grid edge blocked
				// the move.
				if (anim.moveDx == 0 && anim.moveDy == 0) {
					if (anim.direction >= 4 || !canPass(anim, blockingTile)) {
						anim.stepsLeft--;
					}
				} else {
					// Restore the old cell, save the new cell's value, then mark the new cell.
					int lastIndex = anim.lastTileY * anim.width + anim.lastTileX;
					int index = anim.tileY * anim.width + anim.tileX;
					anim.tiles[lastIndex] = (byte)anim.savedTile;
					anim.savedTile = anim.tiles[index];
					anim.tiles[index] = (byte)(anim.walkerTag + 10);
					anim.lastTileX = anim.tileX;
					anim.lastTileY = anim.tileY;
					anim.stepsLeft--;
				}
			}
		}

		if (waiting) {
			if (!anim.reached && Input.getDirection() == anim.direction) {
				anim.reached = true;
			}
		} else {
			// waiting becomes true once no direction is pressed. After that, pressing the actor's
			// direction sets reached.
			waiting = Input.getDirection() < 0;
		}

		if (anim.moveDx != 0 || anim.moveDy != 0) {
			anim.pixelX += anim.moveDx;
			anim.pixelY += anim.moveDy;
			return true;
		}
		return false;
	}

	private boolean canMoveTo(AnimState anim, int targetX, int targetY) {
		if (targetX < 0 || targetX >= anim.width || targetY < 0 || targetY >= anim.height) {
			return false;
		}
		if (anim.ignoreTiles) return true;
		int index = targetY * anim.width + targetX;
		if (anim.tiles[index] >= 7) {
			// Subtracting 10 turns another actor's marker back into its walkerTag.
			blockingTile = anim.tiles[index] - 10;
			return false;
		}
		return true;
	}

public void onFinished(AnimState anim) {}
public boolean canPass(AnimState anim, int blockingTile) { return false; }
public void onStepEnd(AnimState anim) {}
}
