/*
 * Runs the in-game menu: a party overview with entries for stats, equipment, bag items, spells,
 * saving, loading and quitting, all driven through one ScrollableMenu over nine item lists. update
 * reads the menu's action and the list shown at the current depth. It refills the list a choice
 * leads to (equipment, bag, spells, equipment choices, target characters) and applies the result
 * to the party or to the save system. The paint methods draw the header above each list and the
 * extras on each row, reading cursor fields such as equipMember, itemCategory, spellMember and
 * selectedSlot that update keeps. The party overview is cached in an offscreen buffer and drawn
 * again only after overviewDrawn is cleared.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen whose lists are numbered by their position in the constructor's lists array: 0 main, 1
 * equipment, 2 bag, 3 spells, 4 save slots, 5 equipment choices, 6 target characters, 7 stats, 8
 * quit confirmation.
 */
public final class InventoryMenu extends BaseScreen {
	
	private Vector mainItems = new Vector();
	
	/**
	 * Holds one blank entry, so everything on the stats screen comes from paintMenu.
	 */
	private Vector statsItems = new Vector();
	
	private Vector equipItems = new Vector();
	
	private Vector bagItems = new Vector();
	
	private Vector spellItems = new Vector();
	
	/**
	 * Row r stands for slot r+1 in saveGame and loadGame, and for timestamps[r+1] in paintSlot.
	 */
	private Vector saveSlots = new Vector();
	
	/**
	 * Candidates for selectedSlot, rebuilt on each choice of a slot, with unequipItem always at
	 * row 0.
	 */
	private Vector equipChoices = new Vector();
	
	/**
	 * Party members a chosen bag item or spell can reach, rebuilt by filterCharacters.
	 */
	private Vector filteredChars = new Vector();
	
	private Vector confirmItems = new Vector();
	
	/**
	 * The four member cursors index engine.playersActive, wrap around on left and right keys and
	 * are clamped again in setActive.
	 */
	private int statsMember;
	
	private int equipMember;
	
	/**
	 * Indexes itemCategories, so it runs from 0 to 2.
	 */
	private int itemCategory;
	
	private int spellMember;
	
	private ScrollableMenu menu;
	
	private short[][] itemCategories;
	
	/**
	 * Indexed by equipment slot number, not by row, so update maps rows to slots before using it.
	 */
	private short[][] slotKinds;
	
	private Item emptyItem;
	
	/**
	 * Recognised in paintSlot by its name, so no count or stars are drawn for it.
	 */
	private Item unequipItem;
	
	private String[] slotNames;
	
	/**
	 * Stats list scroll position in rows, kept in 0 to totalRows - visibleRows.
	 */
	private int scrollOffset;
	
	private int scrollDelta;
	
	/**
	 * Frames the scroll key has been held, used to space out repeats.
	 */
	private int scrollHoldCount;
	
	private boolean overviewDrawn;
	
	/**
	 * Last height returned by drawWrappedText for the equipped item's description, used to reset
	 * the description scroll.
	 */
	private int textHeight;
	
	/**
	 * Equipment slot number (0, 2, 3 or 4), not the row it came from.
	 */
	private int selectedSlot;
	
	/**
	 * Rows 6 to 10 also serve as stat ids passed to getStat, so the label order must follow those
	 * ids.
	 */
	private static final String[] statLabels = {"名　称", "职　业", "等　级", "经验值", "生命值", "魔法值", "物　攻", "魔　攻", "物　防", "魔　防", "速　度"};
	
	private int visibleRows;
	
	private int totalRows;
	
