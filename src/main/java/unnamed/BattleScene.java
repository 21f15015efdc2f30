/*
 * Runs a turn-based battle. Fighters must be registered with addUnit before setActive(true), which
 * loads the scene; setActive(false) releases it afterwards, and between the two calls update
 * advances one tick at a time while paint draws the current state. Each turn start recounts the
 * standing fighters and gives the turn to the one with the highest stat 10 slot 4 value. A monster
 * then picks from its skills table, while a menu-side fighter drives the ScrollableMenu.
 * performAction picks targets and rolls hits, update steps the effect animation and applies the
 * results, and finishBattle grants rewards once a side is empty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Turn-based battle screen. Fighters with isMonster set pick their own actions from their skills
 * table and are drawn on the field. The others are commanded through the menu. A fighter with
 * isDown set is down, and one with escaped set has escaped; both are skipped as actors and as
 * targets.
 */
public final class BattleScene extends BaseScreen {
   /**
    * Screen effect phase read by paint: 0 none, 1 panel shake, 2 field shake, 3 to 7 one-frame
    * colour flashes, 8 toggles hidden. Animation steps set it through setPhase.
    */
   private int phase;
   /**
    * Frames painted since the last setPhase. paint increments it at its end and uses it to index
    * the shake tables.
    */
   private int frame;
   /**
    * Item kinds passed to Assets.collectItems when the item command fills list 2.
    */
   private static final short[] itemKinds = new short[]{0, 1, 2, 3, 4, 5};
   public String bgImage;
   public ItemList openingLines = new ItemList(20);
   public ItemList closingLines = new ItemList(20);
   /**
    * Every fighter of both sides, in addUnit order. A fighter's position here equals its
    * unitIndex, and ties in turn order go to the earlier entry.
    */
   private ItemList units = new ItemList(10);
   /**
    * Number of enabled fighters per side. addUnit raises these counts, and each turn start adjusts
    * them as fighters go down, escape or are revived. When either count reaches 0, the battle
    * moves to its closing steps.
    */
   private int partyCount;
   private int monsterCount;
   /**
    * Rows of the four menu lists: 0 commands, 1 spells, 2 items, 3 targets. Their order in the
    * constructor's lists array gives the list indices that updateCommand switches on.
    */
   private Vector commandList = new Vector();
   private Vector spellList = new Vector();
   private Vector itemList = new Vector();
   private Vector targetList = new Vector();
   private ScrollableMenu menu;
   /**
    * Height of the top panel that holds the party faces and bars. The background, the field
    * effects and the field flashes use the rows below it, down to 220.
    */
   private int panelHeight;
   private short[] gridPos;
   /**
    * Fighter whose turn is pending. For a menu-side fighter it stays set while the menu is open.
    * resetAction clears it once an action is chosen, and paint shows the menu only while it is
    * non-null.
    */
   private Fighter actor;
   /**
    * Fighter that started the current turn. Unlike actor, it survives resetAction, so the
    * animation and the resolution use it as attacker or caster, and drawPartyPanel boxes its face.
    */
   private Fighter focus;
   private boolean fled;
   private boolean finished;
   /**
    * Stage of the current action: 0 choosing; 1 attack, 2 spell and 3 item, each animating; 4
    * animation done and results pending. update switches on it.
    */
   private int actionType;
   /**
    * After performAction, this holds the item id of the spell or item in use, which update,
    * useSpellAll and consumeItemAll read.
    */
   private int targetIndex;
   /**
    * Queue of short texts that update shows one at a time as a popup, 10 ticks each.
    */
   private ItemList messages;
   /**
    * Lines of the log box. While any remain, update only pages through them and the battle does
    * not advance.
    */
   private ItemList log;
   private String popup;
   private Vector selected;
   /**
    * Hit result for each entry of selected, indexed by its position there. Only slot 0 drives the
    * attack animation and the damage.
    */
   private int[] hitTypes;
   private String prevBgm;
   /**
    * Row last chosen, per party slot (from indexOfParty) and per list. The menu uses it to reopen
    * where that fighter left off.
    */
   private int[][] commandMemo;
   /**
    * Shake offsets stored as (dx, dy) pairs, one pair per painted frame: panelShake for phase 1
    * (the top panel) and fieldShake for phase 2 (the background).
    */
   private static byte[] panelShake = new byte[]{-3, 2, 2, -2, -2, 0, 2, 1, -1, -1, 1, 1, 0, 0};
   private static byte[] fieldShake = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
   /**
    * Effect records for the current animation step, five bytes each: sprite id, tile, dx, dy, draw
    * layer.
    */
   private byte[] effects;
   /**
    * effectMode and effectPos choose how paint anchors the effect records: to the first target or
    * to fixed field coordinates.
    */
   private int effectMode;
   private int effectPos;
   /**
    * Ticks left for the current popup. While this is above 0, update returns early.
    */
   private int popupTimer;
   /**
    * Counts update calls since the last resetAction. It animates the target cursor and the log
    * flag.
    */
   private int tick;
   /**
    * Index of the next effect step. It is set back to 0 when update reaches stage 4, which has no
    * animation.
    */
   private int actionStep;
   /**
    * Set when setActive starts music with fightSeed not 1. update then plays 1.mid and clears it
    * once openingLines is empty.
    */
   private boolean bgmPlaying;
   /**
    * When true, paint skips the background. Phase 8 flips it.
    */
   private boolean hidden;
   /**
    * Auto mode toggled by keys 6 and 8: 0 off, 1 attack, 2 flee. updateCommand acts on it instead
    * of reading the menu.
    */
   private int quickAction;
   /**
    * Pool for the bonus drop in finishBattle. With configFlags bit 4 set, an index from 0 to 29 is
    * drawn, so each id has a 1 in 30 chance and 24 of 30 draws give nothing.
    */
   private int[] dropIds = new int[]{333, 346, 347, 353, 388, 479};

