/*
 * Runs a step-by-step account sync. It shows the requirements, sends a register request to the
 * game server that returns a session token, and sends one SMS carrying that token with the device
 * id and key. It then polls a verify request until the server confirms or a frame limit passes.
 * update is called once per frame and advances the (stage, phase) pair: each step either sets the
 * text to show and returns, or waits for key 4 or key 5. paint only draws that text, so every step
 * reports itself through text. Every key-5 exit goes through resetAndExit, which balances the
 * setActive(true) entry.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 帐号同步界面，提供帐号绑定和同步功能
 */
public final class AccountSyncScreen extends TextScrollPanel {

    // 短信发送地址
    private String smsAddress = GameConfig.smsAddress;
    // 短信内容前缀
    private String smsPrefix = GameConfig.smsPrefix;

    // ===== 状态字段 =====
    private int phase;
    /**
     * Token from the register reply; it is embedded in requestText and later sent alone as the
     * verify request body.
     */
    private String sessionToken;
    /**
     * Built at stage 3 phase 0 as "actI" + token + "I" + deviceId + "I" + deviceKey; the SMS body
     * is smsPrefix followed by this text.
     */
    private String requestText;
    /**
     * Frames spent waiting for verification; set to 0 at stage 3 phase 5, just before polling
     * starts in phase 6.
     */
    private int tick;

    /**
     * smsAddress and smsPrefix are copied from GameConfig when this object is built, so
     * GameConfig.loadConfig must already have run, and later changes to GameConfig are not seen
     * here.
     */
    public AccountSyncScreen(GameEngine engine) {
        super(engine);
        screenType = 2;
    }

    /**
     * 切换激活状态
     *
     * @param on 是否进入本界面
     */
    public final void setActive(boolean on) {
        // Only true does anything: it restarts the flow at step 0 phase 0 and raises blackCount,
        // which resetAndExit lowers again, so each entry must be matched by exactly one exit.
        if (on) {
            this.stage = 0;
            this.phase = 0;
            engine.blackCount++;
        }
    }

    /**
     * 执行 reset 命令并退出本界面
     */
    private void resetAndExit() {
        // Runs "reset" and undoes the blackCount increment made by setActive(true).
        engine.pushScript(new String[]{"reset"}, true);
        engine.blackCount--;
    }