	public InventoryMenu(GameEngine engine) {
		super(engine);
		// Lists and layouts pair up by position; the switch cases in update and paintMenu use the
		// same numbers.
		Vector[] lists = new Vector[]{this.mainItems, this.equipItems, this.bagItems, this.spellItems, this.saveSlots, this.equipChoices, this.filteredChars, this.statsItems, this.confirmItems};
		// Each layout is seven shorts handed to ScrollableMenu; entries not set stay 0.
		short[][] layouts = new short[9][];
		short[] layout = new short[7];
		layout[0] = 40;
		layout[1] = 7;
		layout[3] = 1;
		layout[4] = 1;
		layout[5] = 4;
		layout[6] = 4;
		layouts[0] = layout;
		layout = new short[7];
		layout[0] = 168;
		layout[1] = 5;
		layout[2] = 2;
		layout[3] = 1;
		layout[5] = -1;
		layout[6] = -1;
		layouts[1] = layout;
		layout = new short[7];
		layout[0] = 168;
		layout[1] = 6;
		layout[2] = 2;
		layout[3] = 1;
		layout[5] = -1;
		layout[6] = -1;
		layouts[2] = layout;
		layout = new short[7];
		layout[0] = 168;
		layout[1] = 5;
		layout[2] = 2;
		layout[3] = 1;
		layout[5] = -1;
		layout[6] = -1;
		layouts[3] = layout;
		layout = new short[7];
		layout[0] = 104;
		layout[1] = 3;
		layout[3] = 1;
		layout[5] = -1;
		layout[6] = -1;
		layouts[4] = layout;
		layout = new short[7];
		layout[0] = 168;
		layout[1] = 7;
		layout[2] = 2;
		layout[5] = -1;
		layout[6] = -1;
		layouts[5] = layout;
		layout = new short[7];
		layout[0] = 80;
		layout[1] = 4;
		layout[5] = -1;
		layout[6] = -1;
		layouts[6] = layout;
		layout = new short[7];
		layout[1] = 1;
		layout[5] = -1;
		layout[6] = -1;
		layouts[7] = layout;
		layout = new short[7];
		layout[0] = 48;
		layout[1] = 2;
		layout[4] = 1;
		layout[5] = -1;
		layout[6] = -1;
		layouts[8] = layout;
		this.menu = new ScrollableMenu(lists, layouts);
		short[][] categories = new short[3][];
		short[] firstCategory = new short[4];
		firstCategory[1] = 1;
		firstCategory[2] = 2;
		firstCategory[3] = 3;
		categories[0] = firstCategory;
		// itemCategory cycles over these three groups and paintMenu draws one icon for each
		categories[1] = new short[]{10, 11, 12, 13, 14};
		categories[2] = new short[]{30};
		this.itemCategories = categories;
		// One kind per equipment slot 0 to 4, used to collect choices for selectedSlot.
		this.slotKinds = new short[][]{{10}, {11}, {12}, {13}, {14}};
		// Shared placeholder for every empty equipment slot; its blank name leaves the item column
		// empty.
		this.emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
		this.unequipItem = new Item(0, (byte)0, "卸下当前的装备", "", (short)0, null, null);
		this.slotNames = new String[]{"武器", "身体", "手部", "饰品"};
		this.overviewDrawn = false;
		this.textHeight = 0;
		this.selectedSlot = 0;
		this.visibleRows = 8;
		this.totalRows = 11;
		// The ints 7, 1, 2, 3, 4, 4, 8 match the positions of the stats, equipment, bag, spells,
		// save (twice) and quit lists in the lists array.
		GameUtils.fillItemList(this.mainItems, new String[]{"属性", "装备", "物品", "魔法", "存档", "读档", "退出"}, null, new int[]{7, 1, 2, 3, 4, 4, 8});
		GameUtils.fillItemList(this.saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);
		GameUtils.fillItemList(this.statsItems, new String[]{""}, null, new int[]{-1});
		GameUtils.fillItemList(this.confirmItems, new String[]{"确定", "取消"}, null, null);
		// Padding 2 feeds the layout arithmetic in paintMenu, e.g. the stats list top of 220 - 144
		// - 4 = 72.
		this.menu.padding = 2;
		this.pauseHost = false;
	}

	/**
	 * On showing, resets the menu, forces a fresh overview and pulls the member cursors back
	 * inside a party that may have shrunk; e.g. statsMember 3 with two members becomes 1.
	 */
	public final void setActive(boolean shown) {
		if(shown) {
			this.menu.reset();
			this.overviewDrawn = false;
			int count = this.engine.playersActive.size();
			if(statsMember >= count) {
				statsMember = count - 1;
			}

			if(equipMember >= count) {
				equipMember = count - 1;
			}

			if(itemCategory >= count) {
				itemCategory = count - 1;
			}

			if(spellMember >= count) {
				spellMember = count - 1;
			}
		}

	}

	/**
	 * Rebuilds the equipment rows from fighter.equipped, leaving out slot 1, so with five slots
	 * rows 0 to 3 hold slots 0, 2, 3 and 4.
	 */
	private void loadEquipment(Fighter fighter) {
		this.equipItems.removeAllElements();

		for(int slot = 0; slot < fighter.equipped.length; ++slot) {
			// slot 1 has no entry in the equipment list
			if(slot != 1) {
				Item item = this.emptyItem;
				// An id of 0 or less counts as empty and keeps the blank placeholder.
				if(fighter.equipped[slot] > 0) {
					item = Assets.getItem(fighter.equipped[slot]);
				}

				// every empty slot reuses the one emptyItem instance, so its target is shared by
				// all of them
				item.target = 5;
				this.equipItems.addElement(item);
			}
		}

	}

