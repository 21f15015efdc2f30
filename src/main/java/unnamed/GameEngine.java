/*
 * Runs a game's event scripts and owns its screens, party, money and save records. Scripts are
 * String arrays in scriptQueue, and runScript pops and runs them in order. An instruction that
 * ends with continue lets the next one run at once, while one that ends with break (dialogs,
 * delays, black screens, screen changes) yields until a later update. The five screens sit in
 * states, and switchState hands activity between them, while update and render drive every active
 * screen each frame. Saving writes the parties, asset state, money and hero position in a fixed
 * order that loadGame reads back in the same order, and the constructor queues "init" so loading
 * happens on the first update.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
	/**
	 * Loaded from storage under the key "member" when the engine is built.
	 */
	public String memberTag; // 会员标识
	/**
	 * Loaded from the "verify" key at construction. updateVerify raises it and writes it back
	 * under the same key.
	 */
	public int verifyCount; // 验证次数
	/**
	 * Set to true by updateVerify on every call.
	 */
	private boolean verified; // 是否已验证
	public String spriteName; // 精灵名称
	public String lastSprite; // 上次使用的精灵动画
	/**
	 * Written and read as a single byte in save data. Starts at 2.
	 */
	public byte dataVersion;
	public int money;
	/**
	 * Holds the result of the last "random" instruction.
	 */
	public int randomValue; // 随机数缓存值

	/**
	 * The four saved* fields are filled only by loadGame. The "continue" instruction turns them
	 * into a queued "scene" instruction.
	 */
	public int savedMapId; // 读档得到的场景编号
	public int savedHeroX; // 读档得到的主角X格
	public int savedHeroY; // 读档得到的主角Y格
	public int savedFacing; // 读档得到的主角朝向
	/**
	 * Copied into sceneMap.mapTimer after a slot load has rebuilt the scene.
	 */
	private int savedMapTimer; // 保存的地图计时器
	public int spareCounter;
	/**
	 * fightSeed and fightTurn are taken from fields 1 and 2 of a "fight" instruction.
	 */
	public int fightSeed;
	public int battleWon;
	public int fightTurn;
	/**
	 * saveTime writes all four entries as longs to the "time" record, and loadTime reads them back
	 * in the same order.
	 */
	public long[] timestamps; // 各存档时间戳 [最近存档槽, 存档1~3的游戏时间]

	/**
	 * Cleared by update before each script run and set by triggerAction, so only one sprite action
	 * starts per run.
	 */
	private boolean actionStarted; // 本轮是否已触发精灵动作
	/**
	 * Slots are picked by instruction fields. "caction" stores Object[] tables and "cserial"
	 * stores ItemList objects. "saction", "sserial" and "csprite" cast what they read back, so a
	 * slot must hold the type the reading instruction expects.
	 */
	private Object[] actionArgs; // 行动参数表 [10个位置]

	/**
	 * Pending instructions, each a String[] whose element 0 names the instruction.
	 */
	private ItemList scriptQueue; // 脚本指令队列
	/**
	 * Set when an instruction other than if/end is dispatched. runTrigger clears it first and
	 * returns it.
	 */
	private boolean stepped; // 单步执行标志
	/**
	 * update decrements this once per call, and queued scripts run only once it is 0.
	 */
	private int delayFrames; // 延迟等待帧数

	private SceneRouter routerState;
	private InventoryMenu menuState;
	private BattleScene battleState; // 战斗场景
	private ShopScreen2 shopState; // 商店界面
	public SceneMap sceneMap; // 地图移动场景
	/**
	 * Index 0 router, 1 inventory menu, 2 shop, 3 battle, 4 map. switchState, "stage" and render's
	 * bar checks use these indices.
	 */
	private BaseScreen states[];   // 各场景数组
	/**
	 * -1 until the first switchState, so that first switch has no previous screen to notify.
	 */
	private int activeState; // 当前活动场景
	public DialogBox dialog; // 对话框

	private ConditionEvaluator conditions;  // 条件结构解释器

	/**
	 * Counted down once per render call while the black screen and its text are drawn.
	 */
	private int blackTicks; // 黑幕显示剩余时间
	public int blackCount; // 黑幕指令计数
	/**
	 * The whole "black" instruction. Its text lines start at index 2.
	 */
	private String[] blackLines;
	/**
	 * Set by showMessage, but update overwrites it with blackCount > 0 at the start of every call.
	 */
	private boolean scriptPaused; // 是否暂停脚本执行
	/**
	 * Remembers that sceneMap was deactivated for a black screen, so update toggles it only on a
	 * change.
	 */
	private boolean mapFrozen; // 地图是否已因黑幕停用
	private boolean filmMode; // 电影模式（黑边）
	/**
	 * Moves one step per render toward 7 when filmMode is on, and toward 0 when it is off. The
	 * bars are 3 pixels tall per step.
	 */
	private int filmFade; // 电影模式过渡动画值 (0~7)
	private boolean movieMode; // 影像模式（上下边框）
	/**
	 * Raised by "black" and lowered when its countdown ends. While it is above 0, update keeps the
	 * map inactive.
	 */
	public int blackLevel;  // 帘幕层级

	public Vector playersActive;  // 已上场队员列表 (Fighter 对象)
	public Vector playersInactive;  // 未上场队员列表 (Fighter 对象)

	/**
	 * Item ids from the most recent "nshop" instruction.
	 */
	public int[] shopItems;

	public boolean pendingFlag;

	/**
	 * A reused one-element wrapper, so pushScript can treat a single instruction as a list of one.
	 */
	private Object[] singleArgs; // 单元素数组(用于切换脚本参数)

