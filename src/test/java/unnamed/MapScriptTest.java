/*
 * Plays the first map of a new game through GameDriver: walking with the arrow keys, key 4 on
 * sprites and tiles, triggers that change the map or run a scene, and script rows pushed straight
 * into the engine. Sprite 0 is the hero, 1 the village chief, 2 the child and 3 the guard, and map
 * positions are tiles counted from 0. Most tests call settle first, so that the guard has finished
 * his walk and his line before the hero moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 and 12 to 16: new game, walking, talking, dialogs, script commands and sprite walkers. */
public class MapScriptTest {
	private SceneMap map;

	@Before
	public void newGame() {
		GameDriver.start();
		map = GameDriver.newGame();
		// the wandering child stands still, so it cannot block the hero's way
		GameDriver.run("control 2 still");
	}

	/** Lets the guard walk his list to its end, closing the line he says on the way. */
	private AnimState settle() {
		AnimState guard = map.getSprite(3);
		// SceneMap.update moves no sprite while a dialog is open, so each frame closes any line
		// before the next one.
		for (int i = 0; i < 80; i++) {
			GameDriver.step(1);
			GameDriver.closeDialogs();
		}
		return guard;
	}

	@Test
	public void newGameRunsEventZeroAndPutsTheHeroOnTheFirstMap() {
		assertEquals(4, GameDriver.activeState());
		assertEquals(1, map.mapId);
		AnimState hero = GameDriver.hero();
		assertEquals(5, hero.tileX);
		assertEquals(5, hero.tileY);
		GameEngine engine = GameDriver.engine();
		assertEquals(1, engine.playersActive.size());
		assertEquals("亚伦", ((Fighter) engine.playersActive.elementAt(0)).name);
		assertEquals(100, engine.money);
		assertEquals(3, Assets.getItem(1).count);
		assertEquals(10, ((Fighter) engine.playersActive.elementAt(0)).equipped[0]);
		assertEquals("sprite_1", hero.spriteName);
	}

	@Test
	public void arrowsWalkTheHeroAndTheViewFollows() {
		settle();
		AnimState hero = GameDriver.hero();
		GameDriver.walk(GameDriver.LEFT, 2);
		assertEquals(3, hero.tileX);
		// The walk grid is 12 tiles wide (see 3 * 12 + 3 below), so the map is 192 pixels and the
		// camera runs from 0 to 192 - 176 = 16; at tile 3 the hero's center is 3 * 16 + 8 = 56,
		// and 56 - 88 clamps to 0.
		assertEquals(0, GameDriver.get(map, "cameraX"));
		GameDriver.walk(GameDriver.RIGHT, 3);
		assertEquals(6, hero.tileX);
		assertEquals(6 * 16, hero.pixelX);
		// At tile 6 the center is 104, and 104 - 88 = 16, the largest offset.
		assertEquals(16, GameDriver.get(map, "cameraX"));
	}

	@Test
	public void wallsAndSpritesBlockTheWay() {
		settle();
		AnimState hero = GameDriver.hero();
		// Six presses up stop at row 1, where the walk grid blocks.
		GameDriver.walk(GameDriver.UP, 6);
		assertEquals(1, hero.tileY);
		GameDriver.walk(GameDriver.LEFT, 2);
		GameDriver.walk(GameDriver.DOWN, 1);
		// the village chief stands on (3,3)
		assertEquals(3, hero.tileX);
		assertEquals(2, hero.tileY);
		// Even when blocked, the hero turns to face down, 2.
		assertEquals(2, hero.facing);
		// The walk grid holds 11 at (3,3), which is 7 or more and so blocks.
		assertEquals(11, map.walkGrid[3 * 12 + 3]);
	}

	@Test
	public void keyFourTalksToTheSpriteInFrontAndItsAnswerDecidesTheBranch() {
		settle();
		// the child on (8,3) has nothing to say, and the chief still answers after him
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.talk();
		assertNull(GameDriver.dialogText());
		GameDriver.walk(GameDriver.LEFT, 5);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.talk();
		assertEquals("你好，旅行者。", GameDriver.dialogText());
		assertEquals("村长", GameDriver.get(GameDriver.engine().dialog, "name"));
		// the chief turned to the hero while he speaks
		assertEquals(2, map.getSprite(1).facing);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		assertEquals("要听听传闻吗？", GameDriver.dialogText());
		// Down picks the second answer, which sets randomValue to 1 and takes the other branch.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		assertEquals(1, GameDriver.engine().randomValue);
		assertEquals("那就算了。", GameDriver.dialogText());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		// The last line closes the dialog.
		assertFalse(GameDriver.engine().dialog.isOpen());
	}

