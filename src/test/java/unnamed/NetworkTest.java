/*
 * Drives the title's network entries and the 神秘人 on map 2 through GameDriver, either in local mode
 * or against StandInServer on port 8090, and checks what lands in record stores and engine fields.
 * Setup writes the account tag "m1" both to the "member" record and to the engine, so most tests
 * start with an account. Results are read from the router screen's text field, and when a flow
 * resets the engine, untilReset carries the game on to the title. Several tests start a server on
 * port 8090, so stopTheServer stops it after each one to free the port.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

/**
 * Jobs 7 to 9, 27, 28, 30 and 31: account sync, backup and restore, chapter upload and download,
 * break and continue, registration, in 代理 mode (ServerClient's own handler) and in 直连 mode (the
 * stand-in server).
 */
public class NetworkTest {
	/**
	 * Set only by tests that start a server.
	 */
	private HttpServer server;

	@Before
	public void atTheTitleWithAnAccount() {
		GameDriver.start();
		// Sets GameCanvas.localMode and hands the same value to ServerClient in one step, so both
		// agree.
		ServerClient.setLocalMode(GameCanvas.localMode = true);
		GameUtils.saveUtf("member", "m1");
		GameDriver.engine().memberTag = "m1";
	}

	@After
	public void stopTheServer() {
		if (server != null) server.stop(0);
		server = null;
	}

	/**
	 * Deleting a store that does not exist throws; the exception is dropped so a test can clear a
	 * record whether or not it was ever saved.
	 */
	private static void delete(String record) {
		try {
			RecordStore.deleteRecordStore(record);
		} catch (Exception e) {
		}
	}

	/**
	 * The result or notice that the current network screen shows.
	 */
	private static String text() {
		return (String) GameDriver.get(GameDriver.routerScreen(GameDriver.engine()), "text");
	}

	/** Moves the title menu's cursor (or the open sub-list's) to the row and chooses it. */
	private static void title(int row) {
		GameDriver.chooseTitle(row);
		// Two frames let the chosen row's screen open.
		GameDriver.step(2);
	}

	/**
	 * Holds the key until a "reset" replaces the engine, then lets the game reach the title. These
	 * frames are not painted: the reset drops the images, and the canvas paints its loading text.
	 */
	private static void untilReset(int key) {
		GameDriver.canvas.keyPressed(key);
		// The key stays down for up to 40 frames, stopping early once engine() returns null after
		// the reset.
		for (int i = 0; i < 40 && GameDriver.engine() != null; i++) GameDriver.engine().update();
		GameDriver.canvas.keyReleased(key);
		GameDriver.toTitle();
	}

	/** Account sync from the title up to the SMS page. */
	private static void syncToTheSms() {
		title(3);
		assertTrue(GameDriver.routerScreen(GameDriver.engine()) instanceof AccountSyncScreen);
		// Two FIRE presses pass the login, and two frames show the SMS page.
		GameDriver.press(GameDriver.FIRE, 2);
		GameDriver.step(2);
	}

	/** Backup (row 4) or restore (row 5) from the title: login, the slot, confirm; the result. */
	private static String transfer(int row, int slot) {
		title(row);
		GameDriver.talk();
		// DOWN is pressed slot times from the first slot, so slot 0 is record1.
		GameDriver.press(GameDriver.DOWN, slot);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.talk();
		return text();
	}

	private static void saveSlotOne() {
		// A new game with 400 added to its 100 money is saved to slot 1, then the game restarts at
		// the title.
		GameDriver.newGame();
		GameDriver.run("money 400");
		GameDriver.run("save 1");
		GameDriver.restart();
	}

	/** Talks to 神秘人 on map 2 and picks the answer: upload, download, break, continue, register. */
	private static void mystery(int answer) {
		GameDriver.run("scene 2 5 7 0");
		GameDriver.walk(GameDriver.UP, 4);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.talk();
		assertEquals("你想做什么？", GameDriver.dialogText());
		// The question lists upload, download, break, continue and register in that order; DOWN
		// pressed answer times picks one.
		GameDriver.press(GameDriver.DOWN, answer);
		GameDriver.talk();
	}

	/** An ArchiveScene's welcome, login, confirm and transfer; returns its result. */
	private static String chapter(int answer) {
		mystery(answer);
		// The two talks pass the login and the confirm.
		GameDriver.talk();
		GameDriver.talk();
		return text();
	}

