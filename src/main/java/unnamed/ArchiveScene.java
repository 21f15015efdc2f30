/*
 * Runs a multi-stage dialog that uploads or downloads a saved game to a server, depending on the
 * upload flag. update advances through stages 0 to 4: it checks for a member tag, shows an
 * introduction, logs in with that tag, shows a warning, then sends or receives save data and
 * reports the result. The text field holds the current message and paint draws it. Exit keys go
 * through handleAction, which pushes script commands to the engine. stage and step are reset each
 * time the scene becomes active.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArchiveScene extends TextScrollPanel {
    /**
     * Fixed at construction. It chooses the upload or download path and the wording in stages 1, 3
     * and 4.
     */
    private boolean upload;
    /**
     * Set in stage 4 step 1 by the network transfer. It decides the result message and whether key
     * 4 retries and key 5 restores a scene or resets.
     */
    private boolean failed;
    /**
     * Sub-step within stage. Step 0 sets a message, step 1 does the blocking work in stages 2 and
     * 4, and higher steps only poll keys.
     */
    private int step;
    /**
     * Count read from a successful download response and shown in the success message.
     */
    private int remainingDownloads;

    public ArchiveScene(GameEngine engine, boolean upload) {
        super(engine);
        this.upload = upload;
    }

    /**
     * Entering the scene starts the dialog over at stage 0; leaving it keeps its progress.
     */
    public final void setActive(boolean on) {
        if(on) {
            stage = 0;
            step = 0;
            failed = false;
        }
    }

    /**
     * Exit handling. 0 pushes the "stage 4 0" command, 1 pushes "reset", and 2 pushes that stage
     * command plus a "scene" command built from the engine's saved map id, hero x, hero y and
     * facing. Any other value does nothing.
     */
    private void handleAction(int actionType) {
        switch(actionType) {
            case 0:
                engine.pushScript(new String[]{"stage", "4", "0"}, false);
                return;
            case 1:
                engine.pushScript(new String[]{"reset"}, false);
                return;
            case 2:
                GameUtils.setTimeBase(0L);
                String mapIdText = String.valueOf(engine.savedMapId);
                String heroXText = String.valueOf(engine.savedHeroX);
                String heroYText = String.valueOf(engine.savedHeroY);
                String facingText = String.valueOf(engine.savedFacing);
                engine.pushScript(new String[]{"stage", "4", "0"}, false);
                engine.pushScript(new String[]{"scene", mapIdText, heroXText, heroYText, facingText}, false);
                break;
            default:
                return;
        }

    }

    /**
     * stage is the dialog stage and step is the sub-step within it. Each sub-step that sets
     * text returns at once, so the message is drawn before the next update does any blocking
     * network call. Key 4 confirms or retries, and key 5 exits.
     */
    public final void update() {
        // Only stage 0 uses continue, to fall into stage 1 in the same update. Every other path
        // ends in a return, so each call does at most one sub-step.
        while(true) {
            while(true) {
                switch(stage) {
                    case 0:
                        if(step == 0) {
                            // An empty member tag means there is no account. The message is shown
                            // once, step becomes 1, and afterwards only key 5 is honoured.
                            if(engine.memberTag.equals("")) {
                                text = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
                                ++step;
                                return;
                            }

                            // With a tag present, the intro stage starts in this same update, with
                            // no frame spent on stage 0.
                            stage = 1;
                            step = 0;
                            continue;
                        } else if(Input.isPressed(5)) {
                            Input.clear();
                            handleAction(0);
                            return;
                        }
                        break;
                    case 1:
                        if(step == 0) {
                            if(upload) {
                                text = new StringBuffer("欢迎使用(上传存档)功能，您可以把本章的游戏数据(上传)至服务器，数据限于(人物级别)和(特殊物品)。||上传的数据可以在(下一章)中使用。||").append(leftSoftKeyLabel).append("继续|").append(rightSoftKeyLabel).append("退出").toString();
                            } else {
                                text = new StringBuffer("欢迎使用(下载存档)功能，如果您在前章(上传)过存档，那么您将可以(用上传的数据开始新游戏)。||").append(leftSoftKeyLabel).append("继续|").append(rightSoftKeyLabel).append("退出").toString();
                            }

                            scrollY = 0;
                            ++step;
                            return;
                        }

                        // Confirm moves on to login. The new stage's step 0 message appears on the
                        // next update.
                        if(Input.isPressed(4)) {
                            Input.clear();
                            stage = 2;
                            step = 0;
                        }

                        // Checked after the key-4 branch, whose Input.clear runs first, so a
                        // confirm on the same update is not also taken as an exit.
                        if(Input.isPressed(5)) {
                            Input.clear();
                            handleAction(0);
                            return;
                        }
                        break;
                    case 2:
                        if(step == 0) {
                            text = "正在登陆服务器进行用户验证，请稍等……";
                            scrollY = 0;
                            ++step;
                            return;
                        }

                        // Runs one update after the waiting message was set, so that message is on
                        // screen while the blocking request runs.
                        if(step == 1) {
                            String urlStr = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=login").toString();

                            try {
                                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dataStream = new DataOutputStream(byteOutputStream);
                                // The login body is the member tag alone, written as a
                                // modified-UTF string.
                                dataStream.writeUTF(engine.memberTag);
                                byte[] body = byteOutputStream.toByteArray();
                                DataInputStream response = ServerClient.request(urlStr, body);
                                // The first boolean of the reply is the verdict. On true the scene
                                // goes straight to stage 3. On false it stays in stage 2 at step 2
                                // and shows the failure text.
                                if(!response.readBoolean()) {
                                    text = "(用户验证失败)，可能是网络连接超时，或者是您暂不可使用网络服务。||(确定键)重试|(取消键)退出";
                                    scrollY = 0;
                                    ++step;
                                    return;
                                }

                                stage = 3;
                                step = 0;
                                return;
                            } catch(Exception e) {
                                text = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
                                scrollY = 0;
                                ++step;
                                return;
                            }
                        }

                        // Retry resets step to 0. The waiting message is then shown again and the
                        // login is re-sent on the update after.
                        if(Input.isPressed(4)) {
                            Input.clear();
                            step = 0;
                        }

                        if(Input.isPressed(5)) {
                            Input.clear();
                            handleAction(0);
                            return;
                        }
                        break;
                    case 3:
                        if(step == 0) {
                            if(upload) {
                                text = new StringBuffer("请注意：(存档上传)之后，游戏将(重新启动)。||").append(leftSoftKeyLabel).append("上传|").append(rightSoftKeyLabel).append("退出").toString();
                            } else {
                                text = new StringBuffer("请注意：(下载存档)之后， 请务必(保存)游戏。||").append(leftSoftKeyLabel).append("下载|").append(rightSoftKeyLabel).append("退出").toString();
                            }

                            scrollY = 0;
                            ++step;
                            return;
                        }

                        if(Input.isPressed(4)) {
                            Input.clear();
                            stage = 4;
                            step = 0;
                        }

                        if(Input.isPressed(5)) {
                            Input.clear();
                            handleAction(0);
                            return;
                        }
                        break;
                    case 4:
                        if(step == 0) {
                            if(upload) {
                                text = "正在上传存档数据，请等待……";
                            } else {
                                text = "正在下载存档数据，请等待……";
                            }

                            scrollY = 0;
                            ++step;
                            return;
                        }

                        if(step == 1) {
                            DataInputStream response;
                            String urlStr;
                            if(upload) {
                                // Before serializing, every item in each fighter's equipped ids,
                                // active and inactive, is looked up with Assets.getItem and taken
                                // off.
                                engine.refreshPlayers(-1, -1);
                                // Both the active and the inactive fighter lists are processed, so
                                // no party member's equipment stays on in the saved data.
                                Vector[] playerLists = new Vector[]{engine.playersActive, engine.playersInactive};

                                int j;
                                for(int i = 0; i < playerLists.length; ++i) {
                                    Vector playerList = playerLists[i];

                                    for(j = 0; j < playerList.size(); ++j) {
                                        Fighter fighter = (Fighter)playerList.elementAt(j);

                                        for(int k = 0; k < fighter.equipped.length; ++k) {
                                            // Slots holding 0 or a negative id are empty and are
                                            // skipped.
                                            if(fighter.equipped[k] > 0) {
                                                fighter.equip(Assets.getItem(fighter.equipped[k]), false);
                                            }
                                        }
                                    }
                                }

                                Vector chapterIds = new Vector();
                                // Items of these kinds are gathered as IntKey ids into chapterIds.
                                // The -1 argument is passed through to Assets.collectItems as
                                // given.
                                short[] chapterKinds = new short[]{0, 1, 2, 3, 10, 11, 12, 13, 14, 30};
                                Assets.collectItems(chapterKinds, chapterIds, -1);

                                for(j = 0; j < chapterIds.size(); ++j) {
                                    int chapterId = ((IntKey)chapterIds.elementAt(j)).value;
                                    Item item = Assets.getItem(chapterId);
                                    // Only items with an id above 129 are changed: for example, id
                                    // 130 is adjusted by -99 through Assets.addItem, while id 129
                                    // is left alone.
                                    if(item.id > 129) {
                                        Assets.addItem(item.id, -99);
                                    }
                                }

                                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(10240);
                                DataOutputStream dataStream = new DataOutputStream(byteOutputStream);

                                try {
                                    // A fixed header string comes before the slot-0 save data. The
                                    // download path reads and discards one UTF string in the same
                                    // place.
                                    dataStream.writeUTF("彩虹城堡存档");
                                    String error = engine.saveGame(0, dataStream);
                                    // A non-null result from saveGame is treated as failure. The
                                    // thrown exception is caught below and sets failed.
                                    if(error != null) {
                                        throw new RuntimeException();
                                    }

                                    byte[] requestData = byteOutputStream.toByteArray();
                                    urlStr = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=upload").toString();
                                    response = ServerClient.request(urlStr, requestData);
                                    // The server's leading boolean gives the result. False, or any
                                    // exception, marks the upload failed.
                                    failed = !response.readBoolean();
                                } catch(Exception e) {
                                    failed = true;
                                }
                            } else {
                                urlStr = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=download").toString();

                                try {
                                    // The download request sends a one-byte body, with no member
                                    // tag attached.
                                    response = ServerClient.request(urlStr, new byte[1]);
                                    failed = !response.readBoolean();
                                    if(!failed) {
                                        // The reply is laid out as a success flag, then the
                                        // remaining download count, then the header string, then
                                        // save data. loadGame reads that save data straight from
                                        // the response stream into slot 0.
                                        remainingDownloads = response.readInt();
                                        response.readUTF();
                                        if(engine.loadGame(0, response) != null) {
                                            throw new RuntimeException();
                                        }
                                    }
                                } catch(Exception e) {
                                    failed = true;
                                }
                            }

                            // The result message is set on the next update, not here.
                            ++step;
                            return;
                        }

                        if(step == 2) {
                            // Failure text offers retry and exit. The success texts offer only
                            // exit, and the download one includes remainingDownloads.
                            if(failed) {
                                text = new StringBuffer("数据操作(出现错误)，可能是网络超时或中断||").append(leftSoftKeyLabel).append("重试|").append(rightSoftKeyLabel).append("退出。").toString();
                            } else if(upload) {
                                text = new StringBuffer("(上传存档)成功，您可以在下一章中使用本章的数据了。||").append(rightSoftKeyLabel).append("退出").toString();
                            } else {
                                text = new StringBuffer("(下载存档)成功，还剩 ").append(remainingDownloads).append("次下载机会。您可以用下载的数据开始新游戏了。||").append(rightSoftKeyLabel).append("退出").toString();
                            }

                            ++step;
                            return;
                        }

                        // Retry applies only after a failure. Step 0 then shows the progress
                        // message again and repeats the whole transfer.
                        if(Input.isPressed(4)) {
                            Input.clear();
                            if(failed) {
                                step = 0;
                            }
                        }

                        if(Input.isPressed(5)) {
                            Input.clear();
                            // Only a successful download exits into the saved scene through action
                            // 2. A successful upload and any failure both reset the game through
                            // action 1.
                            if(!failed && !upload) {
                                handleAction(2);
                            } else {
                                handleAction(1);
                            }
                        }
                }

                // Reached after each stage's break, so key polling happens at most once per
                // update.
                return;
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Key state is refreshed before the current message is drawn.
        updateKeys();
        drawContent(graphics, text);
    }
}
