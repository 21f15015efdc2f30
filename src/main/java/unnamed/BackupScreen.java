package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Backs up a save slot to the server, or restores one from it. `state` selects the phase and
 * `step` the sub-phase within it.
 */
public final class BackupScreen extends BaseScreen {
    private boolean isBackup;
    public OptionMenu menu;
    private Vector archiveNames = new Vector();
    private int selectedSlot;
    private boolean failed;
    private int step;

    public BackupScreen(GameHost host, boolean backup) {
        super(host);
        this.isBackup = backup;
        this.menu = new OptionMenu(new Vector[] { archiveNames }, new short[][] { { 168, 9, 0, 1, 0, -1, 92 } });
        // Fills the list with three slots. Slot n is stored as record "record"+n and uses
        // playTimes[n].
        RecordStore.fillList(this.archiveNames, new String[] { "存档一", "存档二", "存档三" }, null, null);
        this.menu.border = 2;
    }

    public final void reset(boolean flag) {
        if (flag) {
            // Restarts at the account check with a cleared error flag.
            state = step = 0;
            this.failed = false;
        }
    }

    private void saveStage() {
        // Every exit path from this screen goes through this command.
        GameData.runCommand(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
    }

    /**
     * Reads exactly `length` bytes. For length 2500, full reads come back as 1024, 1024 and 452. A
     * negative length throws IOException, and an early end of stream throws EOFException.
     */
    private static byte[] readRecord(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        // The initial capacity is capped at 10240 so a large declared length does not allocate
        // everything up front.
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
        // `continue` moves into the next state within the same call. Every other path returns
        // after a single pass.
        while (true) {
            switch (state) {
                case 0:
                    if (this.step == 0) {
                        // With no account, only the cancel key can leave this screen.
                        if (GameData.account.equals("")) {
                            this.message = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
                            ++this.step;
                            return;
                        }
                        state = 1;
                        step = 0;
                        continue;
                    } else if (KeyInput.isPressed(5)) {
                        KeyInput.clear();
                        saveStage();
                        return;
                    } else {
                        break;
                    }
                case 1:
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.message = "欢迎使用(备份存档)功能，您可以把指定的存档(备份)至服务器。||服务器上只能存放最后一次的备份。||" + okKey + "继续|" + cancelKey + "退出";
                        } else {
                            this.message = "欢迎使用(恢复存档)功能，如果您以前(备份)过存档，那么您可以将服务器中的数据恢复到指定的存档中。||" + okKey + "继续|" + cancelKey + "退出";
                        }
                        this.cursor = 0;
                        ++this.step;
                        return;
                    } else if (KeyInput.isPressed(4)) {
                        KeyInput.clear();
                        state = 2;
                        this.step = 0;
                    }
                    if (KeyInput.isPressed(5)) {
                        KeyInput.clear();
                        saveStage();
                        return;
                    }
                    break;
                case 2:
                    if (this.step == 0) {
                        // The message is set and the method returns first, so it is painted before
                        // the blocking login post on the next update.
                        this.message = "正在登陆服务器进行用户验证，请稍等……";
                        this.cursor = 0;
                        ++this.step;
                        return;
                    } else if (this.step == 1) {
                        String url = NetClient.getServerUrl() + "/ServiceServlet?action=login";
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(buffer);
                            // The login request body is just the account, written in modified
                            // UTF-8.
                            out.writeUTF(GameData.account);

                            DataInputStream in = NetClient.post(url, buffer.toByteArray());
                            // The first boolean of the response is the login result.
                            if (in.readBoolean()) {
                                state = 3;
                                this.step = 0;
                                continue;
                            }
                            // The server answered, but the login was refused.
                            this.message = "(用户验证失败)，可能是网络连接超时，或者是您暂不可使用网络服务。||(确定键)重试|(取消键)退出";
                            this.cursor = 0;
                            ++this.step;
                            return;
                        } catch (Exception exception) {
                            // The request itself failed.
                            this.message = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
                            this.cursor = 0;
                            ++this.step;
                            return;
                        }
                    } else {
                        // Retrying goes back to step 0, so the waiting message is shown again
                        // before the next post.
                        if (KeyInput.isPressed(4)) {
                            KeyInput.clear();
                            this.step = 0;
                        }

                        if (KeyInput.isPressed(5)) {
                            KeyInput.clear();
                            saveStage();
                            return;
                        }
                        break;
                    }

                case 3:
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.message = "选择备份的存档";
                        } else {
                            this.message = "选择恢复的存档";
                        }
                        this.cursor = 0;
                        ++this.step;
                        return;
                    } else {
                        int action = this.menu.handleKeys();
                        int selectedIndex = this.menu.indexInList(this.menu.focus);
                        if (action == 2) {
                            // Slots are numbered from 1, so list index 0 becomes "record1".
                            this.selectedSlot = selectedIndex + 1;
                            state = 4;
                            this.step = 0;
                            continue;
                        } else if (action == 3) {
                            saveStage();
                            return;
                        } else {
                            break;
                        }
                    }

                case 4:
                    if (this.step == 0) {
                        if (this.isBackup) {
                            this.message = "服务器上的数据将被您选择的存档覆盖，确定要继续么？||" + okKey + "备份|" + cancelKey + "退出";
                        } else {
                            this.message = "您选择的存档将被服务器上的数据覆盖，确定要继续么？||" + okKey + "恢复|" + cancelKey + "退出";
                        }
                        this.cursor = 0;
                        ++this.step;
                    } else if (this.step == 1) {
                        if (KeyInput.isPressed(4)) {
                            KeyInput.clear();
                            // Confirming moves on to step 2, which sets the working message during
                            // this same call.
                            ++this.step;
                        }
                        if (KeyInput.isPressed(5)) {
                            KeyInput.clear();
                            saveStage();
                        }
                    }
                    if (this.step == 2) {
                        if (this.isBackup) {
                            this.message = "正在备份存档数据，请等待……";
                        } else {
                            this.message = "正在恢复存档数据，请等待……";
                        }
                        this.cursor = 0;
                        ++this.step;
                        // Returns so the working message is painted before the blocking transfer
                        // on the next update.
                        return;
                    } else if (this.step == 3) {
                        if (this.isBackup) {
                            try {
                                String backupUrl = NetClient.getServerUrl() + "/ServiceServlet?action=backup";
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
                                DataOutputStream out = new DataOutputStream(buffer);
                                // The backup body is the raw slot record followed by its 8-byte
                                // play time.
                                out.write(RecordStore.load("record" + this.selectedSlot));
                                out.writeLong(GameData.playTimes[this.selectedSlot]);

                                DataInputStream in = NetClient.post(backupUrl, buffer.toByteArray());
                                this.failed = !in.readBoolean();
                            } catch (Exception exception) {
                                this.failed = true;
                            }
                        } else {
                            String restoreUrl = NetClient.getServerUrl() + "/ServiceServlet?action=restore";

                            try {
                                // The restore request body is a single zero byte.
                                DataInputStream in = NetClient.post(restoreUrl, new byte[1]);
                                this.failed = !in.readBoolean();
                                if (!this.failed) {
                                    // Response order: a result boolean, then an int length that
                                    // counts 4 bytes more than the record data. Next come the
                                    // record bytes, an int for restoreValue, a goods count, and
                                    // that many goods entries. These must be read in exactly this
                                    // order.
                                    byte[] recordData = readRecord(in, in.readInt() - 4);
                                    RecordStore.restoreValue((long) in.readInt());
                                    // The slot is cleared before the restored record is written
                                    // into it.
                                    GameData.clearSlot(this.selectedSlot);
                                    RecordStore.save("record" + this.selectedSlot, recordData, recordData.length, false);
                                    int goodsCount = in.readInt();
                                    for (int i = 0; i < goodsCount; i++) {
                                        Goods goods = ArchiveStore.readGoods(in);
                                        ArchiveStore.addGoods(goods);
                                    }
                                    // All restored goods are added first and then saved once.
                                    ArchiveStore.saveGoods();
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                this.failed = true;
                            }
                        }
                        ++this.step;
                        return;
                    } else if (this.step == 4) {
                        if (this.failed) {
                            this.message = "数据操作(出现错误)，可能是网络超时或中断。||" + okKey + "重试|" + cancelKey + "退出。";
                        } else {
                            if (this.isBackup) {
                                this.message = "(备份存档)成功，您可以在需要时用此数据进行恢复。||" + cancelKey + "退出";
                            } else {
                                this.message = "(恢复存档)成功，读取存档后即可回到备份时的状态。||" + cancelKey + "退出";
                            }
                        }
                        ++this.step;
                        return;
                    } else {
                        if (KeyInput.isPressed(4)) {
                            KeyInput.clear();
                            if (this.failed) {
                                // OK only retries after a failure; it restarts at the confirmation
                                // prompt with the same slot.
                                this.step = 0;
                            }
                        }
                        if (KeyInput.isPressed(5)) {
                            KeyInput.clear();
                            saveStage();
                        }
                    }

                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void render(Graphics g) {
        if (state == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            // The message panel fills the height above the menu, leaving 18 px.
            RecordStore.fillPanel(g, this.x, this.y, this.width, 220 - this.menu.height - 18, 2);
            RecordStore.drawPanelBorder(g, this.x, this.y, this.width, 220 - this.menu.height - 18, 2);
            g.setColor(16777215);
            RecordStore.drawText(this.message, this.width, 0, 99, g, this.x + 2, this.y + 2);
            this.menu.draw(this, g);
        } else {
            layoutMessage();
            drawMessage(g, this.message);
        }
    }

    public final boolean drawDetail(Graphics g, int i) {
        // Places the menu 4 px above the bottom of the 220 px area.
        this.menu.top = 220 - this.menu.height - 4;
        return false;
    }

    public final void drawRow(Graphics g, int i, Object obj, int j, int x, int y) {
        int option;
        if ((option = this.menu.listOf(i)) == 0) {
            // 存档时间, 以 时:分 显示
            long seconds = GameData.playTimes[j + 1] / 1000L;
            int hours = (int) (seconds / 3600L);
            int minutes = (int) (seconds % 3600L / 60L);
            // A slot with no play time shows no time at all.
            if (seconds > 0L) {
                TextRenderer numberframe = ArchiveStore.getRenderer("ascii");
                int numX = x + 48 + 24;
                RecordStore.drawNumber(hours, false, 2, g, numX, y);
                // Frame 25 is drawn between the two numbers, which sit 24 px apart.
                numberframe.drawFrame(g, 25, numX, y + 1);
                numX += 24;
                RecordStore.drawNumber(minutes, false, 2, g, numX, y);
            }
        }
    }

    public final boolean isSelected(int i) {
        if (i == this.menu.focus) return true;
        return false;
    }
}
