package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game loop on its own thread. The loop builds a GameEngine, updates it, paints it, and
 * exits the MIDlet when the loop ends.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameMIDlet midlet;
    private GameEngine engine;
    // Set by the first "init", which alone enters the start screen.
    public static boolean started;
    public static boolean sfxOn;
    public static int musicLevel = 2;
    public static boolean localMode = true;
    private boolean running;
    private boolean paused;
    private boolean loading;
    private int frameCount;
    private Image overlayImage;

    /**
     * 构造函数，用于初始化游戏画布
     *
     * @param midlet
     *            游戏MIDlet对象，用于与系统进行交互
     *
     * 主要功能：
     * 1. 设置全屏模式
     * 2. 初始化游戏运行状态
     * 3. 加载游戏配置
     * 4. 初始化音效和网络设置
     * 5. 加载游戏资源图像
     */
    public GameCanvas(GameMIDlet midlet) {
        // 保存MIDlet引用
        this.midlet = midlet;

        // 设置全屏显示
        setFullScreenMode(true);
        // 启用游戏运行状态
        this.running = true;

        // 加载游戏配置
        loadConfig();

        // 根据配置设置音量和开关
        SoundManager.getInstance().setVolume(musicLevel * 33); // 音量级别*33作为系统音量
        // ServerClient.setLocalMode is given the network mode loaded from the "config" record.
        ServerClient.setLocalMode(localMode);

        try {
            // 加载游戏界面装饰图像
            Image.createImage("/other/10.png");   // 未实际使用
            this.overlayImage = Image.createImage("/other/11.png");  // 叠加图
        } catch (Exception e) {
            // 图像加载失败
        }
    }

    /**
     * 按下按键
     */
    public final void keyPressed(int keyCode) {
        // Only records the key state; the game reads it later through Input during update().
        Input.setKey(true, keyCode);
    }

    /**
     * 释放按键
     */
    public final void keyReleased(int keyCode) {
        Input.setKey(false, keyCode);
    }

    /**
     * 暂停
     */
    public final void hideNotify() {
        this.paused = true;             //将暂停标志设为true,暂停游戏运行
        // Clears keys so a key held when the app was interrupted does not stay pressed after it
        // resumes.
        Input.clear();               //清除所有按键状态
        SoundManager.getInstance().pause();           //暂停正在播放的音频
    }

    /**
     * 游戏暂停下重新拾起后运行，
     */
    public final void showNotify() {
        this.paused = false;
        // Clears again on resume, so a key pressed during the interruption does not fire.
        Input.clear();
    }

    //游戏主循环
    public final void run() {
        try {
            // Each frame targets 71 ms, about 14 frames per second.
            long frameTime = 71, startTime, remaining;
            while (this.running) {
                if (!this.paused) {
                    startTime = System.currentTimeMillis();
                    // Created lazily on this thread, and created again after unloadGame() sets it
                    // to null.
                    if (this.engine == null) {
                        this.engine = new GameEngine(this);
                    }
                    this.engine.update();                  //调度游戏逻辑
                    repaint();                              //绘制游戏画面
                    serviceRepaints();                      //处理重绘请求

                    // Sleeps for the rest of the 71 ms budget minus a 7 ms margin. If the tick and
                    // paint took 40 ms, remaining is 31 and it sleeps 24 ms. Frames over 64 ms do
                    // not sleep.
                    if ((remaining = frameTime - System.currentTimeMillis() + startTime) - 7 > 0) {
                        try {
                            Thread.sleep(remaining - 7);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // While paused, the loop yields instead of sleeping and goes round again.
                    Thread.yield();                         //让出CPU
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when stop() clears running or when an exception ends the loop; either way the
        // application exits.
        this.midlet.notifyDestroyed();                      //通知系统应用退出
        this.midlet.destroyApp(true);                       //调用MIDlet类的destroyApp()方法,清理资源并退出应用
    }

    /**
     * 执行游戏画面的绘制
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        // 设置统一的字体样式
        g.setFont(Fonts.font);

        // 平移坐标系统到游戏画面的起始位置(32,50)
        g.translate(32, 50);

        // 如果不在加载状态且游戏宿主存在,则让游戏宿主绘制内容
        if (!loading && this.engine != null) {
            this.engine.render(g);
        } else {
            // 如果在加载状态或游戏宿主为空,则显示加载提示
            g.setColor(0);              // 黑色背景
            // The 176x220 game area is offset by (32,50), which centres it on the 240x320 screen:
            // 32+176+32 = 240 and 50+220+50 = 320.
            g.fillRect(0, 0, 176, 220); // 填充区域
            g.setColor(0xFFFFFF);       // 白色文字
            g.drawString("读取中", 125, 199, 0);  // 显示加载文字
        }

        // 恢复坐标系统到原始位置
        g.translate(-32, -50);

        // 重置裁剪区域
        g.setClip(0, 0, 240, 320);

        // 绘制叠加图(overlayImage)
        g.drawImage(this.overlayImage, 0, 0, 0);

        // 帧计数处理,每140帧调用一次垃圾回收
        if (++this.frameCount == 140) {
            // Collects garbage once every 140 painted frames.
            this.frameCount = 0;
            System.gc();
        }
    }

    /**
     * When set to true, it paints at once so the loading text shows before the caller starts
     * blocking work. Clearing it waits for the next loop frame.
     */
    public final void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Setting engine to null makes the run loop build a fresh GameEngine on its next frame.
     */
    public final void unloadGame() {
        Assets.release();
        this.engine = null;
        System.gc();
    }

    public final void stop() {
        // The loop finishes its current frame and then exits. The config is saved here, before the
        // thread calls notifyDestroyed.
        this.running = false;
        saveConfig();
    }

    private static void saveConfig() {
        // Record layout: byte 0 is the music level and byte 1 is the network mode (1 = 代理).
        byte[] data = {(byte) musicLevel, (byte) (localMode ? 1 : 0)};
        GameUtils.saveRecord("config", data, data.length, false);
    }

    private static void loadConfig() {
        byte[] data;
        if ((data = GameUtils.loadRecord("config")) != null && data.length > 0) {
            musicLevel = data[0];
            localMode = data[1] != 0;
        }
    }

    public final boolean openPlatformUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled. Any exception is reported as false.
            return this.midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}