	@Test
	public void keyFourExaminesTheTileInFrontAndSteppingOnATileRunsItsTrigger() {
		settle();
		AnimState hero = GameDriver.hero();
		// Five steps left end on column 1, facing the wall with the examine trigger.
		GameDriver.walk(GameDriver.LEFT, 5);
		assertEquals(1, hero.tileX);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		assertEquals("墙上刻着古老的文字。", GameDriver.dialogText());
		GameDriver.closeDialogs();
		// the cliff at (5,10) says so and sends the hero one step back
		GameDriver.walk(GameDriver.RIGHT, 4);
		GameDriver.walk(GameDriver.DOWN, 5);
		// Stepping on (5,10) runs its step trigger at once.
		assertEquals("前面是悬崖，不能前进。", GameDriver.dialogText());
		GameDriver.closeDialogs();
		// 8 frames for the scripted step back to row 9, the hero still facing down.
		GameDriver.step(8);
		assertEquals(9, hero.tileY);
		assertEquals(2, hero.facing);
	}

	@Test
	public void aTriggerChangesTheMap() {
		settle();
		GameDriver.walk(GameDriver.DOWN, 4);
		GameDriver.walk(GameDriver.RIGHT, 5);
		GameDriver.walk(GameDriver.DOWN, 1);
		// Three frames later the trigger has loaded map 2.
		GameDriver.step(3);
		assertEquals(2, map.mapId);
		AnimState hero = GameDriver.hero();
		assertEquals(5, hero.tileX);
		assertEquals(7, hero.tileY);
		assertNotNull(map.getSprite(4));
		// loadMap clears the sprites, so the chief of map 1 is gone and the hero is placed anew.
		assertNull(map.getSprite(1));
		// Map 2's header turns saving off.
		assertFalse(map.canSave);
	}

	@Test
	public void theSignsCutsceneRunsItsCommands() {
		settle();
		GameEngine engine = GameDriver.engine();
		AnimState hero = GameDriver.hero();
		GameDriver.walk(GameDriver.UP, 5);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.walk(GameDriver.UP, 1);
		assertEquals(6, hero.tileX);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		// The scene turns film mode on before its first line.
		assertTrue((Boolean) GameDriver.get(engine, "filmMode"));
		assertEquals("告示上写着什么？", GameDriver.dialogText());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(1);
		assertTrue(engine.blackLevel > 0);
		GameDriver.step(16);
		assertEquals(0, engine.blackLevel);
		assertFalse((Boolean) GameDriver.get(engine, "movieMode"));
		// The viewport now starts 20 pixels down, and the camera follows the chief.
		assertEquals(20, GameDriver.get(map, "viewY"));
		assertEquals(map.getSprite(1), map.center);
		GameDriver.step(8);
		// placeAt drops the centered sprite and pans toward a fixed point.
		assertNull(map.center);
		GameDriver.step(12);
		// After 12 more frames the pan has reached 6 * 16 + 8 = 104, the center of column 6.
		assertEquals(6 * 16 + 8, GameDriver.get(map, "pointX"));
		GameDriver.step(40);
		// the kid was moved, then made again at its start; the chief was pushed away from the hero
		assertEquals(8, map.getSprite(2).startTileX);
		assertEquals(3, map.getSprite(2).startTileY);
		// Made again at its start, the child is still in the list only once.
		assertEquals(1, countOf(map.sprites, 2));
		assertEquals(2, map.getSprite(1).tileX);
		assertTrue(map.getSprite(1).visible);
		// The scene added 10 silver and one item 1 to the starting 100 and 3.
		assertEquals(110, engine.money);
		assertEquals(4, Assets.getItem(1).count);
		// The scene stops the music, which clears currentBgm.
		assertNull(SoundManager.getInstance().currentBgm);
		assertEquals("4*2*3", engine.lastSprite);
		// At its end the scene gives the camera back to the hero and the full view.
		assertEquals(map.getSprite(0), map.center);
		assertEquals(0, GameDriver.get(map, "viewY"));
		assertFalse((Boolean) GameDriver.get(engine, "filmMode"));
		assertEquals("say", ((String[]) map.getSprite(1).scriptArgs[0])[0]);
		assertEquals("别推我！", ((String[]) map.getSprite(1).scriptArgs[0])[2]);
	}

	@Test
	public void spritesWalkStillRandomlyWithinRangeOrByTheirSerialList() {
		// auto makes the child wander, replacing the still set in newGame.
		GameDriver.run("control 2 auto");
		AnimState child = map.getSprite(2);
		AnimState guard = settle();
		for (int i = 0; i < 300; i++) {
			GameDriver.step(1);
			// Checked on every frame: the child never strays more than two tiles from (8,3).
			assertTrue(Math.abs(child.tileX - 8) <= 2 && Math.abs(child.tileY - 3) <= 2);
		}
		assertEquals(3, map.getSprite(1).tileX);
		assertEquals(3, map.getSprite(1).tileY);
		// the guard walked his list to (2,8), said his line and ended with "over", facing left
		assertTrue(guard.finished);
		assertEquals(2, guard.tileX);
		assertEquals(8, guard.tileY);
		assertEquals(3, guard.direction);
		assertEquals(2, guard.speed);
		// No curtain is left over after the guard's line.
		assertEquals(0, GameDriver.engine().blackCount);
	}

