/*
 * Runs a backup or restore of one save slot against the server as a staged dialog, advanced one
 * step per update call. Stage 0 needs a non-empty member tag, stage 1 shows the intro, stage 2
 * logs in, stage 3 picks a slot in archiveMenu, and stage 4 confirms, transfers and reports. The
 * shared text field holds what paint shows: a framed slot menu in stage 3 and scrolling text
 * otherwise. The menu calls back paintSlot, isSelected and paintMenu while painting, and key 5 or
 * menu action 3 leaves through goBackToMenu.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A step-by-step backup/restore dialog. stage picks the stage and subStep the state inside it.
 * A subStep 0 sets the text and returns, so a waiting message is painted before a blocking request
 * runs in the next frame.
 */
public final class ArchiveScreen extends TextScrollPanel {
	/**
	 * Three slot labels shown by archiveMenu; list index i stands for save slot i+1.
	 */
	private Vector archives;
	private boolean backupMode;
	private ScrollableMenu archiveMenu;
	/**
	 * 1-based slot chosen in stage 3, used both for the record name and as the engine.timestamps
	 * index.
	 */
	private int slot;
	/**
	 * Outcome of the last stage-4 transfer; it picks the report text and decides whether key 4
	 * retries.
	 */
	private boolean failed;
	private int subStep;
	
	public ArchiveScreen(GameEngine engine, boolean isBackup) {
		super(engine);
		archives = new Vector();
		backupMode = isBackup;
		archiveMenu = new ScrollableMenu(new Vector[] { archives }, new short[][] { { 168, 9, 0, 1, 0, -1, 92 } });
		GameUtils.fillItemList(archives, new String[] { "存档一", "存档二", "存档三" }, null, null);
		archiveMenu.padding = 2;
	}
	
	/**
	 * Activation restarts the dialog at stage 0 with no pending failure; deactivation changes
	 * nothing.
	 */
	@Override
	public final void setActive(boolean on) {
		if (on) {
			stage = 0;
			subStep = 0;
			failed = false;
		}
	}
	
	private void goBackToMenu() {
		engine.pushScript(new String[] { "stage", "0", "1" }, false);
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 1024, because one read may return fewer
	 * bytes than asked; zero gives an empty array. The output buffer's initial capacity is capped
	 * at 10240 so a large length is not preallocated. For length 2500 with full reads, the reads
	 * are 1024, 1024 and 452.
	 */
	private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
		if (length < 0)
			throw new IOException("invalid length " + length);
		ByteArrayOutputStream os = new ByteArrayOutputStream(Math.min(length, 10240));
		byte[] buf = new byte[1024];
		while (length > 0) {
			int n = dis.read(buf, 0, Math.min(length, buf.length));
			if (n < 0)
				throw new EOFException();
			os.write(buf, 0, n);
			length -= n;
		}
		return os.toByteArray();
	}
	