   public BattleScene(GameEngine engine) {
      super(engine);
      // The array order defines the list indices: 0 commands, 1 spells, 2 items, 3 targets.
      Vector[] lists = new Vector[]{this.commandList, this.spellList, this.itemList, this.targetList};
      short[][] layouts = new short[4][];
      layouts[0] = new short[]{34, 4, 0, 1, 1, 4, 144};
      layouts[1] = new short[]{127, 4, 0, 1, 0, 45, 144};
      layouts[2] = new short[]{127, 4, 0, 1, 0, 45, 144};
      layouts[3] = new short[]{127, 4, 0, 1, 0, 45, 144};
      this.menu = new ScrollableMenu(lists, layouts);
      this.panelHeight = 75;
      // Six (x, y) field positions. Pair 0 is for a lone monster, pairs 1-2 for two of
      // them, and pairs 3-5 for three; see prepare.
      this.gridPos = new short[]{88, 172, 114, 184, 55, 176, 125, 185, 44, 178, 88, 159};
      this.messages = new ItemList(30);
      this.log = new ItemList(20);
      this.selected = new Vector(4);
      this.hitTypes = new int[4];
      String[] labels = new String[]{"攻击", "魔法", "物品", "逃跑"};
      // Next list for each command row: 3 (targets) for attack, 1 (spells) for magic, 2 (items)
      // for items, and -1 for flee.
      int[] nextLists = new int[]{3, 1, 2, -1};
      GameUtils.fillItemList(this.commandList, labels, null, nextLists);
      this.menu.padding = 2;
   }

   /**
    * With load true, this loads images, places the monsters, resets turn state and starts
    * the battle music. With load false, it releases the images, empties the fighter and dialogue
    * lists and restores the music captured by the earlier true call.
    */
   public final void setActive(boolean load) {
      if(load) {
         // Captured before the music is stopped, so that the later false call can restore it.
         this.prevBgm = SoundManager.getInstance().currentBgm;
         SoundManager.getInstance().stop();
      }

      Fighter fighter;
      // Only monsters get their own images here. Menu-side fighters are drawn in the panel from
      // the shared face sheet.
      for(int i = 0; i < this.units.count; ++i) {
         if((fighter = (Fighter)this.units.get(i)).isMonster) {
            if(load) {
               Assets.loadImage("/fighter.bin", fighter.imageName);
            } else {
               Assets.unload(fighter.imageName);
            }
         }

         System.gc();
      }

      if(load) {
         Assets.loadImage("/effect.bin", this.bgImage);
      } else {
         Assets.unload(this.bgImage);
      }

      System.gc();
      if(load) {
         ++this.engine.blackCount;
         // A fresh all-zero memo for each battle, so every menu starts at row 0.
         this.commandMemo = new int[4][4];
         this.resetAction(0, 0);
         this.messages.clear();
         this.log.clear();
         int slot = 0;

         for(int i = 0; i < this.units.count; ++i) {
            if((fighter = (Fighter)this.units.get(i)).isMonster) {
               // Index of this fighter's pair in gridPos. n*n - n selects the block for n monsters,
               // then each slot adds two entries; with three fighters this gives 6, 8
               // and 10. A fourth fighter would read past the 12 entries.
               int pos = this.monsterCount * this.monsterCount - this.monsterCount + slot * 2;
               // layer is the draw layer that paint matches against, 0 for the first slot.
               fighter.layer = slot++;
               fighter.setPosition(this.gridPos[pos], this.gridPos[pos + 1]);
               this.log.add((new StringBuffer(String.valueOf(fighter.name))).append("出现了").toString());
            }

            // Stat 10 slot 4 is the turn value. update gives the turn to the highest value and
            // zeroes it once that fighter acts, so seeding it from buffed stat 10 sets the first
            // round's order.
            fighter.tickBuffs(true);
            fighter.setStat(10, 4, fighter.getBuffedStat(10), true);
         }

         this.log.add("进入战斗");
         this.hidden = false;
         // Draws the party panel into the offscreen buffer before the first paint.
         this.drawPartyPanel();
         this.quickAction = 0;
      } else {
         // Counts, flags and lists are reset here, so fighters must be added again with addUnit
         // before the next setActive(true).
         this.openingLines.clear();
         this.closingLines.clear();
         this.units.clear();
         this.monsterCount = 0;
         this.partyCount = 0;
         this.fled = false;
         this.finished = false;
      }

      System.gc();
      if(load) {
         // fightSeed 1 also allows fleeing for both sides. Other battles play the opening track
         // when opening lines exist, and bgmPlaying then makes update switch to 1.mid once those
         // lines are shown.
         if(this.engine.fightSeed == 1) {
            SoundManager.getInstance().play("2.mid", -1);
            this.bgmPlaying = false;
         } else {
            if(this.openingLines.count > 0) {
               SoundManager.getInstance().play("4.mid", -1);
            } else {
               SoundManager.getInstance().play("1.mid", -1);
            }

            this.bgmPlaying = true;
         }
      } else if(this.prevBgm != null) {
         SoundManager.getInstance().play(this.prevBgm, -1);
      } else {
         SoundManager.getInstance().stop();
      }

   }

   /**
    * Starts a new action stage. Clearing actor ends menu input, and restarting tick resets the
    * cursor and flag animation.
    */
   private void resetAction(int type, int target) {
      this.actionType = type;
      this.targetIndex = target;
      this.actor = null;
      this.tick = 0;
   }

   /**
    * Restarting frame makes a shake begin at its first offset pair.
    */
   private void setPhase(int phase) {
      this.phase = phase;
      this.frame = 0;
   }

   public final void addUnit(Fighter fighter) {
      // unitIndex is the fighter's index in units at insertion. Actions use it as the single-target
      // id, while -1 and -2 stand for the actor's side and the opposite side.
      fighter.unitIndex = this.units.count;
      if(fighter.isMonster) {
         ++this.monsterCount;
      } else {
         ++this.partyCount;
      }

      // enabled marks that the fighter is already in its side's count, so the turn start does not
      // count it again. A fighter added while down is subtracted at the next turn start.
      fighter.enabled = true;
      fighter.escaped = false;
      this.units.add(fighter);
   }

   /**
    * Fills targets with the non-escaped fighters on one side that are down (down true) or standing
    * (down false). target is cleared to 0, so choosing a target returns the menu to list 0.
    */
   private void collectTargets(Vector targets, boolean player, boolean down) {
      targets.removeAllElements();

      for(int i = 0; i < this.units.count; ++i) {
         Fighter fighter;
         if((fighter = (Fighter)this.units.get(i)).isMonster == player && fighter.isDown == down && !fighter.escaped) {
            fighter.target = 0;
            targets.addElement(fighter);
         }
      }

   }

   /**
    * Returns the unitIndex of a random standing, non-escaped fighter on one side. This relies on
    * monsterCount and partyCount matching the number of such fighters, which update recounts at
    * each turn start. It throws if the drawn index runs past the eligible fighters.
    */
   private int pickTargetIndex(boolean player) {
      // Draws a number from 0 to count-1 for the chosen side, then walks units, counting down over
      // eligible fighters. With two standing monsters and a draw of 1, the second standing monster
      // in units order is returned.
      int remaining = GameUtils.nextRandom(player?this.monsterCount:this.partyCount);

      for(int i = 0; i < this.units.count; ++i) {
         Fighter fighter;
         if((fighter = (Fighter)this.units.get(i)).isMonster == player && !fighter.escaped && !fighter.isDown) {
            if(remaining == 0) {
               return fighter.unitIndex;
            }

            --remaining;
         }
      }

      throw new RuntimeException();
   }