// ============================================================
//  构造函数（初始化整个引擎）
// ============================================================
	public GameEngine(GameCanvas host) {
		// The stored member tag and verify count are read before any subsystem exists.
		memberTag = GameUtils.loadUtf("member");
		verifyCount = GameUtils.loadInt("verify");
		playersActive = new Vector();
		playersInactive = new Vector();
		singleArgs = new Object[1];
		lastSprite = "4*2*3";
		dataVersion = 2;
		timestamps = new long[4];
		actionArgs = new Object[10];
		scriptQueue = new ItemList(256);
		dialog = new DialogBox(this);
		conditions = new ConditionEvaluator(this);

		// host must be set before setHostPaused, which calls host.setLoading.
		this.host = host;
		this.setHostPaused(true);
		// 创建各个场景子系统，传入自身引用
		this.routerState = new SceneRouter(this);
		this.menuState = new InventoryMenu(this);
		this.shopState = new ShopScreen2(this);
		this.battleState = new BattleScene(this);
		this.sceneMap = new SceneMap(this);

		// The array order fixes the screen indices used by every switchState caller.
		this.states = new BaseScreen[5];
		states[0] = this.routerState;
		states[1] = this.menuState;
		states[2] = this.shopState;
		states[3] = this.battleState;
		states[4] = this.sceneMap;
		this.activeState = -1;
		// 将初始化脚本压入队列
		scriptQueue.clear();
		scriptQueue.add(new String[] { "init" });
		// With slot 0 the stored times are read, but loadTime sets no time base.
		loadTime(0);
		this.setHostPaused(false);
	}

// ============================================================
//  暂停/恢复状态
// ============================================================
	private void setHostPaused(boolean paused) { this.host.setLoading(paused); }

// ============================================================
//  脚本加入队列
// ============================================================
	public final boolean pushScript(Object[] script, boolean onlyEmpty) {
		// A null or empty script queues nothing and returns false. Every other call returns true.
		if (script == null || script.length < 1)
			return false;
		// A String[] is also an Object[], so without this check its strings would be queued one by
		// one. Wrapping it queues it as a single instruction.
		if (script instanceof String[]) {
			this.singleArgs[0] = script;
			script = this.singleArgs;
		}
		Object queued[] = null;
		// When the flag is true, the pending instructions are drained first. runScript pops in
		// execution order, so queued holds them in that order. They are re-added after the new
		// script, which therefore runs ahead of them. loadScene relies on this for a map's
		// pendingLoad script.
		if (onlyEmpty) {
			if (this.scriptQueue.count > 0) {
				queued = new Object[this.scriptQueue.count];

				for (int k = 0; k < queued.length; k++)
					queued[k] = this.scriptQueue.pop();

			}
		}
		for (int l = 0; l < script.length; l++)
			this.scriptQueue.add(script[l]);

		if (queued != null) {
			for (int i1 = 0; i1 < queued.length; i1++)
				this.scriptQueue.add(queued[i1]);

			return true;
		}
		return true;
	}

// ============================================================
//  角色查找
// ============================================================
	private static int indexOfPlayer(Vector list, int id) {
		// Linear search by Fighter.id. Returns the first match, or -1.
		for (int j = 0; j < list.size(); j++) {
			Fighter f = (Fighter) list.elementAt(j);
			if (f.id == id)
				return j;
		}

		return -1;
	}