	@Override
	public final void update() {
		// some steps fall straight through to the next step within the same frame
		while (true) {
			switch (stage) {
				case 0:
					if (subStep == 0) {
						// With an empty tag the dialog stays in stage 0, where only key 5 acts;
						// otherwise stage 1 starts within this same call.
						if (engine.memberTag.equals("")) {
							text = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
							subStep++;
							return;
						}
						stage++;
						subStep = 0;
						continue;
					} else if (Input.isPressed(5)) {
						Input.clear();
						goBackToMenu();
						return;
					}
					return;
				case 1:
					if (subStep == 0) {
						if (backupMode)
							text = "欢迎使用(备份存档)功能，您可以把指定的存档(备份)至服务器。||服务器上只能存放最后一次的备份。||"
							        + leftSoftKeyLabel + "继续|" + rightSoftKeyLabel + "退出";
						else
							text = "欢迎使用(恢复存档)功能，如果您以前(备份)过存档，那么您可以将服务器中的数据恢复到指定的存档中。||"
							        + leftSoftKeyLabel + "继续|" + rightSoftKeyLabel + "退出";
						scrollY = 0;
						subStep++;
						return;
					} else {
						// Key 4 moves on, but this branch returns, so the stage-2 waiting text is
						// set on the next frame.
						if (Input.isPressed(4)) {
							Input.clear();
							stage++;
							subStep = 0;
						}
						if (Input.isPressed(5)) {
							Input.clear();
							goBackToMenu();
							return;
						}
						return;
					}
				case 2:
					if (subStep == 0) {
						text = "正在登陆服务器进行用户验证，请稍等……";
						scrollY = 0;
						subStep++;
						return;
					}
					// Runs one frame after the waiting text was set, so it is already on screen
					// while the request blocks. A true reply goes on to slot selection at once; a
					// false reply or any exception leaves a message and moves to subStep 2, where
					// key 4 retries the login.
					if (subStep == 1) {
						String url = ServerClient.getServerUrl() + "/ServiceServlet?action=login";
						try {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(os);
							dos.writeUTF(engine.memberTag);
							DataInputStream dis = ServerClient.request(url, os.toByteArray());
							if (dis.readBoolean()) {
								stage++;
								subStep = 0;
								continue;
							}
							text = "(用户验证失败)，可能是网络连接超时，或者是您暂不可使用网络服务。||(确定键)重试|(取消键)退出";
							scrollY = 0;
							subStep++;
							return;
						}
						catch (Exception e) {
							text = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
							scrollY = 0;
							subStep++;
							return;
						}
					} else {
						if (Input.isPressed(4)) {
							Input.clear();
							subStep = 0;
						}
						if (Input.isPressed(5)) {
							Input.clear();
							goBackToMenu();
							return;
						}
						return;
					}
				case 3:
					if (subStep == 0) {
						if (backupMode)
							text = "选择备份的存档";
						else
							text = "选择恢复的存档";
						scrollY = 0;
						subStep++;
						return;
					}
					int inputAction = archiveMenu.handleInput();
					// Action 2 takes the highlighted entry, so item 0..2 becomes slot 1..3; action
					// 3 leaves.
					int itemIndex = archiveMenu.getItemIndex(archiveMenu.depth);
					if (inputAction == 2) {
						slot = 1 + itemIndex;
						stage++;
						subStep = 0;
						continue;
					} else if (inputAction == 3) {
						goBackToMenu();
						return;
					}
					return;
				case 4:
					{
						// SubSteps 0 and 1 do not return here. After the confirmation text is set,
						// the call drops into the final else branch, and a key-4 press in subStep
						// 1 reaches subStep 2 in the same call.
						if (subStep == 0) {
							if (backupMode)
								text = new StringBuffer("服务器上的数据将被您选择的存档覆盖，确定要继续么？||").append(
								        leftSoftKeyLabel).append("备份|").append(rightSoftKeyLabel).append("退出").toString();
							else
								text = new StringBuffer("您选择的存档将被服务器上的数据覆盖，确定要继续么？||").append(
								        leftSoftKeyLabel).append("恢复|").append(rightSoftKeyLabel).append("退出").toString();
							scrollY = 0;
							subStep++;
						} else if (subStep == 1) {
							if (Input.isPressed(4)) {
								Input.clear();
								subStep++;
							}
							if (Input.isPressed(5)) {
								Input.clear();
								goBackToMenu();
							}
							
						}
						if (subStep == 2) {
							if (backupMode)
								text = "正在备份存档数据，请等待……";
							else
								text = "正在恢复存档数据，请等待……";
							scrollY = 0;
							subStep++;
							return;
						} else if (subStep == 3) {
							if (backupMode) {
								try {
									String url = ServerClient.getServerUrl() + "/ServiceServlet?action=backup";
									ByteArrayOutputStream os = new ByteArrayOutputStream(10240);
									DataOutputStream dos = new DataOutputStream(os);
									// The payload is the slot's stored record followed by its
									// timestamp as a long; the reply starts with a success
									// boolean.
									dos.write(GameUtils.loadRecord(new StringBuffer("record").append(slot).toString()));
									dos.writeLong(engine.timestamps[slot]);
									DataInputStream dis = ServerClient.request(url, os.toByteArray());
									failed = !dis.readBoolean();
								} catch (Exception e) {
									failed = true;
								}
							} else {
								String url = ServerClient.getServerUrl() + "/ServiceServlet?action=restore";
								try {
									// The reply holds a boolean, an int whose value minus 4 is the
									// record size (1004 gives 1000 bytes), the record, an int time
									// base, a name count, and then that many names.
									DataInputStream dis = ServerClient.request(url, new byte[1]);
									failed = !dis.readBoolean();
									if (!failed) {
										byte[] content = readBytes(dis, dis.readInt() - 4);
										long newBase = dis.readInt();
										GameUtils.setTimeBase(newBase);
										engine.saveTime(slot);
										GameUtils.saveRecord(new StringBuffer("record").append(slot).toString(), content,
										        content.length, false);
										// Each listed name is read and passed to Assets.restore;
										// Assets.clearAll then runs once after the loop.
										int nameCount = dis.readInt();
										for (int i = 0; i < nameCount; i++) {
											String name = Assets.readName(dis);
											Assets.restore(name);
										}
										Assets.clearAll();
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									// Any exception, including a stream that ends early, is
									// reported as a failure.
									failed = true;
								}
							}
							// The report text is built in the next frame.
							subStep++;
							return;
						} else if (subStep == 4) {
							if (failed)
								text = new StringBuffer("数据操作(出现错误)，可能是网络超时或中断。||").append(leftSoftKeyLabel).append("重试|")
								        .append(rightSoftKeyLabel).append("退出。").toString();
							else if (backupMode)
								text = new StringBuffer("(备份存档)成功，您可以在需要时用此数据进行恢复。||").append(rightSoftKeyLabel).append("退出")
								        .toString();
							else
								text = new StringBuffer("(恢复存档)成功，读取存档后即可回到备份时的状态。||").append(rightSoftKeyLabel).append("退出")
								        .toString();
							subStep++;
							return;
						} else {
							// Key 4 restarts at the confirmation only after a failure; after a
							// success only key 5 does anything.
							if (Input.isPressed(4)) {
								Input.clear();
								if (failed)
									subStep = 0;
							}
							if (Input.isPressed(5)) {
								Input.clear();
								goBackToMenu();
							}
							return;
						}
					}
				default:
					return;
			}
		}
	}
	
	@Override
	public final void paint(Graphics g) {
		if (stage == 3) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			// The frame ends itemHeight+18 px above the 220-px bottom, which leaves space for the
			// menu row placed by paintMenu.
			GameUtils.drawFrame(g, originX, originY, width, 220 - archiveMenu.itemHeight - 18, 2);
			GameUtils.drawCorners(g, originX, originY, width, 220 - archiveMenu.itemHeight - 18, 2);
			g.setColor(0xffffff);
			GameUtils.drawWrappedText(text, width, 0, 99, g, originX + 2, originY + 2);
			archiveMenu.paint(this, g);
		} else {
			updateKeys();
			drawContent(g, text);
		}
	}
	