    /**
     * 游戏循环中的帧更新方法
     */
    public final void update() {
        // Holds whichever server reply is being read, first the register reply and then each
        // verify reply.
        DataInputStream dis = null;

        // The loop repeats only through the continue in the verify timeout, so the failure text of
        // phase 8 is set in the same frame; every other path returns after one step.
        while (true) {
            switch (this.stage) {

                // Stage 0 needs key 4 twice, at phases 1 and 2, before the connection test starts;
                // the text does not change between those presses.
                case 0:
                    switch (this.phase) {

                        case 0:
                            this.text = (new StringBuffer()).append("◆帐号同步◆|")
                                    .append("从服务器(下载缴费信息)并(获取网络帐号)。|")
                                    .append("|")
                                    .append("用户需要：|1.用目前的手机号在游戏中缴过费").append("|2.开通了GPRS")
                                    .append("|").append("|").append(leftSoftKeyLabel).append("继续|")
                                    .append(rightSoftKeyLabel).append("退出").toString();
                            // scrollY goes back to 0 whenever the text is replaced, so each new
                            // message starts at its top.
                            this.scrollY = 0;
                            this.phase++;
                            return;

                        case 1:
                            if (Input.isPressed(4)) {
                                Input.clear();
                                this.phase++;
                            }

                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                        case 2:
                            if (Input.isPressed(4)) {
                                Input.clear();
                                this.stage = 2;
                                this.phase = 0;
                            }

                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                    }
                    break;

                // Phase 0 only sets the waiting text and returns, so that text is painted before
                // phase 1 blocks a later frame on the network request.
                case 2:
                    switch (this.phase) {

                        case 0:
                            this.text = "◆测试连接◆|测试您的手机是否开通了GPRS，大约需要一分钟，请稍等……";
                            this.scrollY = 0;
                            this.phase++;
                            return;

                        case 1:
                            String url = (new StringBuffer()).append(ServerClient.getServerUrl()).append("/ServiceServlet?action=register")
                                    .toString();
                            try {
                                ByteArrayOutputStream body = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(body);
                                // The register body is three UTF strings: "1", the device id and
                                // the device key. The reply is a boolean, followed by the token
                                // only when it is true.
                                out.writeUTF("1");
                                out.writeUTF(GameConfig.deviceId);
                                out.writeUTF(GameConfig.deviceKey);
                                dis = ServerClient.request(url, body.toByteArray());
                                boolean registered = dis.readBoolean();
                                if (registered) {
                                    this.sessionToken = dis.readUTF();
                                    this.stage = 3;
                                    this.phase = 0;
                                    // This break leaves the phase switch and then the stage
                                    // switch, so update returns with stage 3 phase 0 ready for the
                                    // next frame.
                                    break;
                                }
                                // A false reply is thrown so it shares the catch block and shows
                                // the same no-network text as an I/O failure.
                                throw new RuntimeException();
                            } catch (Exception exception) {
                                this.text = (new StringBuffer()).append("(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||")
                                        .append("或使用开始菜单中的(网络设置)功能改变连接方式。||")
                                        .append("(确定键)重试|(取消键)退出").toString();
                                this.phase++;
                                return;
                            }

                        case 2:
                            if (Input.isPressed(4)) {
                                Input.clear();
                                // Retry goes back to phase 0, which shows the waiting text again
                                // before the request is repeated.
                                this.phase = 0;
                            }

                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                    }
                    break;

                case 3:
                    switch (this.phase) {

                        case 0:
                            this.requestText = (new StringBuffer()).append("actI").append(sessionToken).append("I")
                                    .append(GameConfig.deviceId).append("I").append(GameConfig.deviceKey).toString();
                            this.text = (new StringBuffer()).append("◆发送申请◆|")
                                    .append("本功能通过(发送一条免费短信)来实现。|")
                                    .append("|")
                                    .append("验证通过后，即可(找回缴费信息)并能使用游戏中的(网络功能)。|")
                                    .append("|").append(leftSoftKeyLabel).append("发送|")
                                    .append(rightSoftKeyLabel).append("退出").toString();
                            this.scrollY = 0;
                            this.phase++;
                            return;

                        case 1:
                            if (Input.isPressed(4)) {
                                Input.clear();
                                this.phase++;
                            }

                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                        case 2:
                            // The sending text is set one frame ahead, so it is drawn before phase
                            // 3 blocks on sendSms.
                            this.text = "◆发送短信◆||在发送完成前请不要退出退出程序!||共需发送 1条||已经发送 0条";
                            this.scrollY = 0;
                            this.phase++;
                            return;

                        case 3:
                            System.out.println(requestText);
                            // 发送短信：失败时停在阶段 4，成功时进入阶段 5
                            if (!GameUtils.sendSms(smsAddress,
                                    (new StringBuffer()).append(smsPrefix).append(requestText).toString())) {
                                this.text = (new StringBuffer()).append("◆申请失败◆|")
                                        .append("您取消了短信，本次申请失败。|")
                                        .append("|").append(rightSoftKeyLabel).append("退出").toString();
                                this.phase--;
                            }
                            this.phase += 2;
                            return;

                        case 4:
                            // After a cancelled SMS only key 5 is handled; this flow offers no
                            // retry.
                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                        case 5:
                            this.text = "◆用户验证◆|正在进行(用户验证)，该过程根据网络情况，可能需要(三到六分钟)。||在收到验证结果前请勿进行其他操作。";
                            this.scrollY = 0;
                            this.tick = 0;
                            this.phase++;
                            return;

                        case 6:
                            // 每 210 帧向服务器查询一次验证结果，超过 3360 帧视为超时
                            this.tick++;
                            // Tick 3360 is itself a poll frame, so at most 16 requests go out
                            // (ticks 210, 420, …, 3360) before tick 3361 jumps to phase 8.
                            if (this.tick > 3360) {
                                this.phase += 2;
                                // continue re-enters the loop, so phase 8 sets the failure text in
                                // this same frame.
                                continue;
                            }
                            if (this.tick % 210 != 0) {
                                return;
                            }
                            try {
                                String url = (new StringBuffer()).append(ServerClient.getServerUrl()).append("/ServiceServlet?action=verify")
                                        .toString();
                                ByteArrayOutputStream body = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(body);
                                // The verify body is the token alone. A true reply is followed by
                                // two ints, read in order: the verify count, then the number of
                                // syncs remaining.
                                out.writeUTF(sessionToken);
                                dis = ServerClient.request(url, body.toByteArray());
                                boolean verified = dis.readBoolean();
                                // A false reply leaves phase at 6, so polling goes on until the
                                // timeout.
                                if (verified) {
                                    // 成功读取服务器返回值
                                    engine.memberTag = sessionToken;
                                    engine.verifyCount = dis.readInt();
                                    // Both values are stored on the engine and also saved under
                                    // the keys "member" and "verify".
                                    GameUtils.saveUtf("member", engine.memberTag);
                                    GameUtils.saveInt("verify", engine.verifyCount);
                                    int remaining = dis.readInt();
                                    this.text = (new StringBuffer())
                                            .append("◆同步完成◆|已成功从服务器获取了(缴费信息和网络帐号)，还剩 ").append(remaining)
                                            .append("次同步的机会。||").append(rightSoftKeyLabel).append("退出").toString();
                                    this.scrollY = 0;
                                    this.phase++;
                                }
                                return;
                            } catch (Exception exception) {
                                // Errors are printed and handled like a false reply; the next poll
                                // comes 210 ticks later.
                                exception.printStackTrace();
                                return;
                            }

                        // Phases 7 and 9 hold a final result on screen, and only key 5 leaves.
                        case 7:
                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                        case 8:
                            this.text = (new StringBuffer()).append("◆同步失败◆|")
                                    .append("网络连接超时，或者您不满足帐号同步的条件。||").append(rightSoftKeyLabel).append("退出").toString();
                            this.scrollY = 0;
                            this.phase++;
                            return;

                        case 9:
                            if (Input.isPressed(5)) {
                                Input.clear();
                                resetAndExit();
                                return;
                            }
                            break;

                    }
                    break;

            }
            return;
        }
    }

    /**
     * 图形渲染
     */
    public final void paint(Graphics g) {
        // updateKeys runs on every paint before drawContent draws the current text.
        updateKeys();
        drawContent(g, text);
    }

}