	/**
	 * Collects the bag entries of the category's kinds with 6, the position of filteredChars, then
	 * drops items with none to spare; index-- rechecks the entry that shifted into the removed
	 * spot.
	 */
	private void loadBagItems(int category) {
		Assets.collectItems(this.itemCategories[category], this.bagItems, 6);

		for(int index = 0; index < this.bagItems.size(); ++index) {
			Item item;
			if((item = Assets.getItem(((IntKey)this.bagItems.elementAt(index)).value)).count == item.usedCount) {
				this.bagItems.removeElementAt(index--);
			} else if(item.kind > 4) {
				item.target = -1;
			}
		}

	}

	/**
	 * Collects the fighter's skills, then drops those whose params[2] cost exceeds current MP;
	 * with MP 10 a skill costing 12 is removed. The same params[2] is deducted in update and drawn
	 * in paintSlot.
	 */
	private void loadSpells(Fighter fighter) {
		Assets.collectSkills(fighter.skills, this.spellItems, 6);

		for(int index = 0; index < this.spellItems.size(); ++index) {
			Item skill;
			if((skill = Assets.getItem(((IntKey)this.spellItems.elementAt(index)).value)).params[2] > fighter.getStat(Fighter.STAT_MP, 0)) {
				this.spellItems.removeElementAt(index--);
			} else if(fighter.isDown || skill.kind > 23) {
				skill.target = -1;
			}
		}

	}

	/**
	 * Rebuilds the target list from scratch on each call, keeping party order.
	 */
	private void filterCharacters(int mode) {
		this.filteredChars.removeAllElements();

		for(int index = 0; index < this.engine.playersActive.size(); ++index) {
			Fighter fighter = (Fighter)this.engine.playersActive.elementAt(index);
			// mode 0 keeps everyone, 1 only those whose isDown is false, 2 only those whose isDown
			// is true
			if(mode == 0 || mode == 1 && !fighter.isDown || mode == 2 && fighter.isDown) {
				fighter.target = -1;
				this.filteredChars.addElement(fighter);
			}
		}

	}