	@Override
	public final void paintSlot(Graphics g, int listIndex, Object item, int itemIndex, int itemX, int itemY) {
		if (archiveMenu.getListIndex(listIndex) == 0) {
			// saved play time, shown as hours:minutes
			long seconds = engine.timestamps[itemIndex + 1] / 1000;
			int hours = (int) (seconds / 3600);
			int minutes = (int) (seconds % 3600 / 60);
			if (seconds > 0L) {
				SpriteSheet ascii = Assets.getSprite("ascii");
				itemX += 48;
				itemX += 24;
				GameUtils.drawNumber(hours, false, 2, g, itemX, itemY);
				ascii.drawTile(g, 25, itemX, itemY + 1);
				itemX += 24;
				GameUtils.drawNumber(minutes, false, 2, g, itemX, itemY);
			}
		}
	}
	
	@Override
	public final boolean isSelected(int listIndex) {
		// Only the list at the menu's current depth counts as selected.
		if (listIndex == archiveMenu.depth)
			return true;
		return false;
	}
	
	@Override
	public final boolean paintMenu(Graphics g, int index) {
		// Pins the menu row 4 px above the 220-px bottom, below the frame drawn in paint.
		archiveMenu.itemY = 220 - archiveMenu.itemHeight - 4;
		return false;
	}
}
