/*
 * Drives the in-game menu and the shops through GameDriver key presses and console commands, then
 * reads engine state: stats, equipment slots, bag counts, money, save records and tile position.
 * Each test begins from the fresh game built in newGame, so 100 money, three herbs (item 1) and a
 * worn sword (item 10) are the starting values the asserts count from. activeState tells where the
 * keys went: 1 is the menu, 2 a shop and 4 the map. Several helpers read private fields by name
 * through GameDriver.get, so renaming those fields breaks these tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Jobs 19 to 23, 25 and 26: the in-game menu's pages, saving and loading, and the shops. */
public class MenuShopTest {
	private GameEngine engine;
	private Fighter hero;
	/**
	 * Set by openMenu or taken from a shop screen; choose moves this menu's cursor, so it must
	 * point at the screen that has focus.
	 */
	private ScrollableMenu menu;

	@Before
	public void newGame() {
		GameDriver.start();
		GameDriver.newGame();
		engine = GameDriver.engine();
		// The first active player is the hero whose sword and stats the equipment and save tests
		// check.
		hero = (Fighter) engine.playersActive.elementAt(0);
		GameDriver.run("control 2 still");
		GameDriver.run("control 3 still");
	}

	/**
	 * Soft-right on the map opens the menu as state 1; the assert stops a test at once if the key
	 * landed elsewhere.
	 */
	private void openMenu() {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, GameDriver.activeState());
		menu = (ScrollableMenu) GameDriver.get(GameDriver.state(1), "menu");
	}

	private void choose(int row) {
		GameDriver.choose(menu, row);
	}

	/**
	 * Reads a Vector field of the screen by name, such as equipChoices, bagItems or filteredChars.
	 */
	private Vector list(BaseScreen screen, String name) {
		return (Vector) GameDriver.get(screen, name);
	}

	/**
	 * List entries are either IntKey ids, resolved through Assets.getItem, or Item objects, so the
	 * tests read names and targets from both kinds the same way.
	 */
	private static Item item(Object entry) {
		return entry instanceof IntKey ? Assets.getItem(((IntKey) entry).value) : (Item) entry;
	}

	@Test
	public void statsShowEveryMemberScrollAndSwitch() {
		// A second member lets RIGHT switch pages: with two members the index goes 0, 1 and back
		// to 0.
		GameDriver.run("aplayer 1");
		openMenu();
		choose(0);
		assertEquals(7, menu.getListIndex(menu.depth));
		// Holding DOWN for eight frames scrolls the stats page to offset 3.
		GameDriver.hold(GameDriver.DOWN, 8);
		assertEquals(3, GameDriver.get(GameDriver.state(1), "scrollOffset"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.get(GameDriver.state(1), "statsMember"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameDriver.get(GameDriver.state(1), "statsMember"));
		// The first soft-right leaves the stats page, the second closes the menu and returns to
		// the map, state 4.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(4, GameDriver.activeState());
	}

	@Test
	public void equipmentComesOffAndOnPerSlotAndTheStatsFollow() {
		openMenu();
		choose(1);
		choose(0);
		// row 0 takes the sword off
		choose(0);
		// With the slot empty, stat (6, 3) falls from 25 to 20, so the sword adds 5; it stays in
		// the bag with count 1 and usedCount 0.
		assertEquals(0, hero.equipped[0]);
		assertEquals(20, hero.getStat(6, 3));
		Item sword = Assets.getItem(10);
		assertEquals(1, sword.count);
		assertEquals(0, sword.usedCount);
		choose(0);
		// The weapon list holds the take-off row plus the one sword.
		assertEquals(2, list(GameDriver.state(1), "equipChoices").size());
		choose(1);
		assertEquals(10, hero.equipped[0]);
		assertEquals(25, hero.getStat(6, 3));
		// Equipping takes nothing out of the bag: count stays 1 while usedCount marks the sword as
		// worn.
		assertEquals(1, sword.count);
		assertEquals(1, sword.usedCount);
	}

	@Test
	public void aJobLimitedPieceIsOfferedOnlyToItsJobAndEquippingReplacesTheWornOne() {
		GameDriver.run("aplayer 1");
		GameDriver.run("item 13 1");
		Fighter lina = (Fighter) engine.playersActive.elementAt(1);
		openMenu();
		choose(1);
		choose(0);
		// the staff is for mages: the hero's weapon list has only the take-off row
		assertEquals(1, list(GameDriver.state(1), "equipChoices").size());
		// Soft-right leaves the hero's weapon list and RIGHT turns to the second member.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		choose(0);
		assertEquals(2, list(GameDriver.state(1), "equipChoices").size());
		choose(1);
		assertEquals(13, lina.equipped[0]);
		// With the staff her stat (7, 3) reads 26; with the sword below it reads 20.
		assertEquals(26, lina.getStat(7, 3));
		// the hero's sword replaces her staff when he takes it off and she puts it on
		GameDriver.run("equip 1 10");
		assertEquals(10, lina.equipped[0]);
		// The replaced staff goes back to unworn.
		assertEquals(0, Assets.getItem(13).usedCount);
		assertEquals(20, lina.getStat(7, 3));
	}

	@Test
	public void itemsHealOneOrAllAndReviveAndTheirCountsGoDown() {
		GameDriver.run("aplayer 1");
		GameDriver.run("item 2 1");
		GameDriver.run("item 3 1");
		Fighter lina = (Fighter) engine.playersActive.elementAt(1);
		// Both members start at 10 HP so each heal can be measured.
		hero.setStat(3, 0, 10, true);
		lina.setStat(3, 0, 10, true);
		openMenu();
		choose(2);
		Vector bag = list(GameDriver.state(1), "bagItems");
		assertEquals("药草", item(bag.elementAt(0)).name);
		// The first choose picks the herb, the second its target: 10 + 50 gives 60, and the herb
		// count falls from 3 to 2.
		choose(0);
		choose(0);
		assertEquals(60, hero.getStat(3, 0));
		assertEquals(2, Assets.getItem(1).count);
		// Row 1 holds the item that heals the whole party: the hero goes from 60 to 90 and the
		// second member from 10 to 40, 30 each, and its only copy is used up.
		choose(1);
		choose(0);
		assertEquals(90, hero.getStat(3, 0));
		assertEquals(40, lina.getStat(3, 0));
		assertEquals(0, Assets.getItem(2).count);
		// the revival lists only the downed
		lina.setStat(3, 0, 0, true);
		lina.isDown = true;
		// Row 1 is chosen again, and its target list holds only the downed member.
		choose(1);
		assertEquals(1, list(GameDriver.state(1), "filteredChars").size());
		choose(0);
		assertFalse(lina.isDown);
		// The revival clears isDown and raises HP from 0 to 40.
		assertEquals(40, lina.getStat(3, 0));
		assertEquals(0, Assets.getItem(3).count);
	}

	@Test
	public void aFieldSpellHealsAndItsMagicIsPaid() {
		// At 10 HP the spell's heal shows: HP rises to 50 and magic, stat (5, 0), ends at 25.
		hero.setStat(3, 0, 10, true);
		openMenu();
		choose(3);
		Vector spells = list(GameDriver.state(1), "spellItems");
		assertEquals("治疗术", item(spells.elementAt(0)).name);
		// 火球 is a battle spell: it is listed but cannot be chosen
		assertEquals(-1, item(spells.elementAt(1)).target);
		choose(0);
		choose(0);
		assertEquals(50, hero.getStat(3, 0));
		assertEquals(25, hero.getStat(5, 0));
	}

	@Test
	public void aSaveAndALoadBringBackPartyItemsWornItemsMoneyAndPlace() {
		// Two steps down put the hero at tile (5, 7), the place the load must bring back.
		GameDriver.walk(GameDriver.DOWN, 2);
		openMenu();
		// Row 4 opens saving; row 1 of its slot list writes record2.
		choose(4);
		choose(1);
		assertEquals("存档成功", GameDriver.dialogText());
		GameDriver.closeDialogs();
		GameDriver.step(2);
		assertEquals(4, GameDriver.activeState());
		assertNotNull(GameUtils.loadRecord("record2"));
		// timestamps[0] reads 2 after writing the second slot.
		assertEquals(2, engine.timestamps[0]);
		// Everything changed after the save, 500 more money, five more herbs, a second member, the
		// sword and a walk right, must be undone by the load.
		GameDriver.run("money 500");
		GameDriver.run("item 1 5");
		GameDriver.run("aplayer 1");
		GameDriver.run("equip 0 10");
		hero.equip(Assets.getItem(10), false);
		GameDriver.walk(GameDriver.RIGHT, 2);
		openMenu();
		// Row 5 opens loading; row 1 reads record2 back.
		choose(5);
		choose(1);
		GameDriver.step(3);
		assertEquals(4, GameDriver.activeState());
		// Money is back to 100, herbs to 3, the party to one member, and the sword is worn again
		// with stat (6, 3) at 25.
		assertEquals(100, engine.money);
		assertEquals(3, Assets.getItem(1).count);
		assertEquals(1, engine.playersActive.size());
		Fighter loaded = (Fighter) engine.playersActive.elementAt(0);
		assertEquals(10, loaded.equipped[0]);
		assertEquals(1, Assets.getItem(10).usedCount);
		assertEquals(25, loaded.getStat(6, 3));
		assertEquals(5, GameDriver.hero().tileX);
		assertEquals(7, GameDriver.hero().tileY);
	}

	@Test
	public void savingIsRefusedWhereTheSceneForbidsItAndOnItsBlockedTiles() {
		// Up 4 and left 4 reach tile (1, 1), a tile on which the scene refuses saving.
		GameDriver.walk(GameDriver.UP, 4);
		GameDriver.walk(GameDriver.LEFT, 4);
		assertEquals(1, GameDriver.hero().tileX);
		assertEquals(1, GameDriver.hero().tileY);
		openMenu();
		choose(4);
		choose(0);
		assertEquals("此位置不能", GameDriver.dialogText());
		// The refused save writes no record1.
		assertNull(GameUtils.loadRecord("record1"));
		GameDriver.closeDialogs();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// On map 2 the whole scene refuses saving, which shows a different text from the blocked
		// tile.
		GameDriver.run("scene 2 5 7 0");
		openMenu();
		choose(4);
		choose(0);
		assertEquals("此场景不能", GameDriver.dialogText());
	}

	@Test
	public void theMerchantSellsTheListedGoods() {
		GameDriver.run("scene 2 5 7 0");
		GameDriver.walk(GameDriver.UP, 4);
		GameDriver.walk(GameDriver.LEFT, 3);
		GameDriver.walk(GameDriver.UP, 1);
		// The first talk shows the welcome, the second opens the shop as state 2.
		GameDriver.talk();
		assertEquals("欢迎光临！", GameDriver.dialogText());
		GameDriver.talk();
		assertEquals(2, GameDriver.activeState());
		ShopScreen2 shop = (ShopScreen2) GameDriver.state(2);
		menu = (ScrollableMenu) GameDriver.get(shop, "menu");
		assertEquals(10, shop.goodsList.size());
		// 皮甲 for 50
		choose(6);
		choose(0);
		// Money falls from 100 to 50 and item 12 enters the bag.
		assertEquals(50, engine.money);
		assertEquals(1, Assets.getItem(12).count);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(2);
		assertEquals(4, GameDriver.activeState());
	}

	@Test
	public void buyingIsRefusedWithoutTheSilverOrPastNine() {
		// Herbs go from 3 to 9 and money from 100 to 50, then "shop 0 1 15" opens a shop whose
		// rows are items 1 and 15.
		GameDriver.run("item 1 6");
		GameDriver.run("money -50");
		GameDriver.run("shop 0 1 15");
		menu = (ScrollableMenu) GameDriver.get(GameDriver.state(2), "menu");
		// Nine herbs are the limit, so buying row 0 is refused.
		choose(0);
		assertEquals("已达该物品上限", GameDriver.dialogText());
		GameDriver.closeDialogs();
		// Item 15 costs more than the 50 left.
		choose(1);
		assertEquals("银币不足", GameDriver.dialogText());
		GameDriver.closeDialogs();
		// After both refusals the menu is still at depth 0 and neither money nor counts changed.
		assertEquals(0, menu.depth);
		assertEquals(50, engine.money);
		assertEquals(9, Assets.getItem(1).count);
		assertEquals(0, Assets.getItem(15).count);
	}

	@Test
	public void sellingPaysSeventyPercentForOwnedGoodsThatAreNotWorn() {
		// "shop 1" opens the selling side, listing owned goods.
		GameDriver.run("shop 1");
		ShopScreen2 shop = (ShopScreen2) GameDriver.state(2);
		menu = (ScrollableMenu) GameDriver.get(shop, "menu");
		// the worn sword is not for sale: the herbs alone are listed
		assertEquals(1, shop.goodsList.size());
		choose(0);
		choose(0);
		// Selling one herb raises money from 100 to 107 and leaves two herbs.
		assertEquals(107, engine.money);
		assertEquals(2, Assets.getItem(1).count);
	}

	@Test
	public void theExtraShopIsTheDemoScreenInThisBuild() {
		// The three ids are kept in engine.shopItems, but the router, state 0, shows DemoScreen.
		GameDriver.run("nshop 1 2 3");
		assertEquals(0, GameDriver.activeState());
		assertTrue(GameDriver.routerScreen(engine) instanceof DemoScreen);
		assertEquals(3, engine.shopItems.length);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(2);
		assertEquals(4, GameDriver.activeState());
	}

	@Test
	public void aGoodsTextOf255BytesComesBackWhole() {
		StringBuffer text = new StringBuffer();
		// 85 copies of a character that takes three bytes in UTF-8 make the 255 bytes the round
		// trip must keep whole.
		for (int i = 0; i < 85; i++) text.append('药');
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GameUtils.writeString(new DataOutputStream(bytes), text.toString());
		assertEquals(text.toString(), GameUtils.readString(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}
}