	/**
	 * Handles one frame for the list at the current depth. Action 2 runs the work for the
	 * highlighted entry and action 3 is handled only in lists 0 and 5.
	 */
	public final void update() {
		// Input waits while a dialog is open, so the messages from saving and loading block the
		// menu until closed.
		if(this.engine.dialog.isOpen()) {
			return;
		}

		int action = this.menu.handleInput();
		// Read after handleInput, so they describe the list and entry as moved by this frame's
		// input.
		int list = this.menu.getListIndex(this.menu.depth);
		int itemIndex = this.menu.getItemIndex(this.menu.depth);
		Object selected = this.menu.getItem(this.menu.depth);
		switch(list) {
		case 0:
			// Fills the list the chosen entry leads to before the menu shows it.
			if(action == 2) {
				switch(itemIndex) {
				case 1:
					this.loadEquipment((Fighter)this.engine.playersActive.elementAt(this.equipMember));
					break;
				case 2:
					this.loadBagItems(this.itemCategory);
					break;
				case 3:
					this.loadSpells((Fighter)this.engine.playersActive.elementAt(this.spellMember));
					break;
				case 4:
				case 5:
					// timestamps[0] is treated as a 1-based slot number, as saveGame and loadGame
					// use, and turned into a row of list 4.
					this.menu.setItemIndex(4, (int)this.engine.timestamps[0] - 1);
				}
			}

			if(action == 3) {
				this.engine.switchState(4, 0);
			}
			break;
		case 1:
			boolean charMoved = false;
			// Key 3 steps to the previous member and key 1 to the next, wrapping at either end;
			// Input.clear makes one press move one step.
			if(Input.isPressed(3)) {
				if(--this.equipMember < 0) {
					this.equipMember = this.engine.playersActive.size() - 1;
				}

				charMoved = true;
			} else if(Input.isPressed(1)) {
				if(++this.equipMember >= this.engine.playersActive.size()) {
					this.equipMember = 0;
				}

				charMoved = true;
			}

			if(charMoved) {
				Input.clear();
				this.loadEquipment((Fighter)this.engine.playersActive.elementAt(this.equipMember));
			}

			if(action == 2) {
				// Rows skip slot 1: row 0 is slot 0, row 1 slot 2, row 2 slot 3, row 3 slot 4.
				this.selectedSlot = itemIndex == 0?0:itemIndex + 1;
				Fighter wearer = (Fighter)this.engine.playersActive.elementAt(this.equipMember);
				Assets.collectItems(this.slotKinds[this.selectedSlot], this.equipChoices, -1);

				// drop entries reserved for others or with none to spare
				for(int index = 0; index < this.equipChoices.size(); ++index) {
					short job;
					Item candidate;
					// Precedence groups this as (job set and different from the wearer's job) or
					// none to spare; job 0 means any job may wear it.
					if((job = (candidate = Assets.getItem(((IntKey)this.equipChoices.elementAt(index)).value)).params[1]) != 0 && job != wearer.job || candidate.count == candidate.usedCount) {
						this.equipChoices.removeElementAt(index--);
					}
				}

				// Inserted after filtering so it is never removed and is always row 0.
				this.equipChoices.insertElementAt(this.unequipItem, 0);
			}
			break;
		case 2:
			// Cycles the three categories with the same keys and wrapping as the member cursors.
			boolean categoryMoved = false;
			if(Input.isPressed(3)) {
				if(--this.itemCategory < 0) {
					this.itemCategory = this.itemCategories.length - 1;
				}

				categoryMoved = true;
			} else if(Input.isPressed(1)) {
				if(++this.itemCategory >= this.itemCategories.length) {
					this.itemCategory = 0;
				}

				categoryMoved = true;
			}

			if(categoryMoved) {
				Input.clear();
				// Back to row 0, as the new category's list may be shorter than the old cursor.
				this.menu.setItemIndex(list, 0);
				this.loadBagItems(this.itemCategory);
			}

			if(action == 2) {
				Item usedItem = (Item)selected;
				// An odd kind sets the flag for the target level and later reaches every filtered
				// member; kind % 4 of 2 or 3 targets downed members. Kind 3 thus reaches all
				// downed members, kind 0 one living member.
				this.menu.setFlag(this.menu.depth + 1, usedItem.kind % 2 > 0);
				if(usedItem.kind % 4 > 1) {
					this.filterCharacters(2);
				} else {
					this.filterCharacters(1);
				}
			}
			break;
		case 3:
			boolean targetMoved = false;
			if(Input.isPressed(3)) {
				if(--this.spellMember < 0) {
					this.spellMember = this.engine.playersActive.size() - 1;
				}

				targetMoved = true;
			} else if(Input.isPressed(1)) {
				if(++this.spellMember >= this.engine.playersActive.size()) {
					this.spellMember = 0;
				}

				targetMoved = true;
			}

			if(targetMoved) {
				Input.clear();
				this.menu.setItemIndex(list, 0);
				this.loadSpells((Fighter)this.engine.playersActive.elementAt(this.spellMember));
			}

			if(action == 2) {
				Item usedSkill = (Item)selected;
				this.menu.setFlag(this.menu.depth + 1, usedSkill.kind % 2 > 0);
				if(usedSkill.kind % 4 > 1) {
					this.filterCharacters(2);
				} else {
					this.filterCharacters(1);
				}
			}
			break;
		case 4:
			if(action == 2) {
				String error;
				// The main menu entry one level up tells save (row 4) from load (row 5).
				if(this.menu.getItemIndex(this.menu.depth - 1) == 4) {
					if((error = this.engine.saveGame(itemIndex + 1, null)) == null) {
						this.engine.showMessage(-1, "存档成功", null, true);
						// Only a successful save pushes the script; both outcomes return at once.
						this.engine.pushScript(new String[]{"stage", "4", "0"}, true);
					} else {
						this.engine.showMessage(-1, error, null, true);
					}

					return;
				}

				// A successful load does nothing more here.
				if((error = this.engine.loadGame(itemIndex + 1, null)) != null) {
					this.engine.showMessage(-1, error, null, true);
					return;
				}
			}
			break;
		case 5:
			// equipChoices were built for equipMember, so the change goes to that fighter.
			Fighter fighter = (Fighter)this.engine.playersActive.elementAt(this.equipMember);
			if(action == 2) {
				Item chosen = (Item)selected;
				// Row 0 is unequipItem, which takes off the slot's current item and does nothing
				// on an empty slot.
				if(itemIndex > 0) {
					fighter.equip(chosen, true);
				} else if(fighter.equipped[this.selectedSlot] > 0) {
					fighter.equip(Assets.getItem(fighter.equipped[this.selectedSlot]), false);
				}

				// Reload so the equipment rows show the change.
				this.loadEquipment(fighter);
				this.menu.pendingSteps = 1;
			}

			if(action == 3) {
				this.loadEquipment(fighter);
			}
			break;
		case 6:
			if(action == 2) {
				// The list one level up tells a bag item (list 2) from a spell (list 3).
				int sourceList = this.menu.getListIndex(this.menu.depth - 1);
				Item source = (Item)this.menu.getItem(this.menu.depth - 1);
				if(sourceList == 2) {
					if(source.kind % 2 > 0) {
						for(int index = 0; index < this.filteredChars.size(); ++index) {
							((Fighter)this.filteredChars.elementAt(index)).applyRecovery(source);
						}
					} else {
						((Fighter)selected).applyRecovery(source);
					}

					// One unit is used up after its effects, and the reload drops the item once
					// none is left to spare.
					Assets.addItem(source.id, -1);
					this.loadBagItems(this.itemCategory);
				} else {
					Fighter caster;
					(caster = (Fighter)this.engine.playersActive.elementAt(this.spellMember)).setStat(Fighter.STAT_MP, 0, -source.params[2], false);
					if(source.kind % 2 > 0) {
						for(int index = 0; index < this.filteredChars.size(); ++index) {
							((Fighter)this.filteredChars.elementAt(index)).applyEffects(caster, source);
						}
					} else {
						((Fighter)selected).applyEffects(caster, source);
					}

					// Reloading drops spells the caster can no longer afford.
					this.loadSpells(caster);
				}

				this.menu.pendingSteps = 1;
			}
			break;
		case 7:
			if(Input.isPressed(3)) {
				if(--this.statsMember < 0) {
					this.statsMember = this.engine.playersActive.size() - 1;
				}

				Input.clear();
			} else if(Input.isPressed(1)) {
				if(++this.statsMember >= this.engine.playersActive.size()) {
					this.statsMember = 0;
				}

				Input.clear();
			}

			// Keys 0 and 2 scroll the stats rows up and down.
			this.scrollDelta = 0;
			if(Input.isPressed(0)) {
				this.scrollDelta = -1;
			} else if(Input.isPressed(2)) {
				this.scrollDelta = 1;
			}

			// scroll at once on the first press, then repeat while the key is held
			if(this.scrollDelta != 0) {
				if(this.scrollHoldCount == 0) {
					this.scrollHoldCount = 3;
				}

				++this.scrollHoldCount;
			} else {
				this.scrollHoldCount = 0;
			}

			// A first press sets the count to 3, raises it to 4 and scrolls at once, then resets
			// to 1; holding goes 2, 3, 4 and scrolls again, so one row every third frame.
			if(this.scrollHoldCount > 3) {
				this.scrollOffset += this.scrollDelta;
				if(this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}

				// With 11 rows and 8 visible the offset stops at 3.
				if(this.scrollOffset > this.totalRows - this.visibleRows) {
					this.scrollOffset = this.totalRows - this.visibleRows;
				}

				this.scrollHoldCount = 1;
			}
			break;
		case 8:
			if(action == 2) {
				// Row 0 stops the host; the other row sets pendingSteps to 1 instead.
				if(itemIndex == 0) {
					this.engine.host.stop();
				} else {
					this.menu.pendingSteps = 1;
				}
			}
		}

	}