	@Test
	public void accountSyncRegistersSendsTheSmsAndKeepsTheAccount() {
		syncToTheSms();
		assertTrue(text().startsWith("◆发送申请◆"));
		GameDriver.press(GameDriver.FIRE);
		// 212 frames give the sync time to finish.
		GameDriver.step(212);
		assertTrue(text().startsWith("◆同步完成◆"));
		// The tag "wx" and count 100 are stored, and after the reset the new engine reads both
		// back.
		assertEquals("wx", GameUtils.loadUtf("member"));
		assertEquals(100, GameUtils.loadInt("verify"));
		untilReset(GameDriver.SOFT_RIGHT);
		assertEquals("wx", GameDriver.engine().memberTag);
		assertEquals(100, GameDriver.engine().verifyCount);
	}

	@Test
	public void accountSyncStopsOnANetworkErrorAnUnsentSmsOrATimeout() throws Exception {
		// With local mode off and no server listening, the sync cannot connect.
		ServerClient.setLocalMode(false);
		syncToTheSms();
		assertTrue(text().startsWith("(无法连接网络)"));
		server = StandInServer.start(8090);
		// Talking retries, and now the server answers.
		GameDriver.talk();
		assertTrue(text().startsWith("◆发送申请◆"));
		// An empty SMS address makes the send fail.
		GameDriver.set(GameDriver.routerScreen(GameDriver.engine()), "smsAddress", "");
		GameDriver.press(GameDriver.FIRE);
		assertTrue(text().startsWith("◆申请失败◆"));
		untilReset(GameDriver.SOFT_RIGHT);
		syncToTheSms();
		// Stopping the server after the SMS page leaves the sync waiting until it times out within
		// 3362 frames.
		server.stop(0);
		server = null;
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(3362);
		assertTrue(text().startsWith("◆同步失败◆"));
		// The failure keeps the stored tag "m1".
		assertEquals("m1", GameUtils.loadUtf("member"));
	}

	@Test
	public void theNetworkSettingDirectTakesTheAccountFromTheStandInServerWhichSaysUnpaid() throws Exception {
		server = StandInServer.start(8090);
		// Title row 6 is the network setting; its row 0 turns local mode off.
		title(6);
		title(0);
		assertFalse(GameCanvas.localMode);
		syncToTheSms();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.step(212);
		assertTrue(text().startsWith("◆同步完成◆|已成功从服务器获取了(缴费信息和网络帐号)，还剩 3次"));
		assertTrue(GameDriver.engine().memberTag.startsWith("m"));
		// The count stored from this server is 0.
		assertEquals(0, GameUtils.loadInt("verify"));
	}

	@Test
	public void backupSendsTheChosenSlotAndItsTimeToTheServer() throws Exception {
		saveSlotOne();
		// Deleting the backup first means the record read below can only come from this backup.
		delete("backup");
		assertTrue(transfer(4, 0).startsWith("(备份存档)成功"));
		// The record holds an int length, that many bytes of the slot's record, then a long play
		// time.
		DataInputStream kept = new DataInputStream(new ByteArrayInputStream(GameUtils.loadRecord("backup")));
		byte[] sent = new byte[kept.readInt()];
		kept.readFully(sent);
		// the in-process server keeps the slot's record and its play time
		assertArrayEquals(GameUtils.loadRecord("record1"), sent);
		assertEquals(GameDriver.engine().timestamps[1], kept.readLong());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(2);
		// Soft-right returns to the title's MenuScreen.
		assertTrue(GameDriver.routerScreen(GameDriver.engine()) instanceof MenuScreen);
	}

