/*
 * Drives a dialog over several frames that either copies one of three save slots to the server or
 * overwrites a slot with the server's copy, as chosen by isBackup. update() is called once per
 * frame and moves through stage (account check, intro, login, slot pick, confirm and transfer) and
 * through step within each stage. Most steps set text and return, so the message is painted before
 * the next step, which may block on a request, runs on the following frame. A `continue` enters
 * the next stage within the same call. paint shows the slot menu in stage 3 and the scrolling text
 * otherwise, and paintSlot draws each slot's saved time.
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
 * Backs up a save slot to the server, or restores one from it. `stage` selects the phase and
 * `step` the sub-phase within it.
 */
public final class BackupScreen extends TextScrollPanel {
    /**
     * Fixed at construction: true sends the chosen slot up, false downloads into it. Every prompt
     * and the transfer in stage 4 branch on it.
     */
    private boolean isBackup;
    public ScrollableMenu menu;
    private Vector archiveNames = new Vector();
    /**
     * 1-based slot number, set in stage 3 to the picked menu row plus one and used by the stage 4
     * transfer.
     */
    private int selectedSlot;
    /**
     * Result of the last transfer in stage 4 step 3. It decides the message in step 4 and whether
     * the confirm key retries in step 5. It is cleared only by setActive(true).
     */
    private boolean failed;
    /**
     * Sub-phase within stage. Step 0 usually sets text and returns; higher steps wait for keys or
     * do the network work.
     */
    private int step;

    public BackupScreen(GameEngine engine, boolean backup) {
        super(engine);
        this.isBackup = backup;
        this.menu = new ScrollableMenu(new Vector[] { archiveNames }, new short[][] { { 168, 9, 0, 1, 0, -1, 92 } });
        // Fills the list with three slots. Slot n is stored as record "record"+n and uses
        // timestamps[n].
        GameUtils.fillItemList(this.archiveNames, new String[] { "存档一", "存档二", "存档三" }, null, null);
        this.menu.padding = 2;
    }

    /**
     * Activation restarts from the account check with no leftover failure. selectedSlot keeps its
     * old value until a new row is picked.
     */
    public final void setActive(boolean on) {
        if (on) {
            stage = step = 0;
            this.failed = false;
        }
    }

    /**
     * All cancel paths, from every stage, leave through this script push.
     */
    private void goBackToMenu() {
        engine.pushScript(new String[]{"stage", "0", "1"}, false);
    }

