/*
 * Drives real fights through GameDriver: a script row such as "fight ..." or a talk on the map
 * opens the battle (state 3), and the helpers below press keys or step frames until a party member
 * waits for a command or the map (state 4) is back. The battle's private fields are read by
 * reflection to see whose turn it is, what was selected and what the log holds. Each test starts
 * from a new game, and draws fixes the random numbers so that damage, dodges and critical hits
 * come out the same on every run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Jobs 17, 18 and 29: fights, their end, and the end screen. */
public class BattleTest {
	private GameEngine engine;
	private BattleScene battle;
	private Fighter hero;

	@Before
	public void newGame() {
		GameDriver.start();
		GameDriver.newGame();
		engine = GameDriver.engine();
		battle = (BattleScene) GameDriver.state(3);
		hero = (Fighter) engine.playersActive.elementAt(0);
	}

	/**
	 * Makes GameUtils.nextRandom draw these values first (nextRandom(n) is |nextInt()| % n), then
	 * always the last one.
	 */
	private static void draws(final int... values) {
		// The field is replaced, so the fixed values hold until the next draws call.
		GameDriver.set(GameUtils.class, "random", new Random() {
			private int next;

			public int nextInt() {
				// The index stops at the last value, so draws(99, 0, 20) yields 99, 0, 20, 20, 20
				// and so on, and a single value repeats for good.
				return values[next < values.length - 1 ? next++ : next];
			}
		});
	}

	private ItemList list(String name) {
		return (ItemList) GameDriver.get(battle, name);
	}

	private Fighter unit(int index) {
		return (Fighter) list("units").get(index);
	}

	private boolean waitingForCommand() {
		// A command is awaited only when an actor is chosen, no action is under way, and no
		// dialog, popup or log line is left to show; any of these means the battle still needs
		// frames or key presses.
		return GameDriver.get(battle, "actor") != null && ((Integer) GameDriver.get(battle, "actionType")).intValue() == 0
				&& !engine.dialog.isOpen() && GameDriver.get(battle, "popup") == null && list("log").count == 0;
	}