	@Test
	public void restoreWritesTheBackupIntoTheChosenSlotThroughTheStandInServer() throws Exception {
		ServerClient.setLocalMode(false);
		server = StandInServer.start(8090);
		saveSlotOne();
		// record2 is deleted so the equality below can only come from the restore.
		delete("record2");
		// Slot 0 (record1) goes to the server first; transfer(5, 1) then writes it into the second
		// slot.
		transfer(4, 0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(2);
		assertTrue(transfer(5, 1).startsWith("(恢复存档)成功"));
		assertArrayEquals(GameUtils.loadRecord("record1"), GameUtils.loadRecord("record2"));
		// timestamps[0] reads 2 after writing the second slot.
		assertEquals(2, GameDriver.engine().timestamps[0]);
	}

	@Test
	public void withoutAnAccountTheNetworkScreensShowTheNoticeAndLeave() {
		delete("member");
		// With no member record and an empty tag, both the title's backup and the map's upload
		// show the notice, and FIRE does not move past it.
		GameDriver.engine().memberTag = "";
		title(4);
		assertTrue(text().startsWith("(您还没有网络帐号)"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(text().startsWith("(您还没有网络帐号)"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(2);
		assertTrue(GameDriver.routerScreen(GameDriver.engine()) instanceof MenuScreen);
		GameDriver.newGame();
		mystery(0);
		assertTrue(text().startsWith("(您还没有网络帐号)"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(2);
		assertEquals(4, GameDriver.activeState());
	}

	@Test
	public void aFailedLoginOffersARetryThatGoesOnToTheSlots() throws Exception {
		ServerClient.setLocalMode(false);
		title(4);
		GameDriver.talk();
		assertTrue(text().startsWith("(无法连接网络)"));
		server = StandInServer.start(8090);
		GameDriver.talk();
		assertEquals("选择备份的存档", text());
	}

	@Test
	public void theBackupOfAnEmptySlotFailsAndOffersARetry() {
		delete("record3");
		// The third slot is empty, so the backup fails; FIRE then retries and reaches the
		// overwrite warning.
		assertTrue(transfer(4, 2).startsWith("数据操作(出现错误)"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(text().startsWith("服务器上的数据将被您选择的存档覆盖"));
	}

	@Test
	public void anUploadedChapterIsDownloadedIntoANewGameAndPlayGoesOnFromIt() {
		GameDriver.newGame();
		// The chapter is uploaded with 500 money; the new game after the reset has 100, and the
		// download brings back 500, map 2 and tile (7, 3).
		GameDriver.run("money 400");
		assertTrue(chapter(0).startsWith("(上传存档)成功"));
		untilReset(GameDriver.SOFT_RIGHT);
		GameDriver.newGame();
		assertEquals(100, GameDriver.engine().money);
		assertTrue(chapter(1).startsWith("(下载存档)成功，还剩 100次"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.step(3);
		assertEquals(4, GameDriver.activeState());
		assertEquals(500, GameDriver.engine().money);
		assertEquals(2, GameDriver.engine().sceneMap.mapId);
		assertEquals(7, GameDriver.hero().tileX);
		assertEquals(3, GameDriver.hero().tileY);
	}

	@Test
	public void theUploadTakesOffWornItemsAndDropsTheItemsAboveId129() {
		GameDriver.newGame();
		// Items 130 and 131 lie above id 129 and are dropped by the upload; the three herbs stay,
		// and the sword is taken off and kept unworn.
		GameDriver.run("item 130 1");
		GameDriver.run("item 131 3");
		chapter(0);
		assertEquals(0, Assets.getItem(130).count);
		assertEquals(0, Assets.getItem(131).count);
		assertEquals(3, Assets.getItem(1).count);
		assertEquals(1, Assets.getItem(10).count);
		assertEquals(0, Assets.getItem(10).usedCount);
		assertEquals(0, ((Fighter) GameDriver.engine().playersActive.elementAt(0)).equipped[0]);
	}

	@Test
	public void breakKeepsTheChapterInTheSaveRecordAndContinueStartsFromIt() {
		// Deleting "save" first means the record found after the break is new.
		delete("save");
		GameDriver.newGame();
		GameDriver.run("money 400");
		mystery(2);
		assertEquals("保存数据成功", GameDriver.dialogText());
		assertNotNull(GameUtils.loadRecord("save"));
		untilReset(GameDriver.FIRE);
		GameDriver.newGame();
		mystery(3);
		// Continue resumes the kept chapter on the map, with 500 money on map 2.
		assertEquals(4, GameDriver.activeState());
		assertEquals(500, GameDriver.engine().money);
		assertEquals(2, GameDriver.engine().sceneMap.mapId);
	}

	@Test
	public void registrationRaisesTheCountAndKeepsIt() {
		// The count is stored as 0 and the game restarted, so the engine starts from 0.
		GameUtils.saveInt("verify", 0);
		GameDriver.restart();
		GameDriver.newGame();
		mystery(4);
		assertEquals("注册次数增加了。", GameDriver.dialogText());
		// reg and register add 2 each (no primary id); buy adds nothing
		assertEquals(4, GameDriver.engine().verifyCount);
		GameDriver.restart();
		// The count survives a restart, so it was stored and not only held in the engine.
		assertEquals(4, GameDriver.engine().verifyCount);
	}
}