	@Test
	public void aFalseIfSkipsToItsOwnEndPastNestedOnes() {
		GameEngine engine = GameDriver.engine();
		// random=5 is false, so the skip passes the nested if together with its end and stops at
		// its own end, which drops money 7 and money 3; money 1 makes 101, the last condition
		// holds, and 20 more gives 100 + 1 + 20 = 121.
		engine.pushScript(new Object[] {GameDriver.split("random 1"), GameDriver.split("if random=5"),
				GameDriver.split("if money>0"), GameDriver.split("money 7"), GameDriver.split("end"),
				GameDriver.split("money 3"), GameDriver.split("end"), GameDriver.split("money 1"),
				GameDriver.split("if random=0&money=101|flag=9"), GameDriver.split("money 20"), GameDriver.split("end")}, false);
		GameDriver.step(1);
		assertEquals(121, engine.money);
	}

	@Test
	public void theGirlJoinsLevelsUpAndLeavesThroughHerEvent() {
		settle();
		GameEngine engine = GameDriver.engine();
		// Map 2 with the hero on (5,7); three steps left and one up bring the girl in front of
		// him.
		GameDriver.run("scene 2 5 7 0");
		GameDriver.walk(GameDriver.LEFT, 3);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.talk();
		assertEquals("我也要去冒险！", GameDriver.dialogText());
		GameDriver.press(GameDriver.FIRE);
		// One press of key 4 moves straight on to the join notice.
		assertEquals("莉娜加入了队伍。", GameDriver.dialogText());
		GameDriver.closeDialogs();
		assertEquals(2, engine.playersActive.size());
		assertEquals(0, engine.playersInactive.size());
		Fighter lina = (Fighter) engine.playersActive.elementAt(1);
		assertEquals(2, lina.getStat(0, 0));
		assertEquals(13, lina.equipped[0]);
		assertEquals(lina.getStat(2, 3), lina.getStat(3, 0));
		short[] skills = lina.skills;
		assertEquals(23, skills[2]);
		assertEquals(24, skills[3]);
		// Talked to again while she is in the party, she asks to leave; closing the dialogs with
		// key 4 takes the first answer, and she goes.
		GameDriver.talk();
		assertEquals("要我离开队伍吗？", GameDriver.dialogText());
		GameDriver.closeDialogs();
		assertEquals(1, engine.playersActive.size());
	}

	@Test
	public void theSaveStoneSavesAndLoadsSlotThreeByScript() {
		settle();
		GameEngine engine = GameDriver.engine();
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.walk(GameDriver.RIGHT, 4);
		GameDriver.talk();
		assertEquals("记录石", GameDriver.dialogText());
		// Key 4 on the first answer saves to slot three.
		GameDriver.press(GameDriver.FIRE);
		assertEquals("已存入存档三。", GameDriver.dialogText());
		GameDriver.closeDialogs();
		// The money is raised after the save, so the load shows whether it was restored.
		GameDriver.run("money 400");
		GameDriver.walk(GameDriver.LEFT, 2);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.talk();
		// Down picks the load answer this time.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.talk();
		// The 100 that was saved, not the 500.
		assertEquals(100, engine.money);
		assertEquals(8, GameDriver.hero().tileX);
		assertEquals(6, GameDriver.hero().tileY);
	}

	@Test
	public void theItemCommandStopsAtNineAndSaysSo() {
		// 3 + 8 is 11, so the count stops at the cap of 9.
		GameDriver.run("item 1 8");
		assertEquals(9, Assets.getItem(1).count);
		assertEquals("该物品已达上限", GameDriver.dialogText());
		GameDriver.closeDialogs();
		// the next line's box takes the notice's place, and closing it lets the hero walk again
		GameDriver.engine().pushScript(new Object[] {GameDriver.split("item 1 1"), GameDriver.split("say -1 好")}, false);
		GameDriver.step(1);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameDriver.engine().blackCount);
	}

	@Test
	public void haltDropsTheRestOfTheScript() {
		GameEngine engine = GameDriver.engine();
		engine.pushScript(new Object[] {GameDriver.split("money 5"), GameDriver.split("halt"), GameDriver.split("money 5")}, false);
		GameDriver.step(2);
		// 100 + 5: halt ended the script, so the second money 5 never ran.
		assertEquals(105, engine.money);
	}

	@Test
	public void aSerialListStopsAtOver() {
		// List 6 moves one tile, reaches over and never gets to the three-tile move.
		GameDriver.run("cserial 6 xmove,1/over/xmove,3/");
		// The guard, sprite 3, is given list 6.
		GameDriver.run("sserial 3 6");
		AnimState guard = map.getSprite(3);
		int x = guard.tileX;
		GameDriver.step(40);
		assertTrue(guard.finished);
		assertEquals(x + 1, guard.tileX);
		assertEquals(1, ((ItemList) GameDriver.get(guard, "serial")).count);
	}

	/**
	 * Counts the sprites with that id, so a sprite made twice shows up.
	 */
	private static int countOf(java.util.Vector sprites, int id) {
		int count = 0;
		for (int i = 0; i < sprites.size(); i++) {
			if (((AnimState) sprites.elementAt(i)).id == id) count++;
		}
		return count;
	}
}
