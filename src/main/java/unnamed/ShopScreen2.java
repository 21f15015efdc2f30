/*
 * Runs a shop where the player either buys listed goods or sells owned ones, as chosen by buyMode
 * before activation. setActive fills goodsList from goodsIds or from the inventory. The menu shows
 * that list as list 0, with a two-row buy or sell confirmation as list 1 or 2. update checks money
 * and the stock limit when a goods row is picked, then applies the trade when the first
 * confirmation row is chosen. paintMenu draws a panel with the price and the player's money, and
 * paintSlot draws ratings and, when selling, the spare count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen2 extends BaseScreen {
    /**
     * Read by setActive, update and painting, so change it only before setActive(true) to keep the
     * list and prices matching.
     */
    public boolean buyMode = true;
    public int[] goodsIds;
    /**
     * Holds IntKey ids and backs list 0 of the menu.
     */
    public Vector goodsList;
    private Vector buyOptions;
    private Vector sellOptions;
    private ScrollableMenu menu;
    /**
     * Kind codes passed to Assets.collectItems when the sell list is built.
     */
    private short[] sellKinds;

    public ShopScreen2(GameEngine engine) {
        super(engine);
        this.goodsList = new Vector();
        this.buyOptions = new Vector();
        this.sellOptions = new Vector();
        this.sellKinds = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
        this.menu = new ScrollableMenu(new Vector[]{this.goodsList, this.buyOptions, this.sellOptions},
                new short[][]{
                        {168, 6, 2, 1, 0, 4, 4},
                        {51, 2, 0, 0, 1, -1, -1},
                        {51, 2, 0, 0, 1, -1, -1}});
        GameUtils.fillItemList(this.buyOptions, new String[]{"购买", "取消"}, null, null);
        GameUtils.fillItemList(this.sellOptions, new String[]{"卖出", "取消"}, null, null);
        this.menu.padding = 2;
    }

    public final void setActive(boolean on) {
        if (on) {
            // Clears the menu position before the list is rebuilt; afterwards row 0 of level 0 is
            // selected.
            this.menu.reset();
            if (this.buyMode) {
                // In buy mode, goodsIds must be set before setActive(true).
                this.loadBuyList();
            } else {
                this.loadSellList();
            }

            this.menu.setItemIndex(0, 0);
        }
    }

    private void loadBuyList() {
        // Rebuilt from scratch on each activation so old entries do not linger.
        this.goodsList.removeAllElements();
        for (int i = 0; i < this.goodsIds.length; i++) {
            Item goods = Assets.getItem(this.goodsIds[i]);
            // Every goods entry shown for purchase has target set to 1.
            goods.target = 1;
            this.goodsList.addElement(new IntKey(goods.id));
        }

    }

    private void loadSellList() {
        // The loop below then drops goods with no spare unit. removeElementAt(i--) together with
        // the i++ keeps i on the same index, because the next element shifts down. With [A, B] and
        // A fully used, A is removed and B, now at index 0, is checked next.
        Assets.collectItems(this.sellKinds, this.goodsList, 2);
        for (int i = 0; i < this.goodsList.size(); ) {
            Item goods = Assets.getItem(((IntKey) this.goodsList.elementAt(i)).value);
            if (goods.count == goods.usedCount) {
                this.goodsList.removeElementAt(i--);
            }
            i++;
        }
    }

    public final void update() {
        // While engine.dialog is open, the shop reads no menu input.
        if (!engine.dialog.isOpen()) {
            int action = this.menu.handleInput();
            int list = this.menu.getListIndex(this.menu.depth);
            int row = this.menu.getItemIndex(this.menu.depth);
            // The goods under the level 0 cursor, used both by the checks and by the trade.
            Item goods = (Item) this.menu.getItem(0);
            switch (list) {
                case 0:
                    if (action == 2 && this.buyMode) {
                        // Both checks run when a goods row is chosen, before the confirmation
                        // opens. Setting pendingSteps to 1 sends the menu back to the list.
                        if (engine.money < goods.price) {
                            this.menu.pendingSteps = 1;
                            engine.showMessage(-1, "银币不足", null, true);
                        } else if (goods.count > 8) {
                            this.menu.pendingSteps = 1;
                            engine.showMessage(-1, "已达该物品上限", null, true);
                        }
                    }
                    if (action == 3) {
                        // Cancel on the goods list leaves the shop.
                        engine.switchState(4, 0);
                        return;
                    }
                    break;
                case 1:
                case 2:
                    if (action == 2) {
                        // Row 0 is the buy or sell option; row 1 only closes the confirmation.
                        if (row == 0) {
                            if (this.buyMode) {
                                engine.money -= goods.price;
                                Assets.addItem(goods.id, 1);
                            } else {
                                // The sell price is 70% with integer division: a price of 15 gives
                                // 1050 / 100 = 10.
                                engine.money += goods.price * 70 / 100;
                                Assets.addItem(goods.id, -1);
                                // Refreshes the list so goods with no spare unit left disappear.
                                this.loadSellList();
                            }
                        }
                        this.menu.pendingSteps = 1;
                    }
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        this.menu.paint(this, g);
    }

    public final boolean paintMenu(Graphics g, int level) {
        // Only the goods list level gets the info panel.
        if (this.menu.getListIndex(level) > 0) {
            return false;
        }
        Item goods = null;
        try {
            goods = (Item) this.menu.getItem(level);
        } catch (Exception exception) {
            // If the current item can't be fetched, the panel is skipped.
            return false;
        }
        int panelWidth = this.menu.itemWidth;
        // With padding 2, the panel starts at itemHeight + 14 and has height 220 - itemHeight -
        // 18, so it ends 4 px above the bottom edge.
        int panelHeight = 220 - this.menu.itemHeight - menu.padding * 4 - 10;
        int panelTop = this.menu.itemHeight + menu.padding * 2 + 10;
        int panelLeft = this.menu.itemX;
        int lineY = panelTop + 6;
        GameUtils.drawFrame(g, panelLeft, panelTop, panelWidth, panelHeight, menu.padding);

        if (goods != null) {
            g.setColor(0xffffff);
            int price;
            String label;
            if (this.buyMode) {
                label = "买入价格";
                price = goods.price;
            } else {
                label = "卖出价格";
                price = goods.price * 70 / 100;
            }
            g.drawString(label, panelLeft + 3, lineY + 0, 0);
            GameUtils.drawNumber(price, false, 0, g, panelLeft + 72, lineY);
        }

        lineY += 20;
        g.setColor(0x746f45);
        g.drawLine(this.menu.itemX - menu.padding, lineY, this.menu.itemX + menu.itemWidth + menu.padding, lineY);
        lineY += 4;

        g.setColor(0xffffff);
        g.drawString("剩余银币", panelLeft + 3, lineY + 0, 0);
        GameUtils.drawNumber(engine.money, false, 0, g, panelLeft + 72, lineY);

        GameUtils.drawCorners(g, panelLeft, panelTop, panelWidth, panelHeight, menu.padding);
        return false;
    }

    public final void paintSlot(Graphics g, int level, Object data, int index, int x, int y) {
        if (this.menu.getListIndex(level) == 0) {
            Item goods = (Item) data;
            GameUtils.drawStars(goods, g, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollBarWidth - 2, y);
            if (!this.buyMode) {
                // Units not in use: count 3 with usedCount 1 gives 2 and draws frame 1.
                int spare = goods.count - goods.usedCount;
                // Only shows a count when more than one unequipped unit remains, drawing frame
                // spare - 1.
                if (spare > 1) {
                    Assets.getSprite("goodsnum").drawTile(g, spare - 1, x + 8, y + 6);
                    // Resets the clip to the full 176x220 area after the tile is drawn.
                    g.setClip(0, 0, 176, 220);
                }
            }
        }
    }
}