	/** Runs the battle until a party member waits for a command, or until the map is back. */
	private void untilCommand() {
		// At most 600 rounds, each one key press or one frame, so a battle that stalls fails the
		// test instead of hanging it.
		for (int i = 0; i < 600; i++) {
			if (GameDriver.activeState() != 3 || waitingForCommand()) return;
			// Since && binds tighter than ||, this reads as dialog open, or log lines with no
			// popup; log lines are paged with key 4 only once the popup is gone.
			if (engine.dialog.isOpen() || list("log").count > 0 && GameDriver.get(battle, "popup") == null) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.step(1);
			}
		}
		throw new AssertionError("the battle does not go on");
	}

	/** Attacks with whoever acts until the battle has finished, and keeps its log. */
	private void winAndKeepTheLog() {
		// The loop stops as soon as finished turns true, before the closing log is paged away.
		while (!((Boolean) GameDriver.get(battle, "finished")).booleanValue()) {
			// Rows 0 and 0 pick the first command and then the first target; the first test shows
			// that command to be the attack.
			if (waitingForCommand()) command(0, 0);
			else if (engine.dialog.isOpen() || list("log").count > 0 && !((Boolean) GameDriver.get(battle, "finished")).booleanValue()
					&& GameDriver.get(battle, "popup") == null) GameDriver.press(GameDriver.FIRE);
			else GameDriver.step(1);
		}
	}

	/** Picks the row of list 0, then that many rows down in each later list, each with key 4. */
	private void command(int... rows) {
		// Each list is assumed to open with its cursor on row 0, so rows[i] presses of down reach
		// row rows[i].
		for (int i = 0; i < rows.length; i++) {
			GameDriver.press(GameDriver.DOWN, rows[i]);
			GameDriver.press(GameDriver.FIRE);
		}
	}

	private void fight(String row) {
		GameDriver.run(row);
		// 16 frames let the switch into the battle finish before the state is checked.
		GameDriver.step(16);
		assertEquals(3, GameDriver.activeState());
		untilCommand();
	}

	@Test
	public void aFightOpensWithItsLinesAndTheCommandsActOnTheChosenTarget() {
		GameDriver.run("scene 2 5 7 0");
		GameDriver.walk(GameDriver.UP, 4);
		GameDriver.talk();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(16);
		assertEquals(3, GameDriver.activeState());
		// The battle plays its own track while it runs.
		assertEquals("2.mid", SoundManager.getInstance().currentBgm);
		while (!engine.dialog.isOpen()) GameDriver.press(GameDriver.FIRE);
		assertEquals("你是谁", GameDriver.dialogText());
		// Fixed before the first turn, so the hit on the bat below is the same on every run.
		draws(20);
		untilCommand();
		assertEquals(hero, GameDriver.get(battle, "actor"));
		// attack, then the second target: the bat, struck for (25 - 5) * 11 / 10
		command(0, 1);
		assertEquals(unit(2), ((java.util.Vector) GameDriver.get(battle, "selected")).elementAt(0));
		untilCommand();
		assertEquals(50 - 22, unit(2).getStat(3, 0));
	}

	@Test
	public void victoryGivesExperienceSilverAndDropsAndLevelsUpWithANewSpell() {
		draws(20);
		fight("fight 0 1 1 1 2");
		winAndKeepTheLog();
		untilCommand();
		assertEquals(4, GameDriver.activeState());
		assertEquals(1, engine.battleWon);
		// A new game starts with 100 silver and three of item 1, so 115 and 4 mean 15 silver and
		// one drop from this fight.
		assertEquals(115, engine.money);
		assertEquals(4, Assets.getItem(1).count);
		assertEquals(1, hero.getStat(0, 0));
		assertEquals(20, hero.getStat(1, 4));
		fight("fight 0 1 1 1 3");
		winAndKeepTheLog();
		// key 4 pages the log four lines at a time
		assertEquals(6, list("log").count);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(2, list("log").count);
		untilCommand();
		// 55 of the 30 needed: level 2, and the 25 left count towards the 50 of the next level
		assertEquals(2, hero.getStat(0, 0));
		assertEquals(25, hero.getStat(1, 4));
		assertEquals(50, hero.getStat(1, 0));
		assertEquals(106, hero.getStat(2, 0));
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
		assertTrue(hasSkill(hero, 22));
		assertEquals(1, Assets.getItem(4).count);
	}

	private static boolean hasSkill(Fighter fighter, int id) {
		for (int i = 0; i < fighter.skills.length; i++) {
			if (fighter.skills[i] == id) return true;
		}
		return false;
	}

	@Test
	public void theWholePartyDownShowsTheGameOverScreenThenTheTitle() {
		GameDriver.run("state 1 -1");
		draws(20);
		fight("fight 0 1 1 1 3");
		// With the whole party down, the title router shows the end screen with result 0; the
		// cleared screen in the next test has result 1.
		assertTrue(GameDriver.routerScreen(engine) instanceof GameEndScreen);
		assertEquals(0, GameDriver.get(GameDriver.routerScreen(engine), "result"));
		// The end screen goes on to a fresh engine by itself, so engine() may turn null; at most
		// 40 frames are stepped while it has not.
		for (int i = 0; i < 40 && GameDriver.engine() != null; i++) GameDriver.step(1);
		// The game's own loop is resumed to the title and paused again for the next test.
		GameDriver.toTitle();
	}

	@Test
	public void theStorysEndWithTheLeaderStandingShowsTheClearedScreen() {
		GameDriver.run("stage 0 2");
		assertEquals(1, GameDriver.get(GameDriver.routerScreen(engine), "result"));
	}

	@Test
	public void fleeingReturnsToTheMapWhereTheFightAllowsIt() {
		draws(20);
		// With 1 as its first argument the fight lets the party flee; the same row with 0 later
		// does not.
		fight("fight 1 1 1 1 2");
		// Row 3 of the command list is the flee.
		command(3);
		untilCommand();
		assertEquals(4, GameDriver.activeState());
		// A fight the party fled is not counted as won.
		assertEquals(0, engine.battleWon);
		fight("fight 0 1 1 1 2");
		command(3);
		// A refused flee leaves the hero to choose again in the same battle.
		assertEquals(hero, GameDriver.get(battle, "actor"));
		assertEquals(3, GameDriver.activeState());
	}

	@Test
	public void aDodgeEndsTheAttackAndACriticalHitMultipliesIt() {
		draws(20);
		fight("fight 0 1 1 1 2");
		Fighter slime = unit(1);
		// Draw 0 comes first and gives hit type 0, the dodge the popup reports.
		draws(0, 20);
		command(0, 0);
		assertEquals(0, ((int[]) GameDriver.get(battle, "hitTypes"))[0]);
		// The popup shows some frames after the command, so up to 30 frames are waited for it.
		for (int i = 0; i < 30 && !"史莱姆躲过攻击".equals(GameDriver.get(battle, "popup")); i++) GameDriver.step(1);
		assertEquals("史莱姆躲过攻击", GameDriver.get(battle, "popup"));
		untilCommand();
		assertEquals(40, slime.getStat(3, 0));
		// 99, then 0, then 20s give hit type 3, the critical hit.
		draws(99, 0, 20);
		command(0, 0);
		assertEquals(3, ((int[]) GameDriver.get(battle, "hitTypes"))[0]);
		winAndKeepTheLog();
		// (25 - 4) * 11 * 3 / 10 is more than the slime has
		assertEquals(0, slime.getStat(3, 0));
	}

	@Test
	public void aSpellCostsItsMagicAndReachesEveryTargetOfAGroupSpell() {
		GameDriver.run("aplayer 1");
		Fighter lina = (Fighter) engine.playersActive.elementAt(1);
		// Slot 2 is set to skill 23, the group spell the rows below choose.
		lina.skills[2] = 23;
		draws(20);
		fight("fight 0 1 1 2 2 2");
		// In this fight Lina acts before the hero.
		assertEquals(lina, GameDriver.get(battle, "actor"));
		// 雷暴 is Lina's third spell and hits both slimes
		command(1, 2, 0);
		untilCommand();
		// Stat 5 drops by 10, the cost of the spell.
		assertEquals(60 - 10, lina.getStat(5, 0));
		assertTrue(unit(2).getStat(3, 0) < 40);
		assertTrue(unit(3).getStat(3, 0) < 40);
	}
	@Test
	public void aRevivalItemListsTheDownedAndRaisesOne() {
		GameDriver.run("aplayer 1");
		GameDriver.run("item 3 1");
		Fighter lina = (Fighter) engine.playersActive.elementAt(1);
		// Lina is made downed both ways: stat 3 at 0 and isDown set.
		lina.setStat(3, 0, 0, true);
		lina.isDown = true;
		fight("fight 1 1 1 1 2");
		// Fixed only after the fight has opened, so the turns from here on draw 99.
		draws(99, 99, 99);
		// the bag lists 药草 then 复活药; the revival offers Lina alone
		command(2, 1);
		assertEquals(1, ((java.util.Vector) GameDriver.get(battle, "targetList")).size());
		command(0);
		untilCommand();
		assertFalse(lina.isDown);
		assertEquals(40, lina.getStat(3, 0));
		// The single item 3 the script gave is used up.
		assertEquals(0, Assets.getItem(3).count);
	}

	@Test
	public void aDropOverTheCapOfNineIsOnlyReported() {
		// With the 3 a new game gives, item 1 is already at 9 before the fight drops another.
		GameDriver.run("item 1 6");
		draws(20);
		fight("fight 0 1 1 1 2");
		winAndKeepTheLog();
		// The drop is only reported in the last log line, and the count stays 9.
		assertEquals("已达该物品上限", list("log").get(list("log").count - 1));
		assertEquals(9, Assets.getItem(1).count);
	}

	@Test
	public void starAttacksAndHashFleesWithoutTheMenu() {
		draws(20);
		fight("fight 1 1 1 1 2");
		// Key code 42 is '*': it sets the attack as the quick action and leaves no actor choosing
		// from the menu.
		GameDriver.press(42);
		assertEquals(1, GameDriver.get(battle, "quickAction"));
		assertNull(GameDriver.get(battle, "actor"));
		GameDriver.press(42);
		// Key code 35 is '#'; after it the quick action is 2, and the loop below checks that the
		// party ends up back on the map.
		GameDriver.press(35);
		assertEquals(2, GameDriver.get(battle, "quickAction"));
		// Up to 200 rounds of paging the log or stepping until the party has fled to the map.
		for (int i = 0; i < 200 && GameDriver.activeState() == 3; i++) {
			if (list("log").count > 0 && GameDriver.get(battle, "popup") == null) GameDriver.press(GameDriver.FIRE);
			else GameDriver.step(1);
		}
		assertEquals(4, GameDriver.activeState());
	}

	@Test
	public void aMonsterCastsItsSpellOnTheParty() {
		// the bat attacks first; in its second turn the group of two gives its spell
		draws(20);
		fight("fight 0 1 1 1 3");
		Fighter bat = unit(1);
		// The bat has 20 of stat 5 before its turn.
		assertEquals(20, bat.getStat(5, 0));
		command(0, 0);
		untilCommand();
		// The spell costs the bat 6.
		assertEquals(20 - 6, bat.getStat(5, 0));
		// The hero is left with less than 92 of his 100.
		assertTrue(hero.getStat(3, 0) < 100 - 8);
	}

	@Test
	public void aMonsterShortOfMagicAttacksInstead() {
		draws(20);
		fight("fight 0 1 1 1 3");
		Fighter bat = unit(1);
		// 5 is below the spell's cost of 6, so the bat attacks and keeps all 5.
		bat.setStat(5, 0, 5, true);
		command(0, 0);
		untilCommand();
		assertEquals(5, bat.getStat(5, 0));
	}
}