    /**
     * Reads exactly length bytes in 1024-byte chunks, since one read may return fewer. A negative
     * length raises IOException, a stream that ends early raises EOFException, and length 0
     * returns an empty array without reading. The starting buffer is capped at 10240 bytes so a
     * large declared length does not reserve that much up front; the buffer still grows as data
     * arrives.
     */
    private static byte[] readRecord(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 10240));
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    // 按键 4 为确定键, 5 为取消键
    public final void update() {
        // Each pass handles the current stage. `continue` re-enters with a new stage in the same
        // frame, while return or break ends this frame's update.
        while (true) {
            switch (stage) {
                case 0:
                    if (this.step == 0) {
                        // With no account tag the screen stops at this message; from step 1 on it
                        // only waits for the cancel key.
                        if (engine.memberTag.equals("")) {
                            this.text = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
                            ++this.step;
                            return;
                        }
                        // Having an account goes straight to the intro in this same call.
                        stage = 1;
                        step = 0;
                        continue;
                    } else if (Input.isPressed(5)) {
                        Input.clear();
                        goBackToMenu();
                        return;
                    } else {
                        break;
                    }
                case 1:
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.text = "欢迎使用(备份存档)功能，您可以把指定的存档(备份)至服务器。||服务器上只能存放最后一次的备份。||" + leftSoftKeyLabel + "继续|" + rightSoftKeyLabel + "退出";
                        } else {
                            this.text = "欢迎使用(恢复存档)功能，如果您以前(备份)过存档，那么您可以将服务器中的数据恢复到指定的存档中。||" + leftSoftKeyLabel + "继续|" + rightSoftKeyLabel + "退出";
                        }
                        this.scrollY = 0;
                        ++this.step;
                        return;
                    } else if (Input.isPressed(4)) {
                        Input.clear();
                        stage = 2;
                        this.step = 0;
                    }
                    if (Input.isPressed(5)) {
                        Input.clear();
                        goBackToMenu();
                        return;
                    }
                    break;
                case 2:
                    // Shows the wait text first and returns, so it is painted before the login
                    // request in step 1 blocks the next frame.
                    if (this.step == 0) {
                        this.text = "正在登陆服务器进行用户验证，请稍等……";
                        this.scrollY = 0;
                        ++this.step;
                        return;
                    } else if (this.step == 1) {
                        // The request body is the account tag as a modified-UTF-8 string. The
                        // first boolean of the reply says whether login passed.
                        String url = ServerClient.getServerUrl() + "/ServiceServlet?action=login";
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(buffer);
                            out.writeUTF(engine.memberTag);

                            DataInputStream in = ServerClient.request(url, buffer.toByteArray());
                            if (in.readBoolean()) {
                                stage = 3;
                                this.step = 0;
                                continue;
                            }
                            this.text = "(用户验证失败)，可能是网络连接超时，或者是您暂不可使用网络服务。||(确定键)重试|(取消键)退出";
                            this.scrollY = 0;
                            ++this.step;
                            return;
                        } catch (Exception exception) {
                            this.text = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
                            this.scrollY = 0;
                            ++this.step;
                            return;
                        }
                    } else {
                        // Retry returns to step 0, which redraws the wait text and repeats the
                        // login on the next frame.
                        if (Input.isPressed(4)) {
                            Input.clear();
                            this.step = 0;
                        }

                        if (Input.isPressed(5)) {
                            Input.clear();
                            goBackToMenu();
                            return;
                        }
                        break;
                    }

                case 3:
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.text = "选择备份的存档";
                        } else {
                            this.text = "选择恢复的存档";
                        }
                        this.scrollY = 0;
                        ++this.step;
                        return;
                    } else {
                        // Action 2 picks the highlighted row and action 3 leaves; any other value
                        // keeps waiting in this stage.
                        int action = this.menu.handleInput();
                        int selectedIndex = this.menu.getItemIndex(this.menu.depth);
                        if (action == 2) {
                            // For example, the second row has index 1 and becomes slot 2.
                            this.selectedSlot = selectedIndex + 1;
                            stage = 4;
                            this.step = 0;
                            continue;
                        } else if (action == 3) {
                            goBackToMenu();
                            return;
                        } else {
                            break;
                        }
                    }

                case 4:
                    // Step 0 sets the confirmation text without returning, so control falls to the
                    // final else below, which only reacts to keys.
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.text = "服务器上的数据将被您选择的存档覆盖，确定要继续么？||" + leftSoftKeyLabel + "备份|" + rightSoftKeyLabel + "退出";
                        } else {
                            this.text = "您选择的存档将被服务器上的数据覆盖，确定要继续么？||" + leftSoftKeyLabel + "恢复|" + rightSoftKeyLabel + "退出";
                        }
                        this.scrollY = 0;
                        ++this.step;
                    } else if (this.step == 1) {
                        if (Input.isPressed(4)) {
                            Input.clear();
                            ++this.step;
                        }
                        if (Input.isPressed(5)) {
                            Input.clear();
                            goBackToMenu();
                        }
                    }
                    // The progress text is returned and painted before step 3 runs the transfer on
                    // the next frame.
                    if (this.step == 2) {
                        if (this.isBackup) {
                            this.text = "正在备份存档数据，请等待……";
                        } else {
                            this.text = "正在恢复存档数据，请等待……";
                        }
                        this.scrollY = 0;
                        ++this.step;
                        return;
                    } else if (this.step == 3) {
                        if (this.isBackup) {
                            try {
                                String backupUrl = ServerClient.getServerUrl() + "/ServiceServlet?action=backup";
                                // The body is the slot's raw record bytes followed by its 8-byte
                                // timestamp. If loadRecord returns null, write throws, and the
                                // catch below counts that as a failure.
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
                                DataOutputStream out = new DataOutputStream(buffer);
                                out.write(GameUtils.loadRecord("record" + this.selectedSlot));
                                out.writeLong(engine.timestamps[this.selectedSlot]);

                                DataInputStream in = ServerClient.request(backupUrl, buffer.toByteArray());
                                this.failed = !in.readBoolean();
                            } catch (Exception exception) {
                                this.failed = true;
                            }
                        } else {
                            String restoreUrl = ServerClient.getServerUrl() + "/ServiceServlet?action=restore";

                            try {
                                // The restore request sends a one-byte body and takes all its data
                                // from the reply.
                                DataInputStream in = ServerClient.request(restoreUrl, new byte[1]);
                                this.failed = !in.readBoolean();
                                // For example, a declared length of 1028 reads 1024 record bytes.
                                // A length of 4 gives an empty record, and anything below 4 turns
                                // negative and fails in readRecord.
                                if (!this.failed) {
                                    // Response order: a result boolean, then an int length that
                                    // counts 4 bytes more than the record data. Next come the
                                    // record bytes, an int for setTimeBase, a goods count, and
                                    // that many goods entries. These must be read in exactly this
                                    // order.
                                    byte[] recordData = readRecord(in, in.readInt() - 4);
                                    GameUtils.setTimeBase(in.readInt());
                                    engine.saveTime(this.selectedSlot);
                                    GameUtils.saveRecord("record" + this.selectedSlot, recordData, recordData.length, false);
                                    // Each goods entry is read by name and restored in turn; a
                                    // count of zero or less restores none.
                                    int goodsCount = in.readInt();
                                    for (int i = 0; i < goodsCount; i++) {
                                        String goods = Assets.readName(in);
                                        Assets.restore(goods);
                                    }
                                    Assets.clearAll();
                                }
                            } catch (Exception exception) {
                                // Any failure in the request, parsing or saving ends with failed =
                                // true, so step 4 shows the retry message.
                                exception.printStackTrace();
                                this.failed = true;
                            }
                        }
                        // Advances to step 4 whether or not the transfer worked.
                        ++this.step;
                        return;
                    } else if (this.step == 4) {
                        if (this.failed) {
                            this.text = "数据操作(出现错误)，可能是网络超时或中断。||" + leftSoftKeyLabel + "重试|" + rightSoftKeyLabel + "退出。";
                        } else {
                            if (this.isBackup) {
                                this.text = "(备份存档)成功，您可以在需要时用此数据进行恢复。||" + rightSoftKeyLabel + "退出";
                            } else {
                                this.text = "(恢复存档)成功，读取存档后即可回到备份时的状态。||" + rightSoftKeyLabel + "退出";
                            }
                        }
                        ++this.step;
                        return;
                    } else {
                        // After a failure, confirm goes back to step 0 and asks again before
                        // retrying. After success, only cancel does anything.
                        if (Input.isPressed(4)) {
                            Input.clear();
                            if (this.failed) {
                                this.step = 0;
                            }
                        }
                        if (Input.isPressed(5)) {
                            Input.clear();
                            goBackToMenu();
                        }
                    }

                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void paint(Graphics g) {
        // The slot picker draws a black screen and a framed text box that leaves room below it for
        // the menu row plus 18 px. It then draws the prompt and the menu.
        if (stage == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            GameUtils.drawFrame(g, this.originX, this.originY, this.width, 220 - this.menu.itemHeight - 18, 2);
            GameUtils.drawCorners(g, this.originX, this.originY, this.width, 220 - this.menu.itemHeight - 18, 2);
            g.setColor(0xFFFFFF);
            GameUtils.drawWrappedText(this.text, this.width, 0, 99, g, this.originX + 2, this.originY + 2);
            this.menu.paint(this, g);
        } else {
            updateKeys();
            drawContent(g, this.text);
        }
    }

    public final boolean paintMenu(Graphics g, int level) {
        // Pins the menu row near the bottom: with itemHeight 20 it starts at y 196. Nothing else
        // is drawn here.
        this.menu.itemY = 220 - this.menu.itemHeight - 4;
        return false;
    }

    public final void paintSlot(Graphics g, int level, Object entry, int index, int x, int y) {
        if (this.menu.getListIndex(level) == 0) {
            // 存档时间, 以 时:分 显示
            long seconds = engine.timestamps[index + 1] / 1000L;
            int hours = (int) (seconds / 3600L);
            int minutes = (int) (seconds % 3600L / 60L);
            // A zero timestamp, and any under 1000 ms, leaves the time blank.
            if (seconds > 0L) {
                SpriteSheet ascii = Assets.getSprite("ascii");
                // Hours start 72 px right of the row, tile 25 sits one pixel lower, and minutes
                // start 24 px after it.
                int numX = x + 48 + 24;
                GameUtils.drawNumber(hours, false, 2, g, numX, y);
                ascii.drawTile(g, 25, numX, y + 1);
                numX += 24;
                GameUtils.drawNumber(minutes, false, 2, g, numX, y);
            }
        }
    }

    /**
     * Only the menu level currently open counts as selected.
     */
    public final boolean isSelected(int level) {
        if (level == this.menu.depth) return true;
        return false;
    }
}
