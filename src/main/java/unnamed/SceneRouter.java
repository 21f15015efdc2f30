/*
 * Routes a mode number to one child screen: activation builds and activates the screen for the
 * current mode, update and paint forward to it, and deactivation shuts it down and drops it. The
 * inherited mode is read only inside setActive(true), so it must be set before activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏状态切换与子界面创建、绘制与输入处理逻辑。
 */
public final class SceneRouter extends BaseScreen {
    /**
     * The only child screen; null while inactive.
     */
    private BaseScreen currentScreen;

    public SceneRouter(GameEngine engine) {
        super(engine);
    }

    public void setActive(boolean active) {
        // Each activation builds a new screen, so a child keeps no state across a deactivation.
        if (active) {
            // 不同状态对应不同界面
            switch (mode) {
                case 0:  currentScreen = new HomeScreen(engine);          break;
                case 1:  currentScreen = new MenuScreen(engine);   break;
                case 2:  currentScreen = new GameEndScreen(engine);       break;
                case 3:  currentScreen = null;                      break;
                case 4:  currentScreen = new ArchiveScene(engine,true);  break;
                case 5:  currentScreen = new ArchiveScene(engine,false); break;
                // In demo builds mode 6 shows DemoScreen in place of ShopScreen.
                case 6:  currentScreen = !GameConfig.isDemo
                            ? new ShopScreen(engine)
                            : new DemoScreen(engine); break;
                case 7:  currentScreen = new AccountSyncScreen(engine);            break;
                case 9:  currentScreen = new ArchiveScreen(engine,true);  break;
                case 10: currentScreen = new ArchiveScreen(engine,false); break;
            }
            if (currentScreen != null) currentScreen.setActive(true);
        } else {
            if (currentScreen != null) currentScreen.setActive(false);
            // The reference is cleared before System.gc() so the old screen can be collected; gc
            // is only a request.
            currentScreen = null;
            System.gc();
        }
    }

    public void update() {
        // Null when mode is 3, which creates no screen.
        if (currentScreen != null) currentScreen.update();
    }

    /**
     * Draws nothing while no screen exists.
     */
    public void paint(Graphics g) {
        if (currentScreen != null) currentScreen.paint(g);
    }
}