	/**
	 * Clears the 176 by 220 screen to black, then passes this screen to the menu's paint.
	 */
	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		this.menu.paint(this, graphics);
	}

	/**
	 * Draws the header belonging to the list at the given level; only the stats list (7) returns
	 * true.
	 */
	public final boolean paintMenu(Graphics graphics, int level) {
		int list;
		if((list = this.menu.getListIndex(level)) == 0) {
			// the party overview is drawn once into the offscreen buffer and copied afterwards
			if(!this.overviewDrawn && level == this.menu.depth) {
				this.overviewDrawn = true;
				Graphics buffer;
				(buffer = GameUtils.screenGraphics[0]).setClip(0, 0, 176, 220);
				buffer.setColor(0);
				buffer.fillRect(0, 0, 176, 220);
				int frameWidth = 176 - this.menu.itemWidth - (this.menu.padding << 2) - 10;
				GameUtils.drawFrame(buffer, this.menu.itemWidth + (this.menu.padding << 2) + 6, 2 + this.menu.padding, frameWidth, 216 - (this.menu.padding << 1), 2);

				for(int index = 0; index < this.engine.playersActive.size(); ++index) {
					Fighter member = (Fighter)this.engine.playersActive.elementAt(index);
					// Members alternate sides: even ones have the face at 60 and text at 107, odd
					// ones the face at 128 and text at 60, with rows 54 pixels apart.
					int textX = index % 2 == 0?107:60;
					int faceX = index % 2 == 0?60:128;
					int top = 6 + index * 54;
					Assets.getSprite("charface").drawTile(buffer, member.faceId, faceX, top + 4);
					buffer.setClip(0, 0, 176, 220);
					buffer.setColor(0xFFF082);
					buffer.drawString(member.name, textX - 1, top - 1, 0);
					top += 17;
					SpriteSheet digits = Assets.getSprite("statenum");
					SpriteSheet flags;
					(flags = Assets.getSprite("flag")).drawTile(buffer, 0, textX, top);
					GameUtils.drawNumberWithFont(member.getStat(0, 0), 0, digits, buffer, textX + 12, top);
					flags.drawTile(buffer, 1, textX + 25, top);
					// Same value as row 3 of the stats list.
					GameUtils.drawNumberWithFont(member.getStat(1, 0) - member.getStat(1, 4), 0, digits, buffer, textX + 37, top);
					top += 9;
					GameUtils.drawStatBar(member, true, true, false, buffer, textX, top, 59, 2);
					top += 11;
					GameUtils.drawStatBar(member, false, true, false, buffer, textX, top, 59, 2);
					// A divider goes under each of the first three members only.
					if(index < 3) {
						buffer.setColor(0x746F45);
						buffer.drawLine(52, top + 12, 173, top + 12);
					}
				}

				GameUtils.drawCorners(buffer, this.menu.itemWidth + (this.menu.padding << 2) + 6, 2 + this.menu.padding, frameWidth, 216 - (this.menu.padding << 1), 2);
				buffer.setColor(0xFFF082);
				buffer.drawString("银币", 9, 184, 0);
				GameUtils.drawNumber(this.engine.money, false, 1, buffer, 25, 202);
				buffer.setClip(0, 0, 176, 220);
			}

			graphics.setClip(0, 0, 176, 220);
			// Every frame copies the cached buffer, including frames that did not redraw it.
			graphics.drawImage(GameUtils.screenImages[0], 0, 0, 0);
			return false;
		}

		// Any other list clears the flag, so returning to the main list draws the overview again
		// with current data.
		this.overviewDrawn = false;
		if(list == 7) {
			// 8 rows of 18 pixels give 144; with padding 2 the list starts at 72, the frame is 168
			// wide at x 4, and the columns fall at 7, 63, 103 and 119.
			int listHeight = this.visibleRows * 18;
			int listTop = 220 - listHeight - (this.menu.padding << 1);
			int frameWidth = 172 - (this.menu.padding << 1);
			int frameX = 2 + this.menu.padding;
			GameUtils.drawFrame(graphics, frameX, 2 + this.menu.padding, frameWidth, listTop - 10 - (this.menu.padding << 1), 2);
			GameUtils.drawFrame(graphics, frameX, listTop, frameWidth, listHeight, 2);
			Fighter fighter = (Fighter)this.engine.playersActive.elementAt(this.statsMember);
			int labelX = frameX + 3;
			int valueX = labelX + 48 + 8;
			int slashX = valueX + 32 + 8;
			int maxX = slashX + 16;
			this.paintCharacters(graphics, this.statsMember, false, 11);
			SpriteSheet ascii = Assets.getSprite("ascii");
			int rowY = listTop;
			graphics.setColor(0xFFFFFF);

			// Draws rows scrollOffset to scrollOffset + 7; rows 0 to 5 have their own values and
			// the rest show getStat(row, 3).
			for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
				if(row == 0) {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					graphics.drawString(fighter.name, valueX, rowY, 0);
				} else if(row == 1) {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					graphics.drawString(Fonts.jobNames[fighter.job], valueX, rowY, 0);
				} else if(row == 2) {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					GameUtils.drawNumber(fighter.getStat(0, 0), false, 0, graphics, valueX, rowY);
				} else if(row == 3) {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					GameUtils.drawNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), false, 0, graphics, valueX, rowY);
				} else if(row == 4) {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					GameUtils.drawNumber(fighter.getStat(Fighter.STAT_HP, 0), false, 0, graphics, valueX, rowY);
					ascii.drawTile(graphics, 14, slashX + 4, rowY + 1);
					GameUtils.drawNumber(fighter.getStat(Fighter.STAT_MAX_HP, 3), false, 0, graphics, maxX, rowY);
				} else if(row == 5) {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					GameUtils.drawNumber(fighter.getStat(Fighter.STAT_MP, 0), false, 0, graphics, valueX, rowY);
					ascii.drawTile(graphics, 14, slashX + 4, rowY + 1);
					GameUtils.drawNumber(fighter.getStat(Fighter.STAT_MAX_MP, 3), false, 0, graphics, maxX, rowY);
				} else {
					graphics.drawString(statLabels[row], labelX, rowY, 0);
					GameUtils.drawNumber(fighter.getStat(row, 3), false, 0, graphics, valueX, rowY);
				}

				rowY += 18;
			}

			// At offset 3 the thumb starts at 3*144/11 = 39 and is 8*144/11 = 104 tall, ending at
			// 143; the check below stretches it to 105 so it reaches the bottom.
			if(this.visibleRows < this.totalRows) {
				graphics.setColor(0x666666);
				graphics.fillRect(frameWidth + 1, listTop, 3, listHeight);
				graphics.setColor(0xAAAAAA);
				int thumbY = this.scrollOffset * listHeight / this.totalRows;
				int thumbHeight = this.visibleRows * listHeight / this.totalRows;
				if(Math.abs(thumbY + thumbHeight - listHeight) < 2) {
					thumbHeight = listHeight - thumbY;
				}

				graphics.fillRect(frameWidth + 1, listTop + thumbY, 3, thumbHeight);
			}

			GameUtils.drawCorners(graphics, frameX, 2 + this.menu.padding, frameWidth, listTop - 10 - (this.menu.padding << 1), 2);
			GameUtils.drawCorners(graphics, frameX, listTop, frameWidth, listHeight, 2);
			return true;
		}

		if(list == 1) {
			// Lists 1, 2, 3 and 5 pin the menu rows to the bottom and draw a header frame above
			// them.
			this.menu.itemY = 220 - this.menu.itemHeight - 4;
			int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
			GameUtils.drawFrame(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			Fighter fighter = (Fighter)this.engine.playersActive.elementAt(this.equipMember);
			this.paintCharacters(graphics, this.equipMember, false, 9);
			SpriteSheet digits = Assets.getSprite("statenum");
			SpriteSheet flags = Assets.getSprite("flag");
			graphics.setColor(0x746F45);
			graphics.drawLine(1, 58, 174, 58);
			// Five stat icons, tiles 4 to 8, sit 34 pixels apart beside stats 6 to 10.
			flags.drawTile(graphics, 4, 5, 63);
			GameUtils.drawNumberWithFont(fighter.getStat(6, 3), 0, digits, graphics, 16, 64);
			flags.drawTile(graphics, 5, 39, 63);
			GameUtils.drawNumberWithFont(fighter.getStat(7, 3), 0, digits, graphics, 50, 64);
			flags.drawTile(graphics, 6, 73, 63);
			GameUtils.drawNumberWithFont(fighter.getStat(8, 3), 0, digits, graphics, 84, 64);
			flags.drawTile(graphics, 7, 107, 63);
			GameUtils.drawNumberWithFont(fighter.getStat(9, 3), 0, digits, graphics, 118, 64);
			flags.drawTile(graphics, 8, 141, 63);
			GameUtils.drawNumberWithFont(fighter.getStat(10, 3), 0, digits, graphics, 152, 64);
			GameUtils.drawCorners(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			return false;
		}

		if(list == 2) {
			this.menu.itemY = 220 - this.menu.itemHeight - 4;
			int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
			GameUtils.drawFrame(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			SpriteSheet icons = Assets.getSprite("itemface");

			// One icon per category; the bound 3 matches the length of itemCategories.
			for(int index = 0; index < 3; ++index) {
				int iconX = 5 + index * 42;
				if(index == this.itemCategory) {
					graphics.setColor(0x996644);
					GameUtils.drawBox(graphics, iconX, 11, 39, 39);
				}

				icons.drawTile(graphics, index, iconX, 12);
				graphics.setClip(0, 0, 176, 220);
			}

			GameUtils.drawCorners(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			return false;
		}

		if(list == 3) {
			this.menu.itemY = 220 - this.menu.itemHeight - 4;
			int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
			GameUtils.drawFrame(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			this.paintCharacters(graphics, this.spellMember, true, 12);
			GameUtils.drawCorners(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			return false;
		}

		if(list == 5) {
			this.menu.itemY = 220 - this.menu.itemHeight - 4;
			Fighter fighter = (Fighter)this.engine.playersActive.elementAt(this.equipMember);
			String description = null;
			short equippedId;
			// Describes what the selected slot holds now, not the highlighted choice.
			if((equippedId = fighter.equipped[this.selectedSlot]) != 0) {
				description = Assets.getItem(equippedId).description;
			}

			int frameHeight = this.menu.itemY - (this.menu.padding << 1) - 10;
			int textX = this.menu.itemX + 3;
			GameUtils.drawFrame(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			if(description != null) {
				// If the menu scroll went past the last text height, the text starts again from
				// the top.
				int offset = this.menu.scrollOffset > this.textHeight?0:this.menu.scrollOffset;
				this.textHeight = GameUtils.drawWrappedText(description, this.menu.itemWidth, offset, 2, graphics, textX, 6);
			} else {
				graphics.drawString("当前位置为空", textX, 6, 0);
			}

			GameUtils.drawCorners(graphics, this.menu.itemX, 4, this.menu.itemWidth, frameHeight, 2);
			return false;
		}

		return false;
	}

	/**
	 * Draws each member's face 42 pixels apart from x 5, boxes the selected one and, if asked, two
	 * bars under the 44-pixel face area.
	 */
	private void paintCharacters(Graphics graphics, int selected, boolean showBars, int top) {
		SpriteSheet faces = Assets.getSprite("charface");
		SpriteSheet flags = Assets.getSprite("flag");

		for(int index = 0; index < this.engine.playersActive.size(); ++index) {
			int faceX = 5 + index * 42;
			Fighter member = (Fighter)this.engine.playersActive.elementAt(index);
			if(index == selected) {
				graphics.setColor(0x996644);
				GameUtils.drawBox(graphics, faceX, top, 39, 44);
			}

			faces.drawTile(graphics, member.faceId, faceX, top + 1);
			graphics.setClip(0, 0, 176, 220);
			if(showBars) {
				flags.drawTile(graphics, 9, faceX - 1, top + 44 + 2);
				flags.drawTile(graphics, 10, faceX - 1, top + 44 + 7);
				graphics.setClip(0, 0, 176, 220);
				GameUtils.drawStatBar(member, true, false, false, graphics, faceX + 6, top + 44 + 3, 33, 2);
				GameUtils.drawStatBar(member, false, false, false, graphics, faceX + 6, top + 44 + 8, 33, 2);
			}
		}

	}

	/**
	 * Returns true for equipment rows, which it draws in full, and false for the rest.
	 */
	public final boolean paintEntry(Graphics graphics, int level, Object entry, int row, int x, int y) {
		int list;
		if((list = this.menu.getListIndex(level)) == 1) {
			Item item = (Item)entry;
			graphics.setColor(0xFFFFFF);
			// slotNames is indexed by row, matching the slot order of loadEquipment.
			graphics.drawString(this.slotNames[row], x, y, 0);
			graphics.drawString(item.name, x + 38, y, 0);
			GameUtils.drawStars(item, graphics, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollBarWidth - 2, y);
			graphics.setClip(0, 0, 176, 220);
			return true;
		} else {
			if(list == 6) {
				Fighter member = (Fighter)entry;
				// The two bars sit 52 pixels right of the row start, beside the member's name.
				GameUtils.drawStatBar(member, true, false, false, graphics, x + 48 + 4, y + 5, 20, 2);
				GameUtils.drawStatBar(member, false, false, false, graphics, x + 48 + 4, y + 10, 20, 2);
				graphics.setColor(0xFFFFFF);
				graphics.setClip(0, 0, 176, 220);
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * Adds the extras after a row: counts and stars for items, cost for spells, play time for save
	 * slots; the other lists get nothing.
	 */
	public final void paintSlot(Graphics graphics, int level, Object entry, int row, int x, int y) {
		int list;
		if((list = this.menu.getListIndex(level)) != 2 && list != 3 && list != 5) {
			if(list == 4) {
				long seconds;
				// Stored times are milliseconds: 5,430,000 gives 5430 seconds, 1 hour and 30
				// minutes; hours are capped at 99.
				int hours = Math.min((int)((seconds = this.engine.timestamps[row + 1] / 1000L) / 3600L), 99);
				int minutes = (int)(seconds % 3600L / 60L);
				SpriteSheet ascii = Assets.getSprite("ascii");
				int timeX = x + 48 + 24;
				GameUtils.drawNumber(hours, false, 2, graphics, timeX, y);
				ascii.drawTile(graphics, 25, timeX, y + 1);
				timeX += 24;
				GameUtils.drawNumber(minutes, false, 2, graphics, timeX, y);
				return;
			}
		} else {
			Item item = (Item)entry;
			int spare = item.count - item.usedCount;
			int costX = this.menu.itemWidth - this.menu.scrollBarWidth - 6;
			if(list == 2 || list == 5) {
				// Matches unequipItem by name.
				if(!item.name.equals("卸下当前的装备")) {
					if(spare > 1) {
						// Only counts above 1 are drawn, as tile spare - 1: two to spare draws
						// tile 1.
						Assets.getSprite("goodsnum").drawTile(graphics, spare - 1, x + 8, y + 6);
					}

					GameUtils.drawStars(item, graphics, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollBarWidth - 2, y);
					graphics.setClip(0, 0, 176, 220);
				}

			} else {
				// Spell rows show the params[2] MP cost near the right edge.
				GameUtils.drawNumber(item.params[2], false, 2, graphics, x + costX, y);
			}
		}
	}

	/**
	 * Tells the menu which levels are drawn as active.
	 */
	public final boolean isSelected(int level) {
		int current = this.menu.getListIndex(this.menu.depth);
		int list;
		if((list = this.menu.getListIndex(level)) != 2 && list != 3 || current != 6) {
			// the party overview stays active behind the save slots and the quit confirmation, the
			// list 2 and list 3 levels stay active during target selection, and otherwise only the
			// level at the current depth is active
			return list == 0 && (current == 4 || current == 8) || level == this.menu.depth;
		} else {
			return true;
		}
	}
}
