/*
 * Drives a nested, scrollable list menu. Each depth level keeps four ints on a stack: which list
 * is open, its selected item and its visible row window. Selecting an entry pushes the list named
 * by the entry's target, and the back key pops. handleInput first applies any queued push or pop,
 * then reads keys and returns 0 (nothing), 1 (moved or scrolled), 2 (selected) or 3 (back). paint
 * draws every level the provider reports as selected, using each list's layout row for size,
 * position, alignment and description lines. Entries may be stored directly or as IntKey
 * references resolved through Assets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu {
	
	/**
	 * Recomputed in paint for each level drawn, so after paint these hold the geometry of the last
	 * level painted.
	 */
	public int itemWidth, itemHeight, itemX, itemY;
	private int descriptionLines;
	public int scrollBarWidth;
	public int padding = 4;
	/**
	 * maxScroll is the value returned by the last description draw and bounds the description
	 * scroll key.
	 */
	private int maxScroll, itemIndex, windowStart, windowEnd, listIndex;
	// key repeat state for the up and down keys
	private int upRepeatState, upRepeatCount, downRepeatState, downRepeatCount;
	public int scrollOffset;
	private Vector[] lists;
	private short[][] layouts;
	private int[] savedIndices;
	// four ints per level: list, selected item, window start, window end
	private int[] stack = new int[20];
	private boolean[] flags = new boolean[20];
	public int depth;
	/**
	 * handleInput turns each pending step into one extra pop.
	 */
	public int pendingSteps;
	private int pendingAction;
	private int actionTarget;

	/**
	 * layouts needs one row per list; savedIndices gets one slot per list.
	 */
	public ScrollableMenu(Vector[] lists, short[][] layouts) {
		maxScroll = 0;
		scrollOffset = 0;
		this.lists = lists;
		this.layouts = layouts;
		savedIndices = new int[lists.length];
		this.reset();
	}

	/**
	 * When a list's layout entry 3 is zero, the list always opens at its first item; otherwise it
	 * reopens at the last saved index.
	 */
	private int restoreIndex(int i) {
		if (this.layouts[i][3] == 0) {
			return 0;
		}

		return this.savedIndices[i];
	}

	public final void reset() {
		this.listIndex = 0;
		this.depth = 0;
		this.stack[1] = 0;
		this.stack[0] = 0;
		this.pendingAction = 0;
		this.pendingSteps = 0;
		this.itemIndex = this.restoreIndex(this.listIndex);
		this.clampWindow();
	}

	/**
	 * Shifting depth left by 2 indexes the four-int record for that level.
	 */
	public final int getListIndex(int depth) {
		return this.stack[depth << 2];
	}

	public final int getItemIndex(int depth) {
		return this.stack[(depth << 2) + 1];
	}

	/**
	 * Returns null for an empty list, and an IntKey entry is returned as the Assets item it refers
	 * to.
	 */
	public final Object getItem(int depth) {
		Vector list;
		if ((list = this.lists[this.stack[depth << 2]]).size() > 0) {
			Object item;
			if ((item = list.elementAt(this.stack[(depth << 2) + 1])) instanceof IntKey) {
				return Assets.getItem(((IntKey) item).value);
			} else {
				return item;
			}
		} else {
			return null;
		}
	}

	/**
	 * Updates every open level showing this list, plus the saved index. If the list is the current
	 * one, the window is reset so clampWindow scrolls the new index into view.
	 */
	public final void setItemIndex(int list, int index) {
		for (int depth = 0; depth <= this.depth; ++depth) {
			if (list == this.stack[depth << 2]) {
				this.stack[(depth << 2) + 1] = index;
			}
		}

		this.savedIndices[list] = index;
		if (this.listIndex == list) {
			this.itemIndex = index;
			this.windowStart = 0;
			this.clampWindow();
		}

	}

	public final void setFlag(int index, boolean flag) {
		this.flags[index] = flag;
	}

	public final boolean isFlag(int index) {
		return this.flags[index];
	}

	/**
	 * Wraps around, e.g. size 5, index 0, delta -1 gives (0 - 1 + 5) % 5 = 4. Callers only call
	 * this when the list is non-empty. It also resets the description scroll.
	 */
	private void moveCursor(int delta) {
		int size = this.lists[this.listIndex].size();
		this.itemIndex = (this.itemIndex + delta + size) % size;
		this.clampWindow();
		this.scrollOffset = 0;
	}

	/**
	 * An out-of-range index falls back to 0. The window is layout entry 1 rows long and is slid
	 * back when it runs past the list end. Example: 4 rows, item 6, window 0..4 gives end 7 and
	 * start 3.
	 */
	private void clampWindow() {
		int size = this.lists[this.listIndex].size();
		if (this.itemIndex < 0) {
			this.itemIndex = 0;
		}

		if (this.itemIndex >= size) {
			this.itemIndex = 0;
		}

		if (this.windowStart <= 0) {
			this.windowStart = 0;
			this.windowEnd = this.layouts[this.listIndex][1];
		}

		while (this.windowStart > 0 && size < this.windowEnd) {
			--this.windowStart;
			this.windowEnd = this.windowStart + this.layouts[this.listIndex][1];
		}

		if (this.itemIndex < this.windowStart) {
			this.windowStart = this.itemIndex;
			this.windowEnd = this.windowStart + this.layouts[this.listIndex][1];
		}

		if (this.itemIndex >= this.windowEnd) {
			this.windowEnd = this.itemIndex + 1;
			this.windowStart = this.windowEnd - this.layouts[this.listIndex][1];
		}

	}

	public final int handleInput() {
		while (this.pendingAction != 0 || this.pendingSteps > 0) {
			if (this.pendingAction > 0 && this.actionTarget >= 0) {
				// Saves the current window into the current level before pushing, so a later pop
				// restores it.
				this.stack[(this.depth << 2) + 2] = this.windowStart;
				this.stack[(this.depth << 2) + 3] = this.windowEnd;
				++this.depth;
				this.listIndex = this.actionTarget;
				this.itemIndex = this.restoreIndex(this.listIndex);
				this.stack[this.depth << 2] = this.listIndex;
				this.stack[(this.depth << 2) + 1] = this.itemIndex;
				this.windowStart = 0;
				this.clampWindow();
			}

			if (this.pendingAction < 0) {
				// Clears the highlight-all flag of the level being left.
				this.flags[this.depth] = false;
				--this.depth;
				this.listIndex = this.stack[this.depth << 2];
				this.itemIndex = this.stack[(this.depth << 2) + 1];
				this.windowStart = this.stack[(this.depth << 2) + 2];
				this.windowEnd = this.stack[(this.depth << 2) + 3];
			}

			this.pendingAction = 0;
			this.scrollOffset = 0;
			// Each remaining step queues one more pop, which the next loop pass performs.
			if (this.pendingSteps > 0) {
				this.pendingAction = -1;
				--this.pendingSteps;
			}
		}

		this.clampWindow();
		// Stores the clamped index so the stack stays in step with the live cursor.
		this.stack[(this.depth << 2) + 1] = this.itemIndex;
		if (this.lists[this.listIndex].size() > 0) {
			if (Input.isPressed(0)) {
				// Key repeat: the first press sets state 1 and moves. The next frame sets state 2,
				// and the state holds at 2 until the count passes 3, then wraps to 0 and then 1.
				// The count is never reset while held, so after the first delay the cursor moves
				// every third frame.
				if (this.upRepeatState < 2 || ++this.upRepeatCount > 3) {
					this.upRepeatState = ++this.upRepeatState % 3;
				}

				if (this.upRepeatState == 1) {
					this.moveCursor(-1);
					return 1;
				}
			} else {
				this.upRepeatState = 0;
				this.upRepeatCount = 0;
			}

			if (Input.isPressed(2)) {
				if (this.downRepeatState < 2 || ++this.downRepeatCount > 3) {
					this.downRepeatState = ++this.downRepeatState % 3;
				}

				if (this.downRepeatState == 1) {
					this.moveCursor(1);
					return 1;
				}
			} else {
				this.downRepeatState = 0;
				this.downRepeatCount = 0;
			}

			// The push itself is only applied on the next handleInput call, so the caller sees
			// return code 2 first. A negative target leaves the menu at the same depth.
			if (Input.isPressed(4)) {
				Input.clear();
				this.pendingAction = 1;
				Object selected;
				if ((selected = this.lists[this.listIndex].elementAt(this.itemIndex)) instanceof Fighter) {
					this.actionTarget = ((Fighter) selected).target;
				} else if (selected instanceof Item) {
					this.actionTarget = ((Item) selected).target;
				} else {
					this.actionTarget = Assets.getItem(((IntKey) selected).value).target;
				}

				this.savedIndices[this.listIndex] = this.itemIndex;
				return 2;
			}
		}

		// At depth 0, back still returns 3 but queues no pop.
		if (Input.isPressed(5)) {
			Input.clear();
			if (this.depth > 0) {
				this.pendingAction = -1;
			}

			this.savedIndices[this.listIndex] = this.itemIndex;
			return 3;
		} else {
			if (Input.isPressed(7)) {
				Input.clear();
				// Advances the description by layout entry 2 lines, and wraps to the top once the
				// next step would reach maxScroll.
				if (this.scrollOffset + this.layouts[this.listIndex][2] < this.maxScroll) {
					this.scrollOffset += this.layouts[this.listIndex][2];
				} else {
					this.scrollOffset = 0;
				}

				return 1;
			}

			return 0;
		}
	}

	public final void paint(BaseScreen provider, Graphics g) {
		try {
			for (int level = 0; level <= this.depth; ++level) {
				if (provider.isSelected(level)) {
					int listId = this.stack[level << 2];
					// The current level uses the live fields; lower levels use their stacked
					// copies.
					int selected = level == this.depth ? this.itemIndex : this.stack[(level << 2) + 1];
					int start = level == this.depth ? this.windowStart : this.stack[(level << 2) + 2];
					int end = level == this.depth ? this.windowEnd : this.stack[(level << 2) + 3];
					Vector items = this.lists[listId];
					this.itemWidth = this.layouts[listId][0];
					// Rows are 18 pixels tall, and a description area adds its lines plus padding
					// on both sides. Example: 4 rows, 2 lines, padding 4 gives 72 + 36 + 8 = 116.
					itemHeight = this.layouts[listId][1] * 18;
					descriptionLines = this.layouts[listId][2];
					if (descriptionLines != 0) {
						itemHeight += descriptionLines * 18 + (padding << 1);
					}

					itemX = this.layouts[listId][5];
					if (itemX == -1) {
						// A layout x or y of -1 centers the menu on a 176 by 220 area.
						itemX = (176 - this.itemWidth) / 2;
					}

					itemY = this.layouts[listId][6];
					if (itemY == -1) {
						itemY = (220 - itemHeight) / 2;
					}

					if (!provider.paintMenu(g, level)) {
						GameUtils.drawFrame(g, itemX, itemY, this.itemWidth, itemHeight, padding);
						// The scroll bar appears only when there are more items than visible rows.
						scrollBarWidth = items.size() > this.layouts[listId][1] ? 5 : 0;
						if (scrollBarWidth > 0) {
							int trackX = itemX + this.itemWidth - 3;
							int length = itemHeight = this.layouts[listId][1] * 18;
							g.setColor(0x666666);
							g.fillRect(trackX, itemY, 3, length);
							g.setColor(0xAAAAAA);
							// Thumb position and length are proportional to the items. Example: 4
							// rows (72 px), 10 items, start 6 gives thumbY 43 and length 28. Since
							// 43 + 28 is within 2 of 72, the length grows to 29 so the thumb
							// touches the bottom.
							int thumbY = start * length / items.size();
							length = this.layouts[listId][1] * length / items.size();
							if (Math.abs(thumbY + length - itemHeight) < 2) {
								length = itemHeight - thumbY;
							}

							g.fillRect(trackX, itemY + thumbY, 3, length);
						}

						Object highlighted = null;
						int entryIndex = start;

						for (int rowIndex = 0; entryIndex < items.size() && entryIndex < end; ++rowIndex) {
							int row = rowIndex * 18;
							int textX = itemX + 3;
							int textY = itemY + row;
							Object entry;
							if ((entry = items.elementAt(entryIndex))
									instanceof IntKey) {
								entry = Assets.getItem(((IntKey) entry).value);
							}

							// A set flag for this level highlights every row, leaving highlighted
							// as the last row drawn.
							if (selected == entryIndex || this.flags[level]) {
								g.setColor(0x916C48);
								g.fillRect(itemX, itemY + row,
										this.layouts[listId][0] - scrollBarWidth, 18);
								highlighted = entry;
							}

							g.setColor(0xFFFFFF);
							// When the provider doesn't draw the entry itself, any entry that is
							// not an Item is cast to Fighter.
							if (!provider.paintEntry(g, level, entry, entryIndex, textX, textY)) {
								short[] params = null;
								String name;
								if (entry instanceof Item) {
									name = ((Item) entry).name;
									params = ((Item) entry).params;
								} else {
									name = ((Fighter) entry).name;
								}

								int offset = 0;
								if (params != null) {
									// Draws the icon tile named by params[0], restores the full
									// clip, and shifts the text 16 pixels right.
									Assets.getSprite("itemicon").drawTile(g,
											params[0], textX - 1, textY + 1);
									g.setClip(0, 0, 176, 220);
									offset = 16;
								}

								// Layout entry 4 zero left-aligns the name; otherwise the name is
								// centered in the width left of the scroll bar.
								if (this.layouts[listId][4] == 0) {
									GameUtils.drawWrappedText(name, 999, 0,
											99, g, textX + offset, textY);
								} else {
									int centerOffset = (this.itemWidth
											- scrollBarWidth
											- GameUtils.textWidth(name)) / 2;
									GameUtils.drawWrappedText(name, 999, 0,
											99, g, itemX + centerOffset + 1, textY);
								}
							}

							provider.paintSlot(g, level, entry, entryIndex, textX, textY);
							++entryIndex;
						}

						// A description is drawn only for a highlighted Item that has one, and
						// that draw also refreshes maxScroll.
						if (highlighted != null && this.descriptionLines > 0) {
							int separatorY = itemY + this.layouts[listId][1] * 18
									+ padding;
							g.setColor(0x746F45);
							g.drawLine(itemX - padding, separatorY + 1,
									itemX + this.itemWidth + padding, separatorY + 1);
							String description;
							if ((description = highlighted instanceof Item
									? ((Item) highlighted).description : null) != null) {
								g.setColor(0xFFFFFF);
								this.maxScroll = GameUtils.drawWrappedText(
										description, this.itemWidth,
										this.scrollOffset, this.descriptionLines, g,
										itemX + 3, separatorY + (padding << 1) - 1);
							}
						}

						GameUtils.drawCorners(g, itemX, itemY, this.itemWidth,
								itemHeight, padding);
					}
				}
			}

		} catch (Exception exc) {
			// Any exception is printed, and the rest of the painting for that frame is skipped.
			exc.printStackTrace();
		}
	}
}