// ============================================================
//  脚本执行主循环（解释器）
// ============================================================
	private void runScript() {
		// Runs until the queue is empty or an instruction breaks out. A break leaves the remaining
		// instructions for a later update or runTrigger call.
		while (this.scriptQueue.count >= 1) {
			String[] instr;
			// The if itself is consumed. When its condition is true the body simply runs, and the
			// matching "end" is skipped as a no-op.
			if ((instr = (String[]) this.scriptQueue.pop())[0].equals("if")) {
				int nesting = 1;
				// On a false condition, instructions are popped and dropped until the nesting
				// count returns to 0. For example, if A; if B; end; end drops everything through
				// the second end, because the inner if raises the count to 2.
				if (!this.conditions.evaluate(instr[1])) {
					String[] skipped;
					do {
						skipped = (String[]) this.scriptQueue.pop();
						if (skipped[0].equals("if"))
							nesting++;
						if (skipped[0].equals("end"))
							nesting--;
					} while (skipped != null && nesting != 0);
					continue;
				}
			}
			if (instr[0].equals("end"))
				continue;

				this.stepped = true;

				// halt throws away everything still queued.
				if (instr[0].equals("halt")) {
					this.scriptQueue.clear();
					break;
				}
				// say uses field 1 as the speaker sprite id and field 2 as the text. choose adds a
				// choices string in field 3, and info shows text with no speaker. All three break,
				// so the script waits while the dialog is shown.
				if (instr[0].equals("say")) {
					showMessage(Integer.parseInt(instr[1]), instr[2], null, false);
					break;
				}
				if (instr[0].equals("choose")) {
					showMessage(Integer.parseInt(instr[1]), instr[2], instr[3], false);
					break;
				}
				if (instr[0].equals("info")) {
					showMessage(-1, instr[1], null, true);
					break;
				}
				// Fields are seed, turn, background suffix and enemy count n, followed by n enemy
				// ids. An optional table after them fills openingLines and closingLines. The 14
				// delay frames let the switch settle before the script continues.
				if (instr[0].equals("fight")) {

					this.fightSeed = Integer.parseInt(instr[1]);

					this.fightTurn = Integer.parseInt(instr[2]);

					this.battleState.bgImage = new StringBuffer().append("effect_").append(instr[3]).toString();

					// Active party members are added to the battle before the enemies.
					for (int i = 0; i < this.playersActive.size(); i++)
						this.battleState.addUnit((Fighter) this.playersActive.elementAt(i));


					// For example, "fight 5 1 3 2 10 11 ..." gives background effect_3, enemies 10
					// and 11, and the optional line table in field 7.
					int monsters = Integer.parseInt(instr[4]);
					for (int k = 0; k < monsters; k++)
						this.battleState.addUnit(new Fighter(Integer.parseInt(instr[k + 5]), true));

					if (instr.length > monsters + 5) {
						Object[] lines = GameUtils.splitTable(instr[monsters + 5], '&', '@');
						String[] opening = (String[])lines[0];
						for (int l = 0; l < opening.length; l++)
							this.battleState.openingLines.add(opening[l]);

						if (lines.length > 1) {
							String[] closing = (String[])lines[1];
							for (int i1 = 0; i1 < closing.length; i1++)
								this.battleState.closingLines.add(closing[i1]);

						}
					}

					this.delayFrames = 14;

					switchState(3, 0);

					break;
				}
				// Queues the event's script behind anything already pending. continue then keeps
				// running within this same call.
				if (instr[0].equals("trigger")) {
					pushScript(Assets.getEvent(Integer.parseInt(instr[1])), false);
					continue;
				}
				if (instr[0].equals("item")) {

					int itemId = Integer.parseInt(instr[1]);
					int amount = Integer.parseInt(instr[2]);
					Item item;
					// Each item is capped at 9. For example, holding 7 and gaining 5 makes 12, so
					// only 2 are added and a message is shown. The loop still continues after the
					// message.
					if (((item = Assets.getItem(itemId)).count + amount) > 9) {

						amount = 9 - item.count;

						showMessage(-1, "\u8be5\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650", null, true);
					}
					Assets.addItem(itemId, amount);
					continue;
				}
				if (instr[0].equals("money")) {
					// The amount may be negative, but the total is floored at 0.
					this.money += Integer.parseInt(instr[1]);

					if (this.money < 0)
						this.money = 0;

					continue;
				}
				// Halts sprite 0, the hero, then yields.
				if (instr[0].equals("backward")) {
					this.sceneMap.getSprite(0).halted = true;

					break;
				}
				if (instr[0].equals("map")) {
					this.sceneMap.setViewport(Integer.parseInt(instr[1]), Integer.parseInt(instr[2]), Integer
							.parseInt(instr[3]), Integer.parseInt(instr[4]));

					continue;
				}
				if (instr[0].equals("random")) {
					this.randomValue = GameUtils.nextRandom(Integer.parseInt(instr[1]));
					continue;
				}
				if (instr[0].equals("caction")) {
					// Field 1 is the actionArgs slot (0 to 9), and field 2 is split with '/' and
					// ',' into a table.
					this.actionArgs[Integer.parseInt(instr[1])] = GameUtils.splitTable(instr[2], '/', ',');

					continue;
				}
				if (instr[0].equals("saction")) {
					this.sceneMap.getSprite(Integer.parseInt(instr[1])).scriptArgs = (Object[]) this.actionArgs[Integer
							.parseInt(instr[2])];

					break;
				}
				if (instr[0].equals("cserial")) {
					this.actionArgs[Integer.parseInt(instr[1])] = new ItemList(GameUtils.splitTable(instr[2], '/', ','));

					continue;
				}
				if (instr[0].equals("sserial")) {
					this.sceneMap.getSprite(Integer.parseInt(instr[1])).setSerial((ItemList) this.actionArgs[Integer.parseInt(instr[2])]);

					break;
				}
				if (instr[0].equals("scenter")) {

					// The map centres on this sprite from now on.
					this.sceneMap.center = this.sceneMap.getSprite(Integer.parseInt(instr[1]));

					continue;
				}
				if (instr[0].equals("pcenter")) {
					int tileX = Integer.parseInt(instr[1]);
					int tileY = Integer.parseInt(instr[2]);
					int speed = Integer.parseInt(instr[3]);
					// Tile to pixel: tile*16 + 8 horizontally and tile*16 + 12 vertically. For
					// example, tile (3, 5) gives (56, 92). Field 3 is passed as the speed. The
					// instruction breaks.
					this.sceneMap.placeAt((tileX << 4) + 8, (tileY << 4) + 12, speed);

					break;
				}
				// Takes fields 1 to 16: id, name, position, facing, speed, frame delay, range,
				// frame-set key, image suffix, controller key, serial slot, over-action, args
				// slot, and frame width and height for the sprite image.
				if (instr[0].equals("csprite")) {

					int spriteId = Integer.parseInt(instr[1]);

					String name = instr[2];
					int xPos = Integer.parseInt(instr[3]);
					int yPos = Integer.parseInt(instr[4]);
					byte facing = (byte) Integer.parseInt(instr[5]);
					byte speed = (byte) Integer.parseInt(instr[6]);
					byte frameDelay = (byte) Integer.parseInt(instr[7]);
					byte range = (byte) Integer.parseInt(instr[8]);
					FrameSet animSet = Assets.getFrameSet(instr[9]);
					String spriteName = new StringBuffer().append("sprite_").append(instr[10]).toString();

					GridWalker walker = Assets.getController(instr[11]);
					ItemList serial = (ItemList)this.actionArgs[Integer.parseInt(instr[12])];
					byte overAction = (byte) Integer.parseInt(instr[13]);

					Object[] args = (Object[]) this.actionArgs[Integer.parseInt(instr[14])];
					// Records the image name so splayer can later tell whether it is already
					// loaded.
					this.sceneMap.spriteNames.addElement(spriteName);

					Assets.loadImage("/sprite.bin", spriteName, Integer.parseInt(instr[15]), Integer.parseInt(instr[16]));

					AnimState sprite = new AnimState(spriteId, name, xPos, yPos, facing, speed, frameDelay, range, animSet, spriteName, walker, serial, overAction, args);
					sprite.init(this.sceneMap.walkGrid, this.sceneMap.gridWidth, this.sceneMap.gridHeight);

					// The sprite is added only if an equal one is not already in the list.
					if (this.sceneMap.sprites.indexOf(sprite) < 0)
						this.sceneMap.sprites.addElement(sprite);

					continue;
				}
				if (instr[0].equals("dsprite")) {
				int spriteId = Integer.parseInt(instr[1]);

				AnimState sprite;

				// An unknown sprite id is ignored. Otherwise the sprite is destroyed before it is
				// removed from the list.
				if ((sprite = this.sceneMap.getSprite(spriteId)) != null) {
					sprite.destroy();

					this.sceneMap.sprites.removeElementAt(this.sceneMap.sprites.indexOf(sprite));
				}

				continue;
				}
				if (instr[0].equals("control")) {
					this.sceneMap.getSprite(Integer.parseInt(instr[1])).setController(Assets.getController(instr[2]));
					continue;
				}
				if (instr[0].equals("msprite")) {
					int spriteId = Integer.parseInt(instr[1]);
					int tx = Integer.parseInt(instr[2]);
					int ty = Integer.parseInt(instr[3]);
					byte dir = (byte) Integer.parseInt(instr[4]);
					this.sceneMap.getSprite(spriteId).moveTo(tx, ty, dir);
					continue;
				}
				if (instr[0].equals("aplayer")) {
					int playerId = Integer.parseInt(instr[1]);
					// A player already in either list is not added again.
					if (indexOfPlayer(this.playersActive, playerId) < 0 && indexOfPlayer(this.playersInactive, playerId) < 0)
						this.playersActive.addElement(new Fighter(playerId, false));

					continue;
				}
				if (instr[0].equals("dplayer")) {
					int playerId = Integer.parseInt(instr[1]);
					int index;
					// Only the active list is searched, so a benched player stays benched.
					if ((index = indexOfPlayer(this.playersActive, playerId)) >= 0)
						this.playersActive.removeElementAt(index);

					continue;
				}
				if (instr[0].equals("fplayer")) {
					int playerId = Integer.parseInt(instr[1]);

					int index;
					// fplayer moves a player from the active list to the end of the inactive list.
					// jplayer moves one back to the end of the active list.
					if ((index = indexOfPlayer(this.playersActive, playerId)) >= 0) {
						this.playersInactive.addElement(this.playersActive.elementAt(index));

						this.playersActive.removeElementAt(index);
					}

					continue;
				}
				if (instr[0].equals("jplayer")) {
					int playerId = Integer.parseInt(instr[1]);

					int index;
					if ((index = indexOfPlayer(this.playersInactive, playerId)) >= 0) {
						this.playersActive.addElement(this.playersInactive.elementAt(index));

						this.playersInactive.removeElementAt(index);
					}

					continue;
				}
				if (instr[0].equals("sanimation")) {
							FrameSet frames;
					// An unknown frame-set key changes nothing. On success the key is kept in
					// lastSprite, which saveGame writes out.
					if ((frames = Assets.getFrameSet(instr[1])) != null) {

						this.sceneMap.getSprite(0).setAnimation(frames);

						this.lastSprite = instr[1];
					}
					continue;
				}
				if (instr[0].equals("splayer")) {
					// spriteName is updated even when there is no hero. The image, with 16x24
					// frames, is loaded only the first time its name is seen.
					this.spriteName = new StringBuffer().append("sprite_").append(instr[1]).toString();

					String name = this.spriteName;
					AnimState hero;

					if ((hero = this.sceneMap.getSprite(0)) != null) {
						hero.spriteName = name;
						if (this.sceneMap.spriteNames.indexOf(name) == -1) {
							Assets.loadImage("/sprite.bin", name, 16, 24);
							this.sceneMap.spriteNames.addElement(name);
						}
					}
					continue;
				}
				if (instr[0].equals("state")) {
					refreshPlayers(Integer.parseInt(instr[1]), Integer.parseInt(instr[2]));
					continue;
				}
				if (instr[0].equals("init")) {

					// The host stays in loading mode while the frame sets, controllers, four data
					// files and images are loaded.
					this.setHostPaused(true);
					Assets.registerFrameSet("1*1*1", new FrameSet("1*1*1"));
					Assets.registerFrameSet("1*1*2", new FrameSet("1*1*2"));
					Assets.registerFrameSet("4*1*1", new FrameSet("4*1*1"));
					Assets.registerFrameSet("4*2*2", new FrameSet("4*2*2"));
					Assets.registerFrameSet("4*2*3", new FrameSet("4*2*3"));
					Assets.registerController("still", new GridWalker(this));
					Assets.registerController("manual", new ManualSprite(this));
					Assets.registerController("auto", new RandomWalkAi(this));
					Assets.registerController("serial", new ScriptCommandRunner(this));
					// Each data file is read through the shared GameUtils.resourceStream, which is
					// nulled after use before the next file is opened.
					GameUtils.openResource("/event.bin", -1);
					Assets.loadEvents(GameUtils.resourceStream);
					GameUtils.resourceStream = null;
					System.gc();

					GameUtils.openResource("/property.bin", -1);
					Assets.loadProperties(GameUtils.resourceStream);
					GameUtils.resourceStream = null;
					System.gc();

					GameUtils.openResource("/item.bin", -1);
					Assets.loadItems(GameUtils.resourceStream);
					GameUtils.resourceStream = null;
					System.gc();

					GameUtils.openResource("/item2.bin", -1);
					Assets.loadExtraItems(GameUtils.resourceStream);
					GameUtils.resourceStream = null;
					System.gc();
					Assets.loadImage("/other/50.png", "charface", 40, 44);
					Assets.loadImage("/other/51.png", "itemface", 36, 35);
					System.gc();
					Assets.loadImage("/other/20.png", "itemicon", 16, 16);
					Assets.loadImage("/other/21.png", "flag", 9, 9);
					Assets.loadImage("/other/22.png", "star", 11, 12);
					Assets.loadImage("/other/40.png", "ascii", 8, 16);
					Assets.loadImage("/other/41.png", "statenum", 5, 7);
					Assets.loadImage("/other/42.png", "goodsnum", 8, 11);
					Assets.loadImage("/other/27.png", "border", 14, 14);
					System.gc();
					this.setHostPaused(false);

					// The first init enters screen 0 in mode 0 and sets GameCanvas.started. Any
					// later init, after a reset, uses mode 1.
					if (GameCanvas.started)
						this.switchState(0, 1);
					else {
						this.switchState(0, 0);
						GameCanvas.started = true;
					}

					break;
				}
				if (instr[0].equals("stage")) {
					switchState(Integer.parseInt(instr[1]), Integer.parseInt(instr[2]));
					continue;
				}
				if (instr[0].equals("scene")) {
					loadScene(Integer.parseInt(instr[1]), Integer.parseInt(instr[2]), Integer.parseInt(instr[3]), Integer.parseInt(instr[4]));
					continue;
				}
				// Field 1 is the number of render frames, and fields 2 and on are the text lines.
				// blackCount > 0 keeps update from running the queue until render finishes the
				// countdown.
				if (instr[0].equals("black")) {
					this.blackTicks = Integer.parseInt(instr[1]);
					this.blackLines = instr;
					this.blackCount++;
					this.blackLevel++;
					break;
				}
				if (instr[0].equals("save")) {
					// On failure the error text is shown and the script yields. On success it
					// carries on.
					String error = saveGame(Integer.parseInt(instr[1]), null);
					if (error != null) {
						showMessage(-1, error, null, true);
						break;
					}
					continue;
				}
				if (instr[0].equals("load")) {
					// The returned error text, if any, is not shown.
					loadGame(Integer.parseInt(instr[1]), null);
					continue;
				}
				if (instr[0].equals("reset")) {
					host.unloadGame();

					break;
				}
				if (instr[0].equals("shop")) {
					openShop(instr);
					break;
				}
				if (instr[0].equals("magic")) {
					// Field 1 "1" means learn, anything else means forget. Field 2 is the player
					// id and field 3 the skill id.
					setPlayerItem(Integer.parseInt(instr[2]), instr[1].equals("1"), Integer.parseInt(instr[3]));
					continue;
				}
				if (instr[0].equals("equip")) {
					int playerId = Integer.parseInt(instr[1]);
					int index;

					// Only active party members can be equipped.
					if ((index = indexOfPlayer(this.playersActive, playerId)) != -1) {
						Fighter fighter = (Fighter) this.playersActive.elementAt(index);

						Item item = Assets.getItem(Integer.parseInt(instr[2]));

						fighter.equip(item, true);
					}
					continue;
				}
				if (instr[0].equals("psound")) {
					SoundManager.getInstance().play(instr[1], Integer.parseInt(instr[2]));
					continue;
				}
				if (instr[0].equals("ssound")) {
					SoundManager.getInstance().stop();
					continue;
				}
				if (instr[0].equals("csound")) {
					SoundManager.getInstance().playEffect(Integer.parseInt(instr[1]));
					continue;
				}
				if (instr[0].equals("delay")) {

					// The script yields, and update counts these frames down before the queue runs
					// again.
					this.delayFrames = Integer.parseInt(instr[1]);

					break;
				}
				if (instr[0].equals("show")) {
					this.sceneMap.getSprite(Integer.parseInt(instr[1])).visible = instr[2].equals("1");
					continue;
				}
				if (instr[0].equals("film")) {
					this.filmMode = instr[1].equals("1");
					continue;
				}
				if (instr[0].equals("movie")) {
					this.movieMode = instr[1].equals("1");
					continue;
				}


					// Matches any name ending in "levelup". With no continue after the level-up,
					// the remaining checks are tested and the loop continues at the bottom.
					if (instr[0].endsWith("levelup")) {
						int playerId = Integer.parseInt(instr[1]);
						int index;
						if ((index = indexOfPlayer(this.playersActive, playerId)) == -1)
							continue;

						levelUpPlayer((Fighter) this.playersActive.elementAt(index));
					}
					if (instr[0].endsWith("push")) {
						AnimState hero = this.sceneMap.getSprite(0);
						AnimState pushed = this.sceneMap.getSprite(Integer.parseInt(instr[1]));

						// The pushed sprite moves one tile away from the hero, and the x
						// difference decides first. For example, hero (2,5) and sprite (3,5) give
						// target (4,5). If both are on the same tile, the target equals the
						// current tile.
						int targetX = pushed.tileX;

						int targetY = pushed.tileY;

						if (hero.tileX < targetX)
							targetX++;
						else if (hero.tileX > targetX)
							targetX--;
						else if (hero.tileY < targetY)
							targetY++;
						else if (hero.tileY > targetY)
							targetY--;

						if (GameUtils.isWalkable(pushed, targetX, targetY))
							pushed.moveTo(targetX, targetY, pushed.direction);
					}
					if (instr[0].equals("reg") || instr[0].equals("register")) {
						updateVerify(true);
						continue;
					}
					if (instr[0].equals("buy")) {
						updateVerify(false);
						continue;
					}
					if (instr[0].equals("nshop")) {

						loadShopItems(instr);

						break;
					}
					if (instr[0].equals("break")) {
						// Every active player is refilled to full hp and mp before the party is
						// written.
						refreshPlayers(-1, -1);

						// Writes a header string and then saveGame's fields into one buffer,
						// stored as the "save" record. Success queues a message and "reset", and
						// any failure queues only a message.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
						DataOutputStream dos = new DataOutputStream(baos);
						try {
							dos.writeUTF("\u5f69\u8679\u57ce\u5821\u5b58\u6863");
							String error = this.saveGame(0, dos);
							if (error != null)
								throw new RuntimeException();
							byte[] bs = baos.toByteArray();
							if (!GameUtils.saveRecord("save", bs, bs.length, true))
								throw new RuntimeException();
							this.pushScript(new String[] { "info", "\u4fdd\u5b58\u6570\u636e\u6210\u529f" }, false);
							this.pushScript(new String[] { "reset" }, false);
							break;
						} catch (Exception e) {
							this.pushScript(new String[] { "info", "\u4fdd\u5b58\u6570\u636e\u5931\u8d25" }, false);
							break;
						}
					}
					if (instr[0].equals("continue")) {
						try {
							// Reads the "save" record and discards its header string. loadGame
							// with a stream does not rebuild the scene, so a map screen switch and
							// a "scene" load at the saved position are queued instead.
							byte bs[] = GameUtils.loadRecordFrom("save", "Example Games", "\u5f69\u8679\u57ce\u58212");
							DataInputStream dis;
							(dis = new DataInputStream(new ByteArrayInputStream(bs))).readUTF();
							if (this.loadGame(0, dis) != null)
								throw new RuntimeException();
							GameUtils.setTimeBase(0L);
							this.pushScript(new String[] { "stage", "4", "0" }, false);

							this.pushScript(new String[] { "scene", String.valueOf(this.savedMapId), String
									.valueOf(this.savedHeroX), String.valueOf(this.savedHeroY), String.valueOf(this.savedFacing) }, false);
							break;
						} catch (Exception e) {
							this.pushScript(new String[] { "info", "\u5ef6\u7eed\u5b58\u6863\u5931\u8d25" }, false);
							this.pushScript(new String[] { "reset" }, false);
							break;
						}
					}


					// Names that match no check are ignored.
					continue;
			}
		}

	/**
	 * Item ids come from instr[1..]. State 0 is then entered in mode 6.
	 */
	private void loadShopItems(String[] instr) {
		// For example, "nshop 5 8" gives shopItems {5, 8}.
		this.shopItems = new int[instr.length - 1];
		for (int t = 1; t < instr.length; t++) {
			this.shopItems[t - 1] = Integer.parseInt(instr[t]);
		}
		switchState(0, 6);
	}


	/**
	 * Uses primaryId with type 1 when it is present, otherwise secondaryId with type 2.
	 */
	private void updateVerify(boolean verifyAction) {
		String accountId;
		int verifyType;

		if (Assets.primaryId != null) {
			accountId = Assets.primaryId;
			verifyType = 1;
		} else {
			accountId = Assets.secondaryId;
			verifyType = 2;
		}

		// 以下拼出的注册串未被使用
		if (!Assets.customFormat) {
			new StringBuffer(String.valueOf(accountId)).append("regI0000000000000001I").append(Assets.channel)
					.append("I").append(Assets.tag).toString();
		} else {
			if (Assets.appendTag) {
				accountId = new StringBuffer(String.valueOf(accountId))
						.append(Assets.tag)
						.toString();
			}

			if (Assets.appendChannel) {
				new StringBuffer(String.valueOf(accountId))
						.append("I")
						.append(Assets.channel)
						.toString();
			}
		}
		// verified is always true here, so verifyAction alone decides the update. For example,
		// "reg" with a primary id adds 1 to verifyCount and stores it, while "buy" stores nothing.
		this.verified = true;


		if (this.verified && verifyAction) {
			this.verifyCount += verifyType;
			GameUtils.saveInt("verify", this.verifyCount);
		}

	}

	/**
	 * When learn is true, skillId goes into the first slot holding 0, and nothing happens if none
	 * is free. When false, the first slot holding skillId is cleared. Only active players are
	 * affected.
	 */
	public final void setPlayerItem(int playerId, boolean learn, int skillId) {
		int index;
		if ((index = indexOfPlayer(this.playersActive, playerId)) != -1) {
			Fighter fighter = (Fighter) this.playersActive.elementAt(index);

			int slot;
			if (learn) {
				// A slot holding 0 counts as empty.
				if ((slot = indexOfItem(fighter.skills, 0)) >= 0)
					fighter.skills[slot] = (short) skillId;
			} else if ((slot = indexOfItem(fighter.skills, skillId)) >= 0)
				fighter.skills[slot] = 0;
		}
	}

	/**
	 * Returns the first index holding id, or -1.
	 */
	private static int indexOfItem(short[] list, int id) {
		for (int j = 0; j < list.length; j++) {
			if (list[j] == id)
				return j;
		}

		return -1;
	}

	private void openShop(String[] param) {
		// Field 1 equal to 0 means buy mode, with goods ids from field 2 on. For example, "shop 0
		// 3 7" gives {3, 7}. Any other value means sell mode, and goodsIds is left as it was.
		if (Integer.parseInt(param[1]) == 0) {
			this.shopState.buyMode = true;
			int goodsIds[] = new int[param.length - 2];
			for (int j = 2; j < param.length; j++)
				goodsIds[j - 2] = Integer.parseInt(param[j]);

			this.shopState.goodsIds = goodsIds;
		} else {
			this.shopState.buyMode = false;
		}
		switchState(2, 0);
	}


	/**
	 * hp or mp of 0 or more sets that value. -1 refills from column 3 of stat 2 or 4. Other
	 * negatives leave the value unchanged. isDown becomes false in both hp branches.
	 */
	public final void refreshPlayers(int hp, int mp) {
		// Only the active party is refreshed.
		for (int j = 0; j < this.playersActive.size(); j++) {
			Fighter player = (Fighter) this.playersActive.elementAt(j);
			if (hp >= 0) {
				player.setStat(Fighter.STAT_HP, 0, hp, true);

				player.isDown = false;
			}

			if (hp == -1) {
				// Column 3 of the max stat is the total that levelUpPlayer recomputes from columns
				// 0 to 2.
				player.setStat(Fighter.STAT_HP, 0, player.getStat(Fighter.STAT_MAX_HP, 3), true);

				player.isDown = false;
			}

			if (mp >= 0)
				player.setStat(Fighter.STAT_MP, 0, mp, true);

			if (mp == -1)
				player.setStat(Fighter.STAT_MP, 0, player.getStat(Fighter.STAT_MAX_MP, 3), true);
		}
	}

	private void loadScene(int mapIndex, int startX, int startY, int facing) {
		// Reads this map's entry from /scene.bin while the host shows loading.
		this.setHostPaused(true);
		GameUtils.openResource("/scene.bin", mapIndex);
		this.sceneMap.loadMap(GameUtils.resourceStream, mapIndex, startX, startY, facing);
		this.mapFrozen = false;
		// The map's load script is queued ahead of anything still pending.
		if (this.sceneMap.pendingLoad != null)
			pushScript(this.sceneMap.pendingLoad, true);

		GameUtils.resourceStream = null;
		System.gc();

		// Input is cleared so keys pressed during loading are dropped.
		Input.clear();
		this.setHostPaused(false);
	}

	// 切换到新的状态
	public final void switchState(int newState, int mode) {
		// The host's loading flag follows the new screen's pauseHost during the switch and is
		// always cleared at the end.
		this.setHostPaused(this.states[newState].pauseHost);
		if (this.activeState != -1) {
			// The old screen is notified before the new one gets its mode. Switching to the same
			// index notifies that screen twice, first with false and then with true.
			this.states[this.activeState].onSwitch(false, mode);
		}

		this.states[newState].mode = mode;
		this.states[newState].onSwitch(true, mode);
		this.activeState = newState;
		Input.clear();
		this.setHostPaused(false);
	}

	public final void showMessage(int spriteId, String text, String choices, boolean info) {
		String name = null;
		// A negative id shows the text with no speaker name.
		if (spriteId >= 0)
			name = this.sceneMap.getSprite(spriteId).name;

		this.dialog.show(name, text, choices, info);

		this.scriptPaused = true;
	}

	/**
	 * Returns null on success or an error text. With no stream, the save is checked, written to
	 * record "record"+slot and timestamped. With a stream, the same fields go into it with no
	 * checks and no record.
	 */
	public final String saveGame(int slot, DataOutputStream stream) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
		DataOutputStream dos = null;
		if (stream == null)
			dos = new DataOutputStream(baos);

		AnimState hero = this.sceneMap.getSprite(0);
		if (stream == null) {
			if (!this.sceneMap.canSave)
				return "\u6b64\u573a\u666f\u4e0d\u80fd";

			// blockedTiles holds flat x,y pairs. For example, {4,7,10,2} forbids saving on (4,7)
			// and (10,2).
			for (int j = 0; j < (this.sceneMap.blockedTiles.length / 2); j++) {
				if ((hero.tileX == this.sceneMap.blockedTiles[(j << 1)]) && (hero.tileY == this.sceneMap.blockedTiles[((j << 1) + 1)]))
					return "\u6b64\u4f4d\u7f6e\u4e0d\u80fd";
			}

			baos = new ByteArrayOutputStream(10240);
			dos = new DataOutputStream(baos);
		} else {
			dos = stream;
		}

		try {
			Vector parties[] = { this.playersActive, this.playersInactive };
			for (int k = 0; k < parties.length; k++) {
				dos.writeInt(parties[k].size());

				for (int i1 = 0; i1 < parties[k].size(); i1++) {
					Fighter fighter = (Fighter) parties[k].elementAt(i1);

					dos.writeInt(fighter.id);

					fighter.save(dos);
				}

			}

			// The flag tells Assets whether this is a stream save rather than a slot save.
			Assets.writeAssets(dos, stream != null);

			Assets.writeExtra(dos);

			dos.writeInt(this.money);

			dos.writeUTF(this.lastSprite);

			dos.writeUTF(this.spriteName);

			dos.writeByte(this.dataVersion);

			// The map id and hero tile X, tile Y and facing are written in the order loadGame
			// reads them into the saved* fields.
			dos.writeInt(this.sceneMap.mapId);

			dos.writeInt(hero.tileX);

			dos.writeInt(hero.tileY);

			dos.writeInt(hero.facing);

			dos.writeInt(this.sceneMap.mapTimer);

			if (stream == null) {
				byte[] data = baos.toByteArray();
				boolean success = GameUtils.saveRecord(new StringBuffer().append("record").append(slot).toString(), data, data.length, false);
				// The time is stamped and the cache cleared even when writing the record failed.
				this.saveTime(slot);
				Assets.clearCache();
				if (!success)
					return "\u6587\u4ef6\u9519\u8bef";
			}
		} catch (Exception e) {
			return "\u5b58\u6863\u5931\u8d25";
		}

		return null;
	}

	/**
	 * Reads fields in the same order saveGame writes them. The saved map id, hero X, hero Y and
	 * facing land in savedMapId, savedHeroX, savedHeroY and savedFacing. Each player list is
	 * emptied just before its entries are read.
	 */
	public final String loadGame(int slot, DataInputStream stream) {
		try {
			DataInputStream dis = null;
			if (stream != null) {
				dis = stream;
			} else {
				byte[] data;
				// A missing or empty record gives an error before any state is changed.
				if ((data = GameUtils.loadRecord(new StringBuffer().append("record").append(slot).toString())) == null || data.length < 1)
					return "\u65e0\u6548\u5b58\u6863";

				dis = new DataInputStream(new ByteArrayInputStream(data));
			}
			Vector parties[] = { this.playersActive, this.playersInactive };
			for (int j = 0; j < parties.length; j++) {
				int count = dis.readInt();
				parties[j].removeAllElements();

				for (int id = 0; id < count; id++) {
					Fighter fighter;
					(fighter = new Fighter(dis.readInt(), false)).load(dis);

					parties[j].addElement(fighter);
				}
			}
			Assets.readAssets(dis, stream != null);

			Assets.readExtra(dis, stream != null);

			this.money = dis.readInt();

			this.lastSprite = dis.readUTF();

			this.spriteName = dis.readUTF();

			this.dataVersion = dis.readByte();

			this.savedMapId = dis.readInt();

			this.savedHeroX = dis.readInt();

			this.savedHeroY = dis.readInt();

			this.savedFacing = dis.readInt();

			this.savedMapTimer = dis.readInt();

			// Only a slot load rebuilds the scene here. The timer is restored after loadScene, and
			// the slot's play time becomes the time base.
			if (stream == null) {
				this.switchState(4, 0);
				this.loadScene(this.savedMapId, this.savedHeroX, this.savedHeroY, this.savedFacing);
				this.sceneMap.mapTimer = this.savedMapTimer;
				this.loadTime(slot);
			}
		} catch (Exception e) {
			return "\u8bfb\u6863\u5931\u8d25";
		}
		return null;
	}

	public final void saveTime(int slot) {
		// For example, slot 2 stores the elapsed time in entry 2 and the value 2 in entry 0.
		this.timestamps[slot] = GameUtils.getElapsedTime();
		this.timestamps[0] = slot;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int t = 0; t < (this.timestamps.length); t++) {
				// Each stored value is made non-negative before it is written.
				this.timestamps[t] = Math.abs(this.timestamps[t]);
				dos.writeLong(this.timestamps[t]);
			}
		} catch (Exception e) {
		}
		byte[] bs = baos.toByteArray();
		GameUtils.saveRecord("time", bs, bs.length, false);
	}

	private void loadTime(int slot) {
		byte[] bs;
		// With no "time" record, the timestamps stay as they are and no time base is set.
		if ((bs = GameUtils.loadRecord("time")) != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bs);
			DataInputStream dis = new DataInputStream(bais);
			try {
				for (int j = 0; j < this.timestamps.length; j++)
					this.timestamps[j] = dis.readLong();
			} catch (Exception e) {
				// A short or damaged record resets the time base to 0.
				GameUtils.setTimeBase(0L);
			}
			if (slot > 0)
				GameUtils.setTimeBase(this.timestamps[slot]);
		}
	}

	/**
	 * Only the first call after a script run that starts an action is honoured. The sprite acts
	 * only when it has non-empty scriptArgs.
	 */
	public final void triggerAction(int spriteId, int dir) {
		if (!this.actionStarted) {
			AnimState sprite;

			// The sprite looked up must exist, since its scriptArgs is read straight away.
			if ((sprite = this.sceneMap.getSprite(spriteId)).scriptArgs != null
					&& sprite.scriptArgs.length > 0) {
				this.actionStarted = true;
				sprite.startAction(dir);
			}
		}
	}

	public final boolean runTrigger(int eventType, int param) {

		// Queues the map's script for this event type and parameter, then runs the queue at once,
		// ignoring pause and delay. Anything already queued runs too.
		pushScript(this.sceneMap.getTriggerAt(eventType, param), false);

		this.stepped = false;

		runScript();

		// True when at least one instruction other than if/end ran.
		return this.stepped;
	}

	/**
	 * scriptPaused is recomputed from blackCount every update, so the script waits only while a
	 * black screen is counted or delay frames remain. actionStarted is cleared before each run so
	 * triggerAction fires once per run.
	 */
	public final void update() {
		this.scriptPaused = this.blackCount > 0;

		if (this.delayFrames > 0)
			this.delayFrames--;

		if (!this.scriptPaused && this.delayFrames == 0 && this.scriptQueue.count > 0) {
			this.actionStarted = false;
			runScript();
		}

		// mapFrozen records that the map was switched off, so setActive is called only when
		// blackLevel changes between zero and nonzero.
		if (this.blackLevel > 0 && !this.mapFrozen) {
			this.sceneMap.setActive(false);

			this.mapFrozen = true;
		}

		if (this.blackLevel == 0 && this.mapFrozen) {
			this.sceneMap.setActive(true);

			this.mapFrozen = false;
		}

		// Every active screen is updated, not only activeState.
		for (int k = 0; k < this.states.length; k++) {
			if (this.states[k] != null && this.states[k].active) {
				this.states[k].update();
			}

		}
		this.dialog.tick();
	}

	public final void render(Graphics graphics) {
		// The screen area is 176x220.
		graphics.setClip(0, 0, 176, 220);

		for (int j = 0; j < this.states.length; j++) {
			if (this.states[j] != null && this.states[j].active) {
				this.states[j].paint(graphics);
			}

		}
		if (this.filmMode)
			this.filmFade++;
		else
			this.filmFade--;

		// For example, after three render calls with filmMode on from 0, filmFade is 3 and each
		// bar is 9 pixels tall.
		this.filmFade = GameUtils.clamp(this.filmFade, 7);

		// The film bars and movie bars are drawn only over the map screen (index 4).
		if (this.filmFade > 0 && this.activeState == 4) {
			int barHeight = (this.filmFade * 3);

			graphics.setColor(0);

			graphics.fillRect(0, 0, 176, barHeight);

			graphics.fillRect(0, (220 - barHeight), 176, barHeight);
		}
		if (this.movieMode && (this.activeState == 4)) {
			graphics.setColor(0);

			// Each bar is 62 pixels tall, leaving a 96-pixel band in the middle.
			graphics.fillRect(0, 0, 176, 62);

			graphics.fillRect(0, (220 - 62), 176, 62);
		}
		// The dialog is drawn over the bars, but the black screen below is drawn over everything,
		// the dialog included.
		this.dialog.paint(graphics);
		// Counts down once per render, not per update. The lines come from instr[2..] and are
		// centred in a block 18 pixels per line, drawn 16 apart. For example, with 3 lines
		// blockHeight is 54 and they start at Y 83, 99 and 115.
		if (this.blackTicks > 0) {
			graphics.setColor(0);

			graphics.fillRect(0, 0, 176, 220);

			graphics.setColor(0xFFFFFF);

			int blockHeight = (18 * (this.blackLines.length - 2));

			for (int i1 = 2; i1 < this.blackLines.length; i1++) {
				GameUtils.drawWrappedText(this.blackLines[i1], 999, 0, 0, graphics, ((176
						- GameUtils.textWidth(this.blackLines[i1])) / 2), ((((220 - blockHeight) / 2) + ((i1 - 2) << 4))));
			}

			this.blackTicks--;

			// When the countdown ends, blackCount and blackLevel drop, so update can resume the
			// script and reactivate the map.
			if (this.blackTicks <= 0) {
				this.blackCount--;

				this.blackLevel--;

				this.blackLines = null;
			}
		}
	}

	/**
	 * Raises stat 0 and then grows the other stats. The level read back from stat 0 must not be 0,
	 * because the stat 2 and 4 formulas divide by it.
	 */
	private void levelUpPlayer(Fighter player) {
		player.setStat(0, 0, 1, false);

		player.setStat(1, 4, 0, true);

		// Field 1 column 0 is set from GameUtils.calcExperience of the new stat 0 value.
		player.setStat(1, 0, GameUtils.calcExperience(player.getStat(0, 0)), true);

		int level = player.getStat(0, 0);

		int base = player.getStat(Fighter.STAT_MAX_HP, 0);

		// For example, with base 100 and level 2, 100*3/60 is 5, so the new value is 106. Stat 4
		// follows the same rule with 28 instead of 30.
		player.setStat(Fighter.STAT_MAX_HP, 0, ((base + (((base * (level + 1)) / (level * 30)) + 1))), true);

		base = player.getStat(Fighter.STAT_MAX_MP, 0);

		player.setStat(Fighter.STAT_MAX_MP, 0, ((base + (((base * (level + 1)) / (level * 28)) + 1))), true);

		// For example, stat 6 at 50 becomes 50*103/100 + 2 = 53.
		player.setStat(6, 0, ((((player.getStat(6, 0) * 103) / 100) + 2)), true);

		player.setStat(7, 0, ((((player.getStat(7, 0) * 103) / 100) + 1)), true);

		player.setStat(8, 0, ((((player.getStat(8, 0) * 103) / 100) + 1)), true);

		player.setStat(9, 0, ((((player.getStat(9, 0) * 102) / 100) + 1)), true);

		player.setStat(10, 0, ((((player.getStat(10, 0) * 103) / 100) + 1)), true);

		// Column 3 of every stat from index 2 is rebuilt as (column 0 + column 1) * column 2 /
		// 100. For example, 100, 20 and 110 give 132.
		for (int statIndex = 2; statIndex < player.stats.length; statIndex++) {
			int[] stat;

			(stat = player.stats[statIndex])[3] = ((stat[0] + stat[1])
					* stat[2] / 100);
		}

		// Hp and mp are refilled to the new column-3 maxima.
		player.setStat(Fighter.STAT_HP, 0, player.getStat(Fighter.STAT_MAX_HP, 3), true);

		player.setStat(Fighter.STAT_MP, 0, player.getStat(Fighter.STAT_MAX_MP, 3), true);

		player.isDown = false;

		// 每两项为一组：[等级, 物品编号]
		short[] learnTable = Fonts.levelSkills[player.id];

		// Each table pair whose level equals the new level teaches Item.id of the listed item. The
		// pairs are checked in table order.
		for (int k = 0; k < learnTable.length; k += 2) {
			if (learnTable[k] == level) {

				Item item = Assets.getItem(learnTable[k + 1]);

				setPlayerItem(player.id, true, item.id);
			}
		}
	}

	/**
	 * Receives setLoading calls through setHostPaused and unloadGame from the "reset" instruction.
	 */
	public GameCanvas host;
}