   private void finishBattle() {
      // The script pushes do not follow the outcome branches below. With partyCount 0 and no
      // flight, the first script is pushed only when fightTurn is 0.
      if(this.fled || this.partyCount > 0 || this.engine.fightTurn == 0) {
         this.engine.pushScript(new String[]{"stage", "4", "0"}, true);
      }

      if(!this.fled && this.partyCount == 0) {
         this.engine.pushScript(new String[]{"stage", "0", "2"}, true);
      }

      // fled is checked first, so fleeing sets battleWon to 0 even though partyCount was set to 0
      // only to end the battle.
      if(this.fled) {
         this.engine.battleWon = 0;
         this.log.add("逃离战斗");
      } else if(this.partyCount <= 0) {
         this.engine.battleWon = 0;
         this.log.add("我方全灭，战斗失败");
      } else {
         this.engine.battleWon = 1;
         this.log.add("敌人全灭，战斗胜利");
         SoundManager.getInstance().play("3.mid", 1);
         int exp = 0;
         int money = 0;
         IntList drops = new IntList(20);

         int index;
         Fighter fighter;
         for(index = 0; index < this.units.count; ++index) {
            // Only monsters that did not escape give experience, money and drops; downed
            // ones still count.
            if((fighter = (Fighter)this.units.get(index)).isMonster && !fighter.escaped) {
               // Stat 1 slot 0 is summed as experience and stat 18 slot 0 as money.
               exp += fighter.getStat(1, 0);
               money += fighter.getStat(18, 0);

               // dropTable holds (item id, percent) pairs. Bit 1 of configFlags grants every pair.
               for(int i = 0; fighter.dropTable != null && i < fighter.dropTable.length; i += 2) {
                  if((GameConfig.configFlags & 1) > 0 || GameUtils.nextRandom(100) < fighter.dropTable[i + 1]) {
                     drops.add(fighter.dropTable[i]);
                  }
               }
            }
         }

         // Flag bit 2 multiplies both rewards by ten, so 35 experience and 12 money become 350 and
         // 120.
         if((GameConfig.configFlags & 2) > 0) {
            exp *= 10;
            money *= 10;
         }

         if((index = GameUtils.nextRandom(30)) < this.dropIds.length && (GameConfig.configFlags & 4) > 0) {
            drops.add(this.dropIds[index]);
         }

         this.log.add((new StringBuffer("获得经验")).append(exp).append("点").toString());

         for(index = 0; index < this.units.count; ++index) {
            if(!(fighter = (Fighter)this.units.get(index)).isMonster) {
               int level;
               // Experience is only added below level 35 (stat 0 slot 0), but the level-up check
               // below still runs.
               if(fighter.getStat(0, 0) < 35) {
                  fighter.setStat(1, 4, exp, false);
               }

               // Slot 4 holds the experience gathered and slot 0 the amount needed. The surplus is
               // kept by modulo: 130 gathered against 100 needed leaves 30. At most one level is
               // gained per battle.
               if(fighter.getStat(1, 4) >= fighter.getStat(1, 0)) {
                  fighter.setStat(0, 0, 1, false);
                  fighter.setStat(1, 4, fighter.getStat(1, 4) % fighter.getStat(1, 0), true);
                  level = fighter.getStat(0, 0);
                  // level is the new level, and calcExperience gives the next threshold.
                  fighter.setStat(1, 0, GameUtils.calcExperience(level), true);
                  int hp = fighter.getStat(Fighter.STAT_MAX_HP, 0);
                  // Max HP grows by hp*(level+1)/(level*30)+1 with integer division, so 100 at new
                  // level 2 gains 100*3/60+1 = 6 and becomes 106. MP uses 28, so 50 gains 150/56+1
                  // = 3 and becomes 53.
                  fighter.setStat(Fighter.STAT_MAX_HP, 0, hp + hp * (level + 1) / (level * 30) + 1, true);
                  int mp = fighter.getStat(Fighter.STAT_MAX_MP, 0);
                  fighter.setStat(Fighter.STAT_MAX_MP, 0, mp + mp * (level + 1) / (level * 28) + 1, true);
                  // Stats 6 to 8 and stat 10 grow by 3% plus a constant, and stat 9 by 2% plus 1.
                  // For example, 40 in stat 6 becomes 40*103/100+2 = 43.
                  fighter.setStat(6, 0, fighter.getStat(6, 0) * 103 / 100 + 2, true);
                  fighter.setStat(7, 0, fighter.getStat(7, 0) * 103 / 100 + 1, true);
                  fighter.setStat(8, 0, fighter.getStat(8, 0) * 103 / 100 + 1, true);
                  fighter.setStat(9, 0, fighter.getStat(9, 0) * 102 / 100 + 1, true);
                  fighter.setStat(10, 0, fighter.getStat(10, 0) * 103 / 100 + 1, true);

                  // Slot 3 is recomputed for each stat from index 2 as (slot 0 + slot 1) * slot 2
                  // / 100, so the raised bases take effect before HP and MP are refilled from slot
                  // 3.
                  for(int i = 2; i < fighter.stats.length; ++i) {
                     int[] stat = fighter.stats[i];
                     stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
                  }

                  // A level-up refills HP and MP and clears isDown, so a downed member that levels
                  // up is revived.
                  fighter.setStat(Fighter.STAT_HP, 0, fighter.getStat(Fighter.STAT_MAX_HP, 3), true);
                  fighter.setStat(Fighter.STAT_MP, 0, fighter.getStat(Fighter.STAT_MAX_MP, 3), true);
                  fighter.isDown = false;
                  this.log.add((new StringBuffer(String.valueOf(fighter.name))).append("(等级提升").toString());

                  // levelSkills rows are (level, item id) pairs for this fighter id. Each pair
                  // that matches the new level is granted and logged.
                  short[] learnTable = Fonts.levelSkills[fighter.id];
                  for(int i = 0; i < learnTable.length; i += 2) {
                     if(learnTable[i] == level) {
                        Item learned = Assets.getItem(learnTable[i + 1]);
                        this.engine.setPlayerItem(fighter.id, true, learned.id);
                        this.log.add((new StringBuffer("习得(")).append(learned.name).toString());
                     }
                  }
               }
            }
         }

         this.engine.money += money;
         this.log.add((new StringBuffer("获得银币")).append(money).append("枚").toString());

         for(index = 0; index < drops.count; ++index) {
            Item drop = Assets.getItem(drops.get(index));
            this.log.add((new StringBuffer("获得(")).append(drop.name).toString());
            // When the item's count is above 8, the drop is reported but not added.
            if(drop.count > 8) {
               this.log.add("已达该物品上限");
            } else {
               Assets.addItem(drop.id, 1);
            }
         }

         // Redraws the panel so level-up and refill changes show.
         this.drawPartyPanel();
      }
   }

   /**
    * Position in engine.playersActive, or -1 when absent. It is the commandMemo row and matches
    * the face order in drawPartyPanel.
    */
   private int indexOfParty(Fighter fighter) {
      for(int i = 0; i < this.engine.playersActive.size(); ++i) {
         if(this.engine.playersActive.elementAt(i) == fighter) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Drives the command menu for the menu-side actor. quickAction 1 attacks the first standing
    * monster in units order, and quickAction 2 only attempts to flee.
    */
   private void updateCommand() {
      // Waits while a dialog is open. actor stays set, so update calls this method again on the
      // next tick.
      if(!this.engine.dialog.isOpen()) {
         if(this.quickAction != 0) {
            if(this.quickAction == 1) {
               // Auto-attack targets the first standing monster in units order, not a random one.
               for(int i = 0; i < this.units.count; ++i) {
                  Fighter fighter;
                  if((fighter = (Fighter)this.units.get(i)).isMonster && !fighter.escaped && !fighter.isDown) {
                     this.performAction(1, fighter.unitIndex, false, 0);
                     return;
                  }
               }

               throw new RuntimeException();
            }

            // The flee chance is the actor's buffed stat 13 out of 100. On success, partyCount
            // drops to 0 so the next turn start ends the battle. Either way, clearing actor ends
            // this fighter's turn.
            if(this.engine.fightSeed == 1) {
               if(GameUtils.nextRandom(100) < this.actor.getBuffedStat(13)) {
                  this.fled = true;
                  this.partyCount = 0;
               } else {
                  this.messages.add("逃跑失败");
               }

               this.actor = null;
            }
         } else {
            // Input 2 is handled as confirming the highlighted row. Input 3 only records the row
            // in commandMemo.
            int input = this.menu.handleInput();
            int depth = this.menu.depth;
            int listIndex = this.menu.getListIndex(depth);
            int itemIndex = this.menu.getItemIndex(depth);
            Object item = this.menu.getItem(depth);
            Fighter current = this.actor;
            switch(listIndex) {
            case 0:
               if(input == 2) {
                  switch(itemIndex) {
                  case 0:
                     this.collectTargets(this.targetList, true, false);
                     break;
                  case 1:
                     // With no skills, the magic command does not open the spell list;
                     // pendingSteps is set instead.
                     if(current.skills.length < 1) {
                        this.menu.pendingSteps = 1;
                        break;
                     }

                     Assets.collectSkills(current.skills, this.spellList, 3);

                     // Removes spells whose cost params[2] exceeds current MP (stat 5). i--
                     // rechecks the element that shifts into this slot.
                     for(int i = 0; i < this.spellList.size(); ++i) {
                        if(Assets.getItem(((IntKey)this.spellList.elementAt(i)).value).params[2] > current.getStat(Fighter.STAT_MP, 0)) {
                           this.spellList.removeElementAt(i--);
                        }
                     }
                     break;
                  case 2:
                     Assets.collectItems(itemKinds, this.itemList, 3);
                     break;
                  case 3:
                     // Fleeing works only when fightSeed is 1. Otherwise this row does not end the
                     // turn.
                     if(this.engine.fightSeed == 1) {
                        if(GameUtils.nextRandom(100) < this.actor.getBuffedStat(13)) {
                           this.fled = true;
                           this.partyCount = 0;
                        } else {
                           this.messages.add("逃跑失败");
                        }

                        this.actor = null;
                     }
                  }
               }
               break;
            case 1:
            case 2:
               if(input == 2) {
                  Item chosen = (Item)item;
                  // Spell kinds are offset by 20 so both lists share one scheme. Even kinds aim at
                  // one fighter and odd kinds at a whole side: 0-1 standing allies, 2-3 downed
                  // allies, above 3 standing monsters. A spell of kind 25 maps to 5, all standing
                  // monsters.
                  int kind = listIndex == 1?chosen.kind - 20:chosen.kind;
                  this.collectTargets(this.targetList, kind > 3, kind == 2 || kind == 3);
                  // Odd kinds set the group flag at the target list's depth, which makes paintMenu
                  // put cursors on every target.
                  this.menu.setFlag(depth + 1, chosen.kind % 2 > 0);
               }
               break;
            case 3:
               if(input == 2) {
                  int command;
                  // The root command row says how the chosen target is used: 0 attack, 1 spell, 2
                  // item. command+1 maps these to action types 1 to 3.
                  if((command = this.menu.getItemIndex(0)) == 0) {
                     this.performAction(1, ((Fighter)item).unitIndex, false, 0);
                  }

                  if(command > 0) {
                     Item chosen = (Item)this.menu.getItem(depth - 1);
                     int kind = command == 1?chosen.kind - 20:chosen.kind;
                     int target = ((Fighter)item).unitIndex;
                     // Group kinds replace the chosen fighter with a side code: -2 for kinds above
                     // 3 (monsters) and -1 for ally kinds.
                     if(kind % 2 == 1) {
                        target = kind > 3?-2:-1;
                     }

                     this.performAction(command + 1, target, kind == 2 || kind == 3, chosen.id);
                  }
               }
            }

            if(input != 0) {
               // Uses current because performAction may already have cleared actor.
               int partyIndex = this.indexOfParty(current);
               if(input == 2) {
                  byte nextList;
                  // The next list is the chosen row's target (a fighter's is 0 after
                  // collectTargets). Negative values map to list 0.
                  if((nextList = item instanceof Item?((Item)item).target:((Fighter)item).target) < 0) {
                     nextList = 0;
                  }

                  // Choosing a different row than last time opens the next list at row 0. Choosing
                  // the same row again reopens the next list at the row remembered for it.
                  if(this.commandMemo[partyIndex][listIndex] != itemIndex) {
                     this.commandMemo[partyIndex][listIndex] = itemIndex;
                     this.menu.setItemIndex(nextList, 0);
                  } else {
                     this.menu.setItemIndex(nextList, this.commandMemo[partyIndex][nextList]);
                  }
               }

               if(input == 3) {
                  this.commandMemo[partyIndex][listIndex] = itemIndex;
               }

            }
         }
      }
   }

   /**
    * Logs the action, selects every matching target and rolls hits, then hands over to the
    * animation in update. type is 1 attack, 2 spell, 3 item. target is a unitIndex, or -1 for the
    * actor's side and -2 for the opposite side. down selects downed fighters instead of standing
    * ones.
    */
   private void performAction(int type, int target, boolean down, int itemId) {
      // Cleared first so that selected and hitTypes hold only this action's targets.
      this.selected.removeAllElements();
      Item used = Assets.getItem(itemId);
      switch(type) {
      case 1:
         this.messages.add((new StringBuffer(String.valueOf(this.actor.name))).append("攻击").toString());
         break;
      case 2:
         this.messages.add((new StringBuffer(String.valueOf(this.actor.name))).append("施展").append(used.name).toString());
         break;
      case 3:
         this.messages.add((new StringBuffer(String.valueOf(this.actor.name))).append("使用").append(used.name).toString());
      }

      for(int i = 0; i < this.units.count; ++i) {
         Fighter fighter = (Fighter)this.units.get(i);
         // A fighter is selected when it matches the side code or its unitIndex, has the requested
         // down state and has not escaped.
         if((target == -1 && this.actor.isMonster == fighter.isMonster || target == -2 && this.actor.isMonster != fighter.isMonster || target == fighter.unitIndex) && fighter.isDown == down && !fighter.escaped) {
            this.selected.addElement(fighter);
            int slot = this.selected.size() - 1;
            if(type == 1) {
               // A dodge ends the whole action at once. resetAction(0, 0) skips the animation, and
               // the turn is spent because its turn value was already zeroed.
               if(GameUtils.nextRandom(100) < fighter.getBuffedStat(12)) {
                  this.hitTypes[slot] = 0;
                  this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("躲过攻击").toString());
                  this.resetAction(0, 0);
                  return;
               }

               // hitTypes values: 0 dodged, 1 normal, 2 critical by a monster, 3
               // critical by a menu-side fighter.
               if(GameUtils.nextRandom(100) < this.actor.getBuffedStat(11)) {
                  this.hitTypes[slot] = this.actor.isMonster?2:3;
                  this.messages.add("致命一击");
               } else {
                  this.hitTypes[slot] = 1;
               }
            } else {
               this.hitTypes[slot] = 1;
            }
         }
      }

      // Stores the action type and the item id for update, and clears actor.
      this.resetAction(type, itemId);
   }

   public final void update() {
      ++this.tick;
      // Quick keys work only while no log or opening lines are pending. Pressing key 6 or 8 while
      // either auto mode is on turns it off.
      if(this.log.count == 0 && this.openingLines.count == 0) {
         if(Input.isPressed(6)) {
            Input.clear();
            this.quickAction = this.quickAction == 0?1:0;
         }

         if(Input.isPressed(8)) {
            Input.clear();
            this.quickAction = this.quickAction == 0?2:0;
         }
      }

      // A new popup starts only after the previous one expires. The panel is redrawn so the bars
      // show the changes being reported.
      if(this.messages.count > 0 && this.popupTimer == 0) {
         this.popupTimer = 10;
         this.popup = (String)this.messages.pop();
         this.drawPartyPanel();
      }

      // Nothing else advances while a popup is visible, so each message holds the battle for 10
      // ticks.
      if(this.popupTimer > 0) {
         if(--this.popupTimer == 0) {
            this.popup = null;
         }

         return;
      }

      if(this.engine.dialog.isOpen()) {
         return;
      }

      // openingLines holds opening dialogue strings, shown one per tick before the first turn.
      if(this.log.count == 0 && this.openingLines.count > 0) {
         this.engine.showMessage(-1, (String)this.openingLines.pop(), null, false);
         return;
      }

      if(this.bgmPlaying && this.openingLines.count == 0) {
         this.bgmPlaying = false;
         SoundManager.getInstance().play("1.mid", -1);
      }

      if(this.log.count <= 0) {
         // Once the battle is finished and its log has been read, each update call only decrements
         // engine.blackCount, which setActive(true) raised, and returns.
         if(this.finished && this.log.count == 0) {
            --this.engine.blackCount;
            return;
         }

         Fighter fighter;
         // A new turn starts only when no fighter is choosing and no action is in progress.
         if(this.actor == null && this.actionType == 0) {
            for(int i = 0; i < this.units.count; ++i) {
               // A fighter that is down or has escaped leaves its side's count once, by clearing
               // enabled. A fighter standing again rejoins. Monsters also lose or regain
               // visibility.
               if((fighter = (Fighter)this.units.get(i)).enabled && (fighter.isDown || fighter.escaped)) {
                  fighter.enabled = false;
                  if(fighter.isMonster) {
                     fighter.visible = false;
                     --this.monsterCount;
                  } else {
                     --this.partyCount;
                  }
               }

               if(!fighter.isDown && !fighter.enabled && !fighter.escaped) {
                  fighter.enabled = true;
                  if(fighter.isMonster) {
                     fighter.visible = true;
                     ++this.monsterCount;
                  } else {
                     ++this.partyCount;
                  }
               }
            }

            // With either side empty, the turn search is skipped and the closing path below runs.
            if(this.partyCount > 0 && this.monsterCount > 0) {
               while(true) {
                  // Searches for the standing fighter with the highest turn value. units[0] is the
                  // starting pick and is replaced by any standing fighter if it is down or has
                  // escaped. Ties keep the earlier fighter.
                  Fighter next = (Fighter)this.units.get(0);

                  for(int i = 1; i < this.units.count; ++i) {
                     Fighter other;
                     if(!(other = (Fighter)this.units.get(i)).isDown && !other.escaped && (other.getStat(10, 4) > next.getStat(10, 4) || next.isDown || next.escaped)) {
                        next = other;
                     }
                  }

                  // A zero maximum means no standing fighter has turn value left. In that case the
                  // loop below refills all values and ticks buffs, then the search repeats.
                  if(next.getStat(10, 4) != 0) {
                     next.setStat(10, 4, 0, true);
                     if(next.isMonster) {
                        // When fleeing is allowed, a monster may escape instead of
                        // acting. escaped removes it at the next turn start.
                        if(this.engine.fightSeed == 1 && GameUtils.nextRandom(100) < next.getBuffedStat(13)) {
                           next.escaped = true;
                           this.messages.add((new StringBuffer(String.valueOf(next.name))).append("逃走了").toString());
                        } else {
                           short skill;
                           if((skill = next.skills[next.skillCursor]) < 0) {
                              // a negative entry heads a group of -skill entries: one is picked at random and the group is skipped
                              int picked = next.skillCursor + GameUtils.nextRandom(-skill) + 1;
                              next.skillCursor -= skill;
                              skill = next.skills[picked];
                           }

                           // Skill id 0 is a plain attack; any other id is a spell item.
                           int type = skill == 0?1:2;
                           // The default target is a random standing menu-side fighter. It is kept
                           // for attacks and for spells the monster cannot afford.
                           int target = this.pickTargetIndex(false);
                           if(type == 2) {
                              Item spell;
                              // A spell that costs more than the monster's current MP falls back
                              // to an attack on the default target.
                              if((spell = Assets.getItem(skill)).params[2] <= next.getStat(Fighter.STAT_MP, 0)) {
                                 // Kinds below 22 act on the monster's own side: an even kind
                                 // picks one random monster, an odd kind uses -1. Kinds from 22 up
                                 // act on the menu side: even picks one fighter, odd uses -2.
                                 if(spell.kind < 22) {
                                    target = spell.kind % 2 == 0?this.pickTargetIndex(true):-1;
                                 } else {
                                    target = spell.kind % 2 == 0?this.pickTargetIndex(false):-2;
                                 }
                              } else {
                                 type = 1;
                              }
                           }

                           next.skillCursor = ++next.skillCursor % next.skills.length;
                           this.actor = next;
                           this.performAction(type, target, false, skill);
                        }
                     } else {
                        // A menu-side fighter waits for input. The menu reopens at the root row
                        // remembered for this party slot.
                        this.actor = next;
                        this.menu.reset();
                        this.menu.setItemIndex(0, this.commandMemo[this.indexOfParty(this.actor)][0]);
                     }

                     this.focus = next;
                     this.drawPartyPanel();
                     return;
                  }

                  // Refills every fighter's turn value from buffed stat 10, downed ones included,
                  // and ticks their buffs before the next round's search.
                  for(int i = 0; i < this.units.count; ++i) {
                     (fighter = (Fighter)this.units.get(i)).setStat(10, 4, fighter.getBuffedStat(10), true);
                     fighter.tickBuffs(false);
                  }
               }
            }

            if(!this.finished) {
               // closingLines holds closing dialogue strings, shown one per tick before the
               // outcome.
               if(this.closingLines.count > 0) {
                  this.engine.showMessage(-1, (String)this.closingLines.pop(), null, false);
                  return;
               }

               // finished is set before finishBattle so that these closing steps run only once.
               this.finished = true;
               this.finishBattle();
               this.focus = null;
               this.drawPartyPanel();
               return;
            }

            return;
         }

         boolean done = true;
         short animId = 0;
         // Chooses the effect animation for the current stage. Stage 4 leaves animId at 0, which
         // skips straight to the resolution.
         switch(this.actionType) {
         case 0:
            if(this.actor != null) {
               this.updateCommand();
            }
            break;
         case 1:
            // Hit types 0 and 1 use the normal animation, 2 and 3 the critical one. Monster
            // attackers use 2 and 3, menu-side attackers 5 and 6.
            boolean normalHit = this.hitTypes[0] < 2;
            if(this.focus.isMonster) {
               animId = normalHit?(short)2:(short)3;
            } else {
               animId = normalHit?(short)5:(short)6;
            }
            break;
         case 2:
            short spellAnim = Assets.getItem(this.targetIndex).params[1];
            Fighter first = (Fighter)this.selected.elementAt(0);
            if(this.focus.isMonster) {
               // The spell's own animation plays only when the first target is a
               // monster; otherwise a fixed 4 or 7 is used.
               animId = first.isMonster?spellAnim:4;
            } else {
               animId = first.isMonster?spellAnim:7;
            }
            break;
         case 3:
            animId = 1;
         }

         if(animId == 0) {
            this.actionStep = 0;
         } else {
            int steps = Assets.getStepCount(animId);
            // Once every step has played, the effect is applied and the stage moves to 4. The step
            // increment below is then discarded when stage 4 resets actionStep.
            if(this.actionStep >= steps) {
               switch(this.actionType) {
               case 1:
                  Fighter target = (Fighter)this.selected.elementAt(0);
                  // Only the first selected fighter takes the attack, using its hit type.
                  target.attack(this.focus, this.hitTypes[0]);
                  if(this.hitTypes[0] > 1) {
                     target.setAnimMode(4);
                  } else {
                     target.setAnimMode(3);
                  }
                  break;
               case 2:
                  this.useSpellAll();
                  break;
               case 3:
                  this.consumeItemAll();
               }

               this.resetAction(4, 0);
            } else {
               // Loads this step's effect records and anchoring for paint.
               this.effectMode = Assets.getEffectMode(animId);
               this.effectPos = Assets.getEffectPos(animId);
               this.effects = Assets.getEffectFrames(animId, this.actionStep);
               int value;
               // Positive step values start a screen phase (a shake or flash, see paint). Negative
               // values set the animation mode of monster targets.
               if((value = Assets.getEffectValue(animId, this.actionStep)) > 0) {
                  this.setPhase(value);
               }

               if(value < 0) {
                  for(int i = 0; i < this.selected.size(); ++i) {
                     if((fighter = (Fighter)this.selected.elementAt(i)).isMonster) {
                        fighter.setAnimMode(-value);
                     }
                  }
               }
            }

            done = false;
            ++this.actionStep;
         }

         // Only monster targets animate, and any unfinished animation keeps the action open.
         for(int i = 0; i < this.selected.size(); ++i) {
            if((fighter = (Fighter)this.selected.elementAt(i)).isMonster && !fighter.stepAnimation()) {
               done = false;
            }
         }

         // Stage 4 finishes once monster animations end. Menu-side changes are reported, deltas
         // are cleared, and any fighter at 0 HP is marked down and hidden.
         if(this.actionType == 4 && done) {
            for(int i = 0; i < this.selected.size(); ++i) {
               if(!(fighter = (Fighter)this.selected.elementAt(i)).isMonster) {
                  if(fighter.hpDelta > 0) {
                     this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("生命+").append(Math.abs(fighter.hpDelta)).toString());
                  }

                  if(fighter.hpDelta < 0) {
                     this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("生命-").append(Math.abs(fighter.hpDelta)).toString());
                  }

                  if(fighter.mpDelta > 0) {
                     this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("魔法+").append(Math.abs(fighter.mpDelta)).toString());
                  }

                  if(fighter.mpDelta < 0) {
                     this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("魔法-").append(Math.abs(fighter.mpDelta)).toString());
                  }
               }

               // Deltas are cleared for every target, monsters included, so the next action
               // reports only its own changes.
               fighter.mpDelta = 0;
               fighter.hpDelta = 0;
               if(fighter.getStat(Fighter.STAT_HP, 0) == 0) {
                  fighter.isDown = true;
                  fighter.visible = false;
                  if(fighter.isMonster) {
                     this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("被消灭了").toString());
                  } else {
                     this.messages.add((new StringBuffer(String.valueOf(fighter.name))).append("无法战斗").toString());
                  }
               }
            }

            // Clearing the phase and the action lets the next tick start a new turn.
            this.setPhase(0);
            this.resetAction(0, 0);
            return;
         }

         return;
      }

      // Key 4 discards up to four log lines, the number paint shows at once.
      if(Input.isPressed(4)) {
         Input.clear();

         for(int i = 0; i < 4; ++i) {
            if(this.log.count <= 0) {
               return;
            }

            this.log.pop();
         }
      }

   }

   /**
    * Applies the spell to every selected target, then charges the caster once by subtracting
    * params[2] from stat 5.
    */
   private void useSpellAll() {
      Item spell = Assets.getItem(this.targetIndex);

      for(int i = 0; i < this.selected.size(); ++i) {
         Fighter target = (Fighter)this.selected.elementAt(i);
         target.applyEffects(this.focus, spell);
         // Every target gets animation mode 3, whether the spell helps or harms it.
         target.setAnimMode(3);
      }

      this.focus.setStat(Fighter.STAT_MP, 0, -spell.params[2], false);
   }

   private void consumeItemAll() {
      Item used = Assets.getItem(this.targetIndex);

      for(int i = 0; i < this.selected.size(); ++i) {
         ((Fighter)this.selected.elementAt(i)).applyRecovery(used);
      }

      // One unit of the item is used, however many targets it reached.
      Assets.addItem(used.id, -1);
   }

   private void drawPartyPanel() {
      Graphics graphics;
      (graphics = GameUtils.screenGraphics[0]).setClip(0, 0, 176, 220);
      GameUtils.drawFrame(graphics, 2, 2, 172, this.panelHeight - 4, 0);
      SpriteSheet faces = Assets.getSprite("charface");
      int faceWidth = faces.getWidth();
      int faceHeight = faces.getHeight();

      Fighter fighter;
      for(int i = 0; i < this.engine.playersActive.size(); ++i) {
         // Faces are laid side by side from x 5 with a 2-pixel gap; with 36-pixel faces, the
         // second one starts at 43.
         int x = 5 + i * (faceWidth + 2);
         if((fighter = (Fighter)this.engine.playersActive.elementAt(i)) == this.focus) {
            graphics.setColor(0x996644);
            GameUtils.drawBox(graphics, x, 4, faceWidth - 1, faceHeight - 1);
         }

         faces.drawTile(graphics, fighter.faceId, x, 5);
         graphics.setClip(0, 0, 176, 220);
         GameUtils.drawStatBar(fighter, true, true, true, graphics, x + 2, faceHeight + 4 + 1, 36, 2);
         GameUtils.drawStatBar(fighter, false, true, true, graphics, x + 2, faceHeight + 4 + 12, 36, 2);
      }

      GameUtils.drawCorners(graphics, 2, 2, 172, this.panelHeight - 4, 0);
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      // Phase 8 flips hidden once and ends at once.
      if(this.phase == 8) {
         this.hidden = !this.hidden;
         this.setPhase(0);
      }

      if(!this.hidden) {
         if(this.phase == 2) {
            // Phase 2 frames 0-4 use the five pairs of fieldShake, then the shake stops.
            if(this.frame << 1 >= fieldShake.length) {
               this.setPhase(0);
            } else {
               byte dx = fieldShake[this.frame << 1];
               byte dy = fieldShake[(this.frame << 1) + 1];
               Assets.getSprite(this.bgImage).drawAt(graphics, dx, this.panelHeight + dy);
            }
         }

         if(this.phase != 2) {
            Assets.getSprite(this.bgImage).drawAt(graphics, 0, this.panelHeight);
         }
      }

      // Shadows are drawn before any monster, so no shadow covers a body.
      SpriteSheet shadow = Assets.getSprite("shadow");

      Fighter fighter;
      for(int i = 0; i < this.units.count; ++i) {
         if((fighter = (Fighter)this.units.get(i)).isMonster && !fighter.isDown && !fighter.escaped) {
            shadow.drawAt(graphics, fighter.screenX + fighter.frameX - 17, fighter.screenY + fighter.frameY - 9);
         }
      }

      // Layers are drawn back to front from 4 to 0. The monster in slot n is drawn at
      // layer n, and effect records interleave by their layer byte.
      for(int layer = 4; layer >= 0; --layer) {
         for(int i = 0; i < this.units.count; ++i) {
            if((fighter = (Fighter)this.units.get(i)).isMonster && fighter.layer == layer) {
               fighter.draw(graphics);
               break;
            }
         }

         // An effect record is drawn only when its layer byte equals the current layer, so effects
         // can sit in front of or behind given monsters.
         for(int i = 0; this.effects != null && i * 5 < this.effects.length; ++i) {
            if(this.effects[i * 5 + 4] == layer) {
               Fighter target = (Fighter)this.selected.elementAt(0);
               int base = i * 5;
               byte dx = this.effects[base + 2];
               byte dy = this.effects[base + 3];
               int x;
               int y;
               // effectPos 0 with mode 0 centres the effect on the first target's body. Mode 1
               // centres it on the field: with panelHeight 75, y = dy + 75 + 72 = dy + 147.
               if(this.effectPos == 0) {
                  SpriteSheet body = Assets.getSprite(target.imageName);
                  if(this.effectMode == 0) {
                     x = dx + target.screenX;
                     y = dy + (target.screenY - body.getHeight() / 2);
                  } else {
                     x = dx + 88;
                     y = dy + this.panelHeight + (220 - this.panelHeight) / 2;
                  }
               } else if(this.effectMode == 0) {
                  x = dx + target.screenX;
                  y = dy + target.screenY;
               } else {
                  x = dx + 88;
                  y = dy + 173;
               }

               Assets.getSpriteById(this.effects[base]).drawTile(graphics, this.effects[base + 1], x, y);
            }
         }
      }

      if(this.phase == 1) {
         // panelShake has 7 pairs, so phase 1 lasts 7 painted frames.
         if(this.frame >= panelShake.length / 2) {
            this.setPhase(0);
         } else {
            byte dx = panelShake[this.frame << 1];
            byte dy = panelShake[(this.frame << 1) + 1];
            graphics.setClip(dx, 0, 176, GameUtils.clamp(this.panelHeight, dy + this.panelHeight));
            graphics.drawImage(GameUtils.screenImages[0], dx, dy, 0);
         }
      }

      // Without a panel shake, the panel image is copied unshifted.
      if(this.phase != 1) {
         graphics.setClip(0, 0, 176, this.panelHeight);
         graphics.drawImage(GameUtils.screenImages[0], 0, 0, 0);
      }

      graphics.setClip(0, 0, 176, 220);
      if(this.popup != null) {
         GameUtils.drawFrame(graphics, 4, 200, 168, 16, 2);
         graphics.setColor(0xFFFFFF);
         GameUtils.drawWrappedText(this.popup, 168, 0, 1, graphics, (176 - GameUtils.textWidth(this.popup)) / 2, 199);
         GameUtils.drawCorners(graphics, 4, 200, 168, 16, 2);
      }

      // The log box shows the first four lines, 18 pixels apart.
      if(this.log.count > 0) {
         GameUtils.drawFrame(graphics, 4, 144, 168, 72, 2);
         graphics.setColor(0xFFFFFF);

         for(int i = 0; i < 4 && i < this.log.count; ++i) {
            GameUtils.drawWrappedText((String)this.log.get(i), 168, 0, 1, graphics, 4, 144 + i * 18);
         }

         // The page flag moves down 0 to 3 pixels, following tick.
         Assets.getSprite("flag").drawTile(graphics, 11, 164, 208 + this.tick % 4);
         GameUtils.drawCorners(graphics, 4, 144, 168, 72, 2);
      }

      if(this.actor != null) {
         this.menu.paint(this, graphics);
      }

      boolean flash = false;
      boolean topOnly = false;
      int color = 0;
      // Flash colours: 3 red and 4 white over the field; 5 red, 6 amber and 7 white over the
      // panel.
      switch(this.phase) {
      case 3:
         flash = true;
         color = 0xFF0000;
         break;
      case 4:
         flash = true;
         color = 0xFFFFFF;
         break;
      case 5:
         flash = true;
         topOnly = true;
         color = 0xFF0000;
         break;
      case 6:
         flash = true;
         topOnly = true;
         color = 0xF0B41E;
         break;
      case 7:
         flash = true;
         topOnly = true;
         color = 0xFFFFFF;
      }

      if(flash) {
         graphics.setColor(color);
         if(topOnly) {
            graphics.setClip(0, 0, 176, this.panelHeight);
         } else {
            graphics.setClip(0, this.panelHeight, 176, 220 - this.panelHeight);
         }

         // The clip limits the fill to one region, and resetting the phase makes each flash last
         // one frame.
         graphics.fillRect(0, 0, 176, 220);
         graphics.setClip(0, 0, 176, 220);
         this.setPhase(0);
      }

      ++this.frame;
   }

   /**
    * Draws target cursors and the target label when the highlighted list-3 entry is a
    * monster, and returns whether it drew them. With the group flag set, every target gets a
    * cursor. The cursor alternates tiles every two ticks.
    */
   public final boolean paintMenu(Graphics graphics, int listDepth) {
      int depth = this.menu.depth;
      Fighter chosen;
      // Applies only when the highlighted row of list 3 is a monster; ally targets get no field
      // cursor.
      if(this.menu.getListIndex(depth) == 3 && (chosen = (Fighter)this.menu.getItem(depth)) != null && chosen.isMonster) {
         SpriteSheet cursor = Assets.getSprite("cursor");
         int itemIndex = this.menu.getItemIndex(depth);

         for(int i = 0; i < this.targetList.size(); ++i) {
            Fighter target = (Fighter)this.targetList.elementAt(i);
            if(this.menu.isFlag(depth) || i == itemIndex) {
               SpriteSheet body = Assets.getSprite(target.imageName);
               // Centres the cursor horizontally on the target and places it above the body: with
               // a 40-pixel body and a 10-pixel cursor, y is screenY - 25.
               int x = target.screenX - cursor.getWidth() / 2;
               int y = target.screenY - (body.getHeight() + cursor.getHeight()) / 2;
               cursor.drawTile(graphics, this.tick / 2 % 2, x, y);
            }
         }

         graphics.setClip(0, 0, 176, 220);
         String label;
         // The label is the fixed group text when the flag is set at listDepth, otherwise the
         // target's name. The box is right-aligned to end at x 172.
         int width = GameUtils.textWidth(label = this.menu.isFlag(listDepth)?"全体攻击":chosen.name);
         int left = 176 - width - 8;
         GameUtils.drawFrame(graphics, left, 198, width + 4, 18, 2);
         GameUtils.drawWrappedText(label, 0, 0, 0, graphics, left + 2, 198);
         GameUtils.drawCorners(graphics, left, 198, width + 4, 18, 2);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Spells show their cost params[2]. Items with a count above 1 show goodsnum tile count - 1.
    */
   public final void paintSlot(Graphics graphics, int depth, Object item, int index, int x, int y) {
      int listIndex = this.menu.getListIndex(depth);
      // Right-aligns the spell cost inside the row, clear of the scroll bar.
      int offset = this.menu.itemWidth - this.menu.scrollBarWidth - 6;
      if(listIndex == 1) {
         GameUtils.drawNumber(((Item)item).params[2], false, 2, graphics, x + offset, y);
      } else {
         byte count;
         // Items with a count of 1 show no number; a count of 3 draws goodsnum tile 2.
         if(listIndex == 2 && (count = ((Item)item).count) > 1) {
            Assets.getSprite("goodsnum").drawTile(graphics, count - 1, x + 8, y + 6);
            graphics.setClip(0, 0, 176, 220);
         }
      }
   }

   /**
    * At depth 0, returns false while list 3 holds monster targets. At any other depth, only the
    * current depth can select.
    */
   public final boolean isSelected(int depth) {
      int listIndex = this.menu.getListIndex(this.menu.depth);
      if(depth > 0 && this.menu.depth != depth) {
         return false;
      } else {
         return depth != 0 || listIndex != 3 || this.targetList.size() <= 0 || !((Fighter)this.targetList.elementAt(0)).isMonster;
      }
   }
}
